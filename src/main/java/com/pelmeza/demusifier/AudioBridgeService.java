/*
 * Bridges permitted app playback through native processing and back out to the speaker while MEDIA
 * output is muted. onStartCommand gets a MediaProjection from the start intent or a cached grant
 * and applies the volume profile. startCaptureAndPlayback then opens an AudioRecord and an
 * AudioTrack and starts two threads: capture reads 1024-byte chunks into
 * NativeBridge.captureWrite, and playback drains NativeBridge.playbackRead into the track. The
 * threads share only the volatile running flag, failureHandled and, for track writes,
 * playbackLock; every teardown runs on the main thread as stopCaptureAndPlayback followed by
 * restoreVolumeProfile. A 1 Hz main-thread poll ends the session with a beep after 30 s of
 * captured silence.
 */
package com.pelmeza.demusifier;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Foreground service that turns a granted {@link MediaProjection} into the native bridge.
 *
 * <p>Two threads run the pass-through path for as long as the service is alive:
 * <ul>
 *   <li><b>Capture</b> — pulls PCM from an {@link AudioRecord} built on the projection via
 *       {@link AudioPlaybackCaptureConfiguration} (so only permitted playback is included) and
 *       feeds it into native via {@link NativeBridge#captureWrite(byte[], int)}.</li>
 *   <li><b>Playback</b> — continuously drains processed output from {@link NativeBridge#playbackRead}
 *       and writes it to an {@link AudioTrack}.</li>
 * </ul>
 *
 * <p>An ongoing notification is shown for the foreground requirement, and the granted
 * {@link MediaProjectionManager} result intent is held only for the active service lifetime.
 */
public class AudioBridgeService extends Service {

    private static final String TAG = "Demusifier";

    /** Capture and playback sample rate. */
    private static final int SAMPLE_RATE = 16000;
    /**
     * At 16 kHz one 512-frame chunk covers 32 ms, so the capture thread calls captureWrite about
     * 31 times per second.
     */
    private static final int CHUNK_FRAMES = 512; // 512 mono frames -> 1024 bytes per pass.

    /**
     * How long the captured output must stay silent before the silence-based auto-stop engages:
     * the stop beep then plays, and the service restores the volume and stops ~1.1 s later.
     */
    private static final long MEDIA_IDLE_STOP_MS = 30_000L;

    /**
     * Average absolute sample amplitude (out of 32768) at or below which a captured chunk is
     * treated as silent.
     */
    private static final int MEDIA_SILENCE_AVG_ABS = 24;

    /** Length of the synthesized stop beep, written to the playback track just before stopping. */
    private static final int STOP_BEEP_MS = 900;

    private static final String WAKE_LOCK_TAG = "Demusifier:capture";

    /** Id of the ongoing foreground notification, removed when the service stops. */
    private static final int NOTIFICATION_ID = 1001;
    /** Id of the failure notification, apart from the ongoing one so it stays after the stop. */
    private static final int FAILURE_NOTIFICATION_ID = 1002;

    /** Action this service listens for to reuse the already granted projection result. */
    public static final String ACTION_USE_GRANTED = "com.pelmeza.demusifier.USE_GRANTED";

    private MediaProjectionManager projectionManager;

    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private Thread captureThread;
    private Thread playbackThread;
    private MediaProjection projection;
    /** CPU-only partial wake lock, held while capture runs so the device can't doze mid-session. */
    private PowerManager.WakeLock wakeLock;
    /**
     * Cleared to end both loops; each thread checks it at the top of every pass, so clearing it
     * takes effect after the current read, write or 5 ms sleep.
     */
    private volatile boolean running;

    /**
     * Set once a capture/playback pipeline failure has been handed to the main thread, so repeated
     * failures from the capture/playback threads post the teardown only once.
     */
    private volatile boolean failureHandled;

    /** Set once the single failure/error teardown has run, so it cannot be repeated. */
    private boolean teardownDone;

    private Handler mainHandler;

    /**
     * Zero until the first successful start stores the grant; onDestroy resets it and grantedData,
     * so ACTION_USE_GRANTED only reuses a grant within one service instance.
     */
    private int grantedResultCode = 0;
    private Intent grantedData;

    /** Serialises writes to the playback track between the playback thread and the stop beep. */
    private final Object playbackLock = new Object();

    // ---- Media-volume profile -------------------------------------------------------------
    //
    // While capture runs, MEDIA (STREAM_MUSIC) output is forced to 0 so the unprocessed app
    // audio is not heard, and STREAM_NOTIFICATION is lowered. On stop the pre-capture MEDIA
    // baseline is restored, or a default level if that baseline was 0 or unknown.
    //
    // The baseline comes from the start intent extra when present; otherwise it is read from
    // SharedPreferences.
    //
    // The restore is GATED: it only runs when this process applied the profile or the persisted
    // applied flag is set.

    /** SharedPreferences flag persisting that the capture volume profile is applied. */
    public static final String PREF_PROFILE_APPLIED = "volumeProfileApplied";
    /**
     * SharedPreferences key holding the pre-capture MEDIA base volume, read when the start intent
     * carries no baseline.
     */
    public static final String PREF_MEDIA_BASE_VOLUME = "mediaBaseVolume";
    /** Intent extra carrying the baseline for this service start. */
    public static final String EXTRA_MEDIA_BASE_VOLUME = "mediaBaseVolume";
    /** In-memory mirror of {@link #PREF_PROFILE_APPLIED} for the current process's live stop path. */
    private static volatile boolean volumeProfileActive = false;
    /**
     * Stays UNKNOWN (-1) until onStartCommand reads an intent extra or the saved preference; a
     * value from an earlier start of this instance is kept unless a new intent supplies one.
     */
    private int mediaBaseVolume = VolumeProfile.UNKNOWN;

    /** True when this process applied (or is applying) the capture volume profile. */
    public static boolean isVolumeProfileActive() {
        // Reads only the per-process static flag; after a process restart it is false even if
        // PREF_PROFILE_APPLIED is still true.
        return volumeProfileActive;
    }

    // ---- Silence-based auto-stop ----------------------------------------------------------
    //
    // After MEDIA_IDLE_STOP_MS of SILENCE in the captured output, a synthesized stop beep is
    // written and played once to confirm the stop, then the projection is stopped and the MEDIA
    // volume restored. While captured audio is audible, the capture thread keeps moving the
    // last-audible timestamp forward, so the 1 Hz poll never reaches the limit mid-playback.

    /** Last elapsedRealtime() at which the captured output was judged audible. */
    private volatile long lastAudibleElapsedMs;
    /** Completion trigger, run once the captured output has been silent for 30 s. */
    private final Runnable mediaIdleStop = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "media-idle: STOP FIRED (no captured audio for " + (MEDIA_IDLE_STOP_MS / 1000)
                    + "s); beeping then stopping");
            // The beep goes onto the still-running track, so it plays after any processed audio
            // already queued there.
            playStopBeep();
            // Let the beep play out, then restore the MEDIA volume and stop the service.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 1100 ms after the beep is queued (900 ms of beep plus a 200 ms margin),
                    // on the main thread.
                    autoStopForMediaIdle();
                }
            }, STOP_BEEP_MS + 200L);
        }
    };

    /**
     * Periodic check that turns capture-level silence into the 30 s idle stop, so brief in-stream
     * gaps do not stop the service between words/sentences.
     */
    private final Runnable mediaIdleCheck = new Runnable() {
        @Override
        public void run() {
            // If a teardown has already cleared running, the poll ends here without rescheduling
            // itself.
            if (!running) return;
            // elapsedRealtime keeps counting through deep sleep, so the timeout does not stretch
            // while the device is idle.
            long silentFor = SystemClock.elapsedRealtime() - lastAudibleElapsedMs;
            // Example: last audible chunk at 100000 ms and now 130000 ms gives 30000, which fires
            // the stop; at 129999 the poll is rescheduled. Once fired, the poll does not post
            // itself again.
            if (silentFor >= MEDIA_IDLE_STOP_MS) {
                // Shared completion path: restore volume and stop.
                mediaIdleStop.run();
            } else {
                mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        projectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuse needs all three: the reuse action, a stored RESULT_OK code and stored data;
        // otherwise the result comes from the intent's "resultCode" and "data" extras.
        final boolean reuseGrant = intent != null && ACTION_USE_GRANTED.equals(intent.getAction())
                && grantedResultCode == Activity.RESULT_OK && grantedData != null;
        final int resultCode;
        final Intent data;
        if (reuseGrant) {
            resultCode = grantedResultCode;
            data = grantedData;
        } else {
            // A null intent yields 0, which is not RESULT_OK, so it falls into the abort below.
            resultCode = intent != null
                    ? intent.getIntExtra("resultCode", Activity.RESULT_CANCELED) : 0;
            data = intent != null ? intent.getParcelableExtra("data") : null;
        }
        // This exit comes before startForeground and before the volume profile is applied, so
        // nothing needs restoring here.
        if (resultCode != Activity.RESULT_OK || data == null || projectionManager == null) {
            Log.e(TAG, "missing MediaProjection result; not starting capture");
            NativeBridge.setAudioActive(false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Take the MEDIA baseline from the start intent when it carries one.
        if (intent != null && intent.hasExtra(EXTRA_MEDIA_BASE_VOLUME)) {
            mediaBaseVolume = intent.getIntExtra(EXTRA_MEDIA_BASE_VOLUME, VolumeProfile.UNKNOWN);
        }
        // Also reached when the extra was present but held UNKNOWN.
        if (mediaBaseVolume == VolumeProfile.UNKNOWN) {
            // Fall back to the persisted baseline.
            SharedPreferences prefs =
                    getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
            mediaBaseVolume = prefs.getInt(PREF_MEDIA_BASE_VOLUME, VolumeProfile.UNKNOWN);
        }

        // Runs before getMediaProjection, which on recent Android versions requires the service to
        // already be in the foreground.
        startForeground(NOTIFICATION_ID, buildNotification());

        // Mute the unprocessed app audio and lower notifications; this instance owns the restore.
        applyVolumeProfile();

        // A start while a session runs replaces it: end the old pipeline and projection first.
        if (projection != null) {
            stopCaptureAndPlayback();
        }
        projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null) {
            Log.e(TAG, "getMediaProjection returned null");
            NativeBridge.setAudioActive(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only a fresh grant is cached; a reused grant is already stored.
        if (!reuseGrant) {
            grantedResultCode = resultCode;
            grantedData = data;
        }

        // Fires when the user or system ends the projection, and also after stopCaptureAndPlayback
        // calls projection.stop(). It runs on the main looper, so it never overlaps the other
        // teardowns. A repeat is harmless: the stopped fields are already null, and
        // restoreVolumeProfile finds both flags cleared and skips. A projection replaced by a
        // later start leaves the new session alone.
        final MediaProjection session = projection;
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (projection != null && projection != session) return;
                Log.i(TAG, "projection stopped by user/system");
                NativeBridge.setAudioActive(false);
                stopCaptureAndPlayback();
                restoreVolumeProfile();
                stopSelf();
            }
        }, new Handler(Looper.getMainLooper()));

        // The wake lock is acquired only after both audio objects are built, so an early setup
        // failure never leaves it held.
        if (!startCaptureAndPlayback()) {
            // Audio setup failed: clear the bridge state, release what was set up and stop.
            NativeBridge.setAudioActive(false);
            stopCaptureAndPlayback();
            restoreVolumeProfile();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Marked active only after both threads have started, so native is never told audio is
        // active when no capture is running.
        NativeBridge.setAudioActive(true);
        return START_NOT_STICKY;
    }

    /**
     * Builds the capture + playback audio objects from the projection and starts the two
     * forwarding threads. Returns false (with the failed audio object released) if either could
     * not be created, so the caller clears the audio-active state instead of claiming a dead
     * capture is running.
     */
    private boolean startCaptureAndPlayback() {
        // Unprocessed app/game audio out of AudioRecord.
        AudioFormat capturePcm = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        // Include media, games, and unknown-usage audio.
        AudioPlaybackCaptureConfiguration config =
                new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();

        // The buffer is at least 4096 bytes (2048 frames, 128 ms at 16 kHz), even when the
        // platform minimum is smaller.
        int minCapture = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // setAudioPlaybackCaptureConfig makes this record read other apps' playback rather than a
        // microphone; it needs the RECORD_AUDIO permission and a live projection.
        audioRecord = new AudioRecord.Builder()
                .setAudioFormat(capturePcm)
                .setBufferSizeInBytes(Math.max(minCapture, 4096))
                .setAudioPlaybackCaptureConfig(config)
                .build();
        // The builder can return an uninitialised object instead of throwing; checking the state
        // keeps a thread from starting on a dead record.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord failed to initialise (playback capture)");
            audioRecord.release();
            audioRecord = null;
            return false;
        }

        // Processed output on a notification-usage track, which the capture above does not match.
        AudioFormat playbackPcm = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();
        // The 8192-byte floor is 4096 frames, about 256 ms of queued output at 16 kHz.
        int minPlayback = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // NOTIFICATION usage plays on the notification stream, which stays audible (lowered) while
        // MEDIA is 0, and matches none of the captured usages, so processed output is not fed back
        // into capture.
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(playbackPcm)
                .setBufferSizeInBytes(Math.max(minPlayback, 8192))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack failed to initialise");
            audioTrack.release();
            audioTrack = null;
            return false;
        }

        // Hold a CPU-only lock for the whole capture session so a screen-off / idle device keeps
        // servicing the pass-through (and the threads are not descheduled). Every exit runs
        // stopCaptureAndPlayback, which releases this lock.
        acquireWakeLock();

        // Clear the failure state left from a prior session, so a later audio failure can
        // actually be observed.
        failureHandled = false;
        // stopCaptureAndPlayback sets teardownDone to true, so without this reset handleFailure
        // would ignore every failure in a second session.
        teardownDone = false;

        // Must be set before the threads start; each loop exits at once if it reads false.
        running = true;
        captureThread = new Thread(this::captureLoop, "audio-capture");
        playbackThread = new Thread(this::playbackLoop, "audio-playback");
        captureThread.start();
        playbackThread.start();

        // Arm the capture-level silence auto-stop: a 1 Hz poll against the last audible time.
        Log.i(TAG, "capture started; arming media-idle monitor (capture-level)");
        // Starts the silence clock now, so the first 30 s count from capture start rather than
        // from an older timestamp.
        lastAudibleElapsedMs = SystemClock.elapsedRealtime();
        mainHandler.postDelayed(mediaIdleCheck, 1000L);
        return true;
    }

    /** Acquires the CPU-only partial wake lock guarding capture. Idempotent. */
    private void acquireWakeLock() {
        // The isHeld check makes a second call a no-op while the earlier lock is still held.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            Log.w(TAG, "PowerManager unavailable; running without a wake lock");
            return;
        }
        try {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            // Non-reference-counted so every release() below fully drops the lock regardless of how
            // teardown paths interleave.
            wakeLock.setReferenceCounted(false);
            // Acquired without a timeout; releaseWakeLock is the only place it is dropped.
            wakeLock.acquire();
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot acquire the partial wake lock: " + e);
            wakeLock = null;
        }
    }

    /** Releases the capture wake lock if held. Idempotent and safe to call from any teardown path. */
    private void releaseWakeLock() {
        // The field is cleared before releasing, so a second call sees null and returns.
        PowerManager.WakeLock lock = wakeLock;
        wakeLock = null;
        if (lock == null) {
            return;
        }
        try {
            if (lock.isHeld()) {
                lock.release();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot release the partial wake lock: " + e);
        }
    }

    private void captureLoop() {
        // 1024 bytes: two bytes per 16-bit mono frame.
        byte[] buf = new byte[CHUNK_FRAMES * 2];
        // Works on a local copy because this thread nulls the field itself when it finishes.
        AudioRecord record = audioRecord;
        if (record == null) {
            return;
        }
        try {
            // On failure running is cleared, so the loop is skipped but control still reaches stop
            // and release below.
            record.startRecording();
        } catch (IllegalStateException e) {
            Log.e(TAG, "AudioRecord.startRecording failed: " + e);
            // Nothing to forward; signal failure, then stop.
            running = false;
            onCaptureFailure("AudioRecord.startRecording failed");
        }
        while (running) {
            final int n;
            try {
                // Blocks until data arrives; returns a byte count, 0, or a negative error code.
                n = record.read(buf, 0, buf.length);
            } catch (IllegalStateException e) {
                // Recording was stopped/released out from under the read. Stop the loop and report
                // the failure once; the code after the loop still stops/releases the recorder.
                Log.e(TAG, "AudioRecord.read failed: " + e + "; stopping capture");
                running = false;
                // Skips a second report when the other thread already reported one;
                // postFailureTeardown checks the flag again.
                if (!failureHandled) {
                    onCaptureFailure("AudioRecord.read failed");
                }
                break;
            }
            if (n > 0) {
                // Only audible chunks move the timestamp, but every chunk, silent or not, is still
                // passed to native.
                if (bufferHasAudibleAudio(buf, n)) {
                    // Captured audio crossed the audible floor: re-arm the silence auto-stop. The
                    // 1 Hz poll stops the service once lastAudibleElapsedMs is 30 s in the past.
                    lastAudibleElapsedMs = SystemClock.elapsedRealtime();
                }
                NativeBridge.captureWrite(buf, n);
            } else if (n < 0) {
                // A return of 0 is not an error and simply loops again; only negative codes end
                // capture.
                Log.e(TAG, "AudioRecord.read failed: " + n + "; stopping capture");
                running = false;
                onCaptureFailure("AudioRecord.read error " + n);
            }
        }
        // stop can throw on a record in a bad state; release still runs after it.
        try {
            record.stop();
        } catch (Exception ignored) {
        }
        record.release();
        // Cleared by this thread only after the record is released.
        audioRecord = null;
    }

    private void playbackLoop() {
        // Same 1024-byte chunk as capture.
        byte[] buf = new byte[CHUNK_FRAMES * 2];
        AudioTrack track = audioTrack;
        if (track == null) {
            return;
        }
        try {
            // On failure running is cleared, the loop is skipped, and the track is still stopped
            // and released.
            track.play();
        } catch (IllegalStateException e) {
            Log.e(TAG, "AudioTrack.play failed: " + e);
            // Processed audio cannot be played; signal failure so the UI/volume recover, then stop.
            running = false;
            onPlaybackFailure("AudioTrack.play failed");
        }
        while (running) {
            // Returns 0 when native has no processed audio ready.
            int n = NativeBridge.playbackRead(buf, buf.length);
            if (n > 0) {
                // Serialise with the stop beep's write to the same track.
                final int written;
                // The lock is held only for this write, so the stop beep lands whole between
                // chunks and never inside one.
                synchronized (playbackLock) {
                    written = track.write(buf, 0, n);
                }
                // A partial write is not retried; only a negative code ends playback.
                if (written < 0) {
                    Log.e(TAG, "AudioTrack.write failed: " + written + "; stopping playback");
                    running = false;
                    onPlaybackFailure("AudioTrack.write error " + written);
                }
            } else {
                // Sleeps 5 ms when native has nothing, to avoid a busy spin; an interrupt ends the
                // loop.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        try {
            track.stop();
        } catch (Exception ignored) {
        }
        track.release();
        audioTrack = null;
    }

    /** Handles a capture-side fatal error by posting the one-time teardown. */
    private void onCaptureFailure(String reason) {
        Log.e(TAG, "capture failed: " + reason + "; stopping the service");
        postFailureTeardown(reason);
    }

    /**
     * Handles a playback-side fatal error. Routes the teardown ({@link #handleFailure}) through the
     * main thread so the service stop runs there, and guards against repeating the teardown.
     */
    private void onPlaybackFailure(String reason) {
        Log.e(TAG, "playback failed: " + reason + "; stopping the service");
        postFailureTeardown(reason);
    }

    /** Routes {@link #handleFailure} to the main thread (or inline before the handler exists). */
    private void postFailureTeardown(String reason) {
        // Either thread may call this; the first call posts the teardown and later calls return
        // here.
        if (failureHandled) {
            return;
        }
        failureHandled = true;
        Handler h = mainHandler;
        Runnable r = () -> handleFailure(reason);
        // The handler exists once onCreate has run; before that the teardown runs inline on the
        // calling thread.
        if (h != null) {
            h.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Runs on the main thread through postFailureTeardown, in the same queue as the other
     * teardowns.
     */
    private void handleFailure(String reason) {
        // Any earlier stopCaptureAndPlayback sets teardownDone, so a failure that arrives after a
        // normal stop only clears the native flag.
        if (teardownDone) {
            // Never re-run the full teardown, but still make sure the audio path is cleared.
            NativeBridge.setAudioActive(false);
            return;
        }
        teardownDone = true;
        // Posts a dismissible notification carrying the reason under FAILURE_NOTIFICATION_ID.
        reportFailure(reason);
        NativeBridge.setAudioActive(false);
        stopCaptureAndPlayback();
        restoreVolumeProfile();
        stopSelf();
    }

    /** Posts a notification describing the failure. */
    private void reportFailure(String reason) {
        try {
            Notification n = new Notification.Builder(this, "demusifier")
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle("Demusifier stopped")
                    .setContentText("Capture stopped unexpectedly: " + reason)
                    .setOngoing(false)
                    .build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(FAILURE_NOTIFICATION_ID, n);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot post the capture-failure notification: " + e);
        }
    }

    /**
     * Synthesizes a short two-note stop beep and writes it to the playback track, queued after any
     * pending processed audio. Best-effort: a failed write is logged, never thrown.
     */
    private void playStopBeep() {
        AudioTrack track = audioTrack;
        // The field is null once the playback thread has released the track.
        if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.w(TAG, "media-idle: no playback track available for the stop beep");
            return;
        }
        // 14400 samples, 900 ms at 16 kHz.
        short[] tone = buildStopBeepPcm();
        try {
            synchronized (playbackLock) {
                // A blocking stream write that holds playbackLock until every sample is queued, so
                // the playback thread waits meanwhile.
                track.write(tone, 0, tone.length);
            }
            Log.i(TAG, "media-idle: stop beep queued (" + tone.length + " frames)");
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot write the stop beep: " + e);
        }
    }

    /**
     * Builds the stop-beep PCM: a quiet rising two-note chime (622 Hz, then 932 Hz starting 300 ms
     * later), each note Hann-windowed so it does not click.
     */
    private short[] buildStopBeepPcm() {
        // 16000 * 900 / 1000 = 14400 frames.
        final int frames = SAMPLE_RATE * STOP_BEEP_MS / 1000;
        final int noteFrames = 8960; // 560 ms at SAMPLE_RATE
        short[] out = new short[frames];
        for (int i = 0; i < frames; i++) {
            // The second note is offset by 4800 frames (300 ms), so it runs from frame 4800 to
            // 13760, ending before 14400; each note peaks at 0.16, so their sum stays within
            // ±0.32.
            double s = stopBeepNote(i, noteFrames, 622.0, 0.16, SAMPLE_RATE)
                    + stopBeepNote(i - 4800, noteFrames, 932.0, 0.16, SAMPLE_RATE);
            // With these amplitudes the clamp never engages, but it bounds the short cast below.
            if (s > 1.0) s = 1.0; else if (s < -1.0) s = -1.0;
            // Maps ±1.0 onto ±32767.
            out[i] = (short) Math.round(s * Short.MAX_VALUE);
        }
        return out;
    }

    /** One windowed sine note for {@link #buildStopBeepPcm}; silent outside {@code [0, len)}. */
    private double stopBeepNote(int i, int len, double freqHz, double amp, int sr) {
        // Negative i keeps the delayed second note silent until its start.
        if (i < 0 || i >= len) return 0;
        // Hann window so each note fades in/out (no clicks).
        double hann = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (len - 1));
        // Phase counts from the note's own start frame, so each note starts at zero.
        return amp * hann * Math.sin(2.0 * Math.PI * freqHz * i / sr);
    }

    /**
     * True when the average absolute amplitude of the first {@code byteLen} bytes of 16-bit PCM
     * {@code buf} is above {@link #MEDIA_SILENCE_AVG_ABS}. Cheap (the chunk is only ~1 KB captured
     * every ~32 ms) and tolerant of the noise floor.
     */
    private boolean bufferHasAudibleAudio(byte[] buf, int byteLen) {
        // An odd trailing byte is ignored, and an empty read counts as silent.
        final int samples = byteLen / 2;
        if (samples <= 0) return false;
        long sum = 0;
        for (int i = 0; i < samples; i++) {
            int lo = buf[i * 2] & 0xFF;
            // Little-endian order: low byte first, and the signed high byte carries the sign.
            int hi = buf[i * 2 + 1]; // sign-extend the high byte
            int s = (hi << 8) | lo;
            sum += (s < 0) ? -s : s;
        }
        // Integer average: 512 samples of ±30 sum to 15360, averaging 30 > 24, so the chunk is
        // audible; ±24 averages exactly 24 and counts as silent.
        return (sum / samples) > MEDIA_SILENCE_AVG_ABS;
    }

    /** Completion of the silence auto-stop: tears down capture, restores the volume and stops. */
    private void autoStopForMediaIdle() {
        Log.i(TAG, "media-idle: auto-stopping capture (restore volume + stop service)");
        // Cancel the backstop poll so it cannot re-fire after the teardown below.
        mainHandler.removeCallbacks(mediaIdleCheck);
        mainHandler.removeCallbacks(mediaIdleStop);
        // Same order as the other teardowns: clear the native flag, stop audio and projection,
        // restore the volume, stop the service.
        NativeBridge.setAudioActive(false);
        stopCaptureAndPlayback();
        restoreVolumeProfile();
        stopSelf();
    }

    /** Stops the capture/playback threads, the AudioRecord/AudioTrack, and projection. */
    private void stopCaptureAndPlayback() {
        // Cancel the idle backstop first so it cannot re-fire mid-teardown.
        mainHandler.removeCallbacks(mediaIdleCheck);
        mainHandler.removeCallbacks(mediaIdleStop);
        // Marks teardown as done, so a failure posted later by a thread still draining cannot run
        // a second teardown.
        teardownDone = true;
        // Cleared before joining so both loops leave at their next check.
        running = false;
        if (captureThread != null) {
            try {
                // Waits at most 1 s per thread on the main thread; a thread still blocked after
                // that keeps going and releases its own audio object.
                captureThread.join(1000);
            } catch (InterruptedException ignored) {
            }
            captureThread = null;
        }
        if (playbackThread != null) {
            try {
                playbackThread.join(1000);
            } catch (InterruptedException ignored) {
            }
            playbackThread = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        // The capture session ended on this path; release its keep-awake lock (idempotent).
        releaseWakeLock();
    }

    private void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The channel id must match both notification builders; IMPORTANCE_LOW shows the
        // notification without sound.
        NotificationChannel channel = new NotificationChannel(
                "demusifier", "Demusifier", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        return new Notification.Builder(this, "demusifier")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Demusifier")
                .setContentText("Capturing permitted app playback")
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        NativeBridge.setAudioActive(false);
        stopCaptureAndPlayback();
        // stopCaptureAndPlayback already released the lock; this second call finds null and
        // returns.
        releaseWakeLock();
        restoreVolumeProfile();
        // Dropping the cached grant means a new instance needs a fresh result intent.
        grantedResultCode = 0;
        grantedData = null;
        super.onDestroy();
    }

    // ---- Volume profile -------------------------------------------------------------------

    /** Mutes MEDIA and lowers notifications, recording ownership for the restore gate. */
    private void applyVolumeProfile() {
        // A second start in the same process skips reapplying the profile.
        if (isVolumeProfileActive()) {
            return; // already applied in this process; nothing to reapply or re-own
        }
        // Ownership is recorded before the change and regardless of applyCapture's result, so a
        // partially applied profile is still restored.
        volumeProfileActive = true;
        VolumeProfile.applyCapture(this);
        // Persisted so a restore can still run from a new process after this one has died.
        writeFlag(PREF_PROFILE_APPLIED, true);
    }

    /**
     * Restores the pre-capture MEDIA level and max STREAM_NOTIFICATION — but ONLY when this
     * process applied the profile (in-memory flag) or the persisted flag says it is applied.
     * Otherwise the user's device volume is left untouched. Consumes the flag.
     */
    private void restoreVolumeProfile() {
        boolean ranInProcess = isVolumeProfileActive();
        // Cleared first, so any later call in this process sees the profile as unowned.
        volumeProfileActive = false;
        boolean persistedApplied = readFlag(PREF_PROFILE_APPLIED);
        // Teardown diagnostics: logcat shows at a glance whether this stop may restore.
        boolean willRestore = ranInProcess || persistedApplied;
        Log.i(TAG, "volume-restore gate: owned=" + ranInProcess + " pref=" + persistedApplied
                + " base=" + mediaBaseVolume + " -> "
                + (willRestore ? "restoring" : "SKIPPED"));
        // Example: a fresh process with the pref true restores; with the pref false and the static
        // false it skips.
        if (!ranInProcess && !persistedApplied) {
            return; // not our profile -> user's device volume untouched
        }
        VolumeProfile.restoreCleanup(this, mediaBaseVolume);
        // Consumes the persisted flag, so a second restore is skipped.
        writeFlag(PREF_PROFILE_APPLIED, false);
    }

    private boolean readFlag(String key) {
        // Same preferences file that onStartCommand reads the baseline from.
        return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /** Commit synchronously so the ownership flag is durable at once. */
    private void writeFlag(String key, boolean value) {
        getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }
}
