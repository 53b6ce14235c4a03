/*
 * Serves files from a content root directory over HTTP. startHttpServer binds the JDK HttpServer
 * to the configured port and routes every path to PtHandler. PtHandler maps the request path onto
 * the root, answers 404 for anything whose canonical path falls outside the root, and streams the
 * file back. The root is read again on every request, so setContentRootDir takes effect even after
 * start.
 */
package com.briraria.server.nodeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class EmbedHttpServer {
	private String contentRootDir = "../content_root";
	private String httpServerPort="8080";
	private HttpServer hs;
	
	public EmbedHttpServer(String contentRootDir,String httpServerPort){
		this.contentRootDir = contentRootDir;
		this.httpServerPort = httpServerPort;
	}

	public String getContentRootDir() {
		return contentRootDir;
	}

	public void setContentRootDir(String contentRootDir) {
		this.contentRootDir = contentRootDir;
	}

	public String getHttpServerPort() {
		return httpServerPort;
	}

	/**
	 * 启动httpserver
	 */
	public void startHttpServer(){
		try {
			// Backlog 0 leaves the queue length to the system default. A non-numeric port throws
			// NumberFormatException, which this catch does not handle.
			hs = HttpServer.create(new InetSocketAddress(Integer.parseInt(httpServerPort)), 0);
			hs.createContext("/", new PtHandler());
			// A null executor runs handlers on the thread created by start, so requests are
			// handled one at a time.
			hs.setExecutor(null);
			hs.start();
			System.out.println("---HttpServer Started.---");
			System.out.println("Listening on port " + hs.getAddress());
			System.setProperty("httpServerContentRootDir", contentRootDir);
			System.out.println("Content root dir at  " + contentRootDir);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.err.println("HttpServer start failed!");
		}
	}

	public void setHttpServerPort(String httpServerPort) {
		this.httpServerPort = httpServerPort;
	}

	/**
	 * 按请求路径返回内容根目录下文件的handler
	 */
	class PtHandler implements HttpHandler {
		public void handle(HttpExchange he) throws IOException {
			// A path outside the root or a missing file gets 404 before any file is opened.
			InputStream fis;
			try {
				fis = getFileByPath(he.getRequestURI().getPath());
			} catch (FileNotFoundException e) {
				he.sendResponseHeaders(404, -1);
				he.close();
				return;
			}
			try {
				he.sendResponseHeaders(200, fis.available());
				OutputStream os = he.getResponseBody();
				byte[] buffer = new byte[1024];
				int c = 0;
				while ((c = fis.read(buffer)) != -1) {
					os.write(buffer, 0, c);
				}
				os.close();
			} finally {
				fis.close();
			}

		}

		private FileInputStream getFileByPath(String path)
				throws IOException {
			// The request path is appended to the root unchanged: root ../content_root and
			// /a/b.txt give ../content_root/a/b.txt. A request for / alone canonicalizes to the
			// root itself, lacks the trailing separator and gets 404.
			File file = new File(contentRootDir + path);
			// 只允许访问内容根目录下的文件
			String rootPath = new File(contentRootDir).getCanonicalPath();
			if (!file.getCanonicalPath().startsWith(rootPath + File.separator)) {
				throw new FileNotFoundException(path);
			}
			return new FileInputStream(file);
		}
	}
}
