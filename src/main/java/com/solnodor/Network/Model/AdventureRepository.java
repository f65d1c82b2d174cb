/*
 * Query helper over a Realm instance opened once in the constructor. It looks up adventures by
 * server id or ts, selects the adventures that are new, modified or deleted from their field
 * values, finds groups, and computes the next local ids.
 */
package com.solnodor.Network.Model;

import android.content.Context;

import io.realm.Realm;

import java.util.List;

public class AdventureRepository {

    private Realm realm;

    public AdventureRepository(Context context) {
        this.realm = Realm.getInstance(context);
    }

    public Adventure findAdventure(int aid) {
        // findFirst returns null when no adventure has this aid.
        return realm.where(Adventure.class).equalTo("aid", aid).findFirst();
    }

    public List<Adventure> findAdventures(String ts) {
        return realm.where(Adventure.class).equalTo("ts", ts).findAll();
    }

    public List<Adventure> findNewAdventures() {
        // aid stays at the int default 0 until one is assigned, so this selects the rows that have
        // none yet.
        return realm.where(Adventure.class).equalTo("aid", 0).findAll();
    }

    public List<Adventure> findModifiedAdventures() {
        return realm.where(Adventure.class).greaterThan("modified", 0).findAll();
    }

    public List<Adventure> findDeletedAdventures() {
        return realm.where(Adventure.class).greaterThan("deleted", 0.0).findAll();
    }

    public AdventureGroup findGroup(String ts) {
        return realm.where(AdventureGroup.class).equalTo("ts", ts).findFirst();
    }

    public AdventureGroup findGroup(Adventure adventure) {
        // Link query through each group's adventures list; it returns the first group holding any
        // adventure with this aid.
        return realm.where(AdventureGroup.class).equalTo("adventures.aid", adventure.getAid()).findFirst();
    }

    public int getNextPrimaryID() {
        // Largest stored id plus one; for ids 1, 2 and 5 it returns 6.
        return realm.where(Adventure.class).findAll().max("id").intValue() + 1;
    }

    public int getNextGroupPrimaryID() {
        return realm.where(AdventureGroup.class).findAll().max("id").intValue() + 1;
    }

}
