/*
 * Turns flowpath API responses into transaction-graph rows in the database. startonline queries
 * the API for each tier and transaction in time slices, parses each response with DataParcer into
 * a flow map, stores it through addToDB and saves the raw response under outputDir. startoffline
 * replays files from outputDir through the same parse-and-store path without calling the API.
 * addToDB turns a flow map into an edge list and writes one TxnFlow row when the list, the tier
 * and the transaction are all non-empty.
 */
package Cyrotor;

import Cav.ML.Utility.Connection;
import Cav.ML.Utility.TimeMorpher;

import Cyrotor.DataProcessor.DataCollect;
import Cyrotor.DataProcessor.DataParcer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import db.psql.ExecuteQuery;
import db.schema.TxnFlow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TxnGraph {

  private static Logger logger;
  
  static {
    logger = LogManager.getLogger(TxnGraph.class);
  }
  
  /**
   * Each regular file in outputDir must hold a JSON object of string values with ApiOutput, Txn
   * and Tier keys; a file that fails to read, parse or store prints its trace and name, and the
   * loop moves to the next file.
   */
  public void startoffline(
      HashMap<String, String> constants,
      HashMap<String, String> tierZoneconstants,
      HashSet<String> tierSet) {
    logger.info("startOffline");
    DataCollect dc = new DataCollect();
    // listFiles returns null when outputDir is not a readable directory: then nothing is replayed.
    File[] path = new File(constants.get("outputDir")).listFiles();
    if (path == null) {
      path = new File[0];
    }

    for (File file : path) {
      // Subfolders are skipped, not searched.
      if (file.isFile()) {
        try {
          DataParcer dPreProc = new DataParcer();
          System.out.println(file.getName());
          String[] trtxn = file.getName().split("#");

          HashMap<String, String> dataMap =
              new Gson()
                  .fromJson(
                      dc.readDataFromFile(file), new TypeToken<HashMap<String, String>>() {}.getType());

          HashMap<String, HashSet<String>> FlowMap =
              dPreProc.parsing(dataMap.get("ApiOutput"), constants, tierZoneconstants, dataMap.get("Txn"), dataMap.get("Tier"));
          HashMap<String, String> tierIpmap = dPreProc.getTierIpmap();
          logger.debug("Txn: {}", trtxn.toString());
          String tier =
              dPreProc.getFilteredTier(dataMap.get("Tier"), constants, tierZoneconstants);
          // The stored time comes from the "Time" constant, read as epoch millis, and not from the
          // file, so every row in one run gets the same time.
          String time =
              TimeMorpher.millisToDate(
                  Double.parseDouble(constants.get("Time")), "yyyy-MM-dd HH:mm:ss");
          if (FlowMap.size() > 0) {
            // The file name goes into the count slot that the online path fills with the slice
            // number.
            addToDB(FlowMap, tierIpmap, constants, dataMap.get("Txn"), tier, file.getName(), time);
          }
          System.out.println("***********************************");

        } catch (Exception e) {
          e.printStackTrace();
          System.out.println(file.toString());
        }
      }
    }
    System.out.println("Process Completed");
  }

  /**
   * For each tier the transaction list is fetched again, and each transaction's S_Date to E_Date
   * range is split into slices of hittimeinterval minutes, with one API request per slice. Sleeps
   * after each slice, each transaction and each tier pace the requests, so run time grows with
   * their sum.
   */
  public void startonline(
      HashMap<String, String> constants,
      HashMap<String, String> tierZoneconstants,
      HashSet<String> tierSet)
      throws Exception {
    logger.info("Start Online");

    DataCollect dc = new DataCollect();
    HashSet<String> transactions = new HashSet<String>();
    // hittimeinterval is in minutes, e.g. 10 gives 600,000 ms.
    long timeintervalms = Integer.parseInt(constants.get("hittimeinterval")) * 60 * 1000;
    long apisleeptimemillis = Long.parseLong(constants.get("apisleeptimemillis"));
    long txnsleeptimemillis = Long.parseLong(constants.get("txnsleeptimemillis"));
    long tiersleeptimemillis = Long.parseLong(constants.get("tiersleeptimemillis"));

    long startCurrMillis = System.currentTimeMillis();
    System.out.println("started at: " + startCurrMillis);
    for (String tierStr : tierSet) {
      // This is stored in the caller's constants map, so it stays set after the method returns and
      // reaches every call here that is given constants.
      constants.put("Tier", tierStr);
      // "NA" in any letter case asks the master for transactions; any other value is read as a
      // file path.
      if(constants.get("transactionfile").equalsIgnoreCase("NA")) {
        transactions = dc.getTransactions(constants, Constants.masterConfig);
      }else {
        transactions = dc.gettransactionsfromfile(constants.get("transactionfile"));
      }
      for (String txn : transactions) {
        System.out.println("getting data for Transaction: " + txn);
        long startmillis =
            TimeMorpher.dateToMillis(constants.get("S_Date"), constants.get("Timeformat"));
        long endmillis =
            TimeMorpher.dateToMillis(constants.get("E_Date"), constants.get("Timeformat"));
        long temptime = 0;
        // A reversed range ends the whole JVM, not just this transaction.
        if (startmillis > endmillis) {
          System.out.println("Check start and end time");
          System.exit(1);
        }
        int count = 1;
        // The loop ends only when temptime equals endmillis, which only the last slice sets.
        // Example: a start of 0, an end at 25 min and a 10 min interval give requests for 0-10,
        // 10-20 and 20-25; equal start and end give one request for the empty range.
        while (temptime != endmillis) {
          String jsonoutput = "";
          if (startmillis + timeintervalms < endmillis) {
            temptime = startmillis + timeintervalms;
            String txnurl = constants.get("Rootflowpathurl");
            txnurl = txnurl.replace("<IP>", Constants.masterConfig.get("masterProtocol") +"://"+Constants.masterConfig.get("masterName") + ":" +Constants.masterConfig.get("masterTomcatPort") );
            txnurl = txnurl.replace("<RangeStartTime>", String.valueOf(startmillis));
            txnurl = txnurl.replace("<RangeEndTime>", String.valueOf(temptime));
            txnurl = txnurl.replace("<btName>", txn);
            txnurl = txnurl.replace("<TestRun>", constants.get("TestRun"));
            txnurl = txnurl.replace("<Ip>", constants.get("Ip"));
            txnurl = txnurl.replace(" ", "%20").replace("\"", "");
            System.out.println("going to hit:" + txnurl + " count: " + count);
            long start = System.currentTimeMillis();
            // A failed request leaves jsonoutput empty, and that slice is still parsed and saved.
            try {
              jsonoutput = Connection.sendhttpGetrequest(txnurl);
            } catch (Exception e) {

              e.printStackTrace();
            }
            long end = System.currentTimeMillis();
            // Integer division reports whole minutes, so a response under 60 seconds prints 0.
            System.out.println("Time taken(min) for response by api:" + (end - start) / 60000);
            // The next slice starts where this one ended, so neighbouring slices share a boundary.
            startmillis = temptime;
          } else {
            String txnurl = constants.get("Rootflowpathurl");
             txnurl = txnurl.replace("<IP>", Constants.masterConfig.get("masterProtocol") +"://"+Constants.masterConfig.get("masterName") + ":" +Constants.masterConfig.get("masterTomcatPort") );
            txnurl = txnurl.replace("<RangeStartTime>", String.valueOf(startmillis));
            txnurl = txnurl.replace("<RangeEndTime>", String.valueOf(endmillis));
            txnurl = txnurl.replace("<btName>", txn);
            txnurl = txnurl.replace("<TestRun>", constants.get("TestRun"));
            txnurl = txnurl.replace("<Ip>", constants.get("Ip"));
            txnurl = txnurl.replace(" ", "%20").replace("\"", "");
            System.out.println("going to hit:" + txnurl + " count: " + count);
            long start = System.currentTimeMillis();
            try {
              jsonoutput = Connection.sendhttpGetrequest(txnurl);
            } catch (Exception e) {
              e.printStackTrace();
            }
            long end = System.currentTimeMillis();
            System.out.println("Time taken(min) for response by api:" + (end - start) / 60000);
            temptime = endmillis;
          }
          try {
            DataParcer dPreProc = new DataParcer();

            HashMap<String, HashSet<String>> FlowMap =
                dPreProc.parsing(jsonoutput, constants, tierZoneconstants, txn, constants.get("Tier"));
            HashMap<String, String> tierIpmap = dPreProc.getTierIpmap();

            logger.debug("Txn: {}", txn);
            // The tier is trimmed here but passed untrimmed to parsing and dataWriter.
            String tier = dPreProc.getFilteredTier(constants.get("Tier").trim(), constants, tierZoneconstants);
            String time =
                TimeMorpher.millisToDate(
                    Double.parseDouble(constants.get("Time")), "yyyy-MM-dd HH:mm:ss");
            if (FlowMap.size() > 0) {
              addToDB(FlowMap, tierIpmap, constants, txn, tier, String.valueOf(count), time);
            }
            // The raw response is saved under outputDir with the slice number; startoffline reads
            // files from that folder.
            DataCollect.dataWriter(
                jsonoutput,
                constants.get("Tier"),
                txn,
                constants.get("outputDir") + System.getProperty("file.separator"),
                count);
            // count rises only when parsing, storing and saving all succeed, so the next slice
            // reuses the number of a slice that failed.
            count++;

          } catch (Exception e) {
            e.printStackTrace();
          }
          System.out.println("taking api lvl sleep time(ms):"+apisleeptimemillis);
          Thread.sleep(apisleeptimemillis);
        }
        System.out.println("done data for Tier & Transaction: " + tierStr + " | " + txn);
        System.out.println("taking txn lvl sleep time(ms):"+txnsleeptimemillis);
        Thread.sleep(txnsleeptimemillis);
      }
      System.out.println("taking tier lvl sleep time(ms):"+tiersleeptimemillis);
      Thread.sleep(tiersleeptimemillis); 
    }
    System.out.println("Ended at: "+System.currentTimeMillis());
  }

  /**
   * edgeslist turns the flow map into a set of edges for this tier and transaction; that set and
   * the tier-to-IP map are flattened to strings and written as a single TxnFlow row.
   */
  public static void addToDB(
      HashMap<String, HashSet<String>> FlowMap,
      HashMap<String, String> tierIpmap,
      HashMap<String, String> constants,
      String Txn,
      String tier,
      String count,
      String time) {

    logger.info("Adding information into DB of flowmapSize: {}", FlowMap.size());
    DataParcer dPreProc = new DataParcer();
    HashSet<String> adjacencyList = dPreProc.edgeslist(FlowMap, tier, Txn);
    logger.info(
        "Size of adjacencyList: {}",
        adjacencyList.size(),
        "adjacencyList: {}",
        adjacencyList.toString());
    ArrayList<TxnFlow> txnFlows = new ArrayList<TxnFlow>();
    System.out.println("Size of adjacencyList: {}" + adjacencyList.size());

    if (adjacencyList.size() > 0) {
      db.Constants dbConstants =
          new db.Constants(
              constants.get("dbName"), constants.get("userName"), constants.get("password"));
      Gson gson = new Gson();
      String tierMap = gson.toJson(tierIpmap);
      // This strips the JSON braces and quotes, e.g. {"a":"1","b":"2"} becomes a:1,b:2, and any
      // value that contains those characters loses them too.
      tierMap = tierMap.replace("{", "").replace("}", "").replace("\"", "").trim();

      txnFlows.add(
          new TxnFlow(
              tier,
              Txn,
              adjacencyList.toString().replace("]", "").replace("[", "").trim(),
              tierMap,
              time));
      // A row with an empty tier or transaction is built but not written.
      if (!tier.isEmpty() && !Txn.isEmpty()) {
        logger.debug("Logging the data into txnFLowMap: {}", txnFlows.toString());
        ExecuteQuery.writeTxnGraph(txnFlows);
      }
    }
  }
}
