/*
 * Keeps one open JDBC connection per name in a static map, creating it on first request through a
 * plugin class named by the "plugin" option and handing the same connection back on later calls.
 * The public get overloads build an option set and all lead to the private synchronized get(name,
 * opts). Each name maps to an inner map holding the connection, its options and its plugin. Unless
 * disableAutoReconnect was called, a stored connection is probed before reuse and reopened with
 * the stored plugin if the probe fails. release closes and drops an entry.
 */
package com.solmeza.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

public class ConnectionPool {
	
	public static Connection get() {
		// With null options, no plugin can be loaded, so this only returns an existing "default"
		// connection, or null if none was opened yet.
		return get("default",null);
	}
	
	public static Connection get( String name) {
		return get(name,null);
	}
	
	//Connection options are defined in the setOpts() method of the plugin class
	public static Connection get(Properties opts) {
		// The "name" property picks the pool entry, and the whole set, name included, is later
		// passed to the plugin's setOpts.
		String name = opts != null ? opts.getProperty("name") : null;
		if (name == null) name = "default";
		return get(name,opts);
	}
	
	public static Connection get(String host, String db, String uid, String pwd) {
		Properties pOpts = new Properties();
		// These overloads always select MariaDBPlugin, and the two without a port fix it at 3306.
		pOpts.setProperty("plugin","com.solmeza.util.MariaDBPlugin");
		pOpts.setProperty("host",host);
		pOpts.setProperty("port","3306");
		pOpts.setProperty("db",db);
		pOpts.setProperty("uid",uid);
		pOpts.setProperty("pwd",pwd);
		return get("default",pOpts);
	}
	
	public static Connection get( String name, String host, String db, String uid, String pwd ) {
		Properties pOpts = new Properties();
		pOpts.setProperty("plugin","com.solmeza.util.MariaDBPlugin");
		pOpts.setProperty("host",host);
		pOpts.setProperty("port","3306");
		pOpts.setProperty("db",db);
		pOpts.setProperty("uid",uid);
		pOpts.setProperty("pwd",pwd);
		return get(name,pOpts);
	}
	
	public static Connection get( String host, int port, String db, String uid, String pwd ) {
		Properties pOpts = new Properties();
		pOpts.setProperty("plugin","com.solmeza.util.MariaDBPlugin");
		pOpts.setProperty("host",host);
		// The port travels as text because Properties holds strings, and the plugin parses it back
		// to an int.
		pOpts.setProperty("port",""+port);
		pOpts.setProperty("db",db);
		pOpts.setProperty("uid",uid);
		pOpts.setProperty("pwd",pwd);
		return get("default",pOpts);
	}
	
	public static Connection get( String name, String host, int port, String db, String uid, String pwd ) {
		Properties pOpts = new Properties();
		pOpts.setProperty("plugin","com.solmeza.util.MariaDBPlugin");
		pOpts.setProperty("host",host);
		pOpts.setProperty("port",""+port);
		pOpts.setProperty("db",db);
		pOpts.setProperty("uid",uid);
		pOpts.setProperty("pwd",pwd);
		return get(name,pOpts);
	}
	
	public static synchronized void release( String name ) {
		HashMap pPool;
		Connection cxn;
		
		String sName = name != null ? name : "default";
		if (pCxnPool == null) return;
		pPool = (HashMap)pCxnPool.get( sName );
		if (pPool != null) {
			cxn = (Connection)pPool.get("cxn");
			try {
				cxn.close();
			} catch(Exception e) {}
			// The inner map is emptied and the outer entry nulled, so the next get for this name
			// sees no entry and loads a new plugin from the caller's options.
			pPool.put("cxn",null);
			pPool.put("opts",null);
			pPool.put("plugin",null);
			pCxnPool.put(sName,null);
		}
	}
	
	/**
	 * The flag is process-wide, covers every name and is never set back to true here.
	 */
	public static synchronized void disableAutoReconnect() {
//		Turn off the program logic that monitor inactive connections
//		for staleness before handing them back to callers.
		bAutoCxnChk = false;
	}
	
