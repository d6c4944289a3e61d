package com.cyletec.precheckin.util;

/**
 * Utility class operation with string
 */
public class StringUtil {
    /**
     * Return true if string is null or empty else return false
     */
    public static boolean isStringNullOrEmpty(String str){
        // Only null and "" count as empty; whitespace-only strings do not.
        return str == null || str.equals("");
    }

    /**
     * Return empty if string is null else return string itself
     */
    public static String getStringNoNull(String str){
        return str == null ? "" : str;
    }
}
