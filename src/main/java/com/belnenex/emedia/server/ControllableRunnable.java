package com.belnenex.emedia.server;

/**
 * start2 and stop only flip running; neither starts nor stops a thread.
 */
public abstract class ControllableRunnable implements Runnable {
    protected boolean running;

    public ControllableRunnable() {
    }

    public void start2() {
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }
}
