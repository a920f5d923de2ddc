package com.solmeza.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
* Static trace facility writing leveled messages to a file or
* to standard output.
*/

public class Trace {

	/**
	* Obtain the current library version
	*/
	public static String getVersion() {
		return(Misc.version());
	}

	/**
	* Parse the string for the trace level
	*/
	public static int parseLevel(String sLevel) {
		int iLevel = Trace.DEFAULT;
		if(sLevel.equalsIgnoreCase("none")) {
			iLevel = Trace.NONE;
		} else if(sLevel.equalsIgnoreCase("error")) {
			iLevel = Trace.ERROR;
		} else if(sLevel.equalsIgnoreCase("info")) {
			iLevel = Trace.INFO;
		} else if(sLevel.equalsIgnoreCase("summary")) {
			iLevel = Trace.SUMMARY;
		} else if(sLevel.equalsIgnoreCase("debug")) {
			iLevel = Trace.DEBUG;
		} else if(sLevel.equalsIgnoreCase("detail")) {
			iLevel = Trace.DETAIL;
		} else if(sLevel.equalsIgnoreCase("diag")) {
			iLevel = Trace.DIAGNOSTIC;
		} else if(sLevel.equalsIgnoreCase("diagnostic")) {
			iLevel = Trace.DIAGNOSTIC;
		} else {
			// Any other text must be a number; unparseable input, such as an empty string, falls
			// back to DEFAULT (ERROR, 300). A null sLevel throws before this point.
			try {
				iLevel = Integer.parseInt(sLevel);
			} catch(Exception e) {
				iLevel = Trace.DEFAULT;
			}
		}
		return(iLevel);
	}

	/**
	* Set retain file open.
	*/
	public synchronized static void setRetainFileOpen(boolean b) {
		bRFO = b;
	}

	/**
	* Set Output File.
	*/
	public synchronized static void setOutputFile(String sF) {
		sFile = sF;
		// a retained log file belongs to the old name
		if(fLog != null) {
			try {
				fLog.close();
			} catch(Exception e) {
			}
			fLog = null;
		}
	}

	/**
	* Set the current trace Level.
	*/
	public synchronized static int setLevel(int level) {
		int current = iLevel;
		iLevel = level;
		return(current);
	}

	/**
	* Obtain the current trace Level.
	*/
	public static int getLevel() {
		return(iLevel);
	}

	/**
	* Timer functions
	*/
	public static long timerSet(String name) {
		return(timerCtl(name,1));
	}
	public static long timerMark(String name) {
		return(timerCtl(name,0));
	}
	public static long timerMark(String name, boolean reset) {
		// A true reset restarts the timer at this instant; false reports the elapsed time and
		// keeps the start time.
		return(timerCtl(name,reset ? 2: 3 ));
	}

    /**
     * Timer control
     */
	private synchronized static long timerCtl(String name, int func) {
		boolean ok2trace = (name != null);

		// Get the current time, and see if its in the map
		long endMillis = (new Date()).getTime();
		// pTimers stays null until the first set, so lookups before any timerSet or reset mark
		// yield no start time.
		Long lStart = ((name != null) && (pTimers != null)) ? (Long)pTimers.get(name) : null;

		// What's the elapsed time
		long startMillis = (lStart != null) ? lStart.longValue() : 0;
		// With no recorded start, startMillis is 0 and the result is the absolute clock value, not
		// an elapsed time.
		long retValue  = endMillis - startMillis;
		switch(func) {
			case 0:
				// Timer mark called: clear the start time, if the start time was set
				if(startMillis > 0) {
					pTimers.remove(name);
				}
			break;
			case 1:
				// Timer set: Set the start time: Note - no timing takes place
				retValue = endMillis;
				ok2trace = false;
			case 2:
				// Timer set: create/add/reset the start time
				if(pTimers == null) {
					pTimers = new HashMap();
				}
				pTimers.put(name, new Long(endMillis));
			break;
			case 3:
			default:
			break;
		}

		if( ok2trace ) {
			// Write a trace to the diagnostic log
			Trace.output(Trace.DETAIL + 1, name + "=" + retValue, false);
		}

		return(retValue);
	}

	/**
	* Error Trace.
	*/
	public static void error(String msg) {
		output(Trace.ERROR,msg);
	}

	/**
	* Error Trace.
	*/
	public static void error(Exception e) {
		output(Trace.ERROR,e);
	}

	/**
	* Information Trace.
	*/
	public static void info(String msg) {
		output(Trace.INFO,msg);
	}

	/**
	* Information Trace.
	*/
	public static void info(Exception e) {
		output(Trace.INFO,e);
	}

	/**
	* Summary Trace.
	*/
	public static void summary(String msg) {
		output(Trace.SUMMARY,msg);
	}

	/**
	* Summary Trace.
	*/
	public static void summary(Exception e) {
		output(Trace.SUMMARY,e);
	}

	/**
	* Debug Trace.
	*/
	public static void debug(String msg) {
		output(Trace.DEBUG,msg);
	}

