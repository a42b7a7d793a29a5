/*
 * Shows a list of matches and reports the match id of a tapped row to the hosting activity. The
 * inner adapter owns the match list and keeps it sorted so that matches without relevance come
 * first and the rest follow by descending relevance. Each row is built from the match's drive or
 * its ride, depending on whether donation is enabled, and the author's portrait is filled in
 * later. The list survives recreation by being serialized into the saved-state bundle under
 * "matches" and read back in onCreate. The host must implement MatchSelectionListener, and it must
 * be a BaseSignInActivity for rows to bind.
 */
package com.symebex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.symebex.DrideSerializer;
import com.symebex.FormatUtils;
import com.symebex.R;
import com.symebex.model.TripWrapper;
import com.symebex.model.trip.ride.Match;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MatchListFragment extends ListFragment {
    private static final String TAG = MatchListFragment.class.getName();
    /**
     * Writes the match list into saved state and reads it back; it is created in onCreate before
     * restoration runs.
     */
    private DrideSerializer store;

    private MatchAdapter adapter;

    public interface MatchSelectionListener {
        void onMatchSelected(Long matchId);
    }

    /**
     * Used whenever no activity is attached, so click handling never needs a null check.
     */
    private static MatchSelectionListener NO_OP_LISTENER = new MatchSelectionListener() {
        @Override
        public void onMatchSelected(Long matchId) {}
    };

    private MatchSelectionListener listener = NO_OP_LISTENER;

    public class MatchAdapter extends BaseAdapter  {
        /**
         * getMatches returns this same list instance.
         */
        private List<Match> matches = new ArrayList<>();

        @Override
        public int getCount() {
            return matches.size();
        }

        @Override
        public Match getItem(int pos) {
            return matches.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return matches.get(pos).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.match_list_item, viewGroup, false);

            ImageView icon = view.findViewById(R.id.drideIcon);

            TextView startAddressView = view.findViewById(R.id.startAddressText);
            TextView startTimeView = view.findViewById(R.id.startTimeText);
            TextView endAddressView = view.findViewById(R.id.endAddressText);
            TextView messageStatView = view.findViewById(R.id.messageStatView);
            TextView relevanceView = view.findViewById(R.id.relevanceView);
            TextView priceView = view.findViewById(R.id.priceView);

            ImageView portraitView = view.findViewById(R.id.portraitImg);

            Match match = matches.get(i);

            TripWrapper wrapper;
            // With donation enabled the row shows the match's drive, otherwise its ride; a null
            // wrapper leaves every view as inflated.
            if (BaseSignInActivity.isDonationEnabled()) {
                wrapper = TripWrapper.fromTrip(matches.get(i).getDrive());
            } else {
                wrapper = TripWrapper.fromRequest(matches.get(i).getRide());
            }

            if (wrapper != null) {
                icon.setImageResource(wrapper.isRequest() ? R.drawable.ic_ride : R.drawable.ic_drive);
                startAddressView.setText(wrapper.getRoute().getStartAddress());
                // Start times are held in seconds and multiplied by 1000 to get the milliseconds
                // the formatter takes.
                startTimeView.setText(FormatUtils.formatTimeRange(
                        wrapper.getStartTimeMin() * 1000L, wrapper.getStartTimeMax() * 1000L,
                        wrapper.getRoute().getStartLocationTimeZone(), wrapper.getStartTimeLexically(),
                        wrapper.getRepeatDayScheme(), wrapper.getRepeatUntilTime(), getActivity()
                        ));
                endAddressView.setText(wrapper.getRoute().getEndAddress());
                // The message icon is set only when the recipient has any messages, and it is the
                // new-message icon when at least one is unread.
                if (match.getTotalMessagesForRecipient() > 0) {
                    messageStatView.setBackgroundResource(
                        match.getUnreadMessagesByRecipient() > 0 ? R.drawable.ic_new_message : R.drawable.ic_message
                    );
                }
                if (match.getRelevance() != null) {
                    // A relevance of 85 is shown as "85%".
                    relevanceView.setText(String.valueOf(match.getRelevance() + "%"));
                }
                // A missing, zero or negative price leaves the price view untouched.
                if (wrapper.getPrice() != null && wrapper.getPrice() > 0.0) {
                    priceView.setText(FormatUtils.formatRoundedWithUnit(
                            wrapper.getPrice(), wrapper.getCurrency()
                    ));
                }

                // The cast requires getActivity() to return a BaseSignInActivity. The portrait arrives
                // later, through MatchImageCallback and then ImageLoadListener.
                BaseSignInActivity activity = (BaseSignInActivity) getActivity();
                activity.loadUser(
                    new MatchImageCallback(this, activity, portraitView),
                    wrapper.getAuthorUserId(), wrapper.getAuthorAccountProvider(), wrapper.getAuthorAccountName()
                );
            }

            return view;
        }

        /**
         * Linear scan that returns the first match with this id, or null when none has it.
         */
        public Match findById(long id) {
            for (Match m : matches) {
                if (m.getId() == id) {
                    return m;
                }
            }
            return null;
        }

        public List<Match> getMatches() {
            return matches;
        }

        public void setMatches(Collection<? extends Match> matchObjs) {
            matches.clear();
            matches.addAll(matchObjs);
            Collections.sort(matches, matchOrder);
        }

        /**
         * Null relevance sorts first, and non-null values sort in descending order because match2
         * is compared to match. For example, relevances 40, null, 90 end up as null, 90, 40.
         */
        private Comparator<Match> matchOrder = new Comparator<Match>() {
            @Override
            public int compare(Match match, Match match2) {
                if (match.getRelevance() == null && match2.getRelevance() == null) {
                    return 0;
                } else if (match.getRelevance() == null) {
                    return -1;
                } else if (match2.getRelevance() == null) {
                    return 1;
                } else {
                    return match2.getRelevance().compareTo(match.getRelevance());
                }
            }
        };
    }

    /**
     * A null bundle or a missing key keeps the empty list; a parse failure is logged and the
     * adapter is not touched.
     */
    private void restoreMatches(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String serializedMatches = savedInstanceState.getString("matches");

            if (serializedMatches != null) {
                try {
                    List<Match> matches = new ArrayList<>();
                    store.deserializeList(serializedMatches, matches, Match.class);
                    adapter.setMatches(matches);
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "Failed to restore instance", e);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, clicks no longer reach the old activity.
        listener = NO_OP_LISTENER;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // If serialization throws, nothing is written under the key and the list is not
            // restored later.
            outState.putString("matches", store.serialize(adapter.getMatches()));
        } catch (IOException e) {
            Log.e(TAG, "Failed to save instance", e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // id comes from getItemId, so it is the match's own id, not the row position.
        listener.onMatchSelected(id);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    public MatchAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host cannot receive selections.
        if (!(activity instanceof MatchSelectionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        listener = (MatchSelectionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // store and adapter must exist before restoreMatches, which uses both.
        store = new DrideSerializer();
        adapter = new MatchAdapter();

        // restoration
        restoreMatches(savedInstanceState);

        setListAdapter(adapter);
    }
}
