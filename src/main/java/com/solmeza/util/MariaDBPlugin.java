package com.solmeza.util;

import java.util.Properties;

public class MariaDBPlugin implements CxnPoolPlugin {
	protected static String sPfx = "jdbc:mysql://";
	
	protected Properties pOpts = new Properties();
	protected String sHost = new String("localhost");
	protected int iPort = 3306;
	protected String sDBName = new String("");
	protected String sLogin = new String("");
	protected String sPassword = new String("");
	
	public MariaDBPlugin() {
		syncOpts();
	}
	
	public boolean separateCredentials() { return true; }
	
	public String getDBType() { return new String("mariadb"); }
	
	public String getDriverClassName() { 
		return new String("com.mysql.jdbc.Driver"); 
	}
	
	public String getCxnURL() {
		return new String(sPfx + sHost + ":" +iPort+ "/" + sDBName);
	}
	
	public String getLogin() { return new String(sLogin); }
	
	public String getPassword() { return new String(sPassword); }
	
	public Properties getOpts() { return pOpts; }
	
	
	/**
	 * opts must not be null, because getProperty is called on it with no check.
	 */
	public void setOpts( Properties opts ) {
		String prop;
		
		if ((prop=opts.getProperty("host"))!=null) 
			sHost = new String(prop);
		if ((prop=opts.getProperty("db"))!=null) 
			sDBName = new String(prop);
		if ((prop=opts.getProperty("uid"))!=null) 
			sLogin = new String(prop);
		if ((prop=opts.getProperty("pwd"))!=null) 
			sPassword = new String(prop);
		// The port is not kept from earlier calls: a missing value or one like "abc" fails to
		// parse and resets it to 3306.
		prop=opts.getProperty("port");
		try { 
			iPort = Integer.parseInt(prop); 
		} catch (Exception e) {iPort = 3306;}
		syncOpts();
	}
	
	/**
	 * The constructor calls this as well, so getOpts returns the defaults before any setOpts.
	 */
	protected void syncOpts() {
		pOpts.setProperty("host", sHost);
		pOpts.setProperty("port", "" + iPort);
		pOpts.setProperty("db", sDBName);
		pOpts.setProperty("uid", sLogin);
		pOpts.setProperty("pwd", sPassword);
	}
}
