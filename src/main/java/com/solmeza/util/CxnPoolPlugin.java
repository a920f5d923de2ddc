package com.solmeza.util;

import java.util.Properties;

/**
 * Implementations are made by reflection from the "plugin" option, so they need a public
 * no-argument constructor; setOpts is called before any connection getter.
 */
public interface CxnPoolPlugin {
//! \brief Does the driver's connect function require the user-id and passwords to be provided separately
	public boolean separateCredentials();
	
//! \brief get a string indicating the database type
	public String getDBType();
	
//! \brief Get the name of the java jdbc class related to the current database type
//!	\returns the string with the name of the class
	public String getDriverClassName();
	
//! \brief Get the connection string (URL)
	public String getCxnURL();
	
//! \brief Get any login id related to the connection
	public String getLogin();
	
//! \brief Get any password related to the connection
	public String getPassword();
	
//! \brief Get any options associated with the connection
	public Properties getOpts();
	
//! \brief Force this interface to be loaded with some options
//! \param opts Properties structure containing various option fields for cxn url, username, pass, etc
	public void setOpts( Properties opts );
}
