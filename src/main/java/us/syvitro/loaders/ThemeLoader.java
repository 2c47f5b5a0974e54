package us.syvitro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Arrays;
import java.util.List;

import us.syvitro.R;

/**
 * The drawable ids of the custom background themes.
 */
public final class ThemeLoader extends AsyncTaskLoader<List<Integer>> {

    public ThemeLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<Integer> loadInBackground() {
        return Arrays.asList(R.drawable.theme_background_0, R.drawable.theme_background_1,
                R.drawable.theme_background_2, R.drawable.theme_background_3,
                R.drawable.theme_background_4, R.drawable.theme_background_5);
    }
}
