/*
 * Shows one match between the signed-in user and a ride mate, with a pager holding the trip form,
 * the chat and a map, and moves it through proposing, accepting, declining, cancelling and rating.
 * On first start it loads either an existing Match with its messages, or a single trip from which
 * a new unsaved Match is built. Each async task stores its result in the match field and then
 * refreshes the details, form and map. The submit button's label acts as the state: submit() reads
 * it to pick a MessageType and RideState, then inserts the match when it has no state yet or
 * updates it otherwise, and each successful change posts a status message to the chat. With
 * isDonationEnabled() true the drive is the ride mate's trip and the ride is the user's; otherwise
 * the roles swap.
 */
package com.symebex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.material.tabs.TabLayout;
import com.symebex.AppSession;
import com.symebex.DrideSerializer;
import com.symebex.FormatUtils;
import com.symebex.MeetingAlarmScheduler;
import com.symebex.R;
import com.symebex.geo.TimeSlot;
import com.symebex.geo.TimeSlotCalculator;
import com.symebex.model.MessageState;
import com.symebex.model.MessageType;
import com.symebex.model.RideState;
import com.symebex.model.TripWrapper;
import com.symebex.message.api.MessageEndpoint.ListMessages;
import com.symebex.message.model.Message2;
import com.symebex.message.model.MessageList;
import com.symebex.profile.UserProfile;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.Ride;
import com.symebex.model.trip.ride.Route;
import com.symebex.widget.AddressTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every async callback in this class first returns when the activity is finishing or the session
 * is signed out, so late network results never reach the views of a closing screen. match and
 * messages are written to instance state as JSON and read back in onCreate.
 */
public class DetailActivity extends BaseSignInActivity {

    private static final String TAG = DetailActivity.class.getName();
    /**
     * The match's chat in local order. It is set to null after a failed load in loadMessages and
     * recreated lazily by sendMessage and addMessage, so every reader checks for null first.
     */
    private List<Message2> messages;
    /**
     * The match on screen. The async loaders replace it through setMatch, and submit() changes it
     * in place before sending it. Until a match is inserted, one of its drive or ride can be null,
     * because loadRide fills only the ride mate's side.
     */
    private Match match;
    /**
     * Converts match and messages to and from JSON for instance state; onCreate creates it before
     * restoreErrorState needs it.
     */
    private DrideSerializer serializer;

    /**
     * Builds the bundle for the pickup reminder and hands it to MeetingAlarmScheduler together
     * with the match id, the mode and the pickup time. It is called from submit() when the user
     * accepts, so match already has an id.
     */
    private void scheduleMeetingAlarm() {
        // The ride mate's name is read back from the view that bindProfile filled; if the profile
        // has not been bound yet, the view's current text is used.
        final TextView name = (TextView) findViewById(R.id.name);
        // Pickup time is held in seconds, so dividing by 60 passes whole minutes to minutesUntil,
        // and the result is capped at 10.
        int minutes = FormatUtils.minutesUntil(match.getPickUpTime() / 60);
        minutes = Math.min(minutes, 10);

        String msgText = "";
        // The string depends on the count: exactly 1 takes the singular text, any value below 5
        // (2, 3 or 4, but also 0 or less) the second text, and 5 to 10 the plural one. For
        // example, 7 minutes picks minutesToPickup, or minutesToGetLiftedBy in donation mode.
        if (minutes == 1) {
            msgText = getString(!isDonationEnabled() ? R.string.minuteToPickup : R.string.minuteToGetLiftedBy, minutes, name.getText());
        } else if (minutes < 5) {
            msgText = getString(!isDonationEnabled() ? R.string.minutes234ToPickup : R.string.minutes234ToGetLiftedBy, minutes, name.getText());
        } else {
            msgText = getString(!isDonationEnabled() ? R.string.minutesToPickup : R.string.minutesToGetLiftedBy, minutes, name.getText());
        }
        // Several keys here (matchId, msgRecipientAccountProvider, msgRecipientAccountName,
        // msgSenderUserMode) are the same extras that onCreate and onFirstStart read, so a screen
        // launched with this bundle signs in as the recipient and loads this match.
        final Bundle bundle = new Bundle();
        bundle.putString("com.symebex.msgText", msgText);
        // The sender name shown is a fixed alert title, not a person's name.
        bundle.putString("com.symebex.msgSenderName", getString(R.string.hitchhikerAlert));

        bundle.putString("com.symebex.matchId", String.valueOf(match.getId()));
        // The recipient fields hold the current user, so the reminder is addressed back to the
        // person who accepted.
        bundle.putString("com.symebex.msgRecipientAccountProvider", currentUser.getUserAccountProvider());
        bundle.putString("com.symebex.msgRecipientAccountName", currentUser.getUserAccountName());
        // The donation flag is stored as the text "true" or "false".
        bundle.putString("com.symebex.isRider", Boolean.valueOf(isDonationEnabled()).toString());
        // The detail the alarm opens picks the user's mode from the sender's: the ride mate's.
        bundle.putString("com.symebex.msgSenderUserMode", getResources().getStringArray(R.array.userModeValues)[isDonationEnabled() ? 1 : 0].toUpperCase(Locale.US));
        bundle.putString("com.symebex.signedUserAccountProvider", currentUser.getUserAccountProvider());
        bundle.putString("com.symebex.signedUserAccountName", currentUser.getUserAccountName());
        // The signed-in identity, token included, is stored as plain strings in the bundle.
        bundle.putString("com.symebex.signedUserIdToken", currentUser.getUserToken().toString());
        MeetingAlarmScheduler.scheduleMeetingAlarm(getApplicationContext(), bundle, match.getId(), isDonationEnabled(), match.getPickUpTime().longValue());
    }

