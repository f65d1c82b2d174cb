/*
 * Retrofit 1 interface describing the app's HTTP API. Every call is a POST. Most calls send
 * form-encoded fields, and image upload sends multipart parts. A method that ends in a Callback
 * and returns void runs asynchronously and hands the parsed reply or the failure to that callback.
 * A method that returns a result type blocks the calling thread and throws RetrofitError on
 * failure. Several endpoints are declared in both forms, and Retrofit tells them apart by their
 * signatures. Calls that act for a signed-in user send the user id as "uid" and the session token
 * as "to".
 */
package com.solnodor.Network;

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
import com.solnodor.Network.Model.ParentUserResult;
import com.solnodor.Network.Model.PartnerResult;
import com.solnodor.Network.Model.SimpleResult;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface MBService {


    /**
     * Sends only name, email and pwd, so it needs no prior session; the reply is parsed into a
     * ParentUserResult.
     */
    @FormUrlEncoded
    @POST("/register")
    void register(@Field("name") String name,
                  @Field("email") String email,
                  @Field("pwd") String pwd,
                  Callback<ParentUserResult> result);



    /**
     * Posts to the v2 login path and also sends the client's version and device strings; the reply
     * has the same ParentUserResult shape as register.
     */
    @FormUrlEncoded
    @POST("/v2/login")
    void login(
            @Field("email") String email,
            @Field("pwd") String pwd,
            @Field("version") String version,
            @Field("device") String device,

            Callback<ParentUserResult> result);

    /**
     * The token parameter is posted under the key "to", as in most calls below; the field name in
     * the annotation, not the Java parameter name, sets the key.
     */
    @FormUrlEncoded
    @POST("/editprofile")
    void editProfile(
            @Field("uid") String uid,
            @Field("to") String token,
            @Field("name") String name,
            @Field("email") String email,
            @Field("pwd") String pwd,
            Callback<SimpleResult> result);

    /**
     * Takes only email and lang, with no uid or token, so it can be called without a session.
     */
    @FormUrlEncoded
    @POST("/getpwd")
    void getpwd(
            @Field("email") String email,
            @Field("lang") String lang,
            Callback<SimpleResult> result);

    /**
     * Sends a field name and its value as a generic pair, keyed by uid alone, without a token.
     */
    @FormUrlEncoded
    @POST("/savefield")
    void saveField(
            @Field("uid") String uid,
            @Field("field") String field,
            @Field("value") String value,
            Callback<SimpleResult> result);

    /**
     * Identified by uid only; no token is sent.
     */
    @FormUrlEncoded
    @POST("/deleteuser")
    void deleteUser(
            @Field("uid") String uid,
            Callback<SimpleResult> result);



    /**
     * Posts to /adddiary and has three child id slots, cid1 to cid3, the same count as
     * Child.MAX_CHILDREN_COUNT; the dates are sent as strings exactly as the caller formats them.
     */
    @FormUrlEncoded
    @POST("/adddiary")
    void requestPhotoBook(@Field("uid") String uid,
                  @Field("to") String token,
                  @Field("cid1") String cid1,
                  @Field("cid2") String cid2,
                  @Field("cid3") String cid3,
                  @Field("title") String title,
                  @Field("from_date") String from_date,
                  @Field("to_date") String to_date,
                  @Field("email")String email,
                  @Field("kind") String kind,
                  @Field("color") String color,
                  @Field("lang") String lang,
                  Callback<SimpleResult> result);




    /**
     * Synchronous, so it blocks until the server answers.
     */
    @FormUrlEncoded
    @POST("/addchild")
    AddChildResult addChild(@Field("uid") String uid,
                            @Field("to") String token,
                            @Field("birth") String birth,
                            @Field("kind") String kind,
                            @Field("name") String name,
                            @Field("weight") String weight,
                            @Field("height") String height);


    /**
     * Synchronous like addChild; cid selects the child, and the remaining fields carry its new
     * values.
     */
    @FormUrlEncoded
    @POST("/editchild")
    SimpleResult editChild(@Field("cid") String cid,
                          @Field("uid") String uid,
                          @Field("to") String token,
                          @Field("birth") String birth,
                          @Field("kind") String kind,
                          @Field("name") String name,
                          @Field("weight") String weight,
                          @Field("height") String height);


    /**
     * The ts string is passed through unchanged; the result arrives in the callback.
     */
    @FormUrlEncoded
    @POST("/getchilds")
    void getChilds(@Field("uid") String uid,
                   @Field("to") String token,
                   @Field("ts") String ts,
                   Callback<GetChildsResult> result);


    /**
     * Blocking overload of the same /getchilds endpoint; instead of calling a callback, it returns
     * the parsed result or throws.
     */
    @FormUrlEncoded
    @POST("/getchilds")
    GetChildsResult getChilds(@Field("uid") String uid,
                   @Field("to") String token,
                   @Field("ts") String ts
                  );


    /**
     * Synchronous; the child is picked by cid.
     */
    @FormUrlEncoded
    @POST("/deletechild")
    SimpleResult deleteChild(@Field("uid") String uid,
                 @Field("to") String token,
                 @Field("cid") String cid);


    /**
     * The partner's name and email are sent under the keys "name" and "email", the same keys
     * register uses for the caller's own data.
     */
    @FormUrlEncoded
    @POST("/invitepartner")
    void invitePartner(@Field("uid") String uid,
                 @Field("to") String token,
                 @Field("name") String partner_name,
                 @Field("email") String partner_email,
                 Callback<PartnerResult> result);

    /**
     * Asynchronous form; its blocking twin follows.
     */
    @FormUrlEncoded
    @POST("/getpartner")
    void getPartner(@Field("uid") String uid,
                       @Field("to") String token,
                       Callback<PartnerResult> result);

    /**
     * Blocking form of /getpartner.
     */
    @FormUrlEncoded
    @POST("/getpartner")
    PartnerResult getPartner(@Field("uid") String uid,
                             @Field("to") String token);

    /**
     * pid names the partner request to reject.
     */
    @FormUrlEncoded
    @POST("/rejectpartner")
    void rejectPartner(@Field("uid") String uid,
                    @Field("to") String token,
                       @Field("pid") String pid,
                    Callback<SimpleResult> result);


    /**
     * Blocking twin of the asynchronous rejectPartner above.
     */
    @FormUrlEncoded
    @POST("/rejectpartner")
    SimpleResult rejectPartner(@Field("uid") String uid,
                               @Field("to") String token,
                               @Field("pid") String pid);


    /**
     * Declared only in asynchronous form.
     */
    @FormUrlEncoded
    @POST("/acceptpartner")
    void acceptPartner(@Field("uid") String uid,
                         @Field("to") String token,
                       @Field("pid") String pid,
                         Callback<SimpleResult> result);








    /**
     * v2 endpoint filtered by child (cid), ts and milestone id (mid).
     */
    @FormUrlEncoded
    @POST("/v2/getmilestones")
    void getMilestones(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("mid")String mid,
            Callback<GetMilestonesResult> result);

    /**
     * Blocking form of the same query.
     */
    @FormUrlEncoded
    @POST("/v2/getmilestones")
    GetMilestonesResult getMilestones(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("mid")String mid);

    /**
     * Not under /v2, unlike the milestone query, add and edit calls.
     */
    @FormUrlEncoded
    @POST("/deletemilestone")
    SimpleResult deleteMilestone(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("mid")String mid);


    /**
     * Sends kind together with both the cont string and separate title and text fields; the reply
     * is parsed into an AddMilestoneResult.
     */
    @FormUrlEncoded
    @POST("/v2/addmilestone")
    AddMilestoneResult addMilestones(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("kind")String kind,
            @Field("cont")String cont,
            @Field("title") String title,
            @Field("text")String text);

    /**
     * Same fields as addMilestones plus mid, which selects the milestone to change.
     */
    @FormUrlEncoded
    @POST("/v2/editmilestone")
    SimpleResult editMilestones(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("mid")String mid,
            @Field("kind")String kind,
            @Field("cont")String cont,
            @Field("title") String title,
            @Field("text")String text);



    /**
     * Blocking form; aid narrows the query to one adventure.
     */
    @FormUrlEncoded
    @POST("/v2/getadventures")
    GetAdventuresResult getAdventures(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("aid")String aid);

    /**
     * Asynchronous form of the same adventure query.
     */
    @FormUrlEncoded
    @POST("/v2/getadventures")
    void getAdventures(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("aid")String aid,
            Callback<GetAdventuresResult> result);

    /**
     * The adventure to remove is picked by aid.
     */
    @FormUrlEncoded
    @POST("/deleteadventure")
    SimpleResult deleteAdventure(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("aid")String aid);


    /**
     * Has no kind field, unlike addMilestones and addNote; cont is the JSON that
     * Adventure.setContent builds from title and text.
     */
    @FormUrlEncoded
    @POST("/v2/addadventure")
    AddAdventureResult addAdventure(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("cont")String cont,
            @Field("title") String title,
            @Field("text")String text);

    /**
     * aid comes after cont in the parameter list, but the field names, not the order, decide the
     * posted keys.
     */
    @FormUrlEncoded
    @POST("/v2/editadventure")
    SimpleResult editAdventure(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("cont")String cont,
            @Field("aid") String aid,
            @Field("title") String title,
            @Field("text")String text);


    /**
     * This asynchronous form sends no nid field, unlike the synchronous form below.
     */
    @FormUrlEncoded
    @POST("/v2/getnotes")
    void getNotes(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            Callback<GetNotesResult> result);

    /**
     * Blocking form, which adds nid to pick a single note.
     */
    @FormUrlEncoded
    @POST("/v2/getnotes")
    GetNotesResult getNotes(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("nid")String nid);

    /**
     * The note to remove is picked by nid.
     */
    @FormUrlEncoded
    @POST("/deletenote")
    SimpleResult deleteNote(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("nid")String nid);


    /**
     * Same field set as addMilestones; the reply is parsed into an AddNoteResult.
     */
    @FormUrlEncoded
    @POST("/v2/addnote")
    AddNoteResult addNote(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("kind")String kind,
            @Field("cont")String cont,
            @Field("title") String title,
            @Field("text")String text);

    /**
     * nid, which selects the note to change, comes before the content fields.
     */
    @FormUrlEncoded
    @POST("/v2/editnote")
    SimpleResult editNote(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("nid")String nid,
            @Field("cid")String cid,
            @Field("ts")String ts,
            @Field("kind")String kind,
            @Field("cont")String cont,
            @Field("title") String title,
            @Field("text")String text);

    /**
     * Removes an image by its iid, the id that AddImageResult returns.
     */
    @FormUrlEncoded
    @POST("/deleteImage")
    SimpleResult deleteImage(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("iid")String iid);

    /**
     * Sends lang along with ts, so the kinds can come back in the requested language.
     */
    @FormUrlEncoded
    @POST("/getkinds")
    void getStepKinds(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("ts")String ts,
            @Field("lang") String lang,
            Callback<GetStepKindsResult> result
            );

    /**
     * v2 endpoint; sid narrows the query to one step.
     */
    @FormUrlEncoded
    @POST("/v2/getsteps")
    void getSteps(
            @Field("uid")String uid,
            @Field("to")String token,
            @Field("ts")String ts,
            @Field("lang") String lang,
            @Field("sid") String sid,

            Callback<GetStepsResult> result
    );

    /**
     * Static-content call: sends only ts and lang, with no uid or token, and parses the reply into
     * a GetStaticResult like getHelp, getPrivacy and getImprint.
     */
    @FormUrlEncoded
    @POST("/getgtc")
    void getTerms(
            @Field("ts") String ts,
            @Field("lang") String lang,
            Callback<GetStaticResult> result
    );


    @FormUrlEncoded
    @POST("/gethelp")
    void getHelp(
            @Field("ts") String ts,
            @Field("lang") String lang,
            Callback<GetStaticResult> result
    );

    @FormUrlEncoded
    @POST("/getprivacy")
    void getPrivacy(
            @Field("ts") String ts,
            @Field("lang") String lang,
            Callback<GetStaticResult> result
    );
    /**
     * Hits the same /gethelp endpoint as getHelp, but its callback type is Response, so Retrofit
     * hands over the raw HTTP response instead of converting the body.
     */
    @FormUrlEncoded
    @POST("/gethelp")
    void getDebug(
            @Field("ts") String ts,
            @Field("lang") String lang,
            Callback<Response> result
    );

    @FormUrlEncoded
    @POST("/getimprint")
    void getImprint(
            @Field("ts") String ts,
            @Field("lang") String lang,
            Callback<GetStaticResult> result
    );



    /**
     * Needs only the session pair, uid and token.
     */
    @FormUrlEncoded
    @POST("/v2/getoverview")
    void getOverview(
            @Field("uid")String uid,
            @Field("to")String token,
            Callback<GetOverviewResult> result
    );



    /**
     * Multipart request: each string becomes its own part and img carries the file; the call
     * blocks and returns the new image's iid inside an AddImageResult.
     */
    @Multipart
    @POST("/writeImage")
    AddImageResult addImage(
            @Part("uid") String uid,
            @Part("to") String token,
            @Part("cid") String cid,
            @Part("kind") String kind,
            @Part("xid") String xid,
            @Part("img") TypedFile file
    );
}
