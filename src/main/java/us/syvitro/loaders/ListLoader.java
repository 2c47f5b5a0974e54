/*
 * Base of the app's list loaders: subclasses supply only loadInBackground, and no result is kept
 * between starts.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * A loader of one list, read afresh each time it starts.
 */
public abstract class ListLoader<T> extends AsyncTaskLoader<List<T>> {

    public ListLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
