// Replacement for the base-data module's coal quality info of a bill.
package kd.imc.bdm.common.dto;

public class BillCoalQualityVo {

    private String coalHeat;
    private String dryAshFreeVolatileMatter;
    private String totalSulfurInDry;

    public String getCoalHeat() {
        return coalHeat;
    }

    public void setCoalHeat(String coalHeat) {
        this.coalHeat = coalHeat;
    }

    public String getDryAshFreeVolatileMatter() {
        return dryAshFreeVolatileMatter;
    }

    public void setDryAshFreeVolatileMatter(String dryAshFreeVolatileMatter) {
        this.dryAshFreeVolatileMatter = dryAshFreeVolatileMatter;
    }

    public String getTotalSulfurInDry() {
        return totalSulfurInDry;
    }

    public void setTotalSulfurInDry(String totalSulfurInDry) {
        this.totalSulfurInDry = totalSulfurInDry;
    }
}
