// Stand-in for the maker's installation properties, which no registry serves: the work directory
// comes from the system property workPath.
package com.cavisson.token.utils;

public class FileProperties {

    public static String getWorkPath() {
        return System.getProperty("workPath");
    }
}
