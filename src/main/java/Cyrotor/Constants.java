/*
 * Builds the run settings for the transaction-flow job from config files under a base directory.
 * setConstants reads host details, merges Constants.txt over them, works out the query window
 * S_Date to E_Date, and fills the two static maps masterConfig and machineConfigMap, which other
 * classes read directly as Constants.masterConfig. The other methods load tier zones and tier
 * lists from the txnflowConfig folder, and deepCopy clones any serializable object by writing it
 * out and reading it back.
 */
package Cyrotor;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;

import Cyrotor.DataProcessor.DataCollect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

public class Constants implements Serializable {
  DataCollect dataProcessor = new DataCollect();
  /**
   * Static, so every instance shares it; it is keyed by each property name under
   * machineSpecificConfig, and a later call overwrites entries that have the same key.
   */
  public static final HashMap<String, MachineConfig> machineConfigMap = new HashMap<String, MachineConfig>();
  /**
   * Static and shared; TxnGraph builds its request URLs from the masterProtocol, masterName and
   * masterTomcatPort entries.
   */
  public static final HashMap<String, String> masterConfig = new HashMap<String, String>();

  /**
   * ConfigPath is joined straight to "sysConfig", "rcaConfig" and "fpgConfig" with no separator,
   * so it needs a trailing separator for those paths to resolve. The returned map is new for each
   * call, while masterConfig and machineConfigMap are filled as a side effect.
   */
  public HashMap<String, String> setConstants(String ConfigPath) throws ParseException {
    HashMap<String, String> constantMap = new HashMap<String, String>();
    HashMap<String, String> SysConfig =
        DataCollect.extractProperties(
            new File(ConfigPath + "sysConfig" + File.separator + "hostDetails.conf"), "=");
    constantMap.put("dbName", SysConfig.get("dbName"));
    constantMap.put("userName", SysConfig.get("dbUserName"));
    constantMap.put("password", SysConfig.get("dbPassWord"));
    // "TestRun" and, below, "testRun" both get the testRun value because map keys are
    // case-sensitive; TxnGraph reads the "TestRun" spelling.
    constantMap.put("TestRun", SysConfig.get("testRun"));
    constantMap.put("Ip", SysConfig.get("hostName"));

    // Logfile and txnFilePath resolve to the same folder, and outputDir is its ResponseFiles
    // subfolder, e.g. workDir "/w" gives "/w/logs/txnflowlogs/ResponseFiles".
    constantMap.put("Logfile", SysConfig.get("workDir") + File.separator + "logs" + File.separator + "txnflowlogs" + File.separator);
    constantMap.put("outputDir", SysConfig.get("workDir") + File.separator + "logs" + File.separator + "txnflowlogs" + File.separator + "ResponseFiles");
    constantMap.put("txnFilePath", SysConfig.get("workDir") + File.separator + "logs" + File.separator + "txnflowlogs" + File.separator);
    constantMap.put("port", SysConfig.get("tomcatPort"));
    constantMap.put("protocol", SysConfig.get("protocol"));
    constantMap.put("testRun", SysConfig.get("testRun"));
    String port = SysConfig.get("tomcatPort");
    // An empty port or "-" means there is no port; otherwise Ip becomes host:port, e.g. "h" with
    // "8080" gives "h:8080".
    if (!port.isEmpty() && !port.equals("-")) {
      constantMap.put("Ip", constantMap.get("Ip") + ":" + port);
    }

    // This is set before Constants.txt is merged, so that file can override it, as it can any key
    // put above.
    constantMap.put("Timeformat", "MM/dd/yyyy HH:mm:ss");
    constantMap.putAll(
        DataCollect.extractProperties(
            new File(ConfigPath + File.separator + "txnflowConfig" + File.separator + "Constants.txt"),
            "="));

    String startdate = "";
    // Underscores in the configured timestamp stand for the space between the date and the time.
    String timeStamp = SysConfig.get("timestamp").replace("_", " ");
    try {
      // The regex checks only the MM/dd/yyyy HH:mm:ss shape, and dateToMillis then checks that the
      // value parses; failing either turns the timestamp into the "-1" marker.
      final Pattern DATE_PATTERN = Pattern.compile("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}");
      if (!DATE_PATTERN.matcher(timeStamp).matches()) {
        throw new Exception();
      }
      TimeMorpher.dateToMillis(timeStamp, constantMap.get("Timeformat"));
    } catch (Exception e) {
      e.printStackTrace();
      timeStamp = "-1";
    }
    // TimerangeFlowpathdata, in hours, can only come from Constants.txt here. With "-1" the window
    // ends now; otherwise it ends at the timestamp. Example: an end of 10,000,000 ms with a range
    // of 2 gives a start of 10,000,000 - 7,200,000 = 2,800,000 ms.
    if (timeStamp.equals("-1")) {
      long currTimestamp = System.currentTimeMillis();
      long startTimeDiff =
          currTimestamp - (Long.parseLong(constantMap.get("TimerangeFlowpathdata")) * 60 * 60 * 1000);
      startdate = TimeMorpher.millisToDate(startTimeDiff, constantMap.get("Timeformat"));
      constantMap.put(
          "E_Date", TimeMorpher.millisToDate(currTimestamp, constantMap.get("Timeformat")));
    } else {
      long end_Date = TimeMorpher.dateToMillis(timeStamp, constantMap.get("Timeformat"));
      long startTimeDiff =
          end_Date - (Long.parseLong(constantMap.get("TimerangeFlowpathdata")) * 60 * 60 * 1000);
      startdate = TimeMorpher.millisToDate(startTimeDiff, constantMap.get("Timeformat"));
      constantMap.put("E_Date", timeStamp);
    }

    constantMap.put("S_Date", startdate);
    String machineConfig =
        Utils.ReadFromfile(
            ConfigPath + "rcaConfig" + File.separator + "MachineCredentials.json", "");
    JsonParser jp = new JsonParser();

    // The JSON needs a top-level machineSpecificConfig object; otherwise get returns null and the
    // call throws out of setConstants.
    JsonObject jObj = jp.parse(machineConfig).getAsJsonObject();
    JsonObject config = jObj.get("machineSpecificConfig").getAsJsonObject();
    // If masterdcinf.conf can't be read, this host is taken as the master. The fallback splits Ip
    // on ":", which has a second part only when a port was appended above.
    try {
      masterConfig.putAll(
          Utils.extractProperties(
              ConfigPath
                  + "fpgConfig"
                  + File.separator
                  + "masterdcinf.conf",
              "="));
    } catch (Exception e) {
      String[] dcIpSplit = constantMap.get("Ip").split(":");
      masterConfig.put("masterName", dcIpSplit[0]);
      masterConfig.put("masterTomcatPort", dcIpSplit[1]);
      masterConfig.put("masterTestRun", SysConfig.get("testRun"));
      masterConfig.put("masterProtocol", SysConfig.get("protocol")); 
    }

    for (Map.Entry<String, JsonElement> kVp : config.entrySet()) {
      JsonObject entryObject = kVp.getValue().getAsJsonObject();

      // Each entry needs all six string fields; a missing one makes get return null, and the call
      // throws out of setConstants.
      MachineConfig obj =
          new MachineConfig(
            kVp.getKey(),
            entryObject.get("chkgraphApiAccessToken").getAsString(),
            entryObject.get("chkgraphApiSID").getAsString(),
            entryObject.get("nvip").getAsString(),
            entryObject.get("nvTestrun").getAsString(),
            entryObject.get("nvChkgraphApiAccessToken").getAsString(),
            entryObject.get("nvChkgraphApiSID").getAsString());
      machineConfigMap.put(kVp.getKey(), obj);
    }
    return constantMap;
  }

