// Stand-in for OneSignal's ShortcutBadger (not served): hands on to me.leolin's ShortcutBadger.
package com.onesignal.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {
    public static boolean applyCount(Context context, int badgeCount) {
        return me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badgeCount);
    }
}
