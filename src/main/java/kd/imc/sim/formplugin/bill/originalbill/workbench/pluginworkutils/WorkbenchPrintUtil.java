/*
 * Prepares the paper-invoice print dialog for the workbench. Of the submitted invoices it keeps
 * only those whose issue status is ok and whose type is paper. It groups these by invoice type and
 * builds detail rows for them. The groups, the detail rows and a device number go into a parameter
 * map, which is passed to the dialog form sim_inv_print_tip; the dialog reports back under the
 * callback id "sim_inv_print_tipCALLBACK".
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceDTO;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceGroupDTO;
import kd.imc.sim.common.helper.WorkbenchPrintInvoiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class WorkbenchPrintUtil {

    private static Log LOGGER = LogFactory.getLog(WorkbenchPrintUtil.class);

    // 发票打印提示界面
    private static final String INV_PRINT_TIP_FORM_ID = "sim_inv_print_tip";

    public static void dealInvPrint(AbstractFormPlugin that, DynamicObject[] printInvObjs) {
        // Both conditions must hold, so an electronic invoice, or a paper invoice that has not
        // reached the ok issue status, is dropped.
        List<DynamicObject> invoiceList = Stream.of(printInvObjs).filter(invoice ->
                        IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus")) &&
                        InvoiceUtils.isPaperInvoice(invoice.getString("invoicetype")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(invoiceList)) {
            // 无可打印发票时，进行对应的提示
            that.getView().showErrorNotification(ResManager.loadKDString("没有可打印的发票。",  "WorkbenchPrintUtil_0", "imc-sim-service", new Object[0]));
            // The whole submitted array is serialized into the log, not just the filtered list, so
            // the rejected invoices can be inspected.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("发票打印数据异常，提交的发票数据是：%s", SerializationUtils.toJsonString(printInvObjs)));
            }
            return;
        }
        Map<String, Object> paramMap = Maps.newHashMap();
        List<WorkbenchPrintInvoiceGroupDTO> printGroups = WorkbenchPrintInvoiceHelper.groupBy(invoiceList);
        // Normal and special paper invoices each get their own key, the type code; the value is
        // the matching group, or null when no invoice of that type was submitted.
        paramMap.put(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                getPrintGroupByInvoiceType(printGroups, InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()));
        paramMap.put(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                getPrintGroupByInvoiceType(printGroups, InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()));
        // 构建打印时适用的发票列表
        List<WorkbenchPrintInvoiceDTO> detailInvoiceList = WorkbenchPrintInvoiceHelper.getDetailList(invoiceList);
        paramMap.put("detailInvoiceList", detailInvoiceList);
        // The device number is taken from the first eligible invoice only, even when invoices from
        // several devices were submitted.
        paramMap.put("jqbh", invoiceList.get(0).getString("jqbh"));
        ViewUtil.openDialog(that, paramMap, INV_PRINT_TIP_FORM_ID, INV_PRINT_TIP_FORM_ID.concat("CALLBACK"));
    }

    /**
     * 按发票类型获取打印分组
     * @param printGroups 所有分组的发票
     * @param invoiceType 发票类型
     * @return 发票分组
     */
    private static WorkbenchPrintInvoiceGroupDTO getPrintGroupByInvoiceType(
            List<WorkbenchPrintInvoiceGroupDTO> printGroups, String invoiceType) {
        // Only the first group whose invoice type matches is returned; any further group of the
        // same type is ignored.
        List<WorkbenchPrintInvoiceGroupDTO> groups = printGroups.stream().filter(group ->
                invoiceType.equals(group.getInvoiceType())).collect(Collectors.toList());
        return CollectionUtils.isEmpty(groups) ? null : groups.get(0);
    }
}
