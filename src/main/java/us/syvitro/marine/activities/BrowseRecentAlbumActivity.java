/*
 * Shows a list of recently used albums by placing a RecentAlbumsFragment into the container of a
 * shared fragment layout, under a toolbar titled with the recents string. onCreate sets the layout
 * first, because the toolbar setup, the background view lookup and the fragment container all
 * depend on it. The base PlayQueueActivity supplies the toolbar, the playback panel and the
 * shuffle and play-all actions that the options menu calls.
 */
package us.syvitro.marine.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.musicplayers.musicplayers.R;

import us.syvitro.marine.fragments.RecentAlbumsFragment;
import us.syvitro.marine.utils.BackgroundUtils;
import us.syvitro.util.ActivityNavigator;

public class BrowseRecentAlbumActivity extends PlayQueueActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        initToolbar();

        BackgroundUtils.applyBackground(getSupportActionBar(), findViewById(R.id.background), backgroundColor);

        getSupportActionBar().setTitle(R.string.recents_lower_case);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new RecentAlbumsFragment())
                .commit();


        setupPanelListener();
        initViews();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home case only breaks, so after going back the method still falls through to
                // the base class's result instead of returning true.
                super.onBackPressed();
                break;
            case R.id.shuffleall:
                shuffleAll();
                return true;
            case R.id.playall:
                playAll();
                return true;
            case R.id.freeapp:
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                // The store link is built from this app's own package name, so it opens this app's
                // store page.
                goToMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
                ActivityNavigator.startActivityWithTransition(this, goToMarket);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The main menu is inflated only while the drawer is closed; with the drawer open, the
        // base class decides what the menu shows.
        if (!isDrawerOpen()) {
            this.getMenuInflater().inflate(R.menu.main_menu, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
