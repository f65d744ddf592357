package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.MathUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Opens lookup lists and fills a red confirmation bill's model from an original invoice.
 */
public class RedConfirmBillHelper {

    private static final Log logger = LogFactory.getLog(RedConfirmBillHelper.class);

    private static long[] sleepTimes = new long[]{2000, 3000, 5000};

    /**
     * Single-select variant of the lookup list below.
     */
    public static void openListPage(AbstractFormPlugin that,
                                    QFilter qFilter,
                                    String formId,
                                    String callBackKey,
                                    Map<String, Object> customParam,
                                    String caption) {
        openListPage(that, qFilter, formId, callBackKey, customParam, caption, false);
    }

    public static void openListPage(AbstractFormPlugin that,
                                    QFilter qFilter,
                                    String formId,
                                    String callBackKey,
                                    Map<String, Object> customParam,
                                    String caption,
                                    boolean multiSelect) {
        // Opens the list as a lookup so the chosen rows are returned to the caller through the
        // close callback.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, multiSelect);
        parameter.setLookUp(true);
        if (qFilter != null) {
            // The filter is added to the list's existing filters, not in place of them.
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            filters.add(qFilter);
        }
        // Without a callback key no close callback is registered, so the selection is not reported
        // back.
        if (StringUtils.isNotBlank(callBackKey)) {
            parameter.setCloseCallBack(new CloseCallBack(that, callBackKey));
        }
        parameter.setCaption(caption);
        // A null customParam keeps the parameter's own custom params.
        if (customParam != null) {
            parameter.setCustomParams(customParam);
        }
        that.getView().showForm(parameter);
    }

