/*
 * Wraps a Retrofit 1 service for the app's backend. The constructor builds one RestAdapter with a
 * Gson converter, and each public method turns its typed arguments into the string fields the
 * service takes. Methods taking a Callback return at once and deliver the result asynchronously;
 * methods returning a result block until the response arrives, so they belong off the main thread.
 * Most calls prepend the stored parent's uid and token, so the ParentUser passed in must be
 * non-null for them; login, registration, password reset, debug and static-page calls don't use
 * it. Passwords go out as MD5 hex digests, and the language code "no" is sent as "nb".
 */
package com.solnodor.Network;

import android.util.Log;

import com.solnodor.Network.Model.AddAdventureResult;
import com.solnodor.Network.Model.AddChildResult;
import com.solnodor.Network.Model.AddImageResult;
import com.solnodor.Network.Model.AddMilestoneResult;
import com.solnodor.Network.Model.AddNoteResult;
import com.solnodor.Network.Model.GetAdventuresResult;
import com.solnodor.Network.Model.GetChildsResult;
import com.solnodor.Network.Model.GetMilestonesResult;
import com.solnodor.Network.Model.GetNotesResult;
import com.solnodor.Network.Model.GetOverviewResult;
import com.solnodor.Network.Model.GetStaticResult;
import com.solnodor.Network.Model.GetStepKindsResult;
import com.solnodor.Network.Model.GetStepsResult;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.ParentUserResult;
import com.solnodor.Network.Model.PartnerResult;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.Preferences;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrinor.solnodor.Logger;

import io.realm.RealmObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

public class MBClient {

    public static final String TAG = Logger.makeLogTag(MBClient.class);
    /**
     * Also used by ImageLoaderDownloader as the prefix that turns relative image URLs into
     * absolute ones.
     */
    public static final String API_ENDPOINT = Preferences.API_ENDPOINT;

    private MBService apiService;
    /**
     * uid and token are read from this object on each call, so changes made to the same object
     * show up in later requests.
     */
    private ParentUser parentUser;

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, so 16
     * digest bytes give 32 characters. If the MD5 algorithm is unavailable, it logs and returns an
     * empty string instead of throwing. A null input throws NullPointerException.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps the signed byte into 0..255. For example, byte -1 becomes
                // 255 and then "ff", whereas without the mask toHexString would give "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    public MBClient(ParentUser parentUser) {
        this.parentUser = parentUser;

        // The exclusion strategy drops only fields declared on RealmObject itself, so Realm model
        // subclasses are serialized and parsed with just their own fields; no whole class is ever
        // skipped.
        Gson gson = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        return f.getDeclaringClass().equals(RealmObject.class);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();

        // HEADERS logging writes request and response lines and headers, but not bodies, to the
        // Android log under TAG.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(API_ENDPOINT)
                .setLog(new AndroidLog(TAG))
                .setLogLevel(RestAdapter.LogLevel.HEADERS)
                .setConverter(new GsonConverter(gson))
                .build();

