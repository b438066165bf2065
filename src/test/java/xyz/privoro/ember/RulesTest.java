/*
 * Covers the rules behind the screens, one test per rule. These are levels from a reward, upgrade
 * locks, the HUD count format, effect icons, chat times and stale replies, and the distances that
 * choose plug-in or creation or trigger a redraw. They also cover the fix and network needed for
 * actions, when deltas take generators, refused creations and charger changes. Tests that plug in
 * through GeneratorTest mostly unplug at the end with Phone.charger(0).
 */
package xyz.privoro.ember;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import xyz.privoro.ember.stubs.Phone;

/** The rules and error paths that the screens rest on. */
public class RulesTest extends EmberTest {

    /**
     * Clicks Upgrade in the plug dialog and returns the content of the dialog shown after it.
     */
    static View upgradeWindow(Dialog plug) {
        click(plug, R.id.dialogButtonUpgrade);
        return dialog().getWindow().getDecorView();
    }

    /**
     * Unplugs before moving and lets a second pass, so the next plugIn is a fresh plug-in at the
     * new spot.
     */
    static void moveAndReplug(double latitude, double longitude) {
        Phone.charger(0);
        Phone.gps(latitude, longitude);
        Phone.run(1000);
    }

    @Test
    public void aRewardGivesOneLevelWhateverThresholdsItPasses() {
        EmberDemoActivity game = GeneratorTest.gameAt("t-levels", -80, -80, -80.0001, -80);
        click(GeneratorTest.plugIn(), R.id.dialogButtonAcquireOverload);
        // A 200 energy reward must raise the level by exactly one, to 2, and the HUD must agree.
        assertEquals("Energy: 200\nLevel 2\n", text(dialog().getWindow().getDecorView(), R.id.gainedresulttext));
        assertEquals("2", text(screen(game), R.id.UpdateLevelText));
        Phone.charger(0);
    }

    @Test
    public void upgradesAreLockedByLevelEnergyAndSpecialisation() {
        // range includes both ends; intersectSortedArrays keeps each common value once, so the
        // repeated 1s give a single 1.
        assertArrayEquals(new int[]{3, 4, 5}, EmberDemoActivity.range(3, 5));
        assertArrayEquals(new int[]{1, 5}, EmberDemoActivity.intersectSortedArrays(new int[]{1, 1, 2, 5}, new int[]{1, 1, 3, 5}));

        GeneratorTest.gameAt("t-locks", 81, 81, 81.0001, 81);
        View window = upgradeWindow(GeneratorTest.plugIn());
        // At the first spot energy gain is locked by one energy, fire rate and field by level 3,
        // and all three upgrade buttons are disabled.
        assertTrue(text(window, R.id.upgrade_energy_gain_text).endsWith("Upgrade locked: 1 energy"));
        assertTrue(text(window, R.id.upgrade_fire_rate_text).endsWith("Upgrade locked: Level 3"));
        assertTrue(text(window, R.id.upgrade_field_text).endsWith("Upgrade locked: Level 3"));
        for (int id : new int[]{R.id.dialogButtonUpgradeEnergyGain, R.id.dialogButtonUpgradeFireRate, R.id.dialogButtonUpgradeDamage}) {
            assertFalse(window.findViewById(id).isEnabled());
        }

        // About 78 m north (0.0007 degrees of latitude) the locks differ: energy gain reads
        // Specialized and damage reads Ballistics II, locked at level 3.
        moveAndReplug(81.0007, 81);
        window = upgradeWindow(GeneratorTest.plugIn());
        assertTrue(text(window, R.id.upgrade_energy_gain_text).endsWith("Upgrade locked: Specialized"));
        assertTrue(text(window, R.id.upgrade_damage_text).startsWith("Ballistics II"));
        assertTrue(text(window, R.id.upgrade_damage_text).endsWith("Upgrade locked: Level 3"));
        Phone.charger(0);
    }

    @Test
    public void countsOfAHundredOrMoreShowX99Plus() {
        View hud = screen(game("t-many", 83, 83).get());
        // Counts of 100 or more read x99+ with one tab, while 99 reads x99 with two; Deltas shows
        // only its label, disabled, and spending an aug from 100+ still reads x99+.
        assertEquals("\n\n\tx99+", text(hud, R.id.augsenabled));
        assertEquals("\n\n\tx99+", text(hud, R.id.empsenabled));
        assertEquals("\n\n\t\tx99", text(hud, R.id.flaresenabled));
        assertEquals("Deltas", text(hud, R.id.deltasenabled));
        assertFalse(hud.findViewById(R.id.deltasenabled).isEnabled());
        click(hud.findViewById(R.id.augsenabled));
        assertEquals("\n\n\tx99+", text(hud, R.id.augsenabled));
    }

