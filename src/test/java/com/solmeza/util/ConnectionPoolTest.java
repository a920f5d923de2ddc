package com.solmeza.util;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

public class ConnectionPoolTest {

    static Connection get(String sName) {
        return ConnectionPool.get(sName, "localhost", "test", "test", "test");
    }

    @Test
    public void namedConnectionIsPooledAndReconnected() throws Exception {
        Connection pC = get("pooled");
        assertNotNull(pC);
        assertSame(pC, ConnectionPool.get("pooled"));

        ResultSet pQ = pC.createStatement().executeQuery("select connection_id()");
        pQ.next();
        PreparedStatement pKill = get("killer").prepareStatement("kill ?");
        pKill.setLong(1, pQ.getLong(1));
        pKill.executeUpdate();

        Connection pNew = ConnectionPool.get("pooled");
        assertNotSame(pC, pNew);
        assertTrue(pNew.isValid(2));
    }

    @Test
    public void releaseClosesTheConnection() throws Exception {
        Properties pOpts = new Properties();
        pOpts.setProperty("name", "released");
        pOpts.setProperty("plugin", "com.solmeza.util.MariaDBPlugin");
        pOpts.setProperty("db", "test");
        pOpts.setProperty("uid", "test");
        pOpts.setProperty("pwd", "test");
        Connection pC = ConnectionPool.get(pOpts);
        assertNotNull(pC);
        ConnectionPool.release("released");
        assertTrue(pC.isClosed());
        assertNull(ConnectionPool.get("released"));
    }

    @Test
    public void wrongCredentialsGiveNull() {
        assertNull(ConnectionPool.get("bad", "localhost", "test", "test", "wrong"));
    }
}
