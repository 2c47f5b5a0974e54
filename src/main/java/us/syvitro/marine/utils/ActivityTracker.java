/*
 * Keeps one static tracker that holds at most one activity through a weak reference. track
 * replaces the activity it holds, untrack clears it only when the given activity matches, and
 * clear drops it in every case.
 */
package us.syvitro.marine.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity in front. It is held weakly, so tracking never keeps a closed activity
 * alive.
 */
public final class ActivityTracker {

    private static ActivityTracker instance;

    private WeakReference<Activity> tracked;

    public static ActivityTracker getInstance() {
        // The tracker is created lazily, on the first call.
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void track(Activity activity) {
        tracked = new WeakReference<>(activity);
    }

    /**
     * Only forgets the given activity; another tracked one stays.
     */
    public void untrack(Activity activity) {
        if (tracked != null && tracked.get() == activity) {
            tracked = null;
        }
    }

    public void clear() {
        tracked = null;
    }
}
