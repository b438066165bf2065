package xyz.privoro.ember;

import com.google.android.gms.maps.model.LatLng;

/**
 * Headings and offsets on a spherical earth, used to draw a generator's shots.
 */
public class SphericalUtil {
	/**
	 * This is the mean earth radius in metres, so distances are in metres.
	 */
	static final double EARTH_RADIUS = 6371009;

	/** The initial heading from one point to another, in degrees from north, -180 to 180. */
	public static double computeHeading(LatLng from, LatLng to) {
		double fromLat = Math.toRadians(from.latitude);
		double toLat = Math.toRadians(to.latitude);
		// A raw longitude difference is fine across ±180 because only its sine and cosine are
		// used.
		double dLng = Math.toRadians(to.longitude - from.longitude);
		double heading = Math.atan2(Math.sin(dLng) * Math.cos(toLat),
				Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng));
		// atan2 gives -180 to 180 inclusive, and the wrap turns exactly 180 into -180.
		return MathUtil.wrap(Math.toDegrees(heading), -180, 180);
	}

	/** The point at a distance in metres from a start along a heading in degrees. */
	public static LatLng computeOffset(LatLng from, double distance, double heading) {
		// This is the angular distance in radians: 1000 m gives about 0.000157.
		double angle = distance / EARTH_RADIUS;
		double bearing = Math.toRadians(heading);
		double fromLat = Math.toRadians(from.latitude);
		double fromLng = Math.toRadians(from.longitude);
		double lat = Math.asin(Math.sin(fromLat) * Math.cos(angle) + Math.cos(fromLat) * Math.sin(angle) * Math.cos(bearing));
		double lng = fromLng + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(fromLat),
				Math.cos(angle) - Math.sin(fromLat) * Math.sin(lat));
		// asin already keeps latitude within -90 to 90, so only longitude is wrapped.
		return new LatLng(Math.toDegrees(lat), MathUtil.wrap(Math.toDegrees(lng), -180, 180));
	}
}
