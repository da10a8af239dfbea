/*
 * Reads the selected custom theme package JSON, builds a Palette of colours and clamped size
 * metrics for the current light or dark mode, and applies it to the main, chat and settings
 * screens, list rows, message rows and the new-chat dialog. Each public apply method calls
 * palette() again and returns without touching anything when no "custom:" skin is selected or the
 * theme cannot be parsed. Otherwise it finds views by id and swaps in GradientDrawables from
 * rounded, roundedStroke and gradient, then sets text colours, square sizes, elevation and
 * per-element offsets from the theme's "layout" object. Nothing is cached between calls, so each
 * call re-reads SessionStore and rebuilds the Palette, and views that findViewById cannot find are
 * skipped.
 */
package org.jalnorix.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;

/**
 * Applies custom theme package palettes to the native Android UI.
 */
public final class CustomTheme {
    /**
     * Holds only static helpers, so the constructor is private to prevent instances.
     */
    private CustomTheme() {}

    /**
     * Both conditions must hold: the stored skin id starts with "custom:" and palette() can build
     * a Palette from it. palette() repeats the prefix check, so the first test only stops early
     * before any JSON is read.
     */
    public static boolean isEnabled(Context context) {
        SessionStore store = new SessionStore(context);
        String skin = store.getMessengerSkin();
        return skin != null && skin.startsWith("custom:") && palette(context) != null;
    }

    /**
     * Without a custom palette this falls back to the ccAccentColor attribute of the current
     * Android theme, so callers always get a usable colour.
     */
    public static int resolveAccent(Context context) {
        Palette palette = palette(context);
        if (palette == null) return attr(context, R.attr.ccAccentColor);
        return palette.accent;
    }

    /**
     * Resolution order: skin id, then the stored theme JSON, then the cached package for the id
     * after the prefix, then the mode object. Every missing step returns null, and so does any
     * exception while parsing or while building the Palette, so callers treat a broken theme the
     * same as no custom theme.
     */
    public static Palette palette(Context context) {
        if (context == null) return null;
        SessionStore store = new SessionStore(context);
        String selected = store.getMessengerSkin();
        if (selected == null || !selected.startsWith("custom:")) return null;
        String json = store.getCustomThemeJson();
        // For a stored skin "custom:abc" the cache is read with the id "abc", and only when
        // SessionStore holds no JSON.
        if (TextUtils.isEmpty(json)) json = ThemePackageRepository.readCachedTheme(context, selected.substring("custom:".length()));
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject modes = root.optJSONObject("modes");
            if (modes == null) return null;
            // The mode that matches dark mode is preferred; a theme that defines only the other
            // mode still applies instead of returning null.
            boolean dark = UiPrefs.isDarkThemeActive(context);
            JSONObject mode = modes.optJSONObject(dark ? "dark" : "light");
            if (mode == null) mode = modes.optJSONObject(dark ? "light" : "dark");
            if (mode == null) return null;
            return new Palette(context, mode, root);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Styles the main screen's root, top bar, title texts and its three top icon buttons from one
     * Palette.
     */
    public static void applyMain(Activity activity) {
        Palette p = palette(activity);
        if (p == null) return;
        View root = activity.findViewById(R.id.mainRoot);
        if (root != null) root.setBackgroundColor(p.screenBg);
        View top = activity.findViewById(R.id.topBar);
        if (top != null) {
            top.setBackground(toolbarDrawable(activity, p));
            top.setMinimumHeight(dp(activity, p.toolbarHeight));
            // Only the horizontal padding comes from the theme; the existing top and bottom
            // padding are passed back unchanged.
            top.setPadding(dp(activity, p.toolbarPaddingX), top.getPaddingTop(), dp(activity, p.toolbarPaddingX), top.getPaddingBottom());
            // With the default shadowStrength of 40 and base 8, shadowDp gives round(40 / 8) = 5
            // dp of elevation.
            setThemedElevation(top, p, 8);
            // The id is a key in the theme's "layout" object; when it is missing or all defaults,
            // the bar keeps its current offset and scale.
            applyLayout(top, p, "main.toolbar");
        }
        TextView title = activity.findViewById(R.id.titleText);
        if (title != null) title.setTextColor(p.text);
        TextView subtitle = activity.findViewById(R.id.versionText);
        if (subtitle != null) subtitle.setTextColor(p.muted);

        // newChatButton colours come from the same chain as the other icon-button colours, so all
        // three buttons look alike with the Palette as built.
        styleIconButton(activity.findViewById(R.id.locationButton), p, p.iconButtonBg, p.iconButtonText, p.iconButtonBorder);
        styleIconButton(activity.findViewById(R.id.newChatTopButton), p, p.newChatButtonBg, p.newChatButtonText, p.newChatButtonBorder);
        styleIconButton(activity.findViewById(R.id.settingsButton), p, p.iconButtonBg, p.iconButtonText, p.iconButtonBorder);
    }

    /**
     * Styles the chat screen: header, titles, composer bar, message input, header buttons,
     * translator badge, media buttons and the send button.
     */
    public static void applyChat(Activity activity) {
        Palette p = palette(activity);
        if (p == null) return;
        View root = activity.findViewById(R.id.chatRoot);
        if (root != null) {
            root.setBackgroundColor(p.screenBg);
            // The header is taken as the first child of chatRoot, not by id, so reordering that
            // layout's children would restyle another view as the toolbar.
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
                View header = ((ViewGroup) root).getChildAt(0);
                header.setBackground(toolbarDrawable(activity, p));
                header.setMinimumHeight(dp(activity, p.toolbarHeight));
                header.setPadding(dp(activity, p.toolbarPaddingX), header.getPaddingTop(), dp(activity, p.toolbarPaddingX), header.getPaddingBottom());
                setThemedElevation(header, p, 8);
                applyLayout(header, p, "chat.toolbar");
            }
        }
        TextView title = activity.findViewById(R.id.chatTitle);
        if (title != null) title.setTextColor(p.text);
        TextView subtitle = activity.findViewById(R.id.chatSubtitle);
        if (subtitle != null) subtitle.setTextColor(p.muted);

        View composer = activity.findViewById(R.id.composerBar);
        if (composer != null) {
            composer.setMinimumHeight(dp(activity, p.composerHeight));
            composer.setBackground(rounded(activity, p.composerBarBg, p.composerRadius));
            setThemedElevation(composer, p, 9);
            applyLayout(composer, p, "chat.composer");
        }
        EditText input = activity.findViewById(R.id.messageInput);
        if (input != null) {
            input.setTextColor(p.text);
            input.setHintTextColor(p.muted);
            // The input stays 8 dp shorter than the composer but never below 38 dp: the default
            // composerHeight 48 gives 40 dp, and the minimum 38 gives 30, raised to 38.
            input.setMinHeight(dp(activity, Math.max(38, p.composerHeight - 8)));
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, p.messageTextSize);
            // The fill mixes 86% composerBg with 14% background, so the field sits slightly apart
            // from the bar behind it.
            input.setBackground(roundedStroke(activity, blend(p.composerBg, p.background, 0.86f), p.composerRadius, p.buttonBorder, Math.max(1, p.bubbleBorderWidth)));
        }

