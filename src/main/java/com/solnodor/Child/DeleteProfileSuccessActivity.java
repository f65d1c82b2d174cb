/*
 * Removes one child's profile as soon as the screen is created, then shows a confirmation. The
 * child's images, its milestones with their images, and its notes are handled in one Realm
 * transaction, with the child itself last. A record whose cid, mid, nid or iid is 0 is removed
 * outright, and any other is kept and given a deletion date. Image files are deleted from storage
 * in both cases. Continuing returns to SummaryActivity.
 */
package com.solnodor.Child;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Note;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;

import java.util.Date;
import java.util.List;

public class DeleteProfileSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_delete_profile_success);
        hideMenuButton();
        setLeftButtonTitle(HEADER_NO_BUTTON);
        Intent intent = getIntent();
        int childId = intent.getIntExtra("Child id", 0);
        if (childId == 0) {
            // something wrong. Close activity
            finish();
            return;
        }
        ChildRepository repo = new ChildRepository(this);
        Child child = repo.findChild(childId);
        if (child == null) {
            finish();
            return;
        }
        TextViewPlus messageTextView = (TextViewPlus) findViewById(R.id.message);
        // The message is set before the transaction, while the child's name can still be read.
        messageTextView.setText(String.format(getResources().getString(R.string.delete_child_3_text), child.getName()));
        // Every change below is committed together at commitTransaction.
        Realm realm = Realm.getInstance(getApplicationContext());
        realm.beginTransaction();
        // The child's own images go first; each milestone's images are handled before the
        // milestone itself.
        removeImages(child.getImages());

        List<Milestone> milestones = repo.getMilestones(child);
        for (int i = 0; i < milestones.size(); i++) {
            Milestone m = milestones.get(i);
            removeImages(m.getImages());

            if (m.getMid() == 0) {
                m.removeFromRealm();
            } else {
                milestones.get(i).setDeleted(new Date());
            }
            // the milestone leaves the live result list either way, so stay at this index
            i--;
        }
        List<Note> notes = repo.getNotes(child);
        for (int i = 0; i < notes.size(); i++) {
            Note n = notes.get(i);
            if (n.getNid() == 0) {
                n.removeFromRealm();
            } else {
                notes.get(i).setDeleted(new Date());
            }
            // the note leaves the live result list either way, so stay at this index
            i--;
        }
        // The child is handled last, after the records reached through it.
        if (child.getCid() == 0) {
            child.removeFromRealm();
        } else {
            child.setDeleted(new Date());
        }

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Deletes the full-size and thumbnail files of every image. Images with iid 0 are removed and
     * leave the list. The others only get a deletion date and stay in the list, so the index moves
     * past them. Must run inside the open transaction.
     */
    private void removeImages(List<Image> images) {
        for (int i = 0; i < images.size(); i++) {
            Image image = images.get(i);
            BitmapHelper.deletePictureAtPath(image.getLocalFilePath());
            BitmapHelper.deletePictureAtPath(image.getThumbnailPath());
            if (image.getIid() == 0) {
                image.removeFromRealm();
                // the removed image leaves the list, so stay at this index
                i--;
            } else {
                image.setDeleted(new Date());
            }
        }
    }

    public void onSubmit(View view) {
        Intent intent = new Intent(this, SummaryActivity.class);
        // If SummaryActivity is already in the task, every activity above it, this one included,
        // is finished and SummaryActivity comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityWithCustomAnimation(intent, R.anim.slide_in_bottom, R.anim.slide_out_top);
    }
}
