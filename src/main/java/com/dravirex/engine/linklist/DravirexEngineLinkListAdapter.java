/*
 * ArrayAdapter over link models that uses the platform's simple_list_item_1 row layout.
 */
package com.dravirex.engine.linklist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows each link's text in the row's text view. */
public class DravirexEngineLinkListAdapter extends ArrayAdapter<DravirexEngineLinkListModel> {

	private int textViewResourceId;

	public DravirexEngineLinkListAdapter(Context context, int textViewResourceId, List<DravirexEngineLinkListModel> items) {
		// The given id must name a TextView inside that layout, because getView looks it up there.
		super(context, android.R.layout.simple_list_item_1, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or recycles the row and fills it from toString. The next line
		// overwrites that text with getText.
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(textViewResourceId)).setText(getItem(position).getText());
		return row;
	}
}
