/*
 * Base fragment with helpers for list scrolling and toolbar search. attachScrollListener forwards
 * a RecyclerView's idle and active scroll states to a ListScrollListener when the pause_on_scroll
 * setting is on, and removes every scroll listener from the view when it is off. setupSearchView
 * wires a SearchView action item so that typed text streams to a SearchListener. Submitting or
 * losing focus collapses the item and resets the query to empty.
 */
package us.syvitro.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import us.syvitro.gesture.ScrollStateListener;
import us.syvitro.listeners.ListScrollListener;
import us.syvitro.util.AppSettings;

public abstract class BaseFragment extends Fragment {

    public AppCompatActivity activity;
    protected RecyclerView recyclerView;
    protected View contentView;
    private String queryText = "";
    
    public final void attachScrollListener(RecyclerView rv, Activity a, final ListScrollListener scrollListener) {
        // The setting defaults to true. Each call with it on adds another forwarding listener, so
        // calling this twice on one view forwards every scroll state twice.
        if (AppSettings.getInstance(a).getBoolean2("pause_on_scroll", Boolean.valueOf(true))) {
            rv.addOnScrollListener(new ScrollStateListener() {
                @Override
                public final void onScrollIdle() {
                    if (scrollListener != null) {
                        scrollListener.onScrollIdle();
                    }
                }

                @Override
                public final void onScrollActive() {
                    if (scrollListener != null) {
                        scrollListener.onScrollActive();
                    }
                }
            });
        } else {
            // clearOnScrollListeners removes every listener on the view, including ones added by
            // other code, not only one added here.
            rv.clearOnScrollListeners();
        }
    }

    protected final void setupSearchView(final MenuItem menuItem,
                                         final SearchListener searchListener) {
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        // Starts from an empty query each time the menu item is set up.
        searchView.setQuery("", true);
        searchView
                .setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public final void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            MenuItemCompat.collapseActionView(menuItem);
                            searchView.setQuery("", true);
                        }
                    }
                });

        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public final boolean onQueryTextSubmit(String query) {
                        // Submitting collapses the view and reports an empty query, so the
                        // listener clears its filter instead of keeping the submitted text.
                        MenuItemCompat.collapseActionView(menuItem);
                        if (searchListener != null) {
                            searchListener.onQueryChanged("");
                        }
                        // Returning false leaves the SearchView to perform its own default submit
                        // handling.
                        return false;
                    }

                    @Override
                    public final boolean onQueryTextChange(String query) {
                        if (searchListener != null) {
                            searchListener.onQueryChanged(query);
                        }

                        // Returning false lets the SearchView run its default handling, such as
                        // showing suggestions, as well as the listener.
                        return false;
                    }
                });
    }

    public interface SearchListener {
        void onQueryChanged(String query);
    }
}
