package com.solnodor.Network.Model;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.Date;

/**
 * A development tip for the days after birth, in one language. kind is a StepKind kid. The
 * teaser may hold the placeholder !#name#! for the child's name.
 */
public class Step extends RealmObject {

    private int sid;
    private String title;
    private String teaser;
    private String text;
    private int time;
    private String gender;
    private double deleted;
    private int days;
    private int period;
    private String lang;
    private int kind;
    private boolean removed;

    /**
     * Set by ChildRepository.getStepsForChild: the day the step is due for that child, and the
     * teaser with the child's name filled in.
     */
    @Ignore
    public Date sortingDate;
    @Ignore
    public String renderedTeaser;

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public double getDeleted() {
        return deleted;
    }

    public void setDeleted(double deleted) {
        this.deleted = deleted;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
