/*
 * Returns a fixed list of six background drawable ids in index order. Nothing is queried, but the
 * list still goes through the loader like the app's other lists.
 */
package us.syvitro.loaders;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import us.syvitro.R;

/**
 * The drawable ids of the custom background themes.
 */
public final class ThemeLoader extends ListLoader<Integer> {

    public ThemeLoader(Context context) {
        super(context);
    }

    @Override
    public List<Integer> loadInBackground() {
        return Arrays.asList(R.drawable.theme_background_0, R.drawable.theme_background_1,
                R.drawable.theme_background_2, R.drawable.theme_background_3,
                R.drawable.theme_background_4, R.drawable.theme_background_5);
    }
}
