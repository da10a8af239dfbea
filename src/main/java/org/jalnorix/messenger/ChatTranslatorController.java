/*
 * Lets the user pick one target language for a chat and shows translations of the messages
 * currently on screen, keeping the choice in SessionStore across sessions. A status call on the
 * worker pool decides whether the feature is available and supplies the language list. Scans run
 * on the main-thread Handler, read the visible adapter range, and send one lookup for cached
 * translations at a time. Misses are queued as Jobs and sent as batches; each network result comes
 * back through runOnUiThread, where the states map, queue and counters are updated and the adapter
 * is told to show, mark loading or clear each bubble. The host must call onResume, onPause and
 * onDestroy as the screen's lifecycle moves, and onMessagesChanged and onScrolled as the list
 * changes, because scans run only while resumed.
 */
package org.jalnorix.messenger;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for the in-chat translation experience.
 *
 * <p>A single chat-level target language translates every visible text message bubble.
 * Visible messages are first looked up on the server; those without a cached translation are
 * queued and sent in small batches, with at most a few batches in flight at once. Per-message
 * request states are kept in memory and failed requests are retried with a growing delay.</p>
 */
final class ChatTranslatorController {
    private static final String TAG = "CCChatTranslator";

    /**
     * Most jobs taken off the queue into one batch request: 20 queued jobs become batches of 8, 8
     * and 4, and with two batches allowed in flight the third waits until one returns.
     */
    private static final int MAX_BATCH = 8;
    /**
     * Caps the messages gathered by one scan, counting only those that pass the candidate checks
     * and need a lookup; the rest wait for a later scan.
     */
    private static final int MAX_VISIBLE = 60;
    /**
     * Compared against inFlight in pumpQueue; batches share the executor's three threads with the
     * lookup and the status request, so a submitted task may wait for a free thread.
     */
    private static final int MAX_CONCURRENT_BATCHES = 2;

    private final Activity activity;
    private final JalnoRixApi api;
    private final MessageAdapter adapter;
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final TextView button;
    private final TextView codeBadge;
    private final ConversationRef conversation;
    private final SessionStore prefs;
    /**
     * Posts to the main looper, so scans run on the same thread as the runOnUiThread result
     * callbacks that also change the maps and counters below.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every path that submits work here checks destroyed first, because the pool is shut down in
     * onDestroy and would reject new tasks.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Keyed by messageKey, such as "dm:42"; one RequestState per message records the target,
     * source hash and stage, and a scan passes over messages whose state is in progress or final.
     */
    private final Map<String, RequestState> states = new HashMap<>();
    /**
     * FIFO of Jobs waiting for a batch slot; queued holds their "kind:id|target" keys so the same
     * message and target is enqueued once, and a key is freed when its job is dropped or its batch
     * returns.
     */
    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    private final Set<String> queued = new HashSet<>();
    /**
     * Starts with the ten fallback codes and is replaced only when the status response yields a
     * non-empty list.
     */
    private final List<LanguageOption> languages = new ArrayList<>();

    private boolean active;
    private boolean resumed;
    private boolean destroyed;
    private boolean available;
    private boolean statusLoading;
    /**
     * lookupBusy allows one lookup request at a time; a scan arriving meanwhile sets lookupAgain,
     * and the lookup callback replays it with a new scan.
     */
    private boolean lookupBusy;
    private boolean lookupAgain;
    /**
     * Batch requests submitted and not yet answered; each success or failure callback takes one
     * off, clamped at 0.
     */
    private int inFlight;
    /**
     * Stays set after deactivate, so the adapter keeps the last language and sameTarget in
     * activate can compare against it.
     */
    private String target;

    private final Runnable scanRunnable = this::scanVisible;
    /**
     * While resumed, re-posts itself every 3 s and asks for a short scan, so RETRY states whose
     * retryAt has passed are picked up without any scrolling; on pause or destroy it returns
     * without re-posting and the loop ends.
     */
    private final Runnable maintenanceRunnable = new Runnable() {
        @Override public void run() {
            if (destroyed || !resumed) return;
            scheduleScan(20L);
            handler.postDelayed(this, 3000L);
        }
    };

