/*
 * Trivia browser with three levels, driven by two int extras, period and kind, which default to
 * -1. With neither extra it shows two segmented selectors and an empty list. Picking a segment
 * sets period and lists the step kinds that have steps for it. Tapping a kind reopens this
 * activity with both extras, which lists the steps. Tapping a step opens FAQDetailsActivity.
 * loadData reads Realm in the default locale's language, falling back to English, and fills items
 * and titles, which onItemClick indexes by list position.
 */
package com.solnodor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solnodor.Network.Analytics;
import com.solnodor.Network.Model.Step;
import com.solnodor.Network.Model.StepKind;
import com.solnodor.UI.SegmentedRadioGroup;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FAQActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_PERIOD = "Period";
    public static final String EXTRA_KIND   = "kind";

    /**
     * -1 means not chosen, for both period and kind.
     */
    private int period = -1;
    private int kind = -1;
    private ListView listView;
    /**
     * Ids parallel to titles: kind ids at the kinds level, step sids at the steps level. Index i
     * in both lists is row i of the list view.
     */
    private List<Integer> items = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    /**
     * Selector the user touched last. It is used to clear the other group, so only one group has a
     * checked segment.
     */
    protected SegmentedRadioGroup activeSelector;
    protected SegmentedRadioGroup pregnancySelector;
    protected SegmentedRadioGroup ageSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        hideMenuButton();
        setTitle(R.string.menu_trivia);

        pregnancySelector = (SegmentedRadioGroup)findViewById(R.id.pregnancySelector);
        pregnancySelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged (RadioGroup group, int checkedId) {
                // The other group is cleared before activeSelector changes. If the cleared group's
                // listener fires, it still sees itself as active, skips clearing this group back,
                // and the -1 guard stops it from loading.
                if (activeSelector == ageSelector) {
                    ageSelector.clearCheck();
                }
                activeSelector = pregnancySelector;
                // A cleared group reports -1, which must not trigger a reload.
                if (checkedId != -1) {
                    // The pregnancy selector always maps to period 0.
                    period = 0;
                    loadData();
                }
            }
        });

        ageSelector = (SegmentedRadioGroup)findViewById(R.id.timeSelector);
        ageSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged (RadioGroup group, int checkedId) {
                if (activeSelector == pregnancySelector) {
                    pregnancySelector.clearCheck();
                }
                activeSelector = ageSelector;
                if (checkedId != -1) {
                    // Age segments map to periods counted from 1: index 0 gives period 1, index 2
                    // gives period 3.
                    period = ageSelector.getSelectedIndex()+1;
                    loadData();
                }
            }
        });

        // Set data from extra
        period = getIntent().getIntExtra(EXTRA_PERIOD, -1);
        kind = getIntent().getIntExtra(EXTRA_KIND, -1);

        if(period != -1 && kind != -1){
            ageSelector.setVisibility(View.GONE);
            pregnancySelector.setVisibility(View.GONE);
            TextViewPlus title = (TextViewPlus)findViewById(R.id.title);
            // Only periods 0 to 3 get a heading; any other period keeps the layout's text.
            switch (period){
                case 0:
                    title.setText(R.string.trivia_btn_1);
                    break;
                case 1:
                    title.setText(getResources().getString(R.string.trivia_btn_2)+" "+getResources().getString(R.string.month));
                    break;
                case 2:
                    title.setText(getResources().getString(R.string.trivia_btn_3)+" "+getResources().getString(R.string.month));
                    break;
                case 3:
                    title.setText(getResources().getString(R.string.trivia_btn_4)+" "+getResources().getString(R.string.month));
                    break;
            }
        }

        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        // With both values at -1 this shows an empty list until a segment is picked.
        loadData();

        Analytics.trackScreenView(this, R.string.menu_trivia);
    }

    // region OnItemClickListener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Kinds level: opens this activity one level deeper with the tapped kind id and the
        // current period.
        if(kind == -1 && period != -1){
            Intent i = new Intent(this, FAQActivity.class);
            i.putExtra(EXTRA_KIND, items.get(position));
            i.putExtra(EXTRA_PERIOD, period);
            startActivityWithCustomAnimation(i);
        }
        // Steps level: items holds step sids here, so the tapped row's sid is passed on.
        if(kind != -1 && period != -1){
            Intent i = new Intent(this, FAQDetailsActivity.class);
            i.putExtra(FAQDetailsActivity.EXTRA_STEP_ID, items.get(position));
            startActivityWithCustomAnimation(i);
        }
    }

    // endregion

    // region Load data

    public void loadData(){
        // Opened and closed within this call. The adapters receive copied strings, so the list
        // never reads Realm after the close.
        Realm realm = Realm.getInstance(getApplicationContext());

        String translationName = Locale.getDefault().getLanguage();

        // Portuguese content is stored under "pt-BR".
        if (translationName.equals("pt"))
            translationName = "pt-BR";

        // Falls back to "en" only for a language that is not listed in
        // LanguageHelper.getTranslations() and has no StepKind rows. Example: "fr" with no "fr"
        // rows becomes "en". A listed language is kept even if its rows are missing.
        if (!LanguageHelper.getTranslations().contains(translationName)) {
            RealmResults rs = realm.where(StepKind.class)
                    .equalTo("lang", translationName)
                    .findAll();
            if (rs.size()==0)
                translationName = "en";
        }

        String lang = translationName;

        if(kind == -1 && period == -1){
            listView.setAdapter(new ListAdapter(this, new ArrayList<String>()));
        }

        if(kind == -1 && period != -1){
            RealmResults r = realm.where(StepKind.class).equalTo("lang", lang).findAll();
            items.clear();
            titles.clear();

            // A kind is listed only if at least one step matches it, the period and the language,
            // so empty categories stay hidden.
            for(Object o : r){
                StepKind sk = ((StepKind) o);

                RealmResults s = realm.where(Step.class)
                        .equalTo("kind", sk.getKid())
                        .equalTo("period", period)
                        .equalTo("lang", lang)
                        .findAll();

                if(s.size() > 0){
                    items.add(sk.getKid());
                    titles.add(sk.getTitle());
                }
            }

            ListAdapter adapter = new ListAdapter(this, titles);
            listView.setAdapter(adapter);
        }

        if(kind != -1 && period != -1){
            RealmResults r = realm.where(Step.class)
                    .equalTo("kind", kind)
                    .equalTo("period", period)
                    .equalTo("lang", lang)
                    .findAll();
            items.clear();
            titles.clear();

            for(Object o : r){
                Step s = ((Step) o);
                items.add(s.getSid());
                titles.add(s.getTitle());
            }

            ListAdapter adapter = new ListAdapter(this, titles);
            listView.setAdapter(adapter);
        }

        realm.close();
    }

    // endregion

    public static class ListAdapter extends ArrayAdapter<String> {

        /**
         * Resource id 0, because getView inflates its own row layout instead of using
         * ArrayAdapter's default.
         */
        public ListAdapter(Context context, List<String> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String title = getItem(position);

            // Inflates only when there is no recycled row to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false);
            }

            TextView listLabel = (TextView) convertView.findViewById(R.id.text);

            String placeholder = getContext().getString(R.string.trivia_name_replacement);

            // Titles carry the token "!#name#!", which is replaced by a localized string.
            listLabel.setText(title.replace("!#name#!", placeholder));
            listLabel.setTextColor(getContext().getResources().getColor(R.color.white));

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.disclosure_indicator_dark);

            return convertView;
        }

    }

}
