/*
 * Checks the ordnance controls of the main game screen. Deploying an aug puts a turning effect
 * marker at the player's position that is gone six seconds later. The daily ordnance on the info
 * pager's third page can be redeemed only once and adds to the HUD counts. The fourth page needs a
 * valid email before it lowers the remaining invitations, which the login call confirms; pager
 * positions are zero-based.
 */
package xyz.privoro.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import xyz.privoro.ember.stubs.Phone;

/** Ordnance, the daily ordnance and invitations. */
public class OrdnanceTest extends EmberTest {

    /**
     * Matches either effect drawable; null means no effect is on the map, which the deploy test
     * uses to see it removed.
     */
    static Marker effect(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            if (iconOf(marker) == R.drawable.effects || iconOf(marker) == R.drawable.effectsdelta) return marker;
        }
        return null;
    }

    /** The info pager turned to a page, which is then built. */
    static View page(EmberDemoActivity game, int position) {
        ((ViewPager) game.findViewById(R.id.infopager)).setCurrentItem(position, false);
        Phone.settle();
        return screen(game);
    }

    @Test
    public void ordnanceIsDeployedWithASpinningEffect() {
        EmberDemoActivity game = game("t-ordnance", -70, -70).get();
        View hud = screen(game);
        click(hud.findViewById(R.id.augsenabled));
        // The HUD reads x1 right after the click and still x1 once the effect is gone, and the
        // button is enabled at the end.
        assertEquals("\n\n\t\tx1", text(hud, R.id.augsenabled));
        Marker effect = effect(map(game));
        assertNotNull(effect);
        assertEquals(-70, effect.getPosition().latitude, 1e-9);
        // After one second the effect has turned; five seconds more, six in all, and it is off the
        // map.
        Phone.run(1000);
        assertTrue(effect.getRotation() > 0);
        Phone.run(5000);
        assertNull(effect(map(game)));
        assertEquals("\n\n\t\tx1", text(hud, R.id.augsenabled));
        assertTrue(hud.findViewById(R.id.augsenabled).isEnabled());
    }

    @Test
    public void dailyOrdnanceIsRedeemedOnce() {
        EmberDemoActivity game = game("t-daily", 5, 5).get();
        View pager = page(game, 2);
        View redeem = pager.findViewById(R.id.dialogButtonRedeem);
        assertTrue(redeem.isEnabled());
        click(redeem);
        // One click disables the button, so the daily ordnance cannot be taken twice; the result
        // dialog and the HUD both show three augs and one delta gained.
        assertFalse(redeem.isEnabled());
        assertEquals("Augs: 3\nDeltas: 1\n", text(dialog().getWindow().getDecorView(), R.id.gainedresulttext));
        assertEquals("\n\n\t\tx3", text(screen(game), R.id.augsenabled));
        assertEquals("\n\n\t\tx1", text(screen(game), R.id.deltasenabled));
    }

    @Test
    public void invitationsAreSentWhileSomeAreLeft() throws Exception {
        EmberDemoActivity game = game("t-invite", 6, 6).get();
        View pager = page(game, 3);
        assertTrue(text(pager, R.id.invitetext).contains("2 invitation(s) remaining."));
        click(pager.findViewById(R.id.dialogButtonInvite));
        // An empty email gives an error; after a valid one the count goes from two to one, and the
        // server's login record agrees.
        assertTrue(text(pager, R.id.invitetext).contains("You must provide a valid email address."));
        ((EditText) pager.findViewById(R.id.email)).setText("friend@example.com");
        click(pager.findViewById(R.id.dialogButtonInvite));
        assertTrue(text(pager, R.id.invitetext).contains("1 invitation(s) remaining."));
        assertEquals(1, call("https://game-server.example/login.php", "device=t-invite").getJSONArray("LOGIN").getJSONObject(0).getInt("userinvites"));
    }
}
