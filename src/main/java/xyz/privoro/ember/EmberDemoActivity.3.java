package xyz.privoro.ember;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player totals and widgets are static, shared by every instance of this activity.
 */
public class EmberDemoActivity extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private static int userenergy = 0;
	private static int userlifetimeenergy = 0;
	private static int userlevel = 1;
	private static int userxemps = 0;
	private static int userxdeltas = 0;
	private static int userxflares = 0;
	private static int userxaugs = 0;
	private static TextView LevelText;
	private static TextView EnergyText;
	private static Button empsEnabled;
	private static Button deltasEnabled;
	private static Button flaresEnabled;
	private static Button augsEnabled;

	/**
	 * Applies each entry of the "REWARDS" array to the static user totals, refreshes the labels
	 * and buttons, and shows a summary dialog per entry.
	 */
	private static void rewardsResponse(final Context context, JSONObject response) {
		JSONArray jArray;

		try {
			jArray = response.getJSONArray("REWARDS");

			for (int i = 0; i < jArray.length(); i++) {
				// Per-entry try: a malformed entry is skipped and the remaining entries are still
				// processed.
				try {
					JSONObject oneObject = jArray.getJSONObject(i);

					boolean valid = oneObject.getBoolean("valid");
					if (valid) {
						playSoundDelayed(4, 0);
					}

					// All counts are read before any state changes, so an entry missing a key
					// throws here and is skipped whole, with no partial update.
					int energyobtained = oneObject.getInt("energyobtained");
					int augsobtained = oneObject.getInt("augsobtained");
					int empsobtained = oneObject.getInt("empsobtained");
					int deltasobtained = oneObject.getInt("deltasobtained");
					int flaresobtained = oneObject.getInt("flaresobtained");

					// Each reward entry opens its own dialog, so several entries stack several
					// dialogs.
					final Dialog dialogGained = new Dialog(context, R.style.FullHeightDialog);
					dialogGained.setContentView(R.layout.gained);

					String gainedresulttext = "";

					if (energyobtained > 0) {
						// Snapshot taken before adding so the threshold check below can tell which
						// lines this gain crossed.
						final int initialuserlifetimeenergy = userlifetimeenergy;
						userenergy += energyobtained;
						userlifetimeenergy += energyobtained;
						EnergyText.setText("Current: " + Integer.toString(userenergy) + "\nLifetime: " + Integer.toString(userlifetimeenergy));
						gainedresulttext += "Energy: " + Integer.toString(energyobtained) + "\n";
						// One level per reward entry even if several thresholds are crossed at
						// once: lifetime 20 plus 200 passes both 25 and 150, but the level rises
						// by one only.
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
					TextView gainedresultview = (TextView) dialogGained.findViewById(R.id.gainedresulttext);
					gainedresultview.setText(gainedresulttext);

					// Totals of 100 or more show as "x99+". Buttons are only ever enabled here,
					// never disabled.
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
					dialogGained.show();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int[] range(int start, int stop)
	{
		// Return each number from start to stop in an array, like Python's range(start, stop+1)
		int[] range = new int[stop - start + 1];
		for(int i=start; i<=stop; i++) {
			range[i-start] = i;
		}
		return range;
	}

	public static int[] intersectSortedArrays(int[] a, int[] b)
	{
		// Return the intersection of the two SORTED arrays (ignores and does not return duplicates)
		int[] c = new int[Math.min(a.length, b.length)];
		int ci = 0;

		// Advances whichever side holds the smaller value; stops as soon as either array is used
		// up.
		for (int ai = 0, bi = 0; ai < a.length && bi < b.length;) {
			if (a[ai] < b[bi]) {
				ai++;
			} else if (a[ai] > b[bi]) {
				bi++;
			} else {
				// Because input is sorted, equal values arrive together, so comparing with the
				// last stored value is enough to drop duplicates; e.g. {1,1,2} and {1,1,3} give
				// {1}.
				if (ci == 0 || a[ai] != c[ci-1]) {
					c[ci++] = a[ai];
				}

				ai++;
				bi++;
			}
		}
		return Arrays.copyOfRange(c, 0, ci);
	}

}
