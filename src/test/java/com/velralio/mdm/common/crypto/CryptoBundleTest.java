/*
 * Tests that a Felix framework runs the crypto bundle's Activator on start and stop, judged by the
 * messages it logs, and that CryptoService round-trips text and rejects non-hex input. The bundle
 * test builds a jar at run time from the compiled class folders of Activator and LogFactory,
 * captures the Activator's java.util.logging output with a handler, and deletes its temporary
 * folder in tearDown.
 */
package com.velralio.mdm.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velralio.mdm.common.crypto.bundle.Activator;
import com.velralio.mdm.common.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class CryptoBundleTest {

    /**
     * Looked up by the Activator's class name, the same name LogFactory uses, so messages from the
     * copy loaded inside the bundle land here too.
     */
    private final Logger activatorLog = Logger.getLogger(Activator.class.getName());
    private final List<String> logged = new ArrayList<String>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the raw message text is recorded; level, parameters and throwable are dropped.
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private File work;

    @After
    public void tearDown() {
        // The logger is shared across the JVM, so the handler must come off or later tests would
        // keep filling this list.
        activatorLog.removeHandler(handler);
        if (work != null) {
            ServerStandIns.deleteRecursively(work);
        }
    }

    @Test
    public void frameworkStartsAndStopsTheBundleAndItsActivatorLogsBoth() throws Exception {
        work = Files.createTempDirectory("crypto-bundle").toFile();
        File bundleJar = bundleJar(new File(work, "crypto.jar"));
        activatorLog.addHandler(handler);

        Map<String, String> config = new HashMap<String, String>();
        // Felix keeps its bundle cache under the temporary folder, and cleaning on first init
        // starts each run with an empty cache.
        config.put(Constants.FRAMEWORK_STORAGE, new File(work, "cache").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new Felix(config);
        framework.init();
        Bundle bundle = framework.getBundleContext().installBundle(bundleJar.toURI().toString());
        // marked for start: the framework starts it when it starts
        bundle.start();
        // The empty log shows the Activator has not run before framework.start.
        assertTrue(logged.isEmpty());
        framework.start();
        // The middle message carries the symbolic name and version 1.0.0 set in bundleJar, so
        // changing either there changes these expectations.
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertEquals(Arrays.asList("[START]start()", "Bundle started:com.velralio.mdm.common.crypto [1.0.0]",
                "[END]start()"), logged);

        framework.stop();
        // Framework stop completes asynchronously; waiting up to 10 seconds lets the stop messages
        // be logged before the assert.
        framework.waitForStop(10000L);
        assertEquals(Arrays.asList("[START]start()", "Bundle started:com.velralio.mdm.common.crypto [1.0.0]",
                "[END]start()", "[START]stop()", "[END]stop()"), logged);
    }

    @Test
    public void cryptoServiceDecryptsWhatItEncrypted() {
        CryptoService crypto = CryptoService.getInstance();
        // Mixes Japanese and ASCII characters so the round trip covers multi-byte text.
        String plain = "ユーザー user@example.com";
        // Encrypted text is lowercase hex in whole 16-character groups, 8 bytes each.
        String encrypted = crypto.encrypt(plain);
        assertNotEquals(plain, encrypted);
        assertTrue(encrypted.matches("([0-9a-f]{16})+"));
        assertEquals(plain, crypto.decrypt(encrypted));
        // Null passes through both directions unchanged rather than throwing.
        assertEquals(null, crypto.encrypt(null));
        assertEquals(null, crypto.decrypt(null));
    }

    @Test(expected = CryptoException.class)
    public void decryptingTextThatIsNotHexThrowsCryptoException() {
        // Text that is not hex must surface as the unchecked CryptoException, not as another
        // exception type.
        CryptoService.getInstance().decrypt("not hex");
    }

    /** The Activator and the logging classes it uses, as an OSGi bundle. */
    private static File bundleJar(File jar) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        main.putValue(Constants.BUNDLE_SYMBOLICNAME, "com.velralio.mdm.common.crypto");
        main.putValue(Constants.BUNDLE_VERSION, "1.0.0");
        main.putValue(Constants.BUNDLE_ACTIVATOR, Activator.class.getName());
        // The bundle imports only org.osgi.framework besides java classes, so every other class it
        // needs must be inside the jar, hence the logging package is copied in.
        main.putValue(Constants.IMPORT_PACKAGE, "org.osgi.framework");
        // Closing the stream finishes the jar before the framework reads the file.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            addClasses(out, Activator.class);
            addClasses(out, LogFactory.class);
        }
        return jar;
    }

    /** Every class file in the package folder of the given class. */
    private static void addClasses(JarOutputStream out, Class<?> type) throws Exception {
        // Entries use the package path so each class sits where the bundle's class loader looks,
        // e.g. com/velralio/mdm/common/logging/LogFactory.class.
        String folder = type.getPackage().getName().replace('.', '/') + "/";
        // Resolves the class's own .class resource to a file, which needs classes loaded from a
        // directory; a jar: URL cannot become a File.
        File dir = new File(type.getResource(type.getSimpleName() + ".class").toURI()).getParentFile();
        for (File file : dir.listFiles()) {
            // Copies every class file in that folder, including nested and anonymous classes such
            // as the Ilog that LogFactory creates, and skips other files.
            if (file.getName().endsWith(".class")) {
                out.putNextEntry(new JarEntry(folder + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }
}
