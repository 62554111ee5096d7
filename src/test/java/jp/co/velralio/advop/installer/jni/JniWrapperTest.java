package jp.co.velralio.advop.installer.jni;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plain JUnit: the class loads the native library (the stand-in in target/native) when it initializes. */
public class JniWrapperTest {

    /** Where the native stand-in records each call's type. */
    private static final File RECORD = new File(System.getenv().getOrDefault("ANDROID_SHUTDOWN_RECORD",
            "/tmp/android_main_jni_installer.shutdown"));

    @Before
    @After
    public void removeRecord() {
        RECORD.delete();
    }

    @Test
    public void rebootAndShutdownReachTheNativeLibraryWithTheirTypes() throws Exception {
        JniWrapper.getInstance().startReboot();
        JniWrapper.getInstance().startShutdown();
        assertEquals("1\n0\n", new String(Files.readAllBytes(RECORD.toPath()), StandardCharsets.UTF_8));
    }
}
