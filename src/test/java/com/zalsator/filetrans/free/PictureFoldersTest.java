/*
 * Tests the picture-folder search and the image picker it leads to, by driving real screens under
 * Robolectric with native graphics so that written images decode into real bitmaps. Each test
 * writes PNG or JPEG files under paths from Host.storage, then opens screens the way a user does:
 * MainActivity's menu item, the PictureFileSearchActivity it starts, and the
 * ImageFoldersSearchService that screen starts, which the test runs itself. Assertions read the
 * adapters behind the screens' ListViews and the SharedFileCollection singleton. Because that
 * singleton and LoadFoldersFromDeviceHelper are reached through getInstance, each test starts with
 * Host.reset().
 */
package com.zalsator.filetrans.free;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.service.free.ImageFoldersSearchService;
import com.zalsator.flietrans.util.LoadFoldersFromDeviceHelper;
import com.zalsator.flietrans.util.SharedFileCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode is what makes the thumbnail checks meaningful: a BitmapDrawable with a real
 * width only appears when images are really decoded and scaled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureFoldersTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	/**
	 * Creates a 300x200 black RGB image encoded as the given format and returns the file so tests
	 * can compare paths. The 300-pixel width matters: the picker's thumbnail is expected to be 100
	 * pixels wide, a third of it. mkdirs runs first because the image writer needs an existing
	 * directory to create the file in.
	 */
	private static File picture(String path, String format) throws Exception {
		File file = Host.storage(path);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), format, file);
		return file;
	}

	/** MainActivity's menu item, then the search that the screen starts. */
	private static PictureFileSearchActivity search() throws Exception {
		// setup() takes the activity through create, start and resume, so its menu and views exist
		// before the menu item is picked.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_pictureFoldersItem));
		// The search screen is taken before its service runs, because it is the screen that starts
		// the service the next steps wait for and then run.
		PictureFileSearchActivity search = Host.next(main, PictureFileSearchActivity.class);
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Host.runStartedService(ImageFoldersSearchService.class);
		return search;
	}

	private static ListView folders(PictureFileSearchActivity search) {
		return (ListView) search.findViewById(R.id.imageFolderList);
	}

	@Test
	public void searchListsOnlyFoldersHoldingPictures() throws Exception {
		picture("Pictures/a.png", "png");
		picture("Pictures/b.jpg", "jpg");
		Host.write(Host.storage("Empty/e.png"), new byte[0]);
		picture(".hidden/c.png", "png");
		picture("invt-file-transfer-droid/x/d.png", "png");

		PictureFileSearchActivity search = search();
		// Five files are written but only one folder is expected. The zero-byte .png in Empty, the
		// dot-prefixed .hidden folder and the invt-file-transfer-droid folder must all be left
		// out, so only Pictures remains.
		Host.until(() -> folders(search).getAdapter().getCount() == 1);
		assertEquals(Host.storage("Pictures"), folders(search).getAdapter().getItem(0));
		// Waiting for the progress bar to go away means the first search has ended before a new
		// folder is added, so the refresh below is a fresh search.
		Host.until(() -> search.findViewById(R.id.layoutProgressBar).getVisibility() == View.GONE);

		// After the refresh runs the service a second time, Screens joins Pictures, giving the
		// expected count of 2.
		picture("Screens/s.png", "png");
		search.findViewById(R.id.refreshFolderButton).performClick();
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Host.runStartedService(ImageFoldersSearchService.class);
		Host.until(() -> folders(search).getAdapter().getCount() == 2);

		// The stop control has no id looked up here; it is taken as the second child, index 1, of
		// the refresh button's parent.
		View stop = ((ViewGroup) search.findViewById(R.id.refreshFolderButton).getParent()).getChildAt(1);
		stop.performClick();
		Intent[] stopped = new Intent[1];
		// The one-element array lets the lambda store the stopped-service intent for the
		// assertions that follow.
		Host.until(() -> (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null);
		assertEquals(ImageFoldersSearchService.class.getName(), stopped[0].getComponent().getClassName());
		assertTrue(LoadFoldersFromDeviceHelper.getInstance().isFinished());

		// With background work held, the refresh's queued tasks run only at runAll, and the count
		// check comes straight after. The ListView's own count must then equal its adapter's, so
		// rows cannot change without the list view being told.
		PausedExecutorService background = Host.holdBackgroundWork();
		search.findViewById(R.id.refreshFolderButton).performClick();
		background.runAll();
		assertEquals("rows the list view knows of", folders(search).getAdapter().getCount(), folders(search).getCount());
	}

	@Test
	public void addPicturesFromAFolderToTheShareList() throws Exception {
		picture("Pictures/a.png", "png");
		picture("Pictures/b.jpg", "jpg");
		// A one-byte file without an extension sits beside the two images. The picker is expected
		// to show exactly 2 rows, so it is not counted as a picture.
		Host.write(Host.storage("Pictures/tiny"), new byte[] {1});
		PictureFileSearchActivity search = search();
		Host.until(() -> folders(search).getAdapter().getCount() == 1);

		// The row is built fresh by getView and clicked directly. Its own click listener must open
		// the image screen, since the row is not attached to the ListView.
		folders(search).getAdapter().getView(0, null, folders(search)).performClick();
		ViewImagesActivity images = Host.next(search, ViewImagesActivity.class);
		ListView list = (ListView) images.findViewById(R.id.listViewNormalImages);
		Host.until(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		ImageView thumbnail = (ImageView) row.findViewById(R.id.imageViewSelectNormalImage);
		Host.until(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
		// The 300-pixel-wide source must come back as a 100-pixel-wide thumbnail.
		assertEquals(100, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		images.findViewById(R.id.shareNormalImagesButton).performClick();
		// Sharing with nothing ticked must be refused with this toast and must not leave the
		// screen.
		Host.until(() -> "Select at least one file.".equals(ShadowToast.getTextOfLatestToast()));

		row.findViewById(R.id.checkBoxSelectNormalImage).performClick();
		images.findViewById(R.id.shareNormalImagesButton).performClick();
		Host.until(() -> shadowOf(images).peekNextStartedActivity() != null);
		// The ticked item's File must be the only value in the collection. Converting both sides
		// to lists compares them element by element.
		File ticked = ((SharedFile) list.getAdapter().getItem(0)).getFile();
		assertEquals(Arrays.asList(ticked), Arrays.asList(SharedFileCollection.getInstance().values().toArray()));
		MainActivity main = Host.next(images, MainActivity.class);
		ListView shared = (ListView) main.findViewById(R.id.collectedFileListView);
		Host.until(() -> shared.getAdapter().getCount() == 1);

		// Going back from the picker is expected to reopen the folder search screen.
		images.onBackPressed();
		Host.next(images, PictureFileSearchActivity.class);
	}

	@Test
	public void rowsShowAThumbnailOrAFolderOrDocumentIcon() throws Exception {
		// Three kinds of shared item are used: a decodable picture, a text file and a folder
		// holding one file.
		File picture = picture("a.png", "png");
		File text = Host.write(Host.storage("notes.txt"), "not a picture".getBytes());
		File folder = Host.storage("docs");
		Host.write(new File(folder, "x.txt"), "x".getBytes());
		for (File file : new File[] {picture, text, folder}) {
			SharedFileCollection.getInstance().add(file.getName(), file);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.collectedFileListView);
		Host.until(() -> list.getAdapter().getCount() == 3);

		// Positions 1 and 2 expect the folder icon and then the document icon. That matches the
		// alphabetical order of the names a.png, docs and notes.txt, not the order they were
		// added.
		assertTrue(thumbnail(list, 0) instanceof BitmapDrawable);
		assertEquals(R.drawable.ic_action_folder_open, shadowOf(thumbnail(list, 1)).getCreatedFromResId());
		assertEquals(R.drawable.ic_action_document, shadowOf(thumbnail(list, 2)).getCreatedFromResId());
	}

	/**
	 * Builds the row at the given position and waits until its image view has a drawable, since a
	 * thumbnail may be set only after loading. getCreatedFromResId then tells which drawable
	 * resource an icon came from.
	 */
	private static Drawable thumbnail(ListView list, int position) throws Exception {
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.imageViewSelectNormalImage);
		Host.until(() -> image.getDrawable() != null);
		return image.getDrawable();
	}
}
