/*
 * Run by the schedule executor, the task reads every record in sim_async_issue_invoice, splits
 * them by their issuechannel value, and passes each channel's list in one call to the handler that
 * AbstractAsyncIssueHandler.getAsyncIssueHandler returns for that channel.
 */
package kd.imc.sim.async;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 异步开票结果查询任务：按开票通道把待查询的异步开票记录交给对应的处理类
 */
public class AsyncIssueInvoiceTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The null filter places no condition, so each run reads the whole entity with all of its
        // properties.
        DynamicObject[] asyncInvoices = BusinessDataServiceHelper.load("sim_async_issue_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice"), null);
        Map<String, List<DynamicObject>> channelInvoices = Arrays.stream(asyncInvoices)
                .collect(Collectors.groupingBy(asyncInvoice -> asyncInvoice.getString("issuechannel")));
        channelInvoices.forEach((channel, invoices) -> AbstractAsyncIssueHandler.getAsyncIssueHandler(channel).handlerInvoice(invoices));
    }
}
