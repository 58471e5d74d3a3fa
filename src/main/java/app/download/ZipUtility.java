/*
 * Extracts every entry of a zip file into a directory, after asking FileUtility to create that
 * directory.
 */
package app.download;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipUtility {
		public static void unzip(String zipFile, String destinationPath) throws ZipException {
		FileUtility.createDirectory(destinationPath);
		new ZipFile(zipFile).extractAll(destinationPath);
	}
}
