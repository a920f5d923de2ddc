/*
 * Tests the Stored persistence layer against a local database. Three model classes declare their
 * tables and typed fields. setUp drops and recreates the tables and writes a configuration whose
 * pkg entry points at this package, so names like Part resolve to these classes. The cases cover
 * round trips of each field type, statement cleanup, type checks in set, cascading commits of
 * references and lists, deletion, rereading a row and version lookup.
 */
package com.solmeza.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Vector;

import com.mysql.cj.jdbc.JdbcConnection;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// model classes of the caller, in the package that the configuration's pkg names
class Part extends Stored {
    public Part() {
        sTable = "part";
        pMap.put("name", new FieldState(FieldState.STRING, "name"));
        pMap.put("qty", new FieldState(FieldState.INT, "qty"));
        pMap.put("serial", new FieldState(FieldState.LONG, "serial"));
        pMap.put("ratio", new FieldState(FieldState.FLOAT, "ratio"));
        pMap.put("price", new FieldState(FieldState.DOUBLE, "price"));
        pMap.put("ok", new FieldState(FieldState.BOOL, "ok"));
        pMap.put("made", new FieldState(FieldState.DATE, "made"));
        pMap.put("box", new FieldState(FieldState.LONG, "box"));
        // An OBJ field refers to another stored class, here Tag, and is kept in the bigint tag
        // column.
        pMap.put("tag", new FieldState(FieldState.OBJ, "Tag", "tag"));
    }
}

class Box extends Stored {
    public Box() {
        sTable = "box";
        pMap.put("label", new FieldState(FieldState.STRING, "label"));
        // The two-argument FieldState lists Part rows by their box column, which is why Part also
        // declares a box field.
        pMap.put("parts", new FieldState("Part", "box"));
        // The tags list goes through the box_tag link table, which setUp creates with par, ref and
        // src columns.
        pMap.put("tags", new FieldState("Tag", "box_tag", 1L));
    }
}

class Tag extends Stored {
    public Tag() {
        sTable = "tag";
        pMap.put("name", new FieldState(FieldState.STRING, "name"));
    }

    /**
     * The configuration names Tag as VersionObject, so Stored.version returns this string.
     */
    protected String versionHook() {
        return "model 7";
    }
}

public class StoredTest {

