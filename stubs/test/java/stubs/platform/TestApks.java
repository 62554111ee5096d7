// Part of the stand-ins for the printer's other programs (not rebuilt): builds the real APK files
// that the package-installer stand-in (PlatformPrograms) installs, with Debian's aapt.
package stubs.platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class TestApks {

    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    private TestApks() {
    }

    /**
     * Writes {@code <dir>/<packageName>.apk}: a manifest with the given versions and meta-data
     * (aapt types each value: "1" becomes an int, "true" a boolean, other text a string).
     */
    public static File build(File dir, String packageName, int versionCode, String versionName,
            Map<String, String> metaData) throws IOException, InterruptedException {
        return build(dir, packageName, versionCode, versionName, metaData, null);
    }

    /** As above, with the files of {@code assetsDir} (may be null) as the archive's assets. */
    public static File build(File dir, String packageName, int versionCode, String versionName,
            Map<String, String> metaData, File assetsDir) throws IOException, InterruptedException {
        dir.mkdirs();
        File manifestDir = new File(dir, packageName + ".manifest");
        manifestDir.mkdirs();
        File manifest = new File(manifestDir, "AndroidManifest.xml");
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"")
                .append(" package=\"").append(escape(packageName)).append('"')
                .append(" android:versionCode=\"").append(versionCode).append('"')
                .append(" android:versionName=\"").append(escape(versionName)).append("\">\n")
                .append("  <application>\n");
        if (metaData != null) {
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                xml.append("    <meta-data android:name=\"").append(escape(entry.getKey()))
                        .append("\" android:value=\"").append(escape(entry.getValue())).append("\"/>\n");
            }
        }
        xml.append("  </application>\n</manifest>\n");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(manifest), StandardCharsets.UTF_8)) {
            writer.write(xml.toString());
        }

        File apk = new File(dir, packageName + ".apk");
        List<String> command = new ArrayList<String>(Arrays.asList("aapt", "package", "-f",
                "-M", manifest.getPath(), "-I", FRAMEWORK_RES, "-F", apk.getPath()));
        if (assetsDir != null) {
            command.add("-A");
            command.add(assetsDir.getPath());
        }
        Process aapt = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
        manifest.delete();
        manifestDir.delete();
        return apk;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