    ChatTranslatorController(
            Activity activity,
            JalnoRixApi api,
            MessageAdapter adapter,
            RecyclerView recyclerView,
            LinearLayoutManager layoutManager,
            TextView button,
            TextView codeBadge,
            ConversationRef conversation
    ) {
        this.activity = activity;
        this.api = api;
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.button = button;
        this.codeBadge = codeBadge;
        this.conversation = conversation;
        // Persisted mode and target are read before the adapter and button are set, so a chat
        // reopens in the state the user left it.
        this.prefs = new SessionStore(activity);
        this.active = prefs.isChatTranslatorActive();
        this.target = prefs.getChatTranslatorTarget();

        addFallbackLanguages();
        adapter.setTranslatorMode(active, target);
        button.setOnClickListener(v -> showLanguageMenu());
        updateButton();
        // resumed is still false here, so even a quick status answer starts no scan until
        // onResume.
        loadStatus();
    }

    void onResume() {
        resumed = true;
        // Removing first keeps repeated onResume calls from starting two maintenance loops.
        handler.removeCallbacks(maintenanceRunnable);
        handler.postDelayed(maintenanceRunnable, 700L);
        // A status that failed or said unavailable earlier is asked again each time the screen
        // resumes.
        if (!available && !statusLoading) loadStatus();
        scheduleStabilizedScans();
    }

    void onPause() {
        resumed = false;
        // The delayed lambdas from scheduleStabilizedScans stay posted, but they go through
        // scheduleScan, which returns while resumed is false.
        handler.removeCallbacks(scanRunnable);
        handler.removeCallbacks(maintenanceRunnable);
    }

