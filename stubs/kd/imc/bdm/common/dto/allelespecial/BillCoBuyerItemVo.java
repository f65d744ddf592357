// Replacement for the base-data module's BillCoBuyerItemVo: one co-buyer row of a bill.
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.dto.DynamicField;

public class BillCoBuyerItemVo {

    private String coBuyer;
    @DynamicField("cobuyercardtype")
    private String cardType;
    @DynamicField("cobuyercardno")
    private String cardNo;

    public String getCoBuyer() {
        return coBuyer;
    }

    public void setCoBuyer(String coBuyer) {
        this.coBuyer = coBuyer;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }
}
