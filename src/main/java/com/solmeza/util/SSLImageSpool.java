package com.solmeza.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

// Simple Storage Locator: run image spooler on set port
public class SSLImageSpool implements Runnable {
	// port for this object
	private int						iPort		= 0;

	// path for image storage
	private String					sSpool		= null;

	// default file extention
	private String					sDefExt		= null;

	// lock extension
	private String					sLockExt	= null;

	// listening server
	private ServerSocket			pListen		= null;

	// read timeout for a client, ms
	protected int					iTimeout	= 30000;

	// constructor
	public SSLImageSpool(int iPort, String sStorLoc) {
		this.iPort = iPort;
		this.sSpool = sStorLoc;
		this.sDefExt = "jpg";		// set default extention
		this.sLockExt = null;		// set default lock extension
	}

	// run spooler: SSLImageSpool port folder
	public static void main(String[] argv) {
		// argv[0] is the port and argv[1] the storage folder. The spooler runs on the calling
		// thread.
		new SSLImageSpool(Integer.parseInt(argv[0]), argv[1]).run();
	}

	// set default extension
	public void setExtension(String sExt) {
		// null is stored as "", so file names then end with a bare ".".
		sDefExt = (sExt != null) ? sExt : "";
	}

	// set lock extension
	public void setLockExtension(String sExt) {
		// null disables lock files. The extension is appended with no dot added.
		sLockExt = sExt;
	}

	// threaded run method
	public void run() {
		// shutdown flag
		boolean bShutdown			= false;

		// loop until listen socket croaks
		while (!bShutdown) {
			try {
				Socket pClient = listen();

				if (pClient != null) {
					int nBlockSize			= 2048;
					byte vBuf[]				= new byte[nBlockSize];
					FileOutputStream pFOut	= null;
					FileInputStream pFIn	= null;

					try {
						DataInputStream pIn		= new DataInputStream(new BufferedInputStream(
									pClient.getInputStream()));
						DataOutputStream pOut	= new DataOutputStream(new BufferedOutputStream(
									pClient.getOutputStream()));
						// The timeout is set before the first read, so every read below can time
						// out.
						pClient.setSoTimeout(iTimeout);	// drop a silent client
						long nDir		= pIn.readLong();	// 0 = pull
						long nID		= mapID(pIn.readLong());
						String sFN		= null;
						long nBytes		= 0;
						long nRead		= 0;

						// pull if directive is zero
						if (nDir == 0) {
							// get file name
							nBytes	= pIn.readLong();
							sFN		= prePull(nID, sDefExt, nBytes);

							Trace.diagnostic("SSL: receiving " + nBytes +
								" bytes " +
								"for " + nID + " (" + sFN + ")");

							pFOut	= new FileOutputStream(sFN);

							// read bytes, write to file
							for (nRead = 0; nRead < nBytes; ) {
								int nTmp = pIn.read(vBuf, 0, nBlockSize);
								if (nTmp > 0) {
									pFOut.write(vBuf, 0, nTmp);
									pFOut.flush();
									nRead += nTmp;
								} else {
									// An early end of stream sets nBytes to -1, so no lock file is
									// made and postPull sees -1.
									nRead = nBytes = -1;
								}
							}

							pFOut.close();
						
							// create lock file for a whole upload, if required
							if (sLockExt != null && nBytes >= 0) {
								File fTmp = 
									new File(sSpool + File.separator + nID +
										sLockExt);
								fTmp.createNewFile();
							}

							// operation complete
							postPull(nID, nBytes, sFN);

						// otherwise push
						} else {
							// get file name
							sFN	= prePush(nID, sDefExt, 0);
							File fIn = new File(sFN);
							pFIn = (fIn != null) ?
								new FileInputStream(fIn) : null;
							// A missing file throws before any size is sent, so the client sees
							// the connection close.
							nBytes = (pFIn != null) ? fIn.length() : 0;

							Trace.diagnostic("SSL: transferring " + nBytes +
								" bytes for " + nID + " (" + sFN + ")");

							// send file size
							pOut.writeLong(nBytes);
							pOut.flush();

							// read bytes from file, write to socket
							for (nRead = 0; nRead < nBytes; ) {
								int nTmp = pFIn.read(vBuf, 0, nBlockSize);
								if (nTmp > 0) {
									pOut.write(vBuf, 0, nTmp);
									pOut.flush();
									nRead += nTmp;
								} else {
									nRead = nBytes = -1;
								}
							}

							pFIn.close();

							// operation complete
							postPush(nID, nBytes, sFN);
						}
					} catch (Exception e) {
						Trace.error(e);
					}

					try {
						if (pFOut != null) pFOut.close();
						if (pFIn != null) pFIn.close();
					} catch (Exception e) {
						Trace.error(e);
					}

					pClient.close();

				} else {
					bShutdown = true;
				}
			} catch (Exception e) {
				Trace.error(e);
				bShutdown = true;
			}
		}
	}

	// hooks to be overridden by subclasses
	protected long mapID(long nID) { return nID; }
	/**
	 * Returns the absolute path under the mangled directories and creates those directories.
	 * Returns null if the path has no parent.
	 */
	protected String prePull(long nID, String sExt, long nSize) {
		String sPath		= null;
		File fDest			= null;
		File fPath			= null;

		try {
			fDest = new File(sSpool + File.separator +
							Misc.mangleToPath(nID) + "." + sExt);
		} catch (Exception e) {
			fDest =  null;
		}

		fPath = (fDest != null) ? fDest.getParentFile() : null;

		if (fPath != null) {
			fPath.mkdirs();				// create missing path
			sPath = fDest.getAbsolutePath();	// get full path
		}

		return sPath;
	}
	protected void postPull(long nID, long nBytes, String sPath) {}
	/**
	 * Unlike prePull, no directories are created and nSize is ignored.
	 */
	protected String prePush(long nID, String sExt, long nSize) {
		return (sSpool + File.separator + Misc.mangleToPath(nID) + "." + sExt);
	}
	protected void postPush(long nID, long nBytes, String sPath) {}

	// do listen, return socket
	private synchronized Socket listen() {
		Socket pClient		= null;

		try {
			if (pListen == null)
				pListen = new ServerSocket(iPort);
			pClient			= (pListen != null) ? pListen.accept() : null;
		} catch (Exception e) {
			Trace.error(e);
			pClient			= null;
		}

		return pClient;
	}
}
