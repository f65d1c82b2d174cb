/*
 * Shows one onboarding page picked by the integer Type extra and decides where its Next button
 * leads. onCreate reads the type once into the field type, loads the matching text and shows the
 * skip button only on the partner page. onNext and onSkip, called from the layout, then branch on
 * that stored type. Skip restarts this activity on the last page, whose Next clears the task and
 * opens the timeline.
 */
package com.solnodor.Auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solnodor.BaseActivity;
import com.solnodor.Child.AddWizardStep1Activity;
import com.solnodor.Partner.PartnerInviteActivity;
import com.solnodor.R;
import com.solnodor.Timeline.TimelineActivity;
import com.solnodor.UI.TextViewPlus;

/**
 * The onboarding pages. "Type" picks the page: 2 introduces the diary and leads to the
 * registration (or, with "Next Step" NEXT_STEP_TIMELINE, to the timeline), 10 leads to adding
 * several children, 20 to inviting the partner (or, later, to the last page), 30 to the timeline.
 */
public class IntroActivity extends BaseActivity {

    public static final String EXTRA_TYPE = "Type";

    public static final int TYPE_INTRO = 2;
    public static final int TYPE_ADD_CHILDREN = 10;
    public static final int TYPE_INVITE_PARTNER = 20;
    public static final int TYPE_DONE = 30;

    protected int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        setTitle(R.string.app_name);
        hideMenuButton();

        // A missing extra falls back to TYPE_INTRO, so a plain launch shows the first page.
        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_INTRO);
        // The page text is string "intro_<type>".
        ((TextViewPlus) findViewById(R.id.text)).setText(getResources().getIdentifier("intro_" + type, "string", getPackageName()));
        if (type == TYPE_INVITE_PARTNER)
            findViewById(R.id.skip).setVisibility(View.VISIBLE);
    }

    /**
     * The order of the checks matters: the next-step extra is only read when the type is neither
     * 10 nor 20, so those two pages ignore it.
     */
    public void onNext(View view) {
        Intent intent;
        if (type == TYPE_ADD_CHILDREN) {
            intent = new Intent(this, AddWizardStep1Activity.class);
            intent.putExtra(AddWizardStep1Activity.EXTRA_MODE, AddWizardStep1Activity.MODE_MULTIPLE);
        } else if (type == TYPE_INVITE_PARTNER) {
            intent = new Intent(this, PartnerInviteActivity.class);
            intent.putExtra(PartnerInviteActivity.EXTRA_INTRO, true);
        } else if (type == TYPE_DONE || getIntent().getIntExtra(RegistrationActivity.EXTRA_NEXT_STEP,
                RegistrationActivity.NEXT_STEP_SHOW_INTRO) == RegistrationActivity.NEXT_STEP_TIMELINE) {
            // Reached for the last page, or for the intro page when the launching intent carried
            // NEXT_STEP_TIMELINE. NEW_TASK with CLEAR_TASK drops the onboarding screens from the
            // back stack.
            intent = new Intent(this, TimelineActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            // The fallback for the intro page: registration is told to continue to the add-child
            // step afterwards.
            intent = new Intent(this, RegistrationActivity.class);
            intent.putExtra(RegistrationActivity.EXTRA_NEXT_STEP, RegistrationActivity.NEXT_STEP_ADD_CHILD);
        }
        startActivityWithCustomAnimation(intent);
    }

    public void onSkip(View view) {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_DONE);
        startActivityWithCustomAnimation(intent);
    }
}
