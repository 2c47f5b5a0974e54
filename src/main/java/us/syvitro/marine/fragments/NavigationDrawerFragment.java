/*
 * Builds and drives the navigation drawer: a list of titled entries with icons under a header
 * showing the current track, album art and artist image. onCreateView inflates the themed list and
 * creates its adapter empty; the host activity then passes the DrawerLayout, icons and titles to
 * setUp, and item clicks go back to the activity through NavigationDrawerCallbacks. The checked
 * entry survives recreation through the saved-state bundle, and a shared-preferences flag records
 * whether the drawer has ever been opened, so setUp opens it by itself only on first use.
 */
package us.syvitro.marine.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.musicplayers.musicplayers.R;

import de.hdodenhof.circleimageview.CircleImageView;

import us.syvitro.activities.BaseActivity;
import us.syvitro.adapters.ColorOptionAdapter;
import us.syvitro.marine.image.ImageLoader;
import us.syvitro.marine.utils.ThemeUtils;
import us.syvitro.util.AppSettings;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements DrawerLayout.DrawerListener {
    /**
     * Preference key recording that the user has opened the drawer at least once.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * The DrawerLayout containing this fragment.
     */
    private DrawerLayout drawerLayout;
    private ListView listView;
    /**
     * Position of the checked list row, restored in onCreate and reapplied in onCreateView;
     * positions include the header view, which the list holds at position 0.
     */
    private int selectedPosition = 0;
    /**
     * True when the fragment was recreated from saved state; it stops setUp from opening the
     * drawer again.
     */
    private boolean hasSavedState;
    /**
     * Whether the drawer has been opened at least once, read from preferences in onCreate and set
     * in onDrawerOpened.
     */
    private boolean learned;
    // Now Playing UI
    private ImageView albumArtView;
    private CircleImageView artistArtView;
    private TextView trackNameView;
    private TextView artistNameView;
    /**
     * Set by updateBackground; the ImageLoader calls in the now-playing methods use it, so they
     * depend on updateBackground having run.
     */
    private Activity activity;
    /**
     * Created in onCreateView with no entries and filled by setUp, so setUp must come after the
     * view exists.
     */
    public ColorOptionAdapter drawerAdapter;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether the user has seen the
        // navigation drawer for the first time.
        learned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            hasSavedState = true;
        }
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView already ran updateBackground when an activity was attached; this covers the
        // case where it was not.
        if (activity == null) {
            updateBackground();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout.
        if (BaseActivity.isDarkTheme())
            listView = (ListView) inflater.inflate(
                    R.layout.fragment_navigation_drawer_dark, container, false);
        else
            listView = (ListView) inflater.inflate(
                    R.layout.fragment_navigation_drawer_light, container, false);

        if (getActivity() != null) {
            updateBackground();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                // Records the choice, checks the row, closes the drawer, tells the host, then
                // moves the adapter's highlight; each step is skipped if its target is null.
                selectedPosition = position;
                if (listView != null) {
                    listView.setItemChecked(position, true);
                }
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                if (callbacks != null) {
                    callbacks.onNavigationDrawerItemSelected(position);
                }
                if (drawerAdapter != null)
                    drawerAdapter.setSelectedPosition(position);
            }
        });
        // Starts with empty title and icon arrays; the real entries arrive through setUp.
        drawerAdapter = new ColorOptionAdapter(getActivity(), new String[]{},
                new int[]{}, ThemeUtils.isColoredDrawer());

        View v = inflater.inflate(R.layout.navigation_view_header, listView, false);
        albumArtView = (ImageView) v.findViewById(R.id.albumart);
        artistArtView = (CircleImageView) v.findViewById(R.id.artist_art);
        trackNameView = (TextView) v.findViewById(R.id.txt_track_name);
        artistNameView = (TextView) v.findViewById(R.id.txt_artist_name);
        // The header becomes list position 0, so the entry rows reported to clicks start at 1.
        listView.addHeaderView(v);

        listView.setAdapter(drawerAdapter);
        // The header starts with the placeholder art and empty text until a track is set.
        clearNowPlaying();
        listView.setItemChecked(selectedPosition, true);
        return listView;
    }

    private void updateBackground() {
        activity = getActivity();
        // Only a colored drawer gets the theme color as background; otherwise the inflated layout
        // keeps its own.
        if (ThemeUtils.isColoredDrawer())
            listView.setBackgroundColor(AppSettings
                    .getInstance(activity).getThemeColor(ThemeUtils.isColoredDrawer()));
    }

    /**
     * Reports false before setUp has supplied a layout.
     */
    public final boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public final void setUp(final DrawerLayout drawerLayout, final int[] iconResIDs, final String[] titles) {
        this.drawerLayout = drawerLayout;
        drawerAdapter.updateItems(titles, iconResIDs);
        // The adapter highlight goes back to 0 on each setUp, while selectedPosition and the
        // checked row keep their values.
        drawerAdapter.setSelectedPosition(0);
        drawerAdapter.notifyDataSetChanged();

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        final ActionBar actionBar;
        // Without an attached activity there is no action bar to configure.
        if (getActivity() == null) {
            actionBar = null;
        } else {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Shows the menu icon as the home indicator; pressing it opens the drawer through
            // onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Opens the drawer on very first use only, and not when the fragment is being restored.
        if (!learned && !hasSavedState) {
            this.drawerLayout.openDrawer(GravityCompat.START);
        }
        // Registered so onDrawerOpened can record the learned flag and refresh the menu.
        this.drawerLayout.addDrawerListener(this);
    }

    public final void clearNowPlaying() {
        // An accent-colored fill stands in for album art when no track is shown.
        albumArtView.setImageDrawable(new ColorDrawable(BaseActivity.getAccentColor()));
        trackNameView.setText("");
        artistNameView.setText("");
        artistArtView.setImageResource(R.drawable.default_artwork);
    }

    public final void setNowPlaying(final Bitmap img, final String artistId, final String trackName,
                              final String artistName) {
        // A null bitmap leaves the previous album art in place while the text is still replaced.
        if (img != null) {
            albumArtView.setImageBitmap(img);
        }
        trackNameView.setText(trackName);
        artistNameView.setText(artistName);
        // The artist image is looked up by id and name and drawn into the circular view.
        ImageLoader.getInstance(activity).loadCircleImage(artistArtView, artistId, artistName);
    }

    public final void setNowPlayingRemote(final String artistId, final String trackName,
                                    final String artistName) {
        // Remote playback supplies no bitmap, so the accent fill replaces any album art.
        albumArtView.setImageDrawable(new ColorDrawable(BaseActivity.getAccentColor()));
        artistNameView.setText(artistName);
        trackNameView.setText(trackName);
        ImageLoader.getInstance(activity).loadCircleImage(artistArtView, artistId, artistName);
    }

    public final void clearPlaceholderArt() {
        // Only color placeholders are replaced, picking up a changed accent color; a real bitmap
        // is kept.
        if (albumArtView.getDrawable() instanceof ColorDrawable) {
            albumArtView.setImageDrawable(new ColorDrawable(BaseActivity.getAccentColor()));
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement NavigationDrawerCallbacks; otherwise attaching fails with
            // the clearer message below.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so later clicks, which check for null, no longer reach the old
        // activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Needs setUp to have run, since drawerLayout is null until then.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDrawerSlide(final View drawerView, final float slideOffset) {
    }

    @Override
    public void onDrawerOpened(final View drawerView) {
        // Both drawer callbacks skip their work when the fragment is no longer added, because
        // getActivity can then return null.
        if (isAdded()) {
            if (!learned) {
                learned = true;
                // commit writes the flag synchronously, so it is stored before the next launch
                // reads it.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
            }
            // Asks the activity to rebuild its options menu for the drawer's new state.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDrawerClosed(final View drawerView) {
        if (isAdded()) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDrawerStateChanged(final int newState) {
    }

    public final void closeDrawer() {
        // Does nothing before setUp has supplied the layout.
        if (drawerLayout != null)
            drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
