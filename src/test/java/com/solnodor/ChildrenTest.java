/*
 * Drives the children screens under Robolectric through clicks, date dialogs, popup menus and
 * activity results, then checks the Realm database and the backend's in-memory store reached
 * through BackendServer.store(). Before each test, setUp resets the app, grants storage permission
 * and registers the Gallery provider, whose static fields a test sets before the app reads a
 * picked picture. The private steps chain into the add wizard: toStep2 picks a birthday and
 * follows to step two, and fill enters the data. chooseFromMenu opens the picture menu, and shoot
 * and crop hand the camera and crop results back with receiveResult. sync waits for one
 * DataSynchronizer pass to succeed, starting it again after a cancel.
 */
package com.solnodor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solnodor.Auth.IntroActivity;
import com.solnodor.Child.AddWizardStep1Activity;
import com.solnodor.Child.AddWizardStep2Activity;
import com.solnodor.Child.DeleteProfileActivity;
import com.solnodor.Child.DeleteProfileSuccessActivity;
import com.solnodor.Child.EditActivity;
import com.solnodor.Child.ExportDataActivity;
import com.solnodor.Child.ExportDataConfirmActivity;
import com.solnodor.Child.ExportDataPeriodActivity;
import com.solnodor.Child.SummaryActivity;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Partner.PartnerInviteActivity;
import com.solnodor.UI.SegmentedRadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.Store;
import io.realm.Realm;

