/*
 * ThreadFactory selected by mode. Mode 0 makes threads named blog-media-io, and any other mode
 * delegates thread creation to SiteDistributionUpdateBridge.newValidatorThread.
 */
package app.background;

import app.velrinia.mobile.SiteDistributionUpdateBridge;

import java.util.concurrent.ThreadFactory;

public final class IoThreadFactory implements ThreadFactory {
    public final int mode;

    public IoThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                Thread thread = new Thread(runnable, "blog-media-io");
                // As daemon threads, these do not keep the JVM alive once only daemon threads
                // remain.
                thread.setDaemon(true);
                return thread;
            default:
                return SiteDistributionUpdateBridge.newValidatorThread(runnable);
        }
    }
}
