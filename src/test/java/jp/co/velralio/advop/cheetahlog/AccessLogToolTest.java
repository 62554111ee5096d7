/*
 * Runs the access-log tool's Main inside this JVM against a local AccessLogServer, passing its
 * port through the cheetahlog.port system property. Then checks the two JSON bodies received, in
 * order: first the configuration log carrying Firmware Update Start, then the firmware-update log
 * carrying a success result. tearDown stops the server and clears the property, so later tests in
 * the same JVM do not see an old port.
 */
package jp.co.velralio.advop.cheetahlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import jp.co.velralio.advop.cheetahlog.test.Main;

import org.junit.After;
import org.junit.Test;

import stubs.server.AccessLogServer;

/** Plain JUnit: the tool runs on a JVM; cheetahlog.host is 127.0.0.1 (surefire), the port is set here. */
public class AccessLogToolTest {

    @After
    public void tearDown() {
        AccessLogServer.stop();
        System.clearProperty("cheetahlog.port");
    }

    @Test
    public void sendsTheStartConfigLogThenTheFirmwareUpdateLog() throws Exception {
        // start(0) binds a free port and returns it; the property must be set before Main runs so
        // the tool reads it.
        System.setProperty("cheetahlog.port", String.valueOf(AccessLogServer.start(0)));

        Main.main(new String[0]);

        List<String> bodies = AccessLogServer.bodies();
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("\"logValue\":\"access.configuration\""));
        assertTrue(bodies.get(0), bodies.get(0).contains("\"logValue\":\"Firmware Update Start\""));
        assertTrue(bodies.get(1), bodies.get(1).contains("\"logValue\":\"access.firmware-update\""));
        assertTrue(bodies.get(1), bodies.get(1).contains("{\"logValue\":\"success\",\"logName\":\"accFairResult\"}"));
    }
}
