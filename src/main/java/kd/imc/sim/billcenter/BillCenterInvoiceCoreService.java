/*
 * Reads the bills in sim_isomerism_bill_data that match a caller's filter, newest bill date first,
 * with each bill loaded whole.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 账单中心数据（sim_isomerism_bill_data）的读取服务
 */
public class BillCenterInvoiceCoreService {

    private static final Log logger = LogFactory.getLog(BillCenterInvoiceCoreService.class);

    /** 账单中心数据 */
    public static final String BILL_DATA_ENTITY = "sim_isomerism_bill_data";

    /**
     * 按条件加载账单中心数据，每张账单含明细与支付分录，按账单日期倒序
     *
     * @param qFilter 过滤条件
     * @return 账单集合，没有时为空集合
     */
    public static DynamicObjectCollection loadDynamicObjectCollection(QFilter qFilter) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Only ids are read here, sorted by bill_date descending, and each id is then loaded in
        // full, so the result keeps that order and each bill carries its entries. Ten matches cost
        // one query plus ten single loads.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BILL_DATA_ENTITY, "id", new QFilter[]{qFilter}, "bill_date desc");
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObjectCollection.add(BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), BILL_DATA_ENTITY));
        }
        logger.info("loadDynamicObjectCollection, qFilter:{}, 账单数量:{}", qFilter, dynamicObjectCollection.size());
        return dynamicObjectCollection;
    }
}