    /**
     * Posts a message about this match optimistically. It is appended to messages, drawn in the
     * chat and the input is cleared before the network call runs on a background thread. A failed
     * send leaves the message both on screen and in the list, and only shows a toast naming the
     * message type.
     */
    private void sendMessage(final String text, final MessageType type) {
        // In donation mode the user's side is the ride, so the ride's author is the sender and the
        // drive's author the recipient; otherwise the roles swap. The sender's display name still
        // comes from currentUser, not from the trip.
        final String senderAccountProvider = isDonationEnabled() ? match.getRide().getAuthorAccountProvider() : match.getDrive().getAuthorAccountProvider();
        final String senderAccountName = isDonationEnabled() ? match.getRide().getAuthorAccountName() : match.getDrive().getAuthorAccountName();
        final String senderUserId = isDonationEnabled() ? match.getRide().getAuthorUserId() : match.getDrive().getAuthorUserId();
        // The mode is uppercased with a fixed locale; refreshMessages uppercases the current mode
        // the same way to tell received messages from the user's own.
        final String senderUserMode = AppSession.getInstance().getUserMode().toUpperCase(Locale.US);
        final String senderName = currentUser.getDisplayName();
        final String recipientAccountProvider = isDonationEnabled() ? match.getDrive().getAuthorAccountProvider() : match.getRide().getAuthorAccountProvider();
        final String recipientAccountName = isDonationEnabled() ? match.getDrive().getAuthorAccountName() : match.getRide().getAuthorAccountName();
        final String recipientUserId = isDonationEnabled() ? match.getDrive().getAuthorUserId() : match.getRide().getAuthorUserId();
        final String recipientName = isDonationEnabled() ? match.getDrive().getAuthorName() : match.getRide().getAuthorName();

        final Message2 message = new Message2();
        message.setCreationTime(System.currentTimeMillis());
        message.setSenderAccountProvider(senderAccountProvider);
        message.setSenderAccountName(senderAccountName);
        message.setSenderUserId(senderUserId);
        message.setSenderName(senderName);
        message.setSenderUserMode(senderUserMode);
        message.setRecipientAccountProvider(recipientAccountProvider);
        message.setRecipientAccountName(recipientAccountName);
        message.setRecipientUserId(recipientUserId);
        message.setRecipientName(recipientName);
        message.setMatchId(match.getId());
        message.setType(type.toString());
        message.setText(text);
        // messages is null after a failed loadMessages, so a new list is made before appending.
        if (messages == null) {
            messages = new ArrayList<Message2>();
        }
        messages.add(message);
        // The bubble is drawn as sent, not received, and stamped with the local clock rather than
        // with the server's time.
        getMessagesFragment().addMessageView(message.getText(), senderName, System.currentTimeMillis(), false, true, false, type);
        getMessagesFragment().scrollToBottom();

        ((EditText) findViewById(R.id.messageInput)).setText("");

        // start an AsyncTask to send message
        new AsyncTask<Object, Void, Message2>() {

            @Override
            protected Message2 doInBackground(Object... params) {
                // An IOException is logged and becomes a null result, which onPostExecute reads as
                // a failed send.
                try {
                    return rideApi.sendMessage((Message2) params[0]).execute();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to send Message", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Message2 msg) {
                // A result that arrives after the screen closes or after sign-out is dropped
                // without touching any view.
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }

                // Only a null result counts as an error; the type is read back from the message to
                // pick the noun used in the error toast.
                if (msg == null) {
                    MessageType sentMessageType = MessageType.valueOf(message.getType());
                    String messageTypeName = null;
                    switch (sentMessageType) {
                        case PROP:
                            messageTypeName = getString(R.string.proposal);
                            break;
                        case ACPT:
                            messageTypeName = getString(R.string.acceptation);
                            break;
                        case DECL:
                            messageTypeName = getString(R.string.declination);
                            break;
                        case CNCL:
                            messageTypeName = getString(R.string.cancellation);
                            break;
                        case RATE:
                            messageTypeName = getString(R.string.rating);
                            break;
                        case CHAT:
                            messageTypeName = getString(R.string.message);
                            break;
                    }

                    Toast.makeText(DetailActivity.this, getString(R.string.errorSendingMsgType,
                            messageTypeName), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(message);
    }

    /**
     * Locks or unlocks the pickup address, locate button, pickup time, drop address, price and
     * currency together. Accepted and rated matches keep them locked, and a cancel unlocks them.
     */
    private void setPickupControlsEnabled(boolean enabled) {
        final AddressTextView pickupAddress = (AddressTextView) findViewById(R.id.pickupAddress);
        final Button localize = (Button) findViewById(R.id.localize);
        final TextView pickupTime = (TextView) findViewById(R.id.pickupTime);
        final AddressTextView dropAddress = (AddressTextView) findViewById(R.id.dropAddress);
        final EditText price = (EditText) findViewById(R.id.price);
        final Spinner currency = (Spinner) findViewById(R.id.currency);
        pickupAddress.setEnabled(enabled);
        localize.setEnabled(enabled);
        pickupTime.setEnabled(enabled);
        dropAddress.setEnabled(enabled);
        price.setEnabled(enabled);
        currency.setEnabled(enabled);
    }

    /**
     * Shows a star dialog for rating the ride mate, and does nothing once the screen is finishing
     * or signed out. The dialog view is inflated with no parent, which the SuppressLint annotation
     * allows, because the AlertDialog supplies the container.
     */
    @SuppressLint("InflateParams")
    private void showRatingDialog() {
        if (!isFinishing() && AppSession.getInstance().isSignedIn()) {
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_rating, null);
            final RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.ratingBar);
            final TextView ratingHint = (TextView) dialogView.findViewById(R.id.ratingHint);
            // submit is looked up in the activity layout, not in the dialog, so the callbacks
            // below can re-enable or hide the page's main button.
            final TextView submit = (TextView) findViewById(R.id.submit);

            // The earlier stars come first from this match's rating field for the user's role
            // (drivers' rating in donation mode, riders' otherwise). When that is null, a
            // previously rated ride's rating is used, but only when both its match id and its
            // rating are set.
            Float earlierRating = isDonationEnabled() ? match.getDriversRating() : match.getRidersRating();
            if (earlierRating == null && match.getPreviouslyRatedRideMatchId() != null && match.getPreviouslyRatedRideRating() != null) {
                earlierRating = match.getPreviouslyRatedRideRating();
            }

            if (earlierRating != null) { // a first rating starts empty
                ratingBar.setRating(earlierRating);
            }
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(final RatingBar ratingBar, final float rating,
                        final boolean fromUser) {
                    // The cast drops half stars, so 2.5 becomes 2 and shows the hint at index 1.
                    final int r = (int) rating;
                    // A rating of r stars picks entry r - 1; for example, 3 stars gives index 2.
                    // No star has no hint.
                    ratingHint.setText(r > 0 ? getResources().getStringArray(R.array.driderRatings)[r - 1] : "");
                }
            });

            // The title and the positive button share the rate string; the title adds the
            // capitalised name of the opposite role from AppSession.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.rate) + " " + FormatUtils.capitalize(
                    AppSession.getInstance().getOppositeRiderOrDriverName()));
            builder.setView(dialogView);
            builder.setCancelable(true);
            builder.setPositiveButton(FormatUtils.capitalize(getString(R.string.rate)),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            final String ridersDriverId =
                                    isDonationEnabled() ? match.getDrive().getAuthorUserId() :
                                            match.getRide().getAuthorUserId();
                            // Self-rating check: the ride mate's author id is compared with the
                            // current user's id. When they are equal nothing is sent, a toast is
                            // shown and the submit button is hidden.
                            if (!currentUser.getUserId().equals(ridersDriverId)) {

                                // The stars are read on the UI thread before the task starts, so
                                // the background work never touches the RatingBar.
                                final float rating = ratingBar.getRating();
                                // start an AsyncTask to update the Match
                                new AsyncTask<Void, Void, Match>() {
                                    private Exception exception;

                                    @Override
                                    protected Match doInBackground(final Void... params) {
                                        try {
                                            // Donation mode records RATER and the drivers' rating;
                                            // otherwise it records RATED and the riders' rating.
                                            // buildStatusText later reads the same field to word
                                            // the RATE message.
                                            match.setState(
                                                    isDonationEnabled() ? RideState.RATER.name() :
                                                            RideState.RATED.name());
                                            if (isDonationEnabled()) {
                                                match.setDriversRating(rating);
                                            } else {
                                                match.setRidersRating(rating);
                                            }
                                            // The whole changed match is sent. Any exception, not
                                            // only an IOException, is kept for onPostExecute.
                                            return driveApi.updateMatch(match).execute();
                                        } catch (final Exception e) {
                                            this.exception = e;
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(final Match updatedMatch) {
                                        if (isFinishing() || !AppSession.getInstance()
                                                .isSignedIn()) {
                                            return;
                                        }
                                        final String ridersDriverId =
                                                isDonationEnabled() ? match.getDrive()
                                                        .getAuthorUserId() : match.getRide()
                                                        .getAuthorUserId();
                                        final String ridersDriverName =
                                                AppSession.getInstance()
                                                        .getOppositeRiderOrDriverName();
                                        // On an exception the code logs, shows a toast and
                                        // re-enables submit. doInBackground then returned null, so
                                        // the success branch below is skipped.
                                        if (this.exception != null) {
                                            Log.e(TAG, "Error rating " + ridersDriverName + " id=" +
                                                    ridersDriverId, this.exception);
                                            Toast.makeText(DetailActivity.this, getString(
                                                    R.string.errorRatingDrider, ridersDriverName),
                                                    Toast.LENGTH_LONG).show();
                                            submit.setEnabled(true);
                                        }
                                        // On success the server's copy replaces match before the
                                        // ratings, the status text and the RATE message are built
                                        // from it. Page 1 is then shown.
                                        if (updatedMatch != null) {
                                            setMatch(updatedMatch);
                                            Log.d(TAG, FormatUtils.capitalize(
                                                    ridersDriverName) + " id=" +
                                                    ridersDriverId + " successfully rated");
                                            final com.symebex.api.trip.model.UserProfile ridersDriver =
                                                    isDonationEnabled()
                                                            ? match.getDrive().getAuthor()
                                                            : match.getRide().getAuthor();
                                            // The ride mate's new average and count come from the
                                            // author object inside the updated match.
                                            showRatings(ridersDriver.getRating(),
                                                    ridersDriver.getRatingsNumber(),
                                                    findViewById(R.id.personalInfo));
                                            final String messageText = buildStatusText();
                                            sendMessage(messageText, MessageType.RATE);
                                            final ViewPager viewPager =
                                                    (ViewPager) findViewById(R.id.detailPager);
                                            viewPager.setCurrentItem(1);
                                        }
                                    }
                                }.execute();
                            } else {
                                Log.e(TAG,
                                        "Rating yourself not permitted, id=" + ridersDriverId);
                                Toast.makeText(DetailActivity.this,
                                        getString(R.string.youMayNotRateYourself),
                                        Toast.LENGTH_LONG).show();
                                submit.setVisibility(View.GONE);
                            }
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Sends the match as submit() already changed it and reports one of three outcomes. An
     * exception gives an error toast. A null result with no exception is read as the match having
     * been deleted. Otherwise it succeeded. Both failure paths re-enable the submit button that
     * submit() disabled. Success sends the status text as a message of the given type and shows
     * page 1. The returned match is only logged, so the local match stays as submit() left it.
     */
    private void updateMatch(final MessageType type) {
        // start an AsyncTask to update the Match
        new AsyncTask<Void, Void, Match>() {
            private Exception exception;

            @Override
            protected Match doInBackground(final Void... params) {
                try {
                    return driveApi.updateMatch(match).execute();
                } catch (final Exception e) {
                    this.exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Match updatedMatch) {
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }
                // This name for the opposite trip fills the deleted-match toast.
                final String rideOrDrideName = AppSession.getInstance().getOppositeRideOrDriveName();
                if (this.exception != null) {
                    Log.e(TAG,
                            "Error updating match id=" + match.getId(), this.exception);
                    Toast.makeText(DetailActivity.this,
                            getString(R.string.errorUpdatingLift),
                            Toast.LENGTH_LONG).show();
                    ((TextView) findViewById(R.id.submit)).setEnabled(true);
                } else if (updatedMatch == null) {
                    Log.e(TAG, "Error updating match id=" + match.getId() +
                            ", match is already deleted");
                    Toast.makeText(DetailActivity.this,
                            getString(R.string.errorUpdatingLiftDrideDeleted, rideOrDrideName),
                            Toast.LENGTH_LONG).show();
                    ((TextView) findViewById(R.id.submit)).setEnabled(true);
                } else {
                    Log.d(TAG, "Match id=" + updatedMatch.getId() + " successfully updated");
                    final String messageText = buildStatusText();
                    sendMessage(messageText, type);
                    final ViewPager viewPager = (ViewPager) findViewById(R.id.detailPager);
                    viewPager.setCurrentItem(1);
                }
            }
        }.execute();
    }

    /**
     * Reads back the JSON that onSaveInstanceState wrote under "match" and "messages". Missing or
     * empty strings leave the fields as they are. Messages are deserialized into the existing
     * list, which is why onCreate creates messages before calling this. A parse failure is only
     * logged, so match may be restored while messages stays empty.
     */
    private void restoreErrorState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final String jsonMatch = savedInstanceState.getString("match");
            final String jsonMessages = savedInstanceState.getString("messages");
            try {
                if (jsonMatch != null && !jsonMatch.isEmpty()) {
                    match = this.serializer.deserialize(jsonMatch, Match.class);
                }
                if (jsonMessages != null && !jsonMessages.isEmpty()) {
                    this.serializer.deserializeList(jsonMessages, messages, Message2.class);
                }
            } catch (final IOException e) {
                Log.e(TAG, "Failed to restore instance", e);
            } catch (final IllegalArgumentException e) {
                Log.e(TAG, "Failed to restore instance", e);
            }
        }
    }

    /**
     * Builds the HTML status text, with lines joined by <br>, that goes with each state change in
     * the chat. A null state is worded as PROPD. States other than RATED, RATER, ACPT, PROPR and
     * PROPD give an empty string.
     */
    private String buildStatusText() {
        final StringBuilder text = new StringBuilder();
        final RideState rideState = match.getState() == null ? RideState.PROPD : RideState.valueOf(match.getState());
        switch (rideState) {
            case RATED:
            case RATER:
                // v is the user's own rating, just set by the rating dialog: the drivers' rating
                // in donation mode, the riders' otherwise.
                final Float v = isDonationEnabled() ? match.getDriversRating() : match.getRidersRating();
                // When a previous rating exists, the text gives the old and the new stars. For
                // example, a previous 3 and a new 5 fill both numbers in the plural string. A new
                // rating of exactly 1 picks the singular string.
                if (match.getPreviouslyRatedRideRating() != null) {
                    FormatUtils.formatPossessivePronoun(currentUser, getApplicationContext());
                    text.append(getString(v.intValue() == 1 ? R.string.updatedPreviousRatingOfRidingWithYouToStar : R.string.updatedPreviousRatingOfRidingWithYouToStars, match.getPreviouslyRatedRideRating().intValue(), v.intValue()));
                } else {
                    text.append(getString(v.intValue() == 1 ? R.string.ratedRidingWithYouWithStar : R.string
                            .ratedRidingWithYouWithStars, v.intValue()));
                    // This groups as (donation and riders' rating null) or (not donation and
                    // drivers' rating null), meaning the ride mate has not rated back yet, so a
                    // rate-me-too line is added.
                    if (isDonationEnabled() && match.getRidersRating() == null || !isDonationEnabled() && match.getDriversRating() == null) {
                        text.append("<br>");
                        text.append(getString(R.string.rateMeToo));
                    }
                }
                break;
            // ACPT has no break. It first appends a token built from the pickup time, then falls
            // through to the pickup lines it shares with the proposal states.
            case ACPT:
                text.append(FormatUtils.buildToken("pt4a", match.getPickUpTime().toString()));
            case PROPR:
            case PROPD:
                text.append(getString(R.string.pickupAt, match.getPickupAddress()));
                text.append("<br>");
                // The token value joins the pickup seconds and the form's time zone with '+'; for
                // example, 5400 and "Europe/Paris" give "5400+Europe/Paris".
                text.append(getString(R.string.pickupOn, FormatUtils.buildToken("pttz", match.getPickUpTime()
                        + "+"
                        + getRideFragment().getTimeZone())));
                // The drop line is added only when a drop address is set.
                if (match.getDropAddress() != null) {
                    text.append("<br>");
                    text.append(getString(R.string.dropIn,
                            match.getDropAddress()));
                }

                // The price line appears only for a positive effective price; donation mode labels
                // it an offered contribution, otherwise a requested one.
                if (getRideFragment().getEffectivePrice() != null && getRideFragment()
                        .getEffectivePrice() > 0) {
                    text.append("<br>");
                    text.append(getString(isDonationEnabled() ? R.string.offeredContribution : R
                            .string.requestedContribution) + ": "
                            + FormatUtils.formatRoundedWithUnit(getRideFragment().getEffectivePrice(), getRideFragment().getCurrency()));
                }
                break;
        }
        return text.toString();
    }

    // start an AsyncTask to load the selected drive or ride
    private void loadRide(final long drideId) {
        // Used when no match exists yet. It fetches the ride mate's single trip (a drive in
        // donation mode, a ride otherwise) and builds a new, unsaved Match around it. The user's
        // own side stays null until submitNewMatch fills it.
        new AsyncTask<Long, Void, TripWrapper>() {

            private Long currentId;

            @Override
            protected TripWrapper doInBackground(final Long... params) {
                this.currentId = params[0];
                try {

                    TripWrapper ride;
                    if (isDonationEnabled()) {
                        // TripWrapper wraps both trip types so the code below reads price,
                        // currency and route the same way.
                        ride = TripWrapper.fromTrip(driveApi.getDrive(this.currentId).execute());
                    } else {
                        ride = TripWrapper.fromRequest(driveApi.getRide(this.currentId).execute());
                    }
                    return ride;
                } catch (final IOException e) {
                    // Only an IOException is caught here; the null it returns leads to the
                    // retrieval-error toast.
                    Log.e(TAG,
                            "Failed to get " + (isDonationEnabled() ? "drive" : "ride") + " id=" +
                                    this.currentId, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final TripWrapper ride) {
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }
                if (ride != null) {
                    // The new Match has no id and no state. refreshDetails reads the null state to
                    // show the first-contact label, and submit() sends such a match to
                    // submitNewMatch.
                    final Match dmatch = new Match();
                    if (isDonationEnabled()) {
                        dmatch.setDrive(ride.getTrip());
                    } else {
                        dmatch.setRide(ride.getRequest());
                    }
                    if (ride.getPrice() != null) {
                        // Price per 100 km = 100 * price / (route metres / 1000). For example, a
                        // price of 12 over 240000 m is 240 km, which gives 5.0.
                        dmatch.setPricePer100Km(100d * ride.getPrice() / (ride.getRoute().getDistance
                                () / 1000d));
                    } else {
                        dmatch.setPricePer100Km(0d);
                    }
                    if (ride.getCurrency() != null) {
                        // When ride.getCurrency() is null, the currency comes from the group
                        // preferences and the price per 100 km computed above is reset to 0.
                        dmatch.setCurrency(ride.getCurrency());
                    } else {
                        dmatch.setCurrency(
                                AppSession.getInstance().getPreferences().getString(
                                        getString(R.string.prefKeyCurrency), ""));
                        dmatch.setPricePer100Km(0d);
                    }
                    setMatch(dmatch);
                    refreshDetails();
                    // Just imported trips skip the editable form, so its defaults are not filled.
                    if (!isJustImported()) {
                        populateTripFields();
                    }
                    updateAddressViews();
                } else {
                    final String rideOrDrideGenitive = AppSession.getInstance()
                            .getOppositeRideOrDriveGenitive();
                    Toast.makeText(DetailActivity.this, getString(R.string.errorRetrievingDride,
                            rideOrDrideGenitive), Toast.LENGTH_LONG).show();
                }
                // The loading dialog from onFirstStart is closed here only while the details page
                // is selected.
                if (isDetailsTabActive()) {
                    dismissProgressDialog();
                }
            }
        }.execute(drideId);
    }

    /**
     * Fills the details page from match: the ride mate's profile, relevance, car, import source,
     * comment, editable trip section, passengers and the submit label. It returns at once when
     * match is null or the details layout is not inflated yet (relevanceValue missing), so
     * onResume and the loaders can both call it.
     */
    private void refreshDetails() {
        if (match != null && findViewById(R.id.relevanceValue) != null) {
            // load user profile associated with the matched drive
            loadProfile(isDonationEnabled() ? match.getDrive().getAuthorUserId() : match.getRide()
                            .getAuthorUserId(),
                    isDonationEnabled() ? match.getDrive().getAuthorAccountProvider() : match.getRide
                            ().getAuthorAccountProvider(),
                    isDonationEnabled() ? match.getDrive().getAuthorAccountName() :
                            match.getRide().getAuthorAccountName());

            // Relevance is shown only for a match that already has a state; for example, 87 is
            // shown as "87%".
            if (match.getState() != null && match.getRelevance() != null) {

                findViewById(R.id.relevanceInfo).setVisibility(View.VISIBLE);

                final TextView relevance = (TextView) findViewById(R.id.relevanceValue);
                relevance.setText(match.getRelevance() + "%");
            }

            if (isDonationEnabled()) {
                // Car details appear only in donation mode, where the ride mate is the driver.
                // With both model and colour set, the text is the colour followed by the
                // capitalised model.
                final boolean carModelAvailable = match.getDrive().getCarModel() != null && !match
                            .getDrive().getCarModel().isEmpty();
                final boolean carColorAvailable = match.getDrive().getCarColor() != null && !match
                        .getDrive().getCarColor().isEmpty();

                if (carModelAvailable || carColorAvailable) {
                    ((TextView) findViewById(R.id.carLabel)).setVisibility(View.VISIBLE);

                    final TextView car = (TextView) findViewById(R.id.car);
                    car.setVisibility(View.VISIBLE);
                    if (carModelAvailable && carColorAvailable) {
                        car.setText(match.getDrive().getCarColor() + " " + FormatUtils.capitalize
                                (match.getDrive().getCarModel()));
                    } else if (carModelAvailable) {
                        car.setText(FormatUtils.capitalize(match.getDrive().getCarModel()));
                    } else if (carColorAvailable) {
                        car.setText(match.getDrive().getCarColor());
                    }
                }
            }
            // ask is the ride mate's trip, wrapped for uniform access.
            final TripWrapper ask = isDonationEnabled() ? TripWrapper.fromTrip(match.getDrive()) :
                    TripWrapper.fromRequest(match.getRide());
            if (ask.getImportFbGroupId() != null) {
                ((TextView) findViewById(R.id.importedFromLabel)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.importedFromIcon)).setVisibility(View.VISIBLE);
                final TextView importedFrom = (TextView) findViewById(R.id.importedFrom);
                // The group id is URI-encoded and then HTML-escaped, and the group name is
                // HTML-escaped, before both go into an anchor. LinkMovementMethod makes that link
                // clickable.
                importedFrom.setText(Html.fromHtml("<a href=\"https://www.facebook.com/groups/" +
                        TextUtils.htmlEncode(Uri.encode(ask.getImportFbGroupId())) + "\">" +
                        TextUtils.htmlEncode(String.valueOf(ask.getImportFbGroupName())) + "</a>"));
                importedFrom.setMovementMethod(LinkMovementMethod.getInstance());
                importedFrom.setVisibility(View.VISIBLE);
            }

            final String roleName = FormatUtils.capitalize(
                    getString(isDonationEnabled() ? R.string.driversToMusculine : R.string
                            .ridersToMusculine));
            // Blank or whitespace-only comments stay hidden. For imported trips the label adds the
            // creation day in the route's start time zone.
            if (ask.getComment() != null && !ask.getComment().trim().isEmpty()) {
                final TextView commentLabel = (TextView) findViewById(R.id.commentLabel);
                String commentLabelText = getString(R.string.dridersComment,
                        roleName);
                if (isJustImported()) {
                    final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ask.getRoute()
                            .getStartLocationTimeZone()));
                    calendar.setTimeInMillis(ask.getCreationTime());
                    commentLabelText += " (" + FormatUtils.formatDayWithDefaultLocale(calendar, this) + ")";
                }
                commentLabel.setText(commentLabelText);
                commentLabel.setVisibility(View.VISIBLE);
                final TextView comment = (TextView) findViewById(R.id.comment);
                comment.setText(ask.getComment().trim());
                comment.setVisibility(View.VISIBLE);
            }
            // The editable section, the driver's start, the ride mate's times and the passenger
            // count are shown only for trips that were not just imported.
            if (!isJustImported()) {
                ((RelativeLayout) findViewById(R.id.fragmentDrideEditable)).setVisibility(View.VISIBLE);

                final TextView driverDepartureAddress = (TextView) findViewById(R.id.driversStartAddress);
                // When the match has no drive yet, the driver's start row and its label are
                // hidden.
                if (match.getDrive() != null) {
                    driverDepartureAddress.setText(match.getDrive().getRoute().getStartAddress());
                } else {
                    driverDepartureAddress.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.driversStartAddressLabel)).setVisibility(View.GONE);
                }
                final TextView riderStateLabel = (TextView) findViewById(R.id.rideMateStartLabel);
                riderStateLabel.setText(getString(R.string.dridersStart, roleName));

