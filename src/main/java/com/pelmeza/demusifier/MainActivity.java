/*
 * The app's start: asks for the run-time permissions and the MediaProjection consent, saves the
 * MEDIA baseline and starts AudioBridgeService with the grant; it has no layout of its own.
 */
package com.pelmeza.demusifier;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/** Launcher that hands the user's capture consent to {@link AudioBridgeService}. */
public class MainActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_PROJECTION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RECORD_AUDIO for the playback capture, POST_NOTIFICATIONS for the service's notifications.
        requestPermissions(new String[] {
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
        }, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PROJECTION && resultCode == RESULT_OK && data != null) {
            // Read before the service mutes MEDIA, so the restore on stop returns to this level.
            int baseVolume = VolumeProfile.readMediaBaseVolume(this);
            getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .edit().putInt(AudioBridgeService.PREF_MEDIA_BASE_VOLUME, baseVolume).commit();
            startForegroundService(new Intent(this, AudioBridgeService.class)
                    .putExtra("resultCode", resultCode)
                    .putExtra("data", data)
                    .putExtra(AudioBridgeService.EXTRA_MEDIA_BASE_VOLUME, baseVolume));
        }
        finish();
    }
}
