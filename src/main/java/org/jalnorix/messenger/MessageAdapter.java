/*
 * Renders a chat conversation in a RecyclerView, turning each message into one bubble row that
 * shows plain or linkified text, an image, a video card, an album grid, a link or location card,
 * quick-reply chips, or an HTML card inside a WebView. submit keeps the raw list for getItems and
 * builds a separate display list in which runs of media-only messages from one sender become a
 * single album item; positions, stable ids and notifications all refer to that display list.
 * Per-message translation state lives in a map keyed by kind and id, tied to a hash of the body
 * and to the target language, and is pruned on every submit. WebView heights are measured by a
 * page script and by delayed polling, then clamped and cached per message, so a rebind starts at
 * the last known height. Long presses and quick-reply taps are reported through Listener.
 */
package org.jalnorix.messenger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.signature.ObjectKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Binds every message into the same item_message layout, so each bind must first reset every
 * optional view before showing the parts this message needs.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {
    /**
     * Callbacks raised from bound views. onLongPress fires from the row, image, video card, album
     * cells, link and location cards and the WebView, with the pressed view as anchor;
     * onQuickReply passes the exact chip text that was tapped.
     */
    public interface Listener {
        void onLongPress(ChatMessage message, View anchor);
        void onQuickReply(ChatMessage message, String reply);
    }

    /**
     * Display list after album grouping; adapter positions, getItemId and every notify call index
     * into this list, not into sourceItems.
     */
    private final List<ChatMessage> items = new ArrayList<>();
    /**
     * Ungrouped copy of the last submitted list, kept only so getItems can return every message,
     * including those folded into an album.
     */
    private final List<ChatMessage> sourceItems = new ArrayList<>();
    private final Listener listener;
    /**
     * Last applied WebView height in pixels, keyed by webCacheKey; written by
     * applyWebViewHeightIfChanged through the WebView tag and read when a holder is rebound.
     */
    private final Map<Long, Integer> webHeightCache = new HashMap<>();
    /**
     * Translation UI state keyed by translationKey, e.g. "dm:42"; entries are dropped when the
     * target language changes, the body hash changes or the message leaves the display list.
     */
    private final Map<String, TranslationUiState> translationStates = new HashMap<>();
    private boolean translatorActive = false;
    /**
     * Trimmed, lowercased target language; bindTranslation shows a state only when its target
     * equals this value exactly.
     */
    private String translatorTarget = "";

    public MessageAdapter(Listener listener) {
        this.listener = listener;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId combines
        // kind and id so the same numeric id under two kinds stays distinct.
        setHasStableIds(true);
    }

    public void submit(List<ChatMessage> data) {
        // A null list is treated as empty: both lists are cleared and the adapter shows nothing.
        sourceItems.clear();
        if (data != null) sourceItems.addAll(data);
        items.clear();
        // The grouping writes mediaGroup onto the message objects themselves, and those are the
        // same instances sourceItems holds, since addAll copies references.
        items.addAll(buildMediaGroupedList(data));
        // Pruning must run after items is rebuilt, because it keeps only states whose key still
        // appears in the new display list.
        pruneStaleTranslations();
        notifyDataSetChanged();
    }

    // Consecutive media-only messages from the same sender collapse into one grid item.
    private List<ChatMessage> buildMediaGroupedList(List<ChatMessage> source) {
        // Walks the list with a manual index. For [A img, B img, C img, D text] from one sender,
        // the inner loop starts at A itself, collects 3 items, sets A.mediaGroup to them, outputs
        // A and jumps i to 3, so B and C never appear in the output and D follows A.
        List<ChatMessage> out = new ArrayList<>();
        if (source == null || source.isEmpty()) return out;
        for (int i = 0; i < source.size(); ) {
            ChatMessage base = source.get(i);
            if (isMediaOnlyForGrid(base)) {
                List<ChatMessage.MediaItem> group = new ArrayList<>();
                int j = i;
                while (j < source.size()) {
                    ChatMessage cand = source.get(j);
                    // The run stops at the first message that is not media-only or comes from
                    // another sender. A base whose sender has no positive id and blank labels
                    // fails even against itself, so j stays at i and the group is empty.
                    if (!sameMediaGridGroup(base, cand)) break;
                    ChatMessage.MediaItem item = mediaItemFrom(cand);
                    if (item != null) group.add(item);
                    j++;
                }
                // Only runs of two or more items become an album; i jumps past every consumed
                // message so none is shown twice.
                if (group.size() > 1) {
                    base.mediaGroup = group;
                    out.add(base);
                    i = j;
                    continue;
                } else {
                    // A lone media message gets an empty group, so an album left on the same
                    // object by an earlier submit is cleared and it renders as a single image or
                    // video.
                    base.mediaGroup = new ArrayList<>();
                    out.add(base);
                }
                i++;
                continue;
            }
            // Messages that are not media-only pass through with their mediaGroup left as it was.
            out.add(base);
            i++;
        }
        return out;
    }

    private boolean isMediaOnlyForGrid(ChatMessage m) {
        if (m == null) return false;
        // Besides isMediaOnly, the message needs a non-empty video or image URL, otherwise it is
        // rendered on its own.
        if (!m.isMediaOnly()) return false;
        return mediaItemFrom(m) != null;
    }

    private boolean sameMediaGridGroup(ChatMessage a, ChatMessage b) {
        if (!isMediaOnlyForGrid(a) || !isMediaOnlyForGrid(b)) return false;
        // Own and others' messages never share an album. When both sides have a positive
        // fromUserId the ids alone decide; otherwise the lowercased, trimmed label and family name
        // are compared.
        if (a.mine != b.mine) return false;
        if (a.fromUserId > 0 && b.fromUserId > 0) return a.fromUserId == b.fromUserId;
        // Example: label " Desk A " with null family name gives "desk a|". Two blank senders both
        // give "|", which is rejected below so unknown senders do not merge.
        String left = ((a.fromLabel == null ? "" : a.fromLabel.trim().toLowerCase(Locale.ROOT)) + "|" + (a.fromFamilyName == null ? "" : a.fromFamilyName.trim().toLowerCase(Locale.ROOT)));
        String right = ((b.fromLabel == null ? "" : b.fromLabel.trim().toLowerCase(Locale.ROOT)) + "|" + (b.fromFamilyName == null ? "" : b.fromFamilyName.trim().toLowerCase(Locale.ROOT)));
        return !left.equals("|") && left.equals(right);
    }

    private ChatMessage.MediaItem mediaItemFrom(ChatMessage m) {
        if (m == null) return null;
        ChatMessage.MediaItem item = new ChatMessage.MediaItem();
        item.sourceMessageId = m.id;
        // A video URL wins over an image URL; the poster is carried only for videos and is used as
        // the grid thumbnail.
        if (!TextUtils.isEmpty(m.videoUrl)) {
            item.video = true;
            item.url = m.videoUrl;
            item.posterUrl = m.posterUrl;
        } else if (!TextUtils.isEmpty(m.imageUrl)) {
            item.video = false;
            item.url = m.imageUrl;
        } else {
            return null;
        }
        if (TextUtils.isEmpty(item.url)) return null;
        return item;
    }

    public List<ChatMessage> getItems() {
        // Returns a new list, so callers can change it without touching the adapter, and it
        // includes messages hidden inside albums.
        return new ArrayList<>(sourceItems);
    }

    public ChatMessage getMessageAt(int position) {
        // Out-of-range positions give null rather than throwing.
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    public ChatMessage findMessage(String kind, int messageId) {
        // Searches the display list only, so a message folded into another message's album is not
        // found; both id and kind must match.
        for (ChatMessage item : items) {
            if (item == null || item.id != messageId) continue;
            if (TextUtils.equals(item.kind, kind)) return item;
        }
        return null;
    }

    public void setTranslatorMode(boolean active, String targetLanguage) {
        // Null becomes "". Turning the mode on with an unchanged target keeps existing states; a
        // new target or switching off clears them all. Example: previous "en", call (true, " EN ")
        // keeps states, (true, "de") clears, (false, "en") clears.
        String normalized = targetLanguage == null ? "" : targetLanguage.trim().toLowerCase(Locale.ROOT);
        boolean sameTarget = TextUtils.equals(translatorTarget, normalized);
        translatorActive = active;
        translatorTarget = normalized;
        if (!sameTarget || !active) translationStates.clear();
        notifyDataSetChanged();
    }

    public void markTranslationLoading(ChatMessage message, String targetLanguage, String sourceHash) {
        if (message == null) return;
        String key = translationKey(message.kind, message.id);
        TranslationUiState state = translationStates.get(key);
        // An existing state is reused only when both target and body hash match, which keeps its
        // originalVisible choice; otherwise a fresh state replaces it. targetLanguage is stored as
        // given, so it must already be normalized to match translatorTarget in bindTranslation.
        if (state == null || !TextUtils.equals(state.target, targetLanguage) || !TextUtils.equals(state.sourceHash, sourceHash)) {
            state = new TranslationUiState();
            state.target = targetLanguage;
            state.sourceHash = sourceHash;
            translationStates.put(key, state);
        }
        // Loading clears any earlier text, so bindTranslation shows the placeholder instead of a
        // stale result.
        state.loading = true;
        state.translatedText = "";
        notifyMessageChanged(message.kind, message.id);
    }

    public void applyTranslation(ChatMessage message, String targetLanguage, String sourceHash, String translatedText) {
        // An empty result is ignored and leaves any loading state in place.
        if (message == null || TextUtils.isEmpty(translatedText)) return;
        // The result is checked against the message's current body; if the body changed while
        // translating, the state is removed instead of showing a translation of old text.
        if (!TextUtils.equals(translationSourceHash(message), sourceHash)) {
            clearTranslation(message.kind, message.id);
            return;
        }
        String key = translationKey(message.kind, message.id);
        TranslationUiState previous = translationStates.get(key);
        TranslationUiState next = new TranslationUiState();
        next.target = targetLanguage;
        next.sourceHash = sourceHash;
        next.translatedText = translatedText.trim();
        next.loading = false;
        // The original stays visible for a new state or a changed target or hash; otherwise the
        // previous flag is copied. A state just created by markTranslationLoading has
        // originalVisible false, so a result landing on it hides the original until the toggle is
        // tapped.
        next.originalVisible = previous == null || !TextUtils.equals(previous.target, targetLanguage)
                || !TextUtils.equals(previous.sourceHash, sourceHash) || previous.originalVisible;
        translationStates.put(key, next);
        notifyMessageChanged(message.kind, message.id);
    }

    public void clearTranslation(String kind, int messageId) {
        // Notifies only when a state was actually removed, avoiding a rebind when nothing was
        // shown.
        TranslationUiState removed = translationStates.remove(translationKey(kind, messageId));
        if (removed != null) notifyMessageChanged(kind, messageId);
    }

    public static boolean isTranslationCandidate(ChatMessage message) {
        // Unsent, system, deleted and unsaved messages (id zero or less) are never offered for
        // translation.
        if (message == null || message.id <= 0) return false;
        if (message.pending || message.isSystem || message.isDeleted()) return false;
        // Only these five kind strings qualify; any other kind, including a null kind, is
        // rejected.
        if (!("dm".equals(message.kind) || "fam".equals(message.kind)
                || "ch".equals(message.kind) || "ff".equals(message.kind)
                || "gdm".equals(message.kind))) return false;
        // Rich messages are excluded: HTML cards, images, videos, albums and messages with quick
        // replies.
        if (!TextUtils.isEmpty(message.html) || !TextUtils.isEmpty(message.imageUrl)
                || !TextUtils.isEmpty(message.videoUrl)) return false;
        if (message.mediaGroup != null && !message.mediaGroup.isEmpty()) return false;
        if (message.quickReplies != null && !message.quickReplies.isEmpty()) return false;
        // The trimmed body must be non-empty and must not start with "[[", which marks encoded
        // render content such as location markers.
        String body = message.body == null ? "" : message.body.trim();
        return !TextUtils.isEmpty(body) && !body.startsWith("[[");
    }

    // SHA-256 over the line-ending-normalized body; falls back to String.hashCode if the digest is unavailable.
    public static String translationSourceHash(ChatMessage message) {
        // A null message or body hashes as an empty body. Line endings are normalized first, so
        // "a\r\nb", "a\rb" and "a\nb" give the same hash; a fixed prefix line is hashed in front
        // of the body in both branches.
        String body = message == null || message.body == null ? "" : message.body;
        body = body.replace("\r\n", "\n").replace("\r", "\n");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] raw = digest.digest(("q659\n" + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(raw.length * 2);
            // Masking turns each signed byte into 0..255 so every byte yields exactly two hex
            // digits, e.g. -1 becomes 255 and prints "ff"; the 32-byte digest gives 64 characters.
            for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(("q659\n" + body).hashCode());
        }
    }

    private static String translationKey(String kind, int messageId) {
        // Example: ("dm", 42) gives "dm:42"; a null kind gives ":42".
        return (kind == null ? "" : kind) + ":" + messageId;
    }

    private void pruneStaleTranslations() {
        // The first pass drops states whose stored hash no longer matches the current body, such
        // as after an edit; the second drops states for messages missing from the display list.
        Set<String> alive = new HashSet<>();
        for (ChatMessage message : items) {
            if (message == null) continue;
            String key = translationKey(message.kind, message.id);
            alive.add(key);
            TranslationUiState state = translationStates.get(key);
            if (state != null && !TextUtils.equals(state.sourceHash, translationSourceHash(message))) {
                translationStates.remove(key);
            }
        }
        // Keys are copied before removal so the map is not modified while its own key set is being
        // iterated.
        for (String key : new ArrayList<>(translationStates.keySet())) {
            if (!alive.contains(key)) translationStates.remove(key);
        }
    }

    private void notifyMessageChanged(String kind, int messageId) {
        // Only the first display position with the same id and kind is refreshed. No payload-aware
        // onBindViewHolder overload is overridden here, so the "translation" payload still leads
        // to a full bind.
        for (int i = 0; i < items.size(); i++) {
            ChatMessage item = items.get(i);
            if (item == null || item.id != messageId) continue;
            if (!TextUtils.equals(item.kind, kind)) continue;
            notifyItemChanged(i, "translation");
            return;
        }
    }

    // Stable id: kind hash in the high bits, message id in the low 32 bits.
    @Override
    public long getItemId(int position) {
        // Out-of-range positions, null items and id 0 all return NO_ID. Example: kind "dm" hashes
        // to 3209, so id 42 maps to (3209 << 32) ^ 42; masking keeps a negative id from spreading
        // its sign into the high half.
        if (position < 0 || position >= items.size()) return RecyclerView.NO_ID;
        ChatMessage item = items.get(position);
        long id = item == null ? 0L : item.id;
        if (id == 0L) return RecyclerView.NO_ID;
        long kindHash = item.kind == null ? 0L : item.kind.hashCode();
        return ((kindHash << 32) ^ (id & 0xffffffffL));
    }

    public void applyLocalReaction(int messageId, String emoji) {
        // Updates counts locally before any server round trip. Example: counts {x: 2}, myReaction
        // x, new reaction y gives {x: 1, y: 1}; picking x again gives x 2 → 1 → 2, so the count is
        // unchanged.
        if (messageId <= 0 || TextUtils.isEmpty(emoji)) return;
        for (int i = 0; i < items.size(); i++) {
            ChatMessage item = items.get(i);
            if (item == null || item.id != messageId) continue;
            String previous = item.myReaction == null ? "" : item.myReaction;
            if (!TextUtils.isEmpty(previous) && item.reactionCounts.containsKey(previous)) {
                // Counts never drop below zero, and a reaction reaching zero is removed so
                // renderReactions does not list it.
                int count = Math.max(0, item.reactionCounts.get(previous) - 1);
                if (count <= 0) item.reactionCounts.remove(previous);
                else item.reactionCounts.put(previous, count);
            }
            item.myReaction = emoji;
            int next = item.reactionCounts.containsKey(emoji) ? item.reactionCounts.get(emoji) : 0;
            item.reactionCounts.put(emoji, next + 1);
            // Only the first row with this id is changed, whatever its kind.
            notifyItemChanged(i);
            return;
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against parent without attaching gives the row correct layout params from the
        // RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new Holder(view);
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onBindViewHolder(@NonNull Holder h, int pos) {
        ChatMessage m = items.get(pos);
        // Screen width in pixels drives every width below, rather than the RecyclerView's own
        // width.
        int screenW = h.itemView.getResources().getDisplayMetrics().widthPixels;

        boolean hasHtml = !TextUtils.isEmpty(m.html);
        // An album suppresses the single image and video of its base message, because those URLs
        // are already inside mediaGroup.
        boolean hasAlbum = m.mediaGroup != null && m.mediaGroup.size() > 1;
        boolean hasImage = !hasAlbum && !TextUtils.isEmpty(m.imageUrl);
        boolean hasVideo = !hasAlbum && !TextUtils.isEmpty(m.videoUrl);
        LinkPreview linkPreview = findLinkPreview(m);
        LocPreview locPreview = parseLocPreview(m.body);
        // A link preview needs a text-only message; a location marker wins over a link preview,
        // and HTML or media wins over both.
        boolean hasLinkPreview = linkPreview != null && !hasHtml && !hasImage && !hasVideo && !hasAlbum && locPreview == null;
        boolean hasLocPreview = locPreview != null && !hasHtml && !hasImage && !hasVideo && !hasAlbum;
        boolean hasQuickReplies = m.quickReplies != null && !m.quickReplies.isEmpty();
        boolean richContent = hasHtml || hasImage || hasVideo || hasAlbum || hasLinkPreview || hasLocPreview || hasQuickReplies;
        // System messages and rich content use the wide compact layout; only plain messages from
        // users get a sized, side-aligned bubble.
        boolean compact = m.isSystem || richContent;
        // Example at density 2 on a 720 px screen: compact gives 720 − 20 = 700; normal gives 720
        // − 104 = 616, which is under 320 dp (640 px), so it widens to 720 − 36 = 684.
        int maxBubble = screenW - dp(h.itemView, compact ? 10 : 52);
        if (maxBubble < dp(h.itemView, 320)) maxBubble = screenW - dp(h.itemView, 18);
        boolean assistantMessage = isAssistantMessage(m);
        boolean darkTheme = UiPrefs.isDarkThemeActive(h.itemView.getContext());

        // Compact rows are always start-aligned; plain own messages align to the end and others to
        // the start.
        h.rowRoot.setGravity(compact ? Gravity.START : (m.mine ? Gravity.END : Gravity.START));
        LinearLayout.LayoutParams lpRoot = (LinearLayout.LayoutParams) h.bubbleRoot.getLayoutParams();
        lpRoot.width = compact ? maxBubble : LinearLayout.LayoutParams.WRAP_CONTENT;
        // The plain-bubble minimum is the smaller of 320 dp and 68% of the screen, e.g. min(640,
        // 489) = 489 px in the example above.
        int normalMinBubble = Math.min(dp(h.itemView, 320), (int) (screenW * 0.68f));
        h.bubbleRoot.setMinimumWidth(compact ? 0 : normalMinBubble);
        h.bubbleRoot.setLayoutParams(lpRoot);

        // Rich content draws its own surfaces, so the bubble is transparent with a thin padding
        // and no shadow; plain messages get the bubble drawable, padding and a 2 dp elevation.
        if (richContent) {
            h.bubbleRoot.setBackgroundColor(Color.TRANSPARENT);
            h.bubbleRoot.setPadding(dp(h.itemView, 2), dp(h.itemView, 2), dp(h.itemView, 2), dp(h.itemView, 4));
            h.bubbleRoot.setElevation(0f);
        } else {
            h.bubbleRoot.setBackgroundResource(m.mine && !compact ? R.drawable.bg_bubble_me : R.drawable.bg_bubble_other);
            h.bubbleRoot.setPadding(dp(h.itemView, 24), dp(h.itemView, 14), dp(h.itemView, 24), dp(h.itemView, 12));
            h.bubbleRoot.setElevation(dp(h.itemView, 2));
        }

        h.bubbleHeader.setVisibility(m.isSystem ? View.GONE : View.VISIBLE);
        if (!m.isSystem) {
            // An empty sender label falls back to the assistant string. Assistant messages whose
            // label carries either of the two deleted-account markers are also shown as the
            // assistant.
            String displayName = TextUtils.isEmpty(m.fromLabel) ? h.itemView.getContext().getString(R.string.assistant) : m.fromLabel;
            if (assistantMessage && (TextUtils.isEmpty(displayName) || displayName.toLowerCase().contains("deleted") || displayName.toLowerCase().contains("изтрит"))) {
                displayName = h.itemView.getContext().getString(R.string.assistant);
            }
            h.sender.setText(displayName);
            h.sender.setTextColor(resolveColor(h.itemView, darkTheme ? R.attr.ccTextMutedColor : R.attr.ccAccentColor));
            // The negative offsets shift the avatar and name up and outward over the bubble edge,
            // 10 dp for rich rows and 18 dp for plain ones, scaled by screen density.
            h.avatarWrap.setTranslationX(richContent ? (-10f * h.itemView.getResources().getDisplayMetrics().density) : (-18f * h.itemView.getResources().getDisplayMetrics().density));
            h.avatarWrap.setTranslationY(-22f * h.itemView.getResources().getDisplayMetrics().density);
            h.sender.setTranslationY(-18f * h.itemView.getResources().getDisplayMetrics().density);
            h.avatarText.setVisibility(View.GONE);
            h.avatarImage.setVisibility(View.VISIBLE);
            // Assistant messages with an empty or default avatar use the assistant image. The
            // chosen URL is made absolute by avatarOrFallback, and a failed load falls back to the
            // assistant or default avatar, each keyed by AvatarCache.dailySignature.
            String avatar = avatarOrFallback(assistantMessage && isDefaultAvatar(m.senderAvatarUrl) ? AppConfig.ASSISTANT_AVATAR_URL : m.senderAvatarUrl);
            Glide.with(h.avatarImage.getContext())
                    .load(avatar)
                    .dontAnimate()
                    .signature(AvatarCache.dailySignature(avatar))
                    .error(Glide.with(h.avatarImage.getContext())
                            .load(assistantMessage ? AppConfig.ASSISTANT_AVATAR_URL : AppConfig.DEFAULT_AVATAR_URL)
                            .signature(AvatarCache.dailySignature(assistantMessage ? AppConfig.ASSISTANT_AVATAR_URL : AppConfig.DEFAULT_AVATAR_URL)))
                    .transform(new CircleCrop())
                    .into(h.avatarImage);
        } else {
            h.avatarImage.setVisibility(View.GONE);
            h.avatarText.setVisibility(View.GONE);
        }

        // Holders are reused, so every optional part is hidden and emptied here first; without
        // this a recycled row would keep the previous message's image, grid, chips or web card.
        h.reaction.setVisibility(View.GONE);
        h.image.setVisibility(View.GONE);
        h.videoCard.setVisibility(View.GONE);
        h.videoPoster.setVisibility(View.GONE);
        h.mediaGrid.setVisibility(View.GONE);
        h.mediaGrid.removeAllViews();
        h.linkPreviewCard.setVisibility(View.GONE);
        h.locationCard.setVisibility(View.GONE);
        h.webView.setVisibility(View.GONE);
        h.webView.setOnLongClickListener(null);
        // Stops any page still loading from the previous message bound to this WebView.
        try { h.webView.stopLoading(); } catch (Throwable ignored) {}
        h.quickRepliesGrid.setVisibility(View.GONE);
        h.quickRepliesGrid.removeAllViews();
        h.body.setVisibility(View.VISIBLE);
        h.body.setMinWidth(0);
        h.body.setMaxLines(Integer.MAX_VALUE);
        // The 36 dp subtracted leaves room for the bubble's horizontal padding inside maxBubble.
        h.body.setMaxWidth(maxBubble - dp(h.body, 36));
        // Plain bubbles get a minimum text width, e.g. min(600, 475) − 68 = 407 px at density 2 on
        // a 720 px screen, so short messages do not shrink to tiny bubbles.
        int minContentBubble = Math.min(dp(h.itemView, 300), (int) (screenW * 0.66f));
        if (!compact && !hasHtml && !hasImage && !hasVideo && !hasAlbum && !hasLinkPreview && !hasLocPreview && !hasQuickReplies) {
            h.body.setMinWidth(minContentBubble - dp(h.itemView, 34));
        } else {
            h.body.setMinWidth(0);
        }
        // Prefers the trimmed bodyText and falls back to the raw body. A raw body carrying render
        // markers is replaced by a short label such as "Table", so marker syntax is not shown as
        // text.
        String raw = m.bodyText == null ? "" : m.bodyText.trim();
        String fallbackText = raw.isEmpty() ? m.body : raw;
        if (raw.isEmpty() && looksLikeRenderMarker(m.body)) fallbackText = fallbackLabelForMarkers(m);
        if (m.isSystem) {
            h.body.setText(fallbackText);
        } else if (!hasHtml) {
            // Media and preview messages with no own text hide the text line entirely; HTML
            // messages always hide it here because the WebView shows the content.
            if ((hasImage || hasVideo || hasAlbum || hasLinkPreview || hasLocPreview) && raw.isEmpty()) {
                h.body.setVisibility(View.GONE);
            } else {
                h.body.setText(fallbackText);
            }
        } else {
            h.body.setVisibility(View.GONE);
        }

        // Sizes are tuned for a 112% font setting: 112 gives scale 1.0 and 17 sp body text, while
        // 100 gives about 0.893 and roughly 15.2 sp.
        float scale = new SessionStore(h.itemView.getContext()).resolveFontPercent() / 112f;
        h.sender.setTextSize(17f * scale);
        h.body.setTextSize(17f * scale);
        h.meta.setTextSize(12f * scale);
        h.reaction.setTextSize(13f * scale);
        h.videoLabel.setTextSize(14f * scale);

        // Albums and preview cards are made 10 dp narrower than the bubble.
        if (hasAlbum) bindMediaGrid(h, m.mediaGroup, maxBubble - dp(h.itemView, 10), m);
        if (hasLinkPreview) bindLinkPreview(h, linkPreview, maxBubble - dp(h.itemView, 10), m);
        if (hasLocPreview) bindLocPreview(h, locPreview, maxBubble - dp(h.itemView, 10), m);

        // Reads back the text the TextView now shows, so the URL check sees the label or body
        // chosen above rather than the raw message.
        String bodyPlain = h.body.getText() == null ? "" : h.body.getText().toString().trim();
        // Clears any click handler left by a previous bind before deciding whether this body is a
        // link chip.
        h.body.setOnClickListener(null);
        h.body.setLongClickable(false);
        // When the visible text starts with a web scheme and no preview card is shown, the whole
        // trimmed text becomes an accent-colored chip, and a tap passes that whole text to
        // ACTION_VIEW; a missing handler is swallowed.
        if (!hasLinkPreview && !hasLocPreview && !TextUtils.isEmpty(bodyPlain) && (bodyPlain.startsWith("http://") || bodyPlain.startsWith("https://"))) {
            h.body.setText(bodyPlain);
            h.body.setTextColor(resolveColor(h.itemView, R.attr.ccAccentColor));
            h.body.setBackgroundResource(R.drawable.bg_chip);
            int padH = dp(h.itemView, 12), padV = dp(h.itemView, 9);
            h.body.setPadding(padH, padV, padH, padV);
            h.body.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bodyPlain));
                    v.getContext().startActivity(intent);
                } catch (Throwable ignored) {}
            });
        } else {
            // Other text drops the chip styling, and Linkify plus LinkMovementMethod make any
            // embedded web URLs tappable in place.
            h.body.setBackground(null);
            h.body.setPadding(0, 0, 0, 0);
            Linkify.addLinks(h.body, Linkify.WEB_URLS);
            h.body.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Runs after the body text and visibility are settled, because hiding the original for a
        // translation sets the body to GONE; called earlier, the code above would undo that.
        bindTranslation(h, m, scale);

        if (hasImage) {
            h.image.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = h.image.getLayoutParams();
            lp.width = maxBubble - dp(h.image, 10);
            h.image.setLayoutParams(lp);
            // The URL itself is the Glide signature, so a changed URL is never served from another
            // image's cache entry.
            Glide.with(h.image.getContext())
                    .load(m.imageUrl)
                    .signature(new ObjectKey(m.imageUrl))
                    .into(h.image);
            // Taps open the full-screen viewer; long presses go to the listener with the image as
            // anchor.
            h.image.setOnClickListener(v -> openMedia(v, m.imageUrl, false));
            h.image.setOnLongClickListener(v -> { listener.onLongPress(m, v); return true; });
        }

        if (hasVideo) {
            h.videoCard.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = h.videoCard.getLayoutParams();
            lp.width = maxBubble - dp(h.videoCard, 10);
            h.videoCard.setLayoutParams(lp);
            h.videoLabel.setText(R.string.open_video);
            // Without a poster the drawable is cleared, so a poster from a recycled row cannot
            // show under this video.
            if (!TextUtils.isEmpty(m.posterUrl)) {
                h.videoPoster.setVisibility(View.VISIBLE);
                Glide.with(h.videoPoster.getContext())
                        .load(m.posterUrl)
                        .signature(new ObjectKey(m.posterUrl))
                        .into(h.videoPoster);
            } else {
                h.videoPoster.setVisibility(View.GONE);
                h.videoPoster.setImageDrawable(null);
            }
            h.videoCard.setOnClickListener(v -> openMedia(v, m.videoUrl, true));
            h.videoCard.setOnLongClickListener(v -> { listener.onLongPress(m, v); return true; });
        }

        if (hasQuickReplies) {
            h.quickRepliesGrid.setVisibility(View.VISIBLE);
            // One reply gets one column, two get two, and three or more wrap in two columns; empty
            // replies are skipped below but still count toward this number.
            h.quickRepliesGrid.setColumnCount(m.quickReplies.size() <= 2 ? m.quickReplies.size() : 2);
            for (String reply : m.quickReplies) {
                if (TextUtils.isEmpty(reply)) continue;
                TextView chip = new TextView(h.itemView.getContext());
                chip.setText(reply);
                chip.setTextColor(resolveColor(h.itemView, R.attr.ccTextColor));
                chip.setBackgroundResource(R.drawable.bg_chip);
                chip.setPadding(dp(h.itemView, 12), dp(h.itemView, 10), dp(h.itemView, 12), dp(h.itemView, 10));
                chip.setMaxLines(3);
                chip.setEllipsize(TextUtils.TruncateAt.END);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // Width 0 with column weight 1 splits each row evenly between chips.
                lp.width = 0;
                lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                lp.setMargins(0, 0, dp(h.itemView, 8), dp(h.itemView, 8));
                chip.setLayoutParams(lp);
                chip.setTextSize(15f * scale);
                chip.setOnClickListener(v -> listener.onQuickReply(m, reply));
                h.quickRepliesGrid.addView(chip);
            }
        }

        if (hasHtml) {
            h.webView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = h.webView.getLayoutParams();
            lp.width = maxBubble - dp(h.webView, 10);
            // The key is stored on the WebView tag before loading, because the height callbacks
            // read it to know which message's cached height to update.
            long cacheKey = webCacheKey(m);
            h.webView.setTag(cacheKey);
            int cachedHeight = webHeightCache.containsKey(cacheKey) ? webHeightCache.get(cacheKey) : 0;
            // A cached height avoids a visible jump on rebind; otherwise a height estimated from
            // the HTML class names is used until measurements arrive.
            lp.height = cachedHeight > 0 ? cachedHeight : estimatedInitialWebHeight(h.webView, m.html);
            h.webView.setLayoutParams(lp);
            try {
                prepareWebView(h.webView, m.html);
                h.webView.setOnLongClickListener(v -> { listener.onLongPress(m, v); return true; });
            } catch (Throwable t) {
                // If WebView setup throws, the message falls back to its text, or to a "Rich card"
                // label when it has none.
                h.webView.setVisibility(View.GONE);
                h.body.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(raw)) h.body.setText("Rich card");
            }
        }

        String meta = "";
        // A pending message shows an ellipsis instead of its time; the edited suffix is appended
        // even when meta is empty, giving " • edited".
        if (m.pending) meta = "…";
        else if (!TextUtils.isEmpty(m.createdAt)) meta = m.createdAt;
        if (!TextUtils.isEmpty(m.editedAt)) meta += " • edited";
        h.meta.setText(meta);
        h.bubbleRoot.setAlpha(m.pending ? 0.72f : 1f);

        // With no counts and no own reaction, the chip stays hidden from the reset above and loses
        // its background and padding.
        if (m.reactionCounts.isEmpty() && TextUtils.isEmpty(m.myReaction)) {
            h.reaction.setBackground(null);
            h.reaction.setPadding(0, 0, 0, 0);
        } else {
            h.reaction.setVisibility(View.VISIBLE);
            h.reaction.setBackgroundResource(R.drawable.bg_chip);
            h.reaction.setPadding(dp(h.itemView, 9), dp(h.itemView, 4), dp(h.itemView, 9), dp(h.itemView, 4));
            h.reaction.setText(renderReactions(m));
        }
        // Applied after all styling above, so whatever CustomTheme changes takes effect last.
        CustomTheme.applyMessageRow(h.itemView, m.mine, richContent);
        h.itemView.setOnLongClickListener(v -> { listener.onLongPress(m, v); return true; });
    }

    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        // Clearing Glide targets stops late loads from landing in a row that now shows another
        // message; loading about:blank drops the old card page before reuse.
        super.onViewRecycled(holder);
        try {
            Glide.with(holder.avatarImage.getContext()).clear(holder.avatarImage);
            Glide.with(holder.image.getContext()).clear(holder.image);
            Glide.with(holder.videoPoster.getContext()).clear(holder.videoPoster);
        } catch (Throwable ignored) {}
        try {
            holder.webView.stopLoading();
            holder.webView.loadUrl("about:blank");
        } catch (Throwable ignored) {}
    }

    private void bindTranslation(@NonNull Holder holder, ChatMessage message, float textScale) {
        // Every translation view is reset first, so nothing shows unless all the checks below
        // pass.
        holder.translationContainer.setVisibility(View.GONE);
        holder.translationDivider.setVisibility(View.GONE);
        holder.translationToggle.setVisibility(View.GONE);
        holder.translationToggle.setOnClickListener(null);
        holder.translationText.setText("");
        holder.translationText.setMovementMethod(null);
        holder.translationLabel.setText("");
        if (!translatorActive || !isTranslationCandidate(message)) return;
        TranslationUiState state = translationStates.get(translationKey(message.kind, message.id));
        // The state must match the current target and the current body hash; a result for an older
        // target or an edited body stays hidden until it is replaced or pruned.
        if (state == null || !TextUtils.equals(state.target, translatorTarget)
                || !TextUtils.equals(state.sourceHash, translationSourceHash(message))) return;

        holder.translationContainer.setVisibility(View.VISIBLE);
        // Example: target "en" gives the label "EN · " followed by the localized translation
        // string.
        holder.translationLabel.setText(translatorTarget.toUpperCase(Locale.ROOT) + " · " + holder.itemView.getContext().getString(R.string.translation));
        holder.translationLabel.setTextSize(10f * textScale);
        holder.translationText.setTextSize(17f * textScale);
        holder.translationToggle.setTextSize(14f * textScale);
        holder.translationText.setTextColor(resolveColor(holder.itemView, R.attr.ccTextColor));

        // While loading, a dimmed placeholder and the divider show, and the toggle is hidden
        // because there is nothing to switch yet.
        if (state.loading) {
            holder.translationText.setText(R.string.translating);
            holder.translationText.setAlpha(0.72f);
            holder.translationToggle.setVisibility(View.GONE);
            holder.translationDivider.setVisibility(View.VISIBLE);
            return;
        }
        // A finished state with no text hides the whole container.
        if (TextUtils.isEmpty(state.translatedText)) {
            holder.translationContainer.setVisibility(View.GONE);
            return;
        }
        holder.translationText.setAlpha(1f);
        holder.translationText.setText(state.translatedText);
        Linkify.addLinks(holder.translationText, Linkify.WEB_URLS);
        holder.translationText.setMovementMethod(LinkMovementMethod.getInstance());
        holder.translationToggle.setVisibility(View.VISIBLE);
        holder.translationToggle.setContentDescription(holder.itemView.getContext().getString(
                state.originalVisible ? R.string.hide_original : R.string.show_original));
        // The click reads the state from the map again, because applyTranslation replaces the
        // object after binding; flipping the flag and rebinding re-runs this method.
        holder.translationToggle.setOnClickListener(v -> {
            TranslationUiState current = translationStates.get(translationKey(message.kind, message.id));
            if (current == null) return;
            current.originalVisible = !current.originalVisible;
            notifyMessageChanged(message.kind, message.id);
        });
        // Hiding the original hides the body and divider and pulls the translation up to a 2 dp
        // top margin instead of 8 dp.
        holder.body.setVisibility(state.originalVisible ? View.VISIBLE : View.GONE);
        holder.translationDivider.setVisibility(state.originalVisible ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.translationContainer.getLayoutParams();
        lp.topMargin = dp(holder.itemView, state.originalVisible ? 8 : 2);
        holder.translationContainer.setLayoutParams(lp);
    }

    /**
     * Mutable per-message translation view state; target and sourceHash record which language and
     * which body text translatedText belongs to.
     */
    private static class TranslationUiState {
        String target = "";
        String sourceHash = "";
        String translatedText = "";
        boolean loading = false;
        boolean originalVisible = false;
    }

    private boolean isAssistantMessage(ChatMessage m) {
        if (m == null) return false;
        // A fromUserId of exactly 12, or the string "assistant" in msgTypeRaw or kind in any
        // letter case, marks an assistant message.
        if (m.fromUserId == 12) return true;
        if ("assistant".equalsIgnoreCase(m.msgTypeRaw)) return true;
        if ("assistant".equalsIgnoreCase(m.kind)) return true;
        return false;
    }

    private boolean isDefaultAvatar(String raw) {
        // Null, blank, the configured default URL or any URL ending in the u0.png avatar path
        // counts as no custom avatar.
        String value = raw == null ? "" : raw.trim();
        return value.isEmpty()
                || TextUtils.equals(value, AppConfig.DEFAULT_AVATAR_URL)
                || value.endsWith("/assets/avatars/u0.png");
    }

    private void bindMediaGrid(@NonNull Holder holder, List<ChatMessage.MediaItem> mediaGroup, int maxWidth, ChatMessage message) {
        // Albums use 3 columns from 5 items up and 2 columns otherwise. Example at density 2 with
        // maxWidth 680 px: 4 items give (680 − 10) / 2 = 335 px cells; 6 items give (680 − 20) / 3
        // = 220 px; cells never go below 96 dp.
        if (mediaGroup == null || mediaGroup.size() <= 1) return;
        holder.mediaGrid.setVisibility(View.VISIBLE);
        holder.mediaGrid.setColumnCount(mediaGroup.size() >= 5 ? 3 : 2);
        ViewGroup.LayoutParams gridLp = holder.mediaGrid.getLayoutParams();
        gridLp.width = maxWidth;
        holder.mediaGrid.setLayoutParams(gridLp);
        int cols = mediaGroup.size() >= 5 ? 3 : 2;
        int gap = dp(holder.itemView, 5);
        int cell = Math.max(dp(holder.itemView, 96), (maxWidth - gap * (cols - 1)) / cols);
        for (ChatMessage.MediaItem item : mediaGroup) {
            FrameLayout wrap = new FrameLayout(holder.itemView.getContext());
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cell;
            lp.height = cell;
            // Each cell carries the gap on its right and bottom, which is why the cell math
            // subtracts only cols − 1 gaps.
            lp.setMargins(0, 0, gap, gap);
            wrap.setLayoutParams(lp);
            ImageView iv = new ImageView(holder.itemView.getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A dark fill shows behind each cell until its image arrives.
            iv.setBackgroundColor(Color.rgb(15, 23, 42));
            wrap.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Video cells show their poster when one exists, otherwise the video URL itself is
            // handed to Glide as the thumbnail source.
            String poster = item.video && !TextUtils.isEmpty(item.posterUrl) ? item.posterUrl : item.url;
            Glide.with(iv.getContext())
                    .load(poster)
                    .signature(new ObjectKey(poster))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(iv);
            if (item.video) {
                // Videos get a translucent overlay with a play glyph covering the whole cell.
                TextView play = new TextView(holder.itemView.getContext());
                play.setText("▶");
                play.setTextColor(Color.WHITE);
                play.setTextSize(26f);
                play.setGravity(Gravity.CENTER);
                play.setBackgroundColor(0x55000000);
                wrap.addView(play, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // A tap opens the item's own URL, not the poster, and tells the viewer whether it is a
            // video.
            wrap.setOnClickListener(v -> openMedia(v, item.url, item.video));
            wrap.setOnLongClickListener(v -> { listener.onLongPress(message, v); return true; });
            holder.mediaGrid.addView(wrap);
        }
    }

    private void bindLinkPreview(@NonNull Holder holder, LinkPreview preview, int maxWidth, ChatMessage message) {
        // Fills the card from findLinkPreview's title and subtitle; a tap goes through
        // openExternalUrl with the original URL.
        if (preview == null) return;
        holder.linkPreviewCard.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = holder.linkPreviewCard.getLayoutParams();
        lp.width = maxWidth;
        holder.linkPreviewCard.setLayoutParams(lp);
        holder.linkPreviewTitle.setText(preview.title);
        holder.linkPreviewSubtitle.setText(preview.subtitle);
        holder.linkPreviewCard.setOnClickListener(v -> openExternalUrl(v, preview.url));
        holder.linkPreviewCard.setOnLongClickListener(v -> { listener.onLongPress(message, v); return true; });
    }

    private void bindLocPreview(@NonNull Holder holder, LocPreview preview, int maxWidth, ChatMessage message) {
        // A tap opens mapUrl inside WebCompatActivity rather than in an external app.
        if (preview == null) return;
        holder.locationCard.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = holder.locationCard.getLayoutParams();
        lp.width = maxWidth;
        holder.locationCard.setLayoutParams(lp);
        holder.locationTitle.setText(preview.name);
        holder.locationSubtitle.setText(preview.subtitle);
        holder.locationCard.setOnClickListener(v -> {
            Intent i = new Intent(v.getContext(), WebCompatActivity.class);
            i.putExtra(WebCompatActivity.EXTRA_URL, preview.mapUrl);
            v.getContext().startActivity(i);
        });
        holder.locationCard.setOnLongClickListener(v -> { listener.onLongPress(message, v); return true; });
    }

    private LinkPreview findLinkPreview(ChatMessage message) {
        // Uses bodyText when present, else body, and looks only at the first URL in it.
        String txt = message == null ? "" : (!TextUtils.isEmpty(message.bodyText) ? message.bodyText : message.body);
        String url = firstUrl(txt);
        if (TextUtils.isEmpty(url)) return null;
        String lower = url.toLowerCase(Locale.ROOT);
        LinkPreview p = new LinkPreview();
        p.url = url;
        // Only URLs containing one of these known video or music host paths produce a card; any
        // other URL returns null and stays as linkified text.
        if (lower.contains("youtu.be/") || lower.contains("youtube.com/") || lower.contains("youtube-nocookie.com/")) {
            p.title = "YouTube";
            p.subtitle = url;
            return p;
        }
        if (lower.contains("vimeo.com/")) {
            p.title = "Vimeo";
            p.subtitle = url;
            return p;
        }
        if (lower.contains("open.spotify.com/")) {
            p.title = "Spotify";
            p.subtitle = url;
            return p;
        }
        return null;
    }

    private String firstUrl(String txt) {
        if (TextUtils.isEmpty(txt)) return "";
        Matcher m = Pattern.compile("https?://[^\\s<>()]+", Pattern.CASE_INSENSITIVE).matcher(txt);
        if (!m.find()) return "";
        String url = m.group(0);
        return url.replaceAll("[),.;!?]+$", "");
    }

    private LocPreview parseLocPreview(String body) {
        if (TextUtils.isEmpty(body)) return null;
        // The whole trimmed body must be one [[LOC|payload]] marker; any other text around it
        // means no location card. The payload allows only base64url characters.
        Matcher m = Pattern.compile("^\\s*\\[\\[LOC\\|([A-Za-z0-9_-]+)\\]\\]\\s*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(body.trim());
        if (!m.find()) return null;
        String b64 = m.group(1);
        String json = decodeBase64UrlUtf8(b64);
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject jo = new JSONObject(json);
            LocPreview p = new LocPreview();
            p.name = jo.optString("name", "Място");
            // The category label falls back to the raw category. Subtitle example: "Cafe" and city
            // "Sofia" give "Cafe • Sofia"; an empty category gives just the city.
            String catLabel = jo.optString("category_label", jo.optString("category", ""));
            String city = jo.optString("city", "");
            p.subtitle = TextUtils.isEmpty(catLabel) ? city : (catLabel + (TextUtils.isEmpty(city) ? "" : (" • " + city)));
            int placeId = jo.optInt("id", jo.optInt("place_id", 0));
            double lat = jo.optDouble("lat", Double.NaN);
            double lon = jo.optDouble("lon", Double.NaN);
            // A positive place id wins; otherwise both coordinates must parse, e.g. lat 42.1 and
            // lon 23.3 give "?lat=42.1&lon=23.3"; with neither, the bare map URL is used.
            if (placeId > 0) p.mapUrl = AppConfig.LOC_MAP_URL + "?place=" + placeId;
            else if (!Double.isNaN(lat) && !Double.isNaN(lon)) p.mapUrl = AppConfig.LOC_MAP_URL + "?lat=" + lat + "&lon=" + lon;
            else p.mapUrl = AppConfig.LOC_MAP_URL;
            return p;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String decodeBase64UrlUtf8(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        // Converts URL-safe characters back and restores stripped padding: length 6 gives mod 2
        // and appends "==". A length with mod 1 gets "===", which cannot decode and returns "".
        String base64 = raw.replace('-', '+').replace('_', '/');
        int mod = base64.length() % 4;
        if (mod > 0) base64 += "====".substring(mod);
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void prepareWebView(WebView webView, String html) {
        // Colors start from theme defaults and are replaced by the custom palette when one exists;
        // the card radius is held at 6 px or more and the border width at 0 or more.
        boolean dark = UiPrefs.isDarkThemeActive(webView.getContext());
        boolean reportCard = isReportHtml(html);
        String webBg = dark ? "#08111d" : "#ffffff";
        String bubbleBg = dark ? "#132031" : "#ffffff";
        String bubbleAltBg = dark ? "#18263a" : "#f8fbff";
        String bubbleFg = dark ? "#edf3fb" : "#0f172a";
        String bubbleBorder = dark ? "rgba(148,163,184,.26)" : "rgba(148,163,184,.24)";
        String bubbleMuted = dark ? "#c1cee0" : "#607089";
        int richRadius = 22;
        int richStrokePx = 1;
        CustomTheme.Palette customPalette = CustomTheme.palette(webView.getContext());
        if (customPalette != null) {
            webBg = customPalette.backgroundHex();
            bubbleBg = customPalette.richCardBgHex();
            bubbleAltBg = customPalette.surfaceAltHex();
            bubbleFg = customPalette.textHex();
            bubbleBorder = customPalette.borderHex();
            bubbleMuted = customPalette.mutedHex();
            richRadius = Math.max(6, customPalette.cardRadius);
            richStrokePx = Math.max(0, customPalette.bubbleBorderWidth);
        }

        WebSettings s = webView.getSettings();
        // JavaScript is needed for the height-reporting script and the dark-mode pass; zoom
        // controls are off so the card behaves as part of the bubble.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Automatic dark rendering is turned off from Android 10 on, because the injected CSS and
        // script already pick every color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { s.setForceDark(WebSettings.FORCE_DARK_OFF); } catch (Throwable ignored) {}
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());

        // The same WebView is reused across binds, so the bridge is removed and added again to
        // capture this bind's html; an added interface is visible only to pages loaded afterwards,
        // which is why this comes before loadDataWithBaseURL.
        try { webView.removeJavascriptInterface("CCMHeight"); } catch (Throwable ignored) {}
        try {
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void postHeight(String value) {
                    // Bridge methods run on a WebView background thread, so the handler posts the
                    // layout change back to the view's thread.
                    applyBridgeMeasuredWebViewHeight(webView, html, value, true);
                }
            }, "CCMHeight");
        } catch (Throwable ignored) {}

        // The palette variables are reassigned above, so final copies are needed for the anonymous
        // client to capture them.
        final String jsSurface = bubbleBg;
        final String jsSurfaceAlt = bubbleAltBg;
        final String jsFg = bubbleFg;
        final String jsBorder = bubbleBorder;
        final String jsBg = webBg;
        // Both overloads send navigations to handleRichCardUrl; returning true keeps the card page
        // in place while the link opens elsewhere, false lets the WebView load it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleRichCardUrl(view, request == null || request.getUrl() == null ? "" : request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRichCardUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Measuring repeats at 160, 450, 1100 and 2200 ms because stylesheets and images
                // can change the height after the page first finishes; the two later passes add
                // extra padding.
                view.postDelayed(() -> {
                    if (dark) {
                        // Forces theme colors onto known card classes, then repaints any element
                        // with a light background (luminance over 175, alpha over 0.02) or any
                        // background image. White 255,255,255 is repainted; text at 15,23,42 has
                        // luminance about 22.7, under 120, so it gets the light foreground.
                        String darkFixScript = "(function(){"
                                + "function rgbaOf(c){if(!c)return null;var s=(c+'').replace(/rgba?\\(/i,'').replace(/\\)/,'');var p=s.split(',');if(p.length<3)return null;return [parseInt(p[0]),parseInt(p[1]),parseInt(p[2]),p.length>3?parseFloat(p[3]):1];}"
                                + "function lum(r,g,b){return 0.2126*r+0.7152*g+0.0722*b;}"
                                + "var surface='" + jsSurface + "';var surfaceAlt='" + jsSurfaceAlt + "';var fg='" + jsFg + "';var border='" + jsBorder + "';"
                                + "var forceSel='.ccm-rich-card,.cash-calendar,.calendar-mini,.report-card,.report-reply-card,.weather-card,.weather-widget,.asst-card,.cash-html';"
                                + "document.querySelectorAll(forceSel).forEach(function(el){el.style.setProperty('background',surface,'important');el.style.setProperty('background-color',surface,'important');el.style.setProperty('background-image','none','important');el.style.setProperty('color',fg,'important');el.style.setProperty('border-color',border,'important');});"
                                + "var nodes=document.querySelectorAll('*');"
                                + "for(var i=0;i<nodes.length;i++){var el=nodes[i];var cs=getComputedStyle(el);var bgc=rgbaOf(cs.backgroundColor);var color=rgbaOf(cs.color);var hasBg=((cs.backgroundImage&&cs.backgroundImage!=='none')||((el.getAttribute('style')||'').match(/background/i)));"
                                + "if((bgc&&bgc[3]>0.02&&lum(bgc[0],bgc[1],bgc[2])>175)||hasBg){el.style.setProperty('background',surfaceAlt,'important');el.style.setProperty('background-color',surfaceAlt,'important');el.style.setProperty('background-image','none','important');}"
                                + "if(color&&lum(color[0],color[1],color[2])<120){el.style.setProperty('color',fg,'important');}"
                                + "if(el.tagName==='TABLE'||el.tagName==='TD'||el.tagName==='TH'){el.style.setProperty('border-color',border,'important');el.style.setProperty('background-color','transparent','important');el.style.setProperty('color',fg,'important');}"
                                + "}"
                                + "document.body.style.setProperty('background','" + jsBg + "','important');"
                                + "document.body.style.setProperty('color',fg,'important');"
                                + "})();";
                        try { view.evaluateJavascript(darkFixScript, null); } catch (Throwable ignored) {}
                    }
                    // Height is measured after the dark pass, because the restyling can change
                    // layout.
                    growWebViewHeight(view, html, false);
                }, 160);
                view.postDelayed(() -> growWebViewHeight(view, html, false), 450);
                view.postDelayed(() -> growWebViewHeight(view, html, true), 1100);
                view.postDelayed(() -> growWebViewHeight(view, html, true), 2200);
            }
        });

        // The message HTML is wrapped in an .asst-html-wrap div; both the in-page script and
        // growWebViewHeight measure that element. The script posts its height through the bridge
        // on load, on resize, on ResizeObserver changes and at four timeouts.
        String doc = "<html><head>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'/>"
                + "<link rel='stylesheet' href='" + AppConfig.API_BASE_URL + "/assets/cash-html.css'/>"
                + "<link rel='stylesheet' href='" + AppConfig.API_BASE_URL + "/assets/weather.css'/>"
                + "<style>"
                + "html,body{margin:0;padding:0 0 14px 0;background:" + webBg + "!important;color:" + bubbleFg + "!important;max-width:100%;overflow-x:hidden;font-family:-apple-system,BlinkMacSystemFont,Segoe UI,Roboto,sans-serif;}"
                + ":root{color-scheme:" + (dark ? "dark" : "light") + ";--line:" + bubbleBorder + ";--bg:" + bubbleBg + ";--bg-alt:" + bubbleAltBg + ";--muted:" + bubbleMuted + ";}"
                + "body,body *{color:inherit;}"
                + "body>*{max-width:100%!important;box-sizing:border-box;}"
                + "img,video,iframe,canvas,svg{max-width:100%!important;height:auto!important;border-radius:18px;}"
                + " .asst-html-wrap{overflow-x:auto!important;overflow-y:visible!important;-webkit-overflow-scrolling:touch;padding:1px 0 18px!important;}"
                + " .asst-html-wrap>*{max-width:100%!important;box-sizing:border-box!important;}"
                + ".asst-html-wrap,.cash-html,.weather-wrap,.weather-card,.report-reply-card,.report-card,.asst-card,.weather-widget,.ccm-rich-card,.cash-calendar,.calendar-mini{width:100%!important;max-width:100%!important;box-sizing:border-box;overflow:hidden;background:" + bubbleBg + "!important;color:" + bubbleFg + "!important;border:" + richStrokePx + "px solid " + bubbleBorder + "!important;border-radius:" + richRadius + "px!important;box-shadow:none!important;}"
                + ".ccm-rich-card,.report-reply-card,.cash-calendar,.calendar-mini,.report-card,.weather-card,.weather-widget{margin:0!important;border-color:" + bubbleBorder + "!important;background:" + bubbleBg + "!important;}"
                + ".cash-calendar *, .calendar-mini *, .report-card *, .report-reply-card *, .ccm-rich-card *, .weather-widget *, .weather-card *{color:inherit!important;}"
                + (dark ? ".asst-html-wrap [style*='background'],.asst-html-wrap [style*='background-color'],.asst-html-wrap [style*='linear-gradient']{background:" + bubbleAltBg + "!important;background-image:none!important;}" : "")
                + (dark ? ".asst-html-wrap [style*='color:#0f172a'],.asst-html-wrap [style*='color: #0f172a'],.asst-html-wrap [style*='color:#111827'],.asst-html-wrap [style*='color: #111827'],.asst-html-wrap [style*='color:#1f2937'],.asst-html-wrap [style*='color: #1f2937'],.asst-html-wrap [style*='color:#334155'],.asst-html-wrap [style*='color: #334155'],.asst-html-wrap [style*='color:#475569'],.asst-html-wrap [style*='color: #475569']{color:" + bubbleFg + "!important;}" : "")
                + ".cash-calendar,.calendar-mini,.report-card,.report-reply-card,.ccm-rich-card,.weather-card,.weather-widget,.asst-card,.cash-html{background:" + bubbleBg + "!important;color:" + bubbleFg + "!important;}"
                + ".cash-calendar [style*='#fff'],.cash-calendar [style*='#ffffff'],.cash-calendar [style*='white'],.calendar-mini [style*='#fff'],.calendar-mini [style*='#ffffff'],.calendar-mini [style*='white'],.ccm-rich-card [style*='#fff'],.ccm-rich-card [style*='#ffffff'],.ccm-rich-card [style*='white'],.report-card [style*='#fff'],.report-card [style*='#ffffff'],.report-card [style*='white'],.weather-card [style*='#fff'],.weather-card [style*='#ffffff'],.weather-card [style*='white']{background:" + bubbleAltBg + "!important;background-image:none!important;color:" + bubbleFg + "!important;}"
                + ".cash-calendar .day,.cash-calendar .cell,.calendar-mini .day,.calendar-mini .cell,.report-card .card,.weather-card .tile{background:" + bubbleAltBg + "!important;border-color:" + bubbleBorder + "!important;}"
                + "table{display:block;overflow:auto;border-collapse:collapse;width:max-content!important;min-width:100%!important;max-width:none!important;background:" + bubbleBg + "!important;border-radius:18px!important;}"
                + "td,th{word-break:normal;background:transparent!important;color:" + bubbleFg + "!important;border-color:" + bubbleBorder + "!important;white-space:nowrap;}"
                + " .cash-calendar,.calendar-mini,.report-card,.report-reply-card,.ccm-rich-card{overflow:auto!important;}"
                + "pre,code{white-space:pre-wrap;word-break:break-word;background:" + (dark ? "#0b1627" : "#f8fafc") + "!important;color:" + bubbleFg + "!important;}"
                + "a{color:" + (dark ? "#8ab4ff" : "#143fc3") + "!important;}"
                + (reportCard ? buildInlineReportCss(dark, bubbleFg, bubbleBg, bubbleAltBg, bubbleBorder, bubbleMuted) : "")
                + "</style>"
                + "<script>(function(){"
                + "function ccmH(){try{var w=document.querySelector('.asst-html-wrap');if(!w)return;"
                + "var r=w.getBoundingClientRect();var h=Math.max(w.scrollHeight||0,w.offsetHeight||0,r?r.height:0);"
                + "if(window.CCMHeight&&h){window.CCMHeight.postHeight(String(Math.ceil(h)));}"
                + "}catch(e){}}"
                + "window.addEventListener('load',ccmH);window.addEventListener('resize',ccmH);"
                + "if(window.ResizeObserver){try{var w=document.querySelector('.asst-html-wrap');if(w)new ResizeObserver(ccmH).observe(w);}catch(e){}}"
                + "setTimeout(ccmH,80);setTimeout(ccmH,240);setTimeout(ccmH,700);setTimeout(ccmH,1500);"
                + "})();</script>"
                + "</head><body>"
                + "<div class='asst-html-wrap'>" + html + "</div>"
                + "</body></html>";
        // Relative links and assets resolve against the API base, so a relative href arrives in
        // shouldOverrideUrlLoading already absolute.
        webView.loadDataWithBaseURL(AppConfig.API_BASE_URL + "/", doc, "text/html", "UTF-8", null);
    }

    private boolean isReportHtml(String html) {
        if (TextUtils.isEmpty(html)) return false;
        // Any one of these report class names, matched case-insensitively, adds the inline report
        // stylesheet.
        String low = html.toLowerCase();
        return low.contains("report-reply-card")
                || low.contains("report-followup-btn")
                || low.contains("report-progress")
                || low.contains("report-stack")
                || low.contains("report-donut")
                || low.contains("report-signal-card")
                || low.contains("report-action-card");
    }

    private void growWebViewHeight(WebView view, String html, boolean extraSafety) {
        // getContentHeight is in CSS pixels, so multiplying by density gives device pixels; this
        // is used when the script returns nothing usable.
        int fallbackH = (int) Math.ceil(view.getContentHeight() * view.getResources().getDisplayMetrics().density);
        try {
            String js = "(function(){var w=document.querySelector('.asst-html-wrap');if(!w)return '0';"
                    + "var r=w.getBoundingClientRect();var h=Math.max(w.scrollHeight||0,w.offsetHeight||0,r?r.height:0);return String(Math.ceil(h||0));})()";
            // The result arrives as a JSON string on the main thread, e.g. "\"412\"". Quotes are
            // stripped and 412 × 2.0 gives 824 px; zero or a parse failure keeps the fallback.
            view.evaluateJavascript(js, value -> {
                int h = fallbackH;
                try {
                    String cleaned = value == null ? "" : value.replace("\"", "").trim();
                    int px = (int) Math.ceil(Double.parseDouble(cleaned) * view.getResources().getDisplayMetrics().density);
                    if (px > 0) h = px;
                } catch (Throwable ignored) {}
                applyMeasuredWebViewHeight(view, html, h, extraSafety);
            });
            return;
        } catch (Throwable ignored) {}
        // Reached only if evaluateJavascript itself throws; the fallback height is then applied
        // right away.
        applyMeasuredWebViewHeight(view, html, fallbackH, extraSafety);
    }

    private void applyBridgeMeasuredWebViewHeight(WebView view, String html, String value, boolean extraSafety) {
        if (view == null || TextUtils.isEmpty(value)) return;
        try {
            // The bridge value is in CSS pixels; an unparsable value is dropped without a layout
            // change.
            int px = (int) Math.ceil(Double.parseDouble(value.trim()) * view.getResources().getDisplayMetrics().density);
            view.post(() -> applyMeasuredWebViewHeight(view, html, px, extraSafety));
        } catch (Throwable ignored) {}
    }

    private void applyMeasuredWebViewHeight(WebView view, String html, int measuredHeight, boolean extraSafety) {
        // Non-positive measurements are ignored, so an empty or unmeasured page never collapses
        // the card.
        if (measuredHeight <= 0) return;
        String lowerHtml = html == null ? "" : html.toLowerCase();
        boolean table = lowerHtml.contains("<table");
        // Tables and report or ccm card classes share one rule set and are checked before
        // calendars, so HTML with both a table and a calendar uses the report limits.
        boolean reportSpecial = table
                || lowerHtml.contains("report-card")
                || lowerHtml.contains("report-reply-card")
                || lowerHtml.contains("report-progress")
                || lowerHtml.contains("report-stack")
                || lowerHtml.contains("report-donut")
                || lowerHtml.contains("report-signal-card")
                || lowerHtml.contains("report-action-card")
                || lowerHtml.contains("ccm-rich-card");
        boolean calendarSpecial = lowerHtml.contains("cash-calendar") || lowerHtml.contains("calendar-mini");
        ViewGroup.LayoutParams lpp = view.getLayoutParams();
        if (lpp == null) return;

        // Reports pad by 22 dp (30 on later passes) and cap at max(520 dp, min(1350 dp, 1.45 ×
        // screen height)). At density 2 with a 1600 px screen the cap is 2320 px; 824 px content
        // gives 868 px, above the 180 dp floor.
        if (reportSpecial) {
            int screenH = view.getResources().getDisplayMetrics().heightPixels;
            int maxH = Math.max(dp(view, 520), Math.min(dp(view, 1350), (int) Math.floor(screenH * 1.45f)));
            int target = measuredHeight + dp(view, extraSafety ? 30 : 22);
            target = Math.min(target, maxH);
            target = Math.max(target, dp(view, 180));
            applyWebViewHeightIfChanged(view, lpp, target);
            // Inner scrolling is enabled only when the padded content exceeds the cap; horizontal
            // scrolling only when the HTML contains a table.
            view.setVerticalScrollBarEnabled(measuredHeight + dp(view, extraSafety ? 30 : 22) > maxH);
            view.setHorizontalScrollBarEnabled(lowerHtml.contains("<table"));
            view.setOverScrollMode(measuredHeight + dp(view, extraSafety ? 30 : 22) > maxH ? WebView.OVER_SCROLL_IF_CONTENT_SCROLLS : WebView.OVER_SCROLL_NEVER);
            return;
        }

        // Calendars pad by 18 dp (26 later), cap at max(520 dp, min(1200 dp, 1.35 × screen
        // height)) and keep a 180 dp floor.
        if (calendarSpecial) {
            int screenH = view.getResources().getDisplayMetrics().heightPixels;
            int maxH = Math.max(dp(view, 520), Math.min(dp(view, 1200), (int) Math.floor(screenH * 1.35f)));
            int target = measuredHeight + dp(view, extraSafety ? 26 : 18);
            target = Math.min(target, maxH);
            target = Math.max(target, dp(view, 180));
            applyWebViewHeightIfChanged(view, lpp, target);
            view.setVerticalScrollBarEnabled(measuredHeight + dp(view, extraSafety ? 26 : 18) > maxH);
            view.setHorizontalScrollBarEnabled(false);
            view.setOverScrollMode(measuredHeight + dp(view, extraSafety ? 26 : 18) > maxH ? WebView.OVER_SCROLL_IF_CONTENT_SCROLLS : WebView.OVER_SCROLL_NEVER);
            return;
        }

        // Other cards pad by 16 dp (22 later), cap at max(420 dp, min(1200 dp, 1.25 × screen
        // height)) and keep a 90 dp floor.
        int screenH = view.getResources().getDisplayMetrics().heightPixels;
        int maxH = Math.max(dp(view, 420), Math.min(dp(view, 1200), (int) Math.floor(screenH * 1.25f)));
        int target = measuredHeight + dp(view, extraSafety ? 22 : 16);
        target = Math.min(target, maxH);
        target = Math.max(target, dp(view, 90));
        applyWebViewHeightIfChanged(view, lpp, target);
        view.setVerticalScrollBarEnabled(measuredHeight + dp(view, extraSafety ? 22 : 16) > maxH);
        view.setHorizontalScrollBarEnabled(false);
        view.setOverScrollMode(measuredHeight + dp(view, extraSafety ? 22 : 16) > maxH ? WebView.OVER_SCROLL_IF_CONTENT_SCROLLS : WebView.OVER_SCROLL_NEVER);
    }

    private long webCacheKey(ChatMessage message) {
        // Same packing as getItemId, but a null message maps to 0 and id 0 is not special.
        if (message == null) return 0L;
        long kindHash = message.kind == null ? 0L : message.kind.hashCode();
        return ((kindHash << 32) ^ (message.id & 0xffffffffL));
    }

    private int estimatedInitialWebHeight(View anchor, String html) {
        // Checks run in order: reports or tables 260 dp, calendars 320 dp, weather 220 dp,
        // anything else 180 dp.
        String lowerHtml = html == null ? "" : html.toLowerCase();
        if (lowerHtml.contains("report-card") || lowerHtml.contains("report-reply-card") || lowerHtml.contains("<table")) return dp(anchor, 260);
        if (lowerHtml.contains("cash-calendar") || lowerHtml.contains("calendar-mini")) return dp(anchor, 320);
        if (lowerHtml.contains("weather-card") || lowerHtml.contains("weather-widget")) return dp(anchor, 220);
        return dp(anchor, 180);
    }

    private void applyWebViewHeightIfChanged(WebView view, ViewGroup.LayoutParams lpp, int target) {
        // Changes of 12 dp or less are ignored, so small measurement jitter does not trigger
        // relayouts; at density 2, going from 868 to 880 px is skipped.
        if (Math.abs(lpp.height - target) <= dp(view, 12)) return;
        lpp.height = target;
        Object tag = view.getTag();
        // Only an applied change is cached, under the message key set as the WebView tag in
        // onBindViewHolder.
        if (tag instanceof Long) webHeightCache.put((Long) tag, target);
        view.setLayoutParams(lpp);
    }

    private String buildInlineReportCss(boolean dark, String fg, String bg, String bgAlt, String border, String muted) {
        // Every rule is scoped under .asst-html-wrap and marked important so it beats the server
        // stylesheets; colors switch with dark mode and the layout tightens below a 640 px
        // viewport.
        String accentSoft = dark ? "rgba(56,189,248,.16)" : "rgba(8,145,178,.08)";
        String accentStroke = dark ? "rgba(56,189,248,.30)" : "rgba(8,145,178,.20)";
        String okColor = dark ? "#22c55e" : "#16a34a";
        String infoColor = dark ? "#38bdf8" : "#0284c7";
        String warnColor = dark ? "#f59e0b" : "#d97706";
        String badColor = dark ? "#ef4444" : "#dc2626";
        String cardBg = dark ? "linear-gradient(180deg,rgba(15,23,42,.96),rgba(2,6,23,.92))" : "linear-gradient(180deg,#ffffff,#f8fafc)";
        String softSurface = dark ? "rgba(15,23,42,.55)" : "rgba(248,250,252,.96)";
        return ""
                + ".asst-html-wrap .report-reply-card{display:flex!important;flex-direction:column!important;gap:12px!important;padding:14px 15px!important;border-radius:18px!important;border:1px solid " + accentStroke + "!important;background:" + cardBg + "!important;box-shadow:none!important;color:" + fg + "!important;}"
                + ".asst-html-wrap .report-reply-top{display:flex!important;align-items:flex-start!important;justify-content:space-between!important;gap:10px!important;}"
                + ".asst-html-wrap .report-reply-kicker{font-size:11px!important;line-height:1.2!important;font-weight:900!important;letter-spacing:.12em!important;text-transform:uppercase!important;color:" + muted + "!important;}"
                + ".asst-html-wrap .report-reply-title{font-size:20px!important;line-height:1.15!important;font-weight:900!important;color:" + fg + "!important;margin-top:2px!important;}"
                + ".asst-html-wrap .report-reply-sub{font-size:12px!important;line-height:1.3!important;color:" + muted + "!important;margin-top:4px!important;}"
                + ".asst-html-wrap .report-reply-grid{display:grid!important;grid-template-columns:repeat(2,minmax(0,1fr))!important;gap:8px!important;}"
                + ".asst-html-wrap .report-reply-metric{display:flex!important;flex-direction:column!important;gap:4px!important;padding:10px 11px!important;border-radius:14px!important;border:1px solid " + border + "!important;background:" + softSurface + "!important;min-width:0!important;}"
                + ".asst-html-wrap .report-reply-metric b{font-size:11px!important;line-height:1.2!important;font-weight:900!important;letter-spacing:.06em!important;text-transform:uppercase!important;color:" + muted + "!important;}"
                + ".asst-html-wrap .report-reply-metric span{font-size:18px!important;line-height:1.15!important;font-weight:900!important;color:" + fg + "!important;word-break:break-word!important;}"
                + ".asst-html-wrap .report-reply-viz,.asst-html-wrap .report-reply-section{display:flex!important;flex-direction:column!important;gap:8px!important;padding:10px 11px!important;border-radius:14px!important;border:1px solid " + border + "!important;background:" + (dark ? "rgba(8,15,29,.58)" : "rgba(241,245,249,.95)") + "!important;}"
                + ".asst-html-wrap .report-reply-section-title{font-size:12px!important;line-height:1.25!important;font-weight:900!important;letter-spacing:.04em!important;text-transform:uppercase!important;color:" + muted + "!important;}"
                + ".asst-html-wrap .report-reply-list{margin:0!important;padding-left:18px!important;display:flex!important;flex-direction:column!important;gap:6px!important;}"
                + ".asst-html-wrap .report-reply-list li{font-size:14px!important;line-height:1.45!important;color:" + fg + "!important;}"
                + ".asst-html-wrap .report-reply-actions{display:grid!important;grid-template-columns:repeat(2,minmax(0,1fr))!important;gap:8px!important;}"
                + ".asst-html-wrap .report-followup-btn{display:inline-flex!important;align-items:center!important;justify-content:center!important;min-height:36px!important;padding:0 12px!important;border-radius:999px!important;border:1px solid " + accentStroke + "!important;background:" + accentSoft + "!important;color:" + fg + "!important;font-size:12px!important;font-weight:900!important;line-height:1!important;text-decoration:none!important;text-align:center!important;box-sizing:border-box!important;}"
                + ".asst-html-wrap .report-progress{height:10px!important;border-radius:999px!important;background:rgba(148,163,184,.16)!important;overflow:hidden!important;position:relative!important;}"
                + ".asst-html-wrap .report-progress-bar{height:100%!important;border-radius:999px!important;background:linear-gradient(90deg," + okColor + "," + infoColor + ")!important;}"
                + ".asst-html-wrap .report-progress-bar.is-over{background:linear-gradient(90deg," + warnColor + "," + badColor + ")!important;}"
                + ".asst-html-wrap .report-progress-meta{font-size:11px!important;line-height:1.2!important;color:" + muted + "!important;}"
                + ".asst-html-wrap .report-stack{display:flex!important;flex-direction:column!important;gap:8px!important;}"
                + ".asst-html-wrap .report-stack-bar{display:flex!important;height:14px!important;border-radius:999px!important;overflow:hidden!important;background:rgba(148,163,184,.14)!important;border:1px solid rgba(148,163,184,.12)!important;}"
                + ".asst-html-wrap .report-stack-seg{display:block!important;height:100%!important;}"
                + ".asst-html-wrap .report-tone-1{background:#38bdf8!important;}"
                + ".asst-html-wrap .report-tone-2{background:#22c55e!important;}"
                + ".asst-html-wrap .report-tone-3{background:#f59e0b!important;}"
                + ".asst-html-wrap .report-tone-4{background:#a78bfa!important;}"
                + ".asst-html-wrap .report-tone-5{background:#f472b6!important;}"
                + ".asst-html-wrap .report-tone-6{background:#fb7185!important;}"
                + ".asst-html-wrap .report-donut-wrap{display:grid!important;grid-template-columns:88px minmax(0,1fr)!important;gap:10px!important;align-items:center!important;}"
                + ".asst-html-wrap .report-donut{position:relative!important;width:88px!important;height:88px!important;border-radius:999px!important;background:conic-gradient(#38bdf8 0 90deg,#22c55e 90deg 180deg,#f59e0b 180deg 250deg,#a78bfa 250deg 360deg)!important;box-shadow:inset 0 0 0 1px rgba(148,163,184,.18)!important;}"
                + ".asst-html-wrap .report-donut span{position:absolute!important;inset:16px!important;border-radius:999px!important;background:" + bg + "!important;display:flex!important;align-items:center!important;justify-content:center!important;font-size:14px!important;font-weight:900!important;color:" + fg + "!important;}"
                + ".asst-html-wrap .report-donut-list{display:flex!important;flex-direction:column!important;gap:7px!important;}"
                + ".asst-html-wrap .report-donut-item{display:grid!important;grid-template-columns:10px minmax(0,1fr) auto auto!important;gap:7px!important;align-items:center!important;font-size:12px!important;color:" + fg + "!important;}"
                + ".asst-html-wrap .report-donut-dot{width:10px!important;height:10px!important;border-radius:999px!important;display:inline-block!important;}"
                + ".asst-html-wrap .report-bar-list{display:flex!important;flex-direction:column!important;gap:8px!important;}"
                + ".asst-html-wrap .report-bar-row{display:grid!important;grid-template-columns:minmax(0,1fr) auto!important;gap:8px!important;align-items:center!important;padding:10px 11px!important;border-radius:14px!important;border:1px solid " + border + "!important;background:" + softSurface + "!important;}"
                + ".asst-html-wrap .report-bar-track{grid-column:1 / -1!important;height:9px!important;border-radius:999px!important;background:rgba(148,163,184,.14)!important;overflow:hidden!important;}"
                + ".asst-html-wrap .report-bar-fill{display:block!important;height:100%!important;border-radius:999px!important;background:linear-gradient(90deg," + okColor + "," + infoColor + ")!important;}"
                + ".asst-html-wrap .report-signal-grid{display:grid!important;grid-template-columns:repeat(2,minmax(0,1fr))!important;gap:8px!important;}"
                + ".asst-html-wrap .report-signal-card,.asst-html-wrap .report-action-card{display:flex!important;flex-direction:column!important;gap:5px!important;padding:10px 11px!important;border-radius:14px!important;border:1px solid " + border + "!important;background:" + softSurface + "!important;}"
                + ".asst-html-wrap .report-signal-card strong,.asst-html-wrap .report-action-card strong{font-size:13px!important;line-height:1.3!important;color:" + fg + "!important;}"
                + ".asst-html-wrap .report-signal-card small,.asst-html-wrap .report-action-card small{font-size:11px!important;line-height:1.35!important;color:" + muted + "!important;}"
                + "@media (max-width:640px){.asst-html-wrap .report-reply-card{padding:12px 12px 13px!important;border-radius:16px!important;}.asst-html-wrap .report-reply-grid{gap:7px!important;}.asst-html-wrap .report-reply-metric{padding:8px 9px!important;border-radius:12px!important;}.asst-html-wrap .report-reply-metric span{font-size:15px!important;}.asst-html-wrap .report-reply-actions{gap:6px!important;}.asst-html-wrap .report-followup-btn{min-height:32px!important;padding:0 10px!important;font-size:11px!important;}.asst-html-wrap .report-donut-wrap{grid-template-columns:74px minmax(0,1fr)!important;gap:8px!important;}.asst-html-wrap .report-donut{width:74px!important;height:74px!important;}.asst-html-wrap .report-donut span{inset:14px!important;}.asst-html-wrap .report-signal-grid{gap:7px!important;}.asst-html-wrap .report-bar-row,.asst-html-wrap .report-action-card,.asst-html-wrap .report-signal-card{padding:8px 9px!important;border-radius:12px!important;}}";
    }

    private void openMedia(View anchor, String url, boolean isVideo) {
        // The viewer reads the "url" and "isVideo" extras.
        Intent intent = new Intent(anchor.getContext(), MediaViewerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isVideo", isVideo);
        anchor.getContext().startActivity(intent);
    }

    private boolean handleRichCardUrl(View anchor, String rawUrl) {
        // An empty URL returns false so the WebView handles it; about:, data: and javascript: URLs
        // are also left to the WebView.
        String url = normalizeRichCardUrl(rawUrl);
        if (TextUtils.isEmpty(url)) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("about:") || lower.startsWith("data:") || lower.startsWith("javascript:")) return false;

        // Internal paths open in WebCompatActivity; anything else goes to openExternalUrl, and
        // both cases return true so the card page stays loaded.
        if (isJalnoRixInternalUrl(url)) {
            Intent intent = new Intent(anchor.getContext(), WebCompatActivity.class);
            intent.putExtra(WebCompatActivity.EXTRA_URL, url);
            anchor.getContext().startActivity(intent);
            return true;
        }

        openExternalUrl(anchor, url);
        return true;
    }

    private String normalizeRichCardUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String clean = url.trim();
        if (clean.startsWith("//")) return "https:" + clean;
        if (clean.startsWith("/fbp/")) return AppConfig.HOST_ROOT + clean;
        if (clean.startsWith("fbp/")) return AppConfig.HOST_ROOT + "/" + clean;
        if (clean.startsWith("/")) return AppConfig.API_BASE_URL + clean;
        return clean;
    }

    private boolean isJalnoRixInternalUrl(String url) {
        // True only for http or https URLs whose host equals the HOST_ROOT host or ends with "."
        // plus it, and whose path starts with "/fbp/"; a parse failure counts as not internal.
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            if ("https".equals(scheme) || "http".equals(scheme)) {
                if (host.equals(Uri.parse(AppConfig.HOST_ROOT).getHost()) || host.endsWith("." + Uri.parse(AppConfig.HOST_ROOT).getHost())) {
                    return path.startsWith("/fbp/");
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private void openExternalUrl(View anchor, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            String lower = url.toLowerCase(Locale.ROOT);
            // Map links first target the maps app package named here; if that launch throws, the
            // package is cleared and the same intent goes to any handler. All other failures are
            // swallowed.
            boolean mapsLink = lower.startsWith("geo:")
                    || lower.contains("google.com/maps")
                    || lower.contains("maps.google.");
            if (mapsLink) {
                intent.setPackage("com.google.android.apps.maps");
                try {
                    anchor.getContext().startActivity(intent);
                    return;
                } catch (Throwable ignored) {
                    intent.setPackage(null);
                    anchor.getContext().startActivity(intent);
                    return;
                }
            }
            anchor.getContext().startActivity(intent);
        } catch (Throwable ignored) {}
    }

    private String avatarOrFallback(String raw) {
        // Empty means the default avatar; absolute URLs are kept; "/fbp/" and "fbp/" paths join
        // HOST_ROOT; other paths, with or without a leading slash, join API_BASE_URL.
        if (TextUtils.isEmpty(raw)) return AppConfig.DEFAULT_AVATAR_URL;
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        if (raw.startsWith("/fbp/")) return AppConfig.HOST_ROOT + raw;
        if (raw.startsWith("fbp/")) return AppConfig.HOST_ROOT + "/" + raw;
        if (raw.startsWith("/")) return AppConfig.API_BASE_URL + raw;
        return AppConfig.API_BASE_URL + "/" + raw;
    }

    private String renderReactions(ChatMessage message) {
        // Entries follow the map's iteration order, each as "emoji count", separated by two
        // spaces. Example: {x: 2, y: 1} with own reaction z gives "x 2  y 1  z"; an own reaction
        // already in the text is not repeated.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : message.reactionCounts.entrySet()) {
            if (sb.length() > 0) sb.append("  ");
            sb.append(e.getKey()).append(' ').append(e.getValue());
        }
        if (!TextUtils.isEmpty(message.myReaction) && !sb.toString().contains(message.myReaction)) {
            if (sb.length() > 0) sb.append("  ");
            sb.append(message.myReaction);
        }
        return sb.toString();
    }

    private boolean looksLikeRenderMarker(String body) {
        if (TextUtils.isEmpty(body)) return false;
        // Matches any of nine marker prefixes anywhere in the body; the location marker is not
        // among them, so it is handled only by parseLocPreview.
        return body.contains("[[HTML|")
                || body.contains("[[TABLE|")
                || body.contains("[[IMG|")
                || body.contains("[[VIDEO|")
                || body.contains("[[MSHARE|")
                || body.contains("[[PILL|")
                || body.contains("[[AVG|")
                || body.contains("[[RANKING|")
                || body.contains("[[RANKING_TX|");
    }

    private String fallbackLabelForMarkers(ChatMessage m) {
        // HTML messages get no label because the WebView shows them; video and image labels come
        // before the marker checks, and an unknown marker gives "", leaving the text line empty.
        if (!TextUtils.isEmpty(m.html)) return "";
        if (!TextUtils.isEmpty(m.videoUrl)) return "Video";
        if (!TextUtils.isEmpty(m.imageUrl)) return "Image";
        String b = m.body == null ? "" : m.body;
        if (b.contains("[[TABLE|")) return "Table";
        if (b.contains("[[HTML|")) return "Card";
        if (b.contains("[[PILL|") || b.contains("[[AVG|") || b.contains("[[RANKING|") || b.contains("[[RANKING_TX|")) return "Summary";
        return "";
    }

    private int dp(View view, int value) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.625 gives 26.25, stored as 26.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    private static class LinkPreview {
        String url = "";
        String title = "";
        String subtitle = "";
    }

    private static class LocPreview {
        String name = "";
        String subtitle = "";
        String mapUrl = "";
    }

    private int resolveColor(View anchor, int attr) {
        TypedValue value = new TypedValue();
        // Resolves the theme attribute through references; data holds the color when the attribute
        // points at a color.
        anchor.getContext().getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Override
    public int getItemCount() {
        // Counts display rows, so messages folded into an album are not counted.
        return items.size();
    }

    /**
     * Looks up every child view once per inflated row; each id must exist in item_message, and
     * onBindViewHolder reconfigures all of them on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final LinearLayout rowRoot;
        final LinearLayout bubbleRoot;
        final LinearLayout bubbleHeader;
        final FrameLayout avatarWrap;
        final ImageView avatarImage;
        final TextView avatarText;
        final TextView sender;
        final TextView body;
        final View translationContainer;
        final View translationDivider;
        final TextView translationLabel;
        final TextView translationText;
        final TextView translationToggle;
        final TextView meta;
        final TextView reaction;
        final ImageView image;
        final WebView webView;
        final GridLayout quickRepliesGrid;
        final GridLayout mediaGrid;
        final View videoCard;
        final ImageView videoPoster;
        final TextView videoLabel;
        final View linkPreviewCard;
        final TextView linkPreviewTitle;
        final TextView linkPreviewSubtitle;
        final View locationCard;
        final TextView locationTitle;
        final TextView locationSubtitle;

        Holder(@NonNull View itemView) {
            super(itemView);
            rowRoot = itemView.findViewById(R.id.rowRoot);
            bubbleRoot = itemView.findViewById(R.id.bubbleRoot);
            bubbleHeader = itemView.findViewById(R.id.bubbleHeader);
            avatarWrap = itemView.findViewById(R.id.bubbleAvatarWrap);
            avatarImage = itemView.findViewById(R.id.bubbleAvatarImage);
            avatarText = itemView.findViewById(R.id.bubbleAvatarText);
            sender = itemView.findViewById(R.id.senderText);
            body = itemView.findViewById(R.id.bodyText);
            translationContainer = itemView.findViewById(R.id.translationContainer);
            translationDivider = itemView.findViewById(R.id.translationDivider);
            translationLabel = itemView.findViewById(R.id.translationLabel);
            translationText = itemView.findViewById(R.id.translationText);
            translationToggle = itemView.findViewById(R.id.translationToggleButton);
            meta = itemView.findViewById(R.id.metaText);
            reaction = itemView.findViewById(R.id.reactionText);
            image = itemView.findViewById(R.id.messageImage);
            webView = itemView.findViewById(R.id.messageWebView);
            quickRepliesGrid = itemView.findViewById(R.id.quickRepliesGrid);
            mediaGrid = itemView.findViewById(R.id.messageMediaGrid);
            videoCard = itemView.findViewById(R.id.videoCard);
            videoPoster = itemView.findViewById(R.id.videoPosterImage);
            videoLabel = itemView.findViewById(R.id.videoLabelText);
            linkPreviewCard = itemView.findViewById(R.id.linkPreviewCard);
            linkPreviewTitle = itemView.findViewById(R.id.linkPreviewTitle);
            linkPreviewSubtitle = itemView.findViewById(R.id.linkPreviewSubtitle);
            locationCard = itemView.findViewById(R.id.locationCard);
            locationTitle = itemView.findViewById(R.id.locationTitle);
            locationSubtitle = itemView.findViewById(R.id.locationSubtitle);
        }
    }
}
