/*
 * Runs the map screen of a location game. Player state comes from launch-intent extras and
 * position from the fused location client, while main-thread Handler loops keep map, chat, scores
 * and generators in step with the server. Each request goes through powergridHTTPSAdapter, which
 * posts form parameters over HTTPS trusting only a bundled CA and passes the JSON reply, by its
 * top-level key, to a static *Response method. These methods, the click handlers and the loops
 * share static fields such as genarray and the user counters, all on the main thread. setUpMap
 * starts the loops, onPause disables them, onResume re-enables them after the first resume, and
 * plugging into AC power calls handlePlug.
 */
package xyz.privoro.ember;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class EmberDemoActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	
	/**
	 * Static receiver for battery broadcasts that acts only when the plug state changes. The
	 * static pluggedIn flag makes handlePlug run once per switch to AC power instead of on every
	 * battery-level broadcast, and a switch to unplugged closes the open generator dialog. Because
	 * the flag is static, it keeps its value after onPause unregisters the receiver. Registering
	 * again while still on AC redelivers the sticky battery state at once, but it does not call
	 * handlePlug a second time.
	 */
	public static class batteryInfoReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The plugged extra is compared with BATTERY_PLUGGED_AC (1) and 0. Any other value,
			// including the -1 default when the extra is missing, leaves pluggedIn unchanged.
			int plugged = intent.getIntExtra("plugged", -1);
			if (plugged == BatteryManager.BATTERY_PLUGGED_AC && pluggedIn==false) {
				pluggedIn = true;
				// Plugging in while the flag was false is the gesture for plugging into a
				// generator. handlePlug receives this context to build its dialogs and requests.
				handlePlug(context);
			} else if (plugged == 0 && pluggedIn==true) {
				pluggedIn = false;
				// gendialog is static and shared with plugResponse and generatorClickListener, so
				// this closes whichever generator dialog was opened last, whether plugged or
				// remote.
				if (gendialog != null) {
					gendialog.dismiss();
				}
			};
		}
    }

    /**
     * Polls the score endpoint every 15 seconds, sending only the session token. The reply goes
     * through powergridHTTPSAdapter, whose dispatcher passes a SCORE object to scoreResponse.
     * setUpMap starts the loop, and the activity lifecycle pauses and resumes it through disable
     * and enable.
     */
    private class getScore extends Handler {
        /**
         * This flag only stops rescheduling. disable leaves any message already queued, so that
         * message still sends one more request before the loop stops.
         */
        boolean disabled = false;
        /**
         * Held weakly so that a queued message does not keep the activity alive. get() returns
         * null once the context has been collected.
         */
        private WeakReference<Context> mContext;

        public getScore(Context context)
        {
            mContext = new WeakReference<Context> (context);
        }

        public void handleMessage(Message msg) {

            // The context is only passed on to the adapter task, which uses it to open the bundled
            // certificate resource.
            Context context = mContext.get();

            try {
                URL url = new URL("https://game-server.example/score.php");

                // URLEncoder throws on a null sessionkey. The catch below then skips this round's
                // request, but the reschedule after it still runs.
                String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8");

                powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                task.execute(context, url, urlParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!disabled) {
                // The next run is scheduled as soon as the request is queued, not when it is
                // answered, so polls keep a fixed 15-second rhythm however slow the server is.
                sendEmptyMessageDelayed(0, 15000);
            }
        }

        public void disable() {
            disabled = true;
        }

        /**
         * Queues the next run after a full interval instead of at once, so after a resume the
         * first score request comes 15 seconds later.
         */
        public void enable() {
            disabled = false;
            sendEmptyMessageDelayed(0, 15000);
        }
    }

	/**
	 * Spins every loaded generator marker by calling Generator.rotate on each one every 50 ms,
	 * turning it 5 degrees. Rotation runs 0, 5, ... 350 and then back to 0, which is 71 steps, so
	 * one full turn takes 71 × 50 ms = 3.55 seconds.
	 */
	private class generatorSpinHandler extends Handler {
  	boolean disabled = false;

	  @Override
	  public void handleMessage(Message msg) {
			// genarray is only changed by response handlers and click handlers, which also run on
			// the main thread, so the list cannot change while this loop walks it.
			for (int i = 0; i < EmberDemoActivity.genarray.size(); i++) {
				Generator genelement = EmberDemoActivity.genarray.get(i);
				genelement.rotate();
			}
	    // Only keep looping if not explicitly asked to stop
			if (!disabled) {
		    // The handler is created on the main thread in setUpMap, so every delayed message it
		    // sends to itself also runs on the main thread.
		    sendEmptyMessageDelayed(0, 50);
			}
	  }

		/**
		 * Same rule as the other loops: the frame already queued still runs once, then the spin
		 * stops.
		 */
		public void disable() {
			disabled = true;
		}

		/**
		 * Restarts the spin with the first frame 50 ms later. Markers keep whatever rotation they
		 * had when the spin was paused.
		 */
		public void enable() {
			disabled = false;
	    sendEmptyMessageDelayed(0, 50);
		}
	}

    /**
     * Turns the short-lived effect markers in effectsarray the same way the generators turn: 5
     * degrees every 50 ms, wrapping from 350 back to 0.
     */
    private class effectsSpinHandler extends Handler {
            boolean disabled = false;

            public void handleMessage(Message msg) {
                for (int p = 0; p < effectsarray.size(); p++) {
                    Marker markerEffects = effectsarray.get(p);
                    // An exception from one marker is swallowed so that the other markers still
                    // turn in the same tick.
                    try {
                        float rotation = markerEffects.getRotation();
                        // Same wrap rule as Generator.rotate: 345 goes to 350 and 350 goes to 0,
                        // so 355 is never shown.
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

            /**
             * Called from onResume. Effect markers added while the spin was paused start turning
             * after the first 50 ms frame.
             */
            public void enable() {
                disabled = false;
                sendEmptyMessageDelayed(0, 50);
            }
        }

    // ========================================== INITIALIZE MAIN ===========================================

    private MusicService mServ;

    /**
     * Binds MusicService with BIND_AUTO_CREATE, which creates the service if it is not running.
     * mIsBound is set at once, before the connection arrives, so mServ can still be null here;
     * every caller checks it before use.
     */
    void doBindService() {
        bindService(new Intent(this,MusicService.class),
                Scon, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Unbinds only if a bind was made, so a second call, or a call without doBindService, does
     * nothing.
     */
    void doUnbindService()
    {
        if(mIsBound)
        {
            unbindService(Scon);
            mIsBound = false;
        }
    }

    /**
     * Keeps mServ pointing at the bound MusicService while the binding is live. It casts the
     * binder to MusicService.ServiceBinder to reach the service.
     */
    private ServiceConnection Scon =new ServiceConnection(){

        public void onServiceConnected(ComponentName name, IBinder binder) {
            mServ = ((MusicService.ServiceBinder)binder).getService();
        }
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away, so the null checks in the lifecycle methods skip
            // music calls until it connects again.
            mServ = null;
        }
    };
    /**
     * True from doBindService until doUnbindService.
     */
    private boolean mIsBound = false;

    /**
     * A fastest interval of 0 lets the fused provider deliver updates as fast as any source
     * produces them.
     */
    private static final long FASTEST_INTERVAL = 0L;
    /**
     * Requested interval of one second. The map follows the position on the same one-second period
     * through overscrollHandler.
     */
    private static final long INTERVAL = 1000L;

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop. The activity is its
     * connection and failure callback and its location listener.
     */
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    /**
     * The shared player position. It is seeded in onCreate from the platform's last known location
     * and replaced by every onLocationChanged. It is static so the static helpers (getLocation,
     * handlePlug, checkActionAllowable) can read it, and it stays null until some location exists.
     */
    private static Location currentLocation;

	/**
	 * Static so that the static response handlers and Generator.draw can add markers and lines. It
	 * is null if the map fragment returned no map in onCreate.
	 */
	private static GoogleMap map;
    /**
     * Player position as last applied to the map by overscrollHandler, once a second. The distance
     * checks in markersResponse, handlePlug and updatesResponse measure from here, not from
     * currentLocation.
     */
    private static LatLng markerLoc;

    /**
     * The one generator dialog on screen. plugResponse and generatorClickListener replace it each
     * time they open a new one.
     */
    private static Dialog gendialog = null;
    private static SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Player marker, created on the first overscrollHandler run that has a location, then moved
     * and rotated in place.
     */
    private Marker chevron = null;
    /**
     * Zone used for the chat date formats, captured when the activity object is built.
     */
    private TimeZone localtz = TimeZone.getDefault();
    /**
     * One pool of up to 58 simultaneous streams on the music stream. It is static, so every
     * activity instance shares it; setUpSounds fills it.
     */
    private static SoundPool spool = new SoundPool(58, AudioManager.STREAM_MUSIC, 0);
    /**
     * Format of the stored watermark lmucurrent, which includes a month name. onCreate sets it to
     * UTC.
     */
    private static SimpleDateFormat lmuformat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    /**
     * Numeric UTC format used for server dates, effect times, and the offset parameter of message
     * polls.
     */
    private static SimpleDateFormat lmuformatss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Local-time day format for chat lines older than today.
     */
    private static SimpleDateFormat mtdformat = new SimpleDateFormat("MM/dd");
    /**
     * Local-time clock format for chat lines from today.
     */
    private static SimpleDateFormat newformat = new SimpleDateFormat("HH:mm");
    /**
     * Watermark of the last accepted message reply, kept in lmuformat. getNewMapMessages sends it
     * as the offset, and messagesResponse moves it forward.
     */
    private static String lmucurrent;
    /**
     * Sound switches loaded from preferences in onCreate. The static ones are read by the static
     * play helpers.
     */
    private static boolean sfxEnabled = true;
    private boolean musicEnabled = true;
    private static boolean speechEnabled = true;
    /**
     * When true, the orientation sensor also turns the camera bearing. onToggleClicked saves it.
     */
    private boolean azimuthRotate = false;
    /**
     * The value "1" selects the custom tile overlay in setUpMap; any other value shows the normal
     * map.
     */
    private String mapTheme = "1";

    /**
     * Session token sent as the token parameter of every request. It comes from the launch extras.
     */
    private static String sessionkey = null;
    private static String username = null;
    private static int userenergy = 0;
    private static int userlifetimeenergy = 0;
    private static int userlevel = 1;
    private static String userupgrades = null;
    /**
     * Compared with 20 in handlePlug, and shown as 20 minus this value on the stats page.
     */
    private static int userunconfirmedgens = 0;
    private static String usergens = null;
    private static int userxemps = 0;
    private static int userxdeltas = 0;
    private static int userxflares = 0;
    private static int userxaugs = 0;
    private static int userinvites = 0;
    private static String userfaction = null;
    /**
     * True by default. Only the extras can set it to false, which enables the redeem button on the
     * ordnance page.
     */
    private static boolean userredeemedordnance = true;

    /**
     * Instance of the nested batteryInfoReceiver class, created in onCreate and registered in
     * onResume.
     */
    private BroadcastReceiver batteryInfoReceiver;
    /**
     * Tracks registration, so onResume registers at most once and onPause unregisters only what
     * was registered.
     */
    private boolean isPluggedReceiverRegistered = false;
	
	/**
	 * Last plug state seen by batteryInfoReceiver. It is updated only on the two transitions that
	 * receiver reacts to.
	 */
	private static boolean pluggedIn = false;
    /**
     * Set by the first load-complete callback. Until then playSoundDelayed keeps retrying instead
     * of playing.
     */
    private static boolean soundPoolReady = false;
    /**
     * Stays 1 until the first onResume, which must not re-enable the loops because setUpMap has
     * just started them.
     */
    private int firstrunresume = 1;

    /**
     * Stats of the generator last shown by plugResponse, which overwrites them from the server;
     * the upgrade buttons step them one tier. The defaults equal a new generator's stats and the
     * first entry of each upgrade table.
     */
    private static int genfirerate_update = 20;
    private static int genenergyprod_update = 1;
    private static int genaccuracy_update = 20;
    private static int gendamage_update = 2;
    private static int gencapacitorsmax_update = 5;
    private static int genfield_update = 15;
    // gen upgraded? none / energygain / capacitors / accuracy / firerate / damage / field
    private static String genupgraded = "none";
    private static boolean superuser = false;

    private static boolean tutorial = false;

    /**
     * Faction totals written by scoreResponse and read when the info pager rebuilds its stats
     * page.
     */
    private static int controlscore = 0;
    private static int invertersscore = 0;
    private static int wiredscore = 0;
    /**
     * News text shown on the first pager page. It is replaced by each score reply.
     */
    private static String news = "Loading";
    /**
     * Keeps checkMockLocationEnabled to one warning dialog at a time. The dialog's dismiss
     * listener resets it.
     */
    private static boolean mockLocationWarned = false;

    // ======================================= DIALOG VARIABLES ================================================

    private static TextView hudchat;

    // ========================================= COMPONENT VARIABLES =========================================

    private static Button deltasEnabled;
    /**
     * The counter buttons are static so the static response handlers can refresh their labels and
     * enabled state.
     */
    private static Button augsEnabled;
    private static Button empsEnabled;
    private static Button flaresEnabled;
    /**
     * The HUD texts are static for the same reason: the reward, overload, upgrade and update
     * handlers rewrite them.
     */
    private static TextView UsernameText;
    private static TextView LevelText;
    private static TextView EnergyText;
    /**
     * Chat input, read and cleared by relayMessage.
     */
    private EditText msgContent;
	private ToggleButton rotateButton;
    /**
     * Tile overlay added by setUpMap when the custom theme is chosen.
     */
    private TileOverlay powergridTiles;
    /**
     * Static so that the static scoreResponse can call notifyDataSetChanged.
     */
    private static infoPagerAdapter infoAdapter;
    private static ViewPager infoPager;

    private SharedPreferences app_preferences;
    /**
     * Set while the tutorial is past its first page. playSoundAfter drops its sound while this is
     * true, so the delayed faction intro scheduled when the tutorial opens stays silent after
     * Next.
     */
    private static boolean skippedFirst = false;
    /**
     * Sound numbers sorted by kind. Playback checks membership here together with speechEnabled or
     * sfxEnabled.
     */
    private static ArrayList<Integer> speechIds = new ArrayList<Integer>();
    private static ArrayList<Integer> sfxIds = new ArrayList<>();
    /**
     * Generators loaded around the player. Generator equality uses genid, so contains and remove
     * work by id and a generator sent twice is kept once. markersResponse drops entries more than
     * 1000 m away.
     */
    private static ArrayList<Generator> genarray;
    /**
     * Effect markers now on the map. deleteMarkerAfter removes each one again about 5 s after it
     * is added.
     */
    private static ArrayList<Marker> effectsarray;

    /**
     * Sets up the screen in a fixed order. Preferences and extras come first, since the views and
     * the tutorial read them. The location request is created before the client that uses it. Then
     * come the sensor, sounds and views, and finally the map, whose setUpMap starts every polling
     * loop.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ember_demo);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep the screen on

        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Without extras, the static user fields keep whatever an earlier instance of the activity
        // left in them.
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
            // A missing key gives false from getBoolean, 0 from getInt and null from getString.
            userredeemedordnance = extras.getBoolean("userredeemedordnance");
            superuser = extras.getBoolean("superuser");
            sessionkey = extras.getString("sessionkey");
            tutorial = extras.getBoolean("tutorial");
        }

        // Each preference has a default, so a first launch gets rotation off, all sounds on and
        // theme "1".
        azimuthRotate = app_preferences.getBoolean("azimuthRotate", false);
        sfxEnabled = app_preferences.getBoolean("sfxEnabled", true);
        musicEnabled = app_preferences.getBoolean("musicEnabled", true);
        speechEnabled = app_preferences.getBoolean("speechEnabled", true);
        mapTheme = app_preferences.getString("mapTheme", "1");

        // Server dates and the watermark are UTC, while chat times are shown in the local zone.
        lmuformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        lmuformatss.setTimeZone(TimeZone.getTimeZone("UTC"));
        mtdformat.setTimeZone(localtz);
        newformat.setTimeZone(localtz);
        // A year-2000 watermark makes the first message poll ask from that date. Any first reply
        // then compares as not older, so it is accepted.
        lmucurrent = "2000-Jan-01 00:00:00";
        // Fresh lists for each new activity instance, so generators and effects from a previous
        // instance are not carried over.
        genarray = new ArrayList<>();
        effectsarray = new ArrayList<>();
        mockLocationWarned = false;
        // finish() only schedules the close, so the rest of onCreate still runs.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }

        // Seeds currentLocation from the best provider, whether enabled or not (the false
        // argument), so actions can work before the first fused update. The result may be null.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        currentLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        // Must run before the client connects, because onConnected passes mLocationRequest to
        // requestLocationUpdates.
        createLocationRequest();
        // Built here but connected in onStart. This activity receives onConnected,
        // onConnectionFailed and the location updates.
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

        doBindService();
        // Loads every sound into the shared pool and fills speechIds and sfxIds. The pool counts
        // as ready from its first completed load.
        setUpSounds();

        // The receiver exists from here on but is registered only in onResume.
        batteryInfoReceiver = new batteryInfoReceiver();

        // ================================================ set up views ==================================================

        msgContent = (EditText) findViewById(R.id.messenger);
        UsernameText = (TextView) findViewById(R.id.UpdateUsernameText);
        UsernameText.setText(username);
        LevelText = (TextView) findViewById(R.id.UpdateLevelText);
        LevelText.setText(Integer.toString(userlevel));
        EnergyText = (TextView) findViewById(R.id.UpdateEnergyText);
        // The "Current: … Lifetime: …" text is rebuilt in the same form by every response handler
        // that changes energy.
        EnergyText.setText("Current: "+Integer.toString(userenergy)+"\nLifetime: "+Integer.toString(userlifetimeenergy));
        hudchat = (TextView) findViewById(R.id.hudcontent);
        hudchat.setMovementMethod(new ScrollingMovementMethod());

        augsEnabled = (Button) findViewById(R.id.augsenabled);
        flaresEnabled = (Button) findViewById(R.id.flaresenabled);
        empsEnabled = (Button) findViewById(R.id.empsenabled);
        deltasEnabled = (Button) findViewById(R.id.deltasenabled);
        // Counts show as "xN" up to 99 and as "x99+" from 100: 7 shows x7, 150 shows x99+. Only
        // positive counts enable a button here; a zero count leaves the button as the layout
        // defines it.
        if (userxaugs>0) {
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
        // The toggle starts in the saved state, which the sensor listener reads through
        // azimuthRotate.
        rotateButton.setChecked(azimuthRotate);

        // The pager reads the static score, news and user fields each time it builds a page.
        infoAdapter = new infoPagerAdapter(this);
        infoPager = (ViewPager) findViewById(R.id.infopager);
        infoPager.setAdapter(infoAdapter);

	    // getMap can return null. setUpMap is then not called, so no polling loop and no player
	    // marker is started.
	    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        if (map!=null) setUpMap();

        // The tutorial reads userfaction to pick its logo and voice lines.
        if (tutorial) engageTutorial(this);
	}

    /** Called when the activity is resumed*/
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume, right after onCreate, setUpMap has just started the loops, so this
        // branch only stops MusicService. The music block below may start it again.
        if (firstrunresume==1) {
            firstrunresume = 0;
            stopService(new Intent(this, MusicService.class));
        }
        else {
            // A client that is still connected (paused but not stopped) gets no new onConnected,
            // so the location updates that onPause removed start again here.
            if (mGoogleApiClient.isConnected()) startLocationUpdates();
            // connect returns without effect if the client is already connected or connecting,
            // which is the case after a pause without a stop.
            mGoogleApiClient.connect();
            // Each enable queues that loop's first run one interval later: 15 s for messages and
            // score, 5 s for entities and generator updates, 10 s for the mock check, and 50 ms
            // for both spins.
            mapGetNewMapMessages.enable();
            mapGetScore.enable();
            mapGetNewMapEntities.enable();
            mapCheckMockLocationEnabled.enable();
            mapGetMapGeneratorUpdates.enable();
            mapgeneratorSpinHandler.enable();
            mapeffectsSpinHandler.enable();
        }

        // Resumes playback through the bound service if it is connected, and starts the service
        // either way so the music outlives the binding.
        if (musicEnabled) {
            if (mServ != null) mServ.resumeMusic();
            startService(new Intent(this, MusicService.class));
        }

        // BATTERY_CHANGED is sticky, so registering delivers the current battery state at once. If
        // the device is already on AC and pluggedIn is false, handlePlug runs.
        if (!isPluggedReceiverRegistered) {
            registerReceiver(batteryInfoReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            isPluggedReceiverRegistered = true;
        }
    }

    /** Called when the activity is paused */
    @Override
    protected void onPause() {
        // Pauses music, location updates, the battery receiver, and every polling and spinning
        // loop except overscrollHandler. A disabled loop still runs any message it has already
        // queued, once.
        super.onPause();
        if (musicEnabled) {
            if (mServ != null) mServ.pauseMusic();
            stopService(new Intent(this, MusicService.class));
        }
        // Stops updates while keeping the client connected. onResume restarts them directly when
        // it finds the client still connected.
        stopLocationUpdates();
        mapGetNewMapMessages.disable();
        mapGetScore.disable();
        mapGetNewMapEntities.disable();
        mapCheckMockLocationEnabled.disable();
        mapGetMapGeneratorUpdates.disable();
        mapgeneratorSpinHandler.disable();
        mapeffectsSpinHandler.disable();
        // The catch covers a receiver that was already unregistered. The flag is cleared either
        // way so onResume registers again.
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
        // Connecting starts location updates through onConnected. onStop disconnects, so every
        // start connects again.
        mGoogleApiClient.connect();
        // Applies the custom font on every start through a helper in MainActivity.
        MainActivity.FontsOverride.setDefaultFont(this, "MONOSPACE", "magda.ttf");
    }

    @Override
    protected void onStop() {
        // Stops music and the service. Disconnecting the location client also ends its location
        // updates.
        super.onStop();
        if (musicEnabled) {
            if (mServ != null) mServ.stopMusic();
            try {
                stopService(new Intent(this, MusicService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After this, startLocationUpdates fails until the next onStart connects and onConnected
        // runs.
        mGoogleApiClient.disconnect();
    }

    /**
     * Called by the client once it is connected. Location updates begin here after each onStart.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        // The music is stopped, as in onStop, in case onStop did not stop it.
        super.onDestroy();
        if (musicEnabled) {
            if (mServ != null) mServ.stopMusic();
            try {
                stopService(new Intent(this, MusicService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sensor!=null) sensorManager.unregisterListener(mySensorEventListener);
        // The binding ends here; mIsBound keeps a second unbind from running.
        doUnbindService();
        // onPause stops the other loops; the location loop runs until the activity is gone.
        if (mapOverscrollHandler != null) mapOverscrollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * For any status other than SUCCESS, shows the platform's resolution dialog and returns false;
     * onCreate then finishes the activity.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == status) return true;
        else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    /**
     * Any exception, such as calling before the client is connected, is logged and ignored.
     * onConnected calls this again once the connection exists.
     */
    protected void startLocationUpdates() {
        try {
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

    /**
     * Same rule as startLocationUpdates: a failure to remove updates is only logged.
     */
    protected void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            Log.d("Ember", "Location service halted.");
        }
        catch (Exception e) {
            Log.d("Ember", "Location service failed to halt.");
        }
    }

    /**
     * Only stores the new location. Readers pull it through getLocation, and the map follows it on
     * overscrollHandler's next one-second tick.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    /**
     * High-accuracy priority with a one-second interval and no lower limit on how often updates
     * may arrive.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Returns null until some location exists.
     */
    public static Location getLocation() {return currentLocation;}

    /**
     * Reads the global "mock_location" secure setting. Any value other than "0" counts as enabled.
     */
    public static boolean isMockSettingsON(Context mContext) {
        // returns true if mock location enabled, false if not enabled.
        if (!Settings.Secure.getString(mContext.getContentResolver(), "mock_location").equals("0")) return true;
        else return false;
    }

    // true if a known fake-GPS app is running, or if this app's own process is not in the list
    public static boolean areThereMockPermissionAppsRunning(Context mContext) {
        // A string used as a flag. Only the exact value "true" lets the method report that no mock
        // app is running.
        String emberFound = "false";
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The running processes are checked one by one by name.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses(); // get running processes to find mock provider if present
        for (int i = 0; i < runningAppProcessInfo.size(); i++) {
            String procName = runningAppProcessInfo.get(i).processName;
            // The first name is matched exactly and the second by prefix. A match returns at once,
            // before any later process is checked.
            if (procName.equals("com.lexa.fakegps") || procName.startsWith("com.incorporateapps.fakegps")) return true;
            else if (procName.equals("xyz.privoro.ember")) emberFound = "true";
        }
        // Reaching here means no listed name matched. The result then depends only on whether this
        // app's own process name appeared.
        if (emberFound.equals("true")) return false;
        else return true;
    }

    //=== #%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#% MAP #%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%#%%#%#%#%#%#%

    private generatorSpinHandler mapgeneratorSpinHandler;
    /**
     * The loop handlers are created in setUpMap; until then these fields are null.
     */
    private effectsSpinHandler mapeffectsSpinHandler;

    private getMapGeneratorUpdates mapGetMapGeneratorUpdates;
    private checkMockLocationEnabled mapCheckMockLocationEnabled;
    private getNewMapEntities mapGetNewMapEntities;

    private getScore mapGetScore;
    private getNewMapMessages mapGetNewMapMessages;
    private overscrollHandler mapOverscrollHandler;

    /**
     * Orientation listener registered in onCreate with a 90 000 µs period, about 11 samples a
     * second.
     */
    private SensorEventListener mySensorEventListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[0] of the orientation sensor is the azimuth in degrees, from 0 to 360.
            float azimuth_angle = sensorEvent.values[0];
            if (chevron!=null) chevron.setRotation(azimuth_angle);
            // With azimuthRotate on, each sample animates the camera to the player over 100 ms,
            // with the bearing set to the azimuth and zoom and tilt kept. The next sample usually
            // replaces the animation before it ends.
            if (azimuthRotate && markerLoc!=null) {
                CameraPosition cameramovement = map.getCameraPosition();
                cameramovement = new CameraPosition(markerLoc, cameramovement.zoom, cameramovement.tilt, azimuth_angle);
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameramovement), 100, null);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

	/**
	 * Great-circle distance on a sphere of radius 6378.137 km. Two points 0.001 degrees of
	 * latitude apart on one meridian give dlat = 1.745e-5 rad, so d = 6378.137 × 1.745e-5 ≈ 0.1113
	 * km, which HaversineInM returns as 111 m.
	 */
	public static class HaversineAlgorithm
	{
		/**
		 * Equatorial radius in kilometres, so HaversineInKM returns kilometres.
		 */
		static final double _eQuatorialEarthRadius = 6378.1370D;
		static final double _d2r = (Math.PI / 180D);

		/**
		 * Converts to metres and truncates toward zero: 0.0499 km gives 49. Tests such as < 50
		 * therefore compare whole metres.
		 */
		public int HaversineInM(double lat1, double long1, double lat2, double long2)
		{
			return (int) (1000D * HaversineInKM(lat1, long1, lat2, long2));
		}

		public double HaversineInKM(double lat1, double long1, double lat2, double long2)
		{
			double dlong = (long2 - long1) * _d2r;
			double dlat = (lat2 - lat1) * _d2r;
			// a is the squared half-chord. atan2(√a, √(1−a)) turns it into half the central angle
			// in radians and stays accurate for very small distances.
			double a = Math.pow(Math.sin(dlat / 2D), 2D) + Math.cos(lat1 * _d2r) * Math.cos(lat2 * _d2r)
					* Math.pow(Math.sin(dlong / 2D), 2D);
			double c = 2D * Math.atan2(Math.sqrt(a), Math.sqrt(1D - a));
			double d = _eQuatorialEarthRadius * c;

			return d;
		}
	}




    /**
     * Handle asset response
     */
    private static void assetsResponse(Context context, JSONObject result) {
        try {

            // Handles the reply to a deploy from one of the onClicked* methods. A rejected asset
            // (valid false) is given back: its counter was already lowered on click, so it is
            // raised again and its button refreshed. An accepted deltas asset takes over nearby
            // generators; accepted augs, flares and emps change nothing here.
            JSONArray jArray = result.getJSONArray("ASSETS");

            // Each entry has its own try, so a malformed entry is skipped and the rest are still
            // applied.
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    boolean valid = oneObject.getBoolean("valid");
                    String asset = oneObject.getString("asset");
                    // These keys are read for every entry, so an entry missing lateffect or
                    // longeffect is skipped before its refund is applied.
                    double lateffect = oneObject.getDouble("lateffect");
                    double longeffect = oneObject.getDouble("longeffect");
                    //a rejected asset is given back and counted on its button
                    if (!valid) {
                        // Only the four known asset names are refunded. Any other name is ignored.
                        if (asset.equals("augs")) {
                            // Refund example: after the last augs is spent, the count is 0 and the
                            // button disabled. A rejected reply enables the button and shows x1.
                            if (userxaugs == 0) {
                                // Enable the button.
                                augsEnabled.setEnabled(true);
                            }
                            userxaugs++;
                            if (userxaugs < 100) {
                                augsEnabled.setText("\n\n\t\tx"+Integer.toString(userxaugs));
                            } else {
                                augsEnabled.setText("\n\n\tx99+");
                            }
                        } else if (asset.equals("flares")) {
                            if (userxflares == 0) {
                                // Enable the button.
                                flaresEnabled.setEnabled(true);
                            }
                            userxflares++;
                            if (userxflares < 100) {
                                flaresEnabled.setText("\n\n\t\tx"+Integer.toString(userxflares));
                            } else {
                                flaresEnabled.setText("\n\n\tx99+");
                            }
                        } else if (asset.equals("emps")) {
                            if (userxemps == 0) {
                                // Enable the button.
                                empsEnabled.setEnabled(true);
                            }
                            userxemps++;
                            if (userxemps < 100) {
                                empsEnabled.setText("\n\n\t\tx"+Integer.toString(userxemps));
                            } else {
                                empsEnabled.setText("\n\n\tx99+");
                            }
                        } else if (asset.equals("deltas")) {
                            if (userxdeltas == 0) {
                                // Enable the button.
                                deltasEnabled.setEnabled(true);
                            }
                            userxdeltas++;
                            if (userxdeltas < 100) {
                                deltasEnabled.setText("\n\n\t\tx"+Integer.toString(userxdeltas));
                            } else {
                                deltasEnabled.setText("\n\n\tx99+");
                            }
                        }
                    } else if (asset.equals("deltas")) {

                            //recolor the hit generator
                            // Haversine
                            HaversineAlgorithm algorithm = new HaversineAlgorithm();
                            // An accepted deltas asset recolours and takes over every loaded generator
                            // within 50 m of the effect point. userfaction must be non-null here,
                            // or this throws a NullPointerException that the JSONException catch
                            // does not handle.
                            for (int g = 0; g < genarray.size(); g++) {
                                Generator selectedgen = genarray.get(g);
                                // Distance is measured from the effect point, not from the player.
                                // A generator 0.0003 degrees of latitude north of it is about 33 m
                                // away and is taken over; at 0.0005 degrees, about 55 m, it is
                                // not.
                                int haversinem = algorithm.HaversineInM(lateffect, longeffect, selectedgen.genlat, selectedgen.genlong);
                                if (haversinem < 50) {
                                    if (userfaction.equals("control")) {
                                        selectedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_control));
                                    } else if (userfaction.equals("inverters")) {
                                        selectedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_inverters));
                                    } else if (userfaction.equals("wired")) {
                                        selectedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_wired));
                                    }
                                    // Owner and faction change even when userfaction is not one of
                                    // the three named factions and the icon stays as it was.
                                    selectedgen.genfaction = userfaction;
                                    selectedgen.genowner = username;
                                }
                            }
                        }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Handle markers response
     */
    private static void markersResponse(Context context, JSONObject result) {
        // Merges the MARKERS list into genarray, then drops every generator farther than 1000 m
        // from the player. A generator already present is left as it is, because equality is by
        // genid; its changing fields come from updatesResponse instead.
        try {
            JSONArray jArray = result.getJSONArray("MARKERS");

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    String genid = oneObject.getString("genid");

                    String gensubmitter = oneObject.getString("gensubmitter");
                    String gensubmitdate = oneObject.getString("gensubmitdate");
                    String genfaction = oneObject.getString("genfaction");
                    String genowner = oneObject.getString("genowner");
                    double genlat = oneObject.getDouble("genlat");
                    double genlong = oneObject.getDouble("genlong");
                    int genfirerate = oneObject.getInt("genfirerate");
                    String genlastfired = oneObject.getString("genlastfired");
                    int genenergy = oneObject.getInt("genenergy");
                    int genenergyprod = oneObject.getInt("genenergyprod");
                    int genaccuracy = oneObject.getInt("genaccuracy");
                    int gendamage = oneObject.getInt("gendamage");
                    int gencapacitors = oneObject.getInt("gencapacitors");
                    int gencapacitorsmax = oneObject.getInt("gencapacitorsmax");
                    int genfield = oneObject.getInt("genfield");
                    String geneffectemp = oneObject.getString("geneffectemp");
                    String geneffectdelta = oneObject.getString("geneffectdelta");
                    String geneffectflares = oneObject.getString("geneffectflares");
                    String geneffectaugs = oneObject.getString("geneffectaugs");

                    // The new Generator is built first so that contains can compare it through
                    // Generator.equals, which checks genid.
                    Generator generator = new Generator(genid, gensubmitter, gensubmitdate, genfaction, genowner, genlat, genlong, genfirerate, genlastfired, genenergy, genenergyprod, genaccuracy, gendamage, gencapacitors, gencapacitorsmax, genfield, geneffectemp, geneffectdelta, geneffectflares, geneffectaugs);

                    // checks if array list contains object
                    if (!genarray.contains(generator)) {
                        //add the new item to the array list
                        genarray.add(generator);
                        // draw adds the map marker after the generator is in genarray. From then
                        // on the spin loop and the click listener can find it.
                        generator.draw();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //if generator is more than 1000m from me, delete it
            // Haversine
            HaversineAlgorithm algorithm = new HaversineAlgorithm();
            // The prune pass measures from markerLoc, the position last shown on the map, not from
            // the coordinates the request was sent with.
            for (int g = 0; g < genarray.size(); g++) {
                Generator selectedgen = genarray.get(g);
                int haversinem = algorithm.HaversineInM(markerLoc.latitude, markerLoc.longitude, selectedgen.genlat, selectedgen.genlong);
                if (haversinem > 1000) {
                    selectedgen.erase();
                    // remove matches by genid. g-- keeps the index on the element that slid into
                    // this slot: removing index 2 of five moves the old index 3 to 2, and the
                    // loop's g++ then checks index 2 again.
                    genarray.remove(selectedgen);
                    g--;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handle messages response
     */
    private static void messagesResponse(Context context, JSONObject result, String urlParameters) {
        //determine if message request is old
        try {
            // The offset is the last parameter of a relay poll and is not URL-encoded. Everything
            // after the last '=' is therefore the raw "yyyy-MM-dd HH:mm:ss" value that was sent.
            String offset = urlParameters.substring(urlParameters.lastIndexOf('=') + 1);

            // A reply whose request carried an offset older than the current watermark is dropped,
            // because a newer reply was already accepted. An accepted reply moves the watermark to
            // now. Example: poll A is sent with W and accepted at T1; poll B is then sent with T1.
            // A late reply to another poll sent with W is dropped, since W is before T1.
            Date lmucurrentdate = lmuformat.parse(lmucurrent);
            Date offsetdate = lmuformatss.parse(offset);

            //if offsetdate is less than lmudate, return
            if (offsetdate.before(lmucurrentdate)) {
                // Returning here shows none of the reply's lines, which keeps them from appearing
                // twice.
                return;
            } else {
                //update lmucurrent
                lmucurrent = lmuformat.format(new Date());
            }
        } catch (Exception e1) {
            // A parse failure only skips the check above; the messages below are still shown.
            e1.printStackTrace();
        }

        try {
            JSONArray jArray = result.getJSONArray("MESSAGES");
            // Clears the HUD once if it still shows the text "Loading", so the first reply
            // replaces that text instead of being appended after it.
            if (hudchat.getText().toString().equals("Loading")) {
                hudchat.setText("");
            }
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // pulling items from the array
                    String user = TextUtils.htmlEncode(oneObject.getString("user"));
                    String faction = oneObject.getString("faction");
                    String msg = oneObject.getString("msg");
                    String msgts = oneObject.getString("msgts");

                    //bold and color by faction
                    if (faction.equals("control")) {
                        // Each known faction gets a fixed colour. Any other faction leaves the
                        // escaped name uncoloured, and fromHtml turns its entities back into the
                        // literal name.
                        user = "<font color=\"#1B9FB9\"><b>" + user + "</b></font>";
                    }
                    else if (faction.equals("inverters")) {
                        user = "<font color=\"#FD4D3D\"><b>" + user + "</b></font>";
                    }
                    else if (faction.equals("wired")) {
                        user = "<font color=\"#F5BA0A\"><b>" + user + "</b></font>";
                    }
                    else if (faction.equals("ai")) {
                        user = "<font color=\"#358A3B\"><b>" + user + "</b></font>";
                    }

                    //determine message date and change time format as necessary
                    try {
                        // msgts is read as UTC with lmuformatss, while today's midnight comes from
                        // a calendar in the local zone, so "today" means after local midnight. A
                        // message from 20 minutes ago shows as its local HH:mm; one from yesterday
                        // shows as its local MM/dd.
                        Date msgtsutc = lmuformatss.parse(msgts);
                        Calendar c = new GregorianCalendar();
                        //midnight today
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        Date today = c.getTime();

                        if (msgtsutc.after(today)) {
                            msgts = newformat.format(msgtsutc);
                        } else {
                            msgts = mtdformat.format(msgtsutc);
                        }
                    } catch (ParseException e) {
                        // An unparsable timestamp is shown as the raw string from the server.
                        e.printStackTrace();
                    }

                    // Each message becomes one line in the form "[time] name: text".
                    hudchat.append("[" + msgts + "] ");
                    hudchat.append(Html.fromHtml(user));
                    hudchat.append(": " + msg + "\r\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Handle submarkers response
     */
    private static void submarkersResponse(Context context, JSONObject result) {
        // Handles the reply to the create-generator request from handlePlug. A valid entry becomes
        // a local Generator with the server's faction and owner, this player as submitter, and
        // starting stats. An invalid entry shows an error dialog for either of the two known
        // reasons and only logs any other reason.
        try {
            JSONArray jArray = result.getJSONArray("SUBMARKERS");

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    boolean valid = oneObject.getBoolean("valid");
                    // Only a valid entry carries generator data; an invalid one carries a reason
                    // instead.
                    if (valid) {
                        String genid = oneObject.getString("genid");
                        // The submitter is taken from the local username rather than from the
                        // reply.
                        String gensubmitter = username;
                        String gensubmitdate = "2000-Jan-01 00:00:00";
                        String genfaction = oneObject.getString("genfaction");
                        String genowner = oneObject.getString("genowner");
                        double genlat = oneObject.getDouble("genlat");
                        double genlong = oneObject.getDouble("genlong");
                        // These starting stats match the _update defaults and the first entry of
                        // each upgrade table in plugResponse: fire rate 20, energy gain 1,
                        // accuracy 20, damage 2, capacitors 5 of 5, field 15.
                        int genfirerate = 20;
                        String genlastfired = "2000-Jan-01 00:00:00";
                        int genenergy = 0;
                        int genenergyprod = 1;
                        int genaccuracy = 20;
                        int gendamage = 2;
                        int gencapacitors = 5;
                        int gencapacitorsmax = 5;
                        int genfield = 15;
                        // Year-2000 effect dates are always older than the 15-minute and 5-day
                        // windows the generator dialogs test, so a new generator shows no effect
                        // icon.
                        String geneffectemp = "2000-Jan-01 00:00:00";
                        String geneffectdelta = "2000-Jan-01 00:00:00";
                        String geneffectflares = "2000-Jan-01 00:00:00";
                        String geneffectaugs = "2000-Jan-01 00:00:00";
                        Generator generator = new Generator(genid, gensubmitter, gensubmitdate, genfaction, genowner, genlat, genlong, genfirerate, genlastfired, genenergy, genenergyprod, genaccuracy, gendamage, gencapacitors, gencapacitorsmax, genfield, geneffectemp, geneffectdelta, geneffectflares, geneffectaugs);
                        // checks if array list contains object
                        if (!genarray.contains(generator)) {
                            //add the new item to the array list
                            genarray.add(generator);
                            // Only a generator not already loaded under the same genid is drawn
                            // and gets the power-on sound.
                            generator.draw();
                            // Play sound
                            playSoundDelayed(35,0);
                        }
                    } else {
                        // Reasons are matched as exact strings. Each known reason builds its own
                        // dialog on the reply's context.
                        String reason = oneObject.getString("reason");
                        if (reason.equals("GENERATOR_NEARBY")) {
                            //generator too close error
                            final Dialog dialogErrorNearby = new Dialog(context, R.style.FullHeightDialog);
                            dialogErrorNearby.setContentView(R.layout.errtemplate);
                            //set error text
                            TextView errortext = (TextView) dialogErrorNearby.findViewById(R.id.errortext);
                            errortext.setText("The generator you are creating is too close to another generator");
                            //set button
                            Button dialogButtonOk = (Button) dialogErrorNearby.findViewById(R.id.dialogButtonOk);
                            // if button is clicked, close the custom dialog
                            dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Play sound
                                    playSoundDelayed(3,0);
                                    //close errtemplate dialog
                                    dialogErrorNearby.dismiss();
                                }
                            });
                            // The error sound is queued through playSoundAfter right after the
                            // dialog opens and plays 500 ms later.
                            dialogErrorNearby.show();
                            // Play sound
                            playSoundAfter(14,500);
                        } else if (reason.equals("GENERATOR_MAX")) {
                            //generator max error
                            final Dialog dialogErrorMax = new Dialog(context, R.style.FullHeightDialog);
                            dialogErrorMax.setContentView(R.layout.errtemplate);
                            //set error text
                            TextView errortext = (TextView) dialogErrorMax.findViewById(R.id.errortext);
                            errortext.setText("Players must visit your current generators before you can create new generators");
                            //set button
                            Button dialogButtonOk = (Button) dialogErrorMax.findViewById(R.id.dialogButtonOk);
                            // if button is clicked, close the custom dialog
                            dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Play sound
                                    playSoundDelayed(3,0);
                                    //close errtemplate dialog
                                    dialogErrorMax.dismiss();
                                }
                            });
                            dialogErrorMax.show();
                            // Play sound
                            playSoundAfter(14,500);
                        } else {
                            // Any other reason is only logged, and the player sees nothing.
                            Log.d("Ember", "Unknown SUBMARKERS response reason " + reason);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e2) {
            e2.printStackTrace();
        }

    }


    /**
     * Handle report response
     */
    private static void reportResponse(Context context, JSONObject result) {
        // Confirms a generator report. Each valid entry opens the "reported" dialog; an invalid
        // entry shows nothing.
        try {
            JSONArray jArray = result.getJSONArray("REPORT");
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    boolean valid = oneObject.getBoolean("valid");
                    // A missing valid key throws, and the catch skips that entry.
                    if (valid) {
                        //generator reported
                        final Dialog dialogReported = new Dialog(context, R.style.FullHeightDialog);
                        dialogReported.setContentView(R.layout.reported);
                        //set button
                        Button dialogButtonOk = (Button) dialogReported.findViewById(R.id.dialogButtonOk);
                        // if button is clicked, close the custom dialog
                        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Play sound
                                playSoundDelayed(3,0);
                                //close reported dialog
                                dialogReported.dismiss();
                            }
                        });
                        dialogReported.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handle overload response
     */
    private static void overloadResponse(Context context, JSONObject result) {
        // Handles the reply to an overload request, with one entry per target generator. An
        // overloaded target switches to the player's faction and is reset to starting stats, while
        // the player pays the generator's capacitors and gains the reward. A target that was only
        // damaged loses capacitors equal to the player's whole energy, which drops to 0.
        try {
            JSONArray jArray = result.getJSONArray("OVERLOAD");
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    int damage = oneObject.getInt("damage");
                    int reward = oneObject.getInt("reward");
                    boolean overloaded = oneObject.getBoolean("overloaded");
                    String targetgenid = oneObject.getString("genid");
                    // Decided by the server's overloaded flag, not by comparing energy and
                    // capacitors on this side.
                    if (overloaded) {
                        //target generator overloaded
                        // Play sound
                        playSoundDelayed(34,0);
                        //change generator color to the user's faction
                        for (int g = 0; g < genarray.size(); g++) {
                            // Only a generator present in genarray changes anything here. If the
                            // target is not loaded, neither the energy cost nor the reward is
                            // applied.
                            if (genarray.get(g).genid.equals(targetgenid)) {
                                Generator overloadedgen = genarray.get(g);
                                if (userfaction.equals("control")) {
                                    overloadedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_control));
                                } else if (userfaction.equals("inverters")) {
                                    overloadedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_inverters));
                                } else if (userfaction.equals("wired")) {
                                    overloadedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_wired));
                                }

                                //subtract this generator's capacitors from user energy
                                userenergy = userenergy - overloadedgen.gencapacitors;
                                //add user energy with reward
                                userenergy += reward;
                                // Example: energy 12, capacitors 5 and reward 3 give 12 − 5 + 3 =
                                // 10, while lifetime energy rises by the reward alone, 3.
                                userlifetimeenergy += reward;

                                //update energy bar
                                EnergyText.setText("Current: " + Integer.toString(userenergy) + "\n" + "Lifetime: "+ Integer.toString(userlifetimeenergy));
                                //reset all variables, owned by the user
                                overloadedgen.genfaction = userfaction;
                                // Reset to the same values a new generator gets, except that
                                // genlastfired becomes an empty string.
                                overloadedgen.genowner = username;
                                overloadedgen.genfirerate = 20;
                                overloadedgen.genlastfired = "";
                                overloadedgen.genenergy = 0;
                                overloadedgen.genenergyprod = 1;
                                overloadedgen.genaccuracy = 20;
                                overloadedgen.gendamage = 2;
                                overloadedgen.gencapacitors = 5;
                                overloadedgen.gencapacitorsmax = 5;
                                overloadedgen.genfield = 15;
                                overloadedgen.geneffectemp = "2000-Jan-01 00:00:00";
                                overloadedgen.geneffectdelta = "2000-Jan-01 00:00:00";
                                overloadedgen.geneffectflares = "2000-Jan-01 00:00:00";
                                overloadedgen.geneffectaugs = "2000-Jan-01 00:00:00";
                            }
                        }
                    } else {
                        // A miss with damage 0 changes nothing on this side.
                        if (damage > 0) {
                            //target generator damaged
                            // Play sound
                            playSoundDelayed(25,0);
                            for (int g = 0; g < genarray.size(); g++) {
                                if (genarray.get(g).genid.equals(targetgenid)) {
                                    // Example: capacitors 20 and energy 12 leave 8 capacitors and
                                    // 0 energy.
                                    Generator damagedgen = genarray.get(g);
                                    //subtract user energy from the generator's capacitors
                                    damagedgen.gencapacitors = damagedgen.gencapacitors - userenergy;
                                    //reset userenergy
                                    userenergy = 0;
                                    //update energy bar
                                    EnergyText.setText("Current: " + Integer.toString(userenergy) + "\n" + "Lifetime: "+ Integer.toString(userlifetimeenergy));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

	/**
	 * Applies each REWARDS entry. It adds energy and the four asset counts, raises the level once
	 * when lifetime energy crosses a threshold, refreshes the HUD, and shows a dialog listing what
	 * was gained. The dialog opens for every entry; valid only decides whether the collect sound
	 * plays.
	 */
	private static void rewardsResponse(final Context context, JSONObject response) {
		JSONArray jArray;

		try {
			jArray = response.getJSONArray("REWARDS");

			for (int i = 0; i < jArray.length(); i++) {
				try {
					JSONObject oneObject = jArray.getJSONObject(i);

					boolean valid = oneObject.getBoolean("valid");
					if (valid) {
						playSoundDelayed(4, 0);
					}

					int energyobtained = oneObject.getInt("energyobtained");
					int augsobtained = oneObject.getInt("augsobtained");
					int empsobtained = oneObject.getInt("empsobtained");
					int deltasobtained = oneObject.getInt("deltasobtained");
					int flaresobtained = oneObject.getInt("flaresobtained");

					final Dialog dialogGained = new Dialog(context, R.style.FullHeightDialog);
					dialogGained.setContentView(R.layout.gained);

					String gainedresulttext = "";

					if (energyobtained > 0) {
						// Snapshot taken before adding, so the level test below can tell whether
						// this reward crossed a threshold.
						final int initialuserlifetimeenergy = userlifetimeenergy;
						userenergy += energyobtained;
						userlifetimeenergy += energyobtained;
						EnergyText.setText("Current: " + Integer.toString(userenergy) + "\nLifetime: " + Integer.toString(userlifetimeenergy));
						gainedresulttext += "Energy: " + Integer.toString(energyobtained) + "\n";
						// One level per reward even when several thresholds are crossed: lifetime
						// 20 plus 200 gives 220, which crosses 25 and 150, yet userlevel rises by
						// 1. These thresholds are the same ladder the stats page counts down to.
						if (
								(initialuserlifetimeenergy < 25 && userlifetimeenergy >= 25) || (initialuserlifetimeenergy < 150 && userlifetimeenergy >= 150) ||
										(initialuserlifetimeenergy < 500 && userlifetimeenergy >= 500) || (initialuserlifetimeenergy < 1000 && userlifetimeenergy >= 1000) ||
										(initialuserlifetimeenergy < 2000 && userlifetimeenergy >= 2000) || (initialuserlifetimeenergy < 5000 && userlifetimeenergy >= 5000) ||
										(initialuserlifetimeenergy < 10000 && userlifetimeenergy >= 10000) || (initialuserlifetimeenergy < 25000 && userlifetimeenergy >= 25000) ||
										(initialuserlifetimeenergy < 50000 && userlifetimeenergy >= 50000) || (initialuserlifetimeenergy < 100000 && userlifetimeenergy >= 100000) ||
										(initialuserlifetimeenergy < 250000 && userlifetimeenergy >= 250000) || (initialuserlifetimeenergy < 500000 && userlifetimeenergy >= 500000) ||
										(initialuserlifetimeenergy < 1000000 && userlifetimeenergy >= 1000000)
						) {
							playSoundDelayed(29, 0);
							userlevel++;
							LevelText.setText(Integer.toString(userlevel));
							gainedresulttext += "Level " + Integer.toString(userlevel) + "\n";
						}
					}
					// A zero or negative count is neither added nor listed.
					if (augsobtained > 0) {
						userxaugs += augsobtained;
						gainedresulttext += "Augs: " + Integer.toString(augsobtained) + "\n";
					}
					if (empsobtained > 0) {
						userxemps += empsobtained;
						gainedresulttext += "EMPs: " + Integer.toString(empsobtained) + "\n";
					}
					if (deltasobtained > 0) {
						userxdeltas += deltasobtained;
						gainedresulttext += "Deltas: " + Integer.toString(deltasobtained) + "\n";
					}
					if (flaresobtained > 0) {
						userxflares += flaresobtained;
						gainedresulttext += "Flares: " + Integer.toString(flaresobtained) + "\n";
					}
					// If nothing positive was obtained, the dialog text is empty.
					TextView gainedresultview = (TextView) dialogGained.findViewById(R.id.gainedresulttext);
					gainedresultview.setText(gainedresulttext);

					// All four buttons are refreshed, not only the changed ones, using the same
					// x99+ display rule as onCreate.
					if (userxaugs > 0)
					{
						if (userxaugs < 100) {
							augsEnabled.setText("\n\n\t\tx" + Integer.toString(userxaugs));
						} else {
							augsEnabled.setText("\n\n\tx99+");
						}
						augsEnabled.setEnabled(true);
					}
					if (userxflares > 0)
					{
						if (userxflares < 100) {
							flaresEnabled.setText("\n\n\t\tx" + Integer.toString(userxflares));
						} else {
							flaresEnabled.setText("\n\n\tx99+");
						}
						flaresEnabled.setEnabled(true);
					}
					if (userxemps > 0)
					{
						if (userxemps < 100) {
							empsEnabled.setText("\n\n\t\tx" + Integer.toString(userxemps));
						} else {
							empsEnabled.setText("\n\n\tx99+");
						}
						empsEnabled.setEnabled(true);
					}
					if (userxdeltas > 0)
					{
						if (userxdeltas < 100) {
							deltasEnabled.setText("\n\n\t\tx" + Integer.toString(userxdeltas));
						} else {
							deltasEnabled.setText("\n\n\tx99+");
						}
						deltasEnabled.setEnabled(true);
					}

					Button dialogButtonOk = (Button) dialogGained.findViewById(R.id.dialogButtonOk);
					dialogButtonOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playSoundDelayed(3, 0);
							dialogGained.dismiss();
						}
					});
					// One dialog per entry, so a reply with two entries stacks two dialogs.
					dialogGained.show();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * range(3, 6) gives [3, 4, 5, 6]. The array length is stop − start + 1, so range(5, 4) gives
	 * an empty array.
	 */
	public static int[] range(int start, int stop)
	{
		// Return each number from start to stop in an array, like Python's range(start, stop+1)
		int[] range = new int[stop - start + 1];
		for(int i=start; i<=stop; i++) {
			range[i-start] = i;
		}
		return range;
	}

	/**
	 * Walks both arrays with two indexes, advancing the side that holds the smaller value and
	 * storing equal values. c is sized to the shorter input, the most it can hold. Example: [3, 4,
	 * 5, 6] and [2, 4, 5, 7] give [4, 5].
	 */
	public static int[] intersectSortedArrays(int[] a, int[] b)
	{
		// Return the intersection of the two SORTED arrays (ignores and does not return duplicates)
		int[] c = new int[Math.min(a.length, b.length)];
		int ci = 0;

		for (int ai = 0, bi = 0; ai < a.length && bi < b.length;) {
			if (a[ai] < b[bi]) {
				ai++;
			} else if (a[ai] > b[bi]) {
				bi++;
			} else {
				// Skips a value equal to the last one stored, so [4, 4] against [4, 4] gives [4].
				if (ci == 0 || a[ai] != c[ci-1]) {
					c[ci++] = a[ai];
				}

				ai++;
				bi++;
			}
		}
		return Arrays.copyOfRange(c, 0, ci);
	}

    /**
     * Handles the reply to a plug request from handlePlug and builds the generator dialog for it.
     * Each entry closes the previous gendialog, copies the generator's upgradable stats into the
     * static _update fields and genupgraded, and shows status, active effects and four actions:
     * upgrade, report, acquire or overload, and cancel. The listeners read those static fields
     * when clicked, so a later plug reply changes what a newly opened upgrade window starts from.
     */
    private static void plugResponse(Context context, JSONObject result) {

        try {

            final JSONArray jArray = result.getJSONArray("PLUG");

            for (int i=0; i < jArray.length(); i++) {

                try {
                    JSONObject oneObject = jArray.getJSONObject(i);

                    // Each getter throws JSONException when its key is missing, so an entry
                    // lacking any key read here is skipped by the catch at the end.
                    final String genid = oneObject.getString("genid");

                    oneObject.getString("gensubmitter");
                    oneObject.getString("gensubmitdate");
                    final String genfaction = oneObject.getString("genfaction");
                    String genowner = oneObject.getString("genowner");
                    oneObject.getDouble("genlat");
                    oneObject.getDouble("genlong");
                    // Upgradable stats go to the static _update fields, which the upgrade window
                    // and its buttons read and change.
                    genfirerate_update = oneObject.getInt("genfirerate");
                    oneObject.getString("genlastfired");
                    int genenergy = oneObject.getInt("genenergy");
                    genenergyprod_update = oneObject.getInt("genenergyprod");
                    genaccuracy_update = oneObject.getInt("genaccuracy");
                    gendamage_update = oneObject.getInt("gendamage");
                    int gencapacitors = oneObject.getInt("gencapacitors");
                    gencapacitorsmax_update = oneObject.getInt("gencapacitorsmax");
                    genfield_update = oneObject.getInt("genfield");
                    // genupgraded comes from the server here, so specialisation is the server's
                    // record, not only this session's clicks.
                    genupgraded = oneObject.getString("genupgraded");
                    String geneffectemp = oneObject.getString("geneffectemp");
                    String geneffectdelta = oneObject.getString("geneffectdelta");
                    String geneffectflares = oneObject.getString("geneffectflares");
                    String geneffectaugs = oneObject.getString("geneffectaugs");

                    // Only one generator dialog is kept: the previous one is closed before
                    // gendialog is replaced.
                    if (gendialog != null) {
                        gendialog.dismiss();
                    }

                    gendialog = new Dialog(context, R.style.FullHeightDialog);
                    gendialog.setContentView(R.layout.plug);

                    TextView ownership = (TextView) gendialog.findViewById(R.id.ownership);
                    TextView capacitorstatus = (TextView) gendialog.findViewById(R.id.capacitorstatus);
                    TextView energystatus = (TextView) gendialog.findViewById(R.id.energystatus);
                    ImageView effectaugs = (ImageView) gendialog.findViewById(R.id.effectaugs);
                    ImageView effectflares = (ImageView) gendialog.findViewById(R.id.effectflares);
                    ImageView effectemps = (ImageView) gendialog.findViewById(R.id.effectemps);
                    ImageView effectdeltas = (ImageView) gendialog.findViewById(R.id.effectdeltas);
                    ProgressBar capacitorhealth = (ProgressBar) gendialog.findViewById(R.id.capacitorhealth);

                    // Faction color
                    if (genfaction.equals("control")){
                        // The owner name is coloured by faction, using the same colours as the
                        // chat. An unknown faction leaves the ownership text as the layout gives
                        // it.
                        ownership.setText(Html.fromHtml("<font color=\"#1B9FB9\"><b>" +  genowner + "</b></font>"));
                    }
                    else if (genfaction.equals("inverters")){
                        ownership.setText(Html.fromHtml("<font color=\"#FD4D3D\"><b>" +  genowner + "</b></font>"));
                    }
                    else if (genfaction.equals("wired")){
                        ownership.setText(Html.fromHtml("<font color=\"#F5BA0A\"><b>" +  genowner + "</b></font>"));
                    }
                    else if (genfaction.equals("ai")){
                        ownership.setText(Html.fromHtml("<font color=\"#358A3B\"><b>" +  genowner + "</b></font>"));
                    }

                    // Shows the energy stored in the generator, which Acquire collects.
                    energystatus.setText("Energy: " + Integer.toString(genenergy));

                    // Shown as current/max, for example 3/10, and the bar uses the same two
                    // numbers. MULTIPLY with red tints the bar's drawable.
                    capacitorstatus.setText(Integer.toString(gencapacitors) + "/" + Integer.toString(gencapacitorsmax_update));
                    capacitorhealth.setMax(gencapacitorsmax_update);
                    capacitorhealth.setProgress(gencapacitors);
                    capacitorhealth.getProgressDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);

                    try  {
                        Date geneffectempdate = lmuformatss.parse(geneffectemp);
                        Date geneffectdeltadate = lmuformatss.parse(geneffectdelta);
                        Date geneffectflaresdate = lmuformatss.parse(geneffectflares);
                        Date geneffectaugsdate = lmuformatss.parse(geneffectaugs);

                        // EMP, flares and augs count as active for 15 minutes after their date,
                        // and deltas for 5 days. An EMP dated 12:00 UTC shows at 12:10, which is
                        // after the 11:55 cut-off, but not at 12:20.
                        Calendar c = new GregorianCalendar();
                        Calendar cdelta = new GregorianCalendar();
                        c.add(Calendar.MINUTE, -15);
                        Date expiry = c.getTime();
                        // Delta duration is 5 days
                        cdelta.add(Calendar.DATE, -5);
                        Date expirydelta = cdelta.getTime();

                        // Check if the date stored for the effect (geneffect____date) is after the expiry date. If so, display.
                        if (geneffectempdate.after(expiry)) {
                            effectemps.setImageResource(R.drawable.emp);
                        }
                        if (geneffectdeltadate.after(expirydelta)) {
                            effectdeltas.setImageResource(R.drawable.delta);
                        }
                        if (geneffectflaresdate.after(expiry)) {
                            effectflares.setImageResource(R.drawable.flares);
                        }
                        if (geneffectaugsdate.after(expiry)) {
                            effectaugs.setImageResource(R.drawable.augs);
                        }

                    } catch (ParseException e) {
                        // All four dates are parsed before any icon is set, so one bad date leaves
                        // every effect icon unset.
                        e.printStackTrace();
                    }

                    // Upgrading needs the player's own faction plus a recent location and network,
                    // as checkActionAllowableTF tests. Otherwise the button keeps its layout
                    // state.
                    Button dialogButtonUpgrade = (Button) gendialog.findViewById(R.id.dialogButtonUpgrade);
                    // must be own faction and the action must be allowed to upgrade
                    if (userfaction.equals(genfaction) && checkActionAllowableTF(context)) {
                        dialogButtonUpgrade.setEnabled(true);
                    }

                    // The upgrade window is built fresh on each click from the current _update
                    // values. performClick from an upgrade button therefore reopens it showing the
                    // new tier.
                    dialogButtonUpgrade.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            playSoundDelayed(3,0);
                            try {
                                final Dialog upgradeWindow = new Dialog(context, R.style.FullHeightDialog);
                                // upgrades
                                upgradeWindow.setContentView(R.layout.upgrade);
                                TextView upgrade_energy_gain_text = (TextView) upgradeWindow.findViewById(R.id.upgrade_energy_gain_text);
                                TextView upgrade_capacitors_text = (TextView) upgradeWindow.findViewById(R.id.upgrade_capacitors_text);
                                TextView upgrade_fire_rate_text = (TextView) upgradeWindow.findViewById(R.id.upgrade_fire_rate_text);
                                TextView upgrade_accuracy_text = (TextView) upgradeWindow.findViewById(R.id.upgrade_accuracy_text);
                                TextView upgrade_damage_text = (TextView) upgradeWindow.findViewById(R.id.upgrade_damage_text);
                                TextView upgrade_field_text = (TextView) upgradeWindow.findViewById(R.id.upgrade_field_text);

                                Button dialogButtonUpgradeEnergyGain = (Button) upgradeWindow.findViewById(R.id.dialogButtonUpgradeEnergyGain);
                                Button dialogButtonUpgradeCapacitors = (Button) upgradeWindow.findViewById(R.id.dialogButtonUpgradeCapacitors);
                                Button dialogButtonUpgradeFireRate = (Button) upgradeWindow.findViewById(R.id.dialogButtonUpgradeFireRate);
                                Button dialogButtonUpgradeAccuracy = (Button) upgradeWindow.findViewById(R.id.dialogButtonUpgradeAccuracy);
                                Button dialogButtonUpgradeDamage = (Button) upgradeWindow.findViewById(R.id.dialogButtonUpgradeDamage);
                                Button dialogButtonUpgradeField = (Button) upgradeWindow.findViewById(R.id.dialogButtonUpgradeField);

                                dialogButtonUpgradeEnergyGain.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(57,0);
                                        genupgraded = "energygain";
                                        // Tiers in order. indexOf finds the current value, and the
                                        // next entry becomes the new one: energy gain 5 is at
                                        // index 1, so it becomes 10. A value not in the table
                                        // gives index −1, so the first entry is used.
                                        Integer[] energy_gain_stats = { 1, 5, 10, 15, 25, 50, 75, 100, 250, 500, 1000 };
                                        List<Integer> energy_gain_stats_list = Arrays.asList(energy_gain_stats);
                                        // Arrays.asList over Integer[] keeps indexOf comparing
                                        // Integer values, so the int field is boxed and matched by
                                        // value.
                                        int indexStat = energy_gain_stats_list.indexOf(genenergyprod_update);
                                        genenergyprod_update = energy_gain_stats_list.get(indexStat+1);

                                        upgradeWindow.dismiss();
                                        // Reopens the window through the Upgrade button so it
                                        // shows the new tier. Since genupgraded now names this
                                        // stat, the other rows show as specialized.
                                        dialogButtonUpgrade.performClick();
                                        // The local step happens before the server answers.
                                        // upgradeResponse deducts energy only for a valid reply
                                        // and does not undo the step otherwise.
                                        try {
                                            URL url = new URL("https://game.example/upgrade.php");
                                            String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&upgrade=energygain";
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            task.execute(context, url, urlParameters);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                dialogButtonUpgradeCapacitors.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(57,0);
                                        genupgraded = "capacitors";
                                        // Capacitor maximums by tier: 5 becomes 10, 10 becomes 20,
                                        // and so on up to 1500.
                                        Integer[] capacitors_stats = { 5, 10, 20, 50, 100, 500, 1000, 1500 };
                                        List<Integer> capacitors_stats_list = Arrays.asList(capacitors_stats);
                                        int indexStat = capacitors_stats_list.indexOf(gencapacitorsmax_update);
                                        gencapacitorsmax_update = capacitors_stats_list.get(indexStat+1);

                                        upgradeWindow.dismiss();
                                        dialogButtonUpgrade.performClick();
                                        try {
                                            URL url = new URL("https://game.example/upgrade.php");
                                            String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&upgrade=capacitors";
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            task.execute(context, url, urlParameters);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                dialogButtonUpgradeFireRate.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(57,0);
                                        genupgraded = "firerate";
                                        // Cooldown in seconds, falling with each tier: 20 becomes
                                        // 18.
                                        Integer[] fire_rate_stats = { 20, 18, 16, 12, 10 };
                                        List<Integer> fire_rate_stats_list = Arrays.asList(fire_rate_stats);
                                        int indexStat = fire_rate_stats_list.indexOf(genfirerate_update);
                                        genfirerate_update = fire_rate_stats_list.get(indexStat+1);

                                        upgradeWindow.dismiss();
                                        dialogButtonUpgrade.performClick();
                                        try {
                                            URL url = new URL("https://game.example/upgrade.php");
                                            String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&upgrade=firerate";
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            task.execute(context, url, urlParameters);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                dialogButtonUpgradeAccuracy.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(57,0);
                                        genupgraded = "accuracy";
                                        // Accuracy percent by tier: 20 becomes 25.
                                        Integer[] accuracy_stats = { 20, 25, 30, 40, 50, 55, 60, 65, 75 };
                                        List<Integer> accuracy_stats_list = Arrays.asList(accuracy_stats);
                                        int indexStat = accuracy_stats_list.indexOf(genaccuracy_update);
                                        genaccuracy_update = accuracy_stats_list.get(indexStat+1);

                                        upgradeWindow.dismiss();
                                        dialogButtonUpgrade.performClick();
                                        try {
                                            URL url = new URL("https://game.example/upgrade.php");
                                            String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&upgrade=accuracy";
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            task.execute(context, url, urlParameters);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                dialogButtonUpgradeDamage.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(57,0);
                                        genupgraded = "damage";
                                        // Damage by tier: 2 becomes 5.
                                        Integer[] damage_stats = { 2, 5, 10, 15, 20, 25, 30, 40, 50, 100 };
                                        List<Integer> damage_stats_list = Arrays.asList(damage_stats);
                                        int indexStat = damage_stats_list.indexOf(gendamage_update);
                                        gendamage_update = damage_stats_list.get(indexStat+1);

                                        upgradeWindow.dismiss();
                                        dialogButtonUpgrade.performClick();
                                        try {
                                            URL url = new URL("https://game.example/upgrade.php");
                                            String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&upgrade=damage";
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            task.execute(context, url, urlParameters);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                dialogButtonUpgradeField.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(57,0);
                                        genupgraded = "field";
                                        // Field radius in metres by tier: 15 becomes 25.
                                        Integer[] field_stats = { 15, 25, 50, 75, 100, 150 };
                                        List<Integer> field_stats_list = Arrays.asList(field_stats);
                                        int indexStat = field_stats_list.indexOf(genfield_update);
                                        genfield_update = field_stats_list.get(indexStat+1);

                                        upgradeWindow.dismiss();
                                        dialogButtonUpgrade.performClick();
                                        try {
                                            URL url = new URL("https://game.example/upgrade.php");
                                            String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&upgrade=field";
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            task.execute(context, url, urlParameters);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // energy gain
                                int genlevel_energy_gain = 1;
                                // Each switch turns the current stat into its label, the level
                                // tied to that tier, and the energy cost of the next upgrade; the
                                // last tier costs 0. A value not listed keeps level 1, cost 0, and
                                // the label from the layout.
                                int genenergyreq_energy_gain = 0;
                                // switch for level and cost(if available)
                                switch(genenergyprod_update) {
                                    case 1:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Standard</i>\t(+" + 1 + " per day)"));
                                        genlevel_energy_gain = 1;
                                        genenergyreq_energy_gain = 1;
                                        break;
                                    case 5:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Geothermal</i>\t(+" + 5 + " per day)"));
                                        genlevel_energy_gain = 3;
                                        genenergyreq_energy_gain = 10;
                                        break;
                                    case 10:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Solar</i>\t(+" + 10 + " per day)"));
                                        genlevel_energy_gain = 4;
                                        genenergyreq_energy_gain = 25;
                                        break;
                                    case 15:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Wind</i>\t(+" + 15 + " per day)"));
                                        genlevel_energy_gain = 6;
                                        genenergyreq_energy_gain = 100;
                                        break;
                                    case 25:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Hydro</i>\t(+" + 25 + " per day)"));
                                        genlevel_energy_gain = 8;
                                        genenergyreq_energy_gain = 500;
                                        break;
                                    case 50:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Nuclear</i>\t(+" + 50 + " per day)"));
                                        genlevel_energy_gain = 9;
                                        genenergyreq_energy_gain = 1000;
                                        break;
                                    case 75:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Superconductivity</i>\t(+" + 75 + " per day)"));
                                        genlevel_energy_gain = 10;
                                        genenergyreq_energy_gain = 2500;
                                        break;
                                    case 100:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Quantum</i>\t(+" + 100 + " per day)"));
                                        genlevel_energy_gain = 11;
                                        genenergyreq_energy_gain = 5000;
                                        break;
                                    case 250:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Cold fusion</i>\t(+" + 250 + " per day)"));
                                        genlevel_energy_gain = 12;
                                        genenergyreq_energy_gain = 10000;
                                        break;
                                    case 500:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Antimatter</i>\t(+" + 500 + " per day)"));
                                        genlevel_energy_gain = 13;
                                        genenergyreq_energy_gain = 25000;
                                        break;
                                    case 1000:
                                        upgrade_energy_gain_text.setText(Html.fromHtml("<i>Dark energy</i>\t(+" + 1000 + " per day)"));
                                        genlevel_energy_gain = 14;
                                        genenergyreq_energy_gain = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                // capacitors
                                int genlevel_capacitors = 1;
                                // Same scheme for capacitors, with health as the label.
                                int genenergyreq_capacitors = 0;
                                // switch for level and cost(if available)
                                switch(gencapacitorsmax_update) {
                                    case 5:
                                        upgrade_capacitors_text.setText(Html.fromHtml("<i>Mk I capacitor</i>\t(" + 5 + " health)"));
                                        genlevel_capacitors = 1;
                                        genenergyreq_capacitors = 1;
                                        break;
                                    case 10:
                                        upgrade_capacitors_text.setText(Html.fromHtml("<i>Mk II capacitor</i>\t(" + 10 + " health)"));
                                        genlevel_capacitors = 3;
                                        genenergyreq_capacitors = 10;
                                        break;
                                    case 20:
                                        upgrade_capacitors_text.setText(Html.fromHtml("<i>Mk I supercapacitor</i>\t(" + 20 + " health)"));
                                        genlevel_capacitors = 4;
                                        genenergyreq_capacitors = 25;
                                        break;
                                    case 50:
                                        upgrade_capacitors_text.setText(Html.fromHtml("<i>Mk II supercapacitor</i>\t(" + 50 + " health)"));
                                        genlevel_capacitors = 6;
                                        genenergyreq_capacitors = 100;
                                        break;
                                    case 100:
                                        upgrade_capacitors_text.setText(Html.fromHtml("<i>Mk I SCSC</i>\t(" + 100 + " health)"));
                                        genlevel_capacitors = 7;
                                        genenergyreq_capacitors = 250;
                                        break;
                                    case 500:
                                        upgrade_capacitors_text.setText(Html.fromHtml("<i>Mk II SCSC</i>\t(" + 500 + " health)"));
                                        genlevel_capacitors = 10;
                                        genenergyreq_capacitors = 2500;
                                        break;
                                    case 1000:
                                        upgrade_capacitors_text.setText(Html.fromHtml("<i>Mk I HSC</i>\t(" + 1000 + " health)"));
                                        genlevel_capacitors = 12;
                                        genenergyreq_capacitors = 10000;
                                        break;
                                    case 1500:
                                        upgrade_capacitors_text.setText(Html.fromHtml("<i>Mk II HSC</i>\t(" + 1500 + " health)"));
                                        genlevel_capacitors = 14;
                                        genenergyreq_capacitors = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                // fire rate
                                int genlevel_fire_rate = 1;
                                // Fire-rate tiers run from 20 down to 10 seconds; the first tier's
                                // level is 2 here, not 1.
                                int genenergyreq_fire_rate = 0;
                                // switch for level and cost(if available)
                                switch(genfirerate_update) {
                                    case 20:
                                        upgrade_fire_rate_text.setText(Html.fromHtml("<i>Standard</i>\t(" + 20 + "s cooldown)"));
                                        genlevel_fire_rate = 2;
                                        genenergyreq_fire_rate = 5;
                                        break;
                                    case 18:
                                        upgrade_fire_rate_text.setText(Html.fromHtml("<i>Heat sink I</i>\t(" + 18 + "s cooldown)"));
                                        genlevel_fire_rate = 5;
                                        genenergyreq_fire_rate = 50;
                                        break;
                                    case 16:
                                        upgrade_fire_rate_text.setText(Html.fromHtml("<i>Heat sink II</i>\t(" + 16 + "s cooldown)"));
                                        genlevel_fire_rate = 8;
                                        genenergyreq_fire_rate = 500;
                                        break;
                                    case 12:
                                        upgrade_fire_rate_text.setText(Html.fromHtml("<i>Aircoolant I</i>\t(" + 12 + "s cooldown)"));
                                        genlevel_fire_rate = 11;
                                        genenergyreq_fire_rate = 5000;
                                        break;
                                    case 10:
                                        upgrade_fire_rate_text.setText(Html.fromHtml("<i>Aircoolant II</i>\t(" + 10 + "s cooldown)"));
                                        genlevel_fire_rate = 14;
                                        genenergyreq_fire_rate = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                /// accuracy
                                int genlevel_accuracy = 1;
                                // Accuracy tiers; the last tier, 75 percent, is tied to level 14
                                // with no cost.
                                int genenergyreq_accuracy = 0;
                                // switch for level and cost(if available)
                                switch(genaccuracy_update) {
                                    case 20:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Targeting system</i>\t(" + 20 + "% accuracy)"));
                                        genlevel_accuracy = 1;
                                        genenergyreq_accuracy = 1;
                                        break;
                                    case 25:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Enhanced targeting</i>\t(" + 25 + "% accuracy)"));
                                        genlevel_accuracy = 2;
                                        genenergyreq_accuracy = 5;
                                        break;
                                    case 30:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Search array</i>\t(" + 30 + "% accuracy)"));
                                        genlevel_accuracy = 4;
                                        genenergyreq_accuracy = 25;
                                        break;
                                    case 40:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Enhanced search array</i>\t(" + 40 + "% accuracy)"));
                                        genlevel_accuracy = 5;
                                        genenergyreq_accuracy = 50;
                                        break;
                                    case 50:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Heat sensors</i>\t(" + 50 + "% accuracy)"));
                                        genlevel_accuracy = 7;
                                        genenergyreq_accuracy = 250;
                                        break;
                                    case 55:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Enhanced heat sensors</i>\t(" + 55 + "% accuracy)"));
                                        genlevel_accuracy = 8;
                                        genenergyreq_accuracy = 500;
                                        break;
                                    case 60:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Motion sensors</i>\t(" + 60 + "% accuracy)"));
                                        genlevel_accuracy = 9;
                                        genenergyreq_accuracy = 1000;
                                        break;
                                    case 65:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Enhanced motion sensors</i>\t(" + 65 + "% accuracy)"));
                                        genlevel_accuracy = 10;
                                        genenergyreq_accuracy = 2500;
                                        break;
                                    case 75:
                                        upgrade_accuracy_text.setText(Html.fromHtml("<i>Radar</i>\t(" + 75 + "% accuracy)"));
                                        genlevel_accuracy = 14;
                                        genenergyreq_accuracy = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                // damage
                                int genlevel_damage = 1;
                                // Damage tiers from 2 to 100; 100 is the last tier, tied to level
                                // 14.
                                int genenergyreq_damage = 0;
                                // switch for level and cost(if available)
                                switch(gendamage_update) {
                                    case 2:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Ballistics I</i>\t(" + 2 + " damage)"));
                                        genlevel_damage = 1;
                                        genenergyreq_damage = 1;
                                        break;
                                    case 5:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Ballistics II</i>\t(" + 5 + " damage)"));
                                        genlevel_damage = 2;
                                        genenergyreq_damage = 5;
                                        break;
                                    case 10:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Ballistics III</i>\t(" + 10 + " damage)"));
                                        genlevel_damage = 3;
                                        genenergyreq_damage = 10;
                                        break;
                                    case 15:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Laser I</i>\t(" + 15 + " damage)"));
                                        genlevel_damage = 5;
                                        genenergyreq_damage = 50;
                                        break;
                                    case 20:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Laser II</i>\t(" + 20 + " damage)"));
                                        genlevel_damage = 6;
                                        genenergyreq_damage = 100;
                                        break;
                                    case 25:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Laser III</i>\t(" + 25 + " damage)"));
                                        genlevel_damage = 7;
                                        genenergyreq_damage = 250;
                                        break;
                                    case 30:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Plasma I</i>\t(" + 30 + " damage)"));
                                        genlevel_damage = 9;
                                        genenergyreq_damage = 1000;
                                        break;
                                    case 40:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Plasma II</i>\t(" + 40 + " damage)"));
                                        genlevel_damage = 11;
                                        genenergyreq_damage = 5000;
                                        break;
                                    case 50:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Plasma III</i>\t(" + 50 + " damage)"));
                                        genlevel_damage = 13;
                                        genenergyreq_damage = 25000;
                                        break;
                                    case 100:
                                        upgrade_damage_text.setText(Html.fromHtml("<i>Railgun</i>\t(" + 100 + " damage)"));
                                        genlevel_damage = 14;
                                        genenergyreq_damage = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                //  proximity
                                int genlevel_field = 1;
                                // Field tiers from 15 to 150 metres; the first tier's level is 2
                                // here.
                                int genenergyreq_field = 0;
                                // switch for level and cost(if available)
                                switch(genfield_update) {
                                    case 15:
                                        upgrade_field_text.setText(Html.fromHtml("<i>Proximity I</i>\t(" + 15 + " meters)"));
                                        genlevel_field = 2;
                                        genenergyreq_field = 5;
                                        break;
                                    case 25:
                                        upgrade_field_text.setText(Html.fromHtml("<i>Proximity II</i>\t(" + 25 + " meters)"));
                                        genlevel_field = 5;
                                        genenergyreq_field = 50;
                                        break;
                                    case 50:
                                        upgrade_field_text.setText(Html.fromHtml("<i>Seismic I</i>\t(" + 50 + " meters)"));
                                        genlevel_field = 6;
                                        genenergyreq_field = 100;
                                        break;
                                    case 75:
                                        upgrade_field_text.setText(Html.fromHtml("<i>Seismic II</i>\t(" + 75 + " meters)"));
                                        genlevel_field = 8;
                                        genenergyreq_field = 500;
                                        break;
                                    case 100:
                                        upgrade_field_text.setText(Html.fromHtml("<i>High power I</i>\t(" + 100 + " meters)"));
                                        genlevel_field = 12;
                                        genenergyreq_field = 10000;
                                        break;
                                    case 150:
                                        upgrade_field_text.setText(Html.fromHtml("<i>High power II</i>\t(" + 150 + " meters)"));
                                        genlevel_field = 14;
                                        genenergyreq_field = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                // lock upgrades past user lvl
                                // enable energy gain upgrade if cost is met; if blocked, append lvl required
                                int[] allowablerange_energy_gain = new int[0];
                                // Both branches build the inclusive range between the required
                                // level (tier level + 1) and the player's level, lower value
                                // first; equal levels give a single value. Tier level 3 and player
                                // level 6 give [4, 5, 6]; tier level 3 and player level 3 give [3,
                                // 4].
                                if (genlevel_energy_gain + 1 <= userlevel && genlevel_energy_gain + 1 != userlevel) {
                                    if (genlevel_energy_gain + 1 < userlevel) {
                                        allowablerange_energy_gain = range(genlevel_energy_gain + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_energy_gain = range(userlevel, genlevel_energy_gain + 1);
                                }
                                // Levels listed for energy-gain upgrades. The row is evaluated
                                // only when the range above contains at least one of them;
                                // otherwise it gets no lock text and its button keeps the layout
                                // state.
                                int[] energy_gain_levels = new int[]{2, 4, 5, 7, 9, 10, 11, 12, 13, 14};
                                int[] intersection_energy_gain = intersectSortedArrays(allowablerange_energy_gain,energy_gain_levels);
                                // Specialisation: once genupgraded names another stat, this row
                                // shows only the lock text.
                                if (!genupgraded.equals("energygain") && !genupgraded.equals("none")) {
                                    upgrade_energy_gain_text.append(Html.fromHtml("<br />Upgrade locked: Specialized"));
                                }
                                else if (intersection_energy_gain.length > 0) {
                                    // Worked case: energy gain 5 (tier level 3, cost 10) with
                                    // player level 6 and energy 12. [4, 5, 6] meets [4, 5], 6 > 3
                                    // and 12 ≥ 10, so the button is enabled. At player level 3 the
                                    // intersection is [4], but 3 is not above 3, so the text adds
                                    // "Upgrade locked: Level 4".
                                    if (userlevel > genlevel_energy_gain) {
                                        if (userenergy >= genenergyreq_energy_gain) {
                                            dialogButtonUpgradeEnergyGain.setEnabled(true);
                                        } else {
                                            upgrade_energy_gain_text.append(Html.fromHtml("<br />Upgrade locked: " + Integer.toString(genenergyreq_energy_gain) + " energy"));
                                        }
                                    } else {
                                        upgrade_energy_gain_text.append(Html.fromHtml("<br />Upgrade locked: Level " + Integer.toString(genlevel_energy_gain + 1)));
                                    }
                                }
                                // lock upgrades past user lvl
                                // enable capacitors upgrade if cost is met; if blocked, append lvl required
                                int[] allowablerange_capacitors = new int[0];
                                // Same range rule for capacitors. Mk II capacitor (tier level 3)
                                // at player level 5 gives [4, 5].
                                if (genlevel_capacitors + 1 <= userlevel && genlevel_capacitors + 1 != userlevel) {
                                    if (genlevel_capacitors + 1 < userlevel) {
                                        allowablerange_capacitors = range(genlevel_capacitors + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_capacitors = range(userlevel, genlevel_capacitors + 1);
                                }
                                // Capacitor levels. With the range [4, 5] from the example above,
                                // the intersection is [4, 5], and the button enables if energy
                                // reaches the tier's cost.
                                int[] intersection_capacitors = intersectSortedArrays(allowablerange_capacitors, new int[]{2, 4, 5, 7, 8, 11, 13});
                                if (!genupgraded.equals("capacitors") && !genupgraded.equals("none")) {
                                    upgrade_capacitors_text.append(Html.fromHtml("<br />Upgrade locked: Specialized"));
                                }
                                else if (intersection_capacitors.length > 0) {
                                    if (userlevel > genlevel_capacitors) {
                                        if (userenergy >= genenergyreq_capacitors) {
                                            dialogButtonUpgradeCapacitors.setEnabled(true);
                                        } else {
                                            upgrade_capacitors_text.append(Html.fromHtml("<br />Upgrade locked: " + Integer.toString(genenergyreq_capacitors) + " energy"));
                                        }
                                    } else {
                                        upgrade_capacitors_text.append(Html.fromHtml("<br />Upgrade locked: Level " + Integer.toString(genlevel_capacitors + 1)));
                                    }
                                }
                                // lock upgrades past user lvl
                                // enable fire rate upgrade if cost is met; if blocked, append lvl required
                                int[] allowablerange_fire_rate = new int[0];
                                // Fire-rate range. The starting tier has level 2, so a level-2
                                // player gets [2, 3].
                                if (genlevel_fire_rate + 1 <= userlevel && genlevel_fire_rate + 1 != userlevel) {
                                    if (genlevel_fire_rate + 1 < userlevel) {
                                        allowablerange_fire_rate = range(genlevel_fire_rate + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_fire_rate = range(userlevel, genlevel_fire_rate + 1);
                                }
                                // Example: fire rate 20 (tier level 2, cost 5) at player level 2
                                // gives [2, 3] ∩ [3, 6, 9, 12] = [3]. Since 2 is not above 2, the
                                // row shows "Upgrade locked: Level 3".
                                int[] fire_rate_levels = new int[]{3, 6, 9, 12};
                                int[] intersection_fire_rate = intersectSortedArrays(allowablerange_fire_rate,fire_rate_levels);
                                if (!genupgraded.equals("firerate") && !genupgraded.equals("none")) {
                                    upgrade_fire_rate_text.append(Html.fromHtml("<br />Upgrade locked: Specialized"));
                                }
                                else if (intersection_fire_rate.length > 0) {
                                    if (userlevel > genlevel_fire_rate) {
                                        if (userenergy >= genenergyreq_fire_rate) {
                                            dialogButtonUpgradeFireRate.setEnabled(true);
                                        } else {
                                            upgrade_fire_rate_text.append(Html.fromHtml("<br />Upgrade locked: " + Integer.toString(genenergyreq_fire_rate) + " energy"));
                                        }
                                    } else {
                                        upgrade_fire_rate_text.append(Html.fromHtml("<br />Upgrade locked: Level " + Integer.toString(genlevel_fire_rate + 1)));
                                    }
                                }
                                // lock upgrades past user lvl
                                // enable accuracy upgrade if cost is met; if blocked, append lvl required
                                int[] allowablerange_accuracy = new int[0];
                                // Accuracy range, built the same way from its tier level.
                                if (genlevel_accuracy + 1 <= userlevel && genlevel_accuracy + 1 != userlevel) {
                                    if (genlevel_accuracy + 1 < userlevel) {
                                        allowablerange_accuracy = range(genlevel_accuracy + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_accuracy = range(userlevel, genlevel_accuracy + 1);
                                }
                                // Accuracy levels. The starting tier (level 1) with a level-1
                                // player gives [1, 2] ∩ list = [2] and the lock text "Level 2".
                                int[] intersection_accuracy = intersectSortedArrays(allowablerange_accuracy, new int[]{2, 3, 5, 6, 8, 9, 10, 11});
                                if (!genupgraded.equals("accuracy") && !genupgraded.equals("none")) {
                                    upgrade_accuracy_text.append(Html.fromHtml("<br />Upgrade locked: Specialized"));
                                }
                                else if (intersection_accuracy.length > 0) {
                                    if (userlevel > genlevel_accuracy) {
                                        if (userenergy >= genenergyreq_accuracy) {
                                            dialogButtonUpgradeAccuracy.setEnabled(true);
                                        } else {
                                            upgrade_accuracy_text.append(Html.fromHtml("<br />Upgrade locked: " + Integer.toString(genenergyreq_accuracy) + " energy"));
                                        }
                                    } else {
                                        upgrade_accuracy_text.append(Html.fromHtml("<br />Upgrade locked: Level " + Integer.toString(genlevel_accuracy + 1)));
                                    }
                                }
                                // lock upgrades past user lvl
                                // enable damage upgrade if cost is met; if blocked, append lvl required
                                int[] allowablerange_damage = new int[0];
                                // Damage range, built the same way from its tier level.
                                if (genlevel_damage + 1 <= userlevel && genlevel_damage + 1 != userlevel) {
                                    if (genlevel_damage + 1 < userlevel) {
                                        allowablerange_damage = range(genlevel_damage + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_damage = range(userlevel, genlevel_damage + 1);
                                }
                                // Damage levels. A level-4 player on the starting tier gets [2, 3,
                                // 4] ∩ list = [2, 3, 4], so the button enables if energy is at
                                // least 1.
                                int[] intersection_damage = intersectSortedArrays(allowablerange_damage, new int[]{2, 3, 4, 6, 7, 8, 10, 12, 14});
                                if (!genupgraded.equals("damage") && !genupgraded.equals("none")) {
                                    upgrade_damage_text.append(Html.fromHtml("<br />Upgrade locked: Specialized"));
                                }
                                else if (intersection_damage.length > 0) {
                                    if (userlevel > genlevel_damage) {
                                        if (userenergy >= genenergyreq_damage) {
                                            dialogButtonUpgradeDamage.setEnabled(true);
                                        } else {
                                            upgrade_damage_text.append(Html.fromHtml("<br />Upgrade locked: " + Integer.toString(genenergyreq_damage) + " energy"));
                                        }
                                    } else {
                                        upgrade_damage_text.append(Html.fromHtml("<br />Upgrade locked: Level " + Integer.toString(genlevel_damage + 1)));
                                    }
                                }
                                // lock upgrades past user lvl
                                // enable field upgrade if cost is met; if blocked, append lvl required
                                int[] allowablerange_field = new int[0];
                                // Field range. The starting tier has level 2, like fire rate.
                                if (genlevel_field + 1 <= userlevel && genlevel_field + 1 != userlevel) {
                                    if (genlevel_field + 1 < userlevel) {
                                        allowablerange_field = range(genlevel_field + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_field = range(userlevel, genlevel_field + 1);
                                }
                                // Field levels. A level-5 player on the starting tier gets [3, 4,
                                // 5] ∩ [3, 6, 7, 9, 13] = [3].
                                int[] field_levels = new int[]{3, 6, 7, 9, 13};
                                int[] intersection_field = intersectSortedArrays(allowablerange_field,field_levels);
                                if (!genupgraded.equals("field") && !genupgraded.equals("none")) {
                                    upgrade_field_text.append(Html.fromHtml("<br />Upgrade locked: Specialized"));
                                }
                                else if (intersection_field.length > 0) {
                                    if (userlevel > genlevel_field) {
                                        if (userenergy >= genenergyreq_field) {
                                            dialogButtonUpgradeField.setEnabled(true);
                                        } else {
                                            upgrade_field_text.append(Html.fromHtml("<br />Upgrade locked: " + Integer.toString(genenergyreq_field) + " energy"));
                                        }
                                    } else {
                                        upgrade_field_text.append(Html.fromHtml("<br />Upgrade locked: Level " + Integer.toString(genlevel_field + 1)));
                                    }
                                }

                                // Close only dismisses the window. Stat changes already made by
                                // the upgrade buttons stay.
                                Button dialogButtonClose = (Button) upgradeWindow.findViewById(R.id.dialogButtonClose);

                                dialogButtonClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(3,0);
                                        upgradeWindow.dismiss();
                                    }
                                });

                                upgradeWindow.show();

                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Report flow: a second dialog collects a chosen category and free text and
                    // posts them with the generator id. A REPORT reply goes to reportResponse.
                    Button dialogButtonReport = (Button) gendialog.findViewById(R.id.dialogButtonReport);

                    dialogButtonReport.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            playSoundDelayed(3,0);
                            try {
                                final Dialog reportReason = new Dialog(context, R.style.FullHeightDialog);
                                reportReason.setContentView(R.layout.reportreason);

                                Button dialogButtonOk = (Button) reportReason.findViewById(R.id.dialogButtonOk);

                                dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(3,0);
                                        try {
                                            RadioGroup reportRadioGroup = (RadioGroup) reportReason.findViewById(R.id.report_reason_radio);
                                            // With no option checked, the id is −1 and the lookups
                                            // end with a null button. The catch logs this, and the
                                            // dialog stays open with nothing sent.
                                            int checkedId = reportRadioGroup.getCheckedRadioButtonId();
                                            // find the radiobutton by returned id
                                            View radioButton = reportRadioGroup.findViewById(checkedId);
                                            int radioId = reportRadioGroup.indexOfChild(radioButton);
                                            RadioButton btn = (RadioButton) reportRadioGroup.getChildAt(radioId);
                                            String report = btn.getText().toString();

                                            EditText reasonEditText = (EditText)reportReason.findViewById(R.id.reason);
                                            String reason = reasonEditText.getText().toString();

                                            URL url = new URL("https://game.example/report.php");
                                            // Both the category text and the free text are
                                            // URL-encoded, so they may contain any characters.
                                            String urlParameters =  "token=" + URLEncoder.encode(sessionkey,"UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&report=" + URLEncoder.encode(report, "UTF-8") + "&reason=" + URLEncoder.encode(reason, "UTF-8");
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            task.execute(context, url, urlParameters);

                                            // The reason dialog closes only after the request has
                                            // been queued.
                                            reportReason.dismiss();
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                reportReason.show();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // One button with two jobs. Its label and enabled state, set below, and the
                    // faction test in its listener choose between collecting the generator's
                    // stored energy and overloading an enemy generator. Without a recent location
                    // or network, it keeps its layout label and state.
                    Button dialogButtonAcquireOverload = (Button) gendialog.findViewById(R.id.dialogButtonAcquireOverload);
                    // own faction acquires energy, other factions overload; only if the action is allowed
                    if (userfaction.equals(genfaction) && checkActionAllowableTF(context)) {
                        // Acquire needs stored energy above 0; overload, below, needs the player
                        // to hold some energy.
                        dialogButtonAcquireOverload.setText("Acquire energy");
                        if (genenergy > 0) {
                            dialogButtonAcquireOverload.setEnabled(true);
                        }
                    } else if (!userfaction.equals(genfaction) && checkActionAllowableTF(context)) {
                        dialogButtonAcquireOverload.setText("Overload");
                        if (userenergy > 0) {
                            dialogButtonAcquireOverload.setEnabled(true);
                        }
                    }

                    dialogButtonAcquireOverload.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // own faction: redeem the stored energy
                            if (userfaction.equals(genfaction)){
                                // The listener repeats only the faction test, not the location
                                // test; it can only run if the button was enabled above.
                                try {
                                    URL url = new URL("https://game.example/redeem.php");
                                    String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8");
                                    powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                    task.execute(context, url, urlParameters);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The label is set to 0 right away, before any reply arrives.
                                energystatus.setText("Energy: 0");
                            }
                            // other faction: overload the capacitors
                            else {
                                try {
                                    URL url = new URL("https://game.example/overload.php");
                                    String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8");
                                    powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                    task.execute(context, url, urlParameters);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Predicts the result for display only: capacitors 20 and energy
                                // 12 show 8/max with the bar at 8, and energy 25 shows 0.
                                // overloadResponse applies the server's outcome.
                                if (userenergy >= gencapacitors) {
                                    // capacitors fully drained
                                    capacitorstatus.setText("0" + "/" + Integer.toString(gencapacitorsmax_update));
                                    capacitorhealth.setProgress(0);
                                } else {
                                    capacitorstatus.setText(Integer.toString(gencapacitors - userenergy) + "/" + Integer.toString(gencapacitorsmax_update));
                                    capacitorhealth.setProgress(gencapacitors - userenergy);
                                }

                            }
                            // One use per dialog: the button stays disabled until a new plug
                            // dialog is built.
                            dialogButtonAcquireOverload.setEnabled(false);
                        }
                    });

                    Button dialogButtonCancel = (Button) gendialog.findViewById(R.id.dialogButtonCancel);

                    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playSoundDelayed(3,0);
                            // Dismisses whatever dialog gendialog holds at click time, which is
                            // this one unless a newer dialog replaced it.
                            gendialog.dismiss();
                        }
                    });

                    gendialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void scoreResponse(Context context, JSONObject result) { // Applies the faction scores and news sent by the server.

        try {
            // A reply without a SCORE object throws here and nothing is changed.
            JSONObject jObject = result.getJSONObject("SCORE");

            try {
                // If a later key is missing, the fields read before it keep their new values, and
                // the pager is not refreshed.
                controlscore = jObject.getInt("controlscore");
                invertersscore = jObject.getInt("invertersscore");
                wiredscore = jObject.getInt("wiredscore");
                news = jObject.getString("news");
                // The pager then calls getItemPosition. The news and stats pages answer
                // POSITION_NONE and are rebuilt with these values.
                infoAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void updatesResponse(Context context, JSONObject result) { // Updates generator information and shows generator fire.

        try {
            // Each UPDATES entry is matched to a loaded generator by genid. Entries for generators
            // not in genarray are ignored.
            JSONArray jArray = result.getJSONArray("UPDATES");

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    boolean genisfiring = oneObject.getBoolean("genisfiring");
                    boolean genhit = oneObject.getBoolean("genhit");
                    String geneffectemp = oneObject.getString("geneffectemp");
                    String geneffectdelta = oneObject.getString("geneffectdelta");
                    String geneffectflares = oneObject.getString("geneffectflares");
                    String geneffectaugs = oneObject.getString("geneffectaugs");
                    int gendamage = oneObject.getInt("gendamage");
                    int genfirerate = oneObject.getInt("genfirerate");
                    int genaccuracy = oneObject.getInt("genaccuracy");
                    int gencapacitors = oneObject.getInt("gencapacitors");
                    int gencapacitorsmax = oneObject.getInt("gencapacitorsmax");
                    int genfield = oneObject.getInt("genfield");
                    int genenergy = oneObject.getInt("genenergy");
                    int genenergyprod = oneObject.getInt("genenergyprod");
                    String genfaction = oneObject.getString("genfaction");
                    String genowner = oneObject.getString("genowner");
                    String genid = oneObject.getString("genid");

                    for (int g = 0; g < genarray.size(); g++) {

                        if (genarray.get(g).genid.equals(genid)) {

                            final Generator updatedgen = genarray.get(g);

                            // The icon is set only when the faction changes. Unlike the other
                            // handlers, this one also covers ai.
                            if (!updatedgen.genfaction.equals(genfaction)) { // If generator faction has changed, apply the corresponding marker icon
                                updatedgen.genfaction = genfaction;

                                if (genfaction.equals("control")) {
                                    updatedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_control));
                                } else if (genfaction.equals("inverters")) {
                                    updatedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_inverters));
                                } else if (genfaction.equals("wired")) {
                                    updatedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_wired));
                                } else if (genfaction.equals("ai")) {
                                    updatedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_ai));
                                }
                            }

                            // genlat, genlong, genid, the submit date and genlastfired are not
                            // changed here; only the fields from the reply are.
                            updatedgen.genowner = genowner;
                            updatedgen.genenergy = genenergy;
                            updatedgen.genenergyprod = genenergyprod;
                            updatedgen.genfield = genfield;
                            updatedgen.gencapacitors = gencapacitors;
                            updatedgen.gencapacitorsmax = gencapacitorsmax;
                            updatedgen.genaccuracy = genaccuracy;
                            updatedgen.genfirerate = genfirerate;
                            updatedgen.gendamage = gendamage;
                            updatedgen.geneffectemp = geneffectemp;
                            updatedgen.geneffectdelta = geneffectdelta;
                            updatedgen.geneffectflares = geneffectflares;
                            updatedgen.geneffectaugs = geneffectaugs;


                            if (genisfiring) {

                                playSoundDelayed(22, 0);

                                // A hit draws a yellow 6 px line from the generator to the
                                // player's marker position for 150 ms and drains energy.
                                if (genhit) {

                                    Polyline line = map.addPolyline(new PolylineOptions()
                                            .add(updatedgen.generatorPosition(), markerLoc)
                                            .width(6)
                                            .color(Color.YELLOW));

                                    deletePolylineAfter(line, 150);

                                    if (userenergy >= gendamage) { // If user energy is more than or equal to the generator damage, reduce user's energy by the generator damage.

                                        // Subtracts updatedgen.gendamage, which was set from
                                        // gendamage above, so both hold the same value: energy 15
                                        // and damage 10 leave 5.
                                        userenergy -= updatedgen.gendamage;
                                        EnergyText.setText("Current: " + Integer.toString(userenergy) + "\nLifetime: " + Integer.toString(userlifetimeenergy)); // Set the text with the updated user energy

                                    } else if (userenergy > 0) { // If user energy is less than generator damage, then set user energy to 0.

                                        // Example: energy 7 and damage 10 leave 0. Energy already
                                        // at 0 changes nothing and leaves the text as it is.
                                        userenergy = 0;
                                        EnergyText.setText("Current: " + Integer.toString(userenergy) + "\nLifetime: " + Integer.toString(userlifetimeenergy)); // Set the text with the updated user energy
                                    }

                                } else { // Generator miss: draw the shot 1000 m long, up to 60 degrees away from the user's heading.

                                    double heading = SphericalUtil.computeHeading(updatedgen.generatorPosition(), markerLoc);
                                    double start = -60;
                                    double end = 60;
                                    double random = new Random().nextDouble();
                                    // nextDouble is in [0, 1), so the offset is in [−60, 60): a
                                    // draw of 0.25 gives −30.
                                    double randomheading = start + (end - start) * random;
                                    // With the bounds −180 and 180 passed to wrap, a heading of
                                    // 170 plus an offset of 30, which is 200, becomes −160 before
                                    // the end point is placed 1000 m out.
                                    final LatLng missLatLng = SphericalUtil.computeOffset(updatedgen.generatorPosition(), 1000, MathUtil.wrap(heading + randomheading, -180, 180));
                                    Polyline line = map.addPolyline(new PolylineOptions()
                                            .add(updatedgen.generatorPosition(), missLatLng)
                                            .width(6)
                                            .color(Color.YELLOW));

                                    deletePolylineAfter(line, 150);
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void upgradeResponse(Context context, JSONObject result) { // Deducts the energy cost of each valid upgrade.

        try {
            JSONArray jArray = result.getJSONArray("UPGRADE");

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    final boolean valid = oneObject.getBoolean("valid");
                    // The amount is read for every entry. Only valid entries play the sound and
                    // lower userenergy by it, with no floor at 0.
                    int energyless = oneObject.getInt("energyless");

                    if (valid) {
                        // The 500 here is only the retry interval of playSoundDelayed while the
                        // pool is loading. Once the pool is ready, the sound plays at once.
                        playSoundDelayed(23, 500);
                        userenergy -= energyless;
                        EnergyText.setText("Current: " + Integer.toString(userenergy) + "\nLifetime: " + Integer.toString(userlifetimeenergy)); // Set the text with the updated user energy
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the seven-page tutorial dialog. Next and Skip move one page forward or back by
     * checking which page is visible. Each step first pauses every playing sound with autoPause,
     * so voice lines do not overlap, then queues the new page's line.
     */
    public void engageTutorial(Context context) {

        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.tutorial);

        TextView text_7 = (TextView) dialog.findViewById(R.id.text_7);
        // LinkMovementMethod makes the links in the last page's text clickable.
        text_7.setMovementMethod(LinkMovementMethod.getInstance());

        final RelativeLayout tutorial_1 = (RelativeLayout) dialog.findViewById(R.id.tutorial_1);
        final RelativeLayout tutorial_2 = (RelativeLayout) dialog.findViewById(R.id.tutorial_2);
        final RelativeLayout tutorial_3 = (RelativeLayout) dialog.findViewById(R.id.tutorial_3);
        final RelativeLayout tutorial_4 = (RelativeLayout) dialog.findViewById(R.id.tutorial_4);
        final RelativeLayout tutorial_5 = (RelativeLayout) dialog.findViewById(R.id.tutorial_5);
        final RelativeLayout tutorial_6 = (RelativeLayout) dialog.findViewById(R.id.tutorial_6);
        final RelativeLayout tutorial_7 = (RelativeLayout) dialog.findViewById(R.id.tutorial_7);

        // Page 1 starts visible and all others hidden. Visibility is the only page state, so both
        // buttons find the current page by testing each one in order.
        tutorial_1.setVisibility(View.VISIBLE);
        tutorial_2.setVisibility(View.INVISIBLE);
        tutorial_3.setVisibility(View.INVISIBLE);
        tutorial_4.setVisibility(View.INVISIBLE);
        tutorial_5.setVisibility(View.INVISIBLE);
        tutorial_6.setVisibility(View.INVISIBLE);
        tutorial_7.setVisibility(View.INVISIBLE);

        ImageView factionLogo = (ImageView) dialog.findViewById(R.id.factionLogo);
        // The intro voice plays after 4 s and the faction name after 5.5 s, both through
        // playSoundAfter, which drops them if skippedFirst is set by then.
        playSoundAfter(53, 4000);

        // Only the three named factions get a logo and a voice line. Any other value shows
        // neither.
        if (userfaction.equals("control")) {
            factionLogo.setImageResource(R.drawable.control);
            playSoundAfter(6, 5500);
        } else if (userfaction.equals("inverters")) {
            factionLogo.setImageResource(R.drawable.inverters);
            playSoundAfter(27, 5500);
        } else if (userfaction.equals("wired")) {
            factionLogo.setImageResource(R.drawable.wired);
            playSoundAfter(51, 5500);
        }

        final Button dialogButtonSkip = (Button) dialog.findViewById(R.id.dialogButtonSkip);
        final Button dialogButtonNext = (Button) dialog.findViewById(R.id.dialogButtonNext);


        dialogButtonSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tutorial_1.getVisibility() == View.VISIBLE) { // If tutorial_1 is visible then dismiss the tutorial.
                    spool.autoPause();
                    dialog.dismiss();
                } else if (tutorial_2.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    // Going back to page 1 clears skippedFirst so that the replayed faction line
                    // below can play.
                    skippedFirst = false;
                    tutorial_2.setVisibility(View.INVISIBLE);
                    tutorial_1.setVisibility(View.VISIBLE);
                    dialogButtonSkip.setText("Skip");
                    playSoundDelayed(53, 500);

                    if (userfaction.equals("control")) {
                        playSoundAfter(6, 1500);
                    } else if (userfaction.equals("inverters")) {
                        playSoundAfter(27, 1500);
                    } else if (userfaction.equals("wired")) {
                        playSoundAfter(51, 1500);
                    }

                } else if (tutorial_3.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_3.setVisibility(View.INVISIBLE);
                    tutorial_2.setVisibility(View.VISIBLE);
                    playSoundDelayed(7, 500);
                } else if (tutorial_4.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_4.setVisibility(View.INVISIBLE);
                    tutorial_3.setVisibility(View.VISIBLE);
                    playSoundDelayed(28, 500);
                } else if (tutorial_5.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_5.setVisibility(View.INVISIBLE);
                    tutorial_4.setVisibility(View.VISIBLE);
                    playSoundDelayed(24, 500);
                } else if (tutorial_6.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_6.setVisibility(View.INVISIBLE);
                    tutorial_5.setVisibility(View.VISIBLE);
                    playSoundDelayed(9, 500);
                } else if (tutorial_7.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_7.setVisibility(View.INVISIBLE);
                    tutorial_6.setVisibility(View.VISIBLE);
                    dialogButtonNext.setText("Next");
                    playSoundDelayed(33, 500);
                } else {
                    // Reached only when no page is visible. The dialog is closed and the state
                    // logged.
                    spool.autoPause();
                    dialog.dismiss();
                    Log.e("Ember", "Tutorial view exception");
                }
            }
        });

        dialogButtonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (tutorial_1.getVisibility() == View.VISIBLE) { // If tutorial_1 is visible then move on to tutorial_2.
                    spool.autoPause();
                    // Leaving page 1 sets skippedFirst, so the intro lines still pending from
                    // opening are dropped.
                    skippedFirst = true;
                    tutorial_1.setVisibility(View.INVISIBLE);
                    tutorial_2.setVisibility(View.VISIBLE);
                    dialogButtonSkip.setText("Back");
                    playSoundDelayed(7, 500);
                } else if (tutorial_2.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_2.setVisibility(View.INVISIBLE);
                    tutorial_3.setVisibility(View.VISIBLE);
                    playSoundDelayed(28, 500);
                } else if (tutorial_3.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_3.setVisibility(View.INVISIBLE);
                    tutorial_4.setVisibility(View.VISIBLE);
                    playSoundDelayed(24, 500);
                } else if (tutorial_4.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_4.setVisibility(View.INVISIBLE);
                    tutorial_5.setVisibility(View.VISIBLE);
                    playSoundDelayed(9, 500);
                } else if (tutorial_5.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_5.setVisibility(View.INVISIBLE);
                    tutorial_6.setVisibility(View.VISIBLE);
                    playSoundDelayed(33, 500);
                } else if (tutorial_6.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    tutorial_6.setVisibility(View.INVISIBLE);
                    tutorial_7.setVisibility(View.VISIBLE);
                    // On page 7 Next is relabelled Finish, and the next press closes the dialog.
                    dialogButtonNext.setText("Finish");

                    playSoundDelayed(18, 500);
                } else if (tutorial_7.getVisibility() == View.VISIBLE) {
                    spool.autoPause();
                    dialog.dismiss();
                } else {
                    spool.autoPause();
                    dialog.dismiss();
                    Log.e("Ember", "Tutorial view exception");
                }
            }
        });

        dialog.show();
    }

    /**
     * Online means an active network whose state is CONNECTED. No active network, or one still
     * connecting, counts as offline.
     */
    public static boolean isDeviceOnline(Context context) {

        ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.getState() != null) ? netInfo.getState().equals(NetworkInfo.State.CONNECTED) : false;
    }

    public static Location checkActionAllowable(Context context) { // This function applies certain conditions for all user actions, so that those actions can only occur if their requirements are met.

        // Returns the location only if it is under 15 minutes old and the device is online,
        // otherwise null; callers treat null as "skip the action". A location from 10 minutes ago
        // passes; one from 20 minutes ago does not.
        Location loadedcoordinates = getLocation();

        if (loadedcoordinates != null) {

            // Location.getTime is the UTC time of the reading in milliseconds, compared here with
            // now minus 15 minutes.
            Date fixtime = new Date(loadedcoordinates.getTime());

            Calendar c = new GregorianCalendar();
            c.add(Calendar.MINUTE, -15);

            Date expiry = c.getTime();

            boolean fixvalid = fixtime.after(expiry) ? true : false;

            if (fixvalid) {

                if (!isDeviceOnline(context)) {

                    loadedcoordinates = null;
                }
            } else {

                loadedcoordinates = null;
            }
        }

        return loadedcoordinates;
    }

    public static boolean checkActionAllowableTF(Context context) { // This function applies certain conditions for all user actions, so that those actions can only occur if their requirements are met.

        // Same tests as checkActionAllowable, returned as a boolean for enabling buttons. The two
        // need to change together to give the same answer.
        boolean allowpeertransmission = false;

        Location loadedcoordinates = getLocation();

        if (loadedcoordinates != null) {

            Date fixtime = new Date(loadedcoordinates.getTime());

            Calendar c = new GregorianCalendar();
            c.add(Calendar.MINUTE, -15);

            Date expiry = c.getTime();

            boolean fixvalid = fixtime.after(expiry) ? true : false;

            if (fixvalid) {

                if (isDeviceOnline(context)) {

                    allowpeertransmission = true;
                }
            }
        }

        return allowpeertransmission;
    }

    /**
     * Saves the rotate toggle. The new value applies from the next orientation sample.
     */
    public void onToggleClicked(View view) {

        ToggleButton toggle = (ToggleButton) view;
        azimuthRotate = toggle.isChecked(); // Is the toggle enabled/on?

        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putBoolean("azimuthRotate", azimuthRotate);
        // commit writes the preference before returning.
        editor.commit();
    }

    public void onClickedAugs(View view) {// Deploys an augs effect marker at the user's location and reports it to the server.

        final Context context = view.getContext();

        playSoundDelayed(54, 0); // Feedback sound on every click, before any checks are made.

        // The count is not checked here. The button is disabled when the count reaches zero, which
        // keeps this from running without stock.
        final Location loadedcoordinates = checkActionAllowable(context);

        if (loadedcoordinates != null) {

            if (userxaugs == 1) { // Disable the button once the last effect is deployed.

                augsEnabled.setEnabled(false);
            }

            userxaugs--; // Count the effect as used right away, without waiting for the server response.

            if (userxaugs < 100) {

                augsEnabled.setText("\n\n\t\tx" + Integer.toString(userxaugs)); // Show the remaining count on the button.
            } else {
                augsEnabled.setText("\n\n\tx99+");
            }

            // The effect marker goes at the checked location used for the request, not at
            // markerLoc.
            LatLng markerEffectsLoc = new LatLng(loadedcoordinates.getLatitude(), loadedcoordinates.getLongitude());

            final Marker markerEffects = map.addMarker(new MarkerOptions() // Set the marker to the newest location
                    .position(markerEffectsLoc)
                    .flat(true)
                    .anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.effects))
            );

            // Added to effectsarray so effectsSpinHandler spins it until deleteMarkerAfter removes
            // it.
            effectsarray.add(markerEffects);
            deleteMarkerAfter(markerEffects, 5000); // Delete the marker after 5 seconds

            try {
                URL url = new URL("https://game-server.example/assets.php");
                // The ASSETS reply goes to assetsResponse, which refunds the count if the server
                // rejects the deploy.
                final String urlParameters =
                        "token=" + java.net.URLEncoder.encode(sessionkey, "UTF-8") +
                                "&asset=augs" +
                                "&lat=" + java.net.URLEncoder.encode(String.valueOf(loadedcoordinates.getLatitude()), "UTF-8") +
                                "&long=" + java.net.URLEncoder.encode(String.valueOf(loadedcoordinates.getLongitude()), "UTF-8");

                powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                task.execute(context, url, urlParameters);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onClickedFlares(View view) {// Deploys a flares effect marker at the user's location and reports it to the server.

        final Context context = view.getContext();

        playSoundDelayed(56, 0); // Feedback sound on every click, before any checks are made.

        // Without a recent location or a network nothing happens after the sound, and the count is
        // kept.
        final Location loadedcoordinates = checkActionAllowable(context);

        if (loadedcoordinates != null) {

            if (userxflares == 1) { // Disable the button once the last effect is deployed.

                flaresEnabled.setEnabled(false);
            }

            userxflares--; // Count the effect as used right away, without waiting for the server response.

            if (userxflares < 100) {

                flaresEnabled.setText("\n\n\t\tx" + Integer.toString(userxflares)); // Show the remaining count on the button.
            } else {
                flaresEnabled.setText("\n\n\tx99+");
            }

            LatLng markerEffectsLoc = new LatLng(loadedcoordinates.getLatitude(), loadedcoordinates.getLongitude());

            final Marker markerEffects = map.addMarker(new MarkerOptions() // Set the marker to the newest location
                    .position(markerEffectsLoc)
                    .flat(true)
                    .anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.effects))
            );

            // Spun by effectsSpinHandler and removed after 5 seconds, like the augs marker.
            effectsarray.add(markerEffects);
            deleteMarkerAfter(markerEffects, 5000); // Delete the marker after 5 seconds

            try {
                URL url = new URL("https://game-server.example/assets.php");
                final String urlParameters =
                        "token=" + java.net.URLEncoder.encode(sessionkey, "UTF-8") +
                                "&asset=flares" +
                                "&lat=" + java.net.URLEncoder.encode(String.valueOf(loadedcoordinates.getLatitude()), "UTF-8") +
                                "&long=" + java.net.URLEncoder.encode(String.valueOf(loadedcoordinates.getLongitude()), "UTF-8");

                powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                task.execute(context, url, urlParameters);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onClickedEmps(View view) {// Deploys an EMP effect marker at the user's location and reports it to the server.

        final Context context = view.getContext();

        playSoundDelayed(55, 0); // Feedback sound on every click, before any checks are made.

        // Same gate as the other deploys; null skips the whole action.
        final Location loadedcoordinates = checkActionAllowable(context);

        if (loadedcoordinates != null) {

            if (userxemps == 1) { // Disable the button once the last effect is deployed.

                empsEnabled.setEnabled(false);
            }

            userxemps--; // Count the effect as used right away, without waiting for the server response.

            if (userxemps < 100) {

                empsEnabled.setText("\n\n\t\tx" + Integer.toString(userxemps)); // Show the remaining count on the button.
            } else {
                empsEnabled.setText("\n\n\tx99+");
            }

            LatLng markerEffectsLoc = new LatLng(loadedcoordinates.getLatitude(), loadedcoordinates.getLongitude());

            final Marker markerEffects = map.addMarker(new MarkerOptions() // Set the marker to the newest location
                    .position(markerEffectsLoc)
                    .flat(true)
                    .anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.effects))
            );

            // Registered for spinning until its delayed removal.
            effectsarray.add(markerEffects);
            deleteMarkerAfter(markerEffects, 5000); // Delete the marker after 5 seconds

            try {
                URL url = new URL("https://game-server.example/assets.php");
                final String urlParameters =
                        "token=" + java.net.URLEncoder.encode(sessionkey, "UTF-8") +
                                "&asset=emps" +
                                "&lat=" + java.net.URLEncoder.encode(String.valueOf(loadedcoordinates.getLatitude()), "UTF-8") +
                                "&long=" + java.net.URLEncoder.encode(String.valueOf(loadedcoordinates.getLongitude()), "UTF-8");

                powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                task.execute(context, url, urlParameters);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deploys a deltas effect with the same steps as the other three deploys, using its own sound
     * and the effectsdelta icon. An accepted deltas reply lets assetsResponse take over generators
     * within 50 m of this point.
     */
    public void onClickedDeltas (final View view) {

        final Context context = view.getContext();
        // The sound plays before the checks, so it is heard even when nothing is deployed.
        playSoundDelayed(58, 0);
        Location loadedcoordinates = checkActionAllowable(context);
        if (loadedcoordinates != null) {
            // Disables the button on the last one. The count drops before the reply, and a
            // rejection refunds it in assetsResponse.
            if (userxdeltas == 1) {
                deltasEnabled.setEnabled(false);
            }

            userxdeltas = userxdeltas - 1;

            if (userxdeltas < 100) {
                deltasEnabled.setText("\n\n\t\tx" + Integer.toString(userxdeltas));
            } else {
                deltasEnabled.setText("\n\n\tx99+");
            }

            // Placed at the checked location sent with the request.
            LatLng markerEffectsLoc = new LatLng(loadedcoordinates.getLatitude(), loadedcoordinates.getLongitude());

            Marker markerEffects = map.addMarker(new MarkerOptions()
                    .position(markerEffectsLoc)
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.effectsdelta)));
            // Spins for 5 seconds and is then removed from the map and from effectsarray.
            effectsarray.add(markerEffects);
            deleteMarkerAfter(markerEffects, 5000);

            try {
                URL url = new URL("https://game-server.example/assets.php");

                // Encoding "deltas" leaves it unchanged, so the parameter matches the literal
                // names the other deploys send.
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
        // The handler uses the calling thread's looper, which is the main thread for every caller
        // here. The runnable runs twice: the direct call below only schedules it, and the delayed
        // run removes the marker from both the map and effectsarray.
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
                    // postDelayed returns false when the looper is exiting. The marker then stays,
                    // and only a warning is logged.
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
        // This first run only posts the delayed second run.
        aDelayedTimeTask.run();
    }

    // Delayed Polyline Deletion
    private static void deletePolylineAfter(final Polyline line, final long millisec)
    {
        // Same two-run pattern for shot lines. The line is removed from the map only, since no
        // list holds it.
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
        // Each number passed here as load's last argument is also added to speechIds or sfxIds,
        // and the play helpers pass those same numbers to spool.play.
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

        // The listener is set after the loads are queued. soundPoolReady becomes true on the first
        // callback, whatever its status.
        spool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // Runs for every completed load; only the first change matters.
                soundPoolReady = true;
            }

        });
    }

    // Delayed Sound
    private static void playSoundAfter(final int soundId, final long millisec)
    {
        // Unlike playSoundDelayed, this waits millisec before playing and does not check
        // soundPoolReady. The runnable's first run schedules itself; the second plays the sound
        // unless skippedFirst is set, using speechEnabled for speech ids and sfxEnabled for the
        // rest.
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
                    // skippedFirst is checked when the sound is due, not when it is scheduled.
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
     * Plays at once if the pool is ready; otherwise retries every millisec until it is, so
     * millisec is a retry interval, not a delay. With 0, the retry is queued to run again as soon
     * as the looper allows. An id in neither list, or one whose kind is switched off, plays
     * nothing.
     */
    private static void playSoundDelayed (final int soundId, final long millisec) {
        final Handler mHandler = new Handler();
        Runnable mDelayedTimeTask = new Runnable() {
            @Override
            public void run() {
                if ((soundPoolReady)) {
                    if ((sfxEnabled) && (sfxIds.contains(soundId))) {
                        spool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    } else if ((speechEnabled) && (speechIds.contains(soundId))) {
                        spool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                } else {
                    // Each retry posts the same runnable again, so only one retry chain exists per
                    // call.
                    mHandler.postDelayed(this, millisec);
                }
            }
        };
        mDelayedTimeTask.run();
    }

    // Map Messages
    public void relayMessage(View view) {
        // The click sound always plays. Nothing is sent for an empty message or when there is no
        // location.
        playSoundDelayed(3, 0);
        Location currentcoordinates = getLocation();
        final String message = msgContent.getText().toString();
        if ((!message.isEmpty()) && (currentcoordinates != null)) {
            // Sent through powergridServerMessagesPost with the Apache client rather than the
            // HTTPS adapter, so the reply is only checked for being empty.
            HttpPost httppost = new HttpPost("https://game-server.example/relaypost.php");
            httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("token", sessionkey));
            nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(currentcoordinates.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("long", String.valueOf(currentcoordinates.getLongitude())));
            nameValuePairs.add(new BasicNameValuePair("msg", message));

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            powergridServerMessagesPost task = new powergridServerMessagesPost();
            task.execute(httppost);

            // Cleared at once, before the reply arrives.
            msgContent.setText("");
        }
    }

    // Map Preferences
    private void setUpMap() {
        // Theme "1" hides the base map (MAP_TYPE_NONE) and draws GoogleMixedTileProvider tiles in
        // an overlay at zIndex −4, below the markers and lines.
        if (mapTheme.equals("1")) {
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            final GoogleMixedTileProvider provider = new GoogleMixedTileProvider(EmberDemoActivity.this);
            final TileOverlayOptions overlay = new TileOverlayOptions().tileProvider(provider).zIndex(-4);
            powergridTiles = map.addTileOverlay(overlay);
            powergridTiles.setFadeIn(true);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // Zoom and scroll gestures are off because overscrollHandler keeps the camera on the
        // player.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);

        // Marker clicks go to generatorClickListener, which holds the activity as its context.
        GoogleMap.OnMarkerClickListener mapGeneratorClickListener = new generatorClickListener(this);
        map.setOnMarkerClickListener(mapGeneratorClickListener);

        // Each loop's first run is sent with no delay and then reschedules itself.
        // overscrollHandler has no disable and runs until onDestroy clears it.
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
        // Distances are measured from markerLoc; currentcoordinates only gates the method and
        // supplies the position for creating a generator.
        HaversineAlgorithm algorithm = new HaversineAlgorithm();
        Location currentcoordinates = getLocation();
        if (currentcoordinates != null) {
            Generator closestgen = null;
            // Starts at 1000 so any generator inside the 30 m radius replaces it. With generators
            // at 25 m and 12 m, the one at 12 m is chosen; one at 35 m is ignored.
            int lowesthaversinem = 1000;
            boolean genFound = false;
            for (int g = 0; g < genarray.size(); g++) {
                Generator selectedgen = genarray.get(g);
                int haversinem = algorithm.HaversineInM(markerLoc.latitude, markerLoc.longitude,
                        selectedgen.genlat, selectedgen.genlong);
                if (haversinem < 30) {
                    genFound = true;
                    if (haversinem < lowesthaversinem) {
                        lowesthaversinem = haversinem;
                        closestgen = selectedgen;
                    }
                }
            }

            // The PLUG reply goes to plugResponse, which opens the generator dialog.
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

            // Offers creation only when no generator is within 30 m and fewer than 20 are
            // unconfirmed. With 20 or more, nothing happens.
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

                            // Creation uses the location read when plugging in, not the position
                            // at the moment of the click.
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

//New messages, score check and mock location setting check
private class getNewMapMessages extends Handler {

	/**
	 * Chat poll every 15 s for messages around the current location. disable and enable follow the
	 * same rules as the other loops.
	 */
	boolean disabled=false;
	private WeakReference<Context> mContext;
	
    public getNewMapMessages(Context context) {
    	mContext = new WeakReference<Context>(context);
    }

    @Override
    public void handleMessage(Message msg) {
		Context context = mContext.get();
		Location currentcoordinates = getLocation();
		if (currentcoordinates != null) { 
			try {
				URL url = new URL("https://game-server.example/relay.php");
				// The offset converts the watermark from lmuformat to lmuformatss and is appended
				// last without encoding. messagesResponse relies on this when it cuts the value
				// after the last '='.
				String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&lat=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLatitude()), "UTF-8") + "&long=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLongitude()), "UTF-8") + "&offset=" + lmuformatss.format(lmuformat.parse(lmucurrent)); 
				powergridHTTPSAdapter task = new powergridHTTPSAdapter();
				task.execute(context, url, urlParameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        if (!disabled) {
	        // Rescheduled whether or not a request was sent, so polling resumes by itself once a
	        // location exists.
	        sendEmptyMessageDelayed(0, 15 * 1000);
        }
    }
    
    public void disable() {
    	disabled = true;
    }
    
    public void enable() {
    	disabled = false;
    	sendEmptyMessageDelayed(0, 15 * 1000);
    }

}

private class getMapGeneratorUpdates extends Handler {

	/**
	 * Every 5 s sends the ids of all loaded generators as a JSON array, together with the current
	 * location. The UPDATES reply goes to updatesResponse. Nothing is sent while genarray is empty
	 * or there is no location.
	 */
	boolean disabled=false;
	private WeakReference<Context> mContext;
	
    public getMapGeneratorUpdates(Context context) {
    	mContext = new WeakReference<Context>(context);
    }

    @Override
    public void handleMessage(Message msg) {
    	Context context = mContext.get();
		Location currentcoordinates = getLocation();
		try {
			if (!genarray.isEmpty() && currentcoordinates != null) {
				ArrayList<String> genidlist = new ArrayList<String>();
				for (int g = 0; g < genarray.size(); g++) {
				Generator selectedgen = genarray.get(g);
					genidlist.add(selectedgen.genid);
				}
		    	// For example, ids a1 and b2 become ["a1","b2"] before URL encoding.
		    	JSONArray genidJsonArray = new JSONArray(genidlist);
		    	try {
					URL url = new URL("https://game-server.example/drawupdate.php");
					String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genids=" + URLEncoder.encode(genidJsonArray.toString(), "UTF-8") + "&lat=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLatitude()), "UTF-8") + "&long=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLongitude()), "UTF-8"); 
					powergridHTTPSAdapter task = new powergridHTTPSAdapter();
					task.execute(context, url, urlParameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
			if (!disabled) {
	        sendEmptyMessageDelayed(0, 5 * 1000);
        }
    }
    
    public void disable() {
    	disabled = true;
    }
    
    public void enable() {
    	disabled = false;
    	sendEmptyMessageDelayed(0, 5 * 1000);
    }

}

private class checkMockLocationEnabled extends Handler {

	/**
	 * Every 10 s checks the mock-location setting and the running processes. On the first hit it
	 * shows one error dialog, and closing that dialog in any way finishes the activity.
	 */
	boolean disabled=false;
	private WeakReference<Context> mContext;
	
    public checkMockLocationEnabled(Context context) {
    	mContext = new WeakReference<Context>(context);
    }

    @Override
    public void handleMessage(Message msg) {
    	final Context context = mContext.get();
		try {
			// mockLocationWarned keeps later checks from stacking more dialogs while one is shown.
			if ( (isMockSettingsON(context) || areThereMockPermissionAppsRunning(context)) && !mockLocationWarned) {
				mockLocationWarned = true;
				final Dialog dialog = new Dialog(context,R.style.FullHeightDialog);
				dialog.setContentView(R.layout.errtemplate);
				TextView errortext = (TextView) dialog.findViewById(R.id.errortext);
				errortext.setText("Please disable the 'Mock location' setting and close relevant apps before playing Ember.");
				Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOk);
				dialogButtonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playSoundDelayed(3,0);
						dialog.dismiss();
					}
				});
				// Dismissal covers the OK button, the back key and any other close, so each of
				// them ends the activity.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						EmberDemoActivity.this.finish();
						mockLocationWarned = false;
					}
				});
				dialog.show();
			}
		} catch (Exception e) { e.printStackTrace(); }
		if (!disabled) {
	        sendEmptyMessageDelayed(0, 10 * 1000);
        }
    }
    
    public void disable() {
    	disabled = true;
    }
    
    public void enable() {
    	disabled = false;
    	sendEmptyMessageDelayed(0, 10 * 1000);
    }

}
	
	private class getNewMapEntities extends Handler {
		/**
		 * firstrun forces the first fetch even when the device has not moved.
		 */
		int firstrun=1;
		boolean disabled=false;
		/**
		 * Set when the handler is created, from the location at that moment, which may be null.
		 * The first distance attempt then fails, and the catch replaces it with the current
		 * location.
		 */
		Location loadedcoordinates = getLocation();
		private WeakReference<Context> mContext;
		
	    public getNewMapEntities(Context context) {
	    	mContext = new WeakReference<Context>(context);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	final Context context = mContext.get();
	    	Location currentcoordinates = getLocation();
			if (currentcoordinates != null) {
				int haversinem = 0;
				try {
					haversinem = new HaversineAlgorithm().HaversineInM(loadedcoordinates.getLatitude(), loadedcoordinates.getLongitude(), currentcoordinates.getLatitude(),currentcoordinates.getLongitude());
				} catch (Exception e) {
					e.printStackTrace();
					loadedcoordinates=currentcoordinates;
				};
				// Refetches once the player is more than 100 m from where the last fetch was made.
				// A move of 0.001 degrees of latitude, about 111 m, triggers one; 0.0005 degrees,
				// about 55 m, does not.
				if (haversinem > 100 || firstrun == 1) {
					try {
						URL url = new URL("https://game-server.example/draw.php");
						String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&lat=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLatitude()), "UTF-8") + "&long=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLongitude()), "UTF-8"); 
						powergridHTTPSAdapter task = new powergridHTTPSAdapter();
						task.execute(context, url, urlParameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The reference point moves only when a fetch is sent, so many small steps add
					// up until the 100 m threshold is crossed.
					loadedcoordinates = currentcoordinates;
					if (firstrun==1) { firstrun=0; }
				}
			}
			if (!disabled) {
		        sendEmptyMessageDelayed(0, 5 * 1000);
	        }
	    }
	    
	    public void disable() {
	    	disabled = true;
	    }
	    
	    public void enable() {
	    	disabled = false;
	    	sendEmptyMessageDelayed(0, 5 * 1000);
	    }

	}
	
	/**
	 * Marker click handler for the map. A click on a generator marker opens a read-only remote
	 * version of the generator dialog, with Upgrade and Acquire/Overload disabled and only Report
	 * active.
	 */
	public static class generatorClickListener implements GoogleMap.OnMarkerClickListener{
		
		private WeakReference<Context> mContext;
		
		public generatorClickListener(Context context){
	    	mContext = new WeakReference<Context>(context);
	    }
		
		@Override
		public boolean onMarkerClick(Marker marker) {
			final Context context = mContext.get();
			playSoundDelayed(3,0);
			for (int g = 0; g < genarray.size(); g++) {
				// Marker ids are matched through Generator.markerId. A generator without a marker
				// returns null and never matches.
				if (marker.getId().equals(genarray.get(g).markerId())) {
					final Generator focusedgen = genarray.get(g);
					// Replaces gendialog without closing any older dialog.
					gendialog = new Dialog(context,R.style.FullHeightDialog);
					gendialog.setContentView(R.layout.plug);
					TextView ownership = (TextView) gendialog.findViewById(R.id.ownership);
					TextView capacitorstatus = (TextView) gendialog.findViewById(R.id.capacitorstatus);
					TextView energystatus = (TextView) gendialog.findViewById(R.id.energystatus);
					ImageView headerimg = (ImageView) gendialog.findViewById(R.id.image);
					ImageView effectaugs = (ImageView) gendialog.findViewById(R.id.effectaugs);
					ImageView effectflares = (ImageView) gendialog.findViewById(R.id.effectflares);
					ImageView effectemps = (ImageView) gendialog.findViewById(R.id.effectemps);
					ImageView effectdeltas = (ImageView) gendialog.findViewById(R.id.effectdeltas);
					ProgressBar capacitorhealth = (ProgressBar) gendialog.findViewById(R.id.capacitorhealth);
					headerimg.setImageResource(R.drawable.aura_health_remote);
					if (focusedgen.genfaction.equals("control")) {
						ownership.setText(Html.fromHtml("<font color=\"#1B9FB9\"><b>" + focusedgen.genowner + "</b></font>"));
					} else if (focusedgen.genfaction.equals("inverters")) {
						ownership.setText(Html.fromHtml("<font color=\"#FD4D3D\"><b>" + focusedgen.genowner + "</b></font>"));
					} else if (focusedgen.genfaction.equals("wired")) {
						ownership.setText(Html.fromHtml("<font color=\"#F5BA0A\"><b>" + focusedgen.genowner + "</b></font>"));
					} else if (focusedgen.genfaction.equals("ai")) {
						ownership.setText(Html.fromHtml("<font color=\"#358A3B\"><b>" + focusedgen.genowner + "</b></font>"));
					};
					// Shows the locally cached stats last written by the response handlers, not a
					// fresh read from the server.
					energystatus.setText("Energy: " + Integer.toString(focusedgen.genenergy));
					capacitorstatus.setText(Integer.toString(focusedgen.gencapacitors) + "/" + Integer.toString(focusedgen.gencapacitorsmax));
					capacitorhealth.setMax(focusedgen.gencapacitorsmax);
					capacitorhealth.setProgress(focusedgen.gencapacitors);
					capacitorhealth.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
					try {
						Date geneffectempdate = lmuformatss.parse(focusedgen.geneffectemp);
						Date geneffectflaresdate = lmuformatss.parse(focusedgen.geneffectflares);
						Date geneffectaugsdate = lmuformatss.parse(focusedgen.geneffectaugs);
						Date geneffectdeltadate = lmuformatss.parse(focusedgen.geneffectdelta);
						// Same effect windows as plugResponse: 15 minutes for EMP, flares and
						// augs, and 5 days for deltas.
						Calendar c = new GregorianCalendar(); 
						Calendar cdelta = new GregorianCalendar(); 
						c.add(Calendar.MINUTE, -15);
						Date expiry = c.getTime();
						cdelta.add(Calendar.DATE, -5);
						Date expirydelta = cdelta.getTime();
						if (geneffectempdate.after(expiry)) {
							effectemps.setImageResource(R.drawable.emp);
						};
						if (geneffectdeltadate.after(expirydelta)) {
							effectdeltas.setImageResource(R.drawable.delta);
						};
						if (geneffectflaresdate.after(expiry)) {
							effectflares.setImageResource(R.drawable.flares);
						};
						if (geneffectaugsdate.after(expiry)) {
							effectaugs.setImageResource(R.drawable.augs);
						};
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					Button dialogButtonUpgrade = (Button) gendialog.findViewById(R.id.dialogButtonUpgrade);
					// Both action buttons are labelled Remote and disabled, so only Report and
					// Cancel work from a distance.
					dialogButtonUpgrade.setText("Remote");
					dialogButtonUpgrade.setEnabled(false);
					Button dialogButtonReport = (Button) gendialog.findViewById(R.id.dialogButtonReport);
					dialogButtonReport.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playSoundDelayed(3,0);
							try {
								final Dialog reportReason = new Dialog(context,R.style.FullHeightDialog);
								reportReason.setContentView(R.layout.reportreason);
								Button dialogButtonOk = (Button) reportReason.findViewById(R.id.dialogButtonOk);
								dialogButtonOk.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										playSoundDelayed(3,0);
										try {
											RadioGroup reportRadioGroup = (RadioGroup)reportReason.findViewById(R.id.report_reason_radio);
										    int checkedId = reportRadioGroup.getCheckedRadioButtonId();
									        View radioButton = reportRadioGroup.findViewById(checkedId);
									        int radioId = reportRadioGroup.indexOfChild(radioButton);
									        RadioButton btn = (RadioButton) reportRadioGroup.getChildAt(radioId);
									        String report = btn.getText().toString();
									        EditText reasonEditText = (EditText)reportReason.findViewById(R.id.reason);
									        String reason = reasonEditText.getText().toString();
											URL url = new URL("https://game-server.example/report.php");
											String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(focusedgen.genid, "UTF-8") + "&report=" + URLEncoder.encode(report, "UTF-8") + "&reason=" + URLEncoder.encode(reason, "UTF-8");
											powergridHTTPSAdapter task = new powergridHTTPSAdapter();
											task.execute(context, url, urlParameters);
											reportReason.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								reportReason.show();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					Button dialogButtonAcquireOverload = (Button) gendialog.findViewById(R.id.dialogButtonAcquireOverload);
					dialogButtonAcquireOverload.setText("Remote");
					dialogButtonAcquireOverload.setEnabled(false);
					Button dialogButtonCancel = (Button) gendialog.findViewById(R.id.dialogButtonCancel);
					dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playSoundDelayed(3,0);
							gendialog.dismiss();
						}
					});
					gendialog.show();
				}
			}
			// Returning true consumes every marker click, including the player chevron and effect
			// markers, so the map's default click behaviour never runs.
			return true;
		};
		
	}

	// Posts the request and returns the response body, or null when the request fails
	public class powergridServerMessagesPost extends AsyncTask<HttpPost, Void, String> {
		/**
		 * Runs one prepared HttpPost off the main thread and returns its body as text.
		 */
		@Override
		protected String doInBackground(HttpPost... params) {
			InputStream inputStream = null;
			String result = null;
			HttpPost httppost = params[0];
			try {
				// A new client is made for each request. The status code is not checked, so any
				// body counts as success.
				HttpClient client = new DefaultHttpClient(new BasicHttpParams());
				HttpEntity entity = client.execute(httppost).getEntity();
				inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined with "\n". onPostExecute only cares whether the result is
					// empty.
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A failure is reported as a line in the chat HUD. A successful reply adds nothing to
			// the HUD.
			if (result == null || result.isEmpty()) {
				hudchat.append("[ Offline: Failed to contact Ember server ]\r\n");
			}
		}
	}

	/**
	 * Follows the player once a second: it updates markerLoc, creates or moves the chevron, and
	 * recentres the camera at zoom 18.
	 */
	private class overscrollHandler extends Handler {
	  int firstrun = 1;

	  @Override
	  public void handleMessage(Message msg) {
			Location location = getLocation();
			if (location != null) {
				markerLoc = new LatLng(location.getLatitude(), location.getLongitude());

				if (chevron != null) {
 					chevron.setPosition(markerLoc);
				}
				else {
					// The chevron colour follows userfaction, falling back to control's drawable
					// for any other value.
					int teamdrawable = R.drawable.chevronxcontrol;
					if (userfaction.equals("control")) {
						teamdrawable = R.drawable.chevronxcontrol;
					}
					else if (userfaction.equals("inverters")) {
						teamdrawable = R.drawable.chevronxinverters;
					}
					else if (userfaction.equals("wired")) { 
						teamdrawable = R.drawable.chevronxwired;
					}
					chevron = map.addMarker(new MarkerOptions().position(markerLoc).flat(true).anchor(0.5f,0.5f).icon(BitmapDescriptorFactory.fromResource(teamdrawable)));
				}
				CameraPosition position = map.getCameraPosition();

				// The camera moves only when its target differs exactly from the location. The
				// first move jumps at once to zoom 18 and tilt 65 and plays the welcome line.
				// Later moves animate over 500 ms, keep the current tilt and bearing, and reset
				// zoom to 18.
				if ((position.target.latitude != location.getLatitude()) || (position.target.longitude != location.getLongitude())) {
					if (firstrun == 1) {
						CameraPosition newPosition = new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),18,65,position.bearing);
						CameraUpdate update = CameraUpdateFactory.newCameraPosition(newPosition);
						map.moveCamera(update);
						firstrun = 0;

						playSoundDelayed(36,500);
					}
					else {
						CameraPosition newPosition = new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),18,position.tilt,position.bearing);
						CameraUpdate update = CameraUpdateFactory.newCameraPosition(newPosition);
						map.animateCamera(update, 500, null);
					}
				}
			} 
	    // Poll the location again in one second
	    sendEmptyMessageDelayed(0, 1000);
	  }
	}

	/**
	 * Four fixed pages: news, stats, ordnance and invite. Each page is inflated from the current
	 * static values whenever the pager asks for it. getItemPosition marks the news and stats pages
	 * as changed, so notifyDataSetChanged rebuilds them with new scores.
	 */
	private class infoPagerAdapter extends PagerAdapter {
  	private Context mContext;

  	public infoPagerAdapter(Context context) {
    	mContext = context;
  	}

  	@Override
  	public int getCount() {
    	// Positions 0 to 3 only. instantiateItem returns null for any other position.
    	return 4;
  	}

  	@Override
  	public Object instantiateItem(ViewGroup collection, int position) {
    	LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = null;
    	if (position == 0) {
    		layout = mInflater.inflate(R.layout.infopagernews, null);
				final TextView tv = (TextView)layout.findViewById(R.id.newstext);
				tv.setText(Html.fromHtml("<h1>Ember News</h1><br />"+news));
				tv.setTextColor(Color.WHITE);
      	// Added at index 0 of the pager. The pager tells pages apart through isViewFromObject, not
      	// by child order.
      	collection.addView(layout, 0);
    	}
    	else if (position == 1) {
    		layout = mInflater.inflate(R.layout.infopagerstats, null);
				final TextView tv = (TextView)layout.findViewById(R.id.statstext);

				// Energy still needed to reach the next threshold of the level ladder used by
				// rewardsResponse: lifetime 180 gives 500 − 180 = 320. From 1 000 000 up it stays
				// 0.
				int energyleft = 0;
				if (userlifetimeenergy < 25) { energyleft = 25 - userlifetimeenergy; }
				else if (userlifetimeenergy < 150) { energyleft = 150 - userlifetimeenergy; }
				else if (userlifetimeenergy < 500) { energyleft = 500 - userlifetimeenergy; }
				else if (userlifetimeenergy < 1000) { energyleft = 1000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 2000) { energyleft = 2000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 5000) { energyleft = 5000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 10000) { energyleft = 10000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 25000) { energyleft = 25000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 50000) { energyleft = 50000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 100000) { energyleft = 100000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 250000) { energyleft = 250000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 500000) { energyleft = 500000 - userlifetimeenergy; }
				else if (userlifetimeenergy < 1000000) { energyleft = 1000000 - userlifetimeenergy; }
				else if (userlifetimeenergy > 1000000) { energyleft = 0; }

				// Each share is rounded separately, so the three need not add up to 100: scores 1,
				// 1 and 1 give 33 each. With all scores at 0, every share is 0.
				int totalscore = controlscore + invertersscore + wiredscore;
				int controlpercent = 0;
				int inverterspercent = 0;
				int wiredpercent = 0;
				if (totalscore != 0) {
					controlpercent = Math.round((100.0f * controlscore) / totalscore);
					inverterspercent = Math.round((100.0f * invertersscore) / totalscore);
					wiredpercent = Math.round((100.0f * wiredscore) / totalscore);
				}
				// The deployable count is 20 minus the unconfirmed generators, the same limit
				// handlePlug applies.
				tv.setText(Html.fromHtml("<h1>Stats</h1><br />Available deployable generators: "+Integer.toString(20-userunconfirmedgens)+"<br />Energy until next level: "+Integer.toString(energyleft)+"<br />World domination:<br /><font color=\"#1B9FB9\"><b>Control</b></font>: "+Integer.toString(controlpercent)+"%<br /><font color=\"#FD4D3D\"><b>Inverters</b></font>: "+Integer.toString(inverterspercent)+"%<br /><font color=\"#F5BA0A\"><b>Wired</b></font>: "+Integer.toString(wiredpercent)+"%"));
				tv.setTextColor(Color.WHITE);
      	collection.addView(layout, 0);
    	}
    	else if (position == 2) {
    		layout = mInflater.inflate(R.layout.infopagerordnance, null);
				final TextView tv = (TextView)layout.findViewById(R.id.ordnancetext);
				tv.setText(Html.fromHtml("<h1>Ordnance</h1><br />Redeem daily factional ordnance"));
				tv.setTextColor(Color.WHITE);
				final Button dialogButtonRedeem = (Button)layout.findViewById(R.id.dialogButtonRedeem);
				// The button is enabled only while the static flag says today's ordnance is
				// unclaimed.
				if (userredeemedordnance == false) {
					dialogButtonRedeem.setEnabled(true);
				}
				dialogButtonRedeem.setOnClickListener(new View.OnClickListener() {
					@Override
				  public void onClick(View v) {
						playSoundDelayed(3,0);

						// Marked as used before the request is sent, so the button stays disabled
						// even if the request fails.
						userredeemedordnance = true;
						dialogButtonRedeem.setEnabled(false);

						try {
							URL url = new URL("https://gameserver.example/ordnance.php");
							String urlParameters  = "token=" + URLEncoder.encode(sessionkey,"UTF-8");
							powergridHTTPSAdapter task = new powergridHTTPSAdapter();
							task.execute(mContext,url,urlParameters);
						}
						catch (Exception e) {
						  e.printStackTrace();
						}
				  }
				});
      	collection.addView(layout, 0);
    	}
    	else if (position == 3) {
    		layout = mInflater.inflate(R.layout.infopagerinvite, null);
				final TextView tv = (TextView)layout.findViewById(R.id.invitetext);
				final EditText email = (EditText)layout.findViewById(R.id.email);
				tv.setText(Html.fromHtml("<h1>Invite</h1><br />"+Integer.toString(userinvites)+" invitation(s) remaining. Type in an email to send an invitation."));
				tv.setTextColor(Color.WHITE);
				final Button dialogButtonInvite = (Button)layout.findViewById(R.id.dialogButtonInvite);
				if (userinvites > 0) {
					dialogButtonInvite.setEnabled(true);
				}
				dialogButtonInvite.setOnClickListener(new View.OnClickListener() {
					@Override
				  public void onClick(View v) {
						playSoundDelayed(3,0);
						String emailaddress = email.getText().toString();
						// Only emptiness is checked; any other text is sent as the address.
						if (emailaddress.isEmpty()) {
							tv.setText(Html.fromHtml("<h1>Invite</h1><br />"+Integer.toString(userinvites)+" invitation(s) remaining. You must provide a valid email address."));
						}
						else {
							// The count drops locally before the request and is not restored if
							// the request fails.
							userinvites = userinvites - 1;
							email.setText("");
							tv.setText(Html.fromHtml("<h1>Invite</h1><br />"+Integer.toString(userinvites)+" invitation(s) remaining. Type in an email to send an invitation."));
							if (userinvites == 0) {
								dialogButtonInvite.setEnabled(false);
							}
							try {
								URL url = new URL("https://gameserver.example/invite.php");
								String urlParameters  = "token=" + URLEncoder.encode(sessionkey,"UTF-8") + "&email=" + URLEncoder.encode(emailaddress,"UTF-8");
								powergridHTTPSAdapter task = new powergridHTTPSAdapter();
								task.execute(mContext,url,urlParameters);
							}
							catch (Exception e) {
							  e.printStackTrace();
							}
						}
				  }
				});
      	collection.addView(layout, 0);
    	}
    	return layout;
  	}

		@Override
	  public int getItemPosition(Object object) {
	    // Every page root is cast to RelativeLayout here. Pages whose views include statstext or
	    // newstext return POSITION_NONE and are rebuilt on refresh; the ordnance and invite pages
	    // keep their state, including any email typed so far.
	    RelativeLayout layout = (RelativeLayout)object;
			View statstext = layout.findViewById(R.id.statstext);
			View newstext = layout.findViewById(R.id.newstext);
	    // Pages showing news or stats are rebuilt on every refresh
	    if ((statstext == null) && (newstext == null)) {
	        return POSITION_UNCHANGED;
	    } else {
			  return POSITION_NONE;
			}
	  }

  	@Override
  	public void destroyItem(ViewGroup collection, int position, Object view) {
    	collection.removeView((View) view);
  	}

  	@Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

		@Override
		public void finishUpdate(ViewGroup container) {
		}

     @Override
    public void restoreState(Parcelable p, ClassLoader cl) {
    }

    @Override
    public Parcelable saveState() {
        // Returns no saved state, so the pager restores nothing; restoreState is empty to match.
        return null;
    }
    @Override
    public void startUpdate(ViewGroup container) {
    }
	}

	/**
	 * Client-side copy of one generator and its map marker. The fields are public and the response
	 * handlers write them directly. Equality and hashing use genid only, so lists treat two
	 * objects with the same id as one.
	 */
	public static class Generator {
		/**
		 * Set only by draw. It stays null when the faction is not one of the four drawn.
		 */
		Marker marker;

		public String genid = "";
		public String gensubmitter = "";
		public String genfaction = "";
		public String genowner = "";
		public int genfirerate = 20;
		public int genenergy = 0;
		public int genenergyprod = 1;
		public int genaccuracy = 20;
		public int gendamage = 2;		
		public int gencapacitors = 5;
		public int gencapacitorsmax = 5;
		public int genfield = 15;
		public String gensubmitdate;
		public double genlat;
		public double genlong;
		public String genlastfired;
		public String geneffectemp;
		public String geneffectdelta;
		public String geneffectflares;
		public String geneffectaugs;

		public Generator(String p_genid, String p_gensubmitter, String p_gensubmitdate, String p_genfaction, String p_genowner, double p_genlat, double p_genlong, int p_genfirerate, String p_genlastfired, int p_genenergy, int p_genenergyprod, int p_genaccuracy, int p_gendamage, int p_gencapacitors, int p_gencapacitorsmax, int p_genfield, String p_geneffectemp, String p_geneffectdelta, String p_geneffectflares, String p_geneffectaugs) {
			genid = p_genid;
			gensubmitter = p_gensubmitter;
			gensubmitdate = p_gensubmitdate;
			genfaction = p_genfaction;
			genowner = p_genowner;
			genlat = p_genlat;
			genlong = p_genlong;
			genfirerate = p_genfirerate;
			genlastfired = p_genlastfired;
			genenergy = p_genenergy;
			genenergyprod = p_genenergyprod;
			genaccuracy = p_genaccuracy;
			gendamage = p_gendamage;
			gencapacitors = p_gencapacitors;
			gencapacitorsmax = p_gencapacitorsmax;
			genfield = p_genfield;
			geneffectemp = p_geneffectemp;
			geneffectdelta = p_geneffectdelta;
			geneffectflares = p_geneffectflares;
			geneffectaugs = p_geneffectaugs;
		}

	  @Override
	  public boolean equals(Object object) {
	    boolean isEqual = false;
	    if (object != null && object instanceof Generator) {
	      // Only genid is compared, so an object with new stats equals the stored one and contains
	      // returns true.
	      isEqual = this.genid.equals(((Generator)object).genid);
	    }
	    return isEqual;
	  }

	  @Override 
	  public int hashCode() {
			// Consistent with equals: the same genid gives the same hash.
			return this.genid.hashCode();
	  }

		/**
		 * A new LatLng is built from the stored coordinates on each call. Shot lines start here.
		 */
		public LatLng generatorPosition() {
			return new LatLng(genlat,genlong);
		}

		/**
		 * Adds a marker only for the four known factions. Any other faction leaves marker unset:
		 * markerId() is then null and erase() has nothing to remove.
		 */
		public void draw() {
			if (genfaction.equals("control")) {
				marker = map.addMarker(new MarkerOptions().position(new LatLng(genlat,genlong)).anchor(0.5f,0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_control)));
			}
			else if (genfaction.equals("inverters")) {
				marker = map.addMarker(new MarkerOptions().position(new LatLng(genlat,genlong)).anchor(0.5f,0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_inverters)));
			}
			else if (genfaction.equals("wired")) {
				marker = map.addMarker(new MarkerOptions().position(new LatLng(genlat,genlong)).anchor(0.5f,0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_wired)));
			}
			else if (genfaction.equals("ai")) {
				marker = map.addMarker(new MarkerOptions().position(new LatLng(genlat,genlong)).anchor(0.5f,0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_ai)));
			}
		}

		public String markerId() {
			return marker == null ? null : marker.getId();
		}

		/**
		 * Turns the marker 5 degrees per call, wrapping from 350 to 0. With no marker, the
		 * exception is caught and nothing happens.
		 */
		public void rotate() {
			try {
				float rotation = marker.getRotation();

				if (rotation < 350) {
		 			marker.setRotation(rotation + 5);
				}
				else {
		 			marker.setRotation(0);
				}
			}
			catch (Exception e) { }
		}

		/**
		 * Removes only the map marker; callers also remove the generator from genarray.
		 */
		public void erase() {
			if (marker != null) marker.remove();
		}
	}

	/**
	 * Single request runner for all HTTPS calls. doInBackground takes a Context, a URL and a
	 * String of form parameters, in that order; it posts the parameters and parses the whole body
	 * as one JSON object. onPostExecute, on the main thread, passes a non-null result to the
	 * handler for its first matching top-level key.
	 */
	public static class powergridHTTPSAdapter extends AsyncTask<Object, Void, JSONObject> {
		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask makes fields set in the
		 * background visible in onPostExecute.
		 */
		Context context;
		String urlParameters;

		@Override
		protected JSONObject doInBackground(Object... params) {
			JSONObject json = null;
			context = (Context)params[0];
			URL url = (URL)params[1];
			urlParameters = (String)params[2];
			HttpsURLConnection urlConnection = null;

			try {
				// Setup SSL
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// The trust store holds only the CA certificate from the raw resource, so the
				// server's chain must lead to it. The store and the TLS context are built anew for
				// each request.
				InputStream cert = context.getResources().openRawResource(R.raw.gandisslca);
				InputStream caInput = new BufferedInputStream(cert);
				Certificate ca;
				try {
				    ca = cf.generateCertificate(caInput);
				} finally {
				    caInput.close();
				}
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// load(null, null) creates an empty store, which then receives the single CA
				// entry.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(keyStore);
				SSLContext securecontext = SSLContext.getInstance("TLS");
				securecontext.init(null, tmf.getTrustManagers(), null);
    	  // Setup connection
				urlConnection = (HttpsURLConnection) url.openConnection();
			  // Only this connection uses the custom socket factory; other HTTPS connections in
			  // the process keep the default trust.
			  urlConnection.setSSLSocketFactory(securecontext.getSocketFactory());

			  urlConnection.setRequestMethod("POST");
			  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  // Content-Length counts default-charset bytes, while writeBytes sends the low byte
			  // of each char. The two agree for ASCII input, which URLEncoder output is.
			  urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
			  urlConnection.setDoOutput(true);

			  DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			  wr.writeBytes(urlParameters);
			  wr.flush();
			  wr.close();
				// Get response
			  BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				// Lines are joined without separators before parsing. The body must be one JSON
				// object, or json stays null.
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				reader.close();
				json = new JSONObject(total.toString());
			}
			catch (Exception e) {
			  // Any failure, whether network, certificate or parse, leaves json null, which
			  // onPostExecute ignores.
			  e.printStackTrace();
			}
			finally {
				// Disconnecting in finally releases the connection whether or not the request
				// succeeded.
				if (urlConnection != null) urlConnection.disconnect();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Keys are tested in this order and only the first match is handled, so a reply with
			// both ASSETS and MARKERS goes to assetsResponse only.
			if (result != null) {
				if (result.has("ASSETS")) {
					assetsResponse(context,result);
				}
				else if (result.has("MARKERS")) {
					markersResponse(context,result);
				}
				else if (result.has("MESSAGES")) {
					// messagesResponse also gets the request's parameters, so it can read back the
					// offset that was sent.
					messagesResponse(context,result,urlParameters);
				}
				else if (result.has("SUBMARKERS")) {
					submarkersResponse(context,result);
				}
				else if (result.has("REPORT")) {
					reportResponse(context,result);
				}
				else if (result.has("OVERLOAD")) {
					overloadResponse(context,result);
				}
				else if (result.has("REWARDS")) {
					rewardsResponse(context,result);
				}
				else if (result.has("PLUG")) {
					plugResponse(context,result);
				}
				else if (result.has("SCORE")) {
					scoreResponse(context,result);
				}
				else if (result.has("UPDATES")) {
					updatesResponse(context,result);
				}
				else if (result.has("UPGRADE")) {
					upgradeResponse(context,result);
				}
				else {
					Log.d("Ember", "Unknown server response");
				}
			}			    
		}
	}

}
