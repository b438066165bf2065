// The start: brings up the stand-ins (game server, place search), then launches the app as a phone
// would, MainActivity in Robolectric (the app's host here) with the real manifest and resources,
// follows it from screen to screen until it settles, and prints the screen it reached and its text.
// The device id is -Dember.device (ember-phone-1, registered, unless given).
package xyz.privoro.ember.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.privoro.ember.MainActivity;

public class StartEmber {
    static final double LATITUDE = 51.50800, LONGITUDE = -0.12800;

    public static void main(String[] args) throws Exception {
        StandIns.start();
        Result result = JUnitCore.runClasses(PhoneRun.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class PhoneRun {
        @Test
        public void launch() {
            Phone.boot(System.getProperty("ember.device", "ember-phone-1"));
            Phone.gps(LATITUDE, LONGITUDE);
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            Phone.settle();
            for (Activity next; (next = Phone.next(screen)) != null; screen = next) {
                Phone.soundsLoaded(next);
                Phone.gps(LATITUDE, LONGITUDE);
                Phone.run(20000);
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println(Phone.screenText(screen));
        }
    }
}
