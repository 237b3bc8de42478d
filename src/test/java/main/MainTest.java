/*
 * Runs Main.main on a copied config with System.out captured. It checks that response files
 * already on disk are turned into txnflow rows, and that an empty tier list starts nothing.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.TimeMorpher;

import Cyrotor.DataProcessor.DataCollect;
import Cyrotor.TestConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  static String run(String config) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      Main.main(new String[] {config});
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  void offlineReplaysEachResponseFileIntoARow(@TempDir Path dir) throws Exception {
    String config = TestConfig.copy(dir);
    // Removes ReplayTxn rows left by earlier runs so the count below is exact.
    TestConfig.takeRows("ReplayTxn");
    String api = "[{\"bts\":{\"0\":\"ReplayTxn\"},\"tiers\":{\"0\":\"web\",\"1\":\"db\"},\"CRI\":\"http://websrv1:80/x\","
        + "\"data\":{\"1\":[{\"btI\":0,\"tI\":0,\"F\":1,\"pF\":0,\"jpF\":0},{\"btI\":0,\"tI\":1,\"F\":2,\"pF\":1,\"jpF\":1}]}}]";
    // DataCollect writes the response for web and ReplayTxn as window 1 into the folder the run
    // reads, which the printed output must then name as web#ReplayTxn#1.
    DataCollect.dataWriter(api, "web", "ReplayTxn", dir + "/logs/txnflowlogs/ResponseFiles/", 1);

    long before = System.currentTimeMillis() / 1000 * 1000;
    String printed = run(config);

    assertTrue(printed.contains("web#ReplayTxn#1") && printed.contains("Process Completed"), printed);
    List<String> rows = TestConfig.takeRows("ReplayTxn");
    assertEquals(1, rows.size());
    assertTrue(rows.get(0).startsWith("web|web#@#ReplayTxn->db#@#ReplayTxn|"), rows.get(0));
    // The tier map pairs web with the CRI's host and port 7899.
    assertTrue(rows.get(0).contains("web:websrv1:7899"), rows.get(0));
    // The time column holds the moment of the replay, so it must fall between before and the end
    // of the run.
    long time = TimeMorpher.dateToMillis(rows.get(0).split("\\|")[3], "yyyy-MM-dd HH:mm:ss");
    assertTrue(time >= before && time <= System.currentTimeMillis(), rows.get(0));
  }

  @Test
  void emptyTierListStartsNothing(@TempDir Path dir) throws Exception {
    String config = TestConfig.copy(dir);
    Files.write(Paths.get(config + "txnflowConfig/tierList.txt"), new byte[0]);

    String printed = run(config);

    assertTrue(printed.contains("Tier List Empty!") && !printed.contains("Found"), printed);
  }
}
