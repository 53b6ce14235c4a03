/*
 * Starts a Spring application context from configuration packed in jars. Every .jar directly
 * inside each given directory is scanned for entries named META-INF/spring…xml. The collected
 * names become config locations for a ClassPathXmlApplicationContext, created reflectively through
 * the supplied class loader. This class has no compile-time Spring reference. The locations
 * resolve only if those jars are on that loader's class path.
 */
package com.briraria.server.nodeserver;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SpringServer {
	private static final String APPLICATION_CONTEXT_CLASS = "org.springframework.context.support.ClassPathXmlApplicationContext";

	private List<File> libDirs;
	
	private ClassLoader classLoader;
	
	public SpringServer(ClassLoader classLoader, List<File> libDirs) {
		this.classLoader = classLoader;

		this.libDirs = libDirs;
	}
	
	
	
	/**
	 * Any exception from startSpring ends the process with status -1.
	 */
	public void start() {
		try {
			startSpring();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Spring Server start failed");
			System.exit(-1);
		}
	}
	
	private void startSpring() throws Exception{
		List<String> configLocations = new ArrayList<String>();
		// libDirs also holds conf and module directories that may not exist; listFiles then
		// returns null and the directory is skipped.
		for(File libDir :libDirs){
			File[] jarFiles = libDir.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name) {
					if (name.endsWith(".jar")) return true;
					return false;
				}
			});
			if (jarFiles == null) continue;
			for(File file : jarFiles){
				try {
					JarFile jarFile = new JarFile(file);
					Enumeration<JarEntry> entries = jarFile.entries();
					while(entries.hasMoreElements()){
						JarEntry entry = entries.nextElement();
						// The prefix test also matches names such as META-INF/spring-extra.xml.
						// The same entry name found in two jars is added twice.
						if(entry.getName().startsWith("META-INF/spring") && entry.getName().endsWith(".xml")){
							System.out.println("load: " + file.getAbsolutePath() + "->" + entry.getName());							
							configLocations.add(entry.getName());
						}
					}
					jarFile.close();
				} catch (IOException e) {
					// A jar that cannot be opened or read is printed and skipped; scanning goes
					// on.
					e.printStackTrace();
				}	
			}
		}
		try {
			String[] locations = configLocations.toArray(new String[configLocations.size()]);
			Class applicationContextClass = classLoader.loadClass(APPLICATION_CONTEXT_CLASS);
			applicationContextClass.getConstructor(new Class[]{String[].class}).newInstance(new Object[]{locations});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		
	}

	public void stop() {
	}

	/**
	 * 以线程上下文类加载器启动args所列目录下jar中的spring配置
	 */
	public static void main(String[] args) {
		List<File> libDirs = new ArrayList<File>();
		for (String arg : args) {
			libDirs.add(new File(arg));
		}
		new SpringServer(Thread.currentThread().getContextClassLoader(), libDirs).start();
	}

	
}
