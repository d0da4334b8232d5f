/*
 * Tests a video wallpaper engine, with Robolectric acting as the host that creates, shows and
 * hides it. Each test writes settings to the "PantheraPrefs" SharedPreferences and then starts the
 * engine, changes those settings, or sends it touches and broadcasts. The engine's private
 * mediaPlayer field is then read through reflection and checked through its shadow for state, left
 * volume and data source. The dynamic-mode test changes the process default time zone, so it is
 * restored after every test.
 */
package com.solsalio.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import java.io.IOException;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric is the wallpaper host here, and its ShadowMediaPlayer the video decoder. */
@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperServiceTest {
    /**
     * Captured when the test instance is built, before any test can shift the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("PantheraPrefs", 0);
    private WallpaperService.Engine engine;

    @After
    public void restoreZone() {
        // Without this, a zone set for one hour in the day/night test would leak into later tests.
        TimeZone.setDefault(zone);
    }

    /** The host's part: builds the engine on its own surface and shows it. */
    private void start(Class<? extends WallpaperService> service) {
        // Registered before the engine exists, so every data source it sets gets media info with a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        engine = Robolectric.setupService(service).onCreateEngine();
        // The engine is created and then given its surface, in that order, before it is made
        // visible.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        show(true);
    }

    private void start(String permanentUri) {
        // Uses commit, not apply, so the engine reads the URI on creation and change listeners run
        // before the next assertion.
        prefs.edit().putString("permanentUri", permanentUri).commit();
        start(VideoWallpaperService.class);
    }

    private void show(boolean visible) {
        // Set first so that isVisible() on the engine matches the visibility passed to the
        // callback.
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    private MediaPlayer player() {
        // Null whenever the engine holds no player.
        return ReflectionHelpers.getField(engine, "mediaPlayer");
    }

    private void assertPlayer(ShadowMediaPlayer.State state, float volume, String uri) {
        ShadowMediaPlayer player = shadowOf(player());
        assertEquals(state, player.getState());
        // Compared with zero tolerance, because muted means exactly 0 and unmuted exactly 1.
        assertEquals(volume, player.getLeftVolume(), 0f);
        assertEquals(DataSource.toDataSource(app, Uri.parse(uri)), player.getDataSource());
    }

    private void set(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to registered receivers before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void doubleTap() {
        for (int i = 0; i < 4; i++) {
            // Sends a down at 0 ms, an up at 100 ms, a down at 200 ms and an up at 300 ms, all at
            // (10, 10), which makes two taps 200 ms apart.
            engine.onTouchEvent(MotionEvent.obtain(0, 100 * i, i % 2, 10, 10, 0));
        }
    }

    @Test
    public void hostFindsAndPlaysTheWallpaper() throws Exception {
        prefs.edit().putString("permanentUri", "file:///clip.mp4").commit();
        // The service is found the way a host finds it, through the wallpaper intent and its
        // manifest metadata.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        WallpaperInfo info = new WallpaperInfo(app, found.get(0));
        start(Class.forName(info.getServiceName()).asSubclass(WallpaperService.class));
        assertPlayer(STARTED, 1, "file:///clip.mp4");
        assertEquals(true, player().isLooping());
    }

    @Test
    public void dynamicModePicksDayOrNightByHour() {
        set("dynamicMode", true);
        start("file:///always");
        // With dynamic mode on and no day or night URI, no player is built, and the permanent URI
        // is ignored.
        assertNull(player());
        prefs.edit().putString("dayUri", "file:///day").putString("nightUri", "file:///night").commit();
        for (int hour : new int[] {5, 6, 17, 18}) {
            // Local time hour:30 today, which Calendar reads through the default zone.
            long offset = (hour * 3600000L + 1800000 - System.currentTimeMillis() % 86400000) % 86400000;
            TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
            start(VideoWallpaperService.class);
            // Hours 6 and 17 are day, while 5 and 18 fall on either side of the boundaries as
            // night.
            assertPlayer(STARTED, 1, hour >= 6 && hour < 18 ? "file:///day" : "file:///night");
        }
    }

    @Test
    public void muteSilencesNewAndRunningPlayer() {
        set("mute", true);
        start("file:///clip");
        assertPlayer(STARTED, 0, "file:///clip");
        set("mute", false);
        // Turning mute off applies to the player that is already running.
        assertPlayer(STARTED, 1, "file:///clip");
    }

    @Test
    public void doubleTapTogglesUnsavedMuteOnlyWhenEnabled() {
        start("file:///clip");
        // The gesture is ignored while doubleTap is off.
        doubleTap();
        assertPlayer(STARTED, 1, "file:///clip");
        set("doubleTap", true);
        doubleTap();
        assertPlayer(STARTED, 0, "file:///clip");
        set("mute", true);
        set("mute", false);
        // The toggled mute stays in the engine and is not saved, so flipping the mute setting back
        // and forth leaves the player silent.
        assertPlayer(STARTED, 0, "file:///clip");
        doubleTap();
        assertPlayer(STARTED, 1, "file:///clip");
    }

    @Test
    public void hidingPausesAndShowingPlays() {
        start("file:///clip");
        show(false);
        assertPlayer(PAUSED, 1, "file:///clip");
        show(true);
        assertPlayer(STARTED, 1, "file:///clip");
        show(false);
        prefs.edit().putString("permanentUri", "file:///b").commit();
        // A URI change while hidden builds the new player paused.
        assertPlayer(PAUSED, 1, "file:///b");
        show(true);
        assertPlayer(STARTED, 1, "file:///b");
    }

    @Test
    public void batterySaverPausesOnLowAndResumesOnlyWhenShown() {
        start("file:///clip");
        broadcast(Intent.ACTION_BATTERY_LOW);
        // Low battery is ignored while the battery setting is off.
        assertPlayer(STARTED, 1, "file:///clip");
        set("battery", true);
        broadcast(Intent.ACTION_BATTERY_LOW);
        show(true);
        // After a low-battery pause, becoming visible does not resume playback.
        assertPlayer(PAUSED, 1, "file:///clip");
        show(false);
        broadcast(Intent.ACTION_BATTERY_OKAY);
        // Battery okay while hidden keeps the player paused.
        assertPlayer(PAUSED, 1, "file:///clip");
        show(true);
        broadcast(Intent.ACTION_BATTERY_OKAY);
        assertPlayer(STARTED, 1, "file:///clip");
    }

    @Test
    public void uriOrModeChangeRebuildsThePlayer() {
        start("file:///a");
        MediaPlayer first = player();
        prefs.edit().putString("permanentUri", "file:///b").commit();
        // The replaced player is released, ending in the END state.
        assertEquals(END, shadowOf(first).getState());
        assertPlayer(STARTED, 1, "file:///b");
        prefs.edit().putString("dayUri", "file:///c").putString("nightUri", "file:///c").commit();
        set("dynamicMode", true);
        // Day and night share one URI, so the result does not depend on the hour.
        assertPlayer(STARTED, 1, "file:///c");
        prefs.edit().putString("permanentUri", "").putBoolean("dynamicMode", false).commit();
        // An empty permanent URI keeps the current player.
        assertPlayer(STARTED, 1, "file:///c");
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("file:///bad")), new IOException());
        prefs.edit().putString("permanentUri", "file:///bad").commit();
        // A data source that throws IOException leaves the engine with no player.
        assertNull(player());
    }

    @Test
    public void destroyReleasesAndUnregisters() {
        start("file:///a");
        MediaPlayer running = player();
        engine.onDestroy();
        assertEquals(END, shadowOf(running).getState());
        // Every receiver the engine registered is removed.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        prefs.edit().putString("permanentUri", "file:///b").commit();
        // Settings changes after destroy build no player.
        assertNull(player());
    }
}
