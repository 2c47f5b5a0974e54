/*
 * Builds a personalized screen with three lists: most played songs, recently added songs and
 * recently played albums. Each list is filled by its own loader on the host activity's loader
 * manager, with ids 8, 9 and 10. onCreateView inflates the layout, and initViews caches the
 * activity, starts the loaders, sets layout managers and registers a broadcast receiver.
 * onDestroyView unregisters that receiver and destroys the same three loaders, so the two must
 * stay paired. Popup menus send song and album actions to PlayQueueActivity, PlaybackController
 * and playlist helpers, and player broadcasts reload or repaint the most played list.
 */
package us.syvitro.marine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.fragments.BaseFragment;
import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.listeners.ListScrollListener;
import us.syvitro.listeners.DataListener;
import us.syvitro.loaders.RecentAlbumLoader;
import us.syvitro.loaders.RecentlyAddedLoader;
import us.syvitro.loaders.SongLoader;
import us.syvitro.marine.activities.BrowseAlbumActivity;
import us.syvitro.marine.activities.BrowseRecentAlbumActivity;
import us.syvitro.marine.activities.BrowseTrackActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.marine.adapter.AlbumCardAdapter;
import us.syvitro.marine.adapter.SongAdapter;
import us.syvitro.favourites.RecentDatabase;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;
import us.syvitro.model.Song;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.ActivityNavigator;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;

/**
 * The fragment is the loader callback for id 8 only, because ids 9 and 10 get their own anonymous
 * callbacks in initViews. It also handles most-played row clicks, header button clicks and scroll
 * state, and it is handed to the album card adapter as its album listener.
 */
