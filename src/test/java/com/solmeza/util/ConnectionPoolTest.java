/*
 * Tests a named connection pool against a local database with test credentials. A named get
 * returns the same connection until that connection dies or is busy, and then the next get
 * replaces it. Concurrent first gets of a name share one connection, release closes and forgets an
 * entry, and wrong credentials give null.
 */
package com.solmeza.util;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

        // The server's session id lets a second connection, named killer, end this session from
        // the server side.
        ResultSet pQ = pC.createStatement().executeQuery("select connection_id()");
        pQ.next();
        PreparedStatement pKill = get("killer").prepareStatement("kill ?");
        pKill.setLong(1, pQ.getLong(1));
        pKill.executeUpdate();

        // The one-argument get must notice that the session was killed and open a new connection
        // instead of returning the dead one.
        Connection pNew = ConnectionPool.get("pooled");
        assertNotSame(pC, pNew);
        assertTrue(pNew.isValid(2));

        // a probe refused while a streamed result is open leaves a live connection, closed too
        Statement pStream = pNew.createStatement();
        // A fetch size of Integer.MIN_VALUE makes the driver stream rows. The result stays open
        // and the connection is still busy when the pool checks it next.
        pStream.setFetchSize(Integer.MIN_VALUE);
        pStream.executeQuery("select 1 union select 2");
        assertNotSame(pNew, ConnectionPool.get("pooled"));
        assertTrue(pNew.isClosed());
    }

    @Test
    public void concurrentFirstGetsShareOneConnection() throws Exception {
        // The barrier lets all eight tasks go at once, so their first gets of a new name race each
        // other. Every future must still hold the same object.
        CyclicBarrier pStart = new CyclicBarrier(8);
        ExecutorService pRun = Executors.newFixedThreadPool(8);
        List<Future<Connection>> vGot = new ArrayList<>();
        for (int i = 0; i < 8; i++)
            vGot.add(pRun.submit(() -> { pStart.await(); return get("shared"); }));
        for (Future<Connection> pGot : vGot)
            assertSame(vGot.get(0).get(), pGot.get());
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
