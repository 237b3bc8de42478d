/*
 * Starts one TxnflowOnline per tier entry on a fixed pool sized to the number of entries, so all
 * tiers are collected in parallel. Each entry has the form "tier##ip##testrun", and the test run
 * part is used only in debug mode.
 */
package Cyrotor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class Txnflowprocess implements Runnable {
    HashMap<String, String> constantMap = new HashMap<>();
    HashMap<String, String> TierZoneconstants = new HashMap<>();
    HashSet<String> tierList = new HashSet<>();
    String ConfigPath;
    boolean DebugMode;

    public Txnflowprocess(HashMap<String, String> constantMap, HashMap<String, String> tierZoneconstants, HashSet<String> tierList, String configPath, boolean DebugMode) {
        this.constantMap = constantMap;
        this.TierZoneconstants = tierZoneconstants;
        this.tierList = tierList;
        this.ConfigPath = configPath;
        this.DebugMode = DebugMode;
    }


    public void run() {
        int txflowThread = tierList.size();
        // An empty tier list gives a size of 0, which newFixedThreadPool rejects with
        // IllegalArgumentException before the loop starts.
        ThreadPoolExecutor txnflowexecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(txflowThread);
        try {
            for (String tier : tierList) {
                if (DebugMode) {
                    String[] tieripmap = tier.split("##");
                    txnflowexecutor.execute(new TxnflowOnline(constantMap, TierZoneconstants, tieripmap[0], tieripmap[1], ConfigPath, tieripmap[2]));
                } else {
                    // Outside debug mode only the first two parts are read, and the test run is
                    // passed as an empty string.
                    String[] tieripmap = tier.split("##");
                    txnflowexecutor.execute(new TxnflowOnline(constantMap, TierZoneconstants, tieripmap[0], tieripmap[1], ConfigPath, ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The submitted tiers still run; the idle threads then end and let the JVM exit.
        txnflowexecutor.shutdown();
    }
}
