package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.input.keymap.KeyDef;
import app.input.keymap.KeycodeCharMap;
import app.input.keymap.KeycodeKeyMap;
import app.remote.LicensingCallbacks;
import app.remote.PbCallbacks;
import app.settings.BasePreferenceFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void keyMapsTranslateKeycodes() {
        assertEquals("a", KeycodeKeyMap.KEYCODE_30.getKey().getText().getNormal());
        assertEquals("A", KeycodeKeyMap.KEYCODE_30.getKey().getText().getShifted());
        assertEquals(KeyDef.KEY_SHIFT, KeycodeKeyMap.KEYCODE_54.getKey());
        assertNull(KeyDef.KEY_ENTER.getText().getShifted());
        assertEquals('q', KeycodeCharMap.KEYCODE_16.getCode());
        assertEquals(-1, KeycodeCharMap.KEYCODE_42.getCode());
        assertEquals('-', KeycodeCharMap.KEYCODE_545.getCode());
    }

    @Test
    public void licensingCallbacksReachTheStubThroughAProxy() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        final LicensingCallbacks.Stub stub = new LicensingCallbacks.Stub() {
            @Override public void onLicensed() { calls.add("licensed"); }
            @Override public void onDenied() { calls.add("denied"); }
            @Override public void onResult(int code) { calls.add("result " + code); }
            @Override public void onExpired() { calls.add("expired"); }
            @Override public void onFinished() { calls.add("finished"); }
            @Override public void onError() { calls.add("error"); }
        };
        LicensingCallbacks proxy = LicensingCallbacks.Stub.asInterface(remote(stub));
        proxy.onFinished();
        proxy.onError();
        proxy.onResult(5);
        proxy.onLicensed();
        proxy.onDenied();
        proxy.onExpired();
        assertEquals(List.of("finished", "error", "result 5", "licensed", "denied", "expired"), calls);
    }

    @Test
    public void playbackCallbacksReachTheStubThroughAProxy() throws RemoteException {
        final List<String> calls = new ArrayList<>();
        PbCallbacks.Stub stub = new PbCallbacks.Stub() {
            @Override public void onPlay() { calls.add("play"); }
            @Override public void onSeek(int code) { calls.add("seek " + code); }
            @Override public void onReady() { calls.add("ready"); }
            @Override public void onVolume(int code) { calls.add("volume " + code); }
        };
        PbCallbacks proxy = PbCallbacks.Stub.asInterface(remote(stub));
        proxy.onVolume(500);
        proxy.onSeek(250);
        proxy.onPlay();
        proxy.onReady();
        assertEquals(List.of("volume 500", "seek 250", "play", "ready"), calls);
    }

    /** A binder of another process: no local interface, every call a transaction. */
    private static IBinder remote(final Binder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    public static class StateFragment extends BasePreferenceFragment {
    }

    @Test
    public void preferenceFragmentShowsStateAndProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StateFragment fragment = new StateFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "state").commitNow();
        fragment.onStateChanged(2);
        fragment.onProgressChanged(40);
        assertEquals("State 2, progress 40%", fragment.getPreferenceScreen().getSummary().toString());
    }
}
