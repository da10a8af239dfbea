/*
 * Tests where taps in chat rows lead. A plain link opens outside the app, and a location card
 * opens the map in the app's web screen. An image or a video opens the media viewer with its URL
 * and kind. Rows are bound one by one as the list would bind them, and each tap's started intent
 * is read back through Robolectric.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageLinksTest {
    @Before
    public void startBackend() {
        TestBackend.start();
    }

    /** Binds each row as the RecyclerView would and returns the first shown view with this id (and text). */
    private static View find(RecyclerView list, int id, String text) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View view = holder.itemView.findViewById(id);
            // A view counts only when visible; the text is compared only when one is given.
            if (view.getVisibility() == View.VISIBLE
                    && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        }
        // Fails the test when no row shows such a view.
        throw new AssertionError("no such view");
    }

    private static Intent tap(Activity activity, View view) {
        view.performClick();
        // Returns the intent the tap started, or null when it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void locationCardOpensTheMapInsideAndPlainLinksOpenOutside() throws Exception {
        ConversationRef carol = new ConversationRef();
        carol.kind = "dm";
        carol.id = 3;
        // A unique link keeps the row match from hitting an older message.
        String link = "https://example.org/page-" + System.nanoTime();
        TestBackend.login("alice").sendMessage(carol, link);
        Intent intent = new Intent(TestBackend.app(), ChatActivity.class).putExtra("ref", carol);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = chat.findViewById(R.id.messageRecycler);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() > 0);

        Intent outside = tap(chat, find(list, R.id.bodyText, link));
        // Plain links go out as a VIEW intent carrying the link as data.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(link, outside.getDataString());

        Intent map = tap(chat, find(list, R.id.locationCard, null));
        WebCompatActivity web = Robolectric.buildActivity(WebCompatActivity.class, map).setup().get();
        // The card's intent loads the map URL with the place's id in the web screen.
        assertEquals(AppConfig.LOC_MAP_URL + "?place=1",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.compatWebView)).getLastLoadedUrl());
        // The map stays inside: the web screen starts nothing further.
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    /**
     * Id and sender are both set from one number; an empty string means no media of that kind.
     */
    private static ChatMessage media(int from, String image, String video) {
        ChatMessage m = new ChatMessage();
        m.id = from;
        m.fromUserId = from;
        m.imageUrl = image;
        m.videoUrl = video;
        return m;
    }

    @Test
    public void imageAndVideoOpenTheMediaViewer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both callbacks do nothing, since only taps are tested.
        MessageAdapter adapter = new MessageAdapter(new MessageAdapter.Listener() {
            @Override
            public void onLongPress(ChatMessage message, View anchor) {
            }

            @Override
            public void onQuickReply(ChatMessage message, String reply) {
            }
        });
        String image = AppConfig.API_BASE_URL + "/uploads/a.png";
        String video = AppConfig.API_BASE_URL + "/uploads/b.mp4";
        // Two rows: an image from user 2 and a video from user 3.
        adapter.submit(Arrays.asList(media(2, image, ""), media(3, "", video)));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);

        Intent viewer = tap(activity, find(list, R.id.messageImage, null));
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(image, viewer.getStringExtra("url"));
        // The default is true, so false proves the extra was set to false.
        assertFalse(viewer.getBooleanExtra("isVideo", true));
        viewer = tap(activity, find(list, R.id.videoCard, null));
        assertEquals(video, viewer.getStringExtra("url"));
        // The default is false, so true proves the extra was set.
        assertEquals(true, viewer.getBooleanExtra("isVideo", false));
    }
}
