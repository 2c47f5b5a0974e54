/*
 * Connects the UI to MusicService through static methods. A client calls bindToService, keeps the
 * PlaybackBinding it returns, and later passes that binding to unbindFromService. The inner
 * Connection stores the binder in the shared static field musicService, and every getter and
 * command reads that field through service(). The connections map tracks which contexts are bound;
 * the stored binder is dropped when the last one unbinds or when the service disconnects. Song
 * details such as album, artist, title and paths come from the service's current Song, not from
 * separate service calls.
 */
package us.syvitro.marine.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.util.WeakHashMap;

import us.syvitro.marine.service.MusicService;
import us.syvitro.marine.service.IMusicService;
import us.syvitro.model.Song;
import us.syvitro.util.MusicQuery;

/**
 * Static access to the playback service for the activities and fragments. While no client is
 * bound every call is safe: getters answer "nothing playing" and commands do nothing.
 */
public final class PlaybackController {

    private static IMusicService musicService;
    private static final WeakHashMap<Context, Connection> connections = new WeakHashMap<Context, Connection>();

    private PlaybackController() {
    }

    /**
     * The handle a client keeps to unbind later.
     */
    public static final class PlaybackBinding {
        /**
         * This is the wrapper bound in bindToService. It is also the key into connections, so
         * unbinding finds the Connection through it; holding it here keeps that weak map entry
         * alive.
         */
        final ContextWrapper context;

        PlaybackBinding(final ContextWrapper context) {
            this.context = context;
        }
    }

    /**
     * Stores the service before the client hears of it, so the client may call the getters in its
     * own onServiceConnected.
     */
    private static final class Connection implements ServiceConnection {
        /**
         * The client's own connection listener. It may be null, in which case only the shared
         * binder is updated.
         */
        private final ServiceConnection callback;

        Connection(final ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            musicService = IMusicService.MusicServiceStub.asInterface(service);
            if (callback != null) {
                callback.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The shared field is cleared only after the client callback, so the client still sees
            // the old binder while it handles the loss; after that, every getter returns its
            // unbound default.
            if (callback != null) {
                callback.onServiceDisconnected(name);
            }
            musicService = null;
        }
    }

    /**
     * Starts the service, so it keeps playing once every client has gone, and binds to it. The
     * intent is the client's launch intent; the service needs nothing from it. Null when the
     * service cannot be bound.
     */
    public static PlaybackBinding bindToService(final Context context, final ServiceConnection callback, final Intent intent) {
        // When the context is an activity embedded in a parent activity, the parent is bound
        // instead; any other context, including one that is not an activity, is used itself.
        Activity realActivity = context instanceof Activity ? ((Activity) context).getParent() : null;
        final ContextWrapper wrapper = new ContextWrapper(realActivity != null ? realActivity : context);
        // Starting the service first lets it outlive its bindings. The bind below passes flags 0,
        // without BIND_AUTO_CREATE, so the bind would not create the service by itself.
        wrapper.startService(new Intent(wrapper, MusicService.class));
        final Connection connection = new Connection(callback);
        if (wrapper.bindService(new Intent(wrapper, MusicService.class), connection, 0)) {
            // The connection is recorded only when the bind succeeds; this entry is what
            // unbindFromService later looks up.
            connections.put(wrapper, connection);
            return new PlaybackBinding(wrapper);
        }
        // Callers must be ready for null; passing null to unbindFromService does nothing.
        return null;
    }

    public static void unbindFromService(final PlaybackBinding binding) {
        if (binding == null) {
            return;
        }
        // The entry is removed first, so a second unbind with the same binding stops at the null
        // check below instead of unbinding twice.
        final Connection connection = connections.remove(binding.context);
        if (connection == null) {
            return;
        }
        binding.context.unbindService(connection);
        // With no client left, the stored binder is dropped, because unbinding alone does not
        // deliver onServiceDisconnected; getters then answer as if unbound.
        if (connections.isEmpty()) {
            musicService = null;
        }
    }

    /**
     * The shared field is read once into a local, so the null check and getService use the same
     * binder even if a disconnect clears the field in between. Returns null while unbound.
     */
    private static MusicService service() {
        final IMusicService binder = musicService;
        return binder != null ? binder.getService() : null;
    }

