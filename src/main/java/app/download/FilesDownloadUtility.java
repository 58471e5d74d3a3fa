/*
 * Keeps cached downloads in step with the session payload: start runs a background thread that
 * builds the cache directory tree, then decides whether to queue a download for each of the help
 * tutorial, the two header images, the assets and the modules. Each decision compares payload
 * paths or versions against files on disk, the initial payload, and values kept in preferences,
 * the asset-version map or ModuleManager. Tutorial and image downloads are finished in their own
 * listeners and announced on the EventBus, while asset and module listeners come from
 * DownloadParams. processModuleFileDownloadComplete unzips a finished module zip and moves it into
 * the runnable directory.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyretra.essenzaapp.data.models.core.Asset;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import crash.CrashReporter;
import de.greenrobot.event.EventBus;
import events.DrawerHeaderEvent;
import events.HeroImageEvent;
import events.WalkthroughCompletedEvent;
import net.lingala.zip4j.exception.ZipException;
import org.apache.commons.io.FileUtils;
import session.AppSession;
import session.ModuleManager;
import requests.DownloadRequest;
import results.Result;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public class FilesDownloadUtility {
	private static final String LOG_TAG = "Essenza.FilesDownloadUtility";
	/**
	 * Fixed names on disk: a downloaded image is renamed to one of these, and
	 * postImageDownloadedEvent switches on them to pick which event to post.
	 */
	private static final String HERO_IMAGE_FILE_NAME_ON_DEVICE = "hero.png";
	private static final String DRAWER_HEADER_IMAGE_FILE_NAME_ON_DEVICE = "drawer_header.png";
	/**
	 * Preference key holding the tutorial zip path whose files were last placed in tutorialPath.
	 */
	private static final String TUTORIAL_ZIP_PATH_CURRENTLY_DOWNLOADED = "TUTORIAL_ZIP_PATH_CURRENTLY_DOWNLOADED";

	/**
	 * All of these paths stay null until initPaths runs on the download thread. Every one except
	 * cachePath ends in a slash, so file names can be appended directly.
	 */
	private String cachePath;
	private String modulesBeingDownloadedPath;
	private String runnableModulesPath;
	private String assetsPath;
	private String tutorialPath;
	private String tutorialBeingDownloadedPath;
	private String imagesPath;
	private final DownloadParams downloadParams;
	/**
	 * Module ids queued during this instance's run, so a module id listed twice in the payload is
	 * queued only once.
	 */
	private HashSet<Integer> downloadingModuleIds;

	private FilesDownloadUtility(DownloadParams downloadParams) {
		this.downloadParams = downloadParams;
		downloadingModuleIds = new HashSet<>();
	}

	/**
	 * Builds an instance and starts its download thread, then returns at once. The returned
	 * instance is what processModuleFileDownloadComplete must be called on, because it relies on
	 * the paths this instance sets.
	 */
	public static FilesDownloadUtility start(final DownloadParams downloadParams) {
		FilesDownloadUtility instance = new FilesDownloadUtility(downloadParams);
		instance.runDownloadSequence();
		return instance;
	}

	private void runDownloadSequence() {
		Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Must come first, because every later step builds file paths from the fields
					// it sets.
					initPaths();

					downloadTutorial();
					// The current and initial payload paths are passed together so
					// doesImageNeedDownloaded can tell when the current payload has gone back to
					// the initial image.
					downloadImage(AppSession.getCurrentPayload().getAppSettings().getAndroidHeroImageFileLocation(), AppSession.getInitialPayload().getAppSettings().getAndroidHeroImageFileLocation()
							, HERO_IMAGE_FILE_NAME_ON_DEVICE, "HERO_IMAGE_PATH_CURRENTLY_DOWNLOADED");
					downloadImage(AppSession.getCurrentPayload().getAppSettings().getLeftNavHeaderImageFileLocation(), AppSession.getInitialPayload().getAppSettings().getLeftNavHeaderImageFileLocation(),
							DRAWER_HEADER_IMAGE_FILE_NAME_ON_DEVICE, "DRAWER_HEADER_IMAGE_PATH_CURRENTLY_DOWNLOADED");
					downloadAssets();
					downloadModules();

				} catch (IOException ioe) {
					Logger.error(LOG_TAG, "IO Error in FilesDownloadUtility.", ioe);
					CrashReporter.logException(ioe);
				}
			}
		});
		downloadThread.start();
	}

	private void createDirectories() throws IOException {
		FileUtility.createDirectory(modulesBeingDownloadedPath);
		FileUtility.createDirectory(runnableModulesPath);
		FileUtility.createDirectory(assetsPath);
		FileUtility.createDirectory(tutorialPath);
		FileUtility.createDirectory(tutorialBeingDownloadedPath);
		FileUtility.createDirectory(imagesPath);

		// Special case for ENG-513: remove the legacy asset directory and clear the asset version cache.
		deleteLegacyAssetDirectory();
	}

	/**
	 * Deletes assets/assetfiles/ when it exists and empties the asset-version map.
	 * doesAssetNeedDownloaded then finds no recorded version for any asset, so every asset is
	 * queued again.
	 */
	private void deleteLegacyAssetDirectory() throws IOException {
		File assetFilesDirectory = new File(assetsPath + "assetfiles/");
		if (!assetFilesDirectory.isDirectory()) {
			return;
		}

		Logger.debug(LOG_TAG, "Special case for ENG-513! Deleting directory and nuking asset version cache!!");
		FileUtils.deleteDirectory(assetFilesDirectory);
		downloadParams.getAssetVersions().clear();
	}

	/**
	 * Example: moduleID 12 with version 3 gives <cache>/modulesBeingDownloaded/12-v3, and the zip
	 * is saved and unpacked there.
	 */
	private String getModuleDownloadPath(PartnerClientModule pcm) {
		return String.format("%s%s-v%s", modulesBeingDownloadedPath, pcm.getModuleID(), pcm.getVersion());
	}

	/**
	 * The arguments are version then moduleId, while the text is moduleId then version: (3, 12)
	 * gives <cache>/runnableModules/12-v3.
	 */
	private String getRunnableModulePath(int version, int moduleId) {
		return String.format("%s%s-v%s", runnableModulesPath, moduleId, version);
	}

	private void initPaths() throws IOException {
		// Both checks throw IllegalArgumentException, which is not an IOException, so it escapes
		// the catch in runDownloadSequence and ends the thread.
		if (downloadParams == null) {
			throw new IllegalArgumentException("params can not be null");
		}
		if (downloadParams.getContext() == null) {
			throw new IllegalArgumentException("params.getContext() can not be null");
		}

		cachePath = FileUtility.getCacheDirectory(downloadParams.getContext()).getPath();

		modulesBeingDownloadedPath = cachePath + "/modulesBeingDownloaded/";
		runnableModulesPath = cachePath + "/runnableModules/";
		assetsPath = cachePath + "/assets/";
		tutorialPath = cachePath + "/tutorial/";
		tutorialBeingDownloadedPath = cachePath + "/tutorialBeingDownloaded/";
		imagesPath = cachePath + "/images/";

		// Directories must exist before any download writes into them.
		createDirectories();
	}

	/**
	 * Decides in this order: no current path gives false; an empty tutorial directory gives true;
	 * a current path equal (ignoring case) to the initial payload's gives false; a stored path
	 * equal to the current one gives false; anything else gives true. Example: initial a.zip,
	 * current b.zip, stored a.zip, with files present, returns true.
	 */
	private boolean doesTutorialNeedDownloaded() {
		String currentPayloadTutorialZipFilePath = AppSession.getCurrentPayload().getAppSettings().getHelpTutorialZipFileLocation();
		String initialPayloadTutorialZipFilePath = AppSession.getInitialPayload().getAppSettings().getHelpTutorialZipFileLocation();

		if (currentPayloadTutorialZipFilePath == null || currentPayloadTutorialZipFilePath.isEmpty()) {
			Logger.debug(LOG_TAG, "There is no zip file path, we can't download anything. Exiting doesTutorialNeedDownloaded(false).");
			return false;
		}

		if (!FileUtility.hasFiles(tutorialPath)) {
			Logger.debug(LOG_TAG, "There are no files in the tutorial directory, it needs downloaded. Exiting doesTutorialNeedDownloaded(true).");
			return true;
		}

		String tutorialZipPathLastSuccessfullyDownloaded = PreferenceStore.getString(TUTORIAL_ZIP_PATH_CURRENTLY_DOWNLOADED);

		if (currentPayloadTutorialZipFilePath.equalsIgnoreCase(initialPayloadTutorialZipFilePath)) {

			// Special case (most likely a sandbox log out): the stored path differs, so clean the tutorial folder and copy the bundled tutorial files again,
			// then store the current path so that the next run finds them in place.
			if (tutorialZipPathLastSuccessfullyDownloaded != null && !tutorialZipPathLastSuccessfullyDownloaded.equalsIgnoreCase(currentPayloadTutorialZipFilePath)) {
				Logger.debug(LOG_TAG, "doesTutorialNeedDownloaded: Special case for (most likely) sandbox log out. Cleaning out tutorial folder on disk and calling " +
						"SystemAssetFileUtility.forceCopyTutorialFilesToDisk. Exiting doesTutorialNeedDownloaded(false).");
				try {
					FileUtils.cleanDirectory(new File(tutorialPath));
					SystemAssetFileUtility.forceCopyTutorialFilesToDisk(downloadParams.getContext());
					PreferenceStore.putString(TUTORIAL_ZIP_PATH_CURRENTLY_DOWNLOADED, currentPayloadTutorialZipFilePath);
				} catch (IOException e) {
					Logger.error(LOG_TAG, "Error cleaning up tutorial zip file and extracting again from assets.", e);
				}
				// Returns false even when the copy fails. In that case the stored path is left
				// unchanged, so the next run attempts the copy again.
				return false;
			}

			Logger.debug(LOG_TAG, "The payload's tutorial file name is the same as the initial payload's tutorial file, it doesn't need downloaded. Exiting doesTutorialNeedDownloaded(false).");
			return false;
		}

		if (tutorialZipPathLastSuccessfullyDownloaded != null && tutorialZipPathLastSuccessfullyDownloaded.equalsIgnoreCase(currentPayloadTutorialZipFilePath)) {
			Logger.debug(LOG_TAG, "The payload's tut file name is the same as what's stored in preferences, we've already downloaded it so it doesn't need downloaded. Exiting doesTutorialNeedDownloaded(false).");
			return false;
		}

		return true;
	}

	private void downloadTutorial() {
		Logger.debug(LOG_TAG, "In downloadTutorial()");

		// A WalkthroughCompletedEvent is posted here on every path that needs no download; only a
		// queued download defers it to the listener.
		if (!doesTutorialNeedDownloaded()) {
			Logger.debug(LOG_TAG, "Tutorial doesn't need downloaded, exiting downloadTutorial()");
			postTutorialReadyEvent();
			return;
		}

		// The static flag is cleared while a new tutorial is downloading.
		WalkthroughCompletedEvent.completed = false;

		final String tutorialZipFileLocation = AppSession.getCurrentPayload().getAppSettings().getHelpTutorialZipFileLocation();

		String url = AppSession.getCurrentPayload().getFileServerUrl() + tutorialZipFileLocation;
		String downloadDirectory = tutorialBeingDownloadedPath;

		// The zip keeps the last segment of its server path as its file name, e.g. help/tut_v2.zip
		// is saved as tut_v2.zip in tutorialBeingDownloaded/.
		final String fileNameToSave = new File(downloadDirectory + tutorialZipFileLocation).getName();

		downloadParams.getRequestQueue().add(new DownloadRequest<>(tutorialZipFileLocation, url, downloadDirectory, fileNameToSave,
				new Response.Listener<String>() {
					@Override
					public void onResponse(final String pathOnServer) {
						try {
							// Old tutorial files are removed before unzipping, so files absent
							// from the new zip do not linger. The zip itself is deleted
							// afterwards, and the path is stored only after a successful unzip.
							FileUtils.cleanDirectory(new File(tutorialPath));

							File downloadedZipFile = new File(tutorialBeingDownloadedPath, fileNameToSave);
							ZipUtility.unzip(downloadedZipFile.getAbsolutePath(), tutorialPath);
							downloadedZipFile.delete();

							PreferenceStore.putString(TUTORIAL_ZIP_PATH_CURRENTLY_DOWNLOADED, pathOnServer);
							postTutorialReadyEvent();
						} catch (Exception e) {
							Logger.error(LOG_TAG, "Error post-processing tutorial zip file.", e);
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				// On a download error no ready event is posted and WalkthroughCompletedEvent.completed
				// stays false.
				Logger.error(LOG_TAG, "Error downloading tutorial! Message: " + err.getMessage(), err.getCause());
			}
		})).setTag(downloadParams.getContext());
	}

	private void postTutorialReadyEvent() {
		EventBus.getDefault().post(new WalkthroughCompletedEvent());
	}

	/**
	 * Posts the event for the hero or drawer header image; any other name posts nothing.
	 */
	private void postImageDownloadedEvent(String fileNameOnDevice) {
		switch (fileNameOnDevice) {
			case HERO_IMAGE_FILE_NAME_ON_DEVICE:
				EventBus.getDefault().post(new HeroImageEvent());
				break;
			case DRAWER_HEADER_IMAGE_FILE_NAME_ON_DEVICE:
				EventBus.getDefault().post(new DrawerHeaderEvent());
				break;
		}
	}


	/**
	 * Decides in this order: no current path gives false; a current path equal (ignoring case) to
	 * the initial payload's gives false, after deleting any file at the device name and posting
	 * its event; a missing file gives true; a stored path equal to the current one gives false;
	 * otherwise true.
	 */
	private boolean doesImageNeedDownloaded(String currentPayloadImagePath, String initialPayloadImagePath, String fileNameOnDevice, String downloadedPreferenceKey) {
		if (currentPayloadImagePath == null || currentPayloadImagePath.isEmpty()) {
			Logger.debug(LOG_TAG, "There is no currentPayloadImagePath, we can't download anything. Exiting doesImageNeedDownloaded(false).");
			return false;
		}

		File imageFile = new File(imagesPath, fileNameOnDevice);

		if (currentPayloadImagePath.equalsIgnoreCase(initialPayloadImagePath)) {

			// Special case (most likely a sandbox log out): delete the file on disk and post the ready event.
			if (imageFile.exists()) {
				Logger.debug(LOG_TAG, "doesImageNeedDownloaded: Special case for (most likely) sandbox log out. " +
						"Deleting file on disk and calling ready event. Exiting doesImageNeedDownloaded(false).");

				imageFile.delete();
				// The event is posted only when a file was actually deleted.
				postImageDownloadedEvent(fileNameOnDevice);
			}

			Logger.debug(LOG_TAG, "The payload's image file name (for " + fileNameOnDevice + ") is the same as the initial payload's image file, it doesn't need downloaded. " +
					"Exiting doesImageNeedDownloaded(false).");
			return false;
		}

		if (!imageFile.exists()) {
			Logger.debug(LOG_TAG, "The cache/images/" + fileNameOnDevice + " file does not exist when we expect it to, it needs downloaded. Exiting doesImageNeedDownloaded(true).");
			return true;
		}

		String lastSuccessfullyDownloadedImagePath = PreferenceStore.getString(downloadedPreferenceKey);
		if (lastSuccessfullyDownloadedImagePath != null && lastSuccessfullyDownloadedImagePath.equalsIgnoreCase(currentPayloadImagePath)) {
			Logger.debug(LOG_TAG, "The payload's image file name (for " + fileNameOnDevice + ") is the same as what's stored in preferences, we've already downloaded it so it doesn't need downloaded. " +
					"Exiting doesImageNeedDownloaded(false).");
			return false;
		}

		return true;
	}


	private void downloadImage(String currentPayloadImagePath, String initialPayloadImagePath, String fileNameOnDevice, String downloadedPreferenceKey) {
		Logger.debug(LOG_TAG, "In downloadImage(" + fileNameOnDevice + ")");

		if (!doesImageNeedDownloaded(currentPayloadImagePath, initialPayloadImagePath, fileNameOnDevice, downloadedPreferenceKey)) {
			Logger.debug(LOG_TAG, "Image doesn't need downloaded, exiting downloadImage(" + fileNameOnDevice + ")");
			return;
		}

		String url = AppSession.getCurrentPayload().getFileServerUrl() + currentPayloadImagePath;
		String downloadDirectory = imagesPath;
		// The download keeps the server file name, e.g. img/hero_v2.png is saved as hero_v2.png,
		// and the listener renames it to the device name.
		final String fileNameToSave = new File(downloadDirectory + currentPayloadImagePath).getName();

		downloadParams.getRequestQueue().add(new DownloadRequest<>(currentPayloadImagePath, url, downloadDirectory, fileNameToSave,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String downloadedValue) {
						try {
							File desiredImageFileName = new File(imagesPath, fileNameOnDevice);
							// A download saved under the device name already is the new file, so it stays.
							if (desiredImageFileName.exists() && !fileNameToSave.equals(fileNameOnDevice)) {
								desiredImageFileName.delete();
							}

							new File(imagesPath, fileNameToSave).renameTo(desiredImageFileName);
							// The value stored here is compared with the payload path in
							// doesImageNeedDownloaded on the next run, so a match skips this
							// image.
							PreferenceStore.putString(downloadedPreferenceKey, downloadedValue);
							postImageDownloadedEvent(fileNameOnDevice);
						} catch (Exception e) {
							Logger.error(LOG_TAG, "Error post-processing image file: " + fileNameOnDevice, e);
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				Logger.error(LOG_TAG, "Error downloading image: " + fileNameOnDevice + " Message: " + err.getMessage(), err.getCause());
			}
		})).setTag(downloadParams.getContext());
	}


	/**
	 * Returns false for cordova.js, and for an asset whose recorded version matches its current
	 * version and whose file exists. An unknown id, a changed version or a missing file returns
	 * true.
	 */
	private boolean doesAssetNeedDownloaded(Asset asset) {
		// Assets named cordova.js are never downloaded
		if (asset.getFileNameOnDevice() != null && asset.getFileNameOnDevice().equalsIgnoreCase("cordova.js")) {
			Logger.debug(LOG_TAG, "Skipping cordova.js asset.");

			// Record its version so it counts as downloaded
			downloadParams.getAssetVersions().put(asset.getID(), asset.getVersion());
			return false;
		}

		// An asset already downloaded at this version only needs downloading again if its local file is missing.
		if (downloadParams.getAssetVersions().containsKey(asset.getID())) {
			if (downloadParams.getAssetVersions().get(asset.getID()) == asset.getVersion()) {
				if (asset.doesFileExistOnDisk()) {
					return false;
				} else {
					Logger.debug(LOG_TAG, String.format("Asset file '%s' doesn't exist on disk! Re-downloading assetid: %s", asset.getFullLocalFilePath(), asset.getID()));
				}
			}
		}

		return true;
	}


	private void queueAssetDownload(Asset asset) {
		// The asset's directory is created before queueing so the request has somewhere to save.
		// Success and error handling go to the listeners in DownloadParams.
		FileUtility.createDirectory(asset.getLocalDirectory());
		Logger.info(LOG_TAG, "Queueing global asset file download: " + asset.getFullFileUrl() + ", saving to: " + asset.getFullLocalFilePath());
		downloadParams.getRequestQueue().add(new DownloadRequest<>(asset, asset.getFullFileUrl(), asset.getLocalDirectory(), asset.getFileNameToSave(), downloadParams.getAssetSuccessListener(), downloadParams.getAssetErrorListener())).setTag(downloadParams.getContext());
	}

	private void downloadAssets() {
		Logger.info(LOG_TAG, "In downloadAssets()...");

		// When nothing gets queued, completion is reported here if all assets are already downloaded.
		boolean anyDownloadsQueued = false;

		for (Asset asset : AppSession.getCurrentPayload().getPartnerClient().getAssets()) {
			// Paths must be calculated first: doesAssetNeedDownloaded checks the local file
			// through them, and queueAssetDownload uses them for the URL and the save location.
			asset.calculateFilePaths(assetsPath, AppSession.getCurrentPayload().getAssetFileServerUrl());

			// Don't redownload overwrite existing assets on disk.
			if (!doesAssetNeedDownloaded(asset)) {
				continue;
			}

			queueAssetDownload(asset);
			anyDownloadsQueued = true;
		}

		// Once even one asset is queued, this method reports nothing.
		if (!anyDownloadsQueued) {
			if (AppSession.getCurrentPayload().getPartnerClient().areAllAssetsDownloaded(downloadParams.getAssetVersions())) {
				notifyDownloadsComplete();
			}
		}
	}

	private void queueModuleDownload(PartnerClientModule pcm) {
		// The id is recorded before queueing so that downloadModules skips any later entry with
		// the same module id.
		downloadingModuleIds.add(pcm.getModuleID());
		String downloadDirectory = getModuleDownloadPath(pcm);
		FileUtility.createDirectory(downloadDirectory);
		queueModuleZipDownload(pcm, downloadDirectory);
	}

	private void queueModuleZipDownload(final PartnerClientModule pcm, String downloadDir) {
		// Mark old module version as not runnable
		ModuleManager.setRunnable(pcm.getModuleID(), false);

		// The URL is the file server URL plus the module path plus the package name. The zip is
		// saved under the package name, which is the file processModuleFileDownloadComplete looks
		// for.
		String fileUrl = AppSession.getCurrentPayload().getFileServerUrl() + pcm.getPath() + pcm.getPackageName();
		Logger.info(LOG_TAG, "Queueing partnerClientModule zip file download. ModuleId: " + pcm.getModuleID() + ", url: " + fileUrl);
		downloadParams.getRequestQueue().add(new DownloadRequest<>(pcm, fileUrl, downloadDir, pcm.getPackageName(), downloadParams.getModuleSuccessListener(), downloadParams.getModuleErrorListener())).setTag(downloadParams.getContext());
	}

	/**
	 * Returns false only when ModuleManager holds the same version and every manifest file exists
	 * in that version's runnable directory, so an empty manifest list counts as complete.
	 */
	private boolean doesModuleNeedDownloaded(PartnerClientModule pcm) {
		// A module already downloaded at this version only needs downloading again if one of its manifest files is missing.
		if (ModuleManager.hasModule(pcm.getModuleID())) {
			if (ModuleManager.getModuleVersion(pcm.getModuleID()) == pcm.getVersion()) {

				// Get the path to where this module's files SHOULD be.
				String moduleRunnablePath = getRunnableModulePath(pcm.getVersion(), pcm.getModuleID());
				for (PartnerClientModule.ModuleFile file : pcm.getManifestObject().getFiles()) {
					File manifestedFile = new File(moduleRunnablePath, file.getName());
					if (!manifestedFile.exists()) {
						Logger.debug(LOG_TAG, String.format("Module file '%s' doesn't exist on disk! Re-downloading moduleid: %s", manifestedFile.getAbsolutePath(), pcm.getModuleID()));
						return true;
					}
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * Must run before the new version is recorded, because the old directory is found from the
	 * version ModuleManager still holds: a held version of 2 deletes runnableModules/12-v2.
	 */
	private void cleanUpExistingModuleVersion(PartnerClientModule pcm) throws IOException {
		// Mark old module version as not runnable
		ModuleManager.setRunnable(pcm.getModuleID(), false);
		// Listeners are told on the main thread that the module is no longer runnable.
		notifyModulesChanged();

		String moduleDirectoryToDelete = getRunnableModulePath(ModuleManager.getModuleVersion(pcm.getModuleID()), pcm.getModuleID());

		Logger.debug(LOG_TAG, "In cleanUpExistingModuleVersion: Deleting old directory: " + moduleDirectoryToDelete);
		FileUtils.deleteDirectory(new File(moduleDirectoryToDelete));
	}

	/**
	 * For each payload module, in order: skip ids already queued, mark up-to-date modules
	 * runnable, otherwise remove any older version and queue the zip.
	 */
	private void downloadModules() throws IOException {
		Logger.debug(LOG_TAG, "In downloadModules()...");

		for (PartnerClientModule pcm : AppSession.getCurrentPayload().getPartnerClient().getModules()) {
			// Don't redownload module files that have already been queued for download since initialization
			if (downloadingModuleIds.contains(pcm.getModuleID())) {
				Logger.debug(LOG_TAG, "This PCM's module files are already downloading/downloaded, skipping. PCMID: " + pcm.getID() + ", MID: " + pcm.getModuleID());
				continue;
			}

			// Don't re-download modules that are already on disk
			if (!doesModuleNeedDownloaded(pcm)) {
				markModuleRunnable(pcm);
				continue;
			}

			if (ModuleManager.hasModule(pcm.getModuleID())) {
				cleanUpExistingModuleVersion(pcm);
			}

			queueModuleDownload(pcm);
		}
	}

	/**
	 * Runs once a module zip is on disk. It unpacks the zip in its download directory, deletes the
	 * zip, records the runnable path, moves the files and only then marks the module runnable. A
	 * missing zip, an unzip error or a move error returns a failure Result and leaves the module
	 * not runnable, as queueModuleZipDownload set it.
	 */
	public Result processModuleFileDownloadComplete(PartnerClientModule partnerClientModule) {
		// Unzip file
		String packageDestinationDirectory = getModuleDownloadPath(partnerClientModule);
		File packageFile = new File(packageDestinationDirectory, partnerClientModule.getPackageName());

		if (!packageFile.exists()) {
			return Result.failure(String.format("Zip file is not found! Path: %s", packageFile.getAbsolutePath()));
		}

		try {
			ZipUtility.unzip(packageFile.getAbsolutePath(), packageDestinationDirectory);
		} catch (ZipException e) {
			return Result.failureWithException(String.format("Error unzipping module zip! ModuleId: %s, Zipfile: %s", partnerClientModule.getModuleID(), packageFile.getAbsolutePath()), e);
		}

		// Deleting the zip before the move keeps it out of the runnable copy.
		packageFile.delete();
		String moduleDirectory = getRunnableModulePath(partnerClientModule.getVersion(), partnerClientModule.getModuleID());
		ModuleManager.setModulePath(partnerClientModule.getModuleID(), moduleDirectory);

		Logger.debug(LOG_TAG, String.format("In processModuleFileDownloadComplete, module is runnable and has not been processed yet. About to call moveModuleDirectoryToRunnable(). ModuleId: %d",
				partnerClientModule.getModuleID()));
		try {
			moveModuleDirectoryToRunnable(getModuleDownloadPath(partnerClientModule), moduleDirectory);
		} catch (IOException e) {
			return Result.failureWithException(String.format("Error moving module directory to runnable. ModuleId: %d", partnerClientModule.getModuleID()), e);
		}

		ModuleManager.setRunnable(partnerClientModule.getModuleID(), true);
		return Result.success();
	}

	/**
	 * Copies and then deletes the source rather than renaming it. If the copy throws, the source
	 * stays in place and the exception goes to the caller.
	 */
	private void moveModuleDirectoryToRunnable(String modulePackageDirectory, String moduleExtractedPackageDirectory) throws IOException {
		Logger.debug(LOG_TAG, String.format("moveModuleDirectoryToRunnable: Moving downloadDirectory: %s to runnableDirectory: %s", modulePackageDirectory, moduleExtractedPackageDirectory));
		File sourceDirectory = new File(modulePackageDirectory);
		File destinationDirectory = new File(moduleExtractedPackageDirectory);
		FileUtils.copyDirectory(sourceDirectory, destinationDirectory);
		FileUtils.deleteDirectory(sourceDirectory);
	}

	/**
	 * Used for modules already current on disk, so no download or unzip comes before it.
	 */
	private void markModuleRunnable(PartnerClientModule module) {
		ModuleManager.setRunnable(module.getModuleID(), true);
		ModuleManager.setModulePath(module.getModuleID(), getRunnableModulePath(module.getVersion(), module.getModuleID()));
		notifyModulesChanged();
	}

	/**
	 * Empties cache/assets/client/ on a new thread but keeps the directory itself.
	 * onCompleteRunnable runs in the finally block on that same thread, so it runs after an IO
	 * error too, and not on the main thread.
	 */
	public static void deleteClientSpecificFilesInBackground(final Context context, final Runnable onCompleteRunnable) {
		final Thread deleter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String cachePath = FileUtility.getCacheDirectory(context).getPath();
					File clientAssetsDir = new File(cachePath + "/assets/client/");

					if (clientAssetsDir.exists() && clientAssetsDir.isDirectory()) {
						FileUtils.cleanDirectory(clientAssetsDir);
					}
				} catch (IOException e) {
					Logger.error(LOG_TAG, "IO Error in FilesDownloadUtility.deleteClientSpecificFilesInBackground", e);
					CrashReporter.logException(e);
				} finally {
					onCompleteRunnable.run();
				}
			}
		});
		deleter.start();
	}

	/**
	 * A Handler on the main looper makes the listener run on the main thread instead of the thread
	 * that called this.
	 */
	private void notifyDownloadsComplete() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				downloadParams.getDownloadsCompleteListener().onReady();
			}
		});
	}
	private void notifyModulesChanged() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				downloadParams.getModulesChangedListener().onReady();
			}
		});
	}
}
