/*
 * Presents the playback queue as a cursor over media-store audio rows, in queue order. reload()
 * reads the queued ids from PlaybackController, queries the external audio table for just those
 * ids sorted by _ID, records the returned ids in sortedIds, and removes queued ids the store no
 * longer has. onMove then maps each queue position to the matching row of the sorted inner cursor
 * by binary search, and the getters read whatever row that left current.
 */
package us.syvitro.marine.cursor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import java.util.Arrays;

import us.syvitro.marine.utils.PlaybackController;

@SuppressLint("NewApi")
public final class SongIdCursor extends AbstractCursor {

    /**
     * Projection passed to the query and also returned by getColumnNames, so column indexes
     * callers use match the inner cursor's columns.
     */
    private static final String[] columns = new String[]{
            BaseColumns._ID, AudioColumns.TITLE,
            AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.DURATION,
            AudioColumns.ALBUM_ID, AudioColumns.ARTIST_ID,
            AudioColumns.DATA};

    public SongIdCursor(Context context) {
        this.context = context;
        reload();
    }

    private static final String[] shortColumns = new String[]{
            BaseColumns._ID, AudioColumns.TITLE, AudioColumns.DATA,};
    private final Context context;
    /**
     * Queued ids in play order; an index here is a position this cursor exposes.
     */
    private long[] ids;
    private int count;
    private Cursor cursor;
    /**
     * _ID of each inner cursor row in ascending order, which matches row order because the query
     * sorts by _ID; binarySearch depends on that.
     */
    private long[] sortedIds;
    private int position;

    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final boolean onMove(int oldPosition, int newPosition) {
        if (oldPosition == newPosition)
            return true;
        if ((ids == null) || (sortedIds == null))
            return false;
        if (newPosition >= ids.length)
            return false;
        long id = ids[newPosition];
        // For a queue of 42, 7, 19 the rows come back as 7, 19, 42, so moving to position 0 looks
        // up 42, finds index 2, and moves the inner cursor to its third row.
        int idx = Arrays.binarySearch(sortedIds, id);
        cursor.moveToPosition(idx);
        position = newPosition;

        return true;
    }

    @Override
    public final String getString(final int column) {
        String result = "";
        try {
            result = cursor.getString(column);
        } catch (final Exception ignored) {
            // On failure observers are notified through onChange and an empty string is returned
            // instead of throwing; getInt and getLong do the same with 0.
            onChange(true);
            // Failed
        }
        return result;
    }

    @Override
    public final short getShort(final int column) {
        return cursor.getShort(column);
    }

    @Override
    public final int getInt(final int column) {
        int result = 0;
        try {
            result = cursor.getInt(column);
        } catch (final Exception ignored) {
            onChange(true);
            // Failed
        }
        return result;

    }

    @Override
    public final long getLong(final int column) {
        long result = 0;
        try {
            result = cursor.getLong(column);
        } catch (final Exception ignored) {
            onChange(true);
            // Failed
        }

        return result;

    }

    @Override
    public final float getFloat(final int column) {
        return cursor.getFloat(column);
    }

    @Override
    public final double getDouble(final int column) {
        return cursor.getDouble(column);
    }

    @Override
    public final int getType(final int column) {
        return cursor.getType(column);
    }

    @Override
    public final boolean isNull(final int column) {
        return cursor.isNull(column);
    }

    @Override
    public final String[] getColumnNames() {
        return columns;
    }

    @Override
    public final void deactivate() {
        if (cursor != null)
            cursor.deactivate();
    }

    @Override
    public final boolean requery() {
        // Rebuilds everything from the current queue and reports success in every case.
        reload();
        return true;
    }

    @Override
    public final void close() {
        try {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (final Exception ignored) {
            // Nothing to do
        }
        super.close();
    }

    private void reload() {
        // load the ids of the saved queue

        if (cursor != null)
            cursor.close();
        cursor = null;
        ids = PlaybackController.getQueue();
        count = ids.length;
        // An empty queue returns with cursor null and count 0, so no rows are exposed.
        if (count == 0)
            return;
        // get song listing using songlist as selection string
        final StringBuilder where = new StringBuilder();
        where.append(BaseColumns._ID).append(" IN (");
        // Builds the selection as, for example, "_id IN (42,7,19)", with a comma after every id
        // but the last.
        for (int i = 0; i < count; i++) {
            where.append(ids[i]);
            if (i < count - 1) {
                where.append(",");
            }
        }
        where.append(")");
        cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                where.toString(), null, BaseColumns._ID);

        // The resolver can return null; count is zeroed so callers see an empty cursor.
        if (cursor == null) {
            count = 0;
            return;
        }
        // get a list of ids from that
        int sz = cursor.getCount();
        sortedIds = new long[sz];
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        for (int i = 0; i < sz; i++) {
            sortedIds[i] = cursor.getLong(columnIndex);
            cursor.moveToNext();
        }
        cursor.moveToFirst();
        // -1 puts this cursor before its first row, as AbstractCursor expects before any move.
        position = -1;
        // remove the queued ids that are no longer in the media store
        int deletecount = 0;
        final int listlength = ids.length - 1;

        // Walks the queue from the end; any id with a negative binarySearch result is absent from
        // the store and is removed, and removeTrack's results are summed.
        for (int i = listlength; i >= 0; i--) {
            long id = ids[i];
            int idx = Arrays.binarySearch(sortedIds, id);
            if (idx < 0) {
                deletecount += PlaybackController.removeTrack(id, false);
            }
        }
        if (deletecount > 0) {

            // The queue is read again so ids and count reflect the removals; sortedIds already
            // holds only ids the store returned.
            ids = PlaybackController.getQueue();
            count = ids.length;
            if (count == 0) {
                sortedIds = null;
                return;
            }
        }
    }
}
