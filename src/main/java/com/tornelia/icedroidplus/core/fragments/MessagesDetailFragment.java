/*
 * Shows one message in full: its subject, send date and HTML content with clickable links. The
 * message arrives as a Parcelable under "selectedMessage" in the arguments built by
 * MessagesFragment.setMessageDetail. The back button removes this fragment from its manager by its
 * tag.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod;

public class MessagesDetailFragment extends BaseIceFragment {

    public static final String TAG = "MessagesDetailFragment";

    private Message selectedMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Left null when there are no arguments. setDetails then fails, so callers must always
            // pass a message.
            this.selectedMessage = getArguments().getParcelable("selectedMessage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, R.layout.messages_detail_fragment_layout);
        return this.view;
    }

    @Override
    public void loadFragment() {
        ImageButton back = (ImageButton) view.findViewById(R.id.MessagesDetailFragmentLayout_Back);
        back.setImageDrawable(this.mTheme.browserBackSelector(this.context));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                // Finds itself by the same TAG that MessagesFragment.setMessageDetail uses in its
                // replace call. The transaction then takes only this detail pane out.
                transaction.remove(manager.findFragmentByTag(MessagesDetailFragment.TAG));
                transaction.commit();
            }
        });
        setDetails();
    }

    @Override
    protected void setIceDescriptions() { }

    private void setDetails() {
        ((TextViewPlus) view.findViewById(R.id.MessagesDetailFragmentLayout_Title)).setText(this.selectedMessage.messageSubject);
        ((TextViewPlus) view.findViewById(R.id.MessagesDetailFragmentLayout_Date)).setText(this.selectedMessage.sendDateTime);
        ((TextViewPlus) view.findViewById(R.id.MessagesDetailFragmentLayout_Content)).setText(IceHtmlRenderer.fromHtml(this.selectedMessage.messageContent.replace("\n", "<br>")));
        ((TextViewPlus) view.findViewById(R.id.MessagesDetailFragmentLayout_Content)).setMovementMethod(CustomLinkMovementMethod.getInstance(getActivity()));
    }
}
