/*
 * Tests MainActivity's share list, the BrowseActivity file picker and the FileShareService socket
 * server as a user would reach them. Tests fill SharedFileCollection either directly through
 * share() or by ticking rows in BrowseActivity, then open MainActivity and check adapters, toasts
 * and started or stopped services. The server tests start the service, run it with
 * Host.runStartedService and talk to it over localhost with request(): one message per new
 * connection, with the whole reply read until the server closes. ServerState is a singleton
 * holding the running flag and port; some tests set these before opening the screen.
 */
package com.zalsator.filetrans.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.server.ServerState;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Holds the MainActivity currently in use. shareList() reads from it, so a test that moves on
	 * to a newly started MainActivity must assign it here.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	/**
	 * Waits until the list's adapter count equals the collection's size, so rows are loaded before
	 * the test acts. With an empty collection this means an adapter count of 0.
	 */
	private MainActivity openMain() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.until(() -> shareList().getAdapter().getCount() == SharedFileCollection.getInstance().size());
		return main;
	}

	private ListView shareList() {
		return (ListView) main.findViewById(R.id.collectedFileListView);
	}

	/**
	 * The row view is thrown away after the click. A tick therefore only counts if the checkbox
	 * changes the item behind the row, which is what isSelected checks for elsewhere.
	 */
	private static void tick(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.checkBoxSelectNormalImage).performClick();
	}

	/**
	 * Reads a row's label. As the browse test shows, a file is labelled "name, NByte(s)", for
	 * example "b.txt, 3Byte(s)" for three bytes, and a folder by its bare name.
	 */
	private static String name(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.textViewSelectNormalImage)).getText().toString();
	}

	/**
	 * Adds each file to the collection keyed by its name, skipping the screens.
	 */
	private void share(File... files) {
		for (File file : files) {
			SharedFileCollection.getInstance().add(file.getName(), file);
		}
	}

	@Test
	public void pickFilesFromStorageIntoTheShareList() throws Exception {
		Host.write(Host.storage("b.txt"), "bee".getBytes());
		Host.write(Host.storage("a.txt"), "a".getBytes());
		Host.write(Host.storage("empty.txt"), new byte[0]);
		Host.write(Host.storage(".hidden"), "h".getBytes());
		Host.write(Host.storage("sub/c.txt"), "sea".getBytes());
		openMain();

		main.findViewById(R.id.addFilesButton).performClick();
		BrowseActivity root = Host.next(main, BrowseActivity.class);
		ListView list = (ListView) root.findViewById(R.id.listViewEncImages);
		// Of five entries only three are listed: empty.txt and .hidden must be left out. Files
		// come first as a.txt then b.txt, and the folder sub comes last.
		Host.until(() -> list.getAdapter().getCount() == 3);
		assertEquals("a.txt, 1Byte(s)", name(list, 0));
		assertEquals("b.txt, 3Byte(s)", name(list, 1));
		assertEquals("sub", name(list, 2));

		// A folder row is entered through its own go-to-subfolder image, not by clicking the row.
		list.getAdapter().getView(2, null, list).findViewById(R.id.imageViewGotoSubFolder).performClick();
		BrowseActivity sub = Host.next(root, BrowseActivity.class);
		ListView subList = (ListView) sub.findViewById(R.id.listViewEncImages);
		Host.until(() -> subList.getAdapter().getCount() == 1);
		assertEquals("c.txt, 3Byte(s)", name(subList, 0));

		sub.onBackPressed();
		// Going back from the subfolder is expected to start a new BrowseActivity for the parent,
		// so its list is read again and waited on.
		BrowseActivity up = Host.next(sub, BrowseActivity.class);
		ListView upList = (ListView) up.findViewById(R.id.listViewEncImages);
		Host.until(() -> upList.getAdapter().getCount() == 3);
		tick(upList, 0);
		tick(upList, 1);
		up.findViewById(R.id.addSearchItemsButton).performClick();
		// Adding the ticked rows starts MainActivity. The wait makes sure it has been started
		// before Host.next takes it.
		Host.until(() -> shadowOf(up).peekNextStartedActivity() != null);

		main = Host.next(up, MainActivity.class);
		Host.until(() -> shareList().getAdapter().getCount() == 2);
		assertEquals("a.txt, 1Byte(s)", name(shareList(), 0));
		assertEquals("b.txt, 3Byte(s)", name(shareList(), 1));
	}

	@Test
	public void browseSelectsAllReloadsAndRefusesAnEmptyPick() throws Exception {
		Host.write(Host.storage("a.txt"), "a".getBytes());
		Host.write(Host.storage("b.txt"), "b".getBytes());
		openMain();
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_servBrowseFilesItem));
		BrowseActivity browse = Host.next(main, BrowseActivity.class);
		ListView list = (ListView) browse.findViewById(R.id.listViewEncImages);
		Host.until(() -> list.getAdapter().getCount() == 2);

		browse.findViewById(R.id.addSearchItemsButton).performClick();
		// Adding with nothing ticked must give this toast and leave the collection empty.
		Host.until(() -> "Select at least one file.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(SharedFileCollection.getInstance().isEmpty());

		Host.write(Host.storage("c.txt"), "c".getBytes());
		// c.txt is written after the first listing, so the reload menu item must read the
		// directory again to reach 3 rows.
		browse.onOptionsItemSelected(new RoboMenuItem(R.id.menuReloadBrowseFiles));
		Host.until(() -> list.getAdapter().getCount() == 3);
		browse.findViewById(R.id.checkBoxSelectAll).performClick();
		browse.findViewById(R.id.addSearchItemsButton).performClick();
		Host.until(() -> SharedFileCollection.getInstance().size() == 3);
	}

	@Test
	public void removeTickedFilesFromTheShareList() throws Exception {
		share(Host.write(Host.storage("a.txt"), "a".getBytes()), Host.write(Host.storage("b.txt"), "b".getBytes()));
		openMain();

		// Ticks a.txt only, so b.txt is the single survivor both in the list and in the
		// collection.
		tick(shareList(), 0);
		main.findViewById(R.id.removeFilesButton).performClick();

		Host.until(() -> shareList().getAdapter().getCount() == 1);
		assertEquals("b.txt, 1Byte(s)", name(shareList(), 0));
		assertEquals(Collections.singletonList("b.txt"), names(SharedFileCollection.getInstance().values()));
	}

	@Test
	public void removeEveryTickedFileOfALongList() throws Exception {
		// Each of the 2000 files f0 to f1999 holds one byte. The wait on index 1999, the last row,
		// shows that select-all has reached every item before removal starts.
		for (int i = 0; i < 2000; i++) {
			share(Host.write(Host.storage("f" + i), new byte[] {1}));
		}
		openMain();
		main.findViewById(R.id.checkBoxSelectAll).performClick();
		Host.until(() -> ((SharedFile) shareList().getAdapter().getItem(1999)).isSelected());

		main.findViewById(R.id.removeFilesButton).performClick();

		Host.live(() -> shareList().getAdapter().getCount() == 0);
		assertTrue(SharedFileCollection.getInstance().isEmpty());
	}

	@Test
	public void reloadKeepsTheListViewInStepWithItsRows() throws Exception {
		share(Host.write(Host.storage("a.txt"), "a".getBytes()), Host.write(Host.storage("b.txt"), "b".getBytes()));
		openMain();
		PausedExecutorService background = Host.holdBackgroundWork();

		// Sends the share list's reload broadcast, idles the main looper so the receiver runs,
		// then releases the held background work. The counts are compared straight away, before
		// any further idling.
		main.sendBroadcast(new Intent("com.zalsator.filetrans.FILE_SHARE_ACTION"));
		shadowMainLooper().idle();
		background.runAll();

		assertEquals("rows the list view knows of", shareList().getAdapter().getCount(), shareList().getCount());
		shadowMainLooper().idle();
		// The collection was not changed, so after idling both files are still listed.
		assertEquals(2, shareList().getAdapter().getCount());
	}

	@Test
	public void addingAndRemovingAreRefusedWhileSharing() throws Exception {
		share(Host.write(Host.storage("a.txt"), "a".getBytes()));
		openMain();
		// Marking the server as running must make both remove and add refuse with their toasts. It
		// is set back to false at the end because ServerState outlives this test's activity.
		ServerState.getInstance().setRunning(true);

		tick(shareList(), 0);
		main.findViewById(R.id.removeFilesButton).performClick();
		Host.until(() -> main.getString(R.string.stop_server_before_removing_file).equals(ShadowToast.getTextOfLatestToast()));
		main.findViewById(R.id.addFilesButton).performClick();
		Host.until(() -> main.getString(R.string.stop_server_before_adding_file).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(1, SharedFileCollection.getInstance().size());
		assertNull(shadowOf(main).getNextStartedActivity());
		ServerState.getInstance().setRunning(false);
	}

	@Test
	public void settingsShowThisDevicesAddressesAndTheTypedPortIsUsed() throws Exception {
		share(Host.write(Host.storage("a.txt"), "a".getBytes()));
		openMain();
		List<String> addresses = new ArrayList<>();
		// Gathers this machine's non-loopback IPv4 addresses, which the address dialog is expected
		// to show one per line.
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(nic.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					addresses.add(address.getHostAddress());
				}
			}
		}

		main.findViewById(R.id.serverIPTextView).performClick();
		// On a machine with no such address, only the no-IP toast is checked and the test ends
		// there.
		if (addresses.isEmpty()) {
			assertEquals(main.getString(R.string.msg_no_ip_found), ShadowToast.getTextOfLatestToast());
			return;
		}
		assertEquals(String.join("\n", addresses), ((TextView) dialog().findViewById(R.id.serverAddressTextView)).getText().toString());
		// "90a" is not a number, so starting must fail with the format toast, start no service,
		// and leave the progress bar hidden and the button saying start.
		typePort("90a");
		main.findViewById(R.id.startStopServerButton).performClick();
		Host.until(() -> main.getString(R.string.error_invalid_port_format).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(View.GONE, main.findViewById(R.id.layoutProgressBar).getVisibility());
		assertEquals(main.getString(R.string.start_sharing), ((TextView) main.findViewById(R.id.startStopServerButton)).getText());

		// The settings dialog is opened again through the menu, and a free port is typed. The
		// server started next must listen on that port.
		int port = Host.freePort();
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_servConnSettingsItem));
		typePort("" + port);
		main.findViewById(R.id.startStopServerButton).performClick();
		startedServerListensOn(port);
	}

	/**
	 * Takes the most recent alert dialog and requires that it is still showing.
	 */
	private AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void typePort(String port) {
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.serverPortEditText)).setText(port);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive button posted to the main looper before the caller
		// goes on.
		shadowMainLooper().idle();
	}

	/**
	 * Runs the service the activity started and waits for ServerState to report running. It then
	 * polls with KEY_REQ until a non-empty reply comes back. A ConnectException counts as the
	 * socket not being bound yet, so the poll tries again rather than failing.
	 */
	private void startedServerListensOn(int port) throws Exception {
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Host.runStartedService(FileShareService.class);
		Host.until(() -> ServerState.getInstance().isRunning());
		Host.until(() -> {
			try {
				return request(port, "KEY_REQ").length > 0;
			} catch (ConnectException notYetBound) {
				return false;
			}
		});
	}

	@Test
	public void shareServesEveryFileAndStops() throws Exception {
		// The folder is shared before its files are written, yet they are expected in the
		// download, so folder contents are read when served.
		share(Host.write(Host.storage("a.txt"), "alpha".getBytes()), Host.storage("docs"));
		Host.write(Host.storage("docs/b.txt"), "beta".getBytes());
		Host.write(Host.storage("docs/deep/c.bin"), new byte[] {0, 1, 2});
		int port = Host.freePort();
		ServerState.getInstance().setPort(port);
		openMain();

		main.findViewById(R.id.startStopServerButton).performClick();
		startedServerListensOn(port);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutProgressBar).getVisibility());

		// DOWNLOAD returns the whole share as a zip wrapped in gzip. Folder files keep their paths
		// under docs/, and the folder itself appears as the entry "docs/".
		Map<String, String> zip = unzip(request(port, "DOWNLOAD"));
		assertEquals("alpha", zip.get("a.txt"));
		assertEquals("beta", zip.get("docs/b.txt"));
		assertEquals("\0\1\2", zip.get("docs/deep/c.bin"));
		assertTrue(zip.containsKey("docs/"));

		// KEY_REQ returns a key of one to five digits. RESOURCE_ENQ with that key lists the
		// top-level names, each followed by "<>". RESOURCE_REQ with key<>name returns that file's
		// bytes, and an unknown key gets an empty reply.
		String key = new String(request(port, "KEY_REQ"));
		assertTrue(key.matches("[0-9]{1,5}"));
		assertEquals("a.txt<>docs<>", new String(request(port, "RESOURCE_ENQ:" + key)));
		assertArrayEquals("alpha".getBytes(), request(port, "RESOURCE_REQ:" + key + "<>a.txt"));
		assertEquals(0, request(port, "RESOURCE_ENQ:not-a-key").length);

		main.findViewById(R.id.startStopServerButton).performClick();
		Host.until(() -> !ServerState.getInstance().isRunning());
		// Binding a new ServerSocket to the same port throws if the server still holds it, so this
		// line checks that the port was released.
		new ServerSocket(port).close();
		assertEquals(FileShareService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		Host.stopServices();
		Host.until(() -> main.findViewById(R.id.layoutProgressBar).getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.start_sharing), ((TextView) main.findViewById(R.id.startStopServerButton)).getText());
		// Stopping the share must not clear the list: both items stay.
		assertEquals(2, shareList().getAdapter().getCount());
	}

	@Test
	public void shareOnAPortInUseEndsAndStartsOnceThePortIsFree() throws Exception {
		share(Host.write(Host.storage("a.txt"), "alpha".getBytes()));
		// Port 0 lets the system pick a free port, and keeping this socket open holds it so the
		// service cannot bind.
		ServerSocket taken = new ServerSocket(0);
		int port = taken.getLocalPort();
		ServerState.getInstance().setPort(port);
		openMain();

		main.findViewById(R.id.startStopServerButton).performClick();
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Host.runStartedService(FileShareService.class);
		// With the port taken, the service is expected to send a broadcast, the button goes back
		// to start sharing and ServerState stays not running.
		Host.until(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		Host.until(() -> main.getString(R.string.start_sharing).equals(((TextView) main.findViewById(R.id.startStopServerButton)).getText().toString()));
		assertFalse(ServerState.getInstance().isRunning());

		// Once the port is released, the same start button must bring the server up on it.
		taken.close();
		main.findViewById(R.id.startStopServerButton).performClick();
		startedServerListensOn(port);
	}

	@Test
	public void startRefusesAnEmptyShareList() throws Exception {
		openMain();

		main.findViewById(R.id.startStopServerButton).performClick();

		// With an empty list, starting must give this toast and start no service.
		assertEquals(main.getString(R.string.add_files_before_sharing), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private static List<String> names(Iterable<File> files) {
		List<String> names = new ArrayList<>();
		for (File file : files) {
			names.add(file.getName());
		}
		return names;
	}

	/** What a downloading device does: one request on a new connection, the whole answer back. */
	private static byte[] request(int port, String message) throws Exception {
		Socket socket = new Socket("localhost", port);
		try {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(message.getBytes());
			return readAll(socket.getInputStream());
		} finally {
			socket.close();
		}
	}

	/**
	 * Reads in 4096-byte chunks until end of stream (-1) and returns everything read.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		for (int n = in.read(data); n != -1; n = in.read(data)) {
			out.write(data, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Undoes the two layers, gzip outside and zip inside. Each entry is read to its end and stored
	 * by name as text in the default charset; a directory entry maps to "". The TreeMap keeps the
	 * names sorted.
	 */
	private static Map<String, String> unzip(byte[] gzip) throws Exception {
		Map<String, String> entries = new TreeMap<>();
		ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new ByteArrayInputStream(gzip)));
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			entries.put(entry.getName(), new String(readAll(zip)));
		}
		return entries;
	}
}
