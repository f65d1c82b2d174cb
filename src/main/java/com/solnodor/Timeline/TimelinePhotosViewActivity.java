/*
 * Reads the item from Realm once in onCreate, keeps only its images not marked deleted, and hands
 * that list to PhotoPagerAdapter on the pager. The header is configured by hand, and its left
 * button closes the screen with a slide animation.
 */
package com.solnodor.Timeline;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.R;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages full size through the photos of a milestone ("Item kind" 1) or an adventure group
 * ("Item kind" 2) given by "Milestone ID". The pager needs a support FragmentManager, so this
 * screen is a FragmentActivity rather than a BaseActivity and wires its header itself.
 */
public class TimelinePhotosViewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_photos_view);

        ((TextView) findViewById(R.id.header_title)).setText(R.string.timeline);
        // INVISIBLE rather than GONE keeps the space of these views in the header layout.
        findViewById(R.id.header_icon).setVisibility(View.INVISIBLE);
        findViewById(R.id.header_humburger).setVisibility(View.INVISIBLE);
        Button backButton = (Button) findViewById(R.id.header_left_button);
        backButton.setText(R.string.btn_back);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back_arrow, 0, 0, 0);
        backButton.setVisibility(View.VISIBLE);

        // A missing id gives 0. Because "Item kind" defaults to 1, a missing kind takes the
        // milestone branch, and so does any kind other than 2.
        int id = getIntent().getIntExtra("Milestone ID", 0);
        Realm realm = Realm.getInstance(this);
        List<Image> images = null;
        if (getIntent().getIntExtra("Item kind", 1) == 2) {
            AdventureGroup adventure = realm.where(AdventureGroup.class).equalTo("id", id).findFirst();
            // A group without adventures is treated like a missing one: images stays null and the
            // pager gets an empty list.
            if (adventure != null && !adventure.getAdventures().isEmpty()) {
                images = adventure.getImages();
            }
        } else {
            Milestone milestone = realm.where(Milestone.class).equalTo("id", id).findFirst();
            if (milestone != null) {
                images = milestone.getImages();
            }
        }

        // deleted images are not shown
        ArrayList<Image> photos = new ArrayList<>();
        // images is null when no matching item was found, so an empty list reaches the adapter
        // rather than the loop failing.
        if (images != null) {
            for (Image image : images) {
                // An image is kept only when its deleted value is exactly 0.0.
                if (image.getDeleted() == 0.0) {
                    photos.add(image);
                }
            }
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(), photos));
    }

    public void onLeftButtonClick(View v) {
        // Calling overridePendingTransition right after finish replaces the default exit animation
        // with the slide.
        finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }
}
