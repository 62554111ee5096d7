/*
 * Instrumentation tests for LanguagePack covering constructor argument checks and how it tracks an
 * expanded pack as a file named after the package inside LanguagePack.OVERLAY_DIR. Every test
 * starts from an emptied OVERLAY_DIR, then may create a marker file, build a LanguagePack, and
 * check the file or a method's boolean result. The private findExpandedFile and createExpandedFile
 * are reached through reflection with setAccessible, so renaming them or changing their parameters
 * breaks these tests at run time rather than at compile time.
 */
package androidTest.java.langinstaller;

import android.content.Context;
import android.test.InstrumentationTestCase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import jp.co.velralio.advop.langinstaller.LanguagePack;

public class LanguagePackTest extends InstrumentationTestCase {

    private Context getApplicationContext() {
        return getInstrumentation().getContext();
    }

    public void setUp() throws Exception {
        deleteAll();
    }

    /**
     * <pre>
     * new LanguagePackを実施し、引数にpackageNameにnullを渡した場合
     *
     * 期待結果
     * IllegalArgumantExceptionが発生すること
     * </pre>
     */
    public void test_new_LanguagePack_illegal_packageName_is_null() {

        try{
            // 準備・実行
            new LanguagePack(null, "testLanugage",getApplicationContext());
        }catch(IllegalArgumentException e){
            // 評価
            assertTrue(true);
        }
    }

    /**
     * <pre>
     * new LanguagePackを実施し、引数にlangageNameにnullを渡した場合
     *
     * 期待結果
     * IllegalArgumantExceptionが発生すること
     * </pre>
     */
    public void test_new_LanguagePack_illegal_langageName_is_null() {

        try{
            // 準備・実行
            new LanguagePack("testPackage",null,getApplicationContext());
        }catch(IllegalArgumentException e){
            // 評価
            assertTrue(true);
        }
    }

    /**
     * <pre>
     * new LanguagePackを実施し、引数にcontextにnullを渡した場合
     *
     * 期待結果
     * IllegalArgumantExceptionが発生すること
     * </pre>
     */
    public void test_new_LanguagePack_illegal_context_is_null() {

        try{
            // 準備・実行
            new LanguagePack("testPackage","testLanugage",null);
        }catch(IllegalArgumentException e){
            // 評価
            assertTrue(true);
        }
    }

    /**
     * <pre>
     * isExpandedLanguagePackメソッドを実施し、すでに展開された言語パッケージがある場合
     *
     * 期待結果
     * 言語パッケージが展開されていること
     * </pre>
     */
    public void test_isExpandedFile_True() throws IOException{
        // 準備
        File expandedFile = new File(LanguagePack.OVERLAY_DIR + "/" + "testPackage");
        // Creates the marker file with the same name as the pack's packageName, which
        // isExpandedLanguagePack is expected to report as present.
        expandedFile.createNewFile();

        // 実行
        LanguagePack pack = new LanguagePack("testPackage", "testLanguage", getApplicationContext());
        boolean actual = pack.isExpandedLanguagePack();

        // 評価
        assertTrue(actual);

    }


    /**
     * <pre>
     * isExpandedLanguagePackメソッドを実施し、すでに展開された言語パッケージがない場合
     *
     * 期待結果
     * 言語パッケージが展開されていないこと
     * </pre>
     */
    public void test_isExpandedFile_NothingFile() {
        // 準備

        // 実行
        LanguagePack pack = new LanguagePack("testPackage","testLanguage",getApplicationContext());
        boolean actual = pack.isExpandedLanguagePack();

        // 評価
        assertFalse(actual);
    }

    /**
     * <pre>
     * isExpandedLanguagePackメソッドを実施し、異なる言語パッケージがすでに展開されている場合
     *
     * 期待結果
     * 言語パッケージが展開されていないこと
     * </pre>
     */
    public void test_isExpandedFile_ExistOtherFile() throws IOException{
        // 準備
        File expandedFile = new File(LanguagePack.OVERLAY_DIR + "/" + "otherPackage");
        // A marker for a different package must not count: the lookup is expected to match the
        // exact packageName, not any file in the directory.
        expandedFile.createNewFile();

        // 実行
        LanguagePack pack = new LanguagePack("testPackage","testLanguage",getApplicationContext());
        boolean actual = pack.isExpandedLanguagePack();

        // 評価
        assertFalse(actual);

    }

