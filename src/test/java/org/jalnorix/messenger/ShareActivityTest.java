/*
 * Tests ShareActivity: a shared text with one image, or with several images, becomes a feed post
 * on the backend, and Publish opens that post's page. publish() logs Alice in, opens the share
 * screen with the text, clicks Publish found by its place in the view tree, and returns the intent
 * that starts WebCompatActivity.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Before
    public void startBackend() {
        TestBackend.start();
    }

    private static Uri photo() throws Exception {
        return TestBackend.content("photo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4});
    }

    /** Opens the share sheet with the text, taps Publish and returns the page it opens. */
    private static Intent publish(Intent share, String text) throws Exception {
        TestBackend.login("alice");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, share.putExtra(Intent.EXTRA_TEXT, text)).setup().get();
        // content > scroll > form; the last row holds Cancel and Publish
        ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ((ViewGroup) form.getChildAt(form.getChildCount() - 1)).getChildAt(1).performClick();
        return TestBackend.started(activity, WebCompatActivity.class);
    }

    /** The backend's feed post (JSON) whose body holds the text. */
    private static String posted(String text) {
        // Returns the first post containing the text, or fails the test if none does.
        for (String post : TestBackend.SERVER.feedPosts()) if (post.contains(text)) return post;
        throw new AssertionError("no post with " + text);
    }

    @Test
    public void sharedTextAndImageBecomeAFeedPostAndItsPageOpens() throws Exception {
        String text = "Shared " + System.nanoTime();
        Intent web = publish(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TITLE, "Trip")
                .putExtra(Intent.EXTRA_STREAM, photo()), text);
        String post = posted(text);
        // The title and text are joined by a blank line, which appears JSON-escaped in the post;
        // the image must be stored under uploads/feed.
        assertTrue(post, post.contains("Trip\\n\\n" + text) && post.contains("\"media\":[{\"url\":\"/fbp/uploads/feed/"));
        // Reads between the first colon and the first comma: a post starting {"id":17,"body":...
        // gives "17".
        String id = post.substring(post.indexOf(':') + 1, post.indexOf(','));
        assertEquals(AppConfig.HOST_ROOT + "/fbp/friends.php?post=" + id, web.getStringExtra(WebCompatActivity.EXTRA_URL));
    }

    @Test
    public void sendMultipleUploadsARepeatedPictureOnce() throws Exception {
        Uri photo = photo();
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(photo, photo)));
        String text = "Album " + System.nanoTime();
        publish(share, text);
        String post = posted(text);
        // Splitting at the upload path gives two pieces only if the path occurs once, so the photo
        // shared twice must be uploaded once; two uploads would give three pieces.
        assertEquals(post, 2, post.split("/fbp/uploads/feed/").length);
    }
}
