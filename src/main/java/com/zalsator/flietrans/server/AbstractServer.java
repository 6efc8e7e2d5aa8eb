/*
 * Runs a non-blocking accept loop on a ServerSocketChannel and hands each accepted socket to a
 * fixed thread pool, where the subclass's handleSocket does the work. The port and the running and
 * stopping flags live in the shared ServerState singleton, not in the instance. The loop polls
 * accept, sleeps between polls, and exits when running is cleared or stopping is set. It then
 * closes the channel, resets both flags and calls afterStopped.
 */
package com.zalsator.flietrans.server;

import android.util.Log;

import com.zalsator.flietrans.util.ProgramData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AbstractServer {


    private static final String TAG = AbstractServer.class.getName();

    /**
     * Sized by ProgramData.CLIENT_COUNT, which caps how many sockets are handled at once; further
     * connections wait in the pool's queue.
     */
    protected Executor executor;

    protected ServerSocketChannel server;

    public AbstractServer(){

        init();

    }

    private void init(){

        executor = Executors.newFixedThreadPool(ProgramData.CLIENT_COUNT);
        // A port of zero or below falls back to the default, so the no-argument start has a port
        // to bind.
        if(ServerState.getInstance().getPort() <= 0) ServerState.getInstance().setPort(ProgramData.DEFAULT_PORT);

    }

    public void start()throws IOException{

        start(ServerState.getInstance().getPort());

    }

    public void start(int port)throws IOException {

        // The flags are shared, so a call while a loop is serving or shutting down returns without
        // binding.
        if(ServerState.getInstance().isRunning() || ServerState.getInstance().isStopping() ) return;
        ServerState.getInstance().setPort(port);
        server = ServerSocketChannel.open();
        server.socket().bind(new InetSocketAddress(port));
        // running only once the port is bound, so a failed bind leaves the server startable
        ServerState.getInstance().setRunning(true);
        ServerState.getInstance().setStopping(false);
        // In non-blocking mode accept returns null when no client is waiting, which lets the loop
        // check the flags between polls.
        server.configureBlocking(false);


        while(ServerState.getInstance().isRunning()) {
        try
        {
            SocketChannel channel = server.accept();
            if(channel != null) {
                final Socket client = channel.socket();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleSocket(client);
                            // The socket is closed here only when handleSocket returns normally;
                            // after an exception it is just logged.
                            client.close();
                        } catch (IOException ex) {
                            Log.d(TAG, ex.getMessage(), ex);
                        } catch (Exception ex) {
                            Log.d(TAG, ex.getMessage(), ex);
                        }
                    }
                };

                executor.execute(r);
            }
        }catch(Exception ex) {
            Log.d(TAG, ex.getMessage(), ex);
        }

            // A stopping flag set by another thread ends the loop right after this poll, without
            // the sleep.
            if(ServerState.getInstance().isStopping()) break;

            try{
                Thread.sleep(ProgramData.SLEEP_INTERVAL);
            }catch(Exception ex){}


        }
        try{
            server.close();
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        // Both flags are cleared only after the channel is closed, so a later start can bind the
        // port again.
        ServerState.getInstance().setRunning(false);
        ServerState.getInstance().setStopping(false);
        afterStopped();

    }

    protected abstract void handleSocket(Socket socket);

    public void afterStarted(){}

    public void afterStopped(){}

}
