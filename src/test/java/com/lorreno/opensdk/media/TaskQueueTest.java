/*
 * Checks RunnableRest.addTask's per-key ordering and its break marks, using Probe tasks that can
 * be held on a latch. The first test queues three tasks on one key and one on another while the
 * first is held. It expects the other key to finish, the second task to wait, the work to run off
 * the test thread, and the log to keep queue order. The second test holds a start task. Seek,
 * resume, pause and default tasks on its key, and a start on another key, must leave it unbroken,
 * while a stop must mark it broken. A later start then breaks the stop and everything queued
 * before it.
 */
package com.lorreno.opensdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The task queue every window, talk and download call goes through:
 * RunnableRest.addTask and getBreakPoint.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    /** A task that may wait on a gate, then writes its name (and " broken" if superseded). */
    static class Probe extends RunnableRest {
        final String name;
        final List<String> log;
        final CountDownLatch gate;
        /**
         * The started and done latches let the test wait for the run to begin and to end; gate
         * holds the task between them.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * These fields are written on the worker thread and read by the test thread, hence
         * volatile.
         */
        volatile long id;
        volatile Thread thread;

        Probe(String name, List<String> log, CountDownLatch gate) {
            this.name = name;
            this.log = log;
            this.gate = gate;
        }

        @Override
        public void run(long taskId) {
            id = taskId;
            thread = Thread.currentThread();
            started.countDown();
            try {
                // The await's boolean result is ignored, so after ten seconds the task carries on
                // and logs anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The break check comes after the gate, so it sees any start or stop queued while the
            // task was held.
            log.add(name + (getBreakPoint(taskId) ? " broken" : ""));
            done.countDown();
        }
    }

    private static void waitFor(CountDownLatch latch) throws InterruptedException {
        // Fails with "timed out" instead of hanging when a task never reaches the latch.
        assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void tasksOfOneKeyRunOneAtATimeInOrderOffTheCallerWhileOtherKeysRun() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch gate = new CountDownLatch(1);
        // A latch created at zero is already open, so tasks given it run straight through.
        CountDownLatch open = new CountDownLatch(0);
        Probe first = new Probe("first", log, gate);
        Probe second = new Probe("second", log, open);
        Probe third = new Probe("third", log, open);
        RunnableRest.addTask(first, "queue-a", RunnableRest.STRAGET_DEFAULT, 0);
        RunnableRest.addTask(second, "queue-a", RunnableRest.STRAGET_DEFAULT, 0);
        RunnableRest.addTask(third, "queue-a", RunnableRest.STRAGET_DEFAULT, 0);
        Probe elsewhere = new Probe("elsewhere", new CopyOnWriteArrayList<>(), open);
        RunnableRest.addTask(elsewhere, "queue-b", RunnableRest.STRAGET_DEFAULT, 0);

        waitFor(first.started);
        waitFor(elsewhere.done);
        // A count still at 1 means the second task had not started while the first was held on its
        // gate.
        assertEquals("the second task started while the first still ran", 1, second.started.getCount());
        assertNotSame(Thread.currentThread(), first.thread);

        gate.countDown();
        waitFor(third.done);
        assertEquals(Arrays.asList("first", "second", "third"), log);
    }

    @Test
    public void laterStartOrStopBreaksEarlierTasksOfItsKeyButSeekResumePauseCloseDoNot() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch open = new CountDownLatch(0);
        Probe play = new Probe("play", log, gate);
        RunnableRest.addTask(play, "window-1", RunnableRest.STRAGET_START, 0);
        waitFor(play.started);

        RunnableRest.addTask(new Probe("seek", log, open), "window-1", RunnableRest.STRAGET_SEEK, 0);
        RunnableRest.addTask(new Probe("resume", log, open), "window-1", RunnableRest.STRAGET_RESUME, 0);
        RunnableRest.addTask(new Probe("pause", log, open), "window-1", RunnableRest.STRAGET_PAUSE, 0);
        RunnableRest.addTask(new Probe("close", log, open), "window-1", RunnableRest.STRAGET_DEFAULT, 0);
        Probe otherPlay = new Probe("other", new CopyOnWriteArrayList<>(), open);
        RunnableRest.addTask(otherPlay, "window-2", RunnableRest.STRAGET_START, 0);
        waitFor(otherPlay.done);
        // None of the seek, resume, pause or default tasks, nor the start on window-2, has marked
        // play as broken.
        assertFalse(RunnableRest.getBreakPoint(play.id));

        RunnableRest.addTask(new Probe("stop", log, open), "window-1", RunnableRest.STRAGET_STOP, 0);
        // The mark is visible as soon as addTask returns, while play is still held on its gate.
        assertTrue(RunnableRest.getBreakPoint(play.id));
        Probe replay = new Probe("replay", log, open);
        RunnableRest.addTask(replay, "window-1", RunnableRest.STRAGET_START, 0);

        gate.countDown();
        waitFor(replay.done);
        // Tasks keep their queue order. Every task before replay had a later stop or start queued
        // on window-1 and so logs as broken. Replay is the last task of its key and runs unbroken.
        assertEquals(Arrays.asList("play broken", "seek broken", "resume broken", "pause broken",
                "close broken", "stop broken", "replay"), log);
        assertEquals(Arrays.asList("other"), otherPlay.log);
    }
}
