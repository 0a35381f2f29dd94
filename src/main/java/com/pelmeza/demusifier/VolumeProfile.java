/*
 * Static helpers that read, mute and restore device stream volumes through AudioManager around a
 * capture session. applyCapture sets MEDIA to 0 and notifications to 20% of their maximum.
 * restoreCleanup puts MEDIA back to the given baseline, or to 60% of max when the baseline is 0 or
 * UNKNOWN, and sets notifications to their maximum. Every AudioManager call is wrapped, so a
 * RuntimeException is logged and turned into UNKNOWN or false rather than thrown.
 */
package com.pelmeza.demusifier;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Media-volume profile applied while capture runs (see {@link AudioBridgeService}).
 *
 * <ul>
 *   <li>{@code STREAM_MUSIC} (MEDIA) is forced to 0 so the raw, unprocessed app audio is never
 *       heard, and restored on stop.</li>
 *   <li>{@code STREAM_NOTIFICATION} is lowered for the capture session and returned to its
 *       maximum on stop.</li>
 * </ul>
 */
public final class VolumeProfile {

    private static final String TAG = "Demusifier";

    /** Sentinel for a volume that could not be read. */
    public static final int UNKNOWN = -1;

    /** Fraction of STREAM_NOTIFICATION's maximum used while capture is active. */
    private static final float NOTIFICATION_CAPTURE_FRACTION = 0.20f;

    private VolumeProfile() {
    }

    /**
     * Reads the user's current {@code STREAM_MUSIC} (MEDIA) volume as the pre-capture baseline that
     * {@link AudioBridgeService} restores on stop. Returns {@link #UNKNOWN} if it cannot be read.
     */
    public static int readMediaBaseVolume(Context context) {
        // A null AudioManager and a failed read both give UNKNOWN, which restoreCleanup handles
        // the same way as a 0 baseline.
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) {
            return UNKNOWN;
        }
        try {
            return am.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the MEDIA base volume: " + e);
            return UNKNOWN;
        }
    }

    /**
     * Applies the capture volume profile: MEDIA forced to 0 (so raw app audio is not heard) and
     * STREAM_NOTIFICATION reduced to a low level.
     *
     * @return {@code true} if both streams were adjusted, {@code false} if the volume service was
     *     unavailable or either adjustment failed.
     */
    public static boolean applyCapture(Context context) {
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) {
            Log.w(TAG, "AudioManager unavailable; capture volume profile not applied");
            return false;
        }
        // Computed before either change, from the stream's maximum rather than its current level.
        int notificationCapture = captureNotificationVolume(am);
        Log.i(TAG, "volume-apply: STREAM_MUSIC -> 0, STREAM_NOTIFICATION -> " + notificationCapture);
        // Flags 0 means no volume UI is shown and no feedback sound plays.
        boolean mediaApplied = setVolumeSafely(am, AudioManager.STREAM_MUSIC, 0);
        boolean notificationApplied =
                setVolumeSafely(am, AudioManager.STREAM_NOTIFICATION, notificationCapture);
        // The caller records ownership for either: a failed profile still needs restoreCleanup to
        // run on stop.
        return mediaApplied & notificationApplied;
    }

    /**
     * Restores the pre-capture media baseline and always returns STREAM_NOTIFICATION to its
     * reported maximum.
     *
     * @param baseMediaVolume the MEDIA volume cached before capture lowered it, or {@link
     *     #UNKNOWN} when no baseline exists
     */
    public static void restoreCleanup(Context context, int baseMediaVolume) {
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) {
            Log.w(TAG, "AudioManager unavailable; volume profile not restored");
            return;
        }
        Log.i(TAG, "volume-restore: STREAM_MUSIC -> " + baseMediaVolume
                + (baseMediaVolume == UNKNOWN ? " (UNKNOWN: skipped)" : "")
                + ", STREAM_NOTIFICATION -> max");
        // Example: base 7 restores MEDIA to 7; base 0 or -1 takes the fallback branch.
        if (baseMediaVolume != UNKNOWN && baseMediaVolume > 0) {
            // Restore the user's original MEDIA level on stop.
            setVolumeSafely(am, AudioManager.STREAM_MUSIC, baseMediaVolume);
        } else {
            // No usable base (0 or unknown): raise MEDIA to ~60% of max rather than leaving it at
            // the capture-forced 0.
            int max = safeMax(am, AudioManager.STREAM_MUSIC);
            if (max > 0) {
                // Example: max 15 gives 15*3/5 = 9; max 1 gives 0, raised to 1 so MEDIA is not
                // left at 0.
                int fallback = Math.max(1, max * 3 / 5);
                setVolumeSafely(am, AudioManager.STREAM_MUSIC, fallback);
                Log.i(TAG, "volume-restore: baseline was 0/unknown; MEDIA -> "
                        + fallback + " (default)");
            } else {
                Log.w(TAG, "volume-restore: cannot read max MEDIA volume for fallback");
            }
        }
        int notificationMax = safeMax(am, AudioManager.STREAM_NOTIFICATION);
        // safeMax returns UNKNOWN on failure, and then notifications are left at their capture
        // level.
        if (notificationMax != UNKNOWN) {
            setVolumeSafely(am, AudioManager.STREAM_NOTIFICATION, notificationMax);
        }
    }

    private static int captureNotificationVolume(AudioManager am) {
        int max = safeMax(am, AudioManager.STREAM_NOTIFICATION);
        if (max == UNKNOWN) {
            // An unreadable maximum sets notifications to 0 during capture.
            return 0;
        }
        // Example: max 7 gives round(1.4) = 1 and max 15 gives 3; the result is clamped to [0,
        // max].
        return Math.max(0, Math.min(max, Math.round(max * NOTIFICATION_CAPTURE_FRACTION)));
    }

    /**
     * Returns UNKNOWN (-1) on failure, which callers check before using the value.
     */
    private static int safeMax(AudioManager am, int stream) {
        try {
            return am.getStreamMaxVolume(stream);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot read the max volume for stream " + stream + ": " + e);
            return UNKNOWN;
        }
    }

    private static boolean setVolumeSafely(AudioManager am, int stream, int volume) {
        try {
            am.setStreamVolume(stream, volume, 0);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot set volume for stream " + stream + ": " + e);
            return false;
        }
    }

}
