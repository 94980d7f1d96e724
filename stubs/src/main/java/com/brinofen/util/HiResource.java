/* Stand-in for the host platform's resource lookup (see README: stubs/). */
package com.brinofen.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class HiResource {
	public static URL getResource(String name) {
		URL url = Thread.currentThread().getContextClassLoader().getResource(name);
		File f = new File(name);
		try {
			return url != null ? url : f.isFile() ? f.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
