/*
 * Exercises LCOpenSDK_PlayWindow with no platform: each test builds a window in a fresh
 * FrameLayout through SdkTestSupport helpers, drives it with synthetic touches or small local
 * files, and checks both the underlying PlayWindow's state and the strings the Events listener
 * records. The tests read player status 1 after play, 2 after pause, 0 after stop and -1 after
 * uninit. Some calls take effect at once and are asserted directly; the async ones and uninit are
 * polled with await. Files come from a TemporaryFolder and hold the five bytes "video".
 */
package com.lorreno.opensdk.window;

import static com.lorreno.opensdk.SdkTestSupport.await;
import static com.lorreno.opensdk.SdkTestSupport.layout;
import static com.lorreno.opensdk.SdkTestSupport.settle;
import static com.lorreno.opensdk.SdkTestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.lorreno.common.play.PlayWindow;
import com.lorreno.opensdk.SdkTestSupport.Events;
import com.lorreno.opensdk.listener.LCOpenSDK_EventListenerProxy;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.opensdk.media.PlayerListenerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * LCOpenSDK_PlayWindow: the window in the app's layout, local files,
 * playback control, snapshot and recording, and the picture calls. A local file stands for the
 * stream where one is needed, so this class needs no platform and no device table.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayWindowTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for every test, so heard starts empty in each.
     */
    private final Events events = new Events();

    @Test
    public void windowJob() {
        FrameLayout layout = layout();
        LCOpenSDK_PlayWindow window = new LCOpenSDK_PlayWindow();
        // The index 3 reappears in every window event below ("zoomBegin 3"); false builds a
        // TextureView, while the true on the second window builds a SurfaceView.
        window.initPlayWindow(layout.getContext(), layout, 3, false);
        View video = layout.getChildAt(0);
        assertTrue(video instanceof TextureView);
        FrameLayout other = layout();
        LCOpenSDK_PlayWindow surfaceWindow = new LCOpenSDK_PlayWindow();
        surfaceWindow.initPlayWindow(other.getContext(), other, 1, true);
        assertTrue(other.getChildAt(0) instanceof SurfaceView);

        // The listener is set before openTouchListener so the first gesture already reports to
        // events.
        window.setWindowListener(events);
        window.openTouchListener();
        // Pointer index 1 shifted into the action bits makes POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The fingers start 100 apart and move to 200 apart, which the window reports as "zooming
        // 3 2.0".
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 100));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 100, 100, 300, 100));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        // A one-finger drag reports the change from the previous point: (10,10) to (40,50) gives
        // 30,40, then to (50,50) gives 10,0.
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 50));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50));
        video.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));

        // releaseSubView takes the video views out of both layouts, leaving them empty.
        window.releaseSubView();
        surfaceWindow.releaseSubView();
        assertEquals(0, layout.getChildCount() + other.getChildCount());
        PlayWindow player = window.getPlayWindow();
        assertEquals(0, player.getPlayerStatus());
        window.uninitPlayWindow();
        // Uninit completes later, so the status is polled until it turns from 0 to -1.
        await(() -> player.getPlayerStatus() == -1);

        // The pinch yields only zoom events, even though one finger stays down after POINTER_UP,
        // and the drag only move events.
        assertEquals(List.of("zoomBegin 3", "zooming 3 2.0", "zoomEnd 3",
                "moveBegin 3", "moving 3 30.0,40.0", "moving 3 10.0,0.0", "moveEnd 3"), events.heard);

        // A window around the app's own SurfaceView takes that view's context.
        assertTrue(new PlayWindow(new SurfaceView(other.getContext())).getPlayerHandle() != 0);
    }

    @Test
    public void localFileJob() throws IOException {
        FrameLayout layout = layout();
        LCOpenSDK_PlayWindow window = window(layout, events);
        PlayWindow player = window.getPlayWindow();
        // File playback reports "began 0" and status 1 before playFile returns, so no wait is
        // needed.
        window.playFile(file().getPath());
        assertEquals(List.of("began 0"), events.heard);
        assertEquals(1, player.getPlayerStatus());
        window.stopFilePlay(true);
        assertEquals(0, player.getPlayerStatus());
        assertTrue(events.has("finished 0"));

        // A missing file reports "badFile 0" and leaves no stream played.
        window.playFile(new File(folder.getRoot(), "missing.dav").getPath());
        assertTrue(events.has("badFile 0"));
        assertFalse(player.isStreamPlayed());

        window.playFile(file().getPath());
        // Stopping with false leaves the video view GONE.
        window.stopFilePlay(false);
        assertEquals(0, player.getPlayerStatus());
        assertEquals(View.GONE, layout.getChildAt(0).getVisibility());

        // A result already on its way to the main thread when the listener is taken away.
        PlayerListenerAdapter adapter = new PlayerListenerAdapter(window);
        adapter.setEventListener(new LCOpenSDK_EventListenerProxy(window, events));
        // The result is posted to the main thread; removing the listener before settle runs the
        // looper means the posted result must find no listener.
        adapter.onPlayerResult(window.getCustomContext(), "1", 0);
        adapter.setEventListener(null);
        settle(50);
        assertFalse(events.has("result 0 1/0"));
    }

    @Test
    public void playbackControlJob() throws IOException {
        LCOpenSDK_PlayWindow window = window(layout(), events);
        PlayWindow player = window.getPlayWindow();
        window.playFile(file().getPath());

        // Seek and pause apply later, so each change is polled.
        window.seek(5000);
        await(() -> player.getCurrentTime() == 5000);
        window.pause();
        await(() -> player.getPlayerStatus() == 2);
        window.resume();
        await(() -> player.getPlayerStatus() == 1);
        window.seekAsync(7000);
        window.pauseAsync();
        // Both queued calls must land, in either order, before the time and status match together.
        await(() -> player.getCurrentTime() == 7000 && player.getPlayerStatus() == 2);
        window.resumeAsync();
        await(() -> player.getPlayerStatus() == 1);
        // The speed is readable from the player immediately.
        window.setPlaySpeed(4);
        assertEquals(4.0f, player.getPlaySpeed(), 0);
    }

    @Test
    public void snapshotAndRecordJob() throws IOException {
        LCOpenSDK_PlayWindow window = window(layout(), events);
        window.playFile(file().getPath());

        File snap = new File(folder.getRoot(), "snap.bmp");
        // 0 means written; the file starts with 'B', the first byte of a BMP header. A null path
        // returns -1.
        assertEquals(0, window.snapShot(snap.getPath()));
        assertEquals('B', Files.readAllBytes(snap.toPath())[0]);
        assertEquals(-1, window.snapShot(null));

        File record = new File(folder.getRoot(), "record.dav");
        // Recording a playing file returns 0, writes a non-empty file and, on stop, reports
        // "recordStop 0 0".
        assertEquals(0, window.startRecord(record.getPath(), 0, 0));
        assertTrue(window.isRecording());
        assertEquals(0, window.stopRecord());
        assertFalse(window.isRecording());
        assertTrue(record.length() > 0);
        assertTrue(events.has("recordStop 0 0"));
    }

    @Test
    public void pictureJob() throws IOException {
        FrameLayout layout = layout();
        LCOpenSDK_PlayWindow window = window(layout, events);
        // A measured and laid-out 1000×500 layout gives the translation calls a size to work
        // against.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1000, 500);
        PlayWindow player = window.getPlayWindow();

        window.doScale(2);
        assertEquals(2.0f, window.getScale(), 0);
        window.doTranslate(0, 0);
        // At scale 2 in this 1000×500 view, a move of 100,100 gives 0.2 and -0.4, so Y runs
        // opposite to screen Y.
        window.doTranslate(100, 100);
        assertEquals(0.2f, player.getTranslateX(), 1e-6);
        assertEquals(-0.4f, player.getTranslateY(), 1e-6);
        // A move far past the edge clamps both axes to 1.0.
        window.doTranslate(2100, -900);
        assertEquals(1.0f, player.getTranslateX(), 1e-6);
        assertEquals(1.0f, player.getTranslateY(), 1e-6);
        // Here a scale of 0.5 ends at 1.0 and the translation returns to 0.
        window.doScale(0.5f);
        assertEquals(1.0f, window.getScale(), 0);
        assertEquals(0.0f, player.getTranslateX(), 0);

        window.doEZoomBegin();
        window.doEZooming(3);
        window.doEZoomEnd();
        assertEquals(3.0f, window.getScale(), 0);
        assertTrue(window.doTranslateBegin());
        // doTranslating takes its values as they are: 0.25 in gives translateY 0.25.
        window.doTranslating(0.5f, 0.25f);
        assertTrue(window.doTranslateEnd());
        assertEquals(0.25f, player.getTranslateY(), 0);

        View video = layout.getChildAt(0);
        window.hidePlayRander();
        assertEquals(View.GONE, video.getVisibility());
        window.showPlayRander();
        assertEquals(View.VISIBLE, video.getVisibility());
        window.hidePlayRander();
        // setCleanScreenColor makes the hidden video view visible again.
        window.setCleanScreenColor(0, 0, 0, 255);
        assertEquals(View.VISIBLE, video.getVisibility());

        // With the stream callback on, playing the five-byte file reports "stream 0 5".
        window.setStreamCallback(1);
        window.playFile(file().getPath());
        assertTrue(events.has("stream 0 5"));
    }

    private File file() throws IOException {
        // newFile gives a unique name, so repeated calls in one test never overwrite each other.
        File file = folder.newFile();
        Files.write(file.toPath(), "video".getBytes());
        return file;
    }

    /**
     * xy holds x,y pairs, one per finger; finger i gets pointer id i.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0; only action, pointers and coordinates matter to the window.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
