/*
 * Renders a conversation list in which each ConversationRef becomes either a section header or a
 * conversation row, chosen by its isHeader flag. submit replaces the rows, getItemViewType and
 * onCreateViewHolder pick the layout, and onBindViewHolder fills a row with title, subtitle, kind
 * label, unread badge, voice-call button and a circular avatar loaded with Glide. The avatar URL
 * passes through several fallbacks, from the row's own URLs to per-kind defaults, and is then made
 * absolute against AppConfig hosts. Taps go to the Listener given at construction.
 */
package org.jalnorix.messenger;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    /**
     * Callback for row taps; each method receives the ConversationRef bound to the tapped row, not
     * a position.
     */
    public interface Listener {
        void onConversationClick(ConversationRef item);

        void onVoiceCallClick(ConversationRef item);
    }

    /**
     * The adapter's own row list, headers included; submit copies the caller's elements into it,
     * so later changes to the caller's list don't change what is shown, though the ConversationRef
     * objects themselves are shared.
     */
    private final List<ConversationRef> items = new ArrayList<>();
    private final Listener listener;

    public ConversationAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces every row at once and redraws the whole list; an empty list leaves no rows. Like
     * any RecyclerView notify call, this must run on the main thread.
     */
    public void submit(List<ConversationRef> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows use item_conversation_header and all others item_conversation;
        // onBindViewHolder then tells them apart by holder class.
        return items.get(position).isHeader ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_conversation_header, parent, false));
        }
        return new Holder(inflater.inflate(R.layout.item_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConversationRef item = items.get(position);
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).header.setText(item.label);
            CustomTheme.applyConversationHeader(holder.itemView);
            return;
        }

        Holder h = (Holder) holder;
        // An assistant row whose label is empty or contains either listed marker word is renamed
        // to the assistant string. The new label is written back into the shared item, so later
        // binds and the listener callbacks see it too.
        if (item.isAssistant() && (TextUtils.isEmpty(item.label) || item.label.toLowerCase().contains("deleted") || item.label.toLowerCase().contains("изтрит"))) {
            item.label = h.itemView.getContext().getString(R.string.assistant);
        }

        h.title.setText(item.label);
        // Body text wins over subtitle, and a null subtitle shows as empty text.
        String subtitle = !TextUtils.isEmpty(item.body) ? item.body : (item.subtitle == null ? "" : item.subtitle);
        h.subtitle.setText(subtitle);
        h.kind.setText(kindLabel(h.kind, item.kind));
        h.avatarText.setText(initials(item.label));

        // Family rooms prefer the family photo; other chats use the sender's avatar.
        h.avatarText.setVisibility(View.GONE);
        h.avatarImage.setVisibility(View.VISIBLE);
        // Per-kind fallback: the assistant image, the family default for "fam" and "ff", otherwise
        // the user default.
        String fallbackAvatar = defaultAvatarForRef(item);
        String chosenAvatar = item.prefersFamilyAvatar() && !TextUtils.isEmpty(item.familyAvatarUrl)
                ? item.familyAvatarUrl
                : item.senderAvatarUrl;
        // Assistant rows without an avatar of their own use the assistant image.
        if (item.isAssistant() && isUserDefaultAvatar(chosenAvatar)) {
            chosenAvatar = AppConfig.ASSISTANT_AVATAR_URL;
        }
        // Example: a "fam" row with an empty familyAvatarUrl and a senderAvatarUrl equal to
        // DEFAULT_AVATAR_URL first picks the sender URL, which counts as a default, so it is
        // swapped here for FAMILY_DEFAULT_AVATAR_URL.
        if (item.prefersFamilyAvatar() && isUserDefaultAvatar(chosenAvatar)) {
            chosenAvatar = fallbackAvatar;
        }
        // Fills an empty URL with the fallback and turns relative paths into absolute ones.
        chosenAvatar = avatarOrFallback(chosenAvatar, fallbackAvatar);

        // If the chosen URL fails, Glide loads the fallback avatar instead. The signature from
        // AvatarCache.dailySignature becomes part of Glide's cache key, so the same URL under a
        // different signature is fetched again rather than served from cache.
        Glide.with(h.avatarImage.getContext())
                .load(chosenAvatar)
                .dontAnimate()
                .placeholder(android.R.color.transparent)
                .signature(AvatarCache.dailySignature(chosenAvatar))
                .error(Glide.with(h.avatarImage.getContext()).load(fallbackAvatar).signature(AvatarCache.dailySignature(fallbackAvatar)))
                .transform(new CircleCrop())
                .into(h.avatarImage);

        // Rows are recycled, so both branches set visibility; otherwise a badge or call button
        // left from an earlier row could stay on screen.
        if (item.unread > 0) {
            h.unread.setVisibility(View.VISIBLE);
            h.unread.setText(String.valueOf(item.unread));
        } else {
            h.unread.setVisibility(View.GONE);
        }

        if (item.isVoiceCallable()) {
            h.callButton.setVisibility(View.VISIBLE);
            h.callButton.setOnClickListener(v -> listener.onVoiceCallClick(item));
        } else {
            h.callButton.setVisibility(View.GONE);
            // Clearing the listener keeps a recycled, hidden button from calling for the item it
            // was last bound to.
            h.callButton.setOnClickListener(null);
        }

        CustomTheme.applyConversationRow(h.itemView);
        h.itemView.setOnClickListener(v -> listener.onConversationClick(item));
    }

    /**
     * Absolute http or https URLs stay unchanged, paths under fbp go to HOST_ROOT and anything
     * else to API_BASE_URL, with a slash inserted when missing. E.g. "fbp/a.png" becomes HOST_ROOT
     * + "/fbp/a.png" and "img/a.png" becomes API_BASE_URL + "/img/a.png".
     */
    private String avatarOrFallback(String url, String fallback) {
        if (TextUtils.isEmpty(url)) return fallback;
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        if (url.startsWith("/fbp/")) return AppConfig.HOST_ROOT + url;
        if (url.startsWith("fbp/")) return AppConfig.HOST_ROOT + "/" + url;
        if (url.startsWith("/")) return AppConfig.API_BASE_URL + url;
        return AppConfig.API_BASE_URL + "/" + url;
    }

    private String defaultAvatarForRef(ConversationRef item) {
        if (item == null) return AppConfig.DEFAULT_AVATAR_URL;
        if (item.isAssistant()) return AppConfig.ASSISTANT_AVATAR_URL;
        if (item.prefersFamilyAvatar()) return AppConfig.FAMILY_DEFAULT_AVATAR_URL;
        return AppConfig.DEFAULT_AVATAR_URL;
    }

    /**
     * True for null, blank, the configured default URL, or any URL ending in the generic u0 avatar
     * path; surrounding whitespace is trimmed before comparing.
     */
    private boolean isUserDefaultAvatar(String url) {
        String clean = url == null ? "" : url.trim();
        return clean.isEmpty()
                || TextUtils.equals(clean, AppConfig.DEFAULT_AVATAR_URL)
                || clean.endsWith("/assets/avatars/u0.png");
    }

    /**
     * Unknown, empty or null kinds, as well as "dm", fall through to the kind_dm label.
     */
    private String kindLabel(TextView view, String kind) {
        if ("fam".equals(kind)) return view.getContext().getString(R.string.kind_family);
        if ("ch".equals(kind)) return view.getContext().getString(R.string.kind_general);
        if ("assistant".equals(kind)) return view.getContext().getString(R.string.kind_assistant);
        if ("gdm".equals(kind)) return view.getContext().getString(R.string.kind_group);
        if ("ff".equals(kind)) return view.getContext().getString(R.string.kind_ff);
        return view.getContext().getString(R.string.kind_dm);
    }

    /**
     * Up to two uppercase letters from the first two words: "anna maria petrova" gives "AM", "bob"
     * gives "B", and a null or blank label gives "C". Splitting the trimmed label on whitespace
     * runs yields no empty word, so substring(0, 1) always has a character to take.
     */
    private String initials(String label) {
        if (label == null || label.trim().isEmpty()) return "C";
        String[] parts = label.trim().split("\\s+");
        if (parts.length == 1) return parts[0].substring(0, 1).toUpperCase();
        return (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase();
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Holds the header TextView, looked up once when the holder is created.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView header;

        HeaderHolder(View v) {
            super(v);
            header = v.findViewById(R.id.headerText);
        }
    }

    /**
     * Caches the row's child views so binding does no findViewById lookups.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatarImage;
        final TextView avatarText;
        final TextView title;
        final TextView subtitle;
        final TextView unread;
        final TextView kind;
        final ImageButton callButton;

        Holder(View v) {
            super(v);
            avatarImage = v.findViewById(R.id.avatarImage);
            avatarText = v.findViewById(R.id.avatarText);
            title = v.findViewById(R.id.titleText);
            subtitle = v.findViewById(R.id.subtitleText);
            unread = v.findViewById(R.id.unreadText);
            kind = v.findViewById(R.id.kindText);
            callButton = v.findViewById(R.id.voiceCallButton);
        }
    }
}
