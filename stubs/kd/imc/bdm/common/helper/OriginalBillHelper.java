// Replacement for the sibling base-data module's original-bill form helper: pausing the field-change handlers.
package kd.imc.bdm.common.helper;

import kd.bos.form.IFormView;

/**
 * While the page cache of the form holds "not_property_change" + page id, the original bill's
 * field-change handlers take a value written by code as no edit of the user.
 */
public class OriginalBillHelper {
    /** The page-cache key prefix the handlers check. */
    public static final String NOT_PROPERTY_CHANGE = "not_property_change";

    /** From now on, values written to the form are not handled as edits. */
    public static void noReact(IFormView view) {
        String key = NOT_PROPERTY_CHANGE + view.getPageId();
        view.getPageCache().put(key, key);
    }

    /** Values written to the form are handled as edits again. */
    public static void react(IFormView view) {
        view.getPageCache().remove(NOT_PROPERTY_CHANGE + view.getPageId());
    }
}
