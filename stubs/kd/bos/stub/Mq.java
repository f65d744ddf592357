// Part of the platform host stand-in: the message queue, which records the messages published to it.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

public final class Mq {
    private static final List<String> MESSAGES = new ArrayList<>();

    private Mq() {
    }

    /** Records one message for the named queue. */
    public static synchronized void publish(String queue, Object message) {
        MESSAGES.add(queue + " " + (message instanceof String ? message : Launcher.print(message)));
    }

    /** All messages published since the last call, in order. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(MESSAGES);
        MESSAGES.clear();
        return out;
    }
}
