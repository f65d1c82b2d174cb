/*
 * Shared base for the sign-in and profile screens. It sets up the header each time a screen
 * starts, turning the left header button into a back button and hiding the header icon. It also
 * offers helpers for email checks, OK-only alerts and slide transitions. Subclasses must set a
 * layout that contains the header views in onCreate, because onStart looks those views up by id.
 * Forward navigation goes through startActivityWithCustomAnimation and backward navigation through
 * onBackPressed, which play mirrored slide animations.
 */
package com.solnodor.Auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;

import io.realm.Realm;

public class AuthBaseActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();

        // This runs on every start, not just once, so the header is set up again after returning
        // from another screen. If the layout lacks this id, the lookup returns null and the next
        // call throws.
        ButtonPlus backButton = (ButtonPlus) findViewById(R.id.header_left_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setText(R.string.btn_back);
        backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back_arrow, 0, 0, 0);
        backButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftButtonClick();
            }
        });
        findViewById(R.id.header_icon).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Realm.getInstance(getApplicationContext()).close();
    }

    /**
     * Public hook for the header back button; subclasses can override it to do something other
     * than a plain back navigation.
     */
    public void onLeftButtonClick() {
        onBackPressed();
    }

    protected void hideMainMenuButton() {
        ImageButton mainMenuButton = (ImageButton) findViewById(R.id.header_humburger);
        mainMenuButton.setVisibility(View.INVISIBLE);
    }

    protected boolean isEmailValid(EditText emailField) {
        return Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches();
    }

    protected void showAlert(int title, int message) {
        showAlert(title, message, null);
    }

    /**
     * The OK button moves focus to viewToFocus when one is given, so the user lands on the field
     * that needs correcting. Passing null only dismisses the dialog.
     */
    protected void showAlert(int title, int message, final EditText viewToFocus) {
        (new AlertDialog.Builder(this))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (viewToFocus != null) {
                            viewToFocus.requestFocus();
                        }
                    }
                })
                .show();
    }
    /**
     * Variant for plain string texts instead of resource ids; the OK button and focus handling
     * work the same way.
     */
    protected void showAlert(String title, String message, final EditText viewToFocus) {
        (new AlertDialog.Builder(this))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(viewToFocus != null)
                            viewToFocus.requestFocus();
                    }
                })
                .show();
    }

    public void startActivityWithCustomAnimation(Intent intent) {
        startActivity(intent);
        // The transition must be set right after startActivity to apply to this launch; the new
        // screen slides in from the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is called after super so the transition applies to the finishing screen, which
        // plays the reverse slide out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
