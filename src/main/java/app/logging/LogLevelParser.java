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

    /** The inverse of toName for the setLevel log command: W 3, E 4, I 2, and any other text 1, which logs all. */
    public static int parse(String name) {
        switch (name.trim()) {
            case "W":
                return 3;
            case "E":
                return 4;
            case "I":
                return 2;
            default:
                return 1;
        }
    }
}
