/*
 * Turns a JSON array of flow-path records into a directed graph whose nodes are
 * tier-and-transaction names, and then into "parent->child" edge strings. parsing reads each
 * record's bts and tiers lookup maps through readHashmap and records a tier-to-IP entry via
 * maptierwithIp. It then builds one Flowpath per distinct F id and hands them all to formGraphNew.
 * edgeslist runs afterwards on that graph and folds the synthetic Root node into a node the caller
 * names. getFilteredTier normalises tier names at both stages. Tier_Txn_Map, tierwithIp, keyIds
 * and valueIds live on the instance and grow across calls.
 */
package Cyrotor.DataProcessor;

import Cyrotor.Flowpath;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class DataParcer {
	/**
	 * Maps each first-seen flow-path id to "tier,txn"; an id already present keeps its first
	 * value, also across later parsing calls.
	 */
	private HashMap<String, String> Tier_Txn_Map = new HashMap<String, String>();
	/**
	 * Filtered tier name to "host:7899", filled by maptierwithIp; a later record with the same
	 * tier overwrites the earlier address.
	 */
	private HashMap<String, String> tierwithIp = new HashMap<String, String>();

	public HashMap<String, String> getTierIpmap() {
		return tierwithIp;
	}

	/**
	 * Copies a JSON object into strings and strips every double quote from keys and from each
	 * value's JSON text, so "\"web\"" becomes web and nested values become their JSON text. If the
	 * object is null or a step throws, the content is printed and the map built so far, possibly
	 * empty, is returned.
	 */
	HashMap<String, String> readHashmap(JsonObject map) {
		HashMap<String, String> data = new HashMap<String, String>();
		try {
			for (Map.Entry<String, JsonElement> kvp : map.entrySet()) {
				data.put(kvp.getKey().replace("\"", "").trim(), kvp.getValue().toString().replace("\"", "").trim());
			}
		} catch (Exception e) {
			System.out.println("exception content: map " + map);
		}
		return data;
	}
	
	//Process the flow path and form graph(flowmap) based on the flowpath details
	public HashMap<String, HashSet<String>> parsing(String jsonstring, HashMap<String, String> constants, HashMap<String, String> tierZoneconstants,String file,String tier) {
		// Any parse or lookup failure inside the try lands in the catch, so the caller gets this
		// empty map rather than a partial graph; the completion message is logged either way.
		HashMap<String, HashSet<String>> list = new HashMap<String, HashSet<String>>();
		JsonParser jsonParser = new JsonParser();
		try {
			JsonArray jsonArray = jsonParser.parse(jsonstring).getAsJsonArray();
			LinkedHashMap<String, Flowpath> allFlowpaths = new LinkedHashMap<String, Flowpath>();	
		for (int i = 0; i < jsonArray.size(); i++) {
				if (!jsonArray.get(i).isJsonNull()) {
					JsonObject jo = jsonArray.get(i).getAsJsonObject();
					HashMap<String, String> bts = readHashmap(jo.getAsJsonObject("bts"));
					HashMap<String, String> tiers = readHashmap(jo.getAsJsonObject("tiers"));
					// CRI must hold a URL with "//" before the host, or maptierwithIp throws and
					// the whole parse falls to the catch.
					maptierwithIp(tiers, jo.get("CRI").getAsString().trim(), constants,	tierZoneconstants);//getting the ip for the tier	
					JsonObject data = jo.getAsJsonObject("data");//object holding all flow paths
					for (Map.Entry<String, JsonElement> fp : data.entrySet()) {	
							JsonArray allChildren = (JsonArray) fp.getValue();
							for (JsonElement child : allChildren) {
								JsonObject childObj = (JsonObject) child;
								// The btI and tI ids are looked up in this record's bts and tiers
								// maps; a missing id gives null, the trim throws, and the whole
								// parse is aborted.
								String txn = bts.get(childObj.get("btI").getAsString()).trim();	
								String Tier = getFilteredTier(tiers.get(childObj.get("tI").getAsString()), constants,tierZoneconstants);// getting the tiername from the object	
								String fpId = childObj.get("F").getAsString().replace("\"", "").trim();
								String Parent = childObj.get("pF").getAsString().replace("\"", "").trim();
								String justprev_Parent = "";// missing, empty, "null" or "none" values fall back to "0"
									try{
										justprev_Parent=childObj.get("jpF").getAsString().replace("\"", "").trim();
										if(justprev_Parent.isEmpty() || justprev_Parent.equalsIgnoreCase("null") || justprev_Parent.equalsIgnoreCase("none")){
											// Throwing here reuses the catch below, so blank and
											// placeholder values get the same "0" as a missing
											// key.
											throw new Exception();
										}
									} catch (Exception e) {
										justprev_Parent="0";
									}
			
								// fpId has already lost its quotes, so the key that is checked and
								// the key that is stored are the same.
								if(!Tier_Txn_Map.containsKey(fpId)){
								Tier_Txn_Map.put(fpId.replace("\"", ""),Tier+","+txn);//Mapping FpId with Tier and type of txn
								}
								
								// The first record for an fpId wins. Its name "Tier#@#txn" is what
								// formGraphNew groups by, so several ids that share a tier and a
								// transaction become one node.
								if (!allFlowpaths.containsKey(fpId)) {
										allFlowpaths.put(fpId, new Flowpath(fpId,Tier+"#@#"+txn ,justprev_Parent,Parent));
								} 
							}
						} 
					}
				}	
			// Synthetic root under id "0", the fallback jpF value, so flow paths without a usable
			// jpF become children of the node named Root; it is added last and replaces any real
			// id "0".
			allFlowpaths.put("0",new Flowpath("0", "Root", "0","0"));
			list = formGraphNew(allFlowpaths);
		} 
		catch (Exception e) {	
			e.printStackTrace();
			Logger.Log(constants.get("Logfile") + tier+"#Txnflowlogs.log", "Excexption in bt or file "+file);
		}
		Logger.Log(constants.get("Logfile") + tier+"#Txnflowlogs.log", "Graph formation completed");
		return list;
	}

	/**
	 * Writes one starred block per node, with the key labelled child and its set labelled parent.
	 * The file is Graphs/<txn>#graph.txt when b is true and Graphs/<txn> on fpi graph.txt
	 * otherwise. An empty map writes nothing, and an existing file is replaced.
	 */
	private void writefile(HashMap<String, HashSet<String>> list,String txn,boolean b) {
		if(list.size()>0){
		 try {
			BufferedWriter br = null;
			if(b)
			{
				br = new BufferedWriter(new FileWriter("Graphs//"+txn+"#graph.txt"));	
			}
			else
			{
				br = new BufferedWriter(new FileWriter("Graphs//"+txn+" on fpi graph.txt"));
			}
			
			for(Map.Entry<String,HashSet<String>> object  :list.entrySet()){
				br.write("**********************************************************************\n");
				br.write("child: -> "+ object.getKey()+ "\n");
				br.write("parent: -> "+ object.getValue().toString() +"\n");
				br.write("**********************************************************************\n");
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	}
	
	/**
	 * Same walk as formGraphNew, but the nodes are flow-path ids, so each id stays a separate
	 * node; self-links are skipped by comparing the jpF id with the entry's own id.
	 */
	private HashMap<String, HashSet<String>> formGraphfpi(HashMap<String, Flowpath> allflowpaths)//creating graph based on fpi
	{
		HashMap<String, HashSet<String>> adjacencylist = new HashMap<String, HashSet<String>>();	
		for(Map.Entry<String, Flowpath> flowpathEntry : allflowpaths.entrySet())
		{
			if(flowpathEntry.getValue().getParent().equals("0"))//If Parent id is 0 then put as a Key
			{
				adjacencylist.put(flowpathEntry.getValue().getFpid(),new HashSet<String>());
			}
			else
			{
				if(allflowpaths.containsKey(flowpathEntry.getValue().getJpf()))
				{
					if(adjacencylist.containsKey((allflowpaths.get(flowpathEntry.getValue().getJpf())).getFpid()))
					{
						
						HashSet<String> children = adjacencylist.get(allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpid());
						if(!flowpathEntry.getValue().getJpf().equals(flowpathEntry.getValue().getFpid()))
						{
						children.add(flowpathEntry.getValue().getFpid());											
						adjacencylist.put(allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpid(),children);
						}
					}	
					else
					{	
						HashSet<String> set = new HashSet<String>();
						String jpfname = allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpid();
						if(!(jpfname).equals(flowpathEntry.getValue().getFpid()))
						{
							set.add(flowpathEntry.getValue().getFpid());
							adjacencylist.put(jpfname, set);	
						}	
					}
					
				}
			}
		}
		return adjacencylist;
	}
	
	/**
	 * Map each parent node name to the jpF ids that produced its edges, and each child node name
	 * to the F ids behind it; formGraphNew fills them through addtoDebug and they are never
	 * cleared.
	 */
	public HashMap<String,HashSet<String>> keyIds = new HashMap<>();
	public HashMap<String,HashSet<String>> valueIds = new HashMap<>();

	private void addtoDebug(String parentName, String parentId, String childName, String childId) {
		if(keyIds.containsKey(parentName)){
			HashSet<String> parentIDs = keyIds.get(parentName);
			parentIDs.add(parentId);
		} else {
			HashSet<String> parentIDs = new HashSet<String>();
			parentIDs.add(parentId);
			keyIds.put(parentName, parentIDs);
		}
		
		if(valueIds.containsKey(childName)){
			HashSet<String> childIDs = valueIds.get(childName);
			childIDs.add(childId);
		} else {
			HashSet<String> childIDs = new HashSet<String>();
			childIDs.add(childId);
			valueIds.put(childName, childIDs);
		}
	}

	/**
	 * Each edge runs from the node named after the jpF flow path to this flow path's name.
	 * Example: id 7 named T#@#A with jpF 3 named T#@#B adds T#@#A to the set under T#@#B. Entries
	 * whose jpF id is unknown are dropped, and entries with pF "0" only ensure their own key.
	 * Edges from a name to itself are skipped. Entries are visited in the insertion order that
	 * parsing used.
	 */
	private HashMap<String, HashSet<String>> formGraphNew(HashMap<String, Flowpath> allflowpaths)//creating graph based on flowpath names
	{
		HashMap<String, HashSet<String>> adjacencylist = new HashMap<String, HashSet<String>>();	
		for(Map.Entry<String, Flowpath> flowpathEntry : allflowpaths.entrySet())
		{
			if(flowpathEntry.getValue().getParent().equals("0"))//If Parent id is 0 then put as a Key
			{
				adjacencylist.putIfAbsent(flowpathEntry.getValue().getFpName(),new HashSet<String>());// keeps children already linked to this name
			}
			else
			{
				if(allflowpaths.containsKey(flowpathEntry.getValue().getJpf()))
				{
					// The existing set is reused, so edges coming from several ids with the same
					// parent name merge into one node.
					if(adjacencylist.containsKey((allflowpaths.get(flowpathEntry.getValue().getJpf())).getFpName()))
					{
						
						HashSet<String> children = adjacencylist.get(allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpName());
						if(!allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpName().equals(flowpathEntry.getValue().getFpName()))
						{
							children.add(flowpathEntry.getValue().getFpName());											
							adjacencylist.put(allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpName(),children);
							addtoDebug(allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpName(), flowpathEntry.getValue().getJpf(), flowpathEntry.getValue().getFpName(), flowpathEntry.getValue().getFpid());
						}
					}	
					else
					{	
						HashSet<String> set = new HashSet<String>();
						String jpfname = allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpName();
						if(!(jpfname).equals(flowpathEntry.getValue().getFpName()))
						{
							set.add(flowpathEntry.getValue().getFpName());
							adjacencylist.put(jpfname, set);	
							addtoDebug(allflowpaths.get(flowpathEntry.getValue().getJpf()).getFpName(), flowpathEntry.getValue().getJpf(), flowpathEntry.getValue().getFpName(), flowpathEntry.getValue().getFpid());
						}	
					}
				}
			}
		}
		return adjacencylist;
	}
	
	private void maptierwithIp(HashMap<String, String> tiers, String url, HashMap<String, String> constants,HashMap<String, String> tierZoneconstants) {
		String[] ipSplit = url.split("//");
		String IP = ipSplit[1].split("/")[0].split(":")[0] + ":7899";
		for (Map.Entry<String, String> tierset : tiers.entrySet()) {
			String tier = getFilteredTier(tierset.getValue(), constants,tierZoneconstants);
			tierwithIp.put(tier.replace("\"", "").trim(), IP.replace("\"", "").trim());
		}
	}
	
	//Converting the flow map into a set of parent->child edges
	public HashSet<String> edgeslist(HashMap<String, HashSet<String>> flowMap,String Tier,String txn) {
		// Mutates the caller's flowMap: Root's children move under the node "Tier#@#txn" and Root
		// is removed. Example: {Root:[X], X:[Y]} with Tier T and txn P yields "T#@#P->X" and
		// "X->Y". Self edges are dropped, ignoring case.
		HashSet<String> adjacencyList = new HashSet<String>();
		if (flowMap.containsKey("Root")) {
			HashSet<String> children = flowMap.get("Root");
			flowMap.remove("Root");
			if (flowMap.containsKey(Tier+"#@#"+txn)) {
				HashSet<String> existingchildren = flowMap.get(Tier+"#@#"+txn);
				existingchildren.addAll(children);
				flowMap.put(Tier+"#@#"+txn,existingchildren);
			} else {
				flowMap.put(Tier+"#@#"+txn, children);
			}
		}
		for (Map.Entry<String, HashSet<String>> mapIterator : flowMap.entrySet()) {
			for (String child : mapIterator.getValue()) {
				if (!(mapIterator.getKey().equalsIgnoreCase(child))) {
					adjacencyList.add((mapIterator.getKey().trim()) + "->" + (child.trim()));
				}
			}
		}
		return adjacencyList;	
	}
	
	/**
	 * Each TierZoneconstants key is lowercased and used as a regex; where it matches the whole
	 * tier name, the value "separator,index" picks one split part and every occurrence of that
	 * part becomes "*". For example, "app-blue-1" with "-,1" gives "app-*-1". Later patterns see
	 * the already replaced name. An index beyond the split parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getFilteredTier(String tier,HashMap<String, String> constants,HashMap<String, String> TierZoneconstants){	
		boolean patternApplied=false;
		for(Map.Entry<String,String> kVp : TierZoneconstants.entrySet()){
			  if (Pattern.matches(kVp.getKey().toLowerCase(), tier)){
				  String[] seperatorIndex=kVp.getValue().split(",");
				  String color=tier.split(seperatorIndex[0].trim())[Integer.parseInt(seperatorIndex[1].trim())];
				  tier = tier.replace(color,"*").replace("\"", "").trim();
				  patternApplied=true;
			  }  
		}
		
		// This fallback runs only when no pattern matched and the separator is not "NA"; contains
		// tests the separator literally, while split treats it as a regular expression.
		if(!"NA".equals(constants.get("TierZoneSeparator")) && tier.contains(constants.get("TierZoneSeparator")) && !patternApplied){
			String color=tier.split(constants.get("TierZoneSeparator"))[Integer.parseInt(constants.get("TierZoneIndex"))];
			tier = tier.replace(color,"*").replace("\"", "").trim();
		}
		return tier.trim();
	}
}
