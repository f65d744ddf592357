package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;

public class BillValidaterHelper {


    /**
     * Fills the special industry info of bill in place from bdm_estatelease_info records and
     * returns the same bill. Only special types E03, E06 and E05 are handled; for any other type
     * the bill comes back untouched. A special industry number on the bill takes precedence.
     * matchBuilding is tried only when the bill came from a push and isEstateInfoEmpty holds for
     * the whole bill.
     */
    public static BillVo supplementSpecialIndustryInfo(BillVo bill){
        // 全电行业信息补录以item为准，item下存在则直接取item存在使用
        DynamicObject dynamicObject = null;
        if("E03".equals(bill.getSpecialType())){
            if(StringUtils.isNotBlank(bill.getBuildInfo().getSpecialIndustryNumber())) {
                dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                        new QFilter("number", "=", bill.getBuildInfo().getSpecialIndustryNumber()).toArray());
            } else if (bill.isFromBillPush() && isEstateInfoEmpty("E03",bill)){
                // 推送生成且未填写行业信息时，按单据匹配不动产信息
                dynamicObject = matchBuilding(bill,"buildInfo");
            }
            // Fields are copied only when the record's estatetype is buildInfo and isAllBlank
            // holds for the five fields overwritten below, so info already entered is left as it
            // is. Unlike E06 and E05, no salebasedata id is recorded for E03.
            if(dynamicObject!= null && dynamicObject.get("estatetype").equals("buildInfo") && isAllBlank(new String[]{bill.getBuildInfo().getBuildingName(),
                    bill.getBuildInfo().getCrossCitySign(), bill.getBuildInfo().getDetailAddress(), bill.getBuildInfo().getLandTaxNo(),bill.getBuildInfo().getSimpleAddress()})){
                // simpleaddress is a referenced object; its name is what gets stored, not the
                // object.
                bill.getBuildInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                bill.getBuildInfo().setBuildingName(dynamicObject.getString("buildingname"));
                bill.getBuildInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                bill.getBuildInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                bill.getBuildInfo().setLandTaxNo(dynamicObject.getString("landtaxno"));
            }

        }
        if("E06".equals(bill.getSpecialType())) {

            // When lease rows exist, each row is resolved on its own and the header
            // estateLeaseInfo is not touched. Only the header is filled when there are no rows.
            if (!CollectionUtils.isEmpty(bill.getEstateLeaseItems())) {
                DynamicObject matchedDynamicObject = null;
                for (int i = 0; i < bill.getEstateLeaseItems().size(); i++) {
                    if(StringUtils.isNotBlank( bill.getEstateLeaseItems().get(i).getSpecialIndustryNumber())) {
                        dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                                new QFilter("number", "=", bill.getEstateLeaseItems().get(i).getSpecialIndustryNumber()).toArray());
                    } else if (bill.isFromBillPush() && isEstateInfoEmpty("E06",bill)){
                        // 只匹配一次，各行复用同一匹配结果
                        if(null==matchedDynamicObject) {
                            matchedDynamicObject = matchBuilding(bill, "estateLeaseInfo");
                        }
                        dynamicObject = matchedDynamicObject;
                    }
                    BillEstateSaleItemVo estateItem = bill.getEstateLeaseItems().get(i);
                    // The id link is stored whenever a record was found, even if the estatetype
                    // check or the blank check below then stops the copy.
                    if(dynamicObject!= null){
                        bill.getEstateLeaseItems().get(i).setSalebasedata(dynamicObject.getLong("id"));
                    }
                    // ProvinceAdress is not among the checked fields but is still overwritten
                    // below.
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateLeaseInfo") && isAllBlank(new String[]{estateItem.getCityAdreess(),
                            estateItem.getAreaunit(), estateItem.getCrossCitySign(), estateItem.getDetailAddress(),estateItem.getEstateId()})){
                        String simpleAddress = ((DynamicObject) dynamicObject.get("simpleaddress")).getString("name");
                        // Rows keep the address split into province, city and detail, while the
                        // header form keeps the simple address name whole.
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                        String provinceName = adrressMap.get("province");
                        String cityName = adrressMap.get("city");
                        bill.getEstateLeaseItems().get(i).setProvinceAdress(provinceName);
                        bill.getEstateLeaseItems().get(i).setCityAdreess(cityName);
                        // The detail part of the simple address and the record's detailaddress are
                        // joined with no separator.
                        bill.getEstateLeaseItems().get(i).setDetailAddress(adrressMap.get("detail") +dynamicObject.getString("detailaddress"));
                        bill.getEstateLeaseItems().get(i).setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateLeaseItems().get(i).setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateLeaseItems().get(i).setEstateId(dynamicObject.getString("estateid"));
                    }
                }
            } else {
                // The header follows the same rules as the rows: a number loads the record
                // directly, otherwise a push match is tried. The copy needs estatetype
                // estateLeaseInfo and all five header fields blank. The two branches below differ
                // only in how the record is found.
                if(StringUtils.isNotBlank( bill.getEstateLeaseInfo().getSpecialIndustryNumber())) {

                    dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                            new QFilter("number", "=", bill.getEstateLeaseInfo().getSpecialIndustryNumber()).toArray());
                    if(dynamicObject!= null){
                        bill.getEstateLeaseInfo().setSalebasedata(dynamicObject.getLong("id"));
                    }
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateLeaseInfo") && isAllBlank(new String[]{bill.getEstateLeaseInfo().getSimpleAddress(),
                            bill.getEstateLeaseInfo().getAreaunit(), bill.getEstateLeaseInfo().getCrossCitySign(), bill.getEstateLeaseInfo().getDetailAddress(),bill.getEstateLeaseInfo().getEstateId()})){
                        bill.getEstateLeaseInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                        bill.getEstateLeaseInfo().setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateLeaseInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateLeaseInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                        bill.getEstateLeaseInfo().setEstateId(dynamicObject.getString("estateid"));
                    }
                } else if(bill.isFromBillPush() && isEstateInfoEmpty("E06",bill)) {
                    dynamicObject = matchBuilding(bill, "estateLeaseInfo");
                    if (dynamicObject != null) {
                        bill.getEstateLeaseInfo().setSalebasedata(dynamicObject.getLong("id"));
                    }
                    if (dynamicObject != null && dynamicObject.get("estatetype").equals("estateLeaseInfo") && isAllBlank(new String[]{bill.getEstateLeaseInfo().getSimpleAddress(),
                            bill.getEstateLeaseInfo().getAreaunit(), bill.getEstateLeaseInfo().getCrossCitySign(), bill.getEstateLeaseInfo().getDetailAddress(),bill.getEstateLeaseInfo().getEstateId()})) {
                        bill.getEstateLeaseInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                        bill.getEstateLeaseInfo().setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateLeaseInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateLeaseInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                        bill.getEstateLeaseInfo().setEstateId(dynamicObject.getString("estateid"));
                    }
                }
            }
        }

        if("E05".equals(bill.getSpecialType())) {
            // Sale rows are resolved one by one as for leases; the header estateSaleInfo is used
            // only when there are no rows.
            if (!CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
                DynamicObject matchedDynamicObject = null;
                for (int i = 0; i < bill.getEstateSaleItems().size(); i++) {
                    if(StringUtils.isNotBlank( bill.getEstateSaleItems().get(i).getSpecialIndustryNumber())) {
                        dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                                PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                            new QFilter("number", "=", bill.getEstateSaleItems().get(i).getSpecialIndustryNumber()).toArray());
                    } else if (bill.isFromBillPush() && isEstateInfoEmpty("E05",bill)){
                        // 只匹配一次，各行复用同一匹配结果
                        if(null==matchedDynamicObject){
                            matchedDynamicObject = matchBuilding(bill,"estateSaleInfo");
                        }
                        dynamicObject = matchedDynamicObject;
                    }
                    if(null != dynamicObject){
                        bill.getEstateSaleItems().get(i).setSalebasedata(dynamicObject.getLong("id"));
                    }
                    // The copy needs estatetype estateSaleInfo and the seven listed fields blank.
                    // CityAdreess, both prices and OnLineContracteNo are overwritten without being
                    // checked.
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateSaleInfo") && isAllBlank(new String[]{
                            bill.getEstateSaleItems().get(i).getProvinceAdress(),
                            bill.getEstateSaleItems().get(i).getEstateCode(),
                            bill.getEstateSaleItems().get(i).getDetailAddress(),
                            bill.getEstateSaleItems().get(i).getCrossCitySign(),
                            bill.getEstateSaleItems().get(i).getLandTaxNo(),
                            bill.getEstateSaleItems().get(i).getAreaunit(),
                            bill.getEstateSaleItems().get(i).getEstateId()})
                    ){
                        String simpleAddress = ((DynamicObject) dynamicObject.get("simpleaddress")).getString("name");
                        Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                        String provinceName = adrressMap.get("province");
                        String cityName = adrressMap.get("city");
                        bill.getEstateSaleItems().get(i).setProvinceAdress(provinceName);
                        bill.getEstateSaleItems().get(i).setCityAdreess(cityName);
                        bill.getEstateSaleItems().get(i).setEstateCode(dynamicObject.getString("estatecode"));
                        bill.getEstateSaleItems().get(i).setDetailAddress(adrressMap.get("detail")+ dynamicObject.getString("detailaddress"));
                        bill.getEstateSaleItems().get(i).setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateSaleItems().get(i).setLandTaxNo(dynamicObject.getString("landtaxno"));
                        // approvedprice and actualturnover must hold numeric text, because new
                        // BigDecimal rejects anything else with an exception. That ends the whole
                        // call, and rows handled earlier stay changed.
                        bill.getEstateSaleItems().get(i).setApprovedPrice(new BigDecimal(dynamicObject.getString("approvedprice")));
                        bill.getEstateSaleItems().get(i).setActualTurnover(new BigDecimal(dynamicObject.getString("actualturnover")));
                        bill.getEstateSaleItems().get(i).setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateSaleItems().get(i).setEstateId(dynamicObject.getString("estateid"));
                        bill.getEstateSaleItems().get(i).setOnLineContracteNo(dynamicObject.getString("onlinecontracteno"));
                    }
                }
            } else {
                if(StringUtils.isNotBlank( bill.getEstateSaleInfo().getSpecialIndustryNumber())) {

                    dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info"),
                        new QFilter("number", "=", bill.getEstateSaleInfo().getSpecialIndustryNumber()).toArray());
                    if(null != dynamicObject){
                        bill.getEstateSaleInfo().setSalebasedata(dynamicObject.getLong("id"));
                    }
                    // The header stores the simple address name unsplit and gets no online
                    // contract number.
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateSaleInfo") && isAllBlank(new String[]{bill.getEstateSaleInfo().getSimpleAddress(),
                        bill.getEstateSaleInfo().getEstateCode(), bill.getEstateSaleInfo().getDetailAddress(), bill.getEstateSaleInfo().getCrossCitySign(),
                        bill.getEstateSaleInfo().getLandTaxNo(), bill.getEstateSaleInfo().getAreaunit(),bill.getEstateSaleInfo().getEstateId()})){
                        bill.getEstateSaleInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                        bill.getEstateSaleInfo().setEstateCode(dynamicObject.getString("estatecode"));
                        bill.getEstateSaleInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                        bill.getEstateSaleInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateSaleInfo().setLandTaxNo(dynamicObject.getString("landtaxno"));
                        // Same numeric requirement on approvedprice and actualturnover as for the
                        // rows.
                        bill.getEstateSaleInfo().setApprovedPrice(new BigDecimal(dynamicObject.getString("approvedprice")));
                        bill.getEstateSaleInfo().setActualTurnover(new BigDecimal(dynamicObject.getString("actualturnover")));
                        bill.getEstateSaleInfo().setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateSaleInfo().setEstateId(dynamicObject.getString("estateid"));
                    }
                } else if (bill.isFromBillPush() && isEstateInfoEmpty("E05",bill)){
                    dynamicObject = matchBuilding(bill,"estateSaleInfo");
                    if(null != dynamicObject){
                        bill.getEstateSaleInfo().setSalebasedata(dynamicObject.getLong("id"));
                    }
                    if(dynamicObject!= null && dynamicObject.get("estatetype").equals("estateSaleInfo") && isAllBlank(new String[]{bill.getEstateSaleInfo().getSimpleAddress(),
                        bill.getEstateSaleInfo().getEstateCode(), bill.getEstateSaleInfo().getDetailAddress(), bill.getEstateSaleInfo().getCrossCitySign(),
                        bill.getEstateSaleInfo().getLandTaxNo(), bill.getEstateSaleInfo().getAreaunit(),bill.getEstateSaleInfo().getEstateId()})){
                        bill.getEstateSaleInfo().setSimpleAddress(((DynamicObject) dynamicObject.get("simpleaddress")).getString("name"));
                        bill.getEstateSaleInfo().setEstateCode(dynamicObject.getString("estatecode"));
                        bill.getEstateSaleInfo().setDetailAddress(dynamicObject.getString("detailaddress"));
                        bill.getEstateSaleInfo().setCrossCitySign(dynamicObject.getString("crosscitysign"));
                        bill.getEstateSaleInfo().setLandTaxNo(dynamicObject.getString("landtaxno"));
                        bill.getEstateSaleInfo().setApprovedPrice(new BigDecimal(dynamicObject.getString("approvedprice")));
                        bill.getEstateSaleInfo().setActualTurnover(new BigDecimal(dynamicObject.getString("actualturnover")));
                        bill.getEstateSaleInfo().setAreaunit(dynamicObject.getString("areaunit"));
                        bill.getEstateSaleInfo().setEstateId(dynamicObject.getString("estateid"));
                    }
                }
            }
        }
        return bill;
    }

    /**
     * Tells whether the bill carries no estate info for the given type; the result gates push
     * matching. One filled field on any single row makes the result false for the whole bill. A
     * missing header object counts as empty. Unknown types return false, so no matching is
     * attempted for them.
     */
    private static boolean isEstateInfoEmpty( String estateLeaseType, BillVo bill) {
        if ("E06".equals(estateLeaseType)) {
            if (!CollectionUtils.isEmpty(bill.getEstateLeaseItems())) {
                for (int i = 0; i < bill.getEstateLeaseItems().size(); i++) {
                    BillEstateSaleItemVo estateLeaseItem = bill.getEstateLeaseItems().get(i);
                    // This check includes ProvinceAdress, which the copy condition for lease rows
                    // leaves out.
                    if (StringUtils.isNotBlank(estateLeaseItem.getCityAdreess()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getProvinceAdress()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getDetailAddress()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getCrossCitySign()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getAreaunit()) ||
                        StringUtils.isNotBlank(estateLeaseItem.getEstateId())) {
                        return false;
                    }
                }
            } else {
                // The header is consulted only when there are no lease rows.
                BillEstateLeaseInfoVo estateLeaseInfo = bill.getEstateLeaseInfo();
                if(null==estateLeaseInfo){
                    return true;
                }
                if (StringUtils.isNotBlank(estateLeaseInfo.getSimpleAddress()) ||
                        StringUtils.isNotBlank(estateLeaseInfo.getAreaunit()) ||
                        StringUtils.isNotBlank(estateLeaseInfo.getCrossCitySign()) ||
                    StringUtils.isNotBlank(estateLeaseInfo.getDetailAddress()) ||
                    StringUtils.isNotBlank(estateLeaseInfo.getEstateId())) {
                    return false;
                }
            }
        } else if ("E03".equals(estateLeaseType)) {
            BillBuildInfoVo buildInfo = bill.getBuildInfo();
            if(null==buildInfo){
                return true;
            }
            if (StringUtils.isNotBlank(buildInfo.getSimpleAddress()) ||
                    StringUtils.isNotBlank(buildInfo.getBuildingName()) ||
                    StringUtils.isNotBlank(buildInfo.getCrossCitySign()) ||
                    StringUtils.isNotBlank(buildInfo.getDetailAddress()) ||
                    StringUtils.isNotBlank(buildInfo.getLandTaxNo())) {
                return false;
            }
        } else if ("E05".equals(estateLeaseType)) {
            List<BillEstateSaleItemVo> estateSaleItems = bill.getEstateSaleItems();
            if (!CollectionUtils.isEmpty(bill.getEstateSaleItems())) {
                for (BillEstateSaleItemVo estateSaleItem : estateSaleItems) {
                    // A sale price counts as filled when BigDecimalUtil.compareZero is false for
                    // it.
                    if (StringUtils.isNotBlank(estateSaleItem.getProvinceAdress())||
                        StringUtils.isNotBlank(estateSaleItem.getCityAdreess()) ||
                        StringUtils.isNotBlank(estateSaleItem.getEstateCode()) ||
                        StringUtils.isNotBlank(estateSaleItem.getDetailAddress()) ||
                        StringUtils.isNotBlank(estateSaleItem.getLandTaxNo()) ||
                        !BigDecimalUtil.compareZero(estateSaleItem.getApprovedPrice()) ||
                        !BigDecimalUtil.compareZero(estateSaleItem.getActualTurnover()) ||
                        StringUtils.isNotBlank(estateSaleItem.getAreaunit()) ||
                        StringUtils.isNotBlank(estateSaleItem.getEstateId()) ||
                        StringUtils.isNotBlank(estateSaleItem.getOnLineContracteNo())){
                        return false;
                    }
                }
            } else {
                BillEstateSaleInfoVo saleInfo = bill.getEstateSaleInfo();
                if(null==saleInfo){
                    return true;
                }
                // This header check leaves out SimpleAddress, so a header holding only a simple
                // address still counts as empty. It also skips the online contract number that the
                // row check includes.
                if (StringUtils.isNotBlank(saleInfo.getEstateCode()) ||
                        StringUtils.isNotBlank(saleInfo.getDetailAddress()) ||
                        StringUtils.isNotBlank(saleInfo.getCrossCitySign()) ||
                        StringUtils.isNotBlank(saleInfo.getLandTaxNo()) ||
                    !BigDecimalUtil.compareZero(saleInfo.getApprovedPrice()) ||
                    !BigDecimalUtil.compareZero(saleInfo.getActualTurnover()) ||
                    StringUtils.isNotBlank(saleInfo.getAreaunit())||
                    StringUtils.isNotBlank(saleInfo.getEstateId())){
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

}
