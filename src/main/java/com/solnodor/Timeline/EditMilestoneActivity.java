/*
 * Lets the user create or edit either a milestone for one child or an adventure shared by several
 * children, with a date, comments and up to four photos, all stored in Realm. onCreate reads the
 * kind and the record ID from the launching intent, then fills the form from the stored record or
 * leaves it blank. When no record is found, the Done button creates new objects instead of
 * updating one. Photos come from the camera or the gallery, pass through a crop screen and appear
 * as thumbnails; new bitmaps and pending removals are held in memory until Done. Done writes
 * everything in one Realm transaction per save and then starts a data sync, while Cancel and Back
 * close the screen without writing.
 */
package com.solnodor.Timeline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.solnodor.BaseActivity;
import com.solnodor.Child.ChildSelector;
import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.ImageLoaderImpl;
import com.solnodor.ImagePickerHelper;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.AdventureRepository;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.MilestoneRepository;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;
import com.makeramen.RoundedImageView;
import com.jalrinor.solnodor.Logger;

import eu.janmuller.android.simplecropimage.CropImage;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own popup-menu listener, so the add-photo menu sends its gallery and camera choices
 * back to this activity.
 */
public class EditMilestoneActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener{
    /**
     * Caps the photo count: displayPhotos and addPhotoWithPath hide the add button once this many
     * thumbnails are shown. The thumbnail width is a quarter of the free row width.
     */
    private static final int MAX_PHOTOS_COUNT = 4;

	/**
	 * Read from the launching intent, default 0. The code treats -1 as an adventure and 8 as a
	 * milestone with a title the user types. It treats 0 as a milestone whose content comes from a
	 * fixed string resource, and any other value as a milestone with comments only.
	 */
	private int milestoneKind;
	/**
	 * Child IDs passed under the "Children" extra; null when the caller sent none.
	 */
	private List<Integer> selectedChildren;
	/**
	 * The stored group being edited; it stays null when no group matches the intent's ID, and then
	 * Done creates a new one.
	 */
	private AdventureGroup adventure;
	/**
	 * Plays the same role as adventure on the milestone path.
	 */
	private Milestone milestone;
	/**
	 * Null until the user picks a date or a stored record supplies one; onRightButtonClick falls
	 * back to the current time.
	 */
	private Date date;
	private TextViewPlus dateView;
	private DatePickerDialog datePicker;
	private ChildSelector selector;

	private LinearLayout thumbsContainer;
	private ImageButton addPhotoButton;
    /**
     * Holds only photos added in this session whose bitmap decoded, because wrappers for stored
     * images carry a null bitmap and are never added. Each addImages call writes every entry to
     * disk again, so one photo saved for several children becomes several Image records.
     */
    private List<ImageWrapper> bitmaps;
	/**
	 * Stored images whose delete button was tapped; deleteImages applies them during save. It can
	 * hold null entries for photos added in this session.
	 */
	private List<Image> imagesToRemove;

    /**
     * Names the same file as mCurrentPhotoPath, in "file:" URI form; after a crop it is replaced
     * by the cropped path.
     */
    private String mCurrentPhoto;

    /**
     * Plain path of the file made by createImageFile; it serves as the camera's output target and
     * as the copy target for gallery picks.
     */
    private String mCurrentPhotoPath;

    /**
     * Request codes 1, 2, 5, 6 and 7 must stay distinct, because onActivityResult tells the flows
     * apart only by this number.
     */
    private static final int SELECT_FILE = 1;
	private static final int REQUEST_CAMERA = 2;
	public static final String EXTRA_MILESTONE_KIND = "milestone kind";

	public EditMilestoneActivity() {
		super();
		Log.d(TAG, "Constructor");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_timeline_edit_milestone);
		setTitle(R.string.timeline);
		setLeftButtonTitle(R.string.btn_cancel);
		setRightButtonTitle(R.string.btn_done);

		Intent intent = getIntent();
		// This value chooses the whole flow: -1 loads the adventure form, anything else the
		// milestone form.
		milestoneKind = intent.getIntExtra(
				EXTRA_MILESTONE_KIND, 0);

		selector = new ChildSelector(this, ChildSelector.SMALL_ICONS_STYLE, (ViewGroup) findViewById(R.id.childSelector));
		selector.setSelectionEnabled(true, false);
		selector.setTitleVisible(false);
		// Starts with single selection; displayAdventure switches to multiple selection for
		// adventures.
		selector.setMultipleSelectionEnabled(false);

		
		// Preselects the children the caller passed; the adventure path selects them again after
		// it enables multiple selection.
		selectedChildren = intent.getIntegerArrayListExtra("Children");
		if (selectedChildren!=null){
			for (Integer cid: selectedChildren){
				selector.selectChild(cid);
			}
		}

