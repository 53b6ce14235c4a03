/*
 * Boots the node server. main resolves the server home and configures log4j from its conf
 * directory. It registers conf as a class-path directory, and conf, lib, modules/product,
 * modules/nodeserver and modules/mom as extension directories. runSpringServer then builds a
 * URLClassLoader over these and passes it, with the same directory list, to SpringServer. The
 * loader is built once and cached, so directories added after the first getClassLoader call are
 * ignored. After Spring starts, main prints the elapsed seconds and calls
 * startServerInform.startServerSocket.
 */
package com.briraria.server.nodeserver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.PropertyConfigurator;

public class Main {
	public static final String TASK_DEFAULT_CLASS = "com.briraria.server.nodeserver.SpringServer";

	private File serverHome;

	/**
	 * Directories placed on the class path as they are, without scanning for jars. Being a set, it
	 * keeps one copy of a duplicate File, and its iteration order is unspecified.
	 */
	private Set<File> serverClassPath = new HashSet<File>(5);

	/**
	 * Scanned for .jar and .zip files by getClassLoader and for Spring XML by SpringServer. The
	 * list order decides URL order.
	 */
	private List<File> extensionsDir = new ArrayList<File>(5);

	private ClassLoader classLoader;
	
	private List<File> springFiles = new ArrayList<File>();
	
	private static StartServerInform startServerInform = new StartServerInform(); 
	
	public List<File> getExtensionsDir() {
		return extensionsDir;
	}

	public void setExtensionsDir(List<File> extensionsDir) {
		this.extensionsDir = extensionsDir;
	}

	public List<File> getSpringFiles() {
		return springFiles;
	}

	public void setSpringFiles(List<File> springFiles) {
		this.springFiles = springFiles;
	}

	public void initLog4j(String serverHome) {
		String configFile = serverHome +File.separator  + "conf" + File.separator + "log4j.properties";
		PropertyConfigurator.configure(configFile);
		System.out.println("log4j inited using "+ configFile);
	
	}
	
	public static void main(String[] args) {
		if (args.length == 0) {
			return;
		}
		// Any failure during start is printed and ends the process with status -1. A first
		// argument other than start or stop does nothing.
		if (args[0].equalsIgnoreCase("start")) {
			try{		
			   	long begin = System.currentTimeMillis();
            	System.out.println("Spring Server starting");
            	Main nodeserver = new Main();
            	nodeserver.initLog4j(nodeserver.getServerHome().getAbsolutePath());
            	// configure class path
            	File confDir = new File(nodeserver.getServerHome(), "conf");
            	nodeserver.addClassPath(confDir);
            	nodeserver.addExtensionDirectory(confDir);
            	
            	File homeLibDir = new File(nodeserver.getServerHome(), "lib");
            	nodeserver.addExtensionDirectory(homeLibDir);
            	
            	File springModulesDir = new File(nodeserver.getServerHome(), "modules");
            	
            	File[] moduleFiles = nodeserver.getOrderFiles(springModulesDir.getAbsolutePath());
            	for (File moduleDir : moduleFiles) {
            		nodeserver.addExtensionDirectory(moduleDir); // configure the
                    // extensions path
            	}
            	
            	nodeserver.runSpringServer();
            	long end = System.currentTimeMillis();
            	System.out.println("Spring Server started in " + ((end - begin) / 1000.0f) + " seconds.");
            	startServerInform.startServerSocket();
			}catch(Exception e){
            	e.printStackTrace();
            	System.out.println("Server start failed!");
            	System.exit(-1);	
            }
        }else if(args[0].equalsIgnoreCase("stop")){
        	// Ends only this process, with status -1.
        	System.exit(-1);
        }
	}

	private void addExtensionDirectory(File extensionDir) {
		extensionsDir.add(extensionDir);
	}

