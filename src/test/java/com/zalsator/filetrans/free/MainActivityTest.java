/*
 * Checks the launcher's two tabs and their pages: their titles, that the tab and pager follow each
 * other both ways, that the current_tab extra opens Download, and that the menu item starts the
 * picture folder search.
 */
package com.zalsator.filetrans.free;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		// Clears the app's shared state so each test starts from none.
		Host.reset();
	}

	@Test
	public void launcherShowsShareAndDownloadTabs() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(2, activity.getActionBar().getTabCount());
		assertEquals("Share", activity.getActionBar().getTabAt(0).getText());
		assertEquals("Download", activity.getActionBar().getTabAt(1).getText());
		assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
		// The Share page's start button is in the view tree, so the first page has been built.
		assertNotNull(activity.findViewById(R.id.startStopServerButton));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());

		// Selecting a tab moves the pager, and moving the pager selects the tab.
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void currentTabExtraOpensDownload() throws Exception {
		Intent intent = new Intent().putExtra("current_tab", 1);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void menuOpensPictureFolderSearch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuItem item = new RoboMenuItem(R.id.menu_pictureFoldersItem);

		// Goes through onMenuItemSelected with the options panel, as the framework does, so
		// onOptionsItemSelected is reached the usual way.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);

		// Fails unless the started intent names PictureFileSearchActivity.
		Host.next(activity, PictureFileSearchActivity.class);
	}
}
