/*
 * Singleton blocking server that answers each accepted connection by streaming the contents of
 * every shared file back to back, each preceded by the ASCII bytes "void". start opens a
 * ServerSocket and launches one background thread that accepts in a loop and passes each client to
 * a three-thread pool. stop clears the running flag and closes the socket, which makes the pending
 * accept throw and ends that thread. start does nothing while an open socket exists.
 */
package com.zalsator.flietrans.server;

import com.zalsator.flietrans.util.ProgramData;
import com.zalsator.flietrans.util.SharedFileRepository;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MessageThreadPoolServer {

    private static MessageThreadPoolServer instance;

    private MessageThreadPoolServer(){}

    private ServerSocket server;

    private Executor executor;

    private boolean running ;

    /**
     * Private with no setter, so every start binds ProgramData.DEFAULT_PORT.
     */
    private int port = ProgramData.DEFAULT_PORT;

    public static MessageThreadPoolServer getInstance(){
        if(instance == null){
            synchronized (MessageThreadPoolServer.class){
                if(instance == null){
                    instance = new MessageThreadPoolServer();
                }
            }
        }
        return instance;
    }

    public void start() throws IOException {

        // A null or closed socket means the server was never started or has been stopped;
        // otherwise the call returns and nothing is rebound.
        if(server == null || server.isClosed()) {

            server = new ServerSocket(port);

            running = true;

            // one pool for every start, as nothing shuts a pool down
            if(executor == null) {
                executor = Executors.newFixedThreadPool(3);
            }

            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{

                        while(running){

                            System.out.println("Waiting for connection...");

                            // Blocks until a client connects; once stop closes the socket this
                            // throws, the outer catch swallows it, and the thread ends.
                            final Socket client = server.accept();

                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        OutputStream outstream = client.getOutputStream();
                                        DataOutputStream dos = new DataOutputStream(outstream);
                                        // One 1024-byte buffer is reused for every file sent on
                                        // this connection.
                                        byte[] mybyte = new byte[1024];
                                        File[] arr = SharedFileRepository.retrieveSharedFiles();
                                        for(File file: arr){

                                            // writeBytes sends the low byte of each char, so the
                                            // marker is four bytes. No file length is written, so
                                            // the reader sees one continuous stream.
                                            dos.writeBytes("void");

                                            FileInputStream fis = new FileInputStream(file);

                                            int status = -1;

                                            try {
                                                while((status = fis.read(mybyte))!= -1){
                                                    dos.write(mybyte,0,status);
                                                }
                                            } finally {
                                                // Closed in finally so that a write failure partway
                                                // through a file still releases the file handle.
                                                fis.close();
                                            }
                                        }

                                        // Closing the DataOutputStream closes the socket's output
                                        // stream, and with it the socket.
                                        dos.close();

                                    } catch (IOException e) {
                                        // On a write or read failure the socket is closed here
                                        // instead.
                                        try { client.close(); } catch (IOException ex) {}
                                    }

                                }
                            };

                            executor.execute(r);

                        }

                        server.close();

                    }catch(Exception ex){}
                }
            });

            th.start();

        }
    }

    public void stop()throws IOException{

        System.out.println("Stopping server...");

        // Clearing the flag alone would leave the thread blocked in accept; closing the socket
        // below is what wakes it.
        running = false;

        server.close();

    }

    public boolean isRunning(){
        return running;
    }

}
