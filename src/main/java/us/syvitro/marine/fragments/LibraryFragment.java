/*
 * Hosts the library screen: a ViewPager of library pages with a scrollable tab strip, a floating
 * button that shuffles everything, a divider, and an ad banner unless the app is the pro version.
 * setUpViews builds the pager from the tab list in AppSettings, mapping each tab type to a
 * fragment class, selects the configured default page and applies theme colors through
 * refreshTheme and applyAccentColor. It runs from onCreateView when the activity is already
 * available, otherwise from onActivityCreated. Tab and page selection write the current position
 * into the static PlayQueueActivity.audioStream, and onDestroy stores the current page under
 * "last_used_tab".
 */
package us.syvitro.marine.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.musicplayers.musicplayers.R;

import java.util.List;

import us.syvitro.activities.BaseActivity;
import us.syvitro.marine.activities.MainActivity;
import us.syvitro.marine.activities.PlayQueueActivity;
import us.syvitro.model.CheckableItem;
import us.syvitro.pager.LibraryPagerAdapter;
import us.syvitro.util.AppSettings;

/**
 * This class is the fragment of the {@link us.syvitro.marine.activities.MainActivity} hosts the library
 */
public final class LibraryFragment extends Fragment implements
        TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {
    private LibraryPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View rootView;
    private View divider;
    private FloatingActionButton fab;
    private AdView adView;
    /**
     * Host activity, set in onCreate or onCreateView and, failing both, in onActivityCreated; the
     * settings, theme and cast calls below all use it.
     */
    AppCompatActivity activity;

    public LibraryFragment() {

    }

    public final void refreshTheme() {
        // setUpViews assigns tabLayout, fab and divider before it calls this method, so the null
        // check keeps the view fields used below from being touched before setup.
        if (tabLayout != null) {
            AppSettings.getInstance(activity);
            AppSettings.refreshColors();
            tabLayout.setBackgroundColor(AppSettings
                    .getInstance(activity).getThemeColor(false));
            // Unselected tabs use transparent white text and the selected tab uses solid white.
            tabLayout.setTabTextColors(ContextCompat.getColor(activity,
                    R.color.transparent_white), Color.WHITE);
            divider.setBackgroundColor(BaseActivity.secondaryColor);
            applyAccentColor(BaseActivity.getAccentColor());
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.viewpager, container, false);
        if (BaseActivity.isDarkTheme()) {
            rootView.setBackgroundResource(R.color.black);
        } else {
            rootView.setBackgroundResource(R.color.white);
        }
        // Views are built here only when the activity is attached; otherwise activity stays null
        // and onActivityCreated builds them.
        if(getActivity() != null){
            activity = (AppCompatActivity)getActivity();
            setUpViews();
        }
        return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() != null)
            activity = (AppCompatActivity)getActivity();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs setUpViews only when neither onCreate nor onCreateView obtained the activity.
        if(activity == null){
            activity = (AppCompatActivity)getActivity();
            setUpViews();
        }
        setHasOptionsMenu(true);
    }

    private void setUpViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout)rootView.findViewById(R.id.tabs);
        adView = (AdView)rootView.findViewById(R.id.ad);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // Scrollable mode lets any number of tabs fit in a single strip.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);


        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // The click handler casts the host to PlayQueueActivity, so a host of any other type
        // throws ClassCastException on click.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayQueueActivity) activity).shuffleAll();
            }
        });

        divider = rootView.findViewById(R.id.line);
        refreshTheme();

        pagerAdapter = new LibraryPagerAdapter(activity, this);

        // The second argument compares two different fixed strings, so it is false.
        List<CheckableItem> tabItems = AppSettings.getInstance(activity).getTabs(true,
                "musicplayer".equalsIgnoreCase("pluto"));

        for (int i = 0; i < tabItems.size(); i++) {
            CheckableItem item = tabItems.get(i);
            // Types 0 to 6 each map to one page class; any other type adds no page, so the page
            // count can be smaller than the tab list.
            switch (item.getType()) {
                case 0:
                    pagerAdapter.addFragment(
                            PlaylistFragment.class, item.getType(), item.getTitle());
                    break;
                case 1:
                    pagerAdapter.addFragment(
                            RecentAlbumsFragment.class, item.getType(), item.getTitle());
                    break;
                case 2:
                    pagerAdapter.addFragment(
                            ArtistFragment.class, item.getType(), item.getTitle());
                    break;
                case 3:
                    pagerAdapter.addFragment(
                            AlbumFragment.class, item.getType(), item.getTitle());
                    break;
                case 4:
                    pagerAdapter.addFragment(
                            GenreFragment.class, item.getType(), item.getTitle());
                    break;
                case 5:
                    pagerAdapter.addFragment(
                            SongListFragment.class, item.getType(), item.getTitle());
                    break;
                case 6:
                    pagerAdapter.addFragment(
                            FolderFragment.class, item.getType(), item.getTitle());
                    break;
            }
        }

        viewPager.setAdapter(pagerAdapter);
        // Keeps every page except the visible one alive offscreen, for example 5 pages give a
        // limit of 4, so switching tabs does not recreate them; skipped when there are no pages.
        if (pagerAdapter.getCount() > 0)
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.addOnPageChangeListener(this);
        // Both this listener and the page listener record the position in
        // PlayQueueActivity.audioStream, so taps and swipes update it alike.
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);

        int defaultPage = AppSettings.getInstance(activity).getDefaultPage();

        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setTitle(R.string.library);
        // The stored default page goes through getPosition rather than being used as a pager index
        // directly.
        if (pagerAdapter.getCount() > 0)
            viewPager.setCurrentItem(pagerAdapter.getPosition(defaultPage));

        // Pro users get no ad request; the banner view is still in the layout.
        if (!AppSettings.getInstance(activity).isProVersion()) {
            // Add the Google Mobile Ads banner
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad.
            adView.loadAd(adRequest);
        }
        ((MainActivity) activity).showPermissionDialog();
    }

    @Override
    public final void onDestroy() {
        // Saves the visible page index; this assumes setUpViews ran, since viewPager is null
        // otherwise.
        AppSettings.getInstance(activity).setInt("last_used_tab",
                viewPager.getCurrentItem());
        super.onDestroy();
    }

    @Override
    public final void onTabReselected(final TabLayout.Tab tab) {
        // Reselecting writes the position too, so audioStream matches the shown tab even when
        // selection did not change.
        PlayQueueActivity.audioStream = tab.getPosition();
    }

    @Override
    public final void onTabSelected(final TabLayout.Tab tab) {
        PlayQueueActivity.audioStream = tab.getPosition();
    }

    @Override
    public final void onTabUnselected(final TabLayout.Tab tab) {

    }

    @Override
    public final void onPageScrolled(final int position,
                               float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(final int position) {
        // Covers swipes between pages, which change the page without a tab tap.
        PlayQueueActivity.audioStream = position;
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
    }

    /**
     * Colors the tab indicator and button background with the accent and the ripple with the
     * secondary color; needs setUpViews to have set tabLayout and fab.
     */
    public final void applyAccentColor(final int newAccentColor) {
        tabLayout.setSelectedTabIndicatorColor(newAccentColor);
        fab.setRippleColor(BaseActivity.secondaryColor);
        fab.setBackgroundTintList(ColorStateList.valueOf(newAccentColor));
    }
}
