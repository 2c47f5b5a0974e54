/*
 * Fragment that shows the library as scrollable tabs over a ViewPager, themed from the static
 * colours in BaseActivity and the stored theme colour. The pager, tabs and header are set up once
 * an activity is available, either in onCreateView or, failing that, in onActivityCreated. Setup
 * ends by asking the host ToolbarFragmentActivity to show the storage permission dialog. The
 * host's colour receiver also calls applyTheme and setIndicatorColor, and the current tab index is
 * written to settings when the fragment is destroyed.
 */
package us.syvitro.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.syvitro.R;
import us.syvitro.activities.BaseActivity;
import us.syvitro.activities.ToolbarFragmentActivity;
import us.syvitro.pager.LibraryPagerAdapter;
import us.syvitro.util.AppSettings;

public abstract class TabbedFragment extends Fragment
        implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private AppCompatActivity activity;
    private TabLayout tabLayout;
    private View header;
    private View rootView;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private LibraryPagerAdapter pagerAdapter;

    /**
     * Applies the current theme colours to the header and the TabLayout.
     */
    public final void applyTheme() {
        // Does nothing until setupTabs has found the tab layout, so a colour change that arrives
        // earlier is ignored.
        if (tabLayout != null) {
            AppSettings.getInstance(activity);
            AppSettings.refreshTheme();

            tabLayout.setBackgroundColor(AppSettings.getInstance(activity)
                    .getThemeColor(false));
            // Unselected tabs use the tab_text_unselected colour and the selected tab is white.
            tabLayout.setTabTextColors(ContextCompat.getColor(activity,
                    R.color.tab_text_unselected),
                    0xffffffff);

            header.setBackgroundColor(BaseActivity.primaryColor);

            setIndicatorColor(BaseActivity.getAccentColor());
        }
    }

    @Override
    public View onCreateView(LayoutInflater mInflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = mInflater.inflate(R.layout.fragment_tabs, container, false);

        if (BaseActivity.isDarkTheme()) {
            rootView.setBackgroundResource(R.color.background_dark);
        } else {
            rootView.setBackgroundResource(R.color.background_light);
        }

        if (getActivity() != null) {
            // Captured here so setupTabs can use it. When getActivity is null, setup waits for
            // onActivityCreated.
            activity = (AppCompatActivity) getActivity();

            // Set up ViewPager
            setupTabs();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            activity = (AppCompatActivity) getActivity();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs setupTabs only when activity is still null, so a view that onCreateView already set
        // up is not set up a second time.
        if (activity == null) {
            activity = (AppCompatActivity) getActivity();

            // Set up ViewPager
            setupTabs();
        }

        setHasOptionsMenu(true);
    }

    /**
     * Sets up the {@link ViewPager} with a {@link LibraryPagerAdapter}.
     */
    private void setupTabs() {
        viewPager = (ViewPager) rootView.findViewById(R.id.section_pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        header = rootView.findViewById(R.id.left_drawer);

        // Needs tabLayout and header to be found first. applyTheme skips everything while
        // tabLayout is null.
        applyTheme();

        pagerAdapter = new LibraryPagerAdapter(activity, this);

        viewPager.setAdapter(pagerAdapter);

        if (pagerAdapter.getCount() > 0) {
            // Keeps every page alive: with 4 pages the limit is 3, so no page is destroyed while
            // swiping. This is skipped for an empty adapter.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        }

        viewPager.addOnPageChangeListener(this);

        tabLayout.addOnTabSelectedListener(this);
        
        tabLayout.setupWithViewPager(viewPager);

        int startPage = AppSettings.getInstance(activity).getDefaultPage();

        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.library_title);
        }

        // The stored default page is mapped through the adapter's getPosition to a pager index
        // before it is selected. The cast that follows requires the host to be a
        // ToolbarFragmentActivity, otherwise it throws ClassCastException.
        if (pagerAdapter.getCount() > 0) {
            viewPager.setCurrentItem(pagerAdapter.getPosition(startPage));
        }

        ((ToolbarFragmentActivity) activity).showPermissionDialog();
    }

    @Override
    public void onDestroy() {
        // Relies on setupTabs having assigned viewPager. It stores the pager index, not the
        // getDefaultPage value that the pager started from.
        int lastTab = viewPager.getCurrentItem();

        AppSettings.getInstance(activity).setInt("last_used_tab", lastTab);
        super.onDestroy();
    }

    public final void setIndicatorColor(int color) {
        // tabLayout must already exist, so callers need setupTabs to have run.
        tabLayout.setSelectedTabIndicatorColor(color);
    }
}
