/*
 * Command-line maintenance tool plus static helpers for cent formatting and parsing, tax rounding,
 * turning numeric IDs into nested paths, file copying and MySQL connections. main parses every
 * flag in one pass and then dispatches on the command. The mangle command copies or moves each
 * numbered .jpg in a flat folder to its mangled path under that folder. The shift command renames
 * the base folder aside and, for each row of the img table, moves files from the path mangled from
 * the dss column to the path mangled from id. Both commands build their destination paths with
 * mangleToPath.
 */
package com.solmeza.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class Misc {

    public static String version() {
        return "2.6.8";
    }

    /**
     * Flags are read in one pass. -h, -u and -p consume the next argument, so a trailing -h with
     * nothing after it is ignored. Any unrecognised argument becomes the command, and a later one
     * replaces an earlier one.
     */
    public static void main(String[] argv) {
        // parse arguments
        int nArgs		= argv.length;
        boolean bDebug		= false;
        boolean bDebugging	= false;
        boolean bMove		= false;
        String sCommand 	= null;
        String sPath		= null;
        String sHost		= null;
        String sUser		= null;
        String sPass		= null;
        // No flag changes this, so shift always connects to the dss database.
        String sDB		= "dss";

        String sPathPfx = File.separator;

        // determine flags
        for (int arg = 0; arg < nArgs; arg++) {
            // check for flags
            if (argv[arg].equals("-g")) {
                bDebugging = true;

            // check for debug flags
            } else if (argv[arg].equals("-d")) {
                bDebug = true;

            // check for move flag
            } else if (argv[arg].equals("-r")) {
                bMove = true;

            // check for host
            } else if (argv[arg].equals("-h")) {
                if (arg + 1 < nArgs) {
                    // The pre-increment consumes the value, so the loop does not treat it as a
                    // command on the next pass.
                    sHost = argv[++arg];
                }

            // check for user
            } else if (argv[arg].equals("-u")) {
                if (arg + 1 < nArgs) {
                    sUser = argv[++arg];
                }

            // check for password
            } else if (argv[arg].startsWith("--password=")) {
                // The password comes in a single --password=value token, so everything after the
                // equals sign is taken as it stands.
                sPass =
                    argv[arg].substring("--password=".length());

            // check for path to work with
            } else if (argv[arg].equals("-p")) {
                if (arg + 1 < nArgs) {
                    sPath = argv[++arg];
                }

            // anything else, assume command
            } else {
                sCommand = argv[arg];
            }
        }

        // process command
        if ("mangle".equals(sCommand)) {
            // Without -r the files are copied and the originals stay in place.
            long nMoved = redistributeMangled(sPath, bMove);
            System.out.println("" + nMoved + 
                " files redistributed to mangled paths");

        } else if ("shift".equals(sCommand)) {
            long nMoved = 0;
            // DBCxn returns null on any failure, which falls through to the error message below.
            Connection pDBC = DBCxn(sHost, sUser, sPass, sDB);

            if (pDBC != null) {
                ResultSet pRS = null;
                Statement pStmt = null;
                String sSQL = null;
                File pBase = null;

                if (sPath != null) {
                    pBase = new File(sPath);
                }

                if (pBase != null) {
                    if (pBase.exists() && pBase.isDirectory()) {
                        try {
                            pStmt = pDBC.createStatement();
                            // rename base, then get image list
                            if (pBase.renameTo(new File(sPath + "_"))) {
                                sSQL = "select id,dss from img";

                                pRS = pStmt.executeQuery(sSQL);
                            }
                            if (pRS != null) {
                                while (pRS.next()) {
                                    long nID	= pRS.getLong("id");
                                    long nDSS	= pRS.getLong("dss");

                                    // Rows with a zero or negative id or dss are skipped, since
                                    // mangleToPath gives an empty path for them. For example, id
                                    // 1234 and dss 56 move base_/spool/56.img to
                                    // base/spool/12/34.img, and likewise for the .dcr and .cqc
                                    // files under dcr.
                                    if (nID > 0 && nDSS > 0) {
                                        relocate(sPath, "spool", ".img",
                                        nID, nDSS);
                                        relocate(sPath, "dcr", ".dcr",
                                        nID, nDSS);
                                        relocate(sPath, "dcr", ".cqc",
                                        nID, nDSS);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reached whether relocation succeeded, threw or never started, so the connection
                // is released in every case.
                try {
                    pDBC.close();
                } catch (Exception e) {
                    Trace.error(e);
                }
            } else {
                System.out.println("Couldn't connect to DBMS");
            }

        // show usage
        } else if ("-?".equals(sCommand)) {
            // Usage is printed only when the command is literally -?; an unknown or missing
            // command prints nothing.
            System.out.println(
            "usage:   java com.solmeza.util.Misc [options] command");
            System.out.println(
            "options:  -g          debug on");
            System.out.println(
            "          -r          move on");
            System.out.println(
            "          -p path     path");
            System.out.println(
            "");
            System.out.println(
            "commands: mangle      convert flat to mangled");
            System.out.println(
            "          shift       shift storage IDs");
            System.out.println(
            "");
            System.out.println(
            "WARNING:  if you do not understand these");
            System.out.println(
            "          options, DO NOT run this program !");
        }
    }

    // formatted cent text
    public static String txtCents(long nCents, boolean bAddDollar) {
        // Zero and negative amounts return an empty string rather than 0.00.
        String sResult = "";
        String sDollar = bAddDollar ? "$" : "";

        if (nCents > 0) {
            // turn cent count into text with .00 on it
            String sTmp = Long.toString(nCents);
            int nLen = sTmp.length();

            if (nLen < 2) {
                // A single digit needs two leading zeros: 5 becomes 0.05, or $0.05 with the flag.
                StringBuffer pSB = new StringBuffer(sDollar + "0.0");
                pSB.append((nLen > 0) ? sTmp.charAt(0) : '0');
                sResult = pSB.toString();
            } else {
                // Two or more digits are split before the last two: 12345 becomes 123.45, and 45
                // becomes 0.45.
                sResult = sDollar.concat(((nLen > 2 ? sTmp.substring(0, nLen - 2) : "0") + "." +
                               sTmp.substring(nLen - 2)));
            }
        }
        return sResult;
    }

    public static String txtCents(long nCents) {
        return txtCents(nCents, false);
    }

    /**
     * Every dollar sign is stripped, then the decimal point is shifted two places, and longValue
     * truncates fractions of a cent, so $12.345 gives 1234. Null input, or text BigDecimal rejects
     * such as 1,000, gives 0.
     */
    public static long parseCents(String sMoney) {
        long nVal = 0;
        String sTmp = (sMoney != null) ? sMoney.replaceAll("\\$", "") : null;

        if (sTmp != null) {
            try {
                nVal = new BigDecimal(sTmp).movePointRight(2).longValue();
            } catch (Exception e) {
                nVal = 0;
            }
        }
        return nVal;
    }

    /**
     * Scaling by ten, adding five and truncating rounds the tax to the nearest cent with halves
     * going up. For example, 1000 cents at 0.0875 gives 875, then 880, then 88.
     */
    public static long applyTax(long nCents, float rRate) {
        long nTax = 0;

        // tax rate is normally a float less than 1 (.0875, for example)
        // multiply by 10 for fraction and then round up (add .5)
        float r = nCents * rRate * 10.0f;
        r += 5.0f;
        nTax = (long)(r / 10.0);
        return nTax;
    }

    // mangle a numeric ID
    public static String mangleToPath(long id) {
        // Splits the decimal digits into pairs, one directory level per pair, with a single digit
        // left for odd lengths. For example, 12345 becomes 12/34/5 with the platform separator.
        // Zero and negative IDs give an empty string.
        String sMangled = "";

        if (id > 0) {
            String sID = Long.toString(id), sDiv = File.separator;	// path
            int nLen = sID.length();

            for (int i = 0; i < nLen; i += 2) {
                if (i > 0) sMangled += sDiv;
                sMangled += sID.substring(i, ((i + 2) > nLen) ? nLen : i + 2);
            }
        }
        return sMangled;
    }

    // copy file
    public static long copyFile(String sSrc, String sDest) {
        // Returns the number of bytes written, or 0 when either path is null. After a failed open
        // or read it returns the count so far, so callers compare it with the source length to
        // detect a short copy.
        long nCopied	= 0;
        int nBufSz	= 32768;

        if (sSrc != null && sDest != null) {
            BufferedInputStream pBIn	= null;
            BufferedOutputStream pBOut	= null;
            FileInputStream pFIn	= null;
            FileOutputStream pFOut	= null;
            byte vBuf[]			= new byte[nBufSz];
            int nArr			= 0;

            try {
               pFIn	= new FileInputStream(sSrc);
               pBIn	= new BufferedInputStream(pFIn);
               pFOut	= new FileOutputStream(sDest);
               pBOut	= new BufferedOutputStream(pFOut);

               nArr = pBIn.read(vBuf);

               // read returns -1 only at end of stream, so an empty source writes nothing and
               // returns 0.
               while (nArr >= 0) {
                   pBOut.write(vBuf, 0, nArr);
                   nCopied += nArr;
                   nArr = pBIn.read(vBuf);
               }
            } catch (Exception e) {
                Trace.error(e);
            }

            // Closing the buffered output flushes its last partial block, so the destination is
            // complete only after this step.
            try {
                if (pBIn != null) pBIn.close();
                if (pBOut != null) pBOut.close();
            } catch (Exception e) {
                Trace.error(e);
            }
        }

        return nCopied;
    }

    private static long redistributeMangled(
        String sPath,
        boolean bMove
        ) {
        // Returns how many files were moved or copied into the mangled tree under the same folder.
        long nMoved	= 0;
        String sExt	= ".jpg";

        // check for valid parameters
        File dBase = (sPath != null) ? new File(sPath) : null;

        if (dBase != null && dBase.isDirectory()) {
            String sLongFN	= null;
            String sMangled	= null;
            String sNum		= null;
            long nNum		= 0;
            File dFrom		= null;
            File dTo		= null;
            // The listing is taken once, before anything moves, so folders and files created
            // during the loop are never revisited.
            File[] dList	= dBase.listFiles();
            // listFiles returns null when the folder cannot be read, which is treated as an empty
            // folder.
            int nLen		= (dList != null) ? dList.length : 0;

            for (int i = 0; i < nLen; i++) {
                dFrom		= dList[i];
                sLongFN	= dFrom.getName();

                if (sLongFN.endsWith(sExt)) {
                    // strip everything but the numeric part of
                    // the filename
                    sNum	= sLongFN.substring(
                                    0, sLongFN.lastIndexOf('.'));
                    nNum	= 0;

                    try {
                        // Names with anything but digits before the extension, such as a-1.jpg,
                        // fail to parse and are skipped, as is 0.
                        nNum	= Long.parseLong(sNum);
                    } catch (Exception e) {
                        nNum	= 0;
                    }

                    // check result
                    sMangled	= (nNum > 0) ? mangleToPath(nNum) : null;

                    if (sMangled != null) {
                        // build destination
                        dTo	= new File(sPath +
                                    File.separator + sMangled + sExt);

                        // create directory for new file
                        dTo.getParentFile().mkdirs();

                        if (bMove) {
                            // move
                            if (dFrom.renameTo(dTo)) {
                                nMoved += 1;
                            } else {
                                Trace.error("Move failed: " +
                                    dFrom.getAbsolutePath());
                            }
                        } else {
                            // copy
                            String sFrom = dFrom.getAbsolutePath();
                            String sTo = dTo.getAbsolutePath();
                            // One- or two-digit numbers, such as 42.jpg, map onto themselves, so
                            // the copy is skipped and not counted.
                            if (!sTo.equals(sFrom)) {
                                // A copy counts only when the bytes written equal the source size.
                                if (copyFile(sFrom, sTo) == dFrom.length()) {
                                    nMoved += 1;
                                } else {
                                    Trace.error("Copy failed: " + sFrom);
                                }
                            }
                        }
                    }
                }
            }
        }
        return nMoved;
    }

    private static void relocate(
        String sPath,
        String sWhere,
        String sExt,
        long nID,
        long nDSS) {
        // Source is sPath_/sWhere/ plus the path mangled from nDSS, and destination is
        // sPath/sWhere/ plus the path mangled from nID, both ending in sExt. A missing source is
        // only reported as checked, so rows lacking one file type are passed over.
        String sSep	= File.separator;
        File fFrom	= new File(sPath + "_" + sSep + sWhere + sSep +
                        mangleToPath(nDSS) + sExt);
        if (fFrom != null) {
            System.out.println("checking " + fFrom.getAbsolutePath());
        }
        if (fFrom != null && fFrom.exists()) {
            System.out.println("moving " + fFrom.getAbsolutePath());
            // check destination
            File fTo = new File(sPath + sSep + sWhere +
                           sSep + mangleToPath(nID) + sExt);
            // check destination path
            File fPath = fTo.getParentFile();

            // move file if we can
            if (fPath != null) {
                // Parent folders are created before the rename, because renameTo does not create
                // them.
                fPath.mkdirs();
                if (fPath.exists() && fPath.isDirectory()) {
                    // The outcome is only printed, not returned, so main cannot count relocations.
                    boolean bOK = fFrom.renameTo(fTo);
                    System.out.println(
                        "Relocation of " +
                            fFrom.getAbsolutePath() + " to " +
                            fTo.getAbsolutePath() + " " +
                        (bOK ? "OK" : "failed"));
                }
            }
        }
    }

    // get DBMS connection
    public static Connection DBCxn(String sHost, String sUser,
        String sPass, String sDB) {

        Connection pConn		= null;

        String sPort			= "3306";
        String sURL			= null;

        try {
            sURL			= "jdbc:mysql://";
            Class.forName("com.mysql.jdbc.Driver");

            pConn			= DriverManager.getConnection(
                sURL + sHost + ":" + sPort + "/" + sDB, sUser, sPass);
        } catch (Exception e) {
            Trace.error(e);
            pConn			= null;
        }

        return pConn;
    }
}