        styleIconButton(activity.findViewById(R.id.backButton), p, p.iconButtonBg, p.iconButtonText, p.iconButtonBorder);
        styleIconButton(activity.findViewById(R.id.chatRefreshButton), p, p.refreshButtonBg, p.refreshButtonText, p.refreshButtonBorder);
        styleIconButton(activity.findViewById(R.id.chatTranslatorButton), p, p.iconButtonBg, p.iconButtonText, p.iconButtonBorder);
        TextView chatTranslatorCode = activity.findViewById(R.id.chatTranslatorCode);
        if (chatTranslatorCode != null) {
            chatTranslatorCode.setTextColor(p.badgeText);
            // The translator code badge uses a fixed 12 dp corner radius instead of a theme
            // metric.
            chatTranslatorCode.setBackground(roundedStroke(activity, p.badgeBg, 12, p.iconButtonBorder, Math.max(1, p.bubbleBorderWidth)));
        }
        styleIconButton(activity.findViewById(R.id.attachButton), p, p.mediaButtonBg, p.mediaButtonText, p.mediaButtonBorder);
        styleIconButton(activity.findViewById(R.id.cameraButton), p, p.mediaButtonBg, p.mediaButtonText, p.mediaButtonBorder);

        View send = activity.findViewById(R.id.sendButton);
        if (send != null) {
            send.setBackground(roundedStroke(activity, p.sendButtonBg, p.buttonRadius, p.sendButtonBorder, Math.max(1, p.bubbleBorderWidth)));
            setThemedElevation(send, p, 7);
            tintImageButton(send, p.sendButtonText);
            if (send instanceof TextView) ((TextView) send).setTextColor(p.sendButtonText);
            // The send button is 2 dp larger than the icon buttons: with the default
            // iconButtonSize of 30 it becomes 46 dp square against 44 dp for styleIconButton.
            setSquare(send, p.iconButtonSize + 16);
        }
    }

    /**
     * Paints the activity's content view, walks the whole tree from depth 0 with generic styling,
     * then restyles the back, theme and logout buttons. The tree walk gives every Button the
     * accent colours through styleButton; the calls after it overwrite those buttons with the
     * plain button colours, so they must stay after applySettingsTree.
     */
    public static void applySettings(Activity activity) {
        Palette p = palette(activity);
        if (p == null) return;
        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        content.setBackgroundColor(p.screenBg);
        applySettingsTree(content, p, 0);

        View back = content.findViewById(R.id.settingsBackButton);
        styleIconButton(back, p, p.buttonBg, p.buttonText, p.buttonBorder);
        styleSettingsThemeButtons(activity, p);
        View logout = content.findViewById(R.id.settingsLogoutButton);
        styleTextButton(logout, p, p.buttonBg, p.buttonText, p.buttonBorder);
    }

    /**
     * The refresh and apply theme buttons both get the general button colours and padding through
     * styleTextButton.
     */
    private static void styleSettingsThemeButtons(Activity activity, Palette p) {
        styleTextButton(activity.findViewById(R.id.themeRefreshButton), p, p.buttonBg, p.buttonText, p.buttonBorder);
        styleTextButton(activity.findViewById(R.id.themeApplyButton), p, p.buttonBg, p.buttonText, p.buttonBorder);
    }

    /**
     * The header radius follows the card radius minus 6 dp, never below 8: the default cardRadius
     * 18 gives 12, and the minimum 6 gives 0, raised to 8.
     */
    public static void applyConversationHeader(View view) {
        Palette p = palette(view.getContext());
        if (p == null) return;
        TextView header = view.findViewById(R.id.headerText);
        if (header != null) {
            header.setTextColor(p.sectionText);
            header.setBackground(roundedStroke(view.getContext(), p.sectionBg, Math.max(8, p.cardRadius - 6), p.sectionBorder, Math.max(1, p.bubbleBorderWidth)));
        }
    }

    /**
     * Styles one conversation list row. The radius is rowRadius when it is positive, otherwise
     * cardRadius, so the default rowRadius 0 gives rows the 18 dp card radius.
     */
    public static void applyConversationRow(View view) {
        Palette p = palette(view.getContext());
        if (p == null) return;
        int radius = p.rowRadius > 0 ? p.rowRadius : p.cardRadius;
        view.setMinimumHeight(dp(view.getContext(), p.rowHeight));
        // Vertical padding is an eighth of the row height, at least 8 dp: the default 72 gives 9
        // dp, and the minimum 48 gives 6, raised to 8.
        view.setPadding(dp(view.getContext(), 14), dp(view.getContext(), Math.max(8, p.rowHeight / 8)), dp(view.getContext(), 14), dp(view.getContext(), Math.max(8, p.rowHeight / 8)));
        view.setBackground(roundedStroke(view.getContext(), p.rowBg, radius, p.dividerColor, Math.max(1, p.bubbleBorderWidth)));
        setThemedElevation(view, p, 9);
        // The row gap is added to a fixed 12 dp, so the default rowGap 0 still leaves 12 dp
        // between rows.
        setBottomMargin(view, p.rowGap + 12);
        TextView title = view.findViewById(R.id.titleText);
        TextView subtitle = view.findViewById(R.id.subtitleText);
        TextView kind = view.findViewById(R.id.kindText);
        TextView unread = view.findViewById(R.id.unreadText);
        TextView avatar = view.findViewById(R.id.avatarText);
        View avatarImage = view.findViewById(R.id.avatarImage);
        if (title != null) title.setTextColor(p.text);
        if (subtitle != null) subtitle.setTextColor(p.muted);
        if (kind != null) styleChannelBadge(kind, p);
        if (unread != null) {
            unread.setTextColor(p.badgeText);
            // A 999 dp radius exceeds any badge's size, and GradientDrawable limits corners to
            // half the shorter side, so the unread count gets fully rounded ends.
            unread.setBackground(rounded(view.getContext(), p.badgeBg, 999));
        }
        if (avatar != null) {
            avatar.setTextColor(Color.WHITE);
            // The initials scale with the avatar, but never below 11 sp: the default avatarSize 44
            // gives 14.52 sp.
            avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(11, p.avatarSize * 0.33f));
            avatar.setBackground(avatarDrawable(view.getContext(), p));
            setSquareWithParent(avatar, p.avatarSize);
            // Offsets and scale go to the avatar's parent frame when there is one, so the frame
            // and its contents move together.
            View frame = avatar.getParent() instanceof View ? (View) avatar.getParent() : avatar;
            applyLayout(frame, p, "main.avatar.family");
        }
        if (avatarImage != null) {
            setSquareWithParent(avatarImage, p.avatarSize);
            View frame = avatarImage.getParent() instanceof View ? (View) avatarImage.getParent() : avatarImage;
            applyLayout(frame, p, "main.avatar.family");
        }
    }

    /**
     * Styles one message row. mine selects the outgoing bubble colours and sender colour;
     * clanNotification keeps the bubble's existing background but still applies padding, elevation
     * and the "chat.bubble.kesh" layout entry.
     */
    public static void applyMessageRow(View view, boolean mine, boolean clanNotification) {
        Palette p = palette(view.getContext());
        if (p == null) return;
        View bubble = view.findViewById(R.id.bubbleRoot);
        if (bubble != null) {
            if (!clanNotification) {
                bubble.setBackground(bubbleDrawable(view.getContext(), p, mine));
            }
            // Horizontal padding is bubblePadding + 6 and bottom padding is one less than top, at
            // least 6: the default 12 gives 18, 12, 18 and 11 dp.
            bubble.setPadding(dp(view.getContext(), p.bubblePadding + 6), dp(view.getContext(), p.bubblePadding), dp(view.getContext(), p.bubblePadding + 6), dp(view.getContext(), Math.max(6, p.bubblePadding - 1)));
            setThemedElevation(bubble, p, 7);
            applyLayout(bubble, p, clanNotification ? "chat.bubble.kesh" : (mine ? "chat.bubble.outgoing" : "chat.bubble.karina"));
        }
        TextView sender = view.findViewById(R.id.senderText);
        TextView body = view.findViewById(R.id.bodyText);
        TextView meta = view.findViewById(R.id.metaText);
        TextView reaction = view.findViewById(R.id.reactionText);
        TextView translationLabel = view.findViewById(R.id.translationLabel);
        TextView translationText = view.findViewById(R.id.translationText);
        TextView translationToggle = view.findViewById(R.id.translationToggleButton);
        View translationDivider = view.findViewById(R.id.translationDivider);
        TextView bubbleAvatarText = view.findViewById(R.id.bubbleAvatarText);
        View bubbleAvatarImage = view.findViewById(R.id.bubbleAvatarImage);
        View bubbleAvatarWrap = view.findViewById(R.id.bubbleAvatarWrap);
        if (sender != null) sender.setTextColor(clanNotification ? p.keshNameText : (mine ? p.ownSenderNameText : p.senderNameText));
        if (body != null) {
            body.setTextColor(p.text);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, p.messageTextSize);
            int screenW = view.getResources().getDisplayMetrics().widthPixels;
            // Example: a 1080 px wide screen at density 2.75 with bubbleMaxWidth 76 gives
            // round(820.8) = 821 px minus dp(40) = 110 px, so 711 px. This is above dp(180) = 495
            // px, so it is applied; on screens where the result is 495 px or less the body keeps
            // its existing max width.
            int maxW = Math.round(screenW * (p.bubbleMaxWidth / 100f)) - dp(view.getContext(), 40);
            if (maxW > dp(view.getContext(), 180)) body.setMaxWidth(maxW);
        }
        if (meta != null) meta.setTextColor(p.messageTimeText);
        if (translationLabel != null) translationLabel.setTextColor(p.muted);
        if (translationText != null) {
            translationText.setTextColor(p.text);
            translationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, p.messageTextSize);
        }
        if (translationToggle != null) {
            translationToggle.setTextColor(p.iconButtonText);
            translationToggle.setBackground(roundedStroke(view.getContext(), p.iconButtonBg, p.buttonRadius, p.iconButtonBorder, Math.max(1, p.bubbleBorderWidth)));
        }
        if (translationDivider != null) translationDivider.setBackgroundColor(p.dividerColor);
        if (reaction != null) {
            reaction.setTextColor(p.reactionText);
            // The reaction text colour is always set, but the pill background only while the
            // reaction is visible, so hidden reactions keep their old background.
            if (reaction.getVisibility() == View.VISIBLE) {
                reaction.setBackground(roundedStroke(view.getContext(), mine ? p.reactionOwnBg : p.reactionBg, p.buttonRadius, p.controlBorder, Math.max(1, p.bubbleBorderWidth)));
            }
        }
        if (bubbleAvatarText != null) {
            bubbleAvatarText.setTextColor(Color.WHITE);
            bubbleAvatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(10, p.avatarSize * 0.30f));
            bubbleAvatarText.setBackground(avatarDrawable(view.getContext(), p));
        }
        if (bubbleAvatarWrap != null) {
            setSquare(bubbleAvatarWrap, p.avatarSize);
            // The kesh layout key is used only for other people's clan notifications; own messages
            // always use "chat.avatar.karina".
            applyLayout(bubbleAvatarWrap, p, !mine && clanNotification ? "chat.avatar.kesh" : "chat.avatar.karina");
        }
        if (bubbleAvatarImage != null) setSquare(bubbleAvatarImage, p.avatarSize);

        View quickReplies = view.findViewById(R.id.quickRepliesGrid);
        if (quickReplies instanceof ViewGroup) {
            ViewGroup grid = (ViewGroup) quickReplies;
            for (int i = 0; i < grid.getChildCount(); i++) {
                View quickReplyButton = grid.getChildAt(i);
                if (!(quickReplyButton instanceof TextView)) continue;
                TextView button = (TextView) quickReplyButton;
                button.setTextColor(p.buttonText);
                // Quick replies use a text size 1 sp smaller than messages, at least 12: the
                // default 15 gives 14 sp.
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(12, p.messageTextSize - 1));
                button.setPadding(dp(view.getContext(), p.buttonPaddingX), dp(view.getContext(), p.buttonPaddingY), dp(view.getContext(), p.buttonPaddingX), dp(view.getContext(), p.buttonPaddingY));
                button.setBackground(roundedStroke(view.getContext(), p.buttonBg, p.buttonRadius, p.buttonBorder, Math.max(1, p.bubbleBorderWidth)));
            }
        }
    }

    /**
     * Styles a new-chat AlertDialog: window background, title, message, the supplied content tree
     * and the three standard buttons. A button or title the dialog does not yet hold comes back
     * null and is skipped by the null and instanceof checks.
     */
    public static void styleNewChatDialog(AlertDialog dialog, View dialogView) {
        if (dialog == null) return;
        Palette p = palette(dialog.getContext());
        if (p == null) return;
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(roundedStroke(dialog.getContext(), p.dialogBg, p.cardRadius, p.dialogBorder, Math.max(1, p.bubbleBorderWidth)));
        }
        // The title is looked up by the framework's "alertTitle" id in the android package,
        // because AlertDialog exposes no direct getter for it.
        int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = dialog.findViewById(titleId);
        if (title != null) title.setTextColor(p.dialogText);
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(p.dialogMuted);
        // When no content view is passed, the whole window decor is walked instead, so the root
        // background and depth rules in styleDialogTree then apply from the decor view.
        View root = dialogView != null ? dialogView : (dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null);
        styleDialogTree(root, p, 0);
        styleTextButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), p, p.buttonBg, p.buttonText, p.buttonBorder);
        styleTextButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), p, p.buttonBg, p.buttonText, p.buttonBorder);
        styleTextButton(dialog.getButton(AlertDialog.BUTTON_NEUTRAL), p, p.buttonBg, p.buttonText, p.buttonBorder);
    }

    /**
     * Depth-first walk of the dialog tree: TextViews at depth 0 or 1 get dialogMuted and deeper
     * ones dialogText. A view whose tag is a Runnable is styled as a button with elevation, and
     * only a ViewGroup at depth 0 gets the dialog background.
     */
    private static void styleDialogTree(View view, Palette p, int depth) {
        if (view == null) return;
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(depth <= 1 ? p.dialogMuted : p.dialogText);
        }
        if (view.getTag() instanceof Runnable) {
            clearBackgroundTint(view);
            view.setBackground(roundedStroke(view.getContext(), p.buttonBg, p.buttonRadius, p.buttonBorder, Math.max(1, p.bubbleBorderWidth)));
            setThemedElevation(view, p, 7);
        } else if (view instanceof ViewGroup && depth == 0) {
            view.setBackgroundColor(p.dialogBg);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleDialogTree(group.getChildAt(i), p, depth + 1);
            }
        }
    }

    /**
     * A gradient from primary toward secondary when the theme enables gradients, otherwise flat
     * primary; both use toolbarRadius as the corner radius.
     */
    public static GradientDrawable toolbarDrawable(Context context, Palette p) {
        if (p.gradients) return gradient(context, p.primary, p.secondary, p.toolbarRadius, p.gradientAngle, p.gradientStrength);
        return rounded(context, p.primary, p.toolbarRadius);
    }

    /**
     * Own messages use the outgoing colour pair and others the incoming pair, as a gradient or
     * flat fill depending on the gradients flag.
     */
    private static GradientDrawable bubbleDrawable(Context context, Palette p, boolean mine) {
        GradientDrawable drawable;
        if (mine) {
            if (p.gradients) drawable = gradient(context, p.outgoing, p.outgoing2, p.bubbleRadius, p.gradientAngle, p.gradientStrength);
            else drawable = rounded(context, p.outgoing, p.bubbleRadius);
        } else if (p.gradients) {
            drawable = gradient(context, p.incoming, p.incoming2, p.bubbleRadius, p.gradientAngle, p.gradientStrength);
        } else {
            drawable = rounded(context, p.incoming, p.bubbleRadius);
        }
        // Unlike the roundedStroke callers, which force at least 1 dp, bubbles get no border at
        // all when bubbleBorderWidth is 0.
        if (p.bubbleBorderWidth > 0) drawable.setStroke(dp(context, p.bubbleBorderWidth), p.bubbleBorder);
        return drawable;
    }

    /**
     * Avatars always use the primary-to-secondary gradient, even when the theme turns gradients
     * off, and the 999 dp radius makes them circular.
     */
    private static GradientDrawable avatarDrawable(Context context, Palette p) {
        return gradient(context, p.primary, p.secondary, 999, p.gradientAngle, p.gradientStrength);
    }

    private static void applySettingsTree(View view, Palette p, int depth) {
        if (view == null || p == null) return;
        // Only the first level below the root gets the screen background; deeper
        // sections that already have a background are restyled as cards below.
        if (depth == 1) view.setBackgroundColor(p.screenBg);

        // CompoundButton extends Button, and Button extends TextView, so this order is needed:
        // checked the other way round, switches and checkboxes would be styled as accent buttons.
        // An EditText passes the TextView branch and then also gets styleEditText below.
        boolean compoundButton = view instanceof CompoundButton;
        if (compoundButton) styleCompoundButton((CompoundButton) view, p);
        else if (view instanceof Button) styleButton((TextView) view, p, true);
        else if (view instanceof TextView) ((TextView) view).setTextColor(p.text);

        if (view instanceof EditText) styleEditText((EditText) view, p);
        if (view instanceof Spinner) styleSpinner((Spinner) view, p);
        if (view instanceof SeekBar) styleSeekBar((SeekBar) view, p);

        if (view instanceof ViewGroup) {
            // A ViewGroup three or more levels down that already has a background is treated as a
            // section and replaced by a surface-coloured card with a divider-coloured border.
            if (depth >= 3 && view.getBackground() != null && !compoundButton) {
                view.setBackground(roundedStroke(view.getContext(), p.surface, p.cardRadius, p.dividerColor, Math.max(1, p.bubbleBorderWidth)));
                setThemedElevation(view, p, 8);
            }
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applySettingsTree(group.getChildAt(i), p, depth + 1);
        }
    }

    /**
     * The badge's lowercased text picks the colours: any text containing "dm" gets the DM colours
     * first, then "friend", "family" or "ff" the friend colours, and anything else the default
     * badge colours.
     */
    private static void styleChannelBadge(TextView badge, Palette p) {
        if (badge == null) return;
        String kind = String.valueOf(badge.getText()).toLowerCase();
        int bg = p.badgeBg;
        int fg = p.badgeText;
        if (kind.contains("dm")) { bg = p.badgeDmBg; fg = p.badgeDmText; }
        else if (kind.contains("friend") || kind.contains("family") || kind.contains("ff")) { bg = p.badgeFriendBg; fg = p.badgeFriendText; }
        badge.setTextColor(fg);
        // The 1 dp border is 28% text colour over the badge fill, so it is a slightly darker or
        // lighter edge of the same hue.
        badge.setBackground(roundedStroke(badge.getContext(), bg, p.buttonRadius, blend(fg, bg, 0.28f), 1));
        // Badge padding is smaller than button padding: with the default 12 dp button paddings
        // this gives 8 dp sideways and 5 dp vertically.
        badge.setPadding(dp(badge.getContext(), Math.max(6, p.buttonPaddingX - 4)), dp(badge.getContext(), Math.max(3, p.buttonPaddingY - 7)), dp(badge.getContext(), Math.max(6, p.buttonPaddingX - 4)), dp(badge.getContext(), Math.max(3, p.buttonPaddingY - 7)));
    }

    /**
     * A primary button gets accent fill and border with badgeText as its text colour; otherwise
     * the general button colours.
     */
    private static void styleButton(TextView button, Palette p, boolean primary) {
        if (button == null) return;
        styleTextButton(button, p, primary ? p.accent : p.buttonBg, primary ? p.badgeText : p.buttonText, primary ? p.accent : p.buttonBorder);
    }

    /**
     * Anything that is not a TextView, including null, is ignored, so callers can pass
     * findViewById results directly.
     */
    private static void styleTextButton(View view, Palette p, int bg, int fg, int border) {
        if (!(view instanceof TextView)) return;
        // Drop any inherited background tint so the themed drawable keeps its own colours.
        clearBackgroundTint(view);
        TextView button = (TextView) view;
        button.setTextColor(fg);
        button.setBackground(roundedStroke(button.getContext(), bg, p.buttonRadius, border, Math.max(1, p.bubbleBorderWidth)));
        button.setPadding(dp(button.getContext(), p.buttonPaddingX), dp(button.getContext(), p.buttonPaddingY), dp(button.getContext(), p.buttonPaddingX), dp(button.getContext(), p.buttonPaddingY));
    }

    /**
     * Checkboxes, radio buttons and switches get at least 14 sp text, a bordered control
     * background and checked or unchecked tints for the mark. A SwitchCompat also gets its thumb
     * tinted the same way, and its track tinted with 36% of controlCheckedBg over surface when
     * checked or 26% of muted over controlBg otherwise.
     */
    private static void styleCompoundButton(CompoundButton button, Palette p) {
        if (button == null) return;
        button.setTextColor(p.text);
        // Vertical padding is 2 dp below the button padding but at least 8: the default 12 gives
        // 10 dp.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(14, p.messageTextSize));
        button.setBackground(roundedStroke(button.getContext(), p.controlBg, p.buttonRadius, p.controlBorder, Math.max(1, p.bubbleBorderWidth)));
        button.setPadding(dp(button.getContext(), p.buttonPaddingX), dp(button.getContext(), Math.max(8, p.buttonPaddingY - 2)), dp(button.getContext(), p.buttonPaddingX), dp(button.getContext(), Math.max(8, p.buttonPaddingY - 2)));
        ColorStateList tint = choiceTint(p);
        button.setButtonTintList(tint);
        if (button instanceof SwitchCompat) {
            SwitchCompat sw = (SwitchCompat) button;
            sw.setThumbTintList(tint);
            sw.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{blend(p.controlCheckedBg, p.surface, 0.36f), blend(p.muted, p.controlBg, 0.26f)}));
        }
        // The 6 dp bottom margin only takes effect when the parent's layout params support
        // margins.
        setBottomMargin(button, 6);
    }

    /**
     * Text fields use message-sized text and the composer fill and radius, so settings inputs look
     * like the chat input.
     */
    private static void styleEditText(EditText edit, Palette p) {
        if (edit == null) return;
        edit.setTextColor(p.text);
        edit.setHintTextColor(p.muted);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, p.messageTextSize);
        edit.setBackground(roundedStroke(edit.getContext(), p.composerBg, p.composerRadius, p.buttonBorder, Math.max(1, p.bubbleBorderWidth)));
    }

    /**
     * Only the spinner's own background and padding change; the drop-down list it opens is not
     * styled here.
     */
    private static void styleSpinner(Spinner spinner, Palette p) {
        if (spinner == null) return;
        spinner.setBackground(roundedStroke(spinner.getContext(), p.controlBg, p.buttonRadius, p.controlBorder, Math.max(1, p.bubbleBorderWidth)));
        spinner.setPadding(dp(spinner.getContext(), p.buttonPaddingX), dp(spinner.getContext(), Math.max(8, p.buttonPaddingY - 2)), dp(spinner.getContext(), p.buttonPaddingX), dp(spinner.getContext(), Math.max(8, p.buttonPaddingY - 2)));
    }

    /**
     * Thumb and progress share the checked control colour; the remaining track is 65%
     * controlBorder over surface.
     */
    private static void styleSeekBar(SeekBar bar, Palette p) {
        if (bar == null) return;
        ColorStateList thumb = ColorStateList.valueOf(p.controlCheckedBg);
        ColorStateList track = ColorStateList.valueOf(blend(p.controlBorder, p.surface, 0.65f));
        bar.setThumbTintList(thumb);
        bar.setProgressTintList(thumb);
        bar.setProgressBackgroundTintList(track);
    }

    /**
     * ColorStateList takes the first state set that matches, so the checked entry must come before
     * the empty set, which matches every state and acts as the fallback.
     */
    private static ColorStateList choiceTint(Palette p) {
        return new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{p.controlCheckedBg, p.muted});
    }

    /**
     * Recursively colours every TextView with the theme text colour; Buttons then get the button
     * drawable, padding and button text colour, and ImageButtons the default icon-button style.
     */
    private static void applyTextTree(View view, Palette p) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTextColor(p.text);
            if (view instanceof Button) {
                view.setBackground(roundedStroke(view.getContext(), p.buttonBg, p.buttonRadius, p.buttonBorder, Math.max(1, p.bubbleBorderWidth)));
                view.setPadding(dp(view.getContext(), p.buttonPaddingX), dp(view.getContext(), p.buttonPaddingY), dp(view.getContext(), p.buttonPaddingX), dp(view.getContext(), p.buttonPaddingY));
                tv.setTextColor(p.buttonText);
            }
        }
        if (view instanceof ImageButton) styleIconButton(view, p);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyTextTree(group.getChildAt(i), p);
        }
    }

    /**
     * Uses the palette's default icon-button colours.
     */
    private static void styleIconButton(View button, Palette p) {
        styleIconButton(button, p, p.iconButtonBg, p.iconButtonText, p.iconButtonBorder);
    }

    /**
     * Icon buttons become squares of iconButtonSize + 14 dp, 44 dp by default, with elevation base
     * 10, which is 4 dp at the default shadowStrength 40.
     */
    private static void styleIconButton(View button, Palette p, int bg, int fg, int border) {
        if (button == null) return;
        clearBackgroundTint(button);
        button.setBackground(roundedStroke(button.getContext(), bg, p.buttonRadius, border, Math.max(1, p.bubbleBorderWidth)));
        setThemedElevation(button, p, 10);
        setSquare(button, p.iconButtonSize + 14);
        tintImageButton(button, fg);
        if (button instanceof TextView) ((TextView) button).setTextColor(fg);
    }

    private static void clearBackgroundTint(View view) {
        if (view == null) return;
        // A button can carry a background tint list; without clearing it the tint
        // would recolour the replacement drawable.
        view.setBackgroundTintList(null);
    }

    /**
     * Only ImageButtons get a colour filter on their image; other views are left alone here and
     * get their text colour from the caller.
     */
    private static void tintImageButton(View button, int fg) {
        if (button instanceof ImageButton) ((ImageButton) button).setColorFilter(fg);
    }

    /**
     * Radius is given in dp and converted to pixels with the display density; the drawable has no
     * stroke.
     */
    private static GradientDrawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(context, radiusDp));
        return d;
    }

    /**
     * Same as the five-argument form with a 1 dp border.
     */
    private static GradientDrawable roundedStroke(Context context, int color, int radiusDp, int borderColor) {
        return roundedStroke(context, color, radiusDp, borderColor, 1);
    }

    /**
     * strokeDp of 0 or less means no border. Otherwise the converted width is at least 1 px, so a
     * very low density cannot round a thin border away.
     */
    private static GradientDrawable roundedStroke(Context context, int color, int radiusDp, int borderColor, int strokeDp) {
        GradientDrawable d = rounded(context, color, radiusDp);
        if (strokeDp > 0) d.setStroke(Math.max(1, dp(context, strokeDp)), borderColor);
        return d;
    }

    /**
     * Uses a 135 degree angle and 62% strength, the same values Palette falls back to when the
     * theme gives none.
     */
    private static GradientDrawable gradient(Context context, int start, int end, int radiusDp) {
        return gradient(context, start, end, radiusDp, 135, 62);
    }

    /**
     * The end stop is not the end colour itself but end blended toward start by the strength. At
     * 62% the end stop is 62% end and 38% start; at 0 the fill is flat start, and at 100 it runs
     * fully to end.
     */
    private static GradientDrawable gradient(Context context, int start, int end, int radiusDp, int angleDeg, int strengthPct) {
        float strength = Math.max(0f, Math.min(1f, strengthPct / 100f));
        GradientDrawable.Orientation orientation = orientationForAngle(angleDeg);
        GradientDrawable g = new GradientDrawable(orientation, new int[]{start, blend(end, start, strength)});
        g.setCornerRadius(dp(context, radiusDp));
        return g;
    }

    /**
     * Maps any angle onto the eight GradientDrawable orientations in 45 degree buckets centred on
     * multiples of 45, counting counter-clockwise from left-to-right. The default 135 gives BR_TL,
     * 90 gives BOTTOM_TOP, and -45 normalises to 315 and gives TL_BR. Angles from 338 through 22,
     * including 360, fall through to LEFT_RIGHT.
     */
    private static GradientDrawable.Orientation orientationForAngle(int angleDeg) {
        int a = ((angleDeg % 360) + 360) % 360;
        if (a >= 23 && a < 68) return GradientDrawable.Orientation.BL_TR;
        if (a >= 68 && a < 113) return GradientDrawable.Orientation.BOTTOM_TOP;
        if (a >= 113 && a < 158) return GradientDrawable.Orientation.BR_TL;
        if (a >= 158 && a < 203) return GradientDrawable.Orientation.RIGHT_LEFT;
        if (a >= 203 && a < 248) return GradientDrawable.Orientation.TR_BL;
        if (a >= 248 && a < 293) return GradientDrawable.Orientation.TOP_BOTTOM;
        if (a >= 293 && a < 338) return GradientDrawable.Orientation.TL_BR;
        return GradientDrawable.Orientation.LEFT_RIGHT;
    }

    /**
     * Sizes the view and its direct parent to the same square, so a frame around an avatar does
     * not clip or pad it.
     */
    private static void setSquareWithParent(View child, int sizeDp) {
        if (child == null) return;
        setSquare(child, sizeDp);
        ViewParent parent = child.getParent();
        if (parent instanceof View) setSquare((View) parent, sizeDp);
    }

    /**
     * A view without layout params is left unchanged; otherwise width and height both become the
     * same pixel size.
     */
    private static void setSquare(View view, int sizeDp) {
        if (view == null) return;
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        int px = dp(view.getContext(), sizeDp);
        lp.width = px;
        lp.height = px;
        view.setLayoutParams(lp);
    }

    /**
     * Only parents with margin-capable layout params are changed; for other parents this is a
     * no-op.
     */
    private static void setBottomMargin(View view, int bottomDp) {
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
            android.view.ViewGroup.MarginLayoutParams mlp = (android.view.ViewGroup.MarginLayoutParams) lp;
            mlp.bottomMargin = dp(view.getContext(), bottomDp);
            view.setLayoutParams(mlp);
        }
    }

    /**
     * Offsets in dp become pixel translations and the percent scale becomes a factor held between
     * 0.2 and 2.5. Translation and scale are drawing transforms, so neighbouring views keep their
     * measured positions. Example: x 10 at density 3 moves the view 30 px, and scale 120 draws it
     * at 1.2 times.
     */
    private static void applyLayout(View view, Palette p, String id) {
        if (view == null || p == null || TextUtils.isEmpty(id)) return;
        LayoutSpec spec = layout(p, id);
        if (spec == null) return;
        float density = view.getResources().getDisplayMetrics().density;
        view.setTranslationX(spec.x * density);
        view.setTranslationY(spec.y * density);
        float scale = Math.max(0.20f, Math.min(2.50f, spec.scale / 100f));
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Looks up the element by id in the theme's "layout" object and clamps x and y to plus or
     * minus 160 and scale to 20 to 250. An entry equal to the defaults (0, 0, 100) returns null,
     * so applyLayout leaves any earlier translation or scale on the view in place.
     */
    private static LayoutSpec layout(Palette p, String id) {
        if (p == null || p.layout == null || TextUtils.isEmpty(id)) return null;
        JSONObject item = p.layout.optJSONObject(id);
        if (item == null) return null;
        int x = Math.max(-160, Math.min(160, item.optInt("x", 0)));
        int y = Math.max(-160, Math.min(160, item.optInt("y", 0)));
        int s = Math.max(20, Math.min(250, item.optInt("scale", 100)));
        if (x == 0 && y == 0 && s == 100) return null;
        return new LayoutSpec(x, y, s);
    }

    /**
     * Elevation always comes from shadowDp. Shadow colours can only be set from API 28 (P) on, so
     * older devices keep the default shadow colour; any failure there leaves the elevation already
     * set.
     */
    private static void setThemedElevation(View view, Palette p, float baseDp) {
        if (view == null) return;
        view.setElevation(dp(view.getContext(), shadowDp(p, baseDp)));
        if (p != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                view.setOutlineAmbientShadowColor(p.shadowColor);
                view.setOutlineSpotShadowColor(p.shadowColor);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The elevation is shadowStrength divided by the base, rounded and held between 1 and 18, or 0
     * when the strength is 0; a larger base gives a smaller shadow. With the default 40: base 7
     * gives 6, base 8 gives 5, base 10 gives 4. Strength 1 with base 10 rounds to 0 and is raised
     * to 1.
     */
    private static int shadowDp(Palette p, float baseDp) {
        if (p == null || p.shadowStrength <= 0) return 0;
        return Math.max(1, Math.min(18, Math.round(p.shadowStrength / baseDp)));
    }

    /**
     * Rounds dp times display density: 16 dp at density 2.75 is 44 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the raw data of the resolved attribute, which for a colour attribute is the colour.
     * If the attribute is not found, data keeps its initial 0, and an exception gives black.
     */
    private static int attr(Context context, int attr) {
        try {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(attr, value, true);
            return value.data;
        } catch (Throwable ignored) {
            return Color.BLACK;
        }
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; a missing key, an empty string
     * or an unparsable value all return the fallback.
     */
    private static int color(JSONObject source, String key, int fallback) {
        if (source == null) return fallback;
        String hex = source.optString(key, "");
        if (TextUtils.isEmpty(hex)) return fallback;
        try {
            return Color.parseColor(hex);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * The fallback is clamped too, and out-of-range theme values are pulled to the nearest bound:
     * a toolbarHeight of 30 becomes 44 and 120 becomes 96.
     */
    private static int metric(JSONObject metrics, String key, int fallback, int min, int max) {
        if (metrics == null) return fallback;
        int value = metrics.optInt(key, fallback);
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Mixes each RGB channel linearly by the clamped weight. Alpha is dropped and the result is
     * always opaque: blending white with black at 0.3 gives round(76.5) = 77 on each channel.
     */
    private static int blend(int color, int other, float weightOfColor) {
        float a = Math.max(0f, Math.min(1f, weightOfColor));
        float b = 1f - a;
        return Color.rgb(
                Math.round(Color.red(color) * a + Color.red(other) * b),
                Math.round(Color.green(color) * a + Color.green(other) * b),
                Math.round(Color.blue(color) * a + Color.blue(other) * b));
    }

    /**
     * Formats as lowercase #rrggbb without alpha.
     */
    private static String hex(int color) {
        return String.format("#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Holds one clamped layout entry: x and y offsets in dp and scale in percent.
     */
    private static final class LayoutSpec {
        final int x;
        final int y;
        final int scale;

        LayoutSpec(int x, int y, int scale) {
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }

    /**
     * Immutable colours and metrics for one theme mode, built only by palette(). Colours use the
     * mode object, and gradients, metrics and layout use the theme root.
     */
    public static final class Palette {
        public final int background;
        public final int surface;
        public final int screenBg;
        public final int listBg;
        public final int rowBg;
        public final int primary;
        public final int secondary;
        public final int accent;
        public final int incoming;
        public final int incoming2;
        public final int outgoing;
        public final int outgoing2;
        public final int text;
        public final int muted;
        public final int bubbleBorder;
        public final int dividerColor;
        public final int rowUnreadBg;
        public final int buttonBg;
        public final int buttonText;
        public final int buttonBorder;
        public final int controlBg;
        public final int controlCheckedBg;
        public final int controlBorder;
        public final int composerBarBg;
        public final int composerBg;
        public final int richCardBg;
        public final int badgeBg;
        public final int badgeText;
        public final int badgeDmBg;
        public final int badgeDmText;
        public final int badgeFriendBg;
        public final int badgeFriendText;
        public final int sectionBg;
        public final int sectionText;
        public final int sectionBorder;
        public final int sectionActiveBg;
        public final int sectionActiveText;
        public final int reactionBg;
        public final int reactionText;
        public final int reactionOwnBg;
        public final int sendButtonBg;
        public final int sendButtonText;
        public final int sendButtonBorder;
        public final int iconButtonBg;
        public final int iconButtonText;
        public final int iconButtonBorder;
        public final int refreshButtonBg;
        public final int refreshButtonText;
        public final int refreshButtonBorder;
        public final int mediaButtonBg;
        public final int mediaButtonText;
        public final int mediaButtonBorder;
        public final int newChatButtonBg;
        public final int newChatButtonText;
        public final int newChatButtonBorder;
        public final int settingsRefreshButtonBg;
        public final int settingsRefreshButtonText;
        public final int settingsRefreshButtonBorder;
        public final int settingsApplyButtonBg;
        public final int settingsApplyButtonText;
        public final int settingsApplyButtonBorder;
        public final int logoutButtonBg;
        public final int logoutButtonText;
        public final int logoutButtonBorder;
        public final int dialogBg;
        public final int dialogText;
        public final int dialogMuted;
        public final int dialogBorder;
        public final int senderNameText;
        public final int ownSenderNameText;
        public final int keshNameText;
        public final int messageTimeText;
        public final int shadowColor;
        /**
         * True unless the theme has a "gradients" object whose enabled flag is false.
         */
        public final boolean gradients;
        public final int gradientAngle;
        public final int gradientStrength;
        public final int screenPadding;
        public final int toolbarHeight;
        public final int toolbarRadius;
        public final int toolbarPaddingX;
        public final int rowHeight;
        public final int rowRadius;
        public final int rowGap;
        public final int avatarSize;
        public final int iconButtonSize;
        public final int bubbleRadius;
        public final int bubblePadding;
        public final int bubbleBorderWidth;
        public final int bubbleMaxWidth;
        /**
         * Message text size in sp, used directly with COMPLEX_UNIT_SP.
         */
        public final int messageTextSize;
        public final int cardRadius;
        public final int composerHeight;
        public final int composerRadius;
        public final int buttonRadius;
        public final int buttonPaddingY;
        public final int buttonPaddingX;
        /**
         * Percentage from 0 to 100 that shadowDp divides by each view's base value.
         */
        public final int shadowStrength;
        public final int shadowDirection;
        /**
         * Raw "layout" object from the theme root, keyed by element ids such as "chat.composer";
         * read only through layout().
         */
        private final JSONObject layout;

        /**
         * json is the chosen mode object and root the whole theme. Many fallbacks use fields
         * assigned earlier, such as screenBg from background and dividerColor from bubbleBorder,
         * so the assignment order matters when adding keys.
         */
        private Palette(Context context, JSONObject json, JSONObject root) {
            background = color(json, "background", attr(context, R.attr.ccBgColor));
            surface = color(json, "surface", attr(context, R.attr.ccSurfaceColor));
            screenBg = color(json, "screenBg", background);
            listBg = color(json, "listBg", surface);
            rowBg = color(json, "rowBg", surface);
            primary = color(json, "primary", attr(context, R.attr.ccAccentColor));
            secondary = color(json, "secondary", primary);
            accent = color(json, "accent", attr(context, R.attr.ccAccentColor));
            incoming = color(json, "incomingBubble", attr(context, R.attr.ccBubbleOtherColor));
            incoming2 = color(json, "incomingBubble2", incoming);
            outgoing = color(json, "outgoingBubble", attr(context, R.attr.ccBubbleMeColor));
            outgoing2 = color(json, "outgoingBubble2", outgoing);
            text = color(json, "text", attr(context, R.attr.ccTextColor));
            muted = color(json, "muted", attr(context, R.attr.ccTextMutedColor));
            // Without a theme value, the border is 30% muted over surface, a soft line that
            // follows the surface colour.
            bubbleBorder = color(json, "bubbleBorder", blend(muted, surface, 0.30f));
            dividerColor = color(json, "dividerColor", bubbleBorder);
            rowUnreadBg = color(json, "rowUnreadBg", blend(primary, rowBg, 0.12f));
            buttonBg = color(json, "buttonBg", surface);
            buttonText = color(json, "buttonText", text);
            buttonBorder = color(json, "buttonBorder", blend(muted, surface, 0.35f));
            controlBg = color(json, "controlBg", buttonBg);
            controlCheckedBg = color(json, "controlCheckedBg", accent);
            controlBorder = color(json, "controlBorder", buttonBorder);
            composerBarBg = color(json, "composerBarBg", surface);
            composerBg = color(json, "composerBg", surface);
            richCardBg = color(json, "richCardBg", surface);
            badgeBg = color(json, "badgeBg", accent);
            badgeText = color(json, "badgeText", Color.WHITE);
            badgeDmBg = color(json, "badgeDmBg", blend(primary, surface, 0.26f));
            badgeDmText = color(json, "badgeDmText", primary);
            badgeFriendBg = color(json, "badgeFriendBg", blend(accent, surface, 0.24f));
            badgeFriendText = color(json, "badgeFriendText", accent);
            sectionBg = color(json, "sectionBg", blend(primary, surface, 0.14f));
            sectionText = color(json, "sectionText", primary);
            sectionBorder = color(json, "sectionBorder", blend(primary, surface, 0.28f));
            sectionActiveBg = color(json, "sectionActiveBg", primary);
            sectionActiveText = color(json, "sectionActiveText", Color.WHITE);
            reactionBg = color(json, "reactionBg", controlBg);
            reactionText = color(json, "reactionText", text);
            reactionOwnBg = color(json, "reactionOwnBg", blend(outgoing, surface, 0.72f));
            sendButtonBg = color(json, "sendButtonBg", accent);
            sendButtonText = color(json, "sendButtonText", badgeText);
            sendButtonBorder = color(json, "sendButtonBorder", sendButtonBg);
            // These button groups are not read from the JSON; each copies the group before it, so
            // all of them end up equal to buttonBg, buttonText and buttonBorder.
            iconButtonBg = buttonBg;
            iconButtonText = buttonText;
            iconButtonBorder = buttonBorder;
            refreshButtonBg = iconButtonBg;
            refreshButtonText = iconButtonText;
            refreshButtonBorder = iconButtonBorder;
            mediaButtonBg = refreshButtonBg;
            mediaButtonText = refreshButtonText;
            mediaButtonBorder = refreshButtonBorder;
            newChatButtonBg = mediaButtonBg;
            newChatButtonText = mediaButtonText;
            newChatButtonBorder = mediaButtonBorder;
            settingsRefreshButtonBg = newChatButtonBg;
            settingsRefreshButtonText = newChatButtonText;
            settingsRefreshButtonBorder = newChatButtonBorder;
            settingsApplyButtonBg = settingsRefreshButtonBg;
            settingsApplyButtonText = settingsRefreshButtonText;
            settingsApplyButtonBorder = settingsRefreshButtonBorder;
            logoutButtonBg = settingsApplyButtonBg;
            logoutButtonText = settingsApplyButtonText;
            logoutButtonBorder = settingsApplyButtonBorder;
            dialogBg = color(json, "dialogBg", surface);
            dialogText = color(json, "dialogText", text);
            dialogMuted = color(json, "dialogMuted", muted);
            dialogBorder = color(json, "dialogBorder", dividerColor);
            senderNameText = color(json, "senderNameText", accent);
            ownSenderNameText = color(json, "ownSenderNameText", senderNameText);
            keshNameText = color(json, "keshNameText", senderNameText);
            messageTimeText = color(json, "messageTimeText", muted);
            shadowColor = color(json, "shadowColor", Color.BLACK);
            JSONObject gradients = root == null ? null : root.optJSONObject("gradients");
            // A missing "gradients" object means gradients are on.
            this.gradients = gradients == null || gradients.optBoolean("enabled", true);
            // The angle may be 360, which orientationForAngle treats the same as 0.
            gradientAngle = metric(gradients, "angle", 135, 0, 360);
            gradientStrength = metric(gradients, "strength", 62, 0, 100);
            JSONObject metrics = root == null ? null : root.optJSONObject("metrics");
            screenPadding = metric(metrics, "screenPadding", 8, 0, 28);
            toolbarHeight = metric(metrics, "toolbarHeight", 62, 44, 96);
            toolbarRadius = metric(metrics, "toolbarRadius", 0, 0, 36);
            toolbarPaddingX = metric(metrics, "toolbarPaddingX", 16, 6, 32);
            rowHeight = metric(metrics, "rowHeight", 72, 48, 118);
            rowRadius = metric(metrics, "rowRadius", 0, 0, 36);
            rowGap = metric(metrics, "rowGap", 0, 0, 24);
            avatarSize = metric(metrics, "avatarSize", 44, 28, 78);
            iconButtonSize = metric(metrics, "iconButtonSize", 30, 22, 58);
            bubbleRadius = metric(metrics, "bubbleRadius", 18, 4, 42);
            bubblePadding = metric(metrics, "bubblePadding", 12, 4, 28);
            bubbleBorderWidth = metric(metrics, "bubbleBorderWidth", 1, 0, 4);
            bubbleMaxWidth = metric(metrics, "bubbleMaxWidth", 76, 52, 96);
            messageTextSize = metric(metrics, "messageTextSize", 15, 12, 24);
            cardRadius = metric(metrics, "cardRadius", 18, 6, 42);
            composerHeight = metric(metrics, "composerHeight", 48, 38, 84);
            // The default of 999 dp makes the composer fully rounded at the ends; themes cannot go
            // below 8 dp.
            composerRadius = metric(metrics, "composerRadius", 999, 8, 999);
            buttonRadius = metric(metrics, "buttonRadius", 16, 4, 42);
            buttonPaddingY = metric(metrics, "buttonPaddingY", 12, 4, 24);
            buttonPaddingX = metric(metrics, "buttonPaddingX", 12, 4, 28);
            shadowStrength = metric(metrics, "shadowStrength", 40, 0, 100);
            shadowDirection = metric(metrics, "shadowDirection", 90, 0, 360);
            // With no "layout" object, layout() returns null for every id and no offsets or
            // scaling are applied.
            layout = root == null ? null : root.optJSONObject("layout");
        }

        /**
         * These accessors give palette colours as #rrggbb strings; surfaceAltHex mixes 82% surface
         * with 18% background.
         */
        public String backgroundHex() { return hex(background); }
        public String surfaceHex() { return hex(surface); }
        public String surfaceAltHex() { return hex(blend(surface, background, 0.82f)); }
        public String textHex() { return hex(text); }
        public String mutedHex() { return hex(muted); }
        public String borderHex() { return hex(bubbleBorder); }
        public String richCardBgHex() { return hex(richCardBg); }
    }
}
