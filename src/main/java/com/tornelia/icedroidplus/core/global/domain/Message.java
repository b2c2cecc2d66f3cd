/*
 * Holds a message's sender, recipient, subject, send times, content and status as strings.
 * parseJsonList builds a list from a JSON array of message objects. The Parcelable methods let a
 * Message pass through Intents or Bundles, and writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.tornelia.icedroidplus.core.global.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {

    public String messageId;
    public String messageFrom;
    public String messageTo;
    public String messageSubject;
    public String sendDateTime;
    public String sendTime;
    public String messageContent;
    public String messageStatus;

    public static List<Message> parseJsonList(String jsonString) {
        List<Message> messages = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Message message = new Message();
                // getString throws on any missing key, which ends the loop; messages parsed before
                // that point are kept.
                message.messageId = jsonObject.getString("MessageId");
                message.messageFrom = jsonObject.getString("MessageFrom");
                message.messageTo = jsonObject.getString("MessageTo");
                message.messageSubject = jsonObject.getString("MessageSubject");
                message.sendDateTime = jsonObject.getString("SendDateTime");
                message.sendTime = jsonObject.getString("SendTime");
                message.messageContent = jsonObject.getString("MessageContent");
                message.messageStatus = jsonObject.getString("MessageStatus");

                messages.add(message);
            }
        } catch (JSONException e) {
            // Logs and swallows the error, so the caller gets a possibly partial but never null
            // list. For example, an array of three where the second lacks MessageStatus yields one
            // message.
            IceLogger.e("Messages Parsing", e.getMessage());
        }

        return messages;
    }

    public Message() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in declaration order, and the Parcel constructor reads them back in
        // exactly this order.
        dest.writeString(messageId);
        dest.writeString(messageFrom);
        dest.writeString(messageTo);
        dest.writeString(messageSubject);
        dest.writeString(sendDateTime);
        dest.writeString(sendTime);
        dest.writeString(messageContent);
        dest.writeString(messageStatus);
    }

    public Message(Parcel in) {
        messageId = in.readString();
        messageFrom = in.readString();
        messageTo = in.readString();
        messageSubject = in.readString();
        sendDateTime = in.readString();
        sendTime = in.readString();
        messageContent = in.readString();
        messageStatus = in.readString();
    }

    /**
     * Raw Creator type; createFromParcel calls the Parcel constructor, and newArray returns an
     * array of nulls of the requested size.
     */
    public static final Parcelable.Creator CREATOR =
    new Parcelable.Creator() {
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

}
