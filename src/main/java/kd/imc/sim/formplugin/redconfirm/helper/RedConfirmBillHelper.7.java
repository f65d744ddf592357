package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadResponseDTO;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.redconfirm.RedConfirmDownloadHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    /**
     * Returns the same bill when every downloaded row matches a local row by blue sequence, spec,
     * unit, amount and tax; otherwise returns null.
     */
    private DynamicObject matchRedConfirm(DynamicObject redConfirmOriInvoice,
                                          AllEleRedConfirmDownLoadResponseDTO datum) {
        try {
            if (datum.getItems() == null) {
                return null;
            }
            DynamicObjectCollection items = redConfirmOriInvoice.getDynamicObjectCollection("items");
            // Every row must pair one to one, so differing row counts reject the match at once.
            if (items.size() != datum.getItems().size()) {
                return null;
            }
            // Rows are keyed by originseq. When a sequence is duplicated, the first row is kept.
            Map<Integer, DynamicObject> itemMap = items.stream().collect(Collectors.toMap(k -> k.getInt("originseq"),
                    v -> v, (v1, v2) -> v1));
            List<AllEleRedConfirmItemDownLoadResponseDTO> downItems = datum.getItems();
            for (AllEleRedConfirmItemDownLoadResponseDTO downItem : downItems) {
                Integer blueInvoiceItemIndex = downItem.getBlueInvoiceItemIndex();
                if (blueInvoiceItemIndex == null) {
                    return null;
                }
                DynamicObject item = itemMap.get(blueInvoiceItemIndex);
                if (item == null) {
                    return null;
                }
                if (!StringUtils.trimToEmpty(item.getString("specification"))
                        .equals(StringUtils.trimToEmpty(downItem.getSpecModel()))) {
                    return null;
                }
                if (!StringUtils.trimToEmpty(item.getString("unit")).equals(StringUtils.trimToEmpty(downItem.getUnit()))) {
                    return null;
                }
                // Local values are rounded half-up to two places before comparing, e.g. 10.005
                // becomes 10.01. compareTo ignores scale, so 10.01 equals 10.010.
                if (item.getBigDecimal("amount").setScale(2, BigDecimal.ROUND_HALF_UP)
                        .compareTo(downItem.getDetailAmount()) != 0) {
                    return null;
                }
                if (item.getBigDecimal("tax").setScale(2, BigDecimal.ROUND_HALF_UP)
                        .compareTo(downItem.getTaxAmount()) != 0) {
                    return null;
                }
                // 单据上规格、单位都可能为空
                item.set("specification", StringUtils.trimToEmpty(downItem.getSpecModel()));
                item.set("unit", StringUtils.trimToEmpty(downItem.getUnit()));
            }
            return redConfirmOriInvoice;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 补充个人
     */
    public static void setBuyerPersonLianYong(AllEleIssueRequestDTO allEleIssueRequestDTO, DynamicObject redConfirmBill) {
        // 购买方名称为自然人标识的规则调整 购买方信息中名称以（个人）拼接 =》剔除原来的名称中（个人），再拼接（个人）
        if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
            return;
        }
        String buyerProperty = redConfirmBill.getString("buyerproperty");
        if (StringUtils.isBlank(buyerProperty) || !"1".equals(buyerProperty)) {
            logger.info("非个人票，不用补充个人");
            return;
        }

        String originalInvoiceType = redConfirmBill.getString("originalinvoicetype");

        if (StringUtils.isBlank(originalInvoiceType) || !InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
            logger.info("原蓝票非数电票，不用补充个人");
            return;
        }
        // Names that already end with the full-width marker are left as they are.
        if (StringUtils.isNotBlank(allEleIssueRequestDTO.getBuyerName())
                && !allEleIssueRequestDTO.getBuyerName().endsWith("（个人）")) {
            // Both full-width and half-width markers are stripped, then one full-width marker is
            // appended. For example, "ABC(个人)" becomes "ABC（个人）".
            String gmfmc = allEleIssueRequestDTO.getBuyerName().replaceAll("（个人）", "");
            gmfmc = gmfmc.replaceAll("\\(个人\\)", "") + "（个人）";
            allEleIssueRequestDTO.setBuyerName(gmfmc);
            redConfirmBill.set("buyername", gmfmc);
        }

    }

    /**
     * Same rule as setBuyerPersonLianYong, applied to the apply request's buyer name.
     */
    private static void setBuyerPerson(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {
        // 购买方名称为自然人标识的规则调整 购买方信息中名称以（个人）拼接 =》剔除原来的名称中（个人），再拼接（个人）
        if (InvoiceSpecialType.isPurchaseType(redConfirmBill.getString("specialtype"))) {
            return;
        }
        String buyerProperty = redConfirmBill.getString("buyerproperty");
        if (StringUtils.isBlank(buyerProperty) || !"1".equals(buyerProperty)) {
            logger.info("非个人票，不用补充个人");
            return;
        }

        String originalInvoiceType = redConfirmBill.getString("originalinvoicetype");

        if (StringUtils.isBlank(originalInvoiceType) || !InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
            logger.info("原蓝票非数电票，不用补充个人");
            return;
        }

        if (StringUtils.isNotBlank(request.getGmfmc())
                && !request.getGmfmc().endsWith("（个人）")) {
            String gmfmc = request.getGmfmc().replaceAll("（个人）", "");
            gmfmc = gmfmc.replaceAll("\\(个人\\)", "") + "（个人）";
            request.setGmfmc(gmfmc);
            redConfirmBill.set("buyername", gmfmc);
        }

    }

    /**
     * 分配红字信息
     *
     * @param orgId
     * @param applicant
     * @param redConfirmList
     */
    public void assignRedConfirm(Long orgId, String applicant,
                                 List<DynamicObject> redConfirmList) {
        if (CollectionUtils.isEmpty(redConfirmList)) {
            return;
        }
        Set<String> taxNoSet = new HashSet<>(redConfirmList.size());
        for (DynamicObject redConfirm : redConfirmList) {
            taxNoSet.add(redConfirm.getString("salertaxno"));
            taxNoSet.add(redConfirm.getString("buyertaxno"));
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "epinfo.number",
                new QFilter("epinfo.number", "in", taxNoSet).toArray());
        Map<String, List<DynamicObject>> orgGroup = Arrays.stream(orgs).collect(Collectors.groupingBy(k -> k.getString("epinfo.number")));
        // Bills are grouped by the other party's tax number. When the applicant is the seller that
        // is the buyer, otherwise the seller.
        Map<String, List<DynamicObject>> redConfirmGroup = redConfirmList.stream().collect(Collectors.groupingBy(k -> k.getString(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant) ? "buyertaxno" : "salertaxno")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = redConfirmGroup.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            List<DynamicObject> othersideOrgList = orgGroup.get(entry.getKey());
            if (CollectionUtils.isEmpty(othersideOrgList)) {
                continue;
            }
            List<DynamicObject> redConfirms = entry.getValue();
            Map<Long, List<DynamicObject>> redConfirmOrg = redConfirms.stream().collect(Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("org"))));
            Set<Map.Entry<Long, List<DynamicObject>>> redConfirmOrgEntries = redConfirmOrg.entrySet();
            for (Map.Entry<Long, List<DynamicObject>> redConfirmOrgEntry : redConfirmOrgEntries) {
                // Target orgs are the counterparty orgs plus orgId. The bill's own org is dropped
                // only when it equals orgId. If nothing remains, no assignment is made.
                Set<Long> orgIds = othersideOrgList.stream().map(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.getPkValue())).collect(Collectors.toSet());
                orgIds.add(orgId);
                Long confirmOrgId = redConfirmOrgEntry.getKey();
                if (orgId.equals(confirmOrgId)) {
                    orgIds.remove(confirmOrgId);
                }
                if (orgIds.size() == 0) {
                    continue;
                }
                for (DynamicObject redConfirm : redConfirms) {
                    // The control strategy is set before the add-new handler and the batch
                    // assignment, which then run on these objects.
                    redConfirm.set("ctrlstrategy", "2");
                }
                BaseDataServiceHelper.baseDataAddnewHandler(redConfirms.toArray(new DynamicObject[0]));
                BaseDataServiceHelper.batchAssignWithDetail("sim_red_confirm_bill", redConfirmOrgEntry.getKey(),
                        redConfirms.stream().map(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.getPkValue())).collect(Collectors.toList()),
                        new ArrayList<>(orgIds));
                ImcSaveServiceHelper.save(redConfirms);
            }
        }
    }


    /**
     * 判断原蓝票是否有从0开始的单据
     *
     * @param originalInvoiceCode
     * @param originalInvoiceNo
     * @return
     */
    public static boolean checkOriginalInvoiceStartZero(String originalInvoiceCode,String originalInvoiceNo) {
        // A null invoice code is passed as an empty string so the filter can still be built. The
        // check looks for an invoice row with seq 0.
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode == null ? "" : originalInvoiceCode, originalInvoiceNo);
        qFilter.and("items.seq", "=", 0);
        return QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
    }


    public static void addOriginalSeq(AllEleIssueRequestDTO allEleIssueRequestDTO) {
        // 目前不做处理
    }

    /**
     * 原蓝票为E09特殊票种时，将出行人信息带入红字确认单
     *
     * @param redConfirm
     * @param blueInvoiceDO
     */

    public static void dealGetTravlerDataMethod(DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        String specialType = blueInvoiceDO.getString("specialtype");
        // Only the E09 special type carries traveler rows.
        if ("E09".equals(specialType)) {
            DynamicObjectCollection travlerCollection = blueInvoiceDO.getDynamicObjectCollection("travelers");
            if (travlerCollection == null || travlerCollection.isEmpty()) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection = redConfirm.getDynamicObjectCollection("travelers");
            // Travelers are copied only once, so repeated downloads do not add duplicate rows.
            if (!dynamicObjectCollection.isEmpty()) {
                //已经存在了
                return;
            }
            for (DynamicObject travelObject : travlerCollection) {
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("traveler", travelObject.getString("traveler"));
                dynamicObject.set("travelercardno", travelObject.getString("travelercardno"));
                dynamicObject.set("travelercardtype", travelObject.getString("travelercardtype"));
                dynamicObject.set("travelertransporttype", travelObject.getString("travelertransporttype"));
                dynamicObject.set("travelerstartplace", travelObject.getString("travelerstartplace"));
                dynamicObject.set("travelerendplace", travelObject.getString("travelerendplace"));
                dynamicObject.set("traveldate", travelObject.getDate("traveldate"));
                dynamicObject.set("travelerseatclass", travelObject.getString("travelerseatclass"));
            }
        }
    }

    /**
     * @param request
     * @param redConfirm
     * @param datum
     * @description 更新存在的数据
     */

    private void updateExistRedConfirm(AllEleRedConfirmDownLoadRequestDTO request,
                                       DynamicObject redConfirm,
                                       AllEleRedConfirmDownLoadResponseDTO datum) {

        if (StringUtils.isNotBlank(datum.getEnterIdentity())) {
            redConfirm.set("enteridentity", datum.getEnterIdentity());
        }
        // 更新红字发票号码和开具状态
        updateRedInvoiceNoAndIssueStatus(request, redConfirm, datum, false);
        String loadedConfirmStatus = redConfirm.getString("confirmstatus");
        //下载过程中用户可能操作过确认/拒绝，先读取DB最新值，若被改动则不覆盖；
        DynamicObject freshConfirmStatus = QueryServiceHelper.queryOne("sim_red_confirm_bill",
                "confirmstatus", new QFilter("id", "=", redConfirm.getPkValue())
                        .toArray());
        String dbConfirmStatus = freshConfirmStatus == null ? null : freshConfirmStatus.getString("confirmstatus");
        if (dbConfirmStatus != null && !Objects.equals(dbConfirmStatus, loadedConfirmStatus)) {
            logger.info("redConfirm[{}] CONFIRM_STATUS changed during download (loaded={}, db={}, downloaded={}), keep db value",
                    redConfirm.getPkValue(), loadedConfirmStatus, dbConfirmStatus,
                    datum.getRedConfirmBillStatus());
            // 下载过程中确认状态被用户更新，保留数据库中的值
            redConfirm.set("confirmstatus", dbConfirmStatus);
        } else {
            redConfirm.set("confirmstatus", datum.getRedConfirmBillStatus());
        }
        redConfirm.set("uploadstatus", "1");
        // Blank downloaded dates leave the stored dates unchanged.
        if (StringUtils.isNotBlank(datum.getRedConfirmEnterDate())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(datum.getRedConfirmEnterDate()));
        }
        if (StringUtils.isNotBlank(datum.getConfirmDate())) {
            redConfirm.set("confirmdate", DateUtils.handleDate(datum.getConfirmDate()));
        }
        redConfirm.set("govuuid", datum.getGovRedConfirmBillUuid());
        redConfirm.set("number", datum.getRedConfirmBillNo());
        if (StringUtils.isNotBlank(datum.getBlueInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(datum.getBlueInvoiceDate()));
        }
        // A blank special type from the download keeps the local value. Only when both are blank
        // is it defaulted to "00".
        if (StringUtils.isNotBlank(datum.getSpecialType())) {
            redConfirm.set("specialtype", datum.getSpecialType());
        } else if (StringUtils.isBlank(redConfirm.getString("specialtype"))) {
            redConfirm.set("specialtype", "00");
        }
        if (StringUtils.isNotBlank(datum.getRedInvoiceDate())) {
            redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
        }
        // 初始没有查询时，以税务总局为准
        if (!"Y".equals(redConfirm.getString("goodsnamesame"))) {
            if ("Y".equals(datum.getGoodsNameIsSame())) {
                redConfirm.set("goodsnamesame", "Y");
            } else {
                redConfirm.set("goodsnamesame", "N");
            }
        }
        if (StringUtils.isBlank(redConfirm.getString("buyerproperty"))
                && StringUtils.isNotBlank(datum.getBuyerName())) {
            // Names longer than four characters count as "0"; shorter ones count as "1", the value
            // the buyer suffix logic treats as an individual. For example, a three-character name
            // gives "1".
            redConfirm.set("buyerproperty", datum.getBuyerName().length() > 4 ? "0" : "1");
        }
        boolean isAllEle = InvoiceUtils.isAllEInvoice(redConfirm.getString("invoicetype"));

        //如果企业自行上传数据，以企业为准，更新明细行
        if ("1".equals(datum.getEnterIdentity()) && "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.UPDATE_REDCONFIRM_BILL_ITEM)) || "1".equals(ImcConfigUtil.getValue("dealHonorData", "dealHonorData"))) {
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            List<AllEleRedConfirmItemDownLoadResponseDTO> datumItems = datum.getItems();
            if (null == datumItems || datumItems.size() == 0 || null == items) {
                return;
            }
            // Only the first downloaded row is checked for a missing or zero blue-invoice index.
            if (null == datumItems.get(0).getBlueInvoiceItemIndex() || 0 == datumItems.get(0).getBlueInvoiceItemIndex()) {
                // 明细行无有效的蓝票序号时不更新
                return;
            }
            if (items.size() != datumItems.size()) {
                return;
            }
            boolean isEquals = true;
            // Rows are paired by position, not by originseq, so both lists must share the same
            // order.
            for (int i = 0; i < items.size(); i++) {
                DynamicObject dbRow = (DynamicObject) items.get(i);

                String dbGoodsName = dbRow.getString("goodsname");
                // Blank specifications become null on both sides, so empty and missing compare
                // equal.
                String dbSpecification = StringUtils.isBlank(dbRow.getString("specification")) ? null : dbRow.getString("specification");
                BigDecimal dbAmount = dbRow.getBigDecimal("amount");
                Long dbBlueSeq = dbRow.getLong("originseq");
                AllEleRedConfirmItemDownLoadResponseDTO dto = datumItems.get(i);
                String goodsName = dto.getGoodsName();
                // A missing downloaded amount counts as zero.
                BigDecimal amount = null == dto.getDetailAmount() ? BigDecimal.ZERO : dto.getDetailAmount();
                String specification = StringUtils.isBlank(dto.getSpecModel()) ? null : dto.getSpecModel();
                if (!Objects.equals(dbGoodsName, goodsName)) {
                    isEquals = false;
                }
                if (!Objects.equals(dbSpecification, specification)) {
                    isEquals = false;
                }
                if (dbAmount.compareTo(amount) != 0) {
                    isEquals = false;
                }
                // The sequences are compared as strings because one is a Long and the other an
                // Integer. A null on either side becomes "null".
                if (!Objects.equals(String.valueOf(dbBlueSeq), String.valueOf(dto.getBlueInvoiceItemIndex()))) {
                    isEquals = false;
                }
            }
            if (!isEquals) {
                // Rows are overwritten only when some row differs; otherwise the local rows stay
                // untouched.
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject dbRow = (DynamicObject) items.get(i);
                    AllEleRedConfirmItemDownLoadResponseDTO dto = datumItems.get(i);
                    DynamicObjectUtil.bean2DynamicObject(dto, dbRow);
                    // Links to the source bill and the original invoice row are cleared, since the
                    // rows now come from the download.
                    dbRow.set("billsourceid", null);
                    dbRow.set("originalinvoiceitemid", null);
                    dbRow.set("rowtype", "0");
                    // Tax-inclusive amount is amount plus tax, e.g. 100.00 + 13.00 = 113.00.
                    dbRow.set("taxamount", dbRow.getBigDecimal("amount").add(dbRow.getBigDecimal("tax")));
                    dbRow.set("taxunitprice", PriceHelper.calTaxUnitPrice(dbRow.getBigDecimal("unitprice"), dbRow.getBigDecimal("taxrate"), isAllEle));
                }
            }
        }

    }

    /**
     * 更新红字发票号码和开具状态
     *
     * @param request
     * @param redConfirm
     * @param datum
     * @param isNewAdd   是否新增的单据
     */
    private void updateRedInvoiceNoAndIssueStatus(AllEleRedConfirmDownLoadRequestDTO request, DynamicObject redConfirm, AllEleRedConfirmDownLoadResponseDTO datum, boolean isNewAdd) {
        boolean needClear = false;

        // 新增单据：查询身份为0，或身份为1且购销双方企业都存在时，清空红票信息
        if (isNewAdd) {
            if ("0".equals(request.getIdentity())) {
                needClear = true;
            } else if ("1".equals(request.getIdentity()) && InvoiceUtils.isBothEpExist(redConfirm)) {
                needClear = true;
            }
        }
        // Issue status is taken from the download only when identity is not "0" and the two
        // parties are not both present: "0" with an invoice number, else "2".
        if (!"0".equals(request.getIdentity()) && !needClear) {
            boolean isBothExist = InvoiceUtils.isBothEpExist(redConfirm);
            if (!isBothExist) {
                if (StringUtils.isNotEmpty(datum.getRedInvoiceNo())) {
                    redConfirm.set("issuestatus", "0");
                    redConfirm.set("invoiceno", datum.getRedInvoiceNo());
                    redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));
                } else {
                    redConfirm.set("issuestatus", "2");
                }
            }
        }

        // Clearing sets status "2" and blanks the number and time.
        if (needClear) {
            redConfirm.set("issuestatus", "2");
            redConfirm.set("invoiceno", "");
            redConfirm.set("issuetime", null);
        }
    }

    /**
     * 从下载处获取红字确认单据头信息
     */
    @Deprecated
    public static AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmHeadFromLq(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        return RedConfirmDownloadHelper.downloadRedConfirmHeadFromLqWithErrorCode(request, saleInfo);
    }
}