  public HashMap<String, String> setTierZones(String filePath) {
    File SpecialTierZones =
        new File(
            filePath + File.separator + "txnflowConfig" + File.separator + "SpecialTierZones");
    // Reads key=value pairs from SpecialTierZones; unlike setConstants, this adds a separator
    // after filePath.
    return DataCollect.extractProperties(SpecialTierZones, "=");
  }

  /**
   * Each non-blank line becomes a tier name as written, with no trimming, and repeated lines
   * collapse in the set. A missing or unreadable file prints its trace and returns whatever was
   * read so far, which may be an empty set.
   */
  public HashSet<String> setTierList(String path) {
    HashSet<String> tierList = new HashSet<String>();
    String line;

    try {
      BufferedReader br =
          new BufferedReader(new FileReader(path + File.separator + "txnflowConfig" + File.separator + "tierList.txt"));
      while ((line = br.readLine()) != null) {
        if (!line.trim().isEmpty()) {
          tierList.add(line);
        }
      }
      br.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tierList;
  }

  /**
   * The object and everything it references must be Serializable. Any failure prints the trace and
   * returns null instead of throwing, and static fields are not part of the copy.
   */
  public static Object deepCopy(Object object) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(object);
      oos.flush();
      oos.close();
      bos.close();
      byte[] byteData = bos.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      return new ObjectInputStream(bais).readObject();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  /**
   * Uses the same reading rules as setTierList, applied to DebugMode.txt.
   */
  public HashSet<String> setDebugModeTierList(String path) {
    HashSet<String> tierList = new HashSet<String>();
    String line;

    try {
      BufferedReader br =
          new BufferedReader(
              new FileReader(
                  path + File.separator + "txnflowConfig" + File.separator + "DebugMode.txt"));
      while ((line = br.readLine()) != null) {
        if (!line.trim().isEmpty()) {
          tierList.add(line);
        }
      }
      br.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tierList;
  }

}
