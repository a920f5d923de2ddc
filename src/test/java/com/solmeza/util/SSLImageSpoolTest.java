package com.solmeza.util;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLImageSpoolTest {

    @ClassRule
    public static TemporaryFolder pTmp = new TemporaryFolder();

    static File fSpool;
    static SSLPipe pPipe;

    @BeforeClass
    public static void startSpool() throws Exception {
        int iPort;
        try (ServerSocket pFree = new ServerSocket(0)) {
            iPort = pFree.getLocalPort();
        }
        fSpool = pTmp.newFolder("spool");
        Thread pRun = new Thread(new SSLImageSpool(iPort, fSpool.getPath()));
        pRun.setDaemon(true);
        pRun.start();
        // wait until the spool listens; it logs the empty probe and closes it
        for (int i = 0; i < 100; i++) {
            try (Socket pProbe = new Socket("localhost", iPort)) {
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        pPipe = new SSLPipe("localhost", iPort);
    }

    @Test
    public void pushThenPullGivesTheSameBytes() throws Exception {
        byte[] vData = new byte[10000];
        new Random(7).nextBytes(vData);
        File fIn = pTmp.newFile("in.jpg");
        Files.write(fIn.toPath(), vData);
        File fOut = new File(pTmp.getRoot(), "out.jpg");

        assertTrue(pPipe.push(12345, fIn.getPath()));
        // the spool serves one client at a time, so the pull waits for the push to be stored
        assertTrue(pPipe.pull(12345, fOut.getPath()));
        assertArrayEquals(vData, Files.readAllBytes(new File(fSpool, "12/34/5.jpg").toPath()));
        assertArrayEquals(vData, Files.readAllBytes(fOut.toPath()));
    }

    @Test
    public void pullOfUnknownIdFails() {
        assertFalse(pPipe.pull(999, new File(pTmp.getRoot(), "none.jpg").getPath()));
    }
}
