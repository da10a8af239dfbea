package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTranslatorTest {
    private JalnoRixApi api;

    @Before
    public void logIn() throws Exception {
        TestBackend.start();
        api = TestBackend.login("alice");
    }

    @Test
    public void translatorButtonTranslatesBubblesAndTogglesTheOriginal() throws Exception {
        ConversationRef ref = ChatActivityTest.gdm(api);
        api.sendMessage(ref, "good morning friends");
        ChatActivity activity = ChatActivityTest.open(ref);
        TextView button = activity.findViewById(R.id.chatTranslatorButton);
        settle(() -> ChatActivityTest.adapter(activity).getItemCount() == 2 && button.getAlpha() == 1f);
        button.performClick();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < languages.getCount(); i++) {
            if (languages.getItemAtPosition(i).toString().endsWith("DE")) languages.performItemClick(null, i, i);
        }
        settle(() -> "[de] friends morning good".equals(translation(activity, 1)));
        assertEquals("DE", ChatActivityTest.text(activity.findViewById(R.id.chatRoot), R.id.chatTranslatorCode));
        assertTrue(TestBackend.SERVER.last("translate_batch").contains("\"target_lang\":\"de\""));

        View row = ChatActivityTest.row(activity, 1);
        int shown = row.findViewById(R.id.bodyText).getVisibility();
        row.findViewById(R.id.translationToggleButton).performClick();
        assertNotEquals(shown, ChatActivityTest.row(activity, 1).findViewById(R.id.bodyText).getVisibility());
    }

    /** Same-language text ends skipped (not stuck loading); an edited text drops its old state and is translated anew. */
    @Test
    public void sameLanguageIsSkippedAndAnEditedMessageIsTranslatedAgain() throws Exception {
        ConversationRef ref = ChatActivityTest.gdm(api);
        api.sendMessage(ref, "plain words here");
        api.sendMessage(ref, "добро утро");
        SessionStore store = new SessionStore(TestBackend.app());
        store.setChatTranslatorTarget("bg");
        store.setChatTranslatorActive(true);
        ChatActivity activity = ChatActivityTest.open(ref);
        settle(() -> "[bg] here words plain".equals(translation(activity, 1)));
        assertEquals("", translation(activity, 2));

        api.updateMessage(ChatActivityTest.adapter(activity).getMessageAt(1), "new text now");
        activity.findViewById(R.id.chatRefreshButton).performClick();
        settle(() -> "[bg] now text new".equals(translation(activity, 1)));
        assertEquals("", translation(activity, 2));
    }

    /** A lookup that keeps failing (the server lacks the language) waits longer after each failure. */
    @Test
    public void failingLookupsBackOffFurtherEachTime() throws Exception {
        ConversationRef ref = ChatActivityTest.gdm(api);
        api.sendMessage(ref, "good morning friends");
        SessionStore store = new SessionStore(TestBackend.app());
        store.setChatTranslatorTarget("es");
        store.setChatTranslatorActive(true);
        ChatActivity activity = ChatActivityTest.open(ref);
        int lookups = 0;
        // The waits run on the wall clock; the screen's 3 s rescans on the looper's.
        for (long end = System.currentTimeMillis() + 9000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            if (String.valueOf(TestBackend.SERVER.last("lookup")).contains("\"target_lang\":\"es\"")) {
                lookups++;
                // Marks the lookup as counted: the next one the app sends replaces this.
                api.chatTranslationLookup("de", ChatActivityTest.adapter(activity).getItems());
            }
        }
        // Asked at 0, 2 and 6 s; a wait that stayed at 2 s would have asked at 8 s too.
        assertTrue("lookups: " + lookups, lookups >= 2 && lookups <= 3);
    }

    /** The translation shown under the bubble at this position, or "" when none is shown (or no row is there yet). */
    private static String translation(ChatActivity activity, int position) {
        if (ChatActivityTest.adapter(activity).getItemCount() <= position) return "";
        View row = ChatActivityTest.row(activity, position);
        return row.findViewById(R.id.translationContainer).getVisibility() == View.VISIBLE
                ? ChatActivityTest.text(row, R.id.translationText) : "";
    }

    /** Waits while the screen's timers run (the translator's scans are debounced on the main looper). */
    private static void settle(BooleanSupplier condition) {
        TestBackend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
