/*
 * Realm-persisted child profile with server ids, name, gender kind ("w" or "m"), birth in seconds,
 * weight, height and a list of images. birth and deleted are stored in seconds, while lastSync and
 * modified are stored in milliseconds. The profile-picture getters pick an image from that list.
 */
package com.solnodor.Network.Model;

import android.util.Log;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.Date;
import java.util.List;

public class Child extends RealmObject {
    public static class Gender {
        public static final String FEMALE = "w";
        public static final String MALE = "m";
    }

    @Ignore
    public static final int MAX_CHILDREN_COUNT = 3;

    private int id;

    //    "cid":@"2822",
    private int cid;
    private int pid;
    //    "name",
    private String name;
    //    "kind","m"
    private String kind;
    //    "birth":"1389382157",
    private double birth;
    //    "weight":"35",
    private int weight;
    //    "height":"110",
    private int height;
    //    "deleted":"0",
    private double deleted;

    private long lastSync;
    private long modified;

    private RealmList<Image> images;

    @Ignore
    private List<Image> img;

    // Model getters & setters

    public RealmList<Image> getImages() {
        return images;
    }

    public void setImages(RealmList<Image> images) {
        this.images = images;
    }

    public List<Image> getImg() {
        return img;
    }

    public void setImg(List<Image> img) {
        this.img = img;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public double getBirth() {
        return birth;
    }

    public void setBirth(double birth) {
        this.birth = birth;
    }

    public void setBirth(Date date) {
        // Stored as whole seconds since the epoch.
        this.setBirth(date.getTime() / 1000);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public Date getBirthDate() {
        // Seconds are converted back to milliseconds: birth 1389382157 becomes 1389382157000 ms.
        return new Date((long)getBirth() * 1000);
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }
    public void setLastSync(Date date) {
        this.setLastSync(date.getTime());
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }
    public void setModified(Date modified) {
        this.setModified(modified.getTime());
    }

    /**
     * Thumbnail path of the profile picture: the last image's one if set,
     * else the first not deleted image's one.
     * @return thumbnail path or null if none is found
     */
    public String getProfileThumbPath()
    {
        try {
            // The last image wins when it has a thumbnail, even if its deleted value is set.
            if (getImages().last().getThumbnailPath() != null) {
                return getImages().last().getThumbnailPath();
            }

            Image image = getImages().where().equalTo("deleted", 0.0d).findFirst();
            // An empty thumbnail path counts as none. A null path throws here and is caught, which
            // also yields null.
            return image != null && !image.getThumbnailPath().equals("") ? image.getThumbnailPath() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getProfilePicUri(){

        // No try block here, so a null images list throws to the caller instead of yielding null.
        Image image = getImages().where().equalTo("deleted", 0.0d).findFirst();
        return image != null ? image.getUri() : null;
    }

    /**
     * Local file path of the profile picture: the last image's one if set,
     * else the first not deleted image's one.
     * @return local file path or null if none is found
     */
    public String getProfilePicPath()
    {
        try {
            // Same choice as for the thumbnail: the last image's local path first, then the first
            // image not marked deleted.
            if (getImages().last().getLocalFilePath() != null) {
                return getImages().last().getLocalFilePath();
            }

            Image image = getImages().where().equalTo("deleted", 0.0d).findFirst();
            return image != null && !image.getLocalFilePath().equals("") ? image.getLocalFilePath() : null;
        } catch (Exception e) {
            // Logs the cause and message under tag "+++" before returning null.
            Log.e("+++", e.getCause() + " " + e.getMessage());
            return null;
        }

    }
}
