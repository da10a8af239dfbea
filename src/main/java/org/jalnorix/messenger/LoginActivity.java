/*
 * Login screen. If SessionStore already reports a login it opens MainActivity at once; otherwise a
 * button sends the entered email and password to JalnoRixApi.login on a worker thread. On success
 * it schedules periodic NotificationPollWorker runs, starts FCM token registration and opens the
 * main screen; on failure it shows a snackbar.
 */
package org.jalnorix.messenger;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends BaseActivity {
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        // An optional "reason" extra on the starting intent is shown as a long toast.
        String reason = getIntent() == null ? "" : getIntent().getStringExtra("reason");
        if (reason != null && !reason.trim().isEmpty()) {
            Toast.makeText(this, reason.trim(), Toast.LENGTH_LONG).show();
        }

        View root = findViewById(android.R.id.content);
        // Top padding follows the status bar; bottom padding follows the larger of the system bars
        // and the keyboard, so the form stays above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets imeAndNavigationInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            view.setPadding(0, statusBarInsets.top, 0, imeAndNavigationInsets.bottom);
            return insets;
        });

        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        progressBar = findViewById(R.id.loginProgress);

        SessionStore sessionStore = new SessionStore(this);
        // Prefills the saved email even when the login check below leaves the screen at once.
        emailInput.setText(sessionStore.getEmail());
        if (sessionStore.isLoggedIn()) {
            openMain();
            return;
        }

        View loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(v -> doLogin());
        // Reached only when no user is logged in.
        askNotificationsIfNeeded();
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
     * request.
     */
    private void askNotificationsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 40);
            }
        }
    }

    private void doLogin() {
        String email = text(emailInput);
        String password = text(passwordInput);
        progressBar.setVisibility(View.VISIBLE);

        // The login request blocks, so it runs off the main thread, and every UI update goes back
        // through runOnUiThread.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JalnoRixApi api = new JalnoRixApi(this);
                boolean ok = api.login(email, password);
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (ok) {
                        schedulePolling();
                        // Called after a successful login because registerPendingToken sends
                        // nothing until the session reports a login.
                        FirebasePushHelper.maybeFetchAndRegister(LoginActivity.this);
                        openMain();
                    } else {
                        Snackbar.make(progressBar, R.string.login_failed, Snackbar.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(progressBar, e.getMessage(), Snackbar.LENGTH_LONG).show();
                });
            }
        });
    }

    private String text(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * Runs every 15 minutes, the shortest period WorkManager allows. The unique name with the
     * UPDATE policy means repeated logins update one scheduled job instead of adding more.
     */
    private void schedulePolling() {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                NotificationPollWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "ccm_poll",
                ExistingPeriodicWorkPolicy.UPDATE,
                request
        );
    }

    /**
     * finish removes this screen, so Back from MainActivity does not return to login.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
