/*
 * Builds Glide signatures that change each local calendar day, so cached avatars are refreshed
 * daily. A null URL counts as empty, and the day key is "year-dayOfYear".
 */
package org.jalnorix.messenger;

import com.bumptech.glide.signature.ObjectKey;

import java.util.Calendar;

public final class AvatarCache {
    private AvatarCache() {}

    public static ObjectKey dailySignature(String avatarUrl) {
        return new ObjectKey((avatarUrl == null ? "" : avatarUrl) + "|avatar-day|" + localDayKey());
    }

    private static String localDayKey() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
