/*
 * Manages launch images stored as files in an app-private directory. It checks whether a named
 * image is there and deletes every file whose name matches no page's resource name. The directory
 * comes from getDir in private mode, which creates it if it is absent.
 */
package dk.daldelia.android.login.launch;

import android.content.Context;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.launch.model.LaunchPage;

import java.io.File;
import java.util.List;

public class LaunchCacheManager {

    // Name of the private directory holding launch images on disk
    public static final String LAUNCH_IMAGES_FILESYSTEM = "launch_images_filesystem";

    /**
     * Looks for a file of exactly this name in the launch image directory.
     */
    static boolean fileExistInFileSystem(final String imageName) {
        File file = new File(MobilebankApplication.getMobilbankApplication().getDir(LAUNCH_IMAGES_FILESYSTEM, Context.MODE_PRIVATE), imageName);
        return file.exists();
    }

    /**
     * Matches names ignoring case, unlike processBitmap in AbstractLaunchActivity, which compares
     * them exactly.
     */
    private static boolean listContainsImage(final List<LaunchPage> launchPages, String img) {
        for (LaunchPage page : launchPages) {
            if (page.getResource().getName().equalsIgnoreCase(img)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any file whose name no page references is deleted, so an empty page list clears the whole
     * directory.
     */
    public static void deleteUnreferencedImages(List<LaunchPage> launchPages) {
        File launchImagesFolder = MobilebankApplication.getMobilbankApplication().getDir(LAUNCH_IMAGES_FILESYSTEM, Context.MODE_PRIVATE);
        File[] filesInFolder = launchImagesFolder.listFiles();

        if (filesInFolder == null) {
            // folder does not exists or there was an I/O error
            return;
        }
        for (File file : filesInFolder) {
            String fileName = file.getName();
            if (!listContainsImage(launchPages, fileName)) {
                // file is not referenced by any of the given pages, clean up
                deleteFileInFileSystem(file);
            }
        }
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed stays in place without
     * notice.
     */
    private static void deleteFileInFileSystem(final File file) {
        if (file != null) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Where a launch resource lives: ASSET means bundled with the app, DISK means the launch image
     * directory.
     */
    public enum Location {
        ASSET, DISK;
    }

}