	/**
	 * @return Returns the server home dir.
	 */
	private File getServerHome() {
		// Checks the server.home property first, then the location of the jar holding this class,
		// then ../. relative to the working directory. The last two write their result back into
		// server.home.
		if (serverHome == null) {
			// look in system properties
			if(System.getProperty("server.home") != null)
				serverHome = new File(System.getProperty("server.home"));
			// standalone jar?
			if (serverHome == null) {
				URL url = Main.class.getClassLoader().getResource(
						"com/briraria/server/nodeserver/Main.class");
				if (url != null) {
					try {
						// If Main.class is not inside a jar, the cast fails. The exception is
						// caught below, serverHome stays null and the fallback applies.
						JarURLConnection jarConnection = (JarURLConnection) url
								.openConnection();
						url = jarConnection.getJarFileURL();
						// Resolving .. against the jar URL gives the parent of the jar's
						// directory: file:/opt/srv/lib/boot.jar gives file:/opt/srv/.
						URI baseURI = new URI(url.toString()).resolve("..");
						serverHome = new File(baseURI).getCanonicalFile();
						System.setProperty("server.home",
								serverHome.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			if (serverHome == null) {
				// fall back to the parent of the current directory
				serverHome = new File("../.");
				System.setProperty("server.home", serverHome.getAbsolutePath());
			}
		}
		return serverHome;

	}

	public ClassLoader getClassLoader() throws MalformedURLException {
		if (classLoader == null) {
			classLoader = Main.class.getClassLoader();
			// With nothing registered, Main's own loader is used. Otherwise class-path directories
			// come first, then each extension directory's archives, with Main's loader as parent.
			if (!extensionsDir.isEmpty() || !serverClassPath.isEmpty()) {
				ArrayList<URL> urls = new ArrayList<URL>();
				
				Iterator<File> iter = serverClassPath.iterator();
				while (iter.hasNext()) {
					File dir = iter.next();
					urls.add(dir.toURL());
				}
				Iterator<File> iter1 = extensionsDir.iterator();
				while (iter1.hasNext()) {
					File dir = iter1.next();
					if (dir.isDirectory()) {
						File[] files = dir.listFiles();
						if (files != null) {
							// Sorting gives a fixed jar order within a directory. String.compareTo
							// is case-sensitive, so B.jar precedes a.jar.
							Arrays.sort(files, new Comparator(){
								public int compare(Object o1, Object o2){
									File f1 = (File)o1;
									File f2 = (File)o2;
									return f1.getName().compareTo(f2.getName());
								}
							});
							for (int j = 0; j < files.length; j++) {
								if (files[j].getName().endsWith(".zip") || files[j].getName().endsWith(".jar")) {
									urls.add(files[j].toURL());
								}
							}
						}
					}
				}
				URL[] u = new URL[urls.size()];
				urls.toArray(u);
				classLoader = new URLClassLoader(u, classLoader);
			}
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		return classLoader;
	}
	
	public void runSpringServer(){
		try {
			SpringServer springServer = new SpringServer(getClassLoader(),
					extensionsDir);
			springServer.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
	
	}
	
	public void runTaskClass(List<String> tokens) throws Throwable {
		System.out.println("SERVER_HOME: " + getServerHome());
		ClassLoader cl = getClassLoader();
		// Loading a Spring class first makes a missing Spring jar fail here with
		// ClassNotFoundException, before the task runs.
		cl.loadClass("org.springframework.context.support.FileSystemXmlApplicationContext");
		
		Thread.currentThread().setContextClassLoader(cl);
		try {
			String[] args = tokens.toArray(new String[tokens.size()]);
			Class task = cl.loadClass(TASK_DEFAULT_CLASS);
			Method runTask = task.getMethod("main", new Class[]{String[].class});
			// SpringServer.main treats the tokens as directories to scan. Unwrapping
			// InvocationTargetException rethrows the task's own exception.
			runTask.invoke(null, new Object[]{args});
		} catch (InvocationTargetException e) { 
            throw e.getCause();
        }
	}


	private File[] getOrderFiles(String filepath) {
		// Fixed order: product, nodeserver, mom. The directories need not exist. This order sets
		// their jar order in the class loader and the order in which Spring configs are collected.
		File[] files = new File[3];
		files[0] = new File(filepath, "product");
		files[1] = new File(filepath, "nodeserver");
		files[2] = new File(filepath, "mom");
		return files;
	}
	
	public void addClassPath(File classpath){
		serverClassPath.add(classpath);
	}
	public Set<File> getServerClassPath() {
		return serverClassPath;
	}

	public void setServerClassPath(Set<File> serverClassPath) {
		this.serverClassPath = serverClassPath;
	}

	public List<File> getExtensionsClassPath() {
		return extensionsDir;
	}

	public void setExtensionsClassPath(List<File> extensionsClassPath) {
		this.extensionsDir = extensionsClassPath;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
