// Stand-in for China Mobile's MobileAgent analytics SDK (com.chinaMobile.MobileAgent), which
// cannot be had. Only the members the game calls; they do nothing.
package com.chinaMobile;

import android.content.Context;

public final class MobileAgent {
    private MobileAgent() {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
