/*
 * Lists the guest's messages, fetched from the guest web service on a background thread. They are
 * shown newest first, and an unread badge count is kept in step with the list. A SharedPreferences
 * cache of read message ids decides what counts as unread. The loaded list is also copied into the
 * shared Session. Tapping a row opens MessagesDetailFragment inside this fragment's detail
 * container, marks the message read and lowers the badge by one. Tablet and phone layouts differ:
 * only the tablet keeps a second badge, and only the phone has a back button and the profile
 * progress bar.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MessagesAdapter;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormatter;

public class MessagesFragment extends BaseIceFragment {

    public static final String TAG = "MessagesFragment";

    /**
     * Written on the background thread in doInBackground and read on the UI thread afterwards. It
     * is also indexed by row position in the click handler, so it must match the adapter's order.
     */
    private List<Message> messages;

    private ListView messagesListView;

    private TextViewPlus title, noData, messagesIndicator, mainMessagesIndicator;

    private ImageButton refresh;

    private ProgressBar progress, profileProgress;

    private DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.messages_fragment_layout);
        return this.view;
    }

    @Override
    public void loadFragment() {
        this.title = (TextViewPlus) this.view.findViewById(R.id.MessagesFragmentLayout_Title);
        this.noData = (TextViewPlus) this.view.findViewById(R.id.MessagesFragmentLayout_NoData);
        this.messagesListView = (ListView) this.view.findViewById(R.id.MessagesFragmentLayout_MessagesList);
        this.messagesListView.setSelector(this.mTheme.profileListItemSelector(this.context));
        this.messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Message selectedMessage = messages.get(pos);
                setMessageDetail(selectedMessage);
                // The read state is marked on the in-memory message and on the row's indicator at
                // once, before the cache check. A repeat tap still updates the view.
                messages.get(pos).messageStatus = "Read";
                view.findViewById(R.id.MessageItemLayout_StatusIndicator).setActivated(false);
                String cachedMessage = messagesReadCache.getString(messages.get(pos).messageId, null);
                IceLogger.d(TAG, "Caching message as read: " + messages.get(pos).messageId);

                // The badge is lowered only the first time a message is read. Later taps find the
                // cached id and leave the count alone.
                if (cachedMessage == null) {
                    SharedPreferences.Editor editor = messagesReadCache.edit();
                    editor.putString(messages.get(pos).messageId, "Read");
                    editor.apply();
                    // The current badge text is parsed as the unread count. For example, "3"
                    // becomes 2 on screen. A count of 1 hides the badge instead of showing 0.
                    int unreadMessages = Integer.parseInt(messagesIndicator.getText().toString());

                    if (unreadMessages == 1) {
                        messagesIndicator.setVisibility(View.GONE);

                        if (Utility.isTabletDevice(getActivity())) {
                            mainMessagesIndicator.setVisibility(View.GONE);
                        }
                    } else {
                        messagesIndicator.setText(
                                IceNumberManager.formatNumber(Integer.toString(unreadMessages - 1)));

                        if (Utility.isTabletDevice(getActivity())) {
                            mainMessagesIndicator.setText(
                                    IceNumberManager.formatNumber(Integer.toString(unreadMessages - 1)));
                        }
                    }
                }

                // Runs on every tap, whether or not the message was already read.
                Session.update(context, false, TAG);
            }
        });
        this.messagesIndicator = (TextViewPlus) getActivity().findViewById(R.id.messagescount);
        this.messagesIndicator.setBackgroundDrawable(this.mTheme.messageIndicatorSelector(this.context));
        this.messagesIndicator.setTextColor(this.mTheme.messageIndicatorTextSelector(this.context));

        // On a tablet the main badge is found by the same id as messagesIndicator. The phone
        // branch instead uses the profile screen's progress bar and adds a back button that
        // removes this fragment by TAG.
        if (Utility.isTabletDevice(getActivity())) {
            this.progress = (ProgressBar) this.view.findViewById(R.id.MessagesFragmentLayout_Progress);
            this.mainMessagesIndicator = (TextViewPlus) getActivity().findViewById(R.id.messagescount);
            this.mainMessagesIndicator.setBackgroundDrawable(this.mTheme.messageIndicatorSelector(this.context));
        } else {
            this.profileProgress = (ProgressBar) getActivity().findViewById(R.id.ProfileFragmentLayout_Progress);
            this.progress = (ProgressBar) this.view.findViewById(R.id.MessagesFragmentLayout_Progress);
            ImageButton back = (ImageButton) view.findViewById(R.id.MessagesFragmentLayout_Back);
            back.setImageDrawable(this.mTheme.browserBackSelector(this.context));
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(manager.findFragmentByTag(MessagesFragment.TAG));
                    transaction.commit();
                }
            });
        }

        this.refresh = (ImageButton) view.findViewById(R.id.MessagesFragmentLayout_Refresh);
        this.refresh.setImageDrawable(this.mTheme.browserRefreshSelector(this.context));
        this.refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling and dimming the button prevents overlapping loads. onPostExecute
                // restores it only while the fragment is attached.
                refresh.setEnabled(false);
                refresh.setAlpha(0.5f);
                loadMessages();
            }
        });

        loadMessages();
    }

    @Override
    protected void setIceDescriptions() {
        this.title.setText(IceDescriptions.get("profile", "messagesLabel"));
        this.noData.setText(IceDescriptions.get("profile", "noMessagesLabel"));
    }

    private void loadMessages() {
        // Runs on the thread pool rather than the default serial AsyncTask executor, so it does
        // not wait behind other tasks.
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected void onPreExecute() {
                messagesListView.setVisibility(View.GONE);
                noData.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                JSONBuilder json = new JSONBuilder();
                json.addField("guestId", user.guestUserId);
                json.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

                ServiceResponse response = Utility.post(
                        GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getUserMessageBank", json.toString());

                Session session = Session.getInstance();

                // A failed first call returns false and leaves messages and the session list
                // untouched.
                if (response.success()) {
                    messages = Message.parseJsonList(response.mResponse);
                    session.mMessages = new ArrayList<>();

                    // When guest messages are enabled, a successful second call replaces the
                    // message-bank list and fills the session. If it fails, the bank list stays
                    // and the session list remains empty.
                    if (GlobalSettings.getInstance().guestMessages) {
                        response = Utility.post(
                                GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getUserMessages", json.toString());

                        if (response.success()) {
                            messages = new ArrayList<>();
                            messages.addAll(Message.parseJsonList(response.mResponse));
                            session.mMessages.clear();
                            session.mMessages.addAll(messages);
                        }
                    }

                    // Success needs at least one message, so an empty list shows the no-data text.
                    return messages != null && messages.size() > 0;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A detached fragment gets no UI updates, because the views and the activity may
                // be gone.
                if (getActivity() != null) {
                    if (success) {
                        // Date and time are joined with no separator, matching the pattern in
                        // which the year runs straight into the hour. Comparing right to left
                        // sorts the newest first.
                        final DateTimeFormatter format = IceCalendarManager.getDateTimeFormat("M/d/yyyyh:mm a");
                        Collections.sort(messages, new Comparator<Message>() {
                            @Override
                            public int compare(Message lhs, Message rhs) {
                                DateTime lDate = format.parseDateTime(lhs.sendDateTime + lhs.sendTime);
                                DateTime rDate = format.parseDateTime(rhs.sendDateTime + rhs.sendTime);
                                return rDate.compareTo(lDate);
                            }
                        });
                        int unreadCount = 0;

                        // Every message whose id has no entry in the read cache counts as unread,
                        // whatever its server-side status.
                        for (Message item : messages) {
                            String cachedMessage = messagesReadCache.getString(item.messageId, null);

                            if (cachedMessage == null) {
                                unreadCount++;
                            }
                        }

                        // The badges are only set and shown here when something is unread.
                        if (unreadCount > 0) {
                            messagesIndicator.setText(IceNumberManager.formatNumber(Integer.toString(unreadCount)));
                            messagesIndicator.setVisibility(View.VISIBLE);

                            if (Utility.isTabletDevice(getActivity())) {
                                mainMessagesIndicator.setText(IceNumberManager.formatNumber(Integer.toString(unreadCount)));
                                mainMessagesIndicator.setVisibility(View.VISIBLE);
                            }
                        }

                        if (!Utility.isTabletDevice(getActivity())) {
                            profileProgress.setVisibility(View.GONE);
                        }

                        progress.setVisibility(View.GONE);
                        messagesListView.setAdapter(new MessagesAdapter(getActivity(), messages));
                        messagesListView.setVisibility(View.VISIBLE);
                    } else {
                        if (!Utility.isTabletDevice(getActivity())) {
                            profileProgress.setVisibility(View.GONE);
                        }

                        progress.setVisibility(View.GONE);
                        noData.setVisibility(View.VISIBLE);
                    }

                    refresh.setEnabled(true);
                    refresh.setAlpha(1f);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces whatever occupies the detail container and tags the new fragment with its TAG, so
     * its own back button can find and remove it.
     */
    private void setMessageDetail(Message selectedMessage) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putParcelable("selectedMessage", selectedMessage);
        MessagesDetailFragment messagesDetailsFragment = new MessagesDetailFragment();
        messagesDetailsFragment.setArguments(bundle);
        transaction.replace(R.id.MessagesFragmentLayout_MessageDetails, messagesDetailsFragment, MessagesDetailFragment.TAG);
        transaction.commit();
    }
}
