/*
 * Shows a map, follows the device location, and draws game generators fetched from a server for
 * whatever area is on screen. onCreate reads preferences and gets the map, and setUpMap configures
 * tiles, builds the location client and makes the first server request. onStart and onResume
 * connect the client, onConnected requests updates, and the first location received centers the
 * camera. Each map interaction or finished search calls onUpdateMapAfterUserInteraction, which
 * posts the visible bounds through powergridHTTPSAdapter. The reply reaches markersResponse, which
 * replaces every marker. The static map, genarray and currentLocation are shared with the static
 * nested classes.
 */
package xyz.privoro.ember;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationsDemoActivity extends FragmentActivity implements
        TouchableWrapper.UpdateMapAfterUserInteraction,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Static so that the static Generator.draw and markersResponse can reach it; assigned in
     * onCreate and null when the fragment returns no map.
     */
    private static GoogleMap map;
    /**
     * Requested update interval in milliseconds; the fastest interval of 0 sets no lower bound on
     * how often updates may arrive.
     */
    private static final long INTERVAL = 1000;
    private static final long FASTEST_INTERVAL = 0;
    /**
     * Latest location delivered to onLocationChanged, exposed through getLocation; null until the
     * first update arrives.
     */
    private static Location currentLocation;
    LocationRequest mLocationRequest;
    /**
     * Pool for a single stream; onCreate loads the button sound into it and searchLocation plays
     * it as sound ID 1.
     */
    private static SoundPool spool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    private static boolean sfxEnabled = true;
    /**
     * "1" makes setUpMap draw the tile overlay on an empty base map; any other stored value uses
     * the normal map type.
     */
    private String mapTheme = "1";
    private TileOverlay powergridTiles;
    private SharedPreferences app_preferences;
    GoogleApiClient mGoogleApiClient;
    private EditText searchContent;
    /**
     * Generators whose markers are on the map now; created in onCreate before any request and
     * rebuilt from scratch by markersResponse.
     */
    private static ArrayList<Generator> genarray;
    /**
     * 1 until the first location update has moved the camera, then 0 so later updates leave the
     * camera where the user put it.
     */
    private int firstrun = 1;


    /**
     * One generator record from the server plus the marker drawn for it; identity for equals and
     * hashCode is genid alone.
     */
    public static class Generator {
        public String genid = "";
        public String gensubmitter = "";
        public String genfaction = "";
        public String genowner = "";
        Marker marker;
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


        /**
         * Stores each argument in the field of the same meaning; the argument order matches the
         * call in markersResponse.
         */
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
        public boolean equals(final Object object) {
            boolean isEqual = false;
            // Only genid is compared, so two records with the same id but different stats are
            // equal; markersResponse relies on this through ArrayList.contains to skip repeated
            // ids.
            if (object != null && object instanceof Generator) {
                isEqual = genid.equals(((Generator) object).genid);
            }
            return isEqual;
        }

        /**
         * Derived from genid to stay consistent with equals; genid comes from getString in
         * markersResponse, which throws on a missing key.
         */
        @Override
        public int hashCode() {
            return genid.hashCode();
        }

        public LatLng generatorPosition() {
            return new LatLng(genlat, genlong);
        }

        /**
         * Adds a marker whose icon depends on the faction, which must be exactly "control",
         * "inverters", "wired" or "ai"; other values add nothing and leave marker null. The
         * snippet lists stats one per line, e.g. genenergyprod 3 and gencapacitors 2 of 5 give
         * "Energy production: +3e/day" and "Capacitors: 2/5". Needs the static map to be set and
         * must run on the main thread.
         */
        public void draw() {
            if (genfaction.equals("control") == true) {
                // Anchor (.5, .5) centers the icon on the position instead of standing it on its
                // bottom edge; the four branches differ only in the icon resource.
                marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(genlat, genlong))
                                .anchor(.5f, .5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gensymbol_control_small))
                                .title("Owner: " + genowner)
                                .snippet("Energy production: +" + String.valueOf(genenergyprod) + "e/day" + "\n" +
                                        "Accuracy: " + String.valueOf(genaccuracy) + "%" + "\n" +
                                        "Fire rate: " + String.valueOf(genfirerate) + "s" + "\n" +
                                        "Damage: " + String.valueOf(gendamage) + "e" + "\n" +
                                        "Field: " + String.valueOf(genfield) + "m" + "\n" +
                                        "Capacitors: " + String.valueOf(gencapacitors) + "/" + String.valueOf(gencapacitorsmax) + "\n")
                );
            } else if (genfaction.equals("inverters") == true) {
                marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(genlat, genlong))
                                .anchor(.5f, .5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gensymbol_inverters_small))
                                .title("Owner: " + genowner)
                                .snippet("Energy production: +" + String.valueOf(genenergyprod) + "e/day" + "\n" +
                                        "Accuracy: " + String.valueOf(genaccuracy) + "%" + "\n" +
                                        "Fire rate: " + String.valueOf(genfirerate) + "s" + "\n" +
                                        "Damage: " + String.valueOf(gendamage) + "e" + "\n" +
                                        "Field: " + String.valueOf(genfield) + "m" + "\n" +
                                        "Capacitors: " + String.valueOf(gencapacitors) + "/" + String.valueOf(gencapacitorsmax) + "\n")
                );
            } else if (genfaction.equals("wired") == true) {
                marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(genlat, genlong))
                                .anchor(.5f, .5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gensymbol_wired_small))
                                .title("Owner: " + genowner)
                                .snippet("Energy production: +" + String.valueOf(genenergyprod) + "e/day" + "\n" +
                                        "Accuracy: " + String.valueOf(genaccuracy) + "%" + "\n" +
                                        "Fire rate: " + String.valueOf(genfirerate) + "s" + "\n" +
                                        "Damage: " + String.valueOf(gendamage) + "e" + "\n" +
                                        "Field: " + String.valueOf(genfield) + "m" + "\n" +
                                        "Capacitors: " + String.valueOf(gencapacitors) + "/" + String.valueOf(gencapacitorsmax) + "\n")
                );
            } else if (genfaction.equals("ai") == true) {
                marker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(genlat, genlong))
                                .anchor(.5f, .5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gensymbol_ai_small))
                                .title("Owner: " + genowner)
                                .snippet("Energy production: +" + String.valueOf(genenergyprod) + "e/day" + "\n" +
                                        "Accuracy: " + String.valueOf(genaccuracy) + "%" + "\n" +
                                        "Fire rate: " + String.valueOf(genfirerate) + "s" + "\n" +
                                        "Damage: " + String.valueOf(gendamage) + "e" + "\n" +
                                        "Field: " + String.valueOf(genfield) + "m" + "\n" +
                                        "Capacitors: " + String.valueOf(gencapacitors) + "/" + String.valueOf(gencapacitorsmax) + "\n")
                );
            }
        }

        /**
         * Reads the id of the marker made by draw, so it depends on draw having created one.
         */
        public String markerId() {
            return marker.getId();
        }

        /**
         * A generator of a faction that draw() does not know has no marker: nothing to remove.
         */
        public void erase() {
            if (marker != null) {
                marker.remove();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: preferences and genarray must be ready before setUpMap, which starts
        // the first server request.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.operations_demo);

        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sfxEnabled = app_preferences.getBoolean("sfxEnabled", true);
        mapTheme = app_preferences.getString("mapTheme", "1");

        // The first location update after creation will recenter the camera.
        firstrun = 1;

        // Starts with an empty list for this activity's map, so markersResponse has nothing from
        // before to erase.
        genarray = new ArrayList<Generator>();

        searchContent = (EditText) findViewById(R.id.searchbox);

        // Loading is asynchronous, so a tap before the sample is ready may play nothing.
        spool.load(this, R.raw.button, 1);

        // When no map is returned, setUpMap is skipped and mGoogleApiClient stays null, which
        // onStart, onResume and onStop check for.
        map = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        if (map != null) {
            setUpMap();
        }
    }

    /**
     * Called by the touch wrapper after the user moves the map, by setUpMap, and after a search
     * has moved the camera. The visible rectangle's corners become a form body, e.g. southwest
     * (48.1, 11.4) and northeast (48.2, 11.6) give
     * "latsw=48.1&longsw=11.4&latne=48.2&longne=11.6".
     */
    public void onUpdateMapAfterUserInteraction() {
        LatLngBounds bounds = map.getProjection().getVisibleRegion()
                .latLngBounds;

        try {
            URL url = new URL("https://mapgame.example/satnet/load.php");
            String urlParameters = "latsw=" + URLEncoder.encode(String.valueOf(bounds.southwest.latitude), "UTF-8") + "&" + "longsw=" + URLEncoder.encode(String.valueOf(bounds.southwest.longitude), "UTF-8") + "&" + "latne=" + URLEncoder.encode(String.valueOf(bounds.northeast.latitude), "UTF-8") + "&" + "longne=" + URLEncoder.encode(String.valueOf(bounds.northeast.longitude), "UTF-8");
            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
            // The parameter order must match the casts in doInBackground: Context, URL, then the
            // body String.
            task.execute(this, url, urlParameters);
        } catch (Exception e) {
            // A malformed URL or an unknown encoding is only logged; no request is made and the
            // markers stay as they are.
            e.printStackTrace();
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        // On any status other than SUCCESS the error dialog is shown with request code 0 and false
        // is returned.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == status) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    /**
     * No action here; updates are requested again only through onConnected after a later connect.
     */
    public void onConnectionSuspended(int cause) {
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("Ember", "Connection failed: " + connectionResult.toString());
    }

    /**
     * Removes this activity as listener; any exception, such as an unconnected client, is logged
     * and swallowed.
     */
    protected void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            Log.d("Ember", "Location service halted.");
        } catch (Exception e) {
            Log.d("Ember", "Location service failed to halt.");
        }
    }

    /**
     * Needs a connected client and mLocationRequest from createLocationRequest; exceptions such as
     * IllegalStateException or a missing-permission SecurityException are logged instead of
     * thrown.
     */
    protected void startLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            Log.d("Ember", "Location service started.");
        } catch (Exception e) {
            Log.d("Ember", "Location service failed to start.");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The client exists only when setUpMap ran, that is when the map was available.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        // Applies MainActivity's font override with these names on every start.
        MainActivity.FontsOverride.setDefaultFont(this, "MONOSPACE", "magda.ttf");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting while the activity is not visible ends location delivery; onStart and
        // onResume connect again.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after every successful connect, so updates are requested again after each
        // reconnect.
        startLocationUpdates();
    }

    public void onLocationChanged(Location location) {
        // Stored first so getLocation returns this location even after the first update.
        currentLocation = location;
        if (firstrun == 1) {
            firstrun = 0;
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            LatLng ll = new LatLng(latitude, longitude);
            // Only the center moves; the zoom level is kept.
            map.animateCamera(CameraUpdateFactory.newLatLng(ll));
        }
    }

    /**
     * Must run before startLocationUpdates; setUpMap calls it before building the client.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Static so other classes can read the last location without a reference to this activity;
     * null before any update.
     */
    public static Location getLocation() {
        return currentLocation;
    }


    @Override
    protected void onResume() {
        if (mGoogleApiClient != null) {
            // connect does nothing when the client is already connected or connecting, so
            // overlapping with onStart is harmless.
            mGoogleApiClient.connect();
        }

        super.onResume();
    }

    /**
     * Takes a View as a click handler does. An empty search box only plays the click sound;
     * otherwise the text is URL-encoded into a Nominatim geocoding query, e.g. "new york" becomes
     * q=new+york.
     */
    public void searchLocation(View view) {
        if (sfxEnabled) {
            spool.play(1, 1, 1, 0, 0, 1);
        }

        String search = searchContent.getText().toString();

        if (search.isEmpty() == false) {
            try {
                new RequestTask().execute("http://nominatim.openstreetmap.org/search?format=json&q=" + URLEncoder.encode(search, "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches a URL body as a string off the main thread; any failure gives null to onPostExecute.
     */
    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                // Only the first URI passed to execute is fetched.
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    // Bytes become text with the platform default charset.
                    responseString = out.toString();
                    out.close();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // Thrown only to leave through the catch below, so a non-200 status yields
                    // null just like a network error.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The request failed; there is nothing to parse
            if (result == null) {
                return;
            }
            try {
                JSONArray json = new JSONArray(result);
                // An empty array means no match; the camera stays where it is.
                if (json.length() > 0) {
                    JSONArray boundingbox = json.getJSONObject(0).getJSONArray("boundingbox");
                    LatLng sw = new LatLng(boundingbox.getDouble(0), boundingbox.getDouble(2));
                    LatLng ne = new LatLng(boundingbox.getDouble(1), boundingbox.getDouble(3));
                    LatLngBounds bounds = new LatLngBounds(sw, ne);
                    // Asks the server for markers in the new area once the camera has reached it,
                    // since a programmatic camera move does not pass through the touch wrapper.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            onUpdateMapAfterUserInteraction();
                        }

                        @Override
                        public void onCancel() {
                            // A cancelled animation, e.g. by a user gesture, still refreshes the
                            // markers for wherever the camera ended up.
                            onUpdateMapAfterUserInteraction();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Posts the form body over HTTPS, trusting the CA certificate in a raw resource, and returns
     * the reply parsed as a JSON object. Returns null on any failure.
     */
    public static class powergridHTTPSAdapter extends AsyncTask<Object, Void, JSONObject> {
        Context context;
        String urlParameters;

        @Override
        protected JSONObject doInBackground(Object... params) {
            JSONObject json = null;
            // Kept in a field because onPostExecute needs it for markersResponse.
            context = (Context) params[0];
            URL url = (URL) params[1];
            urlParameters = (String) params[2];
            HttpsURLConnection urlConnection = null;
            try {
// Load CAs from an InputStream
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The server certificate must chain to this bundled CA, since the trust manager is
                // built from a key store that holds only this entry.
                InputStream cert = context.getResources().openRawResource(R.raw.gandisslca);
                InputStream caInput = new BufferedInputStream(cert);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

// Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null arguments creates an empty key store to add the CA to.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

// Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

// Create an SSLContext that uses our TrustManager
                SSLContext securecontext = SSLContext.getInstance("TLS");
                securecontext.init(null, tmf.getTrustManagers(), null);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(securecontext.getSocketFactory());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // URLEncoder output is ASCII, so the byte count equals the character count, and
                // writeBytes, which writes the low byte of each char, sends exactly that many
                // bytes.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
                urlConnection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                //Get Response
                BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuilder total = new StringBuilder();
                // readLine drops line breaks; JSON does not need them between tokens.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                r.close();
                //Create a JSON Object from the response.
                json = new JSONObject(total.toString());
                return json;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Null means the request failed; the existing markers stay on the map.
            if (result != null) {
                // Only a reply with a MARKERS key is handled; any other object is logged.
                if (result.has("MARKERS") == true) {
                    markersResponse(context, result);
                } else {
                    Log.d("Ember", "Unknown server response");
                }
            }

        }
    }

    /**
     * Runs on the main thread from onPostExecute. Removes all current markers, then builds a
     * Generator from each entry and draws it unless its genid was already seen in this reply. An
     * entry with a missing key or wrong type is skipped by the inner catch while the rest are
     * still drawn. For example ids A, B, A draw A once and B once, leaving two items in genarray.
     */
    private static void markersResponse(Context context, JSONObject result) {

        try {
            JSONArray jArray = result.getJSONArray("MARKERS");
            int i;
            // Markers are removed before any entry is parsed, so a reply whose entries all fail
            // leaves the map empty.
            for (i = 0; i < genarray.size(); i++) {
                genarray.get(i).erase();
            }
            genarray = new ArrayList<Generator>();

            for (i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);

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


                    Generator tmpgen = new Generator(genid, gensubmitter, gensubmitdate, genfaction, genowner, genlat, genlong, genfirerate, genlastfired, genenergy, genenergyprod, genaccuracy, gendamage, gencapacitors, gencapacitorsmax, genfield, geneffectemp, geneffectdelta, geneffectflares, geneffectaugs);

                    boolean exists = false;

                    // contains compares by genid through equals; it scans the list, so each check
                    // costs time proportional to the generators already added.
                    if (genarray.contains(tmpgen) == true) {
                        exists = true;
                    }
                    if (exists == false) {
                        genarray.add(tmpgen);
                        tmpgen.draw();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setUpMap() {
        // With theme "1" the base map is hidden and GoogleMixedTileProvider supplies every tile;
        // z-index -4 puts this overlay under tile overlays with a higher z-index.
        if (this.mapTheme.equals("1")) {
            map.setMapType(GoogleMap.MAP_TYPE_NONE);

            GoogleMixedTileProvider provider = new GoogleMixedTileProvider(this);
            TileOverlayOptions overlay = new TileOverlayOptions()
                    .tileProvider(provider).zIndex(-4);

            this.powergridTiles = map.addTileOverlay(overlay);
            this.powergridTiles.setFadeIn(true);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // Shows the device location layer, which needs location permission.
        map.setMyLocationEnabled(true);
        createLocationRequest();
        // Only built here; connecting happens in onStart and onResume, which run after onCreate.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Loads generators for the camera's starting region before the user interacts.
        onUpdateMapAfterUserInteraction();
        // Lets info windows show the multi-line snippet built in Generator.draw.
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the default info window frame, since getInfoWindow returns null, and supplies its
     * contents: a bold black centered title above a gray snippet. The context is held weakly and
     * read on each call.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private WeakReference<Context> mContext;

        public CustomInfoWindowAdapter(Context context) {
            mContext = new WeakReference<Context>(context);
        }


        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            Context context = mContext.get();

            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(context);
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.CENTER);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(marker.getTitle());

            TextView snippet = new TextView(context);
            snippet.setTextColor(Color.GRAY);
            // A plain TextView shows every newline-separated stat line from the marker's snippet.
            snippet.setText(marker.getSnippet());

            info.addView(title);
            info.addView(snippet);

            // Returning the view containing InfoWindow contents
            return info;

        }
    }

}
