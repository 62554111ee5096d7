/*
 * Keeps one shared object that compares a "major.minor" version stored in a file on disk with one
 * read from the app's metadata, and can write the metadata version back to that file. isVersionUp
 * reads the file into mZooVer and the metadata into mMetaVer, then compares them major first, then
 * minor. setContext must be called before readInstallerVersion, since the metadata lookup uses the
 * stored Context. update writes whatever mMetaVer holds, so readInstallerVersion (directly or
 * through isVersionUp) must succeed first, otherwise the file receives "0.0".
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.PatternSyntaxException;

import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

public class ZooVersion {

    /**
     * Created eagerly when the class loads. The constructor also resets the static mZooVer and
     * mMetaVer, which works because only this single instance is ever constructed.
     */
    private static ZooVersion instance = new ZooVersion();
    private static final String ZOO_VERSION_FILE = "/ricoh/installer/ZooVersion";
    private static final String ZOO_VERSION_PATH = "/ricoh/installer";
    private static final String TAG = "Inst:Srv:ZooVersion";
    /**
     * Both versions start at 0.0 and keep their last parsed values when a later read or validation
     * fails.
     */
    private static Version mZooVer;
    private static Version mMetaVer;

    private Context mContext = null;
    private File versionFile = null;

    private ZooVersion() {
        versionFile = new File(ZOO_VERSION_FILE);
        mZooVer = new Version();
        mMetaVer = new Version();
        mZooVer.major = 0;
        mZooVer.minor = 0;
        mMetaVer.major = 0;
        mMetaVer.minor = 0;
    };

    public static ZooVersion getInstance() {
        return instance;
    }

    public void setContext(Context con) {
        this.mContext = con;
    }

    /**
     * Accepts only a whole-string match of digits, a dot and digits: "1.10" passes, while "1.2.3",
     * "v1.2", " 1.2" and "1." fail. A null input logs the error and returns false.
     */
    private boolean validate(String ver) {
        boolean bSuccess = false;

        if (ver != null) {
            try {
                // Currently supports only the following format,
                //  [0-9]+.[0-9]+
                bSuccess = ver.matches("[0-9]+\\.[0-9]+");
            } catch (PatternSyntaxException e) {
                Log.e(TAG, "<PatternSyntaxException>", e);
            }
        }

        if (!bSuccess) {
            Log.e(TAG, "validation error, ver:" + ver);
        }
        return bSuccess;
    }

    private boolean readZooVersion() {
        String strVer = null;
        int dot;
        boolean bSuccess = false;
        boolean bRet = false;
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(versionFile));
            // Only the first line is used. An empty file makes readLine return null, which
            // validate then rejects.
            strVer = br.readLine();
            bSuccess = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "<FileNotFoundException>", e);
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                    br = null;
                } catch (IOException e) {
                    Log.e(TAG, "<IOException>", e);
                }
            }
        }

        // bSuccess is false when opening or reading failed; mZooVer then keeps its previous
        // values.
        if (!bSuccess) {
            Log.e(TAG, "Couldn't read ZooVersion.");
        } else {
            if (validate(strVer)) {
                // Example "2.15": dot is 1, so major = 2 and minor = 15. A digit run too large for
                // an int makes parseInt throw NumberFormatException, which is not caught here.
                dot = strVer.indexOf('.');
                mZooVer.major = Integer.parseInt(strVer.substring(0, dot));
                mZooVer.minor = Integer.parseInt(strVer.substring(dot+1));
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Returns true only after a valid metadata version has been parsed into mMetaVer, using the
     * same split as readZooVersion.
     */
    public boolean readInstallerVersion() {
        boolean bRet = false;
        String version = MetaDataUtils.getZooVersion(mContext);

        Log.i(TAG, "Zoo version in meta:" + version);
        if (validate(version) == true) {
            int dot = version.indexOf('.');

            mMetaVer.major = Integer.parseInt(version.substring(0, dot));
            mMetaVer.minor = Integer.parseInt(version.substring(dot+1));
            bRet = true;
        }
        return bRet;
    }

    public boolean update() {
        File path = new File(ZOO_VERSION_PATH);
        boolean bSucess = false;
        FileWriter fw = null;

        // A missing directory is created and opened to read, write and execute for all users.
        if (!path.exists()) {
            path.mkdirs();
            path.setReadable(true, false);
            path.setWritable(true, false);
            path.setExecutable(true, false);
        }
        try {
            // The text is written without a trailing newline; readZooVersion still reads it,
            // because readLine returns the last unterminated line.
            String version = (String.valueOf(mMetaVer.major) + "." + String.valueOf(mMetaVer.minor));
            Log.i(TAG, "version is " +version);
            // FileWriter without append replaces any earlier content of the file.
            fw = new FileWriter(versionFile);
            fw.write(String.valueOf(version));
            bSucess = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "<FileNotFoundException>", e);
            bSucess = false;
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
            bSucess = false;
        } catch(NullPointerException e){
            Log.e(TAG, "<NullPointerException>", e);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                    fw = null;
                } catch (IOException e) {
                    Log.e(TAG, "<IOException>", e);
                }
            }
        }
        return bSucess;
    }

    public boolean exists() {
        return versionFile.exists();
    }

    /**
     * True only when both reads succeed and the metadata version is strictly newer. File 1.9 with
     * meta 2.0 gives true on major; file 2.3 with meta 2.5 gives true on minor; equal versions, an
     * older meta version or any read failure give false.
     */
    public boolean isVersionUp() {
        boolean bRet = false;

        if (!readZooVersion()) {
            Log.e(TAG, "It failed to read zoo version.");
        }
        else if (!readInstallerVersion()) {
            Log.e(TAG, "It failed to read installer version.");
        }
        else if (mMetaVer.major > mZooVer.major) {
            bRet = true;
        }
        else if((mMetaVer.major == mZooVer.major) && (mMetaVer.minor > mZooVer.minor)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Plain major/minor pair with no behaviour of its own.
     */
    private class Version {
        public int major;
        public int minor;
    }

}
