package xyz.privoro.ember;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONObject;

public class EmberDemoActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
        																							GoogleApiClient.OnConnectionFailedListener,
																												LocationListener {

	/**
	 * These fields are static, so they are shared by every instance of the activity and by the
	 * static nested classes such as Generator.
	 */
	private static GoogleMap map;

	private static String sessionkey = null;

	private static LatLng markerLoc;

	private static ArrayList<Marker> effectsarray;
	private static ArrayList<Generator> genarray;

	private static int userlifetimeenergy = 0;
	private static int userunconfirmedgens = 0;
	private static int userinvites = 0;
	private static String userfaction = null;
	private static boolean userredeemedordnance = true;

	private static int controlscore = 0;
	private static int invertersscore = 0;
	private static int wiredscore = 0;

	private Marker chevron = null;

	private static String news = "Loading";

	/**
	 * Turns every generator marker 5 degrees every 50 ms. Rotation wraps to 0 once it reaches 350,
	 * giving 72 steps, or about 3.6 s per full turn.
	 */
	private class generatorSpinHandler extends Handler {
  	boolean disabled = false;

	  @Override
	  public void handleMessage(Message msg) {
			for (int i = 0; i < EmberDemoActivity.genarray.size(); i++) {
				Generator genelement = EmberDemoActivity.genarray.get(i);
				genelement.rotate();
			}
	    // Only keep looping if not explicitly asked to stop
			if (!disabled) {
		    sendEmptyMessageDelayed(0, 50);
			}
	  }

		/**
		 * Only stops rescheduling. A message that is already queued still runs once more.
		 */
		public void disable() {
			disabled = true;
		}

		/**
		 * Posts a new tick without clearing queued ones. Calling this while the loop is still
		 * running starts a second chain of ticks.
		 */
		public void enable() {
			disabled = false;
	    sendEmptyMessageDelayed(0, 50);
		}
	}

	/**
	 * Same 5-degree, 50 ms spin as the generators, applied to effect markers.
	 */
	private class effectsSpinHandler extends Handler {
  	boolean disabled = false;

	  @Override
	  public void handleMessage(Message msg) {
			for (int i = 0; i < EmberDemoActivity.effectsarray.size(); i++) {
				Marker marker = EmberDemoActivity.effectsarray.get(i);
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
	    // Only keep looping if not explicitly asked to stop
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
	 * Polls the location once a second, keeps the player chevron at that spot, and centres the
	 * camera on it.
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
					chevron = map.addMarker(new MarkerOptions().position(markerLoc).flat(true).anchor((float)0.5,(float)0.5).icon(BitmapDescriptorFactory.fromResource(teamdrawable)));
				}
				CameraPosition position = map.getCameraPosition();

				// The camera moves only when its target differs from the fix, which avoids
				// restarting an animation every second while standing still.
				if ((position.target.latitude != location.getLatitude()) || (position.target.longitude != location.getLongitude())) {
					// The first fix jumps straight to zoom 18 with a 65-degree tilt and plays a
					// sound. Later fixes animate over 500 ms and keep the user's current tilt and
					// bearing.
					if (firstrun == 1) {
						CameraPosition newPosition = new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),(float)18,(float)65,position.bearing);
						CameraUpdate update = CameraUpdateFactory.newCameraPosition(newPosition);
						map.moveCamera(update);
						firstrun = 0;

						playSoundDelayed(36,500);
					}
					else {
						CameraPosition newPosition = new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),(float)18,(float)position.tilt,position.bearing);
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
	 * Info pager with four fixed pages: news, stats, ordnance and invite.
	 */
	private class infoPagerAdapter extends PagerAdapter {
  	private Context mContext;

  	public infoPagerAdapter(Context context) {
    	mContext = context;
  	}

  	@Override
  	public int getCount() {
    	return 4;
  	}

  	@Override
  	public Object instantiateItem(ViewGroup collection, int position) {
    	LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = null;
    	// Each page is inflated fresh and added to the container. The returned view is also the
    	// key that isViewFromObject compares against.
    	if (position == 0) {
    		layout = mInflater.inflate(R.layout.infopagernews, null);
				final TextView tv = (TextView)layout.findViewById(R.id.newstext);
				tv.setText(Html.fromHtml("<h1>Ember News</h1><br />"+news));
				tv.setTextColor(Color.WHITE);
      	collection.addView(layout, 0);
    	}
    	else if (position == 1) {
    		layout = mInflater.inflate(R.layout.infopagerstats, null);
				final TextView tv = (TextView)layout.findViewById(R.id.statstext);

				// Distance to the next level threshold. For example, 130 energy is below 150, so
				// 20 is left. A total of exactly 1000000 matches no branch and keeps 0.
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

				int totalscore = controlscore + invertersscore + wiredscore;
				int controlpercent = 0;
				int inverterspercent = 0;
				int wiredpercent = 0;
				// Skipped when no faction has scored, so the division never runs with zero. Each
				// share is rounded on its own, so the three need not sum to 100; for example,
				// scores 1, 1, 1 give 33% each.
				if (totalscore != 0) {
					controlpercent = Math.round((100.0f * controlscore) / totalscore);
					inverterspercent = Math.round((100.0f * invertersscore) / totalscore);
					wiredpercent = Math.round((100.0f * wiredscore) / totalscore);
				}
				// Twenty generators can be deployable at once, and unconfirmed ones count against
				// that.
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
				// The redeem button is enabled only when ordnance is still unredeemed. Otherwise
				// it keeps whatever state the layout gives it.
				if (userredeemedordnance == false) {
					dialogButtonRedeem.setEnabled(true);
				}
				dialogButtonRedeem.setOnClickListener(new View.OnClickListener() {
					@Override
				  public void onClick(View v) {
						playSoundDelayed(3,0);

						// The flag and the button are cleared before the request is sent, so
						// repeated taps cannot send a second redeem.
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
						// An empty field consumes no invitation and sends nothing.
						if (emailaddress.isEmpty()) {
							tv.setText(Html.fromHtml("<h1>Invite</h1><br />"+Integer.toString(userinvites)+" invitation(s) remaining. You must provide a valid email address."));
						}
						else {
							// The count is lowered locally before the server answers, so the
							// displayed count does not depend on the reply.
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
	    RelativeLayout layout = (RelativeLayout)object;
			View statstext = layout.getRootView().findViewById(R.id.statstext);
			View newstext = layout.getRootView().findViewById(R.id.newstext);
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
        return null;
    }
    @Override
    public void startUpdate(ViewGroup container) {
    }
	}

	/**
	 * Great-circle distance using the equatorial radius in kilometres.
	 */
	public static class HaversineAlgorithm
	{
		static final double _eQuatorialEarthRadius = 6378.1370D;
		static final double _d2r = (Math.PI / 180D);

		/**
		 * Truncates toward zero. For example, 0.001 degrees of latitude is about 0.1113 km, which
		 * gives 111 m.
		 */
		public int HaversineInM(double lat1, double long1, double lat2, double long2)
		{
			return (int) (1000D * HaversineInKM(lat1, long1, lat2, long2));
		}

		public double HaversineInKM(double lat1, double long1, double lat2, double long2)
		{
			double dlong = (long2 - long1) * _d2r;
			double dlat = (lat2 - lat1) * _d2r;
			double a = Math.pow(Math.sin(dlat / 2D), 2D) + Math.cos(lat1 * _d2r) * Math.cos(lat2 * _d2r)
					* Math.pow(Math.sin(dlong / 2D), 2D);
			// Using atan2 keeps c well conditioned for both very small and near-antipodal
			// distances.
			double c = 2D * Math.atan2(Math.sqrt(a), Math.sqrt(1D - a));
			double d = _eQuatorialEarthRadius * c;

			return d;
		}
	}

	/**
	 * One map generator. Its marker exists only after draw() has run.
	 */
	public static class Generator {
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

	  /**
	   * Identity is the server id alone, so two generators with the same id compare equal even if
	   * their other fields differ. hashCode follows the same rule, which keeps HashSet and HashMap
	   * lookups consistent.
	   */
	  @Override
	  public boolean equals(Object object) {
	    boolean isEqual = false;
	    if (object != null && object instanceof Generator) {
	      isEqual = this.genid.equals(((Generator)object).genid);
	    }
	    return isEqual;
	  }

	  @Override 
	  public int hashCode() {
			return this.genid.hashCode();
	  }

		public LatLng generatorPosition() {
			return new LatLng(genlat,genlong);
		}

		/**
		 * Adds a marker only for the four known factions. Any other faction leaves marker unset,
		 * so markerId() and erase() need a successful draw first.
		 */
		public void draw() {
			if (genfaction.equals("control")) {
				marker = map.addMarker(new MarkerOptions().position(new LatLng(genlat,genlong)).anchor((float)0.5,(float)0.5).icon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_control)));
			}
			else if (genfaction.equals("inverters")) {
				marker = map.addMarker(new MarkerOptions().position(new LatLng(genlat,genlong)).anchor((float)0.5,(float)0.5).icon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_inverters)));
			}
			else if (genfaction.equals("wired")) {
				marker = map.addMarker(new MarkerOptions().position(new LatLng(genlat,genlong)).anchor((float)0.5,(float)0.5).icon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_wired)));
			}
			else if (genfaction.equals("ai")) {
				marker = map.addMarker(new MarkerOptions().position(new LatLng(genlat,genlong)).anchor((float)0.5,(float)0.5).icon(BitmapDescriptorFactory.fromResource(R.drawable.generatorlight_ai)));
			}
		}

		public String markerId() {
			String id = marker.getId();			
			return id;
		}

		/**
		 * Same 5-degree step and wrap as the spin handlers. Exceptions, including an unset or
		 * removed marker, are ignored so the spin loop keeps going.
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

		public void erase() {
			marker.remove();
		}
	}

	/**
	 * Runs one form-encoded POST over TLS off the UI thread. execute() takes exactly three
	 * arguments in this order: a Context, a URL and an already URL-encoded parameter string. The
	 * result is null on any failure, and the JSON reply is routed by onPostExecute.
	 */
	public static class powergridHTTPSAdapter extends AsyncTask<Object, Void, JSONObject> {
		Context context;
		String urlParameters;

		@Override
		protected JSONObject doInBackground(Object... params) {
			JSONObject json = null;
			context = (Context)params[0];
			URL url = (URL)params[1];
			urlParameters = (String)params[2];

			try {
				// Setup SSL
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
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
				// A keystore must be loaded before entries can be set; loading with null creates
				// an empty one.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(keyStore);
				SSLContext securecontext = SSLContext.getInstance("TLS");
				securecontext.init(null, tmf.getTrustManagers(), null);
    	  // Setup connection
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();			
			  urlConnection.setSSLSocketFactory(securecontext.getSocketFactory());

			  urlConnection.setRequestMethod("POST");
			  urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			  // The length is the byte count of the parameter string. The callers URL-encode every
			  // value, so the body is plain ASCII and the byte count equals the character count.
			  urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			  urlConnection.setDoOutput(true);

			  DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			  wr.writeBytes(urlParameters);
			  wr.flush();
			  wr.close();
				// Get response
			  BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				StringBuilder total = new StringBuilder();
				String line;
				// Lines are joined without separators, which is harmless for JSON since newlines
				// are only whitespace there.
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				json = new JSONObject(total.toString());
			}
			catch (Exception e) {
			  e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				if (result.has("ASSETS")) {
					assetsResponse(context,result);
				}
				else if (result.has("MARKERS")) {
					markersResponse(context,result);
				}
				else if (result.has("MESSAGES")) {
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
