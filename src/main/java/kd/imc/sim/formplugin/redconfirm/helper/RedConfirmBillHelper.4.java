package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSON;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillItem;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.allele.RedConfirmOriginalSeqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    /**
     * Each mismatch appends its own message plus a newline and checking continues, so every
     * differing field is reported at once. The caller decides from errorMsg whether to reject. The
     * red-side getters must not return null, since equals is called on them.
     */
    private static void checkRedBlueHeader(BillVo redInvoiceObj, DynamicObject blueInvoiceObj, StringBuilder errorMsg) {
        // 特殊票种
        if (!redInvoiceObj.getSpecialType().equals(blueInvoiceObj.getString("specialtype"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“特殊票种”与原蓝票不一致，请核实后提交。",
                    "RedConfirmBillHelper_121", "imc-sim-service", new Object[0]))
                    .append("\n");
        }

        // 销方税号
        if (!redInvoiceObj.getSellerTaxpayerId().equals(blueInvoiceObj.getString("salertaxno"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“销方税号”与原蓝票不一致，请核实后提交。",
                    "RedConfirmBillHelper_122", "imc-sim-service", new Object[0]))
                    .append("\n");
        }
        // 销方名称
        if (!redInvoiceObj.getSellerName().equals(blueInvoiceObj.getString("salername"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“销方名称”与原蓝票不一致，请核实后提交。", "RedConfirmBillHelper_123",
                    "imc-sim-service", new Object[0]))
                    .append("\n");
        }
        //购方名称
        if (!redInvoiceObj.getBuyerName().equals(blueInvoiceObj.getString("buyername"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“购方名称”与原蓝票不一致，请核实后提交。", "RedConfirmBillHelper_124",
                    "imc-sim-service", new Object[0]))
                    .append("\n");
        }
        //购方税号
        if (!redInvoiceObj.getBuyerTaxpayerId().equals(blueInvoiceObj.getString("buyertaxno"))) {
            errorMsg.append(ResManager.loadKDString("待冲数据的“购方税号”与原蓝票不一致，请核实后提交。", "RedConfirmBillHelper_125",
                    "imc-sim-service", new Object[0]))
                    .append("\n");
        }
    }

    private static void checkRedBlueDetails(BillDetailVo redInvoicedetail, DynamicObject blueInvoicedetail, StringBuilder errorMsg) {
        // The pattern strips one leading classification prefix enclosed in asterisks, so
        // "*软件*系统维护" compares as "系统维护". A name with no such prefix is compared unchanged. The
        // blue-side name is stripped the same way at the next line.
        String redInvoiceGoodsName = redInvoicedetail.getGoodsName().replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
        String blueInvoiceGoodsName = blueInvoicedetail.getString("goodsname").replaceAll("^\\*[A-Za-z0-9、\\u4E00-\\u9FA5]+\\*", "");
        //商品名称
        if (!redInvoiceGoodsName.equals(blueInvoiceGoodsName)) {
            // getDetailRowNo is shown plus one, so a zero-based row 0 appears as row 1. The blue
            // row is shown as the stored originalSeq.
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“商品名称” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_126", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoiceGoodsName}))
                    .append("\n");
        }
        //税率
        if (!redInvoicedetail.getTaxRate().equals(blueInvoicedetail.getString("taxrate"))) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“税率” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_127", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoicedetail.getString("taxrate")}))
                    .append("\n");
        }
        //税收分类编码
        if (!redInvoicedetail.getRevenueCode().equals(blueInvoicedetail.getString("goodscode"))) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“税收分类编码” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_128", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoicedetail.getString("goodscode")}))
                    .append("\n");
        }
        //规格型号
        if (!redInvoicedetail.getSpecification().equals(blueInvoicedetail.getString("specification"))) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“规格型号” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_129", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoicedetail.getString("specification")}))
                    .append("\n");
        }
        //计量单位
        if (!redInvoicedetail.getUnits().equals(blueInvoicedetail.getString("unit"))) {
            errorMsg.append(ResManager.loadKDString("第%1$s行待红冲明细与原蓝票第%2$s行的“计量单位” %3$s不一致，请核实后提交。", "RedConfirmBillHelper_130", "imc-sim-service", new Object[]{redInvoicedetail.getDetailRowNo() + 1, redInvoicedetail.getOriginalSeq(), blueInvoicedetail.getString("unit")}))
                    .append("\n");
        }


    }

    /**
     * Keys are the detail sequence normalised to start at 1. If any detail of this invoice is
     * stored with seq 0, every key is shifted, so seqs 0, 1, 2 become keys 1, 2, 3. Details
     * sharing a key keep only the last one put.
     */
    public static Map<Integer, DynamicObject> getInvoiceDetailSeqMap(DynamicObject blueInvoiceObj) {
        DynamicObjectCollection itemsColl = blueInvoiceObj.getDynamicObjectCollection("items");
        Map<Integer, DynamicObject> itemMap = new HashMap<>(itemsColl.size());
        QFilter filter = new QFilter("id", "=", blueInvoiceObj.getLong("id"));
        filter.and("items.seq", "=", 0);
        // 明细序号从0开始时统一加1
        boolean isStartFromZero = QueryServiceHelper.exists("sim_vatinvoice", filter.toArray());
        for (DynamicObject obj : itemsColl) {
            if (isStartFromZero) {
                itemMap.put(obj.getInt("seq") + 1, obj);
            } else {
                itemMap.put(obj.getInt("seq"), obj);
            }

        }
        return itemMap;
    }

    /**
     * An empty list skips the operation. A failure is logged and swallowed, so callers are never
     * interrupted by it.
     */
    private void invokeConfirmBillStatusUpdate(List<Long> confirmStatusUpdateConfirmList) {
        try {
            if (confirmStatusUpdateConfirmList.size() > 0) {
                OperationServiceHelper.executeOperate("afterconfimstatusupdate", "sim_vatinvoice",
                    confirmStatusUpdateConfirmList.toArray(), null);
            }
        } catch (Exception e) {
            logger.error("afterconfimstatusupdateFail:" + e.getMessage(), e);
        }
    }

    //构造表头
    private DynamicObject buildRedConfirmMainData(AllEleRedConfirmDownLoadRequestDTO request, AllEleRedConfirmDownLoadResponseDTO datum, DynamicObject org1) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        //当前是否为销方
        if ("0".equals(request.getIdentity())) {
            datum.setIdentity(RedInfoConstant.ApplicantEnum.SALER.getCode());
        } else if ("1".equals(request.getIdentity())) {
            datum.setIdentity(RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
        }
        // Fields set after this line override whatever the copy produced.
        DynamicObjectUtil.bean2DynamicObject(datum, redConfirm);
        if (StringUtils.isNotBlank(datum.getRedConfirmEnterDate())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(datum.getRedConfirmEnterDate()));
        }
        if (StringUtils.isNotBlank(datum.getBlueInvoiceDate())) {
            redConfirm.set("originalissuetime", DateUtils.handleDate(datum.getBlueInvoiceDate()));
        }
        if (StringUtils.isNotBlank(datum.getConfirmDate())) {
            redConfirm.set("confirmdate", DateUtils.handleDate(datum.getConfirmDate()));
        }
        if (StringUtils.isBlank(redConfirm.getString("buyerproperty")) && StringUtils.isNotBlank(datum.getBuyerName())) {
            // A buyer name longer than four characters gives "0", otherwise "1". For example,
            // "某某有限公司" (6 characters) gives "0". This applies only when the copy left
            // buyerproperty blank.
            redConfirm.set("buyerproperty", datum.getBuyerName().length() > 4 ? "0" : "1");
        }
        if (StringUtils.isBlank(datum.getSpecialType())) {
            redConfirm.set("specialtype", "00");
        }

        redConfirm.set("ctrlstrategy", "7");
        String invoiceNo = redConfirm.getString("invoiceno");
        // Without a red invoice number the bill is marked "2". With one it is "0" and carries the
        // red invoice date as issue time.
        if (StringUtils.isBlank(invoiceNo)) {
            redConfirm.set("issuestatus", "2");
        } else {
            redConfirm.set("issuestatus", "0");
            redConfirm.set("issuetime", DateUtils.handleDate(datum.getRedInvoiceDate()));

            // For automatic business the issued state is undone: always when identity is "0",
            // otherwise only when isBothEpExist holds. The bill then returns to "2" with no number
            // or time.
            if (request.isFromAutoBusiness()) {
                if ("0".equals(request.getIdentity())) {
                    redConfirm.set("issuestatus", "2");
                    redConfirm.set("invoiceno", null);
                    redConfirm.set("issuetime", null);
                    // redConfirm was already filled at the copy, so this only affects later reads
                    // of datum, such as the call at the end of this method.
                    datum.setIdentity(RedInfoConstant.ApplicantEnum.SALER.getCode());
                } else {
                    boolean isBothExist = InvoiceUtils.isBothEpExist(redConfirm);
                    if (isBothExist) {
                        redConfirm.set("issuestatus", "2");
                        redConfirm.set("invoiceno", null);
                        redConfirm.set("issuetime", null);
                    }
                }
            }
        }

        redConfirm.set("salertaxno", datum.getSalerTaxNo());
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("source", "2");
        redConfirm.set("returnstatus", "2");
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        // Failure to resolve a drawer is logged and the bill is still built. An org id of 0 skips
        // the lookup.
        if (EnterpriseHelper.isLqptChannel(datum.getSalerTaxNo())) {
            try {
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org1);
                if (0L != orgId) {
                    DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(orgId);
                    if (StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                        redConfirm.set("drawer", drawerInfo.getDrawer());
                    }
                }
            } catch (Exception ex) {
                logger.error("LeQi Set Drawer Error", ex);
            }
        }

        redConfirm.set("org", org1);
        redConfirm.set("createorg", org1);
        //使用组织
        redConfirm.set("useorg", org1);
        // The stored base code is replaced by the type code before the special/normal decision
        // uses it.
        String originalInvoiceType = InvoiceType.getInvoiceTypeCodeByBaseCode(redConfirm.getString("originalinvoicetype"));
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        //判定是全电普票还是专票
        if (InvoiceUtils.isSpecialInvoice(originalInvoiceType) || InvoiceUtils.isAllESpecialInvoice(originalInvoiceType)) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        // This must stay after the special/normal choice because it overrides invoicetype whenever
        // a third-party tax number is present.
        if (StringUtils.isNotBlank(datum.getThirdPartyTaxNo())) {
            redConfirm.set("applicant", "3");
            redConfirm.set("invoicetype", InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode());
        }
        // 新增订单号
        redConfirm.set("orderno", UUID.next());

        redConfirm.set("hsbz", "0");
        // For example, invoiceamount 100.00 and totaltax 13.00 give totalamount 113.00.
        redConfirm.set("totalamount", redConfirm.getBigDecimal("invoiceamount").add(redConfirm.getBigDecimal("totaltax")));
        String billStatus = BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "2");
        redConfirm.set("status", billStatus);
        // Any value other than "Y", including null, is stored as "N".
        if ("Y".equals(datum.getGoodsNameIsSame())) {
            redConfirm.set("goodsnamesame", "Y");
        } else {
            redConfirm.set("goodsnamesame", "N");
        }
        String originalInvoiceCode = redConfirm.getString("originalinvoicecode");
        String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
        // The blue invoice is looked up only when an original invoice number is present. Only the
        // listed party fields are loaded.
        if (!StringUtils.isBlank(originalInvoiceNo)) {
            //查询原蓝票
            QFilter[] invoiceFilters = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray();
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "buyertaxno", "buyername", "salertaxno", "salername", "buyeraddr", "buyertelno", "buyerbank", "buyerbankacc", "saleraddr", "salertelno", "salerbank", "salerbankacc"), invoiceFilters);
            redconfirmSetSetSystemSource(redConfirm, blueInvoice);
            if (EnterpriseHelper.isLqptChannel(datum.getSalerTaxNo())) {
                setBuyerAndSalerInfo(redConfirm, blueInvoice);
            }
        }
        //先获取蓝票的所有分录序号和id的映射关系
        Map<Integer, Long> originalSeqItemIdMap = getOriginalSeqItemIdMap(redConfirm);
        //获取明细
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        // This is computed after invoicetype is final, so the third-party override is reflected in
        // the unit price calculation.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(redConfirm.getString("invoicetype"));
        for (DynamicObject item : items) {
            //设置行性质默认为正常
            item.set("rowtype", "0");
            //设置价税合计和含税单价
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            item.set("taxunitprice", PriceHelper.calTaxUnitPrice(item.getBigDecimal("unitprice"),
                item.getBigDecimal("taxrate"), isAllEle));
            //根据明细的originseq设置 原蓝字明细行id
            int originalSeq = item.getInt("originseq");
            // An originseq of 0 is treated as unset. A seq missing from the map leaves
            // originalinvoiceitemid untouched.
            if (originalSeq != 0) {
                Long originalInvoiceItemId = originalSeqItemIdMap.get(originalSeq);
                if (originalInvoiceItemId != null && originalInvoiceItemId != 0) {
                    item.set("originalinvoiceitemid", originalInvoiceItemId);
                }
            }
        }
        // This runs last so it sees the fully built header and items.
        updateRedInvoiceNoAndIssueStatus(request, redConfirm, datum, true);
        return redConfirm;
    }

    /**
     * 设置原蓝票明细序号和id的映射关系
     *
     * @param redConfirm
     * @return <原蓝票明细序号，原蓝票明细id>
     */
    private Map<Integer, Long> getOriginalSeqItemIdMap(DynamicObject redConfirm) {
        // Any failure yields an empty map. Items then get no original item id instead of the whole
        // build failing.
        try {
            String originalInvoiceCode = redConfirm.getString("originalinvoicecode");
            String originalInvoiceNo = redConfirm.getString("originalinvoiceno");
            if (StringUtils.isBlank(originalInvoiceNo)) {
                return new HashMap<>(1);
            }
            DynamicObjectCollection itemId = QueryServiceHelper.query("sim_vatinvoice",
                    String.join(",", "items.seq as seq", "items.id as id"),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo).toArray());
            if (CollectionUtils.isEmpty(itemId)) {
                return new HashMap<>(1);
            }
            return RedConfirmOriginalSeqHelper.getOriginalSeqItemIdMap(itemId);
        } catch (Exception e) {
            logger.error("获取发票原蓝票明细序号失败" + e.getMessage(), e);
            return new HashMap<>(1);
        }
    }

    /**
     * 特殊票种E05、E06时设置明细的单位
     *
     * @param redConfirmBill
     * @param request
     */
    private static void buildSpecialType(DynamicObject redConfirmBill, RedConfirmBillApplyRequest request) {

        // get(0) requires hzqrdmxList to be non-empty. This runs before the switch, so it applies
        // even for other special types.
        RedConfirmBillItem firstItem = request.getHzqrdmxList().get(0);
        String specialType = redConfirmBill.getString("specialtype");
        DynamicObject blueInvoice;
        switch (specialType) {
            case "E05":
            case "E06": {
                blueInvoice = BusinessDataServiceHelper.loadSingle(
                        "sim_vatinvoice",
                        InvoiceQueryUtil.getInvoiceByCodeAndNo(request.getLzfpdm(), request.getLzfphm()).toArray());
                // The area unit is set on the first item first. The estate loop below may
                // overwrite it with a sale unit.
                if (StringUtils.isNotEmpty(redConfirmBill.getString("areaunit"))) {
                    firstItem.setDw(redConfirmBill.getString("areaunit"));
                }
                if (blueInvoice != null) {
                    DynamicObjectCollection estatesales = blueInvoice.getDynamicObjectCollection("estatesales");
                    if (!estatesales.isEmpty()) {
                        int estateXh = 0;
                        // Estate rows are paired with request items by position, since estateXh
                        // always equals i. This assumes the blue invoice has at least as many
                        // estate rows as the request has items. An empty saleunit keeps the item's
                        // current unit.
                        for (int i = 0; i < request.getHzqrdmxList().size(); i++) {
                            if (StringUtils.isNotEmpty(estatesales.get(estateXh).getString("saleunit"))) {
                                request.getHzqrdmxList().get(i).setDw(estatesales.get(estateXh).getString("saleunit"));
                            }
                            estateXh++;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 通过乐企查询红字确认单列表
     *
     * @param request
     * @return
     */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        LqptService lqptService = new LqptService();
        LqptResponse loc = lqptService.send(request);
        // On success the response body is logged as JSON and returned. Otherwise a MsgException
        // carries the service's description.
        if (loc.success()) {
            RedConfirmDownloadHeadResponse data = (RedConfirmDownloadHeadResponse) loc.getData();
            logger.info("乐企返回查询的红字确认单信息为：{}", JSON.toJSONString(data));
            return data;
        } else {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(ResManager.loadKDString("查询“数电票红字确认单”列表信息失败：%s。", "RedConfirmBillHelper_1", "imc-sim-service", new Object[0]), loc.getDescription()));
        }
    }
}
