/*
 * Shows a two-column grid of background choices loaded by loader 30 and applies the one the user
 * taps. onCreateView inflates the layout and runs setUp, which wires the store button for non-pro
 * users, starts the loader and prepares the grid; onActivityCreated runs setUp only if that was
 * skipped. onLoadFinished fills the single ThemeAdapter. onItemClick saves the chosen drawable as
 * custom_background, paints the activity's background view with it and sends a local
 * theme_color_changed broadcast.
 */
package us.syvitro.marine.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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

import us.syvitro.activities.BaseActivity;
import us.syvitro.callbacks.AdapterCallback;
import us.syvitro.fragments.BaseFragment;
import us.syvitro.loaders.ThemeLoader;
import us.syvitro.util.AppSettings;
import us.syvitro.marine.adapter.SpacingDecoration;
import us.syvitro.marine.adapter.ThemeAdapter;

public final class ThemeDrawableFragment extends BaseFragment
implements LoaderManager.LoaderCallbacks,View.OnClickListener,AdapterCallback{

private ThemeAdapter themeAdapter;
	
	@Override
	public void onLoadFinished(Loader loader,
			Object data) {
		// The callbacks are untyped, so the result is cast to the Integer list ThemeLoader
		// produces. A null or empty result only clears the adapter.
		List<Integer> themes = (List<Integer>)data;
		if (themes == null || themes.isEmpty()) {
			if (themeAdapter != null)
				themeAdapter.clear();
		}
		else {
						
			// The adapter clears its list on reset, so it gets a copy of the loader's list.
			if (themeAdapter == null) {
				themeAdapter = new ThemeAdapter(activity, new ArrayList<>(themes),this);
				}
			else
				themeAdapter.items = new ArrayList<>(themes);
			
			
			// A recycler from a rebuilt view has no adapter yet and receives the existing one
			// here.
			if (recyclerView.getAdapter() == null){
				recyclerView.setAdapter(themeAdapter);
			}
			themeAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_theme_drawable, container, false);
		contentView.setBackgroundColor(ContextCompat.getColor(contentView.getContext(), R.color.white));
		recyclerView = (RecyclerView) contentView.findViewById(R.id.songslist);
		if (getActivity()!= null)
			setUp();
		return contentView;
	}

	@Override
	public void onDestroyView() {
		// Loader 30 goes with the view so its results do not reach a discarded recycler; setUp
		// starts it again for the next view.
		activity.getSupportLoaderManager().destroyLoader(30);
		Log.e("destroy", "called");
		super.onDestroyView();
	}

	private void setUp(){
		activity = (AppCompatActivity) getActivity();
		// Non-pro users get an accent-coloured store button wired to onClick; pro users have the
		// button and the directory text view hidden.
		if (!AppSettings.getInstance(activity).isProVersion()) {
			final Button button = (Button)contentView.findViewById(R.id.btn_play_store);
			button.setOnClickListener(this);
			button.setBackgroundColor(BaseActivity.getAccentColor());
		}
		else
		{
			contentView.findViewById(R.id.btn_play_store).setVisibility(View.GONE);
			contentView.findViewById(R.id.folders_current_directory_text).setVisibility(View.GONE);
		}
		activity.getSupportLoaderManager().initLoader(30, null, this);

		setHasOptionsMenu(true);
		// Each setUp call configures the recycler of the view just inflated: two columns, with the
		// space_10dp dimension as spacing.
		recyclerView.setLayoutManager(new GridLayoutManager(activity,2));
		recyclerView.addItemDecoration(new SpacingDecoration(
				getResources().getDimensionPixelSize(R.dimen.space_10dp)));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (activity == null)
			setUp();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
	}

	@Override
	public Loader<List<Integer>> onCreateLoader(
			int id, Bundle args) {
		return new ThemeLoader(activity);
	}

	@Override
	public void onLoaderReset(
			Loader loader) {
		if (themeAdapter != null)
			themeAdapter.clear();
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean state = true;
	
		switch (item.getItemId()) {
		default:
			state = super.onOptionsItemSelected(item);
			break;
		}
	
		return state;
	}


	@Override
	public final void onItemClick(final View v, final int position) {
			// The value for the position is a drawable resource id: it becomes the custom
			// background, and the broadcast "color" extra stays the ARGB theme colour.
			final Integer background = themeAdapter.getBackground(position);
			
			// The adapter marks the chosen cell first, then the drawable is saved and applied at
			// once to the activity's background view.
			themeAdapter.setSelectedPosition(position);
			AppSettings.getInstance(activity).setInt("custom_background", background);
			activity.findViewById(R.id.background).setBackgroundResource(background);
			// Listeners receive the current primary colour and the tapped position.
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
					new Intent("theme_color_changed")
							.putExtra("color", BaseActivity.primaryColor).putExtra("position",position));
	}
	
	@Override
	public final void onItemLongClick(final int position) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		// Opens the store page of the package named by pro_package_name through an ACTION_VIEW
		// market URI.
		getActivity().startActivity(new Intent("android.intent.action.VIEW",
				Uri.parse("market://details?id=" + getString(R.string.pro_package_name))));
		
	}

}
