/*
 * Tests plugging in at a generator. Plugging in with one within reach opens its dialog, and
 * plugging in with none near creates one. The dialog's upgrade, acquire, overload and report
 * buttons change the generator, the map and the HUD. gameAt waits for the generator's marker
 * before plugging in; plugIn calls Phone.charger(1) and returns the dialog that opens. Tests that
 * plug in call Phone.charger(0) afterwards. Tapping a marker shows the same dialog in its remote
 * form.
 */
package xyz.privoro.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import xyz.privoro.ember.stubs.Phone;

/** Plugging in at a generator and what its dialogs do. */
public class GeneratorTest extends EmberTest {

    /** The player's game once the generator at that place is on the map. */
    static EmberDemoActivity gameAt(String device, double latitude, double longitude, double genLatitude, double genLongitude) {
        EmberDemoActivity game = game(device, latitude, longitude).get();
        // Waits up to 6 s for the polls to draw the marker, so the generator is known before
        // plugging in.
        runUntil(() -> markerAt(map(game), genLatitude, genLongitude) != null, 6000);
        return game;
    }

    /** Plugs the charger in and returns the dialog that opens. */
    static Dialog plugIn() {
        // After settle, the newest dialog must already be showing.
        Phone.charger(1);
        Phone.settle();
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static View view(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void pluggingInNearAGeneratorOpensItAndUnpluggingClosesIt() {
        // The generator is 0.0001 degrees of latitude south, about 11 m away.
        gameAt("t-plug", -20, -20, -20.0001, -20);
        Dialog plug = plugIn();
        assertEquals("Rival", text(view(plug), R.id.ownership));
        assertEquals("Energy: 9", text(view(plug), R.id.energystatus));
        // The capacitor status reads health over maximum, 4 of 10, and the health bar matches.
        assertEquals("4/10", text(view(plug), R.id.capacitorstatus));
        ProgressBar health = plug.findViewById(R.id.capacitorhealth);
        assertEquals(10, health.getMax());
        assertEquals(4, health.getProgress());
        // No emps effect is shown, and the rival's generator cannot be upgraded.
        assertEquals(0, imageOf(plug.findViewById(R.id.effectemps)));
        assertFalse(plug.findViewById(R.id.dialogButtonUpgrade).isEnabled());
        Phone.charger(0);
        Phone.settle();
        assertFalse(plug.isShowing());
    }

    @Test
    public void pluggingInWithNoGeneratorNearCreatesOne() {
        EmberDemoActivity game = game("t-create", -30, -30).get();
        Dialog create = plugIn();
        // With no generator near, OK places one at the player's latitude, drawn with the wired
        // light.
        click(create, R.id.dialogButtonOK);
        Marker made = null;
        for (Marker marker : map(game).getMarkers()) {
            if (iconOf(marker) == R.drawable.generatorlight_wired) made = marker;
        }
        assertNotNull(made);
        assertEquals(-30, made.getPosition().latitude, 1e-9);
        Phone.charger(0);
    }

    @Test
    public void upgradeMovesTheStatAndDeductsItsCost() {
        EmberDemoActivity game = gameAt("t-upgrade", -40, -40, -40.0001, -40);
        Dialog plug = plugIn();
        Button upgrade = plug.findViewById(R.id.dialogButtonUpgrade);
        assertTrue(upgrade.isEnabled());
        click(upgrade);
        // The upgrade window opens as a new dialog. After the energy gain is bought, the window is
        // rebuilt: Standard becomes Geothermal, and the damage line shows its next tier locked.
        Dialog window = dialog();
        assertTrue(text(view(window), R.id.upgrade_energy_gain_text).startsWith("Standard"));
        assertTrue(window.findViewById(R.id.dialogButtonUpgradeEnergyGain).isEnabled());
        click(window, R.id.dialogButtonUpgradeEnergyGain);
        Dialog rebuilt = dialog();
        assertTrue(text(view(rebuilt), R.id.upgrade_energy_gain_text).startsWith("Geothermal"));
        assertTrue(text(view(rebuilt), R.id.upgrade_damage_text).endsWith("Upgrade locked: Specialized"));
        // The HUD shows the energy left after the cost was deducted.
        assertEquals("Current: 39\nLifetime: 140", text(screen(game), R.id.UpdateEnergyText));
        Phone.charger(0);
    }

    @Test
    public void acquiringEnergyRewardsThePlayerAndLevelsUp() {
        EmberDemoActivity game = gameAt("t-acquire", -50, -50, -50.0001, -50);
        Dialog plug = plugIn();
        Button acquire = plug.findViewById(R.id.dialogButtonAcquireOverload);
        // On this generator the shared button reads Acquire energy; on the generator in the
        // overload test it reads Overload.
        assertEquals("Acquire energy", acquire.getText().toString());
        click(acquire);
        // Acquiring empties the generator and opens a result dialog with the gain and the new
        // level; the HUD then shows 35 of 170 at level 3.
        assertEquals("Energy: 0", text(view(plug), R.id.energystatus));
        Dialog gained = dialog();
        assertEquals("Energy: 30\nLevel 3\n", text(view(gained), R.id.gainedresulttext));
        assertEquals("Current: 35\nLifetime: 170", text(screen(game), R.id.UpdateEnergyText));
        assertEquals("3", text(screen(game), R.id.UpdateLevelText));
        Phone.charger(0);
    }

    @Test
    public void overloadingTakesTheGeneratorOver() {
        EmberDemoActivity game = gameAt("t-overload", -60, -60, -60.0001, -60);
        Dialog plug = plugIn();
        Button overload = plug.findViewById(R.id.dialogButtonAcquireOverload);
        assertEquals("Overload", overload.getText().toString());
        click(overload);
        // A successful overload drains the capacitor to 0 and turns the marker to the inverters
        // light.
        assertEquals("0/10", text(view(plug), R.id.capacitorstatus));
        assertEquals(R.drawable.generatorlight_inverters, iconOf(markerAt(map(game), -60.0001, -60)));
        assertEquals("Current: 42\nLifetime: 110", text(screen(game), R.id.UpdateEnergyText));
        Phone.charger(0);

        // For t-damage, the overload leaves the marker wired and the player at 0 energy; tapping
        // the marker afterwards shows the capacitor at 5/10.
        EmberDemoActivity weak = gameAt("t-damage", -62, -62, -62.0001, -62);
        click(plugIn(), R.id.dialogButtonAcquireOverload);
        assertEquals(R.drawable.generatorlight_wired, iconOf(markerAt(map(weak), -62.0001, -62)));
        assertEquals("Current: 0\nLifetime: 3", text(screen(weak), R.id.UpdateEnergyText));
        Phone.charger(0);
        Phone.settle();
        map(weak).tapMarker(markerAt(map(weak), -62.0001, -62));
        assertEquals("5/10", text(view(dialog()), R.id.capacitorstatus));
    }

    @Test
    public void reportNeedsAReasonAndIsConfirmed() {
        EmberDemoActivity game = gameAt("t-report", 60, 60, 60.0001, 60);
        Dialog plug = plugIn();
        click(plug, R.id.dialogButtonReport);
        Dialog reasons = dialog();
        // Pressing OK with no reason chosen keeps the reasons dialog open.
        click(reasons, R.id.dialogButtonOk);
        assertTrue(reasons.isShowing());
        ((RadioButton) reasons.findViewById(R.id.report_dangerous)).setChecked(true);
        ((EditText) reasons.findViewById(R.id.reason)).setText("broken glass");
        click(reasons, R.id.dialogButtonOk);
        assertFalse(reasons.isShowing());
        assertReported();
        Phone.charger(0);
        Phone.settle();

        // The same report made from the remote dialog; the "other" reason alone, with no text, is
        // enough.
        map(game).tapMarker(markerAt(map(game), 60.0001, 60));
        click(dialog(), R.id.dialogButtonReport);
        Dialog remoteReasons = dialog();
        ((RadioButton) remoteReasons.findViewById(R.id.report_other)).setChecked(true);
        click(remoteReasons, R.id.dialogButtonOk);
        assertFalse(remoteReasons.isShowing());
        assertReported();
    }

    static void assertReported() {
        // The confirmation is the newest dialog, found by its text anywhere among its views.
        Dialog reported = dialog();
        assertTrue(reported.isShowing());
        assertTrue(shadowOf(view(reported)).innerText().contains("The generator has been reported."));
    }

    @Test
    public void tappingAMarkerShowsItRemotely() {
        EmberDemoActivity game = gameAt("t-remote", 70, 70, 70.002, 70);
        GoogleMap map = map(game);
        // At about 222 m away, tapping shows the remote form: the remote aura image, Distant
        // ownership, and both action buttons relabelled Remote and disabled.
        map.tapMarker(markerAt(map, 70.002, 70));
        Dialog remote = dialog();
        assertTrue(remote.isShowing());
        assertEquals(R.drawable.aura_health_remote, imageOf(remote.findViewById(R.id.image)));
        assertEquals("Distant", text(view(remote), R.id.ownership));
        assertEquals("Energy: 12", text(view(remote), R.id.energystatus));
        assertEquals("3/5", text(view(remote), R.id.capacitorstatus));
        for (int id : new int[]{R.id.dialogButtonUpgrade, R.id.dialogButtonAcquireOverload}) {
            assertEquals("Remote", ((Button) remote.findViewById(id)).getText().toString());
            assertFalse(remote.findViewById(id).isEnabled());
        }
    }
}
