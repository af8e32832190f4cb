/*
 * Writes queued TranObjects to a socket from its own thread: setMsg adds to an unbounded queue
 * from any thread, and run takes them in order and writes each one's toString as UTF-8, flushing
 * after every message.
 */
package net.mibetor.hongbao.client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.mibetor.hongbao.common.TranObject;

public class ClientOutputThread extends Thread {
	private DataOutputStream dos;
	private final LinkedBlockingQueue<TranObject> msgs = new LinkedBlockingQueue<TranObject>();
	/**
	 * volatile so setStart(false) from another thread is seen by the loop.
	 */
	private volatile boolean isStart = true;

	public ClientOutputThread(Socket socket) {
		try {
			dos = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	/** Queues the object; it is written as its JSON, in the order given. */
	public void setMsg(TranObject msg) {
		msgs.add(msg);
	}

	@Override
	public void run() {
		try {
			// what was queued before setStart(false) is still written
			while (isStart || !msgs.isEmpty()) {
				// The 200 ms timeout makes the loop recheck isStart even when no message arrives.
				TranObject msg = msgs.poll(200, TimeUnit.MILLISECONDS);
				if (msg != null) {
					// A write failure ends the thread; messages still queued are then never sent.
					dos.write(msg.toString().getBytes("UTF-8"));
					dos.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
