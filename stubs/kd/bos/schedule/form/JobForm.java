// Stand-in for the platform host's job form: runs the job's task class in-process, then tells the close callback.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.FormView;
import kd.bos.stub.Registry;

public class JobForm {
    private static final Log LOG = LogFactory.getLog(JobForm.class);

    /**
     * Runs the task at once. The close callback's plug-in then gets closedCallBack with the action id
     * and, as return data, the Map the task last handed to feedbackCustomdata (null if none).
     */
    public static void dispatch(JobFormInfo formInfo, IFormView view) {
        JobInfo job = formInfo.getJobInfo();
        if (view != null) {
            view.getActions().add("dispatch job \"" + job.getName() + "\" " + job.getTaskClassname());
        }
        AbstractTask task = (AbstractTask) Registry.instance(job.getTaskClassname());
        try {
            task.execute(RequestContext.get(), job.getParams());
        } catch (RuntimeException e) {
            LOG.error("job " + job.getName() + " failed", e);
            if (view != null) {
                view.getActions().add("job failed: " + e.getMessage());
            }
        }
        CloseCallBack callBack = formInfo.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), task.getCustomData());
        if (view instanceof FormView) {
            ((FormView) view).fireClosedCallBack(callBack, event);
        } else if (callBack.getPlugin() != null && !(callBack.getPlugin() instanceof String)) {
            FormView.invoke(callBack.getPlugin(), "closedCallBack", event);
        }
    }
}
