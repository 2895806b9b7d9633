/*
 * Lets the user pick either a whole region or one of its sub-regions and hands the pick back to
 * the calling screen. onCreate reads the region id and name from the intent, fills the shared
 * objects list from the database and binds it to a list adapter that builds its rows in code. The
 * list order is fixed: a header, at most one region row in section 0, a second header, then
 * sub-region rows in section 1. A click on a non-header row returns regionID, plus subRegionID for
 * section 1, with RESULT_OK and closes the screen.
 */
package com.dravirex.engine.subregionactivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexEngineSubRegionActivity extends SherlockActivity
{
	/**
	 * Filled before the adapter is created; the adapter and the click handler share this list, so
	 * a list position maps to the same entry in both.
	 */
	private ArrayList<DravirexEngineSubRegion> objects = new ArrayList<DravirexEngineSubRegion>();
	private SubRegionListAdapter subRegionListAdapter;
	private ListView subRegionListView;

	/**
	 * Never null after onCreate, so the query bind arguments are never null either.
	 */
	private String selectedRegionID;
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean superOnOptionsItemSelected = false;
		
		// The up arrow enabled in onCreate closes the screen without setting a result, so the
		// caller sees RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			superOnOptionsItemSelected = true;
		}
		else
		{
			superOnOptionsItemSelected = super.onOptionsItemSelected(item);
		}
		
		return superOnOptionsItemSelected;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		selectedRegionID = getIntent().getStringExtra("regionID");
		
		if (selectedRegionID == null)
		{
			selectedRegionID = "";
		}
		
		String regionName = getIntent().getStringExtra("regionName");
		
		getSupportActionBar().setTitle(regionName);
		
		// Inflated without a parent and set as content only at the end, once the list is filled
		// and wired.
		LinearLayout linearLayout = (LinearLayout)View.inflate(DravirexEngineSubRegionActivity.this, R.layout.subregion_layout, null);
		subRegionListView = (ListView) linearLayout.findViewById(R.id.subregionList);
		
		// A database error is only printed; the screen still opens with whatever rows were added
		// before the failure.
		try
		{
			getSubRegionsFromDatabase();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		subRegionListAdapter = new SubRegionListAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, objects);
		subRegionListView.setAdapter(subRegionListAdapter);

		subRegionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Header rows are ignored on click.
				if (!objects.get(position).isSectionHeader())
				{
					Intent returnIntent = new Intent();
					
					// Section 0 is the whole-region row, so its own id is returned as the region;
					// a section 1 row returns the current region plus the chosen sub-region id.
					if(objects.get(position).getSection() == 0)
					{
						returnIntent.putExtra("regionID", objects.get(position).getId());
					}
					else
					{
						returnIntent.putExtra("regionID", selectedRegionID);
						returnIntent.putExtra("subRegionID", objects.get(position).getId());
					}
					
					returnIntent.putExtra("click", "selectSubregion");
					
					setResult(RESULT_OK, returnIntent); 
					
					finish();
				}
			}
		});

		setContentView(linearLayout);

	}

	@Override
	public void onBackPressed()
	{
		// Back behaves like the up arrow: finish with no result.
		finish();
	}

	@Override
	public String toString()
	{
		return "Activity [" + DravirexEngineSubRegionActivity.class.getSimpleName() + "]";
	}
	
	/**
	 * Builds the whole list in display order, closes the database, then records a screen view
	 * named after the region row.
	 */
	private void getSubRegionsFromDatabase() throws Exception
	{
		DravirexEngineSubRegion wholeRegionHeader = new DravirexEngineSubRegion(getString(R.string.select_whole_region), true);
		objects.add(wholeRegionHeader);
		
		// Matches the region through tours or POIs linked by the region-subregion table, with the
		// title in the current language. ORDER BY and LIMIT apply to the whole UNION, so at most
		// one region row is added.
		String regionSQLString = "SELECT DISTINCT SR.ID,SRT.TITLE " 
								+ "FROM DRAVIREX_TOURS ST "
								+ "JOIN DRAVIREX_REGION_SUBREGION SRR ON ST.SUBREGION_ID = SRR.SUBREGION_ID "
								+ "JOIN DRAVIREX_REGION SR ON SR.ID = SRR.REGION_ID "
								+ "JOIN DRAVIREX_REGION_TRANSLATION SRT ON SR.ID= SRT.ID "
		        				+ "WHERE SRT.LANG=? AND SR.ID=? "
		        				+ "UNION " 
		        				+ "SELECT DISTINCT SR.ID,SRT.TITLE "
		        				+ "FROM DRAVIREX_POIS SPOIS "
		        				+ "JOIN DRAVIREX_REGION_SUBREGION SRR ON SPOIS.SUBREGION_ID = SRR.SUBREGION_ID "
		        				+ "JOIN DRAVIREX_REGION SR ON SR.ID = SRR.REGION_ID "
		        				+ "JOIN DRAVIREX_REGION_TRANSLATION SRT ON SR.ID= SRT.ID "
		        				+ "WHERE SRT.LANG=? AND SR.ID=? "
		        				+ "ORDER BY SRT.TITLE "
		        				+ "LIMIT 1"; 

		Log.v("EngineSubRegionActivity", "regionSQLString " + regionSQLString);
		
		String lang = DravirexEngineCoreUtils.getSupportedLanguages();
		
		// Bind order follows the placeholders: language then region id, once for each UNION
		// branch.
		Cursor regionTitleStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString, new String[] { lang, selectedRegionID, lang, selectedRegionID });

		//Add regions first
		while (regionTitleStmt.moveToNext())
		{
			DravirexEngineSubRegion region = new DravirexEngineSubRegion(); 
			region.setId(regionTitleStmt.getString(0));
			region.setTile(regionTitleStmt.getString(1));
			region.setSection(0);
			objects.add(region);
		}

		regionTitleStmt.close();
		
		DravirexEngineSubRegion subRegionHeader = new DravirexEngineSubRegion(getString(R.string.selecte_single_area), true);
		objects.add(subRegionHeader);

		// Sub-regions of this region that hold at least one published tour or POI in the current
		// language; publish state is joined by item id and filtered by item type. UNION drops a
		// sub-region found through both tours and POIs, and the result is sorted by title.
		String subRegionSQLString = "SELECT DISTINCT SS.ID,SST.TITLE " 
									+ "FROM DRAVIREX_TOURS ST "
									+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID "
									+ "JOIN DRAVIREX_REGION_SUBREGION SRR ON ST.SUBREGION_ID = SRR.SUBREGION_ID "
									+ "JOIN DRAVIREX_REGION SR ON SR.ID = SRR.REGION_ID "
									+ "JOIN DRAVIREX_SUBREGION SS ON SS.ID= SRR.SUBREGION_ID "
									+ "JOIN DRAVIREX_SUBREGION_TRANSLATION SST ON SS.ID= SST.ID "
	        						+ "WHERE SST.LANG=? AND SPS.LANG = ? "
	        						+ "  AND SR.ID=? "
	        						+ "AND SPS.ITEM_TYPE = 'Tour' "
	        						+ "AND SPS.PUBLISHED = 1 "
	        						+ "UNION " 
	        						+ "SELECT DISTINCT SS.ID,SST.TITLE "
	        						+ "FROM DRAVIREX_POIS SPOIS "
	        						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID =SPOIS.ID "
	        						+ "JOIN DRAVIREX_REGION_SUBREGION SRR ON SPOIS.SUBREGION_ID = SRR.SUBREGION_ID "
	        						+ "JOIN DRAVIREX_REGION SR ON SR.ID = SRR.REGION_ID "
	        						+ "JOIN DRAVIREX_SUBREGION SS ON SS.ID= SRR.SUBREGION_ID "
	        						+ "JOIN DRAVIREX_SUBREGION_TRANSLATION SST ON SS.ID= SST.ID "
	        						+ "WHERE SST.LANG=? "
	        						+ " AND SPS.LANG = ? "
	        						+ "  AND SR.ID=?  "
	        						+ "AND SPS.ITEM_TYPE = 'POI' "
	        						+ "AND SPS.PUBLISHED = 1 "
	        						+ "ORDER BY SST.TITLE"; 

		Log.v("EngineSubRegionActivity", "subRegionSQLString "+subRegionSQLString);
		
		// Six arguments: subregion language, publish language and region id, repeated for the POI
		// branch.
		Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(subRegionSQLString, new String[] { lang, lang, selectedRegionID, lang, lang, selectedRegionID });

		//now add subregions
		while (stmt.moveToNext())
		{
			DravirexEngineSubRegion region = new DravirexEngineSubRegion(); 
			region.setId(stmt.getString(0));
			region.setTile(stmt.getString(1));
			region.setSection(1);
			objects.add(region);
		}

		stmt.close();

		// Runs only after both cursors are closed.
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		
		// Index 1 always exists, since two headers were added. It is the region row when the first
		// query found one; with no region row, index 1 is the second header and its title is what
		// gets tracked.
		String region = objects.get(1).getTile();
        DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/subregion_android?region=" + region);
	}
	
	
	
	/**
	 * The list is kept in its own field instead of going to the super constructor, so getCount is
	 * overridden to report its size and getView reads rows from that field.
	 */
	private class SubRegionListAdapter extends ArrayAdapter<DravirexEngineSubRegion>
	{
		private ArrayList<DravirexEngineSubRegion> objects;

		public SubRegionListAdapter(Context context, int textViewResourceId, ArrayList<DravirexEngineSubRegion> objects)
		{
			super(context, textViewResourceId);
			this.objects = objects;
		}

		@Override
		public int getCount()
		{
			return this.objects.size();
		}

		/**
		 * A new cell is built when there is nothing to recycle. A recycled cell is reused when it
		 * holds the matching child (id 1 for items, 999 for headers); otherwise it is rebuilt.
		 * Example: a header cell recycled for an item row has no child with id 1, so
		 * createListItem clears and rebuilds it.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			LinearLayout cellLinearLayout = null;

			if (convertView == null)
			{
				Log.v("EngineSubRegionActivity", "Create view");
				cellLinearLayout = new LinearLayout(getApplicationContext());
				cellLinearLayout.setTag("cell_tag_" + position);
				cellLinearLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10));
				cellLinearLayout.setBackgroundColor(Color.WHITE);

				if (!this.objects.get(position).isSectionHeader())
				{
					createListItem(position, cellLinearLayout);
				}
				else
				{
					// Headers get a smaller top padding (5dp instead of 10dp) than item rows.
					cellLinearLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
					createHeader(position, cellLinearLayout);
				}
			}
			else
			{
				cellLinearLayout = (LinearLayout) convertView;

				if (!this.objects.get(position).isSectionHeader())
				{
					TextView cellCaptionTextView = (TextView) cellLinearLayout.findViewById(1);

					if (cellCaptionTextView != null)
					{
						cellCaptionTextView.setText(this.objects.get(position).getTile());
					}
					else
					{
						createListItem(position, cellLinearLayout);
					}
				}
				else
				{
					TextView reagionHeaderTextView = (TextView) cellLinearLayout.findViewById(999);

					if (reagionHeaderTextView != null)
					{
						reagionHeaderTextView.setText(this.objects.get(position).getTile());
					}
					else
					{
						createHeader(position, cellLinearLayout);
					}
				}
			}

			return cellLinearLayout;
		}

		private void createListItem(int position, LinearLayout cellLinearLayout)
		{
			// Clearing and resetting padding and minimum height undoes a former header layout when
			// a recycled cell is turned into an item.
			cellLinearLayout.removeAllViews();
			cellLinearLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10));
			cellLinearLayout.setMinimumHeight(0);
			
			// The first matching state wins: selected or pressed shows the standard color, and the
			// last entry shows white only when the row is neither selected, focused nor pressed.
			StateListDrawable cellSelectionStateList = new StateListDrawable();
			cellSelectionStateList.addState(new int[]
			{ android.R.attr.state_selected }, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
			cellSelectionStateList.addState(new int[]
			{ android.R.attr.state_pressed }, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
			cellSelectionStateList.addState(new int[]
			{ -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, new ColorDrawable(Color.WHITE));

			cellLinearLayout.setBackgroundDrawable(cellSelectionStateList);

			TextView cellCaptionTextView = new TextView(getApplicationContext());
			// getView looks for this id on reuse, so it must stay distinct from the header id 999.
			cellCaptionTextView.setId(1);

			// layouts
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			cellCaptionTextView.setLayoutParams(params);

			cellCaptionTextView.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
			cellCaptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			cellCaptionTextView.setTextColor(Color.BLACK);
			cellCaptionTextView.setGravity(Gravity.CENTER_VERTICAL);
			cellCaptionTextView.setText(this.objects.get(position).getTile());
			// One line only, with an ellipsis at the end for long titles.
			cellCaptionTextView.setLines(1);
			cellCaptionTextView.setEllipsize(TextUtils.TruncateAt.END);

			cellLinearLayout.addView(cellCaptionTextView);
		}

		private void createHeader(int position, LinearLayout cellLinearLayout)
		{
			cellLinearLayout.removeAllViews();

			cellLinearLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
			// A 20dp minimum height that createListItem resets to 0 when the cell is turned back
			// into an item.
			cellLinearLayout.setMinimumHeight(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 20));
			cellLinearLayout.setBackgroundColor(DravirexEngineCommon.DRAVIREX_HEADER_COLOR);

			TextView reagionHeaderTextView = new TextView(getApplicationContext());
			// Marker id that getView checks on reuse to recognise a header cell.
			reagionHeaderTextView.setId(999);

			// layouts
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			reagionHeaderTextView.setLayoutParams(params);

			reagionHeaderTextView.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
			reagionHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			reagionHeaderTextView.setTextColor(Color.WHITE);
			reagionHeaderTextView.setGravity(Gravity.CENTER_VERTICAL);
			reagionHeaderTextView.setText(this.objects.get(position).getTile());
			reagionHeaderTextView.setLines(1);
			// Black shadow with radius 3, shifted 1 pixel down, so the white text stands out on
			// the header color.
			reagionHeaderTextView.setShadowLayer(3, 0, 1, Color.BLACK);
			reagionHeaderTextView.setEllipsize(TextUtils.TruncateAt.END);

			cellLinearLayout.addView(reagionHeaderTextView);

		}
	}
}
