/*
 * Shows one artist's songs under a header built for that artist. onCreate reads the extras, sets
 * up the bar and the list, starts loader 0 and registers for the service's refresh and metadata
 * broadcasts. Each finished load builds a fresh TrackAdapter whose header row is swapped for the
 * artist header. Row taps play from the list, while the menus and header buttons queue either the
 * artist's songs or one album's songs.
 */
package us.syvitro.marine.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.callbacks.AlbumClickListener;
import us.syvitro.listeners.DataListener;
import us.syvitro.loaders.AlbumCursorLoader;
import us.syvitro.marine.adapter.TrackAdapter;
import us.syvitro.marine.holders.AlbumListHeaderViewHolder;
import us.syvitro.marine.utils.BackgroundUtils;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;
import us.syvitro.model.ArtistInfo;
import us.syvitro.model.Song;
import us.syvitro.model.TrackInfo;
import us.syvitro.util.MusicQuery;

/**
 * The artist page, started with the extras "artist_id" (long) and "artist": row 0 is the artist
 * header with the strip of the artist's albums, then the artist's songs follow.
 */
public class BrowseAlbumActivity extends PlayQueueActivity implements
        LoaderManager.LoaderCallbacks<List<Song>>, DataListener, AlbumClickListener {

    /**
     * Set to -1 when the intent has no "artist_id", and still passed as is to the loader and the
     * header.
     */
    private long artistId;
    private String artistName;
    private RecyclerView recyclerView;
    private TrackAdapter adapter;

    /**
     * A refresh reruns the loader, which replaces the adapter. The only other registered action,
     * META_CHANGED, just lets the current adapter update its rows and is dropped if no load has
     * finished yet.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("MusicService.REFRESH".equals(intent.getAction())) {
                getSupportLoaderManager().restartLoader(0, null, BrowseAlbumActivity.this);
            } else if (adapter != null) {
                adapter.onMetaChanged(context);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the toolbar, the background and the list are looked up
        // below.
        setContentView(isDarkTheme() ? R.layout.activity_browse_dark : R.layout.activity_browse);
        initToolbar();
        // backgroundColor already holds the theme colour read while super.onCreate ran.
        BackgroundUtils.applyBackground(getSupportActionBar(), findViewById(R.id.background), backgroundColor);

        artistId = getIntent().getLongExtra("artist_id", -1);
        artistName = getIntent().getStringExtra("artist");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(artistName);

        setupPanelListener();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initViews();

        // Loader id 0 is the same one the receiver restarts. initLoader reuses an existing loader
        // with this id instead of creating a new one.
        getSupportLoaderManager().initLoader(0, null, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MusicService.REFRESH");
        filter.addAction("MusicService.META_CHANGED");
        // The receiver is registered here and unregistered in onDestroy, so it keeps receiving
        // broadcasts while the activity is in the background.
        registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        // Only artistId is set, so the loader returns this artist's songs across all albums.
        return new AlbumCursorLoader(this, artistId, null, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> data) {
        // A null result counts as no songs, so the header still appears, with a count of 0.
        final List<Song> songs = data != null ? data : new ArrayList<Song>();
        final ArtistInfo artist = new ArtistInfo(artistId);
        artist.setName(artistName);
        artist.setSongCount(songs.size());

        // Row 0 is the artist header in place of the track list header.
        adapter = new TrackAdapter(this, songs, null, artistId, this) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == TYPE_HEADER) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.artist_header, parent, false);
                    return new AlbumListHeaderViewHolder(BrowseAlbumActivity.this, view, artist,
                            BrowseAlbumActivity.this);
                }
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The header is recognised by its holder type rather than by its position, and it
                // is always bound to the same artist object.
                if (holder instanceof AlbumListHeaderViewHolder) {
                    ((AlbumListHeaderViewHolder) holder).bind(artist, artworkLoader);
                } else {
                    super.onBindViewHolder(holder, position);
                }
            }
        };
        // With the header on, adapter position 0 is the header and song i sits at position i + 1.
        adapter.setHeaderEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (adapter != null) {
            // Position 0 is the header row.
            playFromPosition(position - 1, adapter.getSongs(), adapter.getItemId(position));
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Returning false reports the long press as not handled.
        return false;
    }

    @Override
    public void onOptionClick(View view, Song song, int position) {
        showPopup(this, view, song, position);
    }

    /**
     * The menu button of an album in the header strip.
     */
    @Override
    public void onTrackClick(View view, TrackInfo album) {
        // The album's song ids are fetched on the main thread before the menu opens, and an album
        // with no songs opens no menu.
        showListMenu(view, MusicQuery.getAlbumSongIds(this, album.getId()));
    }

    /**
     * The header buttons: play shuffles the artist's songs, the art plays them in order.
     */
    public void onclick(View v) {
        if (adapter == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                enqueueSongs(adapter.getSongs(), 3);
                break;
            case R.id.albumart:
                enqueueSongs(adapter.getSongs(), 0);
                break;
            case R.id.option:
                // Offers the same menu as an album, over all of the artist's song ids.
                showListMenu(v, MusicQuery.getSongIdsFromList(adapter.getSongs()));
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the album menu and the option menu. A null or empty id list shows nothing, and the
     * listener keeps the ids as they were when the menu opened.
     */
    private void showListMenu(View v, final long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.activity_popup_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play:
                        // The three play actions differ only in the second argument to openIds,
                        // which the chosen menu item decides.
                        PlaybackController.openIds(ids, 0, 0);
                        break;
                    case R.id.play_next:
                        PlaybackController.openIds(ids, 1, 0);
                        break;
                    case R.id.add_to_queue:
                        PlaybackController.openIds(ids, 2, 0);
                        break;
                    case R.id.add_to_playlist:
                        PlaylistDialogs.showAddDialog(BrowseAlbumActivity.this, ids);
                        break;
                    default:
                        // An unknown item returns false, so the click is not treated as handled.
                        return false;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        // The global menu's search item must have a support SearchView as its action view, or this
        // cast fails.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing filters the current adapter's rows. With no adapter yet the text is
                // ignored, and a reload builds a new, unfiltered adapter.
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen and returns to whatever opened it.
                finish();
                return true;
            case R.id.playall:
                playAll();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
