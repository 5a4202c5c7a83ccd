/*
 * Base for views shown as floating system windows from an OverlayService. The constructor inflates
 * the given layout into the view, adds it to the WindowManager as a WRAP_CONTENT, non-focusable
 * window and then applies the default visibility. Subclasses handle down, up and move touches and
 * can override hooks for inflation, layout parameters, gravity and visibility. Every visibility
 * request is also reported to the service, which updates or stops the foreground notification for
 * this overlay's id.
 */
package de.selreto.android.scclib.etc;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.ui.Strings;

public abstract class OverlayView extends RelativeLayout {

    protected Service service;

    private int overlayId = 0;
    protected WindowManager.LayoutParams layoutParams;
    private int layoutId;

    /**
     * init runs inside the constructor, so overridden hooks such as onLayoutInflated run before
     * the subclass's own fields are initialised.
     */
    public OverlayView(OverlayService service, int layoutId, int overlayId) {
        super(service);
        this.service = service;
        this.layoutId = layoutId;
        this.overlayId = overlayId;
        init();
    }

    private void inflateLayout() {
        Context context = getContext();
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this);
        onLayoutInflated();
    }

    private void createLayoutParams() {
        final int type;
        // TYPE_APPLICATION_OVERLAY is required from O onward; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // FLAG_NOT_FOCUSABLE lets key input go to the windows behind. FLAG_WATCH_OUTSIDE_TOUCH
        // delivers ACTION_OUTSIDE for touches outside the view.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        layoutParams.gravity = getLayoutGravity();
        onLayoutParamsCreated();
    }

    protected void addOverlay() {
        createLayoutParams();

        try {
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .addView(this, layoutParams);
        } catch (Exception e) {
            Toast.makeText(getContext(), Strings.system_overlay_not_found, Toast.LENGTH_LONG).show();
        }
        // Calling super skips the overridden setVisibility, so this hiding sends no notification
        // update. updateVisibility in init then sets the real state, and the change from GONE
        // passes the equality check.
        super.setVisibility(View.GONE);
    }

    public void removeOverlay() {
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .removeView(this);
    }

    protected void init() {

        inflateLayout();
        addOverlay();
        updateVisibility();
    }

    protected int getLeftOnScreen() {
        int[] coordinates = new int[2];
        getLocationOnScreen(coordinates);
        return coordinates[0];
    }

    public OverlayService getService() {
        // The cast holds because the constructor hands the service to the superclass as the view's
        // context.
        return (OverlayService) getContext();
    }


    protected int getTopOnScreen() {
        int[] coordinates = new int[2];
        getLocationOnScreen(coordinates);
        return coordinates[1];
    }


    /**
     * onVisibilityShown runs after the VISIBLE request even when canChangeVisibility refused the
     * change.
     */
    public void updateVisibility() {
        if (!isVisibleByDefault()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            onVisibilityShown();
        }
    }


    protected abstract void onTouchMove(MotionEvent event);
    protected abstract void onTouchDown(MotionEvent event);
    protected abstract void onTouchUp(MotionEvent event);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onTouchDown(event);
        } else
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            onTouchUp(event);
        } else
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            onTouchMove(event);
        }
        // The result of RelativeLayout is returned, so dispatching to the abstract handlers does
        // not by itself consume the event.
        return super.onTouchEvent(event);
    }

    public boolean isVisibleByDefault() {
        return true;
    }

    protected void onLayoutInflated() {
    }

    protected void onLayoutParamsCreated() {
    }

    @Override
    public void setVisibility(int visibility) {
        // The service is notified on every call, even when the visibility already matches or
        // canChangeVisibility declines. The flag sent is the inverse of isOverlayFocusable.
        if (visibility == View.VISIBLE) {
            getService().updateNotification(overlayId, !isOverlayFocusable());
        } else {
            getService().stopForegroundNotification(overlayId, !isOverlayFocusable());
        }
        if (getVisibility() != visibility) {
            if (canChangeVisibility(visibility)) {
                super.setVisibility(visibility);
            }
        }
    }

    protected boolean canChangeVisibility(int newVisibility) {
        return true;
    }

    protected void onVisibilityShown() {
    }

    public int getLayoutGravity() {
        return Gravity.TOP;
    }

    protected boolean isOverlayFocusable() {
        return true;
    }

}
