package kd.imc.sim.async;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 异步开票结果处理：按开票通道查询待查的异步开票记录（sim_async_issue_invoice）的开票结果并回写发票
 */
public interface IAsyncIssueHandler {

    /**
     * 处理一批异步开票记录
     *
     * @param asyncInvoices 异步开票记录
     */
    void handlerInvoice(List<DynamicObject> asyncInvoices);
}
