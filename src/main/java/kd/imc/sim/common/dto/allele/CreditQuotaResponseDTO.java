/*
 * Carries the available and total credit quota as two strings.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电授信额度查询的返回：可用授信额度和总授信额度（元）
 */
public class CreditQuotaResponseDTO {

    /**
     * Both values are text, so parse them to BigDecimal before comparing; string order ranks "900"
     * above "1000".
     */
    private String availableVolume;

    private String totalVolume;

    public String getAvailableVolume() {
        return availableVolume;
    }

    public void setAvailableVolume(String availableVolume) {
        this.availableVolume = availableVolume;
    }

    public String getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(String totalVolume) {
        this.totalVolume = totalVolume;
    }
}
