/*
 * Command-line client that sends a local file to a spool server, or fetches one from it, over a
 * socket. Each call opens its own connection and writes a header of big-endian longs: a direction
 * code (0 to send, 1 to fetch) and then the ID. For a send, the length and the file bytes follow.
 * For a fetch, the server replies with a length and then the bytes.
 */
package com.solmeza.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;

// Simple Storage Locator: command line interface to image spools
public class SSLPipe {
	private String					sHost			= null;
	private int						iPort			= 0;

	public SSLPipe(String sHost, int iPort) {
		this.sHost = sHost;
		this.iPort = iPort;
	}

	// SSLPipe host port push|pull id file
	public static void main(String[] argv) {
		// Arguments are host, port, verb, id and file. Any verb other than push performs a pull,
		// and missing arguments throw before anything is sent.
		SSLPipe pPipe	= new SSLPipe(argv[0], Integer.parseInt(argv[1]));
		long nID		= Long.parseLong(argv[3]);
		boolean bOK		= "push".equals(argv[2]) ?
			pPipe.push(nID, argv[4]) : pPipe.pull(nID, argv[4]);
		System.out.println(argv[2] + " " + nID + (bOK ? " OK" : " failed"));
	}

	// image to remote spool
	public boolean push(long nID, String sPath) {
		boolean bOK				= false;
		int nBlockSize			= 2048;
		int nBytes				= 0;
		byte vBuf[]				= new byte[nBlockSize];
		File fFile				= null;
		FileInputStream pIn		= null;
		DataOutputStream pOut	= null;
		Socket pSocket			= null;

		try {
			// open file
			fFile	= (sPath != null) ? new File(sPath) : null;
			pIn		= (fFile != null) ? new FileInputStream(fFile) : null;

			pSocket	= new Socket(sHost, this.iPort);
			pOut = new DataOutputStream(new BufferedOutputStream(
					pSocket.getOutputStream()));

			// pIn is null only when sPath is null; then nothing is sent and the result is false.
			if (pIn != null && pOut != null) {
				long nRead = 0;
				long nLen = fFile.length();

				// send message
				pOut.writeLong(0);
				pOut.flush();
				pOut.writeLong(nID);
				pOut.flush();
				pOut.writeLong(nLen);
				pOut.flush();

				// send file
				while (nRead >= 0 && nRead < nLen) {
					nBytes = pIn.read(vBuf, 0, nBlockSize);
					if (nBytes > 0) {
						pOut.write(vBuf, 0, nBytes);
						pOut.flush();
						nRead += nBytes;
					} else
						nRead = -1;
				}

				// success if the whole file went
				bOK = (nRead == nLen);
			}
		} catch (Exception e) {
			Trace.error(e);
			bOK = false;
		} finally {
			try {
				if (pIn != null) pIn.close();
				if (pSocket != null) pSocket.close();
			} catch (Exception e) {
				Trace.error(e);
			}
		}

		return bOK;
	}

	// get image from remote spool
	public boolean pull(long nID, String sPath) {
		boolean bOK				= false;
		int nBlockSize			= 2048;
		int nBytes				= 0;
		byte vBuf[]				= new byte[nBlockSize];
		File fFile				= null;
		FileOutputStream pOut	= null;
		DataInputStream pIn		= null;
		DataOutputStream pReq	= null;
		Socket pSocket			= null;

		try {
			// open file
			fFile	= (sPath != null) ? new File(sPath) : null;
			// The destination is created or truncated before connecting, so a failed pull can
			// leave an empty or partial file.
			pOut		= (fFile != null) ? new FileOutputStream(fFile) : null;

			pSocket	= new Socket(sHost, this.iPort);
			pIn = new DataInputStream(new BufferedInputStream(
					pSocket.getInputStream()));
			pReq = new DataOutputStream(new BufferedOutputStream(
					pSocket.getOutputStream()));

			if (pIn != null && pOut != null) {
				long nRead = 0;
				long nLen = 0;

				// send request
				pReq.writeLong(1);
				pReq.flush();
				pReq.writeLong(nID);
				pReq.flush();

				// get size
				nLen = pIn.readLong();

				while (nRead >= 0 && nRead < nLen) {
					nBytes = pIn.read(vBuf, 0, nBlockSize);
					if (nBytes > 0) {
						pOut.write(vBuf, 0, nBytes);
						pOut.flush();
						nRead += nBytes;
					} else
						nRead = -1;
				}

				// success if all the announced bytes came
				bOK = (nRead == nLen);
			}
		} catch (Exception e) {
			Trace.error(e);
			bOK = false;
		} finally {
			try {
				if (pOut != null) pOut.close();
				if (pSocket != null) pSocket.close();
			} catch (Exception e) {
				Trace.error(e);
			}
		}

		return bOK;
	}
}
