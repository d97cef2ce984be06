/*
 * Wraps a native player object, identified by a long handle from PlayManager, together with the
 * view it renders into. That view is either a SurfaceView, whose holder callbacks feed the player
 * its Surface, or a TextureView, whose SurfaceTexture is wrapped in a Surface kept in a field. A
 * constructor creates the player object and sets up the render view. The surface lifecycle
 * callbacks then attach, refresh or detach that Surface on the player. Playback, recording,
 * transform and zoom methods forward to PlayManager with the handle, and skip the call when the
 * handle is 0, returning -1, -1.0f or false where a result is expected.
 */
package com.lorreno.common.play;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorreno.common.log.Logger;

public class PlayWindow extends FrameLayout
        implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    /**
     * Tag passed to every Logger call in this class.
     */
    private final String logTag = "LCOpenSDK_VideoComponent";

    /**
     * The Context constructor creates only one of these two views, chosen by its flag; the
     * SurfaceView constructor sets only surfaceView.
     */
    private SurfaceView surfaceView;
    private TextureView textureView;

    /**
     * Handle from PlayManager.createObject. 0 means no player object exists or it was destroyed,
     * and every PlayManager call below is guarded by a check on it.
     */
    private long playerHandle;

    /**
     * Picks which view the size and touch methods use. Only the Context constructor assigns it, so
     * it stays false after the SurfaceView constructor.
     */
    private boolean useSurfaceView;

    /**
     * Wrapper built in onSurfaceTextureAvailable around the TextureView's SurfaceTexture. It is
     * kept so the size-change callback can hand the same Surface to the player again and the
     * destroy callback can release it. It is null before the texture is available and after it is
     * destroyed.
     */
    private Surface surface;

    /**
     * Container the created render view is added to and removed from; the SurfaceView constructor
     * leaves it null.
     */
    private ViewGroup parentView;

    /**
     * Uses a SurfaceView supplied by the caller instead of creating one, and registers this window
     * as its holder callback so surface events reach the player. The view is not added to any
     * parent here.
     */
    public PlayWindow(SurfaceView surfaceView) {
        super(surfaceView.getContext(), null, 0);
        this.surfaceView = surfaceView;
        this.surfaceView.getHolder().addCallback(this);
        this.surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        playerHandle = PlayManager.createObject();
    }

    /**
     * The flag and parent are stored before initVideoWindow runs, because releaseSubView and the
     * size and touch methods read them later.
     */
    public PlayWindow(Context context, ViewGroup parentView, boolean surfaceViewFlag) {
        super(context, null, 0);
        useSurfaceView = surfaceViewFlag;

        this.parentView = parentView;

        initVideoWindow(parentView, surfaceViewFlag);
    }

    /**
     * Creates the player object first, then builds the render view the flag asks for inside
     * parentView.
     */
    private void initVideoWindow(ViewGroup parentView, boolean surfaceViewFlag) {
        playerHandle = PlayManager.createObject();
        if (surfaceViewFlag) {
            initSurfaceView(parentView);
        } else {
            initTextureView(parentView);
        }

        Logger.d(logTag, "initVideoWindow success : " + this.toString());
    }

    /**
     * On the Context path surfaceView is still null, so a new SurfaceView is built, registered for
     * holder callbacks, and added to parentView filling it. Its background drawable, if any, is
     * then made fully opaque (alpha 255); showRender later sets that alpha to 0.
     */
    private void initSurfaceView(ViewGroup parentView) {

        if (surfaceView == null) {
            surfaceView = new SurfaceView(getContext());
            surfaceView.getHolder().addCallback(this);
            surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

            parentView.addView(surfaceView);
            ViewGroup.LayoutParams layoutParameters =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            surfaceView.setLayoutParams(layoutParameters);
        }

        Drawable surfaceViewBgDrawable = surfaceView.getBackground();
        if (surfaceViewBgDrawable != null) {
            surfaceViewBgDrawable.setAlpha(255);
        }
        surfaceView.setVisibility(VISIBLE);

        Logger.d(logTag, "-------------initSurfaceView DONE---------------");
    }

    /**
     * The listener is what delivers the SurfaceTexture; the Surface for the player is only built
     * once onSurfaceTextureAvailable fires, not here.
     */
    private void initTextureView(ViewGroup parentView) {
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);

        parentView.addView(textureView);
        ViewGroup.LayoutParams layoutParameters =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textureView.setLayoutParams(layoutParameters);

        textureView.setVisibility(VISIBLE);

        Logger.d(logTag, "-------------------initTextureView DONE------------");
    }

    public long getPlayerHandle() {
        return playerHandle;
    }

    /**
     * Returns the laid-out pixel size of whichever render view useSurfaceView selects, which is 0
     * before layout has run.
     */
    public int getVideoWidth() {
        if (useSurfaceView) {
            return surfaceView.getWidth();
        } else {
            return textureView.getWidth();
        }
    }

    public int getVideoHeight() {
        if (useSurfaceView) {
            return surfaceView.getHeight();
        } else {
            return textureView.getHeight();
        }
    }

    /**
     * Touch events are attached to the render view itself, not to this FrameLayout.
     */
    public void setVideoTouchListener(View.OnTouchListener onTouchListener) {
        if (useSurfaceView) {
            surfaceView.setOnTouchListener(onTouchListener);
            Logger.d(logTag, " setOnTouchListener useSurfaceView ");
        } else {
            textureView.setOnTouchListener(onTouchListener);
            Logger.d(logTag, " setOnTouchListener useTextureView ");
        }
    }

    /**
     * With a zero handle the listener is dropped without any error.
     */
    public void setPlayListener(final IPlayListener playerListener) {
        if (playerHandle == 0) {
            return;
        }

        PlayManager.setPlayerListener(playerListener, playerHandle);
    }

    /**
     * Zeroing the handle after destroyObject makes a repeated destroy a no-op and sends later
     * player methods down their early-return path. No views are removed here; releaseSubView does
     * that.
     */
    public void destroy() {
        Logger.d(logTag, "uninit and free playerComponent");
        if (playerHandle == 0) {
            return;
        }
        PlayManager.destroyObject(playerHandle);
        playerHandle = 0;
    }

    /**
     * Removes the render view from parentView. The early return is taken only when parentView is
     * null and at least one view is null. The SurfaceView is checked first, so when both views
     * exist one call removes it and a second call removes the TextureView.
     */
    public void releaseSubView() {
        if (parentView == null && (surfaceView == null || textureView == null)) {
            Logger.d(logTag, "releaseSubView: subView [" + (useSurfaceView ? "SurfaceView" : "TextureView")
                    + "] has been released!");
            return;
        }
        if (surfaceView != null) {
            parentView.removeView(surfaceView);
            surfaceView = null;
            Logger.d(logTag, "releaseSubView: subView [SurfaceView] has been removed");
        } else if (textureView != null) {
            parentView.removeView(textureView);
            textureView = null;
            Logger.d(logTag, "releaseSubView: subView [TextureView] has been removed");
        }
    }

    public void setNetWaitTime(int time) {
        if (playerHandle == 0) {
            return;
        }
        PlayManager.setNetWaitTime(time, playerHandle);
    }

    public void setStreamCallback(int callback) {
        if (playerHandle == 0) {
            return;
        }
        PlayManager.setStreamCallback(callback, playerHandle);
    }

    /**
     * Returns -1 without a player. Otherwise it creates the stream player for the URL on this
     * handle and returns the result of PlayManager.play; the createPlayer result is not checked.
     */
    public int play(String streamUrl) {
        Logger.d(logTag, "start to play, playerParam : : " + streamUrl);

        if (playerHandle == 0) {
            return -1;
        }

        PlayManager.createPlayer(streamUrl, playerHandle);

        return PlayManager.play(playerHandle);
    }

    /**
     * Same sequence as play, but started through playAsync, so no status comes back.
     */
    public void playAsync(String streamUrl) {
        Logger.d(logTag, "start to playAsync");

        if (playerHandle == 0) {
            return;
        }

        PlayManager.createPlayer(streamUrl, playerHandle);

        PlayManager.playAsync(playerHandle);
    }

    /**
     * A recording in progress is ended through stopRecord before the player itself is stopped; the
     * same order is used by stopAsync and stopAsyncEx.
     */
    public int stop() {
        Logger.d(logTag, " stop to play");

        if (playerHandle == 0) {
            return -1;
        }

        if (PlayManager.isRecording(playerHandle)) {
            stopRecord();
        }

        return PlayManager.stop(playerHandle);
    }

    public void stopAsync() {
        Logger.d(logTag, "stop to play async");

        if (playerHandle == 0) {
            return;
        }

        if (PlayManager.isRecording(playerHandle)) {
            stopRecord();
        }

        PlayManager.stopAsync(playerHandle);
    }

    /**
     * canCallBack is passed to PlayManager.stopAsyncEx unchanged.
     */
    public void stopAsyncEx(boolean canCallBack) {
        Logger.d(logTag, "stop to play stopAsyncEx");

        if (playerHandle == 0) {
            Logger.w(logTag, "mHandle == null");
            return;
        }

        if (PlayManager.isRecording(playerHandle)) {
            stopRecord();
        }

        PlayManager.stopAsyncEx(canCallBack, playerHandle);
    }

    public int pause() {
        Logger.d(logTag, "pause play");

        if (playerHandle == 0) {
            return -1;
        }

        return PlayManager.pause(playerHandle);
    }

    public void pauseAsync() {
        Logger.d(logTag, "pause play async");

        if (playerHandle == 0) {
            return;
        }

        PlayManager.pauseAsync(playerHandle);
    }

    public int resume() {
        Logger.d(logTag, "resume play");

        if (playerHandle == 0) {
            return -1;
        }

        return PlayManager.resume(playerHandle);
    }

    public void resumeAsync() {
        Logger.d(logTag, "resume play async");

        if (playerHandle == 0) {
            return;
        }

        PlayManager.resumeAsync(playerHandle);
    }

    /**
     * The position is forwarded as given; this class applies no unit conversion or range check.
     */
    public int seek(long position) {
        Logger.d(logTag, "seek time: " + position);

        if (playerHandle == 0) {
            return -1;
        }

        return PlayManager.seek(position, playerHandle);
    }

    public void seekAsync(long position) {
        Logger.d(logTag, "seek time async" + position);

        if (playerHandle == 0) {
            return;
        }

        PlayManager.seekAsync(position, playerHandle);
    }

    public int playAudio() {
        if (playerHandle == 0) {
            return -1;
        }
        return PlayManager.playAudio(playerHandle);
    }

    public int stopAudio() {
        if (playerHandle == 0) {
            return -1;
        }
        return PlayManager.stopAudio(playerHandle);
    }

    public void setPlaySpeed(float speed) {
        if (playerHandle == 0) {
            return;
        }

        PlayManager.setPlaySpeed(speed, playerHandle);
    }

    /**
     * -1.0f lets callers tell "no player" apart from a speed reported by PlayManager.
     */
    public float getPlaySpeed() {
        if (playerHandle == 0) {
            return -1.0f;
        }
        return PlayManager.getPlaySpeed(playerHandle);
    }

    public int getPlayerStatus() {
        if (playerHandle == 0) {
            return -1;
        }
        return PlayManager.getPlayerStatus(playerHandle);
    }

    public int snapPicture(String snapFilePath) {
        if (playerHandle == 0) {
            return -1;
        }

        return PlayManager.snapPic(snapFilePath, playerHandle);
    }

    /**
     * reservedInt is forwarded unchanged with the path and format.
     */
    public int startRecord(String recordFilePath, int recordFormat, long reservedInt) {
        if (playerHandle == 0) {
            return -1;
        }

        return PlayManager.startRecord(recordFilePath, recordFormat, reservedInt, playerHandle);
    }

    public int stopRecord() {
        if (playerHandle == 0) {
            return -1;
        }

        return PlayManager.stopRecord(playerHandle);
    }

    public void translate(float x, float y) {
        if (playerHandle == 0) {
            return;
        }
        PlayManager.translate(x, y, playerHandle);
    }

    public float getTranslateX() {
        if (playerHandle == 0) {
            return -1.0f;
        }

        return PlayManager.getTranslateX(playerHandle);
    }

    public float getTranslateY() {
        if (playerHandle == 0) {
            return -1.0f;
        }

        return PlayManager.getTranslateY(playerHandle);
    }

    /**
     * Takes an int factor, while getScale reports the scale as a float.
     */
    public void scale(int scale) {
        if (playerHandle == 0) {
            return;
        }
        PlayManager.scale(scale, playerHandle);
    }

    public float getScale() {
        if (playerHandle == 0) {
            return -1.0f;
        }

        return PlayManager.getScale(playerHandle);
    }

    /**
     * Maps directly to PlayManager.setIdentity on this handle.
     */
    public void resetTransform() {
        if (playerHandle == 0) {
            return;
        }
        PlayManager.setIdentity(playerHandle);
    }

    /**
     * Returns -1 as a long when there is no player.
     */
    public long getCurrentTime() {
        if (playerHandle == 0) {
            return -1;
        }
        return PlayManager.getCurTime(playerHandle);
    }

    /**
     * Both isStreamPlayed and isRecording return false with no player, the same value as a real
     * "no" from PlayManager.
     */
    public boolean isStreamPlayed() {
        if (playerHandle == 0) {
            return false;
        }

        return PlayManager.isStreamPlayed(playerHandle);
    }

    public boolean isRecording() {
        if (playerHandle == 0) {
            return false;
        }

        return PlayManager.isRecording(playerHandle);
    }

    /**
     * Both frame methods forward to PlayManager and return its status, or -1 with no player.
     */
    public int playNextFrame() {
        if (playerHandle == 0) {
            return -1;
        }
        return PlayManager.playNextFrame(playerHandle);
    }

    public int playContinuousFrame() {
        if (playerHandle == 0) {
            return -1;
        }
        return PlayManager.playContinuousFrame(playerHandle);
    }

    /**
     * Each format or size change re-sends the holder's Surface and then asks the player to refresh
     * its view.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Surface surface = holder.getSurface();

        if (playerHandle == 0) {
            return;
        }

        PlayManager.setSurfaceView(surface, playerHandle);
        PlayManager.refreshPlayView(playerHandle);
    }

    /**
     * Only attaches the Surface. Android calls surfaceChanged at least once after surfaceCreated,
     * and that call performs the refresh.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();

        if (playerHandle == 0) {
            return;
        }

        PlayManager.setSurfaceView(surface, playerHandle);
    }

    /**
     * Rendering is switched off before the Surface is detached with null. The Surface belongs to
     * the holder, so it is not released here, unlike in the TextureView path.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (playerHandle != 0) {
            PlayManager.renderVideo(false, playerHandle);

            PlayManager.setSurfaceView(null, playerHandle);
        }

        Logger.d(logTag, "surfaceDestroyed holder = " + holder);
    }

    /**
     * Only a SurfaceView receives the color, so with a TextureView both color methods do nothing.
     * For example, argb(255, 0, 0, 0) gives opaque black.
     */
    public void setBackgroundColor(int a, int r, int g, int b) {
        if (null != surfaceView) {
            surfaceView.setBackgroundColor(Color.argb(a, r, g, b));
        }
    }

    /**
     * Color.parseColor accepts strings such as "#RRGGBB", "#AARRGGBB" or a few color names, and
     * throws IllegalArgumentException for anything else.
     */
    public void setBackgroundColorName(String colorName) {
        if (null != surfaceView) {
            surfaceView.setBackgroundColor(Color.parseColor(colorName));
        }
    }

    /**
     * Empty hook method kept in the public API.
     */
    public void onSizeChangeHook() {

    }

    /**
     * Empty hook method, like onSizeChangeHook.
     */
    public void onDetachHook() {

    }

    /**
     * 开始电子放大
     */
    public void beginEZoom() {
        if (playerHandle == 0) {
            return;
        }

        PlayManager.doEZoomBegin(playerHandle);
    }

    /**
     * 电子放大中
     *
     * @param scale 缩放因子
     */
    public void eZoom(float scale) {
        if (playerHandle == 0) {
            return;
        }
        PlayManager.doEZooming(scale, playerHandle);
    }

    /**
     * 结束电子放大
     */
    public void endEZoom() {
        if (playerHandle == 0) {
            return;
        }

        PlayManager.doEZoomEnd(playerHandle);
    }

    /**
     * 开始电子平移
     */
    public boolean beginTranslate() {
        if (playerHandle == 0) {
            return false;
        }

        return PlayManager.doTranslateBegin(playerHandle);
    }

    /**
     * 拖动平移
     *
     * @param deltaX 水平移动距离
     * @param deltaY 垂直移动距离
     */
    public void dragTranslate(float deltaX, float deltaY) {
        if (playerHandle == 0) {
            return;
        }
        PlayManager.doTranslating(deltaX, deltaY, playerHandle);
    }

    /**
     * 结束电子平移
     */
    public boolean endTranslate() {
        if (playerHandle == 0) {
            return false;
        }

        return PlayManager.doTranslateEnd(playerHandle);
    }

    /**
     * A SurfaceView's background is drawn over its surface content, so setting the drawable's
     * alpha to 0 lets frames show through. If neither view exists the method returns before
     * changing this window's own visibility.
     */
    public void showRender() {
        if ((surfaceView == null) && (textureView == null)) {
            return;
        }

        if (surfaceView != null) {
            surfaceView.setVisibility(VISIBLE);
            Drawable bgDrawable = surfaceView.getBackground();
            if (bgDrawable != null) {
                bgDrawable.setAlpha(0);
            }
        }

        if (textureView != null) {
            textureView.setVisibility(VISIBLE);
        }

        setVisibility(VISIBLE);

        Logger.d(logTag, "show Play Rander success!");
    }

    /**
     * Reverses showRender: the background is made opaque again to cover the surface, and both
     * views and this window become GONE.
     */
    public void hideRender() {
        if ((surfaceView == null) && (textureView == null)) {
            return;
        }

        if (surfaceView != null) {
            Drawable bgDrawable = surfaceView.getBackground();
            if (bgDrawable != null) {
                bgDrawable.setAlpha(255);
            }
            surfaceView.setVisibility(GONE);
        }

        if (textureView != null) {
            textureView.setVisibility(GONE);
        }

        setVisibility(GONE);
        Logger.d(logTag, "hide Play Rander success");
    }

    /**
     * This window's handle only gates the call; the color goes to the player of the handle given.
     */
    public void setCleanScreenColor(int r, int g, int b, int a, long handle) {
        if (playerHandle != 0) {
            PlayManager.setCleanScreenColor(r, g, b, a, handle);
        }
    }

    /**
     * Each time a texture becomes available, a new Surface is built around it and stored in the
     * field before being attached and refreshed. It is built even when the handle is 0, so the
     * destroy callback can still release it.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width,
            int height) {

        surface = new Surface(surfaceTexture);

        if (playerHandle != 0) {
            PlayManager.setSurfaceView(surface, playerHandle);
            PlayManager.refreshPlayView(playerHandle);

            Logger.d(logTag, " ****** onSurfaceTextureAvailable **** "
                    + this.toString()
                    + ", mSurface : "
                    + surface.toString()
                    + ", mHandle : "
                    + playerHandle
                    + ", width:"
                    + width
                    + ", height: "
                    + height
                    + ", surfaceTexture.hashCode: "
                    + surfaceTexture.hashCode());
        } else {
            Logger.e(logTag, " ****** onSurfaceTextureAvailable **** mHandle == 0");
        }
    }

    /**
     * The player gets the Surface stored at availability time, not one built from this callback's
     * argument. The parameter named surface hides the field, hence this.surface.
     */
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {

        if (playerHandle != 0) {
            PlayManager.setSurfaceView(this.surface, playerHandle);
            PlayManager.refreshPlayView(playerHandle);

            Logger.d(logTag, " ****** onSurfaceTextureSizeChanged **** "
                    + this.toString()
                    + ", mSurface : "
                    + this.surface.toString()
                    + ", mHandle : "
                    + playerHandle
                    + ", width:"
                    + width
                    + ", height: "
                    + height
                    + ", surfaceTexture.hashCode: "
                    + surface.hashCode());
        } else {
            Logger.e(logTag, " ****** onSurfaceTextureSizeChanged **** mHandle == 0");
        }
    }

    /**
     * Returning true lets TextureView release the SurfaceTexture itself. Rendering is switched off
     * before the Surface wrapper is released, so the player is no longer drawing into it when it
     * goes away.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (playerHandle != 0) {
            PlayManager.renderVideo(false, playerHandle);
        }

        // The null check skips the release when no Surface was stored; nulling the field afterward
        // keeps the Surface from being released twice.
        if (this.surface != null)
        {
            this.surface.release();
            this.surface = null;

            Logger.d(logTag, " ****** onSurfaceTextureDestroyed ****:Surface has been released ");
        }

        Logger.d(logTag, " ****** onSurfaceTextureDestroyed **** ");

        return true;
    }

    /**
     * Nothing is done per frame update.
     */
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
