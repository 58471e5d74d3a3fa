package app.download;

/**
 * Creates the destination directory before extracting the archive.
 */
public class ZipUtility {
		public static void unzip(String zipFile, String destinationPath) throws b6.a_2 {
		FileUtility.createDirectory(destinationPath);
		new x5.b_2(zipFile).a(destinationPath);
	}
}
