package org.jalnorix.messenger;

import android.app.UiModeManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The conversation list. Rows are grouped under one header per conversation kind, in the order of
 * SECTION_KINDS; inside a section the server's order is kept.
 */
public class MainActivity extends BaseActivity {
    private static final String[] SECTION_KINDS = new String[]{"fam", "ch", "ff", "gdm", "dm", "assistant"};
    private static final int[] SECTION_LABELS = new int[]{
            R.string.family_channel, R.string.general_channel, R.string.friend_family,
            R.string.group_dm, R.string.direct_message, R.string.assistant
    };

    private JalnoRixApi api;
    private RecyclerView recyclerView;
    private ConversationAdapter adapter;
    private CarModeReceiver carModeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session there is nothing to list, so the login screen takes over.
        if (!new SessionStore(this).isLoggedIn()) {
            openLogin(null);
            return;
        }
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, bars.bottom);
            return insets;
        });

        api = new JalnoRixApi(this);
        recyclerView = findViewById(R.id.conversationRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ConversationAdapter(new ConversationAdapter.Listener() {
            @Override
            public void onConversationClick(ConversationRef item) {
                openChat(item);
            }

            @Override
            public void onVoiceCallClick(ConversationRef item) {
                startActivity(NativeVoiceCallActivity.intentForConversation(MainActivity.this, item));
            }
        });
        recyclerView.setAdapter(adapter);

        ((TextView) findViewById(R.id.versionText)).setText("v" + BuildConfig.VERSION_NAME);
        findViewById(R.id.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.locationButton).setOnClickListener(v -> {
            Intent intent = new Intent(this, WebCompatActivity.class);
            intent.putExtra(WebCompatActivity.EXTRA_URL, AppConfig.LOC_MAP_URL);
            intent.putExtra(WebCompatActivity.EXTRA_TITLE, getString(R.string.location_map));
            startActivity(intent);
        });
        findViewById(R.id.newChatTopButton).setOnClickListener(v -> loadContacts());
        CustomTheme.applyMain(this);
        registerCarModeReceiver();
    }

    /**
     * onResume follows every onCreate, so this one load covers both the first show and returns
     * from a chat.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (api != null) loadInbox();
    }

    @Override
    protected void onDestroy() {
        if (carModeReceiver != null) {
            try { unregisterReceiver(carModeReceiver); } catch (Throwable ignored) {}
            carModeReceiver = null;
        }
        super.onDestroy();
    }

    private void registerCarModeReceiver() {
        carModeReceiver = new CarModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
        filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Exported, because the Bluetooth broadcasts come from another system process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PlatformCalls.registerReceiver(this, carModeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(carModeReceiver, filter);
        }
    }

    private void loadInbox() {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                List<ConversationRef> rows = groupBySection(api.fetchInbox());
                runOnUiThread(() -> adapter.submit(rows));
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            }
        });
    }

    /**
     * A header is added only for a section that has rows. Unknown kinds go under the direct
     * message section, as ConversationAdapter labels them.
     */
    private List<ConversationRef> groupBySection(List<ConversationRef> inbox) {
        List<ConversationRef> rows = new ArrayList<>();
        for (int s = 0; s < SECTION_KINDS.length; s++) {
            String key = SECTION_KINDS[s];
            boolean headerAdded = false;
            for (ConversationRef item : inbox) {
                if (!key.equals(sectionKeyFor(item.kind))) continue;
                if (!headerAdded) {
                    rows.add(ConversationRef.header(key, getString(SECTION_LABELS[s])));
                    headerAdded = true;
                }
                item.sectionKey = key;
                rows.add(item);
            }
        }
        return rows;
    }

    private String sectionKeyFor(String kind) {
        for (String key : SECTION_KINDS) {
            if (key.equals(kind)) return key;
        }
        return "dm";
    }

    private void loadContacts() {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JSONObject json = api.fetchContacts();
                JSONArray arr = json.optJSONArray("contacts");
                List<Integer> ids = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null || c.optInt("id", 0) <= 0) continue;
                        ids.add(c.optInt("id", 0));
                        labels.add(c.optString("label", ""));
                    }
                }
                runOnUiThread(() -> showNewChatDialog(ids, labels));
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            }
        });
    }

    private void showNewChatDialog(List<Integer> ids, List<String> labels) {
        if (isFinishing()) return;
        boolean[] checked = new boolean[ids.size()];
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.new_chat)
                .setMultiChoiceItems(labels.toArray(new String[0]), checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (d, which) -> startChat(ids, labels, checked))
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        CustomTheme.styleNewChatDialog(dialog, null);
    }

    /**
     * One pick opens the direct chat with that contact; several create a group chat first.
     */
    private void startChat(List<Integer> ids, List<String> labels, boolean[] checked) {
        List<Integer> picked = new ArrayList<>();
        int first = -1;
        for (int i = 0; i < checked.length; i++) {
            if (!checked[i]) continue;
            picked.add(ids.get(i));
            if (first < 0) first = i;
        }
        if (picked.isEmpty()) return;
        if (picked.size() == 1) {
            ConversationRef ref = new ConversationRef();
            ref.kind = "dm";
            ref.id = picked.get(0);
            ref.label = labels.get(first);
            openChat(ref);
            return;
        }
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                ConversationRef ref = api.createGdm(picked);
                runOnUiThread(() -> openChat(ref));
            } catch (Exception e) {
                runOnUiThread(() -> showError(e));
            }
        });
    }

    private void openChat(ConversationRef ref) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("ref", ref);
        startActivity(intent);
    }

    private void showError(Exception e) {
        if (e instanceof AuthExpiredException) {
            openLogin(e.getMessage());
        } else {
            Snackbar.make(recyclerView, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The stale session is dropped first, or LoginActivity would send the user straight back
     * here.
     */
    private void openLogin(String reason) {
        new SessionStore(this).clear();
        Intent intent = new Intent(this, LoginActivity.class);
        if (reason != null) intent.putExtra("reason", reason);
        startActivity(intent);
        finish();
    }
}
