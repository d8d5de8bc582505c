/*
 * Holds the jar path that JavaClassLoader reads when it builds its loader; setting the path drops
 * the cached loader, so the new path applies from the next class lookup.
 */
package com.calrovio.core;

/**
 * Packages of the application and the jars they come from.
 */
public final class JavaPackage {

	private static String jarPath;

	private JavaPackage() {
	}

	public static Package getPackage(Class<?> c) {
		return c.getPackage();
	}

	/**
	 * Sets the jar files and folders, separated by File.pathSeparator, that JavaClassLoader
	 * loads from.
	 */
	public static void setJarPath(String path) {
		jarPath = path;
		JavaClassLoader.reset();
	}

	static String getJarPath() {
		return jarPath;
	}
}
