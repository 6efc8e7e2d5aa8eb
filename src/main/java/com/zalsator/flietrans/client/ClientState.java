package com.zalsator.flietrans.client;

/**
 * What the download screen and the running client share: where to connect, where to unpack, and
 * whether the client is running or stopping. The flags are read and written from several threads.
 */
public class ClientState {

	private static ClientState instance;

	private volatile String host;

	private volatile int port;

	private volatile boolean running;

	private volatile boolean stopping;

	private volatile String clientFolderPath;

	private ClientState() {
	}

	public static ClientState getInstance() {
		if (instance == null) {
			synchronized (ClientState.class) {
				if (instance == null) {
					instance = new ClientState();
				}
			}
		}
		return instance;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isStopping() {
		return stopping;
	}

	public void setStopping(boolean stopping) {
		this.stopping = stopping;
	}

	public String getClientFolderPath() {
		return clientFolderPath;
	}

	public void setClientFolderPath(String clientFolderPath) {
		this.clientFolderPath = clientFolderPath;
	}
}
