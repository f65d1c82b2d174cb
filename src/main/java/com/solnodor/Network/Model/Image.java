package com.solnodor.Network.Model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A picture of a child, milestone or adventure. iid 0 marks an image not yet uploaded, and an
 * empty localFilePath one not yet downloaded. deleted holds seconds, while lastSync and modified
 * hold milliseconds.
 */
public class Image extends RealmObject {

    @PrimaryKey
    private int id;

    //    "iid":"339",
    private int iid;
    //    "uri": path under the API endpoint
    private String uri;
    //    "deleted":"0",
    private double deleted;

    private String localFilePath;
    private String thumbnailPath;

    private long lastSync;
    private long modified;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIid() {
        return iid;
    }

    public void setIid(int iid) {
        this.iid = iid;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public double getDeleted() {
        return deleted;
    }

    public void setDeleted(double deleted) {
        this.deleted = deleted;
    }

    public void setDeleted(Date date) {
        this.setDeleted(date.getTime() / 1000);
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }
}
