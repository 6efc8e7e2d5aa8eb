/*
 * The launcher: two swipeable pages, Share and Download, with action-bar tabs kept in step with
 * them. The int extra current_tab picks the page shown first (1 = Download). Each page adds its
 * own menu items; the activity's menu opens the picture folder search.
 */
package com.zalsator.filetrans.free;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsator.flietrans.fragment.FileDownloadFragment;
import com.zalsator.flietrans.fragment.FileShareFragment;

/**
 * Tabs and pages share indexes, 0 for Share and 1 for Download, so tab position, pager item and
 * adapter position can stand for one another.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Set before any tab is added, because adding the first tab selects it and calls
	 * onTabSelected, which moves this pager.
	 */
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		// A swipe selects the matching tab; that runs onTabSelected, which sets the pager to the
		// page it already shows.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		actionBar.addTab(actionBar.newTab().setText(R.string.title_share).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.title_download).setTabListener(this));
		// A missing extra gives 0, the Share tab; selecting tab 1 runs onTabSelected, which turns
		// the pager to the Download page.
		actionBar.setSelectedNavigationItem(getIntent().getIntExtra("current_tab", 0));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the picture folder item is handled here; any other item goes to the superclass and
		// its result is returned.
		if (item.getItemId() == R.id.menu_pictureFoldersItem) {
			startActivity(new Intent(this, PictureFileSearchActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	/**
	 * Nothing to undo: the pager follows onTabSelected alone.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Static, so the adapter keeps no reference to the activity.
	 */
	private static class SectionsPagerAdapter extends FragmentPagerAdapter {

		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter asks for a page only while its fragment does not exist yet, so
			// each call makes a new one; any position but 0 gives Download.
			return position == 0 ? new FileShareFragment() : new FileDownloadFragment();
		}

		@Override
		public int getCount() {
			// Must match the two tabs added in onCreate.
			return 2;
		}
	}
}
