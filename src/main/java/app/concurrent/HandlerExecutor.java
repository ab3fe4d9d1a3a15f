/*
 * Adapts a Handler to Executor; commands run later on the handler's looper thread, in posting
 * order.
 */
package app.concurrent;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs work on the given handler's thread.
 */
public final class HandlerExecutor implements Executor {
    public final int type;
    public final Handler handler;

    public HandlerExecutor(int type, Handler handler) {
        this.type = type;
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // post fails once the looper is quitting; the command is then rejected instead of silently
        // dropped.
        if (!handler.post(command)) {
            throw new java.util.concurrent.RejectedExecutionException(handler + " is shutting down");
        }
    }
}
