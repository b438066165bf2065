package xyz.privoro.ember;

import android.content.Context;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The base map of theme "1": Google's mixed (satellite with roads and labels) tiles, 256 pixels
 * square, addressed by x, y and zoom.
 */
public class GoogleMixedTileProvider extends UrlTileProvider {
	private static final String MIXED_TILE_URL = "https://mt1.google.com/vt/lyrs=y&x=%d&y=%d&z=%d";

	/**
	 * The context is not read here; every tile is 256 by 256 pixels, the size the x, y and zoom
	 * addressing uses.
	 */
	public GoogleMixedTileProvider(Context context) {
		super(256, 256);
	}

	@Override
	public URL getTileUrl(int x, int y, int zoom) {
		try {
			// Locale.US keeps the digits ASCII on any device locale, for example tile 3, 5 at zoom
			// 4 gives x=3&y=5&z=4.
			return new URL(String.format(Locale.US, MIXED_TILE_URL, x, y, zoom));
		} catch (MalformedURLException e) {
			// A null URL tells the map there is no tile for this place.
			return null;
		}
	}
}