        this.apiService = restAdapter.create(MBService.class);

    }

    /**
     * The password is hashed here, so callers pass plain text; register does the same.
     */
    public void doLogin(String email, String password, String version, String device, Callback<ParentUserResult> callback) {
        apiService.login(email, md5(password), version, device, callback);
    }

    public void getPwd(String email, String language, Callback<SimpleResult> callback) {
        // Because of equalsIgnoreCase, both "no" and "NO" become "nb", and other codes pass
        // unchanged. A null language throws before any request is made.
        apiService.getpwd(email, language.equalsIgnoreCase("no") ? "nb" : language, callback);
    }

    public void register(String name, String email, String password, Callback<ParentUserResult> callback) {
        apiService.register(name, email, md5(password), callback);
    }


    public void getChilds(String ts, Callback<GetChildsResult> callback) {
        apiService.getChilds(parentUser.getUid(), parentUser.getToken(), ts, callback);
    }

    /**
     * Blocking twin of the callback version. Retrofit 1 throws RetrofitError on network or HTTP
     * failure instead of returning a result.
     */
    public GetChildsResult getChilds(String ts) {
        return apiService.getChilds(parentUser.getUid(), parentUser.getToken(), ts);
    }


    public void getMilestones(int childId, String ts, String mid, Callback<GetMilestonesResult> callback) {
        apiService.getMilestones(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), ts, mid, callback);
    }

    public GetMilestonesResult getMilestones(int childId, String ts, String mid) {
        return apiService.getMilestones(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), ts, mid);
    }

    /**
     * The double timestamp is formatted with String.valueOf and the ids with Integer.toString.
     * Arguments are positional, so their order must match the service method's parameters.
     */
    public SimpleResult editMilestone(int childId, double ts, int milestoneId, int kind, String cont, String title, String text) {
        return apiService.editMilestones(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), String.valueOf(ts), Integer.toString(milestoneId), Integer.toString(kind), cont, title, text);
    }

    public AddMilestoneResult addMilestone(int childId, double ts, int kind, String cont, String title, String text) {
        return apiService.addMilestones(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), String.valueOf(ts), Integer.toString(kind), cont, title, text);
    }

    public SimpleResult deleteMilestone(int milestoneId) {
        return apiService.deleteMilestone(parentUser.getUid(), parentUser.getToken(), Integer.toString(milestoneId));
    }

    /**
     * Fetches the raw Response and logs its body text under "DEBUG". Nothing is returned to the
     * caller, and a failure produces only a fixed log line.
     */
    public void getDebug(String ts, String lang, String t) {
        apiService.getDebug(ts, lang.equalsIgnoreCase("no") ? "nb" : lang, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                TypedInput body = result.getBody();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(body.in()));
                    StringBuilder out = new StringBuilder();
                    // readLine strips each line terminator, so the system separator is appended to
                    // keep the line breaks in the logged text.
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }
                    Log.d("DEBUG", out + "");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("GETCHILDS", "failure");
            }
        });
    }


    public void getNotes(int childId, String ts, Callback<GetNotesResult> callback) {
        apiService.getNotes(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), ts, callback);
    }

    /**
     * Unlike the callback overload, this takes ts as a long and sends it as decimal text, e.g.
     * 1500000000 becomes "1500000000"; nid is passed through unchanged.
     */
    public GetNotesResult getNotes(int childId, long ts, String nid) {
        return apiService.getNotes(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), Long.toString(ts), nid);
    }


    public AddNoteResult addNote(int childId, int kindId, String note, long timestamp, String title, String text) {
        return apiService.addNote(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), Long.toString(timestamp), Integer.toString(kindId), note, title, text);
    }

    public SimpleResult editNote(int noteId, int childId, int kindId, String note, long timestamp, String title, String text) {
        // Here noteId is passed ahead of childId, matching the positional order the service call
        // takes.
        return apiService.editNote(parentUser.getUid(), parentUser.getToken(), Integer.toString(noteId), Integer.toString(childId), Long.toString(timestamp), Integer.toString(kindId), note, title, text);
    }

    public SimpleResult deleteNote(int noteId) {
        return apiService.deleteNote(parentUser.getUid(), parentUser.getToken(), Integer.toString(noteId));
    }


    /**
     * cid, kind and id are sent as decimal strings next to the image file body.
     */
    public AddImageResult addImage(int cid, int kind, int id, TypedFile image) {
        return apiService.addImage(parentUser.getUid(), parentUser.getToken(), Integer.toString(cid), Integer.toString(kind), Integer.toString(id), image);
    }

    public SimpleResult deleteImage(int imageId) {
        return apiService.deleteImage(parentUser.getUid(), parentUser.getToken(), Integer.toString(imageId));
    }


    public void getAdventures(int childId, String ts, String aid, Callback<GetAdventuresResult> callback) {
        apiService.getAdventures(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), ts, aid, callback);
    }

    public GetAdventuresResult getAdventures(int childId, String ts, String aid) {
        return apiService.getAdventures(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), ts, aid);
    }

    public AddAdventureResult addAdventure(int childId, double ts, String cont, String title, String text) {
        return apiService.addAdventure(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), String.valueOf(ts), cont, title, text);
    }

    public SimpleResult editAdventure(int adventureId, int childId, double ts, String cont, String title, String text) {
        // childId, ts and cont come before adventureId here, unlike editNote, where the record id
        // leads.
        return apiService.editAdventure(parentUser.getUid(), parentUser.getToken(), Integer.toString(childId), String.valueOf(ts), cont, Integer.toString(adventureId), title, text);
    }

    public SimpleResult deleteAdventure(int adventureId) {
        return apiService.deleteAdventure(parentUser.getUid(), parentUser.getToken(), Integer.toString(adventureId));
    }

    public void editProfile(String name, String email, String password, Callback<SimpleResult> callback) {
        apiService.editProfile(parentUser.getUid(), parentUser.getToken(), name, email, password, callback);
    }

    /**
     * Plain holder for the photo book form; requestPhotoBook reads every field and converts the
     * numeric ones to strings.
     */
    public static class PhotoBookRequestData {

        /**
         * Integer codes for the kind field. The number itself is sent, so ADVENTURES goes out as
         * "2".
         */
        public static class Filter {
            public static final int NO = 0;
            public static final int MILESTONES = 1;
            public static final int ADVENTURES = 2;
            public static final int ALL = 3;
        }

        /**
         * Color values are sent exactly as these strings.
         */
        public static class Color {
            public static final String GREEN = "green";
            public static final String BLUE = "blue";
            public static final String PURPLE = "purple";
        }

        public String email;
        public String color;
        public long from_date;
        public long to_date;
        public int kind;
        public String lang;
        public String title;
        /**
         * Child ids default to 0, so unused slots are sent as "0".
         */
        public int cid1 = 0;
        public int cid2 = 0;
        public int cid3 = 0;

    }

    /**
     * email, title and color are forwarded as they are. lang must be non-null because
     * equalsIgnoreCase is called on it.
     */
    public void requestPhotoBook(PhotoBookRequestData data, Callback<SimpleResult> callback) {
        String uid = parentUser.getUid();
        String token = parentUser.getToken();
        String cid1 = Integer.toString(data.cid1);
        String cid2 = Integer.toString(data.cid2);
        String cid3 = Integer.toString(data.cid3);
        String from_date = Long.toString(data.from_date);
        String to_date = Long.toString(data.to_date);
        String kind = Integer.toString(data.kind);
        String email = data.email;
        String title = data.title;
        String color = data.color;
        String lang = data.lang;
        lang = lang.equalsIgnoreCase("no") ? "nb" : lang;
        // Arguments are positional, with title placed between the child ids and the dates.
        apiService.requestPhotoBook(uid, token, cid1, cid2, cid3, title, from_date, to_date, email, kind, color, lang, callback);
    }


    public void invitePartner(String name, String email, Callback<PartnerResult> callback) {
        apiService.invitePartner(parentUser.getUid(), parentUser.getToken(), name, email, callback);
    }

    public void getPartner(Callback<PartnerResult> callback) {
        apiService.getPartner(parentUser.getUid(), parentUser.getToken(), callback);
    }

    public PartnerResult getPartner() {
        return apiService.getPartner(parentUser.getUid(), parentUser.getToken());
    }

    public SimpleResult rejectPartner(int partnerId) {
        return apiService.rejectPartner(parentUser.getUid(), parentUser.getToken(), Integer.toString(partnerId));
    }

    /**
     * Shares its name with the blocking rejectPartner above; passing a Callback selects this
     * asynchronous overload.
     */
    public void rejectPartner(int partnerId, Callback<SimpleResult> callback) {
        apiService.rejectPartner(parentUser.getUid(), parentUser.getToken(), Integer.toString(partnerId), callback);
    }

    public void acceptPartner(int partnerId, Callback<SimpleResult> callback) {
        apiService.acceptPartner(parentUser.getUid(), parentUser.getToken(), Integer.toString(partnerId), callback);
    }

    public void getStepKinds(String language, String ts, Callback<GetStepKindsResult> callback) {
        apiService.getStepKinds(parentUser.getUid(), parentUser.getToken(), ts, language.equalsIgnoreCase("no") ? "nb" : language, callback);
    }

    public void getSteps(String language, String sid, String ts, Callback<GetStepsResult> callback) {
        apiService.getSteps(parentUser.getUid(), parentUser.getToken(), ts, language.equalsIgnoreCase("no") ? "nb" : language, sid, callback);
    }

    /**
     * Every child field arrives as a string and is forwarded without conversion.
     */
    public AddChildResult addChild(String birth, String kind, String name, String weight, String height) {
        return apiService.addChild(parentUser.getUid(), parentUser.getToken(), birth, kind, name, weight, height);
    }

    public SimpleResult editChild(String cid, String birth, String kind, String name, String weight, String height) {
        // Here the child id comes first, ahead of uid and token.
        return apiService.editChild(cid, parentUser.getUid(), parentUser.getToken(), birth, kind, name, weight, height);
    }

    public SimpleResult deleteChild(String childId) {
        return apiService.deleteChild(parentUser.getUid(), parentUser.getToken(), childId);
    }

    public void getImprint(long lastUA, String language, Callback<GetStaticResult> callback) {
        // lastUA is sent as decimal text. This call and the three static-page calls that follow
        // need no logged-in parent.
        apiService.getImprint(Long.toString(lastUA), language.equalsIgnoreCase("no") ? "nb" : language, callback);
    }

    public void getHelp(long lastUA, String language, Callback<GetStaticResult> callback) {
        apiService.getHelp(Long.toString(lastUA), language.equalsIgnoreCase("no") ? "nb" : language, callback);
    }

    public void getTerms(long lastUA, String language, Callback<GetStaticResult> callback) {
        apiService.getTerms(Long.toString(lastUA), language.equalsIgnoreCase("no") ? "nb" : language, callback);
    }


    public void getPrivacy(long lastUA, String language, Callback<GetStaticResult> callback) {
        apiService.getPrivacy(Long.toString(lastUA), language.equalsIgnoreCase("no") ? "nb" : language, callback);
    }

    public void acceptPrivacy(Callback<SimpleResult> callback) {
        // Unlike most methods, this one tolerates a null parentUser by sending an empty uid. No
        // token is sent, only the field name "dsgvo" with the value "1".
        String uid = parentUser != null ? parentUser.getUid() : "";
        apiService.saveField(uid, "dsgvo", "1", callback);
    }

    public void acceptAgb(Callback<SimpleResult> callback) {
        // Same pattern as acceptPrivacy, but with the field name "agb".
        String uid = parentUser != null ? parentUser.getUid() : "";
        apiService.saveField(uid, "agb", "1", callback);
    }

    public void deleteUser(Callback<SimpleResult> callback) {
        // Only the uid is sent here, with no token, and parentUser must be non-null.
        apiService.deleteUser(parentUser.getUid(), callback);
    }


    public void getOverview(Callback<GetOverviewResult> callback) {
        apiService.getOverview(parentUser.getUid(), parentUser.getToken(), callback);
    }

}
