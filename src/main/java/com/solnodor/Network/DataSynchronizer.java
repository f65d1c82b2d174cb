/*
 * Two-way synchronisation between the local Realm store and the diary server, covering children
 * with their adventures, milestones, notes and images, plus the shared steps, step kinds and
 * partner data. One shared instance guards a full run with a flag. doSync starts executeSync on a
 * background AsyncTask, which first reconciles children. For each child it then fetches changes
 * since a stored timestamp and pushes pending local additions, edits and deletions, before
 * uploading new images, downloading missing files and refreshing steps and step kinds per
 * language. Timestamps live in private SharedPreferences and in ChildDataSyncState rows keyed by
 * child cid and kind. Every run ends with an asynchronous overview request, whose answer lets
 * syncOverview fetch entries, children, kinds or partner data that are still missing locally.
 */
package com.solnodor.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.solnodor.DiaryApplication;
import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.LanguageHelper;
import com.solnodor.Network.Model.AddAdventureResult;
import com.solnodor.Network.Model.AddChildResult;
import com.solnodor.Network.Model.AddImageResult;
import com.solnodor.Network.Model.AddMilestoneResult;
import com.solnodor.Network.Model.AddNoteResult;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.AdventureRepository;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildDataSyncState;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.GetAdventuresResult;
import com.solnodor.Network.Model.GetChildsResult;
import com.solnodor.Network.Model.GetMilestonesResult;
import com.solnodor.Network.Model.GetNotesResult;
import com.solnodor.Network.Model.GetOverviewResult;
import com.solnodor.Network.Model.GetStepKindsResult;
import com.solnodor.Network.Model.GetStepsResult;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.MilestoneRepository;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.NoteRepository;
import com.solnodor.Network.Model.Overview;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.PartnerResult;
import com.solnodor.Network.Model.SimpleResult;
import com.solnodor.Network.Model.Status.RealmInt;
import com.solnodor.Network.Model.Step;
import com.solnodor.Network.Model.StepKind;
import com.crashlytics.android.Crashlytics;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class DataSynchronizer {

    /**
     * Name of the private preferences file that holds the three sync timestamps below, each in
     * Unix seconds; 0 is the value the code writes to force a full reload.
     */
    public static final String SHARED_PREFERENCES_SYNC_STATE = "com.solnodor.solnodor.sync_state";
    /**
     * Seconds of the last children fetch that answered OK; read by executeSync, written by
     * syncChildren and set back to 0 by invalidateSyncState.
     */
    public static final String PREFERENCE_CHILDREN_SYNC_TIMESTAMP = "children_sync_timestamp";
    /**
     * One steps timestamp serves every language: syncSteps stores the current time after any
     * non-empty OK answer and resets it to 0 after a failed or non-OK one.
     */
    public static final String PREFERENCE_STEPS_SYNC_TIMESTAMP = "steps_sync_timestamp";
    /**
     * Step-kind timestamp, likewise shared by all languages; loadKind zeroes it before a reload,
     * and a failed request zeroes it too.
     */
    public static final String PREFERENCE_STEPS_KIND_SYNC_TIMESTAMP = "steps_kind_sync_timestamp";
    /**
     * Tag for Logger calls; the plain Log calls use LOG_TAG or literal tags instead.
     */
    public static final String TAG = Logger.makeLogTag(DataSynchronizer.class);
    private static DataSynchronizer instance = null;
    /**
     * True from doSync until SyncTask finishes, so a second doSync while a run is active reports
     * onSyncCanceled instead of starting another run.
     */
    private boolean syncRunning = false;

    /**
     * Application context taken in the constructor, used to open every Realm instance and the
     * preferences.
     */
    private Context mContext;
    private SharedPreferences mPreferences;

    public static final String LOG_TAG = "SYNC";

    /**
     * Callbacks for one doSync call: at most one of the three fires per call, error from the
     * worker thread, success on the main thread after the task ends, canceled at once when a run
     * is already active.
     */
    public interface DataSynchronizerListener {

        void onSyncSuccess();

        void onSyncError();

        void onSyncCanceled();
    }

    /**
     * Background task running one full executeSync; the Integer argument passed by doSync is not
     * read.
     */
    class SyncTask extends AsyncTask<Integer, Void, Boolean> {

        /**
         * May be null; every callback call is guarded by a null check.
         */
        private DataSynchronizerListener listener;
        private Exception exception;

        SyncTask(DataSynchronizerListener listener) {
            this.listener = listener;
        }

        /**
         * Returns true after a normal run; any exception is logged, reported through onSyncError
         * from this worker thread and turned into a null result, so onPostExecute adds no second
         * callback.
         */
        protected Boolean doInBackground(Integer... integers) {
            try {
                executeSync();
                return true;
            } catch (Exception e) {
                exception = e;
                Log.v(LOG_TAG, "ERROR: " + e.getMessage());
                Logger.e(TAG, e.getMessage(), e);
                if (listener != null) {
                    listener.onSyncError();
                }
            } finally {
                Log.d(LOG_TAG, "SYNC FINISHED RUNNING");
                // Clears the flag in every case, before onPostExecute runs, so a new doSync may
                // start while the success callback is still pending.
                syncRunning = false;
            }
            return null;
        }

        /**
         * Runs on the main thread; only a true result triggers onSyncSuccess, a null one does
         * nothing.
         */
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success != null && success) {
                if (listener != null) {
                    listener.onSyncSuccess();
                }
            }
        }
    }

    /**
     * Creates the instance on first use and hands back the same one afterwards.
     */
    public static DataSynchronizer getInstance() {
        if (instance == null) {
            instance = new DataSynchronizer();
        }
        return instance;
    }

    /**
     * Requires DiaryApplication to have its context set by now, since the preferences file is
     * opened here.
     */
    private DataSynchronizer() {
        mContext = DiaryApplication.getAppContext();
        mPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_SYNC_STATE, Context.MODE_PRIVATE);
    }

    /**
     * Invalidate sync states for all child data
     */
    public void invalidateSyncState() {
        // Zeroing the children timestamp and deleting every per-child sync state makes the next
        // run fetch children and all their adventures, milestones and notes from timestamp 0; step
        // and step-kind timestamps are left as they are.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREFERENCE_CHILDREN_SYNC_TIMESTAMP, 0);
        editor.apply();

        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();
        // clear on the live result deletes the matched objects, so it has to run inside the
        // transaction opened just above.
        realm.where(ChildDataSyncState.class).findAll().clear();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Delegates straight to doSync with the same listener.
     */
    public void initSync(DataSynchronizerListener listener) {
        doSync(listener);
    }

    /**
     * Starts only the image downloads, without any fetch or push.
     */
    public void loadImagesAfterDataLoader() {
        loadImages();
    }

    /**
     * The flag is checked and set on the calling thread before the task starts, so two quick calls
     * from that thread start one run and cancel the other.
     */
    public void doSync(DataSynchronizerListener listener) {
        if (!syncRunning) {
            Log.d(LOG_TAG, "SYNC STARTED");
            syncRunning = true;
            new SyncTask(listener).execute(0);
        } else {
            if (listener != null) {
                listener.onSyncCanceled();
            }
        }
    }

    /**
     * Order matters: children come first so that they have server cids, image deletions go out
     * before fresh data arrives, each child's entries then get server ids, and only after that are
     * new images uploaded, since the upload sends those ids.
     */
    private void executeSync() {
        Realm realm = Realm.getInstance(mContext);
        try {
            Log.v(LOG_TAG, "START");
            // get timestamp from preferences
            long timestamp = mPreferences.getLong(DataSynchronizer.PREFERENCE_CHILDREN_SYNC_TIMESTAMP, 0);
            // A stored value of 0, as after invalidateSyncState, asks for all children.
            syncChildren(timestamp);
            pushDeletedImages();

            // get all children
            final List<Child> children = realm.where(Child.class).findAll();

            // sync the data of each child
            for (int i = 0; i < children.size(); i++) {
                // Each pass fetches and pushes adventures, then milestones, then notes for one
                // child; a thrown exception ends the loop and the run, and SyncTask reports it.
                final Child child = children.get(i);
                Log.v(LOG_TAG, "START adventures");
                syncAdventures(child, null);
                Log.v(LOG_TAG, "SUCCESS adventures");
                Log.v(LOG_TAG, "START milestone");
                syncMilestones(child, null);
                Log.v(LOG_TAG, "SUCCESS milestone");
                Log.v(LOG_TAG, "START notes");
                syncNotes(child, null);
                Log.v(LOG_TAG, "SUCCESS notes");
            }
            // makeAddImageRequest sends mid, aid or cid as the owner number, and new entries hold
            // those server ids only after the pushes in the loop above.
            pushNewImages();
            // Downloads files for images whose localFilePath is empty, including images that
            // arrived during this run.
            loadImages();

            // The steps and kinds requests below are asynchronous Retrofit calls, so they may
            // still be running after executeSync returns and the success callback has fired.
            ParentUser parentUser = realm.where(ParentUser.class).findFirst();

            List<String> allSupportedLanguages = LanguageHelper.getTranslations();

            // Every steps request is sent before any kinds request; each group reads its one
            // shared timestamp.
            for (String language : allSupportedLanguages) {
                syncSteps(parentUser, language, null);
            }
            for (String language : allSupportedLanguages) {
                syncStepKinds(parentUser, language);
            }

            Log.v(LOG_TAG, "SUCCESS");
        } finally {
            // Runs even when the sync threw, so the overview check follows every run; it is itself
            // asynchronous.
            getOverview();
            realm.close();
        }
    }

    /**
     * Fetches children changed since the given timestamp and applies them in one transaction. Only
     * when that fetch answers OK does it push local edits, additions and deletions and store a new
     * timestamp. A failed or ERR fetch leaves both the local children and the stored timestamp
     * untouched.
     */
    public void syncChildren(long timestamp) {

        // Taken before the request, so the stored mark is never later than the moment the server
        // was asked.
        long u_timestamp = getUnixTimestamp();
        Realm realm = Realm.getInstance(mContext);
        ParentUser user = realm.where(ParentUser.class).findFirst();
        MBClient client = new MBClient(user);
        GetChildsResult result = null;

        try {
            // A transport error leaves result null, which skips everything below except closing
            // the Realm.
            result = client.getChilds(Long.toString(timestamp));
        } catch (RetrofitError error) {
            Log.v(LOG_TAG, "get childs: " + error.getMessage());
        }

        if (result != null && result.getStatus().equals("OK")) {

            ChildRepository childRepository = new ChildRepository(realm);

            if (result.getChild() != null) {
                // One transaction covers every returned child, including its image rows and file
                // deletions.
                realm.beginTransaction();

                for (Child child : result.getChild()) {

                    // Server children are matched to local rows by cid; a miss goes to the
                    // duplicate check further down.
                    Child existingChild = childRepository.findChildCid(child.getCid());

                    if (existingChild != null) {

                        // A server deletion always wins. Otherwise the server copy is applied only
                        // when the local row has neither a pending edit nor a pending deletion.
                        if (child.getDeleted() != 0) {
                            existingChild.removeFromRealm();
                        } else if (existingChild.getModified() == 0 && existingChild.getDeleted() == 0) {
                            existingChild.setPid(child.getPid());
                            existingChild.setBirth(child.getBirth());
                            existingChild.setName(child.getName());
                            existingChild.setKind(child.getKind());
                            existingChild.setWeight(child.getWeight());
                            existingChild.setHeight(child.getHeight());
                            // The server copy overwrites the local fields of a child with no local
                            // edit or deletion still to push; such a child keeps it for the pushes below.
                            existingChild.setModified(0);

                            // Merges the server's images into this child's own image list,
                            // matching by iid.
                            for (Image remoteImageFile : child.getImg()) {

                                Image localImageFile = existingChild.getImages().where().equalTo("iid", remoteImageFile.getIid()).findFirst();

                                if (localImageFile == null) {

                                    // An image deleted on the server and unknown here needs no
                                    // local row.
                                    if (remoteImageFile.getDeleted() != 0) {
                                        // Do nothing
                                    } else {
                                        // The next id is computed fresh for each image, so several
                                        // images copied in one pass get consecutive ids, e.g. 7,
                                        // then 8, then 9.
                                        remoteImageFile.setId(nextImagePrimaryID(realm));
                                        Image realmImage = realm.copyToRealm(remoteImageFile);
                                        existingChild.getImages().add(realmImage);
                                    }
                                } else {
                                    // A server deletion removes both files from disk before the
                                    // row goes, so no file is left behind by a removed row.
                                    if (remoteImageFile.getDeleted() != 0) {
                                        if (localImageFile.getLocalFilePath() != null && !localImageFile.getLocalFilePath().equals("")) {
                                            BitmapHelper.deletePictureAtPath(localImageFile.getLocalFilePath());
                                        }
                                        if (localImageFile.getThumbnailPath() != null && !localImageFile.getThumbnailPath().equals("")) {
                                            BitmapHelper.deletePictureAtPath(localImageFile.getThumbnailPath());
                                        }
                                        localImageFile.removeFromRealm();
                                    } else if (!localImageFile.getUri().equals(remoteImageFile.getUri())) {
                                        // Update
                                        localImageFile.setUri(remoteImageFile.getUri());
                                        localImageFile.setDeleted(remoteImageFile.getDeleted());

                                        // Emptying the paths after deleting the old files puts the
                                        // image back into loadImages, which picks rows with an
                                        // empty localFilePath, so the new uri is downloaded.
                                        final String filePath = localImageFile.getLocalFilePath();
                                        if (filePath != null && !filePath.equals("")) {
                                            BitmapHelper.deletePictureAtPath(filePath);
                                            localImageFile.setLocalFilePath("");
                                        }
                                        final String thumbnailPath = localImageFile.getThumbnailPath();
                                        if (thumbnailPath != null && !thumbnailPath.equals("")) {
                                            BitmapHelper.deletePictureAtPath(thumbnailPath);
                                            localImageFile.setThumbnailPath("");
                                        }
                                    }
                                }
                            }
                        }

                    } else {

                        // A local child that no server cid matched yet may stand for this server
                        // child; findDuplicate decides which, if any.
                        Child duplicate = childRepository.findDuplicate(child);
                        if (duplicate != null) {
                            Log.v(LOG_TAG, "synch children: duplicate " + duplicate.getCid() + " (" + child.getCid() + ")");
                            // The duplicate takes the server's cid, deleted flag and pid; its
                            // name, birth and other fields keep their local values.
                            duplicate.setCid(child.getCid());
                            duplicate.setDeleted(child.getDeleted());
                            duplicate.setPid(child.getPid());

                            // All notes, milestones, adventures and adventure groups tied to the
                            // duplicate's local id are dropped here.
                            RealmResults<Note> notes = realm.where(Note.class).equalTo("childID", duplicate.getId()).findAll();
                            for (int k = 0; k < notes.size(); k++) {
                                // Each removal shrinks the live result, and k-- followed by k++
                                // keeps the index at 0, so the loop removes the first remaining
                                // entry until none are left; with 3 notes it makes three removals
                                // and stops at size 0.
                                notes.get(k--).removeFromRealm();
                            }

                            RealmResults<Milestone> milestones = realm.where(Milestone.class).equalTo("childID", duplicate.getId()).findAll();
                            for (int k = 0; k < milestones.size(); k++) {
                                milestones.get(k--).removeFromRealm();
                            }

                            RealmResults<Adventure> adventures = realm.where(Adventure.class).equalTo("childID", duplicate.getId()).findAll();
                            for (int k = 0; k < adventures.size(); k++) {
                                adventures.get(k--).removeFromRealm();
                            }

                            // Groups are matched through their children link, so any group listing
                            // this child is removed, even one that also lists other children.
                            RealmResults<AdventureGroup> adventureGroups = realm.where(AdventureGroup.class).equalTo("children.id", duplicate.getId()).findAll();
                            for (int k = 0; k < adventureGroups.size(); k++) {
                                adventureGroups.get(k--).removeFromRealm();
                            }

                        } else if (child.getDeleted() == 0) {
                            // Only a server child that no cid matched, that has no duplicate and
                            // that is not deleted is inserted; a deleted unknown child is ignored.
                            child.setId(childRepository.getNextPrimaryID());
                            existingChild = realm.copyToRealm(child);

                            // The server images are copied one by one with fresh ids and linked to
                            // the new child.
                            if (child.getImg() != null && child.getImg().size() > 0) {
                                for (Image image : child.getImg()) {
                                    image.setId(nextImagePrimaryID(realm));
                                    Image realmImage = realm.copyToRealm(image);
                                    existingChild.getImages().add(realmImage);
                                }
                            }
                        }
                    }

                }
                realm.commitTransaction();
            }

            // Live query on modified greater than 0; each edit sends all fields as strings.
            RealmResults<Child> modifiedChilds = realm.where(Child.class).greaterThan("modified", 0).findAll();
            for (int i = 0; i < modifiedChilds.size(); i++) {
                final Child child = modifiedChilds.get(i);
                try {
                    SimpleResult editResult = client.editChild(
                            String.valueOf(child.getCid()),
                            String.valueOf(child.getBirth()),
                            child.getKind(),
                            child.getName(),
                            String.valueOf(child.getWeight()),
                            String.valueOf(child.getHeight()));

                    // A non-OK answer or a transport error leaves modified set, so the edit is
                    // retried on the next run.
                    if (editResult.getStatus().equals("OK")) {
                        realm.beginTransaction();
                        // A child also marked deleted keeps its modified flag and stays in the
                        // list, so the index moves on; its deletion is sent further down.
                        if (!(child.getDeleted() > 0)) {
                            child.setModified(0);
                            // the child leaves the result list, so stay at this index
                            i--;
                        }
                        realm.commitTransaction();
                    } else {
                        Log.v(LOG_TAG, "edit child: " + editResult.getErr());
                    }
                } catch (RetrofitError error) {
                    Log.v(LOG_TAG, "edit child: " + error.getMessage());
                }
            }

            // findLocalChildren decides which children count as new on the device; each one is
            // sent with addChild.
            final List<Child> children = childRepository.findLocalChildren();

            Log.v(LOG_TAG, "children to push: " + children.size());

            if (children.size() > 0) {
                // The transaction stays open across all addChild requests, so every local update
                // below is written at the single commit after the loop.
                realm.beginTransaction();
                for (int i = 0; i < children.size(); i++) {

                    Child child = children.get(i);

                    try {
                        // birth goes out through Double.toString, while weight and height go out
                        // as integers.
                        AddChildResult addChildResult = client.addChild(
                                Double.toString(child.getBirth()),
                                child.getKind(),
                                child.getName(),
                                Integer.toString(child.getWeight()),
                                Integer.toString(child.getHeight()));

                        if (addChildResult.getStatus().equals("OK")) {
                            // The new cid is also written into every milestone, adventure and note
                            // whose childID is this child's local id, so the per-child syncs and
                            // pushes that follow use the server cid.
                            child.setCid(addChildResult.getCid());

                            // note will be assigned to the correct child ID so we need to also update the CIDs
                            RealmResults<Milestone> localNewMilestonesForChild = realm.where(Milestone.class).equalTo("childID", child.getId()).findAll();
                            for (int k = 0; k < localNewMilestonesForChild.size(); k++) {
                                Milestone milestone = localNewMilestonesForChild.get(k);
                                milestone.setCid(addChildResult.getCid());
                            }

                            RealmResults<Adventure> localNewAdventuresForChild = realm.where(Adventure.class).equalTo("childID", child.getId()).findAll();
                            for (int k = 0; k < localNewAdventuresForChild.size(); k++) {
                                Adventure adventure = localNewAdventuresForChild.get(k);
                                adventure.setCid(addChildResult.getCid());
                            }

                            RealmResults<Note> localNewNotesForChild = realm.where(Note.class).equalTo("childID", child.getId()).findAll();
                            for (int k = 0; k < localNewNotesForChild.size(); k++) {
                                Note note = localNewNotesForChild.get(k);
                                note.setCid(addChildResult.getCid());
                            }

                            // the child leaves the result list, so stay at this index
                            i--;
                        } else {
                            Log.v(LOG_TAG, "add child: " + addChildResult.getErr());
                        }
                    } catch (RetrofitError error) {
                        Log.v(LOG_TAG, "add child: " + error.getMessage());
                    }
                }
                realm.commitTransaction();
            }


            // Children flagged deleted are removed locally only after the server confirms; a
            // failure keeps the row for the next run.
            List<Child> deletedChildren = childRepository.findDeletedChildren();
            if (deletedChildren.size() > 0) {

                for (int i = 0; i < deletedChildren.size(); i++) {
                    final Child child = deletedChildren.get(i);
                    try {
                        SimpleResult deleteResult = client.deleteChild(String.valueOf(child.getCid()));
                        if (deleteResult.getStatus().equals("OK")) {
                            realm.beginTransaction();
                            child.removeFromRealm();
                            realm.commitTransaction();
                            // the child leaves the result list, so stay at this index
                            i--;
                        } else {
                            Log.v(LOG_TAG, "DeleteChild: " + deleteResult.getErr());
                        }
                    } catch (RetrofitError error) {
                        Log.v(LOG_TAG, "DeleteChild: " + error.getMessage());
                    }
                }
            }

            // Stored after all pushes, whether or not each single push succeeded.
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putLong(DataSynchronizer.PREFERENCE_CHILDREN_SYNC_TIMESTAMP, u_timestamp);
            editor.apply();
        } else if (result != null && result.getStatus().equals("ERR")) {
            // An ERR answer is only logged; the local children and the timestamp stay unchanged.
            Log.v(LOG_TAG, "get childs: " + result.getErr());
        }
        // Reached on every path, including after a transport error.
        realm.close();
    }

    /**
     * Returns the first ParentUser row from a newly opened Realm; every request client in this
     * class is built from it.
     */
    protected ParentUser getParentUser() {
        Realm realm = Realm.getInstance(mContext);
        return realm.where(ParentUser.class).findFirst();
    }

    // overview is the id of a single entry to fetch; when set, the sync timestamp is ignored
    protected void syncAdventures(final Child child, String overview) {

        // Fetches adventures for one child since its ADVENTURE sync state, or one adventure by id
        // when overview is set, applies them, and then pushes new, modified and deleted adventures
        // on every path.
        ParentUser user = getParentUser();

        ChildRepository repository  = new ChildRepository(mContext);
        AdventureRepository advRepo = new AdventureRepository(mContext);

        // sync kind 2: adventures
        ChildDataSyncState syncState = repository.getSyncState(child, ChildDataSyncState.ChildSyncKind.ADVENTURE);

        // No stored state yet means timestamp 0.
        long syncTimestamp = syncState == null ? 0 : syncState.getSyncTimestamp();
        MBClient client = new MBClient(user);
        GetAdventuresResult result = null;

        int cid = child.getCid();
        // For example, overview "42" with a stored 1500 sends timestamp 0 plus id 42, while
        // overview null sends 1500 and no id.
        final long timestamp = overview != null ? 0 : syncTimestamp;


        try {
            result = client.getAdventures(cid, Long.toString(timestamp), overview);
        } catch (RetrofitError error ) {
            Log.v(LOG_TAG, "get adventures: " + error.getMessage());
            // On a transport error, as on an ERR answer, the local pushes still run, and the sync
            // state is not touched.
            pushNewAdventures();
            pushModifiedAdventures();
            pushDeletedAdventures();
            return;
        }

        if (result.getStatus().equals("ERR")) {
            Log.v(LOG_TAG, "get adventures: " + result.getErr());
            pushNewAdventures();
            pushModifiedAdventures();
            pushDeletedAdventures();
            return;
        } else {

            // Opened only after the ERR check, so the early returns have no Realm of their own to
            // close.
            List<Adventure> adventures = result.getAd();
            Realm realm = Realm.getInstance(mContext);

            if (adventures != null) {

                for (Adventure adv : adventures) {
                    int adventureId = adv.getAid();
                    // A server deletion removes the adventure's group first when the group holds
                    // just this one adventure, then removes the adventure row; a larger group is
                    // kept.
                    if (adv.getDeleted() != 0) {
                        realm.beginTransaction();
                        final AdventureGroup group = advRepo.findGroup(adv);
                        if (group != null) {
                            RealmList<Adventure> advs = group.getAdventures();
                            if (advs != null && advs.size() == 1) {
                                group.removeFromRealm();
                            }
                        }
                        final Adventure existingAdventure = advRepo.findAdventure(adventureId);
                        if (existingAdventure != null) {
                            existingAdventure.removeFromRealm();
                        }
                        realm.commitTransaction();
                    } else {

                        // Adventures whose cid matches no local child are skipped, and such
                        // entries also leave the sync state untouched.
                        Child existingChild = repository.findChildCid(adv.getCid());

                        if (existingChild != null) {

                            realm.beginTransaction();

                            // Inserted when the aid is new here, otherwise updated only when the
                            // local row has no pending edit.
                            final Adventure existingAdventure = advRepo.findAdventure(adventureId);

                            if (existingAdventure == null) {

                                // The local childID comes from the child being synced, and
                                // timestamp is filled from the server ts.
                                adv.setChildID(child.getId());
                                adv.setTimestamp(adv.getTs());
                                adv.setLastSync(new Date());
                                adv.setId(advRepo.getNextPrimaryID());

                                final Adventure adventure = realm.copyToRealm(adv);

                                if (adv.getImg() != null && adv.getImg().size() > 0) {
                                    for (Image image : adv.getImg()) {

                                        // Images are looked up by iid across all images, not only
                                        // this adventure's; a match is updated or removed but not
                                        // linked again.
                                        Image local = realm.where(Image.class).equalTo("iid", image.getIid()).findFirst();
                                        if (local == null) {

                                            image.setId(nextImagePrimaryID(realm));
                                            Image realmImage = realm.copyToRealm(image);
                                            adventure.getImages().add(realmImage);

                                        } else {

                                            if (image.getDeleted() != 0) {
                                                if (local.getLocalFilePath() != null && !local.getLocalFilePath().equals("")) {
                                                    BitmapHelper.deletePictureAtPath(local.getLocalFilePath());
                                                }
                                                if (local.getThumbnailPath() != null && !local.getThumbnailPath().equals("")) {
                                                    BitmapHelper.deletePictureAtPath(local.getThumbnailPath());
                                                }
                                                local.removeFromRealm();
                                            } else {
                                                local.setDeleted(image.getDeleted());
                                                local.setUri(image.getUri());
                                            }
                                        }
                                    }
                                }


                                // Adventures with the same ts share one group, which collects each
                                // adventure and its child; without such a group a new one is
                                // created with the next group id.
                                final AdventureGroup group = advRepo.findGroup(adv.getTs());
                                if (group != null) {
                                    group.getAdventures().add(adventure);
                                    group.getChildren().add(child);
                                } else {
                                    AdventureGroup newGroup = realm.createObject(AdventureGroup.class);
                                    newGroup.setId(advRepo.getNextGroupPrimaryID());
                                    newGroup.setTimestamp(adventure.getTs());
                                    newGroup.getAdventures().add(adventure);
                                    newGroup.getChildren().add(child);
                                }

                            } else if (existingAdventure.getModified() == 0) {
                                // An adventure with a local edit still to push keeps it for the push below.
                                existingAdventure.setChildID(child.getId());
                                // The server values overwrite the content, owner and timestamp
                                // fields.
                                existingAdventure.setTs(adv.getTs());
                                existingAdventure.setCid(adv.getCid());
                                existingAdventure.setTimestamp(adv.getTs());
                                existingAdventure.setUid(adv.getUid());
                                existingAdventure.setCont(adv.getCont());
                                existingAdventure.setLastSync(new Date());

                                if (adv.getImg() != null && adv.getImg().size() > 0) {
                                    for (Image image : adv.getImg()) {
                                        Image local = realm.where(Image.class).equalTo("iid", image.getIid()).findFirst();
                                        if (local == null) {
                                            image.setId(nextImagePrimaryID(realm));
                                            Image realmImage = realm.copyToRealm(image);
                                            existingAdventure.getImages().add(realmImage);
                                        } else {

                                            if (image.getDeleted() != 0) {
                                                if (local.getLocalFilePath() != null && !local.getLocalFilePath().equals("")) {
                                                    BitmapHelper.deletePictureAtPath(local.getLocalFilePath());
                                                }
                                                if (local.getThumbnailPath() != null && !local.getThumbnailPath().equals("")) {
                                                    BitmapHelper.deletePictureAtPath(local.getThumbnailPath());
                                                }
                                                local.removeFromRealm();
                                            } else {
                                                local.setDeleted(image.getDeleted());
                                                local.setUri(image.getUri());
                                            }

                                        }
                                    }
                                }
                            }


                            // The sync state advances only when at least one adventure was applied
                            // to a known child. If none was, the next run asks from the same
                            // timestamp again. A single adventure fetched for the overview keeps
                            // the timestamp it had.
                            if (syncState != null) {
                                syncState.setSyncTimestamp(overview != null ? syncTimestamp : getUnixTimestamp());
                            } else {
                                syncState = realm.createObject(ChildDataSyncState.class);
                                syncState.setSyncTimestamp(overview != null ? syncTimestamp : getUnixTimestamp());
                                // The state row is keyed by the child's cid, not by its local id.
                                syncState.setChildId(cid);
                                syncState.setSyncKind(ChildDataSyncState.ChildSyncKind.ADVENTURE);
                            }
                            realm.commitTransaction();
                        }
                    }
                }
            }


            // Pushes run in the order new, modified, deleted, the same order used on the error
            // paths.
            pushNewAdventures();
            pushModifiedAdventures();
            pushDeletedAdventures();

            realm.close();
        }
    }

    // for push the data to the server
    private void pushDeletedAdventures() {
        // Sends a deletion for each flagged adventure and removes the row only after an OK answer;
        // the write transaction stays open across all requests.
        ParentUser user = getParentUser();

        AdventureRepository advRepo = new AdventureRepository(mContext);
        MBClient client = new MBClient(user);

        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();

        List<Adventure> deletedAdventures = advRepo.findDeletedAdventures();

        for (int i = 0; i < deletedAdventures.size(); i++) {

            Adventure adventure = deletedAdventures.get(i);

            try {
                // A failed request keeps the local entry for the next run.
                SimpleResult deleteResult = client.deleteAdventure(adventure.getAid());

                if (deleteResult.getStatus().equals("OK")) {
                    adventure.removeFromRealm();
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "delete adventures: " + deleteResult.getErr());
                }

            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "delete adventures: " + error.getMessage());
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    private void pushNewAdventures() {

        // Sends each adventure returned by findNewAdventures and stores the aid from an OK answer;
        // failures keep the entry for the next run.
        ParentUser user = getParentUser();
        AdventureRepository advRepo = new AdventureRepository(mContext);
        MBClient client = new MBClient(user);
        List<Adventure> newAdvs = advRepo.findNewAdventures();

        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();

        for (int i = 0; i < newAdvs.size(); i++) {

            Adventure adventure = newAdvs.get(i);

            try {
                // The adventure's stored cid is sent, so for a child added during this run it is
                // the cid that syncChildren wrote.
                AddAdventureResult addAdventureResult = client.addAdventure(
                        adventure.getCid(),
                        adventure.getTimestamp(),
                        null,
                        adventure.getTitle(),
                        adventure.getComment()
                );

                if (addAdventureResult.getStatus().equals("OK")) {
                    adventure.setAid(addAdventureResult.getAid());
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "add adventures: " + addAdventureResult.getErr());
                }

            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "add adventures: " + error.getMessage());
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    private void pushModifiedAdventures() {
        // Sends every modified adventure with its aid and clears modified after an OK answer.
        ParentUser user = getParentUser();

        AdventureRepository advRepo = new AdventureRepository(mContext);
        MBClient client = new MBClient(user);
        List<Adventure> modifiedAdventures = advRepo.findModifiedAdventures();
        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();

        for (int i = 0; i < modifiedAdventures.size(); i++) {
            Adventure adventure = modifiedAdventures.get(i);
            try {
                SimpleResult editAdventureResult = client.editAdventure(
                        adventure.getAid(),
                        adventure.getCid(),
                        adventure.getTimestamp(),
                        null,
                        adventure.getTitle(),
                        adventure.getComment()
                );
                if (editAdventureResult.getStatus().equals("OK")) {
                    adventure.setModified(0);
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "edit adventures: " + editAdventureResult.getErr());
                }
            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "edit adventures: " + error.getMessage());
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    private void syncMilestones(final Child child, String overview) {
        // Fetches milestones for one child since its MILESTONE state, or one milestone by id when
        // overview is set, applies them in one transaction, and then pushes new, modified and
        // deleted milestones.
        ParentUser user = getParentUser();
        MBClient client = new MBClient(user);

        ChildRepository repository  = new ChildRepository(mContext);
        MilestoneRepository milestoneRepo = new MilestoneRepository(mContext);
        // sync kind 1: milestones
        ChildDataSyncState syncState = repository.getSyncState(child, ChildDataSyncState.ChildSyncKind.MILESTONE);

        long syncTimestamp = syncState == null ? 0 : syncState.getSyncTimestamp();
        GetMilestonesResult result = null;

        // Same rule as for adventures: an overview id sends timestamp 0.
        long timestamp = overview != null ? 0 : syncTimestamp;

        try {
            result = client.getMilestones(
                    child.getCid(),
                    Long.toString(timestamp),
                    overview
            );

        } catch (RetrofitError error) {
            Log.v(LOG_TAG, "get milestones: " + error.getMessage());
            // The error paths push local milestone changes and return without touching the sync
            // state.
            pushNewMilestones();
            pushModifiedMilestones();
            pushDeletedMilestones();
            return;
        }

        if (result.getStatus().equals("ERR")) {
            Log.v(LOG_TAG, "get milestones: " + result.getErr());
            pushNewMilestones();
            pushModifiedMilestones();
            pushDeletedMilestones();
            return;
        } else {
            List<Milestone> milestones = result.getMi();

            if (milestones != null) {
                Realm realm = Realm.getInstance(mContext);
                // Opened only when the answer carries a list; a null list skips both the merge and
                // the state update.
                realm.beginTransaction();
                for (Milestone mil : milestones) {
                    // A deleted milestone is removed by mid wherever it is stored; an unknown one
                    // is ignored.
                    if (mil.getDeleted() != 0) {
                        Milestone existingMilestone = milestoneRepo.findMilestoneMid(mil.getMid());
                        if (existingMilestone != null) {
                            existingMilestone.removeFromRealm();
                        }
                    } else {

                        // Milestones whose cid matches no local child are skipped.
                        Child existingChild = repository.findChildCid(mil.getCid());

                        if (existingChild != null) {
                            Milestone existingMilestone = milestoneRepo.findMilestoneMid(mil.getMid());
                            // A locally edited milestone keeps its values, and its images are not
                            // merged on this pass.
                            if (existingMilestone != null && existingMilestone.getModified() > 0) {
                                // A local edit still to push is kept for the push below.
                                continue;
                            } else if (existingMilestone != null) {
                                existingMilestone.setChildID(child.getId());
                                existingMilestone.setCid(mil.getCid());
                                existingMilestone.setCont(mil.getCont());
                                existingMilestone.setUid(mil.getUid());
                                existingMilestone.setTs(mil.getTs());
                                existingMilestone.setKind(mil.getKind());
                                existingMilestone.setLastSync(new Date());
                            } else {
                                // New milestones get the next local id and the synced child's
                                // local id.
                                mil.setChildID(child.getId());
                                mil.setId(milestoneRepo.getNextPrimaryID());
                                mil.setLastSync(new Date());
                                existingMilestone = realm.copyToRealm(mil);
                            }

                            // The image merge runs for both updated and newly inserted milestones:
                            // unknown images are linked to the milestone, while images already
                            // known by iid are updated or removed.
                            if (mil.getImg() !=null && mil.getImg().size() > 0) {
                                for (Image image : mil.getImg()) {

                                    Image local = realm.where(Image.class).equalTo("iid", image.getIid()).findFirst();
                                    if (local == null) {
                                        image.setId(nextImagePrimaryID(realm));
                                        Image realmImage = realm.copyToRealm(image);
                                        existingMilestone.getImages().add(realmImage);
                                    } else {
                                        if (image.getDeleted() != 0) {
                                            if (local.getLocalFilePath() != null && !local.getLocalFilePath().equals("")) {
                                                BitmapHelper.deletePictureAtPath(local.getLocalFilePath());
                                            }
                                            if (local.getThumbnailPath() != null && !local.getThumbnailPath().equals("")) {
                                                BitmapHelper.deletePictureAtPath(local.getThumbnailPath());
                                            }
                                            local.removeFromRealm();
                                        } else {
                                            local.setDeleted(image.getDeleted());
                                            local.setUri(image.getUri());
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
                // A single milestone fetched for the overview keeps the timestamp it had.
                if (syncState != null) {
                    // Unlike with adventures, the state advances whenever a list arrived, even an
                    // empty one or one whose entries were all skipped.
                    syncState.setSyncTimestamp(overview != null ? syncTimestamp : getUnixTimestamp());
                } else {
                    syncState = realm.createObject(ChildDataSyncState.class);
                    syncState.setSyncTimestamp(overview != null ? syncTimestamp : getUnixTimestamp());
                    // Keyed by the child's cid, as for adventures.
                    syncState.setChildId(child.getCid());
                    syncState.setSyncKind(ChildDataSyncState.ChildSyncKind.MILESTONE);
                }
                realm.commitTransaction();
                realm.close();
            }
            // get all milestones and push the data to the server
            pushNewMilestones();
            pushModifiedMilestones();
            pushDeletedMilestones();
        }
    }

    /**
     * Deletes flagged milestones on the server by mid and removes each row after an OK answer; the
     * transaction spans all requests.
     */
    private void pushDeletedMilestones() {
        ParentUser user = getParentUser();
        MBClient client = new MBClient(user);
        MilestoneRepository milestoneRepo = new MilestoneRepository(mContext);
        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();
        List<Milestone> deletedMilestones = milestoneRepo.findDeletedMilestones();
        for (int i = 0; i < deletedMilestones.size(); i++) {
            Milestone milestone = deletedMilestones.get(i);
            try {
                SimpleResult deleteMilestoneResult = client.deleteMilestone(milestone.getMid());
                if (deleteMilestoneResult.getStatus().equals("OK")) {
                    milestone.removeFromRealm();
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "delete milestones: " + deleteMilestoneResult.getErr());
                }
            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "delete milestones: " + error.getMessage());
            }
        }

        realm.commitTransaction();
        realm.close();
    }
    /**
     * Adds each new milestone with its cid, ts, kind, title and comments, and stores the returned
     * mid.
     */
    private void pushNewMilestones() {
        ParentUser user = getParentUser();
        MBClient client = new MBClient(user);
        MilestoneRepository milestoneRepo = new MilestoneRepository(mContext);
        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();
        List<Milestone> newMilestones = milestoneRepo.findNewMilestones();
        for (int i = 0; i < newMilestones.size(); i++) {
            Milestone milestone = newMilestones.get(i);
            try {
                AddMilestoneResult addMilestoneResult = client.addMilestone(
                        milestone.getCid(),
                        milestone.getTs(),
                        milestone.getKind(),
                        null,
                        milestone.getTitle(),
                        milestone.getComments()
                );

                if (addMilestoneResult.getStatus().equals("OK")) {
                    milestone.setMid(addMilestoneResult.getMid());
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "add milestones: " + addMilestoneResult.getErr());
                }
            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "add milestones: " + error.getMessage());
            }
        }

        realm.commitTransaction();
        realm.close();
    }
    /**
     * Sends each modified milestone, identified by mid, and clears modified after an OK answer.
     */
    private void pushModifiedMilestones() {
        ParentUser user = getParentUser();
        MBClient client = new MBClient(user);
        MilestoneRepository milestoneRepo = new MilestoneRepository(mContext);
        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();
        List<Milestone> modifiedMilestones = milestoneRepo.findModifiedMilestones();

        for (int i = 0; i < modifiedMilestones.size(); i++) {
            Milestone milestone = modifiedMilestones.get(i);
            try {
                SimpleResult editMilestoneResult = client.editMilestone(
                        milestone.getCid(),
                        milestone.getTs(),
                        milestone.getMid(),
                        milestone.getKind(),
                        null,
                        milestone.getTitle(),
                        milestone.getComments()
                );
                if (editMilestoneResult.getStatus().equals("OK")) {
                    milestone.setModified(0);
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else{
                    Log.v(LOG_TAG, "edit milestones: " + editMilestoneResult.getErr());
                }
            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "edit milestones: " + error.getMessage());
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    private void syncNotes(final Child child, String overview) {

        // New and modified notes are pushed before the fetch, because an existing note below is
        // overwritten and its modified flag cleared without regard to local edits.
        pushNewNotes();
        pushModifiedNotes();

        ParentUser user = getParentUser();
        MBClient mbClient = new MBClient(user);

        ChildRepository repository = new ChildRepository(mContext);
        NoteRepository noteRepo    = new NoteRepository(mContext);

        // sync kind 3: notes
        final ChildDataSyncState syncState = repository.getSyncState(child, ChildDataSyncState.ChildSyncKind.NOTE);

        // The timestamp is passed on as a long here, not as a string as for the other entry kinds.
        long syncTimestamp = syncState == null ? 0 : syncState.getSyncTimestamp();
        GetNotesResult result = null;

        long timestamp = overview != null ? 0 : syncTimestamp;

        try {
            result = mbClient.getNotes(child.getCid(), timestamp, overview);

        } catch (RetrofitError error) {
            Log.v(LOG_TAG, "get notes: " + error.getMessage());
            // The error paths push new and modified notes a second time, along with deletions,
            // then return without a state change.
            pushNewNotes();
            pushModifiedNotes();
            pushDeletedNotes();
            return;
        }

        if (result.getStatus().equals("ERR")) {
            Log.v(LOG_TAG, "get notes: " + result.getErr());
            pushNewNotes();
            pushModifiedNotes();
            pushDeletedNotes();
            return;
        } else {
            List<Note> notes = result.getNo();

            if (notes != null) {

                Realm realm = Realm.getInstance(mContext);
                realm.beginTransaction();

                for (Note note : notes) {
                    // A server deletion removes the local note by nid; deletions flagged on the
                    // device are sent only after this merge.
                    if (note.getDeleted() != 0) {
                        Note existingNote = noteRepo.findNote(note.getNid());
                        if (existingNote != null) {
                            existingNote.removeFromRealm();
                        }
                    } else {

                        // Notes whose cid matches no local child are skipped.
                        Child existingChild = repository.findChildCid(note.getCid());

                        if (existingChild != null) {
                            Note existingNote = noteRepo.findNote(note.getNid());
                            if (existingNote != null) {
                                existingNote.setCid(note.getCid());
                                existingNote.setKind(note.getKind());
                                existingNote.setUid(note.getUid());
                                existingNote.setCont(note.getCont());
                                existingNote.setTs(note.getTs());
                                existingNote.setChildID(child.getId());
                                existingNote.setLastSync(new Date());
                                existingNote.setModified(0);
                            } else {
                                // New notes get the next local id and the synced child's local id.
                                Log.v("SYNC_NOTE", "add note: " + note.getCont());
                                note.setChildID(child.getId());
                                note.setId(noteRepo.getNextPrimaryID());
                                note.setLastSync(new Date());
                                realm.copyToRealm(note);
                            }

                        }
                    }
                }

                // A single note fetched for the overview keeps the timestamp it had.
                if (syncState != null) {
                    // Advances whenever a list arrived, as for milestones.
                    syncState.setSyncTimestamp(overview != null ? syncTimestamp : getUnixTimestamp());
                } else {
                    ChildDataSyncState state = realm.createObject(ChildDataSyncState.class);
                    state.setSyncTimestamp(overview != null ? syncTimestamp : getUnixTimestamp());
                    state.setChildId(child.getCid());
                    state.setSyncKind(ChildDataSyncState.ChildSyncKind.NOTE);
                }

                realm.commitTransaction();
                realm.close();
            }
            // Local note deletions go out last, and only on the OK path.
            pushDeletedNotes();
        }
    }

    private void pushNewNotes() {
        // Adds each new note and stores the returned nid; the content is sent through
        // getRequestCont and ts is cast to long.
        ParentUser user = getParentUser();
        MBClient mbClient = new MBClient(user);
        NoteRepository noteRepo    = new NoteRepository(mContext);
        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();
        List<Note> newNotes = noteRepo.findNewNotes();
        for (int i = 0; i < newNotes.size(); i++) {
            Note note = newNotes.get(i);
            try {
                AddNoteResult addNoteResult = mbClient.addNote(
                        note.getCid(),
                        note.getKind(),
                        note.getRequestCont(),
                        (long) note.getTs(),
                        note.getTitle(),
                        note.getComments()
                );

                if (addNoteResult.getStatus().equals("OK")) {
                    note.setNid(addNoteResult.getNid());
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "add notes: " + addNoteResult.getErr());
                }

            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "add notes: " + error.getMessage());
            }
        }
        realm.commitTransaction();
        realm.close();
    }
    private void pushModifiedNotes() {
        // Sends each modified note by nid and clears modified after an OK answer.
        ParentUser user = getParentUser();
        MBClient mbClient = new MBClient(user);
        NoteRepository noteRepo    = new NoteRepository(mContext);
        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();
        List<Note> modifiedNotes = noteRepo.findModifiedNotes();

        for (int i = 0; i < modifiedNotes.size(); i++) {
            Note note = modifiedNotes.get(i);
            try {
                SimpleResult editNotesResult = mbClient.editNote(
                        note.getNid(),
                        note.getCid(),
                        note.getKind(),
                        note.getRequestCont(),
                        (long) note.getTs(),
                        note.getTitle(),
                        note.getComments()
                );

                if (editNotesResult.getStatus().equals("OK")) {
                    note.setModified(0);
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "edit notes: " + editNotesResult.getErr());
                }
            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "edit notes: " + error.getMessage());
            }
        }

        realm.commitTransaction();
        realm.close();
    }
    private void pushDeletedNotes() {
        // Deletes flagged notes on the server by nid and removes each row after an OK answer.
        ParentUser user = getParentUser();
        MBClient mbClient = new MBClient(user);
        NoteRepository noteRepo    = new NoteRepository(mContext);
        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();
        List<Note> deletedNotes = noteRepo.findDeletedNotes();
        for (int i = 0; i < deletedNotes.size(); i++) {
            Note note = deletedNotes.get(i);
            try {
                SimpleResult deleteNoteResult = mbClient.deleteNote(note.getNid());
                if (deleteNoteResult.getStatus().equals("OK")) {
                    note.removeFromRealm();
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "delete notes: " + deleteNoteResult.getErr());
                }
            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "delete notes: " + error.getMessage());
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Takes all images that are new (IID == 0)
     * and pushes them to the server
     */
    private void pushNewImages() {
        // Matches owners that hold at least one image with iid 0, copied because an owner leaves the
        // live result once its images are uploaded. makeAddImageRequest then uploads only those
        // images of each owner. One transaction spans all uploads.
        ParentUser user = getParentUser();
        MBClient client = new MBClient(user);

        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();

        // image kinds: 4 child, 1 milestone, 2 adventure
        List<Child> modifiedChildren = new ArrayList<Child>(realm.where(Child.class).equalTo("images.iid", 0).findAll());
        for (int i = 0; i < modifiedChildren.size(); i++) {
            Child child = modifiedChildren.get(i);
            // A child's own cid serves as both the cid and the owner number, while milestones and
            // adventures send their mid or aid.
            makeAddImageRequest(child.getImages(), client, user, child.getCid(), 4, child.getCid());
        }

        List<Milestone> modifiedMilestones = new ArrayList<Milestone>(realm.where(Milestone.class).equalTo("images.iid", 0).findAll());
        for (int i = 0; i < modifiedMilestones.size(); i++) {
            Milestone milestone = modifiedMilestones.get(i);
            makeAddImageRequest(milestone.getImages(), client, user, milestone.getCid(), 1, milestone.getMid());
        }

        List<Adventure> modifiedAdventures = new ArrayList<Adventure>(realm.where(Adventure.class).equalTo("images.iid", 0).findAll());
        for (int i = 0; i < modifiedAdventures.size(); i++) {
            Adventure adventure = modifiedAdventures.get(i);
            makeAddImageRequest(adventure.getImages(), client, user, adventure.getCid(), 2, adventure.getAid());
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Uploads the images with iid 0 from one owner's list as JPEG files and stores each returned
     * iid. Images that already have a server id are skipped, and failed uploads keep iid 0 for the
     * next run. The caller's transaction has to be open, since iid is written here.
     */
    private void makeAddImageRequest(List<Image> images, MBClient client, ParentUser user, int cid, int kind, int knr) {
        for (int i = 0; i < images.size(); i++) {
            Image image = images.get(i);

            if (image.getIid() != 0) {
                continue;
            }
            try {
                File photo = new File(image.getLocalFilePath());
                AddImageResult addImageCreateResult = client.addImage(
                        cid,
                        kind,
                        knr,
                        new TypedFile("image/jpeg", photo)
                );
                // After the iid is set, the same index is visited again and skipped by the check
                // above, since this is the owner's plain image list and does not shrink.
                if (addImageCreateResult.getStatus().equals("OK")) {
                    image.setIid(addImageCreateResult.getIid());
                    // check this image again
                    i--;
                } else {
                    Log.v(LOG_TAG, "add image: " + addImageCreateResult.getErr());
                }
            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "add images: " + error.getMessage());
            }
        }
    }
    /**
     * Takes all images that are deleted and pushes the deletion to the server
     */
    private void pushDeletedImages() {
        // Runs before children are fetched in executeSync: each image with deleted above 0 is
        // deleted on the server, and its row is removed after an OK answer, all inside one
        // transaction.
        ParentUser user = getParentUser();
        MBClient client = new MBClient(user);
        Realm realm = Realm.getInstance(mContext);
        realm.beginTransaction();
        List<Image> deletedImages = getDeletedImages(realm);
        for (int i = 0; i < deletedImages.size(); i++) {
            final Image image = deletedImages.get(i);
            try {
                SimpleResult deleteImageResult = client.deleteImage(image.getIid());
                if (deleteImageResult.getStatus().equals("OK")) {
                    image.removeFromRealm();
                    // the entry leaves the result list, so stay at this index
                    i--;
                } else {
                    Log.v(LOG_TAG, "delete image: " + deleteImageResult.getErr());
                }
            } catch (RetrofitError error) {
                Log.v(LOG_TAG, "delete images: " + error.getMessage());
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Fetch all images that have no local file but are not deleted
     */
    public void loadImages() {
        // Picks images whose localFilePath is exactly the empty string. Each one with a uri and no
        // deletion flag gets its own single-thread executor running an ImageLoaderDownloader, so
        // the downloads run side by side and this method returns without waiting.
        Realm realm = Realm.getInstance(mContext);
        List<Image> unsyncedImages = realm.where(Image.class).equalTo("localFilePath", "").findAll();

        for (Image image : unsyncedImages) {
            String url = image.getUri();

            if (url != null && image.getDeleted() == 0) {

                ExecutorService executorService = Executors.newSingleThreadExecutor();

                // The file name is derived from the url by BitmapHelper.
                String filename = BitmapHelper.generatePictureName(url);
                executorService.submit(new ImageLoaderDownloader(image.getId(), url, filename, mContext));
            }

        }
    }

    private List<Image> getDeletedImages(Realm realm) {
        // Compared as a double, so any positive deleted value counts.
        return realm.where(Image.class).greaterThan("deleted", 0.0).findAll();
    }

    private int nextImagePrimaryID(Realm realm) {
        // The next id is the current largest image id plus one, e.g. 41 gives 42; called inside an
        // open transaction, it also counts ids handed out earlier in the same pass.
        return realm.where(Image.class).findAll().max("id").intValue() + 1;
    }
    public static long getUnixTimestamp() {
        // Whole seconds since the epoch, with the remainder dropped; e.g. 12,345,678 ms becomes
        // 12,345.
        return System.currentTimeMillis() / 1000L;
    }


    /**
     * Asks the server asynchronously for an overview of existing ids. On OK, the step and kind id
     * arrays for de, en and pt become RealmInt lists, and syncOverview runs on a new thread, since
     * it makes blocking requests. A failure is logged and reported to Crashlytics.
     */
    public void getOverview() {
        new MBClient(getParentUser()).getOverview(new Callback<GetOverviewResult>() {
            @Override
            public void success(GetOverviewResult getOverviewResult, Response response) {

                if (getOverviewResult.getStatus().equals("OK")) {


                    getOverviewResult.getOverview().getSteps().setDeRealm(setRealmList(getOverviewResult.getOverview().getSteps().getDe()));
                    getOverviewResult.getOverview().getSteps().setEnRealm(setRealmList(getOverviewResult.getOverview().getSteps().getEn()));
                    getOverviewResult.getOverview().getSteps().setPtRealm(setRealmList(getOverviewResult.getOverview().getSteps().getPt()));

                    getOverviewResult.getOverview().getKinds().setDeRealm(setRealmList(getOverviewResult.getOverview().getKinds().getDe()));
                    getOverviewResult.getOverview().getKinds().setEnRealm(setRealmList(getOverviewResult.getOverview().getKinds().getEn()));
                    getOverviewResult.getOverview().getKinds().setPtRealm(setRealmList(getOverviewResult.getOverview().getKinds().getPt()));

                    final Overview overview = getOverviewResult.getOverview();

                    new Thread() {
                        public void run() {
                            syncOverview(overview, getParentUser());
                        }
                    }.start();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("DEBUG", "Error Get Overview" + error.getCause() + error.getMessage());
                Crashlytics.logException(error);
            }
        });

    }

    /**
     * Compares overview ids with local rows and fetches what is missing: single steps by sid for
     * de and en, a full kind reload per language for each missing kind id, partner data when
     * present, a full children fetch for an unknown child cid, and single adventures, milestones
     * or notes for a known child. Exceptions are logged and end the check.
     */
    public void syncOverview(Overview overview, ParentUser user) {

        Realm realm = Realm.getInstance(mContext);

        try {

            // Each missing step triggers its own syncSteps call, with that sid as the overview
            // parameter.
            for (int i = 0; i < overview.getSteps().getDeRealm().size(); i++) {
                Step step = realm.allObjects(Step.class).where().equalTo("sid", overview.getSteps().getDeRealm().get(i).getVal()).findFirst();
                if (step == null) {
                    syncSteps(user, "de", String.valueOf(overview.getSteps().getDeRealm().get(i).getVal()));
                }
            }

            for (int i = 0; i < overview.getSteps().getEnRealm().size(); i++) {
                Step step = realm.allObjects(Step.class).where().equalTo("sid", overview.getSteps().getEnRealm().get(i).getVal()).findFirst();
                if (step == null) {
                    syncSteps(user, "en", String.valueOf(overview.getSteps().getEnRealm().get(i).getVal()));
                }
            }

            for (int i = 0; i < overview.getKinds().getDeRealm().size(); i++) {
                StepKind kind = realm.allObjects(StepKind.class).where().equalTo("kid", overview.getKinds().getDeRealm().get(i).getVal()).findFirst();
                // Each missing kind id starts a full reload for that language, so three missing
                // ids give three reloads.
                if (kind == null) {
                    loadKind(user, "de");
                }
            }

            for (int i = 0; i < overview.getKinds().getEnRealm().size(); i++) {
                StepKind kind = realm.allObjects(StepKind.class).where().equalTo("kid", overview.getKinds().getEnRealm().get(i).getVal()).findFirst();
                if (kind == null) {
                    loadKind(user, "en");
                }
            }

            if (overview.getPartner() != null) {
                syncPartner(user);
            }

            for (int i = 0; i < overview.getChilds().size(); i++) {
                Child child = realm.where(Child.class).equalTo("cid", overview.getChilds().get(i).getCid()).findFirst();
                if (child == null) {
                    // An unknown cid fetches all children from timestamp 0; that child's entries
                    // are not checked in this pass.
                    syncChildren(0);
                } else {
                    if (overview.getChilds().get(i).getAd() != null) {
                        for (int y = 0; y < overview.getChilds().get(i).getAd().size(); y++) {
                            // Adventures are looked up by aid across all local adventures, and the
                            // id goes out as a string to fetch just that entry.
                            Adventure adventure = realm.allObjects(Adventure.class).where().equalTo("aid", overview.getChilds().get(i).getAd().get(y).getId()).findFirst();
                            if (adventure == null) {
                                Log.v(LOG_TAG, "get adventures: " + overview.getChilds().get(i).getAd().get(y).getId());
                                syncAdventures(child, String.valueOf(overview.getChilds().get(i).getAd().get(y).getId()));
                            }
                        }
                    }

                    if (overview.getChilds().get(i).getMi() != null) {
                        for (int z = 0; z < overview.getChilds().get(i).getMi().size(); z++) {
                            Milestone milestone = realm.allObjects(Milestone.class).where().equalTo("mid", overview.getChilds().get(i).getMi().get(z).getId()).findFirst();
                            if (milestone == null) {
                                Log.v(LOG_TAG, "get milestone: " + overview.getChilds().get(i).getMi().get(z).getId());
                                syncMilestones(child, String.valueOf(overview.getChilds().get(i).getMi().get(z).getId()));
                            }
                        }
                    }

                    if (overview.getChilds().get(i).getNo() != null) {
                        for (int x = 0; x < overview.getChilds().get(i).getNo().size(); x++) {
                            Note note = realm.allObjects(Note.class).where().equalTo("nid", overview.getChilds().get(i).getNo().get(x).getId()).findFirst();
                            if (note == null) {
                                Log.v(LOG_TAG, "get note: " + overview.getChilds().get(i).getNo().get(x).getId());
                                syncNotes(child, String.valueOf(overview.getChilds().get(i).getNo().get(x).getId()));
                            }
                        }
                    }
                }
            }

        } catch
                (Exception e) {
            Log.e("DEBUG", "Error Sync Overview" + e.getCause() + e.getMessage());
        } finally {
            realm.close();
        }

    }

    /**
     * Fetches the partner asynchronously; an OK answer is written to Realm on a background
     * AsyncTask, and any other answer or a failure is only logged.
     */
    public void syncPartner(ParentUser user) {

        new MBClient(user).getPartner(new Callback<PartnerResult>() {
            @Override
            public void success(final PartnerResult partnerResult, Response response) {

                if (partnerResult.getStatus().equals("OK")) {

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            Logger.debug(TAG, "success#doInBackground");


                            Realm realm = Realm.getInstance(mContext);
                            realm.beginTransaction();

                            //remove old partner; a pending invitation (state 4) is left to the invite check
                            RealmResults<Partner> allPartner = realm.where(Partner.class).findAll();
                            if (partnerResult.getState() != 4) allPartner.clear();


                            // State 0 or 4 stores no new row; any other state leaves one new
                            // Partner holding the server's pid, state and name after the old rows
                            // were cleared.
                            if (partnerResult.getState() != 0 && partnerResult.getState() != 4) {
                                Partner partner = realm.createObject(Partner.class);

                                partner.setPid(partnerResult.getPid());
                                partner.setState(partnerResult.getState());
                                partner.setName(partnerResult.getName());
                            }

                            realm.commitTransaction();
                            realm.close();
                            Logger.debug(TAG, "success#doInBackground#done");
                            return null;
                        }
                    }.execute();


                } else {

                    Log.v("DEBUG", "Fail Partner");

                }
            }

            @Override
            public void failure(RetrofitError error) {

                Log.v("DEBUG", "Fail Partner");
            }
        });

    }

    /**
     * Zeroes the step-kind timestamp so the request that follows asks from 0.
     */
    public void loadKind(ParentUser user, String lang) {

        // force reload
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREFERENCE_STEPS_KIND_SYNC_TIMESTAMP, 0);
        editor.apply();

        syncStepKinds(user, lang);
    }

    /**
     * Fetches step kinds for one language since the shared timestamp. A non-empty OK answer
     * replaces every stored kind of that language and stores the time taken before the request. An
     * empty answer changes nothing, and a failure resets the timestamp to 0.
     */
    public void syncStepKinds(ParentUser user, final String lang) {

        long timestamp = mPreferences.getLong(DataSynchronizer.PREFERENCE_STEPS_KIND_SYNC_TIMESTAMP, 0);
        final long u_timestamp = getUnixTimestamp();

        MBClient client = new MBClient(user);
        client.getStepKinds(lang, String.valueOf(timestamp), new Callback<GetStepKindsResult>() {

            @Override
            public void success(GetStepKindsResult getStepKindsResult, Response response) {
                if (getStepKindsResult.getStatus().equals("OK")) {

                    Realm realm = Realm.getInstance(mContext);

                    if (getStepKindsResult.getKinds() != null && getStepKindsResult.getKinds().size() > 0) {
                        realm.beginTransaction();
                        // All kinds of this language are deleted before the answer's kinds are
                        // copied in, so the stored set matches the last non-empty answer.
                        RealmResults<StepKind> kinds = realm.where(StepKind.class).equalTo("lang", lang).findAll();
                        kinds.clear();

                        for (StepKind kind : getStepKindsResult.getKinds()) {

                            realm.copyToRealm(kind);

                        }

                        realm.commitTransaction();

                        final SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putLong(DataSynchronizer.PREFERENCE_STEPS_KIND_SYNC_TIMESTAMP, u_timestamp);
                        editor.apply();
                    }


                    realm.close();

                }
            }

            @Override
            public void failure(RetrofitError error) {

                Log.v("DEBUG", "Fail" + error.getCause() + error.getMessage());

                // reset timestamp

                final SharedPreferences.Editor editor = mPreferences.edit();
                editor.putLong(DataSynchronizer.PREFERENCE_STEPS_KIND_SYNC_TIMESTAMP, 0);
                editor.apply();

            }
        });


    }
    /**
     * Fetches steps for one language, or one step when overview carries a sid; a non-empty OK
     * answer is merged by sid, and the time taken before the request is stored.
     */
    public void syncSteps(ParentUser user, final String lang, String overview) {

        MBClient client = new MBClient(user);

        long timestamp = mPreferences.getLong(DataSynchronizer.PREFERENCE_STEPS_SYNC_TIMESTAMP, 0);
        final long u_timestamp = getUnixTimestamp();

        client.getSteps(lang, overview, String.valueOf(timestamp), new Callback<GetStepsResult>() {

            @Override
            public void success(GetStepsResult getStepsResult, Response response) {

                Realm realm = Realm.getInstance(mContext);

                if (getStepsResult.getStatus().equals("OK")) {

                    List<Step> steps = getStepsResult.getSteps();

                    if (steps != null && steps.size() > 0) {
                        realm.beginTransaction();


                        for (Step step : steps) {

                            // Matched by sid alone, so an existing step row is updated in place
                            // with every field from the server, lang included.
                            Step stepExists = realm.where(Step.class).equalTo("sid", step.getSid()).findFirst();

                            if (stepExists == null) {

                                realm.copyToRealm(step);

                            } else {
                                stepExists.setDays(step.getDays());
                                stepExists.setDeleted(step.getDeleted());
                                stepExists.setKind(step.getKind());
                                stepExists.setLang(step.getLang());
                                stepExists.setPeriod(step.getPeriod());
                                stepExists.setSid(step.getSid());
                                stepExists.setTeaser(step.getTeaser());
                                stepExists.setText(step.getText());
                                stepExists.setTitle(step.getTitle());
                                stepExists.setTime(step.getTime());

                            }


                        }

                        realm.commitTransaction();

                        final SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putLong(DataSynchronizer.PREFERENCE_STEPS_SYNC_TIMESTAMP, u_timestamp);
                        editor.apply();

                    }

                } else {
                    // A non-OK answer, like a failure, zeroes the shared timestamp, so the next
                    // call for any language asks from 0.
                    Log.v(TAG, "Fail Get Steps");
                    final SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putLong(DataSynchronizer.PREFERENCE_STEPS_SYNC_TIMESTAMP, 0);
                    editor.apply();

                }

                realm.close();
            }

            @Override
            public void failure(RetrofitError error) {

                Log.e(TAG, "Fail " + error.getCause() + error.getMessage(), error);
                final SharedPreferences.Editor editor = mPreferences.edit();
                editor.putLong(DataSynchronizer.PREFERENCE_STEPS_SYNC_TIMESTAMP, 0);
                editor.apply();

            }
        });


    }
    /**
     * Wraps each int in a RealmInt, keeping the order; e.g. {3, 5} gives a two-entry list, and
     * null gives an empty list.
     */
    public RealmList<RealmInt> setRealmList(int[] array) {

        if (array == null) {
            return new RealmList<>();
        } else {
            RealmList<RealmInt> result = new RealmList<>();
            for (int i = 0; i < array.length; ++i) {
                result.add(new RealmInt(array[i]));
            }
            return result;
        }
    }
}
