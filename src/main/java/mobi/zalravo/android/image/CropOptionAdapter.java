/*
 * Binds a list of CropOption entries to rows of the crop_selector layout, showing each entry's
 * icon and title. getView reuses the row the list hands back when there is one and inflates a new
 * row only otherwise.
 */
package mobi.zalravo.android.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.zalravo.android.smartliveapp.R;

/**
 * Rows of crop apps, each with its icon and name.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	private LayoutInflater mInflater;

	public CropOptionAdapter(Context context, List<CropOption> options) {
		super(context, R.layout.crop_selector, options);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		// Passing group with attach false gives the row the parent's layout params without adding
		// it; the list adds the row itself.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.crop_selector, group, false);
		CropOption item = getItem(position);
		// A null item leaves a reused row with its earlier icon and name.
		if (item != null) {
			((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(item.title);
		}
		return convertView;
	}
}
