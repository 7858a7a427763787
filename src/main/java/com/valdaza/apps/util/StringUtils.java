package com.valdaza.apps.util;

import java.io.UnsupportedEncodingException;

public class StringUtils {

    public static String capitalizeWords(String toCapitalize){
        String output = toCapitalize;
        if(!isEmpty(toCapitalize)){
            String words[] = toCapitalize.trim().toLowerCase().split("\\s+");
            // Input is lowercased first, so only the first letter of each word stays uppercase;
            // leading and trailing whitespace is dropped before splitting.
            output = String.valueOf(Character.toUpperCase(words[0].charAt(0))) + words[0].substring(1);
            for(int i  = 1; i < words.length; i++){
                output += " " + Character.toUpperCase(words[i].charAt(0)) + words[i].substring(1);
            }
        }
        return output;
    }

    public static String ellipsis(String toAdjust, int maxLength) {
        if (toAdjust != null && toAdjust.length() > maxLength) {
            // The result is exactly maxLength characters including "..."; maxLength below 3 makes
            // substring throw.
            toAdjust = toAdjust.substring(0, maxLength - 3) + "...";
        }
        return toAdjust;
    }
    
    public static String encodeUtf8(String toEncode){
        String encoded = toEncode;
        try {
            // getBytes uses the platform default charset, so this only changes text when that
            // default is not UTF-8.
            encoded = new String(toEncode.getBytes(), "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }
    
    public static final boolean equals(String a, String b) {
        // Two nulls count as equal; one null never equals a non-null.
        if (a == b) {
            return true;
        }
      
        if (a != null && b != null) {
            return a.equals(b);
        }
      
        return false;
    }
    
    /**
     * Checks whether a {@link String} is null or contains only whitespace.
     * 
     * @param toCheck
     * @return True if the string is null or blank after trimming; false otherwise
     */
    public static final boolean isEmpty(String toCheck) {
        // Whitespace-only strings count as empty.
        return (toCheck == null || toCheck.trim().length() == 0);
    }

    /**
     * A simple check to see if a {@link String} array is empty (null or length of 0)
     * 
     * @param toCheck
     * @return True if the string array is null or 0-length; false otherwise
     */
    public static final boolean isEmpty(String[] toCheck) {
        return (toCheck == null || toCheck.length == 0);
    }
    
}
