package app.router;

import app.deviceinfo.StringUtils2;

/**
 * Builds the resolver URLs.
 */
public final class ResolverUrl {

    /**
     * resolver 域名
     */
    private static final String DOMAIN_RESOLVER = "resolver.example";

    public static String getAidnsUrl() {
        StringBuilder sb = new StringBuilder();
        String debugDomain = null;
        // A non-empty debugDomain would be used as given, with /aidns appended and no scheme
        // added.
        if (!StringUtils2.isEmpty(debugDomain)) {
            return debugDomain + "/aidns";
        }
        sb.append("https://").append(DOMAIN_RESOLVER)
                .append("/aidns");
        return sb.toString();
    }

}
