/*
 * Lists the device's songs in a RecyclerView filled by loader 0, and lets the user play, queue,
 * sort, filter and act on them. onCreateView runs setUp, which starts the loader when storage
 * permission is held and registers PlaybackReceiver; onDestroyView undoes both. onLoadFinished
 * builds or refills the single SongAdapter that the click, menu, search and receiver code all
 * share. A tap plays a song or, while the contextual action mode is open, toggles its selection; a
 * long press opens that mode, whose menu acts on the selected songs. Player broadcasts either
 * reload the list or redraw just the rows whose current-song state changed.
 */
package us.syvitro.marine.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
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
import android.widget.TextView;
import android.widget.Toast;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.listeners.ListScrollListener;
import us.syvitro.listeners.DataListener;
import us.syvitro.fragments.BaseFragment;
import us.syvitro.loaders.AlbumCursorLoader;
import us.syvitro.model.Song;
import us.syvitro.util.AppSettings;
import us.syvitro.util.MusicQuery;
import us.syvitro.util.permission.Permission;
import us.syvitro.util.StoragePermissions;
import us.syvitro.util.SystemUtils;
import us.syvitro.marine.adapter.SongAdapter;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.marine.utils.PlaybackController;
import us.syvitro.marine.utils.PlaylistDialogs;

public class SongListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,ListScrollListener,DataListener {

