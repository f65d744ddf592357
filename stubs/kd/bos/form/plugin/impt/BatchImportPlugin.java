// Stand-in for the platform host's import plug-in base class: the events of an import of bills from a file.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public abstract class BatchImportPlugin {
    /** Before the bills read from the file are saved; messages logged for a row make it fail. */
    public void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }
}
