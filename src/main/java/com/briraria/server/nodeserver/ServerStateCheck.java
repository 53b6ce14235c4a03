/*
 * Exits the process if something already accepts connections on the configured port.
 */
package com.briraria.server.nodeserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ServerStateCheck {

	private int port;

	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	public void checkPortActive(){
		Socket socket = new Socket();
		
		SocketAddress sockAddress = new InetSocketAddress(port);
	
		try {
			// The message says the server is already running and cannot start again. A refused
			// connection returns normally.
			socket.connect(sockAddress);
			System.out.println("server服务已启动,不能重复启动");
			System.exit(-1);
		} catch (IOException e) {		
		}

	}

	public static void main(String[] args) {
	}
}
