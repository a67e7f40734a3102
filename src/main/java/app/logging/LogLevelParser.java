package app.logging;

public final class LogLevelParser {
    public static String toName(int priority) {
        switch (priority) {
            case 3:
                return "W";
            case 4:
                return "E";
            default:
                return "I";
        }
    }
}
