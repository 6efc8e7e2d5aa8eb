package com.zalsator.flietrans.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class ZipIOManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void extractRefusesAnEntryOutsideTheFolder() throws Exception {
        File zip = temp.newFile("evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write("x".getBytes());
        out.close();
        File folder = temp.newFolder("download");

        try {
            new ZipIOManager().extractZip(zip, folder);
            fail("extracted outside the folder");
        } catch (IOException expected) {
        }
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }
}
