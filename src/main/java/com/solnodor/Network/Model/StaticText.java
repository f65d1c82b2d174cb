package com.solnodor.Network.Model;

import io.realm.RealmObject;

/**
 * One of the static texts (terms, help, privacy, imprint) in one language.
 */
public class StaticText extends RealmObject {

    private int type;
    private String text;
    private String lang;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
