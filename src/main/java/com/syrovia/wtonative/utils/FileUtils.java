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

    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }
}
