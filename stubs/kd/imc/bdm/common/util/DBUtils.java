// Replacement for the sibling base-data module's DBUtils: building select lists.
package kd.imc.bdm.common.util;

public class DBUtils {
    /** The fields as a select list: joined with commas, blank ones left out ({"id", "billno"} gives "id,billno"). */
    public static String getQueryFields(String[] fields) {
        StringBuilder select = new StringBuilder();
        if (fields != null) {
            for (String field : fields) {
                if (field == null || field.trim().isEmpty()) {
                    continue;
                }
                if (select.length() > 0) {
                    select.append(',');
                }
                select.append(field.trim());
            }
        }
        return select.toString();
    }
}
