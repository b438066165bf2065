/*
 * Base class for the app's tests. Before each test, StandIns is started from the world file. The
 * helpers sign a device in through MainActivity, open the screen it chose, advance the app's
 * clock, find map markers and dialogs, click views, and call the game server as another phone
 * would. The screen that launch opens depends on the sign-in reply, so the device passed in must
 * be one the world file describes in that way.
 */
package xyz.privoro.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import xyz.privoro.ember.stubs.Phone;
import xyz.privoro.ember.stubs.StandIns;

/** The app as a user meets it: the stand-ins answer from the test world, the phone is played by Phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class EmberTest {

    @Before
    public void standIns() throws Exception {
        // Runs before every test in every subclass, so each test begins by starting StandIns from
        // this file.
        StandIns.start("src/test/resources/world.json");
    }

    /** Signs the device in through MainActivity and opens the screen that it starts. */
    static <T extends Activity> ActivityController<T> launch(String device, Class<T> expected) {
        Phone.boot(device);
        // setup() takes MainActivity through create, start and resume, which sends its sign-in.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.settle();
        // The intent MainActivity started is only recorded, not acted on, so it is read back here
        // and used to build the expected activity by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("MainActivity opened no screen", next);
        // Fails if the sign-in chose the other screen, for example registration where the game was
        // expected.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        Phone.soundsLoaded(controller.get());
        return controller;
    }

    /** A registered player's game, standing at a place, after the first fix has been drawn. */
    static ActivityController<EmberDemoActivity> game(String device, double latitude, double longitude) {
        Phone.boot(device);
        // A fix is set both before and after launch, and then 2000 ms run, so the first fix has
        // been drawn when this returns.
        Phone.gps(latitude, longitude);
        ActivityController<EmberDemoActivity> game = launch(device, EmberDemoActivity.class);
        Phone.gps(latitude, longitude);
        Phone.run(2000);
        return game;
    }

    /** Lets the app's clock run a tenth of a second at a time until the condition holds. */
    static void runUntil(BooleanSupplier condition, long maxMillis) {
        // Checks the condition first, then idles 100 ms. With maxMillis 1000, the condition is
        // checked at 0, 100, and so on up to 1000 ms, and the assert fails at 1000 if the
        // condition still does not hold.
        for (long done = 0; !condition.getAsBoolean(); done += 100) {
            assertTrue("condition not met in " + maxMillis + " ms", done < maxMillis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Phone.settle();
        }
    }

    /** Waits for the wall clock's next second: chat times are whole seconds. */
    static void nextSecond() throws InterruptedException {
        // For example, at 250 ms into a second it sleeps 760 ms and lands 10 ms into the next
        // second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 10);
    }

    static int iconOf(Marker marker) {
        return marker.getIcon().getResourceId();
    }

    static int imageOf(View image) {
        android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) image).getDrawable();
        // Returns 0 when the image shows nothing, so tests can check that an effect is absent.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static GoogleMap map(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Returns the first marker within 1e-7 degrees of the point on both axes, or null if there is
     * none.
     */
    static Marker markerAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - latitude) < 1e-7 && Math.abs(marker.getPosition().longitude - longitude) < 1e-7) return marker;
        }
        return null;
    }

    static Dialog dialog() {
        // Only the latest dialog is returned, so callers must read it right after the step that
        // opened it.
        return ShadowDialog.getLatestDialog();
    }

    static void click(View view) {
        view.performClick();
        Phone.settle();
    }

    static void click(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** Another phone's call to the game server. */
    static JSONObject call(String url, String form) throws Exception {
        // A plain HTTPS POST made outside the app; the form body is written as UTF-8 and the reply
        // is parsed as one JSON object.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Another phone signs in and makes one call: returns the reply. */
    static JSONObject asPlayer(String device, String path, String form) throws Exception {
        // Signs in with the device to get its session key, then sends that key as the token. An
        // empty form sends only the token; otherwise the form follows after &, as in
        // token=K&lat=1&long=2.
        String key = call("https://game-server.example/login.php", "device=" + device).getJSONArray("LOGIN").getJSONObject(0).getString("sessionkey");
        return call("https://game-server.example/" + path, "token=" + key + (form.isEmpty() ? "" : "&" + form));
    }
}
