// Stand-in for the maker's file utility, which no registry serves.
package Cav.ML.Utility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class Utils {

    /** The file's lines joined by separator; an unreadable file gives "". */
    public static String ReadFromfile(String path, String separator) {
        try {
            return String.join(separator, Files.readAllLines(Paths.get(path)));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** key separator value lines; blank and # lines are skipped. Throws when the file can't be read. */
    public static HashMap<String, String> extractProperties(String path, String separator) throws IOException {
        HashMap<String, String> properties = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] keyvaluepair = line.split(separator, 2);
                properties.put(keyvaluepair[0].trim(), keyvaluepair[1].trim());
            }
        }
        return properties;
    }
}
