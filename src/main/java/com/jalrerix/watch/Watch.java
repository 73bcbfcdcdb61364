/*
 * Hosts the main screen: a navigation drawer and a container that shows one CategoryFragment at a
 * time. onCreate inflates the drawer from a ViewStub and wires an ActionBarDrawerToggle that swaps
 * the home icon as the drawer opens and closes. It then shows category -1. Drawer taps in
 * onSelectMenu map view tags to category ids, and the action bar home button opens or closes the
 * drawer.
 */
package com.jalrerix.watch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

public class Watch extends Activity {

	/**
	 * Public static fields, reassigned on each onCreate, so they always hold the latest instance's
	 * drawer.
	 */
	public static DrawerLayout mDrawerLayout = null;
	public static View mDrawerMenu;
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Set up the drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		final ViewStub stub = (ViewStub) findViewById(R.id.menu_drawer);
		// The inflated view replaces the stub; a ViewStub can be inflated only once. The result is
		// the panel used for open and close.
		mDrawerMenu = stub.inflate();
		// Does nothing below API 18 (JELLY_BEAN_MR2), where setHomeAsUpIndicator is not available.
		setUpIndicator(R.drawable.ic_menu_white);

		// the callback for when the drawer is open or closed
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_menu, R.string.app_name, R.string.app_name) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				setUpIndicator(R.drawable.ic_menu_white);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Right-to-left layouts get the forward arrow, others the back arrow.
				// invalidateOptionsMenu rebuilds the action bar menu for the new drawer state.
				if (MyApp.isRTL(Watch.this))
					setUpIndicator(R.drawable.ic_arrow_forward);
				else
					setUpIndicator(R.drawable.ic_arrow_back);
				invalidateOptionsMenu();
			}
		};
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// end drawer

		// Show the default category
		showCategory(-1);
	}

	@SuppressLint("NewApi")
	public void setUpIndicator(int resid) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getActionBar().setHomeAsUpIndicator(resid);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MyApp.forceRTLIfSupported(this);
	}

	/**
	 * Builds a new fragment on every call and replaces the container's content. The id reaches it
	 * as the "category_id" argument, with -1 as the default.
	 */
	public void showCategory(int id) {
		Fragment fragment = new CategoryFragment();
		Bundle args = new Bundle();
		args.putInt("category_id", id);
		fragment.setArguments(args);
		getFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).commit();
	}

	public void onSelectMenu(View v) {
		mDrawerLayout.closeDrawer(mDrawerMenu);
		int id = Integer.parseInt(v.getTag().toString());
		// The mapping is not sequential: tags 1 to 5 give ids 0 to 4, tag 6 gives 7 and tag 7
		// gives 5. Tag 16 passes 16 as is, and any other tag gives -1.
		switch (id) {
		case 1:
			showCategory(0);
			break;
		case 2:
			showCategory(1);
			break;
		case 3:
			showCategory(2);
			break;
		case 4:
			showCategory(3);
			break;
		case 5:
			showCategory(4);
			break;
		case 6:
			showCategory(7);
			break;
		case 7:
			showCategory(5);
			break;
		case 16:
			Fragment fragment = new CategoryFragment();
			Bundle args = new Bundle();
			args.putInt("category_id", id);
			fragment.setArguments(args);
			getFragmentManager().beginTransaction()
					.replace(R.id.container, fragment).commit();
			break;
		default:
			showCategory(-1);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Toggles the drawer; the superclass is still called and its result returned.
		case android.R.id.home:// Toggle the drawer
			if (mDrawerLayout.isDrawerOpen(mDrawerMenu))
				mDrawerLayout.closeDrawer(mDrawerMenu);
			else
				mDrawerLayout.openDrawer(mDrawerMenu);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
