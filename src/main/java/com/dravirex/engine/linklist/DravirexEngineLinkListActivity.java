/*
 * Shows a list of links passed in through the Intent. The list is sorted by its localized text,
 * and tapping a row opens that row's localized URL in whatever app handles ACTION_VIEW. The titled
 * action bar has an up arrow that acts as back. The extras must hold a serializable ArrayList
 * under "items" and a string under "title".
 */
package com.dravirex.engine.linklist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DravirexEngineLinkListActivity extends SherlockActivity {

	ListView listView;
	ArrayList<DravirexEngineLinkListModel> items = new ArrayList<DravirexEngineLinkListModel>();
	
	/**
	 * The action bar's home (up) arrow behaves like the back button. Every other menu item goes to
	 * the superclass.
	 */
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean returnValue = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	};
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.linklist);
	
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		try {
			// The list arrives as Serializable, so it is cast unchecked. If reading, casting or
			// sorting throws, the exception is only printed, and items stays empty, leaving the
			// list blank.
			ArrayList<DravirexEngineLinkListModel> tmp = (ArrayList<DravirexEngineLinkListModel>) getIntent().getExtras().getSerializable("items");
			Collections.sort(tmp, new Comparator<DravirexEngineLinkListModel>() {
				@Override
				public int compare(DravirexEngineLinkListModel item1, DravirexEngineLinkListModel item2){
				    // Entries with null text sort after all others, and other texts use
				    // case-sensitive String order. For example, "b", null, "Z", "a" becomes "Z",
				    // "a", "b", null, because uppercase letters come before lowercase ones.
				    if (item1.getText() == null) return item2.getText() == null ? 0 : 1;
				    if (item2.getText() == null) return -1;
				    return item1.getText().compareTo(item2.getText());
				}   
			});
			items.addAll(tmp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String title = getIntent().getExtras().getString("title");
		getSupportActionBar().setTitle(title);
		
		listView = (ListView) findViewById(R.id.list);
		
		// The adapter and the click handler share the same sorted items list, so a row position
		// indexes straight into it.
		DravirexEngineLinkListAdapter adapter = new DravirexEngineLinkListAdapter(this, android.R.id.text1, items);
		listView.setAdapter(adapter);
		
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
				DravirexEngineLinkListModel item = items.get(position);
				// getUrl picks the URL for the current language, falling back to the default url
				// field.
				String url = item.getUrl();
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
		});
		
	}
}
