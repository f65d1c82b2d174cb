/*
 * Confirmation screen for removing one child's profile, identified by the "Child id" extra.
 * onCreate closes the screen when the id is 0 or no such child exists; otherwise it shows a
 * message with the child's name. Confirming passes the same id on to DeleteProfileSuccessActivity,
 * which performs the removal, and cancelling just closes the screen.
 */
package com.solnodor.Child;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;

public class DeleteProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_delete_profile);
        hideMenuButton();
        // 0 is both the default when the extra is missing and a value treated as invalid.
        int childId = getIntent().getIntExtra("Child id", 0);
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
        messageTextView.setText(String.format(getResources().getString(R.string.delete_child_2_text), child.getName()));
    }

    public void onDelete(View view) {
        Analytics.trackButtonEvent(this, "Delete Child [Your child(ren)]");
        Intent successIntent = new Intent(this, DeleteProfileSuccessActivity.class);
        // The id is read again from the intent, which onCreate has already checked.
        int childId = getIntent().getIntExtra("Child id", 0);
        successIntent.putExtra("Child id", childId);
        startActivityWithCustomAnimation(successIntent);
    }

    public void onCancel(View view) {
        finish();
    }
}
