/*
 * Shows a list of strings, inflating each row from the layout id passed as resource. Each row
 * hides its check icon unless its position is the one last given to setSelected.
 */
package com.zalnolin.mazsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomListviewAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;
	/**
	 * This layout must contain views tagged mazsdk_sharingdialog_checkedtextid and
	 * mazsdk_sharingdialog_checkedicon, or getView throws a NullPointerException.
	 */
	private int mCheckBoxLayoutId = -1;
	/**
	 * -1 matches no row, so until setSelected is called every row hides its icon.
	 */
	private int mSelectedPos = -1;

	public CustomListviewAdapter(Context context, int resource,
			ArrayList<String> values) {
		super(context, resource, values);
		mCheckBoxLayoutId = resource;
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// A position outside values gets null instead of a row.
		if ((position >= 0)&&(values.size()>position))
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(mCheckBoxLayoutId, parent, false);
			TextView checkTextView = (TextView) rowView
					.findViewWithTag("mazsdk_sharingdialog_checkedtextid");
			ImageView checkIconView = (ImageView) rowView
					.findViewWithTag("mazsdk_sharingdialog_checkedicon");
			checkTextView.setText(values.get(position));
			// only the selected row keeps its check icon
			if (mSelectedPos != position) {
				checkIconView.setVisibility(View.INVISIBLE);
			}
		}
		return rowView;
	}

	public void setSelected(View v, int position) {
		// Only stores the position; rows already on screen keep their icon state until getView
		// runs for them again.
		mSelectedPos = position;
	}

}
