/*
 * Click listener that closes the client activity by finishing it.
 */
package com.belnenex.emedia.server;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final CifsClientActivity activity;

    CloseClickListener(CifsClientActivity clientActivity) {
        this.activity = clientActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.finish();
    }
}
