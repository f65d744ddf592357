/*
 * Holds the single preview URL text returned by the query, null until set.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票版式文件预览地址查询的返回
 */
public class AllEleQueryUrlResponseDTO {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
