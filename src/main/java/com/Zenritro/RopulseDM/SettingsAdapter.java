/*
 * Binds a list of rps items to recycled settings_row views for the rpSettingsActivity editor.
 * Every row holds all of its widgets at once, and getView sets the visibility of each from the
 * item's kind, so a recycled row never keeps a widget from the item it showed before. Row ids are
 * simply positions, and the records and scan buttons carry the item or its ID as a view tag, so a
 * click on them can be traced back to its row.
 */
package com.Zenritro.RopulseDM;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * The editor's rows: headings (with the record-choosing or scan button where the heading has
 * one), booleans with a check box, the image row with the stored picture and every other field
 * with its display string.
 */
public class SettingsAdapter extends BaseAdapter {

	private rpSettingsActivity ca;
	private List<rps> data;

	public SettingsAdapter(rpSettingsActivity a, List<rps> data) {
		this.ca = a;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public rps getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when given; otherwise one is inflated without attaching it,
		// since the ListView does the attaching.
		if (convertView == null)
			convertView = LayoutInflater.from(ca).inflate(R.layout.settings_row, parent, false);

		rps item = getItem(position);

		TextView name = (TextView) convertView.findViewById(R.id.sr_name);
		name.setText(item.name);
		name.setTypeface(null, item.isHeading() ? Typeface.BOLD : Typeface.NORMAL);

		TextView value = (TextView) convertView.findViewById(R.id.sr_value);
		// Visibility and text are both set on every call, so a reused row cannot show the previous
		// item's value.
		value.setVisibility(item.hasDisplayString() ? View.VISIBLE : View.GONE);
		value.setText(item.getDisplayString());

		CheckBox check = (CheckBox) convertView.findViewById(R.id.ll_checkbox);
		check.setVisibility(item.isBooleanType() ? View.VISIBLE : View.GONE);
		check.setChecked(item.getBoolean());

		// The image field holds a file name in the files dir.
		ImageView image = (ImageView) convertView.findViewById(R.id.sr_image);
		// The file is built for every row, but the picture appears only for IMAGE items whose name
		// points to an existing file; a missing file simply hides the image.
		File picture = new File(ca.getFilesDir(), item.getString());
		if (item.type == rpst.IMAGE && picture.isFile()) {
			image.setImageBitmap(BitmapFactory.decodeFile(picture.getPath()));
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}

		View records = convertView.findViewById(R.id.sr_records);
		// Session and flushing headings get the records button, and its tag carries the whole
		// item.
		records.setVisibility(item.type == rpst.ROPULS_SESSION_CATEGORY || item.type == rpst.ROPULS_FLUSHING_CATEGORY ? View.VISIBLE : View.GONE);
		records.setTag(item);

		View scan = convertView.findViewById(R.id.sr_scan);
		scan.setVisibility(item.type == rpst.SCAN_CATEGORY ? View.VISIBLE : View.GONE);
		// Scan headings get the scan button, whose tag is the item's ID boxed as an Integer.
		scan.setTag(Integer.valueOf(item.getID()));

		return convertView;
	}
}
