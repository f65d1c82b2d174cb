// Stand-in for com.crashlytics.android.answers.InviteEvent (Fabric Answers, not served by any
// registry): the invite event that Answers.logInvite logs.
package com.crashlytics.android.answers;

public class InviteEvent {
    @Override
    public String toString() {
        return "invite";
    }
}
