package mobi.zalravo.android.smartliveapp;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
