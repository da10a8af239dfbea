/*
 * Runs one chat screen: it shows a conversation's messages, keeps them current and sends text,
 * media, reactions, edits and deletes through the api object. A full reload (loadMessages(true))
 * replaces the list and resets the paging bounds. A poll every 3 seconds (loadMessages(false))
 * appends only unseen ids, and scrolling up near the top pages in older messages. The fields
 * oldestId, newestId and the two loading flags are shared by these paths and keep them from
 * overlapping. Camera and picker results come back through launchers registered as fields, using
 * pendingCameraUri and pendingCameraAction to carry state across the round trip, and all network
 * calls run off the main thread and post their UI work back with runOnUiThread.
 */
package org.jalnorix.messenger;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends BaseActivity {
    /**
     * Emoji offered in the long-press menu, laid out four per row, so these 22 entries give five
     * full rows and a sixth of two.
     */
    private static final String[] REACTIONS = new String[]{
            "👍", "👎", "\u2764\ufe0f", "🧡", "💛", "💚", "💙", "💜", "🙂", "😮",
            "😂", "😭", "😡", "👏", "🎉", "🙏", "💰", "🔥", "💩", "🥳",
            "🤯", "✅"
    };

    private JalnoRixApi api;
    private ConversationRef ref;
    private RecyclerView recyclerView;
    private EditText messageInput;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ChatTranslatorController translatorController;
    /**
     * Id of the last message in the adapter list; 0 means nothing is loaded yet, and polls then
     * ask with 0.
     */
    private int newestId = 0;
    /**
     * Id of the first message in the adapter list; loadOlderMessages refuses to page while this is
     * 0 or less.
     */
    private int oldestId = 0;
    /**
     * Set while an older page is being fetched, so repeated scroll callbacks start only one fetch.
     */
    private boolean loadingOlder = false;
    /**
     * True only during a poll, which blocks paging in older messages until the poll's merge is
     * done.
     */
    private boolean loadingNewer = false;
    /**
     * Set once a request for older messages returns nothing; a full reload clears it again.
     */
    private boolean reachedStart = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls for new messages and schedules itself again 3000 ms later, so it keeps running until
     * onPause removes it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            loadMessages(false);
            handler.postDelayed(this, 3000);
        }
    };
    /**
     * Codes stored in pendingCameraAction so the permission callback knows which capture to start;
     * 0 means none is waiting.
     */
    private static final int CAMERA_ACTION_IMAGE = 1;
    private static final int CAMERA_ACTION_VIDEO = 2;
    /**
     * Content uri of the file a camera app is writing into; it is saved across recreation and
     * cleared once a result arrives.
     */
    private Uri pendingCameraUri;
    private int pendingCameraAction = 0;
    /**
     * Next id for an optimistic, not yet sent message; it counts down from -1, so each pending
     * entry gets its own negative id.
     */
    private int pendingMessageSeq = -1;
    /**
     * Handles the media picker result by gathering every picked uri, taking persistable read
     * access where allowed, and uploading the whole batch.
     */
    private final ActivityResultLauncher<Intent> mediaPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                Intent data = result.getData();
                java.util.List<Uri> uris = new ArrayList<>();

                if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    ClipData clipData = data.getClipData();
                    // At most 12 items are taken from a multi-select; with 15 picked, only the
                    // first 12 are kept.
                    int count = Math.min(clipData.getItemCount(), 12);
                    for (int i = 0; i < count; i++) {
                        Uri uri = clipData.getItemAt(i) == null ? null : clipData.getItemAt(i).getUri();
                        if (uri != null && !uris.contains(uri)) uris.add(uri);
                    }
                }

                // A single pick arrives as getData rather than clip data; it is added only if the
                // clip loop did not already collect it.
                Uri singleUri = data.getData();
                if (singleUri != null && !uris.contains(singleUri)) uris.add(singleUri);
                if (uris.isEmpty()) return;

                // Keeps only the read and write grant bits the result carried; read is always
                // added, and a uri that refuses persistence just throws and is skipped.
                int grant = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                for (Uri picked : uris) {
                    try {
                        getContentResolver().takePersistableUriPermission(picked, grant | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {
                    }
                }
                uploadUris(uris);
            }
    );
    /**
     * After a photo capture the pending uri is cleared first, then uploaded as JPEG only if the
     * camera reported success and the file holds at least one byte.
     */
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            success -> {
                Uri captured = pendingCameraUri;
                pendingCameraUri = null;
                if (success && hasUsableCapturedContent(captured)) uploadUri(captured, "image/jpeg");
            }
    );
    /**
     * Uses the uri the video app returned if there is one; otherwise it falls back to the file it
     * was asked to write, but only when that file is not empty.
     */
    private final ActivityResultLauncher<Intent> captureVideo = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Uri target = null;
                if (result.getData() != null && result.getData().getData() != null) {
                    target = result.getData().getData();
                } else if (hasUsableCapturedContent(pendingCameraUri)) {
                    target = pendingCameraUri;
                }
                pendingCameraUri = null;
                if (target != null) uploadUri(target, "video/mp4");
            }
    );
    /**
     * Finishes a camera request that had to wait for permission, taking and resetting the stored
     * action so a later grant cannot replay it.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                int action = pendingCameraAction;
                pendingCameraAction = 0;
                if (!granted) {
                    Snackbar.make(messageInput, R.string.camera, Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (action == CAMERA_ACTION_IMAGE) launchCameraImageInternal();
                else if (action == CAMERA_ACTION_VIDEO) launchCameraVideoInternal();
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_chat);

        // The conversation comes only from the launching intent's "ref" extra; without it the
        // screen closes at once.
        ConversationRef extractedRef = (ConversationRef) getIntent().getSerializableExtra("ref");
        if (extractedRef == null) {
            finish();
            return;
        }
        this.ref = extractedRef;
        // A photo or video being taken survives the screen being made anew, as on rotation.
        if (savedInstanceState != null) pendingCameraUri = savedInstanceState.getParcelable("pending_camera_uri");

        api = new JalnoRixApi(this);
        recyclerView = findViewById(R.id.messageRecycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // No item animator, so the list submits made by polls and paging don't animate rows moving
        // around.
        recyclerView.setItemAnimator(null);
        adapter = new MessageAdapter(new MessageAdapter.Listener() {
            @Override
            public void onLongPress(ChatMessage message, View anchor) {
                showMessageMenu(message, anchor);
            }

            @Override
            public void onQuickReply(ChatMessage message, String reply) {
                sendQuickReply(reply);
            }
        });
        recyclerView.setAdapter(adapter);
        messageInput = findViewById(R.id.messageInput);

        // The translator controller shares the adapter, list and layout manager, and is told about
        // scrolls, list changes and lifecycle events below.
        translatorController = new ChatTranslatorController(
                this,
                api,
                adapter,
                recyclerView,
                layoutManager,
                findViewById(R.id.chatTranslatorButton),
                findViewById(R.id.chatTranslatorCode),
                ref
        );

        TextView title = findViewById(R.id.chatTitle);
        TextView subtitle = findViewById(R.id.chatSubtitle);
        title.setText(ref.label);
        // The subtitle falls back to the label for the conversation kind when the reference
        // carries none.
        subtitle.setText(TextUtils.isEmpty(ref.subtitle) ? titleForKind(ref.kind) : ref.subtitle);
        setTitle("ClanCa$h - " + titleForKind(ref.kind));

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.chatRefreshButton).setOnClickListener(v -> loadMessages(true));
        findViewById(R.id.sendButton).setOnClickListener(v -> send());
        findViewById(R.id.attachButton).setOnClickListener(this::showAttachMenu);
        findViewById(R.id.cameraButton).setOnClickListener(v -> launchCameraImage());

        View root = findViewById(R.id.chatRoot);
        View composerBar = findViewById(R.id.composerBar);
        // Pads the root by the status bar height and lifts the composer by the bottom inset of
        // system bars and keyboard plus 8 dp, so the input stays above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets systemBarsAndIme = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(0, statusBars.top, 0, 0);
            composerBar.setPadding(
                    composerBar.getPaddingLeft(),
                    composerBar.getPaddingTop(),
                    composerBar.getPaddingRight(),
                    systemBarsAndIme.bottom + dp(8)
            );
            return insets;
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (translatorController != null) translatorController.onScrolled();
                // Scrolling up (dy below 0) with one of the first six rows visible pages in older
                // messages; the guards in loadOlderMessages stop repeat fetches.
                if (dy < 0 && layoutManager != null && layoutManager.findFirstVisibleItemPosition() <= 5) {
                    loadOlderMessages();
                }
            }
        });

        CustomTheme.applyChat(this);
        tintButtons();
        loadMessages(true);
    }

    /**
     * With the custom theme on, the theme styles the chat views itself; otherwise each toolbar and
     * composer button is tinted with the accent color.
     */
    private void tintButtons() {
        if (CustomTheme.isEnabled(this)) {
            CustomTheme.applyChat(this);
            return;
        }
        int color = CustomTheme.resolveAccent(this);
        ((ImageButton) findViewById(R.id.backButton)).setColorFilter(color);
        ((ImageButton) findViewById(R.id.chatRefreshButton)).setColorFilter(color);
        ((TextView) findViewById(R.id.chatTranslatorButton)).setTextColor(color);
        ((ImageButton) findViewById(R.id.attachButton)).setColorFilter(color);
        ((ImageButton) findViewById(R.id.cameraButton)).setColorFilter(color);
        ((ImageButton) findViewById(R.id.sendButton)).setColorFilter(color);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first poll runs 2 seconds after resuming, then every 3 seconds from pollRunnable.
        handler.postDelayed(pollRunnable, 2000);
        if (translatorController != null) translatorController.onResume();
    }

    @Override
    protected void onPause() {
        if (translatorController != null) translatorController.onPause();
        super.onPause();
        // Removing the callback here stops the self-rescheduling poll while the screen is not in
        // front.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the capture target so a result delivered after recreation can still find its file.
        outState.putParcelable("pending_camera_uri", pendingCameraUri);
    }

    @Override
    protected void onDestroy() {
        if (translatorController != null) translatorController.onDestroy();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel; 8 dp at density 2.625 is 21 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Maps the short kind codes to display strings, with any other code shown as a direct message;
     * kind must not be null, since a switch on a null String throws.
     */
    private String titleForKind(String kind) {
        switch (kind) {
            case "ff": return getString(R.string.friend_family);
            case "ch": return getString(R.string.general_channel);
            case "fam": return getString(R.string.family_channel);
            case "gdm": return getString(R.string.group_dm);
            case "assistant": return getString(R.string.assistant);
            default:
                return getString(R.string.direct_message);
        }
    }

    /**
     * Menu item ids 1, 2 and 3 pick media, take a photo and record a video.
     */
    private void showAttachMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, R.string.pick_media);
        popup.getMenu().add(0, 2, 1, R.string.camera);
        popup.getMenu().add(0, 3, 2, R.string.capture_video);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                // The document picker is limited to images and videos, allows several at once, and
                // asks for persistable read access for the upload.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                mediaPicker.launch(Intent.createChooser(intent, getString(R.string.pick_media)));
            } else if (item.getItemId() == 2) {
                launchCameraImage();
            } else if (item.getItemId() == 3) {
                launchCameraVideo();
            }
            return true;
        });
        popup.show();
    }

    private void launchCameraImage() {
        if (!ensureCameraPermission(CAMERA_ACTION_IMAGE)) return;
        launchCameraImageInternal();
    }

    private void launchCameraVideo() {
        if (!ensureCameraPermission(CAMERA_ACTION_VIDEO)) return;
        launchCameraVideoInternal();
    }

    /**
     * Returns true when the camera permission is already held; otherwise it records the action,
     * starts the request and returns false, and the permission callback continues the capture.
     */
    private boolean ensureCameraPermission(int action) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            pendingCameraAction = 0;
            return true;
        }
        pendingCameraAction = action;
        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
        return false;
    }

    private void launchCameraImageInternal() {
        Intent probe = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Stops early with a notice when no app on the device handles photo capture.
        if (probe.resolveActivity(getPackageManager()) == null) {
            Snackbar.make(messageInput, R.string.camera, Snackbar.LENGTH_SHORT).show();
            return;
        }

        try {
            // The photo goes to a new temp file in the cache dir, exposed through this app's
            // FileProvider so the camera app can write to it.
            File photo = File.createTempFile("ccm_", ".jpg", getCacheDir());
            pendingCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    photo
            );
            grantUriPermissionsToCameraApps(probe, pendingCameraUri);
            takePicture.launch(pendingCameraUri);
        } catch (IOException e) {
            pendingCameraUri = null;
            // On a failed file creation no capture is pending, so the uri is cleared before
            // showing the error.
            Snackbar.make(messageInput, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    private void launchCameraVideoInternal() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            Snackbar.make(messageInput, R.string.capture_video, Snackbar.LENGTH_SHORT).show();
            return;
        }

        try {
            File video = File.createTempFile("ccm_", ".mp4", getCacheDir());
            pendingCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    video
            );
            // The output uri is given both as EXTRA_OUTPUT and as clip data with grant flags, so
            // the grants reach the video app with the intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("jalnorix-video", pendingCameraUri));
            grantUriPermissionsToCameraApps(intent, pendingCameraUri);
            captureVideo.launch(intent);
        } catch (IOException e) {
            pendingCameraUri = null;
            Snackbar.make(messageInput, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Grants read and write on the target uri to every package that can handle the capture intent,
     * since the user may pick any of them; a failing grant is ignored for that package.
     */
    private void grantUriPermissionsToCameraApps(Intent intent, Uri target) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> cameraApps = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo cameraApp : cameraApps) {
            try {
                grantUriPermission(cameraApp.activityInfo.packageName, target, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Counts a captured file as usable only if it opens and yields at least one byte, so an empty
     * temp file left by a cancelled capture is never uploaded.
     */
    private boolean hasUsableCapturedContent(Uri target) {
        if (target == null) return false;
        try (InputStream input = getContentResolver().openInputStream(target)) {
            if (input == null) return false;
            return input.read() != -1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shows the server's message when it is non-blank, trimmed; otherwise the generic
     * sign-in-again text.
     */
    private void handleAuthExpired(@Nullable Exception error) {
        String message = getString(R.string.auth_relogin_required);
        if (error != null && error.getMessage() != null && !error.getMessage().trim().isEmpty()) {
            message = error.getMessage().trim();
        }
        Snackbar.make(messageInput, message, Snackbar.LENGTH_LONG).show();
    }

    private void uploadUri(Uri uri, String mimeType) {
        if (uri == null) return;
        java.util.List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        uploadUris(uris, mimeType);
    }

    private void uploadUris(java.util.List<Uri> uris) {
        uploadUris(uris, null);
    }

    /**
     * Uploads the uris one after another on a background thread, showing "current of total"
     * progress for each, and reloads the whole list once all succeed.
     */
    private void uploadUris(java.util.List<Uri> uris, @Nullable String fixedMimeType) {
        // A null or empty batch does nothing, so no progress notice is shown for it.
        if (uris == null || uris.isEmpty()) return;
        Snackbar.make(messageInput, getString(R.string.uploading_batch, 1, uris.size()), Snackbar.LENGTH_SHORT).show();
        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
            int index = 0;
            int total = uris.size();
            for (Uri uri : uris) {
                index++;
                int current = index;
                runOnUiThread(() -> Snackbar.make(messageInput, getString(R.string.uploading_batch, current, total), Snackbar.LENGTH_SHORT).show());
                try {
                    // fixedMimeType is null for picker uploads and a fixed type for camera
                    // captures.
                    api.uploadMedia(this, ref, uri, fixedMimeType);
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        if (e instanceof AuthExpiredException) {
                            handleAuthExpired(e);
                        } else {
                            Snackbar.make(messageInput, e.getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    });
                    // The first failure ends the batch: with three uris and the second failing,
                    // the third is never sent and no reload happens.
                    return;
                }
            }
            runOnUiThread(() -> loadMessages(true));
        });
    }

    /**
     * Takes the bounds from the ends of the list, which is kept oldest first; an empty or null
     * list leaves both ids unchanged.
     */
    private void refreshBounds(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return;
        oldestId = messages.get(0).id;
        newestId = messages.get(messages.size() - 1).id;
    }

    /**
     * true means a full reload that shows errors; false means a quiet poll that appends only
     * messages newer than newestId.
     */
    private void loadMessages(boolean showErrors) {
        // Whether to follow new messages is decided before fetching, since the list and scroll
        // position change afterwards.
        boolean wasNearBottom = showErrors || isNearBottom();
        if (showErrors) {
            reachedStart = false;
            newestId = 0;
            oldestId = 0;
        }
        // Only a poll marks itself as loading newer; the finally clause below clears the flag
        // whatever the outcome.
        loadingNewer = !showErrors;
        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
            try {
                int since = showErrors ? 0 : newestId;
                List<ChatMessage> messages = api.listMessages(ref, since, 0, showErrors);
                // A poll that finds nothing causes no UI work, while a full reload always replaces
                // the list, even with an empty result.
                if (!messages.isEmpty() || showErrors) {
                    runOnUiThread(() -> {
                        if (showErrors) {
                            adapter.submit(messages);
                            if (translatorController != null) translatorController.onMessagesChanged();
                            refreshBounds(messages);
                        } else {
                            // Appends each fetched message whose id is not already shown, so a
                            // message fetched twice appears once and the order stays oldest first.
                            java.util.List<ChatMessage> merged = new ArrayList<>(adapter.getItems());
                            for (ChatMessage message : messages) {
                                boolean exists = false;
                                for (ChatMessage current : merged) {
                                    if (current.id == message.id) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) merged.add(message);
                            }
                            adapter.submit(merged);
                            if (translatorController != null) translatorController.onMessagesChanged();
                            refreshBounds(merged);
                        }
                        // Marks read up to newestId on its own thread, but never for the assistant
                        // conversation and not while nothing is loaded; a failure there is
                        // dropped.
                        if (newestId > 0 && !"assistant".equals(ref.kind)) {
                            java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
                                try {
                                    api.markRead(ref, newestId);
                                } catch (Exception ignored) {
                                }
                            });
                        }
                        // A full reload always jumps to the newest message; a poll does so only if
                        // the user was already near the bottom.
                        if (adapter.getItemCount() > 0 && (showErrors || wasNearBottom)) {
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    });
                }
            } catch (Exception e) {
                // Errors from a poll are not shown, so a brief network loss doesn't raise a notice
                // every 3 seconds.
                if (showErrors) {
                    runOnUiThread(() -> {
                        if (e instanceof AuthExpiredException) {
                            handleAuthExpired(e);
                        } else {
                            Snackbar.make(messageInput, e.getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            } finally {
                loadingNewer = false;
            }
        });
    }

    /**
     * Pages in messages before oldestId unless a page or poll is running, the start was reached,
     * or nothing is loaded yet.
     */
    private void loadOlderMessages() {
        if (loadingOlder || loadingNewer || reachedStart || oldestId <= 0) return;
        loadingOlder = true;

        // The first visible row and its top offset are noted before fetching so the view can be
        // put back in the same place after rows are prepended.
        int firstVisible = layoutManager == null ? 0 : layoutManager.findFirstVisibleItemPosition();
        View firstView = layoutManager == null ? null : layoutManager.findViewByPosition(firstVisible);
        int offsetTop = firstView == null ? 0 : firstView.getTop();

        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
            try {
                List<ChatMessage> older = api.listMessages(ref, 0, oldestId, false);
                // An empty page means there is nothing older, so no further paging runs until a
                // full reload resets reachedStart.
                if (older.isEmpty()) {
                    reachedStart = true;
                    return;
                }
                runOnUiThread(() -> {
                    // Puts the older page first and then every current message not in that page,
                    // so overlaps are dropped and the order stays oldest first.
                    java.util.List<ChatMessage> merged = new ArrayList<>(older);
                    for (ChatMessage current : adapter.getItems()) {
                        boolean exists = false;
                        for (ChatMessage incoming : merged) {
                            if (incoming.id == current.id) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) merged.add(current);
                    }
                    // Rows added above the anchor; for example 40 shown plus 20 fetched with 2
                    // overlapping gives 58, so 18 were inserted.
                    int insertedCount = Math.max(0, merged.size() - adapter.getItemCount());
                    adapter.submit(merged);
                    if (translatorController != null) translatorController.onMessagesChanged();
                    refreshBounds(merged);
                    if (layoutManager != null) {
                        // Shifting the anchor by the inserted count keeps the same message under
                        // the user's finger: first visible 3 with 18 inserted scrolls to 21 at the
                        // old offset.
                        layoutManager.scrollToPositionWithOffset(firstVisible + insertedCount, offsetTop);
                    }
                });
            } catch (Exception ignored) {
            } finally {
                loadingOlder = false;
            }
        });
    }

    /**
     * A quick reply goes through the same path as typed text, so it is shown as pending and sent;
     * empty text is ignored.
     */
    private void sendQuickReply(String text) {
        if (TextUtils.isEmpty(text)) return;
        messageInput.setText(text);
        messageInput.setSelection(messageInput.getText().length());
        send();
    }

    /**
     * Near the bottom means the last visible row is within the final three: with 50 items, last
     * visible 47 counts and 46 does not. No layout or no items counts as near.
     */
    private boolean isNearBottom() {
        if (layoutManager == null || adapter == null) return true;
        int itemCount = adapter.getItemCount();
        if (itemCount <= 0) return true;
        return layoutManager.findLastVisibleItemPosition() >= itemCount - 3;
    }

    /**
     * Shows the text at once as a pending message from "you", with a placeholder time, and returns
     * its negative id so a failed send can remove exactly that entry.
     */
    private int addPendingMessage(String body) {
        ChatMessage pending = new ChatMessage();
        pending.id = pendingMessageSeq--;
        pending.kind = ref.kind;
        pending.body = body;
        pending.bodyText = body;
        pending.mine = true;
        pending.fromLabel = getString(R.string.you);
        pending.createdAt = "…";
        pending.pending = true;
        List<ChatMessage> next = new ArrayList<>(adapter.getItems());
        next.add(pending);
        adapter.submit(next);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        return pending.id;
    }

    /**
     * Drops the pending entry by id and recomputes the bounds from what remains.
     */
    private void removePendingMessage(int pendingId) {
        List<ChatMessage> next = new ArrayList<>();
        for (ChatMessage message : adapter.getItems()) {
            if (message.id != pendingId) next.add(message);
        }
        adapter.submit(next);
        refreshBounds(next);
    }

    /**
     * Clears the input and shows a pending entry before the network call; on success a full reload
     * replaces the list with the server's copy, which drops the pending entry.
     */
    private void send() {
        String text = messageInput.getText() == null ? "" : messageInput.getText().toString().trim();
        if (text.isEmpty()) return;
        messageInput.setText("");
        int pendingId = addPendingMessage(text);
        java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
            try {
                api.sendMessage(ref, text);
                runOnUiThread(() -> loadMessages(true));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    removePendingMessage(pendingId);
                    // Puts the failed text back only if the user hasn't typed something new in the
                    // meantime.
                    if (messageInput.getText() == null || messageInput.getText().toString().trim().isEmpty()) {
                        messageInput.setText(text);
                        messageInput.setSelection(messageInput.getText().length());
                    }
                    if (e instanceof AuthExpiredException) {
                        handleAuthExpired(e);
                    } else {
                        Snackbar.make(messageInput, e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Builds the long-press dialog: reactions for non-system messages, copy for all, and edit and
     * delete only for the user's own non-system messages.
     */
    private void showMessageMenu(ChatMessage message, View anchor) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        container.setPadding(pad, pad, pad, pad);

        if (!message.isSystem) {
            TextView reactTitle = new TextView(this);
            reactTitle.setText(R.string.reaction_choose);
            reactTitle.setTextSize(15f);
            reactTitle.setTypeface(reactTitle.getTypeface(), Typeface.BOLD);
            container.addView(reactTitle);

            GridLayout reactions = new GridLayout(this);
            reactions.setColumnCount(4);
            reactions.setUseDefaultMargins(false);
            reactions.setPadding(0, dp(10), 0, dp(8));
            for (String reaction : REACTIONS) {
                TextView button = buildActionChip(reaction);
                button.setTextSize(22f);
                button.setOnClickListener(v -> {
                    dialog.dismiss();
                    // The reaction is shown locally at once; the list is reloaded only after the
                    // server accepts it.
                    adapter.applyLocalReaction(message.id, reaction);
                    java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
                        try {
                            api.reactToMessage(message, reaction);
                            runOnUiThread(() -> loadMessages(true));
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                if (e instanceof AuthExpiredException) {
                                    handleAuthExpired(e);
                                } else {
                                    Snackbar.make(messageInput, e.getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                });
                reactions.addView(button);
            }
            container.addView(reactions);
        }

        container.addView(buildActionRow(getString(R.string.copy_text), v -> {
            dialog.dismiss();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies the plain bodyText when it is present and falls back to the raw body
            // otherwise.
            clipboard.setPrimaryClip(ClipData.newPlainText("message", TextUtils.isEmpty(message.bodyText) ? message.body : message.bodyText));
            Snackbar.make(messageInput, R.string.copied, Snackbar.LENGTH_SHORT).show();
        }));

        if (message.mine && !message.isSystem) {
            container.addView(buildActionRow(getString(R.string.edit_message), v -> {
                dialog.dismiss();
                showEditDialog(message);
            }));
            container.addView(buildActionRow(getString(R.string.delete_message), v -> {
                dialog.dismiss();
                showDeleteDialog(message);
            }));
        }
        dialog.setView(container);
        dialog.show();
    }

    /**
     * Width 0 with column weight 1 lets the four chips in each grid row share the width equally.
     */
    private TextView buildActionChip(String label) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setBackgroundResource(R.drawable.bg_chip);
        button.setPadding(dp(14), dp(10), dp(14), dp(10));
        button.setGravity(Gravity.CENTER);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(0, 0, dp(8), dp(8));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Builds a full-width clickable row with an 8 dp top gap, used for each text action in the
     * menu.
     */
    private TextView buildActionRow(String label, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setBackgroundResource(R.drawable.bg_chip);
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(8);
        button.setLayoutParams(params);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Opens a multi-line editor filled with the message's plain text, or its body when that is
     * empty, and on save sends the edited text and reloads the list.
     */
    private void showEditDialog(ChatMessage message) {
        EditText input = new EditText(this);
        input.setText(TextUtils.isEmpty(message.bodyText) ? message.body : message.bodyText);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(3);
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(this)
                .setTitle(R.string.edit_message)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
                        try {
                            api.updateMessage(message, input.getText().toString());
                            runOnUiThread(() -> loadMessages(true));
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                if (e instanceof AuthExpiredException) {
                                    handleAuthExpired(e);
                                } else {
                                    Snackbar.make(messageInput, e.getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Asks for confirmation before deleting, then deletes on a background thread and reloads the
     * list on success.
     */
    private void showDeleteDialog(ChatMessage message) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_confirm)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
                        try {
                            api.deleteMessage(message);
                            runOnUiThread(() -> loadMessages(true));
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                if (e instanceof AuthExpiredException) {
                                    handleAuthExpired(e);
                                } else {
                                    Snackbar.make(messageInput, e.getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