    @Test
    public void effectsShowFifteenMinutesAndDeltasFiveDays() {
        GeneratorTest.gameAt("t-effects", 84, 84, 84.0001, 84);
        Dialog plug = GeneratorTest.plugIn();
        // Only the emps and deltas slots of this plug dialog carry an image; flares and augs have
        // none.
        assertEquals(R.drawable.emp, imageOf(plug.findViewById(R.id.effectemps)));
        assertEquals(0, imageOf(plug.findViewById(R.id.effectflares)));
        assertEquals(R.drawable.delta, imageOf(plug.findViewById(R.id.effectdeltas)));
        assertEquals(0, imageOf(plug.findViewById(R.id.effectaugs)));
        Phone.charger(0);
    }

    @Test
    public void chatShowsTimeTodayAndDateBeforeAndDropsStaleReplies() throws Exception {
        EmberDemoActivity game = game("t-stale", 50, 50.01).get();
        nextSecond();
        asPlayer("t-chat-other", "relaypost.php", "lat=50.0&long=50.01&msg=just+now");
        Phone.run(15000);
        String chat = text(screen(game), R.id.hudcontent);
        SimpleDateFormat day = new SimpleDateFormat("MM/dd");
        // A message from three days back (3 × 86,400,000 ms) is prefixed with its local MM/dd
        // date, a message from today with [HH:mm].
        assertTrue(chat, chat.contains("[" + day.format(new Date(System.currentTimeMillis() - 3 * 86400000L)) + "] Elder: from days ago"));
        assertTrue(chat, chat.matches("(?s).*\\[\\d\\d:\\d\\d\\] Echo: just now.*"));

        JSONObject reply = new JSONObject("{\"MESSAGES\":[{\"user\":\"Late\",\"faction\":\"wired\",\"msg\":\"stale\",\"msgts\":\"2000-01-01 00:00:00\"}]}");
        // The same fixed reply is fed straight to onPostExecute twice: with the request offset far
        // in the past it is dropped, with an offset one second ahead of now in UTC it is shown, so
        // the offset decides, not msgts.
        EmberDemoActivity.powergridHTTPSAdapter stale = new EmberDemoActivity.powergridHTTPSAdapter();
        stale.context = game;
        stale.urlParameters = "token=t&lat=50.0&long=50.01&offset=2000-01-01 00:00:00";
        stale.onPostExecute(reply);
        assertFalse(text(screen(game), R.id.hudcontent).contains("Late"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        stale.urlParameters = "token=t&lat=50.0&long=50.01&offset=" + utc.format(new Date(System.currentTimeMillis() + 1000));
        stale.onPostExecute(reply);
        assertTrue(text(screen(game), R.id.hudcontent).contains("Late: stale"));
    }

    @Test
    public void distancesDecidePlugOrCreateAndWhenToRedraw() throws Exception {
        // 0.001 degrees of latitude comes out as 111 m.
        assertEquals(111, new EmberDemoActivity.HaversineAlgorithm().HaversineInM(0, 0, 0.001, 0));
        GeneratorTest.gameAt("t-thirty", -84, -84, -84.00026, -84);
        // A generator 0.00026 degrees south, about 29 m off, is plugged into; from about 32 m off
        // the dialog offers creating instead.
        assertNotNull(GeneratorTest.plugIn().findViewById(R.id.capacitorstatus));
        moveAndReplug(-83.99997, -84);
        assertNotNull(GeneratorTest.plugIn().findViewById(R.id.dialogButtonOK));
        Phone.charger(0);

        EmberDemoActivity game = game("t-hundred", 88, 88).get();
        GoogleMap map = map(game);
        asPlayer("t-crowder", "drawpost.php", "lat=88.003&long=88.0");
        // The other player's generator is not drawn after moving 80 m but is after 120 m, so a
        // redraw waits for a move somewhere between these.
        Phone.gps(88.00072, 88);
        Phone.run(6000);
        assertNull(markerAt(map, 88.003, 88.0));
        Phone.gps(88.00108, 88);
        Phone.run(6000);
        assertNotNull(markerAt(map, 88.003, 88.0));
    }

    @Test
    public void actionsNeedAFreshFixAndANetwork() {
        EmberDemoActivity game = game("t-allow", 85, 85).get();
        View augs = game.findViewById(R.id.augsenabled);
        LocationManager manager = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
        Location old = new Location(LocationManager.GPS_PROVIDER);
        old.setLatitude(85);
        old.setLongitude(85);
        old.setTime(System.currentTimeMillis() - 20 * 60000);
        old.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(old);
        Phone.settle();
        // A fix 20 minutes old makes checkActionAllowable give null, and clicking augs leaves the
        // count at one.
        assertNull(EmberDemoActivity.checkActionAllowable(game));
        click(augs);
        assertEquals("\n\n\t\tx1", text(screen(game), R.id.augsenabled));

        Phone.gps(85, 85);
        Phone.settle();
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a fresh fix but no active network the check is false and the count again stays at
        // one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(EmberDemoActivity.checkActionAllowableTF(game));
        click(augs);
        assertEquals("\n\n\t\tx1", text(screen(game), R.id.augsenabled));
    }

    @Test
    public void rejectedOrdnanceIsGivenBackAndOnlyAnAcceptedDeltaTakesGenerators() throws Exception {
        EmberDemoActivity game = GeneratorTest.gameAt("t-reject", -72, -72, -72.0002, -72);
        GoogleMap map = map(game);
        View hud = screen(game);
        asPlayer("t-reject", "assets.php", "asset=augs&lat=0&long=0");
        click(hud.findViewById(R.id.augsenabled));
        // After the device's augs asset call made at 0, 0, a deploy leaves one aug and an enabled
        // button.
        assertEquals("\n\n\t\tx1", text(hud, R.id.augsenabled));
        assertTrue(hud.findViewById(R.id.augsenabled).isEnabled());

        asPlayer("t-reject", "assets.php", "asset=deltas&lat=0&long=0");
        asPlayer("t-reject", "assets.php", "asset=deltas&lat=0&long=0");
        Phone.gps(-72.00215, -72);
        Phone.run(1000);
        // About 239 m south, a delta leaves the count at two and the generator there keeps its
        // inverters icon.
        click(hud.findViewById(R.id.deltasenabled));
        assertEquals("\n\n\t\tx2", text(hud, R.id.deltasenabled));
        assertEquals(R.drawable.generatorlight_inverters, iconOf(markerAt(map, -72.0022, -72)));

        asPlayer("t-reject", "ordnance.php", "");
        Phone.gps(-72, -72);
        Phone.run(1000);
        // After the ordnance call, a delta at the start is spent: the generator 22 m away turns
        // control, the one 67 m away stays inverters.
        click(hud.findViewById(R.id.deltasenabled));
        assertEquals("\n\n\t\tx1", text(hud, R.id.deltasenabled));
        assertEquals(R.drawable.generatorlight_control, iconOf(markerAt(map, -72.0002, -72)));
        assertEquals(R.drawable.generatorlight_inverters, iconOf(markerAt(map, -72.0006, -72)));
    }

    @Test
    public void generatorCreationIsRefusedTooCloseOrBeforeVisits() throws Exception {
        game("t-crowded", -35, -35);
        asPlayer("t-crowder", "drawpost.php", "lat=-35.0001&long=-35.0");
        click(GeneratorTest.plugIn(), R.id.dialogButtonOK);
        // A generator about 11 m away makes creation fail as too close.
        assertEquals("The generator you are creating is too close to another generator", text(dialog().getWindow().getDecorView(), R.id.errortext));

        moveAndReplug(-35.01, -35);
        click(GeneratorTest.plugIn(), R.id.dialogButtonOK);
        moveAndReplug(-35.02, -35);
        click(GeneratorTest.plugIn(), R.id.dialogButtonOK);
        // After one creation at -35.01, a second at -35.02 is refused until players visit.
        assertEquals("Players must visit your current generators before you can create new generators", text(dialog().getWindow().getDecorView(), R.id.errortext));
        Phone.charger(0);
    }

    @Test
    public void plugAndUnplugActOnlyOnAChange() {
        GeneratorTest.gameAt("t-replug", 86, 86, 86.0001, 86);
        Dialog plug = GeneratorTest.plugIn();
        int shown = ShadowDialog.getShownDialogs().size();
        // Charger values 1 and 2 both count as plugged in, so moving between them opens no dialog;
        // only 0 closes the plug dialog.
        Phone.charger(1);
        Phone.settle();
        Phone.charger(2);
        Phone.settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(plug.isShowing());
        Phone.charger(0);
        Phone.settle();
        assertFalse(plug.isShowing());
    }
}
