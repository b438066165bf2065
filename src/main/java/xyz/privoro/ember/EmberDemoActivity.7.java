package xyz.privoro.ember;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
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
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;

public class EmberDemoActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

//New messages, score check and mock location setting check
private class getNewMapMessages extends Handler {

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
				// The offset is lmucurrent parsed with the month-name pattern and sent back with
				// the numeric pattern. A value that does not match lmuformat throws, and this tick
				// sends nothing.
				String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&lat=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLatitude()), "UTF-8") + "&long=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLongitude()), "UTF-8") + "&offset=" + lmuformatss.format(lmuformat.parse(lmucurrent)); 
				powergridHTTPSAdapter task = new powergridHTTPSAdapter();
				task.execute(context, url, urlParameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // Rescheduling happens even when there is no location fix or the request throws, so
        // polling keeps going every 15 seconds until disable is called.
        if (!disabled) {
	        sendEmptyMessageDelayed(0, 15 * 1000);
        }
    }
    
    /**
     * Only stops the next reschedule. A message already queued still runs once, and then the chain
     * ends.
     */
    public void disable() {
    	disabled = true;
    }
    
    /**
     * Each call queues one more message. Calling enable while the chain is still running starts a
     * second, parallel chain.
     */
    public void enable() {
    	disabled = false;
    	sendEmptyMessageDelayed(0, 15 * 1000);
    }

}

private class getScore extends Handler {

	boolean disabled=false;
	private WeakReference<Context> mContext;
	
    public getScore(Context context) {
    	mContext = new WeakReference<Context>(context);
    }

