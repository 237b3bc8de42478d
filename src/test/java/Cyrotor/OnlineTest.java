/*
 * Runs the online collection against the HTTP server from TestConfig.serve and a PostgreSQL
 * database, then checks the response files, the txnflow rows and the printed requests. Each test
 * gets a fresh config copy and server, and rows of the four transactions are cleared first so an
 * earlier run's rows don't count. runOnline waits for the threads the run starts. flows reduces
 * rows to tier and sorted edges, so the checks don't depend on edge order.
 */
package Cyrotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Cav.ML.Utility.TimeMorpher;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineTest {
  @TempDir Path dir;
  String config;
  HttpServer server;
  String printed;
  // An afternoon graph time, which a 12-hour pattern would store as 03:00.
  static final String TIME = "2026-12-01 15:00:00";

  @BeforeEach
  void serve() throws Exception {
    config = TestConfig.copy(dir);
    server = TestConfig.serve(config);
    for (String txn : new String[] {"Checkout", "Login", "Report", "Search"}) {
      TestConfig.takeRows(txn);
    }
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  /** As Main does online; returns once every tier's thread has ended. */
  void runOnline(boolean debugMode) throws Exception {
    Constants constants = new Constants();
    HashMap<String, String> constantMap = constants.setConstants(config);
    // Time is set in millis after setConstants so the rows written carry TIME in their time
    // column, as the endsWith checks require.
    constantMap.put("Time", String.valueOf(TimeMorpher.dateToMillis(TIME, "yyyy-MM-dd HH:mm:ss")));
    HashSet<String> tiers = debugMode ? constants.setDebugModeTierList(config) : constants.setTierList(config);
    // Threads already alive are recorded so that only the ones started by the run are joined.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    try {
      new Txnflowprocess(constantMap, constants.setTierZones(config), tiers, config, debugMode).run();
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        // A new thread counts as the run's when it is an executor pool thread, or when its name is
        // the part before ## of a tier entry; each gets 20 seconds to end.
        if (!before.contains(thread) && (thread.getName().startsWith("pool-") || tiers.stream().anyMatch(t -> t.startsWith(thread.getName() + "##")))) {
          thread.join(20000);
          assertFalse(thread.isAlive(), thread.getName() + " did not end");
        }
      }
    } finally {
      // Restoring in finally keeps a failed join from leaving System.out captured for later tests.
      System.setOut(out);
    }
    printed = captured.toString();
  }

  static Set<String> flows(List<String> rows) {
    // Rows are tier|flow|tiermap|time. The flow is split on comma-space into a TreeSet, whose
    // printed form lists edges sorted, so rows with the same edges in another order collapse to
    // one entry.
    return rows.stream().map(row -> row.split("\\|")[0] + "|" + new TreeSet<>(Arrays.asList(row.split("\\|")[1].split(", ")))).collect(Collectors.toSet());
  }

  @Test
  void onlineRunCollectsEachTiersWindowsAndEnds() throws Exception {
    runOnline(false);

    // Files are named tier#transaction#window, and takeFiles deletes them, so a later call sees
    // only new files.
    assertEquals(
        Set.of("web#Checkout#1", "web#Checkout#2", "web#Login#1", "web#Login#2", "app#Checkout#1", "app#Checkout#2",
            "app#Login#1", "app#Login#2", "app#Report#1", "app#Report#2"),
        TestConfig.takeFiles(config));
    assertEquals(
        Set.of("web|[app#@#Checkout->db#@#Checkout, web#@#Checkout->app#@#Checkout]", "web|[web#@#Checkout->app#@#Checkout]"),
        flows(TestConfig.takeRows("Checkout")));
    List<String> login = TestConfig.takeRows("Login");
    assertEquals(Set.of("web|[web#@#Login->app#@#Login]"), flows(login));
    assertTrue(login.get(0).endsWith("|" + TIME), login.get(0));
    assertEquals(Set.of("app|[app#@#Report->db#@#Report]"), flows(TestConfig.takeRows("Report")));
    // 09:00 to 12:00 in windows of 2 hours: the last one is cut at the end.
    long start = TimeMorpher.dateToMillis("12/01/2026 09:00:00", "MM/dd/yyyy HH:mm:ss");
    long hour = 3600 * 1000;
    // The request lines for web's Checkout are cut down to their startTime and endTime part, in
    // the order printed.
    assertEquals(
        List.of("startTime=" + start + "&endTime=" + (start + 2 * hour), "startTime=" + (start + 2 * hour) + "&endTime=" + (start + 3 * hour)),
        Arrays.stream(printed.split("\n")).filter(line -> line.contains("tier=web&bt=Checkout&"))
            .map(line -> line.replaceAll(".*&(startTime=.*)", "$1").trim()).collect(Collectors.toList()));
  }

  @Test
  void transactionsFromTsdbVectorListOrFromADirectory() throws Exception {
    Files.writeString(Paths.get(config + "txnflowConfig/tierList.txt"), "web##localhost\n");
    // With alertInterface TSDB, web is expected to get Report too, which it did not get in the
    // first test.
    TestConfig.set(config, "alertInterface", "TSDB");

    runOnline(false);

    // The TSDB request asks for every tier's vectors.
    assertEquals(
        Set.of("web#Checkout#1", "web#Checkout#2", "web#Login#1", "web#Login#2", "web#Report#1", "web#Report#2"),
        TestConfig.takeFiles(config));

    Files.createDirectories(dir.resolve("txns"));
    Files.writeString(dir.resolve("txns/list"), "Login\n");
    // A transactionfile naming a directory decides the transactions instead; its list file names
    // only Login.
    TestConfig.set(config, "transactionfile", dir.resolve("txns").toString());

    runOnline(false);

    assertEquals(Set.of("web#Login#1", "web#Login#2"), TestConfig.takeFiles(config));
  }

  @Test
  void debugModeRunsEachEntryAgainstItsOwnTestRunAndHost() throws Exception {
    TestConfig.set(config, "DebugMode", "true");
    // The entry's host:port, not hostDetails' host, is the one asked.
    TestConfig.set(config, "hostName", "nohost.invalid");
    // Each DebugMode.txt line reads tier##host:port##test run.
    Files.writeString(Paths.get(config + "txnflowConfig/DebugMode.txt"), "web##localhost:" + server.getAddress().getPort() + "##2002\n");

    runOnline(true);

    assertEquals(Set.of("web#Search#1", "web#Search#2"), TestConfig.takeFiles(config));
    assertEquals(Set.of("web|[web#@#Search->db#@#Search]"), flows(TestConfig.takeRows("Search")));
  }

  @Test
  void sequentialCollectionWindowsInMinutes() throws Exception {
    HashMap<String, String> constants = new Constants().setConstants(config);
    constants.put("Time", String.valueOf(TimeMorpher.dateToMillis(TIME, "yyyy-MM-dd HH:mm:ss")));

    // Results are checked right after startonline returns, with no join, so the collection is
    // expected to run on this thread.
    new TxnGraph().startonline(constants, new Constants().setTierZones(config), new HashSet<>(Set.of("web")));

    // Three hours in windows of 2 minutes, for each of the tier's transactions.
    Set<String> files = new TreeSet<>();
    // 180 minutes in windows of 2 minutes give 90 windows per transaction, numbered from 1.
    IntStream.rangeClosed(1, 90).forEach(n -> files.addAll(Set.of("web#Checkout#" + n, "web#Login#" + n)));
    assertEquals(files, TestConfig.takeFiles(config));
    assertEquals(2, TestConfig.takeRows("Checkout").size());
    List<String> login = TestConfig.takeRows("Login");
    assertEquals(Set.of("web|[web#@#Login->app#@#Login]"), flows(login));
    assertTrue(login.get(0).endsWith("|" + TIME), login.get(0));
  }
}