    void onDestroy() {
        destroyed = true;
        // A null token removes every callback and message on this handler, including those posted
        // lambdas.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running requests; callbacks they already posted return early
        // because destroyed is set above.
        executor.shutdownNow();
        try { executor.awaitTermination(250, TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    void onMessagesChanged() {
        // States for deleted or edited messages are dropped first, so the scans that follow treat
        // those messages as new.
        removeStaleRequestStates();
        scheduleStabilizedScans();
    }

    void onScrolled() {
        // Each call cancels the pending scan and restarts the 120 ms delay, so during steady
        // scrolling a scan runs once the events stop.
        scheduleScan(120L);
    }

    private boolean supportsConversation() {
        if (conversation == null) return false;
        // A null conversation or any other kind returns false, which blocks both the language menu
        // and every scan.
        return Arrays.asList("dm", "fam", "ch", "ff", "gdm").contains(conversation.kind);
    }

    private void loadStatus() {
        // statusLoading keeps at most one status request running; the button is dimmed while it is
        // true.
        if (destroyed || statusLoading) return;
        statusLoading = true;
        updateButton();
        executor.execute(() -> {
            List<LanguageOption> parsed = new ArrayList<>();
            boolean ok = false;
            try {
                JSONObject response = api.chatTranslationStatus();
                // Both flags must be true; any exception, including a parse error, leaves ok false
                // and the feature marked unavailable.
                ok = response.optBoolean("enabled", false) && response.optBoolean("available", false);
                if (ok) parsed = parseLanguages(response.optJSONArray("languages"));
            } catch (Exception ignored) {
            }
            boolean finalOk = ok;
            List<LanguageOption> finalLanguages = parsed;
            activity.runOnUiThread(() -> {
                if (destroyed) return;
                statusLoading = false;
                available = finalOk;
                // An empty or failed result keeps the current list, either the fallbacks or an
                // earlier server list.
                if (!finalLanguages.isEmpty()) {
                    languages.clear();
                    languages.addAll(finalLanguages);
                }
                updateButton();
                if (active && available) scheduleStabilizedScans();
            });
        });
    }

    /**
     * Collects display names by source code and the union of every item's targets. Example:
     * [{code:"en", name:"English", targets:["de","FR"]}] gives targets {de, fr}; de gets "Deutsch"
     * and fr "Français" from fallbackName, and en is left out because targets is not empty.
     */
    private List<LanguageOption> parseLanguages(JSONArray array) {
        Map<String, String> names = new HashMap<>();
        Set<String> targets = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String code = normalizeLanguage(item.optString("code", ""));
                // A missing name falls back to the upper-cased code.
                if (!TextUtils.isEmpty(code)) names.put(code, item.optString("name", code.toUpperCase(Locale.ROOT)));
                JSONArray arrayTargets = item.optJSONArray("targets");
                if (arrayTargets == null) continue;
                for (int j = 0; j < arrayTargets.length(); j++) {
                    String value = normalizeLanguage(arrayTargets.optString(j, ""));
                    if (!TextUtils.isEmpty(value)) targets.add(value);
                }
            }
        }
        // When no item lists targets, every named source code is offered as a target instead.
        if (targets.isEmpty()) targets.addAll(names.keySet());
        List<LanguageOption> result = new ArrayList<>();
        for (String code : targets) {
            String name = names.containsKey(code) ? names.get(code) : fallbackName(code);
            result.add(new LanguageOption(code, name));
        }
        result.sort(languageComparator());
        return result;
    }

    private void addFallbackLanguages() {
        String[] codes = {"bg", "en", "ru", "de", "fr", "es", "it", "tr", "el", "ro"};
        for (String code : codes) languages.add(new LanguageOption(code, fallbackName(code)));
    }

    /**
     * Orders the current target first, then bg, then en, then the rest by name ignoring case.
     * Example with target "de": {en, fr, de, bg} sorts to de, bg, en, fr.
     */
    private Comparator<LanguageOption> languageComparator() {
        return (a, b) -> {
            if (a.code.equals(target)) return -1;
            if (b.code.equals(target)) return 1;
            if (a.code.equals("bg")) return -1;
            if (b.code.equals("bg")) return 1;
            if (a.code.equals("en")) return -1;
            if (b.code.equals("en")) return 1;
            return a.name.compareToIgnoreCase(b.name);
        };
    }

    /**
     * Any code outside the ten listed shows as its upper-cased code, so "pt-br" shows as "PT-BR".
     */
    private String fallbackName(String code) {
        switch (code) {
            case "bg": return "Български";
            case "en": return "English";
            case "ru": return "Русский";
            case "de": return "Deutsch";
            case "fr": return "Français";
            case "es": return "Español";
            case "it": return "Italiano";
            case "tr": return "Türkçe";
            case "el": return "Ελληνικά";
            case "ro": return "Română";
            default: return code.toUpperCase(Locale.ROOT);
        }
    }

    private void showLanguageMenu() {
        // Three outcomes: an unsupported chat gets a plain notice, a loading or unavailable status
        // gets a dialog whose button asks the server again, and otherwise the language picker
        // opens.
        if (!supportsConversation()) {
            showStyledDialog(new AlertDialog.Builder(activity)
                    .setTitle(R.string.translator)
                    .setMessage(R.string.translator_not_available_chat)
                    .setPositiveButton(android.R.string.ok, null)
                    .create());
            return;
        }
        if (statusLoading || !available) {
            showStyledDialog(new AlertDialog.Builder(activity)
                    .setTitle(R.string.translator)
                    .setMessage(statusLoading ? R.string.translator_loading : R.string.translator_unavailable)
                    .setPositiveButton(R.string.check_again, (d, w) -> loadStatus())
                    .setNegativeButton(android.R.string.cancel, null)
                    .create());
            return;
        }
        // A copy, so the click handler indexes the same order the labels were built from even if
        // languages is replaced by a later status load.
        List<LanguageOption> options = new ArrayList<>(languages);
        options.sort(languageComparator());
        // Row 0 is Off and each language sits one row lower than its index in options.
        String[] labels = new String[options.size() + 1];
        labels[0] = activity.getString(R.string.translator_off);
        // Inactive preselects Off; active starts at -1, meaning no row checked, and keeps that if
        // the target is not in the list.
        int checked = active ? -1 : 0;
        for (int i = 0; i < options.size(); i++) {
            labels[i + 1] = options.get(i).name + "  ·  " + options.get(i).code.toUpperCase(Locale.ROOT);
            if (active && options.get(i).code.equals(target)) checked = i + 1;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.translate_to)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    if (which == 0) deactivate();
                    else activate(options.get(which - 1).code);
                    d.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        CustomTheme.styleNewChatDialog(dialog, null);
    }


    private void showStyledDialog(AlertDialog dialog) {
        dialog.show();
        CustomTheme.styleNewChatDialog(dialog, null);
    }

    private void activate(String language) {
        // A code that fails normalizeLanguage is ignored and leaves the current mode unchanged.
        String normalized = normalizeLanguage(language);
        if (TextUtils.isEmpty(normalized)) return;
        boolean sameTarget = TextUtils.equals(target, normalized);
        target = normalized;
        active = true;
        prefs.setChatTranslatorTarget(normalized);
        prefs.setChatTranslatorActive(true);
        // All queued work and states belong to the old target and are dropped; requests already
        // sent are not cancelled, and their callbacks discard answers whose target no longer
        // matches.
        queue.clear();
        queued.clear();
        states.clear();
        adapter.setTranslatorMode(true, target);
        updateButton();
        if (!sameTarget || available) scheduleStabilizedScans();
    }

    private void deactivate() {
        active = false;
        prefs.setChatTranslatorActive(false);
        queue.clear();
        queued.clear();
        states.clear();
        // The target is kept, so choosing the same language again later starts from the saved
        // code.
        adapter.setTranslatorMode(false, target);
        updateButton();
    }

    private void updateButton() {
        button.setSelected(active);
        // Full opacity when available, 0.72 while the status loads, 0.58 when unavailable.
        button.setAlpha(statusLoading ? 0.72f : available ? 1f : 0.58f);
        button.setContentDescription(activity.getString(active ? R.string.translator_active : R.string.translator));
        codeBadge.setText(active ? target.toUpperCase(Locale.ROOT) : "");
        codeBadge.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans at 80 ms, 450 ms and 1200 ms, so messages that become visible shortly after a change
     * or resume are still picked up.
     */
    private void scheduleStabilizedScans() {
        if (!active || !available || !resumed || !supportsConversation()) return;
        scheduleScan(80L);
        handler.postDelayed(() -> scheduleScan(10L), 450L);
        handler.postDelayed(() -> scheduleScan(10L), 1200L);
    }

    private void scheduleScan(long delayMs) {
        if (!active || !available || !resumed || destroyed || !supportsConversation()) return;
        // One scanRunnable is pending at most; a new request replaces the old delay instead of
        // adding a second scan.
        handler.removeCallbacks(scanRunnable);
        handler.postDelayed(scanRunnable, Math.max(0L, delayMs));
    }

    private void scanVisible() {
        // A scan during a lookup is deferred through lookupAgain rather than dropped.
        if (lookupBusy) { lookupAgain = true; return; }
        if (!active || !available || destroyed) return;
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return;
        List<ChatMessage> candidates = new ArrayList<>();
        long now = System.currentTimeMillis();
        // first may be below 0 only if the manager reports odd positions; Math.max starts at the
        // top item in that case.
        for (int position = Math.max(0, first); position <= last && candidates.size() < MAX_VISIBLE; position++) {
            ChatMessage message = adapter.getMessageAt(position);
            if (!MessageAdapter.isTranslationCandidate(message)) continue;
            String key = messageKey(message.kind, message.id);
            String sourceHash = MessageAdapter.translationSourceHash(message);
            RequestState existing = states.get(key);
            // A state from another target or older message text is stale; the bubble's translation
            // is cleared and the message is looked up again.
            if (existing != null && (!TextUtils.equals(existing.target, target) || !TextUtils.equals(existing.sourceHash, sourceHash))) {
                states.remove(key);
                adapter.clearTranslation(message.kind, message.id);
                existing = null;
            }
            // In-progress and final stages need no new request.
            if (existing != null
                    && (existing.status == Status.QUEUED || existing.status == Status.LOADING
                    || existing.status == Status.LOOKUP || existing.status == Status.DONE
                    || existing.status == Status.SKIP)) {
                continue;
            }
            // A failed message waits until its retryAt before the next attempt.
            if (existing != null && existing.status == Status.RETRY && existing.retryAt > now) continue;
            // Marking LOOKUP before sending keeps a later scan from picking the same message while
            // this lookup is out.
            RequestState request = new RequestState(target, sourceHash, Status.LOOKUP);
            // The failure count carries over, so the backoff keeps growing while failures repeat.
            if (existing != null) request.retries = existing.retries;
            states.put(key, request);
            candidates.add(message);
        }
        if (candidates.isEmpty()) return;
        lookupBusy = true;
        // Captured so the callback can tell whether the user switched language while the request
        // ran.
        String requestTarget = target;
        executor.execute(() -> {
            try {
                JSONObject response = api.chatTranslationLookup(requestTarget, candidates);
                activity.runOnUiThread(() -> applyLookupResult(requestTarget, candidates, response));
            } catch (Exception e) {
                Log.w(TAG, "translation lookup failed target=" + requestTarget + " count=" + candidates.size(), e);
                activity.runOnUiThread(() -> failLookup(requestTarget, candidates));
            }
        });
    }

    private void applyLookupResult(String requestTarget, List<ChatMessage> candidates, JSONObject response) {
        if (destroyed) return;
        // Answers for an old target or a disabled translator are dropped; activate and deactivate
        // already cleared the states, and an active translator scans again for the new target.
        if (!active || !TextUtils.equals(requestTarget, target)) {
            lookupBusy = false;
            lookupAgain = false;
            if (active) scheduleScan(80L);
            return;
        }
        Set<String> seen = new HashSet<>();
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String kind = item.optString("kind", "");
                // A missing id reads as 0 and yields a key such as "dm:0" that normally matches no
                // state.
                int id = item.optInt("id", 0);
                String key = messageKey(kind, id);
                seen.add(key);
                ChatMessage message = adapter.findMessage(kind, id);
                RequestState request = states.get(key);
                // isCurrent requires that the message still exists, the target is unchanged and
                // its text still has the hash sent.
                if (request == null || !isCurrent(message, requestTarget, request.sourceHash)) {
                    states.remove(key);
                    adapter.clearTranslation(kind, id);
                    continue;
                }
                String sourceHash = request.sourceHash;
                String translated = item.optString("translated_text", "").trim();
                boolean translatable = item.optBoolean("translatable", false);
                boolean same = item.optBoolean("same_language", false);
                if (!translatable || same) {
                    states.put(key, new RequestState(requestTarget, sourceHash, Status.SKIP));
                    adapter.clearTranslation(kind, id);
                } else if (item.optBoolean("cached", false) && !TextUtils.isEmpty(translated)) {
                    states.put(key, new RequestState(requestTarget, sourceHash, Status.DONE));
                    adapter.applyTranslation(message, requestTarget, sourceHash, translated);
                } else {
                    enqueue(message, requestTarget);
                }
            }
        }
        // A candidate absent from the response is retried, so it does not stay in LOOKUP and block
        // later scans.
        for (ChatMessage message : candidates) {
            if (!seen.contains(messageKey(message.kind, message.id))) markRetry(message, requestTarget);
        }
        lookupBusy = false;
        // A deferred scan runs first; otherwise outstanding retries get a slower scan, and the
        // maintenance loop covers retries that are not yet due.
        if (lookupAgain) {
            lookupAgain = false;
            scheduleScan(80L);
        } else if (hasRetries()) {
            scheduleScan(1200L);
        }
    }

