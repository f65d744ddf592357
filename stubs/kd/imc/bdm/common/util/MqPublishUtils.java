// Replacement for the base-data module's message-queue publisher: hands messages to the platform's queue.
package kd.imc.bdm.common.util;

import java.util.Collection;

import kd.bos.stub.Mq;

public class MqPublishUtils {
    /**
     * Publishes the message to the app's queue (queue names such as "imc.sim.sim_queue" are global); a
     * collection is published as one message per element.
     */
    public static void publish(String appId, String queue, Object message) {
        if (message instanceof Collection) {
            for (Object one : (Collection<?>) message) {
                Mq.publish(queue, one);
            }
        } else {
            Mq.publish(queue, message);
        }
    }
}