                setRideMateStart(ask);

                final TextView passengersLabel = (TextView) findViewById(R.id.passengersLabel);
                final TextView passengers = (TextView) findViewById(R.id.passengers);
                final Spinner passengersSpinner = (Spinner) findViewById(R.id.passengersSpinner);
                passengersLabel.setText(getString(isDonationEnabled() ? R.string.passengers : R
                        .string.seats));
                // Without a state, the count is chosen with the spinner. Once a state exists, the
                // smaller of the two trips' getPassengers values is shown read-only.
                if (match.getState() == null) {
                    passengers.setVisibility(View.GONE);
                    passengersSpinner.setVisibility(View.VISIBLE);
                } else {
                    final TripWrapper ride = isDonationEnabled() ? TripWrapper.fromRequest(match
                            .getRide()) : TripWrapper.fromTrip(match.getDrive());
                    passengers.setText(String.valueOf(Math.min(ride.getPassengers(), ask.getPassengers
                            ())));
                }
            }

            // The label set below is the state that submit() reads back by comparing the button
            // text with these same strings, so the two methods must stay in step.
            final Button submit = (Button) findViewById(R.id.submit);
            if (RideState.ACPT.name().equals(match.getState())) {
                setPickupControlsEnabled(false);

                final int currentTimestampSeconds = Long.valueOf(System
                        .currentTimeMillis() / 1000L).intValue();
                // An accepted match switches from Cancel to Rate once the current time is more
                // than 900 s past pickup. For example, pickup at 1000 and now 2000 gives 1000 >
                // 900, so Rate.
                if (currentTimestampSeconds - match.getPickUpTime() > 15 * 60) {
                    submit.setText(getString(R.string.rate) + " " + FormatUtils.capitalize(
                            AppSession.getInstance().getOppositeRiderOrDriverName()));
                } else {
                    submit.setText(R.string.cancel);
                }
            } else if ((RideState.PROPR.name().equals(match.getState()) && !isDonationEnabled())
                    || (RideState.PROPD.name().equals(match.getState()) && isDonationEnabled())) {
                submit.setText(R.string.accept);
                final Button reject = (Button) findViewById(R.id.submit2);
                reject.setVisibility(View.VISIBLE);
            } else if (RideState.RATER.name().equals(match.getState()) || RideState.RATED.name()
                    .equals(match.getState())
                    ) {
                setPickupControlsEnabled(false);
                submit.setText(getString(R.string.rate) + " " + FormatUtils.capitalize(
                        AppSession.getInstance().getOppositeRiderOrDriverName()));
            } else {
                // Fallbacks: imported trips get Leave message, any other state such as IDLE gets
                // Propose, and a match without state gets the first-contact label for the user's
                // role.
                if (isJustImported()) {
                    submit.setText(R.string.leaveMessage);
                } else {
                    if (match.getState() != null) {
                        submit.setText(R.string.propose);
                    } else {
                        submit.setText(
                                isDonationEnabled() ? R.string.requestRide : R.string.offerRide);
                    }
                }
            }
        }
    }

    /**
     * Redraws the whole chat from messages and gives the chat fragment the unread messages
     * addressed to this user. It does nothing when the list is null or empty, when signed out, or
     * when the chat layout is not inflated. Clearing the container first keeps repeated calls from
     * duplicating bubbles.
     */
    private void refreshMessages() {
        if (messages != null && messages.size() > 0 && AppSession.getInstance()
                .isSignedIn()) {
            final LinearLayout messageLines = (LinearLayout) findViewById(R.id.messageContainer);
            if (messageLines == null) {
                return;
            }
            messageLines.removeAllViews();

            final String senderUserMode = AppSession.getInstance().getUserMode().toUpperCase(Locale.US);
            final List<Message2> unreadMessagesOwner = new ArrayList<Message2>();

            // render each message and collect the unread ones received by the current user
            for (final Message2 item : messages) {
                boolean isReceived = false;
                boolean isUnread = false;

                // Any state other than READ, including null, counts as unread.
                isUnread = !MessageState.READ.name().equals(item.getState());
                // A message counts as received when it is addressed to this account and provider
                // and its sender mode differs from the current mode. A message to this account
                // whose sender mode equals the current one is treated as the user's own.
                isReceived = currentUser.getUserAccountName().equals(item
                        .getRecipientAccountName()) &&
                        currentUser.getUserAccountProvider().equals(
                        item.getRecipientAccountProvider()) &&
                        !senderUserMode.equals(item.getSenderUserMode());
                if (isUnread && isReceived) {
                    unreadMessagesOwner.add(item);
                }
                final MessageType messageType = MessageType.valueOf(item.getType());
                // Empty NOTIF messages are not drawn, but the unread check above has already run,
                // so they can still be counted.
                if (MessageType.NOTIF.equals(messageType) && item.getText().isEmpty()) {
                    continue;
                }
                getMessagesFragment().addMessageView(item.getText(), item.getSenderName(),
                        item.getCreationTime(), isReceived,
                        isUnread, false, messageType);
            }
            getMessagesFragment().scrollToBottom();

            // The fragment keeps this list, and onBackPressed reports its size as the unread
            // count.
            getMessagesFragment().setMessages(unreadMessagesOwner);
        }
    }

    /**
     * Fills the header with the ride mate's profile once loadUser returns it. If the portrait view
     * is absent, the method returns at once and leaves every other field unbound.
     */
    private void bindProfile(final UserProfile profile) {

        // portrait
        final ImageView portraitView = (ImageView) findViewById(R.id.portraitImgBig);
        if (portraitView == null) {
            return;
        }
        // The portrait is set when the image finishes loading, which can be after this method has
        // returned.
        loadImageUri(new ImageManager.OnImageLoadedListener() {

            @Override
            public void onImageLoaded(final Uri uri,
                                      final Drawable drawable, final boolean isRequestedDrawable) {
                portraitView.setImageDrawable(drawable);
            }
        }, profile.getImageUrl());
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only the provider value "fb" gets a click action: a people search by display
                // name in the browser.
                if ("fb".equals(profile.getUserAccountProvider())) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://www.facebook.com/search/people/?q=" + profile.getDisplayName()));
                    startActivity(intent);
                }
            }
        });

        // provider
        final ImageView providerView = (ImageView) findViewById(R.id.profileProvider);
        // Only the provider values "gp" and "fb" set an icon; any other value leaves the view as
        // it is.
        if (providerView != null) {
            if ("gp".equals(profile.getUserAccountProvider())) {
                providerView.setImageResource(R.drawable.google);
            } else if ("fb".equals(profile.getUserAccountProvider())) {
                providerView.setImageResource(R.drawable.facebook);
            }
        }

        // drider name
        final TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
        nameLabel.setText(getString(isDonationEnabled() ? R.string.driverName : R.string
                .riderName));
        final TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setText(profile.getDisplayName());

        // sex
        if (FormatUtils.isMale(profile)) {
            final ImageView sexMale = (ImageView) findViewById(R.id.sexMale);
            sexMale.setVisibility(View.VISIBLE);
        } else if (FormatUtils.isFemale(profile)) {
            final ImageView sexFemale = (ImageView) findViewById(R.id.sexFemale);
            sexFemale.setVisibility(View.VISIBLE);
        }

        // rating
        final com.symebex.api.trip.model.UserProfile author = isDonationEnabled() ? match.getDrive().getAuthor() : match.getRide()
                .getAuthor();
        if (author != null) {
            showRatings(author.getRating(), author.getRatingsNumber(),
                    findViewById(R.id.personalInfo));
        }

        // age and languages
        final String ageRange = profile.getAgeRange();
        String spokenLanguage = null;
        // The preferred language code becomes an English language name. When Locale has no name it
        // returns the code itself. A code with '_' is then retried with its prefix, so "pt_BR"
        // gives "Portuguese", and any other unknown code is shown as written.
        if (profile.getPreferredLanguage() != null) {
            spokenLanguage = new Locale(profile.getPreferredLanguage())
                    .getDisplayLanguage(Locale.US);
            if (spokenLanguage.equalsIgnoreCase(profile.getPreferredLanguage())
                    && profile.getPreferredLanguage().contains("_")) {
                spokenLanguage = new Locale(profile.getPreferredLanguage().substring(0, profile.getPreferredLanguage()
                        .indexOf("_"))).getDisplayLanguage(Locale.US);
            } else if (spokenLanguage.equalsIgnoreCase(profile.getPreferredLanguage())) {
                spokenLanguage = profile.getPreferredLanguage();
            }
        }
        // The label reads "age / languages" when both values exist and is cut down to the matching
        // word when only one does.
        if (ageRange != null || spokenLanguage != null) {
            final TextView labelView = (TextView) findViewById(R.id.ageLangLabel);
            labelView.setText(getString(R.string.age) + " / " + getString(R.string
                    .languages));
            labelView.setVisibility(View.VISIBLE);
            final TextView ageLangView = (TextView) findViewById(R.id.ageLang);
            ageLangView.setVisibility(View.VISIBLE);
            if (ageRange != null && spokenLanguage != null) {
                ageLangView.setText(ageRange + " / " + spokenLanguage);
            } else if (ageRange != null) {
                ageLangView.setText(ageRange);
                labelView.setText(getString(R.string.age));
            } else if (spokenLanguage != null) {
                ageLangView.setText(spokenLanguage);
                labelView.setText(getString(R.string.languages));
            }
        }
    }

    /**
     * Sets the form's defaults from match. ask is the ride when the match has one, otherwise the
     * drive.
     */
    private void populateTripFields() {
        final TripWrapper ask = match.getRide() == null ? TripWrapper.fromTrip(match.getDrive())
                : TripWrapper.fromRequest(match.getRide());
        final AddressTextView pickupAddress = (AddressTextView) findViewById(R.id.pickupAddress);
        // A stored pickup on the match comes first. When toAddress gives null, the trip route's
        // start is used; the drop falls back to the route's end in the same way.
        final Address pickupAddressCoords = FormatUtils.toAddress(match.getPickupLocation(), match.getPickupAddress());
        if (pickupAddressCoords != null) {
            pickupAddress.setAddressDefault(pickupAddressCoords);
        } else {
            pickupAddress.setAddressDefault(FormatUtils.toAddress(ask.getRoute().getStartLocation(),
                ask.getRoute().getStartAddress()));
        }

        final AddressTextView dropAddress = (AddressTextView) findViewById(R.id.dropAddress);

        final Address dropAddressCoords = FormatUtils.toAddress(match.getDropLocation(), match.getDropAddress());
        if (dropAddressCoords != null) {
            dropAddress.setAddressDefault(dropAddressCoords);
        } else {
            dropAddress.setAddressDefault(
                FormatUtils.toAddress(ask.getRoute().getEndLocation(), ask.getRoute().getEndAddress()));
        }

        // When the form fragment is not available yet, the time zone, pickup time, currency and
        // passenger lists are left untouched.
        if (getRideFragment() != null) {
            // The time zone comes from the trip's start location; the pickup time is the match's
            // own, or estimatePickupTime() when that is null.
            getRideFragment().setTimeZone(ask.getRoute().getStartLocationTimeZone());
            if (match.getPickUpTime() != null) {
                getRideFragment().setPickupTimeDefault(match.getPickUpTime());
            } else {
                getRideFragment().setPickupTimeDefault(estimatePickupTime());
            }
            getRideFragment().setCurrency(match.getCurrency());

            // Display a list of integer items.
            final ArrayList<String> items = new ArrayList<String>();

            if (isDonationEnabled()) {
                // With donation enabled, the entries run from 1 to getPassengers() and 1 is
                // preselected. A getPassengers() of 0 leaves the list empty.
                for (int i = 1; i <= ask.getPassengers(); i++) {
                    items.add(String.valueOf(i));
                }

                getRideFragment().setPassengersEntries(items);
                getRideFragment().setPassengers(1);
            } else {
                // Otherwise the entries run from getPassengers() to 100, and setPassengers gets 4 -
                // getPassengers(). For example, 3 gives entries 3 to 100 and the value 1.
                for (int i = ask.getPassengers(); i <= 100; i++) {
                    items.add(String.valueOf(i));
                }

                getRideFragment().setPassengersEntries(items);
                getRideFragment().setPassengers(4 - ask.getPassengers());
            }
        }
    }

    /**
     * Fetches the ride mate's profile by id, provider and account name and binds it to the header
     * when it arrives.
     */
    private void loadProfile(final String ridersDriverId, final String ridersDriverAccountProvider,
                             final String ridersDriverAccountName) {
        loadUser(new UserLoadListener() {

            @Override
            public void onUserLoaded(final UserProfile profile) {
                bindProfile(profile);
            }
        }, ridersDriverId, ridersDriverAccountProvider, ridersDriverAccountName);
    }

    // start an AsyncTask to insert the new Match
    private void submitNewMatch(final MessageType type, final String messageText) {
        // Builds the user's own trip for a first contact (a Ride in donation mode, a Drive
        // otherwise) from the form and the current user. It attaches that trip to match and then
        // inserts the whole match.
        TripWrapper ask = isDonationEnabled() ? TripWrapper.fromRequest(new Ride()) : TripWrapper
                .fromTrip(new Drive());

        // The route is the rider detour computed by the form when there is one, otherwise the ride
        // mate's route.
        final Route detourRoute = getRideFragment().getRiderDetour() != null ? getRideFragment().getRiderDetour() : isDonationEnabled() ? match.getDrive().getRoute() : match.getRide().getRoute();

        ask.setAuthorUserId(currentUser.getUserId());
        ask.setAuthorAccountName(currentUser.getUserAccountName());
        ask.setAuthorAccountProvider(currentUser.getUserAccountProvider());
        ask.setAuthorName(currentUser.getDisplayName());
        ask.setGroupId(AppSession.getInstance().getGroupId());
        // The start window runs from the form's pickup time to that time plus the first tolerance
        // option.
        ask.setStartTimeMin(getRideFragment().getPickupTime());
        // set tolerance between min and max pickup times
        ask.setStartTimeMax(getRideFragment().getPickupTime() + NewDrideFragment.TOLERANCE_OPTIONS[0]);
        ask.setStartLocationTimeZone(getRideFragment().getTimeZone());

        ask.setPrice(getRideFragment().getEffectivePrice());
        ask.setCurrency(getRideFragment().getCurrency());
        ask.setPassengers(getRideFragment().getPassengers());
        ask.setRoute(detourRoute);
        ask.setRelTolerance(4);
        ask.setCopyrights(detourRoute.getCopyrights());
        ask.setWarnings(detourRoute.getWarnings());
        ask.setShared(Boolean.FALSE);

        if (isDonationEnabled()) {
            match.setRide(ask.getRequest());
        } else {
            match.setDrive(ask.getTrip());
        }
        new AsyncTask<Void, Void, Match>() {
            private Exception exception;

            @Override
            protected Match doInBackground(final Void... params) {
                try {
                    return driveApi.insertMatch(match).execute();
                } catch (final Exception e) {
                    this.exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Match inserted) {
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }
                // The local String named match hides the field, so the field is reached as
                // DetailActivity.this.match.
                final String match = AppSession.getInstance().getOppositeRideOrDriveName();
                // The id logged is the ride mate's trip id: the drive's in donation mode, the
                // ride's otherwise.
                final Long matchId = AppSession.getInstance().isDonationEnabled() ? DetailActivity
                        .this.match.getDrive().getId() : DetailActivity
                        .this.match.getRide().getId();
                if (this.exception != null) {
                    Log.e(TAG,
                            "Error inserting match for " + match + " id=" + matchId, this.exception);
                    Toast.makeText(DetailActivity.this,
                            getString(R.string.errorSubmittingLift),
                            Toast.LENGTH_LONG).show();
                    ((TextView) findViewById(R.id.submit)).setEnabled(true);
                } else {
                    Log.d(TAG, "Match id=" + inserted.getId() + " successfully inserted");
                    // From here on, match is the server's copy with its id, which the following
                    // message and the caller's result rely on.
                    setMatch(inserted);

                    if (isDonationEnabled()) {
                        logInsertRide(inserted.getRide(), true);
                    } else {
                        logInsertDrive(inserted.getDrive(), true);
                    }
                    sendMessage(messageText, type);
                    final ViewPager viewPager = (ViewPager) findViewById(R.id.detailPager);
                    viewPager.setCurrentItem(1);

                    // ask the caller to refresh its list
                    final Intent home = getIntent();
                    home.putExtra("com.symebex.refreshList", true);
                    setResult(RESULT_OK, home);
                }
            }
        }.execute();
    }

    /**
     * Boolean.valueOf is true only for the text "true", in any case; a missing extra gives false.
     */
    boolean isJustImported() {
        return Boolean.valueOf(getIntent().getStringExtra("com.symebex.drideJustImported"));
    }

    public void setMatch(final Match m) {
        match = m;
    }

    /**
     * Trip times are in seconds; multiplying by 1000 gives the milliseconds passed to
     * formatTimeRange.
     */
    void setRideMateStart(final TripWrapper ride) {
        final TextView startTimes = (TextView) findViewById(R.id.rideMateStart);
        startTimes.setText(FormatUtils.formatTimeRange(ride.getStartTimeMin() * 1000L, ride.getStartTimeMax()
                * 1000L, ride.getRoute().getStartLocationTimeZone(), ride.getStartTimeLexically(), ride
                    .getRepeatDayScheme(), ride.getRepeatUntilTime(), this));
    }

    /**
     * Starts loading once a user is signed in; onCreate calls it directly when no login is needed.
     */
    @Override
    protected void onFirstStart(final Bundle savedInstanceState) {
        if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
            return;
        }

        String recipientAccountName = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            recipientAccountName = getIntent().getExtras().getString("com.symebex" +
                    ".msgRecipientAccountName");
        }
        final String currentAccountName = AppSession.getInstance().getAccountName();
        // A launch addressed to another account name leaves through onBackPressed, which finishes
        // the screen.
        if (recipientAccountName != null && !recipientAccountName.equals(currentAccountName)) {
            onBackPressed();
        }

        // When a restore brought back a match, nothing is reloaded. Otherwise matchId, read as
        // text with "-1" meaning absent, chooses between loading an existing match with its
        // messages and loading a lone trip by drideId.
        if (savedInstanceState == null || match == null) {
            final long matchId = Long.valueOf(getIntent().getExtras().getString("com.symebex" +
                    ".matchId", "-1"));
            // The loading dialog is closed by loadMatch or loadRide while the details page is
            // shown, or by loadMessages while the chat page is shown.
            showLoadingDialog();
            if (matchId != -1) {
                loadMatch(matchId);
                loadMessages(matchId);
            } else {
                final long drideId = Long
                    .valueOf(getIntent().getExtras().getString("com.symebex.drideId"));
                loadRide(drideId);
            }
        }
    }

    /**
     * Fills the pickup field from the device location. A true return from useCurrentLocation is
     * answered with a hint to turn on a location provider.
     */
    public void clickedLocalize(View v) {
        final AddressTextView addressTextView = (AddressTextView) findViewById(R.id.pickupAddress);
        if (addressTextView.useCurrentLocation(v, true)) {
            Toast.makeText(this, getString(R.string.turnOnLocationProvider), Toast.LENGTH_LONG)
                    .show();
        }
    }

    public void clickedPickupTime(View v) {
        getRideFragment().clickedPickupTime(v);
    }

    /**
     * Appends msg and returns true when it is older than the message that was last before it. For
     * example, times 100 and 200 followed by 150 return true; the first message always returns
     * false.
     */
    protected boolean addMessage(final Message2 msg) {
        if (messages == null) {
            messages = new ArrayList<Message2>();
        }
        messages.add(msg);
        final boolean unreadMessages = messages.size() > 1 && msg.getCreationTime() < messages
                .get(
                messages.size() - 2).getCreationTime();
        return unreadMessages;
    }

    /**
     * Warns when a chosen pickup time is in the past, or lies in none of the ride mate's free
     * slots. The slots come from TimeSlotCalculator for the ride mate's trip, the driver detour
     * duration and that trip's own start window.
     */
    public void checkPickupTime(final Integer pickupTimeSeconds) {
        final int currentTimestampSeconds = Long.valueOf(System
                        .currentTimeMillis() / 1000L).intValue();

        if (pickupTimeSeconds < currentTimestampSeconds) {
            Toast.makeText(DetailActivity.this, getString(R.string.pickupTimeHasPassed), Toast
                    .LENGTH_LONG).show();
            return;
        }

        // Without a driver detour, a duration of 0 is passed.
        Integer maxDetourDuration = getRideFragment().getDriverDetour() != null ? getRideFragment().getDriverDetour().getDuration() : 0;

        boolean compatible = false;
        TripWrapper ride = null;
        if (isDonationEnabled()) {
            ride = TripWrapper.fromTrip(match.getDrive());
        } else {
            ride = TripWrapper.fromRequest(match.getRide());
        }
        // Any exception while finding slots is logged and leaves compatible false, so the
        // tolerance toast is shown.
        try {
            for (TimeSlot slot : TimeSlotCalculator.findAvailableSlots(ride, maxDetourDuration, new TimeSlot(ride.getStartTimeMin(), ride.getStartTimeMax()) )) {
                if (slot.contains(pickupTimeSeconds)) {
                    compatible = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkPickupTime: ", e);
        }

        if (!compatible) {
            Toast.makeText(DetailActivity.this, getString(isDonationEnabled() ? R.string.pickupTimeIsOutOfDriversTolerance : R.string.pickupTimeIsOutOfRidersTolerance), Toast
                .LENGTH_LONG).show();
        }
    }

    /**
     * Draws routes and end points on the map page when it exists. In every call the boolean passed
     * to the map is true for the ride's side and false for the drive's side.
     */
    public void updateAddressViews() {
        final AddressTextView pickupAddress = (AddressTextView) findViewById(R.id.pickupAddress);
        final AddressTextView dropAddress = (AddressTextView) findViewById(R.id.dropAddress);
        final RideMapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            // Just imported trips show both trips' own routes. Otherwise the drive's route is
            // drawn together with the rider detour and, outside donation mode, the pickup and drop
            // from the form.
            if (isJustImported()) {
                if (match != null) {
                    final TripWrapper rider = isDonationEnabled() ? TripWrapper.fromTrip(match
                            .getDrive()) : TripWrapper
                            .fromRequest(match.getRide());
                    mapFragment.setStartAddress(FormatUtils.toAddress(rider.getRoute().getStartLocation(),
                            rider.getRoute().getStartAddress()), !isDonationEnabled());
                    mapFragment.setEndAddress(FormatUtils.toAddress(rider.getRoute().getEndLocation(),
                            rider.getRoute().getEndAddress()), !isDonationEnabled());
                    mapFragment.showTrip(rider.getRoute(), !isDonationEnabled());

                    final TripWrapper ask = isDonationEnabled() ? TripWrapper.fromRequest(match
                            .getRide()) : TripWrapper
                            .fromTrip(match.getDrive());
                    if (ask != null) {
                        mapFragment.setStartAddress(FormatUtils.toAddress(ask.getRoute().getStartLocation(),
                                ask.getRoute().getStartAddress()), isDonationEnabled());
                        mapFragment.setEndAddress(FormatUtils.toAddress(ask.getRoute().getEndLocation(),
                                ask.getRoute().getEndAddress()), isDonationEnabled());
                        mapFragment.showTrip(ask.getRoute(), isDonationEnabled());
                    }
                }
            } else {
                if (match != null && match.getDrive() != null) {
                    mapFragment.setStartAddress(FormatUtils.toAddress(match.getDrive().getRoute().getStartLocation(),
                            match.getDrive().getRoute().getStartAddress()), false);
                    mapFragment.setEndAddress(FormatUtils.toAddress(match.getDrive().getRoute().getEndLocation(),
                            match.getDrive().getRoute().getEndAddress()), false);
                    mapFragment.showTrip(match.getDrive().getRoute(), false);
                }
                // The form's pickup and drop addresses become the ride-side end points only
                // outside donation mode.
                if (!isDonationEnabled()) {
                    mapFragment.setStartAddress(pickupAddress.getAddress(), true);
                    mapFragment.setEndAddress(dropAddress.getAddress(), true);
                }
                mapFragment.showTrip(getRideFragment().getRiderDetour(), true);
            }
        }
    }

    /**
     * Estimates a default pickup time that is never earlier than the current time. A time less
     * than two minutes from now is rounded up.
     *
     * @return UTC time expressed in seconds
     */
    Integer estimatePickupTime() {
        Integer result = 0;
        int currentTime = Long.valueOf(
                System.currentTimeMillis() / 1000L).intValue();
        Integer maxDetourDuration = getRideFragment().getDriverDetour() != null ? getRideFragment().getDriverDetour().getDuration() : 0;
        // With only a drive, the estimate is its latest start plus the driver detour duration;
        // with only a ride, it is the ride's earliest start.
        if (match.getRide() == null) {
            result = match.getDrive().getStartTimeMax() + maxDetourDuration;
        } else if (match.getDrive() == null) {
            result = match.getRide().getStartTimeMin();
        } else {
            TimeSlot foundSlot = null;
            try {
                // With both trips, the search window runs from the latest of now, the ride's
                // earliest start and the drive's latest start plus detour, up to the later of now
                // and the smaller of the ride's latest end and the drive's latest end plus detour.
                TimeSlot deltaTimeRange = new TimeSlot(Math.max(currentTime, Math.max(match
                                .getRide().getStartTimeMin(),
                        match.getDrive().getStartTimeMax() + maxDetourDuration)),
                        Math.max(currentTime, Math.min(match.getRide().getEndTimeMax
                                (), match.getDrive().getEndTimeMax() + maxDetourDuration)));
                List<TimeSlot> riderMinutes = TimeSlotCalculator.findAvailableSlots(TripWrapper.fromRequest(match
                                .getRide()), result,
                        deltaTimeRange);
                List<TimeSlot> driverMinutes = TimeSlotCalculator.findAvailableSlots(TripWrapper.fromTrip(match
                                .getDrive()), maxDetourDuration,
                        deltaTimeRange);
                // The first rider slot that overlaps any driver slot gives the start. If none is
                // found or an exception occurs, result stays 0 and is raised to now below.
                for (TimeSlot slot : riderMinutes) {
                    if (slot.overlapsAny(driverMinutes)) {
                        foundSlot = slot;
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "estimatePickupTime: ", e);
            }
            if (foundSlot != null) {
                result = foundSlot.getStartTime();
            }
        }
        // Example: drive only, latest start 5000 and detour 300 give 5300. At now 5000 that is 300
        // s ahead and is returned as is. At now 6000 it becomes 6000 and, being under 120 s ahead,
        // goes through roundUpToMultiple with step 120.
        if (currentTime > result) {
            result = currentTime;
        }
        if (result - currentTime < 2 * 60) {
            return FormatUtils.roundUpToMultiple(result, 2 * 60);
        } else {
            return result;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*** Android OS Lifecycle events ***/

    @Override
    public void onBackPressed() {
        // Returns to the caller with the match id, the user's own trip id (the ride in donation
        // mode, the drive otherwise) and the size of the chat fragment's list, which
        // refreshMessages set to the unread received messages. The same extras are stored in
        // AppSession as pending extras. A match without an id adds nothing.
        final Intent home = getIntent();
        if (match != null && match.getId() != null) {
            final long drideId = isDonationEnabled() ? match.getRide().getId() : match.getDrive().getId();
            home.putExtra("com.symebex.matchId", match.getId());
            if (getMessagesFragment() != null && getMessagesFragment().getMessages() != null) {
                home.putExtra("com.symebex.unreadMessagesByRecipient", getMessagesFragment().getMessages().size());
            }
            home.putExtra("com.symebex.drideId", drideId);
            AppSession.getInstance().setPendingExtras(home.getExtras());
        }
        setResult(RESULT_OK, home);
        // The slide animation is set after finish so it applies to this closing transition.
        finish();
        //set finish page transition
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Order matters here. serializer and an empty messages list must exist before
     * restoreErrorState fills them, and the pager adapter must be set before any fragment getter
     * runs.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        serializer = new DrideSerializer();
        messages = new ArrayList<Message2>();
        restoreErrorState(savedInstanceState);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.action_lift_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        String providerName = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            providerName = getIntent().getExtras().getString("com.symebex.msgRecipientAccountProvider");
        }
        String accountName = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            accountName = getIntent().getExtras().getString("com.symebex.msgRecipientAccountName");
        }
        // When both recipient extras are present, the screen was opened for a given account, so it
        // signs in as that account and sets the mode. It picks index 1 when the sender's mode
        // equals entry 0 uppercased, and index 0 otherwise.
        if (providerName != null && accountName != null) {
            signInWithAccount(accountName, providerName);
            final int currentDisplayedMode = getResources()
                    .getStringArray(R.array.userModeValues)[0].toUpperCase(Locale.US).equals(
                    getIntent().getExtras().getString("com.symebex.msgSenderUserMode")) ? 1 : 0;
            final String newMode = getResources().getStringArray(R.array.userModeValues) [currentDisplayedMode];
            AppSession.getInstance().setUserMode(newMode);
        }
        String strUnreadMessages = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            strUnreadMessages = getIntent().getExtras().getString("com" +
                    ".symebex.unreadMessages");
        }
        Integer unreadMessages = null;
        // "Default" or a missing value means no count. Any other text is parsed as an integer, and
        // a positive count opens page 1.
        if (strUnreadMessages != null && !"Default".equals(strUnreadMessages)) {
            unreadMessages = Integer.valueOf(strUnreadMessages);
        }

        final ViewPager viewPager = (ViewPager) findViewById(R.id.detailPager);
        // A limit of 3 keeps up to three pages on each side alive, so findViewById keeps finding
        // their widgets while another page is shown.
        viewPager.setOffscreenPageLimit(3);
        if (viewPager.getAdapter() == null) {
            final boolean isJustImported = isJustImported();
            viewPager.setAdapter(new DetailPagerAdapter(viewPager, getSupportFragmentManager(), !isJustImported));
        }
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        if (unreadMessages != null && unreadMessages > 0) {
            viewPager.setCurrentItem(1);
        }
        // When a login is needed first, onFirstStart is not called here.
        if (!isLoginNeeded()) {
            onFirstStart(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        // Validation is switched off on both address fields before the views are torn down.
        final AddressTextView pickupAddress = (AddressTextView) findViewById(R.id.pickupAddress);
        if (pickupAddress != null) {
            pickupAddress.setEnableValidation(false);
        }
        final AddressTextView dropAddress = (AddressTextView) findViewById(R.id.dropAddress);
        if (dropAddress != null) {
            dropAddress.setEnableValidation(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so the same result extras are
            // returned.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume redraws details and chat from the current fields, as long as no login is
        // needed.
        if (!isLoginNeeded()) {
            refreshDetails();
            refreshMessages();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Writes the JSON that restoreErrorState reads back. A serialization error is logged and
        // leaves the bundle without that key.
        try {
            if (match != null) {
                outState.putString("match", this.serializer.serialize(match));
            }
            if (messages != null) {
                outState.putString("messages", this.serializer.serialize(messages));
            }
        } catch (final IOException e) {
            Log.e(TAG, "Failed to save instance", e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Fragment convenience methods
    public ChatFragment getMessagesFragment() {
        // The fragment getters reach through the pager's adapter, set in onCreate, and cast to the
        // concrete fragment types.
        final DetailPagerAdapter adapter = (DetailPagerAdapter) ((ViewPager) findViewById(R.id
                .detailPager)).getAdapter();
        return (ChatFragment) adapter.getChatFragment();
    }

    public RideDetailFragment getRideFragment() {
        final DetailPagerAdapter adapter = (DetailPagerAdapter) ((ViewPager) findViewById(R.id
                .detailPager)).getAdapter();
        return (RideDetailFragment) adapter.getLiftFragment();
    }

    public RideMapFragment getMapFragment() {
        final DetailPagerAdapter adapter = (DetailPagerAdapter) ((ViewPager) findViewById(R.id
                .detailPager)).getAdapter();
        return (RideMapFragment) adapter.getMapFragment();
    }

    public Match getMatch() {
        return match;
    }

    /**
     * Send button of the message box: it does nothing when signed out, without a match, or with
     * empty text. A match without a state is first submitted, which creates it with the typed
     * text; otherwise the text goes out as CHAT.
     */
    public void send(final View v) {
        if (!AppSession.getInstance().isSignedIn() || match == null) {
            return;
        }
        final EditText messageInput = (EditText) findViewById(R.id.messageInput);
        final String text = messageInput.getText() == null ? null : messageInput.getText()
                .toString();
        if (text != null && !text.isEmpty()) {
            // without a match state the lift is submitted together with the message
            if (match.getState() == null) {
                submit(v);
            } else {
                // otherwise the typed text is sent as a chat message
                sendMessage(text, MessageType.CHAT);
            }
        }
    }

    /**
     * Handles every state change from the submit and send buttons, reading the current action from
     * the label that refreshDetails set. It validates the form, sets the new state and message
     * type, and locks or unlocks the form. It then copies pickup, drop, time and price into match,
     * and inserts the match when its state is still null or updates it otherwise.
     */
    public void submit(final View v) {
        // For a just imported trip the only action is to log the event and open the author's
        // profile URL when one exists.
        if (isJustImported()) {
            logMessageImported(AppSession.getInstance().getOppositeRideOrDriveName(),
                    isDonationEnabled() ? match.getDrive().getId().toString() : match.getRide().getId
                            ().toString());
            final com.symebex.api.trip.model.UserProfile profile =
                    isDonationEnabled() ? match.getDrive().getAuthor() : match.getRide()
                    .getAuthor();
            final String profileUrl = profile.getProfileUrl();
            if (profileUrl != null && !profileUrl.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl)));
            }
            return;
        }

        Button statusUpdate = null;
        // A call from any other view, such as the send button, still reads the label of the main
        // submit button.
        if (v instanceof Button) {
            statusUpdate = (Button) v;
        } else {
            statusUpdate = (Button) findViewById(R.id.submit);
        }
        // Labels starting with the rate string open the rating dialog, which posts its own RATE
        // message.
        if (statusUpdate.getText().toString().startsWith(getString(R.string.rate))) {
            showRatingDialog();
            return;
        }

        boolean notification = false;
        // A call from the send button skips the address and time checks, and the typed text
        // becomes the message.
        if (R.id.sendButton == v.getId()) {
            notification = true;
        }

        MessageType messageType;
        // Decline sets the state to IDLE, which is not null, so the update path runs with a DECL
        // message. The pickup and price fields are not copied in this branch.
        if (getString(R.string.decline).equals(statusUpdate.getText())) {
            messageType = MessageType.DECL;
            match.setState(RideState.IDLE.name());
            final Button submit = (Button) findViewById(R.id.submit);
            submit.setText(R.string.propose);
            submit.setEnabled(false);
            final Button reject = (Button) findViewById(R.id.submit2);
            reject.setVisibility(View.GONE);
        } else {
            final AddressTextView pickupAddress = (AddressTextView) findViewById(R.id.pickupAddress);
            final AddressTextView dropAddress = (AddressTextView) findViewById(R.id.dropAddress);
            if (!notification) {
                // A true return from validate() is handled as a warning and stops submission
                // without a toast here. The toast covers only an address that is still null or a
                // missing time zone.
                final boolean pickupAddressWarning = pickupAddress.validate();
                if (pickupAddressWarning || pickupAddress.getAddress() == null
                    || getRideFragment().getTimeZone() == null) {
                    if (!pickupAddressWarning) {
                        Toast.makeText(this, getString(R.string.invalidPickupAddresses),
                                Toast.LENGTH_LONG).show();
                    }
                    return;// form is not valid yet
                }
                final boolean dropAddressWarning = dropAddress.validate();
                if (dropAddressWarning || dropAddress.getAddress() == null) {
                    if (!dropAddressWarning) {
                        Toast.makeText(this,
                                getString(R.string.invalidDropAddresses),
                                Toast.LENGTH_LONG).show();
                    }
                    return;// form is not valid yet
                }
                final int currentTimestampSeconds = Long.valueOf(
                        System.currentTimeMillis() / 1000L).intValue();
                // Cancelling may happen after the pickup time, so the past-time check is skipped
                // for it.
                if (!getString(R.string.cancel).equals(statusUpdate.getText())) {
                    if (getRideFragment().getPickupTime() < currentTimestampSeconds) {
                        Toast.makeText(this, getString(R.string.pickupTimeHasPassed),
                                Toast.LENGTH_LONG).show();
                        return;// form is not valid yet
                    }
                }
            }

            ((Button) findViewById(R.id.submit2)).setVisibility(View.GONE);

            // Propose is matched by prefix. Donation mode records PROPR and otherwise PROPD, which
            // refreshDetails compares to decide which side may accept.
            if (statusUpdate.getText().toString().startsWith(getString(R.string.propose))) {
                messageType = MessageType.PROP;
                match.setState((isDonationEnabled() ? RideState.PROPR : RideState.PROPD).name());
            } else if (getString(R.string.accept).equals(statusUpdate.getText())) {
                // Accepting relabels the button Cancel, locks the form and schedules the pickup
                // reminder through scheduleMeetingAlarm.
                messageType = MessageType.ACPT;
                match.setState(RideState.ACPT.name());

                statusUpdate.setText(R.string.cancel);

                setPickupControlsEnabled(false);
                // schedule pickup meeting alarm
                scheduleMeetingAlarm();
            } else if (getString(R.string.cancel).equals(statusUpdate.getText())) {
                // Cancelling sets the state back to IDLE, relabels the button Propose, unlocks the
                // form and cancels the reminder with the same match id and mode used to schedule
                // it.
                messageType = MessageType.CNCL;
                match.setState(RideState.IDLE.name());

                statusUpdate.setText(R.string.propose);

                setPickupControlsEnabled(true);
                // cancel pickup meeting alarm
                MeetingAlarmScheduler
                        .cancelMeetingAlarm(getApplicationContext(), match.getId(), isDonationEnabled());
            } else if (getString(R.string.offerRide).equals(statusUpdate.getText())
                    || getString(R.string.requestRide).equals(statusUpdate.getText())) {
                // A first contact leaves the state null so the insert path runs. A typed message
                // goes as CHAT, and the generated status text as NOTIF.
                messageType = notification ? MessageType.CHAT : MessageType.NOTIF;
                statusUpdate.setText(R.string.propose);
            } else {
                // Any other label, such as Leave message on an imported trip, returns without
                // changing anything.
                return;
            }

            ((TextView) findViewById(R.id.submit)).setEnabled(false);

            // Submit was just disabled to block a second tap; the async task re-enables it only on
            // failure. The form's pickup, drop, time zone and time are then copied into match.
            match.setPickupLocation(FormatUtils.addressToLatLng(pickupAddress.getAddress()));
            match.setPickupAddress(pickupAddress.getAddressString());
            match.setDropLocation(FormatUtils.addressToLatLng(dropAddress.getAddress()));
            match.setDropAddress(dropAddress.getAddressString());
            match.setPickupLocationTimeZone(getRideFragment().getTimeZone());
            match.setPickUpTime(getRideFragment().getPickupTime());

            // The price per 100 km spreads the effective price over the rider detour plus the
            // driver's extra distance (driver detour minus drive route). For example, price 10,
            // rider detour 50000 m, driver detour 120000 m and drive route 100000 m give 100 * 10
            // / 70 ≈ 14.29.
            if (getRideFragment().getRiderDetour() != null) {
                if (getRideFragment().getEffectivePrice() != null) {
                    int driverFeeDispersion = 0;
                    // a driver offering a new lift has no drive on the match yet
                    if (getRideFragment().getDriverDetour() != null && match.getDrive() != null) {
                        driverFeeDispersion = getRideFragment().getDriverDetour().getDistance()
                                - match.getDrive().getRoute().getDistance();
                    }
                    match.setPricePer100Km(100d * getRideFragment()
                            .getEffectivePrice() / ((getRideFragment().getRiderDetour()
                            .getDistance() + driverFeeDispersion) / 1000d));
                } else {
                    // With a detour but no price, the stored price per 100 km is 0; without a
                    // rider detour, the earlier value is kept.
                    match.setPricePer100Km(0d);
                }
            }
        }

        // The state is still null only for a first contact. The message text is then the typed
        // text (null when empty) from the send button, or the status text otherwise.
        if (match.getState() == null) {
            String messageText = null;
            if (notification) {
                final EditText messageInput = (EditText) findViewById(R.id.messageInput);
                messageText = messageInput.getText() == null || messageInput.getText().toString()
                        .isEmpty() ? null : messageInput.getText().toString();
            } else {
                messageText = buildStatusText();
            }
            submitNewMatch(messageType, messageText);
        } else {
            updateMatch(messageType);
        }

    }

    /**
     * Loads an existing match by id and refreshes the details, form and map with it. setMatch runs
     * before the outcome is checked, so a failed or empty load leaves match null.
     */
    public void loadMatch(final Long matchId) {
        // start an AsyncTask to load the Match
        new AsyncTask<Object, Void, Match>() {
            private Long currentId;
            private Exception loadException;

            @Override
            protected Match doInBackground(final Object... params) {
                this.currentId = (Long) params[0];
                try {
                    return driveApi.getMatch(this.currentId).execute();
                } catch (final IOException e) {
                    this.loadException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Match loadedMatch) {
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }
                setMatch(loadedMatch);
                // A null result with no exception means the match was deleted meanwhile: the
                // screen shows a toast, sets RESULT_OK and finishes. An exception only shows a
                // retrieval-error toast.
                if (this.loadException == null && loadedMatch == null) {
                    final String oppositity = AppSession.getInstance()
                            .getOppositeRideOrDriveName();
                    Log.e(TAG, "Error retrieving match id=" + this.currentId +
                            ", match is already deleted");
                    Toast.makeText(DetailActivity.this,
                            getString(R.string.drideHasBeenDeletedMeanwhile, FormatUtils.capitalize
                                    (oppositity)),
                            Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                } else if (this.loadException == null && loadedMatch != null) {
                    refreshDetails();
                    if (!isJustImported()) {
                        populateTripFields();
                    }
                    updateAddressViews();
                } else {
                    final String oppositity = AppSession.getInstance()
                            .getOppositeRideOrDriveGenitive();
                    Log.e(TAG, "Failed to get Match id=" + this.currentId, this.loadException);
                    Toast.makeText(DetailActivity.this,
                            getString(R.string.errorRetrievingDride, oppositity),
                            Toast.LENGTH_LONG).show();
                }
                // This task closes the loading dialog only while the details page is shown;
                // loadMessages covers the chat page.
                if (isDetailsTabActive()) {
                    dismissProgressDialog();
                }
            }
        }.execute(matchId);
    }

    /**
     * These two checks let loadMatch and loadMessages each close the loading dialog only when
     * their own page is the one shown.
     */
    public boolean isChatTabSelected() {
        return ((DetailPagerAdapter) ((ViewPager) findViewById(R.id.detailPager)).getAdapter())
                .isChatTabSelected();
    }

    public boolean isDetailsTabActive() {
        return ((DetailPagerAdapter) ((ViewPager) findViewById(R.id.detailPager)).getAdapter())
                .isLiftTabSelected();
    }

    // start an AsyncTask to load Messages associated with the Match
    private void loadMessages(final long matchId) {
        // Fetches up to 200 messages of the match. A failure gives null, which sets messages to
        // null so refreshMessages draws nothing.
        new AsyncTask<Void, Void, MessageList>() {

            @Override
            protected MessageList doInBackground(final Void... params) {
                try {
                    final ListMessages list = rideApi.listMessages(matchId);
                    list.setLimit(200);
                    return list.execute();
                } catch (final IOException e) {
                    Log.e(TAG, "Failed to retrieve Messages", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final MessageList items) {
                if (isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }
                messages = items != null ? items.getItems() : null;
                refreshMessages();
                if (isChatTabSelected()) {
                    dismissProgressDialog();
                }
            }
        }.execute();
    }
}
