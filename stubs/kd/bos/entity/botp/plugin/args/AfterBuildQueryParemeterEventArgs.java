// Stand-in for the platform host's convert event before the source rows are read: the plug-in adds source fields.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String field) {
        if (!srcFields.contains(field)) {
            srcFields.add(field);
        }
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
