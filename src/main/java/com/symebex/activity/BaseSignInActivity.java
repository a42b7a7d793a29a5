/*
 * Signs the user in with Google or Facebook, whichever provider is recorded in AppSession, then
 * loads the user profile, builds the backend endpoint clients with provider-specific request
 * credentials, and registers the device. Control runs from onStart through startSignIn and
 * signInWithAccount into startGoogleSignIn or startFacebookSignIn. Google results arrive through
 * the silent sign-in callback or onActivityResult and reach handleGoogleSignInResult, while
 * Facebook results reach onSuccess and then signInWithFacebook; both paths end in loadUser and
 * then onSignedIn, which calls the subclass's onFirstStart. The API clients, currentUser, the
 * Google client, the sign-in flags and the progress dialog are static, so every activity instance
 * shares them until signOut resets them. Helpers for analytics events, cached image loading, the
 * drawer's ratings and group selector, and location permission are built on the same session
 * state.
 */
package com.symebex.activity;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.symebex.AppSession;
import com.symebex.FormatUtils;
import com.symebex.HitchhikerApplication;
import com.symebex.R;
import com.symebex.directions.ApiConfigurator;
import com.symebex.geo.GeoMath;
import com.symebex.model.Status;
import com.symebex.model.TripWrapper;
import com.symebex.deviceinfo.DeviceInfoEndpoint;
import com.symebex.deviceinfo.model.DeviceInfo;
import com.symebex.message.api.MessageEndpoint;
import com.symebex.model.trip.RideShareEndpoint;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Ride;
import com.symebex.user.api.UserEndpoint;
import com.symebex.profile.UserProfile;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Person;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Base class of all activities supporting sign-in.
 */
public abstract class BaseSignInActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, FacebookCallback<LoginResult> {

    private static final String TAG = BaseSignInActivity.class.getName();
    /**
     * Built by initPeopleService during Google sign-in and read by the Google branch of loadUser
     * to fetch "people/me"; it stays null until a Google sign-in has succeeded.
     */
    protected static PeopleService peopleService;

    // For Google+ sign-in
    private static GoogleApiClient googleApiClient;
    /**
     * Whether this activity built googleApiClient, which is then managed with its lifecycle.
     */
    private boolean googleApiClientOwner = false;
    /**
     * Ensures handleGoogleSignInResult acts on a successful result once, because the silent
     * sign-in callback and the interactive result (request code 9002) can both deliver one;
     * startGoogleSignIn and signOut reset it.
     */
    private static boolean googleLoggedIn = false;
    /**
     * True while a resolution activity started with request code 9000 is pending, so a second
     * failure does not start another one; it is saved in onSaveInstanceState and read back by
     * restoreErrorState so it survives recreation.
     */
    private static boolean resolvingError = false;

    /**
     * Created only by connectSignInProvider when Facebook is the stored provider; onActivityResult
     * forwards unrecognised request codes to it, and the null check there covers the Google case.
     */
    protected CallbackManager callbackManager;

