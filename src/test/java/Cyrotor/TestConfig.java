package Cyrotor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import server.MonitoringServer;

/** The shipped config/ copied into a test's folder, and the rows the program wrote. */
public class TestConfig {

  /** Copies config/ into dir with workDir set to dir; returns dir with its trailing separator. */
  public static String copy(Path dir) throws IOException {
    Path src = Paths.get("config");
    try (Stream<Path> files = Files.walk(src)) {
      for (Path file : files.collect(Collectors.toList())) {
        Path to = dir.resolve(src.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(to);
        } else {
          Files.copy(file, to);
        }
      }
    }
    String config = dir + "/";
    set(config, "workDir", dir.toString());
    return config;
  }

  /** Sets key in whichever of hostDetails.conf and Constants.txt holds it. */
  public static void set(String config, String key, String value) throws IOException {
    for (String name : new String[] {"sysConfig/hostDetails.conf", "txnflowConfig/Constants.txt"}) {
      Path file = Paths.get(config + name);
      List<String> lines = Files.readAllLines(file);
      lines.replaceAll(line -> line.startsWith(key + "=") ? key + "=" + value : line);
      Files.write(file, lines);
    }
  }

  /** Starts the monitoring server stand-in on a free port and points config at it. */
  public static HttpServer serve(String config) throws Exception {
    HttpServer server = MonitoringServer.start(0, "stubs/flowpaths.csv");
    String port = String.valueOf(server.getAddress().getPort());
    set(config, "tomcatPort", port);
    Path credentials = Paths.get(config + "rcaConfig/MachineCredentials.json");
    Files.writeString(credentials, Files.readString(credentials).replace("localhost:8090", "localhost:" + port));
    return server;
  }

  /** The response files' names, deleting them. */
  public static Set<String> takeFiles(String config) throws IOException {
    Set<String> names = new TreeSet<>();
    File[] files = new File(config + "logs/txnflowlogs/ResponseFiles").listFiles();
    for (File file : files == null ? new File[0] : files) {
      names.add(file.getName());
      file.delete();
    }
    return names;
  }

  /** The rows of txn as "tier|flow|tiermap|time", deleting them. */
  public static List<String> takeRows(String txn) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost/test", "postgres", "");
        PreparedStatement select = con.prepareStatement("SELECT tier, flow, tiermap, time FROM txnflow WHERE txn = ?");
        PreparedStatement delete = con.prepareStatement("DELETE FROM txnflow WHERE txn = ?")) {
      select.setString(1, txn);
      ResultSet rs = select.executeQuery();
      while (rs.next()) {
        rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
      }
      delete.setString(1, txn);
      delete.execute();
    }
    return rows;
  }
}
