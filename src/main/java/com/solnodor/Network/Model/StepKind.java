/*
 * Holds one step category's title in one language as a Realm object; kid is the value a Step's
 * kind field refers to, and lang tells apart the rows for each language.
 */
package com.solnodor.Network.Model;

import io.realm.RealmObject;

/**
 * A category of steps in one language.
 */
public class StepKind extends RealmObject {

    private int kid;
    private String title;
    private String lang;

    public int getKid() {
        return kid;
    }

    public void setKid(int kid) {
        this.kid = kid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
