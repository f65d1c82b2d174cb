/*
 * Tests that run the app's DataSynchronizer against an in-process backend Store and check the data
 * flowing both ways. They cover local entries pushed with server ids written back, server-made
 * entries pulled in, and deletions on either side. They also cover a second login, a refused
 * token, the overview fetch, log contents and adoption of a duplicate child. setUp resets the app
 * and logs in, and helpers write entries the way screens do, inside a transaction the caller opens
 * and commits. serve calls the server directly as another device would, and sync blocks until the
 * synchronizer reports and TestSupport says all follow-up work is quiet.
 */
package com.solnodor.Network;

import android.content.Context;
import android.os.Looper;

import com.solnodor.Auth.LoginActivity;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.AdventureRepository;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.GetChildsResult;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.MilestoneRepository;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.NoteRepository;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.R;
import com.solnodor.TestSupport;
import com.solnodor.Timeline.TimelineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import backend.Store;
import io.realm.Realm;
import io.realm.RealmObject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DataSynchronizer and DataLoader against the backend in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Context context;
    private Realm realm;
    private Store server;
    private ParentUser user;

    @Before
    public void setUp() throws Exception {
        // Resetting first gives each test an empty local store and a fresh login, whose uid and
        // token fields() sends with every direct server call.
        TestSupport.resetApp();
        context = RuntimeEnvironment.getApplication();
        realm = Realm.getInstance(context);
        // The test reads and writes this same Store instance directly to check what the sync sent.
        server = BackendServer.store();
        user = TestSupport.logIn("Ada", "secret1");
    }

    /** Runs the app's sync and waits until it and everything it started (overview, downloads) is done. */
    private void sync() {
        // An AtomicReference carries the listener's result to the waiting predicate, which reads
        // it repeatedly.
        AtomicReference<String> outcome = new AtomicReference<>();
        DataSynchronizer.getInstance().doSync(new DataSynchronizer.DataSynchronizerListener() {
            public void onSyncSuccess() {
                outcome.set("success");
            }

            public void onSyncError() {
                outcome.set("error");
            }

            public void onSyncCanceled() {
                outcome.set("canceled");
            }
        });
        // Both conditions are needed: the listener may report before the work the sync started,
        // such as overview fetches and downloads, has finished.
        TestSupport.waitFor(() -> outcome.get() != null && TestSupport.quiet());
        // An error or cancel report fails the test here instead of letting later assertions run on
        // a partial sync.
        assertEquals("success", outcome.get());
    }

    /** Lets the clock pass into the next second, so "changed since" on the server tells later changes apart. */
    private static void nextSecond() {
        long now = DataSynchronizer.getUnixTimestamp();
        TestSupport.waitFor(() -> DataSynchronizer.getUnixTimestamp() > now);
    }

    private Map<String, String> fields(String... pairs) {
        Map<String, String> f = new HashMap<>();
        f.put("uid", user.getUid());
        f.put("to", user.getToken());
        // Pairs come as key then value; an odd count makes pairs[i + 1] run past the end. A key
        // repeating uid or to replaces the account's value.
        for (int i = 0; i < pairs.length; i += 2) f.put(pairs[i], pairs[i + 1]);
        return f;
    }

    /** A path of the server answered for this account, as another device of it would call it. */
    private int serve(String path, String idKey, String... pairs) {
        // The call sends no body, and a status other than OK fails with the whole answer as the
        // message.
        Map<String, Object> answer = server.call(path, fields(pairs), null);
        assertEquals(answer.toString(), "OK", answer.get("st"));
        // With a null idKey the call is only for its effect and 0 is returned; otherwise the
        // numeric field named by idKey, such as cid, is returned.
        return idKey == null ? 0 : ((Number) answer.get(idKey)).intValue();
    }

    // ---- entries as the app's screens write them (inside a transaction)

    private Child child(String name, double birth, byte[] picture) throws Exception {
        // The caller must have a transaction open. The child gets no cid here, so it is 0 until
        // the server assigns one during sync.
        Child child = realm.createObject(Child.class);
        child.setId(new ChildRepository(realm).getNextPrimaryID());
        child.setName(name);
        child.setKind("m");
        child.setBirth(birth);
        child.setPid(Integer.parseInt(user.getUid()));
        child.setModified(new Date());
        if (picture != null) {
            Image image = realm.createObject(Image.class);
            // The next image id is one more than the largest stored one.
            image.setId(realm.where(Image.class).findAll().max("id").intValue() + 1);
            File file = new File(context.getFilesDir(), name + ".jpg");
            // The bytes are written to a file before its path is recorded, so the sync can read
            // the picture from disk; the first test compares these bytes with the server's copy.
            Files.write(file.toPath(), picture);
            image.setLocalFilePath(file.getPath());
            child.getImages().add(image);
        }
        return child;
    }

    private Milestone milestone(Child child, String comment) {
        // Kind 3 and ts 1.5e9 are fixed; the cid is copied from the child, so it stays 0 for a
        // child not yet synced.
        Milestone milestone = realm.createObject(Milestone.class);
        milestone.setId(new MilestoneRepository(context).getNextPrimaryID());
        milestone.setKind(3);
        milestone.setChildID(child.getId());
        milestone.setCid(child.getCid());
        milestone.setTs(1.5e9);
        milestone.setContent(null, comment);
        milestone.setModified(new Date());
        return milestone;
    }

    private AdventureGroup adventure(String title, Child... children) {
        AdventureRepository repo = new AdventureRepository(context);
        AdventureGroup group = realm.createObject(AdventureGroup.class);
        group.setId(repo.getNextGroupPrimaryID());
        // The time is derived from the group id, one second per id, so groups created one after
        // another get different times.
        group.setTimestamp(new Date(1500000000000L + 1000L * repo.getNextGroupPrimaryID()));
        for (Child kid : children) {
            Adventure adventure = realm.createObject(Adventure.class);
            adventure.setId(repo.getNextPrimaryID());
            // Each adventure takes the group's time, and the group gains one adventure and one
            // child entry per child passed.
            adventure.setTimestamp(group.getTs());
            adventure.setChildID(kid.getId());
            adventure.setCid(kid.getCid());
            adventure.setModified(new Date());
            adventure.setContent(title, "we went");
            group.getAdventures().add(adventure);
            group.getChildren().add(kid);
        }
        return group;
    }

    private Note note(Child child, int kind, String comment) {
        Note note = realm.createObject(Note.class);
        // The comment is spliced into the JSON text unescaped, so it must not contain quotes or
        // backslashes.
        note.setCont("{\"amount\":3,\"comment\":\"" + comment + "\"}");
        note.setId(new NoteRepository(context).getNextPrimaryID());
        note.setChildID(child.getId());
        // The uid is the child's pid, which child() set from the logged-in user.
        note.setUid(child.getPid());
        note.setTs(1.5e9);
        note.setCid(child.getCid());
        note.setKind(kind);
        note.setModified(new Date());
        return note;
    }

    private <T extends RealmObject> int count(Class<T> type) {
        return realm.where(type).findAll().size();
    }

    private Store.Entry entry(int id) {
        // The server keeps milestones, adventures and notes in one map keyed by their server id,
        // with a type field telling them apart.
        return server.entries.get(id);
    }

    @Test
    public void localEntriesReachTheServerWithTheirIdsBack() throws Exception {
        // One transaction builds two children with pictures, three milestones, one group of two
        // adventures and four notes, so the first sync pushes all of them together.
        realm.beginTransaction();
        Child ben = child("Ben", 1.4e9, new byte[]{1, 2, 3});
        Child eva = child("Eva", 1.45e9, new byte[]{4, 5});
        Milestone[] milestones = {milestone(ben, "first steps"), milestone(ben, "first word"), milestone(eva, "teeth")};
        AdventureGroup zoo = adventure("Zoo", ben, eva);
        Note[] notes = {note(ben, 1, "meal"), note(ben, 2, "sleep"), note(ben, 1, "meal"), note(eva, 1, "meal")};
        realm.commitTransaction();

        sync();

        for (Child child : new Child[]{ben, eva}) {
            Store.Child onServer = server.children.get(child.getCid());
            assertEquals(child.getName(), onServer.name);
            assertEquals(Integer.parseInt(user.getUid()), onServer.pid);
            // Each child's picture must arrive as kind 4 owned by the child's server cid, with
            // bytes equal to the local file.
            Store.Picture picture = server.pictures.get(child.getImages().first().getIid());
            assertEquals(4, picture.kind);
            assertEquals(child.getCid(), picture.owner);
            assertArrayEquals(Files.readAllBytes(new File(child.getImages().first().getLocalFilePath()).toPath()), picture.data);
        }
        for (Milestone m : milestones) {
            // A milestone's server id, read from the local object after sync, must point at a
            // server entry of type "mi" for the right child.
            assertEquals("mi", entry(m.getMid()).type);
            assertEquals(m.getCid(), entry(m.getMid()).cid);
            assertTrue(entry(m.getMid()).cont.contains(m.getComments()));
        }
        for (Adventure a : zoo.getAdventures()) {
            assertEquals("ad", entry(a.getAid()).type);
            assertEquals(a.getCid(), entry(a.getAid()).cid);
            assertTrue(entry(a.getAid()).cont.contains("Zoo"));
        }
        // Notes are checked by child and comment only; their kinds 1 and 2 are not compared.
        for (Note n : notes) {
            assertEquals(n.getCid(), entry(n.getNid()).cid);
            assertTrue(entry(n.getNid()).cont.contains(n.getComments()));
        }

        // The next syncs confirm the new children and pull back what was pushed, the pictures' server
        // uris included, so edit after them.
        nextSecond();
        sync();
        nextSecond();
        sync();
        nextSecond();
        realm.beginTransaction();
        // Edits, deletions marked by date, and a removed group all go into one transaction, so the
        // following sync handles every case at once.
        ben.setName("Benjamin");
        ben.setModified(new Date());
        milestones[0].setContent(null, "ran off");
        milestones[0].setModified(new Date());
        milestones[1].setDeleted(new Date());
        milestones[1].setModified(new Date());
        notes[0].setCont("{\"amount\":5,\"comment\":\"more\"}");
        notes[0].setModified(new Date());
        // These two notes get a deleted date without a new modified date, yet the assertions below
        // still expect them deleted on the server.
        notes[1].setDeleted(new Date());
        notes[2].setDeleted(new Date());
        for (Adventure a : zoo.getAdventures()) {
            a.setDeleted(new Date());
            a.setModified(new Date());
        }
        // Server ids are read now, while the objects still exist; after the sync removes them
        // locally, their getters can no longer be used.
        int[] gone = {milestones[1].getMid(), milestones[2].getMid(), notes[1].getNid(), notes[2].getNid(),
                notes[3].getNid(), zoo.getAdventures().get(0).getAid(), zoo.getAdventures().get(1).getAid()};
        int[] gonePictures = {ben.getImages().first().getIid(), eva.getImages().first().getIid()};
        // Eva's cid is kept aside for the same reason, since her local row is gone after the next
        // sync.
        int evaCid = eva.getCid();
        // Only the group is removed from the store; its adventures stay, marked deleted, so the
        // sync can report them.
        zoo.removeFromRealm();
        ben.getImages().first().setDeleted(new Date());
        // Eva's profile deleted as DeleteProfileSuccessActivity does.
        eva.getImages().first().setDeleted(new Date());
        milestones[2].setDeleted(new Date());
        notes[3].setDeleted(new Date());
        eva.setDeleted(new Date());
        realm.commitTransaction();

        sync();

        assertEquals("Benjamin", server.children.get(ben.getCid()).name);
        assertTrue(entry(milestones[0].getMid()).cont.contains("ran off"));
        assertTrue(entry(notes[0].getNid()).cont.contains("\"amount\":5"));
        // The server flags a deletion with a non-zero deleted value rather than dropping the
        // record.
        assertNotEquals(0, server.children.get(evaCid).deleted);
        for (int id : gone) assertNotEquals(0, entry(id).deleted);
        for (int id : gonePictures) assertNotEquals(0, server.pictures.get(id).deleted);
        // Everything marked deleted is gone locally after the sync: only Ben, the edited milestone
        // and the edited note remain, and both pictures are removed.
        assertEquals(1, count(Child.class));
        assertEquals(1, count(Milestone.class));
        assertEquals(1, count(Note.class));
        assertEquals(0, count(Adventure.class));
        assertEquals(0, count(Image.class));
    }

    @Test
    public void entriesMadeOnTheServerReachTheLocalStore() throws Exception {
        // Mia is made on the server with weight and height and Leo without them; their cids come
        // back as numbers and are kept as strings for later calls.
        String cid = String.valueOf(serve("/addchild", "cid", "name", "Mia", "kind", "w", "birth", "1400000000", "weight", "3200", "height", "50"));
        String leo = String.valueOf(serve("/addchild", "cid", "name", "Leo", "kind", "m", "birth", "1410000000"));
        // The picture goes through the raw call, since it carries a body and its iid is read from
        // the answer below.
        Map<String, Object> picture = server.call("/writeImage", fields("kind", "4", "xid", cid), new byte[]{7, 7});
        int mid = serve("/v2/addmilestone", "mid", "cid", cid, "ts", "1500000000", "kind", "3", "text", "first steps");
        int aid = serve("/v2/addadventure", "aid", "cid", cid, "ts", "1500000100", "title", "Zoo", "text", "we went");
        int nid = serve("/v2/addnote", "nid", "cid", cid, "kind", "1", "ts", "1500000200", "cont", "{\"amount\":3}", "text", "meal");

        sync();

        // Local children are looked up by server cid, since the local id is assigned on this
        // device.
        Child mia = realm.where(Child.class).equalTo("cid", Integer.parseInt(cid)).findFirst();
        assertEquals("Mia", mia.getName());
        assertEquals(3200, mia.getWeight());
        assertEquals(((Number) picture.get("iid")).intValue(), mia.getImages().first().getIid());
        // A pulled picture gets its server path, /img/ followed by its iid and .jpg.
        assertEquals("/img/" + picture.get("iid") + ".jpg", mia.getImages().first().getUri());
        Milestone milestone = new MilestoneRepository(context).findMilestoneMid(mid);
        assertEquals(mia.getId(), milestone.getChildID());
        assertEquals("first steps", milestone.getComments());
        Adventure adventure = new AdventureRepository(context).findAdventure(aid);
        assertEquals("Zoo", adventure.getTitle());
        // The pulled adventure is put into a local group, and that group's child is the local Mia.
        AdventureGroup group = new AdventureRepository(context).findGroup(adventure);
        assertEquals(mia.getId(), group.getChildren().first().getId());
        Note note = new NoteRepository(context).findNote(nid);
        assertEquals(mia.getId(), note.getChildID());
        assertEquals(3, note.getContentAsInt("amount", 0));
        assertEquals("meal", note.getComments());
        // Both server children are present locally after the first sync.
        assertEquals(2, count(Child.class));

        // The note is edited and the milestone, adventure and Leo deleted on the server after the
        // first sync, so the second sync must pull changes and deletions.
        serve("/v2/editnote", null, "nid", String.valueOf(nid), "cid", cid, "kind", "1", "ts", "1500000200", "cont", "{\"amount\":4}", "text", "more");
        serve("/deletemilestone", null, "mid", String.valueOf(mid));
        serve("/deleteadventure", null, "aid", String.valueOf(aid));
        serve("/deletechild", null, "cid", leo);

        sync();

        // The same note object read earlier shows the new amount, since a managed Realm object
        // reflects later writes.
        assertEquals(4, note.getContentAsInt("amount", 0));
        assertEquals(0, count(Milestone.class));
        assertEquals(0, count(Adventure.class));
        // With its only adventure deleted, the group is removed locally as well.
        assertEquals(0, count(AdventureGroup.class));
        // Leo is gone and the remaining child is Mia.
        assertEquals(1, count(Child.class));
        assertEquals(mia.getId(), realm.where(Child.class).findFirst().getId());
    }

    @Test
    public void aSecondDeviceOfTheAccountSeesTheSameDiary() throws Exception {
        realm.beginTransaction();
        Child ben = child("Ben", 1.4e9, new byte[]{1, 2, 3});
        // Two rounds give two milestones, two single-child groups and two notes, so that the count
        // of two groups below is meaningful.
        for (int i = 0; i < 2; i++) {
            milestone(ben, "step " + i);
            adventure("Trip " + i, ben);
            note(ben, 1, "meal " + i);
        }
        realm.commitTransaction();
        sync();
        String email = user.getEmail();
        // The diary text is taken after the first device's sync, when every entry has its server
        // id.
        String diary = diary();

        // Resetting the app wipes the local store, so the login below behaves like a fresh device
        // of the same account.
        TestSupport.resetApp();
        LoginActivity login = TestSupport.start(LoginActivity.class);
        TestSupport.type(login, R.id.email, email);
        TestSupport.type(login, R.id.password, "secret1");
        TestSupport.click(login, R.id.submit);
        // The wait ends only when the login has started the next screen and all sync work has
        // settled.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null && TestSupport.quiet());

        TestSupport.nextStarted(login, TimelineActivity.class);
        // Comparing by server ids makes the check independent of the local ids the second device
        // assigns.
        assertEquals(diary, diary());
        Image picture = realm.where(Child.class).findFirst().getImages().first();
        // The pulled picture's path is its server path built from the iid.
        assertEquals("/img/" + picture.getIid() + ".jpg", picture.getUri());
        assertEquals(2, count(AdventureGroup.class));
    }

    /** What the local store holds of the diary, by server ids. */
    private String diary() {
        // Each kind is sorted by its server id, so the text depends on content and not on
        // insertion order; every child is expected to have at least one picture.
        StringBuilder text = new StringBuilder();
        for (Child c : realm.where(Child.class).findAllSorted("cid"))
            text.append(c.getCid()).append(c.getName()).append(c.getBirth()).append(c.getImages().first().getIid()).append('\n');
        for (Milestone m : realm.where(Milestone.class).findAllSorted("mid"))
            text.append(m.getMid()).append(m.getCid()).append(m.getKind()).append(m.getComments()).append('\n');
        for (Adventure a : realm.where(Adventure.class).findAllSorted("aid"))
            text.append(a.getAid()).append(a.getCid()).append(a.getTs()).append(a.getTitle()).append('\n');
        for (Note n : realm.where(Note.class).findAllSorted("nid"))
            text.append(n.getNid()).append(n.getCid()).append(n.getKind()).append(n.getCont()).append('\n');
        return text.toString();
    }

    @Test
    public void aWrongTokenIsRefusedAndTheLocalDataKept() throws Exception {
        realm.beginTransaction();
        Child ben = child("Ben", 1.4e9, null);
        Note kept = note(ben, 1, "meal");
        realm.commitTransaction();
        // The first sync uses the valid token, so kept gets a server id.
        sync();

        realm.beginTransaction();
        // The token is changed inside a transaction, so the new value is stored before the second
        // sync runs.
        user.setToken("wrong");
        kept.setDeleted(new Date());
        Note added = note(ben, 2, "sleep");
        realm.commitTransaction();
        sync();

        // A direct call with the stored token shows the server refusing it with ERR and the
        // message "invalid token".
        GetChildsResult answer = new MBClient(user).getChilds("0");
        assertEquals("ERR", answer.getStatus());
        assertEquals("invalid token", answer.getErr());
        // Both notes stay local: the deleted one is not removed without the server's confirmation,
        // and the added one never got a server id.
        assertEquals(2, count(Note.class));
        assertEquals(0, added.getNid());
        // The server's copy of kept is not flagged deleted.
        assertEquals(0, entry(kept.getNid()).deleted);
    }

    /** Entries fetched one by one for the overview leave the server's other changes to the next sync. */
    @Test
    public void changesMadeBeforeTheOverviewReachTheNextSync() throws Exception {
        String cid = String.valueOf(serve("/addchild", "cid", "name", "Mia", "kind", "w", "birth", "1400000000"));
        String mid = String.valueOf(serve("/v2/addmilestone", "mid", "cid", cid, "ts", "1500000000", "kind", "3", "text", "steps"));
        String aid = String.valueOf(serve("/v2/addadventure", "aid", "cid", cid, "ts", "1500000100", "title", "Zoo", "text", "we went"));
        String nid = String.valueOf(serve("/v2/addnote", "nid", "cid", cid, "kind", "1", "ts", "1500000200", "cont", "{}", "text", "meal"));
        // The first sync brings Mia's three entries into the local store.
        sync();
        nextSecond();
        // Three deletions and three additions happen between two second boundaries, so they are
        // all later than the first sync and older than the overview.
        serve("/deletemilestone", null, "mid", mid);
        serve("/deleteadventure", null, "aid", aid);
        serve("/deletenote", null, "nid", nid);
        serve("/v2/addmilestone", "mid", "cid", cid, "ts", "1500000300", "kind", "4", "text", "word");
        serve("/v2/addadventure", "aid", "cid", cid, "ts", "1500000400", "title", "Park", "text", "we went");
        serve("/v2/addnote", "nid", "cid", cid, "kind", "1", "ts", "1500000500", "cont", "{}", "text", "meal");
        nextSecond();

        DataSynchronizer.getInstance().getOverview();
        // The overview only adds the three new entries, giving 3 old plus 3 new, which is 6; the
        // deletions stay until the sync that follows.
        TestSupport.waitFor(() -> count(Milestone.class) + count(Adventure.class) + count(Note.class) == 6 && TestSupport.quiet());
        sync();

        // After that sync only the three new entries remain, one of each kind.
        assertEquals(1, count(Milestone.class));
        assertEquals(1, count(Adventure.class));
        assertEquals(1, count(Note.class));
    }

    @Test
    public void theLogHoldsNeitherPasswordNorToken() {
        // A full sync is run first so that its requests have been logged.
        sync();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(user.getPasswordHash()) || item.msg.contains(user.getToken()));
    }

    /** A local child that the server already has is adopted; every local entry of it is removed first. */
    @Test
    public void aDuplicateChildLosesAllItsLocalEntries() throws Exception {
        // The server child has the same name, kind and birth as the local Mia created below
        // (1400000000 equals 1.4e9), which makes them duplicates.
        String cid = String.valueOf(serve("/addchild", "cid", "name", "Mia", "kind", "m", "birth", "1400000000"));
        // The server note has no cont, only the text.
        int nid = serve("/v2/addnote", "nid", "cid", cid, "kind", "1", "ts", "1500000000", "text", "from the server");
        realm.beginTransaction();
        Child mia = child("Mia", 1.4e9, null);
        for (int i = 0; i < 3; i++) {
            milestone(mia, "step " + i);
            note(mia, 1, "meal " + i);
            adventure("Trip " + i, mia);
        }
        realm.commitTransaction();

        sync();

        // The local Mia takes the server's cid instead of being pushed as a second child.
        assertEquals(Integer.parseInt(cid), mia.getCid());
        assertEquals(1, count(Child.class));
        // The only note left is the server's, pulled back after the local ones were dropped.
        assertEquals(nid, realm.where(Note.class).findFirst().getNid());
        assertEquals(1, count(Note.class));
        assertEquals(0, count(Milestone.class));
        assertEquals(0, count(Adventure.class));
        assertEquals(0, count(AdventureGroup.class));
        // Exactly one entry on the server belongs to Mia, so none of the local milestones, notes
        // or adventures was pushed before adoption.
        assertEquals(1, server.entries.values().stream().filter(e -> e.cid == mia.getCid()).count());
    }
}
