/*
 * Tests the repository queries against a Realm store that is emptied before each test. They cover
 * next-id counting, note filtering by kind, child and deletion, the newest note of a kind,
 * duplicate-child lookup, and adventure-group lookup. Each helper opens and commits its own
 * transaction, so every object a test builds is committed before any query runs.
 */
package com.solnodor.Network.Model;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The app's repositories over the local store. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private Context context;
    private Realm realm;

    @Before
    public void emptyStore() {
        context = RuntimeEnvironment.getApplication();
        // The same Realm instance is used by the helpers and handed to ChildRepository, so every
        // test reads what it wrote through this field.
        realm = Realm.getInstance(context);
        // All four classes are cleared in one transaction, so each test starts from an empty
        // store; the id counting asserted in the first test depends on that.
        realm.beginTransaction();
        realm.allObjects(Note.class).clear();
        realm.allObjects(Child.class).clear();
        realm.allObjects(Adventure.class).clear();
        realm.allObjects(AdventureGroup.class).clear();
        realm.commitTransaction();
    }

    private Child child(int cid, String name) {
        ChildRepository children = new ChildRepository(realm);
        realm.beginTransaction();
        Child child = realm.createObject(Child.class);
        // The id comes from the repository, so children get the successive ids that
        // childIdsCountOnFromAnEmptyStore checks: 1 for the first child, 2 for the second.
        child.setId(children.getNextPrimaryID());
        child.setCid(cid);
        child.setName(name);
        child.setKind("m");
        child.setBirth(1000.0);
        realm.commitTransaction();
        return child;
    }

    private Note note(Child child, int kind, double ts, double deleted) {
        realm.beginTransaction();
        Note note = realm.createObject(Note.class);
        // NoteRepository is built from the context rather than the Realm instance, unlike
        // ChildRepository.
        note.setId(new NoteRepository(context).getNextPrimaryID());
        note.setChildID(child.getId());
        note.setKind(kind);
        note.setTs(ts);
        note.setDeleted(deleted);
        realm.commitTransaction();
        return note;
    }

    @Test
    public void childIdsCountOnFromAnEmptyStore() {
        assertEquals(1, new ChildRepository(realm).getNextPrimaryID());
        child(0, "Ada");
        child(5, "Ben");
        // Two children now hold ids 1 and 2, so the next id is 3; their cid values of 0 and 5 do
        // not change it.
        assertEquals(3, new ChildRepository(realm).getNextPrimaryID());
    }

    @Test
    public void notesOfChosenKindsLeaveOutOtherKindsChildrenAndDeletedOnes() {
        Child ada = child(0, "Ada");
        Child ben = child(0, "Ben");
        // Of Ada's four notes, only the kind-1 note at ts 10 and the kind-3 note at ts 20 should
        // match kinds 1 and 3. The kind-2 note is excluded by kind and the ts-40 note by its
        // non-zero deleted value; Ben's note belongs to another child.
        Note meal = note(ada, 1, 10, 0);
        Note sleep = note(ada, 3, 20, 0);
        note(ada, 2, 30, 0);
        note(ada, 1, 40, 99);
        note(ben, 1, 50, 0);

        List<Note> notes = new ChildRepository(realm).getNotes(ada, Arrays.asList(1, 3));

        assertEquals(2, notes.size());
        // The order of the result is not pinned down, so the two ids are compared as a sum.
        assertEquals(meal.getId() + sleep.getId(), notes.get(0).getId() + notes.get(1).getId());
        // With true, the count of 4 covers all of Ada's notes, the deleted one included, but none
        // of Ben's.
        assertEquals(4, new ChildRepository(realm).getNotes(ada.getId(), true).size());
    }

    @Test
    public void lastNoteIsTheNewestOfItsKind() {
        Child ada = child(0, "Ada");
        // With no note of kind 4 yet, the lookup gives null rather than throwing.
        assertNull(new ChildRepository(realm).getLastNote(ada.getId(), 4));
        note(ada, 4, 10, 0);
        // The newest is decided by ts, not by creation order: the ts-20 note is created after this
        // ts-30 note and must still lose.
        Note newest = note(ada, 4, 30, 0);
        note(ada, 4, 20, 0);
        assertEquals(newest.getId(), new ChildRepository(realm).getLastNote(ada.getId(), 4).getId());
    }

    @Test
    public void duplicateIsAnotherChildWithSameNameBirthAndKind() {
        Child local = child(0, "Ada");
        child(0, "Ben");
        // An unmanaged child with cid 7 and no local id stands for a server copy; only name, birth
        // and kind are set to match Ada.
        Child fromServer = new Child();
        fromServer.setName("Ada");
        fromServer.setBirth(1000.0);
        fromServer.setKind("m");
        fromServer.setCid(7);

        assertEquals(local.getId(), new ChildRepository(realm).findDuplicate(fromServer).getId());
        // Ada compared with herself gives null, so a child never counts as its own duplicate; Ben
        // differs by name.
        assertNull(new ChildRepository(realm).findDuplicate(local));
    }

    @Test
    public void adventureGroupIsFoundThroughAnyOfItsAdventuresOrItsTime() {
        realm.beginTransaction();
        AdventureGroup group = realm.createObject(AdventureGroup.class);
        group.setId(1);
        // The timestamp is stored as a string, and the last assertion looks the group up by
        // exactly this string.
        group.setTimestamp("1500000000");
        for (int aid : new int[]{11, 12}) {
            Adventure adventure = realm.createObject(Adventure.class);
            adventure.setAid(aid);
            group.getAdventures().add(adventure);
        }
        realm.commitTransaction();
        AdventureRepository adventures = new AdventureRepository(context);
        // Unmanaged adventures carrying only an aid are enough to find the group, so the lookup
        // goes by aid: 12 is in the group, 13 is not.
        Adventure second = new Adventure();
        second.setAid(12);
        Adventure other = new Adventure();
        other.setAid(13);

        assertEquals(1, adventures.findGroup(second).getId());
        assertNull(adventures.findGroup(other));
        assertEquals(1, adventures.findGroup("1500000000").getId());
    }
}
