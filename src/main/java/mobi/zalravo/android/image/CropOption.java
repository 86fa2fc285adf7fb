package mobi.zalravo.android.image;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One crop app offered to the user: its label, icon and the intent that starts it.
 */
public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
