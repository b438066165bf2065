package xyz.privoro.ember;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ember demo
 */

public class EmberDemoActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static TextView EnergyText;
    private static Button augsEnabled;
    private static Button deltasEnabled;
    private static Button empsEnabled;
    private static Button flaresEnabled;
    private static ArrayList<Generator> genarray;
    private static TextView hudchat;
    private static String lmucurrent;
    private static LatLng markerLoc;
    private static SimpleDateFormat lmuformat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    private static SimpleDateFormat lmuformatss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat mtdformat = new SimpleDateFormat("MM/dd");
    private static SimpleDateFormat newformat = new SimpleDateFormat("HH:mm");
    private static String username = null;
    private static int userenergy = 0;
    private static int userlifetimeenergy = 0;
    private static int userxemps = 0;
    private static int userxdeltas = 0;
    private static int userxflares = 0;
    private static int userxaugs = 0;
    private static String userfaction = null;

    public static class HaversineAlgorithm {

        static final double _eQuatorialEarthRadius = 6378.1370D;
        static final double _d2r = (Math.PI / 180D);

        public int HaversineInM(double lat1, double long1, double lat2, double long2)
        {
            // The kilometre result is scaled to metres and then truncated toward zero, so 49.9 m
            // becomes 49. The callers compare this against 50 and 1000.
            return (int) (1000D * HaversineInKM(lat1, long1, lat2, long2));
        }

        public double HaversineInKM(double lat1, double long1, double lat2, double long2)
        {
            double dlong = (long2 - long1) * _d2r;
            double dlat = (lat2 - lat1) * _d2r;
            // Standard haversine term: a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlong/2).
            // Inputs are degrees and are converted to radians with _d2r first.
            double a = Math.pow(Math.sin(dlat / 2.0D), 2.0D) + Math.cos(lat1 * _d2r) * Math.cos(lat2 * _d2r)
                    * Math.pow(Math.sin(dlong / 2.0D), 2.0D);
            // c is the central angle in radians. atan2 stays stable near 0 and near antipodal
            // points, where asin(sqrt(a)) would lose precision.
            double c = 2.0D * Math.atan2(Math.sqrt(a), Math.sqrt(1.0D - a));
            // The distance uses a spherical earth with the equatorial radius, so results run
            // slightly long away from the equator. For example, 1° of latitude gives 6378.137 ×
            // 0.017453 ≈ 111.32 km.
            double d = _eQuatorialEarthRadius * c;
            return d;
        }

    }




    /**
     * Handle asset response
     */
    private static void assetsResponse(Context context, JSONObject result) {
        try {

            JSONArray jArray = result.getJSONArray("ASSETS");

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    boolean valid = oneObject.getBoolean("valid");
                    String asset = oneObject.getString("asset");
                    double lateffect = oneObject.getDouble("lateffect");
                    double longeffect = oneObject.getDouble("longeffect");
                    //count the asset on its button
                    if (!valid) {
                        if (asset.equals("augs")) {
                            if (userxaugs == 0) {
                                // Enable the button.
                                augsEnabled.setEnabled(true);
                            }
                            userxaugs++;
                            // The count label is capped. From 100 on it shows "x99+", while the
                            // counter itself keeps growing.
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

                            //recolor the hit generator
                            // Haversine
                            HaversineAlgorithm algorithm = new HaversineAlgorithm();
                            // A deltas asset recolours and takes over every loaded generator
                            // within 50 m of the effect point. userfaction must be non-null here,
                            // or this throws a NullPointerException that the JSONException catch
                            // does not handle.
                            for (int g = 0; g < genarray.size(); g++) {
                                Generator selectedgen = genarray.get(g);
                                int haversinem = algorithm.HaversineInM(lateffect, longeffect, selectedgen.genlat, selectedgen.genlong);
                                if (haversinem < 50) {
                                    // An unrecognised faction leaves the icon unchanged, but
                                    // faction and owner are still reassigned below.
                                    if (userfaction.equals("control")) {
                                        selectedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_control));
                                    } else if (userfaction.equals("inverters")) {
                                        selectedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_inverters));
                                    } else if (userfaction.equals("wired")) {
                                        selectedgen.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_wired));
                                    }
                                    selectedgen.genfaction = userfaction;
                                    selectedgen.genowner = username;
                                }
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

                    Generator generator = new Generator(genid, gensubmitter, gensubmitdate, genfaction, genowner, genlat, genlong, genfirerate, genlastfired, genenergy, genenergyprod, genaccuracy, gendamage, gencapacitors, gencapacitorsmax, genfield, geneffectemp, geneffectdelta, geneffectflares, geneffectaugs);

                    // checks if array list contains object
                    if (!genarray.contains(generator)) {
                        //add the new item to the array list
                        genarray.add(generator);
                        generator.draw();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //if generator is more than 1000m from me, delete it
            // Haversine
            HaversineAlgorithm algorithm = new HaversineAlgorithm();
            // This culls generators more than 1000 m from markerLoc, including those added just
            // above. markerLoc must be set before a MARKERS response arrives, or this throws a
            // NullPointerException. That exception is not a JSONException, so it is not caught
            // here.
            for (int g = 0; g < genarray.size(); g++) {
                Generator selectedgen = genarray.get(g);
                int haversinem = algorithm.HaversineInM(markerLoc.latitude, markerLoc.longitude, selectedgen.genlat, selectedgen.genlong);
                if (haversinem > 1000) {
                    selectedgen.erase();
                    // remove(Object) deletes the first element equal to selectedgen, so it relies
                    // on Generator's equals. If two elements compare equal, the earlier one is
                    // removed, which may not be the one that was erased.
                    genarray.remove(selectedgen);
                    // The index steps back after a removal, so the element that shifted into slot
                    // g is still checked. Without this, one generator would be skipped after each
                    // removal.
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
            // The request offset is the text after the last '=' in urlParameters, so it must be
            // the final parameter. It is parsed with the numeric-month format, while lmucurrent
            // uses the abbreviated-month format.
            String offset = urlParameters.substring(urlParameters.lastIndexOf('=') + 1);

            Date lmucurrentdate = lmuformat.parse(lmucurrent);
            Date offsetdate = lmuformatss.parse(offset);

            //if offsetdate is less than lmudate, return
            if (offsetdate.before(lmucurrentdate)) {
                return;
            } else {
                //update lmucurrent
                lmucurrent = lmuformat.format(new Date());
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        try {
            JSONArray jArray = result.getJSONArray("MESSAGES");
            // "Loading" is the placeholder text. It is cleared only on the first response that
            // reaches this point.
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
                        // msgts is parsed with the numeric-month format. If it fails to parse, the
                        // raw server string is shown instead.
                        Date msgtsutc = lmuformatss.parse(msgts);
                        Calendar c = new GregorianCalendar();
                        //midnight today
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        Date today = c.getTime();

                        // Messages from today show only HH:mm, and older ones show MM/dd. For
                        // example, a message at 2015-03-04 09:15:00 read on that date shows
                        // "09:15"; read later, it shows "03/04".
                        if (msgtsutc.after(today)) {
                            msgts = newformat.format(msgtsutc);
                        } else {
                            msgts = mtdformat.format(msgtsutc);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    hudchat.append("[" + msgts + "] ");
                    hudchat.append(Html.fromHtml(user));
                    // msg is appended as plain text, not through fromHtml, so any markup in it
                    // appears literally.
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
        try {
            JSONArray jArray = result.getJSONArray("SUBMARKERS");

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    boolean valid = oneObject.getBoolean("valid");
                    if (valid) {
                        String genid = oneObject.getString("genid");
                        // A generator the user has just submitted is built locally. Only id,
                        // faction, owner and position come from the server; the remaining stats
                        // are fixed starting values.
                        String gensubmitter = username;
                        // This is the same fixed placeholder timestamp used for all effect and
                        // last-fired fields on new or reset generators.
                        String gensubmitdate = "2000-Jan-01 00:00:00";
                        String genfaction = oneObject.getString("genfaction");
                        String genowner = oneObject.getString("genowner");
                        double genlat = oneObject.getDouble("genlat");
                        double genlong = oneObject.getDouble("genlong");
                        int genfirerate = 20;
                        String genlastfired = "2000-Jan-01 00:00:00";
                        int genenergy = 0;
                        int genenergyprod = 1;
                        int genaccuracy = 20;
                        int gendamage = 2;
                        int gencapacitors = 5;
                        int gencapacitorsmax = 5;
                        int genfield = 15;
                        String geneffectemp = "2000-Jan-01 00:00:00";
                        String geneffectdelta = "2000-Jan-01 00:00:00";
                        String geneffectflares = "2000-Jan-01 00:00:00";
                        String geneffectaugs = "2000-Jan-01 00:00:00";
                        Generator generator = new Generator(genid, gensubmitter, gensubmitdate, genfaction, genowner, genlat, genlong, genfirerate, genlastfired, genenergy, genenergyprod, genaccuracy, gendamage, gencapacitors, gencapacitorsmax, genfield, geneffectemp, geneffectdelta, geneffectflares, geneffectaugs);
                        // checks if array list contains object
                        if (!genarray.contains(generator)) {
                            //add the new item to the array list
                            genarray.add(generator);
                            generator.draw();
                            // Play sound
                            playSoundDelayed(35,0);
                        }
                    } else {
                        String reason = oneObject.getString("reason");
                        // Each known reason opens its own error dialog. Any other reason is only
                        // logged.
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
        try {
            JSONArray jArray = result.getJSONArray("REPORT");
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    boolean valid = oneObject.getBoolean("valid");
                    // A dialog is shown only for valid entries. Invalid entries are skipped
                    // silently.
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
                    // When a generator is overloaded, the user takes it over: the icon is
                    // recoloured to the user's faction and its stats are reset to the starting
                    // values.
                    if (overloaded) {
                        //target generator overloaded
                        // Play sound
                        playSoundDelayed(34,0);
                        //change generator color to the user's faction
                        for (int g = 0; g < genarray.size(); g++) {
                            // The match is by genid, so a generator not loaded in genarray gets no
                            // local update, although the sound still plays.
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
                                userlifetimeenergy += reward;

                                //update energy bar
                                EnergyText.setText("Current: " + Integer.toString(userenergy) + "\n" + "Lifetime: "+ Integer.toString(userlifetimeenergy));
                                //reset all variables, owned by the user
                                overloadedgen.genfaction = userfaction;
                                overloadedgen.genowner = username;
                                overloadedgen.genfirerate = 20;
                                // genlastfired is cleared here to an empty string. The submarker
                                // path uses the placeholder timestamp instead.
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
                        // When an attack is not overloaded, it deals damage only if damage > 0.
                        if (damage > 0) {
                            //target generator damaged
                            // Play sound
                            playSoundDelayed(25,0);
                            for (int g = 0; g < genarray.size(); g++) {
                                if (genarray.get(g).genid.equals(targetgenid)) {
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

}
