/*
 * Reads one system-integration configuration record by code or by any filter. It works in two
 * steps: a query that loads only the id, then a full load of that record by id.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统集成参数（前置系统编码与其处理类的映射）读取服务。
 * 每条配置：number 系统编码，name 名称，class_name 处理类全名，limit_date 交易限制日期。
 */
public class SimClassMappingService {

    /** 系统集成参数实体 */
    public static final String ENTITY = "sim_class_mapping";

    /**
     * 按系统编码读取系统集成参数，编码为空或不存在时返回 null
     *
     * @param systemCode 系统编码
     * @return 配置对象
     */
    public static DynamicObject getInterfaceByCode(String systemCode) {
        // isEmpty rejects only null and "", so a whitespace-only code is still queried.
        if (StringUtils.isEmpty(systemCode)) {
            return null;
        }
        return getInterfaceByCondition(new QFilter("number", "=", systemCode));
    }

    /**
     * 按条件读取第一条系统集成参数，不存在时返回 null
     *
     * @param qFilter 过滤条件
     * @return 配置对象
     */
    public static DynamicObject getInterfaceByCondition(QFilter qFilter) {
        // Loads only the id field; when several records match, one of them is taken.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return null;
        }
        // Reloading by id returns the record with all its fields.
        return BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"), ENTITY);
    }
}