		selector.updateLayout();

		// Date Picker
		Calendar newCalendar = Calendar.getInstance();
		// The picker opens on today's date, and mDateSetListener writes the user's choice through
		// setDate.
		datePicker = new DatePickerDialog(this, mDateSetListener,
				newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),
				newCalendar.get(Calendar.DAY_OF_MONTH));

		dateView = (TextViewPlus) findViewById(R.id.dateField);
		dateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSetDate(null);
			}
		});

		thumbsContainer =  (LinearLayout) findViewById(R.id.photos);
		addPhotoButton = (ImageButton) findViewById(R.id.addPhotoButton);

		// These lists are created before the display methods run, because addPhotoWithPath and its
		// delete buttons use them.
		bitmaps = new ArrayList<ImageWrapper>();
		imagesToRemove = new ArrayList<Image>();

		if (milestoneKind == -1){
			displayAdventure();
		} else {
			displayMilestone();
		}
	}

	

	protected void displayMilestone() {
		View bar = null;
		// Kind 8 shows the bar meant for a typed title and hides the standard bar. Other kinds
		// show the standard bar with the kind's title and icon and no subtitle.
		if (milestoneKind==8){
			bar = findViewById(R.id.ownMilestoneBar);
			View milestoneBar = findViewById(R.id.milestoneBar);
			milestoneBar.setVisibility(View.GONE);
		}else{
			findViewById(R.id.ownMilestoneBar).setVisibility(View.GONE);
			bar = findViewById(R.id.milestoneBar);
			bar.findViewById(R.id.subtitle).setVisibility(View.GONE);
			
			TextViewPlus titleView = (TextViewPlus) bar
					.findViewById(R.id.title);
			titleView.setText(getMilestoneTitle(milestoneKind));
			ImageView icon = (ImageView) bar.findViewById(R.id.icon);
			icon.setImageDrawable(getMilestoneIcon(milestoneKind));
		}
		

		View titleField = findViewById(R.id.milestoneTitleField);
		// INVISIBLE rather than GONE keeps the field's space in the layout; milestones do not use
		// this title field.
		titleField.setVisibility(View.INVISIBLE);

		// Recolours the shape layer of whichever bar was chosen. The bar's background must be a
		// LayerDrawable holding a GradientDrawable with the id shape, or these casts throw.
		LayerDrawable background = (LayerDrawable) bar.getBackground();
		GradientDrawable shape = (GradientDrawable) background
				.findDrawableByLayerId(R.id.shape);
		shape.setColor(getMilestoneColor(milestoneKind));

		Intent intent = getIntent();

		// A missing extra gives 0. If no milestone has that ID, milestone stays null and Done
		// creates new milestones for the selected children.
		int milestoneID = intent.getIntExtra("Milestone ID", 0);

		Realm realm = Realm.getInstance(this);
		milestone = realm.where(Milestone.class).equalTo("id", milestoneID)
				.findFirst();

		EditText milestoneField = (EditText) findViewById(R.id.milestoneCommentsField);
        // Limits the comments to 1000 characters.
        milestoneField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
		milestoneField.setHint(R.string.milestone_comments);

		if (milestone != null) {
			milestoneField.setText(milestone.getComments());
			// An existing milestone stays bound to its child, so selection is turned off and only
			// that child is shown selected.
			selector.setSelectionEnabled(false, false);
			selector.selectChild(milestone.getChildID());
			setDate(milestone.getCreatedDate());
			if (milestoneKind==8){
				((EditText)findViewById(R.id.ownMilestoneTitle)).setText(milestone.getTitle());
			}
			// displayPhotos is called only when at least one image exists, and it skips images
			// marked deleted.
			if (milestone.getImages() != null && milestone.getImages().size() > 0)
				displayPhotos(milestone.getImages());
		}
	}



	protected void displayAdventure() {
		findViewById(R.id.milestoneBar).setVisibility(View.GONE);
		findViewById(R.id.ownMilestoneBar).setVisibility(View.GONE);
		// Adventures can cover several children, so multiple selection is enabled and the intent's
		// children are selected again in that mode.
		selector.setMultipleSelectionEnabled(true);
		selector.setSelectionEnabled(true, false);
		if (selectedChildren!=null){
			for (Integer cid: selectedChildren){
				selector.selectChild(cid);
			}
		}

		// Uses the same extra key as milestones; 0 or an unknown ID leaves adventure null and
		// shows the empty new-adventure form.
		int adventureID = getIntent().getIntExtra("Milestone ID", 0);

		Realm realm = Realm.getInstance(this);
		adventure = realm.where(AdventureGroup.class).equalTo("id", adventureID)
				.findFirst();

		if (adventure!=null){
			// This is an existing adventure
			EditText milestoneField = (EditText) findViewById(R.id.milestoneCommentsField);
			milestoneField.setText(adventure.getComment());

			EditText titleInput = (EditText) findViewById(R.id.milestoneTitleField);
			titleInput.setText(adventure.getTitle());

			setDate(adventure.getCreatedDate());

			if (adventure.getImages()!= null && adventure.getImages().size()>0)
				displayPhotos(adventure.getImages());
			
		} else {
			// For a new adventure the title field becomes visible and the subtitle shows the add
			// text. The selection is cleared, so the user must pick children before Done's check
			// passes.
			findViewById(R.id.milestoneTitleField).setVisibility(View.VISIBLE);
			
			TextViewPlus subTitle = (TextViewPlus)findViewById(R.id.subtitle);
			subTitle.setText(R.string.adventure_add);
			
			selector.deselectAll();
			selector.updateLayout();
		}

		
	}

	protected void displayPhotos(List<Image> images) {
	    int realCount = 0;
	    for (Image image:images){
            // A nonzero deleted value marks an image removed earlier; such an image gets no
            // thumbnail and is not counted.
            if (image.getDeleted() != 0D) continue;
            addPhotoWithPath(image,null);
            realCount++;
        }
		// Four live images hide the add button. For example, five stored images with one of them
		// deleted give realCount 4 and hide it.
		if(realCount == MAX_PHOTOS_COUNT){
			addPhotoButton.setVisibility(View.GONE);
		}
	}

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            setDate(year, monthOfYear, dayOfMonth);
        }

    };


	protected void setDate(int year, int monthOfYear, int dayOfMonth) {
	    Calendar c = Calendar.getInstance();
	    // Only the year, month and day change, so the time of day stays that of the current
	    // moment. The month is zero-based, as DatePicker delivers it.
	    c.set(year, monthOfYear, dayOfMonth);

	    setDate(c.getTime());
	}

	protected void setDate(Date date) {

		this.date = date;

		// Formats with the pattern from getMediumDateFormat on every call, so the field always
		// shows the latest stored date.
		DateFormat df = new SimpleDateFormat(getMediumDateFormat());
		dateView.setText(df.format(date));
	}

	/**
	 * Closes the screen without writing anything, dropping new photos held in memory and pending
	 * removals.
	 */
	public void onLeftButtonClick(View v) {
		finish();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}

	public void onRightButtonClick(View v) {
		super.onRightButtonClick(v);

		// Only a new adventure needs this check; an edited adventure or any milestone goes ahead
		// even with no child selected. With none selected, the alert is shown and nothing is
		// saved.
		if (milestoneKind== -1 && adventure == null && selector.getSelectedChildren().size() == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_select_kids_title)
			.setMessage(R.string.alert_select_kids_text)
			.setPositiveButton(R.string.btn_ok, null);
			builder.show();
			return;
		}
        // Both header buttons are disabled so a second tap cannot save twice. Only the No answer
        // of the birth-date dialog in createMilestone enables them again.
        getRightHeaderButton().setEnabled(false);
        getLeftHeaderButton().setEnabled(false);

		// With no date chosen, the record is stamped with the current moment.
		if (date == null)
			date = Calendar.getInstance().getTime();

		if (milestoneKind == -1) {
			// This is an adventure
			if (adventure == null) {
				createAdventure();
                // A new adventure opens the timeline tab; the sync at the end of this method still
                // runs.
                showTimeline(TimelineActivity.TAB_TIME_LINE, R.anim.slide_in_bottom, R.anim.slide_out_top);
			} else {
				saveAdventure();
				finish();
				overridePendingTransition(R.anim.slide_in_bottom,R.anim.slide_out_top);
            }
		} else {
			if (milestone == null) {
				// This is a new milestone
				if(createMilestone(false)){
                    showTimeline(TimelineActivity.TAB_TIME_LINE, R.anim.slide_in_bottom, R.anim.slide_out_top);

                    DataSynchronizer.getInstance().doSync(null);
                    return;
                }
			} else {
				// This is an existing milestone
				saveMilestone();
				finish();
				overridePendingTransition(R.anim.slide_in_bottom,R.anim.slide_out_top);
			}
		}
        // Every save path reaches this line except a newly created milestone, which returns after
        // its own sync.
        DataSynchronizer.getInstance().doSync(null);
	}

	public void onAddPhoto(View v) {
		Log.d(TAG, "onAddPhoto");
		
		// The popup is anchored to the tapped view; onMenuItemClick handles the choice.
		PopupMenu menu = new PopupMenu(this, v);
		menu.getMenuInflater().inflate(R.menu.menu_child_add_photo, menu
				.getMenu());
		menu.setOnMenuItemClickListener(this);
		menu.show();
	}

	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.gallery:
			addPhotoFromGallery();
			break;
		case R.id.camera:
			dispatchTakePictureIntent();
			break;
		case R.id.cancel:
		default:
			break;
		}
		// Cancel and unknown item IDs do nothing.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled or failed results are dropped, and the form stays unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		// Permission codes arrive here from onRequestPermissionsResult with a null intent. They
		// only restart the flow that asked, and that flow checks the permission again.
		if (requestCode == REQUEST_PERMISSION) {
			addPhotoFromGallery();
		} else if (requestCode == REQUEST_CAMERA_PERMISSION) {
			dispatchTakePictureIntent();
		} else if (requestCode == REQUEST_CAMERA) {
			// The camera wrote into the file from createImageFile. Both path forms go to the crop
			// screen with a 1:1 aspect.
			Intent cropIntent = new Intent(EditMilestoneActivity.this, CropImage.class);
			cropIntent.putExtra("image-path", mCurrentPhotoPath);
			cropIntent.putExtra("image", mCurrentPhoto);
			cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cropIntent.putExtra("scale", true);
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			startActivityForResult(cropIntent, REQUEST_CROP);
		} else if (requestCode == SELECT_FILE) {
			// A single picked image arrives as data; without it, the code looks for ClipData
			// instead.
			Uri pictureURI = intent.getData();
			
			if (pictureURI != null) {
				try {
					// Asks the media store for the file path behind the URI; a null cursor leaves
					// path null.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(pictureURI,
							filePathColumn, null, null, null);
					String path = null;
					if (cursor!=null){
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						path = cursor.getString(columnIndex);
						cursor.close();
					} 

					// Creates a fresh file so that the copy, not the gallery original, is what
					// gets cropped. This call also resets mCurrentPhoto and mCurrentPhotoPath.
					createImageFile();
					
					ImagePickerHelper helper = new ImagePickerHelper(this);
					
					if (path != null){
						helper.copyPhoto(path, mCurrentPhotoPath);
					}else{
						// Without a local path the helper fetches the content itself. If that also
						// fails, an error alert is shown and no crop starts.
						path = helper.downloadImage(pictureURI);
						
						if (path == null){
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(R.string.error_title)
							.setMessage(R.string.error_message)
							.setPositiveButton(R.string.btn_ok, null);
							builder.show();
							return;
						}
						helper.copyPhoto(path,mCurrentPhotoPath);
					}
				} catch (Throwable e) {

					// Any failure here is only logged; the crop screen below still opens with the
					// current paths.
					Logger.e(TAG, e.getMessage(), e);
				}
			} else {
				// For JellyBean and up
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent.getClipData() != null) {
					ClipData clipData = intent.getClipData();

					if (clipData != null) {
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item pictureItem = clipData.getItemAt(i);
							try {
								Uri uri = pictureItem.getUri();
								MediaStore.Images.Media
										.getBitmap(getContentResolver(), uri);

							} catch (IOException e) {
								Logger.e(TAG, e.getMessage(), e);
							}
						}
					} else {
						Log.w(TAG, "No clipdata given..");
					}
				}
			}

            // The crop is started for every gallery result that got past the error alert, using
            // the target file from createImageFile.
            Intent cropIntent = new Intent(EditMilestoneActivity.this, CropImage.class);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.putExtra("image-path", mCurrentPhotoPath);
            cropIntent.putExtra("image", mCurrentPhoto);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            startActivityForResult(cropIntent, REQUEST_CROP);

		} else if(requestCode == REQUEST_CROP) {
			// The crop screen returns the cropped file's path; without a path nothing is added.
			String path = intent.getStringExtra("image-path");

			if (path == null) {

				return;
			}

			mCurrentPhoto = path;
			// A null image marks this as a new photo, so addPhotoWithPath decodes the file and
			// queues its bitmap for saving.
			addPhotoWithPath(null, mCurrentPhoto);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A permission answer arrives here, not in onActivityResult. It is passed on there once the
		// permission that the gallery or camera flow checks, the last one asked for, is granted.
		if (grantResults.length > 0 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
			onActivityResult(requestCode, RESULT_OK, null);
		}
	}

	/**
	 * Returns the media-store file path from the query's first row, or null when the query has no
	 * rows.
	 */
	public String getPathFromURI(Uri contentUri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
		String res = null;
		if (cursor.moveToFirst()){
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}

	/**
	 * Builds one thumbnail with a delete button. Pass a stored Image with a null path to show a
	 * saved picture from its local file, or a null Image with a file path for a new photo. Only a
	 * new photo is queued in bitmaps.
	 */
	public void addPhotoWithPath(final Image image, String path) {
	    Display display = getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;

	    Resources r = getResources();
	    int containerMargin = r.getDimensionPixelSize(R.dimen.thumbs_container_margin);
        // Four thumbnails share the screen width minus both container margins and five gaps. For
        // example, width 1080, margin 16 and spacing 8 give (1080 - 32 - 40) / 4 = 252 pixels,
        // square.
        width-=2*containerMargin;

	    int spacing = r.getDimensionPixelSize(R.dimen.edit_milestone_thumb_margin);
	    width-=5*spacing;
	    width/=4;

		RoundedImageView imageView = new RoundedImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setCornerRadius(10f);

		Bitmap bitmap = null;

		if (image == null) {
			if (path!=null){
				// A file that fails to decode gives no image and no queued bitmap, but the empty
				// thumbnail is still added.
				Bitmap bm = BitmapHelper.getBitmapFromLocalPath(path);
				if (bm != null) {
					imageView.setImageBitmap(bm);
					bitmap = bm;
				}
			}
		} else{

			if (image.getLocalFilePath()!= null){
				// Stored images load through the shared image loader from their local file; an
				// image without a local path shows empty.
				ImageLoaderImpl.getImageLoader(this).displayImage("file:///"+image.getLocalFilePath(), imageView);
			}
		}

		Button deleteButton = new Button(this);
		deleteButton.setBackgroundResource(R.drawable.delete_image);

        RelativeLayout holder = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		holder.addView(imageView,layoutParams);

		int deleteSize = r.getDimensionPixelSize(R.dimen.delete_image_size);

		// The delete button sits in the top right corner. ALIGN_PARENT_END is added where the
		// platform supports it, so right-to-left layouts also place the button at the end.
		RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(deleteSize,deleteSize);
		deleteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            deleteParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }

        holder.addView(deleteButton,deleteParams);

        final ImageWrapper imageWrapper = new ImageWrapper(image, bitmap);

        // Inserting before the container's last child keeps that child at the end of the row.
        int index = thumbsContainer.getChildCount() - 1;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
		// Each thumbnail has the spacing on its right side.
		params.rightMargin = spacing;
		thumbsContainer.addView(holder,index,params);

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image is null for a photo picked in this session. deleteImages skips those
				// entries; its bitmap is dropped so that it is not saved.
				imagesToRemove.add(image);
				bitmaps.remove(imageWrapper);

				// The holder is the delete button's parent, so removing the holder drops the whole
				// thumbnail.
				ViewParent parent = v.getParent();
				thumbsContainer.removeView((View) parent);
				
				// Any removal frees a slot, so the add button comes back.
				if(addPhotoButton.getVisibility() == View.GONE)
					addPhotoButton.setVisibility(View.VISIBLE);
			}
		});

		// The count includes the last child kept behind the thumbnails, so more than four children
		// means four thumbnails, and the add button hides.
		if(thumbsContainer.getChildCount() > MAX_PHOTOS_COUNT){
			addPhotoButton.setVisibility(View.GONE);
		}
	
		if (bitmap!=null){
			// Only decoded new photos are queued, because a stored image already has its records.
			bitmaps.add(bitmaps.size(),imageWrapper);
		}
	}

	/**
	 * Shows the picker. If no date is set yet, today's date is stored and shown at once, so the
	 * field is filled even if the picker is dismissed.
	 */
	public void onSetDate(View v) {

		datePicker.show();
		if (date == null) {
			date = new Date();
			Calendar cal = Calendar.getInstance();

			cal.setTime(date);
			setDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE));
		}
	}

	/**
	 * Creates one Milestone per selected child in a single transaction. When doNotAskDate is false
	 * and the date lies before any selected child's birth date, it shows a yes/no dialog and
	 * returns false without writing. Yes calls this method again with true, which skips the check.
	 */
	public boolean createMilestone(boolean doNotAskDate) {
		// Milestone does not yet exist

		List<Child> children = selector.getSelectedChildren();

		if (milestoneKind != -1){

			if (!doNotAskDate){
				for (Child kid:children){
					// Stops at the first child born after the date, so one dialog covers all
					// children.
					if (date.compareTo(kid.getBirthDate())<0){
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.alert_date_ms_before_title)
						.setMessage(R.string.alert_date_ms_before_text)
						.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getRightHeaderButton().setEnabled(true);
                                getLeftHeaderButton().setEnabled(true);
                            }
                        })
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								createMilestone(true);
                                showTimeline(TimelineActivity.TAB_TIME_LINE, R.anim.slide_in_bottom, R.anim.slide_out_top);
                                DataSynchronizer.getInstance().doSync(null);
							}
						});
						builder.show();
						return false;
					}
				}
			}
		}
		
		// The event name includes the title of the kind.
		Analytics.trackButtonEvent(this, "Add Milestone "
				+ getMilestoneTitle(milestoneKind) + " [Timeline]");
		
		EditText milestoneForm = (EditText) findViewById(R.id.milestoneCommentsField);
		EditText titleForm = (EditText) findViewById(R.id.ownMilestoneTitle);	
		
		MilestoneRepository milestoneRepo = new MilestoneRepository(this);
		new ChildRepository(this);
		

		Realm realm = Realm.getInstance(this);

		realm.beginTransaction();
		
		for (Child kid:children){
			Milestone ms = realm.createObject(Milestone.class);
	
	
			// Each child's milestone gets its own ID from the repository and shares the timestamp,
			// content and photos.
			ms.setId(milestoneRepo.getNextPrimaryID());
			ms.setKind(milestoneKind);
			ms.setChildID(kid.getId());
			// The owner uid comes from the first ParentUser record; it is stored as a string and
			// parsed here.
			ms.setUid(Integer.valueOf(realm.where(ParentUser.class).findFirst().getUid()));
			ms.setTs(date);
			ms.setCid(kid.getCid());
			ms.setDeleted(0.0);
			ms.setModified(new Date());
			
			// Kind 0 ignores the typed comments and stores the resource text filled with two
			// zeros.
			if (milestoneKind==0){
				ms.setContent(null,String.format(getResources().getString(R.string.milestone_0_content),0,0));
			}else if (milestoneKind==8){
				ms.setContent(titleForm.getText().toString(), milestoneForm.getText().toString());
			}else{
				ms.setContent(null, milestoneForm.getText().toString());
			}
			
			// Called once per child, so each milestone gets its own copies of the new photos.
			addImages(ms,realm);
		}	
		
		realm.commitTransaction();
		
		return true;
	}

	/**
	 * Updates the loaded milestone in place: its date, its content (with a title only for kind 8),
	 * new photos appended, removed images deleted and the modification time set. The child and the
	 * kind stay unchanged.
	 */
	public void saveMilestone() {
		Logger.debug(TAG, "saveMilestone");
		EditText milestoneForm = (EditText) findViewById(R.id.milestoneCommentsField);
		EditText titleForm = (EditText)findViewById(R.id.ownMilestoneTitle);
		
		Realm realm = Realm.getInstance(this);
		realm.beginTransaction();

		milestone.setTs(date);
		
		boolean ownMilestone = milestoneKind==8;
		
	    String comment = milestoneForm.getText().toString();
		
		if (ownMilestone){
			String title = titleForm.getText().toString();
			milestone.setContent(title, comment);
		}else{
			milestone.setContent(null, comment);
		}
		addImages(milestone,realm);
		// Removals run inside the same transaction because deleteImages edits or removes Realm
		// objects.
		deleteImages();
		milestone.setModified(new Date());
		
		realm.commitTransaction();

	}


	@SuppressWarnings("deprecation")
    public void createAdventure() {
		Analytics.trackButtonEvent(this, "Add Experience [Timeline]");
		EditText adventureField = (EditText) findViewById(R.id.milestoneCommentsField);
		EditText titleField = (EditText) findViewById(R.id.milestoneTitleField);
		
		String title = titleField.getText().toString();
		String text = adventureField.getText().toString();

		// The content is a JSON object with title and text; title Zoo and text Fun give
		// {"title":"Zoo","text":"Fun"}. If building it fails, content stays empty.
		JSONObject obj = new JSONObject();
        String content = "";
        try {
			obj.put("title", title);
			obj.put("text", text);
            content = obj.toString();
		} catch (JSONException e) {
			Log.e("ERROR",e.getCause()+e.getMessage());
		}

		AdventureRepository advRepo = new AdventureRepository(this);

		Realm realm = Realm.getInstance(this);
		realm.beginTransaction();
		
		// One group holds an Adventure per selected child plus links to those children; all of
		// them share the date and the content.
		AdventureGroup group = realm.createObject(AdventureGroup.class);
		group.setId(advRepo.getNextGroupPrimaryID());
		group.setTimestamp(date);
		
		for (Child kid:selector.getSelectedChildren()){
			Adventure adv = realm.createObject(Adventure.class);
			
			adv.setId(advRepo.getNextPrimaryID());
			adv.setTimestamp(date);
			adv.setChildID(kid.getId());
			adv.setCid(kid.getCid());
			adv.setUid(Integer.valueOf(realm.where(ParentUser.class).findFirst().getUid()));
			
			adv.setDeleted(0.0);
			adv.setModified(new Date());
			adv.setCont(content);

			// Each child's adventure gets its own copies of the new photos.
			addImages(adv,realm);
			
			group.getAdventures().add(adv);
			group.getChildren().add(kid);
		}

		realm.commitTransaction();
	}

    @SuppressWarnings("deprecation")
	public void saveAdventure() {
		Logger.debug(TAG, "saveAdventure");
		EditText adventureField = (EditText) findViewById(R.id.milestoneCommentsField);
		EditText titleField = (EditText) findViewById(R.id.milestoneTitleField);
		
		String title = titleField.getText().toString();
		String text = adventureField.getText().toString();

		JSONObject obj = new JSONObject();
        String content = "";
        try {
			obj.put("title", title);
			obj.put("text", text);
            content = obj.toString();
		} catch (JSONException e) {
			Log.e("ERROR",e.getCause()+e.getMessage());
		}
		
		AdventureRepository advRepo = new AdventureRepository(this);
		Realm realm = Realm.getInstance(this);
		realm.beginTransaction();
		
		// IDs of the children now selected, used to sort the existing entries.
		List<Integer> selectedChildren = new ArrayList<Integer>();
		for (Child kid: selector.getSelectedChildren()){
			selectedChildren.add(kid.getId());
		}
		
		RealmList<Adventure> keepAdv = new RealmList<Adventure>();
		
		for (Adventure adv : adventure.getAdventures()){
			if (!selectedChildren.contains(adv.getChildID())){
				// A deselected child's entry stays in Realm with a deletion date and is only left
				// out of the group's list.
				adv.setDeleted(new Date());
				adv.setModified(new Date());
			}else{
				adv.setCont(content);
				adv.setTimestamp(date);
				adv.setModified(new Date());
				keepAdv.add(adv);
				addImages(adv,realm);
			}
		}

		RealmList<Child> children = new RealmList<Child>();
		children.addAll(selector.getSelectedChildren());
		// keepAdv was filled first, so clearing the group's link list loses none of the kept
		// entries, while the deselected entries drop out.
		this.adventure.getAdventures().clear();
		this.adventure.setAdventures(keepAdv);
		
		// The list is reused to hold the group's children as stored before this save, so new
		// entries are made only for newly selected children.
		selectedChildren.clear();
		for (Child kid: this.adventure.getChildren()){
			selectedChildren.add(kid.getId());
		}
		
		for (Child kid:selector.getSelectedChildren()){
			if (!selectedChildren.contains(kid.getId())){
				Adventure adv = realm.createObject(Adventure.class);

				adv.setId(advRepo.getNextPrimaryID());
				adv.setTimestamp(date);
				adv.setChildID(kid.getId());
				adv.setCid(kid.getCid());
				adv.setUid(kid.getPid());
				adv.setDeleted(0.0);
				adv.setModified(new Date());
				adv.setCont(content);
				// A new entry gets the same content, date and new photos as the kept entries.
				addImages(adv,realm);
				this.adventure.getAdventures().add(adv);
			}
		}
		
		// The children links are replaced last, and the group's timestamp follows the chosen date.
		this.adventure.getChildren().clear();
		this.adventure.setChildren(children);
		
		this.adventure.setTimestamp(date);

		// Removed images are cleared from disk and Realm in this same transaction; new photos were
		// already added per entry above.
		deleteImages();

		realm.commitTransaction();
	}

	/**
	 * Must run inside an open transaction. Null entries stand for photos never saved and are
	 * skipped. Both files are deleted; an image with iid 0 is removed from Realm, and any other
	 * image keeps its record with a deletion date.
	 */
	private void deleteImages() {
		for (Image image: imagesToRemove){
			if (image == null)continue;
			BitmapHelper.deletePictureAtPath(image.getLocalFilePath());
			BitmapHelper.deletePictureAtPath(image.getThumbnailPath());
			
			if (image.getIid() == 0){
				image.removeFromRealm();
			}else{
				image.setDeleted(new Date());
			}
		}
	}

	/**
	 * Add added images to Milestone
	 * @param realm
	 */
	private void addImages(Milestone milestone, Realm realm) {
		// Writes each queued photo to disk with a fresh ID one above the largest Image id, saves a
		// thumbnail beside it and links the Image to the milestone. For example, a largest id of
		// 41 gives 42, and a second photo in the same loop then gets 43.
		for (int i = 0; i < bitmaps.size(); i++) {
			ImageWrapper wrapper = bitmaps.get(i);
			// Stored images are never queued, so every entry here is a new photo.
			if (wrapper.image == null) {
				Image image = realm.createObject(Image.class);
				int iid = realm.where(Image.class).findAll().max("id").intValue()+1;

				String localFilePath = BitmapHelper.saveMilestonePicture(wrapper.bitmap,this,iid);
				String thumbnailPath = BitmapHelper.saveThumbnail(wrapper.bitmap,this,localFilePath);


				image.setId(iid);
				image.setLocalFilePath(localFilePath);
				image.setThumbnailPath(thumbnailPath);
				image.setDeleted(0D);
				milestone.getImages().add(image);
			}
		}
	}

	/**
	 * Add added images to Adventure
	 * @param realm
	 */
    private void addImages(Adventure adventure, Realm realm) {
        // Works like the milestone version, linking the images to the adventure instead.
        for (int i = 0; i < bitmaps.size(); i++) {
            ImageWrapper wrapper = bitmaps.get(i);
            if (wrapper.image == null) {
                Image image = realm.createObject(Image.class);
                int iid = realm.where(Image.class).findAll().max("id").intValue()+1;

                String localFilePath = BitmapHelper.saveMilestonePicture(wrapper.bitmap,this,iid);
                String thumbnailPath = BitmapHelper.saveThumbnail(wrapper.bitmap,this,localFilePath);

                image.setId(iid);
                image.setLocalFilePath(localFilePath);
                image.setThumbnailPath(thumbnailPath);
                image.setDeleted(0D);
                adventure.getImages().add(image);
            }
        }
    }

	/**
	 * Creates an empty, uniquely named JPEG in the public DCIM Camera folder, named JPEG_ plus a
	 * timestamp, an underscore and random digits from createTempFile. Both path forms are recorded
	 * in the fields that the camera and crop steps read.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Camera");
		if (!storageDir.exists()){
			// The folder may not exist yet; createTempFile throws an IOException if the directory
			// is still missing.
			storageDir.mkdirs();
		}
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		mCurrentPhoto = "file:" + image.getAbsolutePath();
		mCurrentPhotoPath = image.getPath();
		return image;
	}

	private void dispatchTakePictureIntent() {
        // Only CAMERA is checked here, yet storage and camera are both requested. Once they are
        // granted, onRequestPermissionsResult replays REQUEST_CAMERA_PERMISSION and this method
        // runs again.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"Permission is granted");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Logger.e(TAG, ex.getMessage(), ex);
                    Crashlytics.logException(ex);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    try {
                        // The file is shared through the app's FileProvider, so the camera app
                        // gets a content URI as its output target.
                        Uri photoURI = FileProvider.getUriForFile(this, "com.solnodor.solnodor.provider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                photoURI);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The result comes back as REQUEST_CAMERA, where the file is passed to the
                        // crop screen.
                        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                    } catch (Throwable e) {
                        Logger.e(TAG, e.getMessage(), e);
                        Crashlytics.logException(e);
                    }
                }
            }
        }else{
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},REQUEST_CAMERA_PERMISSION);
        }
	}

    private void addPhotoFromGallery() {

        // Storage permission is checked because the picked file is read by path and copied.
        // Without it, the answer to the request replays this method through REQUEST_PERMISSION.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            Log.v(TAG,"Permission is granted");
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );

            intent.setType("image/*");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Asks for a single image, so the result comes back as data rather than ClipData.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            }

            startActivityForResult(Intent.createChooser(intent, getString(R.string.filechooser_title)), SELECT_FILE);
        } else {
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_PERMISSION);
        }

	}

	private static final int REQUEST_CROP = 5;

	private static final int REQUEST_PERMISSION = 6;
	private static final int REQUEST_CAMERA_PERMISSION = 7;

	/**
	 * Pairs either a stored Image with no bitmap or a null Image with a freshly decoded bitmap.
	 * The delete button finds its entry in bitmaps by this object.
	 */
	public static class ImageWrapper {
		public ImageWrapper(Image image, Bitmap bitmap) {
			this.image = image;
	        this.bitmap =bitmap;
        }
		public Image image;
        public Bitmap bitmap;
	}
}
