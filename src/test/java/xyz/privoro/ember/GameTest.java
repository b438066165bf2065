/*
 * Tests of the game screen as a signed-in player sees it: the HUD and themed map, the tutorial,
 * the chevron and camera, generators appearing and firing, the chat, the score pages, the
 * mock-location guard, and sound and music. Each test signs a device in through game and then
 * advances the app's clock with Phone.run or runUntil, so the pollers get their turns before the
 * checks. Other players are played through asPlayer, which calls the game server directly.
 */
package xyz.privoro.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import xyz.privoro.ember.stubs.Phone;
import xyz.privoro.ember.stubs.StandIns;

/** The game screen, its map, its pollers, the chat and the guards. */
public class GameTest extends EmberTest {

    /**
     * Searches the application's registered receivers for the game's battery receiver, so tests
     * can see it follow pause and resume.
     */
    static boolean chargerReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof EmberDemoActivity.batteryInfoReceiver) return true;
        }
        return false;
    }

    @Test
    public void gameScreenShowsTheHudOnTheThemedMapAndPausesWithTheActivity() throws Exception {
        ActivityController<EmberDemoActivity> controller = game("t-hud", 10, 10);
        View hud = screen(controller.get());
        // These figures come from the sign-in reply for device t-hud and are copied into the HUD
        // through the intent extras.
        assertEquals("Hud", text(hud, R.id.UpdateUsernameText));
        assertEquals("2", text(hud, R.id.UpdateLevelText));
        assertEquals("Current: 12\nLifetime: 30", text(hud, R.id.UpdateEnergyText));
        // Each ordnance count is shown as two newlines, two tabs, then x and the number.
        assertEquals("\n\n\t\tx6", text(hud, R.id.augsenabled));
        assertEquals("\n\n\t\tx5", text(hud, R.id.flaresenabled));
        assertEquals("\n\n\t\tx3", text(hud, R.id.empsenabled));
        assertEquals("\n\n\t\tx4", text(hud, R.id.deltasenabled));
        assertTrue(hud.findViewById(R.id.deltasenabled).isEnabled());

        GoogleMap map = map(controller.get());
        // No built-in map type is used, so the base map comes only from the tile overlay.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        TileOverlay tiles = map.getTileOverlays().get(0);
        // Tile x=3, y=5 at zoom 4 fills the URL template in that order.
        assertEquals("https://mt1.google.com/vt/lyrs=y&x=3&y=5&z=4", ((GoogleMixedTileProvider) tiles.getTileProvider()).getTileUrl(3, 5, 4).toString());
        // The negative z-index keeps the tiles beneath other overlays.
        assertEquals(-4f, tiles.getZIndex(), 0);

        assertTrue(chargerReceiverRegistered());
        // Pausing unregisters the charger receiver; a message posted while the game is paused must
        // not appear even after 30 s.
        controller.pause();
        assertFalse(chargerReceiverRegistered());
        Phone.run(16000);
        // Puts the post in a later whole second than anything before it.
        nextSecond();
        asPlayer("t-chat-other", "relaypost.php", "lat=10.0&long=10.0&msg=while+away");
        Phone.run(30000);
        assertFalse(text(hud, R.id.hudcontent).contains("while away"));
        // After resume, a fix and 16 s are enough for the poll to fetch the message posted while
        // away, and for the camera to follow the fix.
        controller.resume();
        assertTrue(chargerReceiverRegistered());
        Phone.gps(10.0003, 10.0);
        Phone.run(16000);
        assertTrue(text(hud, R.id.hudcontent).contains("Echo: while away"));
        assertEquals(new LatLng(10.0003, 10.0), map.getCameraPosition().target);

        // Once the game is destroyed and 16 s have passed, nothing is left scheduled on the main
        // looper, so no poller outlives the activity.
        controller.pause().stop().destroy();
        Phone.run(16000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void tutorialHasSevenPagesWithTheFactionLogo() {
        // The intent is built by hand with tutorial set to true, because the sign-in path always
        // sends false.
        Intent fromUsername = new Intent(RuntimeEnvironment.getApplication(), EmberDemoActivity.class)
                .putExtra("username", "Newcomer").putExtra("userlevel", 1).putExtra("userfaction", "inverters")
                .putExtra("userredeemedordnance", false).putExtra("sessionkey", "none").putExtra("tutorial", true);
        Phone.boot("t-tutorial");
        EmberDemoActivity game = Robolectric.buildActivity(EmberDemoActivity.class, fromUsername).setup().get();
        Phone.soundsLoaded(game);
        Dialog tutorial = dialog();
        assertTrue(tutorial.isShowing());
        // The logo follows userfaction, which is inverters here.
        assertEquals(R.drawable.inverters, imageOf(tutorial.findViewById(R.id.factionLogo)));
        int[] pages = {R.id.tutorial_1, R.id.tutorial_2, R.id.tutorial_3, R.id.tutorial_4, R.id.tutorial_5, R.id.tutorial_6, R.id.tutorial_7};
        Button back = tutorial.findViewById(R.id.dialogButtonSkip);
        Button next = tutorial.findViewById(R.id.dialogButtonNext);
        // On each of the seven pages only that page is visible and the rest are INVISIBLE. The
        // left button reads Skip on the first page and Back after it; the right button reads
        // Finish on the last page and Next before it.
        for (int page = 0; page < 7; page++) {
            for (int other = 0; other < 7; other++) {
                assertEquals(other == page ? View.VISIBLE : View.INVISIBLE, tutorial.findViewById(pages[other]).getVisibility());
            }
            assertEquals(page == 0 ? "Skip" : "Back", back.getText().toString());
            assertEquals(page == 6 ? "Finish" : "Next", next.getText().toString());
            if (page < 6) click(next);
        }
        // From the last page, Back returns to page six and the right button reads Next again; two
        // more clicks reach page seven, and then Finish closes the dialog.
        click(back);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_6).getVisibility());
        assertEquals("Next", next.getText().toString());
        click(next);
        click(next);
        assertFalse(tutorial.isShowing());
    }

    @Test
    public void playerChevronAndCameraFollowTheFixAndTheCompass() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added before the game starts, so the game finds one to listen
        // to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        EmberDemoActivity game = game("t-map", 20, 20).get();
        GoogleMap map = map(game);
        Marker chevron = markerAt(map, 20, 20);
        // The chevron's icon carries the faction: chevronxinverters for this device.
        assertEquals(R.drawable.chevronxinverters, iconOf(chevron));
        CameraPosition camera = map.getCameraPosition();
        assertEquals(new LatLng(20, 20), camera.target);
        // The camera follows at zoom 18, tilted 65 degrees.
        assertEquals(18f, camera.zoom, 0);
        assertEquals(65f, camera.tilt, 0);

        Phone.gps(20.0003, 20.0001);
        Phone.run(1000);
        assertEquals(new LatLng(20.0003, 20.0001), chevron.getPosition());
        assertEquals(new LatLng(20.0003, 20.0001), map.getCameraPosition().target);

        // Turning rotation on is stored as the azimuthRotate preference; an orientation reading of
        // 90 then turns both the chevron and the camera bearing to 90.
        click(game.findViewById(R.id.rotateenabled));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("azimuthRotate", false));
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[]{90f, 0f, 0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        Phone.settle();
        assertEquals(90f, chevron.getRotation(), 0);
        assertEquals(90f, map.getCameraPosition().bearing, 0);
    }

    @Test
    public void nearbyGeneratorsAreDrawnAndThoseLeftBehindRemoved() {
        EmberDemoActivity game = game("t-near", 30, 30).get();
        GoogleMap map = map(game);
        // One degree of latitude is about 111 km, so from 30,30 the markers lie about 55 m, 890 m
        // and 2.2 km north; the first two are drawn and the farthest is not.
        Phone.run(5000);
        assertEquals(R.drawable.generatorlight_control, iconOf(markerAt(map, 30.0005, 30.0)));
        assertEquals(R.drawable.generatorlight_inverters, iconOf(markerAt(map, 30.008, 30.0)));
        assertNull(markerAt(map, 30.02, 30.0));
        map.tapMarker(markerAt(map, 30.0005, 30.0));
        assertTrue(dialog().isShowing());
        dialog().dismiss();

        // Moving to 30.0125 puts the far generator about 830 m away and the first about 1.33 km
        // away. The far one appears, the middle one stays and the first is removed.
        Phone.gps(30.0125, 30.0);
        Phone.run(6000);
        assertEquals(R.drawable.generatorlight_wired, iconOf(markerAt(map, 30.02, 30.0)));
        assertNotNull(markerAt(map, 30.008, 30.0));
        assertNull(markerAt(map, 30.0005, 30.0));
    }

    @Test
    public void generatorsFireHitsAndMissesAndChangeColour() throws Exception {
        EmberDemoActivity game = game("t-fire", 40, 40).get();
        GoogleMap map = map(game);
        // Two generators fire within 10 s; the line that ends at the player is the hit, and the
        // other is the miss.
        runUntil(() -> map.getPolylines().size() == 2, 10000);
        LatLng player = new LatLng(40, 40);
        Polyline hit = null, miss = null;
        for (Polyline line : map.getPolylines()) {
            if (line.getPoints().get(1).equals(player)) hit = line;
            else miss = line;
        }
        assertEquals(new LatLng(40.00005, 40.0), hit.getPoints().get(0));
        assertEquals("Current: 43\nLifetime: 50", text(screen(game), R.id.UpdateEnergyText));
        LatLng blind = new LatLng(40.0, 40.00005);
        assertEquals(blind, miss.getPoints().get(0));
        // The miss starts at the other generator and runs about 1000 m, within 10 m, along a
        // heading at most about 60 degrees off the line to the player. wrap keeps the difference
        // within -180 to 180, so headings of 170 and -170 differ by -20, not 340.
        int length = new EmberDemoActivity.HaversineAlgorithm().HaversineInM(blind.latitude, blind.longitude, miss.getPoints().get(1).latitude, miss.getPoints().get(1).longitude);
        assertTrue("miss line " + length + " m", length > 990 && length < 1010);
        double off = MathUtil.wrap(SphericalUtil.computeHeading(blind, miss.getPoints().get(1)) - SphericalUtil.computeHeading(blind, player), -180, 180);
        assertTrue("miss heading off by " + off, Math.abs(off) <= 60.5);
        // The shot lines are removed within a second.
        runUntil(() -> map.getPolylines().isEmpty(), 1000);

        // A rival drops deltas on the hitting generator's spot, and within 6 s its marker turns to
        // the wired light.
        asPlayer("t-fire-rival", "assets.php", "asset=deltas&lat=40.00005&long=40.0");
        runUntil(() -> iconOf(markerAt(map, 40.00005, 40.0)) == R.drawable.generatorlight_wired, 6000);
    }

    @Test
    public void chatFillsTheHudAndSendsMessages() throws Exception {
        EmberDemoActivity game = game("t-chat", 50, 50).get();
        View hud = screen(game);
        nextSecond();
        asPlayer("t-chat-other", "relaypost.php", "lat=50.001&long=50.0&msg=hello+there");
        Phone.run(15000);
        TextView chat = hud.findViewById(R.id.hudcontent);
        // Each line reads [hh:mm], then the sender's name and the message; at least one span
        // carries the colour 0xFFFD4D3D.
        assertTrue(chat.getText().toString().matches("(?s).*\\[\\d\\d:\\d\\d\\] Echo: hello there.*"));
        List<Integer> colours = new ArrayList<>();
        for (ForegroundColorSpan span : ((Spanned) chat.getText()).getSpans(0, chat.length(), ForegroundColorSpan.class)) colours.add(span.getForegroundColor());
        assertTrue(colours.contains(0xFFFD4D3D));

        EditText messenger = hud.findViewById(R.id.messenger);
        nextSecond();
        messenger.setText("my reply");
        // Sending clears the box at once, and the message comes back through the poll under the
        // name Talker.
        click(hud.findViewById(R.id.sendmessage));
        assertEquals("", messenger.getText().toString());
        Phone.run(15000);
        assertTrue(chat.getText().toString().contains("Talker: my reply"));

        String before = chat.getText().toString();
        // With the box empty, sending adds nothing to the chat, even after another poll.
        click(hud.findViewById(R.id.sendmessage));
        Phone.run(15000);
        assertEquals(before, chat.getText().toString());

        // With StandIns stopped, a send fails and at once appends the offline line, ending in CR
        // LF.
        StandIns.stop();
        messenger.setText("lost");
        click(hud.findViewById(R.id.sendmessage));
        assertTrue(chat.getText().toString().endsWith("[ Offline: Failed to contact Ember server ]\r\n"));
    }

    @Test
    public void scoreFillsTheNewsAndStatsPages() throws Exception {
        EmberDemoActivity game = game("t-score", -10, -10).get();
        // The same device signs in again to read the scores that the stats page should reflect.
        JSONObject score = asPlayer("t-score", "score.php", "").getJSONObject("SCORE");
        int control = score.getInt("controlscore"), inverters = score.getInt("invertersscore"), wired = score.getInt("wiredscore");
        int total = control + inverters + wired;
        Phone.run(15000);
        assertTrue(text(screen(game), R.id.newstext).contains("Test news: the grid holds."));
        String stats = text(screen(game), R.id.statstext);
        assertTrue(stats.contains("Available deployable generators: 17"));
        assertTrue(stats.contains("Energy until next level: 20"));
        // Each share is Math.round of 100 times the faction's score over the total; for example, 3
        // of 8 is 37.5, shown as 38%.
        assertTrue(stats, stats.contains("Control: " + Math.round(100f * control / total) + "%"));
        assertTrue(stats, stats.contains("Inverters: " + Math.round(100f * inverters / total) + "%"));
        assertTrue(stats, stats.contains("Wired: " + Math.round(100f * wired / total) + "%"));
    }

    @Test
    public void mockLocationOrFakeGpsAppWarnsAndClosesTheGame() {
        EmberDemoActivity game = game("t-mock", 7, 7).get();
        // Turning on the mock location setting brings a warning within 10 s, and its OK button
        // closes the game.
        Settings.Secure.putString(game.getContentResolver(), "mock_location", "1");
        Phone.run(10000);
        Dialog warning = dialog();
        assertTrue(text(warning.getWindow().getDecorView(), R.id.errortext).startsWith("Please disable the 'Mock location' setting"));
        click(warning, R.id.dialogButtonOk);
        assertTrue(game.isFinishing());

        game = game("t-mock", 7, 7).get();
        // In the second case, a running process with that package name, next to the app's own
        // process, brings the same warning.
        ActivityManager.RunningAppProcessInfo fake = new ActivityManager.RunningAppProcessInfo("com.lexa.fakegps", 2, null);
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo("xyz.privoro.ember", 1, null);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(own);
        processes.add(fake);
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        Phone.run(10000);
        assertTrue(dialog().isShowing());
        assertTrue(text(dialog().getWindow().getDecorView(), R.id.errortext).startsWith("Please disable the 'Mock location' setting"));
    }

    @Test
    public void musicPlaysWhileTheGameIsInFrontAndSoundsHonourTheSettings() throws Exception {
        // Sound effects are turned off before the game starts; the welcome sound is still played,
        // but the button click is not.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("sfxEnabled", false).commit();
        // spool is a static field, so it is read with a null target.
        Field field = EmberDemoActivity.class.getDeclaredField("spool");
        field.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) field.get(null));
        sounds.clearPlayed();
        ActivityController<EmberDemoActivity> controller = game("t-music", 8, 8);
        assertTrue(sounds.wasResourcePlayed(R.raw.satellite_acquired_welcome));
        click(controller.get().findViewById(R.id.sendmessage));
        assertFalse(sounds.wasResourcePlayed(R.raw.button));

        // The MusicService held by Phone.music plays while the game is in front, pauses with it
        // and plays again on resume.
        MusicService music = Phone.music.get();
        assertTrue(music.mPlayer.isPlaying());
        controller.pause();
        assertFalse(music.mPlayer.isPlaying());
        controller.resume();
        Phone.settle();
        assertTrue(music.mPlayer.isPlaying());
        // Destroying the game releases the player and leaves one service connection unbound.
        controller.pause().stop().destroy();
        assertNull(music.mPlayer);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
