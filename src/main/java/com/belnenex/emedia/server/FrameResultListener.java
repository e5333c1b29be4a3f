/*
 * Package-private callback that hands one FrameBuffer result to its implementer.
 */
package com.belnenex.emedia.server;

import com.belnenex.emedia.server.utils.FrameBuffer;

interface FrameResultListener {
    void onResult(FrameBuffer frameBuffer);
}
