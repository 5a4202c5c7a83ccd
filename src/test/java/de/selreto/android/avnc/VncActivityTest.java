package de.selreto.android.avnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.selreto.android.avnc.activity.VncActivity;
import de.selreto.android.scclib.etc.SccService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VncActivityTest {

    @Test
    public void startButtonEnabledAfterServiceConnects() {
        Application app = RuntimeEnvironment.getApplication();
        SccService service = Robolectric.buildService(SccService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SccService.class), service.onBind(null));
        VncActivity activity = Robolectric.buildActivity(VncActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button start = activity.findViewById(R.id.startButton);
        assertEquals(R.drawable.circle, shadowOf(start.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passwordStatus).getVisibility());
    }
}
