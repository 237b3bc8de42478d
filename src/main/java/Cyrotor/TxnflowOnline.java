/*
 * Runs the flow collection for one tier and ip on its own thread. It picks the transactions,
 * splits the S_Date to E_Date range into windows of hittimeinterval hours and calls the root flow
 * path API for each window. Every response goes to DataParcer and TxnGraph and is saved through
 * DataCollect.dataWriter. Each run works on a deep copy of the shared constants, so its Ip, Tier
 * and TestRun changes stay on its thread. masterconfig supplies the master protocol, host and port
 * used in every URL, and sleeps after each window, each transaction and the tier pace the calls.
 */
package Cyrotor;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;
import Cav.ML.Utility.Utils;

import Cyrotor.DataProcessor.DataCollect;
import Cyrotor.DataProcessor.DataParcer;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TxnflowOnline implements Runnable {
    private static Logger logger = LogManager.getLogger(TxnflowOnline.class);
    /**
     * Shared by all tier threads of one Txnflowprocess; run only reads it and writes to its own
     * copy.
     */
    HashMap<String, String> constants;
    HashMap<String, String> tierZoneconstants;
    String tier;
    String ip;
    String ConfigPath;
    String testrun;

    public TxnflowOnline(HashMap<String, String> constants, HashMap<String, String> tierZoneconstants, String tier, String ip, String ConfigPath, String testrun) {
        this.constants = constants;
        this.tierZoneconstants = tierZoneconstants;
        this.tier = tier;
        this.ip = ip;
        this.ConfigPath = ConfigPath;
        this.testrun = testrun;
    }

    public void run() {
        Thread.currentThread().setName(this.tier);
        // Without the deep copy, the Ip, Tier and TestRun puts below would reach the map other
        // tier threads share.
        HashMap<String, String> con = (HashMap<String, String>) Constants.deepCopy(constants);
        // An ip without a port gets the configured port appended, so "host" becomes "host:" plus
        // the port value; an ip with a port is taken as it is.
        if (ip.indexOf(':') == -1) {
            con.put("Ip", ip + ":" + con.get("port"));
        } else {
            con.put("Ip", ip);
        }
        // Only when DebugMode starts with "t", in any case, does the caller's testrun replace the
        // configured TestRun.
        if(con.get("DebugMode").toLowerCase().startsWith("t")){
            con.put("TestRun", testrun);
        }
        logger.debug("constant object copied for ip: {}, {}", con.get("Ip"), con.toString());
        // In its fallback, masterconfig reads Ip from con, so Ip has to be set first.
        HashMap<String, String> masterConfig = masterconfig(ConfigPath, con);
        HashMap<String, String> mConfig = (HashMap<String, String>) Constants.deepCopy(masterConfig);
        DataCollect dc = new DataCollect();
        TxnGraph txnGraph = new TxnGraph();
        HashSet<String> transactions = new HashSet<>();
        // The interval is configured in hours: a value of 2 gives 2 * 3600 * 1000 = 7,200,000 ms
        // per window.
        long timeintervalms = (Integer.parseInt(con.get("hittimeinterval"))) * 3600 * 1000;
        long apisleeptimemillis = Long.parseLong(con.get("apisleeptimemillis"));
        long txnsleeptimemillis = Long.parseLong(con.get("txnsleeptimemillis"));
        long tiersleeptimemillis = Long.parseLong(con.get("tiersleeptimemillis"));
        long startCurrMillis = System.currentTimeMillis();
        System.out.println("started" + "\t" + Thread.currentThread().getName() + "\tat: " + startCurrMillis);
        logger.debug("started: {}, at: {}", Thread.currentThread().getName(), startCurrMillis);

        // Tier must be in con before getTransactions, which builds the request and the transaction
        // file name from it.
        con.put("Tier", this.tier);
        // A single txn in the constants comes first. Otherwise a transactionfile of NA fetches the
        // list from the server, and any other value is read as a directory of transaction files.
        if (constants.containsKey("txn")) {
            transactions.add(constants.get("txn"));
        } else if (con.get("transactionfile").equalsIgnoreCase("NA")) {
            transactions = dc.getTransactions(con, mConfig);
        } else {
            transactions = dc.gettransactionsfromfile(con.get("transactionfile"));
        }
        logger.debug("transaction: {}", transactions);
        for (String txn : transactions) {
            System.out.println("getting data for Transaction: " + txn);
            logger.debug("getting data for Transaction: {}",txn);
            long startmillis = 0;
            try {
                // On a parse failure the transaction is skipped, rather than windowed from 1970.
                startmillis = TimeMorpher.dateToMillis(con.get("S_Date"), con.get("Timeformat"));
            } catch (ParseException e) {
                e.printStackTrace();
                continue;
            }
            long endmillis = 0;
            try {
                // If E_Date cannot be parsed, endmillis stays 0, so any later start triggers the
                // exit below.
                endmillis = TimeMorpher.dateToMillis(con.get("E_Date"), con.get("Timeformat"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long temptime = 0;
            if (startmillis > endmillis) {
                System.out.println("Check start and end time");
                // System.exit stops the whole JVM, including every other tier thread.
                System.exit(1);
            }
            int count = 1;
            // Walks the range in windows of timeintervalms; a window that would reach or pass the
            // end is clipped to endmillis, which ends the loop. With 00:00 to 05:00 and 2 hours,
            // the calls cover 00:00-02:00, 02:00-04:00 and 04:00-05:00. A range exactly one
            // interval long takes the else branch and makes one call.
            while (temptime != endmillis) {
                String jsonoutput = "";
                if ((startmillis + timeintervalms) < endmillis) {
                    temptime = startmillis + timeintervalms;
                    String txnurl = con.get("Rootflowpathurl1");
                    txnurl = txnurl.replace("<IP>", mConfig.get("masterProtocol") + "://" + mConfig.get("masterName") + ":" + mConfig.get("masterTomcatPort"));
                    txnurl = txnurl.replace("<RangeStartTime>", String.valueOf(startmillis));
                    txnurl = txnurl.replace("<RangeEndTime>", String.valueOf(temptime));
                    txnurl = txnurl.replace("<btName>", txn);
                    txnurl = txnurl.replace("<TestRun>", con.get("TestRun"));
                    txnurl = txnurl.replace("<Ip>", con.get("Ip"));
                    // Spaces and quotes are handled before <tier> is filled, so the tier name goes
                    // in as it is.
                    txnurl = txnurl.replace(" ", "%20").replace("\"", "");
                    txnurl = txnurl.replace("<tier>", this.tier);
                    logger.debug("API to get the txn data: {}", txnurl);
                    long start = System.currentTimeMillis();
                    try {
                        // A failed request leaves jsonoutput empty, and that empty string still
                        // goes through parsing and writing below.
                        jsonoutput = OkhttpConnections.sendGetRequest(txnurl, 2000, 2000, 2000, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long end = System.currentTimeMillis();
                    // Integer division by 60000 logs 0 for any response under a minute.
                    logger.info("Time taken(min) for response by api: {}", (end - start) / 60000);
                    // The next window starts where this one ended, so windows are contiguous.
                    startmillis = temptime;
                } else {
                    logger.info("start time + timeInterval > endTime" );
                    String txnurl = con.get("Rootflowpathurl1");
                    try {
                        txnurl = txnurl.replace("<IP>", mConfig.get("masterProtocol") + "://" + mConfig.get("masterName") + ":" + mConfig.get("masterTomcatPort"));
                        txnurl = txnurl.replace("<RangeStartTime>", String.valueOf(startmillis));
                        txnurl = txnurl.replace("<RangeEndTime>", String.valueOf(endmillis));
                        txnurl = txnurl.replace("<btName>", txn);
                        txnurl = txnurl.replace("<TestRun>", con.get("TestRun"));
                        txnurl = txnurl.replace("<Ip>", con.get("Ip"));
                        txnurl = txnurl.replace(" ", "%20").replace("\"", "");
                        txnurl = txnurl.replace("<tier>", this.tier);
                    } catch (Exception e) {
                        System.out.println("Exception fpr the url" + txnurl);
                        e.printStackTrace();
                    }
                    logger.debug("API to get the txn data: {}", txnurl);
                    long start = System.currentTimeMillis();
                    try {
                        jsonoutput = OkhttpConnections.sendGetRequest(txnurl, 2000, 2000, 2000, null);
                        logger.debug("JsonResponse: {}", jsonoutput);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long end = System.currentTimeMillis();
                    logger.info("Time taken(min) for response by api: {}", (end - start) / 60000);
                    // Setting temptime to endmillis is what ends the window loop.
                    temptime = endmillis;
                }
                try {
                    DataParcer dPreProc = new DataParcer();
                    HashMap<String, HashSet<String>> FlowMap = dPreProc.parsing(jsonoutput, con, tierZoneconstants, txn, con.get("Tier"));
                    logger.debug("size of FlowMap: {} and data of flowMap: {}", FlowMap.size(), FlowMap);
                    HashMap<String, String> tierIpmap = dPreProc.getTierIpmap();
                    // This local tier, the one stored in the graph, comes from getFilteredTier and
                    // hides the field; the raw tier stays in con.
                    String tier = dPreProc.getFilteredTier(con.get("Tier").trim(), con, tierZoneconstants);
                    logger.info("Tier: {}",tier);
                    if (FlowMap.size() > 0) {
                        logger.info("Adding information into tranxactionflowgraph");
                        // Graph entries are stamped with con's Time, read as epoch millis in a
                        // double, not with the window's own times.
                        String time = TimeMorpher.millisToDate(Double.parseDouble(con.get("Time")), "yyyy-MM-dd HH:mm:ss");
                        txnGraph.addToDB(FlowMap, tierIpmap, con, txn, tier, String.valueOf(count), time);
                    }
                    logger.info("write information into file");
                    // count numbers the output files per transaction, as "...#1", then "...#2". It
                    // rises only if parsing, the graph update and the write all succeed, so a
                    // failed window's number is reused by the next window.
                    dc.dataWriter(jsonoutput, con.get("Tier"), txn, con.get("outputDir") + System.getProperty("file.separator"), count);
                    count++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("taking api lvl sleep time(ms):" + apisleeptimemillis);
                try {
                    logger.info("taing API level Sleep time: {}",apisleeptimemillis);
                    Thread.sleep(apisleeptimemillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            logger.debug("Done data for Tier: {}, transaction: {}",this.tier,txn);
            logger.info("taking txn lvl sleep time(ms): {}",txnsleeptimemillis);
            try {
                Thread.sleep(txnsleeptimemillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The tier-level sleep runs once after all transactions and holds this pool thread until
        // it ends.
        logger.info("taking tier lvl sleep time(ms): {}",tiersleeptimemillis);
        try {
            Thread.sleep(tiersleeptimemillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("Ended" + "\t" + Thread.currentThread().getName() + "\tat: " + System.currentTimeMillis());
        logger.info("Ended: {}, at: {}", Thread.currentThread().getName(), System.currentTimeMillis());

    }

    /**
     * Starts from a deep copy of the shared Constants.masterConfig and overlays the keys from
     * fpgConfig/masterdcinf.conf under ConfigPath, so ConfigPath needs a trailing separator. If
     * loading throws, host, port, test run and protocol come from the run's constants instead,
     * with the host taken as Ip up to its first colon.
     */
    public static HashMap<String, String> masterconfig(String ConfigPath, HashMap<String, String> constants) {
        HashMap<String, String> masterConfig = (HashMap<String, String>) Constants.deepCopy(Constants.masterConfig);
        try {
            masterConfig.putAll(Utils.extractProperties(ConfigPath + "fpgConfig" + File.separator + "masterdcinf.conf", "="));
        } catch (Exception e) {
            masterConfig.put("masterName", constants.get("Ip").split(":")[0]);
            masterConfig.put("masterTomcatPort", constants.get("port"));
            masterConfig.put("masterTestRun", constants.get("testRun"));
            masterConfig.put("masterProtocol", constants.get("protocol"));
        }
        return masterConfig;
    }
}
