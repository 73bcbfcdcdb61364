/*
 * Shows one category's entries as a grid of titled logos and sends each tap either to audio
 * playback or to a detail screen. onCreateView reads the category id, wires the click handlers and
 * calls updateChannelsList. That method shows a loading layer, asks the shared Api for the
 * category, and on success hands the list to setChList, which installs a new ChAdapter. Taps on
 * type 1 entries restart PlayerService with the entry's name, url and logo, while other types stop
 * the service and open Show. A long press on a non-type-1 entry plays its url as sound, and the
 * refresh menu item repeats the load with reload set.
 */
package com.jalrerix.watch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrerix.watch.utils.Ch;
import com.jalrerix.watch.utils.ImageLoader;
import com.jalrerix.watch.utils.TaskHandler;

import io.vov.vitamio.LibsChecker;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {

	public static final String ARG_CATEGORY_ID = "category_id";

	private GridView channelGrid;
	private View rootView;
	private int category_id;

	/**
	 * Null until the first successful load; the grid has no items before then, so the click
	 * listeners never read it while it is null.
	 */
	private ChAdapter chAdp;

	/**
	 * Built anew each time the view is created, with the hosting activity; getView hands every
	 * row's logo URL and image view to it.
	 */
	private ImageLoader imageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this flag the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
		// be called, and the refresh item would not appear.
		this.setHasOptionsMenu(true);
		rootView = inflater.inflate(R.layout.category, container, false);
		// The fragment must be created with arguments. If ARG_CATEGORY_ID is absent, getInt yields
		// 0.
		category_id = getArguments().getInt(ARG_CATEGORY_ID);

		imageLoader = new ImageLoader(getActivity());

		channelGrid = (GridView) rootView.findViewById(R.id.gridView1);
		// A StateListDrawable with no states draws nothing, so pressed or focused cells get no
		// highlight.
		channelGrid.setSelector(new StateListDrawable());

		channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The tap is acted on only when LibsChecker.checkVitamioLibs returns true;
				// otherwise nothing happens.
				if (LibsChecker.checkVitamioLibs(getActivity())) {

					// Type 1 entries stream through PlayerService. Any other type first stops
					// the running service, then opens Show with the entry's id and title.
					if (chAdp.getItem(position).type == 1) {
						playRadio(chAdp.getItem(position).title,
								chAdp.getItem(position).url,
								chAdp.getItem(position).logo);
					} else {
						stopRadio();
						Intent intent = new Intent(getActivity(), Show.class);
						intent.putExtra("id", chAdp.getItem(position).id);
						intent.putExtra("name", chAdp.getItem(position).title);
						startActivity(intent);
					}

				}

			}
		});

		channelGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (LibsChecker.checkVitamioLibs(getActivity())) {
					if (chAdp.getItem(position).type != 1){
						playRadio(chAdp.getItem(position).title,
								chAdp.getItem(position).url,
								chAdp.getItem(position).logo);
						Toast.makeText(getActivity(),
								R.string.play_sound, Toast.LENGTH_SHORT).show();
						// Returning true marks the long press as handled; type 1 entries and a
						// failed library check fall through to false.
						return true;
					}

				}

				return false;
			}
		});

		updateChannelsList(category_id, false);

		return rootView;
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	 
	  MyApp.gaSendScreenName("Category Screen");
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	 
	  MyApp.gaSendClearScreen();
	}

	public void showLoading() {
		rootView.findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		rootView.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
	}

	public void playRadio(String name, String url, String logo) {

		// Any running PlayerService is stopped before the start command carries the new entry's
		// name, url and logo under the "action_play" action.
		Intent stopmusic = new Intent(getActivity(),PlayerService.class);
    	getActivity().stopService(stopmusic);
    	 
        Intent in = new Intent(getActivity(), PlayerService.class);
        in.setAction("action_play");
        in.putExtra("sound_name", name);
        in.putExtra("sound_url", url);
        in.putExtra("sound_image", logo);
        getActivity().startService(in);
	}
	public void stopRadio() {

		Intent stopmusic = new Intent(getActivity(),PlayerService.class);
    	getActivity().stopService(stopmusic);
    	 
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// If the nav drawer is open, hide action items related to the content
		// view
		boolean drawerOpen = true;
		// With no drawer layout, drawerOpen stays true and the refresh item is hidden; for
		// example, a null mDrawerLayout gives setVisible(false).
		if (Watch.mDrawerLayout != null)
			drawerOpen = Watch.mDrawerLayout.isDrawerOpen(Watch.mDrawerMenu);

		menu.findItem(R.id.menu_refresh).setVisible(!drawerOpen);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			MyApp.gaSendEvent("UX", "Click", "Refresh");
			// Refresh passes reload, so the category comes from the server, not the stored rows.
			updateChannelsList(category_id, true);
			break;
		}

		// Every item, refresh included, still reaches the superclass, and its return value is the
		// one reported.
		return super.onOptionsItemSelected(item);
	}

	
	public void updateChannelsList(int category_id, boolean reload) {

		showLoading();
		// The loading layer is shown before the request and hidden only in onFinish, so it stays
		// up while the Api call runs.
		MyApp.getAPI().getCategory(category_id, reload, new TaskHandler() {

			// The result is cast to ArrayList<Ch> without a check; a result of another type would
			// throw here.
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				// A fragment that has left its activity has no grid to fill.
				if (getActivity() != null)
					setChList((ArrayList<Ch>) result);
			}

			// A failure changes nothing, so the grid keeps whatever adapter it already had.
			@Override
			public void onFailure() {
			}

			@Override
			public void onFinish() {
				hideLoading();
			}

		});

	}

	public void setChList(ArrayList<Ch> list) {

		// Each load builds a fresh adapter over the given list, so the click listeners then read
		// entries from the newest list.
		chAdp = new ChAdapter(getActivity(), R.id.label, list);
		channelGrid.setAdapter(chAdp);
	}

	/**
	 * Keeps its own reference to the list and reads positions from it directly, so getItem and
	 * getItemId index the same list the grid shows.
	 */
	private class ChAdapter extends ArrayAdapter<Ch> {
		private ArrayList<Ch> chlst;

		Context context;

		public ChAdapter(Context context, int resource, ArrayList<Ch> chlst) {
			super(context, resource, chlst);
			this.context = context;
			this.chlst = chlst;
		}

		@Override
		public Ch getItem(int position) {
			return chlst.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The grid's item id is the entry's own id, not its position.
			return chlst.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ImageHolder holder = null;

			// New rows are inflated once and tagged with a holder; recycled rows reuse that
			// holder, so findViewById runs only when a row view is first made.
			if (row == null) {

				// The cast holds because the adapter is always built with getActivity().
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();

				row = inflater.inflate(R.layout.column, parent, false);

				holder = new ImageHolder();
				holder.title = (TextView) row.findViewById(R.id.label);
				holder.img = (ImageView) row.findViewById(R.id.icon);
				row.setTag(holder);
			} else {
				holder = (ImageHolder) row.getTag();
			}

			holder.title.setText(chlst.get(position).title);
			imageLoader.DisplayImage(chlst.get(position).logo, holder.img);

			return row;
		}

		public class ImageHolder {
			TextView title;
			ImageView img;
		}

	}

}
