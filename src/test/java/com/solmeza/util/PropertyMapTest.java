/*
 * Checks that PropertyMap loads only keys under cms.profile, grouped by the middle name part. A
 * name's fields can then be read, and a model value traced back to its name; keys with another
 * prefix are ignored.
 */
package com.solmeza.util;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class PropertyMapTest {

    @Test
    public void loadsPrefixedPropertiesByName() {
        Properties pProps = new Properties();
        pProps.setProperty("cms.profile.alpha.model", "Alpha");
        pProps.setProperty("cms.profile.alpha.title", "First");
        pProps.setProperty("cms.profile.beta.model", "Beta");
        pProps.setProperty("other.profile.gamma.model", "Gamma");
        PropertyMap pMap = new PropertyMap();
        pMap.load(pProps);

        assertEquals("First", pMap.getProperty("alpha", "title"));
        assertNull(pMap.getProperty("gamma", "model"));
        assertEquals("beta", pMap.reverseLookup("Beta"));
        assertNull(pMap.reverseLookup("Gamma"));
    }
}
