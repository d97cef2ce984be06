/*
 * Queued task whose run stops the stream first and destroys the player after, so the player is
 * never torn down with its stream still running.
 */
package com.lorreno.opensdk.runnable;

import com.lorreno.common.play.PlayWindow;
import com.lorreno.opensdk.media.RunnableRest;

/**
 * Closes a window: stops its stream, then destroys its player.
 */
public class CloseWindowRunnable extends RunnableRest {
    private final PlayWindow playWindow;

    public CloseWindowRunnable(PlayWindow playWindow) {
        this.playWindow = playWindow;
    }

    @Override
    public void run(long id) {
        playWindow.stop();
        playWindow.destroy();
    }
}
