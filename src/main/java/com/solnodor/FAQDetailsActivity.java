/*
 * Shows one trivia step's title and scrollable text, found in Realm by the sid passed in
 * EXTRA_STEP_ID, with the "!#name#!" token replaced by a localized string. It finishes at once
 * when the extra is missing or no step matches.
 */
package com.solnodor;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;

import com.solnodor.Network.Analytics;
import com.solnodor.Network.Model.Step;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;

public class FAQDetailsActivity extends BaseActivity {
    public static final String EXTRA_STEP_ID = "STEP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqdetails);

        setTitle(R.string.timeline);
        hideMenuButton();

        Intent i = this.getIntent();
        int stepId = i.getIntExtra(EXTRA_STEP_ID, -1);

        if (stepId == -1) {
            this.finish();
            return;
        }

        Realm r = Realm.getInstance(this.getApplicationContext());
        Step st = r.where(Step.class)
                .equalTo("sid", stepId)
                .findFirst();

        if (st == null) {
            // Closes Realm before finishing. The normal path closes it after the strings have been
            // read.
            r.close();
            this.finish();
            return;
        }

        String placeholder = getString(R.string.trivia_name_replacement);

        TextViewPlus title = (TextViewPlus) findViewById(R.id.title);
        // replaceAll takes a regular expression, but the token has no metacharacters, so it
        // matches literally.
        title.setText(st.getTitle().replaceAll("!#name#!", placeholder));

        TextViewPlus text = (TextViewPlus) findViewById(R.id.text);
        // Lets the TextView scroll long text by itself.
        text.setMovementMethod(new ScrollingMovementMethod());
        text.setText(st.getText().replaceAll("!#name#!", placeholder));

        Analytics.trackScreenView(this, R.string.menu_trivia, st.getTitle());
        r.close();
    }
}
