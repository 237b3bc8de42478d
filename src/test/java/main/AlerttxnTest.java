/*
 * Tests Alerttxn, which fetches one transaction's flow paths for one tier over a window centred on
 * an alert time. One test runs end to end against the test HTTP server and the database, and the
 * other checks only the window arithmetic.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.TimeMorpher;

import Cyrotor.TestConfig;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlerttxnTest {
  static final String FORMAT = "MM/dd/yyyy HH:mm:ss";

  @Test
  void runFetchesOneTransactionOfOneTierAroundTheAlert(@TempDir Path dir) throws Exception {
    // The config goes under aiops/mlAutoRca/config of the temp folder, which becomes the workPath
    // system property, so the fpgConfig written beside it is found there.
    Path configDir = dir.resolve("aiops/mlAutoRca/config");
    Files.createDirectories(configDir);
    String config = TestConfig.copy(configDir);
    TestConfig.set(config, "Online", "true");
    HttpServer server = TestConfig.serve(config);
    // The master comes from the work path's fpgConfig, not from the tier host's port.
    Files.createDirectories(configDir.resolve("fpgConfig"));
    Files.writeString(configDir.resolve("fpgConfig/masterdcinf.conf"),
        "masterName=localhost\nmasterTomcatPort=" + server.getAddress().getPort() + "\nmasterProtocol=http\nmasterTestRun=1001\n");
    // tomcatPort 1 differs from the server's port, so the files fetched below show that the
    // master's port was used.
    TestConfig.set(config, "tomcatPort", "1");
    System.setProperty("workPath", dir.toString());
    // Clears Checkout rows from earlier runs so that exactly one row is counted afterwards.
    TestConfig.takeRows("Checkout");
    try {
      // 09:30 with TimerangeFlowpathdata=3: 08:00 to 11:00, in windows of 2 hours.
      long alert = TimeMorpher.dateToMillis("12/01/2026 09:30:00", FORMAT);
      new Alerttxn().run("web##localhost", "Checkout", String.valueOf(alert), "10108", "1");
    } finally {
      server.stop(0);
    }

    assertEquals(Set.of("web#Checkout#1", "web#Checkout#2"), TestConfig.takeFiles(config));
    List<String> rows = TestConfig.takeRows("Checkout");
    assertEquals(1, rows.size());
    assertTrue(rows.get(0).startsWith("web|"), rows.get(0));
    assertTrue(rows.get(0).contains("app#@#Checkout->db#@#Checkout"), rows.get(0));
  }

  @Test
  void windowIsHalfTheRangeEitherSideWithTheEndHeldAtNow() throws Exception {
    HashMap<String, String> constants = new HashMap<>(Map.of("TimerangeFlowpathdata", "2", "Timeformat", FORMAT));
    long alert = TimeMorpher.dateToMillis("12/01/2026 09:30:00", FORMAT);
    Alerttxn alerttxn = new Alerttxn();

    // With a range of 2 hours, the window runs from one hour before 09:30 to one hour after it.
    assertEquals("12/01/2026 08:30:00", alerttxn.changeS_date(alert, constants));
    assertEquals("12/01/2026 10:30:00", alerttxn.changeE_date(alert, constants));
    long before = System.currentTimeMillis() / 1000 * 1000;
    // An end past now is held at now, so an alert at now gives an end within this call, at second
    // precision.
    long end = TimeMorpher.dateToMillis(alerttxn.changeE_date(System.currentTimeMillis(), constants), FORMAT);
    assertTrue(end >= before && end <= System.currentTimeMillis());
  }
}
