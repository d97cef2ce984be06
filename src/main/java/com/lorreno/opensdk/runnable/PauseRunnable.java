/*
 * Queued pause task; the isAsync flag, fixed at construction, picks which pause call the window
 * gets.
 */
package com.lorreno.opensdk.runnable;

import com.lorreno.common.play.PlayWindow;
import com.lorreno.opensdk.media.RunnableRest;

/**
 * Pauses a window's stream, waiting for the player unless isAsync.
 */
public class PauseRunnable extends RunnableRest {
    private final PlayWindow playWindow;
    private final boolean isAsync;

    public PauseRunnable(PlayWindow playWindow, boolean isAsync) {
        this.playWindow = playWindow;
        this.isAsync = isAsync;
    }

    @Override
    public void run(long id) {
        // pauseAsync does not wait for the player, so the queue moves on before the pause is done.
        if (isAsync) {
            playWindow.pauseAsync();
        } else {
            playWindow.pause();
        }
    }
}
