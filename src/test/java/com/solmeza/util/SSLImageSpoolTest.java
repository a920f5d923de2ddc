package com.solmeza.util;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLImageSpoolTest {

    @ClassRule
    public static TemporaryFolder pTmp = new TemporaryFolder();

    static File fSpool;
    static int iPort;
    static SSLPipe pPipe;

    @BeforeClass
    public static void startSpool() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed so the spool can bind
        // it.
        try (ServerSocket pFree = new ServerSocket(0)) {
            iPort = pFree.getLocalPort();
        }
        fSpool = pTmp.newFolder("spool");
        SSLImageSpool pSpool = new SSLImageSpool(iPort, fSpool.getPath());
        pSpool.setLockExtension(".lck");
        // A short timeout, so the stalled upload is dropped well within the 10-second wait below.
        pSpool.iTimeout = 1000;
        Thread pRun = new Thread(pSpool);
        // Daemon, so the serving thread doesn't keep the JVM alive once the tests end.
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

    // a raw client that asks for an upload of nLen bytes and sends nSent of them
    static Socket upload(long nID, long nLen, int nSent) throws Exception {
        Socket pS = new Socket("localhost", iPort);
        DataOutputStream pOut = new DataOutputStream(pS.getOutputStream());
        // The header is three longs (24 bytes): 0 asks for an upload, then the id, then the
        // announced length.
        pOut.writeLong(0);
        pOut.writeLong(nID);
        pOut.writeLong(nLen);
        // The sent bytes are all zero.
        pOut.write(new byte[nSent]);
        pOut.flush();
        return pS;
    }

    // whether this process still holds the file open
    static boolean isOpen(File f) throws Exception {
        // The real path is used so it matches the link targets even when the temporary folder lies
        // behind a symlink.
        Path pReal = f.toPath().toRealPath();
        // /proc/self/fd exists on Linux; each entry links to a file this process has open.
        for (File fFd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fFd.toPath()).equals(pReal)) return true;
            } catch (Exception e) {
                // closed while listed
            }
        }
        return false;
    }

    File out() {
        return new File(pTmp.getRoot(), "out.jpg");
    }

    @Test
    public void pushThenPullGivesTheSameBytes() throws Exception {
        byte[] vData = new byte[10000];
        new Random(7).nextBytes(vData);
        File fIn = pTmp.newFile("in.jpg");
        Files.write(fIn.toPath(), vData);

        assertTrue(pPipe.push(12345, fIn.getPath()));
        // the spool serves one client at a time, so the pull waits for the push to be stored
        assertTrue(pPipe.pull(12345, out().getPath()));
        // Id 12345 is stored as 12/34/5.jpg, and a completed upload leaves 12345.lck at the spool
        // root.
        assertArrayEquals(vData, Files.readAllBytes(new File(fSpool, "12/34/5.jpg").toPath()));
        assertArrayEquals(vData, Files.readAllBytes(out().toPath()));
        assertTrue(new File(fSpool, "12345.lck").exists());
    }

    @Test
    public void pullOfUnknownIdFails() {
        assertFalse(pPipe.pull(999, new File(pTmp.getRoot(), "none.jpg").getPath()));
    }

    @Test
    public void uploadCutShortGetsNoLock() throws Exception {
        // Only 10 of 100 announced bytes arrive before close: a file exists to pull, but no lock
        // marks it complete.
        upload(777, 100, 10).close();
        assertTrue(pPipe.pull(777, out().getPath()));
        assertFalse(new File(fSpool, "777.lck").exists());
    }

    @Test
    public void stalledUploadIsDroppedAndItsFileClosed() throws Exception {
        // The stalled client stays connected, so the pull can be served only after the spool times
        // it out.
        try (Socket pStalled = upload(778, 100, 10)) {
            // on a failure, closing the stalled client frees the spool for the other tests
            Future<Boolean> pPulled = Executors.newSingleThreadExecutor().submit(
                    () -> pPipe.pull(778, out().getPath()));
            assertTrue(pPulled.get(10, TimeUnit.SECONDS));
            // the spool serves one client at a time: once this is answered, the pull is done
            assertFalse(pPipe.pull(999, out().getPath()));
            assertFalse(isOpen(new File(fSpool, "77/8.jpg")));
        }
    }

    @Test
    public void downloadDroppedByTheClientClosesItsFile() throws Exception {
        File fBig = new File(fSpool, "88/8.jpg");
        fBig.getParentFile().mkdirs();
        // 16 << 20 bytes = 16 MiB, far more than the 4096-byte receive buffer takes, so the spool
        // is still sending when the client drops.
        Files.write(fBig.toPath(), new byte[16 << 20]);
        Socket pS = new Socket();
        // Set before connect so the small window applies from the start.
        pS.setReceiveBufferSize(4096);
        pS.connect(new InetSocketAddress("localhost", iPort));
        DataOutputStream pOut = new DataOutputStream(pS.getOutputStream());
        // 1 asks for a download, and the reply begins with the file length as a long.
        pOut.writeLong(1);
        pOut.writeLong(888);
        pOut.flush();
        assertEquals(fBig.length(), new DataInputStream(pS.getInputStream()).readLong());
        // A linger of 0 makes close reset the connection instead of ending it normally.
        pS.setSoLinger(true, 0);
        pS.close();

        // Once this is answered, the spool has finished with the dropped download.
        assertFalse(pPipe.pull(999, out().getPath()));
        assertFalse(isOpen(fBig));
    }

    // a one-shot peer: reads nAsked bytes, answers vAnswer, ends its output, then gives what
    // it reads next (-1 once the pipe has closed its end)
    static Future<Integer> peer(ServerSocket pPeer, int nAsked, byte[] vAnswer) {
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket pS = pPeer.accept()) {
                pS.setSoTimeout(5000);
                new DataInputStream(pS.getInputStream()).readFully(new byte[nAsked]);
                pS.getOutputStream().write(vAnswer);
                pS.shutdownOutput();
                return pS.getInputStream().read();
            }
        });
    }

    @Test(timeout = 20000)
    public void pipeClosesItsConnectionAndFailsOnAShortFile() throws Exception {
        File fIn = pTmp.newFile("three.jpg");
        Files.write(fIn.toPath(), new byte[] { 1, 2, 3 });
        try (ServerSocket pPeer = new ServerSocket(0)) {
            SSLPipe pTo = new SSLPipe("localhost", pPeer.getLocalPort());

            // 27 bytes = the 24-byte header plus the 3 file bytes; the push succeeds without any
            // answer, and -1 shows the pipe closed its end.
            Future<Integer> pPushed = peer(pPeer, 27, new byte[0]);
            assertTrue(pTo.push(5, fIn.getPath()));
            assertEquals(-1, (int)pPushed.get());

            // the peer announces 100 bytes and sends 10
            Future<Integer> pPulled = peer(pPeer, 16, ByteBuffer.allocate(18).putLong(100).array());
            // A short download fails, and the connection is still closed, as -1 shows.
            assertFalse(pTo.pull(5, out().getPath()));
            assertEquals(-1, (int)pPulled.get());
        }
    }
}
