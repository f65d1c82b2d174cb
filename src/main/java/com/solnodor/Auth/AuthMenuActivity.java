/*
 * Welcome screen that decides where the app starts. When a stored user with a non-empty token
 * exists, it forwards straight to the timeline and closes itself. Otherwise it shows the menu,
 * whose buttons open the intro, login or registration screens, each logging an analytics event
 * first. Unlike the other auth screens it extends Activity directly, so it carries its own copies
 * of the slide-transition helpers.
 */
package com.solnodor.Auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.solnodor.Network.Analytics;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;

import io.realm.Realm;

public class AuthMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored user with a token is logged in: the app starts on the timeline.
        Realm realm = Realm.getInstance(getApplicationContext());
        boolean loggedIn = realm.where(ParentUser.class).not().equalTo("token", "").findFirst() != null;
        // The result is read into a boolean before closing, so nothing from the closed Realm is
        // used afterwards.
        realm.close();
        if (loggedIn) {
            startActivity(new Intent(this, TimelineActivity.class));
            // Finishing removes the welcome screen from the back stack, and the return skips
            // building a layout that would never be shown.
            finish();
            return;
        }

        setContentView(R.layout.activity_auth_menu);

        ImageButton mainMenuButton = (ImageButton) findViewById(R.id.header_humburger);
        mainMenuButton.setVisibility(View.INVISIBLE);

        ImageButton headerIcon = (ImageButton) findViewById(R.id.header_icon);
        headerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void onIntro(View view) {
        Analytics.trackButtonEvent(this, "Register [Welcome]");
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra(IntroActivity.EXTRA_TYPE, IntroActivity.TYPE_INTRO);
        startActivityWithCustomAnimation(intent);
    }

    public void onLogin(View view) {
        Analytics.trackButtonEvent(this, "Login [Welcome]");
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityWithCustomAnimation(intent);
    }

    public void onRegister(View view) {
        Analytics.trackButtonEvent(this, "Invitation [Welcome]");
        Intent intent = new Intent(this, RegistrationActivity.class);
        // These extras ask RegistrationActivity to offer the login option and to use
        // NEXT_STEP_SHOW_INTRO as the step after registration; how they are read is up to that
        // screen.
        intent.putExtra(RegistrationActivity.EXTRA_SHOW_LOGIN_OPTION, true);
        intent.putExtra(RegistrationActivity.EXTRA_NEXT_STEP, RegistrationActivity.NEXT_STEP_SHOW_INTRO);
        startActivityWithCustomAnimation(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Same slide pair as in AuthBaseActivity: the new screen enters from the right and this one
     * leaves to the left.
     */
    public void startActivityWithCustomAnimation(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
