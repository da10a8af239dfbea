/*
 * Tests the API client against TestBackend. One checks that a stale csrf token is renewed while a
 * dropped session ends in AuthExpiredException. The other checks that bodies with IMG, HTML and
 * LOC markers are parsed into ChatMessage fields and shown by the chat screen as images, web views
 * and place cards. Both reuse ChatActivityTest's helpers to create a group and open it.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JalnoRixApiTest {
    /**
     * Alice's client, rebuilt before every test.
     */
    private JalnoRixApi api;

    @Before
    public void logIn() throws Exception {
        TestBackend.start();
        api = TestBackend.login("alice");
    }

    /**
     * A stale csrf is renewed by bootstrap and the call retried; a dropped session cannot be renewed
     * (bootstrap goes with the same cookie), so the call ends in AuthExpiredException.
     */
    @Test
    public void staleCsrfIsRenewedButADroppedSessionEndsInAuthExpired() throws Exception {
        ConversationRef ref = ChatActivityTest.gdm(api);
        api.sendMessage(ref, "one more word");
        // A fresh group plus one sent message yields two messages to look up below.
        List<ChatMessage> messages = api.listMessages(ref, 0, 0, true);
        SessionStore store = new SessionStore(TestBackend.app());
        String csrf = store.getCsrf();
        store.saveCsrf("stale");
        // The lookup succeeds despite the stale token, so the client must have renewed it and
        // retried; both messages come back as items.
        assertEquals(2, api.chatTranslationLookup("de", messages).getJSONArray("items").length());
        // Renewal stores the same token the session had before.
        assertEquals(csrf, store.getCsrf());

        TestBackend.SERVER.dropSessions();
        AuthExpiredException expired = assertThrows(AuthExpiredException.class, () -> api.listMessages(ref, 0, 0, true));
        // The exception's message is the user-facing relogin string, so screens can show it as is.
        assertEquals(TestBackend.app().getString(R.string.auth_relogin_required), expired.getMessage());
    }

    @Test
    public void imageHtmlAndLocationMarkersRenderAsMediaCardsAndPlaces() throws Exception {
        ConversationRef ref = ChatActivityTest.gdm(api);
        api.sendMessage(ref, "[[IMG|/fbp/uploads/pic.png]]");
        api.sendMessage(ref, "[[HTML|<div class='ccm-rich-card'>Card: 50% off</div>]]");
        // An HTML marker may also carry its markup as URL-safe base64, decoded before use.
        api.sendMessage(ref, "[[HTML|" + base64("<table><tr><td>Seven</td></tr></table>") + "]]");
        // A LOC marker's payload is base64 JSON describing a place.
        api.sendMessage(ref, "[[LOC|" + base64("{\"id\":7,\"name\":\"Old mill\",\"category_label\":\"Parking\",\"city\":\"Ruse\"}") + "]]");
        ChatActivity activity = ChatActivityTest.open(ref);
        MessageAdapter adapter = ChatActivityTest.adapter(activity);
        TestBackend.waitFor(() -> adapter.getItemCount() == 5);

        // A relative IMG path is prefixed with HOST_ROOT to form the image URL.
        assertEquals(AppConfig.HOST_ROOT + "/fbp/uploads/pic.png", adapter.getMessageAt(1).imageUrl);
        assertEquals(View.VISIBLE, ChatActivityTest.row(activity, 1).findViewById(R.id.messageImage).getVisibility());
        // An image-only message hides its text view.
        assertEquals(View.GONE, ChatActivityTest.row(activity, 1).findViewById(R.id.bodyText).getVisibility());
        assertEquals("<div class='ccm-rich-card'>Card: 50% off</div>", adapter.getMessageAt(2).html);
        assertEquals("<table><tr><td>Seven</td></tr></table>", adapter.getMessageAt(3).html);
        assertEquals(View.VISIBLE, ChatActivityTest.row(activity, 3).findViewById(R.id.messageWebView).getVisibility());
        View place = ChatActivityTest.row(activity, 4);
        assertEquals("Old mill", ChatActivityTest.text(place, R.id.locationTitle));
        // The subtitle joins category_label and city with " • ".
        assertEquals("Parking • Ruse", ChatActivityTest.text(place, R.id.locationSubtitle));
    }

    private static String base64(String text) {
        // URL-safe alphabet without padding over UTF-8 bytes, the form the HTML and LOC markers
        // take here.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