    /**
     * action 0 replaces the queue and plays from pos, 1 plays the ids next, 2 appends them, 3
     * replaces the queue with them shuffled and plays.
     */
    public static void openIds(final long[] ids, final int action, final int pos) {
        final MusicService service = service();
        // A null or empty id array is dropped, so the queue is never replaced with nothing.
        if (service != null && ids != null && ids.length > 0) {
            service.openIds(ids, action, pos);
        }
    }

    /**
     * Takes the songs out of the queue, deletes their files and their media store rows, then
     * sends MusicService.REFRESH.
     */
    public static void deleteSongs(final Context context, final long[] ids) {
        if (ids == null) {
            return;
        }
        for (final long id : ids) {
            // All of the song's queue entries are removed first (all is true), so no queue entry
            // keeps pointing at the deleted song.
            removeTrack(id, true);
            // The song is fetched before its row is deleted below, because the file path used
            // afterwards comes from it.
            final Song song = MusicQuery.getSong(context, id);
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), null, null);
            // A song that could not be found, or that has no path, loses only its media store row.
            if (song != null && song.getFilePath() != null) {
                new File(song.getFilePath()).delete();
            }
        }
        // The broadcast is sent once, after the whole loop, not once per song; a null id array
        // returns early, so nothing is broadcast then.
        context.sendBroadcast(new Intent("MusicService.REFRESH"));
    }

    /**
     * The songs under path, with action as in openIds, playing from the first.
     */
    public static void playFolder(final Context context, final String path, final int action) {
        openIds(MusicQuery.getSongIdsByPathPrefix(context, path), action, 0);
    }

    /**
     * Uses the same folder lookup as playFolder, but starts from pos, which indexes the folder's
     * id array as openIds passes it on.
     */
    public static void queueFolder(final Context context, final String path, final int action, final int pos) {
        openIds(MusicQuery.getSongIdsByPathPrefix(context, path), action, pos);
    }

    public static long[] getQueue() {
        final MusicService service = service();
        // Returns an empty array rather than null while unbound, so callers can iterate without a
        // check.
        return service != null ? service.getQueue() : new long[0];
    }

    public static int getQueueSize() {
        final MusicService service = service();
        return service != null ? service.getQueueSize() : 0;
    }

    public static int getQueuePosition() {
        final MusicService service = service();
        // Returns -1 while unbound to mean no current entry, which is distinct from the valid
        // position 0.
        return service != null ? service.getQueuePosition() : -1;
    }

    public static void setQueuePosition(final int position) {
        final MusicService service = service();
        if (service != null) {
            service.setQueuePosition(position);
        }
    }

    /**
     * Returns the queue position of the current song after the move.
     */
    public static int moveQueueItem(final int from, final int to) {
        final MusicService service = service();
        // While unbound nothing moves, and -1 is returned, a value no queue position can take.
        return service != null ? service.moveQueueItem(from, to) : -1;
    }

    /**
     * Returns how many queue entries were removed.
     */
    public static int removeTrack(final long id, final boolean all) {
        final MusicService service = service();
        // Returns 0 while unbound, since nothing was removed.
        return service != null ? service.removeTrack(id, all) : 0;
    }

    /**
     * Removes the queue entry at position only; returns 1, or 0 when there is none.
     */
    public static int removeQueueItem(final int position) {
        final MusicService service = service();
        return service != null ? service.removeQueueItem(position) : 0;
    }

    public static void clearQueue() {
        final MusicService service = service();
        if (service != null) {
            service.clearQueue();
        }
    }

    public static void stopPlayback() {
        final MusicService service = service();
        if (service != null) {
            service.stop();
        }
    }

    public static boolean isPlaying() {
        final MusicService service = service();
        return service != null && service.isPlaying();
    }

    public static void play() {
        final MusicService service = service();
        if (service != null) {
            service.play();
        }
    }

    public static void togglePlayback() {
        final MusicService service = service();
        if (service != null) {
            // Whether to pause or play is decided from the state read here: a playing service
            // pauses and a paused one plays.
            if (service.isPlaying()) {
                service.pause();
            } else {
                service.play();
            }
        }
    }

    public static void next() {
        final MusicService service = service();
        if (service != null) {
            service.next();
        }
    }

    public static void previous() {
        final MusicService service = service();
        if (service != null) {
            service.previous();
        }
    }

    public static void seekTo(final int ms) {
        final MusicService service = service();
        if (service != null) {
            service.seek(ms);
        }
    }

    public static int getPosition() {
        final MusicService service = service();
        // The service's position is narrowed to int. While unbound the answer is -1, whereas
        // getDuration answers 0, so a caller can tell an unbound controller from a position of 0.
        return service != null ? (int) service.position() : -1;
    }

    public static int getDuration() {
        final MusicService service = service();
        return service != null ? service.duration() : 0;
    }

    /**
     * 0 off, 1 on.
     */
    public static int getShuffleMode() {
        final MusicService service = service();
        return service != null ? service.getShuffleMode() : 0;
    }

    /**
     * 0 off, 1 all, 2 the current song.
     */
    public static int getRepeatMode() {
        final MusicService service = service();
        return service != null ? service.getRepeatMode() : 0;
    }

    public static void toggleShuffle() {
        final MusicService service = service();
        if (service != null) {
            service.toggleShuffle();
        }
    }

    public static void toggleRepeat() {
        final MusicService service = service();
        if (service != null) {
            service.toggleRepeat();
        }
    }

    public static long getCurrentAudioId() {
        final MusicService service = service();
        // Returns -1 while unbound; getAlbumId and getArtistId return the same -1 when there is no
        // current song.
        return service != null ? service.getCurrentAudioId() : -1;
    }

    public static long getAlbumId() {
        final Song song = currentSong();
        return song != null ? song.getAlbumId() : -1;
    }

    public static long getArtistId() {
        final Song song = currentSong();
        return song != null ? song.getArtistId() : -1;
    }

    public static String getTrackName() {
        final Song song = currentSong();
        return song != null ? song.getTitle() : null;
    }

    public static String getArtistName() {
        final Song song = currentSong();
        return song != null ? song.getArtistName() : null;
    }

    public static String getAlbumName() {
        final Song song = currentSong();
        return song != null ? song.getAlbumName() : null;
    }

    public static String getFilePath() {
        final Song song = currentSong();
        return song != null ? song.getFilePath() : null;
    }

    /**
     * The current song's album art URI.
     */
    public static String getAlbumArtUri() {
        final Song song = currentSong();
        return song != null ? song.getImagePath() : null;
    }

    /**
     * All the song details above are read through this method; it returns null while unbound or
     * when the service has no current song.
     */
    private static Song currentSong() {
        final MusicService service = service();
        return service != null ? service.getCurrentSong() : null;
    }

    public static boolean isFavourite() {
        // Returns false while unbound, the same answer as for a song that is not a favourite.
        final MusicService service = service();
        return service != null && service.isFavourite();
    }

    public static void toggleFavourite() {
        final MusicService service = service();
        if (service != null) {
            service.toggleFavourite();
        }
    }

    public static boolean isSleepTimerActive() {
        // Returns false while unbound, so no timer is reported without a service.
        final MusicService service = service();
        return service != null && service.isSleepTimerActive();
    }

    /**
     * Stops playback after minutes; with letSongComplete, at the end of the song playing then.
     */
    public static void startSleepTimer(final int minutes, final boolean letSongComplete) {
        final MusicService service = service();
        if (service != null) {
            service.startSleepTimer(minutes, letSongComplete);
        }
    }

    public static void cancelSleepTimer() {
        final MusicService service = service();
        if (service != null) {
            service.cancelSleepTimer();
        }
    }

    /**
     * Forwards a changed setting to the running service. While unbound the value is dropped, not
     * kept for a later bind.
     */
    public static void pushSetting(final String key, final boolean value) {
        final MusicService service = service();
        if (service != null) {
            service.pushSetting(key, value);
        }
    }

    public static void pushSetting(final String key, final String value) {
        final MusicService service = service();
        if (service != null) {
            service.pushSetting(key, value);
        }
    }

    public static void pushSetting(final String key, final int value) {
        final MusicService service = service();
        if (service != null) {
            service.pushSetting(key, value);
        }
    }
}
