// Stands in for the Realm Java 0.8x library (in-memory replacement): no registry serves that version
// and its native library does not load on the JVM.
package io.realm.internal;

import android.util.JsonReader;

import io.realm.RealmObject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface RealmJson {
    <E extends RealmObject> void populateUsingJsonObject(E realmObject, JSONObject json) throws JSONException;

    <E extends RealmObject> void populateUsingJsonStream(E realmObject, JsonReader reader) throws IOException;
}
