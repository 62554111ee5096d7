/*
 * Keeps one integer of model flags in a JSON file on device storage and gives process-wide access
 * to it through a lazily created singleton. update packs five booleans into bits and overwrites
 * the file. get reads the value back and maps any read failure to ERR_GET_FAILED, while compare
 * checks a caller's value against the stored one. All three go through readInfo or writeInfo,
 * which wrap the int in ModelInfo for Gson.
 */
package jp.co.velralio.advop.installer;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CheetahModelInfo {
    private static final String TAG = "Inst:CheetahModelInfo";

    private static final String MODELINFO_FILE_PATH = "/data/ricoh/installer/cheetah";
    private static final String MODELINFO_FILE_NAME = "cheetahModelInfo.json";
    /**
     * Returned by get when the file is missing or unreadable; it has the same value as
     * READ_FAILED.
     */
    public static final int ERR_GET_FAILED = -1;

    // bit values
    private static final int VALUE_SMART_APP = 0x00000001;
    private static final int VALUE_WIDE_MFP = 0x00000002;
    private static final int VALUE_SUPPORT_APP_SITE = 0x00000004;
    private static final int VALUE_OEM = 0x00000008;
    private static final int VALUE_CAMEL = 0x00000010;
    private static final int READ_FAILED = -1;

    /**
     * Created on the first getInstance call and reused for the rest of the process.
     */
    private static CheetahModelInfo mMyObject = null;

    public static CheetahModelInfo getInstance() {
        if( mMyObject == null ) {
            Log.i(TAG, "getInstance: create instance");
            mMyObject = new CheetahModelInfo();
        }
        Log.i(TAG, "getInstance: return instance");
        return mMyObject;
    }

    private CheetahModelInfo() {
    }

    public synchronized int get() {
        int savedInfo = readInfo();
        if(savedInfo == READ_FAILED) {
            Log.e(TAG, "get: read file failed.");
            savedInfo = ERR_GET_FAILED;
        } else {
            Log.i(TAG, "get: savedInfo=0x" + Integer.toHexString(savedInfo));
        }
        return savedInfo;
    }

    /**
     * The app-site bit is set when isSupportAppSite is false, while the other four bits are set
     * when their argument is true. Example: hasSmartApp and isWideMFP true and the rest false
     * gives 0x1 | 0x2 | 0x4 = 0x7.
     */
    public synchronized void update(boolean hasSmartApp, boolean isWideMFP, boolean isSupportAppSite, boolean isOem, boolean isCamelPreInstall) {
        int info = 0;
        if(hasSmartApp ) {
            info |= VALUE_SMART_APP;
        }
        if(isWideMFP ) {
            info |= VALUE_WIDE_MFP;
        }
        if(!isSupportAppSite ) {
            info |= VALUE_SUPPORT_APP_SITE;
        }
        if(isOem ) {
            info |= VALUE_OEM;
        }
        if(isCamelPreInstall ) {
            info |= VALUE_CAMEL;
        }
        Log.i(TAG, "update: info=0x" + Integer.toHexString(info)
                + " [hasSmartApp:" + hasSmartApp
                + " isWideMFP:"+ isWideMFP
                + " isSupportAppSite:"+ isSupportAppSite
                + " isOem:"+ isOem
                + " isCamelPreInstall:"+ isCamelPreInstall + "]");

        writeInfo(info);
    }

    /**
     * Returns true only when the file was read and its value equals info. A failed read returns
     * false, so a caller that acts on false treats an unreadable file as a change.
     */
    public boolean compare(int info) {
        boolean isDiff = false;
        int savedInfo = readInfo();

        if(savedInfo == READ_FAILED) {
            Log.e(TAG, "compare: read file failed.");
        } else {
            isDiff = info == savedInfo;
            Log.e(TAG, "compare: result=" + isDiff
                    + " [info:" + info + " savedInfo:" + savedInfo + "]");
        }
        return isDiff;
    }

    /**
     * Returns the mModelInfo field from the JSON file, or READ_FAILED when the file does not
     * exist, cannot be opened, fails to parse, or parses to null.
     */
    private int readInfo() {
        int lResult = READ_FAILED;

        String fileName = MODELINFO_FILE_PATH + "/" + MODELINFO_FILE_NAME;
        File file = new File(fileName);
        // check already exists
        if (!file.exists()) {
            Log.e(TAG, "readInfo: file not exsists(" + MODELINFO_FILE_PATH + ")");
        } else {

            FileInputStream fis = null;
            InputStreamReader isr = null;
            JsonReader jsr = null;
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                jsr = new JsonReader(isr);

                Gson gson = new Gson();
                ModelInfo modelInfo = new ModelInfo(0);
                // Gson builds a new ModelInfo from the JSON object; the instance made above only
                // supplies the class.
                modelInfo = gson.fromJson(jsr, modelInfo.getClass());
                if (modelInfo != null) {
                    lResult = modelInfo.mModelInfo;
                }
                Log.i(TAG, "readInfo: value=" + lResult);

            } catch (FileNotFoundException e) {
                Log.e(TAG, "readInfo: throws FileNotFoundException");
            } catch (JsonParseException e) {
                Log.e(TAG, "readInfo: throws JsonParseException");
            }finally {
                try {
                    if (jsr != null) {
                        jsr.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "readInfo: throws IOException at close");
                }
            }
        }

        return lResult;
    }

    /**
     * Creates the directory if it is missing, then replaces the file contents with the serialized
     * ModelInfo. If the file cannot be opened, the failure is logged and nothing is written.
     */
    private void writeInfo(int info) {
        File dir = new File(MODELINFO_FILE_PATH);

        // create directory
        if (!dir.exists()) {
            dir.mkdirs();
        }

        ModelInfo modelInfo = new ModelInfo(info);
        Gson gson = new Gson();

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        JsonWriter jsw = null;
        try {
            fos = new FileOutputStream(MODELINFO_FILE_PATH + "/" + MODELINFO_FILE_NAME);
            osw = new OutputStreamWriter(fos);
            jsw = new JsonWriter(osw);
            gson.toJson(modelInfo, modelInfo.getClass(), jsw);
            Log.i(TAG, "writeInfo: saved ModelInfo");

        } catch (FileNotFoundException e) {
            Log.e(TAG, "writeInfo: throws FileNotFoundException");
        } finally {
            try {
                // The JsonWriter is closed first so its buffered output reaches the underlying
                // streams before they close.
                if (jsw != null) {
                    jsw.close();
                }
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "writeInfo: throws IOException at close");
            }
        }
    }

    /**
     * Gson reads and writes its single field as the JSON key mModelInfo.
     */
    private class ModelInfo {
        public int mModelInfo = 0;

        public ModelInfo(int modelInfo) {
            mModelInfo = modelInfo;
        }
    }
}
