/*
 * A connection part that names itself in log lines through its LogTag.
 */
package lifecycle;

public interface Lifecycle {
    default LogTag getLogger() {
        return null;
    }

    class LogTag {
        public final String tag;
        /** The tag without brackets, e.g. nio_3_a. */
        public String name;

        public LogTag(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return tag;
        }
    }
}
