/*
 * Tests path lookup by name. Without a configuration file, Home is the working folder, Spool and
 * Render have relative defaults and Camera is unset. With a cfg file, the spool path comes from
 * that file. Camera comes from a local file beside it, or else takes a default value.
 */
package com.solmeza.util;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocatorTest {

    @Rule
    public TemporaryFolder pTmp = new TemporaryFolder();

    @After
    public void clearProperties() {
        System.clearProperty("cfg");
        System.clearProperty("HOME");
    }

    // Locator loads its file once per JVM, so each case asks a freshly loaded copy of it
    static Method freshGetLocation() throws Exception {
        URL pClasses = Locator.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent stops the loader from delegating to the application loader, so Locator and
        // its static state are loaded anew instead of shared.
        ClassLoader pLoader = new URLClassLoader(new URL[] { pClasses }, null);
        return pLoader.loadClass(Locator.class.getName()).getMethod("getLocation", String.class);
    }

    File dssConfig() throws Exception {
        File fCfg = new File(pTmp.newFolder("etc"), "dss.properties");
        Files.write(fCfg.toPath(), "dss.path.Spool=/srv/spool\n".getBytes());
        System.setProperty("cfg", fCfg.getPath());
        // Both properties point inside the temporary folder, and clearProperties removes them
        // after each case so the next one starts without them.
        System.setProperty("HOME", pTmp.getRoot().getPath());
        return fCfg;
    }

    @Test
    public void defaultFileBelowTheWorkingFolder() throws Exception {
        Method pGet = freshGetLocation();
        assertEquals(System.getProperty("user.dir"), pGet.invoke(null, "Home"));
        assertEquals("spool", pGet.invoke(null, "Spool"));
        assertEquals("render", pGet.invoke(null, "Render"));
        assertNull(pGet.invoke(null, "Camera"));
    }

    @Test
    public void cameraFromLocalProperties() throws Exception {
        File fCfg = dssConfig();
        // The local file sits in the same folder as the cfg file; the next case leaves it out to
        // get the default camera.
        Files.write(new File(fCfg.getParentFile(), "dss_local.properties").toPath(),
            "dss.path.Camera=dcs290\n".getBytes());
        Method pGet = freshGetLocation();
        assertEquals("/srv/spool", pGet.invoke(null, "Spool"));
        assertEquals("dcs290", pGet.invoke(null, "Camera"));
    }

    @Test
    public void defaultCameraWithoutLocalProperties() throws Exception {
        dssConfig();
        assertEquals("dcs760", freshGetLocation().invoke(null, "Camera"));
    }
}
