/*
 * On the original bill list, the issue button opens the device selection dialog with the ids of
 * the selected bills. When that dialog closes with a map, the list selection is read again and
 * pushed for issuing together with the chosen device settings.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;

/**
 * 原始单据列表：开票按钮打开选择设备页面，选择设备关闭后提交开票
 */
public class OriginalBillListPlugin extends AbstractListPlugin {

    private static final String SELECT_DEVICE = "sim_select_device";

    @Override
    public void itemClick(ItemClickEvent e) {
        if ("issue".equals(e.getItemKey())) {
            Map<String, Object> customParams = new HashMap<>(2);
            // The ids are passed as a JSON array under pks, sized for the two custom parameters.
            customParams.put("pks", new JSONArray(Arrays.asList(getSelectedPks())));
            ViewUtil.openDialog(this, customParams, SELECT_DEVICE, SELECT_DEVICE);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // Return data that is not a map, including none at all, is ignored, so closing the dialog
        // any other way issues nothing.
        if (SELECT_DEVICE.equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            OriginalBillPluginIssueControl.issuePush(this, getSelectedPks(), (Map<String, Object>) e.getReturnData());
        }
    }

    /**
     * Reads the primary keys of the rows currently selected in the billlistap list control.
     */
    private Object[] getSelectedPks() {
        BillList billList = getControl("billlistap");
        return billList.getSelectedRows().getPrimaryKeyValues();
    }
}
