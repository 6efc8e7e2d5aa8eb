package com.zalsator.flietrans.server;

/**
 * What the share screen and the running server share: the port to listen on and whether the
 * server is running or stopping. The flags are read and written from several threads.
 */
public class ServerState {

    private static ServerState instance;

    private volatile int port;

    private volatile boolean running;

    private volatile boolean stopping;

    private ServerState(){}

    public static ServerState getInstance(){
        if(instance == null){
            synchronized (ServerState.class){
                if(instance == null){
                    instance = new ServerState();
                }
            }
        }
        return instance;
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
}
