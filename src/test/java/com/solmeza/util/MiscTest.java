/*
 * Tests the command-line entry point and helpers of Misc. Mangle is run on a flat folder and must
 * spread numbered images into two-digit subfolders, copying by default and removing the originals
 * with -r. Shift is checked against a table that maps one id to another, moving spool and dcr
 * files to the new id's path. Money helpers are checked for formatting and parsing cents, and
 * copyFile for its byte count.
 */
package com.solmeza.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiscTest {

    @Rule
    public TemporaryFolder pTmp = new TemporaryFolder();

    // run Misc.main, return what it printed
    static String run(String... argv) {
        PrintStream pOld = System.out;
        ByteArrayOutputStream pBuf = new ByteArrayOutputStream();
        // System.out is swapped so that whatever main prints lands in the buffer; the finally
        // block restores it even when main throws.
        System.setOut(new PrintStream(pBuf));
        try {
            Misc.main(argv);
        } finally {
            System.setOut(pOld);
        }
        return pBuf.toString();
    }

    static File write(File fDir, String sName, String sText) throws Exception {
        File f = new File(fDir, sName);
        // Parent folders are made first so that a nested name like spool/34/05.img can be written
        // in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), sText.getBytes());
        return f;
    }

    @Test
    public void mangleCopiesAndMovesNumberedImages() throws Exception {
        File fDir = pTmp.newFolder("flat");
        write(fDir, "12345.jpg", "a");
        write(fDir, "678.jpg", "b");
        write(fDir, "notes.txt", "c");

        // Only the two .jpg names made of digits count. 12345 becomes 12/34/5 and 678 becomes
        // 67/8, with two digits per folder level and the rest as the file name.
        assertTrue(run("mangle", "-p", fDir.getPath()).startsWith("2 files"));
        assertEquals("a", new String(Files.readAllBytes(new File(fDir, "12/34/5.jpg").toPath())));
        assertTrue(new File(fDir, "67/8.jpg").exists());
        assertTrue(new File(fDir, "12345.jpg").exists());

        run("mangle", "-r", "-p", fDir.getPath());
        assertFalse(new File(fDir, "12345.jpg").exists());
        assertTrue(new File(fDir, "12/34/5.jpg").exists());
    }

    @Test
    public void shiftMovesFilesToMangledIds() throws Exception {
        try (Connection pC = Misc.DBCxn("localhost", "test", "test", "dss")) {
            pC.createStatement().executeUpdate("delete from img");
            PreparedStatement pS = pC.prepareStatement("insert into img (id, dss) values (?, ?)");
            // Row id 1201 has dss 3405, so files kept under 34/05 must end up under 12/01.
            pS.setLong(1, 1201);
            pS.setLong(2, 3405);
            pS.executeUpdate();
        }
        File fDir = pTmp.newFolder("store");
        write(fDir, "spool/34/05.img", "img");
        write(fDir, "dcr/34/05.dcr", "dcr");
        write(fDir, "dcr/34/05.cqc", "cqc");

        run("shift", "-h", "localhost", "-u", "test", "--password=test", "-p", fDir.getPath());

        assertEquals("img", new String(Files.readAllBytes(new File(fDir, "spool/12/01.img").toPath())));
        assertTrue(new File(fDir, "dcr/12/01.dcr").exists());
        assertTrue(new File(fDir, "dcr/12/01.cqc").exists());
        // No copy of the old spool file may remain in a sibling folder named with a trailing
        // underscore.
        assertFalse(new File(fDir.getPath() + "_", "spool/34/05.img").exists());
    }

    @Test
    public void shiftWithoutDatabaseSaysSo() {
        assertTrue(run("shift", "-h", "localhost", "-u", "test", "--password=wrong", "-p", "x")
            .contains("Couldn't connect to DBMS"));
    }

    @Test
    public void usage() {
        assertTrue(run("-?").startsWith("usage:"));
    }

    @Test
    public void money() {
        // Zero cents formats as an empty string, and 1234 with the flag set gains a dollar sign.
        // Parsing pads a single decimal, so $12.5 gives 1250, and text or null gives 0. Tax of
        // 8.75% on 1000 cents is 87.5, expected as 88.
        assertEquals("", Misc.txtCents(0));
        assertEquals("0.05", Misc.txtCents(5));
        assertEquals("$12.34", Misc.txtCents(1234, true));
        assertEquals(1234, Misc.parseCents("$12.34"));
        assertEquals(1200, Misc.parseCents("12"));
        assertEquals(1250, Misc.parseCents("$12.5"));
        assertEquals(0, Misc.parseCents("abc"));
        assertEquals(0, Misc.parseCents(null));
        assertEquals(88, Misc.applyTax(1000, .0875f));
    }

    @Test
    public void copyFile() throws Exception {
        File fSrc = write(pTmp.getRoot(), "src.bin", "some bytes");
        String sDest = new File(pTmp.getRoot(), "dest.bin").getPath();
        assertEquals(10, Misc.copyFile(fSrc.getPath(), sDest));
        assertEquals("some bytes", new String(Files.readAllBytes(new File(sDest).toPath())));
        assertEquals(0, Misc.copyFile(new File(pTmp.getRoot(), "none").getPath(), sDest));
    }
}
