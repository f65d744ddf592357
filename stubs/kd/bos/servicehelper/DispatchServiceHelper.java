// Stand-in for the platform host's service dispatcher: calls the service class registered in plugins.json ("services") in-process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Registry;

public class DispatchServiceHelper {
    /**
     * cloudId is ignored in this stub and the service runs in-process, whereas the platform
     * dispatches the call to the service's host.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String className = Registry.serviceClass(appId, serviceName);
        if (className == null) {
            throw new KDBizException("service " + appId + "/" + serviceName + " is not available");
        }
        Object service = Registry.instance(className);
        int n = params == null ? 0 : params.length;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                try {
                    return m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("service " + serviceName + " has no method " + methodName);
    }
}
