/*
 * Keeps its one running instance in a static field from onServiceConnected until onUnbind; every
 * static entry point returns false or does nothing while it is null. dispatchStroke and
 * takeScreenshot are package-private, so only code in the same package can call them. showOverlay
 * adds one view and hideOverlay removes it; the overlay field blocks a second add and a remove of
 * nothing. Accessibility events and interrupts are ignored.
 */
package de.selreto.android.scclib.etc;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import app.res.ui.layout.Layouts;

import de.selreto.android.scclib.activity.ScpActivity;

/**
 * The app's accessibility service: it carries a viewer's pointer input as gestures, takes
 * screenshots when there is no screen-capture consent and shows the overlay.
 */
public class AcService extends AccessibilityService {

    /**
     * Static, so code anywhere in the process reaches the service without binding to it.
     */
    private static AcService instance;
    /**
     * The overlay view currently added, or null; non-null means showOverlay has already added it.
     */
    private View overlay;

    public interface ScreenshotCallback {

        void onScreenshot(Bitmap bitmap);
    }

    public static boolean isConnected() {
        return instance != null;
    }

    /** Shows the overlay as an accessibility overlay; a tap on it opens the main activity. */
    public static void showOverlay() {
        if (instance != null && instance.overlay == null) {
            // Inflated with no parent; the window manager supplies the layout params when the view
            // is added.
            View view = LayoutInflater.from(instance).inflate(Layouts.overlay, null);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only finger-up starts the activity, so one tap opens it once even though
                    // down and move events also arrive. Returning true consumes all of them.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        instance.startActivity(ScreenCaptureBridge.createLaunchIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return true;
                }
            });
            // An accessibility service may add a TYPE_ACCESSIBILITY_OVERLAY window without the
            // overlay permission. FLAG_NOT_FOCUSABLE keeps key input going to the window behind
            // it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            ((WindowManager) instance.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            instance.overlay = view;
        }
    }

    public static void hideOverlay() {
        if (instance != null && instance.overlay != null) {
            ((WindowManager) instance.getSystemService(Context.WINDOW_SERVICE)).removeView(instance.overlay);
            instance.overlay = null;
        }
    }

    public static void startScpActivity(Context context) {
        // NEW_TASK is needed because context may not be an activity.
        context.startActivity(new Intent(context, ScpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Dispatches a stroke along path, lasting duration ms: a single point is a tap.
     */
    static boolean dispatchStroke(Path path, long duration) {
        if (instance == null)
            return false;
        // The stroke starts at time 0 and lasts at least 1 ms, since StrokeDescription rejects a
        // zero duration. For example, a duration of 0 becomes 1 ms, which makes a tap.
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, duration))).build();
        // Returns whether the system accepted the gesture; no callback reports when it completes.
        return instance.dispatchGesture(gesture, null, null);
    }

    /**
     * Takes a screenshot of the default display (API 30 and above); false when it can't.
     */
    static boolean takeScreenshot(final ScreenshotCallback callback) {
        // AccessibilityService.takeScreenshot exists only from API 30.
        if (instance == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;
        // The result callback runs on the main thread through getMainExecutor.
        instance.takeScreenshot(Display.DEFAULT_DISPLAY, instance.getMainExecutor(), new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult result) {
                // The screenshot arrives as a hardware buffer. The copy below gives the callback a
                // software ARGB_8888 bitmap whose pixels can be read.
                Bitmap bitmap = Bitmap.wrapHardwareBuffer(result.getHardwareBuffer(), result.getColorSpace());
                result.getHardwareBuffer().close();
                if (bitmap != null)
                    callback.onScreenshot(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
        return true;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The overlay is removed before instance is cleared, because hideOverlay needs the
        // instance to reach the window manager.
        hideOverlay();
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
