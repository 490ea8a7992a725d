/*
 * Fetches a file over HTTP and accepts it only if the file's MD5 matches the expected digest.
 */
package com.kepler.jd.module.util;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Md5Verifier {

    /**
     * Downloads url into file and checks it against md5 (case ignored); a file that does not match is deleted.
     */
    public static boolean downloadAndVerify(String url, File file, String md5, String cookie) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A null cookie sends no Cookie header at all.
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie);
            InputStream in = connection.getInputStream();
            try {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // A failed download is only logged, not rethrown; the hash check below still decides
            // the result, so a file that was never written gives a null digest and false.
            Logger.debug("download failed " + url, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        String fileMd5 = FileUtil.getMd5(file);
        // Case is ignored because getMd5 yields lower-case hex while the expected value may be
        // upper-case; a null md5 never matches.
        if (fileMd5 != null && fileMd5.equalsIgnoreCase(md5))
            return true;
        FileUtil.deleteFile(file);
        return false;
    }
}
