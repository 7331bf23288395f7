/*
 * Implements the remote pointer. It keeps a cursor position in screen pixels, hands drawing and
 * visibility to a CursorService taken from the activity's global handlers, and turns pointer
 * gestures into taps and drags on the activity. moveTo stores the icon's top-left corner and
 * queues at most one draw on a background handler thread. Draws are delayed so they are spaced
 * roughly 1000/30 ms apart. Visibility is recomputed from three flags whenever one changes, and
 * vertical movement is reported to the activity as a delta.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import org.chromium.content.browser.RemoteGuestureReceiver;
import org.chromium.ui.gfx.DeviceDisplayInfo;

public class MousePointerView implements RemoteGuestureReceiver.Pointer {

    private static final String TAG = "MousePointerView";
    int lastX;
    int lastY;
    boolean mIconSizeInited = false;
    int mIconHalfWidth;
    int mIconHalfHeight;
    boolean mMouseShowing = false;
    boolean mScrollHintShowing = false;
    boolean mInFullscreenVideo = false;

    int mScreenWidth = 0;
    int mScreenHeight = 0;
    /**
     * These hold the icon's top-left corner, not the pointer tip. They are volatile because moveTo
     * writes them and mDrawMouse reads them on the cursor thread.
     */
    volatile int mCursorTop = 360;
    volatile int mCursorLeft = 640;

    private HandlerThread mCursorControlThread;
    private Handler mCursorControlThreadHandler =  null;
    private Handler mMainThreadHandler = new Handler();

    static final int LIMITED_FPS = 30;
    /**
     * While this flag is set, further moves only update the coordinates. The one queued draw then
     * shows the latest position when it runs and clears the flag.
     */
    private volatile boolean mHasPendingDrawTask = false;
    private volatile long mLastDrawingTime = 0;
    private Runnable mDrawMouse = new Runnable() {
        @Override
        public void run() {
            mHasPendingDrawTask = false;
            if (cursorService() != null) {
                cursorService().Update(mCursorLeft, mCursorTop, false);
            }
            mLastDrawingTime = System.currentTimeMillis();
        }
    };

    public MousePointerView(Context context, ContentShellActivity activity) {
        DeviceDisplayInfo device_display_info = DeviceDisplayInfo.create(context);
        mScreenWidth = device_display_info.getWidthPixels();
        mScreenHeight = device_display_info.getHeightPixels();
        // The cursor starts centred on the display: a 1280x720 display gives left 640 and top 360.
        mCursorTop = mScreenHeight / 2;
        mCursorLeft = mScreenWidth / 2;

        mActivity = activity;

        // turn on cursor service
        turnCursorServiceOn();

        // Handler thread for asynchronous, rate-limited cursor drawing.
        mCursorControlThread = new HandlerThread("cursor_control_thread");
        mCursorControlThread.start();
        // Draw and visibility tasks run on this thread's looper, so they execute one at a time in
        // the order posted.
        mCursorControlThreadHandler = new Handler(mCursorControlThread.getLooper());

        turnCursorServiceOn();
    }

    @Override
    public void showing() {
        mMouseShowing = true;
        onShowingFlagsChange();
    }

    @Override
    public void hiding() {
        mMouseShowing = false;
        onShowingFlagsChange();
    }

    @Override
    public void moveTo(int x, int y) {
        CursorService cursor_service = cursorService();

        if (cursor_service == null) {
            return;
        }

        // The icon size is read on the first move after the service exists. If either half is
        // zero, the move is dropped and the size is read again on the next call.
        if (!mIconSizeInited) {
            mIconHalfWidth = cursor_service.getCursorWidth() / 2;
            mIconHalfHeight = cursor_service.getCursorHeight() / 2;

            if (mIconHalfWidth == 0 || mIconHalfHeight == 0) {
                Log.w(TAG, "moveTo(): ICON size is zero...");
                return;
            }

            mIconSizeInited = true;
        }

        final int old_top = mCursorTop;
        // Subtracting half the icon size centres the icon on the given point.
        mCursorLeft = x - mIconHalfWidth;
        mCursorTop = y - mIconHalfHeight;
        final int new_top = mCursorTop;

        if (!mHasPendingDrawTask) {
            mHasPendingDrawTask = true;
            // Example: the last draw was 10 ms ago, so the delay is 1000/30 = 33 (integer
            // division) minus 10, giving 23 ms. If it was 40 ms ago, the draw is posted with no
            // delay.
            long gap_time = System.currentTimeMillis() - mLastDrawingTime;
            long delayed_draw = 0;
            if (gap_time < 1000 / LIMITED_FPS) {
                delayed_draw = 1000 / LIMITED_FPS - gap_time;
            }
            mCursorControlThreadHandler.postDelayed(mDrawMouse, delayed_draw);
        }

        // Only vertical movement reaches the activity, as the signed change in top. The values are
        // captured in finals so the runnable can use them.
        if (old_top != new_top) {
            mMainThreadHandler.post(new Runnable() {
                public void run() {
                    mActivity.handleGradientBlueEffect(new_top -old_top);
                }
            });
        }
    }

    @Override
    public int getPointerX() {
        // Adds back half the icon width, so this returns the x passed to the last moveTo once the
        // icon size is known.
        return mCursorLeft + mIconHalfWidth;
    }

    @Override
    public int getPointerY() {
        return mCursorTop + mIconHalfHeight;
    }

    @Override
    public void onClick() {
        mActivity.startTouchPointAnimation(getPointerX(),getPointerY());
        mActivity.tapOnPosition(getPointerX(),getPointerY());
    }

    @Override
    public void onDragStart() {
        mActivity.dragOnPosition(getPointerX(),getPointerY(), true);
    }

    @Override
    public void onDragEnd() {
        mActivity.dragOnPosition(getPointerX(),getPointerY(), false);
    }

    @Override
    public void onDrag() {
        mActivity.dragMove(getPointerX(),getPointerY());
    }

    @Override
    public void clickOnPosition(double v_percent, double h_percent) {
        // v_percent scales the shell's width and h_percent its height. Example: a shell 1000 wide
        // with left 0 and v_percent 0.5 gives x = 500.
        int y = (int)(mActivity.getActiveShell().getHeight() * h_percent) + mActivity.getActiveShell().getTop() ;
        int x = (int)(mActivity.getActiveShell().getWidth() * v_percent) + mActivity.getActiveShell().getLeft() ;
        mActivity.tapOnPosition(x, y);
    }

    public void onScrollHintShow() {
        mScrollHintShowing = true;
        onShowingFlagsChange();
    }

    public void onScrollHintHide()
    {
        mScrollHintShowing = false;
        onShowingFlagsChange();
    }

    public void onEnterFullScreenVideo()
    {
        mInFullscreenVideo = true;
        onShowingFlagsChange();

    }

    public void onExitFullScreenVideo()
    {
        mInFullscreenVideo = false;
        onShowingFlagsChange();
    }

    public boolean isShowing() {
        return mMouseShowing;
    }

    private void onShowingFlagsChange() {
        // The cursor is shown only while the pointer is showing and neither a scroll hint nor
        // fullscreen video is active.
        final boolean visible =  mMouseShowing && !mScrollHintShowing && !mInFullscreenVideo;
        mCursorControlThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cursorService() != null) {
                    cursorService().ShowCursor(visible);
                }
            }
        });
    }

    private void turnCursorServiceOn() {
        Intent intent = createCursorServiceIntent();
        mActivity.startService(intent);
    }

    @SuppressWarnings("unused")
    private void turnCursorServiceOff() {
        Intent intent = createCursorServiceIntent();
        mActivity.stopService(intent);
    }

    private CursorService cursorService() {
        // This can be null before the service registers itself, so every caller checks for null.
        return ContentShellActivity.getSingletonGlobalHandlers().mCursorService;
    }

    private Intent createCursorServiceIntent() {
        Intent intent = new Intent();
        // This builds an explicit intent naming CursorService within this app's package.
        intent.setClassName(mActivity, CursorService.class.getName());
        intent.setPackage(mActivity.getPackageName());

        return intent;
    }

    private ContentShellActivity mActivity;
}
