/*
 * A lazily created singleton client that, on its single connection, sends DOWNLOAD, hands the
 * reply stream to ZipIOManager to produce a temporary zip, unpacks it into the client folder and
 * then deletes the zip. handleSocket then sets stopping, so the inherited loop ends after one
 * pass, and the after-stopped action empties the pending file list. The other methods speak a text
 * protocol of KEY_REQ, RESOURCE_ENQ and RESOURCE_REQ messages and share the key, status and files
 * fields.
 */
package com.zalsator.flietrans.client;

import android.util.Log;

import com.zalsator.flietrans.util.ZipIOManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

public class ResourceClient extends AbstractClient {

	/**
	 * push and pop both work at the front, so names come out in reverse order: a listing of a, b,
	 * c is popped as c, b, a.
	 */
	private LinkedList<String> files = new LinkedList<String>();

	private String key;

	private String status;

	private static final String TAG = ResourceClient.class.getName();

	private static ResourceClient instance;

	private ResourceClient() {

		ClientAction action = new ClientAction() {
			@Override
			public void perform() {
				files.clear();
			}
		};
		setAfterStoppedAction(action);
	}

	public static ResourceClient getInstance() {
		// The outer check skips the lock once the instance exists, and the inner check keeps two
		// threads that both saw null from each building one.
		if (instance == null) {
			synchronized (ResourceClient.class) {
				if (instance == null) {
					instance = new ResourceClient();
				}
			}
		}

		return instance;
	}

	@Override
	protected void handleSocket(Socket socket) throws IOException {

		if (ClientState.getInstance().isRunning()) {
			sendZipRequest(socket);

			//terminate connection
			ClientState.getInstance().setStopping(true);
			ClientState.getInstance().setRunning(false);
		}

	}

	private void sendZipRequest(Socket socket) throws IOException {
		OutputStream output = socket.getOutputStream();
		output.write("DOWNLOAD".getBytes());

		Log.d(TAG, "Client sent:DOWNLOAD");

		InputStream input = socket.getInputStream();

		//create a temp location to extract the zip file
		String extractedFilePath = getClientFolderPath()+File.separator+"temp_"+((int)(Math.random() * 100000));

		ZipIOManager mgr = new ZipIOManager();

		File zipFile = new File(extractedFilePath+".zip");

		// The socket stream goes to extractGZip with zipFile as its target, and that file is then
		// passed to extractZip with the client folder as destination.
		mgr.extractGZip(input, zipFile);

		mgr.extractZip(zipFile, new File(getClientFolderPath()));

		try {
			zipFile.delete();
		} catch (Exception e) {
			// ignore
		}

	}

	protected void sendResourceRequest(Socket socket) {
		try {
			// pop throws on an empty list, and the catch below only prints the exception, so no
			// file is written.
			String filename = files.pop();

			String localName = key + "_" + filename;
			// The local name is key_filename, for example k1_a.txt for key k1 and a.txt, and any
			// separator in it is rejected so the file lands directly in the client folder.
			if (localName.indexOf('/') >= 0 || localName.indexOf(File.separatorChar) >= 0) {
				throw new IOException("Invalid file name: " + localName);
			}

			InputStream input = socket.getInputStream();
			OutputStream output = socket.getOutputStream();

			output.write(("RESOURCE_REQ:" + key + "<>" + filename).getBytes());

			byte[] brr = new byte[1024];

			int data = 0;

			FileOutputStream fos = new FileOutputStream(getClientFolderPath() + File.separator + localName);

			try {
				// The copy runs until the server closes the stream, and the 1024-byte buffer
				// bounds each write.
				while (true) {
					data = input.read(brr);
					if (data == -1)
						break;
					fos.write(brr, 0, data);
				}
			} finally {
				fos.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sendKeyReq(Socket socket) {
		try {

			InputStream input = socket.getInputStream();
			OutputStream output = socket.getOutputStream();

			output.write("KEY_REQ".getBytes());

			byte[] brr = new byte[1024];
			byte temp[] = null;
			int data = 0;

			String tempStr = "";

			// Each read replaces tempStr, so only the last chunk is kept before the KEY_REQ:
			// prefix is removed.
			while (true) {
				data = input.read(brr);
				if (data == -1)
					break;

				temp = new byte[data];
				for (int i = 0; i < temp.length; i++) {
					temp[i] = brr[i];
				}

				tempStr = new String(temp);

			}

			key = tempStr.replace("KEY_REQ:", "");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void sendResourceListEnq(Socket socket) {
		try {

			InputStream input = socket.getInputStream();
			OutputStream output = socket.getOutputStream();

			output.write(("RESOURCE_ENQ:" + key).getBytes());

			byte[] brr = new byte[1024];
			byte temp[] = null;
			int data = 0;

			while (true) {
				data = input.read(brr);
				if (data == -1)
					break;

				temp = new byte[data];
				for (int i = 0; i < temp.length; i++) {
					temp[i] = brr[i];
				}

				status = new String(temp);

			}

			// Splits the last chunk read on <>, so for example a.txt<>b.txt pushes two names.
			for (String filename : status.split("<>")) {
				files.push(filename);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void main(String... args) {

		ResourceClient client = new ResourceClient();

		try {
			client.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
