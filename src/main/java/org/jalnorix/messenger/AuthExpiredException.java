/*
 * Subclasses IOException, so I/O catch blocks also catch expired-auth failures.
 */
package org.jalnorix.messenger;

import java.io.IOException;

public class AuthExpiredException extends IOException {
    public AuthExpiredException(String message) {
        super(message);
    }
}
