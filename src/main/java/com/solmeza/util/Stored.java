/*
 * Maps model objects onto database rows through reflection and hand-built SQL. A properties file
 * supplies the connection settings and the package in which model classes are looked up by simple
 * name. The static find methods instantiate a class by name and either load one row by id or run
 * an id query, loading each hit again by id. Each instance keeps a map of field states that get,
 * set and add read and flag as changed; commit inserts a row when the id is zero, cascades to
 * linked objects, then writes the changed fields in one update. Static settings are shared by all
 * instances, and dbCxn reads them, so setConfig should run before any database work.
 */
package com.solmeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class Stored implements Persistent {

  /**
   * Rebuilds pEnv from scratch on every call: defaults first, then any keys found under the
   * prefix. pFile wins over the cfg system property, and if neither names an existing file only
   * the defaults apply. Example: prefix "prod" looks up "prod.jdbc.host", while a null or empty
   * prefix looks up "jdbc.host" with no leading dot.
   */
  public static void setConfig(String pFile, String pFix) {

    Properties pCfg = null;
    String sCfg = null;
    String sDot = null;

    if (pFix == null) {
      pFix = new String("");
    }
    sDot = pFix.equals("") ? "" : ".";

    try {
      sCfg = System.getProperty(new String("cfg"));
      File fCfg = pFile != null ? new File(pFile) : sCfg != null ? new File(sCfg) : null;
      if (fCfg != null && fCfg.exists()) {
        FileInputStream fsCfg = new FileInputStream(fCfg);
        pCfg = new Properties();
        pCfg.load(fsCfg);
        fsCfg.close();
      }
    } catch (Exception e) {
      Trace.error(e);
      // A partly loaded Properties is dropped, so a failed read gives all defaults rather than a
      // mix of file values and defaults.
      pCfg = null;
    }

    // The port stays a string here and is parsed in dbCxn, which falls back to 3306 if parsing
    // fails.
    pEnv = new HashMap();
    pEnv.put("version", new String(""));
    pEnv.put("package", new String(""));
    pEnv.put("host", new String("localhost"));
    pEnv.put("port", new String("3306"));
    pEnv.put("db", new String("test"));
    pEnv.put("uid", new String("test"));
    pEnv.put("pwd", new String("test"));

    if (pCfg != null) {
      String sVal;
      sVal = pCfg.getProperty(pFix + sDot + "stored.VersionObject");
      if (sVal != null) {
        pEnv.put("version", sVal);
      }
      sVal = pCfg.getProperty(pFix + sDot + "pkg");
      if (sVal != null) {
        pEnv.put("package", sVal);
      }
      sVal = pCfg.getProperty(pFix + sDot + "jdbc.host");
      if (sVal != null) {
        pEnv.put("host", sVal);
      }
      sVal = pCfg.getProperty(pFix + sDot + "jdbc.port");
      if (sVal != null) {
        pEnv.put("port", sVal);
      }
      sVal = pCfg.getProperty(pFix + sDot + "jdbc.db");
      if (sVal != null) {
        pEnv.put("db", sVal);
      }
      sVal = pCfg.getProperty(pFix + sDot + "jdbc.uid");
      if (sVal != null) {
        pEnv.put("uid", sVal);
      }
      sVal = pCfg.getProperty(pFix + sDot + "jdbc.pwd");
      if (sVal != null) {
        pEnv.put("pwd", sVal);
      }
    }

    // Cached for version and find, which prefix class names with this package.
    sVObj = (String)pEnv.get("version");
    sPkg = (String)pEnv.get("package");

  }

  /**
   * Instantiates the class named sPkg.sVObj and asks its versionHook for the text. On first use it
   * loads the configuration under the "test.jdbc" prefix if setConfig has not run yet. A lookup or
   * construction failure, or a class that is not a Stored, leaves the fixed fallback text.
   */
  public static String version() {

    String sVersion = new String("Unspecified model version");

    if (pEnv == null) {
      setConfig(null, "test.jdbc");
    }

    if (sVObj != null) {

      try {

        Class<?> cVersion = null;
        Constructor<?> vCreate = null;
        Object pObj = null;

        // With the default empty version name this lookup throws, and the catch below supplies the
        // fallback text.
        cVersion = Class.forName(sPkg + "." + sVObj);
        if (cVersion != null) {
          vCreate = cVersion.getConstructor();
        }
        if (vCreate != null) {
          pObj = vCreate.newInstance();
        }
        if ((pObj instanceof Stored) == true) {
          sVersion = ((Stored)pObj).versionHook();
        }
  
      } catch (Exception e) {
        sVersion = new String("Unspecified model version");
      }

    }

    return sVersion;

  }

  /**
   * A null id returns null without touching the database.
   */
  public static Stored find(String c, Long i) {
    return i != null ? find(c, i.longValue()) : null;
  }

  /**
   * Wraps the id in a search map and runs the ID mode. Returns the single loaded object, or null
   * when the row was not found or could not be loaded.
   */
  public static Stored find(String c, long i) {

    Stored p = null;
    HashMap pSearch = new HashMap();
    Vector pResults = null;

    pSearch.put("id", new Long(i));
    pSearch.put("column", "id");
    pResults = find(c, ID, pSearch);

    if (pResults != null) {
      // The ID branch creates the vector only after adding the loaded object, so on that path it
      // holds exactly one element here.
      p = (Stored)pResults.elementAt(0);
    }

    return p;

  }

  /**
   * One-to-many lookup: every row of class c's table whose column f equals i, through the REFLST
   * branch.
   */
  private static Vector find(String c, String f, long i) {

    HashMap pSearch = new HashMap();
    pSearch.put("column", f);
    pSearch.put("id", new Long(i));
    return find(c, REFLST, pSearch);

  }

  /**
   * Many-to-many lookup: f names the link table, not a column. The REDIR branch selects src from
   * it where par = t and ref = i, and loads each src as class c.
   */
  private static Vector find(long t, String c, String f, long i) {

    HashMap pSearch = new HashMap();
    pSearch.put("type", new Long(t));
    pSearch.put("column", f);
    pSearch.put("id", new Long(i));
    return find(c, REDIR, pSearch);

  }

  /**
   * Central lookup. It builds an instance of sPkg.c with its no-arg constructor and lets its
   * findHook answer first. Otherwise it dispatches on mode m: ID loads one row into that instance,
   * while REFLST, REDIR and any other mode run an id query and call find(c, id) again for each
   * hit, so each result is a fresh instance. Returns null when there is no connection, nothing
   * matched or any exception occurred. An empty result is null, never an empty vector.
   */
  public static Vector find(String c, int m, HashMap p) {

    Vector pE = null;

    final Connection pC = dbCxn();

    if (pC != null) {

      final String
        sAnd = " and ",
        sIdCol = "id",
        sSelectId = "select id from ";

      try {

        Class<?> cStored = null;
        Constructor<?> vCreate = null;
        Object pObj = null;
        String sTable = null;
        String sWhere = null;
        Object pId = null;

        // Every query keeps only positive ids. delete marks a row by negating its id, so this
        // filter hides deleted rows.
        sWhere = "id > 0";

        cStored = Class.forName(sPkg + "." + c);
        if (cStored != null) {
          vCreate = cStored.getConstructor();
        }
        if (vCreate != null) {
          pObj = vCreate.newInstance();
        }

        if (pObj != null) {
          if ((pObj instanceof Stored) == true) {
            // A non-null vector from the subclass hook replaces the built-in search entirely.
            pE = ((Stored) pObj).findHook(m, p);
            if (pE == null) {
              // The "column" entry is read for every mode: REFLST uses it as the foreign-key
              // column and REDIR as the link table name.
              pId = p != null ? p.get("column") : null;
              String sCol = (String) pId;
              // The table name comes from the instance just built, so it is whatever the
              // subclass's no-arg constructor set.
              sTable = ((Stored) pObj).sTable;
              ResultSet pQ = null;
              long i = 0;
              StringBuilder pSQL = null;
              switch (m) {
              case ID:
                pId = p != null ? p.get("id") : null;
                // A missing id counts as 0, and id 0 means no search is run.
                i = pId != null ? ((Long) pId).longValue() : 0;
                if (i != 0) {
                  // retrieve fills this same instance, which becomes the only result.
                  if (((Stored) pObj).retrieve(i) == true) {
                    pE = new Vector();
                    pE.addElement(pObj);
                  }
                }
                break;
              case REFLST:
                pId = p != null ? p.get("id") : null;
                i = pId != null ? ((Long) pId).longValue() : 0;
                if (i != 0 && sCol != null) {
                  pSQL = new StringBuilder();
                  // The hook's text is appended verbatim after the column test, so it needs its
                  // own leading space.
                  String sList = ((Stored) pObj).listHook(m, p);
                  if (sList == null) {
                    sList = "";
                  }
                  // Example: table item, column owner, i = 7 and no list text give "select id from
                  // item where id > 0 and owner = 7".
                  pSQL.append(sSelectId);
                  pSQL.append(sTable);
                  pSQL.append(" where ");
                  pSQL.append(sWhere);
                  pSQL.append(sAnd);
                  pSQL.append(sCol);
                  pSQL.append(" = ");
                  pSQL.append(i);
                  pSQL.append(sList);
                  String sQuery = new String(pSQL);
                  Statement pS = pC.createStatement();
                  pQ = pS.executeQuery(sQuery);
                  if (pQ != null) {
                    while (pQ.next()) {
                      long lFound = 0;
                      if (pE == null) {
                        pE = new Vector();
                      }
                      lFound = pQ.getLong(sIdCol);
                      // Each hit costs one more query through the ID path. Ids whose row cannot be
                      // loaded are left out without a trace.
                      Stored pNew = find(c, lFound);
                      if (pNew != null) {
                        pE.addElement(pNew);
                      }
                    }
                  }
                  pS.close();
                }
                break;
              case REDIR:
                Object pT = p != null ? p.get("type") : null;
                // Both the link type and the id must be set; a type of 0 or below skips the query.
                long iT = pT != null ? ((Long) pT).longValue() : 0;
                pId = p != null ? p.get("id") : null;
                i = pId != null ? ((Long) pId).longValue() : 0;
                if (iT > 0 && i != 0 && sCol != null) {
                  pSQL = new StringBuilder();
                  // Example: link table tags, type 2 and id 7 give "select src from tags where id
                  // > 0 and par=2 and ref=7".
                  pSQL.append("select src from ");
                  pSQL.append(sCol);
                  pSQL.append(" where ");
                  pSQL.append(sWhere);
                  pSQL.append(sAnd);
                  pSQL.append("par=");
                  pSQL.append(iT);
                  pSQL.append(" and ref=");
                  pSQL.append(i);
                  String sQuery = new String(pSQL);
                  Statement pS = pC.createStatement();
                  pQ = pS.executeQuery(sQuery);
                  if (pQ != null) {
                    while (pQ.next()) {
                      long lFound = 0;
                      if (pE == null) {
                        pE = new Vector();
                      }
                      lFound = pQ.getLong("src");
                      Stored pNew = find(c, lFound);
                      if (pNew != null) {
                        pE.addElement(pNew);
                      }
                    }
                  }
                  pS.close();
                }
                break;
              default:
                // For other modes the subclass supplies the condition. Null skips the query, an
                // empty string selects every live row, and any other text is joined after " and ".
                String sFind = ((Stored) pObj).whereHook(m, p);
                if (sFind != null) {
                  String sJoin = sFind.equals("") ? "" : sAnd;
                  pSQL = new StringBuilder();
                  pSQL.append(sSelectId);
                  pSQL.append(sTable);
                  pSQL.append(" where ");
                  pSQL.append(sWhere);
                  pSQL.append(sJoin);
                  pSQL.append(sFind);
                  String sQuery = new String(pSQL);
                  Statement pS = pC.createStatement();
                  pQ = pS.executeQuery(sQuery);
                  if (pQ != null) {
                    while (pQ.next()) {
                      long lFound = 0;
                      if (pE == null) {
                        pE = new Vector();
                      }
                      lFound = pQ.getLong(sIdCol);
                      Stored pNew = find(c, lFound);
                      if (pNew != null) {
                        pE.addElement(pNew);
                      }
                    }
                  }
                  pS.close();
                }
                break;
              }
            }
          }
        }

      } catch (Exception e) {
        Trace.error(e);
        pE = null;
      }

    }

    return pE;

  }

  /**
   * New instances cascade on commit by default.
   */
  protected Stored() {
    bCascade = true;
  }

  /**
   * Loads row i of sTable into this object's field states. Returns false when there is no such
   * row, when the field map is null, or on any exception.
   */
  protected final boolean retrieve(long i) {

    boolean b = false;

    try {

      String sQuery = null;

      sQuery = new String("select * from " + sTable + " where id = " + i);
      Statement pS = dbCxn().createStatement();
      ResultSet pQ = pS.executeQuery(sQuery);
      if (pQ != null) {
        if (pQ.next() == true) {
          // lID changes only when a row is found, so a failed retrieve keeps the previous id.
          lID = i;
          b = init(pQ);
        }
      }
      pS.close();

    } catch (Exception e) {
      Trace.error(e);
      b = false;
    }

    return b;

  }

  public final long id() {
    return lID;
  }

  /**
   * Returns the held value only when it has the class the field type expects; otherwise, and for
   * unknown names, it returns null. Reference fields load lazily: OBJ fetches its target on first
   * read when lRef is non-zero, and SARY and NTOM fetch their collections keyed by this object's
   * id. The result is cached in pVal, and a null result is simply retried on the next call.
   */
  public final Object get(String sFld) {

    Object p = null;
    FieldState pSt = null;

    try {

      pSt = pMap != null ? (FieldState)pMap.get(sFld) : null;
      if (pSt != null) {
        switch (pSt.iType) {
        case FieldState.INT:
          if (pSt.pVal instanceof Integer) {
            p = pSt.pVal;
          }
          break;
        case FieldState.LONG:
          if (pSt.pVal instanceof Long) {
            p = pSt.pVal;
          }
          break;
        case FieldState.FLOAT:
          if (pSt.pVal instanceof Float) {
            p = pSt.pVal;
          }
          break;
        case FieldState.DOUBLE:
          if (pSt.pVal instanceof Double) {
            p = pSt.pVal;
          }
          break;
        case FieldState.BOOL:
          if (pSt.pVal instanceof Boolean) {
            p = pSt.pVal;
          }
          break;
        case FieldState.STRING:
          if (pSt.pVal instanceof String) {
            p = pSt.pVal;
          }
          break;
        case FieldState.DATE:
          if (pSt.pVal != null && pSt.pVal instanceof Date) {
            p = pSt.pVal;
          }
          break;
        case FieldState.OBJ:
          // An OBJ already filled by set or initHook needs no query.
          if (pSt.pVal == null && pSt.lRef != 0) {
            pSt.pVal = find(pSt.sRef, pSt.lRef);
          }
          p = pSt.pVal;
          break;
        case FieldState.SARY:
          if (pSt.pVal == null) {
            // Keyed by lID: for an unsaved object lID is 0, REFLST skips its query and the result
            // is null.
            pSt.pVal = find(pSt.sRef, pSt.sFld, lID);
          }
          p = pSt.pVal;
          break;
        case FieldState.NTOM:
          if (pSt.pVal == null) {
            pSt.pVal = find(pSt.lRef, pSt.sRef, pSt.sFld, lID);
          }
          p = pSt.pVal;
          break;
        default:
          break;
        }
      }

    } catch (Exception e) {
      Trace.error(e);
    }

    return p;

  }

  /**
   * Status 0 means stored, or an unknown field name with nothing changed. Status 1 means the value
   * has the wrong class, and 2 means this field type cannot be set here (collections use add). A
   * stored value is flagged as changed for the next commit. Only DATE accepts null, so a date can
   * be cleared; for other types null fails the instanceof test and returns 1.
   */
  public final int set(String sFld, Object p) {

    int iStatus = 0;
    FieldState pSt = null;

    pSt = pMap != null ? (FieldState)pMap.get(sFld) : null;
    if (pSt != null) {
      switch (pSt.iType) {
      case FieldState.INT:
        if (p instanceof Integer) {
          pSt.pVal = p;
          pSt.bChg = true;
        }
        else {
          iStatus = 1;
        }
        break;
      case FieldState.LONG:
        if (p instanceof Long) {
          pSt.pVal = p;
          pSt.bChg = true;
        }
        else {
          iStatus = 1;
        }
        break;
      case FieldState.FLOAT:
        if (p instanceof Float) {
          pSt.pVal = p;
          pSt.bChg = true;
        }
        else {
          iStatus = 1;
        }
        break;
      case FieldState.DOUBLE:
        if (p instanceof Double) {
          pSt.pVal = p;
          pSt.bChg = true;
        }
        else {
          iStatus = 1;
        }
        break;
      case FieldState.BOOL:
        if (p instanceof Boolean) {
          pSt.pVal = p;
          pSt.bChg = true;
        }
        else {
          iStatus = 1;
        }
        break;
      case FieldState.STRING:
        if (p instanceof String) {
          pSt.pVal = p;
          pSt.bChg = true;
        }
        else {
          iStatus = 1;
        }
        break;
      case FieldState.DATE:
        if (p != null) {
          if (p instanceof Date) {
            pSt.pVal = p;
            pSt.bChg = true;
          }
          else {
            iStatus = 1;
          }
        }
        else {
          pSt.pVal = p;
          pSt.bChg = true;
        }
        break;
      case FieldState.OBJ:
        if (p instanceof Stored) {
          pSt.pVal = p;
          // valueHook writes the referenced object's id at commit time, so a target first saved by
          // cascade still gets its real id into the column.
          pSt.lRef = ((Stored)p).id();
          pSt.bChg = true;
        }
        else {
          iStatus = 1;
        }
        break;
      default:
        iStatus = 2;
        break;
      }
    }

    return iStatus;

  }

  /**
   * Appends to a SARY or NTOM collection and creates the vector if none is held yet. Status is 0
   * on success or for an unknown field, 3 for a value that is not a Stored, and 2 for any other
   * field type. The element is only written when the owner commits, through cascade.
   */
  public final int add(String sFld, Object p) {

    int iStatus = 0;
    FieldState pSt = null;

    pSt = pMap != null ? (FieldState)pMap.get(sFld) : null;
    if (pSt != null) {
      switch (pSt.iType) {
      case FieldState.SARY:
        if (p instanceof Stored) {
          if (pSt.pVal == null) {
            pSt.pVal = new Vector();
          }
          ((Vector)pSt.pVal).addElement(p);
          pSt.bChg = true;
        }
        else {
          iStatus = 3;
        }
        break;
      case FieldState.NTOM:
        if (p instanceof Stored) {
          if (pSt.pVal == null) {
            pSt.pVal = new Vector();
          }
          ((Vector)pSt.pVal).addElement(p);
          pSt.bChg = true;
        }
        else {
          iStatus = 3;
        }
        break;
      default:
        iStatus = 2;
        break;
      }
    }

    return iStatus;

  }

  /**
   * Status 1 means no id could be obtained. 0 means the update succeeded or nothing had changed,
   * and 2 means the update failed. The order matters: the insert gives the row its id first,
   * cascade needs that id to tag children and links and to save referenced objects, and only then
   * are this object's changed fields written.
   */
  public final int commit() {

    int iStatus = 1;

    Connection pDB = null;

    pDB = dbCxn();

    // A new object first gets a row holding only the created timestamp. The generated key becomes
    // lID, or 0 if the insert or the key fetch fails.
    if (lID == 0) {
      StringBuilder pSQL = null;
      try {
        pSQL = new StringBuilder();
        pSQL.append("insert into ");
        pSQL.append(sTable);
        pSQL.append(" ( ");
        pSQL.append("created");
        pSQL.append(" ) values ( now() )");
        String sQuery = new String(pSQL);
        Statement pS = pDB.createStatement();
        pS.executeUpdate(sQuery, Statement.RETURN_GENERATED_KEYS);
        ResultSet pRS = pS.getGeneratedKeys();
        lID = pRS.next() ? pRS.getLong(1) : 0;
        pS.close();
      } catch (Exception e) {
        Trace.error(e);
        lID = 0;
      }
    }
    if (bCascade == true) {
      cascade();
    }
    if (lID > 0) {
      iStatus = 0;
      List<String> pArgs = new ArrayList<String>();
      // Only fields that are both changed and formattable enter the update. Text, boolean and date
      // values come back as placeholders with their strings in pArgs.
      String sA = bindAssignments(pArgs);
      if (sA != null) {
        StringBuilder pSQL = null;
        pSQL = new StringBuilder();
        pSQL.append("update ");
        pSQL.append(sTable);
        pSQL.append(" set ");
        pSQL.append(sA);
        pSQL.append(" where id = ");
        pSQL.append(lID);
        String sQuery = new String(pSQL);
        try {
          PreparedStatement pS = pDB.prepareStatement(sQuery);
          for (int j = 0; j < pArgs.size(); j++) {
            // Every bound value is passed as a string, in the order its placeholder was appended.
            pS.setString(j + 1, pArgs.get(j));
          }
          pS.executeUpdate();
          pS.close();
          // Change flags are cleared only after a successful update, so a failed commit leaves
          // them set for the next try.
          clearChg();
        } catch (Exception e) {
          Trace.error(e);
          iStatus = 2;
        }
      }
    }

    return iStatus;

  }

  /**
   * Re-reads the current id from the database, overwriting field values. Returns 0 on success and
   * 1 when the row is gone or loading failed.
   */
  public final int refresh() {

    int iStatus = 1;

    if (retrieve(lID) == true) {
      iStatus = 0;
    }

    return iStatus;

  }

  /**
   * Soft delete: the row's id is negated, so 42 becomes -42. Every id > 0 filter in find then
   * skips the row, and retrieve(42) no longer matches it. Returns 1 for an unsaved object, 0 once
   * the update ran, and 2 on failure.
   */
  public final int delete() {

    int iStatus = 1;

    if (lID > 0) {
      StringBuilder pSQL;
      pSQL = new StringBuilder();
      pSQL.append("update ");
      pSQL.append(sTable);
      pSQL.append(" set ");
      pSQL.append("id");
      pSQL.append("=");
      pSQL.append(-lID);
      pSQL.append(" where ");
      pSQL.append("id");
      pSQL.append("=");
      pSQL.append(lID);
      String sQuery = new String(pSQL);
      try {
        Statement pS = dbCxn().createStatement();
        pS.executeUpdate(sQuery);
        iStatus = 0;
      } catch (Exception e) {
        Trace.error(e);
        iStatus = 2;
      }
    }

    return iStatus;

  }

  /**
   * Detaches pS from a SARY collection. It is removed from the loaded vector, its back-reference
   * field is set to 0 and it is committed at once. Returns pS, or null when it was not in the
   * collection or the field has another type. The child's field of that name must be a LONG for
   * set to accept the Long.
   */
  public final Stored extract(String sFld, Stored pS) {

    FieldState pSt = null;
    Stored pExt = null;

    pSt = (FieldState)pMap.get(sFld);
    if (pSt != null) {
      try {
        switch (pSt.iType) {
        case FieldState.SARY:
          Vector pV = (Vector)get(sFld);
          if ((pV != null ? pV.remove(pS) : false)) {
            pS.set(pSt.sFld, new Long(0));
            pS.commit();
            pExt = pS;
          }
          break;
        default:
          break;
        }
      } catch (Exception e) {
        Trace.error(e);
      }
    }

    return pExt;

  }

  protected final String getTableName() {
    return sTable;
  }

  /**
   * Passes every field state to initHook with the current row. Returns true whenever a field map
   * exists, even if some columns failed, since initHook logs and swallows its own errors.
   */
  protected final boolean init(ResultSet pQ) {

    boolean b = false;

    Set<String> pKeys = null;
    Iterator<String> iKeys = null;

    pKeys = pMap != null ? pMap.keySet() : null;
    iKeys = pKeys != null ? pKeys.iterator() : null;
    if (iKeys != null) {

      String sKey = null;
      FieldState pState = null;

      while (iKeys.hasNext()) {
        sKey = iKeys.next();
        pState = (FieldState)pMap.get(sKey);
        if (pState != null) {
          initHook(pQ, pState);
        }
      }

      b = true;

    }

    return b;

  }

  /**
   * Reads the column named by sFld according to the field type; subclasses may override this.
   * Through JDBC, a SQL NULL number reads as 0 or false, and a NULL date becomes null. A NULL
   * string leaves the previous value in place. OBJ loads its target at once, unlike the lazy path
   * in get, and collection fields are left for get.
   */
  protected void initHook(ResultSet pQ, FieldState pState) {

    if (pQ != null && pState != null) {
      try {
        long lRef = 0;
        switch (pState.iType) {
        case FieldState.INT:
          pState.pVal = new Integer(pQ.getInt(pState.sFld));
          break;
        case FieldState.LONG:
          pState.pVal = new Long(pQ.getLong(pState.sFld));
          break;
        case FieldState.FLOAT:
          pState.pVal = new Float(pQ.getFloat(pState.sFld));
          break;
        case FieldState.DOUBLE:
          pState.pVal = new Double(pQ.getDouble(pState.sFld));
          break;
        case FieldState.BOOL:
          pState.pVal = new Boolean(pQ.getBoolean(pState.sFld));
          break;
        case FieldState.STRING:
          String sVal = pQ.getString(pState.sFld);
          if (sVal != null) {
            pState.pVal = new String(sVal);
          }
          break;
        case FieldState.DATE:
          pState.pVal = pQ.getDate(pState.sFld);
          break;
        case FieldState.OBJ:
          pState.pVal = null;
          try {
            lRef = pQ.getLong(pState.sFld);
            // A reference id of 0 gives the ID mode nothing to load, so pVal stays null.
            pState.pVal = find(pState.sRef, lRef);
          } catch (Exception e) {
            Trace.error(e);
          }
          break;
        default:
          break;
        }
      } catch (Exception e) {
        Trace.error(e);
      }
    }

  }

  /**
   * Turns a field value into SQL text for the update; null means the field is skipped. Booleans
   * become T or F, and dates use java.sql.Date.toString, which gives yyyy-mm-dd. A missing date
   * becomes an empty string so that the clearing is still written, and an OBJ yields the
   * referenced id. An unset number or string ends as null, through the quiet NullPointerException
   * catch or the plain cast.
   */
  protected String valueHook(FieldState pState) {

    String sVal = null;
    Date pDate = null;

    if (pState != null) {
      try {
        switch (pState.iType) {
        case FieldState.INT:
          sVal = ((Integer)pState.pVal).toString();
          break;
        case FieldState.LONG:
          sVal = ((Long)pState.pVal).toString();
          break;
        case FieldState.FLOAT:
          sVal = ((Float)pState.pVal).toString();
          break;
        case FieldState.DOUBLE:
          sVal = ((Double)pState.pVal).toString();
          break;
        case FieldState.BOOL:
          sVal = ((Boolean)pState.pVal).booleanValue() ? "T" : "F";
          break;
        case FieldState.STRING:
          sVal = (String)pState.pVal;
          break;
        case FieldState.DATE:
          pDate = (Date)pState.pVal;
          sVal = pDate != null ? pDate.toString() : "";
          break;
        case FieldState.OBJ:
          if (pState.pVal instanceof Stored) {
            sVal = Long.toString(((Stored)pState.pVal).id());
          }
          break;
        default:
          break;
        }
      } catch (NullPointerException e) {
        sVal = null;
      } catch (Exception e) {
        Trace.error(e);
        sVal = null;
      }
    }

    return sVal;

  }

  /**
   * Marks every field as unchanged. commit calls this after a successful update.
   */
  protected final void clearChg() {

    Set<String> pKeys = null;
    Iterator<String> iKeys = null;

    pKeys = pMap != null ? pMap.keySet() : null;
    iKeys = pKeys != null ? pKeys.iterator() : null;
    if (iKeys != null) {

      String sKey = null;
      FieldState pState = null;

      while (iKeys.hasNext()) {
        sKey = iKeys.next();
        pState = (FieldState)pMap.get(sKey);
        if (pState != null) {
          pState.bChg = false;
        }
      }

    }

  }

  /**
   * Builds the same column list as bindAssignments but with the values written inline. Strings,
   * booleans and dates are quoted with single quotes doubled, so the name O'Hara gives
   * name='O''Hara'. Columns follow the HashMap's key order. Returns null when no field is both
   * changed and formattable.
   */
  protected final String getAssignments() {

    String sAssign = null;

    Set<String> pKeys = null;
    Iterator<String> iKeys = null;
    StringBuffer sBuf = new StringBuffer("");
    boolean bFirst = true;

    pKeys = pMap != null ? pMap.keySet() : null;
    iKeys = pKeys != null ? pKeys.iterator() : null;
    if (iKeys != null) {

      String sKey = null;
      FieldState pState = null;

      while (iKeys.hasNext()) {

        sKey = iKeys.next();
        pState = (FieldState)pMap.get(sKey);
        String sVal = pState != null ? valueHook(pState) : null;

        if (sVal != null && pState.bChg) {
          if (bFirst == false) {
            sBuf.append(",");
          }
          else {
            bFirst = false;
          }
          sBuf.append(pState.sFld);
          sBuf.append("=");
          if (pState.iType == FieldState.STRING) {
            sBuf.append("'");
          }
          if (pState.iType == FieldState.BOOL) {
            sBuf.append("'");
          }
          if (pState.iType == FieldState.DATE) {
            sBuf.append("'");
          }
          sBuf.append(sVal.replaceAll("'",  "''"));
          if (pState.iType == FieldState.STRING) {
            sBuf.append("'");
          }
          if (pState.iType == FieldState.BOOL) {
            sBuf.append("'");
          }
          if (pState.iType == FieldState.DATE) {
            sBuf.append("'");
          }
        }

      }

      if (bFirst == false) {
        sAssign = new String(sBuf);
      }

    }

    return sAssign;

  }

  /**
   * The prepared-statement form used by commit. String, boolean and date values become ?
   * placeholders and their text goes into pArgs in the same order, while numbers and OBJ ids are
   * written inline. A cleared date is bound as null instead of valueHook's empty string. Example:
   * a changed name "Al" and count 3 give name=?,count=3 with pArgs ["Al"], in map order.
   */
  private String bindAssignments(List<String> pArgs) {

    String sAssign = null;
    StringBuffer sBuf = new StringBuffer("");
    boolean bFirst = true;

    if (pMap != null) {
      Iterator<String> iKeys = pMap.keySet().iterator();
      while (iKeys.hasNext()) {
        FieldState pState = (FieldState)pMap.get(iKeys.next());
        String sVal = pState != null ? valueHook(pState) : null;
        if (sVal != null && pState.bChg) {
          if (bFirst == false) {
            sBuf.append(",");
          }
          else {
            bFirst = false;
          }
          sBuf.append(pState.sFld);
          sBuf.append("=");
          if (pState.iType == FieldState.BOOL || pState.iType == FieldState.STRING || pState.iType == FieldState.DATE) {
            sBuf.append("?");
            pArgs.add(pState.iType == FieldState.DATE && pState.pVal == null ? null : sVal);
          }
          else {
            sBuf.append(sVal.replaceAll("'",  "''"));
          }
        }
      }
      if (bFirst == false) {
        sAssign = new String(sBuf);
      }
    }

    return sAssign;

  }

  /**
   * The default returns null, so find runs its own search.
   */
  protected Vector findHook(int iType, HashMap pParam) {

    return null;

  }

  /**
   * The default returns null, so find runs no query for custom modes.
   */
  protected String whereHook(int iType, HashMap pParam) {

    return null;

  }

  /**
   * The default returns null, which adds no suffix to REFLST queries.
   */
  protected String listHook(int iType, HashMap pParam) {

    return null;

  }

  /**
   * The class named by the configured version key overrides this to report the model version.
   */
  protected String versionHook() {

    String sVersion = new String("Unspecified model version");

    return sVersion;

  }

  /**
   * Saves what this object points to, using its own id. Each SARY child gets its back-reference
   * field set to lID and is committed. Each NTOM partner is committed, and a link row is added
   * when none exists yet. An OBJ target is committed so its id is known when valueHook formats the
   * reference. Fields never loaded or added to hold a null pVal and are skipped.
   */
  protected final void cascade() {

    Set<String> pKeys = null;
    Iterator<String> iKeys = null;

    pKeys = pMap != null ? pMap.keySet() : null;
    iKeys = pKeys != null ? pKeys.iterator() : null;

    if (iKeys != null) {

      String sKey = null;
      FieldState pState = null;
      int iType = 0;

      while (iKeys.hasNext()) {

        sKey = iKeys.next();
        pState = (FieldState)pMap.get(sKey);
        iType = pState != null ? pState.iType : -1;
        switch (iType) {
        case FieldState.SARY:
          if (pState.pVal != null) {
            if (pState.pVal instanceof Vector) {
              int nS = ((Vector)pState.pVal).size();
              Object pNext = null;
              for (int j = 0; j < nS; j++) {
                pNext = ((Vector)pState.pVal).elementAt(j);
                if (pNext instanceof Stored) {
                  ((Stored)pNext).set(pState.sFld, new Long(lID));
                  ((Stored)pNext).commit();
                }
              }
            }
          }
          break;
        case FieldState.NTOM:
          if (pState.pVal != null) {
            if (pState.pVal instanceof Vector) {
              // Cascading is off on this object while partners are saved, so a partner's commit
              // that leads back to this object does not walk these collections again.
              boolean bSave = bCascade;
              bCascade = false;
              try {
                int nS = ((Vector)pState.pVal).size();
                Object pNext = null;
                long lAssoc = 0;
                for (int j = 0; j < nS; j++) {
                  pNext = ((Vector)pState.pVal).elementAt(j);
                  if (pNext instanceof Stored) {
                    // The link lookup runs before the partner's commit. For a new partner the id
                    // is still 0, so getLink returns 0 without a query, and associate then uses
                    // the id that commit has just assigned.
                    lAssoc = getLink(pState.sFld, pState.lRef, ((Stored)pNext).id());
                    ((Stored)pNext).commit();
                    if (lAssoc == 0) {
                      associate(pState.sFld, pState.lRef, ((Stored)pNext).id());
                    }
                  }
                }
              } catch (Exception e) {
                Trace.error(e);
              }
              bCascade = bSave;
            }
          }
          break;
        case FieldState.OBJ:
          if (pState.pVal != null) {
            if (pState.pVal instanceof Stored) {
              ((Stored)pState.pVal).commit();
            }
          }
          break;
        default:
          break;
        }

      }

    }

  }

  /**
   * Returns the id of the link row that joins this object (ref), type lPID (par) and partner lSID
   * (src). It returns 0 when there is no such row, when either given id is not positive, or when
   * the query fails. The table is write-locked around the lookup.
   */
  private long getLink(final String sLinkTable, long lPID, long lSID) {

    long lLink = 0;
    Connection pDB = null;
    boolean bLocked = false;

    if (sLinkTable != null) {
      if (lPID > 0 && lSID > 0) {
        pDB = dbCxn();
        try {
          StringBuilder pSQL;
          Statement pS = null;
          ResultSet pQ = null;
          pSQL = new StringBuilder();
          pSQL.append("lock tables ");
          pSQL.append(sLinkTable);
          pSQL.append(" WRITE");
          String sQuery = new String(pSQL);
          pS = pDB.createStatement();
          pS.executeUpdate(sQuery);
          pS.close();
          bLocked = true;
          pSQL = new StringBuilder();
          pSQL.append("select id from ");
          pSQL.append(sLinkTable);
          pSQL.append(" where ");
          pSQL.append("id > 0");
          pSQL.append(" and ");
          pSQL.append("ref");
          pSQL.append("=");
          pSQL.append(lID);
          pSQL.append(" and ");
          pSQL.append("par");
          pSQL.append("=");
          pSQL.append(lPID);
          pSQL.append(" and ");
          pSQL.append("src");
          pSQL.append("=");
          pSQL.append(lSID);
          sQuery = new String(pSQL);
          pS = pDB.createStatement();
          pQ = pS.executeQuery(sQuery);
          if (pQ != null) {
            if (pQ.next()) {
              lLink = pQ.getLong("id");
            }
          }
          pS.close();
        } catch (Exception e) {
          Trace.error(e);
          lLink = 0;
        }
        // The unlock runs after the catch, so a failed select still releases the lock, but only
        // when the lock was actually taken.
        if (bLocked) {
          try {
            Statement pS = null;
            pS = pDB.createStatement();
            pS.executeUpdate("unlock tables");
            pS.close();
          } catch (Exception e) {
            Trace.error(e);
          }
        }
      }
    }

    return lLink;

  }

  /**
   * Inserts the link row (par, ref, src) = (lPID, lID, lSID) under the same kind of table lock,
   * and does nothing when either given id is not positive. Failures are only logged, so cascade
   * cannot tell whether the link was written.
   */
  private void associate(final String sLinkTable, long lPID, long lSID) {

    Connection pDB = null;
    boolean bLocked = false;

    if (sLinkTable != null) {
      if (lPID > 0 && lSID > 0) {
        pDB = dbCxn();
        try {
          StringBuilder pSQL;
          Statement pS = null;
          pSQL = new StringBuilder();
          pSQL.append("lock tables ");
          pSQL.append(sLinkTable);
          pSQL.append(" WRITE");
          String sQuery = new String(pSQL);
          pS = pDB.createStatement();
          pS.executeUpdate(sQuery);
          pS.close();
          bLocked = true;
          pSQL = new StringBuilder();
          pSQL.append("insert into ");
          pSQL.append(sLinkTable);
          pSQL.append(" ( ");
          pSQL.append("par");
          pSQL.append(",");
          pSQL.append("ref");
          pSQL.append(",");
          pSQL.append("src");
          pSQL.append(" ) values ( ");
          pSQL.append(lPID);
          pSQL.append(",");
          pSQL.append(lID);
          pSQL.append(",");
          pSQL.append(lSID);
          pSQL.append(" )");
          sQuery = new String(pSQL);
          pS = pDB.createStatement();
          pS.executeUpdate(sQuery);
          pS.close();
        } catch (Exception e) {
          Trace.error(e);
        }
        if (bLocked) {
          try {
            Statement pS = null;
            pS = pDB.createStatement();
            pS.executeUpdate("unlock tables");
            pS.close();
          } catch (Exception e) {
            Trace.error(e);
          }
        }
      }
    }

  }

  private static synchronized long getNewID() {

    long lID = 0;
    Connection pDB = null;
    boolean bRelease = false;

    pDB = dbCxn();

    try {

      Statement pS = null;
      ResultSet pQL = null;
      ResultSet pQ = null;
      long lLowNum = 0;
      String sQuery = null;
      long lNewLow = 0;

      sQuery = new String(
        "lock tables idmap WRITE");
      pS = pDB.createStatement();
      pS.executeUpdate(sQuery);
      bRelease = true;
      sQuery = new String(
        "select min(id) from idmap " +
        "where id > 0 and subsys = 'dss' and front < rear");
      pS = pDB.createStatement();
      pQL = pS.executeQuery(sQuery);
      if (pQL != null) {
        if (pQL.next()) {
          lLowNum = pQL.getLong("min(id)");
          sQuery = new String("select front from idmap where id > 0 and id = " + lLowNum);
          pS = pDB.createStatement();
          pQ = pS.executeQuery(sQuery);
          if (pQ != null) {
            if (pQ.next()) {
              lNewLow = pQ.getLong("front");
              if (lNewLow > 0) {
                lID = lNewLow + 1;
                sQuery = new String("update idmap set front = " + lID + " where id = " + lLowNum);
                pS = pDB.createStatement();
                pS.executeUpdate(sQuery);
              }
            }
          }
        }
      }

    } catch (Exception e) {
      Trace.error(e);
      lID = 0;
    }

    if (bRelease == true) {
      try {
        String sQuery = new String("unlock tables");
        Statement pS = pDB.createStatement();
        pS.executeUpdate(sQuery);
      } catch (Exception e) {
        Trace.error(e);
      }
    }

    return lID;

  }

  /**
   * Uses whatever ConnectionPool.get() returns; only when that is null does it open one with the
   * pEnv settings. A port that does not parse becomes 3306. Any other failure is logged and null
   * is returned, which find treats as no result.
   */
  private static synchronized Connection dbCxn() {

    Connection pCxn = null;
    String sHost = null;
    int iPort = 0;
    String sDB = null;
    String sUID = null;
    String sPWD = null;

    pCxn = ConnectionPool.get();

    if (pCxn == null) {
      try {
        sHost = (String)pEnv.get("host");
        iPort = 0;
        try {
          iPort = Integer.parseInt((String)pEnv.get("port"));
        } catch (Exception e) {
          iPort = 3306;
        }
        sDB = (String)pEnv.get("db");
        sUID = (String)pEnv.get("uid");
        sPWD = (String)pEnv.get("pwd");
        pCxn = ConnectionPool.get(sHost, iPort, sDB, sUID, sPWD);
      } catch (Exception e) {
        Trace.error(e);
      }
    }

    return pCxn;

  }

  /**
   * Static settings shared by every instance and replaced by each setConfig call.
   */
  private static HashMap pEnv = null;
  private static String sVObj = null;
  private static String sPkg = null;
  /**
   * Search modes handled by find itself; any other value reaches whereHook in the default branch.
   */
  public static final int ID = 1;
  public static final int REFLST = 2;
  public static final int REDIR = 3;
  /**
   * The id of this object's row: 0 until the first commit or retrieve, and kept after delete.
   */
  protected long lID = 0;
  protected boolean bCascade;
  /**
   * Table name, set by each subclass; find and every SQL statement here use it.
   */
  protected String sTable = new String("");
  protected String sRef = new String("");
  /**
   * Field name to FieldState. Subclasses register their fields here, and get, set, init and commit
   * all walk it.
   */
  protected HashMap pMap = new HashMap();

}