    public static void initRedConfirmBillFromInvoice(AbstractFormPlugin that, DynamicObject invoice, String billKey) {
        final IDataModel model = that.getView().getModel();
        // Header values shared by both branches; later steps may overwrite invoicetype.
        model.setValue("ctrlstrategy", "7");
        model.setValue("issuestatus", "2");
        model.setValue("invoicetype", invoice.get("invoicetype"));
        model.setValue("originalinvoicecode", invoice.get("invoicecode"));
        model.setValue("originalinvoiceno", invoice.get("invoiceno"));
        model.setValue("originalinvoiceamount", invoice.get("invoiceamount"));
        model.setValue("originaltotaltax", invoice.get("totaltax"));
        model.setValue("originalissuetime", invoice.get("issuetime"));
        model.setValue("originalinvoicetype", invoice.get("invoicetype"));
        model.setValue("originalEtaxInvoiceNo", invoice.get("alletaxinvoiceno"));
        // A fresh order number is generated on every call.
        model.setValue("orderno", UUID.next());
        model.setValue("billno", invoice.get("billno"));

        // The branch is chosen by the invoice's entity type name, not by billKey.
        if ("sim_vatinvoice_vehicles".equals(invoice.getDynamicObjectType().getName())) {
            model.setValue("buyerproperty", invoice.get("buyerproperty"));
            model.setValue("buyername", invoice.get("buyername"));
            model.setValue("buyertaxno", invoice.get("buyertaxno"));
            model.setValue("salername", invoice.get("salername"));
            model.setValue("salertaxno", invoice.get("salertaxno"));
            model.setValue("saleraddr", invoice.get("saleraddress") + " " + invoice.get("salerphone"));
            model.setValue("salerbank", invoice.get("salerbankname") + " " + invoice.get("saleraccount"));
            model.setValue("drawer", invoice.get("drawer"));
            model.setValue("payee", invoice.get("payee"));
            model.setValue("reviewer", invoice.get("reviewer"));

            model.setValue("buyeremail", invoice.get("buyeremail"));
            model.setValue("buyerphone", invoice.get("recipientphone"));

            model.setValue("invoicetype", invoice.getString("invoicetype"));
            // Vehicle invoices always start tax-exclusive, whereas the other branch copies hsbz
            // from the invoice.
            model.setValue("hsbz", "0");//机动车发票默认选择不含税
            model.setValue("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));
            String goodsCode = invoice.getString("goodscode");
            DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
            // Without a tax class code the line cannot be named, so initialisation stops here.
            // Header values already set stay in the model.
            if (null == taxClassCode) {
                throw new KDBizException(String.format(ResManager.loadKDString("未查询到：%s的税收分类编码。", "AllEleIssueInvoiceImpl_15", "imc-sim-common", new Object[0]), goodsCode));
            }
            String simpleName = taxClassCode.getString("simplename");
            String name = invoice.getString("vehiclename");
            if (StringUtils.isBlank(name)) {
                name = invoice.getString("vehicletype");
            }
            // Example: simplename "A" and name "B" give "*A*B". The name falls back to vehicletype
            // when vehiclename is blank.
            String goodsName = "*" + simpleName + "*" + name;
            int index = that.getView().getModel().createNewEntryRow("items");
            model.setValue("originseq", "1", index);
            model.setValue("goodsname", goodsName, index);
            model.setValue("specification", invoice.getString("vehicleidcode"), index); // 规格型号
            // The vehicle invoice becomes a single line with quantity -1 and negated amounts. Unit
            // prices stay positive, so price × quantity still equals the negative amount. Example:
            // invoiceamount 100000 gives amount -100000 and unitprice 100000.
            model.setValue("amount", invoice.getBigDecimal("invoiceamount").negate(), index);// 不含税金额
            model.setValue("tax", invoice.getBigDecimal("totaltax").negate(), index);// 税额
            model.setValue("taxamount", invoice.getBigDecimal("totalamount").negate(), index); // 含税金额
            model.setValue("taxrate", new BigDecimal(invoice.getString("taxrate")));
            model.setValue("goodscode", invoice.getString("goodscode"), index);
            model.setValue("rowtype", "0", index);
            model.setValue("num", new BigDecimal("1").negate(), index); // 数量
            model.setValue("unitprice", invoice.getBigDecimal("invoiceamount"), index);
            model.setValue("taxunitprice", invoice.getBigDecimal("totalamount"), index);
            // The unit is filled only when the original invoice type is the electronic vehicle
            // type and the seller is on the direct channel.
            if (InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoice.getString("invoicetype"))
                    && (EnterpriseHelper.isDirectLqptChannel(invoice.getString("salertaxno")))) {
                model.setValue("unit", "辆", index);
            }

            model.setValue("invoiceamount", invoice.getBigDecimal("invoiceamount").negate());// 金额
            model.setValue("totaltax", invoice.getBigDecimal("totaltax").negate());// 税额
            model.setValue("totalamount", invoice.getBigDecimal("totalamount").negate()); // 价税合计

            // 申请方赋默认值
            model.setValue("applicant", "2");
            model.setValue("enteridentity", "0");
            // Applicant stays "2" unless the org's enterprise tax number matches neither the
            // seller nor the buyer; then the party becomes a third party ("3"). A blank org or a
            // missing base record keeps "2".
            String org = (String) that.getView().getFormShowParameter().getCustomParams().get("org");
            if (StringUtils.isNotBlank(org)) {
                Long orgId = Long.parseLong(org);
                DynamicObject baseInfo = BusinessDataServiceHelper.loadSingle(
                        "bdm_enterprise_baseinfo", "name,number", new QFilter("org", "=", orgId).toArray());
                if (baseInfo != null) {
                    String taxNo = baseInfo.getString("number");
                    String partyName = baseInfo.getString("name");
                    if (!invoice.getString("salertaxno").equals(taxNo) && !invoice.getString("buyertaxno").equals(taxNo)) {
                        model.setValue("applicant", "3");
                        model.setValue("partytaxno", taxNo);
                        model.setValue("partyname", partyName);
                    }
                }
            }
            // Used-car invoices issued with issueway "1" switch the applicant and enteridentity to
            // "1", but never override a third-party applicant.
            if (InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))
                    && !"3".equals(model.getValue("applicant"))       //非第三方
                    && "1".equals(invoice.getString("issueway"))) {
                model.setValue("applicant", "1");
                model.setValue("enteridentity", "1");
            }
            //转换电子发票类型编码
            model.setValue("invoicetype", convertRedInvoiceType(invoice.getString("invoicetype")));
        } else {
            // 购方
            model.setValue("buyerproperty", invoice.get("buyerproperty"));
            // 填充前拼接好，部分字段可能为 null
            String bueyerAddr = invoice.getString("buyeraddr");
            String bueryTel = invoice.getString("buyertelno");
            String buyerBank = invoice.getString("buyerbank");
            String buyerAccount = invoice.getString("buyerbankacc");
            String sellerAddr = invoice.getString("saleraddr");
            String sellerTel = invoice.getString("salertelno");
            String sellerBank = invoice.getString("salerbank");
            String sellerAccount = invoice.getString("salerbankacc");
            // The phone and account are appended with no separator, and a null one adds nothing.
            model.setValue("buyeraddr", bueyerAddr + (null == bueryTel ? "" : bueryTel));
            model.setValue("buyerbank", buyerBank + (null == buyerAccount ? "" : buyerAccount));
            model.setValue("saleraddr", sellerAddr + (null == sellerTel ? "" : sellerTel));
            model.setValue("salerbank", sellerBank + (null == sellerAccount ? "" : sellerAccount));
            model.setValue("buyername", invoice.get("buyername"));
            model.setValue("buyertaxno", invoice.get("buyertaxno"));
            model.setValue("salername", invoice.get("salername"));
            model.setValue("salertaxno", invoice.get("salertaxno"));
            model.setValue("hsbz", invoice.get("hsbz"));
            // 状态初始值
            model.setValue("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "1"));

            model.setValue("iselepaper", invoice.getString("iselepaper"));
            model.setValue("buyerphone", invoice.getString("buyerphone"));
            model.setValue("buyeremail", invoice.getString("buyeremail"));
            String specialtype = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(
                    invoice.getString("specialtype"));
            model.setValue("specialtype", specialtype);
            // Property-lease fields are copied only for this bill key.
            if ("sim_vatinvoice".equals(billKey)) {
                model.setValue("landtaxno", invoice.get("landtaxno"));
                model.setValue("simpleaddress", invoice.get("simpleaddress"));
                model.setValue("detailaddress", invoice.get("detailaddress"));
                model.setValue("startleasedate", invoice.get("startleasedate"));
                model.setValue("endleasedate", invoice.get("endleasedate"));
                model.setValue("buildingname", invoice.get("buildingname"));
                model.setValue("crosscitysign", invoice.get("crosscitysign"));
                model.setValue("estateid", invoice.get("estateid"));
                model.setValue("areaunit", invoice.get("areaunit"));
                model.setValue("approvedprice", invoice.get("approvedprice"));
                model.setValue("actualturnover", invoice.get("actualturnover"));
                model.setValue("estatecode", invoice.get("estatecode"));
                model.setValue("crosscitytaxverifyno", invoice.get("crosscitytaxverifyno"));
            }

            model.setValue("drawer", invoice.get("drawer"));
            model.setValue("payee", invoice.get("payee"));
            model.setValue("reviewer", invoice.get("reviewer"));
            // On this channel the drawer may be replaced by the red-invoice drawer for the org.
            // Any failure is only logged, and the drawer copied from the invoice stays.
            if (EnterpriseHelper.isLqptChannel(model.getValue("salertaxno").toString())) {
                try {
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
                    if (null != orgId) {
                        DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(orgId);
                        // An empty drawer from the strategy leaves the copied drawer in place.
                        if (StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                            model.setValue("drawer", drawerInfo.getDrawer());
                        }
                    }

                } catch (Exception e) {
                    logger.error("LeQi Set Drawer Error", e);
                }
            }
            // systemsource is copied only when isSetSystemSource accepts the invoice's value.
            if (isSetSystemSource(invoice.getString("systemsource"))) {
                model.setValue("systemsource", invoice.getString("systemsource"));
            }
            // Decides whether red unit prices are recalculated in the loop below.
            boolean saleDiscounts = checkSalesDiscounts(
                    invoice.getString("invoicecode"), invoice.getString("invoiceno")
            );
            Object applicant = model.getValue("applicant");
            // Any applicant other than the SALER code, including an unset one, counts as buyer.
            // This reads the applicant already in the model; the reset at the end of this branch
            // does not affect the line amounts computed in the loop.
            boolean buyer = !RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant);
            model.setValue("enteridentity", buyer ? "1" : "0");
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            int size = items.size();
            // 原发票序号从零开始时，序号加一
            boolean startZero = "sim_vatinvoice".equals(billKey) && checkOriginalInvoiceStartZero(
                    invoice.getString("invoicecode"), invoice.getString("invoiceno")
            );
            for (int i = 0; i < size; i++) {
                DynamicObject item = items.get(i);
                String rowType = item.getString("rowtype");
                // Rows of type "1" get no line of their own; their value is subtracted from the
                // preceding row of type "2" below.
                if ("1".equals(rowType)) {
                    continue;
                }
                BigDecimal unitPrice = item.getBigDecimal("unitprice");
                BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                BigDecimal oriNum = item.getBigDecimal("num");
                // A saler red-flushes only what remains on each line, while a buyer takes the full
                // original line. Both are negated because the red bill carries negative amounts.
                BigDecimal tax = item.getBigDecimal("itemremainredtax").negate();
                BigDecimal amount = item.getBigDecimal("itemremainredamount").negate();
                if (buyer) {
                    tax = item.getBigDecimal("tax").negate();
                    amount = item.getBigDecimal("amount").negate();
                }

                // 被折扣行扣减其后折扣行的金额
                if ("2".equals(rowType) && i + 1 < size) {
                    DynamicObject disItem = items.get(i + 1);
                    if ("1".equals(disItem.getString("rowtype"))) {
                        BigDecimal amountT = item.getBigDecimal("amount").abs().subtract(
                                disItem.getBigDecimal("amount").abs()
                        );
                        BigDecimal taxAmountT = item.getBigDecimal("taxamount").abs().subtract(
                                disItem.getBigDecimal("taxamount").abs()
                        );
                        if (buyer) {
                            amount = amountT.negate();
                            tax = item.getBigDecimal("tax").abs().subtract(disItem.getBigDecimal("tax").abs()).negate();
                        }
                        // Prices are recomputed from the netted amounts for both applicant kinds,
                        // even though a saler's amounts are not replaced.
                        unitPrice = PriceHelper.calcPriceOrNum(amountT, oriNum, true);
                        taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmountT, oriNum, true);
                    }
                }

                BigDecimal taxAmount = amount.add(tax);
                // 防止空行 ，判断条件为金额为空
                if (!MathUtils.isZero(taxAmount)) {
                    BigDecimal num = buyer ? item.getBigDecimal("num") : item.getBigDecimal("itemremainrednum");
                    // If the remaining quantity is null or zero, the original quantity is used
                    // instead.
                    if (MathUtils.isNullOrZero(num)) {
                        num = item.getBigDecimal("num");
                    }
                    // Only a non-zero quantity is negated, and only then is the red unit price
                    // recomputed for sales discounts.
                    if (MathUtils.isNotZero(num)) {
                        num = num.negate();
                        // 销售折扣时重新计算红字单价
                        if (saleDiscounts) {
                            String redUnitPrice = InvoiceUtils.calculateRedPrice(item, invoice);
                            if (StringUtils.isNotEmpty(redUnitPrice)) {
                                unitPrice = new BigDecimal(redUnitPrice);
                                // Tax-inclusive price is unitPrice × (1 + taxrate). Example:
                                // unitPrice 100 and taxrate 0.13 give 113.
                                taxUnitPrice = unitPrice.multiply(item.getBigDecimal("taxrate")).add(unitPrice);
                            }
                        }
                    }


                    int index = that.getView().getModel().createNewEntryRow("items");
                    // When the original invoice numbers its lines from zero, the number is shifted
                    // so seq 0 becomes originseq 1.
                    model.setValue("originseq", startZero ? item.getInt("seq") + 1 : item.getInt("seq"), index);
                    model.setValue("goodsname", item.get("goodsname"), index);
                    model.setValue("specification", item.get("specification"), index); // 规格型号
                    model.setValue("unit", item.get("unit"), index); // 单位
                    model.setValue("num", num, index); // 数量
                    model.setValue("unitprice", unitPrice, index);
                    model.setValue("taxunitprice", taxUnitPrice, index);
                    model.setValue("amount", amount, index);// 不含税金额
                    model.setValue("tax", tax, index);// 税额
                    model.setValue("taxamount", taxAmount, index); // 含税金额
                    model.setValue("taxrate", item.get("taxrate"), index);
                    model.setValue("goodscode", item.get("goodscode"), index);
                    model.setValue("rowtype", "0", index);
                    model.setValue("billsourceid", item.get("billsourceid"), index);
                    model.setValue("originalinvoiceitemid", item.get("id"), index);
                    model.setValue("taxpremark", item.get("taxpremark"), index);//税收优惠政策说明
                    model.setValue("zzstsgl", item.get("zzstsgl"), index);//增值税特殊管理
                    model.setValue("vehplate", item.get("vehplate"), index);//车牌号
                    model.setValue("vehicletypecode", item.get("vehicletypecode"), index);//车辆类型代码
                    model.setValue("vehicletypename", item.get("vehicletypename"), index);
                    model.setValue("startdate", item.get("startdate"), index);
                    model.setValue("enddate", item.get("enddate"), index);
                    totalAmount = totalAmount.add(amount);
                    totalTax = totalTax.add(tax);
                    totalTaxAmount = totalTaxAmount.add(taxAmount);
                }
            }

            // For a buyer the header totals are the original invoice totals, negated, not the sum
            // of the written lines. For a saler they stay the sum of the lines above.
            if (buyer) {     // 购方申请时，合计取原发票金额
                totalAmount = invoice.getBigDecimal("invoiceamount").negate();// 金额
                totalTax = invoice.getBigDecimal("totaltax").negate();// 税额
                totalTaxAmount = invoice.getBigDecimal("totalamount").negate(); // 价税合计
            }

            model.setValue("invoiceamount", totalAmount);// 金额
            model.setValue("totaltax", totalTax);// 税额
            model.setValue("totalamount", totalTaxAmount); // 价税合计
            // Each specialtype code copies one extra entry collection: E04 freights, E09
            // travelers, E07 vehichevesselships.
            if (StringUtils.equals(specialtype, "E04")) {
                DynamicObjectCollection freights = invoice.getDynamicObjectCollection("freights");
                setFreightsForView(that, model, freights);
            }
            if (StringUtils.equals(specialtype, "E09")) {
                DynamicObjectCollection travelerCollection = invoice.getDynamicObjectCollection("travelers");
                setTravelersForView(that, model, travelerCollection);
            }
            if (StringUtils.equals(specialtype, "E07")) {
                DynamicObjectCollection vesselVehicheCollection = invoice.getDynamicObjectCollection("vehichevesselships");
                setVesselVehicheShipForView(that, model, vesselVehicheCollection);
            }
            String invoiceType = (String) invoice.get("invoicetype");
            // Normal and special types collapse to the electronic normal or special code; any
            // other type keeps the value copied at the start.
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                model.setValue("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                model.setValue("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            }

            // This runs after the lines and totals are built, so it changes only the applicant and
            // enteridentity fields, not the amounts already written.
            if (InvoiceSpecialType.isPurchaseType(specialtype)) {
                model.setValue("applicant", "1");
                model.setValue("enteridentity", "1");
            }
        }

    }

    /**
     * Maps paper used-car and vehicle types to their electronic counterparts; any other type is
     * returned unchanged.
     */
    private static Object convertRedInvoiceType(String invoiceType) {
        if (InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equals(invoiceType)) {
            return InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode();
        } else if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)) {
            return InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode();
        }
        return invoiceType;
    }

    private static void setTravelersForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection travelerCollection) {
        // A null or empty collection leaves the entry untouched.
        if (null == travelerCollection || travelerCollection.isEmpty()) {
            return;
        }
        // Rows are created between beginInit and endInit, and the entry is then refreshed so the
        // new rows appear in the view.
        that.getView().getModel().beginInit();
        travelerCollection.forEach(travelerObject -> {
            int index = that.getView().getModel().createNewEntryRow("travelers");
            model.setValue("traveler", travelerObject.get("traveler"), index);
            model.setValue("travelercardtype", travelerObject.get("travelercardtype"), index);
            model.setValue("travelercardno", travelerObject.get("travelercardno"), index);
            model.setValue("traveldate", travelerObject.get("traveldate"), index);
            model.setValue("travelerstartplace", travelerObject.get("travelerstartplace"), index);
            model.setValue("travelerendplace", travelerObject.get("travelerendplace"), index);
            model.setValue("travelertransporttype", travelerObject.get("travelertransporttype"), index);
            model.setValue("travelerseatclass", travelerObject.get("travelerseatclass"), index);
            model.setValue("travelerseatclassstr", travelerObject.get("travelerseatclassstr"), index);

        });
        that.getView().getModel().endInit();
        that.getView().updateView("travelers");
    }

    private static void setVesselVehicheShipForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection vesselVehicheCollection) {
        if (null == vesselVehicheCollection || vesselVehicheCollection.isEmpty()) {
            return;
        }
        // Same init bracket and refresh as for travelers.
        that.getView().getModel().beginInit();
        vesselVehicheCollection.forEach(vesselShipObject -> {
            int index = that.getView().getModel().createNewEntryRow("vehichevesselships");
            model.setValue("policyno", vesselShipObject.get("policyno"), index);
            model.setValue("vehiclecode", vesselShipObject.get("vehiclecode"), index);
            model.setValue("periodstartdate", vesselShipObject.get("periodstartdate"), index);
            model.setValue("periodenddate", vesselShipObject.get("periodenddate"), index);
            model.setValue("perioddate", vesselShipObject.get("perioddate"), index);
            model.setValue("shipsno", vesselShipObject.get("shipsno"), index);
            model.setValue("vehiclelateamount", vesselShipObject.get("vehiclelateamount"), index);
            model.setValue("vehiclevesselamount", vesselShipObject.get("vehiclevesselamount"), index);
            model.setValue("vehicletotalamount", vesselShipObject.get("vehicletotalamount"), index);
        });
        that.getView().getModel().endInit();
        that.getView().updateView("vehichevesselships");

    }

    private static void setFreightsForView(AbstractFormPlugin that, IDataModel model, DynamicObjectCollection freights) {
        // A null or empty collection leaves the freights entry untouched.
        if (null == freights || freights.isEmpty()){
            return;
        }
        freights.forEach(freightObj->{
            int index = that.getView().getModel().createNewEntryRow("freights");
            model.setValue("transporttype",freightObj.get("transporttype"),index);
            model.setValue("licenseplate",freightObj.get("licenseplate"),index);
            model.setValue("startplace",freightObj.get("startplace"),index);
            model.setValue("endplace",freightObj.get("endplace"),index);
            model.setValue("transportgoods",freightObj.get("transportgoods"),index);
        });

    }
}
