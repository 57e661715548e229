/*
 * Holds one chat message between client and driver, filled by Gson from the id, sender_type,
 * receiver_type, text and time fields. The app keeps a local delivery status beside them and sets
 * it itself. Two messages are equal when their ids match, whatever their text or status.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatMessage {
    @Expose
    @SerializedName(value = "id")
    private long      id;
    @Expose
    @SerializedName(value = "sender_type")
    private SenderType senderType;
    @Expose
    @SerializedName(value = "receiver_type")
    private SenderType receiverType;
    @Expose
    @SerializedName(value = "text")
    private String    text;
    @Expose
    @SerializedName(value = "time")
    private String    time;
    private Status status;

    @Keep
    public enum Status {
        DELIVERED,
        READ,
        SENDING,
        ERROR
    }

    @Keep
    public enum SenderType {
        /**
         * Gson maps the JSON values client and driver to these constants; any other value becomes
         * null.
         */
        @SerializedName(value = "client")
        CLIENT,
        @SerializedName(value = "driver")
        DRIVER
    }

    public ChatMessage(long id,
                       SenderType senderType,
                       SenderType receiverType,
                       String text,
                       String time,
                       Status status) {
        this.id = id;
        this.senderType = senderType;
        this.receiverType = receiverType;
        this.text = text;
        this.time = time;
        this.status = status;
    }

    /**
     * Builds a draft with id 0 and text only; the types, time and status stay null until the
     * setters fill them.
     */
    public ChatMessage(String text) {
        this.id = 0;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public SenderType getReceiverType() {
        return receiverType;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public Status getStatus() {
        return status;
    }

    public String getText() {
        // Strips leading and trailing whitespace; a null text, which deserialisation can leave,
        // makes trim throw NullPointerException.
        return text.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatMessage that = (ChatMessage) o;
        // Only id decides equality, so two text-only drafts, both with id 0, count as equal.
        return getId() == that.getId();
    }

    public String getTime2() {
        return time;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setReceiverType(SenderType receiverType) {
        this.receiverType = receiverType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Prints the raw text, untrimmed, unlike getText.
        return "ChatMessage{" +
                "id=" + id +
                ", senderType=" + senderType +
                ", receiverType=" + receiverType +
                ", text='" + text + '\'' +
                ", time='" + time + '\'' +
                ", status=" + status +
                '}';
    }
}
