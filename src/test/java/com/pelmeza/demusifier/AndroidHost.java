/*
 * Android's part in the tests, as the system and the user would play it: the projection consent
 * grant, the audio policy service that playback capture registers with, what the apps play into
 * the capture and what comes out of the app's tracks.
 */
package com.pelmeza.demusifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.AttributionSource;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.IAudioService;
import android.media.audiopolicy.AudioPolicyConfig;
import android.media.audiopolicy.IAudioPolicyCallback;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowServiceManager;

/** Test rule that plays the system's and the user's part around the app. */
final class AndroidHost extends ExternalResource {

    final Projection projection = new Projection();
    final Apps apps = new Apps();
    final Speaker speaker = new Speaker();
    private final List<ServiceController<AudioBridgeService>> services = new ArrayList<>();

    @Override
    protected void before() {
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class,
                new IAudioService.Default() {
                    @Override
                    public String registerAudioPolicy(AudioPolicyConfig config,
                            IAudioPolicyCallback callback, boolean hasFocusListener,
                            boolean isFocusPolicy, boolean isTestFocusPolicy,
                            boolean isVolumeController, IMediaProjection projection,
                            AttributionSource source) {
                        return "playback-capture";
                    }
                });
        ShadowAudioRecord.setSource(apps);
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @Override
    protected void after() {
        // The profile flag and the native state outlive a test: end every session it started.
        for (ServiceController<AudioBridgeService> service : services) {
            service.destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    /** The start that MainActivity sends after a granted consent, with the given baseline. */
    Intent grantedStart(int mediaBaseVolume) {
        return new Intent()
                .putExtra("resultCode", Activity.RESULT_OK)
                .putExtra("data", projection.grant())
                .putExtra(AudioBridgeService.EXTRA_MEDIA_BASE_VOLUME, mediaBaseVolume);
    }

    /** Creates AudioBridgeService and delivers the intent, as startForegroundService does. */
    ServiceController<AudioBridgeService> start(Intent intent) {
        ServiceController<AudioBridgeService> service =
                Robolectric.buildService(AudioBridgeService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    /** Runs the main looper while the audio threads work in real time, until the condition holds. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The system's side of a granted projection: the token that the consent result carries. */
    static final class Projection extends IMediaProjection.Default {
        private final Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return Projection.this;
            }
        };
        private IMediaProjectionCallback callback;
        int starts;
        boolean stopped;

        /** The consent result's data intent. */
        Intent grant() {
            Intent data = new Intent();
            data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) binder);
            return data;
        }

        @Override
        public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
            starts++;
        }

        /** Ends the projection, as the user or the system does, and tells its holder. */
        @Override
        public void stop() throws RemoteException {
            stopped = true;
            if (callback != null) {
                callback.onStop();
            }
        }

        @Override
        public boolean canProjectAudio() {
            return true;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }
    }

    /**
     * What the permitted apps play, paced like real time: a ramp whose samples rise by one each
     * while audible, silence otherwise, or a read error code once one is set.
     */
    static final class Apps implements ShadowAudioRecord.AudioRecordSource {
        volatile boolean audible = true;
        volatile int readError;
        private short next;

        @Override
        public synchronized int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
            sleep(32);
            if (readError < 0) {
                return readError;
            }
            for (int i = 0; i + 1 < size; i += 2) {
                short sample = audible ? next++ : 0;
                buf[offset + i] = (byte) sample;
                buf[offset + i + 1] = (byte) (sample >> 8);
            }
            return size & ~1;
        }
    }

    /** What the app's tracks play, byte writes in order. */
    static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        private final ByteArrayOutputStream played = new ByteArrayOutputStream();

        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            played.write(data, 0, data.length);
        }

        synchronized short[] samples() {
            byte[] bytes = played.toByteArray();
            short[] samples = new short[bytes.length / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
            }
            return samples;
        }
    }
}
