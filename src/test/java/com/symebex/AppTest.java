/*
 * Base class for Robolectric tests that run the app's activities against a local stub backend.
 * Before each test it starts the stub server on a port the system picks and puts the server's API
 * and maps URLs into system properties. It also resets the static sign-in state of
 * BaseSignInActivity and of Facebook login, so each test begins signed out, and it stops the
 * server after each test. Subclasses call signIn to launch ListActivity and answer its account
 * chooser. They build endpoint clients with rideShare, messages or register, passing an
 * initializer from asGoogleUser or facebook, and they use await or awaitIo to pump the main looper
 * until background work shows its effect.
 */
package com.symebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.symebex.activity.BaseSignInActivity;
import com.symebex.activity.ListActivity;
import com.symebex.deviceinfo.DeviceInfoEndpoint;
import com.symebex.deviceinfo.model.DeviceInfo;
import com.symebex.directions.ApiConfigurator;
import com.symebex.message.api.MessageEndpoint;
import com.symebex.model.trip.RideShareEndpoint;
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
    /**
     * A new instance is created in startServer and stopped in stopServer, so each test gets its
     * own server.
     */
    protected StubServer server;
    /** The launcher that signIn started. */
    protected static ActivityController<ListActivity> lastController;

    /**
     * The server is started first because its URLs depend on the port it picked, and that port is
     * only known once it runs.
     */
    @Before
    public void startServer() throws Exception {
        // Sends Android log output to standard out, so the app's log lines appear in the test
        // output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Port 0 lets the system choose a free port, so parallel or repeated runs don't clash on a
        // fixed one; start returns the server, which allows the chaining.
        server = new StubServer(0).start();
        // The properties carry the URLs with the chosen port in them.
        System.setProperty("symebex.apiRootUrl", server.getApiRootUrl());
        System.setProperty("symebex.mapsApiUrl", server.getMapsApiUrl());
        // the app keeps its sign-in in static fields: start each test signed out
        for (String name : new String[] {"googleApiClient", "currentUser", "progressDialog"}) {
            // getDeclaredField throws NoSuchFieldException if one of these names is missing, which
            // fails the setup of every test instead of leaving stale state behind.
            Field field = BaseSignInActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because these fields are static.
            field.set(null, null);
        }
        for (String name : new String[] {"googleLoggedIn", "resolvingError", "connected"}) {
            Field field = BaseSignInActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            // The boxed false is unwrapped by Field.set if the field is a primitive boolean.
            field.set(null, false);
        }
        // Unlike the other flags, loginEnabled is set to true rather than cleared, so the sign-in
        // flow is allowed to run.
        Field loginEnabled = BaseSignInActivity.class.getDeclaredField("loginEnabled");
        loginEnabled.setAccessible(true);
        loginEnabled.set(null, true);
        // Clears the static Google sign-in account, which asGoogleUser also clears after reading a
        // token.
        GoogleSignInApi.current = null;
        // The Facebook LoginManager is a singleton whose login state outlives a test, so it is
        // logged out here.
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    @After
    public void stopServer() {
        // JUnit runs this even when the test failed, so a failing test still releases its port.
        server.stop();
    }

    /** Runs the main looper until the condition holds, the background tasks having time to finish. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is 10 seconds from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Once the deadline passes, the assertion turns a condition that never holds into a
            // "timed out" failure instead of a hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs every task queued on the main looper so far, which delivers results that
            // background work has posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 20 ms pause gives background threads time to run between polls, so a 10
                // second deadline allows roughly 500 polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // BooleanSupplier cannot throw checked exceptions, so an interrupt fails the test
                // as an AssertionError.
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the step that made the condition true queued after it, such as
        // UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Like BooleanSupplier, but allowed to throw checked exceptions, so endpoint calls that throw
     * IOException fit in a lambda.
     */
    protected interface IoCondition {
        boolean holds() throws Exception;
    }

    /** await, for a condition that asks the server. */
    protected static void awaitIo(IoCondition condition) {
        await(() -> {
            try {
                return condition.holds();
            } catch (Exception e) {
                // Any exception fails the test at once rather than being retried, so a condition
                // that asks the server must not throw while the state is still pending.
                throw new AssertionError(e);
            }
        });
    }

    /** The account chooser's answer, as Google sign-in hands it back. */
    protected static Intent googleAccount(String id, String email, String name) {
        // Extras are keyed by GoogleSignInApi's constants, the same keys the app reads when the
        // chooser answers.
        return new Intent().putExtra(GoogleSignInApi.EXTRA_ID, id).putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name);
    }

    /** Facebook's login dialog answer. */
    protected static Intent facebookUser(String id, String email, String name, String groupsJson) {
        // groupsJson travels as a plain string extra under EXTRA_GROUPS.
        return new Intent().putExtra(CallbackManager.EXTRA_USER_ID, id).putExtra(CallbackManager.EXTRA_EMAIL, email)
                .putExtra(CallbackManager.EXTRA_NAME, name).putExtra(CallbackManager.EXTRA_GROUPS, groupsJson);
    }

    /** The backend as the Google user of googleAccount(id, email, ...) calls it. */
    protected static HttpRequestInitializer asGoogleUser(String id, String email) {
        // Runs the same sign-in result parsing the app uses to get the ID token for this id and
        // email; the display name is not needed for the token, so null is passed.
        String token = new GoogleSignInApi().getSignInResultFromIntent(googleAccount(id, email, null)).getSignInAccount().getIdToken();
        // Clearing current afterwards puts GoogleSignInApi back into the signed-out state that
        // startServer set.
        GoogleSignInApi.current = null;
        // The token is read once, and every request built with this initializer carries it as a
        // Bearer authorization header.
        return request -> request.getHeaders().setAuthorization("Bearer " + token);
    }

    /** The backend as the Facebook user userId calls it. */
    protected static HttpRequestInitializer facebook(String userId, String accountName) {
        // The Facebook identity is sent as three custom headers rather than as a token.
        return request -> {
            request.getHeaders().set("account-provider", "fb");
            request.getHeaders().set("user-id", userId);
            request.getHeaders().set("user-account-name", accountName);
        };
    }

    protected static RideShareEndpoint rideShare(HttpRequestInitializer as) {
        // Each call builds a new client with its own transport, authenticated by the given
        // initializer.
        RideShareEndpoint.Builder builder = new RideShareEndpoint.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), as);
        // ApiConfigurator configures the builder before build, the same way as in register,
        // messages and UserEndpointAccess.
        ApiConfigurator.configure(builder);
        return builder.setApplicationName("com.symebex").build();
    }

    /** Registers a device of the user of as, with the profile name, as the app does after sign-in. */
    protected static void register(HttpRequestInitializer as, String androidId, String name) throws Exception {
        DeviceInfoEndpoint.Builder builder = new DeviceInfoEndpoint.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), as);
        ApiConfigurator.configure(builder);
        com.symebex.deviceinfo.model.UserProfile owner = new com.symebex.deviceinfo.model.UserProfile().setDisplayName(name);
        // execute sends the request synchronously, and any failure propagates to the calling test.
        builder.build().registerDeviceInfo(new DeviceInfo().setAndroidId(androidId).setOwner(owner)).execute();
    }

    /** The message endpoint, as the user of as calls it. */
    protected static MessageEndpoint messages(HttpRequestInitializer as) {
        // Unlike rideShare, this client gets no application name.
        MessageEndpoint.MessageEndpointBuilder builder = new MessageEndpoint.MessageEndpointBuilder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), as);
        ApiConfigurator.configure(builder);
        return builder.build();
    }

    /** A trip of the public group from Munich (48.1,11.5) to 48.3,11.5, starting at start. */
    protected static <T extends com.google.api.client.json.GenericJson> T trip(T trip, int start) {
        // GenericJson.set fills the fields by name, so one helper serves both Drive and Ride;
        // times are in seconds, so start = now()+7200 gives a start window of now()+7200 to
        // now()+9000.
        com.symebex.model.trip.ride.Route route = new com.symebex.model.trip.ride.Route()
                .setPolyline(new com.symebex.model.trip.ride.Polyline().setValue("_pqdH_beeA_db@?"))
                .setStartLocation(new com.symebex.model.trip.ride.GeoPoint().setLat(48.1).setLon(11.5))
                .setEndLocation(new com.symebex.model.trip.ride.GeoPoint().setLat(48.28).setLon(11.5))
                .setStartAddress("Start " + start).setEndAddress("End " + start).setDuration(1800).setDistance(20000)
                .setStartLocationTimeZone("Europe/Berlin")
                .setBounds(new com.symebex.model.trip.ride.Bounds()
                        .setSouthwest(com.symebex.geo.GeoMath.createPoint(48.1, 11.5, false))
                        .setNortheast(com.symebex.geo.GeoMath.createPoint(48.28, 11.5, false)));
        // The keys must match the model's JSON field names, because set does not check them
        // against typed setters.
        trip.set("route", route);
        trip.set("startTimeMin", start);
        trip.set("startTimeMax", start + 1800);
        trip.set("groupId", "0");
        trip.set("passengers", 2);
        trip.set("price", 5.0);
        trip.set("currency", "EUR");
        trip.set("shared", Boolean.TRUE);
        return trip;
    }

    /** Taps a menu item of the activity's toolbar, as the user would. */
    protected static void tapMenuItem(Activity activity, int id) {
        // Throws NullPointerException if the activity has no view with the toolbar id.
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction with flags 0 runs the item's action as if it had been selected.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    protected static int now() {
        // Epoch seconds as an int, the unit that trip and match times use in these tests.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** Starts the launcher as a user who chose provider on the login screen, and answers its sign-in. */
    protected static ListActivity signIn(String provider, Intent answer) {
        // The session gets the application context and the chosen provider with no account, which
        // is the state the login screen leaves.
        AppSession.getInstance().setContext(org.robolectric.RuntimeEnvironment.getApplication());
        AppSession.getInstance().setAccount(null, provider);
        // setup takes the launcher through create, start and resume, and on that path it starts
        // the sign-in chooser for a result.
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        // Kept so tests can later pause or resume the launcher or read its views; each call
        // overwrites the previous controller.
        lastController = controller;
        ListActivity list = controller.get();
        // The next activity started for a result is taken to be the chooser; if nothing was
        // started, this line throws NullPointerException.
        Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
        // Hands the prepared answer back with RESULT_OK, as the chooser would.
        shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, answer);
        // Waits for both the static current user and the session, because the two are set
        // separately during sign-in.
        await(() -> BaseSignInActivity.currentUser != null && AppSession.getInstance().isSignedIn());
        return list;
    }
}
