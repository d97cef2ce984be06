/*
 * Runs on the task queue like the other window tasks, so the sound turns off only after the tasks
 * queued before it.
 */
package com.lorreno.opensdk.runnable;

import com.lorreno.common.play.PlayWindow;
import com.lorreno.opensdk.media.RunnableRest;

/**
 * Turns a window's sound off in queue order.
 */
public class StopAudioRunnable extends RunnableRest {
    private final PlayWindow playWindow;

    public StopAudioRunnable(PlayWindow playWindow) {
        this.playWindow = playWindow;
    }

    @Override
    public void run(long id) {
        playWindow.stopAudio();
    }
}
