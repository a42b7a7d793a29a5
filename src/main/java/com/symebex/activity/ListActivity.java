/*
 * Shows the signed-in user's trips in a spinner: ride requests in donation mode, drive offers
 * otherwise. Below it sits one match-list fragment per trip, and a navigation drawer offers mode,
 * group, new trip, nearby trips, preferences, feedback and sign-out. loadDrides fetches trips on a
 * background task into DrideAdapter. Selecting a row runs showDrideMatches, which adds or reveals
 * a fragment tagged with the drides label plus the trip id and calls loadMatches for a fragment it
 * has just created. Results from other screens arrive in onActivityResult under request codes
 * 10001, 10002 and 10004 and change the adapter in place. The refreshing flag, showHistorical and
 * the adapter's selection are shared by these paths, and onSaveInstanceState and restoreErrorState
 * write and read them.
 */
package com.symebex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.symebex.AppSession;
import com.symebex.DrideSerializer;
import com.symebex.FormatUtils;
import com.symebex.HitchhikerApplication;
import com.symebex.R;
import com.symebex.model.Status;
import com.symebex.model.TripWrapper;
import com.symebex.model.trip.RideShareEndpoint.ListDrives;
import com.symebex.model.trip.RideShareEndpoint.ListMatches;
import com.symebex.model.trip.RideShareEndpoint.ListRides;
import com.symebex.model.trip.ride.Drive;
import com.symebex.model.trip.ride.DriveListResponse;
import com.symebex.model.trip.ride.Match;
import com.symebex.model.trip.ride.MatchListResponse;
import com.symebex.model.trip.ride.Ride;
import com.symebex.model.trip.ride.RideListResponse;

import android.widget.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Match fragments report taps through onMatchSelected, which this class implements. currentUser,
 * driveApi, isDonationEnabled, loadImageUri, logShare, startSignIn, showRatings and layoutListener
 * are used here but declared in the inherited BaseSignInActivity chain.
 */
public class ListActivity extends BaseSignInActivity implements MatchListFragment.MatchSelectionListener {

    private static final String TAG = ListActivity.class.getName();
    private DrideSerializer rideSerializer;
    private DrideAdapter drideAdapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set by beginRefresh and cleared by endRefresh. While it is true, the historical menu item
     * and the group spinner do not start another loadDrides. It is also saved and restored with
     * the instance state.
     */
    private boolean refreshing = false;
    /**
     * Sent with every trip-list request as setShowHistorical. The menu item flips it, and
     * restoreErrorState reads it back from the saved bundle.
     */
    private boolean showHistorical = false;
    /**
     * Kept so onSaveInstanceState can read the checked state. It stays null until
     * onCreateOptionsMenu runs, and in that case false is saved.
     */
    private MenuItem historicalItem;
    /**
     * Replaced on every setupDrawer call. It is null before the first call, which is why
     * onConfigurationChanged checks it.
     */
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;


    /**
     * Backs the group spinner in the drawer header. Each row id is the group's code as a long, and
     * the list starts empty until setGroups supplies one.
     */
    public class GroupAdapter extends BaseAdapter {

        private List<Status> groups = new ArrayList<Status>();

        public Status getItem(int position) {
            return groups.get(position);
        }

        /**
         * Stores the caller's list reference, not a copy, and does not call notifyDataSetChanged,
         * so the caller must refresh the spinner itself.
         */
        public void setGroups(List<Status> groups) {
            this.groups = groups;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // BaseAdapter's default drop-down view comes from getView, so this row is a
            // drawer_group view whose label is then rewritten. The code-zero group reads
            // publicRides in the open list but closedGroups in the collapsed spinner.
            View view = super.getDropDownView(position, convertView, parent);
            TextView groupName = (TextView) view.findViewById(R.id.itemGroup);

            Status group = groups.get(position);
            if (group.isCodeZero()) {
                groupName.setText(R.string.publicRides);
            } else {
                groupName.setText(group.getLabel());
            }

            // The icon size is taken from the left compound drawable of the first itemText view
            // found in the activity's whole view tree, not from this row. Drawer rows 1, 2, 4, 5
            // and 6 give that view its icon.
            TextView itemText = (TextView) findViewById(R.id.itemText);
            int size = itemText.getCompoundDrawables()[0].getIntrinsicHeight();
            loadGroupIcon(groupName, group, size);

            return view;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the group's code converted with Long.valueOf.
            return Long.valueOf(groups.get(position).getCode());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView group = null;
            if (convertView == null) {
                // A layout is inflated only when nothing is recycled. A reused view keeps whatever
                // icon it had until loadGroupIcon replaces it.
                convertView = LayoutInflater.from(ListActivity.this).inflate(R.layout.drawer_group, parent, false);
            }
            group = (TextView) convertView.findViewById(R.id.itemGroup);

            Status value = groups.get(position);
            if (value.isCodeZero()) {
                group.setText(R.string.closedGroups);
            } else {
                group.setText(value.getLabel());
            }

            // The label's current left drawable sets the target size. A reused row therefore keeps
            // the size of the icon it already shows, whether that icon is the default one or a
            // cropped image.
            int size = group.getCompoundDrawables()[0].getIntrinsicHeight();
            loadGroupIcon(group, value, size);

            return group;
        }

