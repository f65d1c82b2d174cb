/*
 * Pulls a signed-in parent's data from the server into the local Realm database: children first,
 * then for each saved child its milestones, notes and adventures, plus steps and step kinds per
 * language and the partner record. Each request increments a shared pending counter before it is
 * sent, and each callback, on success or failure, decrements it. When the counter reaches zero,
 * the listener's onLoadingFinished fires. The nested requests are sent inside the children
 * callback before that callback's own decrement, so the counter cannot drop to zero early. All
 * callbacks write through the one Realm opened in the constructor, so they must be delivered on
 * that thread.
 */
package com.solnodor.Network;

import android.content.Context;
import android.util.Log;

import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.LanguageHelper;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.AdventureRepository;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.GetAdventuresResult;
import com.solnodor.Network.Model.GetChildsResult;
import com.solnodor.Network.Model.GetMilestonesResult;
import com.solnodor.Network.Model.GetNotesResult;
import com.solnodor.Network.Model.GetStepKindsResult;
import com.solnodor.Network.Model.GetStepsResult;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.MilestoneRepository;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.NoteRepository;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.PartnerResult;
import com.solnodor.Network.Model.Step;
import com.solnodor.Network.Model.StepKind;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DataLoader {

    /**
     * Receives the outcome of a load. Errors are reported per failed request and do not stop the
     * others, so onLoadingError can fire several times before onLoadingFinished. The error
     * argument is null when the server answered with a non-OK status; message then carries the
     * server's err text.
     */
    public interface DataLoaderResultListener {
        public void onLoadingFinished(DataLoader loader);
        public void onLoadingError(DataLoader loader, RetrofitError error, String message);
    }

    /**
     * Optional. Every notification checks it for null, so a load started without a listener still
     * runs and writes data, only silently.
     */
    private DataLoaderResultListener resultListener;
    private Context context;
    /**
     * Opened once per loader. Every write in this class goes through it, inside
     * beginTransaction/commitTransaction pairs.
     */
    private Realm realm;
    /**
     * Number of requests sent but not yet answered. Example: one child, and translations
     * ["en","de"] containing the device language, gives 1 (children) + 3 (milestones, notes,
     * adventures) + 2 (steps) + 2 (step kinds) + 1 (partner) = 9. The children callback's own
     * decrement then leaves 8.
     */
    private int count;

    /**
     * Realm.getInstance opens the default database for this context, and the instance belongs to
     * the calling thread.
     */
    public DataLoader(Context context) {
        this.context = context;
        realm = Realm.getInstance(context);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////
    // LOAD DATA STEPS
    // 1. LOAD CHILDREN FIRST FROM EXTERNAL SOURCE
    // 2. THEN MILESTONES, NOTES AND ADVENTURES FOR EACH CHILD
    // /////////////////////////////////////////////////////////////////////////////////////////////////

    public void loadData() throws Exception {
        // When no parent with a token exists, the listener is told the load finished at once. When
        // children are already stored, nothing is requested and the listener is not called at all.
        loadChildren();
    }

    /**
     * Reads the counter only. Image downloads started by loadImages are not counted.
     */
    public boolean isLoading() {
        return count != 0;
    }

    public void setResultListener(DataLoaderResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Called at the end of every callback. Checking for zero after the decrement is what turns the
     * last outstanding reply into the onLoadingFinished call.
     */
    private void countDown() {
        count--;
        if (count == 0 && resultListener != null) {
            resultListener.onLoadingFinished(this);
        }
    }

    /**
     * Takes the largest stored image id plus one. It is queried again right before each
     * copyToRealm, and Realm shows a transaction's uncommitted objects to queries on the same
     * thread. So if the largest stored id was 12, ids in one batch run 13, 14, 15.
     */
    private int nextImagePrimaryID() {
        return realm.where(Image.class).findAll().max("id").intValue() + 1;
    }

    /**
     * A child counts as a duplicate when an entry already kept has the same kind, name and birth
     * but a different cid. Example: entries (cid 5, "Ana") and (cid 9, "Ana") with equal kind and
     * birth keep only cid 5.
     */
    private boolean isDuplicateInList(List<Child> rs, Child child) {

        for (Child r : rs) {
            if (r.getKind().equals(child.getKind()) && r.getName().equals(child.getName()) &&
                    r.getBirth() == child.getBirth() && r.getCid() != child.getCid()) {
                return true;
            }
        }
        return false;
    }

    private void loadChildren() {

        // The first parent whose token is not empty is taken as the signed-in account, and it is
        // passed to every MBClient below.
        final ParentUser parent = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
        if (parent == null) {

            if (resultListener != null) resultListener.onLoadingFinished(this);
            return;
        }

        // Children are fetched only when the local store holds none. A device that already has
        // children never runs this chain from here.
        RealmResults<Child> cs = realm.where(Child.class).findAll();
        if (cs == null || cs.size() == 0) {

            MBClient client = new MBClient(parent);
            final ChildRepository childRepository = new ChildRepository(context);
            // Captures the loader under a plain name so the anonymous callback can pass it to the
            // listener.
            final DataLoader dataLoader = this;

            Callback<GetChildsResult> result = new Callback<GetChildsResult>() {
                @Override
                public void success(GetChildsResult getChildResults, Response response) {

                    try {

                        // A non-OK status is reported with the server's err text, and the partner
                        // request is then skipped.
                        if (getChildResults.getStatus().equals("OK")) {

                            // An OK reply with no children still goes on to load the partner, but
                            // it requests no per-child data or steps.
                            if (getChildResults.getChild() != null && getChildResults.getChild().size() > 0) {

                                List<Child> childsList = new ArrayList<Child>();
                                for (Child c : getChildResults.getChild()) {

                                    // skip children that duplicate one already in the list
                                    if (!isDuplicateInList(childsList, c)) {
                                        childsList.add(c);
                                    }
                                }
                                // One transaction covers every child and its images, so all of
                                // them are committed together.
                                realm.beginTransaction();

                                for (Child c : childsList) {

                                    // Local ids come from ChildRepository, and lastSync is reset
                                    // to 0 before the copy.
                                    c.setId(childRepository.getNextPrimaryID());
                                    c.setLastSync(0L);
                                    // copyToRealm returns the managed copy. Images are linked to
                                    // that copy's images list, while the img list on the server
                                    // object c is only read.
                                    Child copied = realm.copyToRealm(c);

                                    if (c.getImg() != null && c.getImg().size() > 0) {

                                        for (Image i : c.getImg()) {

                                            i.setId(nextImagePrimaryID());
                                            Image realmImage = realm.copyToRealm(i);
                                            copied.getImages().add(realmImage);
                                        }
                                    }
                                }
                                realm.commitTransaction();

                                // Re-reading from Realm gives managed children with their local
                                // ids, which the per-child loaders store as childID and add to
                                // adventure groups. Since the store held no children when this
                                // load began, these are the ones just saved.
                                RealmResults<Child> childsFromSave = realm.where(Child.class)
                                        .findAll();
                                for (Child c : childsFromSave) {

                                    loadMilestones(parent, c);
                                    loadNotes(parent, c);
                                    loadAdventures(parent, c);
                                }

                                // When the device language is not one of the app's translations,
                                // its steps and step kinds are requested as well. Example: device
                                // "fr" with translations ["en","de"] gives requests for fr, en and
                                // de, six in all. When it is one of them, it is loaded once, by
                                // the loops below.
                                Locale current = Locale.getDefault();
                                String defaultLang = current.getLanguage();
                                List<String> translations = LanguageHelper.getTranslations();
                                if (!translations.contains(defaultLang)) {

                                    loadSteps(parent, defaultLang);
                                    loadStepKinds(parent, defaultLang);
                                }

                                // Steps for all translations are requested first, then step kinds.
                                // Each language's rows are replaced independently when its reply
                                // arrives.
                                for (String lang : translations) {

                                    loadSteps(parent, lang);
                                }

                                for (String lang : translations) {

                                    loadStepKinds(parent, lang);
                                }
                            }

                            loadPartner(parent);
                        }
                        else {

                            if (resultListener != null) resultListener.onLoadingError(dataLoader, null, getChildResults.getErr());
                        }
                    }
                    catch (Exception ex) {

                        // Any exception while reading or saving the reply is reported like a
                        // non-OK status, with the reply's err text. The decrement below still
                        // runs.
                        if (resultListener != null) resultListener.onLoadingError(dataLoader, null, getChildResults.getErr());
                    }

                    countDown();
                }

                @Override
                public void failure(RetrofitError error) {

                    // Transport and HTTP failures are also sent to Crashlytics before the listener
                    // hears of them.
                    Crashlytics.logException(error);

                    Log.d("GETCHILDS", "failure: " + error.getMessage());
                    if (resultListener != null) resultListener.onLoadingError(dataLoader, error, error.getMessage());
                    countDown();
                }
            };
            // Incremented before the request is sent, so isLoading is already true while it is in
            // flight.
            count++;
            client.getChilds("-1", result);
        }
    }
    
    /**
     * Merges milestones by their server mid. A stored one is overwritten with the server fields
     * and relinked to this child. A new one flagged deleted is dropped, and any other is copied in
     * with a fresh local id.
     */
    private void loadMilestones(final ParentUser parent, final Child child) {

        MBClient client = new MBClient(parent);
        final MilestoneRepository milestoneRepository = new MilestoneRepository(context);
        Callback<GetMilestonesResult> result = new Callback<GetMilestonesResult>() {
            @Override
            public void success(GetMilestonesResult getMilestoneResults, Response response) {
                
                if (getMilestoneResults.getStatus().equals("OK")) {
                    
                    List<Milestone> milestones = getMilestoneResults.getMi();
                    if (milestones != null && milestones.size() > 0) {
                        
                        realm.beginTransaction();
                        for (Milestone m : milestones) {
                            
                            Milestone mi = milestoneRepository.findMilestoneMid(m.getMid());
                            if (mi != null) {

                                mi.setChildID(child.getId());
                                mi.setCid(m.getCid());
                                mi.setCont(m.getCont());
                                mi.setDeleted(m.getDeleted());
                                mi.setUid(m.getUid());
                                mi.setTs(m.getTs());
                                mi.setKind(m.getKind());
                                mi.setLastSync(new Date());
                            }
                            else if (m.getDeleted() > 0) {

                                // Skipping here also skips the image step below, so images of a
                                // new, deleted milestone are never stored.
                                continue;
                            }
                            else {

                                m.setChildID(child.getId());
                                m.setId(milestoneRepository.getNextPrimaryID());
                                m.setLastSync(new Date());
                                mi = realm.copyToRealm(m);
                            }

                            // Images are copied for both updated and new milestones and appended
                            // to the row's images list, each with a fresh id.
                            if (m.getImg() != null && m.getImg().size() > 0) {

                                for (Image i : m.getImg()) {

                                    i.setId(nextImagePrimaryID());
                                    Image realmImage = realm.copyToRealm(i);
                                    mi.getImages().add(realmImage);
                                }
                            }
                        }
                        realm.commitTransaction();
                    }
                }
                else {
                    
                    if (resultListener != null) resultListener.onLoadingError(DataLoader.this, null, getMilestoneResults.getErr());
                }
                
                countDown();
            }
            
            @Override
            public void failure(RetrofitError error) {
                
                if (resultListener != null) resultListener.onLoadingError(DataLoader.this, error, error.getMessage());
                countDown();
            }
        };

        // The decrement in either callback balances this increment.
        count++;
        client.getMilestones(child.getCid(), "-1", null, result);
    }
    
    /**
     * Merges adventures by aid. A stored one is updated and left in its current group. A new one
     * is copied in with its images and then grouped by its ts.
     */
    private void loadAdventures(final ParentUser parent, final Child child) {

        MBClient client = new MBClient(parent);
        final AdventureRepository adventureRepository = new AdventureRepository(context);
        count++;
        client.getAdventures(child.getCid(), "-1", null, new Callback<GetAdventuresResult>() {
            @Override
            public void success(GetAdventuresResult getAdventuresResults, Response response) {
                
                if (getAdventuresResults.getStatus().equals("OK")) {
                    
                    List<Adventure> adventures = getAdventuresResults.getAd();
                    if (adventures != null && adventures.size() > 0) {
                        
                        realm.beginTransaction();
                        for (Adventure a : adventures) {
                            
                            Adventure rAdventure = adventureRepository.findAdventure(a.getAid());
                            if (rAdventure != null) {
                                
                                rAdventure.setChildID(child.getId());
                                rAdventure.setTs(a.getTs());
                                rAdventure.setCid(a.getCid());
                                // timestamp is kept equal to ts, both for updated rows here and
                                // for new rows below.
                                rAdventure.setTimestamp(a.getTs());
                                rAdventure.setUid(a.getUid());
                                rAdventure.setCont(a.getCont());
                                rAdventure.setDeleted(a.getDeleted());
                                rAdventure.setLastSync(new Date());

                                Log.v("DEBUG", "Update adventure");
                                // existing adventures keep their group
                                continue;
                            }
                            else {
                                
                                a.setChildID(child.getId());
                                a.setTimestamp(a.getTs());
                                a.setLastSync(new Date());
                                a.setId(adventureRepository.getNextPrimaryID());
                                rAdventure = realm.copyToRealm(a);
                                Log.v("DEBUG", "Create adventure " + rAdventure.getTs());

                                if (a.getImg() != null && a.getImg().size() > 0) {

                                    for (Image i : a.getImg()) {

                                        i.setId(nextImagePrimaryID());
                                        Image realmImage = realm.copyToRealm(i);
                                        rAdventure.getImages().add(realmImage);
                                    }
                                }
                            }
                            
                            // Groups are keyed by ts. Example: if a group with timestamp 1000 is
                            // found, a new adventure with ts 1000 is appended to it and this child
                            // is added to its children. Otherwise a new group with timestamp 1000
                            // is created, holding just these two.
                            AdventureGroup group = adventureRepository.findGroup(a.getTs());
                            if (group != null) {
                                
                                group.getAdventures().add(rAdventure);
                                group.getChildren().add(child);
                                Log.v("DEBUG", "Add to group");
                            }
                            else {
                                
                                // createObject makes the managed group directly inside the open
                                // transaction, and the group's id comes from
                                // getNextGroupPrimaryID.
                                AdventureGroup newGroup = realm.createObject(AdventureGroup.class);
                                newGroup.setId(adventureRepository.getNextGroupPrimaryID());
                                newGroup.setTimestamp(rAdventure.getTs());
                                newGroup.getAdventures().add(rAdventure);
                                newGroup.getChildren().add(child);

                                Log.v("DEBUG", "Create group");
                            }
                        }
                        
                        realm.commitTransaction();
                        Log.v("DEBUG", "Adventures: " + adventures.size());
                    }
                }
                else {
                    
                    if (resultListener != null) resultListener.onLoadingError(DataLoader.this, null, getAdventuresResults.getErr());
                }
                
                countDown();
            }
            
            @Override
            public void failure(RetrofitError error) {

                Log.v("DEBUG", "Fail Adventure");
                Crashlytics.logException(error);
                if (resultListener != null) resultListener.onLoadingError(DataLoader.this, error, error.getMessage());
                countDown();
            }
        });
    }

    /**
     * Applies the same merge as milestones, keyed by nid, but without images. Existing notes are
     * overwritten and relinked, new deleted ones are dropped, and the others are inserted with a
     * new local id.
     */
    private void loadNotes(final ParentUser parent, final Child child) {
        
        final NoteRepository noteRepository = new NoteRepository(context);
        MBClient client = new MBClient(parent);
        count++;

        client.getNotes(child.getCid(), "-1", new Callback<GetNotesResult>() {
            @Override
            public void success(GetNotesResult getNotesResults, Response response) {

                if (getNotesResults.getStatus().equals("OK")) {

                    List<Note> notes = getNotesResults.getNo();
                    if (notes != null && notes.size() > 0) {

                        realm.beginTransaction();
                        for (Note n : notes) {

                            Note nn = noteRepository.findNote(n.getNid());
                            if (nn != null) {

                                nn.setCid(n.getCid());
                                nn.setKind(n.getKind());
                                nn.setUid(n.getUid());
                                nn.setDeleted(n.getDeleted());
                                nn.setCont(n.getCont());
                                nn.setTs(n.getTs());
                                nn.setChildID(child.getId());
                                nn.setLastSync(new Date());
                            }
                            else if (n.getDeleted() > 0) {

                                continue;
                            }
                            else {

                                n.setChildID(child.getId());
                                n.setId(noteRepository.getNextPrimaryID());
                                n.setLastSync(new Date());
                                realm.copyToRealm(n);
                            }
                        }

                        realm.commitTransaction();
                    }
                }
                else {

                    if (resultListener != null) resultListener.onLoadingError(DataLoader.this, null, getNotesResults.getErr());
                }

                countDown();
            }

            @Override
            public void failure(RetrofitError error) {

                Log.v("DEBUG", "Fail");
                if (resultListener != null) resultListener.onLoadingError(DataLoader.this, error, error.getMessage());
                countDown();
            }
        });
    }

    /**
     * Public, so step kinds for one language can be refreshed alone. It still uses the shared
     * counter, so the listener fires once this and any other pending requests finish. Rows for
     * lang are deleted and replaced only when the reply holds at least one kind, so an empty reply
     * keeps the old rows.
     */
    public void loadStepKinds(ParentUser parent, final String lang) {

        MBClient client = new MBClient(parent);
        count++;
        client.getStepKinds(lang, "0", new Callback<GetStepKindsResult>() {
            @Override
            public void success(GetStepKindsResult stepKindResults, Response response) {

                if (stepKindResults.getStatus().equals("OK")) {

                    if (stepKindResults.getKinds() != null && stepKindResults.getKinds().size() > 0) {

                        realm.beginTransaction();
                        // Clearing in the same transaction as the inserts means other readers see
                        // either the old set or the new one, never an empty gap.
                        realm.where(StepKind.class).equalTo("lang", lang).findAll().clear();
                        for (StepKind t : stepKindResults.getKinds()) {

                            // Server objects are stored as returned, with no local id assigned,
                            // unlike children, milestones, notes and adventures.
                            realm.copyToRealm(t);
                        }
                        realm.commitTransaction();
                    }
                }
                else {

                    if (resultListener != null) resultListener.onLoadingError(DataLoader.this, null, stepKindResults.getErr());
                }

                countDown();
            }

            @Override
            public void failure(RetrofitError error) {

                Log.v("DEBUG", "Fail");
                if (resultListener != null) resultListener.onLoadingError(DataLoader.this, error, error.getMessage());
                countDown();
            }
        });
    }

    /**
     * Uses the same replace-by-language flow as loadStepKinds, for steps.
     */
    public void loadSteps(ParentUser parent, final String lang) {

        MBClient client = new MBClient(parent);
        count++;
        client.getSteps(lang, null, "0", new Callback<GetStepsResult>() {
            @Override
            public void success(GetStepsResult stepResults, Response response) {

                if (stepResults.getStatus().equals("OK")) {

                    if (stepResults.getSteps() != null && stepResults.getSteps().size() > 0) {

                        realm.beginTransaction();
                        realm.where(Step.class).equalTo("lang", lang).findAll().clear();
                        for (Step t : stepResults.getSteps()) {

                            realm.copyToRealm(t);
                        }
                        realm.commitTransaction();
                    }
                }
                else {

                    if (resultListener != null) resultListener.onLoadingError(DataLoader.this, null, stepResults.getErr());
                }

                countDown();
            }

            @Override
            public void failure(RetrofitError error) {

                Log.v("DEBUG", "Fail");
                if (resultListener != null) resultListener.onLoadingError(DataLoader.this, error, error.getMessage());
                countDown();
            }
        });
    }

    /**
     * Starts one background download for each stored image that has a uri and is not deleted, each
     * on its own single-thread executor. These jobs are outside the counter, so neither isLoading
     * nor the listener reflects them.
     */
    public void loadImages() {

        for (Image i : realm.where(Image.class).findAll()) {

            String uri = i.getUri();
            if (uri != null && i.getDeleted() == 0) {

                ExecutorService executor = Executors.newSingleThreadExecutor();
                // The local file name is derived from the uri by BitmapHelper.
                String fileName = BitmapHelper.generatePictureName(uri);
                executor.submit(new ImageLoaderDownloader(i.getId(), uri, fileName, context));
            }
        }
    }

    /**
     * Replaces the stored partner with the server's current one. Like the other loaders, it is
     * counted and reports a non-OK status through the listener.
     */
    public void loadPartner(ParentUser user) {

        final DataLoader dataLoader = this;

        MBClient client = new MBClient(user);
        count++;
        client.getPartner(new Callback<PartnerResult>() {
            @Override
            public void success(PartnerResult partnerResult, Response response) {

                if (partnerResult.getStatus().equals("OK")) {

                    realm.beginTransaction();

                    // Partner rows are replaced on every OK response; a state of 0 leaves none
                    // stored, and a pending invitation (state 4) is left to the invite check,
                    // which offers it.
                    realm.where(Partner.class).findAll().clear();
                    if (partnerResult.getState() != 0 && partnerResult.getState() != 4) {

                        Partner p = realm.createObject(Partner.class);
                        p.setPid(partnerResult.getPid());
                        p.setState(partnerResult.getState());
                        p.setName(partnerResult.getName());
                    }

                    realm.commitTransaction();
                }
                else {

                    if (resultListener != null) resultListener.onLoadingError(dataLoader, null, partnerResult.getErr());
                }

                countDown();
            }

            @Override
            public void failure(RetrofitError error) {

                Log.v("DEBUG", "Fail Adventure");
                if (resultListener != null) resultListener.onLoadingError(DataLoader.this, error, error.getMessage());
                countDown();
            }
        });
    }
}
