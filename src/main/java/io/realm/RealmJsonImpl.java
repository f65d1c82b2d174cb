/*
 * Routes JSON data into a model object by picking the proxy class that matches the object's model
 * type and calling that proxy's static populate method. Two entry points share this routing: one
 * takes a parsed JSONObject, the other a streaming JsonReader. Both resolve the model class name
 * the same way and test it against the same model classes in the same order. The proxy then writes
 * each recognised JSON field through the object's setters. A class name with no matching branch
 * ends in a RealmException, and nothing is written.
 */
package io.realm;

import android.util.JsonReader;

import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildDataSyncState;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.Overview;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.StaticText;
import com.solnodor.Network.Model.Status.AdventureStatus;
import com.solnodor.Network.Model.Status.ChildsStatus;
import com.solnodor.Network.Model.Status.KindsStatus;
import com.solnodor.Network.Model.Status.MilestoneStatus;
import com.solnodor.Network.Model.Status.NoteStatus;
import com.solnodor.Network.Model.Status.PartnerStatus;
import com.solnodor.Network.Model.Status.RealmInt;
import com.solnodor.Network.Model.Status.RealmString;
import com.solnodor.Network.Model.Status.StepsStatus;
import com.solnodor.Network.Model.Step;
import com.solnodor.Network.Model.StepKind;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; each call resolves the model type afresh from the object passed in, so one
 * instance can serve every model class listed in the branches.
 */
class RealmJsonImpl implements RealmJson {