public final class PersonalizedFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener,
        AlbumClickListener, ListScrollListener, DataListener {

    /**
     * All three are looked up in onCreateView, and initViews and the loader callbacks use them
     * without null checks, so the lookup must happen before initViews runs.
     */
    protected RecyclerView recentlyAddedRecycler;
    protected RecyclerView recentRecycler;
    protected RecyclerView mostPlayedRecycler;
    /**
     * Created lazily, either by the first non-empty result of loader 8 or by rebuildAdapter. Many
     * handlers null-check it because broadcasts and menu actions can arrive before any data has
     * loaded.
     */
    private SongAdapter mostPlayedAdapter;
    /**
     * Registered on the activity at the end of initViews and unregistered in onDestroyView. One
     * instance serves the whole fragment.
     */
    private AudioPlayerReceiver playerReceiver = new AudioPlayerReceiver();

    /**
     * Receives the most played songs from loader 8. A non-empty list either seeds a new adapter or
     * replaces the songs in the existing one, then shows the section title and button. A null or
     * empty list clears the adapter and hides the title and button, but the recycler keeps its own
     * visibility.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature delivers an Object, so the cast relies on loader 8
        // being the SongLoader built in onCreateLoader.
        List<Song> songlist = (List<Song>) data;
        if (songlist != null && !songlist.isEmpty()) {
            Log.e("no", "no tracks" + songlist.size());
            if (mostPlayedAdapter == null) {
                mostPlayedAdapter = new SongAdapter(activity, songlist, this);
            } else {
                mostPlayedAdapter.setSongs(songlist);
            }
            // getView() is null once the view is gone, and the header lookup is skipped then. Only
            // the title's visibility is tested, and the button is shown together with it.
            if (getView() != null && getView().findViewById(R.id.txt_most_played).getVisibility() != View.VISIBLE) {
                getView().findViewById(R.id.txt_most_played).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.img_btn_most_played).setVisibility(View.VISIBLE);
            }
            // The adapter is attached only once, and later results only need the notify below.
            if (mostPlayedRecycler.getAdapter() == null)
                mostPlayedRecycler.setAdapter(mostPlayedAdapter);
            mostPlayedAdapter.notifyDataSetChanged();
            // A new LinearLayoutManager replaces the old one on every non-empty load. After such a
            // load, the META_CHANGED branch of the receiver finds the linear manager it requires.
            mostPlayedRecycler.setLayoutManager(new LinearLayoutManager(activity));
            if (mostPlayedRecycler.getVisibility() != View.VISIBLE)
                mostPlayedRecycler.setVisibility(View.VISIBLE);

        } else {
            // With an empty result, stale songs are dropped from the adapter if one exists.
            if (mostPlayedAdapter != null)
                mostPlayedAdapter.clearSongs();
            if (getView() != null) {
                getView().findViewById(R.id.txt_most_played).setVisibility(View.GONE);
                getView().findViewById(R.id.img_btn_most_played).setVisibility(View.GONE);
            }
            Log.e("no", "no tracks");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // contentView is inherited from BaseFragment and holds the inflated layout that is
        // returned to the framework.
        contentView = inflater.inflate(R.layout.fragment_personalized, container, false);
        mostPlayedRecycler = (RecyclerView) contentView.findViewById(R.id.recyclerview_most_played);
        recentRecycler = (RecyclerView) contentView.findViewById(R.id.recyclerview_recent);
        recentlyAddedRecycler = (RecyclerView) contentView.findViewById(R.id.recyclerview_recently_added);
        // All three header buttons share onClick, which tells them apart by view id.
        contentView.findViewById(R.id.img_btn_most_played).setOnClickListener(this);
        contentView.findViewById(R.id.img_btn_recently_added).setOnClickListener(this);
        contentView.findViewById(R.id.img_btn_recently_played).setOnClickListener(this);
        // getActivity() can be null at this point; onActivityCreated then runs initViews instead,
        // and a null activity field is the sign that it has not run yet.
        if (getActivity() != null)
            initViews();
        return contentView;
    }

    /**
     * Wires up everything that needs the host activity. The activity must be assigned first,
     * because every loader, layout manager and the receiver use it, and the recyclers from
     * onCreateView must already exist.
     */
    private void initViews() {
        activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setTitle(R.string.menu_personalized);
            // This line runs whether or not an action bar exists, because only the title call is
            // under the if.
            setHasOptionsMenu(true);
        mostPlayedRecycler.setNestedScrollingEnabled(false);
        // initLoader reuses an existing loader with the same id instead of creating a new one. Id
        // 8 is restarted by reloadMostPlayed and setSortOrder and destroyed in onDestroyView.
        activity.getSupportLoaderManager().initLoader(8, null, this);
        // Loader 9 fills the recently added list through its own callback.
        activity.getSupportLoaderManager().initLoader(9, null, new android.support.v4.app.LoaderManager.LoaderCallbacks() {

            @Override
            public void onLoaderReset(Loader loader) {

            }

            @Override
            public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
                return new RecentlyAddedLoader(activity, 5);
            }

            @Override
            public void onLoadFinished(Loader loader, Object data) {
                // Same cast reasoning as for loader 8; this loader is the RecentlyAddedLoader
                // built just above.
                final List<Song> songList = (List<Song>) data;
                if (songList != null && !songList.isEmpty()) {
                    if (recentlyAddedRecycler.getAdapter() == null) {
                        // The handlers read the adapter back from the recycler at click time
                        // instead of capturing it, so they act on whatever adapter is bound then.
                        SongAdapter adapter = new SongAdapter(activity, songList,new DataListener(){
                            @Override
                            public void onOptionClick(View v, Song song, int pos) {
                                showTrackPopup(v, song, pos, (SongAdapter) recentlyAddedRecycler.getAdapter());
                            }

                            // Plays from the tapped position, using the adapter's song list and
                            // the item id at that position. The host is cast to PlayQueueActivity,
                            // so this fragment must be hosted by one.
                            @Override
                            public void onItemClick(View v, int position) {
                                ((PlayQueueActivity) activity).playFromPosition(position, ((SongAdapter) recentlyAddedRecycler.getAdapter()).getSongs(),recentlyAddedRecycler.getAdapter().getItemId(position));
                            }
                            @Override
                            public boolean onItemLongClick(int position) {
                                return false;
                            }
                        });
                        recentlyAddedRecycler.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        ((SongAdapter) recentlyAddedRecycler.getAdapter()).setSongs(songList);
                        // Later loads put the new list into the existing adapter instead of
                        // rebuilding it.
                        recentlyAddedRecycler.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    // An empty result hides the section title and button. Nothing in this callback
                    // shows them again, so they stay hidden for the life of this view.
                    if (getView() != null) {
                        getView().findViewById(R.id.txt_recently_added).setVisibility(View.GONE);
                        getView().findViewById(R.id.img_btn_recently_added).setVisibility(View.GONE);
                    }
                    if (recentlyAddedRecycler.getAdapter() != null)
                        ((SongAdapter) recentlyAddedRecycler.getAdapter()).clearSongs();
                }
            }
        });
        // Loader 10 fills the recently played album cards, which are laid out in a horizontal row
        // below.
        activity.getSupportLoaderManager().initLoader(10, null, new android.support.v4.app.LoaderManager.LoaderCallbacks() {
            @Override
            public void onLoaderReset(Loader loader) {

            }

            @Override
            public Loader<List<TrackInfo>> onCreateLoader(int id, Bundle args) {
                return new RecentAlbumLoader(activity, 3);
            }

            @Override
            public void onLoadFinished(Loader loader, Object data) {
                final List<TrackInfo> albums = (List<TrackInfo>) data;
                if (albums != null && !albums.isEmpty()) {
                    if (recentRecycler.getAdapter() == null) {
                        // The fragment is passed as the adapter's album listener, while taps on a
                        // card go to the AdapterCallback below.
                        AlbumCardAdapter adapter = new AlbumCardAdapter(activity, albums,-1L, PersonalizedFragment.this,  new AdapterCallback(){

                            @Override
                            public void onItemClick(View v, int pos) {
                                // NO_POSITION (-1) arrives when the card is no longer bound to a
                                // position, and the tap is then ignored instead of reading the
                                // list at -1.
                                if (pos != RecyclerView.NO_POSITION && recentRecycler.getAdapter() != null) {
                                    TrackInfo selectedAlbum = ((AlbumCardAdapter) recentRecycler.getAdapter()).getItem(pos);
                                    // Opens the album's track list, passing its id under
                                    // "album_id" and its name and artist under the MediaStore
                                    // column keys.
                                    Intent intent = new Intent(activity, BrowseTrackActivity.class);
                                    intent.putExtra("album_id", selectedAlbum.getId());
                                    intent.putExtra(AudioColumns.ALBUM, selectedAlbum.getAlbumName());
                                    intent.putExtra(AudioColumns.ARTIST, selectedAlbum.getArtistName());
                                    ActivityNavigator.startActivityWithTransition(activity, intent);
                                }
                            }

                            @Override
                            public void onItemLongClick(int position) {

                            }
                        });
                        recentRecycler.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        ((AlbumCardAdapter) recentRecycler.getAdapter()).setItems(albums);
                        recentRecycler.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    if (getView() != null) {
                        getView().findViewById(R.id.txt_recently_played).setVisibility(View.GONE);
                        getView().findViewById(R.id.img_btn_recently_played).setVisibility(View.GONE);
                    }
                    // Stale cards are cleared when the result is empty.
                    if (recentRecycler.getAdapter() != null)
                        ((AlbumCardAdapter) recentRecycler.getAdapter()).clear();
                }
            }
        });

        // A grid with a span count of 1 and horizontal orientation puts the album cards side by
        // side in a single row.
        recentRecycler.setLayoutManager(new GridLayoutManager(activity,
                1, GridLayoutManager.HORIZONTAL, false));
        recentRecycler.setNestedScrollingEnabled(false);

        recentlyAddedRecycler.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false));
        recentlyAddedRecycler.setNestedScrollingEnabled(false);

        // Only the most played list gets this listener, and the fragment is passed as its
        // ListScrollListener.
        attachScrollListener(mostPlayedRecycler, activity, this);
        // Each of these five actions is handled in AudioPlayerReceiver.onReceive.
        final IntentFilter mFilter = new IntentFilter(
                "player.refresh");
        mFilter.addAction("MusicService.REFRESH");
        mFilter.addAction("MusicService.META_CHANGED");
        mFilter.addAction("Main1.LIST_CHANGED");
        mFilter.addAction(".FOLDER_EXCLUDED");
        activity.registerReceiver(playerReceiver,
                mFilter);
    }

    /**
     * Gives initViews a second chance when onCreateView ran without an activity. The null check on
     * activity keeps initViews from running twice, which would start the loaders and register the
     * receiver a second time.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity == null)
            initViews();

    }


    /**
     * Overflow taps on most played rows come here. The recently added list calls showTrackPopup
     * with its own adapter instead.
     */
    @Override
    public final void onOptionClick(View view, Song song, int pos) {
        showTrackPopup(view,song, pos, mostPlayedAdapter);
    }
    /**
     * Shows the per-song action menu for any of the song lists, taking the adapter so that
     * blacklisting removes the song from the list the user tapped. Each item uses its string
     * resource id as both item id and title, so the switch matches on R.string values.
     */
    final void showTrackPopup(View view,final Song song, int position, final SongAdapter adapter) {
        PopupMenu popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        menu.add(0, R.string.play, 1, R.string.play);
        menu.add(0, R.string.play_next, 1, R.string.play_next);
        menu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
        menu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
        menu.add(0, R.string.add_to_blacklist, 1, R.string.add_to_blacklist);
        menu.add(0, R.string.share, 1, R.string.share);
        menu.add(0, R.string.delete, 1, R.string.delete);
        menu.add(0, R.string.details, 1, R.string.details);
        menu.add(0, R.string.go_album, 1, R.string.go_album);
        menu.add(0, R.string.go_artist, 1, R.string.go_artist);
        menu.add(0, R.string.ringtone, 1, R.string.ringtone);
        menu.add(0, R.string.action_search, 1, R.string.action_search);

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.string.play:
                        PlayQueueActivity.playSong(song);
                        break;
                    case R.string.play_next:
                        PlayQueueActivity.enqueueSong(song, 1, 1);
                        break;
                    case R.string.add_to_queue:
                        PlayQueueActivity.enqueueSong(song, 2, 2);
                        break;
                    case R.string.add_to_playlist:
                        PlaylistDialogs.showAddDialog(activity, song.getId());
                        break;
                    case R.string.add_to_blacklist:
                        // After the song is passed to AppSettings.ignoreItem, it is also removed
                        // from the given adapter so the row disappears at once.
                        AppSettings.getInstance(activity).ignoreItem(song, activity, "musicplayer".equalsIgnoreCase("pluto"));
                        adapter.removeSong(song);
                        break;
                    case R.string.share:
                        ((PlayQueueActivity) activity).shareSong(song);
                        break;
                    case R.string.delete:
                        ((PlayQueueActivity) activity).confirmDeleteSong(song);
                        break;

                    case R.string.details:
                        ((PlayQueueActivity) activity).editSongInfo(song);
                        break;
                    case R.string.go_album:
                        ((PlayQueueActivity) activity).goToAlbum(song);
                        break;
                    case R.string.go_artist:
                        ((PlayQueueActivity) activity).goToArtist(song);
                        break;
                    case R.string.ringtone:
                        ((PlayQueueActivity) activity).setAsRingtone(activity, song);
                        break;
                    case R.string.action_search:
                        ((PlayQueueActivity) activity).searchSong(song);
                        break;
                }


                // Every item, including the handled ones, reports the click as not consumed.
                return false;
            }
        });
    }
    /**
     * Undoes what initViews set up: the receiver and all three loaders. A recreated view then gets
     * new loaders when initViews calls initLoader again.
     */
    @Override
    public final void onDestroyView() {
        activity.unregisterReceiver(playerReceiver);
        activity.getSupportLoaderManager().destroyLoader(8);
        activity.getSupportLoaderManager().destroyLoader(9);
        activity.getSupportLoaderManager().destroyLoader(10);

        Log.e("destroy", "called");
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the album menu from R.menu.recent_fragment_menu. The playback actions fetch the
     * album's song ids and pass them to PlaybackController.openIds with arguments specific to each
     * action. A null id array skips playback.
     */
    @Override
    public final void onTrackClick(View view, final TrackInfo album) {
        final PopupMenu popup = new PopupMenu(activity, view);
        popup.inflate(R.menu.recent_fragment_menu);
        popup.show();

        // Set an OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                long[] songlist;

                switch (item.getItemId()) {
                    // This case takes no action but still reports the click as handled.
                    case R.string.share:
                        break;
                    case R.id.go_artist:

                        Intent intent = new Intent(activity, BrowseAlbumActivity.class);
                        // The artist id is looked up by the album's artist name through
                        // MainActivity.
                        intent.putExtra("artist_id", MainActivity.getArtistId(activity, album.getArtistName()));
                        intent.putExtra(AudioColumns.ARTIST, album.getArtistName());
                        ActivityNavigator.startActivityWithTransition(activity, intent);
                        break;
                    case R.id.play_next:
                        songlist = MusicQuery.getAlbumSongIds(activity, album.getId());
                        if (songlist != null) {
                            PlaybackController.openIds(songlist, 1, 1);
                        }
                        break;
                    case R.id.add_to_playlist:
                        PlaylistDialogs.addAlbumToPlaylist(activity, album.getId());
                        break;
                    case R.id.add_to_queue:
                        songlist = MusicQuery.getAlbumSongIds(activity, album.getId());
                        if (songlist != null) {
                            PlaybackController.openIds(songlist, 2, 0);
                        }
                        break;
                    case R.id.shuffle_all:
                        songlist = MusicQuery.getAlbumSongIds(activity, album.getId());
                        if (songlist != null) {
                            PlaybackController.openIds(songlist, 3, 0);
                        }
                        break;
                    case R.id.play:
                        songlist = MusicQuery.getAlbumSongIds(activity, album.getId());
                        if (songlist != null) {
                            PlaybackController.openIds(songlist, 0, 0);
                        }
                        break;
                    case R.id.delete:
                        // Deletes the album's songs: they are fetched by album id, reduced to
                        // their ids, then passed to deleteSongs.
                        PlaybackController.deleteSongs(activity, MusicQuery.getSongIdsFromList(MusicQuery.getSongsByAlbum(activity, album.getId())));
                        break;
                    case R.id.remove_from_recent:
                        // After the album is removed from the recent database, loader 10 is told
                        // its content changed so it reloads and its onLoadFinished refreshes or
                        // empties the cards. getLoader returns null when no loader with that id
                        // exists, which the check handles.
                        RecentDatabase.getInstance(activity).removeRecent(album.getId());
                        if (activity.getSupportLoaderManager().getLoader(10) != null)
                            activity.getSupportLoaderManager().getLoader(10).onContentChanged();
                        break;
                    default:
                        Log.e("BrowseActivity", "Unknown menu item pressed");
                        // Unknown ids are logged and reported as not handled.
                        return false;
                }

                return true;
            }
        });
    }


    @Override
    public final void onClick(View view) {

        Intent intent;
        switch (view.getId()) {

            case R.id.img_btn_most_played:
                intent = new Intent(activity, BrowseTrackActivity.class);
                // The most played and recently added buttons both open BrowseTrackActivity with a
                // fixed negative playlist id and a localized title.
                intent.putExtra("playlist_id", -3L);
                intent.putExtra("playlist",activity.getString(R.string.playlist_most_played));
                ActivityNavigator.startActivityWithTransition(activity,intent );
                break;

            case R.id.img_btn_recently_played:

                intent = new Intent(activity, BrowseRecentAlbumActivity.class);
                // The view is cast to Button to pass its label as the title, so this header must
                // stay a Button in the layout.
                intent.putExtra("playlist", ((Button)view).getText());
                ActivityNavigator.startActivityWithTransition(activity,intent);
                break;
            case R.id.img_btn_recently_added:
                intent = new Intent(activity, BrowseTrackActivity.class);
                intent.putExtra("playlist_id", -4L);
                intent.putExtra("playlist",activity.getString(R.string.playlist_last_added));
                ActivityNavigator.startActivityWithTransition(activity,intent );
                break;
        }

    }

    /**
     * restartLoader discards the current loader 8 and calls onCreateLoader again, and the new
     * results return through onLoadFinished.
     */
    public final void reloadMostPlayed() {
        activity.getSupportLoaderManager().restartLoader(8, null, this);

    }

    /**
     * No menu is inflated here. Search and up items, if the activity added them, are hidden while
     * this fragment contributes to the menu.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null)
            searchItem.setVisible(false);
        if (menu.findItem(R.id.up) != null)
            menu.findItem(R.id.up).setVisible(false);
    }

    /**
     * Only loader 8 reaches this method, because loaders 9 and 10 have their own callbacks.
     */
    @Override
    public final Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        return new SongLoader(activity, 5);
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    /**
     * Sort items store a MediaStore order clause under "song_sort_order" and restart loader 8. For
     * example, TITLE_KEY + " DESC" gives "title_key DESC". Layout items store 0 or 1 under
     * "song_layout" and then rebind the adapter.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_sort_by_az:
                setSortOrder(AudioColumns.TITLE_KEY);
                return true;
            case R.id.menu_sort_by_za:
                setSortOrder(AudioColumns.TITLE_KEY + " DESC");
                return true;
            case R.id.menu_sort_by_duration:
                setSortOrder(AudioColumns.DURATION + " DESC");
                return true;
            case R.id.menu_sort_by_filename:
                setSortOrder(AudioColumns.DATA);
                return true;
            case R.id.menu_sort_by_year:
                setSortOrder(AudioColumns.YEAR + " DESC");
                return true;

            case R.id.menu_sort_by_artist:
                setSortOrder(AudioColumns.ARTIST);
                return true;
            case R.id.menu_sort_by_artist_za:
                setSortOrder(AudioColumns.ARTIST + " DESC");
                return true;

            case R.id.menu_sort_by_album:
                setSortOrder(AudioColumns.ALBUM);
                return true;
            case R.id.menu_sort_by_album_za:
                setSortOrder(AudioColumns.ALBUM + " DESC");
                return true;

            case R.id.menu_view_as_simple:
                AppSettings.getInstance(activity).setInt("song_layout", 0);
                rebuildAdapter();
                return true;
            case R.id.menu_view_as_cards:
                AppSettings.getInstance(activity).setInt("song_layout", 1);
                rebuildAdapter();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the most played adapter with a new instance that holds the same songs, or an empty
     * list if none existed. The old adapter is detached first, and the new one keeps this fragment
     * as its listener.
     */
    private void rebuildAdapter() {
        if (mostPlayedAdapter == null) {
            mostPlayedAdapter = new SongAdapter(activity, new ArrayList<Song>(), this);
            if (mostPlayedRecycler.getAdapter() != null)
                mostPlayedRecycler.setAdapter(null);
            mostPlayedRecycler.setAdapter(mostPlayedAdapter);
        } else {
            List<Song> songlist = mostPlayedAdapter
                    .getSongs();
            mostPlayedAdapter = new SongAdapter(activity, songlist, this);
            if (mostPlayedRecycler.getAdapter() != null)
                mostPlayedRecycler.setAdapter(null);
            mostPlayedRecycler.setAdapter(mostPlayedAdapter);
        }
    }

    /**
     * The clause is saved before loader 8 restarts, so it is already stored when the new loader is
     * created.
     */
    private void setSortOrder(String sortOrder) {
        AppSettings.getInstance(activity).setString("song_sort_order", sortOrder);
        activity.getSupportLoaderManager().restartLoader(8, null, this);
    }


    /**
     * Tapping the song already loaded in the player does not restart it. It resumes if paused, and
     * the player panel expands in both cases; the host must be a PlayQueueActivity.
     */
    @Override
    public final void onItemClick(View v, int position) {

        if (mostPlayedAdapter != null) {
            long id = mostPlayedAdapter
                    .getItemId(position);

            if (PlaybackController.getCurrentAudioId() == id) {
                if (PlaybackController.isPlaying()) {
                    ((PlayQueueActivity) activity).expandPanel();
                }else {
                    PlaybackController.play();
                    ((PlayQueueActivity) activity).expandPanel();
                }
            } else {

                long[] arr = MusicQuery.getSongIdsFromList(mostPlayedAdapter
                        .getSongs());
                // Any other song loads the whole most played list as the queue, starting at the
                // tapped row. For example, tapping row 2 of five passes all five ids with position
                // 2.
                PlaybackController.openIds(arr, 0, position);

            }
        }
    }

    @Override
    public final boolean onItemLongClick(int position) {
        return false;
    }

    /**
     * These calls come from the listener attached to the most played list in initViews. Images
     * resume when scrolling stops and pause while the list moves.
     */
    @Override
    public final void onScrollIdle() {
        if (mostPlayedAdapter != null) {
            mostPlayedAdapter.resumeImages();
        }
    }

    @Override
    public final void onScrollActive() {
        if (mostPlayedAdapter != null) {
            mostPlayedAdapter.pauseImages();
        }
    }


    /**
     * Handles the actions registered in initViews. Full reloads restart loader 8, while lighter
     * updates go straight to the adapter.
     */
    private final class AudioPlayerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {

            Log.d("BrowseActivity", "AudioPlayerBroadCastReceiver.onReceive action="
                    + intent.getAction());

            final String action = intent.getAction();
            // REFRESH and .FOLDER_EXCLUDED are matched exactly, and the other actions ignore case;
            // both exact matches reload the most played list.
            if ("MusicService.REFRESH".equals(action)) {
                reloadMostPlayed();
            } else if (".FOLDER_EXCLUDED"
                    .equals(action)) {
                reloadMostPlayed();
            } else if ("player.refresh".equalsIgnoreCase(action)) {
                // With the "card" extra set, the list is reloaded from the loader; otherwise the
                // existing adapter only refreshes itself.
                if (intent.getBooleanExtra("card", false)) {
                    reloadMostPlayed();
                } else {
                    if (mostPlayedAdapter != null) {
                        mostPlayedAdapter.refresh(context);
                    }
                }
            } else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)) {
                if (mostPlayedAdapter != null) {
                    // The adapter's current id is read before updateCurrentSongId changes it, so
                    // both the old and the new playing rows can be repainted.
                    final long lastPlayingId = mostPlayedAdapter
                            .getCurrentSongId();
                    mostPlayedAdapter.updateCurrentSongId();
                    LinearLayoutManager layoutManager;
                    // Without a LinearLayoutManager there are no visible positions to read, so
                    // nothing is repainted.
                    if (mostPlayedRecycler.getLayoutManager() != null && mostPlayedRecycler.getLayoutManager() instanceof LinearLayoutManager)
                        layoutManager = (LinearLayoutManager) mostPlayedRecycler.getLayoutManager();
                    else return;
                    int visibleLeast = layoutManager.findFirstVisibleItemPosition();
                    // The range covers the visible rows plus three more, clamped to the last item.
                    // For example, rows 2 to 7 visible in a list of 9 gives 10, clamped to 8, so
                    // rows 2 to 8 are checked. With an empty list the first position is -1, and
                    // the max becomes 2 and is then clamped to -1, so the guard below skips the
                    // loop.
                    int visibleMax = layoutManager.findLastVisibleItemPosition() + 3;
                    visibleMax = visibleMax >= layoutManager.getItemCount() ? layoutManager.getItemCount() - 1 : visibleMax;
                    // Read from the controller after the track change, so this is the id now
                    // playing. Rows matching either id are repainted.
                    long playingId = PlaybackController.getCurrentAudioId();
                    // A range of a single row is checked as well.
                    if (visibleLeast <= visibleMax && visibleLeast >= 0 && visibleMax >= 0) {
                        try {
                            for (int i = visibleLeast; i <= visibleMax; i++) {
                                if (mostPlayedAdapter.getItemId(i) == playingId || mostPlayedAdapter.getItemId(i) == lastPlayingId) {
                                    mostPlayedAdapter.notifyItemChanged(i);
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            // If an index goes past the adapter's data, the whole list is redrawn
                            // instead.
                            mostPlayedAdapter.notifyDataSetChanged();

                        }
                    }
                }
            }  else if ("Main1.LIST_CHANGED".equalsIgnoreCase(action)) {
                // When the "scroll" extra is true, the scroll listener is attached to the most
                // played list again.
                if (intent.getBooleanExtra("scroll", false)) {
                    attachScrollListener(mostPlayedRecycler, activity, PersonalizedFragment.this);
                }

            }

        }
    }
}