	/**
	 * Created with the fragment, registered by setUp each time a view is built and unregistered in
	 * onDestroyView, so it only receives while a view exists.
	 */
	private PlaybackReceiver receiver = new PlaybackReceiver();
	private SongAdapter adapter;
	/**
	 * Non-null only while the multi-select action mode is shown; onItemLongClick sets it and
	 * onDestroyActionMode clears it.
	 */
	private ActionMode actionMode;
	@Override
	public void onLoadFinished(Loader loader,
			Object data) {
		// The loader callbacks are declared without a type argument, so the result arrives as
		// Object and is cast to the song list the loader from onCreateLoader produces.
		List<Song> songs = (List<Song>)data;
		// A null or empty result shows the empty-music text and empties any existing adapter; if
		// no non-empty result has come yet, the adapter is still null and the recycler stays
		// without one.
		if (songs == null || songs.isEmpty()) {
			final TextView text = (TextView)contentView.findViewById(R.id.empty);
			text.setText(activity.getString(R.string.empty_music));
			text.setVisibility(View.VISIBLE);
			if (adapter != null)
				adapter.clearSongs();
		}
		else {
			final TextView empty = (TextView) contentView.findViewById(R.id.empty);
			empty.setVisibility(View.GONE);
			
			// The adapter is made on the first non-empty result, and later results swap its list
			// in place rather than building a new one.
			if (adapter == null) {
				adapter = new SongAdapter(activity, songs,this);
				}
			else
				adapter.setSongs(songs);
			
			
			// A recycler from a rebuilt view starts without an adapter and receives the existing
			// one here.
			if (recyclerView.getAdapter() == null){
				recyclerView.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
		recyclerView = (RecyclerView) contentView.findViewById(R.id.songslist);
		// getActivity is null when the fragment is not yet attached; onActivityCreated then runs
		// setUp instead.
		if (getActivity()!= null)
			setUp();
		return contentView;
	}

	@Override
	public void onDestroyView() {
		// Loader 0 is destroyed with the view so later results are not delivered to a discarded
		// contentView and recyclerView. The receiver setUp registered for this view goes too.
		activity.unregisterReceiver(receiver);
		activity.getSupportLoaderManager().destroyLoader(0);
		Log.e("destroy", "called");
		super.onDestroyView();
	}

	/**
	 * Uses contentView and recyclerView, so it can run only after onCreateView has inflated them.
	 */
	private void setUp(){
		activity = (AppCompatActivity) getActivity();
	// Without write storage permission loader 0 is not started here, so onLoadFinished is not
	// reached from this call and neither the list nor the empty text gets filled.
	if(StoragePermissions.hasPermission(activity, Permission.WRITE_EXTERNAL_STORAGE))
		activity.getSupportLoaderManager().initLoader(0, null, this);
		setHasOptionsMenu(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		attachScrollListener(recyclerView, activity,this);
		// The filter holds the five actions PlaybackReceiver handles.
		final IntentFilter filter = new IntentFilter(
				"player.refresh");
		filter.addAction("MusicService.REFRESH");
		filter.addAction("MusicService.META_CHANGED");
		filter.addAction("Main1.LIST_CHANGED");
		filter.addAction(".FOLDER_EXCLUDED");
		activity.registerReceiver(receiver, filter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// activity is still null only if onCreateView skipped setUp, so the loader start and
		// receiver registration happen once per view.
		if (activity == null)
			setUp();
	}

	/**
	 * Does nothing when no action mode is open; finishing one leads to onDestroyActionMode, which
	 * unchecks all songs.
	 */
	public final void finishActionMode() {
		if (actionMode != null)
			actionMode.finish();
	}

	@Override
	public final void onOptionClick(View view, final Song song, final int position) {
		// All twelve items share group 0 and order 1, so they appear in the order they are added.
		PopupMenu popup = new PopupMenu(activity,view);
		Menu popupMenu = popup.getMenu();
		popupMenu.add(0, R.string.play, 1, R.string.play);
		popupMenu.add(0, R.string.play_next, 1, R.string.play_next);
		popupMenu.add(0, R.string.add_to_queue, 1, R.string.add_to_queue);
		popupMenu.add(0, R.string.add_to_playlist, 1, R.string.add_to_playlist);
		popupMenu.add(0, R.string.add_to_blacklist, 1,
				R.string.add_to_blacklist);
		popupMenu.add(0, R.string.share, 1, R.string.share);
		popupMenu.add(0, R.string.delete, 1, R.string.delete);
		popupMenu.add(0, R.string.details, 1, R.string.details);
		popupMenu.add(0, R.string.go_album, 1,R.string.go_album);
		popupMenu.add(0, R.string.go_artist, 1, R.string.go_artist);
		popupMenu.add(0, R.string.ringtone, 1, R.string.ringtone);
		popupMenu.add(0, R.string.action_search, 1, R.string.action_search);
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Each item id is the string resource id used as its title in onOptionClick. Most
				// cases cast the host to PlayQueueActivity, so the fragment must be hosted by one.
				switch (item.getItemId()) {
					case R.string.play:
						PlayQueueActivity.playSong(song);
						break;
					case R.string.play_next:
						// "Play next" passes 1, 1 and "add to queue" passes 2, 2. These are the
						// same pairs the action mode gives PlaybackController.openIds.
						PlayQueueActivity.enqueueSong(song, 1, 1);
						break;
					case R.string.add_to_queue:
						PlayQueueActivity.enqueueSong(song, 2, 2);
						break;
					case R.string.add_to_playlist:
						PlaylistDialogs.showAddDialog(activity,song.getId());
						break;
					case R.string.add_to_blacklist:
							// The third argument compares two different literals and so is false.
							// The song is then removed from the adapter at once, without a reload.
							AppSettings.getInstance(activity).ignoreItem(song,activity,"musicplayer".equalsIgnoreCase("pluto"));
							adapter.removeSong(song);
						break;
					case R.string.share:
							((PlayQueueActivity)activity).shareSong(song);
						break;
					case R.string.delete:
							((PlayQueueActivity)activity).confirmDeleteSong(song);
						break;
					case R.string.details:
						((PlayQueueActivity)activity).editSongInfo(song);
						break;
					case R.string.go_album:
						((PlayQueueActivity)activity).goToAlbum(song);
						break;
					case R.string.go_artist:
						((PlayQueueActivity)activity).goToArtist(song);
						break;
					case R.string.ringtone:
						((PlayQueueActivity)activity).setAsRingtone(activity, song);
						break;
					case R.string.action_search:
						((PlayQueueActivity)activity).searchSong(song);
						break;
				}
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * restartLoader drops the running load and has onCreateLoader build a fresh loader, whose
	 * result replaces the list through onLoadFinished.
	 */
	public final void reloadSongs() {
		activity.getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The cast requires a PlayQueueActivity host. While its drawer is open, no sort or view
		// menu is added.
		if (!((PlayQueueActivity)activity).isDrawerOpen()) {
			inflater.inflate(R.menu.song_sort_by, menu);
			// The literal comparison is false, so the view-as menu is added whenever the sort menu
			// is.
			if (!"musicplayer".equalsIgnoreCase("pluto"))
				inflater.inflate(R.menu.view_as, menu);
		}
		// An up item, when one is present in the menu, is hidden for this list.
		if (menu.findItem(R.id.up) != null)
			menu.findItem(R.id.up).setVisible(false);
		final MenuItem item = menu.findItem(R.id.action_search);
		// Each query change filters the adapter's rows; before the first non-empty load there is
		// no adapter and the query is ignored.
		setupSearchView(item,new SearchListener() {

			@Override
			public void onQueryChanged(String query) {
				if (adapter != null)
					adapter.getFilter().filter(query);
			}
		});
	}

	@Override
	public Loader<List<Song>> onCreateLoader(
			int id, Bundle args) {
		// All six extra arguments are null, so nothing from args or the sort menu is passed in
		// here; sortSongs only saves the order under song_sort_order before restarting.
		return new AlbumCursorLoader(
				activity, null, null, null, null, null, null);
	}

	@Override
	public void onLoaderReset(
			Loader loader) {
		// The loader's data is going away, so the adapter drops its songs rather than keep the old
		// list.
		if (adapter != null)
			adapter.clearSongs();
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Stays true for every item handled here; any other item goes to the superclass, whose
		// result is returned.
		boolean state = true;
	
		switch (item.getItemId()) {
		case R.id.menu_sort_by_az:
			// Each sort option saves an ORDER BY fragment: a MediaStore column, with DESC appended
			// for reverse or largest-first order. A–Z uses TITLE_KEY and Z–A the same key
			// descending, duration and year list longest or newest first, and filename sorts by
			// the DATA path column.
			sortSongs(MediaStore.Audio.Media.TITLE_KEY);
			break;
		case R.id.menu_sort_by_za:
			sortSongs(MediaStore.Audio.Media.TITLE_KEY + " DESC");
			break;
		case R.id.menu_sort_by_duration:
			sortSongs(MediaStore.Audio.Media.DURATION + " DESC");
			break;
		case R.id.menu_sort_by_filename:
			sortSongs(MediaStore.Audio.Media.DATA);
			break;
		case R.id.menu_sort_by_year:
			sortSongs(MediaStore.Audio.Media.YEAR + " DESC");
			break;
		case R.id.menu_sort_by_artist:
			sortSongs(MediaStore.Audio.Media.ARTIST);
			break;
		case R.id.menu_sort_by_artist_za:
			sortSongs(MediaStore.Audio.Media.ARTIST + " DESC");
			break;
		case R.id.menu_sort_by_album:
			sortSongs(MediaStore.Audio.Media.ALBUM);
			break;
		case R.id.menu_sort_by_album_za:
			sortSongs(MediaStore.Audio.Media.ALBUM + " DESC");
			break;
		
		case R.id.menu_view_as_simple:
			// song_layout is 0 for the simple list and 1 for cards; recreateAdapter then swaps in
			// a new adapter over the same songs.
			AppSettings.getInstance(activity).setInt("song_layout",
					0);
			recreateAdapter();
			break;
	
		case R.id.menu_view_as_cards:
			AppSettings.getInstance(activity).setInt("song_layout",
					1);
			recreateAdapter();
			break;
	
		default:
			state = super.onOptionsItemSelected(item);
			break;
		}
	
		return state;
	}

	/**
	 * A new adapter is set rather than notifying the old one, so every row is bound again by it.
	 * With no adapter yet, it starts from an empty list that the next onLoadFinished fills.
	 */
	private void recreateAdapter() {
		if (adapter == null)
		{
			adapter = new SongAdapter(activity, new ArrayList<Song>(), this);
			if (recyclerView.getAdapter() != null)
			recyclerView.setAdapter(null);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// The new adapter takes over the old adapter's song list, so no reload is needed.
			List<Song> songs = adapter.getSongs();
			adapter = new SongAdapter(activity, songs, this);
			if (recyclerView.getAdapter() != null)
			recyclerView.setAdapter(null);
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * Saves orderby under song_sort_order, then restarts loader 0 so a fresh load runs.
	 */
	private void sortSongs(final String orderby) {
		AppSettings.getInstance(activity).setString("song_sort_order", orderby);
		activity.getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public final void onItemClick(final View v, final int position) {
		// In action mode a tap toggles the song's flag and redraws only that row. Unflagging the
		// last song finishes the mode; otherwise the title shows the count, e.g. three flagged
		// rows give no_of_selected filled with 3.
		if (actionMode != null) {
			final Song song = adapter.getItem(position);
			song.setFlagged(!song.isFlagged());
			adapter.notifyItemChanged(position);
			final int selectedCount = adapter.countChecked();
			final boolean isAnyChecked = selectedCount > 0;
			if (!isAnyChecked && actionMode != null)
				actionMode.finish();
			// Checked again because onDestroyActionMode sets actionMode to null when the mode
			// finishes.
			if (actionMode != null)
				actionMode.setTitle(activity.getResources().getString(
						R.string.no_of_selected, selectedCount));

		} else {
			if (adapter != null) {
				final long songId = adapter.getItemId(position);

				// Tapping the song that is already current does not restart it: playback resumes
				// if paused, and either way the player panel expands.
				if(PlaybackController.getCurrentAudioId() == songId) {
					if (PlaybackController.isPlaying())
					{
						((PlayQueueActivity)activity).expandPanel();
					}
					else {
						PlaybackController.play();
						((PlayQueueActivity)activity).expandPanel();
					}
				}
				else {
					// Any other song plays the adapter's whole list, passing 0 and the tapped
					// position; e.g. tapping row 4 of 30 passes all 30 ids together with 4.
					final long[] playlist = MusicQuery
							.getSongIdsFromList(adapter
									.getSongs());
					PlaybackController.openIds(playlist, 0, position);
				}
			}
		}
	}

	@Override
	public final boolean onItemLongClick(final int position) {
		// A long press always sets the flag and never clears it, then opens the action mode if
		// none is open and titles it with the flagged count.
		final Song item = adapter.getItem(position);
		item.setFlagged(true);
		adapter.notifyItemChanged(position);
		final int selectedCount = adapter.countChecked();
		final boolean isAnyChecked = selectedCount > 0;
		if (isAnyChecked && actionMode == null)
			actionMode = activity
					.startSupportActionMode(new SongActionModeCallback());
		else if (!isAnyChecked && actionMode != null)
			actionMode.finish();
		if (actionMode != null)
			actionMode.setTitle(activity.getResources().getString(
					R.string.no_of_selected, selectedCount));
		// Returning true consumes the long press.
		return true;
	}

	private final class SongActionModeCallback implements
			android.support.v7.view.ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

			// Item ids are string resource ids, so onActionItemClicked switches on the same
			// constants as the popup; add to queue has order 0 and the rest order 1.
			menu.add(
					Menu.NONE,
					R.string.add_to_queue,
					0,
					R.string.add_to_queue).setIcon(
					R.drawable.ic_add_to_queue_white_24dp);
			menu.add(Menu.NONE, R.string.add_to_playlist, 1,
					R.string.add_to_playlist).setIcon(
					R.drawable.ic_playlist_add_white_24dp);
			menu.add(Menu.NONE, R.string.play_next, 1,
					R.string.play_next).setIcon(
					R.drawable.ic_queue_play_next_white_24dp);
			menu.add(Menu.NONE, R.string.delete, 1,
					R.string.delete).setIcon(
					R.drawable.ic_delete_white_24dp);
			
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode,
				Menu menu) {
			// false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, 
				MenuItem item) {
			boolean retval = true;
			switch (item.getItemId()) {
			
				// No blacklist item is added to this menu; the case returns true without acting
				// and leaves the mode open.
				case R.string.add_to_blacklist:
					break;
				case R.string.add_to_queue:
					if (adapter != null) {
						// Each bulk action first checks the flagged count and shows a toast when
						// it is zero; otherwise it collects the selected ids and, if the array is
						// non-null, queues them with 2, 2.
						if (adapter.countChecked() == 0)
							SystemUtils.showToastResource(activity,
									R.string.select_one_song, Toast.LENGTH_LONG);
						else {
							final long[] playList = MusicQuery
									.getSongIdsFromSelected(activity,
											adapter.getSongs());
							if (playList != null)
								PlaybackController.openIds(
										playList, 2,
										2);
						}
					}
					// Every handled action closes the mode, which unchecks all songs in
					// onDestroyActionMode.
					finishActionMode();
					break;
				case R.string.play_next:
					if (adapter != null) {
						if (adapter.countChecked() == 0)
							SystemUtils.showToastResource(activity,
									R.string.select_one_song, Toast.LENGTH_LONG);
						else {
							final long[] playList = MusicQuery
									.getSongIdsFromSelected(activity,
											adapter.getSongs());
							if (playList != null)
								PlaybackController.openIds(
										playList, 1,
										1);
						}
					}
					finishActionMode();
					break;
				case R.string.add_to_playlist:
					// Collects the selected ids and opens the add-to-playlist dialog with them.
					PlaylistDialogs.showAddDialog(activity,
							MusicQuery.getSongIdsFromSelected(activity,
									adapter.getSongs()));
					finishActionMode();
					break;
				case R.string.delete:
					if (adapter != null) {
						if (adapter.countChecked() == 0)
							SystemUtils.showToastResource(activity,
									R.string.select_one_song, Toast.LENGTH_LONG);
						else {
							final long[] playList = MusicQuery
									.getSongIdsFromSelected(activity,
											adapter.getSongs());
							// The selected ids go to PlaybackController.deleteSongs together with
							// the activity.
							if (playList != null)
								PlaybackController.deleteSongs(activity, playList);
						}
					}
					finishActionMode();
					break;
				default:
					// Unknown items return false, so the framework treats them as unhandled.
					retval = false;
					
					break;
			}
			return retval;
		}

		@Override
		public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
			// Clears every flag so the next tap plays instead of selecting, and resets the title
			// count to zero.
			if (adapter != null)
				adapter.uncheckAll();
			if (actionMode != null)
				actionMode.setTitle(activity.getResources().getString(
						R.string.no_of_selected, 0));
			// actionMode is cleared only if the ending mode is the current one, so a newer mode is
			// kept.
			if (mode == actionMode)
				actionMode = null;
		}
	}

	@Override
	public final void onScrollIdle() {
		if (adapter != null)
			adapter.resumeImages();
	}

	@Override
	public final void onScrollActive() {
		if (adapter != null)
			adapter.pauseImages();
	}

	private final class PlaybackReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(final Context context, final Intent intent) {

			Log.d("BrowseActivity", "AudioPlayerBroadCastReceiver.onReceive action="
					+ intent.getAction());

			final String action = intent.getAction();

			// Refresh and folder-excluded broadcasts rebuild the list from a fresh load; these two
			// actions compare case-sensitively, while the rest ignore case.
			if ("MusicService.REFRESH".equals(action)) {
				reloadSongs();
			} else if (".FOLDER_EXCLUDED".equals(action)) {
				reloadSongs();
			} 
			else if ("player.refresh"
					.equalsIgnoreCase(action)) {
				// A player refresh with card set to true reloads; otherwise the adapter only
				// refreshes its rows.
				final boolean card = intent.getBooleanExtra("card", false);
				if (card) {
					reloadSongs();
				} else if (adapter != null) {
					adapter.refresh(context);
				}
			} else if ("MusicService.META_CHANGED".equalsIgnoreCase(action)
				 && adapter != null) {
				// The previous current id is read before the adapter updates it, so both the old
				// and the new current rows can be redrawn.
				long lastSongId = adapter.getCurrentSongId();
				adapter.updateCurrentSongId();
				// Visible positions come from a LinearLayoutManager; with any other manager no row
				// is redrawn here.
				if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager)
				{
					LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView
                            .getLayoutManager());

					final int visibleThreshold = 3;

					final int firstVisibleItem = layoutManager
                            .findFirstVisibleItemPosition();

					int lastVisibleItem = layoutManager
                            .findLastVisibleItemPosition();
					
					// The scan reaches three rows past the last visible one, clamped to the last
					// item; e.g. rows 10–18 visible in a 20-item list give 10 to 21, clamped to
					// 19.
					lastVisibleItem = lastVisibleItem + visibleThreshold;

					if (lastVisibleItem >= layoutManager.getItemCount())
						lastVisibleItem = layoutManager.getItemCount() - 1;
					
					long currentSongId = PlaybackController.getCurrentAudioId();
					
					// Only redraw the rows of the previous and the new current song
					try
					{
						// An empty list gives -1 positions and skips the loop. When first equals
						// last, for a single visible row, that row is checked.
						if ((firstVisibleItem <= lastVisibleItem)
	                            && (firstVisibleItem >= 0) && (lastVisibleItem >= 0))
						{
							for (int vizItem = firstVisibleItem; vizItem <= lastVisibleItem; vizItem++) {
								
								if (adapter.getItemId(vizItem) == currentSongId
										|| adapter.getItemId(vizItem) == lastSongId)
									adapter.notifyItemChanged(vizItem);
							}
						}
					}
					catch (ArrayIndexOutOfBoundsException e) {
						// If an index is out of range, the whole list is redrawn instead.
						adapter.notifyDataSetChanged();
					}
					
				}
			} else if ("Main1.LIST_CHANGED"
					.equalsIgnoreCase(action)) {
				// Only a scroll extra of true reattaches the scroll listener to the recycler.
				final boolean scroll = intent
						.getBooleanExtra("scroll", false);

				if (scroll) {
					attachScrollListener(recyclerView, activity,SongListFragment.this);
				}
			}

		}
	}

}
