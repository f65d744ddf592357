package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillItem;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseResponseDTO;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillHelper {
    private static final Log logger = LogFactory.getLog(kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper.class);

    /**
     * Fallback delays, used when the configured list is blank or empty after parsing.
     */
    private static long[] sleepTimes = {2000L, 3000L, 5000L};

    /**
     * Only these downloaded status codes queue a bill for the separate status update, and only
     * when they differ from the stored status.
     */
    private static final ImmutableSet<String> validConfirmStatus = new ImmutableSet.Builder<String>()
            .add("05", "06", "07", "08", "09", "10").build();


    //查询失败的处理
    private static void handleQueryFailure(DynamicObject redConfirmBill, String errorMsg) {
        redConfirmBill.set("uploadstatus", "2");
        setFailReason(redConfirmBill, errorMsg);
        updateRedConfirmFailReason(redConfirmBill);
    }

    //获取实际睡眠时间
    private static long[] getActualSleepTimes() {
        // When the config is blank or yields no entries, this returns the shared default array
        // itself, so callers must not modify the result.
        long[] actualSleepTimes = sleepTimes;
        String sleepTimeStr = ImcConfigUtil.getValue("leqiLianYong", "queryRedConfirmSleepTime");
        if (StringUtils.isNotBlank(sleepTimeStr)) {
            // Blank entries are dropped, e.g. "2000, ,5000" gives [2000, 5000]; a non-numeric
            // entry makes Long.parseLong throw.
            String[] sleepTimeArray = sleepTimeStr.split(",");
            List<Long> sleepTimeList = Arrays.stream(sleepTimeArray)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Long::parseLong)
                    .collect(Collectors.toList());
            if (!sleepTimeList.isEmpty()) {
                actualSleepTimes = sleepTimeList.stream().mapToLong(Long::longValue).toArray();
            }
        }
        return actualSleepTimes;
    }

    //更新红字确认单的失败原因
    private static void updateRedConfirmFailReason(DynamicObject redConfirmBill) {
        // A bill without a primary key has nothing to update; the fail reason stays on the
        // in-memory object only.
        if (redConfirmBill.getPkValue() == null) {
            return;
        }
        // A separate object keyed by id carries just the status and fail reason, so the rest of
        // the in-memory bill is not passed to the save.
        DynamicObject updateRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        updateRedConfirm.set("id", redConfirmBill.getPkValue());
        updateRedConfirm.set("uploadstatus", "2");
        updateRedConfirm.set("failreason", redConfirmBill.getString("failreason"));

        SaveServiceHelper.update(updateRedConfirm);
    }

    /**
     * 红字确认单确认接口
     *
     * @param redConfirmBill 红字确认单
     * @param account        电子渠道账号
     */
    public static void redConfirmBillConfirmMethod(DynamicObject redConfirmBill, String account) {
        // Buyer-confirm status requests with the buyer tax number; every other status uses the
        // seller tax number.
        String taxNo = getConfirmTaxNo(redConfirmBill);
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            RedConfirmBillConfirmRequest request = (RedConfirmBillConfirmRequest) DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillConfirmRequest.class, redConfirmBill);
            request.setNsrsbh(taxNo);
            request.setUuid(redConfirmBill.getString("govuuid"));
            request.setQrlx("Y");

            LqptResponse response = new LqptService().send(request);
            if (response.success()) {
                // This channel sets the fixed status "04"; the other channel takes the status from
                // the response.
                redConfirmBill.set("confirmstatus", "04");
                redConfirmBill.set("confirmdate", new Date());
                redConfirmBill.set("failreason", "");
            } else {
                String desc = response.getDescription();
                if (StringUtils.isEmpty(desc)) {
                    desc = ResManager.loadKDString("确认失败。", "RedConfirmBillOp_1", "imc-sim-formplugin", new Object[0]);
                }
                setFailReason(redConfirmBill, desc);
            }
        } else {
            AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = requestConfirm(taxNo, "Y", redConfirmBill, account);
            if (response.getSuccess()) {
                AllEleRedConfirmRefuseResponseDTO confirmResponse = response.getData();
                redConfirmBill.set("confirmstatus", confirmResponse.getRedConfirmBillStatus());
                // This replaces any confirm date that requestConfirm copied from the response.
                redConfirmBill.set("confirmdate", new Date());
                redConfirmBill.set("failreason", "");
            } else {
                String desc = response.getDescription();
                if (StringUtils.isEmpty(desc)) {
                    desc = ResManager.loadKDString("确认失败。", "RedConfirmBillOp_1", "imc-sim-formplugin", new Object[0]);
                }
                setFailReason(redConfirmBill, desc);
            }
        }
    }

    public static String getConfirmTaxNo(DynamicObject redConfirmBill) {
        String taxNo = redConfirmBill.getString("salertaxno");
        if (kd.bos.dataentity.utils.StringUtils.equals(redConfirmBill.getString("confirmstatus"), RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())) {
            taxNo = redConfirmBill.getString("buyertaxno");
        }
        return taxNo;
    }

    /**
     * 确认或拒绝
     *
     * @param taxNo            请求税号
     * @param confirmationType Y 确认 N 拒绝
     * @return 税局返回结果
     */
    public static AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> requestConfirm(String taxNo, String confirmationType, DynamicObject redConfirmBill, String account) {

        AllEleRedConfirmRefuseRequestDTO requestDTO = new AllEleRedConfirmRefuseRequestDTO();
        requestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_UPDATE.getRequestPath());
        // The seller tax number is always sent, even when the post is made under the buyer tax
        // number.
        requestDTO.setSalerTaxNo(redConfirmBill.getString("salertaxno"));
        requestDTO.setGovRedConfirmBillUuid(redConfirmBill.getString("govuuid"));
        requestDTO.setConfirmationType(confirmationType);
        requestDTO.setAccount(account);
        requestDTO.setRedConfirmBillNo(redConfirmBill.getString("number"));
        // The same value fills both the confirmationType and confirmType fields.
        requestDTO.setConfirmType(confirmationType);
        logger.info("RPA请求税局确认或拒绝请求参数为：{}", JSON.toJSONString(requestDTO));
        AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = AllEleServiceHelper.doPost(taxNo, requestDTO, AllEleRedConfirmRefuseResponseDTO.class);
        logger.info("RPA请求税局确认或拒绝返回为：{}", JSON.toJSONString(response));
        // 请求成功，设置标识
        if (response.getSuccess() && "Y".equals(confirmationType)) {
            // Account and drawer are recorded only in seller-confirm status. A blank account is
            // still written, but the drawer lookup needs a non-blank one.
            if (RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(redConfirmBill.getString("confirmstatus"))) {
                redConfirmBill.set("account", requestDTO.getAccount());
                if (StringUtils.isNotBlank(requestDTO.getAccount())) {
                    redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(requestDTO.getSalerTaxNo(), requestDTO.getAccount()));
                }
            }
            if (StringUtils.isNotBlank(response.getData().getConfirmDate())) {
                // The response date must match "yyyy-MM-dd HH:mm:ss".
                redConfirmBill.set("confirmdate", DateUtils.stringToDate(response.getData().getConfirmDate(), "yyyy-MM-dd HH:mm:ss"));
            }
        }
        return response;
    }

    /**
     * 下载
     *
     * @param request 请求参数
     * @param data    下载的红字确认单数据
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> data) {
        // 创建单据数据
        BasedataProp orgProp = (BasedataProp) EntityMetadataCache.getDataEntityType("sim_red_confirm_bill").getProperties().get("org");
        // Only the id is set; the object serves as the org reference on new bills.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject(orgProp.getBaseEntityId());
        org.set("id", request.getOrgId());
        List<DynamicObject> redConfirmList = new ArrayList<>(data.size());
        List<DynamicObject> insertConfirmList = new ArrayList<>(10);
        List<DynamicObject> updateConfirmList = new ArrayList<>(10);
        List<Long> confirmStatusUpdateConfirmList = new ArrayList<>(10);
        logger.info("下载的红字确认单数据为：{}", JSON.toJSONString(data));
        // A null flag counts as false.
        boolean isOnlyUpdate = null != request.getOnlyUpdate() && request.getOnlyUpdate();

        Set<String> confirmBillNos = data.stream().map(AllEleRedConfirmDownLoadResponseDTO::getRedConfirmBillNo).collect(Collectors.toSet());
        DynamicObject[] redConfirmBillArr = BusinessDataServiceHelper.load("sim_red_confirm_bill", "number", new QFilter("number", "in", confirmBillNos).toArray());
        // If numbers are duplicated, the first loaded bill wins.
        Map<String, DynamicObject> redConfirmBillNoMap = Arrays.stream(redConfirmBillArr).collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));

        Iterator<AllEleRedConfirmDownLoadResponseDTO> iterator = data.iterator();

        while (iterator.hasNext()) {
            AllEleRedConfirmDownLoadResponseDTO datum = iterator.next();
            DynamicObject redConfirm = redConfirmBillNoMap.get(datum.getRedConfirmBillNo());
            // In only-update mode, unknown numbers are skipped before the slower fallback match.
            if (redConfirm == null && isOnlyUpdate) {
                //若不是新增模式 跳过无需更新的单据
                continue;
            }
            // Fallback match by original invoice and red amounts, excluding bills with upload
            // status "1". A null blue invoice code is compared as "".
            if (redConfirm == null) {
                // 获取原发票信息并查找匹配的红字确认单
                QFilter qFilter = new QFilter("originalinvoicecode", "=", ObjectUtils.defaultIfNull(datum.getBlueInvoiceCode(), ""))
                        .and("originalinvoiceno", "=", datum.getBlueInvoiceNo())
                        .and("invoiceamount", "=", datum.getRedInvoiceAmount())
                        .and("totaltax", "=", datum.getRedTaxAmount())
                        .and("uploadstatus", "!=", "1");

                DynamicObject redConfirmOriInvoice = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", String.join(",", "items.goodsname", "items.originseq", "items.specification", "items.unit", "items.amount", "items.tax"), qFilter.toArray());
                if (redConfirmOriInvoice != null) {
                    redConfirm = matchRedConfirm(redConfirmOriInvoice, datum);
                }
            }

            // Identity is recomputed for every row whenever a seller tax number is given, so the
            // last row decides the identity later passed to the assignment step. With no identity
            // and no seller tax number, rows resolve to "1" unless their own seller tax number is
            // also null.
            if (StringUtils.isEmpty(request.getIdentity()) || StringUtils.isNotEmpty(request.getSalerTaxNo())) {
                //根据销方税号识别当前身份
                if (StringUtils.equals(request.getSalerTaxNo(), datum.getSalerTaxNo())) {
                    request.setIdentity("0");
                } else {
                    request.setIdentity("1");
                }
            }

            // 更新
            if (redConfirm != null) {
                // 更新单据
                redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
                // The bill was reloaded in full just above because both the number lookup and the
                // fallback match load only a few fields.
                updateExistRedConfirm(request, redConfirm, datum);
                //修复红字确认单的蓝票明细行序号
                repairRedConfirmSeqByGov(redConfirm, datum);
                updateConfirmList.add(redConfirm);
                // This compares the downloaded status with the bill after updateExistRedConfirm
                // has run on it.
                if (validConfirmStatus.contains(datum.getRedConfirmBillStatus())
                        && !datum.getRedConfirmBillStatus().equals(redConfirm.getString("confirmstatus"))) {
                    confirmStatusUpdateConfirmList.add(redConfirm.getLong("id"));
                }

            } else {
                //仅更新下载时 直接跳过
                if (request.getUpdateHead()) {
                    // This removes the row from the caller's own data list.
                    iterator.remove();
                    continue;
                }
                // 创建单据
                redConfirm = buildRedConfirmMainData(request, datum, org);
                insertConfirmList.add(redConfirm);
            }
            // Both updated and inserted bills go to the assignment step.
            redConfirmList.add(redConfirm);

        }


        if (!updateConfirmList.isEmpty()) {
            // Updates are saved and written back to match bills before any insert, so an insert
            // failure below leaves them saved.
            ImcSaveServiceHelper.update(updateConfirmList);
            // 回写匹配单
            new MinusBillMatchHelper().writebackMatchBillAndSetBillComprehensive(updateConfirmList);
        }
        // Only-update mode triggers the status update here and returns without inserting or
        // assigning.
        if (isOnlyUpdate) {
            invokeConfirmBillStatusUpdate(confirmStatusUpdateConfirmList);
            return;
        }
        if (!insertConfirmList.isEmpty()) {
            // A failed insert throws; the invoice amount repair and the assignment step are then
            // skipped.
            OperationResult operationResult = ImcSaveServiceHelper.saveOperate("sim_red_confirm_bill", insertConfirmList.toArray(new DynamicObject[0]), null);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
            }
            //更新发票额度
            repairInvoicesRemainAmount(insertConfirmList);
        }
        //分配红字确认单
        assignRedConfirm(request.getOrgId(), "0".equals(request.getIdentity()) ? RedInfoConstant.ApplicantEnum.SALER.getCode() : RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode(), redConfirmList);

    }

    /**
     * 修复红字确认单的蓝票明细行序号
     */
    private void repairRedConfirmSeqByGov(DynamicObject
                                                  redConfirm, AllEleRedConfirmDownLoadResponseDTO datum) {
        // 仅开具状态为2或3时修复
        if (!"2".equals(redConfirm.getString("issuestatus")) && !"3".equals(redConfirm.getString("issuestatus"))) {
            // Only bills with issue status "2" or "3" are renumbered.
            return;
        }
        List<AllEleRedConfirmItemDownLoadResponseDTO> items = datum.getItems();
        // 如果为空，不处理。或者存在未匹配到蓝票的明细行
        if (CollectionUtils.isEmpty(items) || items.stream().anyMatch(item -> item.getBlueInvoiceItemIndex() == null)) {
            return;
        }
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");

        // 按原蓝票行号索引明细
        Map<Integer, DynamicObject> originalSeqToItemMap = new HashMap<>(items.size());
        for (DynamicObject item : redConfirmItems) {
            // If original line numbers repeat, the last item wins.
            originalSeqToItemMap.put(item.getInt("originseq"), item);
        }
        // 重新赋值seq
        for (int i = 0; i < items.size(); i++) {
            AllEleRedConfirmItemDownLoadResponseDTO item = items.get(i);
            // E.g. blue indexes [3, 1] give the item with origin seq 3 seq 1 and the item with
            // origin seq 1 seq 2.
            DynamicObject redConfirmItem = originalSeqToItemMap.get(item.getBlueInvoiceItemIndex());
            // Items renumbered before this row keep their new seq.
            if (redConfirmItem == null) {
                // 数据异常。
                return;
            }
            // 重新赋值。
            redConfirmItem.set("seq", i + 1);
        }

    }

    /**
     * 更新发票行额度
     *
     * @param insertConfirmList 新增的红字确认单
     */
    private void repairInvoicesRemainAmount(List<DynamicObject> insertConfirmList) {
        // Any failure is swallowed, so the inserted bills stand even if the repair fails.
        try {
            List<Long> ids = new ArrayList<>(insertConfirmList.size());
            for (DynamicObject redConfirm : insertConfirmList) {
                //原发票号码为空时跳过
                if (StringUtils.isBlank(redConfirm.getString("originalinvoiceno"))) {
                    continue;
                }
                QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno"));
                DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id", qFilter.toArray());
                if (invoice != null) {
                    ids.add(invoice.getLong("id"));
                }
            }
            if (CollectionUtils.isNotEmpty(ids)) {
                // All found invoice ids go in one call; two bills on the same invoice add its id
                // twice.
                DispatchServiceHelper.invokeBizService("imc", "sim", "RedConfirmAndInvoiceRepairServiceImpl", "repairInvoiceRemainAmount", new Object[]{ids});
            }
        } catch (Exception e) {
            // 忽略修复失败
        }
    }

    /**
     * 构建红字确认单申请请求
     *
     * @param request          请求对象
     * @param redConfirmBill   红字确认单
     */
    public static void buildRedConfirmApply(RedConfirmBillApplyRequest request, DynamicObject redConfirmBill) {
        // "0" when the seller applied, otherwise "1".
        request.setLrfsf(RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redConfirmBill.getString("applicant")) ? "0" : "1");
        BigDecimal originalTotalTax = redConfirmBill.getBigDecimal("originaltotaltax");
        if (originalTotalTax == null || originalTotalTax.compareTo(BigDecimal.ZERO) == 0) {
            // A null or zero original tax falls back to the negated red tax, e.g. -13.00 gives
            // 13.00. The red amounts must already be set on the request.
            originalTotalTax = request.getHzcxse().negate();
        }
        BigDecimal originalInvoiceAmount = redConfirmBill.getBigDecimal("originalinvoiceamount");
        if (originalInvoiceAmount == null || originalInvoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
            originalInvoiceAmount = request.getHzcxje().negate();
        }
        // Rounded to 2 places HALF_UP, e.g. 100.005 becomes 100.01.
        request.setLzhjje(originalInvoiceAmount == null ? BigDecimal.ZERO : originalInvoiceAmount.setScale(2, RoundingMode.HALF_UP));
        request.setLzhjse(originalTotalTax == null ? BigDecimal.ZERO : originalTotalTax.setScale(2, RoundingMode.HALF_UP));
        String originInvoiceType = redConfirmBill.getString("originalinvoicetype");
        // ETC invoices send "N", all others "Y".
        request.setSfzzfpbz(InvoiceUtils.isEtcInvoice(originInvoiceType) ? "N" : "Y");
        // A type matching none of these branches leaves the code unset.
        if (InvoiceUtils.isSpecialInvoice(originInvoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(originInvoiceType)) {
            request.setLzfppzDm("01");
        } else if (InvoiceUtils.isNormalInvoice(originInvoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(originInvoiceType)) {
            request.setLzfppzDm("02");
        } else if (InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(originInvoiceType)) {
            //机动车电子票（增值税普通发票(电子)）
            request.setLzfppzDm("03");
        }
        request.setLzfpTdyslxDm(InvoiceSpecialType.InvoiceSpecialTypeEnum.getLqCodeBySpecialType(redConfirmBill.getString("specialtype")));
        List<RedConfirmBillItem> hzqrdmxList = request.getHzqrdmxList();
        for (int i = 0; i < hzqrdmxList.size(); i++) {
            RedConfirmBillItem item = hzqrdmxList.get(i);
            // Line numbers are rewritten 1..n in list order.
            item.setXh(i + 1);
            // A zero price or zero quantity clears both fields. A non-numeric value makes the
            // BigDecimal constructor throw.
            if (StringUtils.isNotBlank(item.getFpspdj()) && BigDecimal.ZERO.compareTo(new BigDecimal(item.getFpspdj())) == 0) {
                item.setFpspdj("");
                item.setFpspsl("");
            }
            if (StringUtils.isNotBlank(item.getFpspsl()) && BigDecimal.ZERO.compareTo(new BigDecimal(item.getFpspsl())) == 0) {
                item.setFpspdj("");
                item.setFpspsl("");
            }

            //根据蓝票生成参数组装简称以及项目名称
            String goodsName = item.getHwhyslwfwmc();
            //如果有简称
            if (goodsName.startsWith("*")) {
                Matcher matcher = SimpleGoodsNameUtil.REGEX_GOODS_NAME.matcher(goodsName);
                if (matcher.find()) {
                    String simpleGoodsName = matcher.group();
                    //去除*号
                    item.setSpfwjc(simpleGoodsName.substring(1, simpleGoodsName.length() - 1));
                }
            }
            //简称为空
            if (StringUtils.isBlank(item.getSpfwjc())) {
                // The lookup result is used without a null check, so the tax class code must
                // resolve.
                DynamicObject taxCode = TaxClassCodeCheckHelper.geTaxCode(item.getSphfwssflhbbm());
                item.setSpfwjc(taxCode.getString("simplename"));
            }
            // E.g. a short name "X" becomes "*X*"; a value already starting with "*" is used as
            // is.
            String simpleGoodsName = item.getSpfwjc().startsWith("*") ? item.getSpfwjc() : ('*' + item.getSpfwjc() + '*');
            if (goodsName.startsWith(simpleGoodsName)) {
                // The project name is the goods name with every occurrence of the wrapped short
                // name removed.
                item.setXmmc(goodsName.replace(simpleGoodsName, ""));
            } else {
                // The short name is prefixed as "*short*name".
                item.setHwhyslwfwmc(String.format("*%s*%s", item.getSpfwjc(), goodsName));
            }
        }

        // Special business details are added only for all-electronic special types.
        if (InvoiceSpecialType.allEleSpecialType(redConfirmBill.getString("specialtype"))) {
            //特定业务信息
            buildSpecialType(redConfirmBill, request);
        }

        setBuyerPerson(request, redConfirmBill);
    }


}
