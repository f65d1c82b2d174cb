/*
 * Shows the details of one timeline record, either a milestone or an adventure group, depending on
 * the kind extra. onCreate reads the extras, wires the tab bar and fills the views through
 * displayAdventure or displayMilestone. onChange repeats the same rendering whenever the Realm
 * data changes, so edits made elsewhere show up here. The loaded record is kept in the milestone
 * or adventure field, and photo taps, onEdit and onShare read those fields to decide which id and
 * item kind to forward.
 */
package com.solnodor.Timeline;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.solnodor.BaseActivity;
import com.solnodor.ImageLoaderImpl;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.R;
import com.solnodor.ShareActivity;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.SegmentedRadioGroup;
import com.solnodor.UI.TextViewPlus;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements RealmChangeListener so that the Realm opened in onCreate can call onChange after data
 * changes.
 */
public class MilestoneDetailsActivity extends BaseActivity implements RealmChangeListener {
    public static final String EXTRA_KIND = "Kind";
    /**
     * Holds the milestone id or the adventure group id, depending on EXTRA_KIND; both display
     * paths read it again from the intent.
     */
    public static final String EXTRA_ITEM_ID = "Milestone ID";

    /**
     * Set only by displayMilestone and left null if the query finds nothing; the adventure field
     * below is set only by displayAdventure. Because kind never changes after onCreate, at most
     * one of the two is ever filled.
     */
    protected Milestone milestone;
    protected AdventureGroup adventure;
    /**
     * Read once in onCreate. The value -1 selects the adventure path; any other value is passed to
     * the milestone title, icon and colour lookups.
     */
    protected int kind;

