/*
 * Runs the packaged server jar as a separate JVM from the working directory, after writing a
 * generated module jar into its modules folder, and checks it from outside. startServer writes the
 * module, launches "start" and polls port 8099 until it answers. Every test shares that one
 * process and its log file. stopServer kills the process and deletes the files written into the
 * working tree. The tests check log text, a marker file made by the module's bean, exit codes,
 * HTTP on port 8080, and runTaskClass called in-process.
 */
package com.briraria.server.nodeserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the packaged server from the repository root, as the README does, with a module of the test's own.
 */
public class MainIT {
	/**
	 * The module jar and page land inside the working tree rather than the temporary folder, so
	 * stopServer must delete them.
	 */
	private static final File HOME = new File(System.getProperty("user.dir"));
	private static final File MODULE_JAR = new File(HOME, "modules/product/test-module.jar");
	private static final File PAGE = new File(HOME, "content_root/test-page.txt");

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File marker;
	private static File serverLog;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// This file appears only if the server's Spring context created the module's bean.
		marker = new File(tmp.getRoot(), "made-by-module");
		writeModule(MODULE_JAR, marker);
		serverLog = tmp.newFile();
		server = run(serverLog, "start");
		// Polls every 100 ms and fails, with the server log as the message, once the process dies
		// or after 600 tries, about 60 seconds.
		for (int i = 0; !listens(8099); i++) {
			assertTrue(read(serverLog), server.isAlive() && i < 600);
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
		MODULE_JAR.delete();
		PAGE.delete();
	}

	@Test
	public void startLoadsModulesAndRefusesSecondStart() throws Exception {
		String output = read(serverLog);
		assertTrue(output, output.contains(MODULE_JAR.getAbsolutePath() + "->META-INF/spring/test-module.xml"));
		assertTrue(output, output.contains("Spring Server started"));
		assertTrue(marker.exists());

		File secondLog = tmp.newFile();
		// A second start and a stop both must end with status 255 while the first server keeps
		// running.
		assertEquals(255, exitOf(run(secondLog, "start")));
		// new String(getBytes()) uses the default charset, the same one read uses to decode the
		// log.
		assertTrue(read(secondLog), read(secondLog).contains(new String("server服务已启动,不能重复启动".getBytes())));
		assertEquals(255, exitOf(run(tmp.newFile(), "stop")));
		assertTrue(server.isAlive());
	}

	@Test
	public void contentRootFilesAreServedAndNothingOutsideIt() throws Exception {
		Files.write(PAGE.toPath(), "a page of the content root".getBytes("UTF-8"));
		String response = get("/test-page.txt");
		assertTrue(response, response.startsWith("HTTP/1.1 200 "));
		// The body follows the blank line that ends the headers.
		assertTrue(response, response.endsWith("\r\n\r\na page of the content root"));
		// A path that climbs above the content root must get 404 even though pom.xml exists there.
		assertTrue(get("/../pom.xml").startsWith("HTTP/1.1 404 "));
	}

	@Test
	public void runTaskClassBuildsContextFromGivenFolder() throws Throwable {
		File dir = tmp.newFolder();
		File taskMarker = new File(tmp.getRoot(), "made-by-task");
		writeModule(new File(dir, "task-module.jar"), taskMarker);
		Main main = new Main();
		main.setExtensionsDir(new ArrayList<File>(Arrays.asList(dir)));
		// The first folder does not exist; the marker proves the call still loaded the module from
		// the second one.
		main.runTaskClass(Arrays.asList(new File(dir, "missing").getPath(), dir.getPath()));
		assertTrue(taskMarker.exists());
	}

	private static void writeModule(File jar, File marker) throws IOException {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("META-INF/spring/test-module.xml"));
		// A java.io.File bean whose init-method createNewFile creates the marker file when the
		// context starts.
		out.write(("<beans xmlns=\"http://www.springframework.org/schema/beans\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
				+ " http://www.springframework.org/schema/beans/spring-beans.xsd\">"
				+ "<bean class=\"java.io.File\" init-method=\"createNewFile\">"
				+ "<constructor-arg type=\"java.lang.String\" value=\"" + marker.getAbsolutePath() + "\"/>"
				+ "</bean></beans>").getBytes("UTF-8"));
		out.close();
	}

	private static Process run(File output, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", "lib/nodeserver.jar"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into the file lets log assertions see both streams.
		return new ProcessBuilder(command).directory(HOME).redirectErrorStream(true).redirectOutput(output).start();
	}

	private static int exitOf(Process process) throws InterruptedException {
		try {
			// Fails instead of hanging if the process runs past 60 seconds; finally kills it
			// either way.
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
			return process.exitValue();
		} finally {
			process.destroy();
		}
	}

	private static boolean listens(int port) {
		try {
			new Socket("localhost", port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String get(String path) throws IOException {
		Socket socket = new Socket("localhost", 8080);
		try {
			// HTTP/1.0 makes the server close the connection after replying, which ends the read
			// loop at -1.
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int c; (c = in.read(buffer)) != -1;) {
				response.write(buffer, 0, c);
			}
			return new String(response.toByteArray(), "UTF-8");
		} finally {
			socket.close();
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
