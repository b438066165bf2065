/*
 * Drives the Operations map screen under Robolectric. It checks that the camera follows a GPS fix
 * and that generator markers with faction icons appear once the touch wrapper is touched. It
 * checks that a second touch adds no markers, that a marker opens an owner and production window,
 * and that a place search moves the camera to its first match.
 */
package xyz.privoro.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import xyz.privoro.ember.stubs.Phone;

/** The Operations map and its place search. */
public class OperationsTest extends EmberTest {

    /**
     * Boots Phone under the device id before the activity is built, then marks the activity's
     * sounds loaded and settles, so callers get a started screen.
     */
    static OperationsDemoActivity operations() {
        Phone.boot("t-operations");
        OperationsDemoActivity operations = Robolectric.buildActivity(OperationsDemoActivity.class).setup().get();
        Phone.soundsLoaded(operations);
        Phone.settle();
        return operations;
    }

    /**
     * Sends a down and, 50 ms later, an up at (10, 10) straight into the view, so its own touch
     * handling sees one whole tap; settling lets what the tap starts finish before the map is
     * read.
     */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Phone.settle();
    }

    @Test
    public void operationsMapLoadsTheAreaInViewAndShowsGeneratorInfo() {
        OperationsDemoActivity operations = operations();
        GoogleMap map = map(operations);
        assertTrue(map.isMyLocationEnabled());
        Phone.gps(51.5079, -0.1281);
        Phone.settle();
        assertEquals(new LatLng(51.5079, -0.1281), map.getCameraPosition().target);
        // The fix alone draws nothing here; markers only appear after the touch below.
        assertNull(markerAt(map, 51.5080, -0.1280));
        touch(operations.findViewById(R.id.touchablewrapper));
        assertEquals(R.drawable.gensymbol_control_small, iconOf(markerAt(map, 51.5080, -0.1280)));
        assertEquals(R.drawable.gensymbol_ai_small, iconOf(markerAt(map, 51.5078, -0.1275)));
        // A second touch over the same area must keep the marker count, so the same generators are
        // not drawn twice.
        int drawn = map.getMarkers().size();
        touch(operations.findViewById(R.id.touchablewrapper));
        assertEquals(drawn, map.getMarkers().size());

        // tapMarker returns the info window view: its first child is the owner line and its second
        // the stats, of which only the opening lines are checked.
        LinearLayout info = (LinearLayout) map.tapMarker(markerAt(map, 51.5080, -0.1280));
        assertEquals("Owner: Nelson", ((TextView) info.getChildAt(0)).getText().toString());
        assertTrue(((TextView) info.getChildAt(1)).getText().toString().startsWith("Energy production: +1e/day\nAccuracy: 20%\n"));
    }

    @Test
    public void placeSearchMovesTheMapToTheFirstMatch() {
        OperationsDemoActivity operations = operations();
        GoogleMap map = map(operations);
        CameraPosition before = map.getCameraPosition();
        // With an empty search box the click must leave the camera as it was.
        click(operations.findViewById(R.id.searchbutton));
        assertEquals(before, map.getCameraPosition());

        ((EditText) operations.findViewById(R.id.searchbox)).setText("trafalgar");
        click(operations.findViewById(R.id.searchbutton));
        LatLng target = map.getCameraPosition().target;
        assertEquals(51.50795, target.latitude, 0.0002);
        assertEquals(-0.1277, target.longitude, 0.0002);
        assertNotNull(markerAt(map, 51.5080, -0.1280));
        // A generator about 2.6 km west of the match is not drawn, while the one beside it is.
        assertNull(markerAt(map, 51.5070, -0.1650));
    }
}
