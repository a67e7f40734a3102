package app.lifecycle;

public interface Lifecycle {

    default void connect() {
    }

    default LogTag getLogger() {
        return null;
    }

    default LogTag getLogTag() {
        return getLogger();
    }

    final class LogTag {
        public final String prefix;
        public String name;

        public LogTag(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            return prefix;
        }
    }
}
