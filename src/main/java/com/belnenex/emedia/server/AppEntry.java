/*
 * Holds one launchable app's label, package name, version name, version code and PNG icon bytes,
 * as filled in by AppListEncoder.collectApps; prepare does nothing.
 */
package com.belnenex.emedia.server;

public class AppEntry {
    final AppListEncoder encoder;
    public String label;
    public String packageName;
    public String versionName;
    public int versionCode;
    public byte[] icon;

    public AppEntry(AppListEncoder appListEncoder) {
        this.encoder = appListEncoder;
        this.label = "";
        this.packageName = "";
        this.versionName = "";
        this.versionCode = 0;
        this.icon = null;
    }

    public void prepare() {
    }
}
