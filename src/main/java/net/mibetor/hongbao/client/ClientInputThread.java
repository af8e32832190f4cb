/*
 * Background reader for a client socket. It appends raw bytes to a 2040-byte buffer, cuts out each
 * complete top-level JSON object by counting braces, and parses it as a TranObject. It then passes
 * every type except REFRESH to the listener on this thread, so setMessageListener must be called
 * before the first such object arrives. The loop ends when the stream closes, or after
 * setStart(false) once the blocked read returns.
 */
package net.mibetor.hongbao.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import net.mibetor.hongbao.common.TranObject;
import net.mibetor.hongbao.common.TranObjectType;

public class ClientInputThread extends Thread {
	private Socket socket;
	private DataInputStream dis;
	private String msg;
	private MessageListener messageListener;
	/**
	 * Volatile so that a setStart(false) from another thread is seen by the loop.
	 */
	private volatile boolean isStart = true;

	public ClientInputThread(Socket socket) {
		this.socket = socket;
		try {
			dis = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	@Override
	public void run() {
		try {
			byte[] bufm = new byte[2040];
			int nLen = 0;
			while (isStart) {
				byte[] buf = new byte[1024 + 16];
				int nRet = dis.read(buf, 0, buf.length);
				if (nRet < 0) {
					break;
				}
				if (nLen + nRet > bufm.length) {
					// an object larger than the buffer cannot be completed; drop it
					nLen = 0;
				}
				System.arraycopy(buf, 0, bufm, nLen, nRet);
				nLen += nRet;
				int nStart = 0;
				int nDepth = 0;
				// split the buffered bytes into complete JSON objects by brace depth
				for (int i = 0; i < nLen; ++i) {
					if (bufm[i] == '{') {
						++nDepth;
					}
					else if (bufm[i] == '}') {
						--nDepth;
					}
					// Line breaks before an object are skipped by moving its start past them.
					if ((bufm[i] == '\n' || bufm[i] == '\r') && nStart == i) {
						++nStart;
						continue;
					}
					if (nDepth == 0) {
						byte[] buf1 = new byte[i + 1 - nStart];
						System.arraycopy(bufm, nStart, buf1, 0, i + 1 - nStart);
						msg = new String(buf1);

						TranObject trans = TranObject.objFromJson(msg);
						nStart = i + 1;

						if (trans != null) {
							if (trans.getType() != TranObjectType.REFRESH)
								messageListener.Message(trans);
						}
					}
				}
				// Shifts the unfinished tail to the front; for example, nLen 300 with nStart 250
				// keeps 50 bytes for the next read.
				System.arraycopy(bufm, nStart, bufm, 0, nLen - nStart);
				nLen -= nStart;
			}
			dis.close();
			if(socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A read or close failure ends the whole process, not just this thread.
			System.exit(0);
		}
	}
}