    private void failLookup(String requestTarget, List<ChatMessage> candidates) {
        if (destroyed) return;
        if (!active || !TextUtils.equals(requestTarget, target)) {
            lookupBusy = false;
            lookupAgain = false;
            if (active) scheduleScan(80L);
            return;
        }
        // A failed lookup retries every candidate with the usual backoff.
        for (ChatMessage message : candidates) markRetry(message, requestTarget);
        lookupBusy = false;
        if (lookupAgain) {
            lookupAgain = false;
            scheduleScan(80L);
        } else if (hasRetries()) {
            scheduleScan(1200L);
        }
    }

    private void enqueue(ChatMessage message, String requestTarget) {
        String key = messageKey(message.kind, message.id);
        // Includes the target, so "dm:42" for "de" becomes "dm:42|de" and a second enqueue for the
        // same pair is ignored.
        String jobKey = key + "|" + requestTarget;
        if (!queued.add(jobKey)) return;
        String sourceHash = MessageAdapter.translationSourceHash(message);
        RequestState request = new RequestState(requestTarget, sourceHash, Status.QUEUED);
        // Keeps the failure count so the backoff keeps growing across attempts.
        if (states.containsKey(key)) request.retries = states.get(key).retries;
        states.put(key, request);
        queue.add(new Job(message.kind, message.id, requestTarget, sourceHash, jobKey));
        pumpQueue();
    }