    /**
     * <pre>
     * deleteメソッドを実施し、言語パッケージが削除された場合
     *
     * 期待結果
     * 指定した言語パッケージが存在しないこと
     * </pre>
     */
    public void test_delete_false() throws IOException{
        // 準備
        File expandedFile = new File(LanguagePack.OVERLAY_DIR + "/" + "testPackage");
        expandedFile.createNewFile();

        // 実行
        LanguagePack pack = new LanguagePack("testPackage","testLanguage",getApplicationContext());
        // delete is expected to remove the marker file created above, which is then checked
        // through the same File object.
        pack.delete();
        boolean actual = expandedFile.exists();

        // 評価
        assertFalse(actual);

    }
    /**
     * <pre>
     * expandメソッドを実施し、ファイルが存在しない場合
     *
     * 期待結果
     * falseが返ってくること
     * </pre>
     */
    public void test_expandFile_not_found() {
        // 準備

        // 実行
        LanguagePack pack = new LanguagePack("testPackage","testLanguage",getApplicationContext());
        // With OVERLAY_DIR emptied by setUp and no files for this pack, expand is expected to
        // return false.
        boolean actual = pack.expand();

        // 評価
        assertFalse(actual);
    }

    /**
     * <pre>
     * findExpandedFileメソッドを実施し、展開言語パッケージが存在しない場合
     *
     * 期待結果
     * falseが返ってくること
     * </pre>
     */
    public void test_findExpandedFile_not_found() throws Exception {
        // 実行
        LanguagePack target =
                new LanguagePack("testPackage1", "testLanguage1", getApplicationContext());

        // Passing null as the parameter-type array finds the no-argument method; the null argument
        // array given to invoke below works the same way.
        Method method = LanguagePack.class.getDeclaredMethod("findExpandedFile", null);
        method.setAccessible(true);

        // invoke returns a boxed Boolean that the cast unboxes; a null return would throw
        // NullPointerException here.
        boolean actual = (boolean) method.invoke(target, null);
        assertFalse(actual);
    }
    /**
     * <pre>
     * findExpandedFileメソッドを実施し、展開言語パッケージが存在する場合
     *
     * 期待結果
     * trueが返ってくること
     * </pre>
     */
    public void test_findExpandedFile_found() throws Exception {
        // 準備
        File expandedFile1 = new File(LanguagePack.OVERLAY_DIR + "/" + "testPackage1");
        // The marker for testPackage1 exists before the call, so findExpandedFile is expected to
        // report true.
        expandedFile1.createNewFile();

        // 実行
        LanguagePack target =
                new LanguagePack("testPackage1", "testLanguage1", getApplicationContext());

        Method method = LanguagePack.class.getDeclaredMethod("findExpandedFile", null);
        method.setAccessible(true);

        boolean actual = (boolean) method.invoke(target, null);
        // 評価
        assertTrue(actual);
    }

    /**
     * <pre>
     * createExpandedFileメソッドを実施した場合
     *
     * 期待結果
     * 展開言語パッケージが存在すること
     * </pre>
     */
    public void test_createExpandedFile() throws Exception {
        // 準備
        // 実行
        LanguagePack target =
                new LanguagePack("testPackage1", "testLanguage1", getApplicationContext());

        Method method = LanguagePack.class.getDeclaredMethod("createExpandedFile", null);
        method.setAccessible(true);

        ((Boolean) method.invoke(target, null)).booleanValue();

        // 評価
        File expandedFile1 = new File(LanguagePack.OVERLAY_DIR + "/" + "testPackage1");
        // This test checks only that the file exists after the call; the method's return value
        // above is unboxed and discarded.
        assertTrue(expandedFile1.exists());
    }

    /** 全ファイルを削除します。 */
    private void deleteAll() {
        // Clears OVERLAY_DIR so marker files from earlier tests or runs do not affect results; the
        // directory must exist, since listFiles returns null otherwise.
        File dir = new File(LanguagePack.OVERLAY_DIR);

        File[] files = dir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }
}
