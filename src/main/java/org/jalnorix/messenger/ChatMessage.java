/*
 * Serializable model of one chat message whose public fields default to empty strings, empty
 * collections and the user type, with helpers for the deleted flag and for telling whether a
 * message shows only media.
 */
package org.jalnorix.messenger;

import java.io.Serializable;

public class ChatMessage implements Serializable {
    public int id;
    public String kind = "";
    public boolean mine;
    public String body = "";
    public String bodyText = "";
    public String createdAt = "";
    public boolean pending;
    public String fromLabel = "";
    public String fromFamilyName = "";
    public String editedAt = "";
    public int fromUserId;
    public int isDeleted;
    public String msgType = "user";
    public String myReaction = "";
    public java.util.Map<String, Integer> reactionCounts = new java.util.LinkedHashMap<>();
    public String senderAvatarUrl = "";
    public String imageUrl = "";
    public String videoUrl = "";
    public String posterUrl = "";
    public java.util.List<MediaItem> mediaGroup = new java.util.ArrayList<>();
    public String html = "";
    public String renderKind = "";
    public boolean isSystem;
    public String assistantLabel = "";
    public String msgTypeRaw = "user";
    public java.util.List<String> quickReplies = new java.util.ArrayList<>();

    /**
     * The flag is stored as an int, and any non-zero value counts as deleted.
     */
    public boolean isDeleted() {
        return isDeleted != 0;
    }

    /**
     * True only for a live, non-system, non-assistant message that has an image or video URL and
     * blank text. "assistant" is matched case-insensitively on both kind and raw type, and null
     * text counts as blank.
     */
    public boolean isMediaOnly() {
        if (isDeleted() || isSystem || "assistant".equalsIgnoreCase(kind) || "assistant".equalsIgnoreCase(msgTypeRaw)) return false;
        boolean hasMedia = (imageUrl != null && !imageUrl.trim().isEmpty()) || (videoUrl != null && !videoUrl.trim().isEmpty());
        if (!hasMedia) return false;
        return bodyText == null || bodyText.trim().isEmpty();
    }

    public static class MediaItem implements Serializable {
        public String url = "";
        public String posterUrl = "";
        public boolean video;
        public int sourceMessageId;
    }
}
