/*
 * Provides the playlist dialogs, built with MaterialDialogs. Adding runs through showAddDialog,
 * then either addToPlaylist for a chosen playlist or showCreateDialog, which inserts a new
 * playlist row and hands its id to addToPlaylist. Rename and delete change the playlist row
 * selected by its _ID. Every write ends in notifyChanged, and each dialog takes its theme from
 * BaseActivity.isDarkTheme. The rename and delete methods only build their dialogs; the caller has
 * to show them.
 */
package us.syvitro.marine.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.model.PlaylistEntry;
import us.syvitro.util.MusicQuery;

/**
 * Dialogs that add songs to a MediaStore playlist (or a new one), rename or delete a playlist.
 * Each change is announced with "Main1.UPDATE_PLAYLIST_INTENT" and "Main1.UPDATE_PLAYLIST_TRACK".
 */
public final class PlaylistDialogs {

    public static void showAddDialog(Activity activity, long songId) {
        showAddDialog(activity, new long[]{songId});
    }

    public static void addAlbumToPlaylist(Activity activity, long albumId) {
        // The album's song ids come from MusicQuery; an album with no songs shows no dialog,
        // because of the check in the array overload.
        showAddDialog(activity, MusicQuery.getAlbumSongIds(activity, albumId));
    }

    /**
     * Lists the playlists with "Create" last; a null or empty id list shows nothing.
     */
    public static void showAddDialog(final Activity activity, final long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        final List<PlaylistEntry> playlists = MusicQuery.getPlaylists(activity);
        List<String> names = new ArrayList<>();
        if (playlists != null) {
            for (PlaylistEntry playlist : playlists) {
                names.add(playlist.getTitle());
            }
        }
        // Create is placed after the playlist names, so with n playlists, list position n means a
        // new playlist.
        names.add(activity.getString(R.string.create));
        new MaterialDialog.Builder(activity)
                .title(R.string.add_to_playlist)
                .items(names)
                .theme(dialogTheme())
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // With three playlists, positions 0 to 2 add to that playlist and position
                        // 3 opens the create dialog. With a null playlist list, Create is the only
                        // item and always opens that dialog.
                        if (playlists != null && position < playlists.size()) {
                            addToPlaylist(activity, playlists.get(position).getId(), ids);
                        } else {
                            showCreateDialog(activity, ids);
                        }
                    }
                })
                .show();
    }

    /**
     * Asks for a name, creates the playlist, then adds the ids to it; the input cannot be
     * submitted empty.
     */
    private static void showCreateDialog(final Activity activity, final long[] ids) {
        new MaterialDialog.Builder(activity)
                .title(R.string.create)
                .input(null, null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        ContentValues values = new ContentValues();
                        // Spaces around the name are trimmed before it is stored.
                        values.put(MediaStore.Audio.Playlists.NAME, input.toString().trim());
                        Uri uri = activity.getContentResolver().insert(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                        // A failed insert returns null, so nothing is added and no change is
                        // broadcast.
                        if (uri != null) {
                            addToPlaylist(activity, ContentUris.parseId(uri), ids);
                        }
                    }
                })
                .positiveText(R.string.create)
                .negativeText(R.string.cancel)
                .theme(dialogTheme())
                .show();
    }

    /**
     * Appends the songs after the playlist's last member.
     */
    private static void addToPlaylist(Context context, long playlistId, long[] ids) {
        ContentResolver resolver = context.getContentResolver();
        // This is the members table of one playlist on external storage; both the query and the
        // insert below use it.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        // Sorted by PLAY_ORDER descending, so the first row holds the largest play order.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The new songs start one past that value: with a largest play order of 4 and
                // three ids, they get 5, 6 and 7. An empty playlist starts them at 0.
                base = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        // One row is built per id, in the given order; a duplicate id becomes a separate member.
        ContentValues[] rows = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // All rows go in with a single bulk insert, followed by one pair of broadcasts.
        resolver.bulkInsert(uri, rows);
        notifyChanged(context);
    }

    public static Dialog showRenameDialog(final Activity activity, final long playlistId, String name) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.rename)
                .input(null, name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.NAME, input.toString().trim());
                        // Only the row whose _ID matches is updated; the id is passed as a
                        // selection argument.
                        activity.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                values, MediaStore.Audio.Playlists._ID + " = ?",
                                new String[]{String.valueOf(playlistId)});
                        notifyChanged(activity);
                    }
                })
                .positiveText(R.string.rename)
                .negativeText(R.string.cancel)
                .theme(dialogTheme())
                .build();
    }

    public static Dialog showDeleteDialog(final Activity activity, final long playlistId) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.confirm_title)
                .content(activity.getString(R.string.confirm_message,
                        activity.getString(R.string.delete).toLowerCase()))
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .theme(dialogTheme())
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // This runs only on the positive button; cancelling deletes nothing.
                        activity.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Playlists._ID + " = ?",
                                new String[]{String.valueOf(playlistId)});
                        notifyChanged(activity);
                    }
                })
                .build();
    }

    private static Theme dialogTheme() {
        // Follows the dark setting as it stands when each dialog is built.
        return BaseActivity.isDarkTheme() ? Theme.DARK : Theme.LIGHT;
    }

    private static void notifyChanged(Context context) {
        // Both intents are sent on every change, whether the playlist row or its members changed.
        context.sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_INTENT"));
        context.sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_TRACK"));
    }
}