	/**
	* Debug Trace.
	*/
	public static void debug(Exception e) {
		output(Trace.DEBUG,e);
	}

	/**
	* Detailed Trace.
	*/
	public static void detail(String msg) {
		output(Trace.DETAIL,msg);
	}

	/**
	* Detailed Trace.
	*/
	public static void detail(Exception e) {
		output(Trace.DETAIL,e);
	}

	/**
	* Diagnostic Trace.
	*/
	public static void diagnostic(String msg) {
		output(Trace.DIAGNOSTIC,msg);
	}

	/**
	* Diagnostic Trace.
	*/
	public static void diagnostic(Exception e) {
		output(Trace.DIAGNOSTIC,e);
	}
	
	
	/**
	* Custom Trace.
	*/
	public static void custom(int level, String msg) {
		output(level,msg);
	}
	
	/**
	* Exception trace at the given level.
	*/
	public static void diagnostic(int level, Exception e) {
		output(level, e);
	}

	/**
	 * Stringify the output.
	 */
	private synchronized static void output(int level, Exception e) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(bs));
		// The header and the stack trace are two separate writes; the trace text is written with
		// fCont true, so it gets no timestamp prefix.
		output(level, "-=-+-=-+-> Exception - stack trace...", false);
		output(level, bs.toString(), true);
	}
	
	/**
	 * Standard Output, ensure synchronized.
	 */
	private synchronized static void output(int level, String msg) {
		output(level, msg, false);
	}

	/**
	 * Output the trace to the output stream
	 */
	private synchronized static void output(int level, String msg, boolean fCont) {
		// Level of 0, i.e. none - don't trace
		if(iLevel <= 0) {
			return;
		}

		// Skip null messages and levels above the trace level
		if( (msg == null) || (level > iLevel) ) {
			return;
		}

		Date d;
		DateFormat df;
		String type = ""+level;

		init();
		
		// Labels go from the highest band down; an in-between level, for example 650, becomes
		// "Debug.650". A level below ERROR keeps its bare number as its label.
		if(level >= Trace.DIAGNOSTIC) {
			String l = level != Trace.DIAGNOSTIC ? "." + level : "";
			type= "Diagnostic" + l;
		
		} else if (level >= Trace.DETAIL) {
			String l;
			if (level == Trace.DETAIL + 1) {
				l = ":timing";
			} else {
				l = level != Trace.DETAIL ? "." + level : "";
			}
			type = "Detail" + l;
		
		} else if (level >= Trace.DEBUG) {
			String l = level != Trace.DEBUG ? "." + level : "";
			type = "Debug" + l;

		} else if (level >= Trace.SUMMARY) {
			String l = level != Trace.SUMMARY ? "." + level : "";
			type = "Summary" + l;

		} else if (level >= Trace.INFO) {
			String l = level != Trace.INFO ? "." + level : "";
			type = "Info" + l;
		
		} else if (level >= Trace.ERROR) {
			String l = level != Trace.ERROR ? "." + level : "";
			type = "Error" + l;

		}

		try {
			// Keep an already open log file, otherwise open it if configured
			if(fLog == null && sFile != null) {
				fLog = new FileOutputStream(sFile, true);
			}
		} catch(Exception e) {
			fLog = null;
		}

		try {
			if(fCont == false) {
				// Get the current date and time
				d = new Date();
				df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
				String time = df.format(d);
				msg = new String("[" + time + " (" + type + ")] " + msg);
			}
		} catch(Exception e) {
		}
		// output the message to the stream
		if(fLog != null) {
			try {
				fLog.write(msg.getBytes());
				fLog.write(sNL.getBytes());
				fLog.flush();
			} catch(Exception e) {
			}
			// Unless retain-file-open is set, the file is closed after every message and opened
			// again on the next one.
			if(bRFO == false) {
				try {
					fLog.close();
				} catch(Exception e) {
				}
				fLog = null;
			}
		} else {
			System.out.println(msg);
		}
	}

	/**
	 * Do any initialiations required
	 */
	private static void init() {
		// This is only called from inside the synchronized output, so the flag check needs no
		// extra locking.
		if(bUninitialized) {
			// initialisation goes here
			bUninitialized = false;
		}
	}

	/**
	 * Levels are spaced by 100 so custom levels between the named ones fall into the band below.
	 */
	public static final int NONE = 0;
	public static final int ERROR = 300;
	public static final int INFO = 400;
	public static final int SUMMARY = 500;
	public static final int DEBUG = 600;
	public static final int DETAIL = 700;
	public static final int DIAGNOSTIC = 800;
	public static final int DEFAULT = Trace.ERROR;

	private static String sNL = "\n";
	private static HashMap pTimers = null;
	private static String sFile = null;
	private static FileOutputStream fLog = null;
	private static int iLevel = Trace.DEFAULT;
	private static boolean bUninitialized = true;
	private static boolean bRFO = false;
} // end of class
