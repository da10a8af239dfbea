/*
 * Robolectric tests drive the chat screen against a TestBackend server, started and logged in as
 * "alice" before each test. They cover the message list's paging, polling and read marks, the
 * composer, photo and camera uploads, and the long-press menu. Each test opens a ChatActivity for
 * a group made by gdm and waits until the MessageAdapter holds an expected count. It then reads
 * rows through row, which binds a fresh holder instead of reading the laid-out list. A second
 * user, "bob", acts through TestBackend.Peer. The static helpers are package-visible, and the
 * other test classes reuse them.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Alice's client, set anew in logIn before every test; tests use it to seed messages straight
     * over the API rather than through the screen.
     */
    private JalnoRixApi api;

    @Before
    public void logIn() throws Exception {
        // The backend has to be running before login can talk to it.
        TestBackend.start();
        api = TestBackend.login("alice");
    }

    @Test
    public void chatShowsTailPagesOlderPollsRefreshesAndMarksRead() throws Exception {
        ConversationRef ref = gdm(api);
        // A new group already holds one item, so after this it holds 82: the system item, then m1
        // to m81.
        for (int i = 1; i <= 81; i++) api.sendMessage(ref, "m" + i);
        ChatActivity activity = open(ref);
        MessageAdapter adapter = adapter(activity);
        // The screen loads a tail page of 80, so of the 82 items it shows m2 to m81; m1 and the
        // system item stay unloaded.
        TestBackend.waitFor(() -> adapter.getItemCount() == 80);
        assertEquals("m2", adapter.getMessageAt(0).body);
        assertEquals("m81", text(row(activity, 79), R.id.bodyText));

        RecyclerView list = activity.findViewById(R.id.messageRecycler);
        // Brings the list near its top so the next upward scroll reaches the start of what is
        // loaded.
        list.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        // A one-pixel upward scroll at the top asks for the older page; the two missing items
        // arrive, giving 82 with the system item first.
        list.scrollBy(0, -1);
        TestBackend.waitFor(() -> adapter.getItemCount() == 82);
        assertTrue(adapter.getMessageAt(0).isSystem);

        // The nanoTime suffix keeps the text unique, so the match below can only be Bob's new
        // message.
        String text = "Bob at " + System.nanoTime();
        // Bob's reply carries the new message's id, which the read mark checked below must reach.
        int bobId = new TestBackend.Peer("bob").chat(say(ref, text)).getJSONObject("message").getInt("id");
        // Moves the main looper's clock on 3 s so timers the screen has posted there, such as its
        // poll, get to run and fetch Bob's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestBackend.waitFor(() -> adapter.getItemCount() == 83);
        assertEquals(text, text(row(activity, 82), R.id.bodyText));
        // The screen must mark the conversation read up to Bob's message; String.valueOf turns a
        // missing request into "null" instead of throwing.
        TestBackend.waitFor(() -> String.valueOf(TestBackend.SERVER.last("mark_read")).contains("\"last_id\":" + bobId));

        // Bob edits his message on the server; the screen is not told, so only a reload can show
        // it.
        new TestBackend.Peer("bob").chat(new JSONObject().put("action", "update_message").put("kind", "gdm").put("message_id", bobId).put("body", "Bob again"));
        activity.findViewById(R.id.chatRefreshButton).performClick();
        // A refresh reloads just the tail page: 83 items shrink back to 80, and index 79, the
        // newest, now holds the edited body.
        TestBackend.waitFor(() -> adapter.getItemCount() == 80 && "Bob again".equals(adapter.getMessageAt(79).body));
    }

    @Test
    public void sendButtonPostsTheTextAndReloads() throws Exception {
        ChatActivity activity = open(gdm(api));
        MessageAdapter adapter = adapter(activity);
        // A fresh group shows its one system item before anything is sent.
        TestBackend.waitFor(() -> adapter.getItemCount() == 1);
        EditText input = activity.findViewById(R.id.messageInput);
        String text = "hello " + System.nanoTime();
        input.setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        // The message shows at once as pending, before the server answers, and the input is
        // cleared in the same click.
        assertTrue(adapter.getMessageAt(1).pending);
        assertEquals("", input.getText().toString());
        // Once the send succeeds the same row stops being pending; the count stays 2, so no
        // duplicate row is added.
        TestBackend.waitFor(() -> adapter.getItemCount() == 2 && !adapter.getMessageAt(1).pending);
        assertEquals(text, text(row(activity, 1), R.id.bodyText));
        assertTrue(TestBackend.SERVER.last("send").contains(text));
    }

    @Test
    public void blankTextIsNotSentAndAFailedSendRestoresTheText() throws Exception {
        ChatActivity activity = open(gdm(api));
        MessageAdapter adapter = adapter(activity);
        TestBackend.waitFor(() -> adapter.getItemCount() == 1);
        EditText input = activity.findViewById(R.id.messageInput);
        input.setText("   ");
        activity.findViewById(R.id.sendButton).performClick();
        // Checked right after the click: whitespace-only text adds no row at all, not even a
        // pending one.
        assertEquals(1, adapter.getItemCount());

        input.setText("lost words");
        // With the sessions dropped the next send fails as expired, which the screen reports with
        // the relogin text.
        TestBackend.SERVER.dropSessions();
        activity.findViewById(R.id.sendButton).performClick();
        TestBackend.waitFor(() -> TestBackend.shows(activity, activity.getString(R.string.auth_relogin_required)));
        // The failed send puts the text back in the input and leaves no pending row behind.
        assertEquals("lost words", input.getText().toString());
        assertEquals(1, adapter.getItemCount());
    }

    /** Two picked photos become one album row, and a poll (which re-submits the list) keeps it whole. */
    @Test
    public void pickedPhotosUploadAsOneAlbumThatAPollKeepsWhole() throws Exception {
        ConversationRef ref = gdm(api);
        ChatActivity activity = open(ref);
        MessageAdapter adapter = adapter(activity);
        TestBackend.waitFor(() -> adapter.getItemCount() == 1);
        // The attach button opens a popup menu; its first entry leads to a picker started for a
        // result.
        activity.findViewById(R.id.attachButton).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Two content URIs in one ClipData stand for a multi-select pick.
        ClipData picked = ClipData.newRawUri("", TestBackend.content("a.jpg", "photo a".getBytes()));
        picked.addItem(new ClipData.Item(TestBackend.content("b.jpg", "photo b".getBytes())));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        // Waits for any growth, then asserts exactly 2, so two photos that came as two rows would
        // fail.
        TestBackend.waitFor(() -> adapter.getItemCount() > 1);
        assertEquals(2, adapter.getItemCount());
        // The album row lays out one grid child per photo.
        assertEquals(2, ((GridLayout) row(activity, 1).findViewById(R.id.messageMediaGrid)).getChildCount());

        new TestBackend.Peer("bob").chat(say(ref, "Nice photos"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The poll adds Bob's text as the third item; the album row must still hold both photos
        // after the list is re-submitted.
        TestBackend.waitFor(() -> adapter.getItemCount() == 3);
        assertEquals(2, ((GridLayout) row(activity, 1).findViewById(R.id.messageMediaGrid)).getChildCount());
    }

    /** The composer's camera button hands a camera app a FileProvider URI; what it writes there uploads. */
    @Test
    public void cameraButtonUploadsThePhotoTheCameraWrites() throws Exception {
        // With the permission already granted, the camera button goes straight to the capture
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a fake camera activity that answers ACTION_IMAGE_CAPTURE in the default
        // category, so the capture intent has something to resolve to.
        shadowOf(TestBackend.app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(TestBackend.app().getPackageManager()).addIntentFilterForActivity(camera, capture);
        // The controller is kept so the screen can be recreated later in the test.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(TestBackend.app(), ChatActivity.class).putExtra("ref", gdm(api))).setup();
        ChatActivity activity = chat.get();
        TestBackend.waitFor(() -> adapter(activity).getItemCount() == 1);

        activity.findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The screen hands the camera a content URI rather than a file path.
        assertEquals("content", output.getScheme());
        // Writes bytes where the camera would, through the same content resolver.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write("camera photo".getBytes());
        }
        // The phone turned while the camera was open, so the chat is made anew before the photo comes back.
        ChatActivity turned = chat.recreate().get();
        // The result comes with no data, so the new screen can only upload if it still knows the
        // output URI handed out before recreation.
        shadowOf(turned).receiveResult(shot.intent, Activity.RESULT_OK, null);
        TestBackend.waitFor(() -> adapter(turned).getItemCount() == 2);
        assertEquals(View.VISIBLE, row(turned, 1).findViewById(R.id.messageImage).getVisibility());
    }

    @Test
    public void longPressReactsCopiesEditsAndDeletes() throws Exception {
        ConversationRef ref = gdm(api);
        // Seeds one message so row 1 holds Alice's own text.
        api.sendMessage(ref, "first words");
        ChatActivity activity = open(ref);
        MessageAdapter adapter = adapter(activity);
        TestBackend.waitFor(() -> adapter.getItemCount() == 2);
        int id = adapter.getMessageAt(1).id;

        // Each action long-presses row 1 and taps a label in the dialog; the first one reacts with
        // a thumbs-up.
        action(activity, "👍");
        TestBackend.waitFor(() -> String.valueOf(TestBackend.SERVER.last("react")).contains("\"message_id\":" + id));
        // The reaction row shows the emoji and its count.
        assertEquals("👍 1", text(row(activity, 1), R.id.reactionText));

        action(activity, activity.getString(R.string.copy_text));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("first words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        action(activity, activity.getString(R.string.edit_message));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(edit.getWindow().getDecorView(), "first words")).setText("second words");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the model and the bound row must change: the body and an "edited" suffix on the
        // meta line.
        TestBackend.waitFor(() -> "second words".equals(adapter.getMessageAt(1).body)
                && text(row(activity, 1), R.id.metaText).endsWith("edited"));

        action(activity, activity.getString(R.string.delete_message));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> adapter.getMessageAt(1).isDeleted());
    }

    /** Long-presses the message in row 1 and taps an entry of its dialog. */
    private static void action(ChatActivity activity, String label) {
        // The row is a freshly bound holder, so its long-press handler is the one the adapter sets
        // while binding.
        row(activity, 1).performLongClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
    }

    /**
     * Creates a new group with user 2 on every call, so no test sees another test's messages.
     */
    static ConversationRef gdm(JalnoRixApi api) throws Exception {
        return api.createGdm(Collections.singletonList(2));
    }

    /**
     * setup takes the screen through create, start and resume, with the conversation passed as the
     * "ref" extra.
     */
    static ChatActivity open(ConversationRef ref) {
        Intent intent = new Intent(TestBackend.app(), ChatActivity.class).putExtra("ref", ref);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    static MessageAdapter adapter(ChatActivity activity) {
        return (MessageAdapter) ((RecyclerView) activity.findViewById(R.id.messageRecycler)).getAdapter();
    }

    /** The row the list shows for this position, bound afresh by the screen's adapter. */
    static View row(ChatActivity activity, int position) {
        // View type 0 is passed whatever the position, so every row is built from the type-0
        // layout.
        MessageAdapter.Holder holder = adapter(activity).createViewHolder(activity.findViewById(R.id.messageRecycler), 0);
        adapter(activity).bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView, EditText and buttons included, whose text equals
     * the given text exactly; returns null when none does.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The instanceof check in the loop condition makes leaf views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static JSONObject say(ConversationRef ref, String text) throws Exception {
        // Builds the JSON for a Peer send action, taking kind and id from the conversation.
        return new JSONObject().put("action", "send").put("kind", ref.kind).put("id", ref.id).put("body", text);
    }

}
