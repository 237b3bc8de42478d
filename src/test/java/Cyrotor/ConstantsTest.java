/*
 * Checks how Constants.setConstants reads a copied config folder. It checks the query window
 * derived from the timestamp setting, the host:port built from tomcatPort, and the master settings
 * and machine credentials left in static maps. The second case edits the copied files before the
 * call, so each test starts from its own TestConfig.copy in a fresh temp folder.
 */
package Cyrotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.TimeMorpher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConstantsTest {

  @Test
  void validTimestampEndsTheWindowAndMasterFallsBackToThisHost(@TempDir Path dir) throws Exception {
    String config = TestConfig.copy(dir);

    HashMap<String, String> constants = new Constants().setConstants(config);

    assertEquals("12/01/2026 12:00:00", constants.get("E_Date"));
    assertEquals("12/01/2026 09:00:00", constants.get("S_Date"));
    assertEquals("localhost:8090", constants.get("Ip"));
    assertEquals("localhost", Constants.masterConfig.get("masterName"));
    assertEquals("8090", Constants.masterConfig.get("masterTomcatPort"));
    assertEquals("token-local", Constants.machineConfigMap.get("localhost:8090").getChkgraphApiAccessToken());
  }

  @Test
  void badTimestampEndsAtNowNoPortAndMasterFromFile(@TempDir Path dir) throws Exception {
    String config = TestConfig.copy(dir);
    TestConfig.set(config, "timestamp", "2026-12-01_12:00:00");
    TestConfig.set(config, "tomcatPort", "-");
    Files.createDirectories(Paths.get(config + "fpgConfig"));
    Files.write(Paths.get(config + "fpgConfig/masterdcinf.conf"), "masterName=central\nmasterTomcatPort=9000\n".getBytes());

    // Truncating to whole seconds matches the second precision of the MM/dd/yyyy HH:mm:ss text, so
    // an end taken as now is never read as earlier than before.
    long before = System.currentTimeMillis() / 1000 * 1000;
    HashMap<String, String> constants = new Constants().setConstants(config);

    long end = TimeMorpher.dateToMillis(constants.get("E_Date"), "MM/dd/yyyy HH:mm:ss");
    assertTrue(end >= before && end <= System.currentTimeMillis(), constants.get("E_Date"));
    // With a timestamp that doesn't parse, the window still spans three hours, now ending at the
    // current time instead.
    assertEquals(end - 3 * 3600 * 1000, TimeMorpher.dateToMillis(constants.get("S_Date"), "MM/dd/yyyy HH:mm:ss"));
    // A tomcatPort of - leaves Ip as the bare host, with no :port.
    assertEquals("localhost", constants.get("Ip"));
    assertEquals("central", Constants.masterConfig.get("masterName"));
    assertEquals("9000", Constants.masterConfig.get("masterTomcatPort"));
  }
}
