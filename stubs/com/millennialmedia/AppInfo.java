// Stand-in for the Millennial Media SDK's AppInfo (not served): the app's site id and COPPA setting.
package com.millennialmedia;

public class AppInfo {
    String siteId;
    boolean coppa;

    public AppInfo setSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    public AppInfo setCoppa(boolean coppa) {
        this.coppa = coppa;
        return this;
    }
}
