package app.download;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The files bundled in the APK's assets.
 */
public class SystemAssetFileUtility {
    private static final String TUTORIAL_ASSET_FOLDER = "tutorial";

    /**
     * Copies the bundled tutorial pages into cache/tutorial/, replacing files of the same name.
     */
    public static void forceCopyTutorialFilesToDisk(Context context) throws IOException {
        File tutorialDirectory = new File(FileUtility.getCacheDirectory(context), TUTORIAL_ASSET_FOLDER);
        // Only names are listed, and each is opened as a file, so the tutorial folder must hold
        // plain files, not sub-folders.
        for (String name : context.getAssets().list(TUTORIAL_ASSET_FOLDER)) {
            try (InputStream in = context.getAssets().open(TUTORIAL_ASSET_FOLDER + "/" + name)) {
                // FileUtils makes cache/tutorial as needed and overwrites existing files; files
                // there that are not bundled are kept.
                FileUtils.copyInputStreamToFile(in, new File(tutorialDirectory, name));
            }
        }
    }
}
