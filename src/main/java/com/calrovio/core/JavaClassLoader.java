/*
 * Builds one URLClassLoader on the first class lookup and keeps it in a static field until
 * setParent or reset clears it; getLogic and exists load classes through it. Its search order is
 * the class directory, then the .jar files of the jar directory, then each entry of the jar path.
 * JavaPackage.setJarPath calls reset, so a changed path applies from the next lookup on, while
 * classes already loaded keep the loader that defined them.
 */
package com.calrovio.core;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Loads the application's classes from JavaClass's class directory, the jars in its jar
 * directory and JavaPackage's jar path. The loader is built again after a setting changes.
 */
public final class JavaClassLoader {

	private static ClassLoader parent = JavaClassLoader.class.getClassLoader();
	private static ClassLoader loader;

	private JavaClassLoader() {
	}

	/**
	 * null restores the default parent, the loader of this class.
	 */
	public static synchronized void setParent(ClassLoader parent) {
		JavaClassLoader.parent = parent == null ? JavaClassLoader.class.getClassLoader() : parent;
		// Dropping the cached loader makes the next lookup build a new one under the new parent.
		loader = null;
	}

	static synchronized void reset() {
		loader = null;
	}

	private static synchronized ClassLoader loader() {
		if (loader == null) {
			ArrayList<URL> urls = new ArrayList<>();
			add(urls, JavaClass.getClassDirectory());
			// listFiles returns null when the path is not a readable directory, which leaves no
			// jars, and the order of the jars it lists is not defined.
			File[] jars = JavaClass.getJarDirectory() == null ? null
				: new File(JavaClass.getJarDirectory()).listFiles((d, name) -> name.endsWith(".jar"));
			if (jars != null) {
				for (File jar : jars) {
					add(urls, jar.getPath());
				}
			}
			if (JavaPackage.getJarPath() != null) {
				for (String path : JavaPackage.getJarPath().split(File.pathSeparator)) {
					add(urls, path);
				}
			}
			loader = new URLClassLoader(urls.toArray(new URL[0]), parent);
		}
		return loader;
	}

	private static void add(ArrayList<URL> urls, String path) {
		if (!StringUtility.isWhite(path)) {
			try {
				urls.add(new File(path.trim()).toURI().toURL());
			} catch (Exception e) {
				throw new SORuntimeException("Invalid class path " + path, e);
			}
		}
	}

	public static boolean exists(String className) {
		try {
			getLogic(className, false);
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	public static Class getLogic(String className) throws ClassNotFoundException {
		return getLogic(className, true);
	}

	/**
	 * resolve: whether the class is initialised as it is loaded.
	 */
	public static Class<?> getLogic(String className, boolean resolve) throws ClassNotFoundException {
		return Class.forName(className, resolve, loader());
	}
}
