/*
 * Launches the manifest's launcher through AppHost after each reset and checks which screen opens.
 * With no stored user it is the welcome menu, headed by the app name. Once a user is stored it is
 * the timeline.
 */
package com.solnodor;

import android.app.Activity;
import android.widget.TextView;

import com.solnodor.Auth.AuthMenuActivity;
import com.solnodor.Timeline.TimelineActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the manifest's launcher under Robolectric, as the README's start runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Empties the shared local store and sync singleton, so a user stored by the other test
        // cannot leak in.
        TestSupport.resetApp();
    }

    @Test
    public void nobodyLoggedInSeesTheWelcomeScreen() throws Exception {
        Activity activity = AppHost.launch();
        assertTrue(activity instanceof AuthMenuActivity);
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void aLoggedInUserIsTakenToTheTimeline() throws Exception {
        // The account must exist locally before launch, because the launcher chooses its screen
        // when it starts.
        TestSupport.logIn("Ada", "secret1");
        assertTrue(AppHost.launch() instanceof TimelineActivity);
    }
}
