/*
 * Exercises DataParcer on a hand-built flow-path response and checks which tier-to-tier edges it
 * keeps and the host it records per tier. It also checks how getFilteredTier collapses the zone
 * part of tier names. fp builds one flow-path object and leaves jpF out when given null.
 */
package Cyrotor.DataProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataParcerTest {

  /**
   * tI indexes the tiers map of the response, so tI 1 is app and tI 3 is cache; btI 0 is always
   * transaction T.
   */
  static String fp(int tI, int f, int pF, String jpF) {
    return "{\"btI\":0,\"tI\":" + tI + ",\"F\":" + f + ",\"pF\":" + pF + (jpF == null ? "" : ",\"jpF\":" + jpF) + "}";
  }

  @Test
  void parsingLinksThroughJpfAndEdgesReparentRootChildren(@TempDir Path dir) {
    HashMap<String, String> constants = new HashMap<>(Map.of("Logfile", dir + "/", "TierZoneSeparator", "NA"));
    HashMap<String, String> zones = new HashMap<>();
    String json = "[{\"bts\":{\"0\":\"T\"},\"tiers\":{\"0\":\"web\",\"1\":\"app\",\"2\":\"db\",\"3\":\"cache\"},"
        + "\"CRI\":\"http://websrv1:80/x\",\"data\":{\"1\":["
        + fp(0, 1, 0, "0") + ","       // root
        + fp(1, 2, 1, "1") + ","       // web -> app
        + fp(1, 3, 1, "2") + ","       // app -> app, a self loop
        + fp(2, 4, 1, null) + ","      // no jpF: under Root, then under the queried tier
        + fp(3, 5, 1, "\"null\"") + "," // "null" jpF: the same
        + fp(3, 6, 1, "99") + "]}}]";  // jpF not in the data: dropped
    DataParcer parcer = new DataParcer();

    HashMap<String, HashSet<String>> flowMap = parcer.parsing(json, constants, zones, "f", "web");

    // Only edges from the queried tier web are expected: the app self loop and the entry with an
    // unknown jpF are gone, and db and cache, which had no usable jpF, hang under web.
    assertEquals(
        Set.of("web#@#T->app#@#T", "web#@#T->db#@#T", "web#@#T->cache#@#T"),
        parcer.edgeslist(flowMap, "web", "T"));
    // The expected host is the CRI URL's host, with its port replaced by 7899.
    assertEquals("websrv1:7899", parcer.getTierIpmap().get("db"));
    assertTrue(new DataParcer().parsing("", constants, zones, "f", "web").isEmpty());
  }

  @Test
  void filteredTierAppliesZonePatternsThenTheGlobalSeparator() {
    HashMap<String, String> zones = new HashMap<>(Map.of(".*-(blue|green)-.*", "-,1"));
    HashMap<String, String> constants = new HashMap<>(Map.of("TierZoneSeparator", "_", "TierZoneIndex", "1"));
    DataParcer parcer = new DataParcer();

    // The pattern's value gives a separator and an index, so shop-blue-01 split on - with part 1
    // starred gives shop-*-01. A name no pattern matches uses TierZoneSeparator and TierZoneIndex,
    // and NA turns that off.
    assertEquals("shop-*-01", parcer.getFilteredTier("shop-blue-01", constants, zones));
    assertEquals("shop-*-a_b", parcer.getFilteredTier("shop-green-a_b", constants, zones));
    assertEquals("pay_*", parcer.getFilteredTier("pay_east", constants, zones));
    constants.put("TierZoneSeparator", "NA");
    assertEquals("pay_east", parcer.getFilteredTier("pay_east", constants, zones));
  }
}
