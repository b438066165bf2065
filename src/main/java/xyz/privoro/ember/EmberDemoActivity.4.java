package xyz.privoro.ember;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows a generator's details and upgrade options in dialogs, and sends upgrade,
 * report, redeem and overload requests. It also takes Google API client connection callbacks and
 * location updates.
 */
public class EmberDemoActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    /**
     * Static, so every call to plugResponse replaces the same dialog instead of stacking a new
     * one.
     */
    private static Dialog gendialog = null;
    /**
     * The pattern must match the effect timestamps the server sends. A string in any other format
     * throws ParseException, and none of the effect icons are shown. SimpleDateFormat keeps state
     * while parsing, so this shared instance must only be used from one thread.
     */
    private static SimpleDateFormat lmuformatss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Sent as the token on every request in this class. It must be set before any button that
     * posts is clicked, because URLEncoder.encode does not accept null.
     */
    private static String sessionkey = null;
    /**
     * Compared against upgrade costs and used as the overload amount shown locally.
     */
    private static int userenergy = 0;
    /**
     * Player level. It decides which upgrade tiers can be unlocked, and is compared against the
     * level each tier requires.
     */
    private static int userlevel = 1;
    /**
     * Must be non-null before plugResponse runs. It is compared with equals against the
     * generator's faction to decide between upgrade, acquire and overload.
     */
    private static String userfaction = null;

    /**
     * The *_update fields hold the stats of the generator shown most recently. Each upgrade
     * handler moves one of them to its next tier, so when the window is rebuilt it shows the new
     * tier before the server replies. Each starting value is the first entry of its tier list.
     */
    private static int genfirerate_update = 20;
    private static int genenergyprod_update = 1;
    private static int genaccuracy_update = 20;
    private static int gendamage_update = 2;
    private static int gencapacitorsmax_update = 5;
    private static int genfield_update = 15;
    // gen upgraded? none / energygain / capacitors / accuracy / firerate / damage / field
    private static String genupgraded = "none";

    /**
     * Builds the generator dialog from the "PLUG" array in a server response. The dialog is
     * rebuilt for each element, so with several elements only the last one stays on screen. A JSON
     * error in one element skips that element only. A missing "PLUG" key skips everything.
     */
    private static void plugResponse(Context context, JSONObject result) {

        try {

            // An error here is caught by the outer handler. Errors inside a single element are
            // caught by the inner handler, so the loop moves on to the next element.
            final JSONArray jArray = result.getJSONArray("PLUG");

            for (int i=0; i < jArray.length(); i++) {

                try {
                    JSONObject oneObject = jArray.getJSONObject(i);

                    final String genid = oneObject.getString("genid");

                    // These values are read only so that a missing key throws JSONException and
                    // the element is rejected. The results are not used.
                    oneObject.getString("gensubmitter");
                    oneObject.getString("gensubmitdate");
                    final String genfaction = oneObject.getString("genfaction");
                    String genowner = oneObject.getString("genowner");
                    oneObject.getDouble("genlat");
                    oneObject.getDouble("genlong");
                    // These assignments overwrite the static upgrade state as parsing goes along.
                    // If a later key is missing, the element is skipped, but the fields already
                    // written keep the new values.
                    genfirerate_update = oneObject.getInt("genfirerate");
                    oneObject.getString("genlastfired");
                    int genenergy = oneObject.getInt("genenergy");
                    genenergyprod_update = oneObject.getInt("genenergyprod");
                    genaccuracy_update = oneObject.getInt("genaccuracy");
                    gendamage_update = oneObject.getInt("gendamage");
                    int gencapacitors = oneObject.getInt("gencapacitors");
                    gencapacitorsmax_update = oneObject.getInt("gencapacitorsmax");
                    genfield_update = oneObject.getInt("genfield");
                    // Sets the specialization lock for the upgrade window. The known values are
                    // listed in the comment above the field.
                    genupgraded = oneObject.getString("genupgraded");
                    String geneffectemp = oneObject.getString("geneffectemp");
                    String geneffectdelta = oneObject.getString("geneffectdelta");
                    String geneffectflares = oneObject.getString("geneffectflares");
                    String geneffectaugs = oneObject.getString("geneffectaugs");

                    // Dismiss the previous dialog before replacing the reference. Otherwise it
                    // would stay on screen with no way to close it from code.
                    if (gendialog != null) {
                        gendialog.dismiss();
                    }

                    // The dialog closes over context, so context must stay valid while the dialog
                    // is open.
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
                        // Only the four known factions set this text. For any other value the
                        // ownership field keeps its layout default. genowner is inserted into HTML
                        // without escaping.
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

                    energystatus.setText("Energy: " + Integer.toString(genenergy));

                    // Example: 3 charged out of a maximum of 5 shows "3/5".
                    capacitorstatus.setText(Integer.toString(gencapacitors) + "/" + Integer.toString(gencapacitorsmax_update));
                    // Set the maximum before the progress. ProgressBar clamps progress to the
                    // current maximum, so the reverse order could cut off a value above the old
                    // maximum.
                    capacitorhealth.setMax(gencapacitorsmax_update);
                    capacitorhealth.setProgress(gencapacitors);
                    // Tints the shared progress drawable red by multiplying its colors.
                    capacitorhealth.getProgressDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);

                    // One bad timestamp throws at that parse. Then none of the four effect icons
                    // are set, including icons for timestamps that parsed correctly.
                    try  {
                        Date geneffectempdate = lmuformatss.parse(geneffectemp);
                        Date geneffectdeltadate = lmuformatss.parse(geneffectdelta);
                        Date geneffectflaresdate = lmuformatss.parse(geneffectflares);
                        Date geneffectaugsdate = lmuformatss.parse(geneffectaugs);

                        // Each Calendar starts at the current time in the default time zone. The
                        // server timestamps have no zone, so they are read in the same zone.
                        Calendar c = new GregorianCalendar();
                        Calendar cdelta = new GregorianCalendar();
                        // EMP, flares and augs count as active for 15 minutes after their
                        // timestamp. Example: at 12:00 the cutoff is 11:45, so an EMP stamped
                        // 11:50 is shown and one stamped 11:40 is not.
                        c.add(Calendar.MINUTE, -15);
                        Date expiry = c.getTime();
                        // Delta duration is 5 days
                        cdelta.add(Calendar.DATE, -5);
                        // Example: at noon on the 10th, a delta stamped on the 6th is still shown,
                        // and one stamped on the 4th is not.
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
                        e.printStackTrace();
                    }

                    // The button stays in its layout state unless both checks below pass. The
                    // listener is attached either way.
                    Button dialogButtonUpgrade = (Button) gendialog.findViewById(R.id.dialogButtonUpgrade);
                    // must be own faction and the action must be allowed to upgrade
                    if (userfaction.equals(genfaction) && checkActionAllowableTF(context)) {
                        dialogButtonUpgrade.setEnabled(true);
                    }

                    // Builds a new upgrade window on every click. The upgrade handlers call
                    // performClick on this button, so the window is rebuilt from the updated
                    // static stats after each upgrade.
                    dialogButtonUpgrade.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            playSoundDelayed(3,0);
                            try {
                                // A new Dialog is created on every click. Any exception while
                                // building it is only printed, and then no window appears.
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

                                // Each upgrade handler follows the same order. It sets the
                                // specialization, moves the stat to the entry after the current
                                // value in its tier list, rebuilds the window, and then posts the
                                // request. The local stat changes whether or not the request
                                // succeeds.
                                dialogButtonUpgradeEnergyGain.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(57,0);
                                        genupgraded = "energygain";
                                        // The tiers must match the cases of the energy gain switch
                                        // below, in ascending order. Example: a current value of 5
                                        // is at index 1, so the upgrade moves it to 10.
                                        Integer[] energy_gain_stats = { 1, 5, 10, 15, 25, 50, 75, 100, 250, 500, 1000 };
                                        List<Integer> energy_gain_stats_list = Arrays.asList(energy_gain_stats);
                                        int indexStat = energy_gain_stats_list.indexOf(genenergyprod_update);
                                        // indexOf uses Integer.equals, so the autoboxed int is
                                        // matched by its value.
                                        genenergyprod_update = energy_gain_stats_list.get(indexStat+1);

                                        upgradeWindow.dismiss();
                                        // Reopens the upgrade window with the new tier and with
                                        // the specialization lock now set to this category.
                                        dialogButtonUpgrade.performClick();
                                        try {
                                            URL url = new URL("https://game.example/upgrade.php");
                                            // Both values are URL-encoded as UTF-8, so a genid
                                            // with '&' or '=' cannot break the form body.
                                            String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&upgrade=energygain";
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            // Runs asynchronously. Any result is handled inside
                                            // the adapter, not here.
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
                                        // Must match the cases of the capacitors switch. Example:
                                        // a maximum of 20 moves to 50.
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
                                        // Lower is better here. The values are cooldown seconds,
                                        // so the list is in descending order. Example: 16 moves to
                                        // 12.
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
                                        // Values are accuracy percentages. Example: 40 moves to
                                        // 50.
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
                                        // Example: 15 damage moves to 20.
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
                                        // Values are field radii in meters. Example: 50 moves to
                                        // 75.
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
                                // Each switch sets the current tier's display text, its level and
                                // the energy cost shown for the next step. An unmatched value
                                // keeps the defaults of level 1 and cost 0, and the text stays at
                                // its layout default.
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
                                        // The last tier has no next step, so its cost is 0.
                                        genenergyreq_energy_gain = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                // capacitors
                                int genlevel_capacitors = 1;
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
                                        // The top capacitor tier has a cost of 0, the same as
                                        // every other top tier.
                                        genenergyreq_capacitors = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                // fire rate
                                int genlevel_fire_rate = 1;
                                int genenergyreq_fire_rate = 0;
                                // switch for level and cost(if available)
                                switch(genfirerate_update) {
                                    case 20:
                                        upgrade_fire_rate_text.setText(Html.fromHtml("<i>Standard</i>\t(" + 20 + "s cooldown)"));
                                        // Fire rate and field tiers start at level 2, not 1, so
                                        // their first unlock needs level 3.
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
                                        // The top tiers jump straight to level 14 and skip the
                                        // level values in between.
                                        genlevel_accuracy = 14;
                                        genenergyreq_accuracy = 0;
                                        break;
                                    default:
                                        Log.d("Ember", "Unknown upgrade");
                                        break;
                                }

                                // damage
                                int genlevel_damage = 1;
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
                                // The second test (not equal) combined with the first means
                                // strictly less. So range is only built when the next tier's level
                                // is below userlevel. When the two are equal, the array stays
                                // empty. Otherwise range is called with the smaller bound first.
                                if (genlevel_energy_gain + 1 <= userlevel && genlevel_energy_gain + 1 != userlevel) {
                                    if (genlevel_energy_gain + 1 < userlevel) {
                                        allowablerange_energy_gain = range(genlevel_energy_gain + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_energy_gain = range(userlevel, genlevel_energy_gain + 1);
                                }
                                // Player levels at which this category unlocks a tier. The array
                                // must be in ascending order for intersectSortedArrays.
                                int[] energy_gain_levels = new int[]{2, 4, 5, 7, 9, 10, 11, 12, 13, 14};
                                // An empty result adds no lock note and leaves the button in its
                                // layout state.
                                int[] intersection_energy_gain = intersectSortedArrays(allowablerange_energy_gain,energy_gain_levels);
                                // Another category is already specialized. This wins over all
                                // level and energy checks.
                                if (!genupgraded.equals("energygain") && !genupgraded.equals("none")) {
                                    upgrade_energy_gain_text.append(Html.fromHtml("<br />Upgrade locked: Specialized"));
                                }
                                else if (intersection_energy_gain.length > 0) {
                                    // Example: a tier at level 3 with userlevel 5 and userenergy
                                    // 10 enables the button, because the cost of 10 is met.
                                    if (userlevel > genlevel_energy_gain) {
                                        if (userenergy >= genenergyreq_energy_gain) {
                                            dialogButtonUpgradeEnergyGain.setEnabled(true);
                                        } else {
                                            // Level is enough, but energy is not. The note shows
                                            // the cost of the next step.
                                            upgrade_energy_gain_text.append(Html.fromHtml("<br />Upgrade locked: " + Integer.toString(genenergyreq_energy_gain) + " energy"));
                                        }
                                    } else {
                                        // The note gives the level the next tier needs, which is
                                        // the current tier's level plus one.
                                        upgrade_energy_gain_text.append(Html.fromHtml("<br />Upgrade locked: Level " + Integer.toString(genlevel_energy_gain + 1)));
                                    }
                                }
                                // lock upgrades past user lvl
                                // enable capacitors upgrade if cost is met; if blocked, append lvl required
                                int[] allowablerange_capacitors = new int[0];
                                if (genlevel_capacitors + 1 <= userlevel && genlevel_capacitors + 1 != userlevel) {
                                    if (genlevel_capacitors + 1 < userlevel) {
                                        allowablerange_capacitors = range(genlevel_capacitors + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_capacitors = range(userlevel, genlevel_capacitors + 1);
                                }
                                // Capacitor unlock levels. They must stay ascending.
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
                                if (genlevel_fire_rate + 1 <= userlevel && genlevel_fire_rate + 1 != userlevel) {
                                    if (genlevel_fire_rate + 1 < userlevel) {
                                        allowablerange_fire_rate = range(genlevel_fire_rate + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_fire_rate = range(userlevel, genlevel_fire_rate + 1);
                                }
                                // Fire rate unlock levels. They must stay ascending.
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
                                if (genlevel_accuracy + 1 <= userlevel && genlevel_accuracy + 1 != userlevel) {
                                    if (genlevel_accuracy + 1 < userlevel) {
                                        allowablerange_accuracy = range(genlevel_accuracy + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_accuracy = range(userlevel, genlevel_accuracy + 1);
                                }
                                // Accuracy unlock levels. They must stay ascending.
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
                                if (genlevel_damage + 1 <= userlevel && genlevel_damage + 1 != userlevel) {
                                    if (genlevel_damage + 1 < userlevel) {
                                        allowablerange_damage = range(genlevel_damage + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_damage = range(userlevel, genlevel_damage + 1);
                                }
                                // Damage unlock levels. They must stay ascending.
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
                                if (genlevel_field + 1 <= userlevel && genlevel_field + 1 != userlevel) {
                                    if (genlevel_field + 1 < userlevel) {
                                        allowablerange_field = range(genlevel_field + 1, userlevel);
                                    }
                                }
                                else {
                                    allowablerange_field = range(userlevel, genlevel_field + 1);
                                }
                                // Field unlock levels. They must stay ascending.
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

                                Button dialogButtonClose = (Button) upgradeWindow.findViewById(R.id.dialogButtonClose);

                                dialogButtonClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        playSoundDelayed(3,0);
                                        upgradeWindow.dismiss();
                                    }
                                });

                                // Shown only after every listener and lock state is set, so
                                // nothing can be clicked in a half-built state.
                                upgradeWindow.show();

                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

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
                                            // Returns -1 when nothing is selected. The lookups
                                            // that follow then give null, the click throws, the
                                            // error is only printed, and the dialog stays open.
                                            int checkedId = reportRadioGroup.getCheckedRadioButtonId();
                                            // find the radiobutton by returned id
                                            View radioButton = reportRadioGroup.findViewById(checkedId);
                                            int radioId = reportRadioGroup.indexOfChild(radioButton);
                                            RadioButton btn = (RadioButton) reportRadioGroup.getChildAt(radioId);
                                            // The report value sent is the visible label of the
                                            // selected radio button.
                                            String report = btn.getText().toString();

                                            EditText reasonEditText = (EditText)reportReason.findViewById(R.id.reason);
                                            String reason = reasonEditText.getText().toString();

                                            URL url = new URL("https://game.example/report.php");
                                            // The free-text reason is URL-encoded like the other
                                            // fields.
                                            String urlParameters =  "token=" + URLEncoder.encode(sessionkey,"UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8") + "&report=" + URLEncoder.encode(report, "UTF-8") + "&reason=" + URLEncoder.encode(reason, "UTF-8");
                                            powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                            task.execute(context, url, urlParameters);

                                            // Dismissed only after the request has started. Any
                                            // exception before this point leaves the dialog open
                                            // so the user can try again.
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

                    Button dialogButtonAcquireOverload = (Button) gendialog.findViewById(R.id.dialogButtonAcquireOverload);
                    // own faction acquires energy, other factions overload; only if the action is allowed
                    if (userfaction.equals(genfaction) && checkActionAllowableTF(context)) {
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

                    // This listener decides between acquire and overload again at click time,
                    // using the same faction check as the labels above.
                    dialogButtonAcquireOverload.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // own faction: redeem the stored energy
                            if (userfaction.equals(genfaction)){
                                try {
                                    URL url = new URL("https://game.example/redeem.php");
                                    String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genid=" + URLEncoder.encode(genid, "UTF-8");
                                    powergridHTTPSAdapter task = new powergridHTTPSAdapter();
                                    task.execute(context, url, urlParameters);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The display resets to 0 right away. Redeem is assumed to take
                                // all stored energy, and the server result is not awaited.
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

                                // Local estimate only: the user's whole energy drains the
                                // capacitors one for one. Example: 8 charged with 3 energy shows
                                // 5. With 10 energy it shows 0.
                                if (userenergy >= gencapacitors) {
                                    // capacitors fully drained
                                    capacitorstatus.setText("0" + "/" + Integer.toString(gencapacitorsmax_update));
                                    capacitorhealth.setProgress(0);
                                } else {
                                    capacitorstatus.setText(Integer.toString(gencapacitors - userenergy) + "/" + Integer.toString(gencapacitorsmax_update));
                                    capacitorhealth.setProgress(gencapacitors - userenergy);
                                }

                            }
                            // Disabled after one click so the same action can't be sent twice from
                            // this dialog.
                            dialogButtonAcquireOverload.setEnabled(false);
                        }
                    });

                    Button dialogButtonCancel = (Button) gendialog.findViewById(R.id.dialogButtonCancel);

                    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playSoundDelayed(3,0);
                            gendialog.dismiss();
                        }
                    });

                    // Shown only after all views and listeners are set.
                    gendialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
