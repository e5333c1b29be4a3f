package com.belnenex.emedia.server;

/**
 * stop and reset only flip stopped; neither starts nor stops a thread.
 */
public abstract class ControllableRunnable implements Runnable {
    protected boolean stopped;

    public ControllableRunnable() {
    }

    public void stop() {
        this.stopped = true;
    }

    public void reset() {
        this.stopped = false;
    }
}
