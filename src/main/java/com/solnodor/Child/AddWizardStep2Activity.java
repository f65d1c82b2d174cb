/*
 * Runs the second wizard step. It reads the birthday and mode, collects name, gender, height,
 * weight and an optional photo, and then stores a Child in Realm in one transaction, together with
 * an Image and, for a birthday that is not in the future, a birth Milestone. onSubmit saves, runs
 * a data sync and moves on through goNext whatever the sync outcome. onAddAnotherChild saves and
 * restarts step one in a new task. For photos, a popup menu picks gallery or camera, and each
 * checks and may request a permission. The result returns through onActivityResult, goes through
 * CropImage, and the cropped file becomes childBitmap with imageChanged set.
 */
package com.solnodor.Child;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.solnodor.Auth.IntroActivity;
import com.solnodor.BaseActivity;
import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.ImagePickerHelper;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.MilestoneRepository;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.SegmentedRadioGroup;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;
import com.jalrinor.solnodor.Logger;

import eu.janmuller.android.simplecropimage.CropImage;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddWizardStep2Activity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {

    public static final String EXTRA_BIRTHDAY = "EXTRA_BIRTHDAY";

    private Date birthday;
    protected int mode;
    protected ImageButton childImageButton;
    protected EditText nameView;
    protected SegmentedRadioGroup genderControl;
    protected EditText heightView;
    protected EditText weightView;
    protected ButtonPlus submitButton;
    protected ButtonPlus moreButton;
    /**
     * Set only in onSubmit after a successful save; while true, back navigation is ignored until
     * goNext leaves the screen.
     */
    protected boolean loading;

    /**
     * These codes tell results apart in onActivityResult; REQUEST_PERMISSION and
     * REQUEST_CAMERA_PERMISSION also serve as permission request codes and are routed back there.
     */
    private static final int SELECT_FILE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_CROP = 5;
    private static final int REQUEST_PERMISSION = 6;
    private static final int REQUEST_CAMERA_PERMISSION = 7;

    /**
     * Holds the "file:"-prefixed form of the working photo; after a crop it is replaced by the
     * cropped image's path.
     */
    private String mCurrentPhoto;
    /**
     * Holds the plain path of the working photo file, which is handed to CropImage as
     * "image-path".
     */
    private String mCurrentPhotoPath;
    private Bitmap childBitmap;

    /**
     * Stays false until a crop result is loaded, so a child is saved without a picture unless a
     * crop finished.
     */
    private Boolean imageChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_add_wizard_step2);

        hideMenuButton();
        setTitle(R.string.menu_child);

        Intent intent = getIntent();
        birthday = (Date)intent.getSerializableExtra(EXTRA_BIRTHDAY);

        TextViewPlus birthdayView = (TextViewPlus)findViewById(R.id.birthday);
        DateFormat df = new SimpleDateFormat(AddWizardStep1Activity.BIRTHDAY_FORMAT);
        birthdayView.setText(getString(R.string.birthday_1) + ": " + df.format(birthday));

        // Compares against the current moment, so a birthday picked as today in step one is
        // already past here; a future birthday hides height and weight and shows the "future" view
        // instead.
        if (birthday.getTime() > new Date().getTime()) {
            findViewById(R.id.future).setVisibility(View.VISIBLE);
            findViewById(R.id.height).setVisibility(View.GONE);
            findViewById(R.id.weight).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.future).setVisibility(View.GONE);
            findViewById(R.id.height).setVisibility(View.VISIBLE);
            findViewById(R.id.weight).setVisibility(View.VISIBLE);
        }

        mode = getIntent().getIntExtra(AddWizardStep1Activity.EXTRA_MODE, AddWizardStep1Activity.MODE_SINGLE);

        genderControl = (SegmentedRadioGroup)findViewById(R.id.gender);
        submitButton = (ButtonPlus)findViewById(R.id.submit);
        moreButton = (ButtonPlus)findViewById(R.id.more);

        Realm realm = Realm.getInstance(getApplicationContext());
        // The count is taken before this child is saved; with one stored non-deleted child the
        // "more" button shows, and with two it stays hidden.
        if (mode == AddWizardStep1Activity.MODE_MULTIPLE && realm.where(Child.class).equalTo("deleted", 0d).findAll().size() < 2) {
            moreButton.setVisibility(View.VISIBLE);
        }

        nameView = (EditText)findViewById(R.id.name);
        heightView = (EditText)findViewById(R.id.height);
        weightView = (EditText)findViewById(R.id.weight);
        childImageButton = (ImageButton)findViewById(R.id.childImageButton);
    }

    @Override
    public void onBackPressed() {
        if (!loading) {
            super.onBackPressed();
        }
    }

    @Override
    public void onLeftButtonClick(View v) {
        if (!loading) {
            super.onLeftButtonClick(v);
        }
    }

    /**
     * Text that is empty, not whole or outside int range, such as "" or "3.5", yields 0.
     */
    private int getIntValue(EditText editText) {
        int result;
        try {
            result = Integer.valueOf(editText.getText().toString());
        } catch (NumberFormatException ex) {
            result = 0;
        }
        return result;
    }

    protected boolean addChild() {
        // Name and gender are required only for a birthday that is today or past, so an expected
        // child can be saved with both empty.
        if (birthday.getTime() <= new Date().getTime()
                && (nameView.getText() == null || nameView.getText().toString().equals("") || genderControl.getSelectedIndex() == -1)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.add_child_empty_data_error)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Re-enables the buttons that onSubmit disabled, so the user can
                            // correct the form and retry.
                            submitButton.setEnabled(true);
                            moreButton.setEnabled(true);
                        }
                    })
                    .show();

            return false;
        }

        Analytics.trackButtonEvent(this, "Add Child [Your child(ren)]");

        // This local re-reads the same intent extra and shadows the field for the rest of the
        // method.
        Date birthday = (Date)getIntent().getSerializableExtra(AddWizardStep2Activity.EXTRA_BIRTHDAY);

        ChildRepository repository = new ChildRepository(this);

        Realm realm = Realm.getInstance(getApplicationContext());

        ParentUser parent = realm.where(ParentUser.class).findFirst();
        int pid = 0;
        try {
            // A uid that is not numeric is logged and leaves pid at 0 for both the child and the
            // milestone.
            pid = Integer.valueOf(parent.getUid());
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
            Crashlytics.logException(e);
        }

        // Every object created up to commitTransaction is written together.
        realm.beginTransaction();

        Child child = realm.createObject(Child.class);

        child.setId(repository.getNextPrimaryID());
        child.setName(nameView.getText().toString());
        // Index 0 maps to "m" and 1 to "w"; any other index, such as -1 when no gender is selected
        // for a future birthday, leaves the kind unset.
        if (genderControl.getSelectedIndex() == 0) {
            child.setKind("m");
        }
        else if (genderControl.getSelectedIndex() == 1){
            child.setKind("w");
        }

        child.setCid(0);
        child.setDeleted(0d);
        child.setBirth(birthday);
        child.setWeight(getIntValue(weightView));
        child.setHeight(getIntValue(heightView));
        child.setPid(pid);
        child.setModified(new Date());

        if (childBitmap != null && imageChanged) {
            Image image = realm.createObject(Image.class);
            // The id is one above the highest stored image id; existing ids 3 and 7 give 8.
            image.setId(realm.where(Image.class).findAll().max("id").intValue() + 1);
            // The full bitmap is written to a file, and a thumbnail is made from it; the image
            // record keeps both paths.
            String file = BitmapHelper.saveChildPicture(childBitmap, this);
            String thumbFile = BitmapHelper.saveThumbnail(childBitmap, this, file);
            image.setLocalFilePath(file);
            image.setThumbnailPath(thumbFile);

            child.getImages().add(image);
        }

        // The birth milestone is written only for births that have happened; it gets kind 0, the
        // child's id and cid, and the birth date as its timestamp.
        if (birthday.getTime() <= new Date().getTime()) {
            MilestoneRepository milestoneRepo = new MilestoneRepository(this);

            Milestone milestone = realm.createObject(Milestone.class);

            milestone.setId(milestoneRepo.getNextPrimaryID());
            milestone.setKind(0);
            milestone.setChildID(child.getId());
            milestone.setUid(pid);
            milestone.setTs(child.getBirthDate());
            milestone.setCid(child.getCid());
            milestone.setDeleted(0d);
            milestone.setModified(new Date());
            // The content resource is filled with height first and then weight.
            milestone.setContent(null, String.format(getResources().getString(R.string.milestone_0_content), child.getHeight(), child.getWeight()));
        }

        realm.commitTransaction();

        return true;
    }

    public void onSubmit(View view) {
        // Both buttons are disabled before saving so a second tap cannot add the child twice; they
        // stay disabled after a successful save.
        submitButton.setEnabled(false);
        moreButton.setEnabled(false);

        if (addChild()) {
            loading = true;

            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            // All three sync outcomes call goNext, so the wizard moves on even when sync fails or
            // is cancelled.
            DataSynchronizer.getInstance().doSync(new DataSynchronizer.DataSynchronizerListener() {
                @Override
                public void onSyncSuccess() {
                    goNext();
                }

                @Override
                public void onSyncError() {
                    goNext();
                }

                @Override
                public void onSyncCanceled() {
                    goNext();
                }
            });
        }
    }

    /**
     * Multiple mode restarts at IntroActivity with TYPE_INVITE_PARTNER in a fresh task. Single mode
     * returns to SummaryActivity, clearing the activities above it.
     */
    public void goNext() {
        if (mode == AddWizardStep1Activity.MODE_MULTIPLE) {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.putExtra(IntroActivity.EXTRA_TYPE, IntroActivity.TYPE_INVITE_PARTNER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityWithCustomAnimation(intent);
        }
        else {
            Intent intent = new Intent(this, SummaryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityWithCustomAnimation(intent);
            finish();
        }
    }

    public void onAddAnotherChild(View view) {
        if (addChild()) {
            // The new task clears the back stack, and passing the mode keeps the multiple-child
            // flow going; the next step two decides again whether to show "more" from the stored
            // count.
            Intent intent = new Intent(this, AddWizardStep1Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(AddWizardStep1Activity.EXTRA_MODE, mode);
            startActivityWithCustomAnimation(intent);
        }
    }

    public void onSelectPhoto(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_child_add_photo, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.gallery:
                getChildPhotoFromGallery();
                break;
            case R.id.camera:
                dispatchTakePictureIntent();
                break;
            case R.id.cancel:
                break;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored.
        if (resultCode == Activity.RESULT_OK) {

            // A granted permission arrives here with null data from onRequestPermissionsResult,
            // and the blocked action is retried.
            if (requestCode == REQUEST_PERMISSION) {
                getChildPhotoFromGallery();
            } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
                dispatchTakePictureIntent();
            }
            else if (requestCode == REQUEST_CAMERA) {
                // The camera wrote into mCurrentPhotoPath through EXTRA_OUTPUT, so that file is
                // cropped to a square.
                Intent intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", mCurrentPhotoPath);
                intent.putExtra("image", mCurrentPhoto);
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);

                startActivityForResult(intent, REQUEST_CROP);

            } else if (requestCode == SELECT_FILE) {

                Uri selectedImageUri = data.getData();

                String tempPath = null;
                if (selectedImageUri != null) {
                    try {
                        // The DATA column is asked for a real file path; when none comes back, the
                        // image is fetched through ImagePickerHelper.downloadImage instead.
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            tempPath = cursor.getString(columnIndex);
                            cursor.close();
                        }

                        // Creates the new empty DCIM file and sets both path fields; the copy
                        // below fills it, and crop reads from it.
                        createImageFile();

                        ImagePickerHelper helper = new ImagePickerHelper(this);
                        if (tempPath == null) {
                            String imagePath = helper.downloadImage(selectedImageUri);
                            if (imagePath == null) {
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.error_title)
                                        .setMessage(R.string.error_message)
                                        .setPositiveButton(R.string.btn_ok, null)
                                        .show();

                                // If the download fails, an error dialog is shown and the crop
                                // step is skipped.
                                return;
                            }
                            else {
                                helper.copyPhoto(imagePath, mCurrentPhotoPath);
                            }
                        } else {
                            helper.copyPhoto(tempPath, mCurrentPhotoPath);
                        }
                    } catch (Throwable e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            try {
                                MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                            } catch (IOException ex) {
                                Logger.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    }
                    else {
                        Log.w(TAG, "No clipdata given..");
                    }
                }

                // Crop runs on the copied file; the read flag lets it open the picked content.
                Intent intent = new Intent(this, CropImage.class);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("image-path", mCurrentPhotoPath);
                intent.putExtra("image", mCurrentPhoto);
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);

                startActivityForResult(intent, REQUEST_CROP);
            } else if (requestCode == REQUEST_CROP) {
                // CropImage hands back its output path under "image-path"; when it is missing, the
                // previous photo stays.
                String path = data.getStringExtra("image-path");

                if (path == null) {
                    return;
                }

                mCurrentPhoto = path;

                updateChildImageWithPath(mCurrentPhoto);
            }
        }
    }

    /**
     * A permission answer arrives here, not in onActivityResult. It is passed on there once the
     * permission that the gallery or camera flow checks, the last one asked for, is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
            onActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }

    private void updateChildImageWithPath(String path) {
        // The full-size bitmap is kept for saving in addChild, while a circular copy sized by
        // child_selector_big_icon is shown on the button.
        childBitmap = BitmapHelper.getFullSizeBitmapFromPath(path);
        Bitmap circleBitmap = BitmapHelper.getCircleBitmap(childBitmap, getResources().getDimensionPixelSize(R.dimen.child_selector_big_icon));

        childImageButton.setImageBitmap(circleBitmap);
        imageChanged = true;
    }

    private File createImageFile() throws IOException {
        // createTempFile adds random characters after this prefix, so two photos taken in the same
        // second get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Photos go into the public DCIM/Camera folder, which is created if absent.
        File albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!albumF.exists()) {
            albumF.mkdirs();
        }
        File image = File.createTempFile(imageFileName, ".jpg", albumF);
        // Both forms point at the same file: one is "file:"-prefixed for the "image" extra, the
        // other is a plain path for "image-path".
        mCurrentPhoto = "file:" + image.getAbsolutePath();
        mCurrentPhotoPath = image.getPath();
        return image;
    }

    private void dispatchTakePictureIntent() {
        // Without camera permission, storage and camera permissions are requested under
        // REQUEST_CAMERA_PERMISSION, and a grant comes back to this method through
        // onActivityResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"Permission is granted");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing happens when no app can handle image capture.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    Crashlytics.logException(e);
                    return;
                }
                if (photoFile != null) {
                    try {
                        // getUriForFile needs an authority that matches a FileProvider declared in
                        // the manifest, or it throws; any such error is logged here.
                        Uri photoURI = FileProvider.getUriForFile(this,
                                "com.solnodor.solnodor.provider",
                                photoFile);

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                    }
                    catch(Throwable e) {
                        Logger.e(TAG, e.getMessage(), e);
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    public void getChildPhotoFromGallery() {
        // The gallery flow copies the picked image into public storage, so it needs write
        // permission first.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG,"Permission is granted");
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Only one image may be picked.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            }
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.filechooser_title)),
                    SELECT_FILE);
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
    }

}
