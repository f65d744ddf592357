/*
 * Opens the buyer-title list (bdm_invice_title_strate) when the processing tab sends
 * process/openbuyerlist; any other event name is ignored. The raw argument string is cached under
 * the same key that also serves as the list's callback id, and an optional buyer name narrows the
 * list.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 工作台处理页：选择购方抬头
 */
public class BillProcessTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * 打开购方抬头列表
     */
    public static final String OPEN_BUYER_LIST = "process/openbuyerlist";

    /**
     * 购方抬头
     */
    private static final String BUYER_TITLE_FORM = "bdm_invice_title_strate";

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs eventArgs) {
        if (OPEN_BUYER_LIST.equals(eventArgs.getEventName())) {
            openBuyerList(that, eventArgs.getEventArgs());
        }
    }

    /**
     * 打开购方抬头列表供选择；参数中有购方名称（buyername）时按名称过滤。
     * 参数原样缓存，选择后的回调（process/openbuyerlist）据此回填到对应发票
     *
     * @param that 插件
     * @param args 前端参数（JSON）
     */
    public void openBuyerList(AbstractFormPlugin that, String args) {
        // The arguments are cached before any parsing, so they are stored even when they turn out
        // not to be a JSON object.
        putPageCache(that, OPEN_BUYER_LIST, args);
        QFilter filter = null;
        // Blank arguments, or arguments that do not start with a brace after trimming, open the
        // list unfiltered. A non-blank buyername gives a contains-match on name, e.g. " abc "
        // becomes %abc%.
        if (StringUtils.isNotBlank(args) && args.trim().startsWith("{")) {
            String buyerName = JSONObject.parseObject(args).getString("buyername");
            if (StringUtils.isNotBlank(buyerName)) {
                filter = new QFilter("name", "like", "%" + buyerName.trim() + "%");
            }
        }
        ViewUtil.openListPage(that, filter, BUYER_TITLE_FORM, OPEN_BUYER_LIST);
    }
}
