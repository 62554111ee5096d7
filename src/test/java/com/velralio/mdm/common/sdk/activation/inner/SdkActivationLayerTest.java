/*
 * Checks three parts of the activation SDK using inputs built inside the test. The Composite/Leaf
 * tree must print as XML with one tag per line and attributes in the order given.
 * CheetahActivationController.activate must call the connection check and then the activation POST
 * on a local HttpServer, and must report a 500 reply to the POST as
 * SDKNetworkErrorServerBadResponse. SdkActivationParserComponentInfo, used as a SAX handler, must
 * keep each errCauseCode with its own cause. The HTTP test logs every request path into the shared
 * requested list through answer, and tearDown stops any server a test started.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velralio.mdm.common.sdk.activation.bean.ResponseComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityErrCauseInfo;
import com.velralio.mdm.common.sdk.activation.bean.inner.SdkActivationLoggerNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParserFactory;

import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.RequestActivation;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstall.bean.ConnectionInfo;
import jp.co.velralio.advop.serverinstall.bean.DeviceInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductInfo;
import jp.co.velralio.advop.serverinstall.bean.ProxyInfo;
import jp.co.velralio.advop.serverinstall.bean.ServerInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The activation SDK's request XML, its HTTP error reporting and its validity-reply parsing. */
public class SdkActivationLayerTest {

