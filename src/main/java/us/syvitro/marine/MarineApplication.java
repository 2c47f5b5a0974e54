/*
 * Runs once per process before any component starts: it forces the AsyncTask class to load on the
 * main thread, then gives the Batch SDK a Config built from a key in string resources.
 */
package us.syvitro.marine;

import android.app.Application;
import android.text.TextUtils;

import com.batch.android.Batch;
import com.batch.android.Config;
import com.musicplayers.musicplayers.R;

public class MarineApplication extends Application {
    @Override
    public void onCreate() {

        // Load AsyncTask early, on the main thread
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }


        super.onCreate();

        String apiKey;
        try {
            apiKey = getString(R.string.api_key);
        } catch (Exception e) {
            e.printStackTrace();
            apiKey = "YOUR_BATCH_API_KEY";
        }

        // Covers a resource that resolves but is empty; both failure paths end with the same fixed
        // literal key passed to Config.
        if (TextUtils.isEmpty(apiKey)) {
            apiKey = "YOUR_BATCH_API_KEY";
        }
        Config config = new Config(apiKey);
        Batch.setConfig(config);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
