// Replacement for the base-data module's ExtraInfoItemVo: one extra-info row of a bill.
package kd.imc.bdm.common.dto;

import java.util.Date;

public class ExtraInfoItemVo {

    private String extraInfoName;
    private String extraInfoType;
    private String extraInfoValue;
    @DynamicField("extrainfotime")
    private Date extraDate;

    public String getExtraInfoName() {
        return extraInfoName;
    }

    public void setExtraInfoName(String extraInfoName) {
        this.extraInfoName = extraInfoName;
    }

    public String getExtraInfoType() {
        return extraInfoType;
    }

    public void setExtraInfoType(String extraInfoType) {
        this.extraInfoType = extraInfoType;
    }

    public String getExtraInfoValue() {
        return extraInfoValue;
    }

    public void setExtraInfoValue(String extraInfoValue) {
        this.extraInfoValue = extraInfoValue;
    }

    public Date getExtraDate() {
        return extraDate;
    }

    public void setExtraDate(Date extraDate) {
        this.extraDate = extraDate;
    }
}
