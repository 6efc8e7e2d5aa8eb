/*
 * Runs a connect, handle and sleep loop against the host and port held in the shared ClientState
 * singleton, which also holds the running and stopping flags. Subclasses supply handleSocket for
 * each connection. The loop ends after any failure, or once the handler sets stopping, and then
 * the optional after-stopped action runs.
 */
package com.zalsator.flietrans.client;

import com.zalsator.flietrans.util.ProgramData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class AbstractClient {

	private ClientAction afterStoppedAction;

	/**
	 * Defaults are written only when ClientState has no host or a port of zero or less, so values
	 * set earlier are kept.
	 */
	public AbstractClient() {
		if (ClientState.getInstance().getHost() == null) ClientState.getInstance().setHost(ProgramData.DEFAULT_HOST);
		if (ClientState.getInstance().getPort() <= 0) ClientState.getInstance().setPort(ProgramData.DEFAULT_PORT);
	}

	public void start() throws IOException {

		// Returns at once while a loop is active or winding down, so a second call does not start
		// another loop on the same state.
		if (ClientState.getInstance().isRunning() || ClientState.getInstance().isStopping()) {
			return;
		}

		ClientState.getInstance().setRunning(true);
		ClientState.getInstance().setStopping(false);

		// execution loop
		while (ClientState.getInstance().isRunning()) {
			// create Socket and connect to Host and Port
			final Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(ClientState.getInstance().getHost(), ClientState.getInstance().getPort()),
						ProgramData.TIME_OUT);

				// process Socket connection
				handleSocket(socket);

				// close the Socket
				socket.close();

			} catch (Exception e) {
				// Any failure, such as a refused connect, a timeout or an exception from
				// handleSocket, clears running so this pass is the last one, and the socket is
				// still closed.
				ClientState.getInstance().setRunning(false);
				try {
					socket.close();
				} catch (IOException ex) {
					// ignore
				}
			}

			// Stopping is checked before the sleep, so a handler that asked to stop ends the loop
			// without waiting SLEEP_INTERVAL.
			if (ClientState.getInstance().isStopping()) {
				break;
			}

			// suspend Thread
			try {
				Thread.sleep(ProgramData.SLEEP_INTERVAL);
			} catch (Exception e) {
				// ignore
			}

		}

		// Both flags are reset so that start can be called again later.
		ClientState.getInstance().setRunning(false);
		ClientState.getInstance().setStopping(false);

		if (afterStoppedAction != null) {
			afterStoppedAction.perform();
		}

	}

	public String getClientFolderPath() {
		return ClientState.getInstance().getClientFolderPath();
	}

	public void setClientFolderPath(String clientFolderPath) {
		ClientState.getInstance().setClientFolderPath(clientFolderPath);
	}

	protected abstract void handleSocket(Socket socket) throws IOException;

	public ClientAction getAfterStoppedAction() {
		return afterStoppedAction;
	}

	public void setAfterStoppedAction(final ClientAction afterStoppedAction) {
		this.afterStoppedAction = afterStoppedAction;
	}

}
