/*
 * Maps the module codes 1 to 16 to fixed short name strings; getModuleName only delegates to
 * resolveModuleName, so both give the same result for every code.
 */
package app.module;

public final class ModuleNames {
    public static final String getModuleName(int code) {
        return resolveModuleName(code);
    }

    public static String resolveModuleName(int code) {
        switch (code) {
            case 1:
                return "im";
            case 2:
                return "hybrid";
            case 3:
                return "ding";
            case 4:
                return "customize";
            case 5:
                return "scan";
            case 6:
                return "contact";
            case 7:
                return "cspace";
            case 8:
                return "general";
            case 9:
                return "search";
            case 10:
                return "live";
            case 11:
                return "i18n";
            case 12:
                return "conf";
            case 13:
                return "swork";
            case 14:
                return "doc";
            case 15:
                return "sdevice";
            case 16:
                return "holmes";
            default:
                // Codes outside 1 to 16, including 0 and negatives, end here: throwing null raises
                // a NullPointerException, so a caller never gets a fallback name.
                throw null;
        }
    }
}
