/*
 * Resolves the code source location of the given class to an absolute directory path. It returns
 * the relative path "." when the location URL cannot be converted to a URI.
 */
package com.quatetix.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * 取类所在jar包（或classes目录）的路径
 */
public class JarUtil {

	private Class<?> clazz;

	public JarUtil(Class<?> clazz) {
		this.clazz = clazz;
	}

	/**
	 * @return 包含该类的jar所在目录；类不在jar中时为classes目录本身
	 */
	public String getJarPath() {
		File file;
		try {
			file = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			// Falls back to the current directory instead of throwing.
			return ".";
		}
		if (file.isFile()) {
			file = file.getParentFile();
		}
		return file.getAbsolutePath();
	}
}
