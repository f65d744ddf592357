// Stand-in for the platform host's event fired when a client callback asked for by the plug-in comes back.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
