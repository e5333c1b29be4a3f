/*
 * Background update check. Once fetchUpdateInfo succeeds, an update is applied when no local
 * version is recorded (-1), or when the remote version is non-zero and differs from the local one.
 * Example: local 5 and remote 6 applies, while remote 0 applies only if the local version is
 * missing.
 */
package com.belnenex.emedia.server;

class UpdateDataChecker implements Runnable {
    final CifsClientActivity activity;

    UpdateDataChecker(CifsClientActivity clientActivity) {
        this.activity = clientActivity;
    }

    @Override
    public void run() {
        if (this.activity.fetchUpdateInfo()) {
            int localVersion = this.activity.readLocalVersion(this.activity, this.activity.updateXmlFile);
            if (localVersion == -1) {
                this.activity.checkAndApplyUpdate();
            } else if (this.activity.remoteVersion != 0 && this.activity.remoteVersion != this.activity.readLocalVersion(this.activity, this.activity.updateXmlFile)) {
                this.activity.checkAndApplyUpdate();
            }
        }
    }
}
