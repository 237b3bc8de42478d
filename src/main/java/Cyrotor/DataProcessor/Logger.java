/*
 * Appends one timestamped line per call to a named log file, creating missing parent directories
 * first; DataParcer.parsing uses it for its per-tier transaction-flow log.
 */
package Cyrotor.DataProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	
public  static void Log(String Filename,String log) {
		try {
			Logger obj = new Logger();
			File file = new File(Filename);
			Path path = Paths.get(Filename);
			File parent = file.getParentFile();
			if (!Files.exists(path) && parent != null) {
				parent.mkdirs();
			}
			// The file is opened in append mode and closed on each call; an IOException is printed
			// and not passed to the caller.
			BufferedWriter br = new BufferedWriter(new FileWriter(Filename, true));
			String time=obj.convertLongtoDateString(System.currentTimeMillis());
			br.write(time +" : "+log);
			br.write("\n");	
			br.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
                                                           
  String convertLongtoDateString(long timestamp){    
        // Gives month/day/year, then 24-hour time, in the JVM's default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");   
        Date date = new Date(timestamp);    
        return sf.format(date);   
 } 

}