        /**
         * A code-zero group, or one without a detail URI, gets the fixed switch-user icon straight
         * away. Otherwise the detail URI is loaded asynchronously, and the result replaces the
         * icon only when a drawable arrives; a null drawable leaves the previous icon in place.
         */
        private void loadGroupIcon(final TextView groupView, Status group, final int size) {
            if (group.isCodeZero() || group.getDetail() == null) {
                groupView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_switch_user, 0, 0, 0);
            } else {
                ListActivity.this.loadImageUri(new com.google.android.gms.common.images.ImageManager.OnImageLoadedListener() {
                    @Override
                    public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                        if (drawable != null) {
                            // centerCropDrawable takes a BitmapDrawable, so the loaded drawable is
                            // cast to one. It is cropped to a size-by-size square so that every
                            // group icon matches the label's icon height.
                            Drawable bitmap = FormatUtils.centerCropDrawable((BitmapDrawable) drawable, size, size, ListActivity.this);
                            groupView.setCompoundDrawablesWithIntrinsicBounds(bitmap, null, null, null);
                        }
                    }
                }, group.getDetail());
            }
        }
    }

    /**
     * Trip drideAdapter
     */
    private class DrideAdapter extends BaseAdapter {

        /**
         * Trips of the current mode, matched by id. An empty list still shows one
         * placeholder row.
         */
        private List<TripWrapper> drides = new ArrayList<TripWrapper>();

        /**
         * Sorts newest first, because rhs is compared against lhs. For example, trips starting at
         * 200 and 100 seconds are ordered 200 then 100, so the latest start sits at index 0.
         */
        private Comparator<TripWrapper> dateComparator = new Comparator<TripWrapper>() {
            @Override
            public int compare(TripWrapper lhs, TripWrapper rhs) {
                return rhs.getStartTimeMin().compareTo(lhs.getStartTimeMin());
            }
        };

        /**
         * -1 means no selection. Only setSelectedPosition writes it, and only while trips are
         * held; clear() resets it to -1.
         */
        private int selectedPosition = -1;


        /**
         * A trip with the same id is replaced in place without re-sorting, so an edit
         * keeps its row. A new trip is appended, the list is re-sorted, and the trip's sorted
         * index is returned. Null returns -1.
         */
        public int addOrUpdate(TripWrapper dride) {
            if (dride == null) {
                return -1;
            }
            int index = indexOf(dride);
            if (index != -1) {
                // Removing and re-inserting at the same index keeps the row where it was. For
                // example, updating id 7 in [id 5, id 7] replaces index 1, and 1 is returned
                // without sorting.
                drides.remove(index);
                drides.add(index, dride);
                return index;
            } else {
                if (isEmpty()) {
                    // remove placeholder
                    drides.clear();
                }
                drides.add(dride);
                // The whole list is re-sorted, so a new trip can land anywhere. For example, a
                // start of 300 added to starts [200, 100] ends up at index 0, and indexOf finds it
                // there by id.
                Collections.sort(drides, dateComparator);
                return indexOf(dride);
            }
        }

        /**
         * Trips are appended as given and then sorted, and ids are not checked against existing
         * ones. If the combined list is still empty, clear() also resets the selection to -1.
         */
        public void addAll(Collection<TripWrapper> newDrides) {
            drides.addAll(newDrides);
            Collections.sort(drides, dateComparator);
            if (drides.isEmpty()) {
                clear();
            }
        }

        public void clear() {
            drides.clear();
            selectedPosition = -1;
        }

        public List<TripWrapper> getDrides() {
            // Returns the live backing list. onSaveInstanceState serializes it directly.
            return drides;
        }

        @Override
        public TripWrapper getItem(int position) {
            // The placeholder row at position 0 of an empty list has no trip, so it yields null.
            return !drides.isEmpty() ? drides.get(position) : null;
        }

        /**
         * Gives 0 when nothing is selected or no trips are held. In that case getSelectedPosition
         * returns -1, and getItemId maps negative positions to 0.
         */
        public long getSelectedId() {
            return getItemId(getSelectedPosition());
        }

        /**
         * Always -1 while the list is empty, whatever was stored. Otherwise it is the stored value
         * capped at the last index.
         */
        public int getSelectedPosition() {
            // Worked case: a stored value of 4 with 3 trips gives min(4, 2) = 2. A stored -1 with
            // trips present stays -1.
            return isEmpty() ? -1 : Math.min(selectedPosition, size() - 1);
        }

        @Override
        public int getCount() {
            // one placeholder row while empty
            return drides.size() > 0 ? drides.size() : 1;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The default drop-down view comes from getView, so open-list rows use the same
            // dride_list_item layout. Padding is set in pixels, and the edit control is made
            // INVISIBLE, so it keeps its space but cannot be seen or tapped in the list.
            View view = super.getDropDownView(position, convertView, parent);
            view.setPadding(10, 15, 10, 15);
            View edit = view.findViewById(R.id.edit);
            edit.setVisibility(View.INVISIBLE);
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are trip ids. The placeholder and negative positions give 0, which
            // showDrideMatches treats as no trip.
            return isEmpty() || position < 0 ? 0 : drides.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(ListActivity.this).inflate(R.layout.dride_list_item, parent, false);

                // The divider is looked up in the activity, not in the row. The alpha of both the
                // spinner (the parent) and the divider is set only when a fresh row is inflated: 0
                // while no trips are held, 1 otherwise.
                View divider = findViewById(R.id.matchDivider);
                if (size() == 0) { // nothing loaded, hide the label
                    parent.setAlpha(0.0f);
                    divider.setAlpha(0.0f);
                } else { // show the label
                    parent.setAlpha(1.0f);
                    divider.setAlpha(1.0f);
                }
            }

            // The placeholder row is returned unfilled, so it shows whatever the inflated layout
            // holds.
            if (drides == null || drides.isEmpty()) {
                return view;
            }

            TripWrapper trip = drides.get(position);
            if (trip != null) {
                ImageView icon = (ImageView) view.findViewById(R.id.drideIcon);
                TextView startTextView = (TextView) view.findViewById(R.id.startAddressText);
                TextView timeTextView = (TextView) view.findViewById(R.id.startTimeText);
                TextView endTextView = (TextView) view.findViewById(R.id.endAddressText);
                TextView priceTextView = (TextView) view.findViewById(R.id.priceView);

                // A request gets the ride icon and anything else gets the drive icon.
                icon.setImageResource(trip.isRequest() ? R.drawable.ic_ride : R.drawable.ic_drive);
                // getStartTimeMin() and getStartTimeMax() are read as epoch seconds for the time range
                // below, as in buildShareText. The 1000L factor keeps the product in long:
                // 1,700,000,000 seconds times 1000 would overflow int.
                startTextView.setText(trip.getRoute().getStartAddress());
                // time text formatted Time [status]
                timeTextView.setText(FormatUtils.formatTimeRange(
                        trip.getStartTimeMin() * 1000L, trip.getStartTimeMax() * 1000L, trip.getRoute().getStartLocationTimeZone(),
                        trip.getStartTimeLexically(), trip.getRepeatDayScheme(), trip.getRepeatUntilTime(), ListActivity.this));
                // Start and end addresses are shown as the route returns them. buildShareText, by
                // contrast, strips the distance prefix.
                endTextView.setText(trip.getRoute().getEndAddress());

                // Missing, zero or negative prices leave the field blank. The unit is taken from
                // getCurrency().
                if (trip.getPrice() != null && trip.getPrice() > 0) {
                    priceTextView.setText(FormatUtils.formatRoundedWithUnit(trip.getPrice(), trip.getCurrency()));
                } else {
                    priceTextView.setText("");
                }
            }

            return view;
        }

        /**
         * Linear scan that compares with equals, so the long argument is boxed and compared by
         * value. It returns -1 when no trip has the id, and loadDrides passes that result straight
         * to selectDrideAt.
         */
        public int indexOfId(long id) {
            for (int i = 0; i < drides.size(); i++) {
                if (drides.get(i).getId().equals(id)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Matches by id only, so an edited copy of a trip finds its old row. trip must not be
         * null, because its getId is called on every pass; addOrUpdate checks for null before
         * calling.
         */
        public int indexOf(TripWrapper trip) {
            for (int i = 0; i < drides.size(); i++) {
                if (drides.get(i).getId().equals(trip.getId())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public boolean isEmpty() {
            return drides.isEmpty();
        }

        /**
         * Removes the first trip with the same id and returns its former index. When
         * nothing matches, the loop runs out and the result equals size(), which is not a valid
         * row. An emptied list also resets the selection through clear().
         */
        public int removeDride(TripWrapper trip) {
            // Worked case: for ids [5, 7, 9], removing id 7 skips 5 (i becomes 1), then removes 7
            // and breaks, so 1 is returned. Removing id 4 from the same three trips returns 3.
            Iterator<TripWrapper> iter = drides.iterator();
            int i = 0;
            while (iter.hasNext()) {
                TripWrapper dride = iter.next();
                if (trip.getId().equals(dride.getId())) {
                    iter.remove();
                    break;
                }
                i++;
            }
            if (drides.isEmpty()) {
                clear();
            }
            return i;
        }

        public void setSelectedPosition(int selectedPosition) {
            // we can ignore anything coming from the placeholder
            if (!isEmpty()) {
                this.selectedPosition = selectedPosition;
            }
        }

        /**
         * The real trip count. getCount differs from it only while empty, where it reports the one
         * placeholder row.
         */
        public int size() {
            return drides.size();
        }
    }

    /**
     * user status
     */
    private void showLoadingStatus() {
        // Hides the trip spinner with INVISIBLE, so its space is kept. The spinner is shown again
        // only by showRideCountStatus. Existing match text is blanked, and the title falls back to
        // the mode title.
        TextView status = (TextView) ListActivity.this.findViewById(R.id.drideStatus);
        status.setText(getString(R.string.loading));
        TextView matchStatus = (TextView) ListActivity.this.findViewById(R.id.matchStatus);
        matchStatus.setText("");
        Spinner spinner = (Spinner) ListActivity.this.findViewById(R.id.drideSpinner);
        spinner.setVisibility(View.INVISIBLE);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(FormatUtils.capitalize(AppSession.getInstance().getModeTitle()));
    }

    /**
     * The hint tells the user to tap plus, with wording chosen by mode. The spinner's visibility
     * is left as it was.
     */
    private void showEmptyStatus() {
        TextView status = (TextView) ListActivity.this.findViewById(R.id.drideStatus);
        status.setText(getString(isDonationEnabled() ? R.string.requestRideByTappingPlus : R.string.offerDriveByTappingPlus));
        TextView matchStatus = (TextView) ListActivity.this.findViewById(R.id.matchStatus);
        matchStatus.setText("");

        ActionBar ab = getSupportActionBar();
        ab.setTitle(FormatUtils.capitalize(AppSession.getInstance().getModeTitle()));
    }

    /**
     * Status reads "your" plus the drides label. The spinner is made visible, and the title
     * switches to the matchingDriders format with the matches label.
     */
    private void showRideCountStatus() {
        TextView status = (TextView) ListActivity.this.findViewById(R.id.drideStatus);
        status.setText(getString(R.string.your) + " " + AppSession.getInstance().getDridesLabel());
        Spinner spinner = (Spinner) ListActivity.this.findViewById(R.id.drideSpinner);
        spinner.setVisibility(View.VISIBLE);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.matchingDriders, AppSession.getInstance().getMatchesLabel()));
    }

    /**
     * Both strings are formatted with the matches label as their argument; hasMatches only chooses
     * which one.
     */
    private void showMatchStatus(boolean hasMatches) {
        TextView matchStatus = (TextView) ListActivity.this.findViewById(R.id.matchStatus);
        matchStatus.setText(
                getString(hasMatches ? R.string.matchingDriders : R.string.noDridersGoingYourDirection, AppSession.getInstance().getMatchesLabel()));
    }


    private void showSearchingStatus() {
        TextView matchStatus = (TextView) ListActivity.this.findViewById(R.id.matchStatus);
        matchStatus.setText(getString(isDonationEnabled() ? R.string.searchingForMatchingDrivers : R.string.searchingForMatchingRiders));
    }


    /**
     * The fragment is updated only if one exists under the current label and this id. The match
     * status text is rewritten either way. matches must not be null, since isEmpty is called on
     * it.
     */
    private void setMatchesFor(Long drideId, List<Match> matches) {
        final MatchListFragment matchFragment = findMatchFragment(drideId);
        if (matchFragment != null) {
            matchFragment.getAdapter().setMatches(matches);
            matchFragment.getAdapter().notifyDataSetChanged();
        }
        showMatchStatus(!matches.isEmpty());
    }

    /**
     * The selection is applied at once and again from a Runnable posted to the spinner. The posted
     * call runs after the caller's current work, which includes the notifyDataSetChanged that
     * loadDrides and onActivityResult issue after selectDrideAt.
     */
    private void selectDrideAt(final int position) {
        final Spinner spinner = (Spinner) ListActivity.this.findViewById(R.id.drideSpinner);
        spinner.setSelection(position, true);
        spinner.post(new Runnable() {
            public void run() {
                spinner.setSelection(position, true);
            }
        });
    }

    private void updateUnreadCount(Bundle data) {
        // Bundle getters return 0 for missing keys, so an absent match id looks up id 0. Only the
        // match inside the selected trip's fragment is updated.
        long matchId = data.getLong("com.symebex.matchId");
        int unreadMessagesByRecipient = data.getInt("com.symebex.unreadMessagesByRecipient");
        MatchListFragment matchFragment = this.getSelectedFragment();
        if (matchFragment != null) {
            MatchListFragment.MatchAdapter matchAdapter = matchFragment.getAdapter();
            Match selectedMatch = matchAdapter.findById(matchId);
            if (selectedMatch != null) {
                selectedMatch.setUnreadMessagesByRecipient(unreadMessagesByRecipient);
                matchAdapter.notifyDataSetChanged();
            }
        }
    }

    @SuppressLint("InflateParams")
    private void showClosedGroupsDialog() {

        LayoutInflater li = getLayoutInflater();
        // Inflated without a parent, which is why InflateParams is suppressed. The dialog builder
        // supplies the container later through setView.
        View view = li.inflate(R.layout.closed_groups, null);
        if (view == null) {
            return;
        }

        TextView closedGroupsText = (TextView) view.findViewById(R.id.closedGroupsText);
        // The how-to string is HTML, and LinkMovementMethod makes its links tappable inside the
        // dialog.
        closedGroupsText.setText(Html.fromHtml(getString(R.string.closedGroupsHowTo)));
        closedGroupsText.setPadding(20, 20, 20, 0);
        closedGroupsText.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder alert = new AlertDialog.Builder(ListActivity.this);
        alert.setTitle(R.string.closedGroups);
        alert.setView(view);
        alert.setNegativeButton(R.string.takeMeToFacebook, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String url = "https://facebook.com/";
                Uri uri = Uri.parse(url);
                // If the Facebook app package is installed and enabled, the page is opened through
                // its facewebmodal URI. NameNotFoundException means the package is absent, and
                // then the plain web URI is kept.
                try {
                    ApplicationInfo app = getApplicationContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    if (app.enabled) {
                        uri = Uri.parse("fb://facewebmodal/f?href=" + url);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    @SuppressLint("InflateParams")
    private void showFeedbackDialog() {
        LayoutInflater li = getLayoutInflater();
        View feedbackView = li.inflate(R.layout.feedback, null);
        if (feedbackView == null) {
            return;
        }

        TextView shareText = (TextView) feedbackView.findViewById(R.id.share);
        // The anchor only gives the text a link look. No movement method is set on this view, so
        // taps reach the OnClickListener below instead of following the href.
        shareText.setText(Html.fromHtml("<a href=\".\">" + getString(R.string.shareHitchhikerWithFriends) + "</a>"));
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing happens only when the share dialog can show link content. Otherwise the
                // tap does nothing, and nothing is logged.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    final ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();
                    linkContentBuilder.setContentTitle(getString(R.string.hitchhikerCarpooling));
                    linkContentBuilder.setContentDescription(getString(R.string.appShortDescription));
                    linkContentBuilder.setImageUrl(Uri.parse("https://images.example/app-main.png"));
                    linkContentBuilder.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.symebex"));

                    ShareLinkContent content = linkContentBuilder.build();

                    new ShareDialog(ListActivity.this).show(content);

                    // Logged with the "application" type and the store URL, with no group id.
                    logShare("application",
                            "https://play.google.com/store/apps/details?id=com.symebex", null);
                }
            }
        });

        TextView communityPage = (TextView) feedbackView.findViewById(R.id.communityPage);
        communityPage.setText(Html.fromHtml("<a href=\"https://community.example/\">"
                + getString(R.string.communityPage) + "</a><br>"
                + "<small>" + getString(R.string.communityPageSummary) + "</small>"));
        communityPage.setMovementMethod(LinkMovementMethod.getInstance());

        TextView gplayPage = (TextView) feedbackView.findViewById(R.id.gplayPage);
        gplayPage.setText(Html.fromHtml("<a href=\"https://play.google.com/store/apps/details?id=com.symebex\">"
                + getString(R.string.gplayPage) + "</a>"));
        gplayPage.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // The title appends the version name from the application's package info to the app name.
        alert.setTitle(getString(R.string.hitchhiker) + " " + ((HitchhikerApplication) getApplication()).getAppPackageInfo().versionName);
        alert.setView(feedbackView);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    private void beginRefresh() {
        // Only raises the flag. The swipe indicator is shown by the SwipeRefreshLayout gesture,
        // not here.
        refreshing = true;
    }

    /**
     * Clears the flag and stops the swipe spinner. Both the trip and the match loads call this
     * when they finish.
     */
    private void endRefresh() {
        this.refreshing = false;
        swipeRefresh.setRefreshing(false);
    }

    private void restoreErrorState(Bundle savedInstanceState) {

        // Restores only for a signed-in user with a saved bundle. The keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null && AppSession.getInstance().isSignedIn()) {

            String dridesExtra = savedInstanceState.getString("drides");
            String matchesExtra = savedInstanceState.getString("matches");

            refreshing = savedInstanceState.getBoolean("refreshing");
            showHistorical = savedInstanceState.getBoolean("showHistorical");
            drideAdapter.clear();
            if (dridesExtra != null) {
                try {
                    // The saved JSON is read as requests in donation mode and as trips otherwise,
                    // so the mode must be the same as when the bundle was saved.
                    List<TripWrapper> trips =
                            BaseSignInActivity.isDonationEnabled() ? rideSerializer.readRequests(dridesExtra) : rideSerializer.readTrips(dridesExtra);
                    drideAdapter.addAll(trips);
                    int selectedPosition = savedInstanceState.getInt("dridesSelectedIndex");
                    selectDrideAt(selectedPosition);
                    drideAdapter.notifyDataSetChanged();
                    if (drideAdapter.isEmpty()) {
                        showEmptyStatus();
                    } else {
                        showRideCountStatus();
                    }
                    // Saved matches exist only when the selected fragment had any. setMatchesFor
                    // fills a fragment the fragment manager already holds under the tag.
                    // showDrideMatches then reveals it, or creates and loads a new one if none is
                    // found.
                    if (matchesExtra != null) {
                        List<Match> matches = new ArrayList<Match>();
                        rideSerializer.deserializeList(matchesExtra, matches, Match.class);
                        long selectedId = trips.get(selectedPosition).getId();
                        setMatchesFor(selectedId, matches);
                        showDrideMatches(selectedPosition, selectedId);
                    }
                    if (this.getSelectedFragment() != null) {
                        showMatchStatus(!this.getSelectedFragment().getAdapter().isEmpty());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "Failed to restore instance", e);
                }
            } else {
                showEmptyStatus();
            }
            // Restores the drawer's open or closed state. onFirstStart skips setupDrawer when a
            // bundle exists, so on recreation this is where the drawer gets built.
            setupDrawer(savedInstanceState.getBoolean("isDrawerOpen"));
        }
    }

    private void openNewRide(View view) {
        // The bundle is empty on purpose; clickedEdit adds the id for edits. Request code 10001
        // routes the result to the create/update/remove branch of onActivityResult.
        Bundle bundle = new Bundle(); // no drideId to signal new dride
        Intent intent = new Intent(ListActivity.this, NewActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 10001);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void onUserModeChanged(View view) {
        String[] userModes = getResources().getStringArray(R.array.userModeValues);
        // An unchecked switch means rider mode and picks userModeValues[1]; a checked switch picks
        // [0]. The drawer is then rebuilt with its open state unchanged, and loadDrides drops all
        // fragments and reloads.
        boolean isRiderMode = !((Switch) view).isChecked();
        String userMode = userModes[isRiderMode ? 1 : 0];
        AppSession.getInstance().setUserMode(userMode);
        setupDrawer(null);
        loadDrides();
    }

    private String buildShareText(TripWrapper dride, boolean showUpdateMessage) {

        String type = FormatUtils.capitalize(getString(isDonationEnabled() ? R.string.requesting : R.string.offering));
        String rideshare = getString(R.string.rideshare);
        // Both calendars use the trip's start-location zone, so day boundaries are those of the
        // place where the trip starts.
        Calendar calNow = Calendar.getInstance(TimeZone.getTimeZone(dride.getRoute().getStartLocationTimeZone()));
        Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone(dride.getRoute().getStartLocationTimeZone()));
        calStart.setTimeInMillis(dride.getStartTimeMin() * 1000L);
        int daysApart = 0;
        // Days are counted only for a future start; a past start stays at 0. The loop moves now
        // forward one day (86,400,000 ms, which fits in int) until the day-of-year values match.
        // For example, day 100 to day 102 gives 2, and Dec 31 to Jan 1 gives 1.
        if (calNow.getTimeInMillis() < calStart.getTimeInMillis()) {
            while (calNow.get(Calendar.DAY_OF_YEAR) != calStart.get(Calendar.DAY_OF_YEAR)) {
                daysApart++;
                calNow.setTimeInMillis(calNow.getTimeInMillis() + (24 * 60 * 60 * 1000));
            }
        }
        String message = (!showUpdateMessage) ? "" : getString(R.string.sharedTextUpdate);
        // Addresses lose their distance prefix, and the relative day is formatted in Locale.US.
        message += getString(R.string.sharedTextFromToWhen, type, rideshare,
                FormatUtils.removeDistancePrefix(dride.getRoute().getStartAddress()), FormatUtils.removeDistancePrefix(dride.getRoute().getEndAddress()),
                FormatUtils.formatRelativeDayInLocale(daysApart, dride.getRoute().getStartLocationTimeZone(), this, Locale.US, true));

        // The contribution line appears only for a positive price. Its verb is "requested" outside
        // donation mode and "offered" in it.
        if (dride.getPrice() != null && dride.getPrice() > 0) {
            message += getString(R.string.sharedTextContribution,
                    FormatUtils.capitalize(getString((!BaseSignInActivity.isDonationEnabled()) ? R.string.requested : R.string.offered)),
                    FormatUtils.formatRoundedWithUnit(dride.getPrice(), dride.getCurrency()));
        }

        message += getString(BaseSignInActivity.isDonationEnabled() ? R.string.sharedTextQuestionRider : R.string.sharedTextQuestionDriver);
        return message;
    }

    /**
     * The tag is the current drides label followed by the trip id. showDrideMatches and
     * onSaveInstanceState build the same string. After a mode or label change, fragments tagged
     * under the old label are not found; loadDrides calls removeAllMatchFragments before loading.
     */
    private MatchListFragment findMatchFragment(long drideId) {
        String label = AppSession.getInstance().getDridesLabel();
        return (MatchListFragment) getSupportFragmentManager().findFragmentByTag(label + drideId);
    }

    private MatchListFragment getSelectedFragment() {
        // With no selection the id is 0, so the lookup uses the label followed by 0.
        return findMatchFragment(drideAdapter.getItemId(drideAdapter.getSelectedPosition()));
    }

    /**
     * Shows the match fragment for one trip and handles those of the other listed trips in the
     * same transaction. An id of 0 comes from the placeholder row and only stores the
     * selection. Always returns true.
     */
    private boolean showDrideMatches(int selectedPosition, long drideId) {
        // The selection is stored before anything else. setSelectedPosition ignores it while no
        // trips are held.
        drideAdapter.setSelectedPosition(selectedPosition);
        if (drideId != 0) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            MatchListFragment matchFragment = findMatchFragment(drideId);
            boolean isNew = false;

            if (matchFragment == null) {
                isNew = true;
                matchFragment = new MatchListFragment();
                transaction.add(R.id.matchContainer, matchFragment, AppSession.getInstance().getDridesLabel() + drideId);
            }

            // Every other listed trip's fragment is hidden in the same transaction, so only one
            // match list is visible. Fragments for trips no longer in the list are left alone.
            for (int i = 0; i < drideAdapter.size(); i++) {
                long otherId = drideAdapter.getItemId(i);
                MatchListFragment frag = findMatchFragment(otherId);
                if (frag != null && otherId != drideId) {
                    transaction.hide(frag);
                }
            }
            transaction.show(matchFragment);
            // The status is refreshed only when the fragment already has an adapter.
            if (matchFragment.getAdapter() != null) {
                showMatchStatus(!matchFragment.getAdapter().isEmpty());
            }
            try {
                // commitNow applies the transaction before returning, so the findMatchFragment
                // call inside loadMatches sees the fragment that was just added. Exceptions from
                // the commit are caught and dropped.
                transaction.commitNow();
            } catch (Exception e) {
            }

            // Matches are fetched only for a fragment created here. A fragment that already
            // existed keeps the matches it loaded before.
            if (isNew) {
                loadMatches(drideId);
            }
        }
        return true;
    }

    private void setupDrawer(Boolean open) {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        final ListView drawerList = (ListView) findViewById(R.id.navigationDrawer);
        // A new DrawerAdapter is set on each call, so mode-dependent labels are rebuilt.
        drawerList.setAdapter(new DrawerAdapter(this, R.layout.drawer_item));
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every drawer action, including the mode switch, is ignored while sign-in is
                // still needed.
                if (isLoginNeeded()) {
                    return;
                }
                switch (position) {
                    case 0: { // userModeSwitch
                        // Tapping the header row toggles the switch by hand and then goes down the
                        // same path as tapping the switch itself.
                        Switch signInSwitch = (Switch) view.getRootView().findViewById(R.id.userModeSwitch);
                        signInSwitch.toggle();
                        onUserModeChanged(signInSwitch);
                        break;
                    }

                    case 1: { // newDride
                        // Same as openNewRide, but without an extras bundle; both signal a new
                        // trip to NewActivity through the missing id.
                        if (AppSession.getInstance().isSignedIn()) {
                            Intent intent = new Intent(ListActivity.this, NewActivity.class);
                            startActivityForResult(intent, 10001);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                        break;
                    }
                    case 2: { // nearbyDrides
                        if (AppSession.getInstance().isSignedIn()) {
                            // Request code 10004 lets onActivityResult reload the list when the
                            // nearby screen asks for it.
                            Intent intent = new Intent(ListActivity.this, NearbyDridesActivity.class);
                            startActivityForResult(intent, 10004);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                        break;
                    }
                    // Row 3 starts nothing here. The group spinner inside the header handles group
                    // choice.
                    case 3: { // groupSpinner
                        break;
                    }
                    case 4: {
                        Intent intent = new Intent(ListActivity.this, PrefsActivity.class);
                        startActivityForResult(intent, 10003);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        break;
                    }
                    case 5: {
                        showFeedbackDialog();
                        break;
                    }
                    case 6: {
                        signOut();
                        break;
                    }
                }
            }
        });

        // The toggle is stored in drawerToggle so that onConfigurationChanged and the syncState
        // call below can reach it.
        drawerLayout.setDrawerListener(drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.empty, R.string.empty) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        });
        // null leaves the drawer as it is, as on first start and on mode changes. A saved Boolean
        // opens or closes it.
        if (open != null) {
            if (open) {
                drawerLayout.openDrawer(GravityCompat.START);
            } else {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }
        // Brings the toolbar's drawer indicator in line with the drawer's current state.
        drawerToggle.syncState();
    }

    private void loadDrides() {
        // Nothing loads without a signed-in user, and then refreshing is never set.
        if (currentUser == null) {
            return;
        }

        this.beginRefresh();

        // reset all matches
        removeAllMatchFragments();

        // Pending extras are consumed once, then cleared in the session so a later reload does not
        // select the same trip again.
        Bundle bundle = AppSession.getInstance().getPendingExtras();
        Long drideId = null;
        if (bundle != null) {
            drideId = bundle.getLong("com.symebex.drideId");
            AppSession.getInstance().setPendingExtras(null);
        }
        // Read the selection before drideAdapter.clear() below. clear() resets it to -1, after
        // which getSelectedId() returns 0. A pending "com.symebex.drideId" takes precedence,
        // and a missing key in that bundle reads as 0.
        final Long defaultId = drideId != null ? drideId : drideAdapter.getSelectedId();

        // clear drides display
        showLoadingStatus();
        // The adapter is emptied before the request starts, so the placeholder row shows while
        // loading.
        drideAdapter.clear();
        drideAdapter.notifyDataSetChanged();

        new AsyncTask<String, Void, List<TripWrapper>>() {
            private Exception loadError;

            @Override
            protected List<TripWrapper> doInBackground(String... args) {
                try {
                    // The user id is passed in through execute, so the background thread does not
                    // read currentUser.
                    String userId = args[0];
                    List<TripWrapper> loadDrides = new ArrayList<TripWrapper>();
                    if (isDonationEnabled()) {
                        ListRides request = driveApi.listRides(userId);
                        request.setGroupId(AppSession.getInstance().getGroupId());
                        request.setShowHistorical(showHistorical);
                        RideListResponse response = request.execute();
                        // A null response or null items yields an empty list, which then counts as
                        // a successful empty load.
                        if (response != null && response.getItems() != null) {
                            loadDrides.addAll(TripWrapper.fromRequests(response.getItems()));
                        }
                    } else {
                        ListDrives request = driveApi.listDrives(userId);
                        request.setGroupId(AppSession.getInstance().getGroupId());
                        request.setShowHistorical(showHistorical);
                        DriveListResponse response = request.execute();
                        if (response != null && response.getItems() != null) {
                            loadDrides.addAll(TripWrapper.fromTrips(response.getItems()));
                        }
                    }
                    return loadDrides;
                } catch (Exception e) {
                    loadError = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<TripWrapper> loadDrides) {

                // A result that arrives after the activity is finishing or the user has signed out
                // is discarded.
                if (ListActivity.this.isFinishing() || !AppSession.getInstance().isSignedIn()) {
                    return;
                }

                String driveType = isDonationEnabled() ? ListActivity.this.getString(R.string.rideRequestsGenitive)
                        : ListActivity.this.getString(R.string.driveOffersGenitive);
                if (loadError != null) {
                    Log.e(TAG, "Error loading " + driveType, loadError);
                    showLoadError();
                    Toast.makeText(ListActivity.this,
                            ListActivity.this.getString(R.string.errorLoading, driveType)
                                    + ListActivity.this.getString(R.string.pleaseRefreshLater),
                            Toast.LENGTH_LONG).show();
                } else {
                    Log.d(TAG, "Successfully loaded " + loadDrides.size() + " " + driveType);

                    // Clearing again drops anything added to the adapter while the request ran, so
                    // the list holds exactly the loaded trips.
                    drideAdapter.clear();
                    drideAdapter.addAll(loadDrides);
                    // indexOfId gives -1 when the remembered id is not among the loaded trips, as
                    // on a first load where defaultId is 0.
                    int selectedPosition = defaultId != null ? drideAdapter.indexOfId(defaultId) : 0;
                    selectDrideAt(selectedPosition);
                    if (loadDrides.isEmpty()) {
                        showEmptyStatus();
                    } else {
                        showRideCountStatus();
                    }
                }
                // Runs on both success and error, so the spinner always redraws and the refresh
                // flag always drops.
                drideAdapter.notifyDataSetChanged();
                ListActivity.this.endRefresh();
                // On the first load after sign-in, an empty result with no error opens the drawer.
                // The static flag is cleared, so this happens only once per time it is set.
                if (BaseSignInActivity.loginEnabled) {
                    if ((loadDrides == null || loadDrides.isEmpty()) && loadError == null) {
                        final DrawerLayout drawerLayout = (DrawerLayout) ListActivity.this.findViewById(R.id.drawerLayout);
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                    BaseSignInActivity.loginEnabled = false;
                }
            }
        }.execute(currentUser.getUserId());
    }

    /**
     * Without a fragment for this trip id nothing is fetched; only the swipe indicator stops.
     * Nothing is fetched while the trip list is empty either. The trip id is sent as the ride
     * id in donation mode and as the drive id otherwise, with the other side's trip included.
     */
    private void loadMatches(final Long drideId) {
        final MatchListFragment matchFragment = findMatchFragment(drideId);
        if (matchFragment == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // The fragment's old matches are cleared before the fetch, so a reload never shows a mix
        // of old and new rows.
        matchFragment.getAdapter().setMatches(Collections.<Match>emptyList());
        matchFragment.getAdapter().notifyDataSetChanged();

        if (this.drideAdapter.size() > 0) {

            // The flag is set only when a request is actually made; endRefresh in onPostExecute
            // clears it.
            this.beginRefresh();

            new AsyncTask<Void, Void, List<Match>>() {
                private Exception loadError;

                @Override
                protected List<Match> doInBackground(Void... args) {
                    try {
                        List<Match> loadMatches = new ArrayList<Match>();
                        MatchListResponse response = null;
                        if (isDonationEnabled()) {
                            ListMatches request = driveApi.listMatches();
                            request.setRideId(drideId);
                            request.setFetchDrive(true);
                            response = request.execute();
                        } else {
                            ListMatches drideRequest = driveApi.listMatches();
                            drideRequest.setDriveId(drideId);
                            drideRequest.setFetchRide(true);
                            response = drideRequest.execute();
                        }

                        if (response != null && response.getItems() != null) {
                            // A null response or null items gives an empty match list rather than
                            // an error.
                            loadMatches.addAll(response.getItems());
                        }
                        return loadMatches;

                    } catch (Exception e) {
                        // A failure is logged and returns null, which leaves the emptied list in
                        // place.
                        Log.e(TAG, "Error loading matches", e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(List<Match> loadMatches) {
                    if (ListActivity.this.isFinishing() || !AppSession.getInstance().isSignedIn()) {
                        return;
                    }

                    // Only a non-null result is applied. endRefresh runs in either case, so the
                    // swipe spinner always stops.
                    if (loadMatches != null) {
                        Log.d(TAG, "Successfully loaded " + loadMatches.size() + " matches");
                        ListActivity.this.setMatchesFor(drideId, loadMatches);
                    }
                    ListActivity.this.endRefresh();
                }
            }.execute();
        }
    }

    /**
     * Every fragment in the support manager is removed, not only match fragments. commit is
     * asynchronous, so the removals apply after this returns; exceptions are dropped.
     */
    private void removeAllMatchFragments() {
        if (getSupportFragmentManager().getFragments() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            try {
                transaction.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes the fragment tagged for this id under the current label. When none is found an empty
     * transaction is committed, and commit errors are ignored.
     */
    private void removeMatchFragment(long drideId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MatchListFragment fragment = findMatchFragment(drideId);
        if (fragment != null) {
            transaction.remove(fragment);
        }
        try {
            transaction.commit();
        } catch (Exception e) {
        }
    }

    private void showLoadError() {
        TextView status = (TextView) ListActivity.this.findViewById(R.id.drideStatus);
        // The message names the trip kind for the current mode and adds a refresh hint on a new
        // line. The title reverts to the mode title.
        status.setText(getString(R.string.errorLoading,
                getString(BaseSignInActivity.isDonationEnabled() ? R.string.rideRequestsGenitive : R.string.driveOffersGenitive)) + "\n"
                + getString(R.string.pleaseRefreshLaterEtc));
        ActionBar ab = getSupportActionBar();
        ab.setTitle(FormatUtils.capitalize(AppSession.getInstance().getModeTitle()));
    }

    @Override
    protected void onFirstStart(Bundle saveInstanceState) {
        // Nothing starts when the activity is closing or no user is signed in.
        if (this.isFinishing() || !AppSession.getInstance().isSignedIn()) {
            return;
        }

        // With a saved bundle, restoreErrorState has already rebuilt the drawer and the trips, so
        // both steps are skipped.
        if (saveInstanceState == null) { // not restoring error state
            setupDrawer(null);
            loadDrides();
        }
    }

    /**
     * Passes the selected trip's id as drideId. openNewRide leaves it out to signal a new
     * trip.
     */
    public void clickedEdit(View view) {
        Bundle bundle = new Bundle();
        // With no selection getSelectedId gives 0, so the id is still put and reads as trip 0.
        bundle.putLong("com.symebex.drideId", drideAdapter.getSelectedId());
        Intent intent = new Intent(ListActivity.this, NewActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 10001);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onMatchSelected(Long matchId) {
        // Without a visible fragment for the selected trip the tap is ignored.
        if (this.getSelectedFragment() == null) {
            return;
        }
        Intent detailIntent = new Intent(this, DetailActivity.class);
        Match selectedMatch = this.getSelectedFragment().getAdapter().findById(matchId);
        // In donation mode the other side of a match is its drive, otherwise its ride. Either is
        // wrapped only to read isJustImported.
        TripWrapper justImported = BaseSignInActivity.isDonationEnabled() ? TripWrapper.fromTrip(selectedMatch.getDrive()) : TripWrapper.fromRequest(selectedMatch.getRide());
        // All three extras are sent as strings, including the id, the boolean and the unread
        // count.
        detailIntent.putExtra("com.symebex.matchId", matchId.toString());
        detailIntent.putExtra("com.symebex.drideJustImported", String.valueOf(justImported.isJustImported()));
        detailIntent.putExtra("com.symebex.unreadMessages", selectedMatch.getUnreadMessagesByRecipient().toString());
        startActivityForResult(detailIntent, 10002);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results from every screen are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10001) {

                // The edit screen returns the trip as JSON plus an operation of create, update or
                // remove.
                String json = intent.getExtras().getString("com.symebex.dride");
                String op = intent.getExtras().getString("com.symebex.operation");
                TripWrapper trip;

                try {
                    // The JSON is read with the class for the current mode. A parse failure
                    // abandons the whole result, with no list change and no sharing.
                    trip = isDonationEnabled() ? TripWrapper.fromRequest(rideSerializer.deserialize(json, Ride.class))
                            : TripWrapper.fromTrip(rideSerializer.deserialize(json, Drive.class));
                } catch (IOException e) {
                    return;
                }

                // Edits and removals call removeMatchFragment for the selected trip before the
                // list changes. This must happen first because the trip id is read from the
                // current selection.
                if (!"create".equals(op)) {
                    int selectedPosition = drideAdapter.getSelectedPosition();
                    removeMatchFragment(drideAdapter.getItemId(selectedPosition));
                }
                if ("remove".equals(op)) {
                    // The selection is moved back when the last row was removed. For example,
                    // removing index 2 from three trips leaves size 2, and 2 >= 2 gives 1.
                    // Removing the only trip keeps 0 because the position is not greater than 0.
                    int selectedPosition = drideAdapter.removeDride(trip);
                    selectedPosition =
                            (selectedPosition >= drideAdapter.size() && selectedPosition > 0) ? selectedPosition - 1 : selectedPosition;
                    selectDrideAt(selectedPosition);
                    trip.setCreationTime(0);
                    if (drideAdapter.isEmpty()) {
                        // When the list is now empty, the container of the first drideIcon view
                        // found is hidden before the empty hint is shown.
                        ImageView tmpView = (ImageView) findViewById(R.id.drideIcon);
                        if (tmpView != null && tmpView.getParent() != null) {
                            ((ViewGroup) tmpView.getParent()).setVisibility(View.INVISIBLE);
                        }
                        showEmptyStatus();
                    }
                } else {
                    // Create and update both go through addOrUpdate, whose returned index becomes
                    // the selection. The count status then shows the spinner, and the match text
                    // says a search is running.
                    selectDrideAt(drideAdapter.addOrUpdate(trip));
                    showRideCountStatus();
                    showSearchingStatus();
                    // Only trips marked as shared are published. The update wording is added only
                    // when the operation is update.
                    if (trip.getShared()) {
                        String message = buildShareText(trip, "update".equals(op));
                        // In a public group a share dialog opens with a link to the backend detail
                        // page, carrying driveId or rideId and the device language. Other groups
                        // get a Graph API post to the group's feed instead.
                        if (AppSession.getInstance().isPublicGroup()) {
                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();
                                linkContentBuilder.setContentUrl(Uri.parse("https://backend.example/appLinkMetadata/drideDetail?"
                                        + ((!isDonationEnabled()) ? "driveId=" : "rideId=") + trip.getId() + "&lang="
                                        + Locale.getDefault().getLanguage()));

                                linkContentBuilder.setQuote(message);

                                ShareHashtag.Builder hashTagBuilder = new ShareHashtag.Builder();
                                hashTagBuilder.setHashtag(getString(R.string.sharedTextHashTags));
                                ShareHashtag hashtag = hashTagBuilder.build();
                                linkContentBuilder.setShareHashtag(hashtag);

                                ShareLinkContent content = linkContentBuilder.build();

                                new ShareDialog(this).show(content);

                                // The trip type is upper-cased in Locale.US, so the logged value
                                // does not depend on the device language. The group id is null for
                                // public shares.
                                logShare(AppSession.getInstance().getDrideType().toUpperCase(Locale.US), trip.getId().toString(), null);
                            }
                        } else { // post to the group feed through the Graph API
                            // Asks for group publishing permission. The feed post below is built
                            // and sent with the current access token.
                            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_to_groups"));

                            Bundle params = new Bundle();
                            params.putString("message", message);
                            params.putString("link",
                                    "https://backend.example/appLinkMetadata/drideDetail?"
                                            + ((!isDonationEnabled()) ? "driveId=" : "rideId=") + trip.getId() + "&lang="
                                            + Locale.getDefault().getLanguage());
                            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                                    "/" + AppSession.getInstance().getGroupId() + "/feed", params, HttpMethod.POST,
                                    new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            // Only failures are reported, through a log line and a
                                            // long toast; success is silent.
                                            if (response.getError() != null) {
                                                Log.e(TAG, "Error posting to Facebook drideId: " + response);
                                                Toast.makeText(ListActivity.this,
                                                        ListActivity.this.getString(R.string.errorPostingToFacebook),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                            request.executeAsync();

                            logShare(AppSession.getInstance().getDrideType().toUpperCase(Locale.US), trip.getId().toString(),
                                    AppSession.getInstance().getGroupId());
                        }
                    }
                }
                // Runs after every create, update or remove, so the spinner redraws with the
                // changed list.
                drideAdapter.notifyDataSetChanged();

            } else if (requestCode == 10002) {
                // Pending extras are dropped so that a later loadDrides does not reselect a trip
                // chosen elsewhere.
                AppSession.getInstance().setPendingExtras(null);
                if (intent != null) {
                    // Returned data carries the match's new unread count. Without data, the
                    // selected trip's fragment is removed, and showDrideMatches below adds and
                    // loads a new one if none is found under its tag.
                    updateUnreadCount(intent.getExtras());
                } else {
                    int selectedPosition = drideAdapter.getSelectedPosition();
                    removeMatchFragment(drideAdapter.getItemId(selectedPosition));
                }
                int selectedPosition = drideAdapter.getSelectedPosition();
                showDrideMatches(selectedPosition, drideAdapter.getItemId(drideAdapter.getSelectedPosition()));
            } else if (requestCode == 10004) {
                // The nearby screen asks for a reload through this extra, which defaults to false.
                if (intent.getBooleanExtra("com.symebex.refreshList", false)) {
                    loadDrides();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        try {
            // Any failure while starting ads is caught, so the list screen still builds.
            MobileAds.initialize(this.getApplicationContext(), this.getString(R.string.adMobHitchhikerAppId));
            final AdView adView = (AdView) this.findViewById(R.id.adView);
            if (adView != null) {
                adView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The title starts empty; the status methods set it once trips load.
        ab.setTitle(R.string.empty);

        // layoutListener runs on every global layout pass of the toolbar's view tree.
        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeResources(R.color.holo_blue_light);
        // A pull-to-refresh reloads all trips. endRefresh stops the indicator when the load
        // completes.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDrides();
            }
        });

        // Both objects must exist before restoreErrorState and the spinner setup below use them.
        rideSerializer = new DrideSerializer();
        drideAdapter = new DrideAdapter();

        // drideSpinner button
        final Spinner spinner = (Spinner) findViewById(R.id.drideSpinner);
        spinner.setAdapter(drideAdapter);

        // A spinner selection becomes a match display for that row's trip id. The placeholder row
        // gives id 0, which only stores the selection.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showDrideMatches(position, drideAdapter.getItemId(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        FloatingActionButton newButton = (FloatingActionButton) this.findViewById(R.id.newButton);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewRide(v);
            }
        });
        // Restoring runs before onFirstStart, which then skips the fresh load whenever a bundle
        // was passed.
        restoreErrorState(savedInstanceState);

        // While sign-in is still needed, the first load is not started here.
        if (!isLoginNeeded()) {
            onFirstStart(savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);

        historicalItem = menu.findItem(R.id.action_show_historical);
        if (historicalItem != null) {
            // The checkbox reflects showHistorical, which may already have been restored from the
            // bundle.
            historicalItem.setChecked(showHistorical);
            historicalItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Taps during a refresh are ignored, so the flag cannot change while a request
                    // built with the old value is running.
                    if (!refreshing) {
                        showHistorical = !showHistorical;
                        item.setChecked(showHistorical);
                        if (!isLoginNeeded()) {
                            loadDrides();
                        }
                    }
                    // Returning false lets the menu's normal item handling run after this
                    // listener.
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys here are the ones restoreErrorState reads back.
        outState.putBoolean("refreshing", refreshing);
        // The menu item's checked state is saved rather than the field, and false is saved when
        // the menu was never created.
        outState.putBoolean("showHistorical", historicalItem != null ? historicalItem.isChecked() : false);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        boolean isDrawerOpen = drawerLayout.isDrawerOpen((ListView) findViewById(R.id.navigationDrawer));
        outState.putBoolean("isDrawerOpen", isDrawerOpen);
        try {
            if (drideAdapter != null) {
                if (!drideAdapter.isEmpty()) {
                    // Trips are serialized only when some are held. An empty list leaves the key
                    // absent, which restoreErrorState shows as the empty status.
                    outState.putString("drides", rideSerializer.serialize(drideAdapter.getDrides()));
                    String groupId = AppSession.getInstance().getDridesLabel();
                    MatchListFragment matchFragment =
                            (MatchListFragment) getSupportFragmentManager().findFragmentByTag(groupId + drideAdapter.getSelectedId());
                    if (matchFragment != null && matchFragment.getAdapter() != null && !matchFragment.getAdapter().isEmpty()) {
                        outState.putString("matches",
                                rideSerializer.serialize(matchFragment.getAdapter().getMatches()));
                    }
                }
                // Saved even when no trips are held, in which case it is -1.
                outState.putInt("dridesSelectedIndex", drideAdapter.getSelectedPosition());
            }
        } catch (IOException e) {
            // A serialization failure is logged. The flags and drawer state already put into the
            // bundle are still saved.
            Log.e(TAG, "Failed to save instance", e);
        }
        super.onSaveInstanceState(outState);
    }

    // Drawer sections are header, content, footer
    private class DrawerAdapter extends ArrayAdapter<String> {

        public DrawerAdapter(Context context, int resourceId) {
            super(context, resourceId);
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Without a user, sign-in starts and an empty header layout is returned for every row.
            if (currentUser == null) {
                startSignIn();
                return LayoutInflater.from(ListActivity.this).inflate(R.layout.drawer_header, parent, false);
            }

            // Row layouts are built only when nothing is recycled. Row 0 uses drawer_header and
            // rows 1 to 6 use drawer_item.
            if (convertView == null) {
                switch (position) {
                    case 0: {
                        convertView = LayoutInflater.from(ListActivity.this).inflate(R.layout.drawer_header, parent, false);
                        TextView tv = (TextView) convertView.findViewById(R.id.userNameText);
                        tv.setText(currentUser.getDisplayName());

                        ImageView profileProvider = (ImageView) convertView.findViewById(R.id.profileProvider);
                        if (profileProvider != null) {
                            // Provider codes "gp" and "fb" choose the badge. Any other value
                            // leaves the layout's default image.
                            if ("gp".equals(currentUser.getUserAccountProvider())) {
                                profileProvider.setImageResource(R.drawable.google);
                            } else if ("fb".equals(currentUser.getUserAccountProvider())) {
                                profileProvider.setImageResource(R.drawable.facebook);
                            }
                        }

                        showRatings(currentUser.getRating(), currentUser.getRatingsNumber(), convertView);
                        View drawerView = convertView.findViewById(R.id.drawerHeader);
                        Switch signInSwitch = (Switch) drawerView.findViewById(R.id.userModeSwitch);
                        // The switch is checked in donation mode, matching the way
                        // onUserModeChanged reads an unchecked switch as rider mode.
                        signInSwitch.setChecked(BaseSignInActivity.isDonationEnabled());
                        signInSwitch.invalidate();

                        TextView groupsText = (TextView) convertView.findViewById(R.id.groupsTextView);
                        groupsText.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                showClosedGroupsDialog();
                            }
                        });

                        final Spinner spinner = (Spinner) convertView.findViewById(R.id.groupsSpinner);

                        // A new GroupAdapter is made each time the header is built.
                        // populateGroupsSpinner receives the header view after the adapter and
                        // listener are attached.
                        final GroupAdapter groupAdapter = new GroupAdapter();
                        spinner.setAdapter(groupAdapter);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The chosen group goes into the session and the toolbar
                                // background is updated. Trips reload unless a refresh is already
                                // running.
                                Status group = groupAdapter.getItem(position);
                                AppSession.getInstance().setGroup(group);
                                updateToolbarBackground();
                                if (!refreshing) {
                                    loadDrides();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        populateGroupsSpinner(drawerView);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        convertView = LayoutInflater.from(ListActivity.this).inflate(R.layout.drawer_item, parent, false);
                        break;
                    }
                }
            }

            TextView item = (TextView) convertView.findViewById(R.id.itemText);
            // Rows 1 to 6 whose view has no itemText are returned as built. Row 0 goes on to the
            // header setup without needing one.
            if (item == null && position > 0) {
                return convertView;
            }

            switch (position) {
                case 0: { // userModeSwitch
                    final View drawerView = convertView.findViewById(R.id.drawerHeader);

                    // The portrait loads asynchronously. The drawable is also kept as the view's
                    // tag so it can be read back later.
                    final ImageView portrait = (ImageView) drawerView.findViewById(R.id.portraitImg);
                    com.google.android.gms.common.images.ImageManager.OnImageLoadedListener callback = new com.google.android.gms.common.images.ImageManager.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                            if (portrait != null) {
                                portrait.setImageDrawable(drawable);
                                // encode drawable as tag
                                portrait.setTag(drawable);
                            }
                        }
                    };
                    ListActivity.this.loadImageUri(callback, currentUser.getImageUrl());

                    portrait.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The profile page opens only for a non-empty URL.
                            if (currentUser.getProfileUrl() != null && !currentUser.getProfileUrl().isEmpty()) {
                                Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(currentUser.getProfileUrl()));
                                ListActivity.this.startActivity(myWebLink);
                            }
                        }
                    });

                    // Tapping the switch changes mode directly. The row click in setupDrawer first
                    // toggles the switch and then reaches the same method.
                    Switch signInSwitch = (Switch) drawerView.findViewById(R.id.userModeSwitch);
                    signInSwitch.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ListActivity.this.onUserModeChanged(v);
                        }
                    });
                    // Row 0 returns the drawerHeader view found inside the inflated layout.
                    return drawerView;
                }
                case 1: { // newDride
                    // Both labels depend on the mode, so they change after each setupDrawer
                    // rebuild.
                    item.setText(getString(BaseSignInActivity.isDonationEnabled() ? R.string.title_request_a_ride : R.string.title_offer_a_drive));
                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_new, 0, 0, 0);
                    break;
                }
                case 2: { // nearbyDrides
                    item.setText(getString(BaseSignInActivity.isDonationEnabled() ? R.string.title_nearby_drives : R.string.title_nearby_rides));
                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_nearby, 0, 0, 0);
                    break;
                }
                case 3: { // groupsSpinner
                    // The empty click listener makes the text view clickable, so it takes the tap
                    // and row 3 does nothing.
                    item.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        }
                    });
                    break;
                }
                case 4: {
                    item.setText(getString(R.string.action_prefs));
                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_settings, 0, 0, 0);
                    break;
                }
                case 5:
                    item.setText(getString(R.string.action_feedback));
                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_feedback, 0, 0, 0);
                    break;
                case 6:
                    item.setText(getString(R.string.action_logout));
                    item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_logout, 0, 0, 0);
                    break;
            }
            // Rows 1 to 6 return the itemText view itself rather than the row's root view.
            return item;
        }

    }
}
