/*
 * A headless launcher: on creation it starts the overlay service and finishes at once, so no
 * window of its own stays on screen while the service keeps running.
 */
package de.selreto.android.scclib.v;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** *********************************************************************************************************************************************************************
 * Provides a means of running an overlay service.
 **********************************************************************************************************************************************************************/
public class VncOverlayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startService(new Intent(this, VncOverlayService.class));
		// Finishing right after starting the service keeps this activity out of the back stack.
		finish();
	}

}
