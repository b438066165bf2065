package xyz.privoro.ember;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class EmberDemoActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static Button deltasEnabled;
    private static ArrayList<Marker> effectsarray;
    private static ArrayList<Generator> genarray;
    private static GoogleMap map;
    private static LatLng markerLoc;
    /**
     * The first argument lets up to 58 streams play at once, one for each clip loaded in
     * setUpSounds, so no clip has to stop another to play.
     */
    private static SoundPool spool = new SoundPool(58, AudioManager.STREAM_MUSIC, 0);
    private static boolean sfxEnabled = true;
    private static boolean speechEnabled = true;
    private static String sessionkey = null;
    private static int userunconfirmedgens = 0;
    private static int userxdeltas = 0;
    private static boolean soundPoolReady = false;
    private static boolean skippedFirst = false;
    /**
     * Sample IDs from setUpSounds, split by kind so the speech and sfx switches can mute each kind
     * alone.
     */
    private static ArrayList<Integer> speechIds = new ArrayList<Integer>();
    private static ArrayList<Integer> sfxIds = new ArrayList<Integer>();

    private checkMockLocationEnabled mapCheckMockLocationEnabled;

    private getMapGeneratorUpdates mapGetMapGeneratorUpdates;

    private getNewMapEntities mapGetNewMapEntities;

    private getNewMapMessages mapGetNewMapMessages;

    private getScore mapGetScore;

    private overscrollHandler mapOverscrollHandler;

    private effectsSpinHandler mapeffectsSpinHandler;

    private generatorSpinHandler mapgeneratorSpinHandler;

    private EditText msgContent;
    private TileOverlay powergridTiles;
    private String mapTheme = "1";

    /**
     * Asks the server for the score every 15 s, from the moment setUpMap sends the first message.
     */
    private class getScore extends Handler {
        boolean disabled = false;
        private WeakReference<Context> mContext;

        public getScore(Context context)
        {
            mContext = new WeakReference<Context> (context);
        }

        public void handleMessage(Message msg) {

            // Only a weak reference is kept, so this queued loop does not keep the activity alive;
            // context may come back null once the activity is gone.
            Context context = mContext.get();

            // A null sessionkey makes URLEncoder throw. The catch below then skips this request,
            // but the loop still schedules the next one.
            try {
                URL url = new URL("https://game-server.example/score.php");

                String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8");

                powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                task.execute(context, url, urlParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The disabled flag is checked only after the request, so a message already queued
            // still sends one more request before the loop stops.
            if (!disabled) {
                sendEmptyMessageDelayed(0, 15000);
            }
        }

        public void disable() {
            disabled = true;
        }

        /**
         * Each call queues one more message. If a loop is still running, a second one starts
         * beside it.
         */
        public void enable() {
            disabled = false;
            sendEmptyMessageDelayed(0, 15000);
        }
    }

    /**
     * Great-circle distance on a sphere with the equatorial radius in km. Example: two points
     * 0.001 degrees of latitude apart give 0.001 * pi/180 * 6378.137, about 0.111 km.
     */
    public static class HaversineAlgorithm
    {
        static final double _eQuatorialEarthRadius = 6378.137;
        static final double _d2r = (Math.PI / 180.0);

        /**
         * The result is cut to whole metres, not rounded, so 0.1113 km gives 111 and anything
         * under 1 m gives 0.
         */
        public int HaversineInM(double lat1, double long1, double lat2, double long2) {
            return (int) (1000.0 * HaversineInKM(lat1, long1, lat2, long2));
        }

        public double HaversineInKM(double lat1, double long1, double lat2, double long2) {
            double dlong = (long2 - long1) * _d2r;
            double dlat = (lat2 - lat1) * _d2r;
            double a = Math.pow(Math.sin(dlat / 2.0), 2.0) + Math.cos(lat1 * _d2r) * Math.cos(lat2 * _d2r)
                    * Math.pow(Math.sin(dlong / 2.0), 2.0);
            // Using atan2 with both square roots keeps c within 0 to pi, even when rounding pushes
            // a slightly past 1.
            double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
            double d = _eQuatorialEarthRadius * c;

            return d;
        }
    }

    /**
     * Calls rotate() on every generator every 50 ms, about 20 times a second, while enabled.
     */
    private class generatorSpinHandler extends Handler {
        boolean disabled = false;

        public void handleMessage(Message msg) {
            for (int p = 0; p < genarray.size(); p++) {
                Generator genelement = genarray.get(p);
                genelement.rotate();
            }

            if (!disabled) {
                sendEmptyMessageDelayed(0, 50);
            }
        }

        public void disable() {
            disabled = true;
        }

        public void enable() {
            disabled = false;
            sendEmptyMessageDelayed(0, 50);
        }
    }

    /**
     * Turns each effect marker 5 degrees every 50 ms. Rotation climbs 0, 5, ... 350 and then goes
     * back to 0, so one full turn takes 71 steps, about 3.6 s.
     */
    private class effectsSpinHandler extends Handler {
            boolean disabled = false;

            public void handleMessage(Message msg) {
                for (int p = 0; p < effectsarray.size(); p++) {
                    Marker markerEffects = effectsarray.get(p);
                    // Any exception from getRotation or setRotation is ignored, so one marker that
                    // fails does not stop the others or the next tick.
                    try {
                        float rotation = markerEffects.getRotation();
                        if (rotation < 350) {
                            markerEffects.setRotation(rotation + 5);
                        } else {
                            markerEffects.setRotation(0);
                        }
                    } catch (Exception e) {
                    }

                }

                if (!disabled) {
                    sendEmptyMessageDelayed(0, 50);
                }
            }

            public void disable() {
                disabled = true;
            }

            public void enable() {
                disabled = false;
                sendEmptyMessageDelayed(0, 50);
            }
        }

    public void onClickedDeltas (final View view) {

        final Context context = view.getContext();
        // Clip 58 is the delta sound loaded last in setUpSounds. It plays even when no location is
        // available and nothing else happens.
        playSoundDelayed(58, 0);
        Location loadedcoordinates = checkActionAllowable(context);
        if (loadedcoordinates != null) {
            // This test comes before the decrement, so the button is disabled once the last delta
            // is used.
            if (userxdeltas == 1) {
                deltasEnabled.setEnabled(false);
            }

            userxdeltas = userxdeltas - 1;

            // From 100 deltas up, the label shows 99+ instead of the count.
            if (userxdeltas < 100) {
                deltasEnabled.setText("\n\n\t\tx" + Integer.toString(userxdeltas));
            } else {
                deltasEnabled.setText("\n\n\tx99+");
            }

            LatLng markerEffectsLoc = new LatLng(loadedcoordinates.getLatitude(), loadedcoordinates.getLongitude());

            Marker markerEffects = map.addMarker(new MarkerOptions()
                    .position(markerEffectsLoc)
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.effectsdelta)));
            // The marker is added to effectsarray so effectsSpinHandler turns it, and
            // deleteMarkerAfter takes it off both the map and the list 5 s later.
            effectsarray.add(markerEffects);
            deleteMarkerAfter(markerEffects, 5000);

            try {
                URL url = new URL("https://game-server.example/assets.php");

                String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") +
                        "&asset=" + URLEncoder.encode("deltas", "UTF-8") +
                        "&lat=" + URLEncoder.encode(String.valueOf(loadedcoordinates.getLatitude()), "UTF-8") +
                        "&long=" + URLEncoder.encode(String.valueOf(loadedcoordinates.getLongitude()), "UTF-8");

                powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                task.execute(context, url, urlParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Delayed Marker Deletion
    private static void deleteMarkerAfter(final Marker marker, final long millisec)
    {
        final Handler aHandler = new Handler();

        Runnable aDelayedTimeTask = new Runnable()
        {
            int acounter = 0;

            @Override
            public void run()
            {
                acounter = acounter + 1;
                if ( acounter == 1)
                {
                    // postDelayed returns false when the Looper is quitting. The marker is then
                    // never removed.
                    boolean ret = aHandler.postDelayed(this, millisec);
                    if(!ret)
                    {
                        Log.w("Ember", "deleteMarkerAfter Failure");
                    }
                }
                else {
                    marker.remove();
                    effectsarray.remove(marker);
                }
            }
        };
        aDelayedTimeTask.run();
    }

    // Delayed Polyline Deletion
    private static void deletePolylineAfter(final Polyline line, final long millisec)
    {
        final Handler aHandler = new Handler();

        Runnable aDelayedTimeTask = new Runnable()
        {
            int acounter = 0;

            @Override
            public void run()
            {
                acounter = acounter +1;
                if ( acounter == 1)
                {
                    boolean ret = aHandler.postDelayed(this, millisec);
                    if(!ret)
                    {
                        Log.w("Ember", "deletePolylineAfter Failure");
                    }
                }
                else {
                    line.remove();
                }
            }
        };
        aDelayedTimeTask.run();
    }

    // Setup All Local Sounds
    public void setUpSounds() {
        spool.load(this, R.raw.access_granted, 1);
        speechIds.add(1);
        spool.load(this, R.raw.ai, 2);
        speechIds.add(2);
        spool.load(this, R.raw.button, 3);
        sfxIds.add(3);
        spool.load(this, R.raw.collect, 4);
        sfxIds.add(4);
        spool.load(this, R.raw.collected, 5);
        speechIds.add(5);
        spool.load(this, R.raw.control, 6);
        speechIds.add(6);
        spool.load(this, R.raw.create_your_first_generator, 7);
        speechIds.add(7);
        spool.load(this, R.raw.daily_bonus_collected, 8);
        speechIds.add(8);
        spool.load(this, R.raw.defend_generators, 9);
        speechIds.add(9);
        spool.load(this, R.raw.eight, 10);
        speechIds.add(10);
        spool.load(this, R.raw.eighty, 11);
        speechIds.add(11);
        spool.load(this, R.raw.eleven, 12);
        speechIds.add(12);
        spool.load(this, R.raw.energy_reserves_depleted, 13);
        speechIds.add(13);
        spool.load(this, R.raw.error, 14);
        speechIds.add(14);
        spool.load(this, R.raw.fifteen, 15);
        speechIds.add(15);
        spool.load(this, R.raw.fifty, 16);
        speechIds.add(16);
        spool.load(this, R.raw.five, 17);
        speechIds.add(17);
        spool.load(this, R.raw.for_game_information_visit_powergrid_xyz, 18);
        speechIds.add(18);
        spool.load(this, R.raw.four, 19);
        speechIds.add(19);
        spool.load(this, R.raw.fourteen, 20);
        speechIds.add(20);
        spool.load(this, R.raw.fourty, 21);
        speechIds.add(21);
        spool.load(this, R.raw.generator_firing, 22);
        sfxIds.add(22);
        spool.load(this, R.raw.generator_upgraded, 23);
        speechIds.add(23);
        spool.load(this, R.raw.generators_can_be_upgraded, 24);
        speechIds.add(24);
        spool.load(this, R.raw.hit, 25);
        sfxIds.add(25);
        spool.load(this, R.raw.hundred, 26);
        speechIds.add(26);
        spool.load(this, R.raw.inverters, 27);
        speechIds.add(27);
        spool.load(this, R.raw.level_up_with_enough_energy, 28);
        speechIds.add(28);
        spool.load(this, R.raw.level_up, 29);
        sfxIds.add(29);
        spool.load(this, R.raw.nine, 30);
        speechIds.add(30);
        spool.load(this, R.raw.ninety, 31);
        speechIds.add(31);
        spool.load(this, R.raw.one, 32);
        speechIds.add(32);
        spool.load(this, R.raw.overload_generators, 33);
        speechIds.add(33);
        spool.load(this, R.raw.overloaded, 34);
        sfxIds.add(34);
        spool.load(this, R.raw.power_on_generator, 35);
        sfxIds.add(35);
        spool.load(this, R.raw.satellite_acquired_welcome, 36);
        speechIds.add(36);
        spool.load(this, R.raw.seven, 37);
        speechIds.add(37);
        spool.load(this, R.raw.seventy, 38);
        speechIds.add(38);
        spool.load(this, R.raw.six, 39);
        speechIds.add(39);
        spool.load(this, R.raw.sixty, 40);
        speechIds.add(40);
        spool.load(this, R.raw.teen, 41);
        speechIds.add(41);
        spool.load(this, R.raw.ten, 42);
        speechIds.add(42);
        spool.load(this, R.raw.thirteen, 43);
        speechIds.add(43);
        spool.load(this, R.raw.thirty, 44);
        speechIds.add(44);
        spool.load(this, R.raw.thousand, 45);
        speechIds.add(45);
        spool.load(this, R.raw.three, 46);
        speechIds.add(46);
        spool.load(this, R.raw.twelve, 47);
        speechIds.add(47);
        spool.load(this, R.raw.twenty, 48);
        speechIds.add(48);
        spool.load(this, R.raw.two, 49);
        speechIds.add(49);
        spool.load(this, R.raw.welcome_to_ember, 50);
        speechIds.add(50);
        spool.load(this, R.raw.wired, 51);
        speechIds.add(51);
        spool.load(this, R.raw.you_have_been_activated, 52);
        speechIds.add(52);
        spool.load(this, R.raw.you_have_chosen, 53);
        speechIds.add(53);
        spool.load(this, R.raw.augs, 54);
        sfxIds.add(54);
        spool.load(this, R.raw.emp, 55);
        sfxIds.add(55);
        spool.load(this, R.raw.flares, 56);
        sfxIds.add(56);
        spool.load(this, R.raw.upgrade, 57);
        sfxIds.add(57);
        spool.load(this, R.raw.delta, 58);
        sfxIds.add(58);

        // The listener is set after the loads were started, and it sets the flag on the first clip
        // that finishes, whatever its status. Later clips may still be loading when soundPoolReady
        // turns true.
        spool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                soundPoolReady = true;
            }

        });
    }

    // Delayed Sound
    private static void playSoundAfter(final int soundId, final long millisec)
    {
        final Handler aHandler = new Handler();

        Runnable aDelayedTimeTask = new Runnable()
        {
            int acounter = 0;

            @Override
            public void run()
            {
                acounter = acounter + 1;
                if ( acounter == 1)
                {
                    boolean ret = aHandler.postDelayed(this, millisec);
                    if(!ret)
                    {
                        Log.w("Ember", "playSoundAfter Failure");
                    }
                }
                else {
                    if (!skippedFirst) {
                        if ((speechEnabled) && (speechIds.contains(soundId))) {
                            spool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        } else if ((sfxEnabled) && (sfxIds.contains(soundId))) {
                            spool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                        }
                    }
                }
            }
        };
        aDelayedTimeTask.run();
    }

    /**
     * Plays the clip at once if the pool is ready; otherwise it tries again after millisec. Called
     * with 0, it keeps posting itself with no delay until the first clip has loaded.
     */
    private static void playSoundDelayed (final int soundId, final long millisec) {
        final Handler mHandler = new Handler();
        Runnable mDelayedTimeTask = new Runnable() {
            @Override
            public void run() {
                if ((soundPoolReady)) {
                    // An ID found in neither list, or muted by its switch, plays nothing.
                    if ((sfxEnabled) && (sfxIds.contains(soundId))) {
                        spool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    } else if ((speechEnabled) && (speechIds.contains(soundId))) {
                        spool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                } else {
                    mHandler.postDelayed(this, millisec);
                }
            }
        };
        mDelayedTimeTask.run();
    }

    // Map Messages
    public void relayMessage(View view) {
        playSoundDelayed(3, 0);
        Location currentcoordinates = getLocation();
        final String message = msgContent.getText().toString();
        // If the message is empty or there is no location, nothing is sent and the typed text
        // stays in the field.
        if ((!message.isEmpty()) && (currentcoordinates != null)) {
            HttpPost httppost = new HttpPost("https://game-server.example/relaypost.php");
            httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("token", sessionkey));
            nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(currentcoordinates.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("long", String.valueOf(currentcoordinates.getLongitude())));
            nameValuePairs.add(new BasicNameValuePair("msg", message));

            try {
                // If encoding fails, the post is still sent, but with no form body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            powergridServerMessagesPost task = new powergridServerMessagesPost();
            task.execute(httppost);

            msgContent.setText("");
        }
    }

    // Map Preferences
    private void setUpMap() {
        // Theme "1" turns the base map off and draws custom tiles instead. zIndex -4 puts the tile
        // layer beneath overlays with a higher zIndex, including the default of 0.
        if (mapTheme.equals("1")) {
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            final GoogleMixedTileProvider provider = new GoogleMixedTileProvider(EmberDemoActivity.this);
            final TileOverlayOptions overlay = new TileOverlayOptions().tileProvider(provider).zIndex(-4);
            powergridTiles = map.addTileOverlay(overlay);
            powergridTiles.setFadeIn(true);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // Zoom and scroll are turned off, so the user can't zoom or pan the map by gesture or
        // button.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);

        GoogleMap.OnMarkerClickListener mapGeneratorClickListener = new generatorClickListener(this);
        map.setOnMarkerClickListener(mapGeneratorClickListener);

        // Every poller and animation loop starts here with an immediate first message and then
        // reschedules itself.
        mapOverscrollHandler = new overscrollHandler();
        mapOverscrollHandler.sendEmptyMessage(0);

        mapGetNewMapEntities = new getNewMapEntities(this);
        mapGetNewMapEntities.sendEmptyMessage(0);

        mapCheckMockLocationEnabled = new checkMockLocationEnabled(this);
        mapCheckMockLocationEnabled.sendEmptyMessage(0);

        mapGetMapGeneratorUpdates = new getMapGeneratorUpdates(this);
        mapGetMapGeneratorUpdates.sendEmptyMessage(0);

        mapGetNewMapMessages = new getNewMapMessages(this);
        mapGetNewMapMessages.sendEmptyMessage(0);

        mapGetScore = new getScore(this);
        mapGetScore.sendEmptyMessage(0);

        mapgeneratorSpinHandler = new generatorSpinHandler();
        mapgeneratorSpinHandler.sendEmptyMessage(0);

        mapeffectsSpinHandler = new effectsSpinHandler();
        mapeffectsSpinHandler.sendEmptyMessage(0);
    }

    // Generator Management
    // Plugs into the nearest generator within 30 m, or offers to create one when none is near
    public static void handlePlug (Context context) {
        // Distance is measured from markerLoc, while the new-generator post uses getLocation().
        // The two can differ.
        HaversineAlgorithm algorithm = new HaversineAlgorithm();
        Location currentcoordinates = getLocation();
        if (currentcoordinates != null) {
            Generator closestgen = null;
            // Starts above the 30 m limit, so any generator inside the limit replaces it. That
            // means genFound being true always comes with a non-null closestgen.
            int lowesthaversinem = 1000;
            boolean genFound = false;
            for (int g = 0; g < genarray.size(); g++) {
                Generator selectedgen = genarray.get(g);
                int haversinem = algorithm.HaversineInM(markerLoc.latitude, markerLoc.longitude,
                        selectedgen.genlat, selectedgen.genlong);
                // Only generators under 30 m count. Of those, the nearest is used; on a tie in
                // whole metres, the one earlier in genarray wins.
                if (haversinem < 30) {
                    genFound = true;
                    if (haversinem < lowesthaversinem) {
                        lowesthaversinem = haversinem;
                        closestgen = selectedgen;
                    }
                }
            }

            if ((genFound) && (closestgen != null)) {
                try {
                    URL url = new URL("https://game-server.example/plug.php");

                    String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") +
                            "&genid=" + URLEncoder.encode(closestgen.genid, "UTF-8");

                    powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                    task.execute(context, url, urlParameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The create dialog is offered only when no generator is in range and the user has
            // fewer than 20 unconfirmed generators. Otherwise nothing happens.
            if ((!genFound) && (userunconfirmedgens < 20)) {
                final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
                dialog.setContentView(R.layout.generator);
                Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSoundDelayed(3, 0);
                        dialog.dismiss();
                        try {
                            URL url = new URL("https://game-server.example/drawpost.php");

                            // currentcoordinates is captured when the dialog opens, so the post
                            // sends that position even if the user has moved before tapping OK.
                            String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") +
                                    "&lat=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLatitude()), "UTF-8") +
                                    "&long=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLongitude()), "UTF-8");

                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                            task.execute(context, url, urlParameters);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
                dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSoundDelayed(3, 0);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

}