import static com.solnodor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Children: add one or several, list, photo, edit, delete, export notes by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ChildrenTest {
    /** The side of a stored photo, other than that of the default child picture. */
    private static final int PHOTO = 48;

    @Before
    public void setUp() throws Exception {
        // The app is reset first so that each test starts from an empty database and backend.
        resetApp();
        // Granting storage up front lets the gallery and camera paths go on without a permission
        // request; theGalleryOpensOnceStorageIsGranted denies it again to test that request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers Gallery under the authority of Gallery.URI, so the app's content resolver
        // reaches this provider when it queries or opens that URI.
        Robolectric.buildContentProvider(Gallery.class).create(Gallery.URI.getAuthority());
        // withPath is static and so outlives a test; editAChildAndTheChangeIsSynced sets it to
        // false, so each test sets it back here.
        Gallery.withPath = true;
    }

    @Test
    public void addOneChildWithAPhotoFromTheGallery() throws Exception {
        // Every test logs in first, because the children and their sync belong to the logged-in
        // parent.
        logIn("Ada", "secret1");
        SummaryActivity summary = start(SummaryActivity.class);
        click(summary, R.id.add_button);
        // The add button leads to step one, and toStep2 sets a 2024 birthday there and returns the
        // step-two screen.
        AddWizardStep2Activity step2 = toStep2(follow(nextStarted(summary, AddWizardStep1Activity.class)), 2024);
        fill(step2, "Mia", R.id.gender_girl, "50", "3400");
        // A 300 by 200 picture is not square, so the square picture checked on the server proves
        // that the crop step ran.
        Gallery.file = jpeg(300, 200);
        chooseFromMenu(step2, R.id.gallery);
        IntentForResult pick = shadowOf(step2).getNextStartedActivityForResult();
        // The app starts a chooser, so the ACTION_PICK intent is read from its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Handing back Gallery.URI as the picked data makes the app read the picture from the
        // Gallery provider.
        shadowOf(step2).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Gallery.URI));
        crop(step2);
        click(step2, R.id.submit);
        // The wizard finishes only once the child has been saved, so the checks below wait for
        // that.
        waitFor(step2::isFinishing);

        Child child = realm().where(Child.class).findFirst();
        // Choosing gender_girl is stored as kind "w".
        assertEquals("w", child.getKind());
        // A non-zero cid, iid or mid shows that the record got the server's id, so it was synced.
        assertNotEquals(0, child.getCid());
        assertNotEquals(0, child.getImages().first().getIid());
        Milestone birth = realm().where(Milestone.class).findFirst();
        assertEquals(0, birth.getKind());
        assertNotEquals(0, birth.getMid());
        Store.Child onServer = BackendServer.store().children.get(child.getCid());
        assertEquals("Mia", onServer.name);
        assertEquals(50, onServer.height);
        assertEquals(3400, onServer.weight);
        // The birth milestone's entry on the server carries the weight typed into the wizard.
        assertTrue(BackendServer.store().entries.get(birth.getMid()).cont.contains("3400"));
        assertSquare(BackendServer.store().pictures.get(child.getImages().first().getIid()).data);

        // After saving, step two opens the list, which now shows Mia and hides the empty message.
        SummaryActivity list = follow(nextStarted(step2, SummaryActivity.class));
        assertEquals(List.of("Mia"), titles(list));
        assertEquals(View.GONE, list.findViewById(R.id.emptyMessage).getVisibility());
    }

    @Test
    public void aMissingNameOrGenderIsRefused() throws Exception {
        logIn("Ada", "secret1");
        AddWizardStep2Activity step2 = toStep2(start(AddWizardStep1Activity.class), 2024);
        // Both passes are refused because no gender is chosen: the first also has no name, the
        // second has a name.
        for (String name : new String[]{"", "Mia"}) {
            type(step2, R.id.name, name);
            click(step2, R.id.submit);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(step2.getString(R.string.add_child_empty_data_error), shadowOf(alert).getMessage().toString());
            // Submit stays disabled while the alert is shown and is enabled again only after OK,
            // so the loop waits for that before the next try.
            assertFalse(step2.findViewById(R.id.submit).isEnabled());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> step2.findViewById(R.id.submit).isEnabled());
        }
        // Neither refused try may store a child or close the screen.
        assertEquals(0, realm().where(Child.class).findAll().size());
        assertFalse(step2.isFinishing());
    }

    @Test
    public void addSeveralChildrenFromTheIntroThenGoOn() throws Exception {
        ParentUser user = logIn("Ada", "secret1");
        // Type 10 opens the intro page from which the add wizard starts.
        IntroActivity intro = start(IntroActivity.class, new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("Type", 10));
        tap(intro, R.string.btn_next);
        Intent next = nextStarted(intro, AddWizardStep1Activity.class);
        String[] names = {"Max", "Lea", "Tom"};
        AddWizardStep2Activity step2 = null;
        for (int i = 0; i < names.length; i++) {
            step2 = toStep2(follow(next), 2020 + i);
            // The button for adding another child shows for the first two of the three children
            // and is gone on the third.
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, step2.findViewById(R.id.more).getVisibility());
            // Lea (index 1) is a girl and the others are boys; height and weight are left empty,
            // and the wizard must accept that.
            fill(step2, names[i], i == 1 ? R.id.gender_girl : R.id.gender_boy, "", "");
            if (i < 2) {
                click(step2, R.id.more);
                next = nextStarted(step2, AddWizardStep1Activity.class);
                // Each further child starts step one in a new, cleared task.
                assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
            }
        }
        // Only the last child is submitted, and all three must still reach the server.
        click(step2, R.id.submit);
        AddWizardStep2Activity last = step2;
        // The next page starts some time after submit, so the test waits until an activity has
        // been started.
        waitFor(() -> shadowOf(last).peekNextStartedActivity() != null);
        Intent goOn = nextStarted(last, IntroActivity.class);
        // After the children, the intro goes on with Type 20, the page that leads to inviting a
        // partner.
        assertEquals(20, goOn.getIntExtra("Type", 0));

        List<String> onServer = new ArrayList<>();
        // The server stores the parent id as a number, so it is turned into a string before
        // comparing it with the user's uid.
        for (Store.Child c : BackendServer.store().children.values())
            if (String.valueOf(c.pid).equals(user.getUid()))
                onServer.add(c.name + c.kind);
        // Each entry is name plus kind: the boys carry "m" and Lea carries "w".
        assertEquals(List.of("Maxm", "Leaw", "Tomm"), onServer);

        IntroActivity partnerPage = follow(goOn);
        assertEquals(partnerPage.getString(R.string.intro_20), ((TextView) partnerPage.findViewById(R.id.text)).getText().toString());
        tap(partnerPage, R.string.btn_next);
        nextStarted(partnerPage, PartnerInviteActivity.class);
    }

    @Test
    public void seeTheChildrenAndOpenOne() throws Exception {
        logIn("Ada", "secret1");
        // The three children are written straight to Realm, without a server id; only Ben's local
        // id is kept, for the intent check.
        storeChild("Mia", "w", 2023);
        int ben = storeChild("Ben", "m", 2021).getId();
        storeChild("Ida", "w", 2019);
        SummaryActivity summary = start(SummaryActivity.class);
        // The selector lists the children in the order they were stored.
        assertEquals(List.of("Mia", "Ben", "Ida"), titles(summary));
        // With three children the add button is hidden but still takes its space.
        assertEquals(View.INVISIBLE, summary.findViewById(R.id.add_button).getVisibility());
        ViewGroup selector = summary.findViewById(R.id.childSelector);
        View third = selector.getChildAt(2).findViewById(R.id.button);
        // The third picture's right edge, taken relative to the selector, must not pass the
        // selector's width.
        assertTrue("the third picture is cut off", third.getRight() + selector.getChildAt(2).getLeft() <= selector.getWidth());

        ((ViewGroup) summary.findViewById(R.id.childSelector)).getChildAt(1).findViewById(R.id.button).performClick();
        // Tapping the second entry opens EditActivity with Ben's local id in the "Child id" extra.
        Intent open = nextStarted(summary, EditActivity.class);
        assertEquals(ben, open.getIntExtra("Child id", 0));
        EditActivity edit = follow(open);
        assertEquals("Ben", ((TextView) edit.findViewById(R.id.name)).getText().toString());
        // Ben's kind "m" selects index 0 of the gender group.
        assertEquals(0, ((SegmentedRadioGroup) edit.findViewById(R.id.gender)).getSelectedIndex());
        // The 49 comes from the height that storeChild sets.
        assertEquals("49", ((TextView) edit.findViewById(R.id.height)).getText().toString());
    }

    @Test
    public void aPictureSetLaterIsShownUntilTheListCloses() throws Exception {
        logIn("Ada", "secret1");
        Child child = storeChild("Mia", "w", 2023);
        // A controller is kept so the test can later pause, stop and destroy the list itself.
        ActivityController<SummaryActivity> summary = Robolectric.buildActivity(SummaryActivity.class).setup();
        ViewGroup selector = summary.get().findViewById(R.id.childSelector);
        Realm realm = realm();
        realm.beginTransaction();
        // A picture added after the list is shown has to appear without reopening the list; image
        // writes a PHOTO-sized file.
        child.getImages().add(image(realm, new ArrayList<>()));
        realm.commitTransaction();
        waitFor(TestSupport::quiet);
        // A width of PHOTO, and not that of the default picture, shows that the list picked up the
        // new photo.
        assertEquals(PHOTO, ((ImageView) selector.getChildAt(0).findViewById(R.id.button)).getDrawable().getIntrinsicWidth());
        // A closed list no longer follows the children.
        summary.pause().stop().destroy();
        // After the list is destroyed, a new child must not be added to its selector, which keeps
        // one entry.
        storeChild("Ben", "m", 2021);
        waitFor(TestSupport::quiet);
        assertEquals(1, selector.getChildCount());
    }

    @Test
    public void theGalleryOpensOnceStorageIsGranted() throws Exception {
        logIn("Ada", "secret1");
        Child child = storeChild("Mia", "w", 2023);
        // Both the add wizard's step two, given a birthday extra, and the edit screen for a stored
        // child offer the gallery.
        Activity[] screens = {start(AddWizardStep2Activity.class, new Intent(RuntimeEnvironment.getApplication(), AddWizardStep2Activity.class).putExtra(AddWizardStep2Activity.EXTRA_BIRTHDAY, new Date())),
                start(EditActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("Child id", child.getId()))};
        for (Activity screen : screens) {
            // The permission is denied before each screen, so that choosing the gallery has to ask
            // for it.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            chooseFromMenu(screen, R.id.gallery);
            // The user grants it in the system's dialog, whose answer Android hands to onRequestPermissionsResult.
            shadowOf(screen).getNextStartedActivityForResult();
            PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // Robolectric shows no system dialog, so the grant is handed to the screen by calling
            // onRequestPermissionsResult with the request code the screen used.
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertNotNull("the gallery did not open", shadowOf(screen).getNextStartedActivityForResult());
        }
    }

    @Test
    public void setAPhotoWithTheCameraCroppedSquare() throws Exception {
        logIn("Ada", "secret1");
        // What Android applies to an app that targets API 24 or later: no file:// URI may leave it.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A camera activity is registered so that an ACTION_IMAGE_CAPTURE intent resolves to
        // something.
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Shoot");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Android matches implicit startActivity intents only to filters that include
        // CATEGORY_DEFAULT, so the filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);

        AddWizardStep2Activity step2 = toStep2(start(AddWizardStep1Activity.class), 2024);
        fill(step2, "Mia", R.id.gender_girl, "50", "3400");
        // A portrait picture, 200 by 400, is shot in the wizard; the stored profile file must come
        // out square.
        shoot(step2, jpeg(200, 400));
        click(step2, R.id.submit);
        waitFor(step2::isFinishing);
        Child child = realm().where(Child.class).findFirst();
        assertSquare(Files.readAllBytes(new File(child.getProfilePicPath()).toPath()));

        EditActivity edit = start(EditActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("Child id", child.getId()));
        // A landscape picture, 500 by 300, is shot on the edit screen, so both orientations are
        // cropped.
        shoot(edit, jpeg(500, 300));
        // The header's right button saves, and the edit screen finishes at once.
        click(edit, R.id.header_right_button);
        assertTrue(edit.isFinishing());
        String path = realm().where(Child.class).findFirst().getProfilePicPath();
        assertSquare(Files.readAllBytes(new File(path).toPath()));
        // The upload runs in the background, so the test waits until the newest image has its
        // server id.
        waitFor(() -> realm().where(Child.class).findFirst().getImages().last().getIid() != 0);
        assertSquare(BackendServer.store().pictures.get(child.getImages().last().getIid()).data);
        // The next sync brings the server's pictures of the child: the new photo stays the one shown.
        int shot = child.getImages().last().getIid();
        sync();
        assertEquals(shot, child.getImages().last().getIid());
    }

    @Test
    public void editAChildAndTheChangeIsSynced() throws Exception {
        logIn("Ada", "secret1");
        // addChild goes through the wizard, so the child already has a server id before it is
        // edited.
        Child child = addChild("Mia");
        EditActivity edit = start(EditActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("Child id", child.getId()));
        type(edit, R.id.name, "Mila");
        click(edit, R.id.gender_boy);
        // Calendar months count from zero, so month 6 is July.
        pickDate(edit, R.id.birthday, 2022, 6, 1);
        type(edit, R.id.height, "52");
        type(edit, R.id.weight, "3600");
        // A picture kept in the cloud: its provider gives no file path, only the stream.
        Gallery.file = jpeg(240, 320);
        // With no path, the app has to read the picture through the provider's stream.
        Gallery.withPath = false;
        chooseFromMenu(edit, R.id.gallery);
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Gallery.URI));
        crop(edit);
        click(edit, R.id.header_right_button);
        assertTrue(edit.isFinishing());

        Store.Child onServer = BackendServer.store().children.get(child.getCid());
        // The server store is filled in the background, so the test waits until both the new name
        // and the image's server id are there.
        waitFor(() -> "Mila".equals(onServer.name) && child.getImages().first().getIid() != 0);
        assertEquals("m", onServer.kind);
        assertEquals(52, onServer.height);
        assertEquals(3600, onServer.weight);
        Calendar birth = Calendar.getInstance();
        // The server keeps the birth in seconds; the cast applies to birth before the product, so
        // the multiplication by 1000 into milliseconds runs on long and cannot overflow int.
        birth.setTimeInMillis((long) onServer.birth * 1000);
        assertEquals(2022, birth.get(Calendar.YEAR));
        assertEquals(6, birth.get(Calendar.MONTH));
        // Choosing a new picture leaves the child with exactly one image.
        assertEquals(1, child.getImages().size());
        assertSquare(BackendServer.store().pictures.get(child.getImages().first().getIid()).data);
    }

    @Test
    public void deleteAProfileWithItsMilestonesNotesAndImages() throws Exception {
        logIn("Ada", "secret1");
        Child child = addChild("Mia");
        // files collects every picture file written, so the test can check at the end that
        // deleting removed them all.
        List<File> files = new ArrayList<>();
        Realm realm = realm();
        realm.beginTransaction();
        child.getImages().add(image(realm, files));
        for (int i = 1; i <= 5; i++) {
            // Before the fourth round, the open transaction is committed and synced, so the photo,
            // the birth milestone, milestones 1 to 3 and notes n1 to n3 get server ids, while
            // milestones 4 and 5 and notes n4 and n5 stay local.
            if (i == 4) { // the photo and the first milestones and notes reach the server, the last two stay local
                realm.commitTransaction();
                sync();
                realm.beginTransaction();
            }
            Milestone m = realm.createObject(Milestone.class);
            // Ids start at 101, and each milestone is linked to the child by both its local id and
            // its server id.
            m.setId(100 + i); m.setChildID(child.getId()); m.setCid(child.getCid()); m.setKind(i); m.setTs(new Date());
            // Milestones 4 and 5 get pictures, so three picture files exist in all: the photo and
            // these two.
            if (i > 3)
                m.getImages().add(image(realm, files));
            note(realm, child, 1, new Date(), "n" + i);
        }
        realm.commitTransaction();

        EditActivity edit = start(EditActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("Child id", child.getId()));
        click(edit, R.id.delete);
        DeleteProfileActivity ask = follow(nextStarted(edit, DeleteProfileActivity.class));
        assertTrue(((TextView) ask.findViewById(R.id.message)).getText().toString().contains("Mia"));
        tap(ask, R.string.child_delete);
        DeleteProfileSuccessActivity done = follow(nextStarted(ask, DeleteProfileSuccessActivity.class));

        // No milestone, note or image of the child may be left with deleted equal to 0.
        assertEquals(0, realm.where(Milestone.class).equalTo("deleted", 0d).findAll().size());
        assertEquals(0, realm.where(Note.class).equalTo("deleted", 0d).findAll().size());
        assertEquals(0, realm.where(Image.class).equalTo("deleted", 0d).findAll().size());
        // The child is marked deleted; the third argument is the delta the double comparison
        // needs.
        assertNotEquals(0d, child.getDeleted(), 0d);
        // Only the synced ones stay, marked deleted for the next sync: birth and 3 milestones, 3 notes, the photo.
        assertEquals(0, realm.where(Milestone.class).equalTo("mid", 0).findAll().size());
        // Four milestones remain: the birth milestone and milestones 1 to 3, all synced.
        assertEquals(4, realm.where(Milestone.class).findAll().size());
        assertEquals(3, realm.where(Note.class).findAll().size());
        assertEquals(1, realm.where(Image.class).findAll().size());
        // Every picture file is removed from disk, both for the photo kept as a record and for the
        // removed local milestones.
        for (File file : files)
            assertFalse(file.exists());

        tap(done, R.string.child_back_to_list);
        SummaryActivity list = follow(nextStarted(done, SummaryActivity.class));
        // The list is empty after the delete, so its empty message shows.
        assertEquals(List.of(), titles(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyMessage).getVisibility());

        // The server records are read before the sync so that the sync's deletion can be seen on
        // them.
        Store.Child onServer = BackendServer.store().children.get(child.getCid());
        // The photo's record is still in Realm, marked deleted, so its server id can still be read
        // from it.
        Store.Picture photo = BackendServer.store().pictures.get(child.getImages().first().getIid());
        sync();
        assertNotEquals(0, onServer.deleted);
        assertNotEquals(0, photo.deleted);
    }

    @Test
    public void exportTheNotesOfAPeriodByEmail() throws Exception {
        ParentUser user = logIn("Ada", "secret1");
        Child child = storeChild("Mia", "w", 2023);
        Realm realm = realm();
        realm.beginTransaction();
        // Five notes in 2024 at noon: January 5 (kind 0), March 1 (kind 0), March 5 (kind 2),
        // April 10 (kind 1) and May 20 (kind 1).
        note(realm, child, 0, date(2024, 0, 5), "too early");
        note(realm, child, 0, date(2024, 2, 1), "march growth");
        note(realm, child, 2, date(2024, 2, 5), "other kind");
        note(realm, child, 1, date(2024, 3, 10), "april meal");
        note(realm, child, 1, date(2024, 4, 20), "too late");
        realm.commitTransaction();

        // Ben is stored after the notes and has none.
        storeChild("Ben", "m", 2021);

        ExportDataActivity export = start(ExportDataActivity.class);
        ViewGroup selector = export.findViewById(R.id.childSelector);
        ListView kinds = export.findViewById(R.id.protocol_filter_list);
        // A child without notes has nothing to export; with Mia the kinds of her notes are listed.
        selector.getChildAt(1).findViewById(R.id.button).performClick();
        // Selecting Ben shows the empty message and hides the list of kinds.
        assertEquals(View.VISIBLE, export.findViewById(R.id.emptyMessage).getVisibility());
        assertEquals(View.GONE, kinds.getVisibility());
        selector.getChildAt(0).findViewById(R.id.button).performClick();
        assertEquals(View.VISIBLE, kinds.getVisibility());
        // Mia's notes have kinds 0, 1 and 2, so three kinds are listed.
        assertEquals(3, kinds.getAdapter().getCount());
        // The list lays out its rows later, and performItemClick needs the rows to be there.
        waitFor(() -> kinds.getChildCount() == 3);
        // Continue stays disabled until at least one kind is chosen.
        assertFalse(export.findViewById(R.id.continueButton).isEnabled());
        // The first two kinds are chosen; the expected body shows that these are kinds 0 and 1, so
        // the kind 2 note is left out.
        shadowOf(kinds).performItemClick(0);
        shadowOf(kinds).performItemClick(1);
        click(export, R.id.continueButton);

        ExportDataPeriodActivity period = follow(nextStarted(export, ExportDataPeriodActivity.class));
        // From February 1 to April 30 (months count from zero): this keeps March 1 and April 10
        // and drops January 5 and May 20.
        pickDate(period, R.id.from, 2024, 1, 1);
        pickDate(period, R.id.till, 2024, 3, 30);
        tap(period, R.string.export_send);
        IntentForResult sent = shadowOf(period).getNextStartedActivityForResult();
        // The mail intent sits inside a chooser, in its EXTRA_INTENT extra.
        Intent mail = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes to the logged-in user's own address.
        assertArrayEquals(new String[]{user.getEmail()}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Mia") && body.contains("march growth") && body.contains("april meal"));
        assertFalse(body, body.contains("too early") || body.contains("too late") || body.contains("other kind"));

        // Reporting RESULT_OK from the mail app leads to the confirmation screen.
        shadowOf(period).receiveResult(sent.intent, Activity.RESULT_OK, null);
        nextStarted(period, ExportDataConfirmActivity.class);
    }

    // ---- steps

    private static Realm realm() {
        // Every call opens a Realm on the application context; the objects read through it stay
        // live, which is why tests can check a child after background changes.
        return Realm.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Date date(int year, int month, int day) {
        // Calendar months count from zero, as in the callers, for example date(2024, 2, 1) is
        // March 1.
        Calendar c = Calendar.getInstance();
        // The time is fixed at 12:00:00 so the date lies well inside its day; Calendar.set leaves
        // the milliseconds at their current value.
        c.set(year, month, day, 12, 0, 0);
        return c.getTime();
    }

    private static Child storeChild(String name, String kind, int year) {
        Realm realm = realm();
        realm.beginTransaction();
        Child child = realm.createObject(Child.class);
        // The new id is one above the highest local id stored.
        child.setId(realm.where(Child.class).findAll().max("id").intValue() + 1);
        child.setName(name);
        child.setKind(kind);
        // The birth is May 1 of the given year, and the height of 49 is what
        // seeTheChildrenAndOpenOne reads back.
        child.setBirth(date(year, 4, 1));
        child.setHeight(49);
        // deleted is 0, the value the delete test treats as not deleted.
        child.setDeleted(0d);
        realm.commitTransaction();
        return child;
    }

    private static void note(Realm realm, Child child, int kind, Date when, String comment) {
        // Realm creates objects only inside a write transaction, so the caller must have one open.
        Note note = realm.createObject(Note.class);
        // Like children, notes take the next id above the highest stored one.
        note.setId(realm.where(Note.class).findAll().max("id").intValue() + 1);
        // The note is tied to the child both by its local id and by its server id, which is
        // whatever the child has at the time.
        note.setChildID(child.getId());
        note.setCid(child.getCid());
        note.setKind(kind);
        note.setTs(when);
        note.setContent(null, comment);
    }

    /** Adds a child born in 2024 through the wizard, as the user does, and waits for its sync. */
    private static Child addChild(String name) throws Exception {
        AddWizardStep2Activity step2 = toStep2(start(AddWizardStep1Activity.class), 2024);
        fill(step2, name, R.id.gender_girl, "50", "3400");
        click(step2, R.id.submit);
        waitFor(step2::isFinishing);
        // Looks the child up by name after saving, so the name must be unique among the stored
        // children.
        return realm().where(Child.class).equalTo("name", name).findFirst();
    }

    /** Runs a sync as the app starts one, once any sync already running has ended. */
    private static void sync() {
        // state is 2 when a sync should be started (at first and after a cancel), 0 while this
        // test's sync runs, and 1 once it has succeeded.
        AtomicInteger state = new AtomicInteger(2);
        DataSynchronizer.DataSynchronizerListener listener = new DataSynchronizer.DataSynchronizerListener() {
            public void onSyncSuccess() { state.set(1); }
            // Any sync error fails the test at once.
            public void onSyncError() { fail("sync failed"); }
            public void onSyncCanceled() { state.set(2); }
        };
        waitFor(() -> {
            // compareAndSet starts at most one sync per cancel: a pass cancelled because another
            // sync was running is started again on the next check.
            if (state.compareAndSet(2, 0))
                DataSynchronizer.getInstance().doSync(listener);
            return state.get() == 1;
        });
    }

    private static AddWizardStep2Activity toStep2(AddWizardStep1Activity step1, int year) throws Exception {
        // The birthday is March 15 of the given year.
        pickDate(step1, R.id.birthday, year, 2, 15);
        click(step1, R.id.continueButton);
        return follow(nextStarted(step1, AddWizardStep2Activity.class));
    }

    /**
     * Empty height or weight strings leave those fields blank.
     */
    private static void fill(Activity step2, String name, int gender, String height, String weight) {
        type(step2, R.id.name, name);
        click(step2, gender);
        type(step2, R.id.height, height);
        type(step2, R.id.weight, weight);
    }

    private static void pickDate(Activity activity, int view, int year, int month, int day) {
        click(activity, view);
        // The date field opens a DatePickerDialog, which is taken as the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the dialog has closed, so the chosen date is applied before the next step.
        waitFor(() -> !picker.isShowing());
    }

    /** Taps the view that shows the given text. */
    private static void tap(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the views showing the string resource's text in the whole window.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Only Buttons count, so labels with the same text are skipped, and exactly one button
        // must match.
        found.removeIf(view -> !(view instanceof Button));
        assertEquals(1, found.size());
        found.get(0).performClick();
        waitFor(() -> true);
    }

    private static void chooseFromMenu(Activity activity, int item) {
        // The picture button opens a popup menu with the gallery and camera items.
        click(activity, R.id.childImageButton);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's listener is called with the item directly, without any tap on the menu's own
        // views.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Picks the camera, takes the photo into the file the app hands over, and crops it. */
    private static void shoot(Activity activity, byte[] photo) throws Exception {
        // The log is cleared so the check below sees only what this attempt logged.
        ShadowLog.clear();
        chooseFromMenu(activity, R.id.camera);
        assertTrue("the camera did not open", ShadowLog.getLogsForTag(activity.getClass().getSimpleName()).stream().noneMatch(l -> l.throwable != null));
        IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Writes the photo into the URI the app passed in EXTRA_OUTPUT, through the content
        // resolver, as a camera app does.
        try (OutputStream out = activity.getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        // The camera returns no data, so the app has to read the picture from the place it handed
        // over.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop(activity);
    }

    /** Runs the crop screen the activity started and hands its result back. */
    private static void crop(Activity activity) throws Exception {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The crop request must ask for a 1:1 aspect, which makes the result square.
        assertEquals(1, request.intent.getIntExtra("aspectX", 0));
        // The crop screen runs here from its intent and must end with RESULT_OK; its result intent
        // is then returned to the screen.
        Activity crop = follow(request.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    private static List<String> titles(Activity activity) {
        // Reads the title of each entry in the child selector, in the order shown.
        ViewGroup selector = activity.findViewById(R.id.childSelector);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < selector.getChildCount(); i++)
            titles.add(((TextView) selector.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed as JPEG at quality 90; only the width and height matter
        // to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Image image(Realm realm, List<File> files) throws Exception {
        // Each call writes a new PHOTO by PHOTO JPEG to a temp file in the cache and records it in
        // files.
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), jpeg(PHOTO, PHOTO));
        files.add(file);
        // Creating the object needs an open write transaction, and its id is one above the highest
        // image id.
        Image image = realm.createObject(Image.class);
        image.setId(realm.where(Image.class).findAll().max("id").intValue() + 1);
        // Only the local path is set, so the image has no server id until a sync uploads it.
        image.setLocalFilePath(file.getPath());
        return image;
    }

    private static void assertSquare(byte[] picture) {
        // Decodes the picture and requires equal width and height, which is what a 1:1 crop gives.
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
    }

    /** A gallery app's media store with one picture; a cloud picture has no file path, only a stream. */
    public static class Gallery extends ContentProvider {
        /**
         * The URI that the gallery tests return as the picked picture; setUp registers the
         * provider under its authority.
         */
        static final Uri URI = Uri.parse("content://org.example.gallery/images/7");
        /**
         * file holds the JPEG bytes that the next query or openFile writes out; each test sets it
         * before choosing the gallery.
         */
        static byte[] file;
        static boolean withPath = true;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor takes the caller's projection as its columns, so this provider answers
            // only projections of one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            try {
                // The single value is the picture's file path, or null when withPath is false, as
                // for a cloud picture; any failure ends the test as an AssertionError.
                cursor.addRow(new Object[]{withPath ? jpegFileOf(file) : null});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return cursor;
        }

        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // Each open writes file again and returns a read-only descriptor on it, so the
                // picture can be read even when query gave no path.
                return android.os.ParcelFileDescriptor.open(new File(jpegFileOf(file)), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // IOException is turned into FileNotFoundException, the one checked exception
                // openFile may throw.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        private static String jpegFileOf(byte[] data) throws java.io.IOException {
            // Always the same gallery.jpg in the cache, overwritten on each call with the current
            // bytes.
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
            Files.write(f.toPath(), data);
            return f.getPath();
        }

        public String getType(Uri uri) {
            // Every URI is reported as a JPEG image.
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Nothing can be inserted, deleted or updated; the stubs return null or 0 rows.
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
