// Stand-in for the platform host's scheduler task base class: the task reports progress and hands back custom data.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {
    private static final Log LOG = LogFactory.getLog(AbstractTask.class);
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Progress in percent with a description; written to the log. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        LOG.info("{} progress {}%: {}", getClass().getSimpleName(), progress, desc);
    }

    /** The data handed back to the form that dispatched the job. */
    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
