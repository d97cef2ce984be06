/*
 * Queued stop task whose mode is fixed at construction; only the synchronous mode touches the
 * view, and it does so from the main thread.
 */
package com.lorreno.opensdk.runnable;

import com.lorreno.common.play.PlayWindow;
import com.lorreno.opensdk.media.MainThreadScheduler;
import com.lorreno.opensdk.media.RunnableRest;

/**
 * Stops a window's stream. A synchronous stop waits for the player to stop, then hides the render
 * on the main thread; an asynchronous one only asks the player to stop (the caller has hidden the
 * render already).
 */
public class StopPlayRunnable extends RunnableRest {
    private final PlayWindow playWindow;
    private final boolean isSynchro;

    public StopPlayRunnable(PlayWindow playWindow, boolean isSynchro) {
        this.playWindow = playWindow;
        this.isSynchro = isSynchro;
    }

    @Override
    public void run(long id) {
        if (isSynchro) {
            playWindow.stop();
            // hideRender touches views, which Android allows only on the main thread, and it is
            // posted after stop returns, so the render disappears only once the stream has
            // stopped.
            MainThreadScheduler.post(new Runnable() {
                @Override
                public void run() {
                    playWindow.hideRender();
                }
            });
        } else {
            playWindow.stopAsync();
        }
    }
}
