package utils;

import java.util.List;

public class AspectJUtils {

    private static final String SPLITTER = " ";

    /**
     * Flattens the list to a string.
     *
     * @param list A list of strings to be flattened.
     * @return The flattened list or empty string if the input is empty or null.
     */
    public static String flattenStringList(List<? extends String> list) {
        if ((list == null) || (list.isEmpty())) {
            return "";
        }
        String[] strArray = new String[list.size()];
        return flattenStringArray(list.toArray(strArray));
    }
    
    /**
     * Flattens the variable-length argument to a string.
     *
     * @param args String objects to convert into a string.
     * @return The flattened version of the input array.
     */
    public static String flattenStringVarArgs(String... args) {
        // A call with no arguments returns "".
        return flattenStringArray(args);
    }
    
    /**
     * Joins items with one space, so {"a", "b"} gives "a b". The trim drops the trailing separator
     * and any outer whitespace of the first and last items.
     */
    private static String flattenStringArray(String[] stringArray) {
        StringBuilder flatList = new StringBuilder();
        for(String item:stringArray) {
            flatList.append(item).append(SPLITTER);
        }
        return flatList.toString().trim();
    }    
}