    /**
     * Fills realmObject from an already parsed JSONObject. Any JSONException raised while a proxy
     * reads a field propagates to the caller, and setters already called before that point are not
     * undone here.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmObject> void populateUsingJsonObject(E realmObject, JSONObject json) throws JSONException {
        // An object bound to a Realm is a generated proxy such as StaticTextRealmProxy, which
        // extends its model class, so the model name is the superclass name. An unbound object is
        // a plain model instance, so its own class name is used. For a bound StaticText the
        // runtime class is StaticTextRealmProxy and the name compared is
        // com.solnodor.Network.Model.StaticText. Either way, each cast below matches the name
        // just tested.
        String className = realmObject.realm != null ? realmObject.getClass().getSuperclass().getName() : realmObject.getClass().getName();
        // Matching uses exact string equality on fully qualified names, so an unbound instance of
        // a subclass of one of these models matches no branch and falls through to the exception.
        // Each name appears once, so branch order only changes how many comparisons run.
        if (className.equals(StaticText.class.getName())) {
            // For a bound object the setters reached here are the proxy overrides, which write
            // straight to the object's row; for an unbound object they are the model class's own
            // setters.
            StaticTextRealmProxy.populateUsingJsonObject((StaticText) realmObject, json);
        } else if (className.equals(MilestoneStatus.class.getName())) {
            MilestoneStatusRealmProxy.populateUsingJsonObject((MilestoneStatus) realmObject, json);
        } else if (className.equals(NoteStatus.class.getName())) {
            NoteStatusRealmProxy.populateUsingJsonObject((NoteStatus) realmObject, json);
        } else if (className.equals(Child.class.getName())) {
            ChildRealmProxy.populateUsingJsonObject((Child) realmObject, json);
        } else if (className.equals(ParentUser.class.getName())) {
            ParentUserRealmProxy.populateUsingJsonObject((ParentUser) realmObject, json);
        } else if (className.equals(RealmString.class.getName())) {
            RealmStringRealmProxy.populateUsingJsonObject((RealmString) realmObject, json);
        } else if (className.equals(AdventureGroup.class.getName())) {
            AdventureGroupRealmProxy.populateUsingJsonObject((AdventureGroup) realmObject, json);
        } else if (className.equals(Note.class.getName())) {
            NoteRealmProxy.populateUsingJsonObject((Note) realmObject, json);
        } else if (className.equals(Milestone.class.getName())) {
            MilestoneRealmProxy.populateUsingJsonObject((Milestone) realmObject, json);
        } else if (className.equals(Partner.class.getName())) {
            PartnerRealmProxy.populateUsingJsonObject((Partner) realmObject, json);
        } else if (className.equals(RealmInt.class.getName())) {
            RealmIntRealmProxy.populateUsingJsonObject((RealmInt) realmObject, json);
        } else if (className.equals(StepKind.class.getName())) {
            // StepKind follows the same path: its proxy copies kid, title and lang when those keys
            // are present.
            StepKindRealmProxy.populateUsingJsonObject((StepKind) realmObject, json);
        } else if (className.equals(StepsStatus.class.getName())) {
            StepsStatusRealmProxy.populateUsingJsonObject((StepsStatus) realmObject, json);
        } else if (className.equals(Adventure.class.getName())) {
            AdventureRealmProxy.populateUsingJsonObject((Adventure) realmObject, json);
        } else if (className.equals(Image.class.getName())) {
            ImageRealmProxy.populateUsingJsonObject((Image) realmObject, json);
        } else if (className.equals(KindsStatus.class.getName())) {
            KindsStatusRealmProxy.populateUsingJsonObject((KindsStatus) realmObject, json);
        } else if (className.equals(ChildsStatus.class.getName())) {
            ChildsStatusRealmProxy.populateUsingJsonObject((ChildsStatus) realmObject, json);
        } else if (className.equals(AdventureStatus.class.getName())) {
            AdventureStatusRealmProxy.populateUsingJsonObject((AdventureStatus) realmObject, json);
        } else if (className.equals(PartnerStatus.class.getName())) {
            PartnerStatusRealmProxy.populateUsingJsonObject((PartnerStatus) realmObject, json);
        } else if (className.equals(Step.class.getName())) {
            StepRealmProxy.populateUsingJsonObject((Step) realmObject, json);
        } else if (className.equals(ChildDataSyncState.class.getName())) {
            ChildDataSyncStateRealmProxy.populateUsingJsonObject((ChildDataSyncState) realmObject, json);
        } else if (className.equals(Overview.class.getName())) {
            OverviewRealmProxy.populateUsingJsonObject((Overview) realmObject, json);
        } else {
            // Reached when the resolved name matches none of the branches; the object is left
            // untouched.
            throw new RealmException("Could not find the generated proxy class for " + className);
        }
    }

    /**
     * Streaming counterpart of the method above. The reader must be positioned just before the
     * object's opening brace; the StaticText and StepKind proxies consume the whole object
     * including its closing brace, so the reader ends up on whatever follows, such as the next
     * array element. Reader errors propagate to the caller.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmObject> void populateUsingJsonStream(E realmObject, JsonReader reader) throws IOException {
        // Same name resolution as the JSONObject version; the two chains must stay in step, or a
        // model would load from one JSON source and fail from the other.
        String className = realmObject.realm != null ? realmObject.getClass().getSuperclass().getName() : realmObject.getClass().getName();
        if (className.equals(StaticText.class.getName())) {
            // The proxy reads values from the reader and assigns them through the setters,
            // skipping JSON nulls and keys it does not know.
            StaticTextRealmProxy.populateUsingJsonStream((StaticText) realmObject, reader);
        } else if (className.equals(MilestoneStatus.class.getName())) {
            MilestoneStatusRealmProxy.populateUsingJsonStream((MilestoneStatus) realmObject, reader);
        } else if (className.equals(NoteStatus.class.getName())) {
            NoteStatusRealmProxy.populateUsingJsonStream((NoteStatus) realmObject, reader);
        } else if (className.equals(Child.class.getName())) {
            ChildRealmProxy.populateUsingJsonStream((Child) realmObject, reader);
        } else if (className.equals(ParentUser.class.getName())) {
            ParentUserRealmProxy.populateUsingJsonStream((ParentUser) realmObject, reader);
        } else if (className.equals(RealmString.class.getName())) {
            RealmStringRealmProxy.populateUsingJsonStream((RealmString) realmObject, reader);
        } else if (className.equals(AdventureGroup.class.getName())) {
            AdventureGroupRealmProxy.populateUsingJsonStream((AdventureGroup) realmObject, reader);
        } else if (className.equals(Note.class.getName())) {
            NoteRealmProxy.populateUsingJsonStream((Note) realmObject, reader);
        } else if (className.equals(Milestone.class.getName())) {
            MilestoneRealmProxy.populateUsingJsonStream((Milestone) realmObject, reader);
        } else if (className.equals(Partner.class.getName())) {
            PartnerRealmProxy.populateUsingJsonStream((Partner) realmObject, reader);
        } else if (className.equals(RealmInt.class.getName())) {
            RealmIntRealmProxy.populateUsingJsonStream((RealmInt) realmObject, reader);
        } else if (className.equals(StepKind.class.getName())) {
            StepKindRealmProxy.populateUsingJsonStream((StepKind) realmObject, reader);
        } else if (className.equals(StepsStatus.class.getName())) {
            StepsStatusRealmProxy.populateUsingJsonStream((StepsStatus) realmObject, reader);
        } else if (className.equals(Adventure.class.getName())) {
            AdventureRealmProxy.populateUsingJsonStream((Adventure) realmObject, reader);
        } else if (className.equals(Image.class.getName())) {
            ImageRealmProxy.populateUsingJsonStream((Image) realmObject, reader);
        } else if (className.equals(KindsStatus.class.getName())) {
            KindsStatusRealmProxy.populateUsingJsonStream((KindsStatus) realmObject, reader);
        } else if (className.equals(ChildsStatus.class.getName())) {
            ChildsStatusRealmProxy.populateUsingJsonStream((ChildsStatus) realmObject, reader);
        } else if (className.equals(AdventureStatus.class.getName())) {
            AdventureStatusRealmProxy.populateUsingJsonStream((AdventureStatus) realmObject, reader);
        } else if (className.equals(PartnerStatus.class.getName())) {
            PartnerStatusRealmProxy.populateUsingJsonStream((PartnerStatus) realmObject, reader);
        } else if (className.equals(Step.class.getName())) {
            StepRealmProxy.populateUsingJsonStream((Step) realmObject, reader);
        } else if (className.equals(ChildDataSyncState.class.getName())) {
            ChildDataSyncStateRealmProxy.populateUsingJsonStream((ChildDataSyncState) realmObject, reader);
        } else if (className.equals(Overview.class.getName())) {
            OverviewRealmProxy.populateUsingJsonStream((Overview) realmObject, reader);
        } else {
            // Thrown before any token is read, so the reader is still positioned at the object's
            // opening brace and the caller can skip it with skipValue() to continue.
            throw new RealmException("Could not find the generated proxy class for " + className);
        }
    }
}
