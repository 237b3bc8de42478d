/*
 * Command-line entry point that runs the same online/offline dispatch as Alerttxn, but over the
 * tiers listed in the configuration directory given as args[0]. It uses the configured date window
 * unchanged. Online mode starts a Txnflowprocess thread, while offline mode runs TxnGraph's
 * offline path on the calling thread.
 */
package main;

import Cyrotor.Constants;
import Cyrotor.TxnGraph;
import Cyrotor.Txnflowprocess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Main {

public static void main(String[] args) throws Exception {
	
	TxnGraph		txnGraph=new TxnGraph();
	Constants 		constants=new Constants();
		
		// args[0] is the required config directory, and every loader and the engine read from it.
		HashMap<String, String> constantMap = constants.setConstants(args[0]);
		constantMap.put("Time", String.valueOf(System.currentTimeMillis()));
		HashMap<String, String> TierZoneconstants = constants.setTierZones(args[0]);
		HashSet<String> tierList=constants.setTierList(args[0]);
		boolean DebugMode=false;
		
		// When no tiers are configured, nothing is started.
		if(tierList.isEmpty()){
			System.out.println("Tier List Empty!");   
			return;
		}
		System.out.println("Found "+tierList.size()+" Tier(s)");
		
		if(constantMap.get("Online").toLowerCase().startsWith("t")){
			// In debug mode the debug tier list replaces the normal one, so the emptiness check
			// above applies only to the normal list.
			if(constantMap.get("DebugMode").toLowerCase().startsWith("t")){
				DebugMode=true;
				HashSet<String> DebugModeTierList=constants.setDebugModeTierList(args[0]);
				Thread txnflowengine = new Thread( new Txnflowprocess(constantMap , TierZoneconstants , DebugModeTierList ,args[0]  , DebugMode ));
				txnflowengine.start();
				Thread.sleep(30000L);
				Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
				System.out.println("Thread running =="+threadSet.toString());
			}else{
				
				Thread txnflowengine = new Thread( new Txnflowprocess(constantMap , TierZoneconstants , tierList ,args[0]  , DebugMode ));
				txnflowengine.start();
				Thread.sleep(30000L);
				Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
				System.out.println("Thread running =="+threadSet.toString());
			}	
		}else{
			txnGraph.startoffline(constantMap, TierZoneconstants, tierList);
		}
		
	}
	
}