    @Override
    public void handleMessage(Message msg) {
    	Context context = mContext.get();
		try {
			URL url = new URL("https://game-server.example/score.php");
			String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8"); 
			powergridHTTPSAdapter task = new powergridHTTPSAdapter();
			task.execute(context, url, urlParameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
        if (!disabled) {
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
			// Sends nothing if there are no generators or no fix. The 5 second reschedule below
			// still happens in both cases.
			if (!genarray.isEmpty() && currentcoordinates != null) {
				ArrayList<String> genidlist = new ArrayList<String>();
				for (int g = 0; g < genarray.size(); g++) {
				Generator selectedgen = (Generator) genarray.get(g);
					genidlist.add(selectedgen.genid);
				}
		    	// The generator ids go out as one JSON array string, in the same order as
		    	// genarray, for example ["a","b"].
		    	JSONArray genidJsonArray = new JSONArray(genidlist);
		    	try {
					URL url = new URL("https://game-server.example/drawupdate.php");
					String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&genids=" + URLEncoder.encode(String.valueOf(genidJsonArray.toString()), "UTF-8") + "&lat=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLatitude()), "UTF-8") + "&long=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLongitude()), "UTF-8"); 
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

	boolean disabled=false;
	private WeakReference<Context> mContext;
	
    public checkMockLocationEnabled(Context context) {
    	mContext = new WeakReference<Context>(context);
    }

    @Override
    public void handleMessage(Message msg) {
    	final Context context = mContext.get();
		try {
			// Warns at most once while a dialog is open. The flag is cleared only when the dialog
			// is dismissed, and dismissing it also finishes the activity.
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
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Any dismissal, whether by the OK button or otherwise, closes the
						// activity.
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
		int firstrun=1;
		boolean disabled=false;
		/**
		 * Read once when the handler is built. If no fix exists yet, this is null, so the first
		 * distance call throws and the catch below replaces it with the current fix.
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
					// Resets the reference point so that later runs can measure distance again.
					// haversinem stays 0 here, so a redraw only happens if this is still the first
					// run.
					loadedcoordinates=currentcoordinates;
				};
				// Asks for new entities only on the first run, or after moving more than 100 m
				// from the last point drawn, and never on every 5 second tick.
				if (haversinem > 100 || firstrun == 1) {
					try {
						URL url = new URL("https://game-server.example/draw.php");
						String urlParameters = "token=" + URLEncoder.encode(sessionkey, "UTF-8") + "&lat=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLatitude()), "UTF-8") + "&long=" + URLEncoder.encode(String.valueOf(currentcoordinates.getLongitude()), "UTF-8"); 
						powergridHTTPSAdapter task = new powergridHTTPSAdapter();
						task.execute(context, url, urlParameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The reference point moves only when a request was issued. Small drifts
					// therefore add up until they pass 100 m from this point.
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

	private BroadcastReceiver batteryInfoReceiver;
	
	public static class HaversineAlgorithm {

	    /**
	     * Equatorial radius in kilometres. A sphere of this radius stands in for the Earth, so
	     * results slightly overstate distances toward the poles.
	     */
	    static final double _eQuatorialEarthRadius = 6378.137;
	    static final double _d2r = Math.PI / 180.0;

	    /**
	     * Truncates toward zero after scaling kilometres to metres, so 0.0999 km becomes 99 m, and
	     * any distance under one metre becomes 0.
	     */
	    public int HaversineInM(double lat1, double long1, double lat2, double long2) {
	        return (int) (1000d * HaversineInKM(lat1, long1, lat2, long2));
	    }

	    public double HaversineInKM(double lat1, double long1, double lat2, double long2) {
	        double dlong = (long2 - long1) * _d2r;
	        double dlat = (lat2 - lat1) * _d2r;
	        // The haversine term: a is the square of half the chord length between the two points
	        // on a unit sphere, so it stays between 0 and 1 for valid latitudes and longitudes.
	        double a = Math.pow(Math.sin(dlat / 2.0), 2.0) + Math.cos(lat1 * _d2r) * Math.cos(lat2 * _d2r) * Math.pow(Math.sin(dlong / 2.0), 2.0);
	        // c is the central angle in radians. For two points 0.001 degrees of latitude apart, c
	        // is about 1.745e-5, which gives roughly 0.111 km on the 6378.137 km radius.
	        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
	        double d = _eQuatorialEarthRadius * c;
	        return d;
	    }

	}
	
	public static class batteryInfoReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The plugged extra is compared with 1 and 0. Any other value, including the -1
			// default when the extra is missing, leaves pluggedIn unchanged.
			int plugged = intent.getIntExtra("plugged", -1);
			// Acts only when the state changes, so repeated broadcasts with the same plug state do
			// nothing.
			if (plugged == 1 && pluggedIn==false) {
				pluggedIn = true;
				handlePlug(context);
			} else if (plugged == 0 && pluggedIn==true) {
				pluggedIn = false;
				// Closes the most recently opened generator dialog when power is removed.
				// gendialog stays null until a marker has been clicked.
				if (gendialog != null) {
					gendialog.dismiss();
				}
			};
		}
    }
	
	private static ArrayList<EmberDemoActivity.Generator> genarray;
	private static Dialog gendialog;
	
	public static class generatorClickListener implements GoogleMap.OnMarkerClickListener{
		
		private WeakReference<Context> mContext;
		
		public generatorClickListener(Context context){
	    	mContext = new WeakReference<Context>(context);
	    }
		
		@Override
		public boolean onMarkerClick(Marker marker) {
			final Context context = mContext.get();
			playSoundDelayed(3,0);
			// Matches the marker to a generator by marker id. A click on a marker that is not in
			// genarray opens no dialog.
			for (int g = 0; g < genarray.size(); g++) {
				if (genarray.get(g).markerId().equals(marker.getId())) {
					final Generator focusedgen = (Generator) genarray.get(g);
					// This replaces the shared static dialog reference, so unplugging and Cancel
					// act only on the dialog that was opened last.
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
					energystatus.setText("Energy: " + Integer.toString(focusedgen.genenergy));
					capacitorstatus.setText(Integer.toString(focusedgen.gencapacitors) + "/" + Integer.toString(focusedgen.gencapacitorsmax));
					capacitorhealth.setMax(focusedgen.gencapacitorsmax);
					capacitorhealth.setProgress(focusedgen.gencapacitors);
					capacitorhealth.getProgressDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
					try {
						// All four effect times use the numeric pattern. If any one of them fails
						// to parse, none of the effect icons are set.
						Date geneffectempdate = lmuformatss.parse(focusedgen.geneffectemp);
						Date geneffectflaresdate = lmuformatss.parse(focusedgen.geneffectflares);
						Date geneffectaugsdate = lmuformatss.parse(focusedgen.geneffectaugs);
						Date geneffectdeltadate = lmuformatss.parse(focusedgen.geneffectdelta);
						Calendar c = new GregorianCalendar(); 
						Calendar cdelta = new GregorianCalendar(); 
						// The EMP, flares and augs effects count as active when set within the
						// last 15 minutes. The delta effect uses a 5 day window instead.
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
					// In this dialog, the upgrade and overload actions are shown as Remote and
					// disabled. Only Report and Cancel respond.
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
									        // Converts the checked id to a child index and back,
									        // to reach the button. If nothing is checked, the
									        // lookup yields null, the cast or getText throws, and
									        // the report dialog stays open.
									        int radioId = reportRadioGroup.indexOfChild(radioButton);
									        RadioButton btn = (RadioButton) reportRadioGroup.getChildAt(radioId);
									        String report = (String) btn.getText().toString();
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
			// Returning true consumes every marker click, including ones that match no generator,
			// so the map's default marker behaviour never runs.
			return true;
		};
		
	}

	// Posts the request and returns the response body, or null when the request fails
	public class powergridServerMessagesPost extends AsyncTask<HttpPost, Void, String> {
		@Override
		protected String doInBackground(HttpPost... params) {
			InputStream inputStream = null;
			String result = null;
			HttpPost httppost = params[0];
			try {
				HttpClient client = new DefaultHttpClient(new BasicHttpParams());
				HttpEntity entity = client.execute(httppost).getEntity();
				inputStream = entity.getContent();
				// Decodes the body as UTF-8 and adds a newline after every line, so a non-empty
				// body always ends with a newline.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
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
				// The stream is closed in every case, and a failure while closing is ignored, so
				// the result already read is still returned.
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
			// A request that fails and an empty body are treated the same, and both show the
			// offline line in the chat.
			if (result == null || result.isEmpty()) {
				hudchat.append("[ Offline: Failed to contact Ember server ]\r\n");
			}
		}
	}
	
	/**
	 * This is the month-name pattern, for example 2020-Jan-05 10:00:00, and it is used only to
	 * read lmucurrent. lmuformatss holds the numeric form, for example 2020-01-05 10:00:00.
	 */
	private static SimpleDateFormat lmuformat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
	private static SimpleDateFormat lmuformatss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Every request sends this as the token. While it is null, URLEncoder.encode throws, and the
	 * request is skipped for that tick.
	 */
	private static String sessionkey=null;
	private static String lmucurrent;
	private static TextView hudchat;
	
	/**
	 * Holds the last plug state that was seen, so that plug and unplug handling runs only on
	 * transitions.
	 */
	private static boolean pluggedIn = false;
	private static boolean mockLocationWarned=false;

}
