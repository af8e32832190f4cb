/*
 * Opens one TCP connection to the given host and port and splits it into a reading thread and a
 * writing thread that share the socket. Until start succeeds both getters return null, which
 * MessageServiceTest checks after a refused connection.
 */
package net.mibetor.hongbao.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Client {
	private String ip;
	private int port;
	private ClientInputThread clientInputThread;
	private ClientOutputThread clientOutputThread;

	public Client(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Connects and starts the reading and writing threads; false when the server can't be reached.
	 */
	public boolean start() {
		try {
			Socket socket = new Socket();
			// Waits at most 5000 ms; a timeout or refusal is an IOException, so start returns
			// false and no thread is started.
			socket.connect(new InetSocketAddress(ip, port), 5000);
			clientInputThread = new ClientInputThread(socket);
			clientOutputThread = new ClientOutputThread(socket);
			clientInputThread.start();
			clientOutputThread.start();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public ClientInputThread getClientInputThread() {
		return clientInputThread;
	}

	public ClientOutputThread getClientOutputThread() {
		return clientOutputThread;
	}
}
