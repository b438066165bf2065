package xyz.privoro.ember;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmberDemoActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static GoogleMap map;
    private static LatLng markerLoc;
    private static TextView EnergyText;
    private static Button empsEnabled;
    private static Button flaresEnabled;
    private static Button augsEnabled;
    /**
     * Up to 58 sounds can play at once on the music stream. Every sound ID used below is played
     * through this one shared pool.
     */
    private static SoundPool spool = new SoundPool(58, AudioManager.STREAM_MUSIC, 0);
    private static ArrayList<Marker> effectsarray;
    private static ArrayList<Generator> genarray;
    private static String sessionkey = null;
    private static int userenergy = 0;
    private static int userlifetimeenergy = 0;
    private static int userxemps = 0;
    private static int userxflares = 0;
    private static int userxaugs = 0;
    private static String userfaction = null;
    private static boolean tutorial = false;
    private static int controlscore = 0;
    private static int invertersscore = 0;
    private static int wiredscore = 0;
    private static String news = "Loading";
    private static infoPagerAdapter infoAdapter;
    private static boolean skippedFirst = false;
    private SharedPreferences app_preferences;
    private boolean azimuthRotate = false;

    /**
     * Applies the faction scores and news from the server's "SCORE" object. If "SCORE" is missing,
     * nothing changes.
     */
    private static void scoreResponse(Context context, JSONObject result) { // Applies the faction scores and news sent by the server.

        try {
            JSONObject jObject = result.getJSONObject("SCORE");

            // The fields are read in order. If a key is missing, the fields after it keep their
            // old values and the adapter is not refreshed, but the fields already read stay
            // changed.
            try {
                controlscore = jObject.getInt("controlscore");
                invertersscore = jObject.getInt("invertersscore");
                wiredscore = jObject.getInt("wiredscore");
                news = jObject.getString("news");
                infoAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies each entry of the server's "UPDATES" array to the generator with the same genid. It
     * also draws and plays that generator's shot at the user.
     */
    private static void updatesResponse(Context context, JSONObject result) { // Updates generator information and shows generator fire.

        try {
            JSONArray jArray = result.getJSONArray("UPDATES");

            // Each entry has its own try block. An entry with a missing key or a bad value is
            // skipped, and the entries after it are still applied.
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

                    // Entries whose genid matches no generator in genarray are ignored. The whole
                    // list is searched, so every generator with that genid is updated.
                    for (int g = 0; g < genarray.size(); g++) {

                        if (genarray.get(g).genid.equals(genid)) {

                            final Generator updatedgen = genarray.get(g);

                            // Only known factions change the icon. For any other faction the name
                            // is stored but the old icon stays.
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

                            // All stats are copied before the firing check. Later code can then
                            // read them from updatedgen, for example the damage taken below.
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

                                if (genhit) {

                                    // A hit is drawn from the generator straight to the user's
                                    // marker. The line stays for 150 ms, so it shows as a short
                                    // flash.
                                    Polyline line = map.addPolyline(new PolylineOptions()
                                            .add(updatedgen.generatorPosition(), markerLoc)
                                            .width(6)
                                            .color(Color.YELLOW));

                                    deletePolylineAfter(line, 150);

                                    // Energy never goes below zero. For example, 30 energy and 50
                                    // damage gives 0, not -20. When energy is already 0, the text
                                    // is left alone.
                                    if (userenergy >= gendamage) { // If user energy is more than or equal to the generator damage, reduce user's energy by the generator damage.

                                        // gendamage was copied into updatedgen above, so this
                                        // subtracts the same value that was just compared.
                                        userenergy -= updatedgen.gendamage;
                                        EnergyText.setText("Current: " + Integer.toString(userenergy) + "\nLifetime: " + Integer.toString(userlifetimeenergy)); // Set the text with the updated user energy

                                    } else if (userenergy > 0) { // If user energy is less than generator damage, then set user energy to 0.

                                        userenergy = 0;
                                        EnergyText.setText("Current: " + Integer.toString(userenergy) + "\nLifetime: " + Integer.toString(userlifetimeenergy)); // Set the text with the updated user energy
                                    }

                                } else { // Generator miss: draw the shot 1000 m long, up to 60 degrees away from the user's heading.

                                    // The miss is aimed at the generator-to-user heading plus a
                                    // random offset between -60 and +60 degrees. A random value of
                                    // 0.25 gives -60 + 120 * 0.25 = -30.
                                    double heading = SphericalUtil.computeHeading(updatedgen.generatorPosition(), markerLoc);
                                    double start = -60;
                                    double end = 60;
                                    double random = new Random().nextDouble();
                                    double randomheading = start + (end - start) * random;
                                    // The summed heading is wrapped back into [-180, 180]. For
                                    // example, a heading of 170 with +50 offset gives 220, which
                                    // becomes -140. The end point is 1000 m from the generator.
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

    /**
     * Applies the server's "UPGRADE" results. Each valid entry subtracts its energy cost, and
     * invalid entries change nothing.
     */
    private static void upgradeResponse(Context context, JSONObject result) { // Deducts the energy cost of each valid upgrade.

        try {
            JSONArray jArray = result.getJSONArray("UPGRADE");

            // Each entry is parsed on its own, so one bad entry does not stop the rest.
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    final boolean valid = oneObject.getBoolean("valid");
                    int energyless = oneObject.getInt("energyless");

                    if (valid) {
                        playSoundDelayed(23, 500);
                        // This subtraction has no floor at zero, unlike the damage path in
                        // updatesResponse. The server's cost is applied as sent.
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
     * Shows the seven-page tutorial dialog, starting on page 1. userfaction must be set before
     * this is called, because it is compared without a null check.
     */
    public void engageTutorial(Context context) {

        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.tutorial);

        TextView text_7 = (TextView) dialog.findViewById(R.id.text_7);
        text_7.setMovementMethod(LinkMovementMethod.getInstance());

        final RelativeLayout tutorial_1 = (RelativeLayout) dialog.findViewById(R.id.tutorial_1);
        final RelativeLayout tutorial_2 = (RelativeLayout) dialog.findViewById(R.id.tutorial_2);
        final RelativeLayout tutorial_3 = (RelativeLayout) dialog.findViewById(R.id.tutorial_3);
        final RelativeLayout tutorial_4 = (RelativeLayout) dialog.findViewById(R.id.tutorial_4);
        final RelativeLayout tutorial_5 = (RelativeLayout) dialog.findViewById(R.id.tutorial_5);
        final RelativeLayout tutorial_6 = (RelativeLayout) dialog.findViewById(R.id.tutorial_6);
        final RelativeLayout tutorial_7 = (RelativeLayout) dialog.findViewById(R.id.tutorial_7);

        tutorial_1.setVisibility(View.VISIBLE);
        tutorial_2.setVisibility(View.INVISIBLE);
        tutorial_3.setVisibility(View.INVISIBLE);
        tutorial_4.setVisibility(View.INVISIBLE);
        tutorial_5.setVisibility(View.INVISIBLE);
        tutorial_6.setVisibility(View.INVISIBLE);
        tutorial_7.setVisibility(View.INVISIBLE);

        ImageView factionLogo = (ImageView) dialog.findViewById(R.id.factionLogo);
        // This intro sound plays for every faction. The faction sound follows 1.5 s later.
        playSoundAfter(53, 4000);

        // A faction other than the three listed gets no logo and no faction sound.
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


        // Skip works as Back after page 1. The visible page is the only record of where the user
        // is, so exactly one page must be visible at a time. The checks run from page 1 upward,
        // and the first visible page wins.
        dialogButtonSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On page 1 the button reads "Skip" and closes the tutorial.
                if (tutorial_1.getVisibility() == View.VISIBLE) { // If tutorial_1 is visible then dismiss the tutorial.
                    spool.autoPause();
                    dialog.dismiss();
                } else if (tutorial_2.getVisibility() == View.VISIBLE) {
                    // Every page change first pauses what is playing, so the narration of two
                    // pages never overlaps.
                    spool.autoPause();
                    skippedFirst = false;
                    tutorial_2.setVisibility(View.INVISIBLE);
                    tutorial_1.setVisibility(View.VISIBLE);
                    // Back on page 1 the button reads "Skip" again. The intro sounds replay with
                    // the same 1 s gap as when the dialog opened.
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
                    // Leaving page 7 restores "Next", because moving onto page 7 changed it to
                    // "Finish".
                    dialogButtonNext.setText("Next");
                    playSoundDelayed(33, 500);
                } else {
                    spool.autoPause();
                    dialog.dismiss();
                    Log.e("Ember", "Tutorial view exception");
                }
            }
        });

        // Next moves one page forward. The sound played for each page is the same one Back plays
        // when returning to it, so the pairs must be kept in step.
        dialogButtonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (tutorial_1.getVisibility() == View.VISIBLE) { // If tutorial_1 is visible then move on to tutorial_2.
                    spool.autoPause();
                    skippedFirst = true;
                    tutorial_1.setVisibility(View.INVISIBLE);
                    tutorial_2.setVisibility(View.VISIBLE);
                    // Once past page 1, the left button turns into "Back". It is set back to
                    // "Skip" on return to page 1.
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
     * Returns true only if an active network exists and reports CONNECTED. With no active network
     * or no state, it returns false.
     */
    public static boolean isDeviceOnline(Context context) {

        ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.getState() != null) ? netInfo.getState().equals(NetworkInfo.State.CONNECTED) : false;
    }

    /**
     * Returns the last location only if the fix is less than 15 minutes old and the device is
     * online. Otherwise it returns null. Callers treat null as "action not allowed".
     */
    public static Location checkActionAllowable(Context context) { // This function applies certain conditions for all user actions, so that those actions can only occur if their requirements are met.

        Location loadedcoordinates = getLocation();

        if (loadedcoordinates != null) {

            Date fixtime = new Date(loadedcoordinates.getTime());

            Calendar c = new GregorianCalendar();
            // The cutoff is 15 minutes before now. A fix taken 20 minutes ago is before the cutoff
            // and is rejected. A fix taken 5 minutes ago is accepted.
            c.add(Calendar.MINUTE, -15);

            Date expiry = c.getTime();

            // A fix taken exactly at the cutoff is not after it, so it counts as expired.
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

    /**
     * Applies the same freshness and network rules as checkActionAllowable, but returns a boolean
     * instead of the location.
     */
    public static boolean checkActionAllowableTF(Context context) { // This function applies certain conditions for all user actions, so that those actions can only occur if their requirements are met.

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
     * Saves the map-rotation toggle so the choice persists. commit() writes synchronously before
     * returning.
     */
    public void onToggleClicked(View view) {

        ToggleButton toggle = (ToggleButton) view;
        azimuthRotate = toggle.isChecked(); // Is the toggle enabled/on?

        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putBoolean("azimuthRotate", azimuthRotate);
        editor.commit();
    }

    /**
     * Deploys augs at the current location. It does nothing beyond the click sound if
     * checkActionAllowable rejects the location.
     */
    public void onClickedAugs(View view) {// Deploys an augs effect marker at the user's location and reports it to the server.

        final Context context = view.getContext();

        playSoundDelayed(54, 0); // Feedback sound on every click, before any checks are made.

        final Location loadedcoordinates = checkActionAllowable(context);

        if (loadedcoordinates != null) {

            // This check runs before the decrement, so a count of 1 disables the button as it
            // drops to 0.
            if (userxaugs == 1) { // Disable the button once the last effect is deployed.

                augsEnabled.setEnabled(false);
            }

            userxaugs--; // Count the effect as used right away, without waiting for the server response.

            // Counts of 100 or more are shown as "x99+". For example, 150 shows "x99+" and 42
            // shows "x42".
            if (userxaugs < 100) {

                augsEnabled.setText("\n\n\t\tx" + Integer.toString(userxaugs)); // Show the remaining count on the button.
            } else {
                augsEnabled.setText("\n\n\tx99+");
            }

            // The marker uses the same fix that passed the checks, so the map and the server
            // request report the same point.
            LatLng markerEffectsLoc = new LatLng(loadedcoordinates.getLatitude(), loadedcoordinates.getLongitude());

            final Marker markerEffects = map.addMarker(new MarkerOptions() // Set the marker to the newest location
                    .position(markerEffectsLoc)
                    .flat(true)
                    .anchor(.5f, .5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.effects))
            );

            // The marker is kept in effectsarray as well as being removed after 5 s, so other code
            // can reach live effects.
            effectsarray.add(markerEffects);
            deleteMarkerAfter(markerEffects, 5000); // Delete the marker after 5 seconds

            try {
                URL url = new URL("https://game-server.example/assets.php");
                // Every value is URL-encoded for the form body. sessionkey must be non-null here,
                // or encode throws and the request is skipped after the local count was already
                // reduced.
                final String urlParameters =
                        "token=" + java.net.URLEncoder.encode(sessionkey, "UTF-8") +
                                "&asset=augs" +
                                "&lat=" + java.net.URLEncoder.encode(String.valueOf(loadedcoordinates.getLatitude()), "UTF-8") +
                                "&long=" + java.net.URLEncoder.encode(String.valueOf(loadedcoordinates.getLongitude()), "UTF-8");

                // The request runs asynchronously, so this method returns before the server
                // answers.
                powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                task.execute(context, url, urlParameters);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as onClickedAugs, for flares. The counter and button are separate, and the request
     * sends asset=flares.
     */
    public void onClickedFlares(View view) {// Deploys a flares effect marker at the user's location and reports it to the server.

        final Context context = view.getContext();

        playSoundDelayed(56, 0); // Feedback sound on every click, before any checks are made.

        final Location loadedcoordinates = checkActionAllowable(context);

        if (loadedcoordinates != null) {

            // This check runs before the decrement, so a count of 1 disables the button as it
            // drops to 0.
            if (userxflares == 1) { // Disable the button once the last effect is deployed.

                flaresEnabled.setEnabled(false);
            }

            userxflares--; // Count the effect as used right away, without waiting for the server response.

            // Counts of 100 or more are shown as "x99+".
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

    /**
     * Same flow as onClickedAugs, for EMPs. The counter and button are separate, and the request
     * sends asset=emps.
     */
    public void onClickedEmps(View view) {// Deploys an EMP effect marker at the user's location and reports it to the server.

        final Context context = view.getContext();

        playSoundDelayed(55, 0); // Feedback sound on every click, before any checks are made.

        final Location loadedcoordinates = checkActionAllowable(context);

        if (loadedcoordinates != null) {

            // This check runs before the decrement, so a count of 1 disables the button as it
            // drops to 0.
            if (userxemps == 1) { // Disable the button once the last effect is deployed.

                empsEnabled.setEnabled(false);
            }

            userxemps--; // Count the effect as used right away, without waiting for the server response.

            // Counts of 100 or more are shown as "x99+".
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

}
