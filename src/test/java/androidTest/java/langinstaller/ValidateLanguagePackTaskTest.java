/*
 * Instrumentation tests for the private deleteLostLanguageModule of ValidateLanguagePackTask,
 * invoked by reflection on an anonymous subclass whose completion callback does nothing. The tests
 * expect a null list to end in a NullPointerException. For a list of package names, they expect
 * the marker files in LanguagePack.OVERLAY_DIR that it names to be kept and the rest deleted.
 * setUp empties that directory first so only the files each test creates are present.
 */
package androidTest.java.langinstaller;

import android.content.Context;
import android.test.InstrumentationTestCase;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.langinstaller.ValidateLanguagePackTask;

import junit.framework.Assert;

/**
 * ValidateLanguagePackTaskのテストクラスです。
 */
public class ValidateLanguagePackTaskTest extends InstrumentationTestCase {

    private Context getApplicationContext() {
        return getInstrumentation().getContext();
    }

    /**
     * セットアップ処理です。
     *
     * @throws Exception 例外
     */
    public void setUp() throws Exception {
        deleteAll();
    }

    /**
     * <pre>
     * 準備：引数にNullを渡す。
     *
     * 期待結果：NullPointerExceptionが発生すること。
     *
     * 概要:asyncTask側でNullPointerExceptionが発生することを確認する。
     * </pre>
     */
    public void test_deleteLostLanguageModule_null() throws Exception {

        ValidateLanguagePackTask target = new ValidateLanguagePackTask() {

            @Override
            public void onCompleteValidateLanguagePack(List<LanguagePack> langPackList) {}
        };

        Method method =
                ValidateLanguagePackTask.class.getDeclaredMethod("deleteLostLanguageModule",
                        List.class);
        method.setAccessible(true);

        try {
            // The (Object) cast makes null the single argument; without it, null would be taken as
            // the whole argument array. Exceptions thrown by the method arrive wrapped in
            // InvocationTargetException.
            method.invoke(target, (Object) null);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();

            // Only a NullPointerException as the cause passes; any other cause fails the test.
            if (t instanceof NullPointerException) {
                assertTrue(true);
                return;
            } else {
                Assert.fail();
            }
        }
        // Reached only when the call returns normally, which counts as a failure.
        Assert.fail();
    }

    /**
     * <pre>
     * 準備：言語パッケージ名のリストを渡す。
     *
     * 期待結果：指定された言語パッケージと対に成っている言語ファイルは削除されていないこと。
     *
     * 概要:ロストしていない言語パッケージの言語ファイルが削除されていないことを確認する。
     * </pre>
     */
    public void test_deleteLostLanguageModule_delete_one() throws Exception {
        // 準備
        File expandedFile1 = new File(LanguagePack.OVERLAY_DIR + "/" + "testPackage1");
        expandedFile1.createNewFile();

        File expandedFile2 = new File(LanguagePack.OVERLAY_DIR + "/" + "testPackage2");
        expandedFile2.createNewFile();

        ValidateLanguagePackTask target = new ValidateLanguagePackTask() {

            @Override
            public void onCompleteValidateLanguagePack(List<LanguagePack> langPackList) {}
        };

        List<String> pkgNameList = new ArrayList<String>();
        // Only testPackage1 is listed, so testPackage2's file is the one expected to be removed
        // and testPackage1's kept.
        pkgNameList.add("testPackage1");

        Method method =
                ValidateLanguagePackTask.class.getDeclaredMethod("deleteLostLanguageModule",
                        List.class);
        method.setAccessible(true);

        method.invoke(target, pkgNameList);

        // 評価
        assertTrue(expandedFile1.exists());
        assertFalse(expandedFile2.exists());
    }

    /** 全ファイルを削除します。 */
    private void deleteAll() {
        // Starts each test from an empty OVERLAY_DIR; the directory must exist, since listFiles
        // returns null otherwise.
        File dir = new File(LanguagePack.OVERLAY_DIR);

        File[] files = dir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }
}
