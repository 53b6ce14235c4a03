package com.briraria.server.nodeserver;

import java.io.IOException;
import java.net.ServerSocket;

public class StartServerInform {
	private static final int SERVER_PORT = 8099;

	/**
	 * 占用服务端口,使重复启动的server退出
	 */
	public void startServerSocket() throws IOException {
		ServerStateCheck serverStateCheck = new ServerStateCheck();
		serverStateCheck.setPort(SERVER_PORT);
		serverStateCheck.checkPortActive();
		// Holding this port marks a running server; if another process already holds it, this
		// constructor throws instead of binding.
		ServerSocket serverSocket = new ServerSocket(SERVER_PORT);
		// Listens for as long as the process lives; a connection only tells that the server is up.
		while (true) {
			serverSocket.accept().close();
		}
	}
}
