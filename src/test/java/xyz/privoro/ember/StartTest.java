/*
 * Walks the way into the game. Start opens the game for a registered device and registration for a
 * new one, or reports an unreachable server and starts nothing. Registration checks the invite
 * code, and the intro carries the session key and code on. The username screen checks faction,
 * terms and name before opening the game in tutorial mode; each next screen is read from the
 * started intent or taken with Phone.next.
 */
package xyz.privoro.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import xyz.privoro.ember.stubs.Phone;
import xyz.privoro.ember.stubs.StandIns;

/** The start, the invite code, the intro and the registration. */
public class StartTest extends EmberTest {

    @Test
    public void startOpensTheGameOrRegistrationOrSaysTheServerIsOut() {
        EmberDemoActivity game = launch("t-registered", EmberDemoActivity.class).get();
        assertEquals("Blaze", text(game.getWindow().getDecorView(), R.id.UpdateUsernameText));
        // The default of true means this fails both when the tutorial extra is missing and when it
        // is true.
        assertFalse(game.getIntent().getBooleanExtra("tutorial", true));
        assertNotNull(game.getIntent().getStringExtra("sessionkey"));

        RegisterActivity register = launch("t-brand-new", RegisterActivity.class).get();
        assertNotNull(register.sessionkey);

        // With StandIns stopped and the device booted again, MainActivity must show the server
        // error and start no activity.
        StandIns.stop();
        Phone.boot("t-registered");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();
        assertTrue(text(main.getWindow().getDecorView(), R.id.login_info).startsWith("Unable to reach the Ember server"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void inviteCodeIsCheckedAndOpensTheIntro() {
        RegisterActivity register = launch("t-invitee", RegisterActivity.class).get();
        View screen = register.getWindow().getDecorView();
        click(screen.findViewById(R.id.sendcode));
        assertEquals("You must enter a code.", text(screen, R.id.registration_info));
        // An empty code is refused and no activity is started.
        assertEquals(null, shadowOf(register).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.inviteCode)).setText("NOT-A-CODE");
        click(screen.findViewById(R.id.sendcode));
        assertEquals("Invalid invite code.", text(screen, R.id.registration_info));

        ((EditText) screen.findViewById(R.id.inviteCode)).setText("CODE-ONE");
        click(screen.findViewById(R.id.sendcode));
        // A valid code starts IntroActivity with the registration's session key and the code
        // exactly as typed.
        Intent intro = shadowOf(register).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(register.sessionkey, intro.getStringExtra("sessionkey"));
        assertEquals("CODE-ONE", intro.getStringExtra("invitecode"));
    }

    @Test
    public void introContinuesToTheUsernameScreen() {
        Intent fromRegister = new Intent().putExtra("sessionkey", "key-1").putExtra("invitecode", "CODE-ONE");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, fromRegister).setup().get();
        click(intro.findViewById(R.id.intro_continue));
        // Phone.next returns the activity the intro started, which must carry both extras over.
        UsernameActivity username = (UsernameActivity) Phone.next(intro);
        assertEquals("key-1", username.sessionkey);
        assertEquals("CODE-ONE", username.invitecode);
    }

    @Test
    public void registrationChecksTheNameAndOpensTheTutorial() {
        RegisterActivity register = launch("t-joiner", RegisterActivity.class).get();
        ((EditText) register.findViewById(R.id.inviteCode)).setText("CODE-TWO");
        click(register.findViewById(R.id.sendcode));
        IntroActivity intro = (IntroActivity) Phone.next(register);
        click(intro.findViewById(R.id.intro_continue));
        UsernameActivity username = (UsernameActivity) Phone.next(intro);
        Phone.soundsLoaded(username);
        View screen = username.getWindow().getDecorView();

        ((RadioButton) screen.findViewById(R.id.alliance_wired)).setChecked(true);
        // Checking wired shows only wired's logo and info and hides control's.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.factionLogoWired).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wired_info).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.factionLogoControl).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.control_info).getVisibility());

        // Send stays disabled until the terms box is clicked.
        assertFalse(screen.findViewById(R.id.sender).isEnabled());
        click(screen.findViewById(R.id.checkbox_terms));
        assertTrue(screen.findViewById(R.id.sender).isEnabled());

        ((EditText) screen.findViewById(R.id.uname)).setText("Bad_Name!");
        click(screen.findViewById(R.id.sender));
        assertEquals("Invalid username.", text(screen, R.id.registration_info));

        ((EditText) screen.findViewById(R.id.uname)).setText("Blaze");
        click(screen.findViewById(R.id.sender));
        // Blaze is the name the registered device shows in the first test, so it is unavailable.
        assertEquals("Username unavailable.", text(screen, R.id.registration_info));

        ((EditText) screen.findViewById(R.id.uname)).setText("New Spark");
        // A name with a space is accepted; the false default below means the tutorial extra must
        // be present and true.
        click(screen.findViewById(R.id.sender));
        Intent game = shadowOf(username).getNextStartedActivity();
        assertEquals(EmberDemoActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("New Spark", game.getStringExtra("username"));
        assertEquals("wired", game.getStringExtra("userfaction"));
        assertTrue(game.getBooleanExtra("tutorial", false));
    }
}
