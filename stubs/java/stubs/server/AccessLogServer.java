/*
 * Stand-in for the device's access-log receiver that jp.co.velralio.advop.cheetahlog.CheetahLogClient
 * posts to (HTTPS, POST /rws/log/panellog/devicelog/accesslog.json, answered with 202 and no body).
 * Runs on localhost only, with a self-signed certificate made at start by the JDK's keytool (the
 * client trusts every certificate). Each body is kept in memory and written to a folder.
 * Point the client at it with -Dcheetahlog.host=127.0.0.1 -Dcheetahlog.port=<port>.
 */
package stubs.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccessLogServer {

    static final String PATH = "/rws/log/panellog/devicelog/accesslog.json";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;
    private static File folder;
    private static final List<String> bodies = new ArrayList<String>();
    private static final LinkedList<Integer> nextStatuses = new LinkedList<Integer>();

    /** Starts on 127.0.0.1:port (0 = a free port), storing bodies in a new temp folder. */
    public static int start(int port) throws Exception {
        return start(port, Files.createTempDirectory("accesslog").toFile());
    }

    /** Starts on 127.0.0.1:port (0 = a free port), storing bodies in the given folder. */
    public static synchronized int start(int port, File logFolder) throws Exception {
        folder = logFolder;
        folder.mkdirs();
        bodies.clear();
        nextStatuses.clear();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext(PATH, exchange -> {
            int status = 202;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                synchronized (AccessLogServer.class) {
                    bodies.add(body);
                    Files.write(new File(folder, "accesslog-" + bodies.size() + ".json").toPath(),
                            body.getBytes(StandardCharsets.UTF_8));
                    if (!nextStatuses.isEmpty()) {
                        status = nextStatuses.removeFirst();
                    }
                }
            } else {
                status = 405;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** The next count requests are answered with status (e.g. 503) instead of 202; calls queue up. */
    public static synchronized void answerNext(int status, int count) {
        for (int i = 0; i < count; i++) {
            nextStatuses.add(status);
        }
    }

    /** Bodies received so far, oldest first (those answered with another status included). */
    public static synchronized List<String> bodies() {
        return new ArrayList<String>(bodies);
    }

    /** Folder holding accesslog-1.json, accesslog-2.json, ... */
    public static File folder() {
        return folder;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A key pair and self-signed certificate for localhost, made by keytool in a temp keystore. */
    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("accesslog-tls").toFile();
        File store = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD),
                "-keypass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Usage: AccessLogServer [port] [folder]; prints the bound port and runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int bound = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println(bound);
        System.out.println("folder: " + folder.getAbsolutePath());
    }
}
