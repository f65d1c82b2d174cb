/*
 * Reads Child records and their related Milestone, Note, ChildDataSyncState and Step objects
 * through one Realm instance, which is either opened from a context or supplied by the caller. The
 * milestone and note overloads funnel into int-id variants that add a deleted == 0.0 filter unless
 * locally deleted rows are wanted. getStepsForChild combines a child lookup with a date window to
 * pick the steps that fell due in the last fourteen days.
 */
package com.solnodor.Network.Model;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class ChildRepository {

    private Realm realm;

    public ChildRepository(Context ctx) {
        realm = Realm.getInstance(ctx);
    }

    public ChildRepository(Realm r) {
        realm = r;
    }

    public Child findChild(int id) {
        return realm.where(Child.class).equalTo("id", id).findFirst();
    }

    public Child findChildCid(int cid) {
        return realm.where(Child.class).equalTo("cid", cid).findFirst();
    }

    public List<Child> findLocalChildren() {
        return realm.where(Child.class).equalTo("cid", 0).findAll();
    }

    public List<Child> findDeletedChildren() {
        return realm.where(Child.class).greaterThan("deleted", 0.0).findAll();
    }

    /**
     * Looks for another child with the same name, birth and kind but a different cid, and returns
     * null when none exists.
     */
    public Child findDuplicate(Child c) {
        return realm.where(Child.class).equalTo("name", c.getName()).equalTo("birth", c.getBirth()).equalTo("kind", c.getKind()).notEqualTo("cid", c.getCid()).findFirst();
    }

    /**
     * Keys on the child's cid, not its id.
     */
    public ChildDataSyncState getSyncState(Child c, int syncKind) {
        return realm.where(ChildDataSyncState.class).equalTo("childId", c.getCid()).equalTo("syncKind", syncKind).findFirst();
    }

    public List<Milestone> getMilestones(Child child) {
        return getMilestones(child.getId(), false);
    }

    public List<Milestone> getMilestones(Child child, boolean ignoreLocalDeleted) {
        return getMilestones(child.getId(), ignoreLocalDeleted);
    }

    /**
     * Passing false keeps only rows whose deleted value is 0.0, and the results come sorted by ts
     * ascending.
     */
    public List<Milestone> getMilestones(int childID, boolean ignoreLocalDeleted) {
        RealmQuery<Milestone> query = realm.where(Milestone.class).equalTo("childID", childID);
        if (!ignoreLocalDeleted) {
            query.equalTo("deleted", 0.0);
        }
        return query.findAllSorted("ts", true);
    }

    public Milestone getMilestone(int childID, int kind) {
        return realm.where(Milestone.class).equalTo("childID", childID).equalTo("kind", kind).findFirst();
    }

    public Note getLastNote(int childID, int kind) {
        // Sorting by descending ts puts the newest note at index 0, and null comes back when
        // nothing matches.
        List<Note> notes = realm.where(Note.class).equalTo("childID", childID).equalTo("kind", kind).findAllSorted("ts", false);
        if (notes.size() > 0) {
            return notes.get(0);
        }
        return null;
    }

    public List<Note> getNotes(Child child) {
        return getNotes(child.getId(), false);
    }

    public List<Note> getNotes(Child child, List<Integer> kinds) {
        // For kinds [6, 2] this builds childID match AND (kind == 6 OR kind == 2) AND deleted ==
        // 0.0.
        RealmQuery<Note> query = realm.where(Note.class).equalTo("childID", child.getId());
        query.beginGroup();
        for (int i=0; i < kinds.size(); i++) {
            Integer curKind = kinds.get(i);
            if (i > 0) {
                query.or();
            }
            query.equalTo("kind", curKind.intValue());
        }
        query.endGroup();
        query.equalTo("deleted", 0.0);
        return query.findAll();
    }

    public List<Note> getNotes(int childID, boolean ignoreLocalDeleted) {
        RealmQuery<Note> query = realm.where(Note.class).equalTo("childID", childID);
        if (!ignoreLocalDeleted) {
            query.equalTo("deleted", 0.0);
        }
        return query.findAll();
    }

    public int getNextPrimaryID() {
        // A highest stored id of 41 yields 42.
        return realm.where(Child.class).findAll().max("id").intValue() + 1;
    }

    public List<Step> getStepsForChild(int cid, String lang) {

        Date now = new Date();
        // The product is 1,209,600,000 ms, which stays within int range, and it marks the start of
        // the window.
        Date fourteenDays = new Date(System.currentTimeMillis() - 14 * 86400 * 1000);

        // The child is looked up by its id field, and a missing or deleted child yields an empty
        // list.
        Child c = findChild(cid);
        if (c == null || c.getDeleted() != 0) {
            return new ArrayList<Step>();
        }

        // Load all steps
        List<Step> allSteps = realm.where(Step.class).equalTo("removed", false).equalTo("lang", lang).findAllSorted("days");
        List<Step> steps = new ArrayList<Step>();

        for (Step s : allSteps) {
            // Birth is in seconds, so it is scaled to milliseconds before the step's day offset is
            // added.
            DateTime dateTime = new DateTime((long) c.getBirth() * 1000L).plusDays(s.getDays());
            Date dueDate = dateTime.toDate();

            // For a child born 100 days ago, a step at 90 days (due 10 days ago) is kept, while
            // steps at 80 and 101 days fall outside the window.
            if (dueDate.compareTo(fourteenDays) > 0 && dueDate.compareTo(now) <= 0) {
                s.sortingDate = dueDate;
                s.renderedTeaser = s.getTeaser().replace("!#name#!", c.getName());
                steps.add(s);
            }
        }

        return steps;

    }

}
