// Stand-in for com.crashlytics.android.answers.SignUpEvent (Fabric Answers, not served by any
// registry): the sign-up event, with its success flag, that Answers.logSignUp logs.
package com.crashlytics.android.answers;

public class SignUpEvent {
    private Boolean success;

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "signUp" + (success != null ? " success=" + success : "");
    }
}