    private void pumpQueue() {
        // Fills and sends batches while fewer than two are in flight; when both slots are busy the
        // queue waits until a batch callback frees one and calls this again.
        while (!destroyed && active && inFlight < MAX_CONCURRENT_BATCHES && !queue.isEmpty()) {
            List<Job> jobs = new ArrayList<>();
            List<ChatMessage> messages = new ArrayList<>();
            while (!queue.isEmpty() && jobs.size() < MAX_BATCH) {
                Job job = queue.removeFirst();
                ChatMessage message = adapter.findMessage(job.kind, job.id);
                // A job for an old target, a removed message or changed text is dropped and its
                // queued key freed.
                if (!TextUtils.equals(job.target, target) || !isCurrent(message, job.target, job.sourceHash)) {
                    queued.remove(job.queueKey);
                    continue;
                }
                jobs.add(job);
                messages.add(message);
                String stateKey = messageKey(job.kind, job.id);
                RequestState loading = new RequestState(job.target, job.sourceHash, Status.LOADING);
                if (states.containsKey(stateKey)) loading.retries = states.get(stateKey).retries;
                states.put(stateKey, loading);
                // The bubble shows a loading state until the batch answers.
                adapter.markTranslationLoading(message, job.target, job.sourceHash);
            }
            // When every job taken was stale, nothing is sent and the loop checks the queue again.
            if (jobs.isEmpty()) continue;
            inFlight++;
            String requestTarget = target;
            executor.execute(() -> {
                try {
                    JSONObject response = api.chatTranslationBatch(requestTarget, messages);
                    activity.runOnUiThread(() -> applyBatchResult(requestTarget, jobs, response));
                } catch (Exception e) {
                    Log.w(TAG, "translation batch failed target=" + requestTarget + " count=" + jobs.size(), e);
                    activity.runOnUiThread(() -> failBatch(requestTarget, jobs));
                }
            });
        }
    }

