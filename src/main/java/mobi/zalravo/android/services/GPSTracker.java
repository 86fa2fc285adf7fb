package mobi.zalravo.android.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import mobi.zalravo.android.smartliveapp.R;

/**
 * Reads the last known location of the GPS or network provider when it is made. Latitude and
 * longitude stay 0 when there is no fix.
 */
public class GPSTracker {

	private Context context;
	private boolean canGetLocation = false;
	private double latitude = 0;
	private double longitude = 0;

	public GPSTracker(Context context) {
		this.context = context;
		getLocation();
	}

	private void getLocation() {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			canGetLocation = isGPSEnabled || isNetworkEnabled;
			// The GPS fix is preferred; the network one is used when GPS has none.
			Location location = null;
			if (isGPSEnabled)
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null && isNetworkEnabled)
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} catch (Exception e) {
			// Without the location permission no provider can be read.
			canGetLocation = false;
			e.printStackTrace();
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/*
	 * Dialog offering the location settings. context must be an Activity.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.gps_loc);
		alertDialog.setMessage("Your location is not available. Turn on location in the settings?");
		alertDialog.setPositiveButton(R.string.setting_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
}
