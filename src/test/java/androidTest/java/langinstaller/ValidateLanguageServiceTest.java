/*
 * Instrumentation tests for the private collectErrorLangPack of ValidateLanguageService, called by
 * reflection with a list of LanguagePack objects. The tests expect a pack to count as an error
 * when no marker file named after its package exists in LanguagePack.OVERLAY_DIR. They expect an
 * empty list back both for an empty input list and for null. setUp empties OVERLAY_DIR so each
 * test controls exactly which marker files exist.
 */
package androidTest.java.langinstaller;

import android.content.Context;
import android.test.InstrumentationTestCase;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.langinstaller.ValidateLanguageService;

/**
 * ValidateLanguageService #collectErrorLangPack()のテストクラスです。
 *
 */
public class ValidateLanguageServiceTest extends InstrumentationTestCase {

    private Context getApplicationContext() {
        return getInstrumentation().getContext();
    }

    /**
     * セットアップ処理です。
     * @throws Exception Exception
     */
    public void setUp() throws Exception {

        deleteAll();
    }

    /**
     * <pre>
     * 引数にエラー言語パックがないListを渡した場合
     *
     * 期待結果
     * 空のListが返ってくること
     * </pre>
     */
    public void test_collectErrorLangPack_empty() throws Exception {

        ValidateLanguageService target =
                new ValidateLanguageService();
        // The private method is looked up by its declared parameter type List, so the lookup
        // succeeds whatever list implementation the test passes in.
        Method method =
                ValidateLanguageService.class.getDeclaredMethod("collectErrorLangPack",
                        List.class);

        method.setAccessible(true);
        List<LanguagePack> langPack = new ArrayList<LanguagePack>();

        // invoke returns Object, so this cast to List<LanguagePack> is unchecked.
        List<LanguagePack> result = (List<LanguagePack>) method.invoke(target, langPack);
        boolean actual = result.isEmpty();

        assertTrue(actual);

    }

    /**
     * <pre>
     * エラー言語パックが１つあるListを渡した場合
     *
     * 期待結果
     * エラー言語パックを含むListが返ってくること
     * </pre>
     */
    public void test_collectErrorLangPack_exist_one() throws Exception {

        ValidateLanguageService target =
                new ValidateLanguageService();
        Method method =
                ValidateLanguageService.class.getDeclaredMethod("collectErrorLangPack",
                        List.class);

        method.setAccessible(true);
        // No marker file is created for testPackage1, so this pack is expected back as an error.
        LanguagePack pack =
                new LanguagePack("testPackage1", "testLanguage1", getApplicationContext());

        List<LanguagePack> langPack = new ArrayList<LanguagePack>();
        langPack.add(pack);

        List<LanguagePack> result = (List<LanguagePack>) method.invoke(target, langPack);
        boolean actual = result.contains(pack);

        assertTrue(actual);
    }

    /**
     * <pre>
     * 引数に２つエラー言語パックのうち１つ含むListを渡した場合
     *
     * 期待結果
     * エラーである言語パックを含むListが返ってくること
     * </pre>
     */
    public void test_collectErrorLangPack_exist_one_of_the_two() throws Exception {
        // 準備
        File expandedFile = new File(LanguagePack.OVERLAY_DIR + "/" + "testPackage1");
        // Only testPackage1 gets a marker file, so pack1 is expected to be left out of the result
        // and pack2 included.
        expandedFile.createNewFile();
        // 実行
        ValidateLanguageService target =
                new ValidateLanguageService();
        Method method =
                ValidateLanguageService.class.getDeclaredMethod("collectErrorLangPack",
                        List.class);

        method.setAccessible(true);
        LanguagePack pack1 =
                new LanguagePack("testPackage1", "testLanguage1", getApplicationContext());
        LanguagePack pack2 =
                new LanguagePack("testPackage2", "testLanguage2", getApplicationContext());

        List<LanguagePack> langPack = new ArrayList<LanguagePack>();
        langPack.add(pack1);
        langPack.add(pack2);
        List<LanguagePack> result = (List<LanguagePack>) method.invoke(target, langPack);
        // contains uses LanguagePack's equals, so these checks find the same objects that were
        // passed in.
        boolean actual1 = result.contains(pack1);
        boolean actual2 = result.contains(pack2);

        //評価
        assertFalse(actual1);
        assertTrue(actual2);
    }

    /**
     * <pre>
     * 引数にnullを渡した場合
     * 期待結果
     * 空のListが返ってくること
     * </pre>
     */
    public void test_collectErrorLangPack_null() throws Exception {

        ValidateLanguageService target =
                new ValidateLanguageService();
        Method method =
                ValidateLanguageService.class.getDeclaredMethod("collectErrorLangPack",
                        List.class);
        method.setAccessible(true);
        // The (Object) cast passes null as the one argument rather than as the argument array; the
        // test expects an empty list back, not null or an exception.
        List<LanguagePack> result = (List<LanguagePack>) method.invoke(target, (Object) null);
        assertTrue(result.isEmpty());
    }

    /** 全ファイルを削除 */
    private void deleteAll() {
        // Removes every file in OVERLAY_DIR; the directory must exist, since listFiles returns
        // null otherwise.
        File dir = new File(LanguagePack.OVERLAY_DIR);

        File[] files = dir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }
}
