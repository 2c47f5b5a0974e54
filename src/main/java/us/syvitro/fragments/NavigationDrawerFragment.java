/*
 * Base drawer fragment that lists titles and icons supplied by subclasses inside a DrawerLayout
 * the subclass also provides. The list layout, and an optional custom background, follow the
 * current theme. onAttach requires the host to implement NavigationDrawerCallbacks, and onCreate
 * restores the selected row and reads whether the drawer was learned. onCreateView builds an empty
 * adapter, and onViewCreated fills it before wiring the drawer shadow, the home button and the
 * drawer listener. The drawer opens by itself on a fresh start while the navigation_drawer_learned
 * preference is false, and the selected row survives recreation through the saved instance state.
 */
package us.syvitro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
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
import android.widget.ListView;

import us.syvitro.R;
import us.syvitro.activities.BaseActivity;
import us.syvitro.adapters.ColorOptionAdapter;
import us.syvitro.util.AppSettings;

public abstract class NavigationDrawerFragment extends Fragment
        implements DrawerLayout.DrawerListener {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private NavigationDrawerCallbacks callbacks;
    private DrawerLayout drawerLayout;
    private ListView listView;
    private int selectedPosition;
    private boolean userLearnedDrawer;
    private boolean fromSavedInstanceState;
    /**
     * Set by applyBackground. onViewCreated configures the action bar only when this is non-null,
     * and onActivityCreated takes null to mean the background still needs applying.
     */
    private Activity activity;

    public ColorOptionAdapter adapter;

    /**
     * Called from row clicks. It records the row for saving, checks it, closes the drawer and
     * tells the adapter. The null checks let it run before the drawer or the adapter exists.
     */
    private void selectItem(int position) {
        selectedPosition = position;
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (adapter != null) {
            adapter.setSelectedPosition(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has
        // demonstrated awareness of the
        // drawer.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("navigation_drawer_learned", false);

        // Set the selected position in the navigation drawer
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            // Marks a restore, so onViewCreated does not reopen the drawer after a rotation, for
            // example.
            fromSavedInstanceState = true;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up the background color of drawer
        if(activity == null){
            applyBackground();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        if (BaseActivity.isDarkTheme()) {
            listView = (ListView) inflater.inflate(R.layout.navigation_drawer_dark, container, false);
        } else {
            listView = (ListView) inflater.inflate(R.layout.navigation_drawer_light, container, false);
        }

        if (getActivity() != null) {
            applyBackground();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                selectItem(position);
            }
        });

        // Built empty so the list has an adapter at once. onViewCreated fills it from getTitles
        // and getIcons.
        adapter = new ColorOptionAdapter(getActivity(), new String[] {}, new int[] {}, hasCustomBackground());
        listView.setAdapter(adapter);
        
        // Checks the row restored in onCreate. On a fresh start that is row 0, since
        // selectedPosition defaults to 0.
        listView.setItemChecked(selectedPosition, true);
        return listView;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        drawerLayout = getDrawerLayout();

        // getTitles and getIcons must be ready by this point. The position handed to the adapter
        // next is getHeaderResId's value, not selectedPosition.
        adapter.updateItems(getTitles(), getIcons());

        adapter.setSelectedPosition(getHeaderResId());

        adapter.notifyDataSetChanged();
        
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set up the ActionBar home button
        ActionBar actionBar = null;

        // activity is set only if applyBackground ran during onCreateView. Otherwise the home
        // button is not configured here.
        if (activity != null) {
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        // If the user hasn't 'learned' about the drawer, open it to introduce
        // them to the drawer,
        // per the navigation drawer design guidelines.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            // Opens only on a fresh start while the learned flag is false. A restored instance
            // leaves the drawer as it was.
            drawerLayout.openDrawer(GravityCompat.START);
        }

        drawerLayout.addDrawerListener(this);

        super.onViewCreated(view, savedInstanceState);
    }

    private void applyBackground(){
        activity = getActivity();
        // Only subclasses that report a custom background recolour the list, using
        // getThemeColor(true). Otherwise the background from the themed layout is kept.
        if (hasCustomBackground()) {
            listView.setBackgroundColor(AppSettings.getInstance(activity).getThemeColor(hasCustomBackground()));
        }
    }

    protected abstract boolean hasCustomBackground();

    protected abstract int getHeaderResId();

    protected abstract int[] getIcons();

    protected abstract String[] getTitles();

    protected abstract DrawerLayout getDrawerLayout();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails for any host that does not implement the interface, and the failure
            // is rethrown with a clearer message.
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it when the fragment is recreated.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home button opens the drawer, and returning true marks the event as handled.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public interface NavigationDrawerCallbacks {
    }
}
