/*
 * Instrumentation test that runs ExpandLanguageModuleTask on a thread-pool executor with a
 * LanguagePack stub whose expand just creates an empty marker file named after the package in
 * LanguagePack.OVERLAY_DIR. setUp empties that directory so a file left by an earlier run cannot
 * make the check pass. The test thread blocks on a CountDownLatch until the task's completion
 * callback records whether the file exists, then asserts on that recorded flag.
 */
package androidTest.java.langinstaller;

import android.content.Context;
import android.os.AsyncTask;
import android.test.InstrumentationTestCase;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;

import junit.framework.Assert;

/**
 * Test class of ExpandLanguageModuleTask
 */
public class ExpandLanguageModuleTaskTest extends InstrumentationTestCase {

    private Context getApplicationContext() {
        return getInstrumentation().getContext();
    }

    public void setUp() throws Exception {
        deleteAll();
    }

    private void deleteAll() {
        File dir = new File(LanguagePack.OVERLAY_DIR);

        File[] files = dir.listFiles();
        // If OVERLAY_DIR does not exist, listFiles gives null and this loop throws
        // NullPointerException.
        for (File file : files) {
            file.delete();
        }
    }

    public void testExpand() {

        LanguagePack langPack = new TestLanguagePack("testPackage1", "testLanguage",
                getApplicationContext());

        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand its result back to the test thread.
        final boolean[] exists = new boolean[1];

        ExpandLanguageModuleTask task = new ExpandLanguageModuleTask() {

            @Override
            public void onCompleteExpandLanguagePack() {
                File expandedFile1 = new File(LanguagePack.OVERLAY_DIR + "/" + "testPackage1");
                exists[0] = expandedFile1.exists();
                latch.countDown();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, langPack);
        try {
            // Waits with no timeout, so the test returns only after onCompleteExpandLanguagePack
            // has counted the latch down.
            latch.await();
        } catch (InterruptedException e) {
            Assert.fail(e.toString());
        }
        Assert.assertTrue(exists[0]);
    }
    /**
     * Stub whose expand and delete only create or remove the marker file, so the test checks the
     * task's flow around expand rather than real expansion.
     */
    public class TestLanguagePack extends LanguagePack {
        private String mPackageName;
        @SuppressWarnings("unused")
        private String mLanguageName;
        @SuppressWarnings("unused")
        private Context mContext;

        public TestLanguagePack(String packageName, String LanguageName, Context context) {
            super(packageName, LanguageName, context);
            mPackageName = packageName;
            mLanguageName = LanguageName;
            mContext = context;
        }

        @Override
        public boolean expand() {

            boolean result = false;

            File expandedFile1 =
                    new File(LanguagePack.OVERLAY_DIR + File.separator + mPackageName);
            try {
                // createNewFile returns false without throwing when the file already exists, and
                // result is still set to true; only an IOException yields false.
                expandedFile1.createNewFile();
                result = true;
            } catch (IOException e) {
                // ignore
            }
            return result;
        }

        @Override
        public void delete() {
            File expandedFile1 =
                    new File(LanguagePack.OVERLAY_DIR + File.separator + mPackageName);
            expandedFile1.delete();
        }
    }
}
