/*
 * Realm record of the signed-in parent, filled from a ParentUserResult after login. uid is kept as
 * a String, the same type the result delivers, and token takes the result's to value.
 */
package com.solnodor.Network.Model;

import io.realm.RealmObject;

/**
 * The signed-in parent. token is "" while nobody is signed in; passwordHash is the MD5 hex that
 * MBClient.md5 gives.
 */
public class ParentUser extends RealmObject {

    private String uid;
    /**
     * Set from ParentUserResult.getTo() when the login is saved.
     */
    private String token;
    private String name;
    private String email;
    private String passwordHash;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }
}
