/*
 * Runs the transaction-flow analysis for one tier and transaction around a given start time. It
 * loads configuration from the aiops/mlAutoRca/config directory under the work path and overwrites
 * the time window and request fields in the constant map. When Online starts with "t", it starts a
 * Txnflowprocess thread; otherwise it runs TxnGraph's offline path on the calling thread.
 */
package main;

import Cav.ML.Utility.TimeMorpher;

import Cyrotor.Constants;
import Cyrotor.TxnGraph;
import Cyrotor.Txnflowprocess;

import com.cavisson.token.utils.FileProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Alerttxn {
	public void run(String tier, String txn, String startTime, String groupid, String graphid) throws Exception {
		
	TxnGraph		txnGraph=new TxnGraph();
	Constants 		constants=new Constants();
		
		
		// startTime must be a decimal epoch-millisecond string, because Long.valueOf throws
		// NumberFormatException otherwise.
		Long startMillis = Long.valueOf(startTime);
		String workPath=FileProperties.getWorkPath()+"/aiops/mlAutoRca";
		HashMap<String, String> constantMap = constants.setConstants( workPath + "/config/" );
		HashMap<String, String> TierZoneconstants = constants.setTierZones(workPath + "/config");
		
		//change s_date and e_date
		
		HashSet<String> tierList=new HashSet<String>();
		tierList.add(tier);
		
		// The configured S_Date and E_Date are replaced by a window around startMillis, computed
		// from TimerangeFlowpathdata in the same map.
		constantMap.put("S_Date", changeS_date(startMillis, constantMap));
		constantMap.put("E_Date", changeE_date(startMillis, constantMap));
		constantMap.put("Time", String.valueOf(System.currentTimeMillis()));
		constantMap.put("graphid", graphid);
		constantMap.put("groupid",groupid);
		constantMap.put("txn", txn);
		
		boolean DebugMode=false;
		
		// Online and DebugMode must be present in the config, because toLowerCase is called on
		// them. Any value beginning with t or T counts as true.
		if(constantMap.get("Online").toLowerCase().startsWith("t")){
			if(constantMap.get("DebugMode").toLowerCase().startsWith("t")){
				DebugMode=true;
				// In debug mode the tier list comes from the config directory, and the tier
				// argument is not used.
				HashSet<String> DebugModeTierList=constants.setDebugModeTierList(workPath+"/config/");
				Thread txnflowengine = new Thread( new Txnflowprocess(constantMap , TierZoneconstants , DebugModeTierList ,workPath+"/config/"  , DebugMode ));
				txnflowengine.start();
				// The caller blocks for 30 seconds after starting the engine thread, then prints
				// every live JVM thread.
				Thread.sleep(30000L);
				Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
				System.out.println("Thread running =="+threadSet.toString());
			}else{
				
				Thread txnflowengine = new Thread( new Txnflowprocess(constantMap , TierZoneconstants , tierList ,workPath+"/config/"  , DebugMode ));
				txnflowengine.start();
				Thread.sleep(30000L);
				Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
				System.out.println("Thread running =="+threadSet.toString());
			}	
		}else{
			txnGraph.startoffline(constantMap, TierZoneconstants, tierList);
		}

	
	}
	
	public String changeS_date(Long startTime, HashMap<String, String> constantMap) throws Exception{
		
		// Each unit of TimerangeFlowpathdata is 30 minutes. A value of 2 gives 2*30*60*1000 =
		// 3,600,000 ms, so the window starts one hour before startTime.
		Long startmillis=startTime-(Long.parseLong(constantMap.get("TimerangeFlowpathdata"))*30*60*1000);
		System.out.println("StartTime= "+startmillis);
		return TimeMorpher.millisToDate(startmillis,constantMap.get("Timeformat"));
		
	}

	
public String changeE_date(Long startTime, HashMap<String, String> constantMap) throws Exception{
		
	Long endmillis=startTime+(Long.parseLong(constantMap.get("TimerangeFlowpathdata"))*30*60*1000);
	// The end is clamped to the current time, so the window never reaches into the future. With a
	// value of 2 and a startTime 10 minutes ago, the end becomes now.
	if( endmillis>System.currentTimeMillis()){
		
		endmillis = System.currentTimeMillis();
		
	}
	System.out.println("EndTime= "+endmillis);
		return TimeMorpher.millisToDate(endmillis,constantMap.get("Timeformat"));
		
	}


}
