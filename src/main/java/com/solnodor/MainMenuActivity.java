/*
 * Shows the app's main menu as a list of localized labels, and opens the screen that matches the
 * tapped row. The label array built in onCreate and the menuItems class list are parallel, so a
 * row's position picks its target class in menuOption. Most rows start their activity through
 * startActivityWithCustomAnimation. The partner row reads the stored Partner to choose one of
 * three screens. The timeline row closes this menu instead.
 */
package com.solnodor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.Auth.EditProfileActivity;
import com.solnodor.Auth.LogoutActivity;
import com.solnodor.Child.ExportDataActivity;
import com.solnodor.Child.SummaryActivity;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Partner.PartnerInviteActivity;
import com.solnodor.Partner.PartnerInviteMenuActivity;
import com.solnodor.Partner.PartnerUninvite1Activity;
import com.solnodor.PhotoBook.IntroActivity;
import com.solnodor.Timeline.TimelineActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MainMenuActivity extends BaseActivity {

    /**
     * Adapter that binds each label string to the menu_list_item layout and shows or hides the
     * row's trailing indicator image.
     */
    public static class MenuAdapter extends ArrayAdapter<String> {

        /**
         * Read during getView, so a change only affects rows bound after it.
         */
        public boolean disclosureIndicatorVisible = true;

        public MenuAdapter(Context context, String[] strings) {
            // Passes 0 as the layout resource because getView inflates its own row layout.
            super(context, 0, strings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String item = getItem(position);

            // Reuses a recycled row view when the list supplies one, and inflates a new one only
            // when none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false);
            }

            TextView textView = (TextView)convertView.findViewById(R.id.text);
            textView.setText(item);

            ImageView imageView = (ImageView)convertView.findViewById(R.id.image);

            // When the flag is true the light disclosure drawable is set; otherwise the image is
            // hidden and takes no space.
            if(disclosureIndicatorVisible)
                imageView.setImageResource(R.drawable.disclosure_indicator_light);
            else
                imageView.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Target activity classes, indexed by list position; it must stay the same length and order as
     * menuValues in onCreate.
     */
    private List<Class<?>> menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu);

        setTitle(R.string.menu);

        Resources languageResources = getResources();

        // Row labels in display order; index i here launches menuItems.get(i), so inserting or
        // moving a label needs the same change below.
        String[] menuValues = new String[] {
                languageResources.getString(R.string.menu_share),
                languageResources.getString(R.string.menu_timeline),
                languageResources.getString(R.string.menu_trivia),
                languageResources.getString(R.string.menu_book),
                languageResources.getString(R.string.menu_export),
                languageResources.getString(R.string.menu_partner),
                languageResources.getString(R.string.menu_child),
                languageResources.getString(R.string.menu_profile),
                languageResources.getString(R.string.menu_language),
                languageResources.getString(R.string.menu_faq),
                languageResources.getString(R.string.menu_about),
                languageResources.getString(R.string.menu_agb),
                languageResources.getString(R.string.menu_privacy),
                languageResources.getString(R.string.menu_logout)
        };
        MenuAdapter adapter = new MenuAdapter(this, menuValues);

        // Fourteen entries, matching the fourteen labels above one for one, so position 0 opens
        // ShareActivity and position 13 opens LogoutActivity.
        menuItems = new ArrayList<Class<?>>();
        menuItems.add(ShareActivity.class);
        menuItems.add(TimelineActivity.class);
        menuItems.add(FAQActivity.class);
        menuItems.add(IntroActivity.class);
        menuItems.add(ExportDataActivity.class);
        menuItems.add(PartnerInviteActivity.class);
        menuItems.add(SummaryActivity.class);
        menuItems.add(EditProfileActivity.class);
        menuItems.add(LanguageMenuActivity.class);
        menuItems.add(HelpActivity.class);
        menuItems.add(HelpActivity.ImprintActivity.class);
        menuItems.add(HelpActivity.TermsAndConditionsActivity.class);
        menuItems.add(HelpActivity.PrivacyActivity.class);
        menuItems.add(LogoutActivity.class);

        ListView menuListView = (ListView) this.findViewById(R.id.listView);
        menuListView.setAdapter(adapter);

        AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as the index into menuItems.
                menuOption(position);
            }
        };

        menuListView.setOnItemClickListener(menuItemClick);
    }

    public void menuOption(int index) {
        Intent intent;
        // Throws if index is outside 0 to 13, since menuItems holds exactly fourteen classes.
        Class item = menuItems.get(index);
        if (item != null) {
            if(item.equals(PartnerInviteActivity.class)){

                // Opens a Realm on the application context, so the first stored Partner decides
                // where the partner row leads; the instance is closed once a screen has been
                // started.
                Realm realm = Realm.getInstance(this.getApplicationContext());
                Partner partner = realm.where(Partner.class).findFirst();

                // State 1 opens the invite menu and state 3 opens the uninvite flow; no partner or
                // any other state falls through to the plain invite screen.
                if(partner != null && partner.getState() == 1){
                    intent = new Intent(this, PartnerInviteMenuActivity.class);
                    startActivityWithCustomAnimation(intent);
                }
                else if(partner != null && partner.getState() == 3){
                        intent = new Intent(this, PartnerUninvite1Activity.class);
                        startActivityWithCustomAnimation(intent);
                }
                else
                {
                    intent = new Intent(this, PartnerInviteActivity.class);
                    startActivityWithCustomAnimation(intent);
                }
                realm.close();
            }
            else if(item.equals(TimelineActivity.class)) {
                // Closes this menu instead of starting a new timeline, so the user returns to the
                // screen below, with a left-to-right slide.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else
                if(item.equals(ShareActivity.class)) {
                    intent = new Intent(this, item);
                    // Sends the resource id as an int extra, not the resolved text.
                    intent.putExtra(ShareActivity.EXTRA_TEXT, R.string.share_like_diary);
                    startActivityWithCustomAnimation(intent);
                }
                else
                {
                    intent = new Intent(this, item);
                    startActivityWithCustomAnimation(intent);
                }
        }
    }

    @Override
    public void onRightButtonClick(View v) {
        // The right header button behaves the same as the left one.
        onLeftButtonClick(null);
    }
}
