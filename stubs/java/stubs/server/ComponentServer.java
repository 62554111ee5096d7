/*
 * Stand-in for the activation (licence) server and the component server that
 * com.velralio.mdm.common.sdk.activation (SdkActivationHttpManager, SdkActivationController and the
 * SdkActivationParser* classes) talk to. Plain HTTP on localhost. URLs are {host}/{basedir}/{command};
 * the base directory is ignored and the command (the last path segment) picks the answer, with the
 * command names and connection-check bodies taken from DefaultProperties.
 * - connection checks (GET): the expected bodies; the global check answers "OK".
 * - licence requests (product-key lookup, activation, renewal, deactivation; POST): always refused with
 *   result code E06 (EDCServerInvalidLicense, 702). No licence file is ever issued.
 * - device-type judgement, validity verification (POST) and downloads (GET /components/{file}) are
 *   computed from the request against a folder of components: the files plus catalogue.tsv, one line
 *   per component, tab-separated: productId, version, category term (FIRMWARE for firmware, which is
 *   then matched by moduleId), file name in the folder, and an optional title (default the productId).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velralio.mdm.common.sdk.activation.inner.DefaultProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComponentServer {

    static final String CATALOGUE = "catalogue.tsv";
    static final String FILES_PATH = "/components/";
    static final String REFUSAL = "E06";

    private static HttpServer server;
    private static File folder;

    /** Starts on 127.0.0.1:port (0 = a free port) with a new empty temp folder for the components. */
    public static int start(int port) throws IOException {
        return start(port, Files.createTempDirectory("components").toFile());
    }

    /** Starts on 127.0.0.1:port (0 = a free port), serving the components in the given folder. */
    public static synchronized int start(int port, File componentFolder) throws IOException {
        folder = componentFolder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, "text/plain", new byte[0]);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Folder holding catalogue.tsv and the component files. */
    public static File folder() {
        return folder;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith(FILES_PATH)) {
            File file = new File(folder, command);
            if (command.isEmpty() || !path.equals(FILES_PATH + command) || !file.isFile()) {
                answer(exchange, 404, "text/plain", new byte[0]);
            } else {
                answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
            return;
        }
        if (command.equals(DefaultProperties.COMMAND_CHECK_CONNECTION_TO_ACTIVATION_SERVER)) {
            answerText(exchange, "text/plain", DefaultProperties.EXPECT_RESPONSE_CONNECTION_TO_ACTIVATION_SERVER);
            return;
        }
        if (command.equals(DefaultProperties.COMMAND_CHECK_CONNECTION_TO_COMPONENT_SERVER)) {
            answerText(exchange, "text/plain", DefaultProperties.EXPECT_RESPONSE_CONNECTION_TO_COMPONENT_SERVER);
            return;
        }
        if (command.equals(DefaultProperties.COMMAND_CHECK_CONNECTION_TO_GLOBAL_SERVER)) {
            answerText(exchange, "text/plain", "OK\r\n");
            return;
        }
        // Every other command is a form POST with one XML document per device in request_001...
        List<Element> requests = new ArrayList<Element>();
        for (Map.Entry<String, String> field : readForm(exchange).entrySet()) {
            if (field.getKey().startsWith("request_")) {
                requests.add(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(field.getValue().getBytes(StandardCharsets.UTF_8)))
                        .getDocumentElement());
            }
        }
        if (command.equals(DefaultProperties.COMMAND_GET_PRODUCT_KEY_INFO)) {
            answerText(exchange, "application/xml", productKeyInfo(requests));
        } else if (command.equals(DefaultProperties.COMMAND_ACTIVATION)
                || command.equals(DefaultProperties.COMMAND_RENEWAL)
                || command.equals(DefaultProperties.COMMAND_DEACTIVATION)) {
            answer(exchange, 200, "application/zip", activationZip(requests));
        } else if (command.equals(DefaultProperties.COMMAND_JUDGE_DEVICE)) {
            answerText(exchange, "application/xml", judgeDevice(requests));
        } else if (command.equals(DefaultProperties.COMMAND_VALIDITY_VERIFICATION_TO_INSTALL)) {
            answerText(exchange, "application/xml", validity(requests, false, host(exchange)));
        } else if (command.equals(DefaultProperties.COMMAND_VALIDITY_VERIFICATION_TO_UPDATE)) {
            answerText(exchange, "application/xml", validity(requests, true, host(exchange)));
        } else {
            answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Product-key lookup: one entry per key sent, each refused. */
    private static String productKeyInfo(List<Element> requests) {
        StringBuilder xml = feedStart("activation", "http://velralio.co.jp/activation", "ProductKeyInfo", true);
        leaf(xml, "activation:results", "M09");
        for (Element request : requests) {
            for (String productKey : texts(request, "activation:productKey")) {
                xml.append("<entry>");
                leaf(xml, "id", text(request, "id"));
                leaf(xml, "title", text(request, "title"));
                leaf(xml, "updated", now(true));
                xml.append("<activation:productKeyInfo>");
                leaf(xml, "activation:productKey", productKey);
                leaf(xml, "activation:results", REFUSAL);
                xml.append("</activation:productKeyInfo></entry>");
            }
        }
        return xml.append("</feed>").toString();
    }

    /** Activation, renewal and deactivation: a zip holding response.xml, every product refused. */
    private static byte[] activationZip(List<Element> requests) throws IOException {
        StringBuilder xml = feedStart("activation", "http://velralio.co.jp/activation", "ActivationResult", true);
        leaf(xml, "activation:results", "M09");
        for (Element request : requests) {
            xml.append("<entry>");
            leaf(xml, "id", text(request, "id"));
            leaf(xml, "title", text(request, "title"));
            leaf(xml, "updated", now(true));
            xml.append("<activation:licenseResultList>");
            leaf(xml, "activation:lockCode", text(request, "component:lockCode"));
            leaf(xml, "activation:modelCode", text(request, "component:modelCode"));
            leaf(xml, "activation:serialNo", text(request, "component:serialNo"));
            leaf(xml, "activation:id2Code", text(request, "component:id2Code"));
            List<String> productIds = texts(request, "activation:productId");
            if (productIds.isEmpty()) {
                productIds.add("");
            }
            for (String productId : productIds) {
                xml.append("<activation:licenseResult>");
                leaf(xml, "activation:productId", productId);
                leaf(xml, "activation:results", REFUSAL);
                leaf(xml, "activation:licenseRemain", "0");
                xml.append("</activation:licenseResult>");
            }
            xml.append("</activation:licenseResultList></entry>");
        }
        xml.append("</feed>");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("response.xml"));
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    /** Device-type judgement: M60 with the requested product ids found in the catalogue, else E54. */
    private static String judgeDevice(List<Element> requests) throws IOException {
        Map<String, String[]> catalogue = readCatalogue();
        StringBuilder xml = feedStart("devicetype", "http://velralio.co.jp/devicetype", "DeviceTypeJudgeResult", false);
        leaf(xml, "devicetype:responseCode", "M09");
        for (Element request : requests) {
            List<String> matched = new ArrayList<String>();
            for (String productId : texts(request, "devicetype:productId")) {
                if (catalogue.containsKey(productId)) {
                    matched.add(productId);
                }
            }
            xml.append("<entry>");
            leaf(xml, "id", text(request, "id"));
            leaf(xml, "title", "DeviceTypeJudgeResultEntry");
            leaf(xml, "updated", now(false));
            leaf(xml, "devicetype:serialNo", text(request, "component:serialNo"));
            leaf(xml, "devicetype:resultCode", matched.isEmpty() ? "E54" : "M60");
            xml.append("<devicetype:deviceTypeMatchProductIdList>");
            for (String productId : matched) {
                leaf(xml, "devicetype:productId", productId);
            }
            xml.append("</devicetype:deviceTypeMatchProductIdList></entry>");
        }
        return xml.append("</feed>").toString();
    }

    /**
     * Validity verification. Each requested product id (on update with none requested: each installed
     * component) found in the catalogue goes to the select list, with the installed version as the old
     * one; on update one already at the catalogue version is left out. Result M51; E61 with detail E45
     * (component not deployed) when a requested id is not in the catalogue; M53 (already updated) when
     * an update finds nothing newer.
     */
    private static String validity(List<Element> requests, boolean isUpdate, String host) throws IOException {
        Map<String, String[]> catalogue = readCatalogue();
        StringBuilder xml = feedStart("validity", "http://velralio.co.jp/validity", "ValidityVerificationResult", false);
        leaf(xml, "validity:requestTime", now(false));
        leaf(xml, "validity:responseCode", "M09");
        int number = 0;
        for (Element request : requests) {
            number++;
            // installed components: productId (or moduleId) -> version
            Map<String, String> installed = new LinkedHashMap<String, String>();
            NodeList prefsList = request.getElementsByTagName("component:componentPrefs");
            for (int i = 0; i < prefsList.getLength(); i++) {
                Element prefs = (Element) prefsList.item(i);
                String id = text(prefs, "component:productId");
                installed.put(id.isEmpty() ? text(prefs, "component:moduleId") : id, text(prefs, "component:version"));
            }
            List<String> wanted = texts(request, "validity:productId");
            if (isUpdate && !text(request, "validity:moduleId").isEmpty()) {
                wanted.add(text(request, "validity:moduleId"));
            }
            boolean everyInstalled = isUpdate && wanted.isEmpty();
            if (everyInstalled) {
                wanted.addAll(installed.keySet());
            }
            StringBuilder packages = new StringBuilder();
            StringBuilder firmware = new StringBuilder();
            List<String> missing = new ArrayList<String>();
            for (String id : wanted) {
                String[] component = catalogue.get(id);
                String oldVersion = installed.containsKey(id) ? installed.get(id) : "";
                if (component == null) {
                    if (!everyInstalled) {
                        missing.add(id);
                    }
                    continue;
                }
                if (isUpdate && component[1].equals(oldVersion)) {
                    continue;
                }
                boolean isFirmware = "FIRMWARE".equals(component[2]);
                StringBuilder list = isFirmware ? firmware : packages;
                list.append(isFirmware ? "<validity:firmwareInfo>" : "<validity:distributionPackageInfo>");
                leaf(list, "validity:instructionCode", "M01");
                list.append("<category term=\"").append(escape(component[2])).append("\" scheme=\"\"/>");
                leaf(list, isFirmware ? "validity:moduleId" : "validity:productId", id);
                leaf(list, "title", component.length > 4 ? component[4] : id);
                leaf(list, "validity:oldVersion", oldVersion);
                leaf(list, "validity:newVersion", component[1]);
                leaf(list, "validity:fileSize", String.valueOf(new File(folder, component[3]).length()));
                leaf(list, "validity:location", "http://" + host + FILES_PATH + component[3]);
                list.append(isFirmware ? "</validity:firmwareInfo>" : "</validity:distributionPackageInfo>");
            }
            xml.append("<entry>");
            leaf(xml, "id", "urn:validity:entry:" + number);
            leaf(xml, "title", "ValidityResultEntry");
            leaf(xml, "updated", now(false));
            leaf(xml, "validity:requestId", "request_" + number);
            leaf(xml, "validity:serialNo", text(request, "component:serialNo"));
            boolean nothing = packages.length() == 0 && firmware.length() == 0;
            leaf(xml, "validity:resultCode", !missing.isEmpty() ? "E61" : isUpdate && nothing ? "M53" : "M51");
            xml.append("<validity:selectPackageList>").append(packages).append("</validity:selectPackageList>");
            xml.append("<validity:selectFirmwareList>").append(firmware).append("</validity:selectFirmwareList>");
            if (!missing.isEmpty()) {
                xml.append("<validity:detailErrInfo>");
                leaf(xml, "validity:detailErrCode", "E45");
                for (String id : missing) {
                    xml.append("<validity:errCauseInfo>");
                    leaf(xml, "validity:errCauseCode", "E45");
                    xml.append("<validity:errCauseDistributionPackage>");
                    leaf(xml, "validity:productId", id);
                    leaf(xml, "validity:version", "");
                    xml.append("</validity:errCauseDistributionPackage></validity:errCauseInfo>");
                }
                xml.append("</validity:detailErrInfo>");
            }
            xml.append("</entry>");
        }
        return xml.append("</feed>").toString();
    }

    /** catalogue.tsv: productId -> {productId, version, category, file[, title]}; read on each request. */
    private static Map<String, String[]> readCatalogue() throws IOException {
        Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
        File file = new File(folder, CATALOGUE);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] columns = line.split("\t");
                if (columns.length >= 4 && !line.startsWith("#")) {
                    catalogue.put(columns[0], columns);
                }
            }
        }
        return catalogue;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<String, String>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static StringBuilder feedStart(String prefix, String namespace, String title, boolean withMillis) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:").append(prefix).append("=\"").append(namespace).append("\">");
        leaf(xml, "id", "urn:" + prefix + ":feed");
        leaf(xml, "title", title);
        leaf(xml, "updated", now(withMillis));
        return xml;
    }

    private static void leaf(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Text of the first element with this qualified name under scope, or "". */
    private static String text(Element scope, String name) {
        NodeList nodes = scope.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static List<String> texts(Element scope, String name) {
        List<String> values = new ArrayList<String>();
        NodeList nodes = scope.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent().trim());
        }
        return values;
    }

    /** The formats SdkActivationUtility parses: with milliseconds for activation replies. */
    private static String now(boolean withMillis) {
        return new SimpleDateFormat(withMillis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date());
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answerText(HttpExchange exchange, String type, String text) throws IOException {
        answer(exchange, 200, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: ComponentServer [port] [folder]; prints the bound port and runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int bound = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println(bound);
        System.out.println("folder: " + folder.getAbsolutePath());
    }
}