    /**
     * For registration on a view tree observer: updateToolbarBackground crops the group image to
     * the toolbar's width and height, which are zero until layout has run, so the background is
     * redone after each layout pass.
     */
    protected final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateToolbarBackground();
        }
    };

    /**
     * Set to true at the end of onSignedIn and reset by signOut; because it is static it stays
     * true across activities, which lets startFacebookSignIn skip reloading and makes
     * isLoginNeeded return false.
     */
    protected static boolean connected = false;
    protected static boolean loginEnabled = true;

    // A progress dialog to display while connecting with the provider or loading
    private static ProgressDialog progressDialog;

    /**
     * The four endpoint clients are replaced together by initApiServices on each sign-in and are
     * null before the first one; all of them share the provider's request initializer.
     */
    protected static DeviceInfoEndpoint deviceRegistrationApi;
    protected static MessageEndpoint rideApi;
    protected static RideShareEndpoint driveApi;
    protected static UserEndpoint userApi;
    /**
     * Set only by the listeners that sign-in passes to loadUser; RegisterDeviceTask copies it to
     * the server, and loadUser compares against it to choose between fetching from the provider
     * and fetching from the backend.
     */
    public static UserProfile currentUser;
    /**
     * Assigned in onCreate; the log methods below dereference it, so they must not run before
     * onCreate.
     */
    private FirebaseAnalytics analytics;
    /**
     * Built by connectLocationClient without being connected; requestLocationPermission and
     * onRequestPermissionsResult connect it once both location permissions are granted.
     */
    public GoogleApiClient locationClient;

    /**
     * Invoked by onSignedIn with a null bundle after the profile is loaded and the device
     * registration started, but before connected becomes true.
     */
    protected abstract void onFirstStart(Bundle savedInstances);

    /**
     * Hiding needs the focused view's window token, so nothing happens when no view has focus.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Does nothing; failures of the sign-in client reach this method because startGoogleSignIn
     * passes this activity to enableAutoManage as the failure listener.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection to Play Services failed
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connected to Play Services
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Play Services was lost
    }

    /**
     * Loads the specified user profile, and calls its capture back passing the loaded user profile
     * as parameter.
     *
     * @param listener user load listener
     * @param id       the user identifier
     * @param account  the account provider
     */
    private void loadUserDefault(UserLoadListener listener, final String id,
                                 final String account) {
        // Passes a null account name, which only the Google branch of loadUser uses when it parses
        // the person.
        loadUser(listener, id, account, null);
    }

    /**
     * Chooses the provider label from the session, checking Facebook first, leaves it null when
     * neither provider is signed in, and logs it as a login event.
     */
    private void logSignUpMethod() {
        String signupMethod = null;

        if (AppSession.getInstance().isFacebookSignedIn()) {
            signupMethod = "Facebook";
        } else if (AppSession.getInstance().isGoogleSignedIn()) {
            signupMethod = "Google+";
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, signupMethod);
        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    // Signs out from Google+ (if connected), and logs out from Facebook
    protected static void signOut() {
        // The client may never have been built, or may have been cleared by its owning activity,
        // so Google sign-out runs only on a live, connected client.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
            googleApiClient.clearDefaultAccountAndReconnect();
        }
        LoginManager.getInstance().logOut();
        AppSession.getInstance().clearSession();
        AppSession.getInstance().setAccount(null, null);
        // Resetting these static flags and the user means the next startSignIn reloads the profile
        // and runs onSignedIn again instead of treating the session as still connected.
        googleLoggedIn = false;
        connected = false;
        currentUser = null;
        Log.i(TAG, "logout() called");
    }

    /**
     * Listeners call this after setting currentUser, which RegisterDeviceTask reads; onFirstStart
     * therefore runs while isLoginNeeded still returns true.
     */
    private void onSignedIn() {
        Log.i(TAG, "Connected");
        dismissProgressDialog();

        registerDevice(FirebaseInstanceId.getInstance().getToken());
        onFirstStart(null);
        connected = true;
    }

    /**
     * Loads the profile under provider "fb"; when it arrives the listener attaches the access
     * token, rebuilds the API clients with Facebook headers and completes sign-in.
     */
    private void signInWithFacebook(final AccessToken session) {
        logSignUpMethod();
        loadUserDefault(new UserLoadListener() {
            @Override
            public void onUserLoaded(UserProfile user) {
                currentUser = user;
                currentUser.setUserToken(session.getToken());
                // The initializer reads the current access token on every request, so only the
                // account name is fixed when the clients are built.
                initApiServices(currentUser.getUserAccountName(),
                        facebookRequestInitializer(currentUser.getUserAccountName()));
                onSignedIn();
            }
        }, session.getUserId(), "fb");
        // Starts straight away rather than waiting for the profile, so group loading and user
        // loading run side by side.
        loadFacebookGroups();
    }

    /**
     * Copies currentUser into the device-info model's own UserProfile type, posts it together with
     * device details to the backend, and then shows the owner's rating returned by the server.
     */
    private class RegisterDeviceTask extends AsyncTask<Void, Void, DeviceInfo> {

        /**
         * Set only when the request throws; onPostExecute uses it to choose between the outdated
         * dialog and the normal path.
         */
        private Exception exception;
        private String registrationId;

        RegisterDeviceTask(String id) {
            this.registrationId = id;
        }

        protected DeviceInfo doInBackground(Void... urls) {
            try {
                // Without a user nothing is sent; exception stays null, so onPostExecute takes the
                // no-error branch and only logs.
                if (currentUser == null) {
                    return null;
                }

                // The application version name is sent along with the device data read below.
                String version = ((HitchhikerApplication) getApplication()).getAppPackageInfo().versionName;
                TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                com.symebex.deviceinfo.model.UserProfile localUser = new com.symebex.deviceinfo.model.UserProfile();
                localUser.setAgeRange(currentUser.getAgeRange());
                localUser.setDisplayName(currentUser.getDisplayName());
                localUser.setGender(currentUser.getGender());
                localUser.setImageUrl(currentUser.getImageUrl());
                localUser.setPreferredLanguage(currentUser.getPreferredLanguage());
                localUser.setProfileUrl(currentUser.getProfileUrl());
                localUser.setSalutation(currentUser.getSalutation());
                localUser.setUserAccountName(currentUser.getUserAccountName());
                localUser.setUserAccountProvider(currentUser.getUserAccountProvider());
                localUser.setUserId(currentUser.getUserId());

                DeviceInfo deviceInfo = new DeviceInfo();

                deviceInfo.setAndroidId(Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                deviceInfo.setAndroidVersion(String.valueOf(Build.VERSION.SDK_INT));
                deviceInfo.setDeviceRegistrationId(registrationId);
                deviceInfo.setOwnerUserId(currentUser.getUserId());
                deviceInfo.setOwnerAccountProvider(currentUser.getUserAccountProvider());
                deviceInfo.setOwnerAccountName(currentUser.getUserAccountName());
                deviceInfo.setOwnerLocale(Locale.getDefault().toString());
                deviceInfo.setOwner(localUser);
                deviceInfo.setSimCountryIso(manager.getSimCountryIso());
                // Brand and model are joined with a single space into one string.
                deviceInfo.setDeviceModel(Build.BRAND + " " + Build.MODEL);
                deviceInfo.setApplicationVersion(version);

                // The call blocks, which is why it runs in doInBackground; the API client library
                // reports HTTP error responses as IOException subclasses, so a server rejection
                // lands in the catch below as well.
                DeviceInfo responseDeviceInfo = deviceRegistrationApi.registerDeviceInfo(deviceInfo).execute();
                return responseDeviceInfo;
            } catch (IOException e) {
                exception = e;
                return null;
            }
        }

        protected void onPostExecute(DeviceInfo deviceInfo) {
            // Skips all UI work when the activity is finishing or the app is no longer active.
            if (!isFinishing() && AppSession.getInstance().isAppActive()) {
                if (exception != null) {
                    // Every IOException, whether from the network or from the server, is shown to
                    // the user as the outdated-application dialog.
                    Log.e(TAG, "Unsupported application version "
                            + ((HitchhikerApplication) getApplication()).getAppPackageInfo().versionName
                            + " or error storing device registration", exception);
                    showOutdatedDialog();
                } else {
                    Log.i(TAG, "Device registrationId succesfully stored or updated on server");

                    // The server's copy of the owner carries the rating, which is copied into
                    // currentUser and drawn in the drawer header; showRatings returns early if
                    // this layout has no header.
                    if (deviceInfo != null && currentUser != null) {
                        currentUser.setRating(deviceInfo.getOwner().getRating());
                        currentUser.setRatingsNumber(deviceInfo.getOwner().getRatingsNumber());
                        showRatings(currentUser.getRating(), currentUser.getRatingsNumber(),
                                findViewById(R.id.drawerHeader));
                    }
                }
            }
        }
    }

    private void registerDevice(final String registrationId) {
        new RegisterDeviceTask(registrationId).execute();
    }

    /**
     * Called from onCreate; the key matches the one written in onSaveInstanceState, and the flag
     * keeps its current value when there is no saved state.
     */
    private void restoreErrorState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            resolvingError = savedInstanceState.getBoolean("resolving_error", false);
        }
    }

    /**
     * Shows a "connecting..." message on the progress dialog. This is used while we are signing in
     * the user.
     */
    private void showConnectingDialog() {
        showProgressDialog(R.string.connecting);
    }

    /**
     * Probes one event of a group (fields id and name, limit 1); a response without an error adds
     * the group to the session, prefetches its image into the drawable cache and refreshes the
     * drawer spinner.
     */
    private void loadFacebookEvents(final Status status) {
        // The group's code is used as the Graph node, and its detail is passed on to loadImageUri
        // as an image URL.
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/" + status.getCode() + "/events", new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                // Whether the returned list has any event is not checked; an error-free response
                // is enough to add the group, while an error response leaves the group out.
                if (response.getError() == null) {
                    AppSession.getInstance().addGroup(status);
                    loadImageUri(null, status.getDetail());
                    // Runs once for each group added, so the spinner is refreshed repeatedly as
                    // probes complete.
                    populateGroupsSpinner(findViewById(R.id.drawerHeader));
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name");
        parameters.putString("limit", "1");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Checks the device's Google Play Services. If it is not present, the app finishes the
     * activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        // Either outcome returns false: a resolvable error shows the Play Services dialog under
        // request code 9004, which onActivityResult ignores, and anything else finishes the
        // activity.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        9004).show();
            } else {
                showPlayServicesMissing();
            }
            return false;
        }
        return true;
    }

    /**
     * Sign-in and loadUser invoke it only with a successfully loaded profile; failures are logged
     * or silently dropped, and the listener is not called.
     */
    public interface UserLoadListener {
        /**
         * User successfully loaded
         *
         * @param user the loaded user
         */
        void onUserLoaded(UserProfile user);
    }

    /**
     * Each request gets the provider, user id, account name and token headers from the access
     * token current at that moment; with no token the headers are left out, but the 40000 ms (40
     * second) connect and read timeouts are still set.
     */
    public static HttpRequestInitializer facebookRequestInitializer(
            final String accountName) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request)
                    throws IOException {
                AccessToken session = AccessToken.getCurrentAccessToken();

                if (session != null) {
                    request.getHeaders().put("account-provider", "fb");
                    request.getHeaders().put("user-id", session.getUserId());
                    request.getHeaders().put("user-account-name", accountName);
                    request.getHeaders().put("access-token", session.getToken());
                }
                request.setConnectTimeout(40000);
                request.setReadTimeout(40000);
            }
        };
    }

    /**
     * Builds one credential per call and stores the given string as its access token;
     * handleGoogleSignInResult passes the account's ID token, and credential.initialize attaches
     * that token to each request before the 40 second timeouts are set.
     */
    public static HttpRequestInitializer googleRequestInitializer(
            final String accountName) {
        final com.google.api.client.googleapis.auth.oauth2.GoogleCredential credential = new com.google.api.client.googleapis.auth.oauth2.GoogleCredential.Builder()
                .setTransport(new com.google.api.client.http.javanet.NetHttpTransport())
                .setJsonFactory(com.google.api.client.json.gson.GsonFactory.getDefaultInstance())
                .build();
        credential.setAccessToken(accountName);

        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request)
                    throws IOException {
                credential.initialize(request);
                request.setConnectTimeout(40000);
                request.setReadTimeout(40000);
            }
        };
    }

    /**
     * Opens the interactive login when there is no token, or when an account name is given and
     * differs from the token's user id; for example, a token for user "123" and account "456"
     * opens it, while a null account reuses the token.
     */
    private void startFacebookSignIn(String accountName) {
        if (AccessToken.getCurrentAccessToken() == null
                || (accountName != null && (!AccessToken.getCurrentAccessToken()
                .getUserId().equals(accountName)))) {
            // The result comes back through onActivityResult's default branch into callbackManager
            // and then onSuccess, onCancel or onError, which needs the registration done in
            // connectSignInProvider.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PERMISSIONS));
        } else {
            // An earlier activity may already have completed sign-in, since connected is static,
            // so the profile is not loaded a second time.
            if (!connected) {
                signInWithFacebook(AccessToken.getCurrentAccessToken());
            }
        }
    }

    /**
     * The end time is in seconds and is multiplied by 1000 into milliseconds before ISO
     * formatting, so 1600000000 becomes 1600000000000.
     */
    protected void logInsertDrive(Drive trip, boolean fromDriver) {
        TripWrapper tripWrapper = TripWrapper.fromTrip(trip);
        Bundle bundle = buildAnalyticsBundle(tripWrapper, fromDriver);
        bundle.putString(FirebaseAnalytics.Param.END_DATE,
                FormatUtils.formatIso8601(trip.getEndTimeMax() * 1000L));
        analytics.logEvent("insert_drive", bundle);
    }

    /**
     * Rides are logged with the shared fields only, without the end date that drives add.
     */
    protected void logInsertRide(Ride ride, boolean fromRider) {
        TripWrapper tripWrapper = TripWrapper.fromRequest(ride);
        Bundle bundle = buildAnalyticsBundle(tripWrapper, fromRider);
        analytics.logEvent("insert_ride", bundle);
    }

    /**
     * Trip id, route and start location must be present; passenger count and price are added only
     * when set, and the flag is stored as the string "true" or "false".
     */
    private Bundle buildAnalyticsBundle(TripWrapper trip, boolean fromRider) {
        String signupMethod = null;

        if (AppSession.getInstance().isFacebookSignedIn()) {
            signupMethod = "Facebook";
        } else if (AppSession.getInstance().isGoogleSignedIn()) {
            signupMethod = "Google+";
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, trip.getId().toString());
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, trip.getRoute().getStartAddress());
        bundle.putString(FirebaseAnalytics.Param.DESTINATION, trip.getRoute().getEndAddress());
        bundle.putString(FirebaseAnalytics.Param.LOCATION, FormatUtils.formatLatLng(GeoMath.createPoint(
                trip.getRoute().getStartLocation().getLat(), trip.getRoute().getStartLocation().getLon(), false)));
        // Same seconds-to-milliseconds conversion as the end date in logInsertDrive.
        bundle.putString(FirebaseAnalytics.Param.START_DATE, FormatUtils.formatIso8601(trip.getStartTimeMin() * 1000L));

        if (trip.getPassengers() != null) {
            bundle.putInt(FirebaseAnalytics.Param.NUMBER_OF_PASSENGERS, trip.getPassengers());
        }

        if (trip.getPrice() != null) {
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, trip.getPrice());
        }
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, trip.getCurrency());
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, signupMethod);
        bundle.putString("from_insert_match", Boolean.valueOf(fromRider).toString());
        return bundle;
    }

    /**
     * Logs an imported message under the custom event "message_to_imported" with the same provider
     * label as logSignUpMethod.
     */
    protected void logMessageImported(String contentType, String messageId) {
        String signupMethod = null;

        if (AppSession.getInstance().isFacebookSignedIn()) {
            signupMethod = "Facebook";
        } else if (AppSession.getInstance().isGoogleSignedIn()) {
            signupMethod = "Google+";
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, messageId);
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, signupMethod);
        analytics.logEvent("message_to_imported", bundle);
    }

    /**
     * Logs the standard share event, adding the group id only when one is given.
     */
    protected void logShare(String contentType, String messageId, String group) {
        String signupMethod = null;

        if (AppSession.getInstance().isFacebookSignedIn()) {
            signupMethod = "Facebook";
        } else if (AppSession.getInstance().isGoogleSignedIn()) {
            signupMethod = "Google+";
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, messageId);

        if (group != null) {
            bundle.putString(FirebaseAnalytics.Param.GROUP_ID, group);
        }
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, signupMethod);
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Initialises the Google sign in process
     */
    private void startGoogleSignIn(String accountName) {
        // The static client is built only once; the activity that builds it becomes its owner, and
        // enableAutoManage ties its connection to that activity's lifecycle until onDestroy clears
        // it.
        if (googleApiClient == null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
            builder.requestEmail();
            builder.requestProfile();

            // Pre-selects the given account on the sign-in screen; without it the user chooses.
            if (accountName != null) {
                builder.setAccountName(accountName);
            }
            GoogleSignInOptions gso = builder.build();

            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
            apiClientBuilder.enableAutoManage(this, this);
            apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
            googleApiClient = apiClientBuilder.build();
            googleApiClientOwner = true;
        }
        // A cached sign-in is handled at once; otherwise the callback is registered and the
        // interactive intent launched too, so a result can come from both, and googleLoggedIn is
        // reset here so the first success wins.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);

        if (opr.isDone()) {
            handleGoogleSignInResult(opr.get());
        } else {
            // No cached sign-in available, so launch the interactive sign-in
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult result) {
                    handleGoogleSignInResult(result);
                }
            });
            googleLoggedIn = false;
            launchGoogleSignInIntent();
        }

        // Connects only when the client is neither connecting nor connected, so that a second
        // connect is not issued.
        if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * Launches the Google sign-in intent
     */
    private void launchGoogleSignInIntent() {
        // Request code 9002 makes onActivityResult pass the returned intent to
        // handleGoogleSignInResult; the connecting dialog stays until onSignedIn or a failure
        // dismisses it.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 9002);
        showConnectingDialog();
    }

    /**
     * Handle the result of the attempt to sign in with Google
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        // Null results and results that arrive after the activity began finishing are dropped.
        if (isFinishing() || result == null) {
            return;
        }

        if (result.isSuccess()) {
            if (!googleLoggedIn) {
                googleLoggedIn = true;
                logSignUpMethod();

                final GoogleSignInAccount account = result.getSignInAccount();
                // The email serves as the account id for the API clients and the People
                // credential, while the ID token serves as the bearer token for backend requests.
                final String id = account.getEmail();
                final String accountName = account.getIdToken();

                // Both services are built before loadUser because its Google branch calls
                // peopleService and its backend branch calls userApi.
                initPeopleService(buildGoogleCredential(id));
                initApiServices(id, googleRequestInitializer(accountName));

                loadUser(new UserLoadListener() {
                    @Override
                    public void onUserLoaded(UserProfile user) {
                        currentUser = user;
                        // The stored token is replaced with the Google ID token before sign-in
                        // completes.
                        currentUser.setUserToken(account.getIdToken());
                        onSignedIn();
                    }
                }, account.getId(), "gp", id);
            }
        } else {
            // Failures with status code 4, or while a resolution is already pending, are ignored;
            // otherwise a resolution activity is started under code 9000, and if there is none the
            // user is sent to the login screen.
            if (result.getStatus().getStatusCode() != 4 && !resolvingError) {
                if (result.getStatus().hasResolution()) {
                    try {
                        resolvingError = true;
                        result.getStatus()
                                .startResolutionForResult(this, 9000);
                    } catch (IntentSender.SendIntentException e) {
                        // If the resolution intent cannot be sent, the flag is cleared and the
                        // client reconnects so that a later failure can try again.
                        resolvingError = false;
                        googleApiClient.connect();
                    }
                } else {
                    dismissProgressDialog();
                    resolvingError = false;
                    showLoginScreen();
                }
            }
        }
    }

    /**
     * Keeps the stored provider but records the given id as account name, then rebuilds all four
     * endpoint clients with the same initializer, each with its own transport and JSON factory;
     * every activity sees the new clients because the fields are static.
     */
    private void initApiServices(String id, HttpRequestInitializer initializer) {
        String account = AppSession.getInstance().getAccountProvider();
        AppSession.getInstance().setAccount(id, account);

        DeviceInfoEndpoint.Builder builder = new DeviceInfoEndpoint.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(), initializer);
        ApiConfigurator.configure(builder);
        deviceRegistrationApi = builder.setApplicationName("com.symebex").build();

        MessageEndpoint.MessageEndpointBuilder messageBuilder = new MessageEndpoint.MessageEndpointBuilder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(),
                initializer);
        ApiConfigurator.configure(messageBuilder);
        rideApi = messageBuilder.setApplicationName("com.symebex")
                .build();

        RideShareEndpoint.Builder driveBuilder = new RideShareEndpoint.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(), initializer);
        ApiConfigurator.configure(driveBuilder);
        driveApi = driveBuilder.setApplicationName("com.symebex")
                .build();

        UserEndpoint.UserEndpointBuilder userBuilder = new UserEndpoint.UserEndpointBuilder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(),
                initializer);
        ApiConfigurator.configure(userBuilder);
        userApi = userBuilder.setApplicationName("com.symebex")
                .build();
    }

    /**
     * Wraps the account credential from buildGoogleCredential in a People API client used by
     * loadUser.
     */
    private void initPeopleService(com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
        peopleService = new PeopleService.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                new com.google.api.client.json.gson.GsonFactory(), credential)
                .build();
    }

    /**
     * Called from onCreate only when a provider is stored; for Google it only checks Play
     * Services, since the client itself is built later in startGoogleSignIn.
     */
    private void connectSignInProvider() {
        if (AppSession.getInstance().isGoogleSignedIn()) {
            checkPlayServices();
        } else if (AppSession.getInstance().isFacebookSignedIn()) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, this);
        }
    }

    /**
     * Ends the activity after the toast, because sign-in cannot proceed without Play Services.
     */
    private void showPlayServicesMissing() {
        Log.e(TAG, "Google Play Services APK must be installed on your device");
        Toast.makeText(this, getString(R.string.installGooglePlayServicesFirst), Toast.LENGTH_LONG)
                .show();
        finish();
    }

    public static boolean isDonationEnabled() {
        return AppSession.getInstance().isDonationEnabled();
    }

    /**
     * Loads the Groups of which the currently logged user is member of, from Facebook.
     */
    private void loadFacebookGroups() {
        // Reattaching this same callback to the next-page request processes every page of groups
        // with the same logic until no next page remains.
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/groups", new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {
                if (response.getError() == null) {
                    List<Status> groups = FormatUtils.parseGroups(response.getJSONObject());
                    for (Status group : groups) {
                        // Groups whose code is zero are skipped; each other group is added only
                        // after loadFacebookEvents succeeds for it.
                        if (!group.isCodeZero()) {
                            loadFacebookEvents(group);
                        }
                    }
                    GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

                    if (nextRequest != null) {
                        nextRequest.setCallback(this);
                        nextRequest.executeAsync();
                    }
                } else {
                    Log.e(TAG, "Error loading /me/groups from Facebook");
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,description,icon,cover");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Loads the specified user profile, and calls its capture back passing the loaded user profile
     * as parameter.
     *
     * @param listener    user load listener
     * @param id          the user identifier
     * @param account     the account provider
     * @param accountName account name
     */
    protected void loadUser(final UserLoadListener listener, final String id,
                            final String account, final String accountName) {
        // Missing arguments return without calling the listener; otherwise the cache, keyed by
        // buildUserKey(id, account), answers synchronously when it holds the user.
        if (id == null || account == null || listener == null) {
            return;
        }
        final String key = AppSession.buildUserKey(id, account);

        if (AppSession.getInstance().getUserCache().containsKey(key)) {
            listener.onUserLoaded(AppSession.getInstance().getUserCache().get(key));
        } else {
            // Before anyone is signed in, or when asking for the signed-in user, the profile comes
            // from the provider; any other user comes from the backend, so with a current user
            // "42"/"fb", a request for "7"/"gp" goes to userApi.
            if (currentUser == null || (currentUser.getUserAccountProvider().equals(account) &&
                    currentUser.getUserId().equals(id))) {
                // This branch depends on peopleService having been built by
                // handleGoogleSignInResult.
                if (AppSession.getInstance().isGoogleSignedIn()) {
                    new AsyncTask<Void, Void, Person>() {
                        protected Person doInBackground(Void... urls) {
                            try {
                                PeopleService.People.Get request = peopleService.people().get("people/me");
                                // Requests only names, age ranges, genders and photos for the
                                // signed-in person.
                                request.setPersonFields("names,ageRanges,genders,photos");

                                return request.execute();
                            } catch (IOException e) {
                                Log.e(TAG, "Error loading people/me from Google", e);
                                return null;
                            }
                        }

                        protected void onPostExecute(Person person) {
                            // A null person from a failed request, a finishing activity or an
                            // inactive app means nothing is cached and the listener is not called.
                            if (!isFinishing() && person != null && AppSession.getInstance().isAppActive()) {
                                UserProfile userProfile = FormatUtils.parseGooglePerson(person, accountName);
                                AppSession.getInstance().getUserCache().put(key, userProfile);
                                listener.onUserLoaded(userProfile);
                            }
                        }
                    }.execute();
                } else if (AppSession.getInstance().isFacebookSignedIn() && AccessToken.getCurrentAccessToken() != null) {
                    GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me", new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null) {
                                // This local variable shadows the static currentUser; the field
                                // itself is set only by the listener.
                                UserProfile currentUser = FormatUtils.parseFacebookProfile(response.getJSONObject());
                                // The profile is cached only while the SDK holds a current
                                // profile, but the listener receives it in either case.
                                if (Profile.getCurrentProfile() != null) {
                                    AppSession.getInstance().getUserCache().put(key, currentUser);
                                }
                                listener.onUserLoaded(currentUser);
                            } else {
                                Log.e(TAG, "Error loading /me from Facebook");
                            }
                        }
                    });

                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,first_name,email,gender,age_range,languages,link");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            } else {
                // Loading another user needs userApi, which exists only after a sign-in has run
                // initApiServices.
                new AsyncTask<Void, Void, UserProfile>() {
                    @Override
                    protected UserProfile doInBackground(Void... params) {
                        try {
                            return userApi.getUser(account, id).execute();
                        } catch (IOException e) {
                            Log.e(TAG, "Error getting user", e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(UserProfile userProfile) {
                        // A profile without an account provider is neither cached nor passed to
                        // the listener.
                        if (!isFinishing() && AppSession.getInstance().isAppActive() && userProfile != null &&
                                userProfile.getUserAccountProvider() != null) {
                            AppSession.getInstance().getUserCache().put(key, userProfile);
                            listener.onUserLoaded(userProfile);
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Uses yellow when the session asks for it; otherwise the selected group's image becomes a
     * faded, centre-cropped toolbar background, and white is used when the group has no image.
     */
    protected void updateToolbarBackground() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (AppSession.getInstance().isYellowBackground()) {
            toolbar.setBackgroundResource(R.color.hitchhiker_background_yellow);
        } else {
            final Status group = AppSession.getInstance().getGroup();

            if (group.getDetail() != null) {
                loadImageUri(new com.google.android.gms.common.images.ImageManager.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(Uri uri, Drawable image, boolean isRequestedDrawable) {
                        // loadImageUri passes a null drawable when the download or decoding
                        // failed.
                        if (image == null) {
                            return; // the image could not be loaded
                        }
                        // The cast holds because loadImageUri stores only BitmapDrawable instances
                        // in the cache.
                        BitmapDrawable drawable = (BitmapDrawable) image;
                        Drawable d = FormatUtils.centerCropDrawable(drawable, toolbar.getWidth(),
                                toolbar.getHeight(), BaseSignInActivity.this);
                        // Drawable alpha runs from 0 to 255, so 50 makes the image roughly 20
                        // percent opaque.
                        d.setAlpha(50);
                        toolbar.setBackground(d);
                    }
                }, group.getDetail());
            } else {
                toolbar.setBackgroundResource(android.R.color.white);
            }
        }
    }

    /**
     * Facebook login succeeded; the profile load and the remaining sign-in steps run from here.
     */
    @Override
    public void onSuccess(LoginResult session) {
        signInWithFacebook(session.getAccessToken());
    }

    @Override
    public void onCancel() {
        // A cancelled Facebook login goes back to the login screen unless the activity is already
        // finishing.
        if (!isFinishing()) {
            dismissProgressDialog();
            showLoginScreen();
        }
    }

    @Override
    public void onError(FacebookException exception) {
        if (!isFinishing()) {
            dismissProgressDialog();
            showLoginScreen();
            // The toast adds the SDK's error message to the localised error label.
            Toast.makeText(this, getString(R.string.error) + ": " + exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Read permissions requested from Facebook by startFacebookSignIn.
     */
    private static final String[] PERMISSIONS = new String[]{"public_profile", "email",
            "user_age_range",
            "user_gender", "user_link", "groups_access_member_info"};

    /**
     * Creates an OAuth2 account credential with only the "profile" scope for the Google account
     * with the given name, here the email.
     */
    public com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential buildGoogleCredential(String accountName) {
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(this, Collections.singleton("profile"));
        credential.setSelectedAccount(new Account(accountName, "com.google"));
        return credential;
    }

    protected void showOutdatedDialog() {
        // The progress dialog is dismissed first so that it does not cover the notice.
        dismissProgressDialog();

        if (!isFinishing() && AppSession.getInstance().isAppActive()) {
            TextView messageView = new TextView(this);
            // The message is HTML with the version name inserted; the link movement method makes
            // its links clickable.
            messageView.setText(Html.fromHtml(getString(R.string.errorApplicationOutdated,
                    ((HitchhikerApplication) getApplication()).getAppPackageInfo().versionName)));
            messageView.setPadding(20, 20, 20, 0);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.systemNotice))
                    .setView(messageView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        // OK only closes the dialog.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .show();
        }
    }

    /**
     * One static dialog is shared by all activities: if it is showing only its message changes,
     * otherwise a new cancelable dialog is created for this activity; nothing happens while
     * finishing or inactive.
     */
    protected synchronized void showProgressDialog(final int stringResource) {
        if (!isFinishing() && AppSession.getInstance().isAppActive()) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(stringResource));
                progressDialog.setCancelable(true);
                progressDialog.show();
            } else {
                progressDialog.setMessage(getString(stringResource));
            }
        }
    }

    protected void showLoadingDialog() {
        showProgressDialog(R.string.loading);
    }

    /**
     * Clearing the task leaves the login activity as the only one in it, after which the slide
     * transition is requested.
     */
    protected void showLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Does nothing until locationClient exists, so connectLocationClient or ensureLocationClient
     * must run first; with both permissions granted it connects at once, otherwise it asks,
     * explaining first if the system says a rationale should be shown.
     */
    protected void requestLocationPermission() {
        if (locationClient != null) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationClient.connect();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this).setTitle(R.string.permRationaleTitleLocation).setMessage(R.string.permRationaleLocation)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(BaseSignInActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                9005);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        9005);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result, coarse location in both requests, is checked: coarse granted with
        // fine denied still connects the client.
        if (requestCode == 9005 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationClient.connect();
        }
    }

    /**
     * Creates a new Google Play Services location API client
     */
    protected void connectLocationClient(GoogleApiClient.ConnectionCallbacks locationListener) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(locationListener);

        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            public void onConnectionFailed(ConnectionResult connectionResult) {
                if (!isFinishing() && AppSession.getInstance().isAppActive() && connectionResult != null && connectionResult.hasResolution()) {
                    try {
                        connectionResult.startResolutionForResult(BaseSignInActivity.this, 9003);
                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            }
        });
        builder.addApi(com.google.android.gms.location.LocationServices.API);
        locationClient = builder.build();
    }

    protected void ensureLocationClient() {
        // An existing client is kept even if it was built with other callbacks; otherwise one is
        // built with callbacks that do nothing.
        if (locationClient == null) {
            connectLocationClient(new GoogleApiClient.ConnectionCallbacks() {
                public void onConnected(Bundle bundle) {
                }

                public void onConnectionSuspended(int cause) {
                }
            });
        }
    }

    /**
     * Dismisses the visible progress dialog.
     *
     * @return <code>true</code> if there has been an existing progress dialog visible, which has
     * been dismissed, <code>false</code> otherwise.
     */
    protected synchronized boolean dismissProgressDialog() {
        boolean dismissed = false;

        if (progressDialog != null && progressDialog.isShowing()) {
            dismissed = true;
        }

        if (dismissed) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                progressDialog = null;
            }
        }
        return dismissed;
    }

    /**
     * Login is needed until onSignedIn has run in some activity, since connected is static, and
     * again after signOut.
     */
    protected boolean isLoginNeeded() {
        return !connected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results that arrive while the activity is finishing are ignored.
        if (isFinishing()) {
            return;
        }

        switch (requestCode) {
            // These request codes need no handling here: 9003 and 9004 come from the location
            // resolution and the Play Services error dialog.
            case 9001:
            case 9003:
            case 9004:
                break;
            // Falling into the 9000 case clears resolvingError and, on RESULT_OK, reconnects or
            // restarts sign-in after the interactive result has been handled.
            case 9002:
                handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(intent));
                // fall through
            case 9000:
                resolvingError = false;

                // If the owning activity has already cleared the client, sign-in starts from
                // scratch; otherwise an idle client is reconnected.
                if (resultCode == RESULT_OK) {
                    if (googleApiClient == null) {
                        startSignIn();
                    } else if (!googleApiClient.isConnecting()
                            && !googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }
                break;
            default:
                // Every other request code is taken to belong to the Facebook login flow.
                if (AppSession.getInstance().isFacebookSignedIn() && callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, intent);
                }
                break;
        }
    }

    protected void startSignIn() {
        // No explicit account, so the provider stored in the session decides.
        signInWithAccount(null, null);
    }

    protected void signInWithAccount(String accountProvider,
                                     String accountName) {
        // With both arguments given, everything is signed out and the new account recorded before
        // signing in; with either one null the stored provider is kept.
        if (accountName != null && accountProvider != null) {
            signOut();
            AppSession.getInstance().setAccount(accountProvider, accountName);
        }

        if (AppSession.getInstance().isGoogleSignedIn()) {
            // The first argument is passed on as the account name that startGoogleSignIn
            // pre-selects and startFacebookSignIn compares with the token.
            startGoogleSignIn(accountProvider);
        } else if (AppSession.getInstance().isFacebookSignedIn()) {
            startFacebookSignIn(accountProvider);
        } else {
            showLoginScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session context is set before super.onCreate, which can restore fragments that use
        // AppSession.
        AppSession.getInstance().setContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        restoreErrorState(savedInstanceState);

        // Provider callbacks are registered only when an earlier sign-in stored a provider.
        if (AppSession.getInstance().getAccountProvider() != null) {
            connectSignInProvider();
        }
        // Initialised last in onCreate; the log methods depend on it.
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // The shared Google client goes with the activity that manages it; the next sign-in
        // builds a new one.
        if (googleApiClientOwner) {
            // Stopping auto-management before clearing the field releases this activity's hold on
            // the client; activities that only reused it leave it in place.
            googleApiClient.stopAutoManage(this);
            googleApiClient = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the session context each time the activity comes back to the foreground.
        AppSession.getInstance().setContext(getApplicationContext());

        if (AppSession.getInstance().getDonationAddress() == null) {
            // The fetch stores the address in the session itself, so the task's return value is
            // not used.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return fetchDonationAddress();
                }
            }.execute();
        }
    }

    /**
     * Returns the cached address; otherwise downloads the text, joins its lines with newlines and
     * trims it, so a body of "abc" plus two blank lines yields "abc", caches and returns it, or
     * returns null after logging any failure.
     */
    protected String fetchDonationAddress() {
        String donationAddress = AppSession.getInstance().getDonationAddress();
        if (donationAddress != null) {
            return donationAddress;
        } else {
            HttpURLConnection httpConnection = null;

            try {
                // This is a blocking network call, which Android does not allow on the main
                // thread, hence the AsyncTask in onResume.
                httpConnection = (HttpURLConnection) new URL(
                        "https://app-host.example/donation.txt")
                        .openConnection();
                BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
                donationAddress = builder.toString().trim();
                AppSession.getInstance().setDonationAddress(donationAddress);
                return donationAddress;
            } catch (Exception e) {
                Log.e(TAG, "Error GETting Bitcoin donation address from https://app-host.example/donation.txt", e);
            } finally {
                // The connection is disconnected whether the read succeeded or failed.
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the key that restoreErrorState reads in onCreate.
        outState.putBoolean("resolving_error", resolvingError);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sign-in is skipped only when the intent carries both recipient extras; otherwise it runs
        // on every start, and the connected and googleLoggedIn flags keep repeated starts from
        // loading the profile again.
        String provider = getIntent() != null && getIntent().getExtras() != null ? getIntent().getExtras().getString("com.symebex.msgRecipientAccountProvider")
                : null;
        String accountName = getIntent() != null && getIntent().getExtras() != null ? getIntent()
                .getExtras().getString("com.symebex.msgRecipientAccountName") : null;

        if (provider == null || accountName == null) {
            startSignIn();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A null URI does nothing and the listener is not called; the URL is resized first and the
     * resized form is the cache key, so a hit calls back at once with the requested flag false.
     */
    protected void loadImageUri(final com.google.android.gms.common.images.ImageManager.OnImageLoadedListener listener, final String imageUri) {
        if (imageUri == null) {
            return;
        }
        String uri = FormatUtils.resizeImageUrl(imageUri);

        if (AppSession.getInstance().getDrawableCache().containsKey(uri)) {
            if (listener != null) {
                listener.onImageLoaded(Uri.parse(uri), AppSession.getInstance().getDrawableCache().get(uri), false);
            }
        } else {
            final String resizedUri = uri;

            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... uri) {
                    Bitmap bmp = null;

                    try {
                        URL url = new URL(uri[0]);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        InputStream in = connection.getInputStream();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
                        // decodeStream returns null for data it cannot decode, which leaves the
                        // drawable null and uncached.
                        bmp = BitmapFactory.decodeStream(bufferedInputStream);
                        bufferedInputStream.close();
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error downloading image bitmap", e);
                    }
                    return bmp;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // The listener is skipped when the activity is finishing or the app inactive;
                    // otherwise it receives the drawable, or null on failure, with the requested
                    // flag true.
                    if (!isFinishing() && AppSession.getInstance().isAppActive()) {
                        BitmapDrawable drawable = null;

                        if (bitmap != null) {
                            drawable = new BitmapDrawable(getResources(), bitmap);
                            AppSession.getInstance().getDrawableCache().put(resizedUri, drawable);
                        }

                        if (listener != null) {
                            listener.onImageLoaded(Uri.parse(resizedUri), drawable, true);
                        }
                    }
                }
            }
                    .execute(uri);
        }
    }

    /**
     * Displays the group selector only if there is at least one group where the user is a member.
     *
     * @param drawerView the navigation drawer header view
     */
    protected void populateGroupsSpinner(View drawerView) {
        // Groups are read from the session, where loadFacebookEvents adds them.
        final List<Status> groups = AppSession.getInstance().getGroups();

        if (drawerView == null || groups == null || groups.isEmpty()) {
            return;
        }

        // A lone group with code zero leaves the label visible and the spinner hidden.
        if (groups.size() == 1 && groups.get(0).isCodeZero()) {
            return;
        }
        ((TextView) drawerView.findViewById(R.id.groupsTextView)).setVisibility(View.GONE);
        final Spinner spinner = (Spinner) drawerView.findViewById(R.id.groupsSpinner);
        spinner.setVisibility(View.VISIBLE);

        // The spinner's adapter must already be a ListActivity.GroupAdapter, which receives the
        // current group list.
        final ListActivity.GroupAdapter adapter = (ListActivity.GroupAdapter) spinner.getAdapter();
        adapter.setGroups(groups);
        adapter.notifyDataSetChanged();

        String lastProvider = AppSession.getInstance().getPreferences().getString(getString(R.string.prefKeyLastGroupProvider), null);

        // The last selection is restored only when it was a Facebook group; a null saved id
        // matches no group.
        if ("fb".equals(lastProvider)) {
            String lastGroupId = AppSession.getInstance().getPreferences().getString(getString(R.string.prefKeyLastGroupId), null);

            for (int i = 0; i < groups.size(); i++) {
                Status status = groups.get(i);

                // For a restored group with a non-zero code the toolbar turns white before the
                // spinner selects it.
                if (status.getCode().equals(lastGroupId)) { // go with the last selected group
                    if (!status.isCodeZero()) {
                        ((Toolbar) findViewById(R.id.toolbar)).setBackgroundResource(android.R.color.white);
                    }
                    spinner.setSelection(i);
                }
            }
        }
    }

    /**
     * Shows the user ratings in the navigation drawer
     *
     * @param ratingsTotal  the rating mean value
     * @param ratingsNumber the number of ratings from other users
     * @param drawerView    the navigation drawer layout
     */
    protected void showRatings(Float ratingsTotal, Integer ratingsNumber, final View drawerView) {
        if (drawerView == null) {
            return;
        }

        // A missing count is treated as zero, which shows the "no rating yet" text and leaves the
        // bar hidden.
        if (ratingsNumber == null) {
            ratingsNumber = 0;
        }

        // For example, a mean of 4.5 from 12 ratings shows 4.5 on the bar, "(" in the first label
        // and "12)" in the second.
        if (ratingsNumber > 0) {
            RatingBar bar = (RatingBar) drawerView.findViewById(R.id.displayRatingBar);
            bar.setVisibility(View.VISIBLE);
            bar.setRating(ratingsTotal);
        }
        TextView drawerRatingsLabel = (TextView) drawerView.findViewById(R.id.ratingsTotalLabel1);

        if (ratingsNumber == 0) {
            drawerRatingsLabel.setText(getString(R.string.noRatingYet));
        } else {
            ((ImageView) drawerView.findViewById(R.id.ratingHead)).setVisibility(View.VISIBLE);
            drawerRatingsLabel.setText("(");
            ((TextView) drawerView.findViewById(R.id.ratingsTotalLabel2)).setText(ratingsNumber + ")");
        }
    }
}
