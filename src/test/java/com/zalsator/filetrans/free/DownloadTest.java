/*
 * Drives the download side end to end under Robolectric: the Download tab's folder list, folder
 * creation and its name rules, a download from a FileShareService run in the same test, failed
 * starts, and opening, selecting and deleting downloaded files. The helpers open MainActivity on
 * tab 1, tap a folder row and then wait, through Host, until the app's background work has shown
 * its result on the main thread. Download folders sit under invt-file-transfer-droid in external
 * storage. Each test starts from Host.reset, so no running server, client flag or shared file
 * carries over from an earlier test.
 */
package com.zalsator.filetrans.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsator.flietrans.client.ClientState;
import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.server.ServerState;
import com.zalsator.flietrans.service.free.FileDownloadService;
import com.zalsator.flietrans.service.free.FileShareService;
import com.zalsator.flietrans.util.SharedFileCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Before
	public void setUp() throws Exception {
		// A server left running by an earlier test is asked to stop and awaited here, before its
		// port or state could disturb this test.
		Host.reset();
	}

	/**
	 * An empty path gives the downloads root itself.
	 */
	private static File downloads(String path) {
		return Host.storage("invt-file-transfer-droid/" + path);
	}

	private static MainActivity openDownloadTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("current_tab", 1)).setup().get();
		// Returns only once the app has made the downloads root as a folder, so later steps can
		// write into it or list it.
		Host.until(() -> downloads("").isDirectory());
		return main;
	}

	private static ListView folders(MainActivity main) {
		return (ListView) main.findViewById(R.id.clientFolderlistView);
	}

	/** Opens the download folder from the Download tab's list, as a tap on its row does. */
	private static DownloadSharedFilesActivity openFolder(String name) throws Exception {
		// The folder is made before the tab opens, and the wait below expects it to be the only
		// row, which is then tapped.
		downloads(name).mkdirs();
		MainActivity main = openDownloadTab();
		ListView list = folders(main);
		Host.until(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();
		// The tap only records an intent; Host.next builds the activity it names, and the intent
		// must carry the folder's absolute path.
		DownloadSharedFilesActivity folder = Host.next(main, DownloadSharedFilesActivity.class);
		assertEquals(downloads(name).getAbsolutePath(), folder.getIntent().getStringExtra("CLIENT_FOLDER"));
		// The file list becomes visible once loading is done, so callers can read its rows.
		Host.until(() -> files(folder).getVisibility() == View.VISIBLE);
		return folder;
	}

	private static ListView files(DownloadSharedFilesActivity folder) {
		return (ListView) folder.findViewById(R.id.collectedFileListView);
	}

	private static String button(DownloadSharedFilesActivity folder, int id) {
		return ((TextView) folder.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadTabListsFoldersOrTheNoFolderView() throws Exception {
		// A plain file where the root folder belongs leaves the tab with nothing to list, so it
		// shows the no-folder view.
		Host.write(downloads(""), "not a folder".getBytes());
		MainActivity unreadable = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("current_tab", 1)).setup().get();
		Host.until(() -> unreadable.findViewById(R.id.noClientFolderRLayout).getVisibility() == View.VISIBLE);
		// Removing the file lets the next tab create the root as a folder.
		assertTrue(downloads("").delete());

		// A root with no sub-folders also shows the no-folder view, with the list hidden.
		MainActivity empty = openDownloadTab();
		Host.until(() -> empty.findViewById(R.id.noClientFolderRLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, folders(empty).getVisibility());

		DownloadSharedFilesActivity folder = openFolder("trip");

		assertEquals("trip", folder.getActionBar().getTitle());
	}

	@Test
	public void createFolderChecksTheNameAndListsTheNewFolder() throws Exception {
		// Writing taken/x creates the folder taken, so the duplicate-name rule can be hit.
		Host.write(downloads("taken/x"), "x".getBytes());
		MainActivity main = openDownloadTab();
		main.findViewById(R.id.createNewClientFolderButton).performClick();
		CreateClientFolderActivity create = Host.next(main, CreateClientFolderActivity.class);
		EditText name = (EditText) create.findViewById(R.id.editTextCreateEncryptionFolder);
		View ok = create.findViewById(R.id.buttonCreateEncryptionFolderOk);
		// The name the screen proposes at first; Reset and Cancel must both restore it.
		String defaultName = name.getText().toString();

		// Each pair is an input and the toast it must bring: blank, a space, 26 letters, a hyphen,
		// and a name already used; the input is the assertion message, so a failure names its
		// rule.
		String[][] refused = {
				{" ", create.getString(R.string.create_client_folder_name_requried_msg)},
				{"a b", create.getString(R.string.create_client_folder_no_white_space_msg)},
				{"abcdefghijklmnopqrstuvwxyz", create.getString(R.string.create_client_folder_name_too_long_msg)},
				{"a-b", create.getString(R.string.create_client_folder_invalid_name_msg)},
				{"taken", create.getString(R.string.create_client_folder_already_exist_msg)}};
		for (String[] rule : refused) {
			name.setText(rule[0]);
			ok.performClick();
			assertEquals(rule[0], rule[1], ShadowToast.getTextOfLatestToast());
		}
		// No refused name may create a folder or leave the screen.
		assertEquals(Arrays.asList("taken"), Arrays.asList(downloads("").list()));
		assertNull(shadowOf(create).getNextStartedActivity());

		name.setText("x");
		create.findViewById(R.id.buttonCreateEncryptionFolderReset).performClick();
		assertEquals(defaultName, name.getText().toString());
		name.setText("x");
		create.findViewById(R.id.buttonCreateEncryptionFolderCancel).performClick();
		assertEquals(defaultName, name.getText().toString());
		// Cancel starts MainActivity; taking that intent here keeps the wait after OK from being
		// met by it.
		Host.next(create, MainActivity.class);

		ok.performClick();
		// The folder is made in the background before MainActivity is started, so the start is
		// awaited first.
		Host.until(() -> shadowOf(create).peekNextStartedActivity() != null);
		assertTrue(downloads(defaultName).isDirectory());
		MainActivity back = Host.next(create, MainActivity.class);
		// Back on the Download tab, which lists two folders: taken and the new one.
		assertEquals(1, back.getActionBar().getSelectedNavigationIndex());
		Host.until(() -> folders(back).getAdapter().getCount() == 2);
	}

	@Test
	public void downloadFetchesEverythingThatIsShared() throws Exception {
		// Shares a file and a folder; the folder's nested file is written after it is added, so
		// the download must read the folder's contents at transfer time.
		SharedFileCollection.getInstance().add("a.txt", Host.write(Host.storage("share/a.txt"), "alpha".getBytes()));
		SharedFileCollection.getInstance().add("docs", Host.storage("share/docs"));
		Host.write(Host.storage("share/docs/deep/b.bin"), new byte[] {7, 8, 9});
		int port = Host.freePort();
		ServerState.getInstance().setPort(port);
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), FileShareService.class));
		// Under Robolectric startService only records the intent; the service runs here, and the
		// test waits until the server reports running.
		Host.runStartedService(FileShareService.class);
		Host.until(() -> ServerState.getInstance().isRunning());

		DownloadSharedFilesActivity folder = openFolder("trip");
		settings(folder, "localhost", "" + port);
		folder.findViewById(R.id.startStopClientButton).performClick();
		// The click starts the download service after its own checks, so the test waits for that
		// start before running it.
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(View.VISIBLE, folder.findViewById(R.id.layoutProgressBar).getVisibility());
		Host.runStartedService(FileDownloadService.class);

		// Two rows: a.txt and docs, the shared items at the top level, with deep/b.bin nested
		// under docs.
		Host.until(() -> files(folder).getVisibility() == View.VISIBLE && files(folder).getAdapter().getCount() == 2);
		assertEquals("localhost", ClientState.getInstance().getHost());
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(downloads("trip/a.txt").toPath()));
		assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(downloads("trip/docs/deep/b.bin").toPath()));
		assertEquals(Arrays.asList("a.txt", "docs"), Arrays.asList(sorted(downloads("trip").list())));
		// The download leaves nothing in the root but the target folder.
		assertEquals(Arrays.asList("trip"), Arrays.asList(downloads("").list()));
		// Once done, the button offers to start again.
		assertEquals(folder.getString(R.string.start_downloading), button(folder, R.id.startStopClientButton));
	}

	@Test
	public void downloadWithNobodyListeningStopsAndShowsTheList() throws Exception {
		DownloadSharedFilesActivity folder = openFolder("trip");
		settings(folder, "localhost", "" + Host.freePort());

		folder.findViewById(R.id.startStopClientButton).performClick();
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Host.runStartedService(FileDownloadService.class);

		// The client must clear its running flag and show the list again instead of staying on the
		// progress view.
		Host.until(() -> !ClientState.getInstance().isRunning() && files(folder).getVisibility() == View.VISIBLE);
		assertEquals(folder.getString(R.string.start_downloading), button(folder, R.id.startStopClientButton));
	}

	@Test
	public void downloadRefusesABadPort() throws Exception {
		DownloadSharedFilesActivity folder = openFolder("trip");
		settings(folder, "localhost", "90a");
		PausedExecutorService background = Host.holdBackgroundWork();

		folder.findViewById(R.id.startStopClientButton).performClick();
		background.runAll();
		shadowMainLooper().idle();

		assertEquals(folder.getString(R.string.error_invalid_port_format), ShadowToast.getTextOfLatestToast());
		// A refused port starts no service and leaves the list and start button as they were.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(View.VISIBLE, files(folder).getVisibility());
		assertEquals(folder.getString(R.string.start_downloading), button(folder, R.id.startStopClientButton));
	}

	/**
	 * Sets host and port the way a user does, through the settings menu item and its dialog; the
	 * idle runs what the OK click posted.
	 */
	private static void settings(DownloadSharedFilesActivity folder, String ip, String port) {
		folder.onOptionsItemSelected(new RoboMenuItem(R.id.menu_folderDownloadSettingsItem));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.connectingServerIPEditText)).setText(ip);
		((EditText) dialog.findViewById(R.id.connectingServerPortEditText)).setText(port);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowMainLooper().idle();
	}

	/**
	 * File.list gives no set order, so names are sorted in place before comparing.
	 */
	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void downloadedFilesOpenSelectAndDelete() throws Exception {
		Host.write(downloads("trip/a.txt"), "a".getBytes());
		Host.write(downloads("trip/b.png"), "b".getBytes());
		Host.write(downloads("trip/sub/c.txt"), "c".getBytes());
		DownloadSharedFilesActivity folder = openFolder("trip");
		ListView list = files(folder);
		Host.until(() -> list.getAdapter().getCount() == 3);
		// Rows are found by name, since their order is not fixed.
		int png = position(list, "b.png");

		// Opening a file asks for ACTION_VIEW with its file URI and a type taken from the
		// extension.
		list.getAdapter().getView(png, null, list).findViewById(R.id.imageViewOpenFile).performClick();
		Intent view = shadowOf(folder).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(downloads("trip/b.png")), view.getData());
		assertEquals("image/png", view.getType());

		// Opening a sub-folder starts another folder screen for it, and Home goes up by starting
		// one for the parent.
		list.getAdapter().getView(position(list, "sub"), null, list).findViewById(R.id.imageViewOpenFile).performClick();
		DownloadSharedFilesActivity sub = Host.next(folder, DownloadSharedFilesActivity.class);
		Host.until(() -> files(sub).getAdapter().getCount() == 1);
		sub.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		DownloadSharedFilesActivity up = Host.next(sub, DownloadSharedFilesActivity.class);
		assertEquals(downloads("trip").getAbsolutePath(), up.getIntent().getStringExtra("CLIENT_FOLDER"));

		// While the client runs, removal is refused with a toast and no file is touched.
		ClientState.getInstance().setRunning(true);
		folder.findViewById(R.id.removeFilesButton).performClick();
		assertEquals(folder.getString(R.string.stop_client_before_removing_file), ShadowToast.getTextOfLatestToast());
		ClientState.getInstance().setRunning(false);

		folder.findViewById(R.id.checkBoxSelectAll).performClick();
		// Row 2 is the last of three, so its selection shows select-all has reached every row.
		Host.until(() -> ((SharedFile) list.getAdapter().getItem(2)).isSelected());
		folder.findViewById(R.id.removeFilesButton).performClick();
		Host.until(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, downloads("trip").list().length);
		// With the folder empty, the remove button turns into deleting the folder itself.
		assertEquals(folder.getString(R.string.delete_this_folder), button(folder, R.id.removeFilesButton));

		folder.findViewById(R.id.removeFilesButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(folder.getString(R.string.question_delete_folder), shadowOf(confirm).getMessage());
		// Confirming deletes the folder and returns to MainActivity on the Download tab.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowMainLooper().idle();
		assertFalse(downloads("trip").exists());
		MainActivity main = Host.next(folder, MainActivity.class);
		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void deleteSelectedDeletesEverySelectedFile() throws Exception {
		// 2000 files, all selected, must all be deleted and leave no row behind.
		for (int i = 0; i < 2000; i++) {
			Host.write(downloads("trip/f" + i), new byte[] {1});
		}
		DownloadSharedFilesActivity folder = openFolder("trip");
		ListView list = files(folder);
		Host.until(() -> list.getAdapter().getCount() == 2000);
		folder.findViewById(R.id.checkBoxSelectAll).performClick();
		Host.until(() -> ((SharedFile) list.getAdapter().getItem(1999)).isSelected());

		folder.findViewById(R.id.removeFilesButton).performClick();

		// live idles the main looper with no pause between runs, as a device's main thread does,
		// while the deletion goes on.
		Host.live(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, downloads("trip").list().length);
	}

	@Test
	public void reloadingTwiceListsEachFileOnce() throws Exception {
		Host.write(downloads("trip/a.txt"), "a".getBytes());
		Host.write(downloads("trip/b.txt"), "b".getBytes());
		DownloadSharedFilesActivity folder = openFolder("trip");
		ListView list = files(folder);
		Host.until(() -> list.getAdapter().getCount() == 2);
		// From here both reloads' background parts are held and then run together at runAll,
		// before either result reaches the main thread.
		PausedExecutorService background = Host.holdBackgroundWork();

		folder.onOptionsItemSelected(new RoboMenuItem(R.id.menu_folderDownloadReloadItem));
		folder.onOptionsItemSelected(new RoboMenuItem(R.id.menu_folderDownloadReloadItem));
		background.runAll();

		// Before the idle, background work alone must not change the adapter's rows behind the
		// list view's back.
		assertEquals("rows the list view knows of", list.getAdapter().getCount(), list.getCount());
		shadowMainLooper().idle();
		// After both results arrive, each file is listed once: two rows, not four.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void backFromAFolderReturnsToTheDownloadTab() throws Exception {
		DownloadSharedFilesActivity folder = openFolder("trip");

		// Back from a folder starts MainActivity, which must open on the Download tab.
		folder.onBackPressed();

		assertEquals(1, Host.next(folder, MainActivity.class).getActionBar().getSelectedNavigationIndex());
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Row text is the file's path, so a match on the last path part finds the row; no
			// match fails the test.
			if (list.getAdapter().getItem(i).toString().endsWith("/" + name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
