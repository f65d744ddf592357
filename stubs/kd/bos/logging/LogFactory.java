// Stand-in for the platform host's log factory: every logger writes to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String message, Object... args) {
            StringBuilder text = new StringBuilder(message == null ? "null" : message);
            Throwable error = null;
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    error = (Throwable) arg;
                } else {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                }
            }
            // Levels are not configurable here: DEBUG prints only when the system property
            // stub.debug is true, and every other level always prints.
            if (!"DEBUG".equals(level) || Boolean.getBoolean("stub.debug")) {
                System.err.println("[" + level + "] " + name + ": " + text);
                // Only the error's toString is printed, without the stack trace a logging backend
                // writes.
                if (error != null) {
                    System.err.println("[" + level + "] " + name + ": " + error);
                }
            }
        }

        public void info(String message) { write("INFO", message); }
        public void info(String message, Object... args) { write("INFO", message, args); }
        public void warn(String message) { write("WARN", message); }
        public void warn(String message, Object... args) { write("WARN", message, args); }
        public void error(String message) { write("ERROR", message); }
        public void error(String message, Throwable e) { write("ERROR", message, e); }
        public void error(Throwable e) { write("ERROR", String.valueOf(e)); }
        public void error(String message, Object... args) { write("ERROR", message, args); }
        public void debug(String message) { write("DEBUG", message); }
        public void debug(String message, Object... args) { write("DEBUG", message, args); }
        public boolean isInfoEnabled() { return true; }
        public boolean isDebugEnabled() { return Boolean.getBoolean("stub.debug"); }
    }
}
