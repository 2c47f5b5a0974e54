/*
 * Hosts a single fragment that lists either the ignored items or the excluded folders kept by
 * AppSettings; the choice comes from the "type" intent extra, which onCreate copies into a static
 * field that the nested fragment reads. The fragment loads the matching list, shows it with a
 * plain ArrayAdapter, and handles taps. A tap deletes that entry from settings and from the
 * adapter's list, then broadcasts a refresh. Because the fragment reads the static field, onCreate
 * must set it before the fragment builds its list.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.musicplayers.musicplayers.R;

import java.util.ArrayList;

import us.syvitro.util.AppSettings;
import us.syvitro.marine.utils.BackgroundUtils;

/**
 * Activity for managing blacklisted items and folders excluded from the list
 */
public class ExcludedPathActivity extends BaseMusicActivity {
    /**
     * Shared between the activity and its static fragment. It stays -1 until the first onCreate,
     * and each later onCreate overwrites it, so every live fragment follows the most recently
     * created activity.
     */
    public static int pathType = -1;

    @Override protected void onCreate(final Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_settings);
        initActionBar();
        BackgroundUtils.applyBackground(getSupportActionBar(), findViewById(R.id.background), primaryColor);
        updateStatusBarColor();
        // 0 shows the blacklist, any other type the excluded folders
        pathType = getIntent().getIntExtra("type", 0);
        if (pathType == 0) {
            getSupportActionBar().setTitle(R.string.blacklist);
        } else {
            getSupportActionBar().setTitle(R.string.excluded_path);
        }
        // The fragment is added only after pathType has been set above, so setupList picks the
        // right list.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ExcludedPathFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button behaves like Back. The call still falls through to super, which
            // receives the same item.
            case android.R.id.home: onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@link Fragment} listing the blacklisted items or excluded folders.
     */
    public static final class ExcludedPathFragment extends Fragment implements ListView.OnItemClickListener {
        private View rootView;
        private ListView listView;
        private ArrayAdapter<String> adapter;
        private AppCompatActivity activity;
        ArrayList<String> paths;

        public ExcludedPathFragment() {
            /* Required empty public constructor */
        }

        @Override
        public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedBundle) {
            // Inflating the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_exclude_layout, container, false);
            // setupList casts and uses the host activity. If it is not attached yet, the activity
            // field stays null and onActivityCreated runs the setup later.
            if(getActivity() != null) {
                setupList();
            }
            return rootView;
        }

        private void setupList() {
            activity = (AppCompatActivity) getActivity();
            setHasOptionsMenu(true);
            listView = (ListView) rootView.findViewById(R.id.appslist);
            // Adding the click listener
            listView.setOnItemClickListener(this);
            // Type 0 loads the ignored items; any other value loads the excluded folders. The same
            // test is repeated in onItemClick to pick the matching removal call.
            if (pathType == 0) {
                AppSettings.getInstance(activity);
                paths = AppSettings.getIgnoredItems(activity);
            } else {
                AppSettings.getInstance(activity);
                paths = AppSettings.getExcludedFolders(activity);
            }
            // A null list becomes an empty list, so the adapter and later paths.remove always have
            // a list to work on.
            if (paths == null) {
                paths = new ArrayList<>(0);
            }
            // The adapter is backed by paths itself. Removing from paths and then calling
            // notifyDataSetChanged therefore updates the rows without building a new adapter.
            adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, paths);
            listView.setAdapter(adapter);
            // Let's notify for changes on the list
            adapter.notifyDataSetChanged();
        }

        @Override
        public final void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A null activity means onCreateView skipped setupList; this is the retry. If setup
            // already ran, it is not repeated.
            if (activity == null) {
                setupList();
            }
        }

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Get the name of the item that was clicked
            final String clickedPath = (String) parent.getItemAtPosition(position);
            if (clickedPath != null) {
                if (pathType == 0) {
                    AppSettings.getInstance(activity);
                    AppSettings.removeIgnored(clickedPath, activity);
                } else {
                    AppSettings.getInstance(activity);
                    // The removal key is the shown path with '%' appended; "/music/x" is removed
                    // as "/music/x%". Ignored items are removed as shown, with nothing appended.
                    AppSettings.removeExcluded(clickedPath + '%', activity);
                }
                // Rows mirror paths in order, so the clicked position indexes the same entry in
                // the backing list.
                paths.remove(position);
                // Notify for changes on the list
                adapter.notifyDataSetChanged();
                // Sends the same "MusicService.REFRESH" broadcast that MainActivity sends after a
                // permission grant, so the change is picked up outside this screen.
                activity.sendBroadcast(new Intent("MusicService.REFRESH"));
            }
        }
    }
}
