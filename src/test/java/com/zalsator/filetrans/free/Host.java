package com.zalsator.filetrans.free;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.zalsator.flietrans.client.ClientState;
import com.zalsator.flietrans.client.ResourceClient;
import com.zalsator.flietrans.server.ResourceServer;
import com.zalsator.flietrans.server.ServerState;
import com.zalsator.flietrans.util.LoadFoldersFromDeviceHelper;
import com.zalsator.flietrans.util.SharedFileCollection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * What Android does for the app and Robolectric leaves to the test: starting the activities and
 * services that the app asks for, and letting the main thread run while background work goes on.
 */
final class Host {

	private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

	private Host() {
	}

	/** The app's singletons live as long as the test class loader: each test starts from none. */
	static void reset() throws Exception {
		if (ServerState.getInstance().isRunning()) {
			ServerState.getInstance().setStopping(true);
			until(() -> !ServerState.getInstance().isRunning());
		}
		stopServices();
		SharedFileCollection.getInstance().clear();
		ServerState.getInstance().setRunning(false);
		ServerState.getInstance().setStopping(false);
		ServerState.getInstance().setPort(0);
		ClientState.getInstance().setRunning(false);
		ClientState.getInstance().setStopping(false);
		ClientState.getInstance().setHost(null);
		ClientState.getInstance().setPort(0);
		LoadFoldersFromDeviceHelper.getInstance().stopFindingImagesInFolders();
		LoadFoldersFromDeviceHelper.getInstance().clearProcessedFolders();
		// as in a new process, the server and client are made again on their first use
		forget(ResourceServer.class);
		forget(ResourceClient.class);
	}

	private static void forget(Class<?> singleton) {
		try {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, while background threads do their part. */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowMainLooper().idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper without a pause, as a device's main thread takes each message as it comes. */
	static void live(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			shadowMainLooper().idle();
		}
	}

	/** Holds the app's AsyncTasks from now on: each runs its background part when the test says. */
	static PausedExecutorService holdBackgroundWork() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** Starts the activity that the given one asked for, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Runs the service that the app started, as Android would; IntentServices work on their own thread. */
	static void runStartedService(Class<? extends Service> expected) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", intent);
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName());
		}
		ServiceController<? extends Service> controller = Robolectric.buildService(expected, intent).create();
		services.add(controller);
		controller.startCommand(0, 1);
	}

	/** Destroys the services that the app asked to stop. */
	static void stopServices() {
		for (ServiceController<? extends Service> controller : services) {
			controller.destroy();
		}
		services.clear();
	}

	static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
