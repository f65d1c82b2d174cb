/*
 * Realm-persisted note tied to a child through childID, whose cont field holds a JSON object
 * string that setContent fills with title and comment keys. The read helpers parse cont with Gson
 * on every call, and most fall back to an empty string or a caller default when parsing fails or
 * the key is missing. The Date overloads store ts and deleted in seconds but modified and lastSync
 * in milliseconds.
 */
package com.solnodor.Network.Model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends RealmObject {
	
	public static class Kind {
		public static final int OWN = 6;
	}
	
	@PrimaryKey
	private int id;
	
	@Index
	private int childID;
	
	private int uid;
	
	@Index
	private int nid;
	@Index
	private int cid;
	private int kind;
	private double ts;
	private String cont;
	private double deleted;
	private long modified;
	private long lastSync;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public int getChildID() {
		return childID;
	}

	public void setChildID(int childID) {
		this.childID = childID;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public int getCid() {
		return cid;
	}
	
	public void setCid(int cid) {
		this.cid = cid;
	}
	
	public String getCont() {
		return cont;
	}
	
	public void setCont(String cont) {
		this.cont = cont;
	}
	
	public int getKind() {
		return kind;
	}
	
	public void setKind(int kind) {
		this.kind = kind;
	}
	
	public double getTs() {
		return ts;
	}
	
	public void setTs(double ts) {
		this.ts = ts;
	}

	public void setTs(Date date) {
		// Integer division drops the leftover milliseconds, so 1500 ms becomes 1 second.
		setTs(date.getTime() / 1000);
	}

	public double getDeleted() {
		return deleted;
	}

	public void setDeleted(double deleted) {
		this.deleted = deleted;
	}

	public void setDeleted(Date date) {
		// The value is stored as whole seconds like ts, and any value above 0 is what the
		// repositories' deleted queries match.
		setDeleted(date.getTime() / 1000);
	}

	public long getLastSync() {
		return lastSync;
	}

	public void setLastSync(long lastSync) {
		this.lastSync = lastSync;
	}

	public void setLastSync(Date date) {
		// Unlike ts and deleted, lastSync keeps milliseconds.
		setLastSync(date.getTime());
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public void setModified(Date date) {
		// The modified value also keeps milliseconds, and NoteRepository treats any value above 0
		// as modified.
		setModified(date.getTime());
	}

	public Date getCreatedDate() {
		try {
			// Scales ts seconds back to milliseconds, so 1700.5 becomes 1700500 ms.
			return new Date((long)(getTs() * 1000));
		} catch(NumberFormatException e) {
			e.printStackTrace();
			return new Date();
		}
	}
	
	public String getContentAsString(String key) {
		try {
			JsonParser parser = new JsonParser();
			JsonObject o = parser.parse(getCont()).getAsJsonObject();

			if (o == null) {
				return "";
			}

			// A missing key makes get return null, and the resulting NullPointerException is
			// caught below so an empty string comes back.
			return o.get(key).getAsString();

		} catch (JsonParseException ex) {
            return "";
		} catch (NullPointerException ex) {
            return "";
        }
	}

    public String getContentInt(String key) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(getCont()).getAsJsonObject();

            if (o == null) {
                return "";
            }

            // Reads the value as a float and truncates it, so 3.7 comes back as the string "3".
            return Integer.toString((int)o.get(key).getAsFloat());

        } catch (JsonParseException ex) {
            return "";
        } catch (NullPointerException ex) {
            return "";
        }
    }
	public int getContentAsInt(String key, int defVal) {
		try {
			JsonParser parser = new JsonParser();
			JsonObject o = parser.parse(getCont()).getAsJsonObject();

			if (o == null) {
				return defVal;
			}

			// Truncates toward zero, so 2.9 gives 2, while a missing key or malformed JSON returns
			// defVal.
			return (int)o.get(key).getAsFloat();

		} catch (JsonParseException ex) {
			return defVal;
		} catch (NullPointerException ex) {
			return defVal;
		}
	}

	public long getContentAsLong(String key, long defVal) {
		try {
			JsonParser parser = new JsonParser();
			JsonObject o = parser.parse(getCont()).getAsJsonObject();

			if (o == null) {
				return defVal;
			}

			// Reads the value through double rather than float, so large values keep more
			// precision before truncation.
			return (long)o.get(key).getAsDouble();

		} catch (JsonParseException ex) {
			return defVal;
		} catch (NullPointerException ex) {
			return defVal;
		}
	}

	public String getContentTime(String key, String format) {
		try {
			JsonParser parser = new JsonParser();
			JsonObject o = parser.parse(getCont()).getAsJsonObject();
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// The cast binds before the multiply, so a value of 12.9 seconds is cut to 12 and
			// formatted as 12000 ms.
			return sdf.format(new Date((long)o.get(key).getAsDouble() * 1000L));

		} catch (JsonParseException ex) {
			return "";
		}
	}

    public void setContent(String title, String comment) {

        try {

            JSONObject o = new JSONObject();
            // Keys are added only for non-null arguments, so a null title leaves no title key and
            // getTitle then returns an empty string.
            if (title != null) {
                o.put("title", title);
            }
            if (comment != null) {
                o.put("comment", comment);
            }
            setCont(o.toString());

        } catch (JSONException e) {
            // On failure cont keeps its previous value.
            e.printStackTrace();
        }
    }

    public String getComments() {
        try {

            JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(getCont()).getAsJsonObject();
            // Any exception, including one from a missing comment key, falls back to an empty
            // string.
            return o.get("comment").getAsString();

        } catch (Exception e) {
            return "";
        }
    }

    public String getTitle() {
        try {

            JsonParser parser = new JsonParser();
            JsonObject o = parser.parse(getCont()).getAsJsonObject();
            if (o.get("title") != null) {
                return o.get("title").getAsString();
            } else {
                return "";
            }

        } catch (JsonParseException ex) {
            return "";
        }
    }

    /**
     * Returns cont without its comment key, and the stored cont string is left untouched because a
     * fresh tree is parsed each time.
     */
    public String getRequestCont() {

        JsonParser parser = new JsonParser();
        JsonObject o = parser.parse(getCont()).getAsJsonObject();
        o.remove("comment");
        return o.toString();

    }


}