	private static synchronized Connection get( String name, Properties opts ) {
		HashMap pPool=null;
		Connection cxn = null;
		CxnPoolPlugin plugin=null;
		Properties pOpts = opts;
		boolean bChkCxn=false;
		
		String sName = name != null ? name : "default"; 
		if (pCxnPool != null) {
			pPool = (HashMap)pCxnPool.get(sName);
			if (pPool != null) { cxn = (Connection)pPool.get("cxn");
				if (cxn != null) {
					// For an existing entry the stored options replace whatever the caller passed,
					// so new options are ignored until release.
					pOpts = (Properties)pPool.get("opts");
					plugin = (CxnPoolPlugin)pPool.get("plugin");
					if(bAutoCxnChk) {
						bChkCxn=true;
						try {
							// Any exception from the probe counts as a stale connection, and the
							// connection is then closed and reopened below.
							Statement stmt = cxn.createStatement();
							stmt.executeQuery("show status like 'Uptime'");
							stmt.close();
						} catch (Exception e) {
							try { cxn.close(); } catch(Exception x) {}
							cxn = null;
							Trace.debug("DB connection is stale - reconnection required");
						}
					}
				}
			}
		}

		if (cxn == null) {
			// pPool is null only when no entry exists; after a failed probe the stored pPool and
			// plugin are reused.
			if (pPool == null) {
				pPool = new HashMap();
				String pluginClass = pOpts != null ? pOpts.getProperty("plugin") : null;
				plugin = pluginClass != null ?
					ConnectionPool.loadPlugin(pluginClass) : null;
				if (plugin != null) plugin.setOpts(pOpts);
			}

			cxn = plugin != null ?
				ConnectionPool.getCxn( plugin ) :
				null;

			if (cxn != null) {
				// If we connected then update our Map of connections.
				if (pCxnPool == null) pCxnPool = new HashMap();
				pPool.put("cxn",cxn);
				// On a reconnect, the options and plugin are already in pPool and are kept.
				if (bChkCxn == false) {
					pPool.put("opts",pOpts);
					pPool.put("plugin",plugin);
				}
				pCxnPool.put(sName,pPool);
			}
		}
		return cxn;
	}
	
	private static HashMap pCxnPool = null;        //!< Two-level unique name indexed connection pooling
	
	private static CxnPoolPlugin loadPlugin( String classname ) {
		CxnPoolPlugin plugin = null;
		
		try {
			Trace.info("loading plugin class " + classname + " ...");
			// The class needs a public no-arg constructor; any failure is logged and null is
			// returned, which makes get return null.
			plugin = (CxnPoolPlugin)Class.forName(classname).newInstance();
		}
		catch (Exception e) { Trace.error(e); }

		return plugin;
	}

	private static boolean bDriverLoaded = false;   //!< Has the jdbc driver class been initialized
	private static boolean bAutoCxnChk = true;	//!< Is stale connection checking enabled
	
	private static Connection getCxn( CxnPoolPlugin plugin ) {
		Connection cxn = null;
		
		try {
			// The flag is shared by all plugins, so after the first successful load no later
			// driver class is loaded here.
			if (bDriverLoaded == false)
				try {
					Class.forName(plugin.getDriverClassName());
					bDriverLoaded = true;
				} catch (Exception e) { Trace.error(e); }
			
			String url = plugin.getCxnURL();
			Trace.debug("connection url: " + url);
			if (plugin.separateCredentials()) {
				cxn = DriverManager.getConnection( 
					url,
					plugin.getLogin(),
					plugin.getPassword()
				);
			}
			else
				cxn = DriverManager.getConnection( url );
		} catch( Exception e ) { 
			// Errors are logged rather than thrown, and callers see only a null connection.
			cxn = null;
			Trace.error(e); 
		}
		
		return cxn;
	}
	
}
