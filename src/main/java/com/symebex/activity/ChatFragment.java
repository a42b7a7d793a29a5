/*
 * Shows a match's chat as formatted lines and keeps a queue of received messages that still have
 * to be marked read on the server. Local broadcasts with action com.symebex.RECEIVE_MESSAGE carry
 * each message's fields as extras; the receiver builds a Message2, hands most types to the hosting
 * DetailActivity and appends a line to the activity's messageContainer. Messages that are not
 * flagged msgReceiveNow wait in the queue until the fragment is visible, through
 * setUserVisibleHint or setMessages, and are then sent as READ on a background task and removed.
 * onCreateView must run first, since it creates the queue and serializer that the receiver,
 * restoreState and onSaveInstanceState use.
 */
package com.symebex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.symebex.FormatUtils;
import com.symebex.DrideSerializer;
import com.symebex.R;
import com.symebex.model.MessageState;
import com.symebex.model.MessageType;
import com.symebex.message.model.Message2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment {

  private static final String TAG = ChatFragment.class.getName();

  /**
   * Turns the pending queue into a string for the saved-state bundle and back.
   */
  private DrideSerializer serializer;
  /**
   * Messages not yet sent to the server as READ. setMessages replaces the whole list object.
   */
  private List<Message2> messages;
  /**
   * Last value from setUserVisibleHint or the restored bundle. setMessages uses it to decide
   * whether to flush at once.
   */
  private boolean visibleToUser = false;

  private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Ids and times arrive as strings. Long.valueOf throws NumberFormatException if an extra is
      // missing or not numeric.
      Long msgId = Long.valueOf(intent.getExtras().getString("com.symebex.msgId"));
      String msgText = intent.getExtras().getString("com.symebex.msgText");
      String msgSender = intent.getExtras().getString("com.symebex.msgSenderName");
      Long msgCreatedAt = Long.valueOf(intent.getExtras().getString("com.symebex.msgCreationTime"));
      String msgType = intent.getExtras().getString("com.symebex.msgType");
      Long matchId = Long.valueOf(intent.getExtras().getString("com.symebex.matchId"));
      String recipientAccountProvider = intent.getExtras().getString("com.symebex.msgRecipientAccountProvider");
      String recipientAccountName = intent.getExtras().getString("com.symebex.msgRecipientAccountName");
      String senderUserMode = intent.getExtras().getString("com.symebex.msgSenderUserMode");

      // When true the message is marked read on the server by id at once; when false it is queued
      // for the next flush.
      boolean deserialized = intent.getExtras().getBoolean("com.symebex.msgReceiveNow", false);
      Message2 m = new Message2();
      m.setCreationTime(msgCreatedAt);
      m.setId(msgId);
      m.setMatchId(matchId);
      m.setType(msgType);
      m.setText(msgText);
      m.setSenderUserMode(senderUserMode);
      m.setSenderName(msgSender);
      m.setRecipientAccountProvider(recipientAccountProvider);
      m.setRecipientAccountName(recipientAccountName);
      // NOTIF messages are neither shown nor passed to the activity; only the read handling below
      // applies to them.
      if (!MessageType.NOTIF.name().equals(msgType)) {
        DetailActivity detailActivity = (DetailActivity) getActivity();
        // The activity's return value turns the timestamp red (the isConcerned argument of
        // addMessageView).
        boolean updateMatch = detailActivity.addMessage(m);
        // A message from a broadcast is always drawn as addressed to this user and unread.
        // MessageType.valueOf throws for a type string that has no matching constant.
        addMessageView(msgText, msgSender, msgCreatedAt, true, true, updateMatch, MessageType.valueOf(msgType));
        scrollToBottom();
        // Every non-CHAT type changes the match, so the match is reloaded by id.
        if (!MessageType.CHAT.name().equals(msgType)) {
          detailActivity.loadMatch(matchId);
        }
      }
      if(deserialized) {
        markMessageRead(msgId);
        m.setState(MessageState.READ.toString());
      }
      else {
        // Queued; markMessagesRead sends and clears it once the fragment is visible.
        messages.add(m);
      }
    }
  };

  /**
   * Sends a snapshot array of the queue to the server and clears the list right after starting the
   * task, without waiting for the result. A message whose update fails is logged and is not queued
   * again.
   */
  private void markMessagesRead() {
    if(messages != null && !messages.isEmpty()) {
      AsyncTask<Message2, Void, Void> markAsyncTask = new AsyncTask<Message2, Void, Void>() {
        @Override
        protected Void doInBackground(Message2... messages) {
          for(Message2 message: messages) {
            try {
              // The state is set locally before the update so that the object sent carries READ.
              message.setState(MessageState.READ.name());
              BaseSignInActivity.rideApi.updateMessage(message).execute();
            }
            catch(IOException ex) {
              Log.e(TAG, "Failed to receive Message "+message.getId(), ex);
            }
          }
          return null;
        }
      };
      markAsyncTask.execute(messages.toArray(new Message2[messages.size()]));
      messages.clear();
    }
  }

  /**
   * Reads back the queue and visibility flag written by onSaveInstanceState. deserializeList fills
   * the existing messages list, so that list has to be created before this runs. A parse failure
   * is only logged.
   */
  private void restoreState(Bundle savedInstanceState)
  {
    if(savedInstanceState != null) {
      String serializedMessages = savedInstanceState.getString("toBeReadMessages");
      visibleToUser = savedInstanceState.getBoolean("isVisibleToUser", false);
      if(serializedMessages != null) {
        try {
          serializer.deserializeList(serializedMessages, messages, Message2.class);
        } catch (IOException|IllegalArgumentException ex) {
          Log.e(TAG, "Failed to restore instance", ex);
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager
        .getInstance(getActivity().getApplicationContext())
        .unregisterReceiver(messageReceiver);
  }

  /**
   * The pager reports the current tab here. The call can come before onCreateView, while messages
   * is still null, which markMessagesRead checks for.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    visibleToUser = isVisibleToUser;
    if(isVisibleToUser) {
      markMessagesRead();
    }
    // keep messages in collection otherwise, we'll mark them as read later on
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Both puts share one try, so a serialization failure also drops the visibility flag.
    try {
      outState.putString("toBeReadMessages", serializer.serialize(messages));
      outState.putBoolean("isVisibleToUser", visibleToUser);
    } catch (IOException ex) {
      Log.e(TAG, "Failed to save instance", ex);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Builds one HTML line: an optional red new or unread label, the escaped sender in bold, type
   * text in italic blue (or ": " plus the chat text for CHAT), then a small timestamp. The label
   * is newMsg when isForMe is true and unreadMsg otherwise.
   */
  public void addMessageView(String msgText, String messageSender, long creationTimestamp, boolean isForMe, boolean isMessageUnread, boolean isConcerned, MessageType type) {
    String text = "";

    String textToFormat;

    String timestamp = FormatUtils.formatRelativeTime(creationTimestamp, getActivity());

    text += isMessageUnread
        ? "<font color=\"red\"><i><small>" + (isForMe ? getString(R.string.newMsg) : getString(R.string.unreadMsg)) + "</small></i></font>&nbsp;&nbsp;"
        : "";
    // String.valueOf turns a null sender into the text "null" instead of failing.
    text += "<b>" + TextUtils.htmlEncode(String.valueOf(messageSender)) + "</b>";

    String typeText;
    switch(type) {
      case NOTIF:
        // The label for NOTIF depends on whether donations are enabled.
        typeText = getString(BaseSignInActivity.isDonationEnabled() ? R.string.offeredLift : R.string.requestedLift)
            + "<br>" + FormatUtils.emphasizeLabel(FormatUtils.replaceTimezoneTokens(msgText, getActivity()));
        break;
      case PROP:
        typeText = getString(R.string.madeLiftProposal) + "<br>"
            + FormatUtils.emphasizeLabel(FormatUtils.replaceTimezoneTokens(msgText, getActivity()));
        break;
      case ACPT:
        if (msgText != null) {
          // ACPT text has the pt4a token removed before the timezone tokens are replaced.
          msgText = FormatUtils.removeToken("pt4a", msgText);
        }
        typeText = getString(R.string.acceptedLiftProposal) + "<br>"
            + FormatUtils.emphasizeLabel(FormatUtils.replaceTimezoneTokens(msgText, getActivity()))
            + "<br>" + getString(R.string.cuThere);
        break;
      case DECL:
        typeText = getString(R.string.declinedLift);
        break;
      case CNCL:
        typeText = getString(R.string.cancelledLift);
        break;
      case RATE:
        typeText = FormatUtils.emphasizeStars(msgText);
        break;
      default:
        typeText = "";
        break;
    }

    if (!MessageType.CHAT.equals(type)) {
      // getColor returns ARGB. Masking with 0xffffff drops alpha so %06x gives six digits, e.g.
      // 0xff123456 becomes "#123456".
      String color = String.format("#%06x", ContextCompat.getColor(getActivity(), R.color.holo_blue_light) & 0xffffff);
      text += "<i><font color=\"" + color + "\">" + typeText + "</font></i>";
    } else {
      // Chat text is HTML-escaped first, and newlines become <br> afterwards so the line breaks
      // stay markup.
      text += ": " + (msgText != null ? TextUtils.htmlEncode(msgText).replace("\n", "<br>") : "");
    }

    textToFormat = text + "<br><small>" + (isConcerned ? "<font color=\"red\">" + timestamp + "</font>" : timestamp) + "</small>";
    Spannable wordToSpan = (Spannable) Html.fromHtml(textToFormat);
    // The timestamp is the last rendered text, so the final timestamp.length() characters are
    // aligned to the opposite side. For example, "5 min ago" covers the last 9 characters.
    wordToSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), wordToSpan.length() - timestamp.length(), wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView textView = new TextView(getActivity());
    textView.setText(wordToSpan);
    if (isForMe) {
      textView.setBackgroundColor(getResources().getColor(R.color.msg_for_me_background));
    }
    // The container comes from the activity's view tree, not from this fragment's view.
    LinearLayout messageContainer = getActivity().findViewById(R.id.messageContainer);
    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    textView.setPadding(5, 0, 5, 0);
    messageContainer.addView(textView);
  }

  public List<Message2> getMessages() {
    return messages;
  }

  /**
   * Two blocking calls on a background thread: fetch the message by id, then write it back with
   * state READ. An IOException is only logged.
   */
  public void markMessageRead(Long msgId)
  {
    AsyncTask<Long, Void, Void> autoapproveAsyncTask = new AsyncTask<Long, Void, Void>() {
      @Override
      protected Void doInBackground(Long... params) {
        try {
          long value = params[0];
          Message2 message = BaseSignInActivity.rideApi.getMessage(value).execute();
          message.setState(MessageState.READ.name());
          BaseSignInActivity.rideApi.updateMessage(message).execute();
        } catch (IOException ex) {
          Log.e(TAG, "Failed to receive Message " + params[0], ex);
        }
        return null;
      }
    };
    autoapproveAsyncTask.execute(msgId);
  }

  public void scrollToBottom() {
    final ScrollView scroll = (ScrollView) getActivity().findViewById(R.id.scrollView);
    if(scroll != null) {
      // Posting waits until the view just added has been laid out, so fullScroll reaches the new
      // bottom. Without a scroll view nothing happens.
      scroll.post(new Runnable() {
        public void run() {
          scroll.fullScroll(View.FOCUS_DOWN);
        }
      });
    }
  }

  /**
   * When visible, the given list is flushed at once and then cleared. The caller's list is emptied
   * too, because it is the same object.
   */
  public void setMessages(List<Message2> messages) {
    this.messages = messages;
    if(visibleToUser) {
      markMessagesRead();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // A new serializer and empty queue are made on every view creation, before restoreState, which
    // fills that queue.
    serializer = new DrideSerializer();
    messages = new ArrayList<>();
    restoreState(savedInstanceState);
    // Unregistered in onDestroy. A view created again registers it again, so an earlier
    // registration is dropped first.
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(messageReceiver);
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
        .registerReceiver(
            messageReceiver,
            new IntentFilter("com.symebex.RECEIVE_MESSAGE"));
    return inflater.inflate(R.layout.fragment_detail_chat, container, false);
  }
}
