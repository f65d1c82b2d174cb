/*
 * Drives the app's entry screens under Robolectric the way a user would, by clicks, typed text and
 * dialog buttons, and checks both the local Realm database and the backend Store the app syncs to,
 * which the tests read directly in the same JVM. Each test logs in, adds children through the
 * wizard, opens an editor from a menu, the timeline or a started intent, and saves. It then waits
 * until sync has given the rows their server ids before reading server entries and pictures. The
 * private helpers after the tests play the user's side of dialogs, number pickers, the gallery,
 * camera, crop screen, permission request and share chooser. Saves that must reach the server are
 * separated by idleSync, and Realm transactions run by a test imitate changes a sync would bring.
 */
package com.solnodor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.solnodor.Child.AddWizardStep1Activity;
import com.solnodor.Child.AddWizardStep2Activity;
import com.solnodor.Child.SummaryActivity;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Note;
import com.solnodor.Timeline.AddEntryMenuActivity;
import com.solnodor.Timeline.EditMilestoneActivity;
import com.solnodor.Timeline.EditProtocolActivity;
import com.solnodor.Timeline.MilestoneDetailsActivity;
import com.solnodor.Timeline.ProtocolDetailsActivity;
import com.solnodor.Timeline.TimelineActivity;
import com.solnodor.UI.SegmentedRadioGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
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

