package com.bralavik.core.utils;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * A random id for this installation of the app: created once, kept in a file in the app's files
 * directory and read back from there afterwards.
 */
public class Installation {
    private static final String INSTALLATION_FILE = "INSTALLATION";

    /**
     * Synchronized so that two threads cannot each create and save a different id.
     */
    public static synchronized String id(Context context) {
        String file = ABFileUtils.getAbsoluteFile(context, INSTALLATION_FILE, ABFileUtils.FileStorage.DATA);
        if (ABFileUtils.fileExists(file)) {
            String id = ABFileUtils.readFileContents(file);
            // A blank or unreadable file is treated as missing, and a new id overwrites it.
            if (id != null && !id.trim().equals("")) {
                return id.trim();
            }
        }
        String id = UUID.randomUUID().toString();
        try {
            ABFileUtils.saveToFile(file, id);
        } catch (IOException ex) {
            Utils.logError("Installation", "id(), could not save the installation id: " + ex.getMessage());
        }
        return id;
    }
}
