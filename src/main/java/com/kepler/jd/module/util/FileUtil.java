/*
 * File helpers for the module store in the app's private files folder: they find and create that
 * root, hash a file to lower-case hex MD5, delete a single file or a whole tree, copy a folder
 * tree, and unpack a zip below the root. The root comes from the Context that
 * KeplerApiManager.init stores, so getRootDir returns null until init has run. unzip builds its
 * target from that root, so it depends on init too.
 */
package com.kepler.jd.module.util;

import android.content.Context;

import com.kepler.jd.login.KeplerApiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    private static final String ROOT_DIR = "kepler_modules";

    /** The folder that holds every module, under the app's files dir; null while the SDK has no Context. */
    public static File getRootDir() {
        Context context = KeplerApiManager.getWebViewService().getApplicatonContext();
        if (context == null)
            return null;
        File root = new File(context.getFilesDir(), ROOT_DIR);
        // mkdirs returns false when the folder already exists, so its result says nothing about
        // failure and is not checked.
        root.mkdirs();
        return root;
    }

    /**
     * Streams the file through MD5 in 8 KB blocks and returns 32 hex digits; any error, including
     * a missing file or a null argument, returns null, which Md5Verifier counts as a mismatch.
     */
    public static String getMd5(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, length);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    // %02x keeps the leading zero, so each of the 16 bytes gives exactly two
                    // digits; a byte 0x0a prints as 0a, not a.
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /** Deletes a folder with all that is in it. */
    public static void deletePath(String path) {
        File file = new File(path);
        // listFiles is null for a plain file or a missing path, which ends the recursion there.
        // Children are emptied first because File.delete cannot remove a folder that still has
        // contents.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deletePath(child.getAbsolutePath());
            }
        }
        file.delete();
    }

    /**
     * Copies the tree under from into to and overwrites files of the same name; a missing source
     * or one that is not a folder copies nothing, but to is still created.
     */
    public static void copyDir(String from, String to) throws IOException {
        File target = new File(to);
        target.mkdirs();
        File[] children = new File(from).listFiles();
        if (children == null)
            return;
        for (File child : children) {
            File dest = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDir(child.getAbsolutePath(), dest.getAbsolutePath());
            } else {
                Files.copy(child.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Extracts the zip into getRootDir()/relPath, over what is there. */
    public static void unzip(String zipPath, String relPath) throws IOException {
        // Entries overwrite files of the same name, and files already in the target that the zip
        // lacks are left in place.
        File target = new File(getRootDir(), relPath);
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File dest = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    dest.mkdirs();
                } else {
                    // A zip may list files without separate entries for their folders, so each
                    // file's parent folders are created before it is written.
                    dest.getParentFile().mkdirs();
                    // Files.copy reads the ZipInputStream only to the end of the current entry and
                    // does not close it, so getNextEntry can continue.
                    Files.copy(zip, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } finally {
            zip.close();
        }
    }
}