    private void applyBatchResult(String requestTarget, List<Job> jobs, JSONObject response) {
        if (destroyed) return;
        // Even a discarded answer must free its queued keys and its inFlight slot, or the queue
        // would stall with both slots taken.
        if (!active || !TextUtils.equals(requestTarget, target)) {
            for (Job job : jobs) queued.remove(job.queueKey);
            inFlight = Math.max(0, inFlight - 1);
            pumpQueue();
            return;
        }
        Set<String> handled = new HashSet<>();
        Map<String, Job> byKey = new HashMap<>();
        for (Job job : jobs) byKey.put(messageKey(job.kind, job.id), job);
        JSONArray items = response.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String kind = item.optString("kind", "");
                int id = item.optInt("id", 0);
                String key = messageKey(kind, id);
                Job job = byKey.get(key);
                // Items for messages not in this batch are ignored.
                if (job == null) continue;
                handled.add(key);
                ChatMessage message = adapter.findMessage(kind, id);
                if (!isCurrent(message, requestTarget, job.sourceHash)) {
                    states.remove(key);
                    adapter.clearTranslation(kind, id);
                    continue;
                }
                String sourceHash = job.sourceHash;
                String translated = item.optString("translated_text", "").trim();
                boolean translatable = item.optBoolean("translatable", false);
                boolean same = item.optBoolean("same_language", false);
                // Unlike a lookup, an answer here with empty text is final and marked SKIP.
                if (!translatable || same || TextUtils.isEmpty(translated)) {
                    states.put(key, new RequestState(requestTarget, sourceHash, Status.SKIP));
                    adapter.clearTranslation(kind, id);
                } else {
                    states.put(key, new RequestState(requestTarget, sourceHash, Status.DONE));
                    adapter.applyTranslation(message, requestTarget, sourceHash, translated);
                }
            }
        }
        // Each job's queued key is freed; a job with no matching answer item is retried if its
        // message still exists.
        for (Job job : jobs) {
            queued.remove(job.queueKey);
            if (!handled.contains(messageKey(job.kind, job.id))) {
                ChatMessage message = adapter.findMessage(job.kind, job.id);
                if (message != null) markRetry(message, requestTarget);
            }
        }
        // The slot is freed before pumping, so the next batch can go out at once.
        inFlight = Math.max(0, inFlight - 1);
        pumpQueue();
        if (hasRetries()) scheduleScan(1200L);
    }

    private void failBatch(String requestTarget, List<Job> jobs) {
        if (destroyed) return;
        if (!active || !TextUtils.equals(requestTarget, target)) {
            for (Job job : jobs) queued.remove(job.queueKey);
            inFlight = Math.max(0, inFlight - 1);
            pumpQueue();
            return;
        }
        for (Job job : jobs) {
            queued.remove(job.queueKey);
            ChatMessage message = adapter.findMessage(job.kind, job.id);
            if (message != null) markRetry(message, requestTarget);
        }
        inFlight = Math.max(0, inFlight - 1);
        pumpQueue();
        // Scans slightly later than after a success, since every job of this batch now waits in
        // RETRY.
        scheduleScan(1400L);
    }

    private void markRetry(ChatMessage message, String requestTarget) {
        if (message == null) return;
        String key = messageKey(message.kind, message.id);
        RequestState existing = states.get(key);
        // The count carries over from the previous state and stops at 6. A first failure, or a
        // failure after an answer (which resets the count to 0), starts at 1.
        int retries = existing == null ? 1 : Math.min(6, existing.retries + 1);
        // The hash comes from the message as it is now, so an edit before the retry is seen as new
        // text by the next scan.
        RequestState request = new RequestState(requestTarget, MessageAdapter.translationSourceHash(message), Status.RETRY);
        request.retries = retries;
        request.retryAt = System.currentTimeMillis() + Math.min(30_000L, (1L << Math.min(5, retries)) * 1000L);
        states.put(key, request);
        adapter.clearTranslation(message.kind, message.id);
    }

    private boolean isCurrent(ChatMessage message, String requestTarget, String sourceHash) {
        // Null-safe: a message that left the adapter counts as not current.
        return message != null
                && TextUtils.equals(requestTarget, target)
                && TextUtils.equals(sourceHash, MessageAdapter.translationSourceHash(message));
    }

    /**
     * Walks every state, which is cheap given that each scan adds at most 60.
     */
    private boolean hasRetries() {
        for (RequestState state : states.values()) if (state.status == Status.RETRY) return true;
        return false;
    }

    private void removeStaleRequestStates() {
        List<String> stale = new ArrayList<>();
        for (Map.Entry<String, RequestState> entry : states.entrySet()) {
            // The key splits at its first colon: "dm:42" gives kind "dm" and id 42; a key without
            // a colon or with a non-numeric id is dropped.
            String[] parts = entry.getKey().split(":", 2);
            if (parts.length != 2) { stale.add(entry.getKey()); continue; }
            int id;
            try { id = Integer.parseInt(parts[1]); }
            catch (Exception e) { stale.add(entry.getKey()); continue; }
            ChatMessage message = adapter.findMessage(parts[0], id);
            // A message that left the adapter, or whose text hash no longer matches, loses its
            // state.
            if (message == null || !TextUtils.equals(entry.getValue().sourceHash, MessageAdapter.translationSourceHash(message))) {
                stale.add(entry.getKey());
            }
        }
        for (String key : stale) states.remove(key);
    }

    private String normalizeLanguage(String code) {
        if (code == null) return "";
        // Example: " PT_br " becomes "pt-br" and passes; "english" fails because the base must be
        // 2 or 3 letters, and "zh-hans" fails because the suffix must be exactly 2 letters.
        String value = code.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        return value.matches("^[a-z]{2,3}(?:-[a-z]{2})?$") ? value : "";
    }

    private static String messageKey(String kind, int id) {
        // A null kind gives a key such as ":7".
        return (kind == null ? "" : kind) + ":" + id;
    }

    /**
     * LOOKUP means asked for a cached translation, QUEUED waits for a batch, LOADING is in a sent
     * batch, DONE is shown, SKIP needs no translation, and RETRY failed and waits for retryAt.
     */
    private enum Status { LOOKUP, QUEUED, LOADING, DONE, SKIP, RETRY }

    private static final class RequestState {
        final String target;
        final String sourceHash;
        final Status status;
        /**
         * retries counts the failures in a row, carried through LOOKUP, QUEUED and LOADING until
         * an answer; retryAt only matters for RETRY states and is 0 otherwise.
         */
        int retries;
        long retryAt;

        RequestState(String target, String sourceHash, Status status) {
            this.target = target;
            this.sourceHash = sourceHash;
            this.status = status;
        }
    }

    /**
     * Captures the target and source hash at enqueue time, so pumpQueue and the batch callback can
     * detect an edit or language change since then; queueKey is its entry in queued.
     */
    private static final class Job {
        final String kind;
        final int id;
        final String target;
        final String sourceHash;
        final String queueKey;

        Job(String kind, int id, String target, String sourceHash, String queueKey) {
            this.kind = kind;
            this.id = id;
            this.target = target;
            this.sourceHash = sourceHash;
            this.queueKey = queueKey;
        }
    }

    /**
     * Pairs a language code with the label shown in the menu and ordered by languageComparator.
     */
    private static final class LanguageOption {
        final String code;
        final String name;

        LanguageOption(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }
}
