/*
 * Plays a looping video, chosen from URIs in shared preferences, as a live wallpaper, with each
 * engine holding its own player. The engine loads preferences and registers its listeners in
 * onCreate, then builds the player once the surface exists. It rebuilds the player when a URI key
 * or dynamicMode changes, but only adjusts volume when mute changes. Visibility, battery
 * broadcasts and a double-tap toggle all act on the same player and flags to decide whether it
 * plays and whether it is silent. onDestroy undoes the registrations and releases the player.
 */
package com.solsalio.livewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Calendar;

public class VideoWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    private class VideoEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
        private MediaPlayer mediaPlayer;
        private SharedPreferences prefs;
        private GestureDetector gestureDetector;
        /**
         * Set by the receiver whatever the "battery" preference says, but it only blocks playback
         * while that preference is on.
         */
        private boolean isBatteryLow = false;
        /**
         * Kept only in memory, so it starts false in each new engine, yet it survives player
         * rebuilds because updateVolume reads it.
         */
        private boolean isTemporarilyMuted = false;

        private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                    isBatteryLow = true;
                    // Low battery pauses only when the "battery" preference is on, and leaves
                    // playback alone otherwise.
                    if (mediaPlayer != null && prefs.getBoolean("battery", false)) mediaPlayer.pause();
                } else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
                    isBatteryLow = false;
                    // Resumes whenever the wallpaper is visible, without checking the "battery"
                    // preference.
                    if (mediaPlayer != null && isVisible()) mediaPlayer.start();
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Must be ready before the surface callback, because initializePlayer reads these
            // preferences.
            prefs = getSharedPreferences("PantheraPrefs", MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);

            gestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (prefs.getBoolean("doubleTap", false) && mediaPlayer != null) {
                        isTemporarilyMuted = !isTemporarilyMuted;
                        updateVolume();
                    }
                    // The double tap is consumed even when the doubleTap preference is off.
                    return true;
                }
            });

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            filter.addAction(Intent.ACTION_BATTERY_OKAY);
            registerReceiver(batteryReceiver, filter);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            initializePlayer(holder);
        }

        private void initializePlayer(SurfaceHolder holder) {
            String uri;
            if (prefs.getBoolean("dynamicMode", false)) {
                // Hours 6 through 17 pick dayUri, so 17:59 is day and 18:00 is night. The choice
                // is made only when the player is built and is not rechecked as time passes.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                uri = (hour >= 6 && hour < 18) ? prefs.getString("dayUri", "") : prefs.getString("nightUri", "");
            } else {
                uri = prefs.getString("permanentUri", "");
            }

            // With no URI, the method returns and leaves any existing player running.
            if (uri.isEmpty()) return;
            try {
                // The old player is released first, so only one player ever draws to the surface.
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setSurface(holder.getSurface());
                mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(uri));
                mediaPlayer.setLooping(true);
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                // Volume is applied before playback starts, so a saved mute is heard from the
                // first frame.
                updateVolume();
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Paused again at once when hidden or saving battery; started first so a later pause is valid.
                onVisibilityChanged(isVisible());
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                // A player that could not be prepared is dropped, so no later call reaches it.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        private void updateVolume() {
            if (mediaPlayer == null) return;
            if (prefs.getBoolean("mute", false) || isTemporarilyMuted) {
                mediaPlayer.setVolume(0, 0);
            } else {
                mediaPlayer.setVolume(1, 1);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (mediaPlayer != null) {
                // Playback is blocked only when the battery is low and the "battery" preference is
                // on.
                if (visible && (!isBatteryLow || !prefs.getBoolean("battery", false))) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer.pause();
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("mute")) updateVolume();
            else if (key.endsWith("Uri") || key.equals("dynamicMode")) initializePlayer(getSurfaceHolder());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            // Pairs with the registration in onCreate, so the receiver does not outlive the
            // engine.
            unregisterReceiver(batteryReceiver);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
