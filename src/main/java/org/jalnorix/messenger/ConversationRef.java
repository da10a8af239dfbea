/*
 * Serializable data object for one entry of the conversation list, either a conversation or a
 * section header built by header(). The kind string drives every predicate: "ch" counts as a
 * channel but not as voice-callable, and "assistant" is neither.
 */
package org.jalnorix.messenger;

import java.io.Serializable;

public class ConversationRef implements Serializable {
    public String kind = "";
    public int id = 0;
    public String label = "";
    public String subtitle = "";
    public String body = "";
    public int unread = 0;
    public String senderAvatarUrl = "";
    public String familyAvatarUrl = "";
    public String sortTs = "";
    public boolean isHeader = false;
    public String sectionKey = "";

    public static ConversationRef header(String key, String label) {
        ConversationRef ref = new ConversationRef();
        ref.isHeader = true;
        ref.sectionKey = key;
        ref.label = label;
        return ref;
    }

    /**
     * Identity string built from kind and id, e.g. "dm:42" for kind "dm" and id 42.
     */
    public String key() {
        return kind + ":" + id;
    }

    public boolean isAssistant() {
        return "assistant".equals(kind);
    }

    public boolean prefersFamilyAvatar() {
        return "ff".equals(kind) || "fam".equals(kind);
    }

    public boolean isChannel() {
        return "fam".equals(kind) || "ch".equals(kind) || "ff".equals(kind) || "gdm".equals(kind);
    }

    public boolean isDirect() {
        return "dm".equals(kind);
    }

    public boolean isVoiceCallable() {
        return "dm".equals(kind) || "fam".equals(kind) || "ff".equals(kind) || "gdm".equals(kind);
    }
}
