/*
 * Switches a displayed pending invoice into edit mode. clickEdit checks edit permission and
 * requires the invoiceBatchShowFid form parameter. It loads that record and rejects it through
 * checkIssue if issuing has started or finished. It then swaps the save and edit buttons and
 * records CLICK_EDIT in the page cache. A non-empty waitFromBill cache entry sends it down the
 * bill-source path, which only unlocks limited item columns. Otherwise it reloads the record for
 * full editing. The page-cache keys used here are shared with the rest of the form's code.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.PermissionHelper;

public class CreateInvoiceNewEditControl {
    /**
     * Control keys of the save, edit and cancel buttons that are toggled when edit mode starts.
     */
    public static final String SAVE = "fillandsave";
    public static final String EDIT = "edit";
    public static final String CANCEL = "cancel";
    /**
     * 标识是否为编辑界面后点击的保存
     */
    public static final String CLICK_EDIT = "CreateInvoiceNewEditControl_CLICK_EDIT";

    /**
     * 点击编辑按钮 业务
     *
     * @param plugin
     */
    public static void clickEdit(AbstractFormPlugin plugin) {
        //校验编辑权限
        PermissionHelper.checkPermission("sim", "sim_vatinvoice", ImcPermItemEnum.ITEM_EDIT);
        Object invoiceBatchShowFid = plugin.getView().getFormShowParameter().getCustomParam("invoiceBatchShowFid");
        // Without the display id nothing can be loaded, so the request fails with a business
        // exception before any database read.
        if (null == invoiceBatchShowFid) {
            throw new KDBizException(ResManager.loadKDString("数据异常无法编辑。", "CreateInvoiceEditControl_0", "imc-sim-service", new Object[0]));
        }
        DynamicObject waitInvoice =
                BusinessDataServiceHelper.loadSingle(invoiceBatchShowFid, "sim_vatinvoice");
        // The status check runs before any view change, so a rejected invoice leaves the form
        // exactly as it was.
        checkIssue(waitInvoice);
        plugin.getView().setVisible(true, SAVE);
        plugin.getView().setVisible(false, EDIT);
        plugin.getPageCache().put(CLICK_EDIT, "1");
        // Only the non-bill path re-enables the edit and row buttons; the bill-source path relies
        // on the per-cell enabling in its own method.
        if (StringUtils.isNotEmpty(plugin.getPageCache().get("waitFromBill"))) {
            editBillSourceWaitInvoice(plugin);
        } else {
            editOtherWaitInvoice(plugin, invoiceBatchShowFid);
            plugin.getView().setEnable(Boolean.TRUE, "edit", "addrow", "itemdel", "newdiscountrow", "copyrow");
        }
        plugin.getView().setVisible(false, "btnflush", "openinvoice");
        plugin.getPageCache().remove("batchSave");
        plugin.getView().setEnable(true, "remark", "account", "deductionitem");
    }

    /**
     * 编辑常规开票/红冲的待开票
     *
     * @param plugin
     * @param invoiceBatchShowFid
     */
    private static void editOtherWaitInvoice(AbstractFormPlugin plugin, Object invoiceBatchShowFid) {
        // The id is stored as a string in the page cache before batchJumpEditView reloads the form
        // from it.
        plugin.getPageCache().put("invoiceBatchFid", String.valueOf(invoiceBatchShowFid));
        CreateInvoiceNewControl.batchJumpEditView(invoiceBatchShowFid, plugin);
        if ("1".equals(plugin.getView().getModel().getValue("issuetype"))) {
            plugin.getView().setEnable(false, "taxedtype");//征税类型 不可编辑
        }
        // Because the last line of this method disables taxed type, only invoicetype and hsbz
        // remain enabled from this step.
        if ("007".equals(plugin.getView().getModel().getValue("invoicetype"))
                || "026".equals(plugin.getView().getModel().getValue("invoicetype"))) {
            plugin.getView().setEnable(Boolean.TRUE, "invoicetype", "hsbz", "taxedtype");
        }
        plugin.getView().setEnable(false, "specialtype");
        plugin.getView().setEnable(false, "taxedtype");
    }

    /**
     * 编辑单据来源的待开票
     *
     * @param plugin
     */
    private static void editBillSourceWaitInvoice(AbstractFormPlugin plugin) {
        // The tax adjust mode is set to "2" for every bill-source edit, whichever edit type
        // follows.
        plugin.getPageCache().put("taxAdjustMode", "2");
        String editType = "1";
        // A waitFromBill value of "1" selects edit type "2" (descriptions, quantity and unit price
        // editable). Any other non-empty value selects "1" (tax only). Each notification stays for
        // 6000 ms.
        if ("1".equals(plugin.getPageCache().get("waitFromBill"))) {
            editType = "2";
            plugin.getView().showSuccessNotification(
                    ResManager.loadKDString("单据来源的发票，不能调整“金额”、“税率”。",
                            "CreateInvoiceEditControl_5", "imc-sim-service", new Object[0]), 6000);
        } else {
            plugin.getView().showSuccessNotification(
                    ResManager.loadKDString("单据来源的发票只能调整“税额”。", "CreateInvoiceEditControl_6",
                            "imc-sim-service", new Object[0]), 6000);
        }
        IFormView view = plugin.getView();
        IDataModel model = plugin.getView().getModel();
        DynamicObjectCollection items = model.getEntryEntity("items");
        Object hsbz = model.getValue("hsbz");
        // 1、只能调整“税额”
        if ("1".equals(editType)) {
            // Enables the tax cell row by row, for every row in the items entry.
            for (int i = 0; i < items.size(); i++) {
                view.setEnable(Boolean.TRUE, i, "tax");// 只能调税额。
            }
        } else {
            // 2、可调整名称、规格、单位、数量和单价
            Set<String> enableEditFields = new HashSet<>();
            enableEditFields.add("goodsname");
            enableEditFields.add("specification");
            enableEditFields.add("unit");
            enableEditFields.add("num");
            // Only one price column is unlocked: the tax-inclusive unit price when hsbz is "1",
            // otherwise the tax-exclusive one.
            if ("1".equals(hsbz)) {
                enableEditFields.add("taxunitprice");// 可调整“含税单价”
            } else {
                enableEditFields.add("unitprice");// 可调整“无税单价”
            }
            // The entry grid is enabled first so the per-row cell enabling below can take effect.
            view.setEnable(Boolean.TRUE, "items");
            for (int i = 0; i < items.size(); i++) {
                plugin.getView().setEnable(Boolean.TRUE, i, enableEditFields.toArray(new String[0]));
            }
        }
    }

    /**
     * Rejects editing when the issue status matches the code looked up for the localized "issued"
     * name, the code for "issuing", or the submit code. For example, a status equal to the submit
     * code throws a business exception whose message combines the bill-number label, the bill
     * number and the status name.
     */
    public static void checkIssue(DynamicObject waitInvoice) {
        String invoiceState = waitInvoice.getString("issuestatus");
        String billNo = waitInvoice.getString("billno");
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("单据编号", "CreateInvoiceNewEditControl_1",
                "imc-sim-service", new Object[0]));

        // The status name is resolved before the check only to fill the third placeholder of the
        // error message.
        String name = IssueStatusEnum.getName(invoiceState);
        if (IssueStatusEnum.getCode(ResManager.loadKDString("已开票", "CreateInvoiceEditControl_2", "imc-sim-service",
                new Object[0])).equals(invoiceState)
                || IssueStatusEnum.getCode(ResManager.loadKDString("开票中", "CreateInvoiceEditControl_3",
                "imc-sim-service", new Object[0])).equals(invoiceState)
                || IssueStatusEnum.submit.getCode().equals(invoiceState)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“%1$s%2$s”开票状态为“%3$s”，不能进行编辑。",
                                    "CreateInvoiceEditControl_4", "imc-sim-service", new Object[0]),
                            sb, billNo, name));
        }
    }
}