    private TextViewPlus noImagesLabel;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timeline_milestone_details);
        setTitle(R.string.timeline);

        // Defaults to 0 when the extra is absent, which takes the milestone path.
        kind = getIntent().getIntExtra(EXTRA_KIND, 0);
        int milestoneId = getIntent().getIntExtra(EXTRA_ITEM_ID, 0);
        // An id of 0 means the extra was missing, so the screen closes before any view is filled
        // or any Realm is opened.
        if ( milestoneId == 0 ) {
            finish();
            return;
        }

        // Captured so the anonymous listener can start the activity with this screen as its
        // context.
        final MilestoneDetailsActivity context = this;
        final SegmentedRadioGroup tabBar = (SegmentedRadioGroup)findViewById(R.id.tabBar);
        // The first tab is selected before the listener is attached, so this initial selection
        // does not trigger navigation.
        tabBar.select(0);
        tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only switching to index 1 navigates. CLEAR_TOP brings an existing
                // TimelineActivity to the front and removes the activities above it, including
                // this one.
                if ( tabBar.getSelectedIndex() == 1 ) {
                    Intent intent = new Intent(context, TimelineActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("Active tab", TimelineActivity.TAB_PROTOCOL);
                    startActivityWithCustomAnimation(intent);
                }
            }
        });

        TextViewPlus comments = (TextViewPlus)findViewById(R.id.comments);
        // Lets a long comment scroll inside its own view instead of being cut off.
        comments.setMovementMethod(new ScrollingMovementMethod());

        SimpleDateFormat format = new SimpleDateFormat(getMediumDateFormat());

        TextViewPlus date = (TextViewPlus)findViewById(R.id.date);
        // Shows today's date as a placeholder; the record's created date replaces it once the
        // record is found, and it stays if the record is missing.
        date.setText(format.format(new Date()));

        noImagesLabel = (TextViewPlus)findViewById(R.id.noImagesLabel);

        if ( kind == -1 ) {
            // Показывает детальную информацию об адвенче.

            displayAdventure(comments, format, date);

        } else {
            // Показывает информацию об обычном мелстоуне

            displayMilestone(comments, format, date);
        }

        // Opened after the first rendering. The listener keeps this instance registered until
        // onDestroy releases it.
        realm = Realm.getInstance(this);
        realm.addChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the screen closed at once for a missing id.
        if ( realm != null ) {
            realm.removeChangeListener(this);
            realm.close();
        }
    }

    @Override
    public void onChange() {
        // Looks the views up again and builds a fresh formatter, then uses the same kind-based
        // routing as onCreate.
        TextViewPlus comments = (TextViewPlus)findViewById(R.id.comments);
        TextViewPlus date = (TextViewPlus)findViewById(R.id.date);

        SimpleDateFormat format = new SimpleDateFormat(getMediumDateFormat());

        if ( kind == -1 ) {
            displayAdventure(comments, format, date);
        } else {
            displayMilestone(comments, format, date);
        }
    }

    private void displayAdventure(TextViewPlus comments, SimpleDateFormat format, TextViewPlus date) {
        int adventureId = getIntent().getIntExtra(EXTRA_ITEM_ID, 0);
        Realm realm = Realm.getInstance(this);
        adventure = realm.where(AdventureGroup.class).equalTo("id", adventureId).findFirst();
        // Returns early when the group is missing or holds no adventures. The views then keep
        // their previous contents, or the layout defaults on the first call.
        if ( adventure == null || adventure.getAdventures().isEmpty() ) {
            return;
        }

        findViewById(R.id.milestone_kind).setVisibility(View.GONE);

        TextViewPlus title = (TextViewPlus)findViewById(R.id.title);
        String titleStr = adventure.getTitle();
        Date createdDate = adventure.getCreatedDate();
        String commentsStr = adventure.getComment();

        title.setText(titleStr);
        date.setText(format.format(createdDate));

        // A null or empty comment hides the view with INVISIBLE, so it still takes up space in the
        // layout.
        if ( commentsStr != null && !commentsStr.equals("") ) {
            comments.setText(adventure.getComment());
            comments.setVisibility(View.VISIBLE);
        } else {
            comments.setVisibility(View.INVISIBLE);
        }

        // Задать кнопкам цвета.

        Resources resources = getResources();

        ButtonPlus editButton = (ButtonPlus)findViewById(R.id.edit_button);
        ButtonPlus shareButton = (ButtonPlus)findViewById(R.id.share_button);

        // Both buttons get a fixed pink background and white text on this path; the milestone path
        // leaves the layout's styling.
        editButton.setBackgroundResource(R.drawable.pink_rounded_button);
        editButton.setTextColor(resources.getColor(R.color.white));

        shareButton.setBackgroundResource(R.drawable.pink_rounded_button);
        shareButton.setTextColor(resources.getColor(R.color.white));

        // Вывести фотографии.

        if ( adventure.getImages() != null && adventure.getImages().size() > 0 ) {
            displayPhotos(adventure.getImages());
        } else {
            findViewById(R.id.photos).setVisibility(View.INVISIBLE);
            noImagesLabel.setVisibility(View.VISIBLE);
        }

        // Показать пользовательские изображения детей, для кого было добавлено событие.

        if ( adventure.getChildren().size() == 1 ) {
            Child child = adventure.getChildren().first();

            findViewById(R.id.child_1).setVisibility(View.INVISIBLE);
            findViewById(R.id.child_3).setVisibility(View.INVISIBLE);
            RoundedImageView childImage = (RoundedImageView)findViewById(R.id.child_2);
            getDrawableBackground(childImage).setColor(resources.getColor(R.color.time_line));
            displayChildUserpic(child, childImage);

        } else if ( adventure.getChildren().size() == 2 ) {
            findViewById(R.id.child_2).setVisibility(View.GONE);

            Child child = adventure.getChildren().first();
            RoundedImageView childImage = (RoundedImageView)findViewById(R.id.child_1);
            getDrawableBackground(childImage).setColor(resources.getColor(R.color.time_line));
            displayChildUserpic(child, childImage);

            child = adventure.getChildren().last();
            childImage = (RoundedImageView)findViewById(R.id.child_3);
            getDrawableBackground(childImage).setColor(resources.getColor(R.color.time_line));
            displayChildUserpic(child, childImage);

            // Поправить паддинг.

            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17f, resources.getDisplayMetrics());
            findViewById(R.id.adventure_kind).setPadding(0, 0, padding, 0);

        } else {
            // Caps the count at three, because the layout has only three child slots. For example,
            // five children give a limit of 3, so the first three appear in child_1 to child_3.
            int limit = adventure.getChildren().size() < 3 ? adventure.getChildren().size() : 3;

            for ( int i = 0; i < limit; i++ ) {
                Child child = adventure.getChildren().get(i);

                // Finds each slot by building its resource name, such as "child_1", and looking up
                // its id, so the layout must define ids with these names.
                RoundedImageView childImage = (RoundedImageView)findViewById(
                        resources.getIdentifier(
                                "child_" + (i+1),
                                "id",
                                getPackageName()
                        )
                );

                // Made visible explicitly because an earlier rendering may have hidden this slot.
                childImage.setVisibility(View.VISIBLE);
                getDrawableBackground(childImage).setColor(resources.getColor(R.color.time_line));
                displayChildUserpic(child, childImage);
            }
        }
    }

    private void displayMilestone(TextViewPlus comments, SimpleDateFormat format, TextViewPlus date) {
        // The adventure header is removed on this path, just as the milestone kind view is removed
        // on the adventure path.
        findViewById(R.id.adventure_kind).setVisibility(View.GONE);

        TextViewPlus title = (TextViewPlus)findViewById(R.id.title);
        // For kind 8, the title comes from the record further down; every other kind uses the
        // fixed title for that kind.
        if ( kind != 8 ) {
            title.setText(getMilestoneTitle(kind));
        }

        ImageView icon = (ImageView)findViewById(R.id.milestone_icon);
        icon.setImageDrawable(getMilestoneIcon(kind));
        // Tints the icon background and, below, the child picture background and the content area
        // with the same kind colour.
        getDrawableBackground(icon).setColor(getMilestoneColor(kind));

        RoundedImageView childImage = (RoundedImageView)findViewById(R.id.child_profile_pic);
        getDrawableBackground(childImage).setColor(getMilestoneColor(kind));

        findViewById(R.id.content).setBackgroundColor(getMilestoneColor(kind));

        // Получить мелстоун из базы

        int milestoneId = getIntent().getIntExtra(EXTRA_ITEM_ID, 0);
        Realm realm = Realm.getInstance(this);
        // Only records whose deleted value equals 0.0 are matched. A record deleted later makes
        // this null on the next onChange, and the earlier views are left as they are.
        milestone = realm.where(Milestone.class).equalTo("id", milestoneId).equalTo("deleted", 0.0).findFirst();

        if ( milestone == null ) {
            return;
        }

        String commentsStr = milestone.getComments();
        if ( commentsStr != null && !commentsStr.equals("") ) {
            comments.setText(commentsStr);
            comments.setVisibility(View.VISIBLE);
        } else {
            comments.setVisibility(View.INVISIBLE);
        }

        if ( kind == 8 ) {
            title.setText(milestone.getTitle());
        }
        date.setText(format.format(milestone.getCreatedDate()));

        ChildRepository childRepository = new ChildRepository(this);
        // The child is found by the milestone's child id. A null result is handled by
        // displayChildUserpic, which keeps the default picture.
        Child child = childRepository.findChild(milestone.getChildID());
        displayChildUserpic(child, childImage);

        if ( milestone.getImages() != null && milestone.getImages().size() > 0 ) {
            displayPhotos(milestone.getImages());
        } else {
            findViewById(R.id.photos).setVisibility(View.INVISIBLE);
            noImagesLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the thumbnail row from scratch on each call and skips images whose deleted value is
     * above zero.
     */
    public void displayPhotos(List<Image> images) {

        LinearLayout.LayoutParams layoutParams = null;
        ViewGroup photosView = (ViewGroup)findViewById(R.id.photos);
        photosView.removeAllViews();

        int countPhotos = 0;
        for (Image image : images) {
            if (image.getDeleted() > 0.0) {
                continue;
            }

            // Built once, on the first image that is kept, and then shared by every thumbnail in
            // this pass.
            if (layoutParams == null) {
                int size = (int) getResources().getDimension(R.dimen.details_photo_thumb_size);
                layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.tl_photo_thumb_margin_start), 0, 0, 0);
            }

            RoundedImageView photoView = new RoundedImageView(this);
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView.setCornerRadius(10f);

            ImageLoader imageLoader = ImageLoaderImpl.getImageLoader(this);

            // An empty thumbnail path falls back to the local file. If neither path exists, the
            // view is still added and counted but stays blank.
            if (!image.getThumbnailPath().equals("")) {
                imageLoader.displayImage("file:///" + image.getThumbnailPath(), photoView);

            } else if (image.getLocalFilePath() != null) {
                imageLoader.displayImage("file:///" + image.getLocalFilePath(), photoView);
            }

            photoView.setClickable(true);

            // A tap opens the photo viewer for the whole record. Item kind 1 is sent for a
            // milestone and 2 for an adventure, and both send their id under "Milestone ID".
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (milestone != null) {
                        Intent intent = new Intent(MilestoneDetailsActivity.this, TimelinePhotosViewActivity.class);
                        intent.putExtra("Milestone ID", milestone.getId());
                        intent.putExtra("Item kind", 1);
                        startActivityWithCustomAnimation(intent);

                        // Called right after starting the activity so that the slide animations
                        // replace the default transition.
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    } else if (adventure != null) {
                        Intent intent = new Intent(MilestoneDetailsActivity.this, TimelinePhotosViewActivity.class);
                        intent.putExtra("Milestone ID", adventure.getId());
                        intent.putExtra("Item kind", 2);
                        startActivityWithCustomAnimation(intent);

                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    }
                }
            });


            photoView.setLayoutParams(layoutParams);
            photosView.addView(photoView);

            countPhotos++;
        }

        // If every image is deleted, the container is left empty and the label keeps its previous
        // visibility. The container is shown again when the record was first drawn without photos.
        if ( countPhotos > 0 ) {
            noImagesLabel.setVisibility(View.GONE);
            photosView.setVisibility(View.VISIBLE);
            photosView.requestLayout();
        }
    }

    public void displayChildUserpic(Child child, RoundedImageView childImage) {
        // The default picture is set first, so a missing child, a missing path or a slow load
        // still shows a placeholder until the loader replaces it.
        childImage.setImageResource(R.drawable.child_default_pic);
        if ( child != null && child.getProfilePicPath() != null ) {
            ImageLoader imageLoader = ImageLoaderImpl.getImageLoader(this);
            imageLoader.displayImage("file:///" + child.getProfilePicPath(), childImage);
        }
    }

    /**
     * Expects the view's background to be a LayerDrawable with a GradientDrawable layer whose id
     * is shape; any other background causes a ClassCastException or a null result. Callers
     * recolour the shape through the returned drawable.
     */
    public GradientDrawable getDrawableBackground(View view) {
        LayerDrawable layerDrawable = (LayerDrawable) view.getBackground();
        return (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shape);
    }

    public void onEdit(View v) {

        // The milestone path sends the milestone's single child id. The adventure path below sends
        // the ids of all the group's children, in order.
        if ( milestone != null && kind != -1 ) {
            ArrayList<Integer> selectedChildren = new ArrayList<Integer>();
            selectedChildren.add(milestone.getChildID());

            Intent intent = new Intent(this, EditMilestoneActivity.class);
            intent.putExtra("milestone kind", kind);
            intent.putExtra("Milestone ID", milestone.getId());
            intent.putIntegerArrayListExtra("Children", selectedChildren);
            startActivityWithCustomAnimation(intent);

            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

        } else if ( adventure != null ) {
            ArrayList<Integer> selectedChildren = new ArrayList<Integer>();
            for (Child child : adventure.getChildren()) {
                selectedChildren.add(child.getId());
            }

            Intent intent = new Intent(this, EditMilestoneActivity.class);
            // Here kind is always -1, which lets the edit screen tell that it is editing an
            // adventure.
            intent.putExtra("milestone kind", kind);
            intent.putExtra("Milestone ID", adventure.getId());
            intent.putIntegerArrayListExtra("Children", selectedChildren);
            startActivityWithCustomAnimation(intent);

            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
    }

    public void onShare(View v) {
        Intent intent = new Intent(this, ShareActivity.class);
        // Exactly one of "Milestone" or "Adventure" is sent. When neither is loaded, for example
        // after the record was deleted, nothing is shared.
        if ( milestone != null ) {
            intent.putExtra("Milestone", milestone.getId());
        } else if ( adventure != null ) {
            intent.putExtra("Adventure", adventure.getId());
        } else {
            return;
        }
        startActivityWithCustomAnimation(intent);
    }
}