    @ClassRule
    public static TemporaryFolder pTmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        try (Connection pC = Misc.DBCxn("localhost", "test", "test", "test")) {
            Statement pS = pC.createStatement();
            // Every table starts with the same auto-increment id and created columns.
            String sKey = "id bigint not null auto_increment primary key, created datetime, ";
            for (String sT : new String[] { "part", "box", "tag", "box_tag" }) {
                pS.executeUpdate("drop table if exists " + sT);
            }
            pS.executeUpdate("create table part (" + sKey + "name varchar(64), qty int,"
                + " serial bigint, ratio float, price double, ok char(1), made date,"
                + " box bigint, tag bigint)");
            pS.executeUpdate("create table box (" + sKey + "label varchar(64))");
            pS.executeUpdate("create table tag (" + sKey + "name varchar(64))");
            pS.executeUpdate("create table box_tag (" + sKey + "par bigint, ref bigint, src bigint)");
        }
        File fCfg = pTmp.newFile("model.properties");
        // pkg tells Stored where to find model classes by name, and the test.jdbc prefix passed to
        // setConfig selects these keys.
        Files.write(fCfg.toPath(), ("test.jdbc.pkg=com.solmeza.util\n"
            + "test.jdbc.stored.VersionObject=Tag\n").getBytes());
        Stored.setConfig(fCfg.getPath(), "test.jdbc");
    }

    static Stored part(String sName) {
        Stored p = new Part();
        p.set("name", sName);
        return p;
    }

    @Test
    public void roundTripOfTypedFields() {
        // The apostrophes check that text values reach the database intact instead of breaking the
        // SQL.
        Stored p = part("O'Brien's");
        // set returns 0 on success; the wrong-type case expects 1.
        assertEquals(0, p.set("qty", 3));
        p.set("serial", 9876543210L);
        p.set("ratio", 1.5f);
        p.set("price", 2.25);
        p.set("ok", true);
        p.set("made", Date.valueOf("2024-02-29"));
        assertEquals(0, p.commit());

        Stored q = Stored.find("Part", p.id());
        assertEquals("O'Brien's", q.get("name"));
        assertEquals(3, q.get("qty"));
        assertEquals(9876543210L, q.get("serial"));
        assertEquals(1.5f, q.get("ratio"));
        assertEquals(2.25, q.get("price"));
        assertEquals(true, q.get("ok"));
        assertEquals("2024-02-29", q.get("made").toString());

        // a cleared date is stored as null
        q.set("made", null);
        q.set("name", "cleared");
        assertEquals(0, q.commit());
        Stored r = Stored.find("Part", p.id());
        assertNull(r.get("made"));
        assertEquals("cleared", r.get("name"));
    }

    @Test
    public void commitAndFindCloseTheirStatements() throws Exception {
        part("first").commit();
        // Unwrapping to the driver's JdbcConnection exposes the count of open statements. That
        // count must be unchanged after a cascading commit and a find.
        JdbcConnection pC = ConnectionPool.get().unwrap(JdbcConnection.class);
        int nOpen = pC.getActiveStatementCount();
        Stored pBox = new Box();
        pBox.add("parts", part("pin"));
        pBox.add("tags", new Tag());
        pBox.commit();
        Stored pFound = Stored.find("Box", pBox.id());
        assertEquals(1, ((Vector)pFound.get("parts")).size());
        assertEquals(1, ((Vector)pFound.get("tags")).size());
        assertEquals(nOpen, pC.getActiveStatementCount());
    }

    @Test
    public void setWithWrongTypeIsRefused() {
        Stored p = new Part();
        // A String for an INT field is refused with 1, and the field keeps its default of 0.
        assertEquals(1, p.set("qty", "three"));
        assertEquals(0, p.get("qty"));
    }

    @Test
    public void commitCascadesReferencesAndLists() {
        Stored pTag = new Tag();
        pTag.set("name", "red");
        Stored pPart = part("bolt");
        pPart.set("tag", pTag);
        Stored pLinked = new Tag();
        pLinked.set("name", "blue");
        Stored pBox = new Box();
        pBox.set("label", "crate");
        pBox.add("parts", pPart);
        pBox.add("parts", part("nut"));
        pBox.add("tags", pLinked);
        // One commit of the box also saves both parts, the tag the bolt refers to and the linked
        // tag, so each gets an id.
        pBox.commit();

        Stored pFound = Stored.find("Box", pBox.id());
        Vector vParts = (Vector)pFound.get("parts");
        assertEquals(2, vParts.size());
        Stored pBolt = Stored.find("Part", pPart.id());
        assertEquals("red", ((Stored)pBolt.get("tag")).get("name"));
        Vector vTags = (Vector)pFound.get("tags");
        assertEquals(1, vTags.size());
        assertEquals("blue", ((Stored)vTags.get(0)).get("name"));

        // extract takes a part out of the list, and a fresh find no longer sees it there
        Stored pOut = (Stored)vParts.get(0);
        assertSame(pOut, pFound.extract("parts", pOut));
        // extract returns the removed object, and the change reaches the database without another
        // commit.
        assertEquals(1, ((Vector)Stored.find("Box", pBox.id()).get("parts")).size());
    }

    @Test
    public void deleteHidesTheRow() {
        Stored p = part("gone");
        p.commit();
        assertEquals(0, p.delete());
        assertNull(Stored.find("Part", p.id()));
    }

    @Test
    public void refreshRereadsTheRow() throws Exception {
        Stored p = part("old");
        p.commit();
        // A separate connection changes the row without the object knowing, so only a refresh can
        // see the new name.
        try (Connection pC = Misc.DBCxn("localhost", "test", "test", "test")) {
            PreparedStatement pS = pC.prepareStatement("update part set name = ? where id = ?");
            pS.setString(1, "new");
            pS.setLong(2, p.id());
            pS.executeUpdate();
        }
        assertEquals(0, p.refresh());
        assertEquals("new", p.get("name"));
    }

    @Test
    public void versionAsksTheVersionObject() {
        assertEquals("model 7", Stored.version());
    }
}
