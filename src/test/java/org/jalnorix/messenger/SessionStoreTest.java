/*
 * Checks how SessionStore merges Set-Cookie headers into its stored cookie header, and that
 * clearing the session keeps the install id.
 */
package org.jalnorix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    @Test
    public void setCookieMergeReplacesAddsAndDeletesAndLogoutKeepsInstallId() {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        store.saveLogin("sid=1; lang=en", "a@example.test");
        String installId = store.getOrCreateInstallId();

        // sid is replaced and attributes such as Path and HttpOnly are dropped; new=x=y keeps
        // "x=y" as its value, splitting only at the first "="; lang is removed by its past Expires
        // date.
        store.mergeSetCookieHeaders(Arrays.asList("sid=2; Path=/; HttpOnly", "new=x=y",
                "lang=gone; Expires=Thu, 01 Jan 1970 00:00:00 GMT"));
        assertEquals("sid=2; new=x=y", store.getCookieHeader());
        assertTrue(store.isLoggedIn());

        // Logout clears the session but the install id stays the same.
        store.clear();
        assertFalse(store.isLoggedIn());
        assertEquals(installId, store.getOrCreateInstallId());
    }
}
