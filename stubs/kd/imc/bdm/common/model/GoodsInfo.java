// Replacement for the base-data module's GoodsInfo: one goods entry of the tax-code catalogue.
package kd.imc.bdm.common.model;

public class GoodsInfo {

    private String goodsCode;
    private String goodsName;

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
}
