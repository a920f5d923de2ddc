/*
 * Tests the Trace logger. Messages up to the set level are written with a label, and custom
 * numeric levels are labelled by number or by name. NONE silences even errors. Level names and
 * numbers parse, and a named timer measures elapsed milliseconds. The @After step restores output
 * and level so cases do not affect each other.
 */
package com.solmeza.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraceTest {

    @Rule
    public TemporaryFolder pTmp = new TemporaryFolder();

    @After
    public void reset() {
        Trace.setOutputFile(null);
        Trace.setLevel(Trace.DEFAULT);
    }

    @Test
    public void levelsAndLabelsInTheFile() throws Exception {
        File fLog = pTmp.newFile("trace.log");
        Trace.setOutputFile(fLog.getPath());
        Trace.setLevel(Trace.INFO);
        Trace.info("shown");
        Trace.debug("hidden");
        Trace.setLevel(Trace.DIAGNOSTIC);
        Trace.custom(650, "between");
        // Level 701 is labelled as timing detail, while 650 shows only its number.
        Trace.custom(701, "timed");
        Trace.diagnostic("deep");
        Trace.setLevel(Trace.NONE);
        Trace.error("silent");

        String sLog = new String(Files.readAllBytes(fLog.toPath()));
        assertTrue(sLog.contains("(Info)] shown\n"));
        assertFalse(sLog.contains("hidden"));
        assertTrue(sLog.contains("(Debug.650)] between"));
        assertTrue(sLog.contains("(Detail:timing)] timed"));
        assertTrue(sLog.contains("(Diagnostic)] deep"));
        assertFalse(sLog.contains("silent"));
    }

    @Test
    public void parseLevel() {
        assertEquals(Trace.DEBUG, Trace.parseLevel("Debug"));
        assertEquals(650, Trace.parseLevel("650"));
        // An unknown name falls back to DEFAULT instead of failing.
        assertEquals(Trace.DEFAULT, Trace.parseLevel("junk"));
    }

    @Test
    public void timerGivesElapsedTime() throws Exception {
        Trace.timerSet("wait");
        Thread.sleep(50);
        long nElapsed = Trace.timerMark("wait");
        assertTrue(nElapsed >= 50 && nElapsed < 10000);
    }
}
