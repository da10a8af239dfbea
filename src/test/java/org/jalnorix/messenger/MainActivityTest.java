/*
 * Tests the inbox screen against TestBackend. One test covers section headers, a DM row with its
 * unread badge and the buttons that open other screens. Another picks contacts in the new-chat
 * dialog: none starts nothing, one opens a DM and two create a group. The last sends an expired
 * session back to login. Rows are read by binding every adapter position with its own view type.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void startBackend() {
        TestBackend.start();
    }

    /** Binds every row of the list as the RecyclerView would. */
    private static List<View> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.conversationRecycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Uses each position's own view type, so header rows and conversation rows get their
            // own layouts.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null when the row lacks the view; this tells header rows from conversation rows.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void inboxShowsSectionsAndBadgesAndButtonsOpenTheirScreens() throws Exception {
        String note = "Bob says " + System.nanoTime();
        ConversationRef alice = new ConversationRef();
        alice.kind = "dm";
        alice.id = 1;
        // Bob sends Alice, user 1, a unique note so the inbox has an unread DM; the app is then
        // logged in as alice.
        TestBackend.login("bob").sendMessage(alice, note);
        TestBackend.login("alice");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.conversationRecycler);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() > 0);

        List<String> headers = new ArrayList<>();
        View bob = null;
        for (View row : rows(activity)) {
            // Rows with a header text are section headers; Bob's row is the one whose subtitle is
            // the note.
            if (text(row, R.id.headerText) != null) headers.add(text(row, R.id.headerText));
            else if (note.equals(text(row, R.id.subtitleText))) bob = row;
        }
        // Sections must appear in exactly this order, and no other header may show.
        assertEquals(Arrays.asList(activity.getString(R.string.family_channel), activity.getString(R.string.general_channel),
                activity.getString(R.string.friend_family), activity.getString(R.string.group_dm),
                activity.getString(R.string.direct_message), activity.getString(R.string.assistant)), headers);
        assertEquals("Bob", text(bob, R.id.titleText));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.unreadText).getVisibility());
        // The badge is visible and holds a count of at least one.
        assertTrue(Integer.parseInt(text(bob, R.id.unreadText)) >= 1);
        assertEquals("v" + BuildConfig.VERSION_NAME, text(activity.findViewById(R.id.topBar), R.id.versionText));

        bob.performClick();
        ConversationRef ref = (ConversationRef) TestBackend.started(activity, ChatActivity.class).getSerializableExtra("ref");
        // Bob's DM opens as kind dm with id 2.
        assertEquals("dm:2", ref.key());
        bob.findViewById(R.id.voiceCallButton).performClick();
        // The voice-call button on the row passes Bob's user id 2 as the call target.
        assertEquals(2, TestBackend.started(activity, NativeVoiceCallActivity.class)
                .getIntExtra(NativeVoiceCallActivity.EXTRA_TARGET_USER_ID, 0));
        activity.findViewById(R.id.settingsButton).performClick();
        TestBackend.started(activity, SettingsActivity.class);
        activity.findViewById(R.id.locationButton).performClick();
        // The location button opens the map inside the app's web screen.
        assertEquals(AppConfig.LOC_MAP_URL, TestBackend.started(activity, WebCompatActivity.class)
                .getStringExtra(WebCompatActivity.EXTRA_URL));
    }

    private static void pick(MainActivity activity, String... names) {
        // Remembers the current dialog so the wait below ends only when a new one has opened.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.newChatTopButton).performClick();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView contacts = dialog.getListView();
        for (String name : names) {
            for (int i = 0; i < contacts.getCount(); i++) {
                // Clicks every entry whose text matches; String.valueOf keeps a null item from
                // throwing.
                if (name.equals(String.valueOf(contacts.getItemAtPosition(i)))) contacts.performItemClick(null, i, i);
            }
        }
        // Confirms the picked contacts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newChatOpensDirectChatOrCreatesGroup() throws Exception {
        TestBackend.login("alice");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity);
        // Confirming with nobody picked starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        pick(activity, "Carol");
        ConversationRef dm = (ConversationRef) TestBackend.started(activity, ChatActivity.class).getSerializableExtra("ref");
        // One contact opens a DM keyed by that user's id, labelled with the name.
        assertEquals("dm:3", dm.key());
        assertEquals("Carol", dm.label);

        pick(activity, "Bob", "Carol");
        ConversationRef gdm = (ConversationRef) TestBackend.started(activity, ChatActivity.class).getSerializableExtra("ref");
        assertEquals("gdm", gdm.kind);
        assertTrue(gdm.id > 1);
        // Two contacts create a group; the request lists user ids 2 and 3, with spaces stripped
        // before matching.
        assertTrue(TestBackend.SERVER.last("gdm_create").replace(" ", "").contains("[2,3]"));
    }

    @Test
    public void expiredSessionGoesBackToLoginWithReason() throws Exception {
        TestBackend.login("alice");
        TestBackend.SERVER.dropSessions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = TestBackend.started(activity, LoginActivity.class);
        // The login screen gets a reason to show, and the inbox finishes and clears the stored
        // login.
        assertNotNull(login.getStringExtra("reason"));
        assertTrue(activity.isFinishing());
        assertFalse(new SessionStore(activity).isLoggedIn());
    }
}
