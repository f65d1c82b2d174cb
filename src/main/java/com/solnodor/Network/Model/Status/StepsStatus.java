/*
 * Realm-persisted holder with the same layout as KindsStatus: three RealmInt lists that Realm
 * stores, each beside an @Ignore int[] of the matching short name that exists only in memory.
 * Getters and setters just pass references through, and nothing keeps a list and its array in
 * step.
 */
package com.solnodor.Network.Model.Status;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class StepsStatus extends RealmObject {

    /**
     * The RealmInt lists are what survives in the database; after a reload only these are
     * populated.
     */
    private RealmList<RealmInt> deRealm;
    private RealmList<RealmInt> enRealm;
    private RealmList<RealmInt> ptRealm;

    /**
     * Ignored arrays start out null on every object loaded from Realm until a caller sets them.
     */
    @Ignore
    private int[] de;
    @Ignore
    private int[] en;
    @Ignore
    private int[] pt;

    public RealmList<RealmInt> getDeRealm() {
        return deRealm;
    }

    public void setDeRealm(RealmList<RealmInt> deRealm) {
        this.deRealm = deRealm;
    }

    public RealmList<RealmInt> getEnRealm() {
        return enRealm;
    }

    public void setEnRealm(RealmList<RealmInt> enRealm) {
        this.enRealm = enRealm;
    }

    public RealmList<RealmInt> getPtRealm() {
        return ptRealm;
    }

    public void setPtRealm(RealmList<RealmInt> ptRealm) {
        this.ptRealm = ptRealm;
    }

    public int[] getDe() {
        return de;
    }

    public void setDe(int[] de) {
        this.de = de;
    }

    public int[] getEn() {
        return en;
    }

    public void setEn(int[] en) {
        this.en = en;
    }

    public int[] getPt() {
        return pt;
    }

    public void setPt(int[] pt) {
        this.pt = pt;
    }
}
