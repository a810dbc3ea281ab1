package com.syrovia.wtonative.utils;

import android.os.StatFs;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates file system objects, so that code using them can be given others.
 */
@Singleton
public class FileUtils {

    @Inject
    public FileUtils() {
    }

    public File createFile(String path) {
        return new File(path);
    }

    /**
     * Creates the directory first if it is missing, as StatFs needs an existing path.
     */
    public StatFs createStatFs(String path) {
        new File(path).mkdirs();
        return new StatFs(path);
    }
}
