/*
 * Singleton AbstractServer subclass serving a text protocol: each connection reads bytes until a
 * known command appears, answers it once and returns. KEY_REQ issues a fresh key and stores it in
 * clientMap. RESOURCE_ENQ and RESOURCE_REQ carry fields split by "<>" and are answered only if one
 * field is a stored key: with the shared file names, or with one file's bytes. DOWNLOAD zips every
 * shared file to a temporary file and sends it through ZipIOManager's gzip writer, with no key
 * check.
 */
package com.zalsator.flietrans.server;

import android.os.Environment;
import android.util.Log;

import com.zalsator.flietrans.util.ProgramData;
import com.zalsator.flietrans.util.SharedFileCollection;
import com.zalsator.flietrans.util.ZipIOManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceServer extends AbstractServer{

    private static ResourceServer instance;

    private static final String TAG = ResourceServer.class.getName();

    public static ResourceServer getInstance(){
        if(instance == null){
            synchronized (ResourceServer.class){
                if(instance == null){
                    instance = new ResourceServer();
                }
            }
        }
        return instance;
    }

    private ResourceServer(){}

    /**
     * Maps each issued key to the map's size when it was issued. Only containsKey is used here, so
     * the values are never read.
     */
    protected Map<String, String> clientMap = new ConcurrentHashMap<String, String>();

    @Override
    protected void handleSocket(Socket socket) {

        try{
            Log.d(TAG, "Client Address:" + socket.getInetAddress().getHostAddress());

            byte[] data = new byte[1024];

            StringBuilder sb = new StringBuilder();

            OutputStream out = socket.getOutputStream();

            InputStream in = socket.getInputStream();

            while(true){

                int status = in.read(data);

                // If the stream ends before any command matches, the handler returns without a
                // reply.
                if(status == -1) return;

                // Only the bytes read this time are copied, so a short read does not append
                // leftover content from the buffer.
                byte[] temp = new byte[status];

                for(int i = 0; i < temp.length; i++){
                    temp[i] = data[i];
                }

                // Reads accumulate because a command may arrive over several reads; bytes are
                // decoded with the platform default charset.
                sb.append(new String(temp));

                // Once a shutdown has begun, the request is dropped unanswered.
                if(!ServerState.getInstance().isRunning()){

                    return;

                }else if(sb.toString().startsWith("RESOURCE_ENQ")){

                    // Matching is by prefix, so this fires on the first read that completes the
                    // prefix; fields that arrive in a later read are not seen.
                    sendEnqResponse(out, sb.toString());
                    break;

                }else if(sb.toString().equals("KEY_REQ")){

                    // KEY_REQ matches only when the whole buffer equals it; with any trailing
                    // bytes, the loop keeps reading.
                    sendKeyResponse(out);
                    break;

                }else if(sb.toString().startsWith("RESOURCE_REQ")){

                    sendFile(out, sb.toString());
                    break;

                }else if(sb.toString().startsWith("DOWNLOAD")){

                    sendZip(out);
                    break;

                }

            }

        }catch(Exception ex){

            Log.d(TAG, ex.getMessage(), ex);

        }

    }

    private void sendKeyResponse(OutputStream out){
        try{

            String key = ClientKeyGen.generateKey();

            // For example, the third key issued maps to "2". A repeated random key overwrites its
            // entry, so the size does not grow.
            clientMap.put(key, clientMap.size()+ "");

            out.write(key.getBytes());

            Log.d(TAG, "Send Key:" + key);

        }catch(Exception ex){

            Log.d(TAG, ex.getMessage(), ex);

        }
    }

    private void sendEnqResponse(OutputStream out, String request){

        try{

            // For example, "RESOURCE_ENQ:12345" becomes "12345" and splits to ["12345"]; if 12345
            // was issued, the file list is sent.
            String temp = request.replace("RESOURCE_ENQ:", "");

            String[] arr = temp.split("<>");

            // split returns an empty array only when the text is made of separators alone, such as
            // "<><>"; in that case the whole text is tried as one field.
            if(arr == null || arr.length == 0) arr = new String[]{temp};

            boolean proceed = false;

            String key = "";

            for(String s: arr){
                if(clientMap.containsKey(s)){
                    proceed = true;
                    key = s;
                    break;
                }
            }

            // Without a matching key nothing is written, and the connection ends with no reply.
            if(!proceed){

                Log.d(TAG, "Invalid client");

            }else{

                Log.d(TAG, "Client Id:" + key);

                Collection<File> files = SharedFileCollection.getInstance().values();

                StringBuilder sb = new StringBuilder();

                for(File file: files){
                    // Each name is followed by "<>", so a.txt and b.jpg are sent as
                    // "a.txt<>b.jpg<>"; with no shared files, an empty array is written.
                    sb.append(file.getName() + "<>");
                }

                out.write(sb.toString().getBytes());

                Log.d(TAG, "Send file list to client " + key);

            }

        }catch(Exception ex){

            Log.d(TAG, ex.getMessage(), ex);

        }

    }

    private void sendFile(OutputStream out, String request){

        Log.d(TAG, request);

        String temp = request.replace("RESOURCE_REQ:", "");

        String[] arr = temp.split("<>");

        if(arr == null || arr.length == 0) arr = new String[]{temp};

        boolean proceed = false;

        String filename = "";

        String key = "";

        // Every field that is not a stored key becomes the filename, so the last such field wins.
        // For example, "RESOURCE_REQ:photo.jpg<>12345" gives filename photo.jpg and key 12345.
        for(String s: arr) {
            if (clientMap.containsKey(s)) {
                proceed = true;
                key = s;
            } else {
                filename = s;
            }
        }

        if(!proceed){

            Log.d(TAG, "Invalid client");

        }else{

            Log.d(TAG, "Client Id:" + key);

            File file = SharedFileCollection.getInstance().get(filename);

            if(file != null && file.exists() && file.isFile()){

                Log.d(TAG, file.getName() + " in process");

                try{

                    FileInputStream fis = new FileInputStream(file);

                    byte[] data = new byte[1024];

                    try{

                        while(true){

                            int status = fis.read(data);

                            if(status == -1) break;

                            // Only the raw file bytes are sent, with no length header; the reader
                            // learns the end when AbstractServer closes the socket after this
                            // handler returns.
                            out.write(data, 0, status);

                        }

                    }finally{

                        fis.close();

                    }

                    Log.d(TAG, "Sent \"" + file.getName() + "\" to client " + key);

                }catch(Exception ex){

                    Log.d(TAG, ex.getMessage(), ex);

                }

            }

        }

    }

    private void sendZip(OutputStream out) throws IOException {

        List<File> list = new ArrayList<File>();

        list.addAll(SharedFileCollection.getInstance().values());

        ZipIOManager mgr = new ZipIOManager();

        String parent = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ProgramData.DEFAULT_MAIN_FOLDER;

        // Creates the folder so createTempFile has a directory to write into; the false result
        // when the folder already exists is ignored.
        new File(parent).mkdirs();

        // a name of its own for each request, so two downloads at once never share the zip
        File sharedFile = File.createTempFile("share_", ".zip", new File(parent));

        mgr.writeZip(list, sharedFile);

        // An IOException from either write propagates out of sendZip and is logged by
        // handleSocket's catch.
        mgr.writeGZip(sharedFile, out);

        // The zip is deleted once it has been sent, so it exists only for this request.
        try{sharedFile.delete();}catch(Exception ex){}

    }

    @Override
    public void afterStopped(){
        Log.d(TAG, "Server has stopped");
    }

    @Override
    public void afterStarted(){
        Log.d(TAG, "Server has started");
    }

}
