package xyz.privoro.ember;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class EmberDemoActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // tracks the charger state; plugging in opens the generator dialog, unplugging closes it
    public static class batteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int plugged = intent.getIntExtra("plugged", -1);
            // The "plugged" extra is 1 only for an AC charger. USB (2) and wireless (4) neither
            // open nor close the dialog, and a missing extra (-1) is ignored. The static pluggedIn
            // flag makes repeated BATTERY_CHANGED broadcasts with the same state do nothing.
            if (plugged==1 && !pluggedIn) {
                pluggedIn = true;
                handlePlug(context);
            } else if (plugged==0 && pluggedIn) {
                pluggedIn = false;
                // Only dismisses the dialog. It stays referenced in gendialog after this.
                if (gendialog!=null) gendialog.dismiss();
            }
        }
    }

    // ========================================= HANDLERS =======================================

    private class getScore extends Handler {
        /**
         * Held weakly so a queued message does not keep the context alive. If it has been
         * collected, get() returns null and that null is passed on to the task.
         */
        private WeakReference<Context> mContext;
        boolean disabled = false;
        public getScore(Context mContext) {
            this.mContext = new WeakReference<>(mContext);
        }

        public void handleMessage(Message msg) {
            Context context = mContext.get();
            try {
                URL url = new URL("https://game-server.example/score.php");
                // The token is form-encoded as UTF-8 because it goes into a URL-encoded request
                // body.
                String urlParameters  = "token=" + URLEncoder.encode(sessionkey, "UTF-8");
                EmberDemoActivity.powergridHTTPSAdapter task = new EmberDemoActivity.powergridHTTPSAdapter();
                task.execute(context, url, urlParameters);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Self-rescheduling poll every 15 s. disable() does not remove a message already
            // queued; that one still runs once but schedules no successor.
            if (!disabled) sendEmptyMessageDelayed(0, 15*1000); // milliseconds * seconds
        }

        public void disable() {
            disabled = true;
        }

        public void enable() {
            disabled = false;
            // Starts a new chain of messages. The chain continues until disable() is called.
            sendEmptyMessageDelayed(0, 15*1000);
        }
    }

    private class generatorSpinHandler extends Handler {
        boolean disabled = false;

        public void handleMessage(Message msg) {
            // foreach point in genarray rotate
            for (int index=0; index<genarray.size(); index++) {
                Generator genelement = genarray.get(index);
                genelement.rotate();
            }
            // 50 ms between ticks, about 20 rotation steps per second. Every Generator in genarray
            // is rotated each tick.
            if (!disabled) sendEmptyMessageDelayed(0, 50*1);
        }

        public void disable() {
            disabled = true;
        }

        public void enable() {
            disabled = false;
            sendEmptyMessageDelayed(0, 50); // milliseconds
        }
    }

    private class effectsSpinHandler extends Handler {
        boolean disabled = false;

        public void handleMessage(Message msg) {
            for (int index=0; index<effectsarray.size(); index++) {
                Marker markerEffects = effectsarray.get(index);
                try {
                    float rotation = markerEffects.getRotation();
                    // Turns 5 degrees per 50 ms tick and wraps from 350 back to 0. That is 71
                    // steps per turn, about 3.55 s for a full spin.
                    if (rotation < 350) markerEffects.setRotation(rotation + 5);
                    else markerEffects.setRotation(0);
                } catch(Exception e) { }
            }
            if (!disabled) sendEmptyMessageDelayed(0, 50*1);
        }

        public void disable() {
            disabled = true;
        }

        public void enable() {
            disabled = false;
            sendEmptyMessageDelayed(0, 50); // milliseconds
        }
    }

    // ========================================== INITIALIZE MAIN ===========================================

    private MusicService mServ;

    void doBindService() {
        bindService(new Intent(this,MusicService.class),
                Scon, Context.BIND_AUTO_CREATE);
        // Set right after the bind call so doUnbindService knows to unbind. doUnbindService clears
        // it so a second call does nothing.
        mIsBound = true;
    }

    void doUnbindService()
    {
        if(mIsBound)
        {
            unbindService(Scon);
            mIsBound = false;
        }
    }

    private ServiceConnection Scon =new ServiceConnection(){

        public void onServiceConnected(ComponentName name, IBinder binder) {
            mServ = ((MusicService.ServiceBinder)binder).getService();
        }
        public void onServiceDisconnected(ComponentName name) {
            mServ = null;
        }
    };
    private boolean mIsBound = false;

    private static final long FASTEST_INTERVAL = 0L;
    private static final long INTERVAL = 1000L;

    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    private static Location currentLocation;
    private static GoogleMap map;
    private static LatLng markerLoc;
    private static Dialog gendialog;
    private static SensorManager sensorManager;
    private Sensor sensor;
    private Marker chevron = null;
    private TimeZone localtz = TimeZone.getDefault();
    /**
     * Up to 58 sounds can play at once on the music stream. The pool is static and shared by every
     * instance of the activity.
     */
    private static SoundPool spool = new SoundPool(58, AudioManager.STREAM_MUSIC, 0);
    /**
     * The month is written as a short name, which is the form lmucurrent uses. Both lmu formats
     * are switched to UTC in onCreate.
     */
    private static SimpleDateFormat lmuformat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    private static SimpleDateFormat lmuformatss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat mtdformat = new SimpleDateFormat("MM/dd");
    private static SimpleDateFormat newformat = new SimpleDateFormat("HH:mm");
    private static String lmucurrent;
    private static boolean sfxEnabled = true;
    private boolean musicEnabled = true;
    private static boolean speechEnabled = true;
    private boolean azimuthRotate = false;
    private String mapTheme = "1";

    /**
     * These user fields are static, so they outlive the activity instance. They keep their last
     * values when a launch intent carries no extras.
     */
    private static String sessionkey = null;
    private static String username = null;
    private static int userenergy = 0;
    private static int userlifetimeenergy = 0;
    private static int userlevel = 1;
    private static String userupgrades = null;
    private static int userunconfirmedgens = 0;
    private static String usergens = null;
    private static int userxemps = 0;
    private static int userxdeltas = 0;
    private static int userxflares = 0;
    private static int userxaugs = 0;
    private static int userinvites = 0;
    private static String userfaction = null;
    private static boolean userredeemedordnance = true;

    private BroadcastReceiver batteryInfoReceiver;
    private boolean isPluggedReceiverRegistered = false;
    private static boolean pluggedIn = false;
    private static boolean soundPoolReady = false;
    private int firstrunresume = 1;

    private static int genfirerate_update = 20;
    private static int genenergyprod_update = 1;
    private static int genaccuracy_update = 20;
    private static int gendamage_update = 2;
    private static int gencapacitorsmax_update = 5;
    private static int genfield_update = 15;
    private static String genupgraded = "none";
    private static boolean superuser = false;

    private static boolean tutorial = false;

    private static int controlscore = 0;
    private static int invertersscore = 0;
    private static int wiredscore = 0;
    private static String news = "Loading";
    private static boolean mockLocationWarned = false;

    // ======================================= DIALOG VARIABLES ================================================

    private static TextView hudchat;

    // ========================================= COMPONENT VARIABLES =========================================

    private static Button deltasEnabled;
    private static Button augsEnabled;
    private static Button empsEnabled;
    private static Button flaresEnabled;
    private static TextView UsernameText;
    private static TextView LevelText;
    private static TextView EnergyText;
    private EditText msgContent;
	private ToggleButton rotateButton;
    private TileOverlay powergridTiles;
    private static infoPagerAdapter infoAdapter;
    private static ViewPager infoPager;

    private SharedPreferences app_preferences;
    private static boolean skippedFirst = false;

    // ============================================= ARRAY LISTS ==============================================

    private static ArrayList<Integer> speechIds = new ArrayList<>();
    private static ArrayList<Integer> sfxIds = new ArrayList<>();
    private static ArrayList<Generator> genarray;
    private static ArrayList<Marker> effectsarray;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ember_demo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on

        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            username = extras.getString("username");
            userenergy = extras.getInt("userenergy");
            userlifetimeenergy = extras.getInt("userlifetimeenergy");
            userlevel = extras.getInt("userlevel");
            userupgrades = extras.getString("userupgrades");
            userunconfirmedgens = extras.getInt("userunconfirmedgens");
            usergens = extras.getString("usergens");
            userxemps = extras.getInt("userxemps");
            userxdeltas = extras.getInt("userxdeltas");
            userxflares = extras.getInt("userxflares");
            userxaugs = extras.getInt("userxaugs");
            userinvites = extras.getInt("userinvites");
            userfaction = extras.getString("userfaction");
            // Missing keys read as false or 0 here, not as the field defaults declared above.
            userredeemedordnance = extras.getBoolean("userredeemedordnance");
            superuser = extras.getBoolean("superuser");
            sessionkey = extras.getString("sessionkey");
            tutorial = extras.getBoolean("tutorial");
        }

        azimuthRotate = app_preferences.getBoolean("azimuthRotate", false);
        sfxEnabled = app_preferences.getBoolean("sfxEnabled", true);
        musicEnabled = app_preferences.getBoolean("musicEnabled", true);
        speechEnabled = app_preferences.getBoolean("speechEnabled", true);
        mapTheme = app_preferences.getString("mapTheme", "1");

        lmuformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        lmuformatss.setTimeZone(TimeZone.getTimeZone("UTC"));
        mtdformat.setTimeZone(localtz);
        newformat.setTimeZone(localtz);
        // Initial value written in the lmuformat pattern, with the month given as a short name.
        lmucurrent = "2000-Jan-01 00:00:00";
        genarray = new ArrayList<>();
        effectsarray = new ArrayList<>();
        mockLocationWarned = false;
        // finish() does not return from onCreate, so the rest of the setup below still runs when
        // Play services are missing.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Passing false allows a disabled provider to be chosen. The last known location can
        // therefore be null until the first fused update arrives.
        currentLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        createLocationRequest();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // ======================================================= SENSOR ================================================================

        // get sensor manager:
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // detect azimuth sensors:
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // if azimuth sensors exist:
        if (sensor!=null) sensorManager.registerListener(mySensorEventListener, sensor, 90000); // sampling period in microseconds

        // ============================================ SOUNDS ============================================

        Intent music = new Intent();
        music.setClass(this,MusicService.class);
        setUpSounds();

        batteryInfoReceiver = new batteryInfoReceiver();

        // ================================================ set up views ==================================================

        msgContent = (EditText) findViewById(R.id.messenger);
        UsernameText = (TextView) findViewById(R.id.UpdateUsernameText);
        UsernameText.setText(username);
        LevelText = (TextView) findViewById(R.id.UpdateLevelText);
        LevelText.setText(Integer.toString(userlevel));
        EnergyText = (TextView) findViewById(R.id.UpdateEnergyText);
        EnergyText.setText("Current: "+Integer.toString(userenergy)+"\nLifetime: "+Integer.toString(userlifetimeenergy));
        hudchat = (TextView) findViewById(R.id.hudcontent);
        hudchat.setMovementMethod(new ScrollingMovementMethod());

        augsEnabled = (Button) findViewById(R.id.augsenabled);
        flaresEnabled = (Button) findViewById(R.id.flaresenabled);
        empsEnabled = (Button) findViewById(R.id.empsenabled);
        deltasEnabled = (Button) findViewById(R.id.deltasenabled);
        if (userxaugs>0) {
            // Counts from 1 to 99 are shown exactly and 100 or more shows "x99+". A button is
            // enabled only when its count is above zero.
            if(userxaugs<100) augsEnabled.setText("\n\n\t\tx" + Integer.toString(userxaugs));
            else augsEnabled.setText("\n\n\tx99+");
            augsEnabled.setEnabled(true);
        }
        if (userxflares>0) {
            if(userxflares<100) flaresEnabled.setText("\n\n\t\tx" + Integer.toString(userxflares));
            else flaresEnabled.setText("\n\n\tx99+");
            flaresEnabled.setEnabled(true);
        }
        if (userxemps>0) {
            if(userxemps<100) empsEnabled.setText("\n\n\t\tx" + Integer.toString(userxemps));
            else empsEnabled.setText("\n\n\tx99+");
            empsEnabled.setEnabled(true);
        }
        if (userxdeltas>0) {
            if(userxdeltas<100) deltasEnabled.setText("\n\n\t\tx" + Integer.toString(userxdeltas));
            else deltasEnabled.setText("\n\n\tx99+");
            deltasEnabled.setEnabled(true);
        }

        rotateButton = (ToggleButton) findViewById(R.id.rotateenabled);
        rotateButton.setChecked(azimuthRotate);

        infoAdapter = new infoPagerAdapter(this);
        infoPager = (ViewPager) findViewById(R.id.infopager);
        infoPager.setAdapter(infoAdapter);

	    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        if (map!=null) setUpMap();

        if (tutorial) engageTutorial(this);
	}

    /** Called when the activity is resumed*/
    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after creation only stops the music service. The pollers, the spinners
        // and the API client reconnect are enabled only on later resumes. onPause disables them
        // every time.
        if (firstrunresume==1) {
            firstrunresume = 0;
            stopService(new Intent(this, MusicService.class));
        }
        else {
            mGoogleApiClient.connect();
            mapGetNewMapMessages.enable();
            mapGetScore.enable();
            mapGetNewMapEntities.enable();
            mapCheckMockLocationEnabled.enable();
            mapGetMapGeneratorUpdates.enable();
            mapgeneratorSpinHandler.enable();
            mapeffectsSpinHandler.enable();
        }

        // The service is resumed through the binder if it is bound, and is also started so that it
        // is running.
        if (musicEnabled) {
            if (mServ != null) mServ.resumeMusic();
            startService(new Intent(this, MusicService.class));
        }

        // The flag prevents a second registration. BATTERY_CHANGED is sticky, so registering
        // delivers the current charger state straight away.
        if (!isPluggedReceiverRegistered) {
            registerReceiver(batteryInfoReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            isPluggedReceiverRegistered = true;
        }
    }

    /** Called when the activity is paused */
    @Override
    protected void onPause() {
        super.onPause();
        if (musicEnabled) {
            if (mServ != null) mServ.pauseMusic();
            stopService(new Intent(this, MusicService.class));
        }
        stopLocationUpdates();
        mapGetNewMapMessages.disable();
        mapGetScore.disable();
        mapGetNewMapEntities.disable();
        mapCheckMockLocationEnabled.disable();
        mapGetMapGeneratorUpdates.disable();
        mapgeneratorSpinHandler.disable();
        mapeffectsSpinHandler.disable();
        if (isPluggedReceiverRegistered) {
            try {
                unregisterReceiver(batteryInfoReceiver);
            } catch (IllegalArgumentException e) { } // ignore unregister error
            isPluggedReceiverRegistered = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting starts location updates through onConnected. onStop disconnects, and onPause
        // separately removes the updates.
        mGoogleApiClient.connect();
        MainActivity.FontsOverride.setDefaultFont(this, "MONOSPACE", "magda.ttf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (musicEnabled) {
            if (mServ != null) mServ.stopMusic();
            try {
                stopService(new Intent(this, MusicService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Disconnecting ends the fused location session. onStart connects again.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicEnabled) {
            if (mServ != null) mServ.stopMusic();
            try {
                stopService(new Intent(this, MusicService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Unregisters only when a listener was registered in onCreate, which happened only if the
        // orientation sensor exists.
        if (sensor!=null) sensorManager.unregisterListener(mySensorEventListener);
    }

    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == status) return true;
        else {
            // Shows Play services' own error dialog for the status before returning false.
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    protected void startLocationUpdates() {
        try {
            // Any failure, for example a client that is not yet connected, is only logged.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            Log.d("Ember", "Location service started.");
        }
        catch (Exception e) {
            Log.d("Ember", "Location service failed to start.");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("Ember", "Connection failed: " + connectionResult.toString());
    }

    protected void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            Log.d("Ember", "Location service halted.");
        }
        catch (Exception e) {
            Log.d("Ember", "Location service failed to halt.");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        // A fastest interval of 0 accepts updates as soon as any source delivers them, while 1000
        // ms stays the requested rate.
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public static Location getLocation() {return currentLocation;}

    public static boolean isMockSettingsON(Context mContext) {
        // returns true if mock location enabled, false if not enabled.
        if (!Settings.Secure.getString(mContext.getContentResolver(), "mock_location").equals("0")) return true;
        else return false;
    }

    // true if a known fake-GPS app is running, or if this app's own process is not in the list
    public static boolean areThereMockPermissionAppsRunning(Context mContext) {
        String emberFound = "false";
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses(); // get running processes to find mock provider if present
        for (int i = 0; i < runningAppProcessInfo.size(); i++) {
            String procName = runningAppProcessInfo.get(i).processName;
            // Returns on the first matching process. One package is matched exactly and the other
            // by prefix.
            if (procName.equals("com.lexa.fakegps") || procName.startsWith("com.incorporateapps.fakegps")) return true;
            else if (procName.equals("xyz.privoro.ember")) emberFound = "true";
        }
        // If this app's own process is missing from the list, the result is treated the same as
        // finding a fake-GPS app.
        if (emberFound.equals("true")) return false;
        else return true;
    }

    //=== #%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#% MAP #%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%%#%#%#%#%#%

    private generatorSpinHandler mapgeneratorSpinHandler;
    private effectsSpinHandler mapeffectsSpinHandler;

    private getMapGeneratorUpdates mapGetMapGeneratorUpdates;
    private checkMockLocationEnabled mapCheckMockLocationEnabled;
    private getNewMapEntities mapGetNewMapEntities;

    private getScore mapGetScore;
    private getNewMapMessages mapGetNewMapMessages;
    private overscrollHandler mapOverscrollHandler;

    private SensorEventListener mySensorEventListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[0] of the orientation sensor is the azimuth in degrees, and it also serves as
            // the chevron rotation.
            float azimuth_angle = sensorEvent.values[0];
            if (chevron!=null) chevron.setRotation(azimuth_angle);
            if (azimuthRotate && markerLoc!=null) {
                CameraPosition cameramovement = map.getCameraPosition();
                // Keeps the current zoom and tilt. Centres the camera on markerLoc and uses the
                // azimuth as the bearing, so the map turns with the device.
                cameramovement = new CameraPosition(markerLoc, cameramovement.zoom, cameramovement.tilt, azimuth_angle);
                // The 100 ms animation is close to the 90 ms sampling period, so each reading
                // replaces the previous animation at about its end.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameramovement), 100, null);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

}