    /**
     * Gives each test a fresh directory for the activation download path and deletes it after the
     * test.
     */
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Only the HTTP test sets this, so tearDown checks for null before stopping it.
     */
    private HttpServer server;
    /**
     * HttpServer handler threads add to this list while the test thread reads it, so a
     * copy-on-write list is used; entries keep the order in which requests arrived.
     */
    private final List<String> requested = new CopyOnWriteArrayList<String>();

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once, so the port is freed before the next test.
            server.stop(0);
        }
    }

    @Test
    public void requestXmlNestsElementsWithAttributesInGivenOrderAndClosesEach() throws Exception {
        // Attribute arguments come as name/value pairs, and the expected text shows they are
        // written in exactly the order passed.
        Composite feed = new Composite("feed", "xml:lang", "en", "xmlns", "http://www.w3.org/2005/Atom");
        Composite entry = new Composite("entry", "xmlns:validity", "http://velralio.co.jp/validity",
                "xmlns:component", "http://schemas.velralio.com/2007/component");
        Composite prefs = new Composite("component:componentPrefs");
        // A leaf with no text, given an attribute later, is expected to print as a self-closing
        // tag with a space before "/>".
        Leaf category = new Leaf("category");
        category.addAttributes("term", "application");
        entry.add(new Leaf("title", "App"));
        entry.add(category);
        prefs.add(new Leaf("component:productId", "P1"));
        prefs.add(new Leaf("component:version", "1.0"));
        entry.add(prefs);
        feed.add(entry);

        // Each tag goes on its own line, joined by the platform line separator. The trailing empty
        // string adds a final separator after </feed>. A text leaf keeps its open tag, text and
        // close tag on one line.
        assertEquals(String.join(System.lineSeparator(),
                "<feed xml:lang=\"en\" xmlns=\"http://www.w3.org/2005/Atom\">",
                "<entry xmlns:validity=\"http://velralio.co.jp/validity\" xmlns:component=\"http://schemas.velralio.com/2007/component\">",
                "<title>App</title>",
                "<category term=\"application\" />",
                "<component:componentPrefs>",
                "<component:productId>P1</component:productId>",
                "<component:version>1.0</component:version>",
                "</component:componentPrefs>",
                "</entry>",
                "</feed>", ""), feed.toString());
    }

    @Test
    public void activationPostAnsweredWith500ReportsTheServerBadResponseCode() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getAddress for the
        // hostnames below; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The connection check answers 200 with ACT_OK so that the controller goes on to the
        // activation POST; the requested assertion shows both paths were hit, in that order.
        server.createContext("/activation/checkConnectionToActivationServer", exchange -> answer(exchange, 200, "ACT_OK"));
        server.createContext("/activation/activation", exchange -> answer(exchange, 500, "error"));
        server.start();
        ServerInfo activationServer = new ServerInfo();
        // Each hostname carries host:port, and the base dir "activation" becomes the first path
        // segment that the contexts above match.
        activationServer.setHostname("127.0.0.1:" + server.getAddress().getPort());
        activationServer.setConnectionCheckHostname("127.0.0.1:" + server.getAddress().getPort());
        activationServer.setBaseDir("activation");
        activationServer.setConnectionCheckBaseDir("activation");
        ConnectionInfo connection = new ConnectionInfo();
        connection.setProxyInfo(new ProxyInfo());
        connection.setServerInfoActivation(activationServer);
        DeviceInfo device = new DeviceInfo();
        device.setModelCode("M1");
        device.setSerialNo("S1");
        device.setLockCode("L1");
        device.setId2Code("I1");
        ProductInfo product = new ProductInfo();
        product.setLicenseUID("");
        product.setProductID("P1");
        product.setProductKey("K1");
        RequestActivation request = new RequestActivation();
        request.setConnectionInfo(connection);
        request.setDeviceInfo(device);
        // The download path is inside the per-test folder, so any file the controller writes is
        // removed with it.
        request.setDownloadPath(temporary.getRoot() + "/response.zip");
        request.getProductInfoList().add(product);

        // One ProductInfo goes in the request, so exactly one ResponseActivation is expected back.
        List<ResponseActivation> responses = new CheetahActivationController(null).activate(request);

        assertEquals("[/activation/checkConnectionToActivationServer, /activation/activation]", requested.toString());
        assertEquals(1, responses.size());
        // Both the enum constant and its code string are asserted, so changing either one breaks
        // this test.
        assertEquals(CheetahActivationReturnCode.SDKNetworkErrorServerBadResponse, responses.get(0).getResults());
        assertEquals("806", responses.get(0).getResults().getValue());
    }

    @Test
    public void errCauseCodeAfterNeedToSystemCopyOrNeedToFirmwareIsKept() throws Exception {
        // Each errCauseInfo puts a needTo… element before its errCauseCode. The test checks that
        // the code read after the nested element is still stored on the same cause, not lost or
        // moved to the next one.
        String reply = "<feed><entry><validity:serialNo>S1</validity:serialNo><validity:detailErrInfo>"
                + "<validity:detailErrCode>D1</validity:detailErrCode>"
                + "<validity:errCauseInfo><validity:needToSystemCopy><validity:moduleId>SC</validity:moduleId>"
                + "</validity:needToSystemCopy><validity:errCauseCode>E01</validity:errCauseCode></validity:errCauseInfo>"
                + "<validity:errCauseInfo><validity:needToFirmware><validity:moduleId1>FW</validity:moduleId1>"
                + "</validity:needToFirmware><validity:errCauseCode>E02</validity:errCauseCode></validity:errCauseInfo>"
                + "</validity:detailErrInfo></entry></feed>";
        ResponseComponentInfo response = new ResponseComponentInfo();

        // The default SAXParserFactory is not namespace-aware, so the undeclared "validity:"
        // prefixes parse without error and reach the handler as part of each element's qName.
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)),
                new SdkActivationParserComponentInfo(response, new SdkActivationLoggerNull(null)));

        // The first entry's detail error info holds the causes in document order, which the
        // index-based assertions rely on.
        List<ValidityErrCauseInfo> causes = response.getValidityResultEntryList().get(0)
                .getValidityDetailErrInfo().getValidityErrCauseInfoList();
        assertEquals(2, causes.size());
        assertEquals("SC", causes.get(0).getValidityNeedToSystemCopy().getModuleId());
        assertEquals("E01", causes.get(0).getErrCauseCode());
        assertEquals("FW", causes.get(1).getValidityNeedToFirmware().getModuleId1());
        assertEquals("E02", causes.get(1).getErrCauseCode());
    }

    /**
     * The path is recorded before the reply is sent, so it is logged even if writing fails.
     * Sending the exact byte length sets Content-Length. Closing the body in try-with-resources
     * finishes the exchange.
     */
    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        requested.add(exchange.getRequestURI().getPath());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
