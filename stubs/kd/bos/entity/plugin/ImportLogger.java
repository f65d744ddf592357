// Stand-in for the platform host's import logger: the messages of each imported row, by row index.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();

    public void log(int rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }
}
