package com.solnodor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solnodor.Child.AddWizardStep1Activity;
import com.solnodor.Child.AddWizardStep2Activity;
import com.solnodor.Child.SummaryActivity;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Timeline.AddEntryMenuActivity;
import com.solnodor.Timeline.EditMilestoneActivity;
import com.solnodor.Timeline.TimelineActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import eu.janmuller.android.simplecropimage.CropImage;
import io.realm.Realm;

import static com.solnodor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Entries (issue 8): milestones, adventures and protocol notes, their photos, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
    private static final long DAY = 86400000L;
    private static int pictures;

    @Before
    public void setUp() throws Exception {
        resetApp();
        // granted as the device grants them at install, or as the user grants them when asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a device without Google Play services: the Facebook SDK's advertising-id lookup finds no service
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @Test
    public void addOwnMilestoneWithTitleDateTextAndPhoto() throws Exception {
        long t00 = System.currentTimeMillis();
        logIn("Ada", "secret1");
        System.out.println("login took " + (System.currentTimeMillis() - t00));
        long t0 = System.currentTimeMillis();
        Child mia = addChild("Mia", new Date(System.currentTimeMillis() - 100 * DAY));
        System.out.println("child took " + (System.currentTimeMillis() - t0));
        TimelineActivity timeline = start(TimelineActivity.class);
        click(timeline, R.id.addEntryButton);
        clickText(timeline, R.string.tl_add_milestone);
        AddEntryMenuActivity menu = follow(nextStarted(timeline, AddEntryMenuActivity.class));
        pickKind(menu, 8);
        EditMilestoneActivity edit = follow(nextStarted(menu, EditMilestoneActivity.class));
        type(edit, R.id.ownMilestoneTitle, "First swim");
        type(edit, R.id.milestoneCommentsField, "In the lake");
        Calendar day = pickDate(edit, R.id.dateField, -10);
        addGalleryPhoto(edit);
        System.out.println("ui took " + (System.currentTimeMillis() - t00));
        click(edit, R.id.header_right_button);
        nextStarted(edit, TimelineActivity.class);
        System.out.println("done took " + (System.currentTimeMillis() - t00));

        Milestone ms = realm().where(Milestone.class).equalTo("kind", 8).findFirst();
        assertEquals(mia.getId(), ms.getChildID());
        assertEquals("First swim", ms.getTitle());
        assertEquals("In the lake", ms.getComments());
        assertEquals(day.getTimeInMillis(), ms.getCreatedDate().getTime(), 60000);
        assertEquals(1, ms.getImages().size());
        t0 = System.currentTimeMillis();
        waitFor(() -> ms.getMid() != 0 && ms.getImages().get(0).getIid() != 0);
        System.out.println("sync took " + (System.currentTimeMillis() - t0));
        Store.Entry entry = entry(ms.getMid());
        assertEquals(mia.getCid(), entry.cid);
        assertEquals(8, entry.kind);
        assertEquals(day.getTimeInMillis() / 1000.0, entry.ts, 60);
        JSONObject cont = new JSONObject(entry.cont);
        assertEquals("First swim", cont.getString("title"));
        assertEquals("In the lake", cont.getString("comment"));
        Store.Picture picture = BackendServer.store().pictures.get(ms.getImages().get(0).getIid());
        assertEquals(1, picture.kind);
        assertEquals(ms.getMid(), picture.owner);
    }

    @Test
    public void milestoneDatedBeforeBirthAsksFirst() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", new Date(System.currentTimeMillis() - 5 * DAY));
        EditMilestoneActivity edit = editor(3, mia);
        type(edit, R.id.milestoneCommentsField, "Early");
        pickDate(edit, R.id.dateField, -30);
        click(edit, R.id.header_right_button);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.alert_date_ms_before_text), message(ask));
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, realm().where(Milestone.class).equalTo("kind", 3).findAll().size());
        assertTrue(edit.findViewById(R.id.header_right_button).isEnabled());
        click(edit, R.id.header_right_button);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        nextStarted(edit, TimelineActivity.class);
        Milestone ms = realm().where(Milestone.class).equalTo("kind", 3).findFirst();
        waitFor(() -> ms.getMid() != 0);
        assertEquals("Early", new JSONObject(entry(ms.getMid()).cont).getString("comment"));
    }

    @Test
    public void addAdventureForTwoChildren() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", new Date(System.currentTimeMillis() - 300 * DAY));
        Child ben = addChild("Ben", new Date(System.currentTimeMillis() - 900 * DAY));
        TimelineActivity timeline = start(TimelineActivity.class);
        click(timeline, R.id.addEntryButton);
        clickText(timeline, R.string.tl_add_adventure);
        EditMilestoneActivity edit = follow(nextStarted(timeline, EditMilestoneActivity.class));
        type(edit, R.id.milestoneTitleField, "Zoo");
        type(edit, R.id.milestoneCommentsField, "We saw the lions");
        click(edit, R.id.header_right_button);
        assertEquals(edit.getString(R.string.alert_select_kids_text), message((AlertDialog) ShadowDialog.getLatestDialog()));
        tapChild(edit, 0);
        tapChild(edit, 1);
        addGalleryPhoto(edit);
        click(edit, R.id.header_right_button);
        nextStarted(edit, TimelineActivity.class);

        assertEquals(1, realm().where(AdventureGroup.class).findAll().size());
        AdventureGroup group = realm().where(AdventureGroup.class).findFirst();
        assertEquals(2, group.getAdventures().size());
        assertEquals(2, group.getChildren().size());
        for (Adventure adventure : group.getAdventures()) {
            assertEquals(1, adventure.getImages().size());
            waitFor(() -> adventure.getAid() != 0);
            waitFor(() -> adventure.getImages().get(0).getIid() != 0);
            Store.Entry entry = entry(adventure.getAid());
            assertEquals(adventure.getChildID() == mia.getId() ? mia.getCid() : ben.getCid(), entry.cid);
            assertEquals("Zoo", new JSONObject(entry.cont).getString("title"));
            assertEquals("We saw the lions", new JSONObject(entry.cont).getString("text"));
            Store.Picture picture = BackendServer.store().pictures.get(adventure.getImages().get(0).getIid());
            assertEquals(2, picture.kind);
            assertEquals(adventure.getAid(), picture.owner);
        }
        assertNotEquals(group.getAdventures().get(0).getChildID(), group.getAdventures().get(1).getChildID());
    }

    // ---- steps shared by the tests

    private static Realm realm() {
        return Realm.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Store.Entry entry(int id) {
        synchronized (BackendServer.store()) {
            return BackendServer.store().entries.get(id);
        }
    }

    private static List<Store.Entry> entries(String type, int cid) {
        List<Store.Entry> list = new ArrayList<>();
        synchronized (BackendServer.store()) {
            for (Store.Entry e : BackendServer.store().entries.values())
                if (e.type.equals(type) && e.cid == cid) list.add(e);
        }
        return list;
    }

    /** Adds a child with the wizard's second step, as the user does, and waits for its sync to end. */
    private static Child addChild(String name, Date birthday) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddWizardStep2Activity.class)
                .putExtra(AddWizardStep2Activity.EXTRA_BIRTHDAY, birthday)
                .putExtra(AddWizardStep1Activity.EXTRA_MODE, AddWizardStep1Activity.MODE_SINGLE);
        AddWizardStep2Activity wizard = start(AddWizardStep2Activity.class, intent);
        type(wizard, R.id.name, name);
        click(wizard, R.id.gender_girl);
        click(wizard, R.id.submit);
        waitFor(wizard::isFinishing);
        nextStarted(wizard, SummaryActivity.class);
        idleSync();
        return realm().where(Child.class).equalTo("name", name).findFirst();
    }

    /** Waits until no sync runs, so that the next one the app starts is not skipped. */
    private static void idleSync() throws Exception {
        Field running = DataSynchronizer.class.getDeclaredField("syncRunning");
        running.setAccessible(true);
        waitFor(() -> !running.getBoolean(DataSynchronizer.getInstance()));
    }

    /** The milestone editor of a kind for a child, opened from the add-entry menu. */
    private static EditMilestoneActivity editor(int kind, Child child) throws Exception {
        ArrayList<Integer> children = new ArrayList<>();
        children.add(child.getId());
        AddEntryMenuActivity menu = start(AddEntryMenuActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddEntryMenuActivity.class).putExtra("entry type", 0).putIntegerArrayListExtra("Children", children));
        pickKind(menu, kind);
        return follow(nextStarted(menu, EditMilestoneActivity.class));
    }

    private static void tapChild(Activity activity, int position) {
        ((ViewGroup) activity.findViewById(R.id.childSelector)).getChildAt(position).findViewById(R.id.button).performClick();
        waitFor(() -> true);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void pickKind(AddEntryMenuActivity menu, int kind) {
        ListView list = (ListView) menu.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(kind)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        fail("no kind " + kind);
    }

    /** Picks a day (days from today) in the date dialog the field opens; returns it as the app stores it. */
    private static Calendar pickDate(Activity activity, int field, int days) {
        click(activity, field);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return day;
    }

    /** Picks a new picture in the gallery and lets the crop screen crop it. */
    private static void addGalleryPhoto(EditMilestoneActivity edit) throws Exception {
        click(edit, R.id.addPhotoButton);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.gallery, 0);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + ++pictures + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = edit.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = edit.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg());
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        crop(edit);
    }

    private static void crop(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImage crop = follow(intent);
        shadowOf(activity).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(() -> true);
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    private static void clickText(Activity activity, int text) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull("no view with " + activity.getString(text), view);
        view.performClick();
        waitFor(() -> true);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
