/*
 * Drives MainActivity through the permission result and the consent result with Robolectric, and
 * checks which service start, if any, comes out. On the granted path, the recorded start intent is
 * also handed to AudioBridgeService through AndroidHost, whose projection supplies the consent
 * data, and the test waits for captured samples to be played.
 */
package com.pelmeza.demusifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same order as MainActivity requests them.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
    };
    private static final int[] GRANTED = {
            PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED
    };

    @Rule
    public final AndroidHost host = new AndroidHost();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void grantedConsentStartsTheCapturingService() {
        // MUSIC is at 8 before consent, so the baseline read in onActivityResult must come out as
        // 8 in both the extra and the preference.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // setup runs onCreate, which starts the permission request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granting on the shadow matters, because onRequestPermissionsResult checks
        // checkSelfPermission and not the grantResults array passed in.
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS, GRANTED);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, host.projection.grant());

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AudioBridgeService.class.getName(), start.getComponent().getClassName());
        assertEquals(8, start.getIntExtra(AudioBridgeService.EXTRA_MEDIA_BASE_VOLUME, -1));
        assertEquals(8, app.getSharedPreferences(app.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getInt(AudioBridgeService.PREF_MEDIA_BASE_VOLUME, -1));
        assertTrue(activity.isFinishing());

        // Feeding the recorded start intent to the service shows that it carries a usable grant:
        // playback reaches the speaker.
        host.start(start);
        AndroidHost.await(() -> host.speaker.samples().length >= 2048);
    }

    @Test
    public void deniedPermissionOrDeclinedConsentStartsNothing() {
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The denied array matters less than the fact that nothing was granted on the shadow, so
        // checkSelfPermission fails and the activity finishes.
        denied.onRequestPermissionsResult(1, PERMISSIONS, new int[] {
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Only the permission request was started; no consent was asked for.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(denied).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(denied).getNextStartedActivityForResult());
        assertTrue(denied.isFinishing());

        MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(PERMISSIONS);
        declined.onRequestPermissionsResult(1, PERMISSIONS, GRANTED);
        ShadowActivity.IntentForResult consent = shadowOf(declined).getNextStartedActivityForResult();
        // A cancelled consent with null data finishes the activity without starting a service.
        shadowOf(declined).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(declined.isFinishing());
    }
}
