// Stand-in for the Aladdin route engine's JNI layer (a native engine no registry serves): one endpoint it is told of.
package com.dingtalk.aladdin.jni;

public class UriOpen {
    public final String uri;
    public final String host;
    public final SiteType site;
    public final Scene scene;

    public UriOpen(String uri, String host, SiteType site, Scene scene) {
        this.uri = uri;
        this.host = host;
        this.site = site;
        this.scene = scene;
    }
}
