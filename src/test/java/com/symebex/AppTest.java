package com.symebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.symebex.activity.BaseSignInActivity;
import com.symebex.activity.ListActivity;
import com.symebex.stub.StubServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the app under Robolectric against the stub server, started on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0).start();
        System.setProperty("symebex.apiRootUrl", server.getApiRootUrl());
        System.setProperty("symebex.mapsApiUrl", server.getMapsApiUrl());
        // the app keeps its sign-in in static fields: start each test signed out
        for (String name : new String[] {"googleApiClient", "currentUser", "progressDialog"}) {
            Field field = BaseSignInActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[] {"googleLoggedIn", "resolvingError", "connected"}) {
            Field field = BaseSignInActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        Field loginEnabled = BaseSignInActivity.class.getDeclaredField("loginEnabled");
        loginEnabled.setAccessible(true);
        loginEnabled.set(null, true);
        GoogleSignInApi.current = null;
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, the background tasks having time to finish. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account chooser's answer, as Google sign-in hands it back. */
    protected static Intent googleAccount(String id, String email, String name) {
        return new Intent().putExtra(GoogleSignInApi.EXTRA_ID, id).putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name);
    }

    /** Facebook's login dialog answer. */
    protected static Intent facebookUser(String id, String email, String name, String groupsJson) {
        return new Intent().putExtra(CallbackManager.EXTRA_USER_ID, id).putExtra(CallbackManager.EXTRA_EMAIL, email)
                .putExtra(CallbackManager.EXTRA_NAME, name).putExtra(CallbackManager.EXTRA_GROUPS, groupsJson);
    }

    /** Starts the launcher as a user who chose provider on the login screen, and answers its sign-in. */
    protected static ListActivity signIn(String provider, Intent answer) {
        AppSession.getInstance().setContext(org.robolectric.RuntimeEnvironment.getApplication());
        AppSession.getInstance().setAccount(null, provider);
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity list = controller.get();
        Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
        int requestCode = "gp".equals(provider) ? 9002 : CallbackManager.REQUEST_CODE;
        shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, answer);
        await(() -> BaseSignInActivity.currentUser != null && AppSession.getInstance().isSignedIn());
        return list;
    }
}
