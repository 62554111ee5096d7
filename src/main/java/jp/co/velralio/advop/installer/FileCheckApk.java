/*
 * Accepts a file name only when it ends in ".apk". The match is case-sensitive and the directory
 * argument is ignored.
 */
package jp.co.velralio.advop.installer;

import java.io.File;
import java.io.FilenameFilter;

class FileCheckApk implements FilenameFilter {

    @Override
    public boolean accept(File dir, String strfilename) {

        if (strfilename.endsWith(".apk")) {
            return true;
        }
        return false;
    }
}