/** Entries: milestones, adventures and protocol notes, their photos, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
    /**
     * Counts gallery pictures inserted into the media store so each one gets its own display name,
     * photo1.jpg, photo2.jpg and so on. It is static and setUp never resets it, so the numbering
     * carries on across the tests in one JVM.
     */
    private static int pictures;

    /**
     * Runs before each test. resetApp comes first, then the permission grants and the unbindable
     * action are set on the application's shadow. Tests that need the permission request, such as
     * the photo test, deny permissions again themselves.
     */
    @Before
    public void setUp() throws Exception {
        resetApp();
        // granted as the device grants them at install, or as the user grants them when asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a device without Google Play services: the Facebook SDK's advertising-id lookup finds no service
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /**
     * Walks the whole add-milestone path from the timeline: the add button, the menu's milestone
     * item, kind 8 in the add-entry menu, then the editor with its own-title field. It then checks
     * the Realm row and, once sync has given the milestone and its picture server ids, the backend
     * entry and picture.
     */
    @Test
    public void addOwnMilestoneWithTitleDateTextAndPhoto() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 100);
        TimelineActivity timeline = start(TimelineActivity.class);
        click(timeline, R.id.addEntryButton);
        clickText(timeline, R.id.addEntryMenu, R.string.tl_add_milestone);
        AddEntryMenuActivity menu = follow(nextStarted(timeline, AddEntryMenuActivity.class));
        pickKind(menu, 8);
        EditMilestoneActivity edit = follow(nextStarted(menu, EditMilestoneActivity.class));
        type(edit, R.id.ownMilestoneTitle, "First swim");
        type(edit, R.id.milestoneCommentsField, "In the lake");
        Calendar day = pickDate(edit, R.id.dateField, -10);
        addGalleryPhoto(edit);
        click(edit, R.id.header_right_button);
        nextStarted(edit, TimelineActivity.class);

        // The query by kind finds the right row because this test saves only one milestone of kind
        // 8.
        Milestone ms = realm().where(Milestone.class).equalTo("kind", 8).findFirst();
        assertEquals(mia.getId(), ms.getChildID());
        assertEquals("First swim", ms.getTitle());
        assertEquals("In the lake", ms.getComments());
        // The tolerance of 60000 ms allows a minute between the Calendar taken in pickDate and the
        // moment the app stores.
        assertEquals(day.getTimeInMillis(), ms.getCreatedDate().getTime(), 60000);
        assertEquals(1, ms.getImages().size());
        // Mid and Iid stay 0 until the server has answered, so every backend lookup below must
        // come after this wait.
        waitFor(() -> ms.getMid() != 0 && ms.getImages().get(0).getIid() != 0);
        Store.Entry entry = entry(ms.getMid());
        assertEquals(mia.getCid(), entry.cid);
        assertEquals(8, entry.kind);
        // The server keeps ts in seconds, so the millisecond day is divided by 1000.0 and the
        // tolerance is 60 seconds, the same minute as above.
        assertEquals(day.getTimeInMillis() / 1000.0, entry.ts, 60);
        // cont is the entry's JSON content string, and a milestone keeps its text under "comment".
        JSONObject cont = new JSONObject(entry.cont);
        assertEquals("First swim", cont.getString("title"));
        assertEquals("In the lake", cont.getString("comment"));
        Store.Picture picture = BackendServer.store().pictures.get(ms.getImages().get(0).getIid());
        // Picture kind 1 is expected for a milestone picture, owned by the milestone's server id.
        // The adventure test expects 2.
        assertEquals(1, picture.kind);
        assertEquals(ms.getMid(), picture.owner);
    }

    /**
     * Covers two guards of the milestone flow: picking a kind in a menu opened with no child, and
     * saving a date before the child's birth. The child is born 5 days ago and the picked date is
     * 30 days ago, so saving asks first. No keeps nothing and leaves save usable, and Yes saves.
     */
    @Test
    public void milestoneMenuAndDateBeforeBirth() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 5);
        // Started with a bare intent, so the menu has no "Children" extra, and picking a kind only
        // shows the select-children alert.
        AddEntryMenuActivity noChild = start(AddEntryMenuActivity.class);
        pickKind(noChild, 3);
        assertEquals(noChild.getString(R.string.alert_select_kids_text), alert());
        EditMilestoneActivity edit = editor(3, mia);
        type(edit, R.id.milestoneCommentsField, "Early");
        pickDate(edit, R.id.dateField, -30);
        click(edit, R.id.header_right_button);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.alert_date_ms_before_text), message(ask));
        // After the negative button, no kind-3 milestone may exist and the save button must still
        // be enabled, so a second tap can confirm.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, realm().where(Milestone.class).equalTo("kind", 3).findAll().size());
        assertTrue(edit.findViewById(R.id.header_right_button).isEnabled());
        click(edit, R.id.header_right_button);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        nextStarted(edit, TimelineActivity.class);
        Milestone ms = realm().where(Milestone.class).equalTo("kind", 3).findFirst();
        waitFor(() -> ms.getMid() != 0);
        assertEquals("Early", new JSONObject(entry(ms.getMid()).cont).getString("comment"));
        AddEntryMenuActivity menu = start(AddEntryMenuActivity.class, intent(AddEntryMenuActivity.class)
                .putExtra("entry type", 0).putIntegerArrayListExtra("Children", ids(mia)));
        pickKind(menu, 3); // a kind the child has opens its milestone
        // The details screen receives the saved milestone's local Realm id under "Milestone ID".
        // The 0 is only the fallback if the extra is missing.
        assertEquals(ms.getId(), nextStarted(menu, MilestoneDetailsActivity.class).getIntExtra("Milestone ID", 0));
    }

    /**
     * An adventure typed once for two children is saved as one AdventureGroup holding two
     * Adventure rows, one per child, each with its own copy of the photo. The first save, before
     * any child is tapped, only alerts.
     */
    @Test
    public void addAdventureForTwoChildren() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 300);
        Child ben = addChild("Ben", 900);
        TimelineActivity timeline = start(TimelineActivity.class);
        click(timeline, R.id.addEntryButton);
        clickText(timeline, R.id.addEntryMenu, R.string.tl_add_adventure);
        EditMilestoneActivity edit = follow(nextStarted(timeline, EditMilestoneActivity.class));
        type(edit, R.id.milestoneTitleField, "Zoo");
        type(edit, R.id.milestoneCommentsField, "We saw the lions");
        click(edit, R.id.header_right_button);
        assertEquals(edit.getString(R.string.alert_select_kids_text), alert());
        // Child buttons are tapped by position in the selector, not by name, so the loop below
        // matches each adventure to its child by local id.
        tapChild(edit, 0);
        tapChild(edit, 1);
        addGalleryPhoto(edit);
        click(edit, R.id.header_right_button);
        nextStarted(edit, TimelineActivity.class);

        assertEquals(1, realm().where(AdventureGroup.class).findAll().size());
        AdventureGroup group = realm().where(AdventureGroup.class).findFirst();
        assertEquals(2, group.getAdventures().size());
        assertEquals(2, group.getChildren().size());
        // Each adventure gets its own server entry and picture, so the waits run once per
        // adventure. The expected cid is picked by comparing the adventure's local child id with
        // the first child's.
        for (Adventure adventure : group.getAdventures()) {
            assertEquals(1, adventure.getImages().size());
            waitFor(() -> adventure.getAid() != 0);
            waitFor(() -> adventure.getImages().get(0).getIid() != 0);
            Store.Entry entry = entry(adventure.getAid());
            assertEquals(adventure.getChildID() == mia.getId() ? mia.getCid() : ben.getCid(), entry.cid);
            assertEquals("Zoo", new JSONObject(entry.cont).getString("title"));
            // An adventure keeps its text under "text", where a milestone uses "comment".
            assertEquals("We saw the lions", new JSONObject(entry.cont).getString("text"));
            Store.Picture picture = BackendServer.store().pictures.get(adventure.getImages().get(0).getIid());
            // Picture kind 2 is expected for an adventure, where a milestone's picture has 1.
            assertEquals(2, picture.kind);
            assertEquals(adventure.getAid(), picture.owner);
        }
        assertNotEquals(group.getAdventures().get(0).getChildID(), group.getAdventures().get(1).getChildID());
    }

    /**
     * Adds one note of each kind from 0 to 6 through the timeline. It then reads the seven server
     * entries of type "no" back by kind and compares each stored value with what fillIn set.
     */
    @Test
    public void addProtocolNoteOfEachKind() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 200);
        TimelineActivity timeline = start(TimelineActivity.class);
        // timeline is replaced each round by the timeline the editor starts on save, so the next
        // click goes to the screen now in front.
        for (int kind = 0; kind < 7; kind++) {
            click(timeline, R.id.addEntryButton);
            clickText(timeline, R.id.addEntryMenu, R.string.tl_add_protocol);
            AddEntryMenuActivity menu = follow(nextStarted(timeline, AddEntryMenuActivity.class));
            pickKind(menu, kind);
            EditProtocolActivity edit = follow(nextStarted(menu, EditProtocolActivity.class));
            fillIn(edit, kind);
            type(edit, R.id.protocolCommentsField, "note " + kind);
            idleSync();
            click(edit, R.id.header_right_button);
            timeline = follow(nextStarted(edit, TimelineActivity.class));
        }
        waitFor(() -> entries("no", mia.getCid()).size() == 7);
        JSONObject[] cont = new JSONObject[7];
        // cont is indexed by each entry's kind, so the order in which the store hands the entries
        // back does not matter.
        for (Store.Entry entry : entries("no", mia.getCid())) cont[entry.kind] = new JSONObject(entry.cont);
        for (int kind = 0; kind < 7; kind++) assertEquals("note " + kind, cont[kind].getString("comment"));
        // values joins the fields with spaces. For example, the weight wheels set to 4 and 45 come
        // back as the single value 4450.
        assertEquals("52 4450 35", values(cont[0], "height", "weight", "head"));
        assertEquals("08:15 120 1", values(cont[1], "feedtime", "volume", "kindofmeal"));
        assertEquals("10:05 0 2", values(cont[2], "napkintime", "urine", "defecation"));
        // left holds however long the nursing timer ran in fillIn, so only a lower bound is
        // checked. right comes from the wheels 5 and 30, stored as 5 × 60 + 30 = 330.
        assertTrue(cont[3].getInt("left") >= 1);
        assertEquals("330 0", values(cont[3], "right", "last"));
        assertEquals("12:00 0", values(cont[4], "mealtime", "kindofmeal"));
        // Asleep at 21:30 the day before and awake at 06:15 give the 08:45 the editor showed.
        // Count 1 is the second count button fillIn picked.
        assertEquals("21:30 06:15 1", values(cont[5], "asleep", "awake", "count"));
        assertEquals("Swimming 15:00 16:30", values(cont[6], "title", "start", "stop"));
    }

    /**
     * Saves a milestone for the second child, an adventure for both children and a feeding note.
     * It then opens each from a details screen reached through the timeline, edits it, and waits
     * for the changed content on the server.
     */
    @Test
    public void editMilestoneAdventureAndNoteFromTheirDetails() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 300);
        Child ben = addChild("Ben", 900);
        EditMilestoneActivity add = editor(3, ben);
        type(add, R.id.milestoneCommentsField, "Ben smiles");
        click(add, R.id.header_right_button);
        // Kind -1 opens the editor as an adventure editor, with a title field and child buttons
        // instead of a kind from the menu.
        add = start(EditMilestoneActivity.class, intent(EditMilestoneActivity.class).putExtra("milestone kind", -1));
        type(add, R.id.milestoneTitleField, "Zoo");
        tapChild(add, 0);
        tapChild(add, 1);
        idleSync();
        click(add, R.id.header_right_button);
        EditProtocolActivity addNote = noteEditor(1, ben);
        // The note is preset for the second child, and this tap moves it to the first child; the
        // waits below look for the note under the first child's cid.
        tapChild(addNote, 0); // the note is for the child picked in the editor
        click(addNote, R.id.protocol_1_volume);
        turn(R.id.numberPickerFirst, 90);
        idleSync();
        click(addNote, R.id.header_right_button);
        // All three saves must reach the server before the timeline opens, so its rows and the
        // later edits refer to entries that already have server ids.
        waitFor(() -> entries("mi", ben.getCid()).size() == 2 && entries("ad", mia.getCid()).size() == 1
                && entries("no", mia.getCid()).size() == 1);
        idleSync();

        TimelineActivity timeline = start(TimelineActivity.class);
        // The milestone row is found by the title the timeline itself gives kind 3, so the test
        // does not depend on that title's wording.
        MilestoneDetailsActivity details = follow(openRow(timeline, timeline.getMilestoneTitle(3),
                MilestoneDetailsActivity.class));
        click(details, R.id.edit_button);
        EditMilestoneActivity edit = follow(nextStarted(details, EditMilestoneActivity.class));
        assertEquals("Ben smiles", ((TextView) edit.findViewById(R.id.milestoneCommentsField)).getText().toString());
        touch(ben); // the child changes while the editor is open, and the child buttons are drawn again
        // After the redraw, the editor must still select only the milestone's own child, the
        // second button.
        assertFalse(selected(edit, 0));
        assertTrue(selected(edit, 1));
        type(edit, R.id.milestoneCommentsField, "Ben laughs");
        Calendar day = pickDate(edit, R.id.dateField, -3);
        click(edit, R.id.header_right_button);
        // isFinishing shows the editor closed itself after saving an existing milestone, where
        // adding started a new timeline.
        assertTrue(edit.isFinishing());
        waitFor(() -> entries("mi", ben.getCid()).stream().anyMatch(e -> e.cont.contains("Ben laughs")));
        // Only the kind-3 entry's time is compared, in seconds with a minute's tolerance, with the
        // day picked three days back.
        assertEquals(day.getTimeInMillis() / 1000.0,
                entries("mi", ben.getCid()).stream().filter(e -> e.kind == 3).findFirst().get().ts, 60);
        idleSync();

        // The same timeline activity is used again, and the adventure row is found by its title
        // "Zoo".
        details = follow(openRow(timeline, "Zoo", MilestoneDetailsActivity.class));
        click(details, R.id.edit_button);
        edit = follow(nextStarted(details, EditMilestoneActivity.class));
        assertEquals("Zoo", ((TextView) edit.findViewById(R.id.milestoneTitleField)).getText().toString());
        type(edit, R.id.milestoneTitleField, "Zoo and park");
        click(edit, R.id.header_right_button);
        // Renaming the adventure from one details screen must change the server entries of both
        // children.
        waitFor(() -> entries("ad", mia.getCid()).get(0).cont.contains("Zoo and park")
                && entries("ad", ben.getCid()).get(0).cont.contains("Zoo and park"));
        idleSync();

        // Tab index 1 of the tab bar lists the notes, whose rows carry the titles getProtocolTitle
        // gives.
        choose(timeline, R.id.tabBar, 1);
        ProtocolDetailsActivity note = follow(openRow(timeline, timeline.getProtocolTitle(1), ProtocolDetailsActivity.class));
        clickText(note, android.R.id.content, R.string.tl_edit);
        EditProtocolActivity editNote = follow(nextStarted(note, EditProtocolActivity.class));
        // The volume 90 picked while adding must come back in the field when editing.
        assertEquals("90", ((TextView) editNote.findViewById(R.id.protocol_1_volume)).getText().toString());
        click(editNote, R.id.protocol_1_volume);
        turn(R.id.numberPickerFirst, 110);
        click(editNote, R.id.header_right_button);
        // The server content keeps the volume as a JSON string, hence the quoted "110".
        waitFor(() -> entries("no", mia.getCid()).get(0).cont.contains("\"volume\":\"110\""));
    }

    /**
     * Edits a milestone, and then an adventure, right after adding them. A pull-to-refresh sync
     * afterwards must not bring back the first text, either in Realm or on the server.
     */
    @Test
    public void anEditRightAfterAddingIsKeptByTheNextSyncs() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 300);
        EditMilestoneActivity edit = editor(3, mia);
        type(edit, R.id.milestoneCommentsField, "sat alone for a minute");
        click(edit, R.id.header_right_button);
        idleSync();
        Milestone ms = realm().where(Milestone.class).equalTo("kind", 3).findFirst();
        edit = reopen(milestoneDetails(3, ms.getId()));
        type(edit, R.id.milestoneCommentsField, "sat alone for two minutes");
        click(edit, R.id.header_right_button);
        idleSync();
        DataSynchronizer.getInstance().doSync(null); // pull to refresh
        idleSync();
        // ms is the managed Realm object read before the edit, so it shows what the sync left in
        // the database.
        assertEquals("sat alone for two minutes", ms.getComments());
        assertEquals("sat alone for two minutes", new JSONObject(entry(ms.getMid()).cont).getString("comment"));

        edit = start(EditMilestoneActivity.class, intent(EditMilestoneActivity.class).putExtra("milestone kind", -1));
        type(edit, R.id.milestoneTitleField, "Playground");
        tapChild(edit, 0);
        idleSync();
        click(edit, R.id.header_right_button);
        idleSync();
        // Kind -1 with the group's local id opens the adventure group's details, and the editor
        // reopened from there edits the whole group.
        edit = reopen(milestoneDetails(-1, realm().where(AdventureGroup.class).findFirst().getId()));
        type(edit, R.id.milestoneTitleField, "Playground and sandpit");
        click(edit, R.id.header_right_button);
        idleSync();
        DataSynchronizer.getInstance().doSync(null);
        idleSync();
        // The first Adventure row is the only one, since this adventure was added for one child.
        assertEquals("Playground and sandpit", realm().where(Adventure.class).findFirst().getTitle());
        assertEquals("Playground and sandpit", new JSONObject(entries("ad", mia.getCid()).get(0).cont).getString("title"));
    }

    /**
     * For count -1 to 2, the sleep note is saved, reopened and saved again unchanged. Count -1
     * means the first kind, slept through, and counts 0 to 2 pick that count button under the
     * second kind. In each round, the stored count and both selectors in the reopened editor must
     * match.
     */
    @Test
    public void savedSleepNoteReopensWithItsKindAndCount() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 300);
        for (int count = -1; count < 3; count++) { // slept through; woke up once, twice, three times
            EditProtocolActivity add = noteEditor(5, mia);
            // Selector index 0 is the first kind and 1 the second. For example, count 1 picks
            // selector 1 and count button 1, and the note must then store 1.
            choose(add, R.id.protocol_5_selector, count < 0 ? 0 : 1);
            if (count >= 0) choose(add, R.id.protocol_5_count, count);
            if (count >= 0) { // back to the first kind and again to the second: the count shown is kept
                choose(add, R.id.protocol_5_selector, 0);
                choose(add, R.id.protocol_5_selector, 1);
            }
            click(add, R.id.header_right_button);
            // Sorting by id descending puts the note with the highest id first, which is the note
            // just saved, since each round adds one.
            Note note = realm().where(Note.class).findAllSorted("id", false).get(0);
            // 9 is given as the fallback, a value outside the -1 to 2 the loop expects.
            assertEquals(count, note.getContentAsInt("count", 9));
            ProtocolDetailsActivity details = noteDetails(note);
            clickText(details, android.R.id.content, R.string.tl_edit);
            EditProtocolActivity edit = follow(nextStarted(details, EditProtocolActivity.class));
            SegmentedRadioGroup kind = (SegmentedRadioGroup) edit.findViewById(R.id.protocol_5_selector);
            assertEquals(count < 0 ? 0 : 1, kind.getSelectedIndex());
            assertEquals(count, ((SegmentedRadioGroup) edit.findViewById(R.id.protocol_5_count)).getSelectedIndex());
            // Saving the reopened editor without changes must keep the count, checked again on the
            // same managed note.
            click(edit, R.id.header_right_button);
            assertEquals(count, note.getContentAsInt("count", 9));
        }
    }

    /**
     * Builds the nursing editor through a controller, so the test drives its lifecycle itself. The
     * timer is started, then the screen is left with the header's left button and destroyed. Two
     * reads of the total 1.5 s apart must be equal, which they would not be if the timer still
     * ticked.
     */
    @Test
    public void nursingTimerStopsWhenTheEditorIsLeft() throws Exception {
        logIn("Ada", "secret1");
        ActivityController<EditProtocolActivity> editor = Robolectric.buildActivity(EditProtocolActivity.class,
                intent(EditProtocolActivity.class).putExtra("protocol kind", 3)).setup();
        TextView total = (TextView) editor.get().findViewById(R.id.protocol_3_length);
        click(editor.get(), R.id.protocol_3_left);
        click(editor.get(), R.id.protocol_3_timer_start);
        // Waiting until the total leaves 00:00 shows the timer really ran before the screen is
        // left.
        waitFor(() -> !total.getText().toString().equals("00:00"));
        click(editor.get(), R.id.header_left_button);
        editor.pause().stop().destroy();
        waitFor(() -> true);
        // The first read comes after the screen is destroyed; the second, after the pause, must
        // show the same text.
        String shown = total.getText().toString();
        Thread.sleep(1500);
        waitFor(() -> true);
        assertEquals(shown, total.getText().toString());
    }

    /**
     * Opens a milestone details screen and a note details screen, then adds a photo to the
     * milestone while both are open. It then destroys both screens and changes both rows in Realm.
     * The destroyed screens must still show their old texts, so they no longer follow database
     * changes.
     */
    @Test
    public void detailsScreensRedrawOnlyWhileOpen() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 300);
        EditMilestoneActivity add = editor(4, mia);
        type(add, R.id.milestoneCommentsField, "Sits");
        click(add, R.id.header_right_button);
        EditProtocolActivity addNote = noteEditor(6, mia);
        type(addNote, R.id.protocolCommentsField, "Swims");
        click(addNote, R.id.header_right_button);
        Milestone ms = realm().where(Milestone.class).equalTo("kind", 4).findFirst();
        Note note = realm().where(Note.class).equalTo("kind", 6).findFirst();
        ActivityController<MilestoneDetailsActivity> msDetails = Robolectric.buildActivity(MilestoneDetailsActivity.class,
                intent(MilestoneDetailsActivity.class).putExtra("Kind", 4).putExtra("Milestone ID", ms.getId())).setup();
        ActivityController<ProtocolDetailsActivity> noteDetails = Robolectric.buildActivity(ProtocolDetailsActivity.class,
                intent(ProtocolDetailsActivity.class).putExtra("Note id", note.getId())).setup();
        // While the details screen is alive, the photo added through its editor must make its
        // photo row visible.
        EditMilestoneActivity edit = reopen(msDetails.get());
        addGalleryPhoto(edit);
        click(edit, R.id.header_right_button);
        assertEquals(View.VISIBLE, msDetails.get().findViewById(R.id.photos).getVisibility()); // drawn first without photos
        msDetails.pause().stop().destroy();
        noteDetails.pause().stop().destroy();
        realm().beginTransaction(); // a sync changes both after the screens were left
        ms.setContent(null, "Sits alone");
        note.setContent("", "Swims alone");
        realm().commitTransaction();
        waitFor(() -> true);
        assertEquals("Sits", ((TextView) msDetails.get().findViewById(R.id.comments)).getText().toString());
        assertEquals("Swims", ((TextView) noteDetails.get().findViewById(R.id.comments)).getText().toString());
    }

    /**
     * Denies the permissions, then adds a gallery photo, a camera photo and another gallery photo,
     * so the first pick goes through the permission request in picker. One photo is removed before
     * saving, so two are stored.
     */
    @Test
    public void addPhotosFromGalleryAndCameraAndRemoveOne() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 300);
        EditMilestoneActivity add = editor(4, mia);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE); // asked for when first needed
        addGalleryPhoto(add);
        addCameraPhoto(add);
        addGalleryPhoto(add);
        removePhoto(add, 2); // picked in this session, removed before saving
        assertEquals(3, ((ViewGroup) add.findViewById(R.id.photos)).getChildCount());
        click(add, R.id.header_right_button);
        Milestone ms = realm().where(Milestone.class).equalTo("kind", 4).findFirst();
        assertEquals(2, ms.getImages().size());
        waitFor(() -> ms.getImages().get(0).getIid() != 0 && ms.getImages().get(1).getIid() != 0);
        // The second stored image is the camera photo. The crop screen made it square although
        // jpeg draws 300 by 200.
        Bitmap cropped = BitmapFactory.decodeFile(ms.getImages().get(1).getLocalFilePath());
        assertEquals(cropped.getWidth(), cropped.getHeight());
        idleSync();

        MilestoneDetailsActivity details = milestoneDetails(4, ms.getId());
        click(details, R.id.edit_button);
        EditMilestoneActivity edit = follow(nextStarted(details, EditMilestoneActivity.class));
        // The ids and the local path are read before the removal, because afterwards index 0 names
        // the other image.
        int removed = ms.getImages().get(0).getIid(), kept = ms.getImages().get(1).getIid();
        String file = ms.getImages().get(0).getLocalFilePath();
        removePhoto(edit, 0);
        click(edit, R.id.header_right_button);
        // Removing a saved photo deletes its local file at once and later flags the server picture
        // as deleted, leaving the other picture untouched.
        assertFalse(new File(file).exists());
        waitFor(() -> BackendServer.store().pictures.get(removed).deleted != 0);
        assertEquals(0, BackendServer.store().pictures.get(kept).deleted);
    }

    /**
     * Sharing from details screens. An id with no milestone opens nothing. The Facebook choice
     * starts the Facebook SDK's activity with a feed whose description carries the title and
     * comment. An adventure's photo is shared through a content URI from the app's provider.
     */
    @Test
    public void shareMilestoneOnFacebookAndAdventurePictureWithText() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 300);
        EditMilestoneActivity add = editor(8, mia);
        type(add, R.id.ownMilestoneTitle, "First swim");
        type(add, R.id.milestoneCommentsField, "In the lake");
        click(add, R.id.header_right_button);
        nextStarted(add, TimelineActivity.class);
        Milestone ms = realm().where(Milestone.class).equalTo("kind", 8).findFirst();
        // ms.getId() + 1 matches no milestone, because this test saves only one.
        MilestoneDetailsActivity missing = milestoneDetails(8, ms.getId() + 1);
        click(missing, R.id.share_button); // no such milestone: nothing to share
        assertNull(shadowOf(missing).getNextStartedActivity());
        ShareActivity share = share(milestoneDetails(8, ms.getId()));
        click(share, R.id.facebook);
        click(share, R.id.share);
        Bundle feed = nextStarted(share, FacebookActivity.class).getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("feed", feed.getString("action"));
        // The description holds " - ", the title, a newline and the comment; whatever comes before
        // the dash is not checked.
        assertTrue(feed.getBundle("params").getString("description").contains(" - First swim\nIn the lake"));

        add = start(EditMilestoneActivity.class, intent(EditMilestoneActivity.class).putExtra("milestone kind", -1));
        type(add, R.id.milestoneTitleField, "Zoo");
        tapChild(add, 0);
        addGalleryPhoto(add);
        click(add, R.id.header_right_button);
        AdventureGroup group = realm().where(AdventureGroup.class).findFirst();
        share = share(milestoneDetails(-1, group.getId()));
        // Before the target app's package is installed, choosing it and sharing only alerts.
        // sendPicture then installs it and shares again.
        click(share, R.id.instagram);
        click(share, R.id.share);
        assertEquals(share.getString(R.string.alert_share_instagram_text), alert());
        Intent sent = sendPicture(share);
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertEquals("com.solnodor.solnodor.provider", picture.getAuthority());
        // The read grant lets the receiving app open the content URI. The bytes read through the
        // resolver must equal the group's first local image file.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = share.getContentResolver().openInputStream(picture)) {
            assertArrayEquals(Files.readAllBytes(new File(group.getImages().get(0).getLocalFilePath()).toPath()), in.readAllBytes());
        }
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(" - Zoo\n"));
    }

    /**
     * A note has no photo, so sharing it as a picture sends an app resource instead. Sharing by
     * e-mail sends the note's title as the subject and its fields as the text, ending with the
     * user's name.
     */
    @Test
    public void shareNotesAsPictureWithTextAndByEmail() throws Exception {
        logIn("Ada", "secret1");
        Child mia = addChild("Mia", 300);
        EditProtocolActivity add = noteEditor(5, mia);
        setDateTime(add, R.id.protocol_5_asleep, -1, 21, 30);
        setDateTime(add, R.id.protocol_5_awake, 0, 6, 15);
        click(add, R.id.header_right_button);
        ShareActivity share = share(realm().where(Note.class).equalTo("kind", 5).findFirst());
        click(share, R.id.instagram);
        Intent sent = sendPicture(share);
        Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is an android.resource URI for the id that the next line resolves to the
        // share_default_image entry, and it must decode as a bitmap.
        assertEquals("android.resource://com.solnodor/2131099813", picture.toString());
        assertEquals("share_default_image", share.getResources().getResourceEntryName(2131099813));
        assertNotNull(BitmapFactory.decodeStream(share.getContentResolver().openInputStream(picture)));
        Intent mail = email(share);
        String subject = share.getString(R.string.share_email_subject) + ": ";
        // The subject is the share subject string, then ": ", then the title the share screen
        // gives note kind 5.
        assertEquals(subject + share.getProtocolTitle(5), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // 08:45 is the sleep length from 21:30 the evening before to 06:15.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(share.getString(R.string.note_5_text_6) + ": 08:45"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT) // the kind was left as it opened: the first
                .contains(share.getString(R.string.note_5_text_5) + ": " + share.getString(R.string.note_5_text_3)));

        add = noteEditor(6, mia);
        type(add, R.id.protocol_6_title, "Swimming");
        setTime(add, R.id.protocol_6_start, 15, 0);
        setTime(add, R.id.protocol_6_stop, 16, 30);
        click(add, R.id.header_right_button);
        // A kind-6 note's subject uses its typed title "Swimming" rather than the kind's title,
        // and its text carries the 01:30 length.
        mail = email(share(realm().where(Note.class).equalTo("kind", 6).findFirst()));
        assertEquals(subject + "Swimming", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(share.getString(R.string.note_6_text_4_short) + ": 01:30"));
        // The text must end with the name the test logged in with.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Ada"));
    }

    /** The share screen the details screen's share button opens. */
    private static ShareActivity share(Activity details) throws Exception {
        // Milestone details have a share button view. Note details are searched under the content
        // root for a view showing the tl_share text.
        if (details instanceof MilestoneDetailsActivity) click(details, R.id.share_button);
        else clickText(details, android.R.id.content, R.string.tl_share);
        return follow(nextStarted(details, ShareActivity.class));
    }

    private static ShareActivity share(Note note) throws Exception {
        // Opens the note's details screen first and shares from there.
        return share(noteDetails(note));
    }

    /** Shares the picture with text, with the other app on the device; returns what the chosen app gets. */
    private static Intent sendPicture(ShareActivity share) {
        // Installing a package with this name makes the target app present on the device, so the
        // share goes ahead instead of alerting.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.instagram.android";
        shadowOf(share.getPackageManager()).installPackage(app);
        click(share, R.id.share);
        // The share is started for a result and wrapped in a chooser, and the intent the chosen
        // app gets is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        return sent;
    }

    /** Shares by e-mail; returns the mail the mail app gets. */
    private static Intent email(ShareActivity share) {
        // The e-mail button is found by its share_email text and, like the picture share, goes
        // through a chooser.
        clickText(share, android.R.id.content, R.string.share_email);
        Intent chooser = shadowOf(share).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare mailto: URI leaves the recipient empty, and the subject and text travel as
        // extras.
        assertEquals("mailto:", mail.getDataString());
        return mail;
    }

    /** Fills in the kind's editor with its pickers, as the user does. */
    private static void fillIn(EditProtocolActivity edit, int kind) {
        // Each case sets the kind's fields through the same dialogs a user would open. The values
        // are the ones addProtocolNoteOfEachKind reads back.
        switch (kind) {
            case 0:
                click(edit, R.id.protocol_0_size);
                // The size field opens a one-wheel picker, while weight uses two wheels, here 4
                // and 45.
                turn(R.id.numberPickerFirst, 52);
                click(edit, R.id.protocol_0_weight);
                turn(R.id.numberPickerFirst, 4);
                turn(R.id.numberPickerSecond, 45);
                click(edit, R.id.protocol_0_head_size);
                turn(R.id.numberPickerFirst, 35);
                break;
            case 1:
                setTime(edit, R.id.protocol_1_feed_time, 8, 15);
                click(edit, R.id.protocol_1_volume);
                turn(R.id.numberPickerFirst, 120);
                // choose clicks by position in the group, so 1 is the group's second meal kind.
                choose(edit, R.id.protocol_1_meal_kind, 1);
                break;
            case 2:
                setTime(edit, R.id.protocol_2_time, 10, 5);
                choose(edit, R.id.protocol_2_urine, 0);
                choose(edit, R.id.protocol_2_defecation, 2);
                break;
            case 3:
                // The left timer runs until the total leaves 00:00 and is stopped by the same
                // start button. The right side is then set on picker wheels to 5 and 30, shown as
                // 05:30.
                TextView total = (TextView) edit.findViewById(R.id.protocol_3_length);
                click(edit, R.id.protocol_3_left);
                click(edit, R.id.protocol_3_timer_start);
                waitFor(() -> !total.getText().toString().equals("00:00"));
                click(edit, R.id.protocol_3_timer_start);
                click(edit, R.id.protocol_3_right_field);
                turn(R.id.numberPickerSecond, 5);
                turn(R.id.numberPickerThird, 30);
                assertEquals("05:30", ((TextView) edit.findViewById(R.id.protocol_3_right_field)).getText().toString());
                break;
            case 4:
                setTime(edit, R.id.protocol_4_feed_time, 12, 0);
                choose(edit, R.id.protocol_4_meal_kind, 0);
                break;
            case 5:
                // -1 puts falling asleep on the evening before, and 0 keeps waking on today.
                setDateTime(edit, R.id.protocol_5_asleep, -1, 21, 30);
                setDateTime(edit, R.id.protocol_5_awake, 0, 6, 15);
                assertEquals("08:45", ((TextView) edit.findViewById(R.id.protocol_5_length)).getText().toString());
                choose(edit, R.id.protocol_5_selector, 1);
                choose(edit, R.id.protocol_5_count, 1);
                break;
            case 6:
                type(edit, R.id.protocol_6_title, "Swimming");
                setTime(edit, R.id.protocol_6_start, 15, 0);
                setTime(edit, R.id.protocol_6_stop, 16, 30);
                assertEquals("01:30", ((TextView) edit.findViewById(R.id.protocol_6_length)).getText().toString());
                break;
        }
    }

    /** Turns a wheel of the open number picker to the value and confirms. */
    private static void turn(int wheel, int value) {
        // The picker dialog is the latest dialog, the one the field click opened, and each wheel
        // is found in it by id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(wheel);
        int old = picker.getValue();
        // setValue alone does not call the value-change listener, so the listener is called by
        // hand with the old and new value, as a user's scroll would.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        // The positive button carries the wheels' values into the field.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Opens the time dialog the field shows and sets hour and minute before confirming. The date
     * stays as the dialog had it.
     */
    private static void setTime(Activity activity, int field, int hour, int minute) {
        click(activity, field);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The date-and-time dialog holds both a DatePicker and a TimePicker. days counts from today,
     * so -1 with 21 and 30 means 21:30 the day before.
     */
    private static void setDateTime(Activity activity, int field, int days, int hour, int minute) {
        click(activity, field);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        ((android.widget.DatePicker) dialog.findViewById(R.id.datePicker))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        android.widget.TimePicker time = (android.widget.TimePicker) dialog.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks the child at that index inside the group view, then runs the same waitFor step that
     * follows every click here.
     */
    private static void choose(Activity activity, int group, int index) {
        ((ViewGroup) activity.findViewById(group)).getChildAt(index).performClick();
        waitFor(() -> true);
    }

    /** The values stored under the keys, times (in seconds) as HH:mm. */
    private static String values(JSONObject cont, String... keys) throws Exception {
        // For example, a feedtime stored as the seconds of 08:15 today is formatted back to
        // "08:15" in the default time zone, while volume is read as its string, "120".
        List<String> values = new ArrayList<>();
        for (String key : keys)
            values.add(key.matches(".*time|asleep|awake|start|stop")
                    ? new SimpleDateFormat("HH:mm").format(new Date(cont.getLong(key) * 1000)) : cont.getString(key));
        return String.join(" ", values);
    }

    // ---- steps shared by the tests

    private static Realm realm() {
        // Each call gets a Realm for the application; the tests use it for queries and for
        // transactions that imitate a sync's changes.
        return Realm.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Store.Entry entry(int id) {
        // Reads while holding the store's monitor, as entries does, so the read does not overlap
        // writes made under that lock.
        synchronized (BackendServer.store()) {
            // Gives null if the server has no entry with that id, which is why callers first wait
            // for the server id.
            return BackendServer.store().entries.get(id);
        }
    }

    /**
     * Collects the server entries with one type string, "mi", "ad" or "no" as used here, for one
     * child's server cid. The list is filled under the lock, so callers can filter it after the
     * lock is released.
     */
    private static List<Store.Entry> entries(String type, int cid) {
        List<Store.Entry> list = new ArrayList<>();
        synchronized (BackendServer.store()) {
            for (Store.Entry e : BackendServer.store().entries.values())
                if (e.type.equals(type) && e.cid == cid) list.add(e);
        }
        return list;
    }

    private static Intent intent(Class<? extends Activity> type) {
        // An explicit intent for the activity class inside the test application.
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private static EditProtocolActivity noteEditor(int kind, Child child) {
        // The kind selects the note editor, and the child id list presets the child; tests can
        // still tap another child afterwards.
        return start(EditProtocolActivity.class, intent(EditProtocolActivity.class).putExtra("protocol kind", kind)
                .putIntegerArrayListExtra("Children", ids(child)));
    }

    private static MilestoneDetailsActivity milestoneDetails(int kind, int id) {
        // Kind -1 means an adventure group and any other kind a milestone; the id is the local
        // Realm id.
        return start(MilestoneDetailsActivity.class, intent(MilestoneDetailsActivity.class).putExtra("Kind", kind)
                .putExtra("Milestone ID", id));
    }

    private static ProtocolDetailsActivity noteDetails(Note note) {
        return start(ProtocolDetailsActivity.class, intent(ProtocolDetailsActivity.class).putExtra("Note id", note.getId()));
    }

    /** Adds a child born the given days ago with the wizard's second step, as the user does; waits for its sync. */
    private static Child addChild(String name, int days) throws Exception {
        // Starts straight at the wizard's second step with the birthday in the intent. days *
        // 86400000L is long arithmetic because 100 days is 8,640,000,000 ms, beyond the int range.
        Intent intent = intent(AddWizardStep2Activity.class)
                .putExtra(AddWizardStep2Activity.EXTRA_BIRTHDAY, new Date(System.currentTimeMillis() - days * 86400000L))
                .putExtra(AddWizardStep1Activity.EXTRA_MODE, AddWizardStep1Activity.MODE_SINGLE);
        AddWizardStep2Activity wizard = start(AddWizardStep2Activity.class, intent);
        type(wizard, R.id.name, name);
        click(wizard, R.id.gender_girl);
        click(wizard, R.id.submit);
        // The wizard finishes itself on submit and the summary screen is started. idleSync then
        // lets the child's sync end before the child is read back by name.
        waitFor(wizard::isFinishing);
        nextStarted(wizard, SummaryActivity.class);
        idleSync();
        return realm().where(Child.class).equalTo("name", name).findFirst();
    }

    /** Waits until no sync runs, so that the next one the app starts is not skipped. */
    private static void idleSync() throws Exception {
        // syncRunning is a field of the DataSynchronizer singleton, read by reflection;
        // setAccessible lets the test read it whatever its access.
        Field running = DataSynchronizer.class.getDeclaredField("syncRunning");
        running.setAccessible(true);
        waitFor(() -> !running.getBoolean(DataSynchronizer.getInstance()));
    }

    /** The editor that the details screen's edit button opens. */
    private static EditMilestoneActivity reopen(MilestoneDetailsActivity details) throws Exception {
        // Milestones and adventure groups both open their editor from the details screen's
        // edit_button.
        click(details, R.id.edit_button);
        return follow(nextStarted(details, EditMilestoneActivity.class));
    }

    /** The milestone editor of a kind for a child, opened from the add-entry menu. */
    private static EditMilestoneActivity editor(int kind, Child child) throws Exception {
        // Entry type 0 with the child's id opens the milestone menu for that child. The kind must
        // be one the child does not have yet, or the menu opens the existing milestone's details
        // instead.
        AddEntryMenuActivity menu = start(AddEntryMenuActivity.class, intent(AddEntryMenuActivity.class)
                .putExtra("entry type", 0).putIntegerArrayListExtra("Children", ids(child)));
        pickKind(menu, kind);
        return follow(nextStarted(menu, EditMilestoneActivity.class));
    }

    private static ArrayList<Integer> ids(Child... children) {
        // The "Children" extras carry local Realm ids, not server cids.
        ArrayList<Integer> ids = new ArrayList<>();
        for (Child child : children) ids.add(child.getId());
        return ids;
    }

    /** A sync changes the child (its birth time moves a second). */
    private static void touch(Child child) {
        realm().beginTransaction();
        child.setBirth(child.getBirth() + 1);
        realm().commitTransaction();
        waitFor(() -> true);
    }

    private static boolean selected(Activity activity, int position) {
        // isSelected reflects the selected state the editor gives the button of a chosen child.
        return childButton(activity, position).isSelected();
    }

    private static View childButton(Activity activity, int position) {
        // Each item of the child selector holds a view with id button, and position is the item's
        // order in the selector.
        return ((ViewGroup) activity.findViewById(R.id.childSelector)).getChildAt(position).findViewById(R.id.button);
    }

    /** Clicks the timeline row that shows the text; returns the details screen it starts. */
    private static Intent openRow(TimelineActivity timeline, String text, Class<? extends Activity> details) {
        ListView list = (ListView) timeline.findViewById(R.id.listView);
        // The list may get its adapter after the activity starts, so the search waits for one.
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, with no recycled view, and searched for a
            // TextView showing exactly the text.
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                // performItemClick gets the built row and the adapter's item id, as a real tap
                // passes them.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return nextStarted(timeline, details);
            }
        }
        // Failing with the searched text tells which row was missing.
        throw new AssertionError("no row " + text);
    }

    private static void tapChild(Activity activity, int position) {
        childButton(activity, position).performClick();
        waitFor(() -> true);
    }

    private static void press(AlertDialog dialog, int button) {
        // getButton finds the dialog's button by its constant, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    /** The message of the alert shown last. */
    private static String alert() {
        return message((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the platform's text view for an AlertDialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void pickKind(AddEntryMenuActivity menu, int kind) {
        // Items of the menu's list are compared with the kind by equals, so an item matches only
        // if it is an Integer equal to it. The row position is passed as the id.
        ListView list = (ListView) menu.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(kind)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        // The test fails when the menu does not offer the kind.
        fail("no kind " + kind);
    }

    /** Picks a day (days from today) in the date dialog the field opens; returns it as the app stores it. */
    private static Calendar pickDate(Activity activity, int field, int days) {
        click(activity, field);
        // The Calendar keeps the current time of day, and only its date is put into the dialog;
        // callers compare it with a tolerance.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return day;
    }

    /** Picks a new picture in the gallery and lets the crop screen crop it. */
    private static void addGalleryPhoto(EditMilestoneActivity edit) throws Exception {
        // The add-photo button opens a popup menu, and its gallery item is triggered directly.
        click(edit, R.id.addPhotoButton);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.gallery, 0);
        // With permissions denied, picker first answers the permission request and then returns
        // the gallery chooser.
        Intent pick = picker(edit);
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        ContentValues values = new ContentValues();
        // A new display name on each call, from the static counter, keeps the media store rows
        // apart.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + ++pictures + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is created through the resolver and the image bytes are written into it, so the
        // URI handed to the editor can be opened.
        Uri uri = edit.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = edit.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg());
        }
        // The result carries the image URI as its data, as a gallery app returns it. crop then
        // handles the crop screen the editor starts.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        crop(edit);
    }

    /** Takes a new picture with the camera app and lets the crop screen crop it. */
    private static void addCameraPhoto(EditMilestoneActivity edit) throws Exception {
        // A default ResolveInfo registered for ACTION_IMAGE_CAPTURE gives the package manager a
        // camera app to resolve the capture intent to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.isDefault = true;
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(edit, R.id.addPhotoButton);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.camera, 0);
        Intent capture = picker(edit);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The editor picks where the photo goes and sends it as EXTRA_OUTPUT, and the test writes
        // the JPEG there.
        Uri file = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = edit.getContentResolver().openOutputStream(file)) {
            out.write(jpeg());
        }
        // The capture result has no data intent, since the photo is already in the output file.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        crop(edit);
    }

    /** The picker the editor starts, once the user grants the permissions it asks for first. */
    private static Intent picker(Activity activity) {
        // The first intent started for a result is either the picker itself or the platform's
        // permission request.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) return started;
        // The permissions the activity asked for are granted on the application and echoed back
        // under the platform's extra names, with one result per permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length])); // all granted
        // After the grant the activity starts the real picker, and that intent is returned.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Taps the delete button of the photo at the position in the editor's thumbnails. */
    private static void removePhoto(Activity activity, int position) {
        // Each thumbnail is a group whose second child is its delete button.
        ViewGroup thumbnail = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.photos)).getChildAt(position);
        thumbnail.getChildAt(1).performClick();
        waitFor(() -> true);
    }

    private static void crop(Activity activity) throws Exception {
        // The editor starts the crop screen for a result, and follow runs the CropImage activity
        // from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImage crop = follow(intent);
        // The crop screen's own result code and intent are delivered back to the editor, as the
        // platform does when that screen finishes.
        shadowOf(activity).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(() -> true);
    }

    private static byte[] jpeg() {
        // 300 by 200 pixels, not square, so a square result shows that the crop ran; the fill only
        // keeps the image from being blank.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compressed to JPEG at quality 90 into memory, and the bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /** Clicks the view that shows the text, inside the view with the given id. */
    private static void clickText(Activity activity, int root, int text) {
        // The text is looked up from its resource id and searched for under root; assertNotNull
        // names the text when nothing matches.
        View view = find(activity.findViewById(root), activity.getString(text));
        assertNotNull("no view with " + activity.getString(text), view);
        view.performClick();
        waitFor(() -> true);
    }

    private static View find(View view, String text) {
        // A depth-first search: a TextView whose whole text equals the text matches. Otherwise
        // each child of a group is searched in order, the first match wins, and null is returned
        // when none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
