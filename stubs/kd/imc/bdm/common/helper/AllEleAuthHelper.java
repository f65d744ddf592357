// Replacement for the base-data module's all-electronic authorisation helper.
package kd.imc.bdm.common.helper;

public class AllEleAuthHelper {
    /** Whether the bill's "iselepaper" value marks an electronic paper invoice ("1" or true). */
    public static boolean isElePaper(Object isElePaper) {
        if (isElePaper instanceof Boolean) {
            return (Boolean) isElePaper;
        }
        return isElePaper != null && "1".equals(isElePaper.toString().trim());
    }
}
