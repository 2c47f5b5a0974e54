/*
 * Stand-in for com.batch.android.Batch (the Batch SDK's unlock service, which no registry
 * serves). It contacts nothing and answers unpaid: it never redeems an offer, so the unlock
 * listener is never called.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {

    private static Config config;

    private Batch() {
    }

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    /**
     * Does nothing in this stub, whereas the real SDK starts its session here using the config set
     * earlier.
     */
    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Unlock {

        private Unlock() {
        }

        public static void setUnlockListener(BatchUnlockListener listener) {
        }
    }
}
