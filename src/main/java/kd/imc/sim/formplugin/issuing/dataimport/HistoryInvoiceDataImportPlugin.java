/*
 * Reads the seller list, data type, invoice type, download channel, issuing account and date
 * ranges from a history import dialog. It passes them to HistoryInvoiceDataImportService, which
 * creates either an import task or a file download task depending on which of the two registered
 * buttons was clicked.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 历史发票导入弹窗：按所选销方生成历史发票导入任务或发票文件下载任务
 */
public class HistoryInvoiceDataImportPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnimport", "btnfiledownload");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();
        // All form values are read before the button check, so both buttons work from the same
        // inputs.
        DynamicObjectCollection epInfos = (DynamicObjectCollection) model.getValue("epinfo");
        String dataType = (String) model.getValue("datatype");
        String invoiceType = (String) model.getValue("invoicetype");
        String channel = (String) model.getValue("downloadchannel");
        String account = (String) model.getValue("issueaccount");
        // 日期区间，多个以逗号分隔
        String dateRanges = (String) model.getValue("daterange");
        // A blank field gives an empty list. Otherwise "a,b" becomes ["a", "b"] without trimming,
        // and the list from Arrays.asList has a fixed size.
        List<String> dateRangeList = StringUtils.isBlank(dateRanges) ? new ArrayList<>(0) : Arrays.asList(dateRanges.split(","));
        if ("btnimport".equals(key)) {
            HistoryInvoiceDataImportService.saveHistoryImportTaskData(epInfos, dataType, invoiceType, channel, account,
                    dateRangeList);
        } else if ("btnfiledownload".equals(key)) {
            HistoryInvoiceDataImportService.saveInvoiceFileDownloadTaskData(epInfos, dataType, invoiceType, channel, account,
                    dateRangeList);
        }
    }
}
