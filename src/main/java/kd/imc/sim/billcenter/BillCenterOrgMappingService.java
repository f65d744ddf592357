/*
 * Reads front-system settings from sim_front_system_cfg and source-to-target organization mappings
 * from sim_bill_center_org_mapping. It also lists the system codes whose handler class in the
 * class-mapping entity is the Opera implementation. Settings are found by id first and then
 * reloaded whole, so each returned object carries its source-organization entries; mappings are
 * read with a fixed field list in one query. The class holds no state between calls.
 */
package kd.imc.sim.billcenter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.service.SimClassMappingService;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心的前置系统配置与组织映射关系读取服务。
 * 前置系统配置（sim_front_system_cfg）：number 系统编码，name 系统名称，system_url、client_id、
 * client_secret、client_enc_key、apiid、compression 接口参数，driver_name、db_address、db_username、
 * db_password 数据库参数，lbsv_company_name 企业名称，分录 system_source_org（source_org_code、
 * source_org_name）为前置系统的源组织。
 * 组织映射关系（sim_bill_center_org_mapping）：system_code 系统编码，number 源组织编码，
 * name 源组织名称，target_org_id 发票云组织。
 */
public class BillCenterOrgMappingService {

    private static final Log logger = LogFactory.getLog(BillCenterOrgMappingService.class);

    /** 前置系统配置 */
    public static final String FRONT_SYSTEM_ENTITY = "sim_front_system_cfg";

    /** 源组织与目标组织的映射关系 */
    public static final String ORG_MAPPING_ENTITY = "sim_bill_center_org_mapping";

    /** Opera 系列系统的处理类，"Opera" 代表映射到此类的全部系统编码 */
    private static final String OPERA_CLASS_NAME = "kd.imc.sim.billcenter.sys.impl.OperaDataImpl";

    /**
     * 按条件读取第一条前置系统配置（含源组织分录），不存在时返回 null
     *
     * @param qFilter 过滤条件
     * @return 前置系统配置
     */
    public DynamicObject loadSingle(QFilter qFilter) {
        // The first match supplies only an id, and reloading by that id brings the full setting
        // with its entries. No sort is given, so when several rows match, which one is used
        // depends on the query's own order.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(FRONT_SYSTEM_ENTITY, "id", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"), FRONT_SYSTEM_ENTITY);
    }

    /**
     * 按系统编码读取前置系统配置，不存在时返回 null
     *
     * @param systemCode 系统编码
     * @return 前置系统配置
     */
    public DynamicObject loadSingleBySystemCode(String systemCode) {
        // A null or empty code returns null without running a query.
        if (StringUtils.isEmpty(systemCode)) {
            return null;
        }
        return loadSingle(new QFilter("number", "=", systemCode));
    }

    /**
     * 按条件读取全部前置系统配置（含源组织分录）
     *
     * @param qFilter 过滤条件
     * @return 前置系统配置集合，没有时为空集合
     */
    public DynamicObjectCollection loadSystemCfgDataByCondition(QFilter qFilter) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // One id query plus one full load per match: five matching systems mean six reads.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(FRONT_SYSTEM_ENTITY, "id", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObjectCollection.add(BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"), FRONT_SYSTEM_ENTITY));
        }
        return dynamicObjectCollection;
    }

    /**
     * Opera 系列的全部系统编码：系统集成参数中处理类为 OperaDataImpl 的系统编码，不含汇总编码 "Opera" 本身
     *
     * @return 系统编码
     */
    public List<String> getSystemCodeListMethod() {
        // The linked set drops repeated numbers while keeping the order in which they were loaded.
        Set<String> systemCodeSet = new LinkedHashSet<>();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(SimClassMappingService.ENTITY, "id,number,class_name",
                new QFilter[]{new QFilter("class_name", "=", OPERA_CLASS_NAME)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String number = dynamicObject.getString("number");
            // Rows with an empty number, and the grouping code "Opera" itself, are skipped, so
            // only concrete system codes come back; with no match the list is empty.
            if (StringUtils.isNotEmpty(number) && !"Opera".equals(number)) {
                systemCodeSet.add(number);
            }
        }
        logger.info("getSystemCodeListMethod, Opera系统编码:{}", systemCodeSet);
        return new ArrayList<>(systemCodeSet);
    }

    /**
     * 按条件读取组织映射关系，target_org_id 为发票云组织对象
     *
     * @param qFilter 过滤条件
     * @return 映射关系集合，没有时为空集合
     */
    public DynamicObjectCollection loadSourceTargetOrgMapping(QFilter qFilter) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Only these five fields are loaded, so callers get target_org_id as a referenced
        // organization object but no other mapping fields.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ORG_MAPPING_ENTITY,
                "id,system_code,number,name,target_org_id", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObjectCollection.add(dynamicObject);
        }
        return dynamicObjectCollection;
    }

    /**
     * 按条件读取第一条组织映射关系，不存在时返回 null
     *
     * @param qFilter 过滤条件
     * @return 映射关系
     */
    public DynamicObject loadSingleTargetOrgMapping(QFilter qFilter) {
        // The full read runs and only its first row is used, so every match is loaded; an empty
        // result gives null.
        DynamicObjectCollection dynamicObjectCollection = loadSourceTargetOrgMapping(qFilter);
        if (dynamicObjectCollection.isEmpty()) {
            return null;
        }
        return dynamicObjectCollection.get(0);
    }
}
