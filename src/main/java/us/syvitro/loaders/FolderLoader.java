/*
 * Reads the saved start folder from the settings on every load, so a changed setting takes effect
 * on the next load, then lists that folder's entries through MusicQuery.
 */
package us.syvitro.loaders;

import android.content.Context;

import java.io.File;
import java.util.List;

import us.syvitro.model.SortableItem;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

/**
 * The folder entries under the start folder.
 */
public final class FolderLoader extends ListLoader<SortableItem> {

    public FolderLoader(Context context) {
        super(context);
    }

    @Override
    public List<SortableItem> loadInBackground() {
        Context context = getContext();
        return MusicQuery.getFolderEntries(new File(AppSettings.getInitialDir(context)), context);
    }
}
