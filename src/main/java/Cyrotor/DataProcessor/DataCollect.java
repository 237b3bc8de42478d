/*
 * Collects tier transaction data for the flow pipeline. It reads text and key-value files, queries
 * the master's chkgraph API for a ten-minute window ending at the configured end date, and pulls
 * transaction names out of the returned vectors. It also writes each flow API response to its own
 * output file. getTransactions ties the first steps together: it calls fetchServerData, then
 * jsonparserfortransactions, which also appends the names to a per-tier transaction file. The
 * alertInterface setting picks the request style in the first step and the JSON layout in the
 * second, so both steps must see the same value.
 */
package Cyrotor.DataProcessor;

import Cav.ML.Utility.OkhttpConnection.OkhttpConnections;
import Cav.ML.Utility.TimeMorpher;

import Cyrotor.Constants;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataCollect {
    private static final Logger logger = LogManager.getLogger(DataCollect.class);

    /**
     * Joins all lines of the file with no separator between them, so line breaks are lost. Any
     * read error is printed and whatever was read so far is returned, which is an empty string if
     * the file could not be opened.
     */
    public String readDataFromFile(File file) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Same as the File overload, but opens the file by its path string.
     */
    public String readDataFromFile(String path) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(path));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }


    /**
     * Reads lines until end of file or the first empty line, whichever comes first, and skips
     * lines starting with #. The separator is a regular expression, and each line splits only at
     * its first match, so "url=a=b" with "=" gives key "url" and value "a=b", both trimmed. A
     * later duplicate key overwrites an earlier one. Any exception, including a line that lacks
     * the separator, makes the whole call return null rather than a partial map.
     */
    public static HashMap<String, String> extractProperties(File file, String seperator) {
        HashMap<String, String> properties = new HashMap<>();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null && !line.isEmpty()) {
                if (!line.startsWith("#")) {
                    String[] keyvaluepair = line.split(seperator, 2);
                    properties.put(keyvaluepair[0].trim(), keyvaluepair[1].trim());
                }
            }
            br.close();
            return properties;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hides the access token in text that is written to the log.
     **/
    private static String maskToken(String text, String token) {
        if (text == null || token == null || token.isEmpty()) {
            return text;
        }
        return text.replace(token, "****");
    }

    /**
     * Builds and sends one chkgraph request and returns the raw response body. The access token
     * comes from the machine config entry keyed by the Ip constant, so Ip must already hold the
     * same "host:port" form used as that key. Parse and HTTP exceptions propagate to the caller.
     */
    public String fetchServerData(HashMap<String, String> constants, HashMap<String, String> masterConfig) throws Exception {
        long currTime = System.currentTimeMillis();
        SimpleDateFormat dtos = new SimpleDateFormat(constants.get("Timeformat"));
        // E_Date is parsed by the Date(String) constructor and then formatted in the configured
        // pattern, so the request and the millis conversion below both use that one string.
        String str_e_date = dtos.format(new Date(constants.get("E_Date")));                         //end date in the configured time format
        long endtime = TimeMorpher.dateToMillis(str_e_date, constants.get("Timeformat"));
        // The start is ten minutes before the end: an end of 10:30:00 gives a start of 10:20:00.
        endtime = endtime - (10 * 60 * 1000);                                     // start 10 min before the end
        String str_s_date = TimeMorpher.millisToDate(endtime, constants.get("Timeformat"));
        String url = "";
        String json = "";
        // The TSDB interface sends a POST with a JSON body; any other value sends a GET with every
        // field placed in the URL.
        if (constants.get("alertInterface").equalsIgnoreCase("TSDB")) {
            url = constants.get("chkgrphData");
            url = url.replace("<IP>", masterConfig.get("masterProtocol") + "://" + masterConfig.get("masterName") + ":" + masterConfig.get("masterTomcatPort"));
            String accessToken = Constants.machineConfigMap.get(constants.get("Ip")).getChkgraphApiAccessToken();
            // Placeholders in angle brackets are filled one by one below. <TestRun>, <groupid> and
            // <graphId> sit unquoted in the template, so their values must be valid JSON literals.
            String request = "{\"testRun\":<TestRun>,\"startTime\":\"<S_Date>\",\"endTime\":\"<E_Date>\",\"measure\":{\"mgType\":\"\",\"mgTypeId\":-1,\"mg\":\"\",\"mgId\":<groupid>,\"metric\":\"\",\"metricId\":<graphId>},\"subject\":{\"tags\":[{\"key\":\"Tier\",\"value\":\"*\",\"mode\":2},{\"key\":\"Server\",\"value\":\"*\",\"mode\":2},{\"key\":\"Instance\",\"value\":\"*\",\"mode\":2},{\"key\":\"Business Transactions\",\"value\":\"*\",\"mode\":2}]},\"viewBy\":-1,\"cctx\":{\"cck\":\"\",\"pk\":\"\",\"u\":\"\",\"prodType\":\"\"},\"token\":\"<accesstoken>\",\"derivedFormula\":\"AVG\"}";
            request = request.replace("<TestRun>", constants.get("TestRun"));
            request = request.replace("<S_Date>", str_s_date);
            request = request.replace("<E_Date>", str_e_date);
            request = request.replace("<accesstoken>", accessToken);
            request = request.replace("<groupid>", constants.get("groupid"));
            request = request.replace("<graphId>", constants.get("graphid"));
            url = url.replace("<SID>", "aiops");
            // Only the logged copy is masked; the request that is sent keeps the token.
            logger.debug("URL: {}, and Request: {}", url, maskToken(request, accessToken));
            json = OkhttpConnections.sendPostRequest(url, request, 2000, 2000, 2000, null);
        } else {
            String accessToken = Constants.machineConfigMap.get(constants.get("Ip")).getChkgraphApiAccessToken();
            url = constants.get("chkgrphData");
            url = url.replace("<IP>", masterConfig.get("masterProtocol") + "://" + masterConfig.get("masterName") + ":" + masterConfig.get("masterTomcatPort"));
            url = url.replace("<S_Date>", str_s_date);
            url = url.replace("<E_Date>", str_e_date);
            url = url.replace("<groupid>", constants.get("groupid"));
            url = url.replace("<graphid>", constants.get("graphid"));
            url = url.replace("<TestRun>", constants.get("TestRun"));
            // The vector pattern is the tier name followed by ">.*", so tier web gives web>.*.
            url = url.replace("<chkgraphapivector>", constants.get("Tier") + ">.*").replace("<accesstoken>", accessToken).replace("<SID>", Constants.machineConfigMap.get(constants.get("Ip")).getChkgraphApiSID());
            // Encoding spaces and stripping double quotes runs after every placeholder is filled,
            // so it also changes the inserted values.
            url = url.replace(" ", "%20").replace("\"", "");
            logger.debug("getCall URL: {}", maskToken(url, accessToken));
            json = OkhttpConnections.sendGetRequest(url, 2000, 2000, 2000, null);
        }
        currTime = System.currentTimeMillis() - currTime;
        logger.debug("totalTime taken by API: {}, Res[ponse: {}", currTime, json);
        return json;
    }

    /**
     * Extracts the transaction names from the vector list in json
     * and appends them to vectorfile.
     **/
    public HashSet<String> jsonparserfortransactions(String json, String vectorfile, HashMap<String, String> constants) {
        logger.debug("Parsing the transaction vectorFile: {}", vectorfile);
        HashSet<String> transactionset = new HashSet<String>();
        File file = new File(vectorfile);
        Path path = Paths.get(vectorfile);
        File parent = file.getParentFile();
        // Parent directories are created only when the file does not yet exist. The writers below
        // append, so names from earlier runs stay in the file.
        if (!Files.exists(path)) {
            parent.mkdirs();
        }
        try {
            JsonParser jp = new JsonParser();
            JsonElement jsonElement = jp.parse(json);
            JsonObject jsonObject = (JsonObject) jsonElement;
            // The TSDB layout lists vectors under "sampleData" with the name in "vecName"; the
            // other layout uses "data" and "vectorName".
            if (constants.get("alertInterface").equalsIgnoreCase("TSDB")) {
                logger.info("transaction in tsdb");
                JsonArray jsonArray = jsonObject.getAsJsonArray("sampleData");
                BufferedWriter br = new BufferedWriter(new FileWriter(vectorfile, true));
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject arrobj = (JsonObject) jsonArray.get(i);
                    String vector = arrobj.get("vecName").getAsString();
                    // The transaction is the last ">"-separated segment, so "web>srv1>inst1>Login"
                    // yields "Login". The set gets it with quotes removed and trimmed, while the
                    // file gets the raw segment followed by CRLF.
                    String[] btname = vector.split(">");
                    transactionset.add(btname[btname.length - 1].replace("\"", "").trim());
                    br.append(btname[btname.length - 1]);
                    br.append("\r\n");
                }
                br.close();
            } else {
                JsonArray jsonArray = jsonObject.getAsJsonArray("data");
                BufferedWriter br = new BufferedWriter(new FileWriter(vectorfile, true));
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject arrobj = (JsonObject) jsonArray.get(i);
                    String vector = arrobj.get("vectorName").getAsString();
                    String[] btname = vector.split(">");
                    transactionset.add(btname[btname.length - 1].replace("\"", "").trim());
                    br.append(btname[btname.length - 1]);
                    br.append("\r\n");
                }
                br.close();
            }
        } catch (Exception e) {
            // Any failure, such as null or non-object json, is printed, and the names gathered up
            // to that point are returned.
            e.printStackTrace();
        }
        return transactionset;
    }

    /**
     * Data Writer for rootflowpath
     **/
    public static boolean dataWriter(String json, String tier, String btname, String outputDir, int count) throws IOException {
        File file = new File(outputDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Wrapping the response with the tier and transaction names makes each output file one
        // self-describing JSON line.
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("Tier", tier);
        dataMap.put("Txn", btname);
        dataMap.put("ApiOutput", json);
        logger.debug("DataWrite- tier: {}, btname: {}, count: {}, outputDir: {}, jsonData: {}", tier, btname, count, outputDir, json);
        // The file name is outputDir directly followed by the tier and transaction, each stripped
        // to letters and digits, joined with # and the count. Dir "out/", tier "web-1", txn "Log
        // in" and count 3 give "out/web1#Login#3", so outputDir must end in a separator. The
        // writer is not in append mode, so a repeated tier, transaction and count replaces the
        // earlier file.
        BufferedWriter br = new BufferedWriter(new FileWriter(new File(outputDir + tier.replaceAll("[^a-zA-Z0-9]", "") + "#" + btname.replaceAll("[^a-zA-Z0-9]", "") + "#" + count)));
        br.append(new Gson().toJson(dataMap));
        br.append("\n");
        br.close();
        return true;
    }

    /**
     * Fetches the transaction list of the tier from the server
     **/
    public HashSet<String> getTransactions(HashMap<String, String> constants, HashMap<String, String> masterConfig) {
        String json = null;
        try {
            logger.debug("going to fetch serverdata for: {}, masterConfig: {} ",constants.toString(),masterConfig.toString());
            json = fetchServerData(constants, masterConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the fetch failed, json stays null, the parser's catch absorbs the error and an empty
        // set comes back. The file name drops hyphens from the tier: txnFilePath "txn/" and tier
        // "web-tier" give "txn/webtier_Transactions.txt".
        HashSet<String> transactions = jsonparserfortransactions(json, constants.get("txnFilePath") + constants.get("Tier").replace("-", "") + "_Transactions.txt", constants);
        logger.debug("Transaction: {}", transactions);
        return transactions;
    }

    /**
     * The argument names a directory: every file in it is read, and each line that is not empty is
     * trimmed and added as one transaction. The set merges duplicates across files, and a file
     * that fails to read is printed and skipped.
     */
    public HashSet<String> gettransactionsfromfile(String transactionfile) {
        HashSet<String> txn = new HashSet<>();
        File[] files = new File(transactionfile).listFiles();

        for (File eachfile : files) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(eachfile));
                String line;
                while ((line = br.readLine()) != null) {
                    if (!line.isEmpty()) {
                        txn.add(line.trim());
                    }
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return txn;
    }
}
