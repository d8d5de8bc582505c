/*
 * Holds, in static fields, where the application's sources, classes and jars are kept, and which
 * compiler to use. Setting the directories resets JavaClassLoader, and the loader reads the class
 * and jar directories through the package-private getters.
 */
package com.calrovio.core;

/**
 * Where the application's Java sources, classes and jars are kept, and which compiler builds
 * them. The source directory and compiler are kept for a runtime compiler; the loader reads the
 * other two.
 */
public final class JavaClass {

	/**
	 * All null until set.
	 */
	private static String sourceDirectory, classDirectory, jarDirectory, javaCompiler;

	private JavaClass() {
	}

	public static void setClassDirectory(String sourceDir, String classDir, String jarDir) {
		sourceDirectory = sourceDir;
		classDirectory = classDir;
		jarDirectory = jarDir;
		// The loader is reset whenever the directories change.
		JavaClassLoader.reset();
	}

	public static void setJavaCompiler(String compiler) {
		javaCompiler = compiler;
	}

	/**
	 * Package-private, for the loader.
	 */
	static String getClassDirectory() {
		return classDirectory;
	}

	static String getJarDirectory() {
		return jarDirectory;
	}
}
