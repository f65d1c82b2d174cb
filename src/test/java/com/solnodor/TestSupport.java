package com.solnodor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildDataSyncState;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.Overview;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Network.Model.ParentUserResult;
import com.solnodor.Network.Model.Partner;
import com.solnodor.Network.Model.StaticText;
import com.solnodor.Network.Model.Step;
import com.solnodor.Network.Model.StepKind;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;
import io.realm.RealmObject;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: an empty local store, an account on the backend, waiting for the app. */
public class TestSupport {
    private static final AtomicInteger accounts = new AtomicInteger();

    /** Once an earlier test's background work has ended, empties the process-wide local store and forgets the sync singleton and the change listeners of an earlier test. */
    @SuppressWarnings("unchecked")
    public static void resetApp() throws Exception {
        waitFor(TestSupport::quiet);
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
        for (Class<?> type : new Class<?>[]{ParentUser.class, Partner.class, Child.class, Milestone.class, Note.class,
                Adventure.class, AdventureGroup.class, Image.class, ChildDataSyncState.class, Overview.class,
                Step.class, StepKind.class, StaticText.class})
            realm.allObjects((Class<RealmObject>) type).clear();
        realm.commitTransaction();
        // The change listeners of an earlier test's screens would read the rows emptied above.
        Field notifiers = Realm.class.getDeclaredField("notifiers");
        notifiers.setAccessible(true);
        ((Map<?, ?>) notifiers.get(null)).clear();
        Field instance = DataSynchronizer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A new e-mail address on each call, so accounts never clash on the one backend. */
    public static String newEmail(String name) {
        return name.toLowerCase() + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.org";
    }

    /** Registers an account on the backend through MBClient; returns its result (uid, token). */
    public static ParentUserResult register(String name, String email, String password) {
        AtomicReference<ParentUserResult> result = new AtomicReference<>();
        new MBClient(null).register(name, email, password, new Callback<ParentUserResult>() {
            @Override
            public void success(ParentUserResult r, Response response) {
                result.set(r);
            }

            @Override
            public void failure(RetrofitError error) {
                fail(error.toString());
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Registers an account and stores it as the logged-in user, as registration does. */
    public static ParentUser logIn(String name, String password) {
        String email = newEmail(name);
        ParentUserResult account = register(name, email, password);
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
        ParentUser user = realm.createObject(ParentUser.class);
        user.setName(name);
        user.setUid(account.getUid());
        user.setToken(account.getTo());
        user.setEmail(email);
        user.setPasswordHash(MBClient.md5(password));
        realm.commitTransaction();
        return user;
    }

    /** No other thread runs app code, a Retrofit callback or an image load, and the main looper is idle. */
    public static boolean quiet() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("com.solnodor.") || name.equals("retrofit.CallbackRunnable")
                        || name.startsWith("com.nostra13.universalimageloader.core.LoadAndDisplayImageTask")) return false;
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Runs the main looper (and so the app's callbacks) until the condition holds, 20 s at most. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting");
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next activity that the given one started, asserting that it is of the given class. */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!intent.getComponent().getClassName().equals(expected.getName()))
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        return intent;
    }

    /** Starts the activity that the given intent names, as Android would after startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Intent intent) throws ClassNotFoundException {
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
