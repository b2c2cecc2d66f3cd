package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists messages with a subject, a send date, HTML-rendered content and a status indicator. The
 * indicator is activated for any message that has no entry in a private SharedPreferences file
 * named by the messages_read_cache string resource. The constructor copies the messages into the
 * adapter's own list and opens that preferences file once. getView then looks up each message's
 * messageId in the file on every bind. Theme colour selectors are attached when a row view is
 * first inflated and are kept across recycling through the holder in the tag.
 */
public class MessagesAdapter extends BaseIceAdapter {

    public static final String TAG = MessagesAdapter.class.getSimpleName();
    private Context context;
    /**
     * Read here only; any string stored under a message's messageId marks it as opened, and the
     * stored value itself is never examined.
     */
    private SharedPreferences messageReadCache;
    private List<Message> messages = new ArrayList<Message>();

    public MessagesAdapter(Context context, List<Message> messages) {
        this.context = context;
        // MODE_PRIVATE limits the preferences file to this app; the file name comes from a
        // resource string, so any writer must resolve the same resource to share the cache.
        this.messageReadCache = context.getSharedPreferences(context.getString(R.string.messages_read_cache), Context.MODE_PRIVATE);
        this.messages.addAll(messages);
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Message getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class MessageItemHolder {
        TextViewPlus tvpSubject;
        TextViewPlus tvpSendDate;
        TextViewPlus tvpContent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageItemHolder itemHolder;
        if (convertView == null) {
            itemHolder = new MessageItemHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.message_item_layout, null);

            itemHolder.tvpSubject = (TextViewPlus) convertView.findViewById(R.id.MessageItemLayout_Title);
            itemHolder.tvpSendDate = (TextViewPlus) convertView.findViewById(R.id.MessageItemLayout_Date);
            itemHolder.tvpContent = (TextViewPlus) convertView.findViewById(R.id.MessageItemLayout_Content);

            itemHolder.tvpSubject.setTextColor(mTheme.listItemActiveTextSelector(context));
            // The send date uses the inverted selector, while the subject and content use the
            // normal one.
            itemHolder.tvpSendDate.setTextColor(mTheme.listItemActiveTextSelectorInverted(context));
            itemHolder.tvpContent.setTextColor(mTheme.listItemActiveTextSelector(context));
            ((ImageView)convertView.findViewById(R.id.MessageItemLayout_StatusIndicator)).setImageDrawable(mTheme.listItemStatusSelector(context));
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (MessageItemHolder) convertView.getTag();
        }

        itemHolder.tvpSubject.setText(this.messages.get(position).messageSubject);
        itemHolder.tvpSendDate.setText(this.messages.get(position).sendDateTime);
        // Plain newlines are swapped for <br> before rendering because HTML treats a bare newline
        // as a space; "Hi\nThanks" therefore shows on two lines.
        itemHolder.tvpContent.setText(IceHtmlRenderer.fromHtml(this.messages.get(position).messageContent.replace("\n", "<br>")));

        // determine whether we have already opened the message previously or not
        if(this.messageReadCache.getString(messages.get(position).messageId, null) == null){
            // No stored entry means the message was never opened, so the indicator is activated.
            convertView.findViewById(R.id.MessageItemLayout_StatusIndicator).setActivated(true);
        }else{
            // Both branches set the state explicitly because a recycled row may still show the
            // indicator state of a different message.
            convertView.findViewById(R.id.MessageItemLayout_StatusIndicator).setActivated(false);
        }

        return convertView;
    }
}
