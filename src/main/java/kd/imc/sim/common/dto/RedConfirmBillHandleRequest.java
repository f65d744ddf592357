/*
 * Packs an operation name, red confirmation bill keys and the device or account to use into one
 * serializable message.
 */
package kd.imc.sim.common.dto;

import java.io.Serializable;

/**
 * 红字确认单异步处理请求（经消息队列交给红字确认单处理服务）
 */
public class RedConfirmBillHandleRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 处理类型，如 issue：按红字确认单开具红字发票
     */
    private String operate;

    /**
     * 红字确认单主键
     */
    private Object[] ids;

    /**
     * 开票设备编号（数电开票为空）
     */
    private String jqbh;

    /**
     * 数电开票账号
     */
    private String account;

    public RedConfirmBillHandleRequest() {
    }

    /**
     * jqbh and account are adjacent String parameters, so passing them in swapped order still
     * compiles.
     */
    public RedConfirmBillHandleRequest(String operate, Object[] ids, String jqbh, String account) {
        this.operate = operate;
        this.ids = ids;
        this.jqbh = jqbh;
        this.account = account;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Object[] getIds() {
        return ids;
    }

    /**
     * Stores the array as passed, without copying, so later changes to that array show up in this
     * request.
     */
    public void setIds(Object[] ids) {
        this.ids = ids;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
