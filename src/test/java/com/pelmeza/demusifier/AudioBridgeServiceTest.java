/*
 * Checks AudioBridgeService under Robolectric, with AndroidHost standing in for the projection
 * grant, the audio policy service, the apps' playback and the speaker. Each test starts the
 * service through host.start with an intent shaped like MainActivity's. It then advances the main
 * looper and sleeps in real time, so that both the capture thread and posted work run. The
 * assertions cover the volume profile, the foreground notification, the wake lock and sample-exact
 * passthrough, and each way a session ends: destroy, projection stop, read error and thirty
 * seconds of silence.
 */
package com.pelmeza.demusifier;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_NOTIFICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AudioBridgeServiceTest {

    /**
     * The rule registers the fake audio service and capture source before each test and destroys
     * every service it started afterwards.
     */
    @Rule
    public final AndroidHost host = new AndroidHost();

    private final Context context = RuntimeEnvironment.getApplication();
    private AudioManager audio;

    /**
     * Known levels before each test: a restore shows up as MUSIC returning to 9, and NOTIFICATION
     * goes from 5 to 1 while running and to 7 after.
     */
    @Before
    public void setVolumes() {
        audio = context.getSystemService(AudioManager.class);
        audio.setStreamVolume(STREAM_MUSIC, 9, 0); // of 15
        audio.setStreamVolume(STREAM_NOTIFICATION, 5, 0); // of 7
    }

    @Test
    public void grantedStartMutesMediaAndPlaysTheCapturedPcmUnchanged() {
        ServiceController<AudioBridgeService> service = host.start(host.grantedStart(9));

        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(ongoing);
        assertEquals("Capturing permitted app playback",
                ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals(1, audio.getStreamVolume(STREAM_NOTIFICATION)); // round(7 * 0.2)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Apps hands out one buffer per 32 ms read, so waiting for 4096 samples lets several
        // buffers pass through capture and playback.
        AndroidHost.await(() -> host.speaker.samples().length >= 4096);
        short[] played = host.speaker.samples();
        // Each sample must be its predecessor plus one, as Apps produces them, so any dropped,
        // repeated or altered sample breaks the chain; the short cast lets a wrap from 32767 to
        // -32768 pass.
        for (int i = 1; i < played.length; i++) {
            assertEquals("sample " + i, (short) (played[i - 1] + 1), played[i]);
        }
    }

    @Test
    public void startWithoutAGrantIsRefused() {
        // Two refused starts: an intent with no extras, and a full grant whose result code says
        // the consent was cancelled.
        Intent cancelled = host.grantedStart(9).putExtra("resultCode", Activity.RESULT_CANCELED);
        for (Intent intent : new Intent[] {new Intent(), cancelled}) {
            ServiceController<AudioBridgeService> service = host.start(intent);

            // A refused start never goes to the foreground, stops itself and leaves both volumes
            // at the levels from setVolumes.
            assertNull(shadowOf(service.get()).getLastForegroundNotification());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));
            assertEquals(5, audio.getStreamVolume(STREAM_NOTIFICATION));
        }
    }

    @Test
    public void useGrantedReusesTheRunningInstancesGrantOnly() {
        ServiceController<AudioBridgeService> service = host.start(host.grantedStart(9));
        // ACTION_USE_GRANTED reaches the same running instance as start id 2; starts reaching 2
        // shows that the kept grant began a second session.
        service.withIntent(new Intent(AudioBridgeService.ACTION_USE_GRANTED)).startCommand(0, 2);

        assertEquals(2, host.projection.starts);
        int before = host.speaker.samples().length;
        AndroidHost.await(() -> host.speaker.samples().length > before + 2048);
        // The new session replaced the old one, whose late stop callback leaves it running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Exactly one capture thread, counted by name, means the first session's thread ended
        // rather than running beside the new one.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("audio-capture")).count());
        service.destroy();

        // An instance created after the first was destroyed has no kept grant: it stops itself,
        // and no further projection start happens.
        ServiceController<AudioBridgeService> fresh =
                host.start(new Intent(AudioBridgeService.ACTION_USE_GRANTED));
        assertTrue(shadowOf(fresh.get()).isStoppedBySelf());
        assertEquals(2, host.projection.starts);
    }

    @Test
    public void stopRestoresTheBaselineOnlyWhenTheProfileIsOwned() {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Granted but with no baseline extra, so the service must fall back to the saved
        // preference or else to the computed default.
        Intent noBaseline = host.grantedStart(0);
        noBaseline.removeExtra(AudioBridgeService.EXTRA_MEDIA_BASE_VOLUME);

        // From the start extra.
        host.start(host.grantedStart(4)).destroy();
        assertEquals(4, audio.getStreamVolume(STREAM_MUSIC));
        // NOTIFICATION comes back at 7, its maximum, not at the 5 set in setVolumes.
        assertEquals(7, audio.getStreamVolume(STREAM_NOTIFICATION));

        // Else from the saved preference.
        prefs.edit().putInt(AudioBridgeService.PREF_MEDIA_BASE_VOLUME, 6).commit();
        host.start(noBaseline).destroy();
        assertEquals(6, audio.getStreamVolume(STREAM_MUSIC));

        // A 0 baseline gives 60% of the maximum.
        host.start(host.grantedStart(0)).destroy();
        // With the maximum of 15, 60% gives 9.
        assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));

        // An unknown one too, and at least 1.
        prefs.edit().remove(AudioBridgeService.PREF_MEDIA_BASE_VOLUME).commit();
        // 60% of a maximum of 1 is 0.6, and the result must still be at least 1.
        shadowOf(audio).setStreamMaxVolume(1);
        host.start(noBaseline).destroy();
        assertEquals(1, audio.getStreamVolume(STREAM_MUSIC));

        // Neither owned by this process nor flagged as applied: the user's volumes stay.
        audio.setStreamVolume(STREAM_MUSIC, 0, 0);
        host.start(new Intent()).destroy();
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));

        // The saved flag of a process that died mid-session restores, once.
        prefs.edit().putBoolean(AudioBridgeService.PREF_PROFILE_APPLIED, true).commit();
        // The flag alone triggers this restore; with no saved baseline and a maximum of 1 the
        // level comes out as 1, and the flag is then cleared.
        host.start(new Intent()).destroy();
        assertEquals(1, audio.getStreamVolume(STREAM_MUSIC));
        assertFalse(prefs.getBoolean(AudioBridgeService.PREF_PROFILE_APPLIED, true));
    }

    @Test
    public void thirtySecondsOfSilenceBeepsThenRestoresAndStops() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ServiceController<AudioBridgeService> playing = host.start(host.grantedStart(9));
        // 35 simulated seconds with the ramp audible must not trigger the idle stop.
        for (int s = 0; s < 35; s++) {
            main.idleFor(Duration.ofSeconds(1));
            AndroidHost.sleep(100); // the capture thread sees the new time
        }
        assertFalse(shadowOf(playing.get()).isStoppedBySelf());
        playing.destroy();

        host.apps.audible = false;
        ServiceController<AudioBridgeService> silent = host.start(host.grantedStart(9));
        // At 29 seconds there is no beep yet; the next second crosses the 30-second threshold.
        main.idleFor(Duration.ofSeconds(29));
        assertFalse(beepQueued());
        main.idleFor(Duration.ofSeconds(1));
        assertTrue(beepQueued());
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
        // 1100 ms after the beep, the service has stopped itself, restored MUSIC to the baseline 9
        // and ended the projection.
        main.idleFor(Duration.ofMillis(1100));
        assertTrue(shadowOf(silent.get()).isStoppedBySelf());
        assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));
        assertTrue(host.projection.stopped);
    }

    @Test
    public void endingTheProjectionTearsDownRestoresAndStops() throws Exception {
        ServiceController<AudioBridgeService> service = host.start(host.grantedStart(9));
        // Stop calls the callback that the service registered in start, as the system would;
        // idling the main looper runs whatever work that posts.
        host.projection.stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals(7, audio.getStreamVolume(STREAM_NOTIFICATION));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aReadErrorReportsTheReasonAndTearsDownOnce() {
        ServiceController<AudioBridgeService> service = host.start(host.grantedStart(9));
        host.apps.readError = AudioRecord.ERROR_INVALID_OPERATION;
        AndroidHost.await(() -> shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();

        // The failure is reported in its own notification under id 1002, separate from the
        // foreground one.
        Notification failure = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(1002);
        assertEquals("Demusifier stopped", failure.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Capture stopped unexpectedly: AudioRecord.read error -3",
                failure.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A single restoring gate entry shows the volumes were restored once, even though the
        // session ended and the service stopped itself.
        assertEquals(1, ShadowLog.getLogsForTag("Demusifier").stream()
                .filter(log -> log.msg.startsWith("volume-restore gate") && log.msg.endsWith("restoring"))
                .count());
    }

    @Test
    public void destroyTearsDownRestoresAndReleasesTheWakeLock() {
        ServiceController<AudioBridgeService> service = host.start(host.grantedStart(9));
        service.destroy();

        assertTrue(host.projection.stopped);
        assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));
        assertEquals(7, audio.getStreamVolume(STREAM_NOTIFICATION));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static boolean beepQueued() {
        return ShadowLog.getLogsForTag("Demusifier").stream()
                .anyMatch(log -> log.msg.startsWith("media-idle: stop beep queued"));
    }
}
