package com.zalsator.flietrans.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the shared files for a download and unpacks them on the downloading side: a zip of the
 * files, sent gzipped over the socket.
 */
public class ZipIOManager {

    /**
     * Puts each file, and each folder with everything under it, into the zip under names relative
     * to the item's parent.
     */
    public void writeZip(List<File> files, File zip) throws IOException {
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            for (File file : files) {
                writeEntry(out, file, file.getName());
            }
        } finally {
            out.close();
        }
    }

    private void writeEntry(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            for (File child : file.listFiles()) {
                writeEntry(out, child, name + "/" + child.getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    /**
     * Writes the file gzipped to the stream and finishes the gzip; the stream stays open.
     */
    public void writeGZip(File file, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        InputStream in = new FileInputStream(file);
        try {
            copy(in, gzip);
        } finally {
            in.close();
        }
        gzip.finish();
        gzip.flush();
    }

    /**
     * Writes the gunzipped stream to the file.
     */
    public void extractGZip(InputStream in, File file) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(in);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(gzip, out);
        } finally {
            out.close();
        }
    }

    /**
     * Recreates the zip's entries, sub-folders included, in the folder.
     */
    public void extractZip(File zip, File folder) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[8192];
        for (int n = in.read(data); n != -1; n = in.read(data)) {
            out.write(data, 0, n);
        }
    }
}
