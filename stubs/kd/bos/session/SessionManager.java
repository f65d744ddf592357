// Stand-in for the platform host's session manager: one random CSRF token per session id.
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static String getCSRFTokenValue(String sessionId) {
        return TOKENS.computeIfAbsent(String.valueOf(sessionId), k -> UUID.randomUUID().toString());
    }
}
