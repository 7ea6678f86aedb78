package com.quararex.a.b;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An image kept in a cache folder, in a file named after its URL.
 */
public class CachedImage {
	private final String strUrl;
	private final File file;

	public CachedImage(String strUrl, String strCacheDir) {
		this.strUrl = strUrl;
		// The file name is the hex of the URL's hash, so one URL always maps to one file.
		file = new File(strCacheDir, Integer.toHexString(strUrl.hashCode()));
	}

	/** The cache file of the image (there or not). */
	public File getFile() {
		return file;
	}

	/** The image, fetched into the cache first if it is not there; null when it cannot be had. */
	public InputStream openStream() {
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				// Fetched into a .part file and renamed afterwards, so a broken fetch never leaves
				// a file that exists() takes as cached.
				File part = new File(file.getPath() + ".part");
				InputStream in = new URL(strUrl).openStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					out.close();
					in.close();
				}
				part.renameTo(file);
			}
			return new FileInputStream(file);
		} catch (IOException e) {
			// Any IO failure, whether in the fetch or in opening the file, gives null.
			return null;
		}
	}
}
