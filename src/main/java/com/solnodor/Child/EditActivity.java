/*
 * Loads one child by the integer id in the intent and fills the name, gender, birthday, height,
 * weight and photo views from it. The done button copies those views back onto the child inside a
 * single Realm transaction, requests a sync and closes the screen. A new photo comes from the
 * camera or the gallery. Either way the image lands in a temp file whose path is kept in
 * mCurrentPhotoPath, is cropped square by CropImage, and the cropped result becomes childBitmap
 * and sets imageChanged. Birthday edits go through a date picker into mYear, mMonth and mDay, and
 * the save step reads those fields.
 */
package com.solnodor.Child;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.solnodor.BaseActivity;
import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.ImagePickerHelper;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Image;
import com.solnodor.R;
import com.solnodor.UI.SegmentedRadioGroup;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;

import eu.janmuller.android.simplecropimage.CropImage;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Edits one stored child. Nothing is written to Realm until the right (done) button; a new photo
 * replaces the child's last Image record only when one was picked in this session.
 */
public class EditActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Intent extra holding the child's integer id. A missing extra or 0 closes the screen at once,
     * and the same key passes the id on to DeleteProfileActivity.
     */
    public static final String EXTRA_CHILD_ID = "Child id";

    /**
     * Record being edited: its values are copied into the views in onCreate and written back from
     * them in onRightButtonClick.
     */
    protected Child child;

    protected ImageButton childImageButton;
    protected TextViewPlus birthdayView;
    protected SegmentedRadioGroup genderControl;

    protected EditText heightView;
    protected EditText weightView;
    protected EditText nameView;

    /**
     * Full-size bitmap of the current photo. It is decoded from the last stored Image in onCreate,
     * replaced after each crop, and written to disk on save only when imageChanged is true.
     */
    protected Bitmap childBitmap;
    /**
     * Set only by updateChildImageWithPath, so a photo merely loaded at start is not saved again
     * on done.
     */
    protected boolean imageChanged = false;

    /**
     * Birthday parts in Calendar terms with a zero-based month, so the third of March is held as
     * day 3, month 2. They are seeded from the stored birth date, changed by the picker and read
     * on save.
     */
    protected int mYear;
    protected int mMonth;
    protected int mDay;

    /**
     * REQUEST_PERMISSION is used for the permission request and is also fed back through
     * onActivityResult once granted.
     */
    private static final int REQUEST_PERMISSION = 6;
    private static final int REQUEST_CROP = 5;
    private static final int REQUEST_CAMERA = 2;
    private static final int SELECT_FILE = 1;

    /**
     * Path of the file the camera or gallery copy writes into, set by createImageFile; after a
     * crop it holds the cropped file's path instead.
     */
    private String mCurrentPhotoPath;

    /**
     * Stores the picked date in the fields the save step reads and redisplays it; the child itself
     * is untouched until done.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;

                    setDate(mYear, mMonth, mDay);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_edit);

        // An absent extra reads as 0 and is treated the same as no child.
        int childId = getIntent().getIntExtra(EXTRA_CHILD_ID, 0);
        if (childId == 0) {
            finish();
            return;
        }

        // An unknown id also finishes before any view is bound, so later handlers always have a
        // child.
        child = new ChildRepository(this).findChild(childId);
        if (child == null) {
            finish();
            return;
        }

        childImageButton = (ImageButton) findViewById(R.id.childImageButton);

        birthdayView = (TextViewPlus)findViewById(R.id.birthday);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        genderControl = (SegmentedRadioGroup) findViewById(R.id.gender);
        // Kind "m" selects segment 0 and "w" segment 1; any other value leaves the control's own
        // default. On save, index 0 becomes "m" and every other index "w".
        if (child.getKind().equalsIgnoreCase("m")) {
            genderControl.select(0);
        } else if (child.getKind().equalsIgnoreCase("w")) {
            genderControl.select(1);
        }

        // Splitting the stored date lets the picker open on it and lets an unedited save write the
        // same day back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(child.getBirthDate());
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Shown as dd.MM.yyyy, so day 3, month 2 (March), year 2015 reads 03.03.2015.
        birthdayView.setText(sdf.format(calendar.getTime()));

        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(EditActivity.this, mDateSetListener, mYear, mMonth, mDay).show();
            }
        });

        nameView = (EditText) findViewById(R.id.name);
        nameView.setText(child.getName());

        heightView = (EditText) findViewById(R.id.height);
        // Height and weight are shown as plain integers; getIntValue parses them back on save.
        heightView.setText(Integer.toString(child.getHeight()));

        weightView = (EditText) findViewById(R.id.weight);
        weightView.setText(Integer.toString(child.getWeight()));

        // Only the last Image in the list is shown, and it is the only record overwritten on save.
        RealmList<Image> images = child.getImages();
        if (images.size() > 0) {
            Image lastImage = images.last();
            String bitmapPath = lastImage.getLocalFilePath();
            // A null or empty path leaves the layout's own image and childBitmap stays null.
            if (bitmapPath != null && !bitmapPath.equals("")) {
                childBitmap = BitmapFactory.decodeFile(bitmapPath);
                int size = getResources().getDimensionPixelSize(R.dimen.child_selector_big_icon);
                Bitmap circleBitmap = BitmapHelper.getCircleBitmap(childBitmap, size);
                childImageButton.setImageBitmap(circleBitmap);
            }
        }
        
        setRightButtonTitle(R.string.btn_done);
        setLeftButtonTitle(R.string.btn_cancel);
    }

    /**
     * Opens the photo menu anchored on the tapped view; the choice is handled in onMenuItemClick.
     */
    public void onSelectPhoto(View view) {
        PopupMenu popup = new PopupMenu(this, view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_child_add_photo, popup.getMenu());
        popup.setOnMenuItemClickListener(this);

        popup.show();
    }

    /**
     * Only updates the label. The date that is saved is rebuilt from mYear, mMonth and mDay in
     * onRightButtonClick.
     */
    protected void setDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        Date date = calendar.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        birthdayView.setText(sdf.format(date));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera:
                dispatchTakePictureIntent();
                break;

            case R.id.gallery:
                getChildPhotoFromGallery();
                break;

            case R.id.cancel:
                break;
        }

        // Returns false for every item; the cancel item does nothing else.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back, cancel and done all finish with the same slide animation.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onLeftButtonClick(View view) {
        finish();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onRightButtonClick(View view) {
        super.onRightButtonClick(view);

        Analytics.trackButtonEvent(this, "Edit Child [Your child(ren)]");

        // Every change to the child and to its Image record sits between begin and commit, so they
        // are stored together.
        Realm realm = Realm.getInstance(getApplicationContext());

        realm.beginTransaction();

        child.setName(nameView.getText().toString());
        child.setKind(genderControl.getSelectedIndex() == 0 ? "m" : "w");
        Calendar calendar = Calendar.getInstance();
        // Calendar.set changes only year, month and day, so the stored birth instant keeps the
        // current time of day.
        calendar.set(mYear, mMonth, mDay);
        child.setBirth(calendar.getTime());
        // Empty or non-numeric text is stored as 0.
        child.setWeight(getIntValue(weightView));
        child.setHeight(getIntValue(heightView));
        child.setModified(new Date());
        // Only a photo cropped in this session is written. The loaded photo alone, or imageChanged
        // without a bitmap, skips this block.
        if (childBitmap != null && imageChanged) {
            Image image = null;
            RealmList<Image> images = child.getImages();

            // The last Image record is reused when one exists. Otherwise a new record is created,
            // given the next id and appended to the child.
            if (images!=null && images.size()>0 ) {
                image = images.last();
            } else {
                image = realm.createObject(Image.class);

                // The new id is one above the largest existing Image id, so existing ids 4 and 7
                // give 8.
                int id = realm.where(Image.class).findAll().max("id").intValue() + 1;
                image.setId(id);

                child.getImages().add(image);
            }
            // A reused record and a new one both get a deleted value of 0.0.
            image.setDeleted(0.0);

            // delete old images
            if (image.getLocalFilePath() != null && !image.getLocalFilePath().equals("")) {
                // The previous photo and thumbnail files are removed before the record is pointed
                // at the new ones; empty or null paths are skipped.
                BitmapHelper.deletePictureAtPath(image.getLocalFilePath());
            }
            if (image.getThumbnailPath() != null && !image.getThumbnailPath().equals("")) {
                BitmapHelper.deletePictureAtPath(image.getThumbnailPath());
            }

            // save new images
            String filePath = BitmapHelper.saveChildPicture(childBitmap, this);
            // The thumbnail is written from the same bitmap, and the full picture's path is passed
            // along with it.
            String thumbPath = BitmapHelper.saveThumbnail(childBitmap, this, filePath);

            image.setLocalFilePath(filePath);
            image.setThumbnailPath(thumbPath);
            image.setIid(0);
        }

        realm.commitTransaction();

        // Requested only after commitTransaction, so the edited child is already stored when the
        // sync is asked for.
        DataSynchronizer.getInstance().doSync(null);

        finish();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /**
     * Parses the field's text as an int. "12" gives 12, while "12.5", empty text or a number
     * beyond int range give 0.
     */
    private int getIntValue(EditText view) {
        try
        {
            return Integer.valueOf(view.getText().toString());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Opens the deletion screen for the same child id. This screen stays open underneath.
     */
    public void onDelete(View view) {
        Intent intent = new Intent(this, DeleteProfileActivity.class);
        intent.putExtra(EXTRA_CHILD_ID, this.child.getId());

        startActivityWithCustomAnimation(intent);
    }

    /**
     * Runs the photo flow: camera and gallery results both lead to CropImage on the file at
     * mCurrentPhotoPath, and the crop result updates the preview. A result other than RESULT_OK,
     * such as a cancel, stops the flow with nothing changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        // Reached from onRequestPermissionsResult with null data, which this branch never reads.
        if (requestCode == REQUEST_PERMISSION) {
            getChildPhotoFromGallery();
        } else if (requestCode == REQUEST_CAMERA) {

            // The camera wrote into the file made by createImageFile, whose path is still in
            // mCurrentPhotoPath. That file is cropped with a 1:1 aspect and scaling.
            Intent intent = new Intent(this, CropImage.class);
            intent.putExtra(CropImage.IMAGE_PATH, mCurrentPhotoPath);
            intent.putExtra(CropImage.SCALE, true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            startActivityForResult(intent, REQUEST_CROP);

        } else if (requestCode == SELECT_FILE) {
            ImagePickerHelper helper = new ImagePickerHelper(this);
            Uri selectedImageUri = data.getData();
            // A resolvable local path is copied directly. Otherwise downloadImage fetches the
            // content first, and a null result shows the error dialog and stops.
            String selectedFilePath = helper.getFilePath(selectedImageUri);
            File destFile;
            try {
                // Besides returning destFile, this points mCurrentPhotoPath at it, which the crop
                // intent below reads.
                destFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Unexpected error occurred. Please try again.")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            if (selectedFilePath != null) {
                helper.copyPhoto(selectedFilePath, destFile.getAbsolutePath());
            } else {
                String path = helper.downloadImage(selectedImageUri);
                if(path==null){
                    new AlertDialog.Builder(EditActivity.this)
                            .setTitle("Error")
                            .setMessage("Unexpected error occurred. Please try again.")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }else {
                    helper.copyPhoto(path, destFile.getAbsolutePath());
                }
            }

            Intent intent = new Intent(this, CropImage.class);
            intent.putExtra(CropImage.IMAGE_PATH, mCurrentPhotoPath);
            intent.putExtra(CropImage.SCALE, true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            startActivityForResult(intent, REQUEST_CROP);

        } else if (requestCode == REQUEST_CROP) {

            // A crop that returns no path keeps the previous photo and flags.
            String croppedFilePath = data.getStringExtra(CropImage.IMAGE_PATH);
            if (croppedFilePath == null) {
                return;
            }
            mCurrentPhotoPath = croppedFilePath;

            updateChildImageWithPath(mCurrentPhotoPath);

        }
    }

    /**
     * A granted permission arrives here, not in onActivityResult; it is passed on there, which
     * opens the gallery.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Any request code granted here is re-dispatched; only REQUEST_PERMISSION leads
            // anywhere, to the gallery.
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    /**
     * Decodes the cropped file at full size for saving, shows it as a circle of
     * child_selector_big_icon pixels, and marks the photo for writing on done.
     */
    private void updateChildImageWithPath(String path) {
        childBitmap = BitmapHelper.getFullSizeBitmapFromPath(path);

        int size = getResources().getDimensionPixelSize(R.dimen.child_selector_big_icon);
        Bitmap circleBitmap = BitmapHelper.getCircleBitmap(childBitmap, size);
        childImageButton.setImageBitmap(circleBitmap);

        imageChanged = true;
    }

    /**
     * Creates an empty .jpg in the public Pictures directory. Its name is "JPEG_", the current
     * time as yyyyMMdd_HHmmss and "_", followed by the unique part createTempFile adds. The path
     * is stored in mCurrentPhotoPath as a side effect.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    public void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no app handles image capture. A failure to create the file or start
        // the camera is logged, and the flow then ends silently.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Crashlytics.logException(ex);
                Log.e(TAG, ex.getMessage(), ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes into the temp file through a FileProvider content URI
                // instead of a raw file path.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, "com.solnodor.solnodor.provider", photoFile));
                try {
                    startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    public void getChildPhotoFromGallery(){
        // With write-storage permission granted the picker opens directly. Otherwise permission is
        // requested, and a grant comes back through onRequestPermissionsResult to this method.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"Permission is granted");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,getString(R.string.filechooser_title)), SELECT_FILE);

        } else {
            ActivityCompat.requestPermissions(this, new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION);
        }
    }
}
