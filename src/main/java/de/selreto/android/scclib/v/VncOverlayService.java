/*
 * Owns one overlay window for its lifetime: it builds the window after the base service is created
 * and removes it when the service is destroyed.
 */
package de.selreto.android.scclib.v;

import de.selreto.android.scclib.etc.OverlayService;

/** *********************************************************************************************************************************************************************
 * Implementation of an Overlay Service
 **********************************************************************************************************************************************************************/
public class VncOverlayService extends OverlayService {

	private VncOverlayWindow overlay;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built after super.onCreate so the base service's setup has run before this service is
		// handed to the window.
		overlay = new VncOverlayWindow(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Guards against a destroy where the window was never assigned.
		if (overlay != null) {
			overlay.removeOverlay();
		}
	}
}
