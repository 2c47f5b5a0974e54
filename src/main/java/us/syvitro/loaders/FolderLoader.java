package us.syvitro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

import us.syvitro.model.SortableItem;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

/**
 * The folder entries under the start folder.
 */
public final class FolderLoader extends AsyncTaskLoader<List<SortableItem>> {

    public FolderLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<SortableItem> loadInBackground() {
        Context context = getContext();
        return MusicQuery.getFolderEntries(new File(AppSettings.getInitialDir(context)), context);
    }
}
