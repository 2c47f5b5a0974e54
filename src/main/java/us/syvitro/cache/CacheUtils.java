/*
 * Builds the path of a named subfolder of the app's cache directory without touching the file
 * system.
 */
package us.syvitro.cache;

import android.content.Context;

import java.io.File;

public final class CacheUtils {

    /**
     * The named folder under the app's cache directory; it is not created here.
     */
    public static File getCacheDir(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }
}
