/*
 * Runs single-condition Realm queries over Milestone objects on an instance opened from the given
 * context. It can look a milestone up by id or mid, select rows whose mid is still 0 or whose
 * modified or deleted value is positive, and compute the next free id.
 */
package com.solnodor.Network.Model;

import android.content.Context;

import io.realm.Realm;

import java.util.List;

public class MilestoneRepository {

    private Realm realm;

    public MilestoneRepository(Context ctx) {
        realm = Realm.getInstance(ctx);
    }

    public Milestone findMilestone(int id) {
        return realm.where(Milestone.class).equalTo("id", id).findFirst();
    }

    public Milestone findMilestoneMid(int mid) {
        return realm.where(Milestone.class).equalTo("mid", mid).findFirst();
    }

    public List<Milestone> findNewMilestones() {
        return realm.where(Milestone.class).equalTo("mid", 0).findAll();
    }

    public List<Milestone> findModifiedMilestones() {
        return realm.where(Milestone.class).greaterThan("modified", 0).findAll();
    }

    public List<Milestone> findDeletedMilestones() {
        return realm.where(Milestone.class).greaterThan("deleted", 0.0).findAll();
    }

    public int getNextPrimaryID() {
        // A highest stored id of 17 gives 18.
        return realm.where(Milestone.class).findAll().max("id").intValue() + 1;
    }

}
