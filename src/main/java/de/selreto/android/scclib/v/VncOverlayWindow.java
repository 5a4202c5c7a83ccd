/*
 * Inflates the overlay layout and reacts to a released touch by opening the screen-capture app's
 * launch activity in a new task. Press and move events are ignored, and the layout, gravity and
 * visibility hooks just defer to OverlayView.
 */
package de.selreto.android.scclib.v;

import android.content.Intent;
import android.view.MotionEvent;

import app.res.ui.layout.Layouts;

import de.selreto.android.scclib.etc.OverlayService;
import de.selreto.android.scclib.etc.OverlayView;
import de.selreto.android.scclib.etc.ScreenCaptureBridge;

/** *********************************************************************************************************************************************************************
 * OverlayView that represents the overlay element. Mainly used to define which view to use.
 * 
 **********************************************************************************************************************************************************************/
public class VncOverlayWindow extends OverlayView {

	/**
	 * 
	 * @param service Reference to the service instantiating this overlay
	 */
	public VncOverlayWindow(OverlayService service) {
		// Hands the owning service, the overlay layout and the value 1 to OverlayView.
		super(service, Layouts.overlay, 1);
	}

	@Override
	protected void onLayoutInflated() {
		super.onLayoutInflated();
		
	}

	@Override
	public int getGravity() {
		return super.getGravity();
	}

	@Override
	protected void onTouchDown(MotionEvent event) {
		
	}

	@Override
	protected void onTouchMove(MotionEvent event) {
	
		
	}

	@Override
	protected void onTouchUp(MotionEvent event) {
		// Only the release acts, so any tap or drag that ends on the overlay opens the activity.
		Intent mainActivity = ScreenCaptureBridge.createLaunchIntent();
		// NEW_TASK is required because the start comes from a service context, not from an
		// activity.
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(mainActivity);
		
	}

	@Override
	protected void onVisibilityShown() {
		super.onVisibilityShown();
		
	}

}
