/*
 * Collects the subject, text and up to ten distinct attachment URIs from an incoming share intent,
 * builds its form entirely in code, and on submit turns the spinner and checkbox state into
 * request fields for the API client. onCreate checks the login first and, without a session, hands
 * over to the login screen before any parsing or view work. onNewIntent resets the text and
 * attachment list and rebuilds every view, so the form shows only the latest share. The view
 * fields are reassigned on each buildUi call; submitShare reads them on the main thread, runs the
 * request on a worker, and returns to the main thread either to open the result page and finish or
 * to hide the progress bar and show the error.
 */
package org.jalnorix.messenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Receives text and media shares, posts them to the feed through JalnoRixApi, then opens the
 * returned page in WebCompatActivity.
 */
public class ShareActivity extends BaseActivity {
    /**
     * The scroll view set as content; the failure Snackbar is anchored to it.
     */
    private View rootView;
    private Spinner targetSpinner;
    private Spinner visibilitySpinner;
    private EditText bodyInput;
    private CheckBox allowShareBox;
    private ProgressBar progress;
    /**
     * Ordered and free of duplicates, capped at 10 by addUri; onNewIntent clears it before parsing
     * again.
     */
    private final List<Uri> mediaUris = new ArrayList<>();
    /**
     * Prefill for the body field: the subject and text joined by a blank line, or empty when
     * neither is present.
     */
    private String initialText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionStore store = new SessionStore(this);
        // The return after finish() is needed because finish() does not end onCreate, and parsing
        // or building the form would still run.
        if (!store.isLoggedIn()) {
            Intent login = new Intent(this, LoginActivity.class);
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
            finish();
            return;
        }
        parseShareIntent(getIntent());
        buildUi();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this share instead of the one that first
        // started the activity.
        setIntent(intent);
        // Cleared before parsing, or the previous share's attachments would remain and take up
        // slots under the 10-item cap.
        mediaUris.clear();
        initialText = "";
        parseShareIntent(intent);
        buildUi();
    }

    /**
     * initialText is always overwritten, even with "". Example: title "Trip" and text "link" give
     * "Trip\n\nlink"; text alone gives "link". EXTRA_STREAM is read as a list for SEND_MULTIPLE
     * and as a single URI for SEND, and ClipData is then scanned whatever the action.
     */
    private void parseShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        CharSequence sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(subject)) parts.add(subject.toString());
        if (!TextUtils.isEmpty(sharedText)) parts.add(sharedText.toString());
        initialText = TextUtils.join("\n\n", parts);
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) for (Uri uri : uris) addUri(uri);
        } else if (Intent.ACTION_SEND.equals(action)) {
            addUri(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Any ClipData URI already taken from EXTRA_STREAM is dropped by addUri's equality check.
        if (intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                addUri(intent.getClipData().getItemAt(i).getUri());
            }
        }
    }

    /**
     * Skips null, any URI equal to one already held, and every URI after the tenth, so 12 distinct
     * images keep the first 10 in arrival order.
     */
    private void addUri(Uri uri) {
        if (uri == null) return;
        for (Uri existing : mediaUris) if (uri.equals(existing)) return;
        if (mediaUris.size() < 10) mediaUris.add(uri);
    }

    /**
     * Creates new views on every call and replaces the content view, so typed text, spinner
     * choices and the checkbox return to initialText and the defaults.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);
        // FrameLayout params because ScrollView extends FrameLayout; fillViewport stretches the
        // column to the screen height when the content is short.
        scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        rootView = scroll;

        TextView title = new TextView(this);
        title.setText("Споделяне към JalnoRix");
        title.setTextSize(22);
        title.setGravity(Gravity.START);
        title.setPadding(0, 0, 0, dp(12));
        root.addView(title);

        targetSpinner = new Spinner(this);
        // Order matters: submitShare maps position 1 to "user" and every other position to
        // "family", so reordering here means changing that mapping.
        targetSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Публикации", "Моята стена"}));
        root.addView(label("Къде"));
        root.addView(targetSpinner);

        visibilitySpinner = new Spinner(this);
        // Positions 0, 1 and 2 become "family", "friends" and "private" in submitShare.
        visibilitySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Семейство", "Приятели", "Само аз"}));
        root.addView(label("Видимост"));
        root.addView(visibilitySpinner);

        bodyInput = new EditText(this);
        bodyInput.setMinLines(5);
        bodyInput.setGravity(Gravity.TOP | Gravity.START);
        bodyInput.setText(initialText == null ? "" : initialText);
        bodyInput.setHint("Текст към публикацията");
        root.addView(label("Текст"));
        root.addView(bodyInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView files = new TextView(this);
        files.setPadding(0, dp(12), 0, dp(8));
        // The count comes from mediaUris, which is already capped, so it never shows more than 10.
        files.setText(mediaUris.isEmpty() ? "Няма прикачени файлове" : "Прикачени файлове: " + mediaUris.size() + " (до 10 ще бъдат качени)");
        root.addView(files);

        allowShareBox = new CheckBox(this);
        allowShareBox.setText("Позволи споделяне");
        root.addView(allowShareBox);

        progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        // Stays hidden until submitShare shows it, and is hidden again on failure.
        progress.setVisibility(View.GONE);
        root.addView(progress);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);
        Button cancel = new Button(this);
        cancel.setText("Отказ");
        cancel.setOnClickListener(v -> finish());
        Button send = new Button(this);
        send.setText("Публикувай");
        send.setOnClickListener(v -> submitShare());
        actions.addView(cancel);
        actions.addView(send);
        root.addView(actions);

        setContentView(scroll);
    }

    private TextView label(String value) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(13);
        label.setPadding(0, dp(10), 0, dp(4));
        return label;
    }

    private void submitShare() {
        if (progress != null) progress.setVisibility(View.VISIBLE);
        // All view state is read here on the main thread before the worker starts. The worker only
        // uses these copies, the attachment list among them.
        String text = bodyInput == null ? "" : bodyInput.getText().toString();
        // Position 1 gives "user"; position 0, or -1 when nothing is selected, gives "family".
        String targetType = targetSpinner != null && targetSpinner.getSelectedItemPosition() == 1 ? "user" : "family";
        int visIndex = visibilitySpinner == null ? 0 : visibilitySpinner.getSelectedItemPosition();
        // Example: index 2 gives "private", index 1 gives "friends", and 0 or any other value
        // gives "family".
        String visibility = visIndex == 1 ? "friends" : (visIndex == 2 ? "private" : "family");
        boolean allowShare = allowShareBox != null && allowShareBox.isChecked();
        List<Uri> uris = new ArrayList<>(mediaUris);
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JalnoRixApi api = new JalnoRixApi(this);
                JSONObject response = api.shareToFeed(text, targetType, visibility, allowShare, uris);
                // When the response has no "redirect_url" key, the friends page path is used
                // instead.
                String redirect = response.optString("redirect_url", "/fbp/friends.php");
                // Activity start and finish must run on the main thread, so the worker posts them
                // back.
                runOnUiThread(() -> {
                    Intent intent = new Intent(this, WebCompatActivity.class);
                    intent.putExtra(WebCompatActivity.EXTRA_URL, new JalnoRixApi(this).absoluteUrl(redirect));
                    startActivity(intent);
                    finish();
                });
            } catch (Exception error) {
                // Views can only be touched on the main thread; hiding the progress bar leaves the
                // form ready for another attempt, and a fixed message stands in when the exception
                // has none.
                runOnUiThread(() -> {
                    if (progress != null) progress.setVisibility(View.GONE);
                    Snackbar.make(rootView, error.getMessage() == null ? "Неуспешно споделяне" : error.getMessage(), Snackbar.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.625 gives
     * 26.25 + 0.5, which is 26 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
