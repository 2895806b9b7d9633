/*
 * Shows a weather screen. It downloads an XML feed with basic credentials, reads either today's or
 * tomorrow's section, and fills text views, a four-day forecast row and a map image. onResume
 * starts a FetchWeatherData task only when nothing has loaded yet or the last load failed. That
 * task runs parsingXML off the UI thread, which stores its results in the fragment's fields. Its
 * onPostExecute then loads the map, calls normalLayout to draw those fields, and settles the day
 * state. The static fields day, currentDay and isToday hold the day requested and the day last
 * loaded, and the options menu switches between the two days.
 */
package com.dravirex.engine.weather;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.image.SmartImageView;
import com.loopj.android.image.WebImageCache;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;
import de.torderen.xml.pullparser.IT21XmlParser;
import de.torderen.xml.pullparser.T21XmlParser;
import de.torderen.xml.pullparser.XMLRootPathObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DravirexEngineWeatherFragment extends SherlockFragment{

	/**
	 * Static, so it outlives any single fragment instance. It is spliced into every XML path, as
	 * in "/today/..." or "/tomorrow/...", and it decides which date line normalLayout writes.
	 */
	protected static String day = "today";
	/**
	 * The last day that loaded without error. onPostExecute resets day to this value after a
	 * failed fetch, and the menu label offers the other day.
	 */
	protected static String currentDay = "today";
	/**
	 * Kept in step with day. It chooses the next day in onOptionsItemSelected and the map image
	 * URL in onPostExecute.
	 */
	protected static boolean isToday = true;
	/**
	 * After a successful parse this holds three feed values joined by "\n". Together with the
	 * length of mountainText, its length decides whether the detail sections are shown.
	 */
	protected String conditionText = "";
	protected String mountainText = "";
	/**
	 * Filled from list positions 0 to 3 of the four-day forecast. They remain null until a parse
	 * reaches them, and normalLayout skips any that are null.
	 */
	protected DravirexEngineForeCastBean day1,day2,day3,day4;
	protected String snowlimitText; 
	protected String zerodegreeText;
	/**
	 * Raw strings from the feed. normalLayout adds the degree sign when it displays them.
	 */
	protected String temp1000, temp2000, temp3000, temp4000;
	/**
	 * The task currently running. The progress dialog's cancel listener and the menu handler both
	 * cancel it, and the menu handler then replaces it.
	 */
	protected FetchWeatherData fwd;
	/**
	 * Starts as true so that the first onResume fetches. parsingXML sets it to false only after
	 * every value and all four forecast entries have been read.
	 */
	protected boolean error = true;
	/**
	 * A non-null value here, together with error being false, means a load finished. onResume then
	 * skips reloading.
	 */
	protected String symbolCode = null;
	/**
	 * A new dialog is made for each fetch. onPostExecute dismisses whichever one this field holds
	 * at that moment.
	 */
	ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu would never run and the today/tomorrow toggle
		// would not appear.
		setHasOptionsMenu(true);
	}	
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// Returning to the fragment after a successful load keeps the data already shown and
		// avoids a new request.
		if(error || symbolCode == null)
		{
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/weather_android");
			progressLayout();
			fwd = new FetchWeatherData();
			// From API 11 on, a plain execute() runs tasks one at a time on a single background
			// thread. Using the thread-pool executor keeps this fetch from waiting behind other
			// queued tasks.
			if (Build.VERSION.SDK_INT >= 11)
				fwd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				fwd.execute();
		}
		super.onResume();
	}

	/**
	 * Hides the content and shows a cancellable progress dialog while the feed is being loaded.
	 * Any exception here, including a missing view, is only printed.
	 */
	private void progressLayout() {
		try
		{
			// Hiding the scroll view keeps empty or stale content from showing behind the dialog.
			this.getView().findViewById(R.id.weatherScrollView).setVisibility(View.GONE);
			pd = new ProgressDialog(getSherlockActivity());
			pd.setTitle(getString(R.string.pleaseWait));
			pd.setMessage(getString(R.string.weatherProgress));
			// If the user cancels the dialog, the running task is cancelled with interruption.
			// AsyncTask does not call onPostExecute for a cancelled task, so normalLayout does not
			// run for that fetch.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					try{
					// Exceptions from cancel are ignored.
					fwd.cancel(true);
					}catch (Exception e) {							
					}
					
				}
			});
			pd.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
		// The third argument is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.weather_activity, container, false);
	}	

	/**
	 * Copies the fields filled by parsingXML into the views. It runs on the UI thread from
	 * onPostExecute, after the map URL has been set.
	 */
	protected void normalLayout() 
	{
		try
		{
			// On error the method only hides the scroll view when there is no condition text.
			// Content from an earlier successful load is left as it was.
			if(error)
			{
				if(conditionText == null || conditionText == "")
					getView().findViewById(R.id.weatherScrollView).setVisibility(View.GONE);
			}
			else
			{
				getView().findViewById(R.id.weatherScrollView).setVisibility(View.VISIBLE);
				
				TextView datum = (TextView)this.getView().findViewById(R.id.weather_dateField);
				Calendar cal = Calendar.getInstance();
				int i=cal.get(Calendar.DAY_OF_MONTH);
				// The date line has the form "<word> <weekday> dd.MM.yyyy". For "today" it uses
				// the current date, and in any other case it uses the next day.
				if(day.equals("today"))
				{
					datum.setText(getString(R.string.word_today)+" "+ days(cal.get(Calendar.DAY_OF_WEEK)) +" "+new SimpleDateFormat("dd").format(cal.getTime())+"." +
							new SimpleDateFormat("MM").format(cal.getTime())+"." +cal.get(Calendar.YEAR));
				}
				else
				{
					// Calendar.add carries over into the month and year. For example, adding one
					// day to the 31st of a 31-day month gives the 1st, shown as "01." with the
					// next month.
					cal.add(Calendar.DAY_OF_MONTH, 1);
					datum.setText(getString(R.string.word_tomorrow)+" "+ days(cal.get(Calendar.DAY_OF_WEEK)) +" "+new SimpleDateFormat("dd").format(cal.getTime())+"." +
							new SimpleDateFormat("MM").format(cal.getTime())+"." +cal.get(Calendar.YEAR));
				}
				// Color.parseColor throws an IllegalArgumentException for a string it cannot read.
				// That exception lands in the catch below and shows the no-data alert.
				datum.setBackgroundColor(Color.parseColor(DravirexEngineCommon.WEATHER_TITLE_BACKGROUND_COLOR));
				datum.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_MED));
				datum.setTextColor(Color.WHITE);
				datum.setShadowLayer(3, 0, 1, Color.GRAY);
				
				TextView condition_title = (TextView)this.getView().findViewById(R.id.weather_condition_title);
				condition_title.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT_BOLD));
				condition_title.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_TITLE_COLOR));
				
				TextView condition_value = (TextView)this.getView().findViewById(R.id.weather_condition_text);
				Typeface font = DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT);
				condition_value.setTypeface(font);
				condition_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
				condition_value.setText(conditionText);
				
				TextView mountain_title = (TextView)this.getView().findViewById(R.id.weather_mountain_title);
				mountain_title.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT_BOLD));
				mountain_title.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_TITLE_COLOR));
				
				TextView mountain_value = (TextView)this.getView().findViewById(R.id.weather_mountain_text);
				mountain_value.setTypeface(font);
				mountain_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
				mountain_value.setText(mountainText);
				
				// Hides the condition and mountain sections when the supported languages include
				// neither "de" nor "it". The length check further down sets these two layouts
				// again, so its result is the one that stays.
				if(!DravirexEngineCoreUtils.getSupportedLanguages().contains("de") && !DravirexEngineCoreUtils.getSupportedLanguages().contains("it"))
				{
					LinearLayout conditionLayout = (LinearLayout)this.getView().findViewById(R.id.weather_condition_layout);
					conditionLayout.setVisibility(View.GONE);
					LinearLayout weatherMountainLayout = (LinearLayout)this.getView().findViewById(R.id.weather_mountain_layout);
					weatherMountainLayout.setVisibility(View.GONE);
				}
				else
				{
					LinearLayout conditionLayout = (LinearLayout)this.getView().findViewById(R.id.weather_condition_layout);
					conditionLayout.setVisibility(View.VISIBLE);
					LinearLayout weatherMountainLayout = (LinearLayout)this.getView().findViewById(R.id.weather_mountain_layout);
					weatherMountainLayout.setVisibility(View.VISIBLE);
				}
					
				TextView snowline_value = (TextView)this.getView().findViewById(R.id.weather_snowline_text);
				snowline_value.setTypeface(font);
				snowline_value.setText("  "+snowlimitText+"m");
				
				TextView m = (TextView)this.getView().findViewById(R.id.weather_snowline_title);
				
				
				TextView zerodegreelimit_value = (TextView)this.getView().findViewById(R.id.weather_zerodegree_text);
				zerodegreelimit_value.setTypeface(font);
				zerodegreelimit_value.setText("  "+zerodegreeText+"m");
				
				m = (TextView)this.getView().findViewById(R.id.weather_zerodegree_title);
				
				//Heighttemp_layout
				TextView temps_title = (TextView)this.getView().findViewById(R.id.weather_heighttemp_title);
				temps_title.setText(getString(R.string.temps));
				
				
				TextView m1000 = (TextView)this.getView().findViewById(R.id.weather_heighttemp_1000m);
				m1000.setText("  "+temp1000+"°");
				m1000.setTypeface(font);	
				
				TextView m2000 = (TextView)this.getView().findViewById(R.id.weather_heighttemp_2000m);
				m2000.setText("  "+temp2000+"°");
				m2000.setTypeface(font);
				
				TextView m3000 = (TextView)this.getView().findViewById(R.id.weather_heighttemp_3000m);
				m3000.setText("  "+temp3000+"°");
				m3000.setTypeface(font);
				
				TextView m4000 = (TextView)this.getView().findViewById(R.id.weather_heighttemp_4000m);
				m4000.setText("  "+temp4000+"°");
				m4000.setTypeface(font);
				((TextView)this.getView().findViewById(R.id.weather_heighttemp_1000m_title)).setTypeface(font);
				((TextView)this.getView().findViewById(R.id.weather_heighttemp_2000m_title)).setTypeface(font);
				((TextView)this.getView().findViewById(R.id.weather_heighttemp_3000m_title)).setTypeface(font);
				((TextView)this.getView().findViewById(R.id.weather_heighttemp_4000m_title)).setTypeface(font);
				
				//Forecast_layout
				TextView forecast_title = (TextView)this.getView().findViewById(R.id.weather_forecast_title);
				forecast_title.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
				forecast_title.setBackgroundColor(Color.parseColor(DravirexEngineCommon.WEATHER_TITLE_BACKGROUND_COLOR));
				forecast_title.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_MED));
				forecast_title.setTextColor(Color.WHITE);
				forecast_title.setShadowLayer(3, 0, 1, Color.GRAY);
				
				// Each forecast slot is filled only if its entry exists. The icon code is shown as
				// text in the weather icon typeface, so its characters are drawn as that font's
				// glyphs.
				if(day1 != null)
				{
					TextView day1_day = (TextView)this.getView().findViewById(R.id.weather_forecast_day1_title);
					day1_day.setText(day1.getDayname());
					TextView day1_icon = (TextView)this.getView().findViewById(R.id.weather_forecast_day1_icon);
					day1_icon.setText(day1.getIconCode());
					day1_icon.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.WEATHER_FON));
					day1_icon.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_ICON_COLOR));
					TextView day1_tempmax = (TextView)this.getView().findViewById(R.id.weather_forecast_day1_max);
					day1_tempmax.setText(day1.getTempMax()+"°");
					day1_tempmax.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
					TextView day1_tempmin = (TextView)this.getView().findViewById(R.id.weather_forecast_day1_min);
					day1_tempmin.setText(day1.getTempMin()+"°");
					day1_tempmin.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
				}
				if(day2 != null)
				{
					TextView day2_day = (TextView)this.getView().findViewById(R.id.weather_forecast_day2_title);
					day2_day.setText(day2.getDayname());
					TextView day2_icon = (TextView)this.getView().findViewById(R.id.weather_forecast_day2_icon);
					day2_icon.setText(day2.getIconCode());
					day2_icon.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.WEATHER_FON));
					day2_icon.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_ICON_COLOR));
					TextView day2_tempmax = (TextView)this.getView().findViewById(R.id.weather_forecast_day2_max);
					day2_tempmax.setText(day2.getTempMax()+"°");
					day2_tempmax.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
					TextView day2_tempmin = (TextView)this.getView().findViewById(R.id.weather_forecast_day2_min);
					day2_tempmin.setText(day2.getTempMin()+"°");
					day2_tempmin.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
				}
				if(day3 != null)
				{
					TextView day3_day = (TextView)this.getView().findViewById(R.id.weather_forecast_day3_title);
					day3_day.setText(day3.getDayname());
					TextView day3_icon = (TextView)this.getView().findViewById(R.id.weather_forecast_day3_icon);
					day3_icon.setText(day3.getIconCode());
					day3_icon.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.WEATHER_FON));
					day3_icon.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_ICON_COLOR));
					TextView day3_tempmax = (TextView)this.getView().findViewById(R.id.weather_forecast_day3_max);
					day3_tempmax.setText(day3.getTempMax()+"°");
					day3_tempmax.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
					TextView day3_tempmin = (TextView)this.getView().findViewById(R.id.weather_forecast_day3_min);
					day3_tempmin.setText(day3.getTempMin()+"°");
					day3_tempmin.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
				}
				if(day4 != null)
				{
					TextView day4_day = (TextView)this.getView().findViewById(R.id.weather_forecast_day4_title);
					day4_day.setText(day4.getDayname());
					TextView day4_icon = (TextView)this.getView().findViewById(R.id.weather_forecast_day4_icon);
					day4_icon.setText(day4.getIconCode());
					day4_icon.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.WEATHER_FON));
					day4_icon.setTextColor(Color.parseColor(DravirexEngineCommon.WEATHER_ICON_COLOR));
					TextView day4_tempmax = (TextView)this.getView().findViewById(R.id.weather_forecast_day4_max);
					day4_tempmax.setText(day4.getTempMax()+"°");
					day4_tempmax.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
					TextView day4_tempmin = (TextView)this.getView().findViewById(R.id.weather_forecast_day4_min);
					day4_tempmin.setText(day4.getTempMin()+"°");
					day4_tempmin.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(),DravirexEngineCommon.SANS_OT));
				}
				
				// After a successful parse, conditionText always contains two "\n" characters. For
				// example, if all three values are empty it is "\n\n", length 2; if mountainText
				// is also under 10 characters, all five detail sections are hidden.
				if(mountainText.length() < 10 && conditionText.length() < 10)
				{
					this.getView().findViewById(R.id.weather_condition_layout).setVisibility(View.GONE);
					this.getView().findViewById(R.id.weather_mountain_layout).setVisibility(View.GONE);
					this.getView().findViewById(R.id.weather_snowline_layout).setVisibility(View.GONE);
					this.getView().findViewById(R.id.weather_zerodegree_layout).setVisibility(View.GONE);
					this.getView().findViewById(R.id.weather_heighttemp_layout).setVisibility(View.GONE);
				}
				else
				{
					this.getView().findViewById(R.id.weather_condition_layout).setVisibility(View.VISIBLE);
					this.getView().findViewById(R.id.weather_mountain_layout).setVisibility(View.VISIBLE);
					this.getView().findViewById(R.id.weather_snowline_layout).setVisibility(View.VISIBLE);
					this.getView().findViewById(R.id.weather_zerodegree_layout).setVisibility(View.VISIBLE);
					this.getView().findViewById(R.id.weather_heighttemp_layout).setVisibility(View.VISIBLE);
				}
				// Shows the scroll view at the end, whichever of the branches above ran.
				this.getView().findViewById(R.id.weatherScrollView).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e) {
			// Any exception while drawing, such as a missing view or a bad colour string, leads to
			// a no-data alert. If building or showing that alert also fails, the failure is
			// ignored.
			try{
				e.printStackTrace();
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getString(R.string.noWeatherData));
				builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();							
					}
				});
				builder.create().show();
			}catch (Exception e2) {
			}
			
		}
	}
	
	
	/**
	 * Returns whatever URL.getContent yields for the address, which is the object chosen by the
	 * content handler for the response type. MalformedURLException and IOException are passed to
	 * the caller.
	 */
	public Object fetch(String address) throws MalformedURLException,IOException {
        URL url = new URL(address);
        Object content = url.getContent();
        return content;
    }
	
	/**
	 * Runs on the FetchWeatherData background thread. It performs one authenticated GET, registers
	 * every path the parser must collect, parses once, and then copies the values into the
	 * fragment's fields. All paths must be added before startParsing, because each value is read
	 * back with the handle that addPath returned.
	 */
	protected void parsingXML(IT21XmlParser parser)
	{
		DefaultHttpClient androidHttpClient = new DefaultHttpClient();
		try 
        {
			// "de" is used when it is supported; otherwise the language is always "it". No other
			// language path is ever requested.
			String lang = "it";
			if(DravirexEngineCoreUtils.getSupportedLanguages().contains("de"))
				lang = "de";
			
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME,DravirexEngineCommon.DRAVIREX_PASSWORD);
			// The credentials apply to any host and any port.
			androidHttpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),creds);
			// The same client is used for this single request and is shut down in the finally
			// block.
			HttpGet httpget = new HttpGet(DravirexEngineCommon.DRAVIREX_SERVER+"/api/v3/meteo.xml");
			Log.v("top21","weather http get");
			HttpResponse response = androidHttpClient.execute(httpget);
			// The response body stream goes straight to the parser, which reads it during
			// startParsing.
			InputStream data = response.getEntity().getContent();
			parser.setDocument(data);
			parser.setRootPath("/weather");				
            
			// Today's values sit under "current" and tomorrow's under "forecast". For example, day
			// "tomorrow" with lang "de" gives "/tomorrow/forecast/conditions/de".
			String weatherTag = "current";
			if(day.equals("tomorrow"))
				weatherTag = "forecast";
			
			int conditions = parser.addPath("/"+day+"/"+weatherTag+"/conditions/"+lang,null);
			int symbolCodeInt = parser.addPath("/"+day+"/symbol_code",null);
			int weather = parser.addPath("/"+day+"/"+weatherTag+"/weather/"+lang,null);
			int temperatures = parser.addPath("/"+day+"/"+weatherTag+"/temperatures/"+lang,null);
			
			// The mountain values sit directly under the day node, with no "current" or "forecast"
			// level. Only the weather text has a language subpath.
			int mountain_weather = parser.addPath("/"+day+"/mountain_weather/weather/"+lang,null);
			int snowlimit = parser.addPath("/"+day+"/mountain_weather/snowlimit",null);
			int zerolimit = parser.addPath("/"+day+"/mountain_weather/zerolimit",null);		
			int temp1k = parser.addPath("/"+day+"/mountain_weather/temp1000",null);
			int temp2k = parser.addPath("/"+day+"/mountain_weather/temp2000",null);
			int temp3k = parser.addPath("/"+day+"/mountain_weather/temp3000",null);
			int temp4k = parser.addPath("/"+day+"/mountain_weather/temp4000",null);
		
			// These list paths collect one value for each repeated forecast element, in document
			// order. The lists are read after parsing with getListValue.
			int fcast_icon = parser.addPathForValueList("/"+day+"/four_days_forecast/forecast/forecast_symbol_code", null);
			int fcast_max = parser.addPathForValueList("/"+day+"/four_days_forecast/forecast/temp_max", null);
			int fcast_min = parser.addPathForValueList("/"+day+"/four_days_forecast/forecast/temp_min", null);
			// The date list is registered on the forecast element itself, with "date" passed as
			// the second argument. Each entry is later turned into a weekday name by dateToDay.
			int fcast_days = parser.addPathForValueList("/"+day+"/four_days_forecast/forecast", "date");
			
			parser.startParsing();
			// Only the first root object is read.
			XMLRootPathObject object = parser.getRootObjects().get(0);
			symbolCode = object.getValue(symbolCodeInt);
			// String.concat throws a NullPointerException if any of the three values is null. That
			// exception is caught below and sets error to true.
			conditionText = object.getValue(conditions).concat("\n").concat(object.getValue(weather)).concat("\n").concat(object.getValue(temperatures));
			mountainText = object.getValue(mountain_weather);
			snowlimitText = object.getValue(snowlimit);
			zerodegreeText = object.getValue(zerolimit);
			temp1000 = object.getValue(temp1k);
			temp2000 = object.getValue(temp2k);
			temp3000 = object.getValue(temp3k);
			temp4000 = object.getValue(temp4k);
			
			List<String> icons = object.getListValue(fcast_icon);
			List<String> temps_max = object.getListValue(fcast_max);
			List<String> temps_min = object.getListValue(fcast_min);
			List<String> dates = object.getListValue(fcast_days);
			
			// Each list needs at least four entries. With fewer, get throws
			// IndexOutOfBoundsException and error becomes true, but the entries built before the
			// throw keep their new values.
			day1 = new DravirexEngineForeCastBean(icons.get(0),temps_max.get(0),temps_min.get(0), dateToDay(dates.get(0)));
			day2 = new DravirexEngineForeCastBean(icons.get(1),temps_max.get(1),temps_min.get(1), dateToDay(dates.get(1)));
			day3 = new DravirexEngineForeCastBean(icons.get(2),temps_max.get(2),temps_min.get(2), dateToDay(dates.get(2)));
			day4 = new DravirexEngineForeCastBean(icons.get(3),temps_max.get(3),temps_min.get(3), dateToDay(dates.get(3)));
			
			// This line is reached only when every step above succeeded. Together with a non-null
			// symbolCode, it stops onResume from reloading.
			error = false;
		} 
        catch (Exception e) 
        {        	
        	// This method runs on a background thread, so the error alert is posted to the UI
        	// thread.
        	error = true;
        	getSherlockActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			        builder.setMessage(R.string.LOADING_ERROR)
			        		.setCancelable(false)
			               .setNegativeButton(getString(R.string.okay), null);
			        AlertDialog alert = builder.create();
			        alert.show();
					
				}
			});
		}
		finally
		{
			// Releases the client's connections on both success and failure.
			androidHttpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps the menu to a single item when it is rebuilt. The label depends on
		// currentDay, the last day that loaded, not on the requested day.
		menu.clear();
		if(currentDay.equals("today"))
		{
			menu.add(getString(R.string.tomorrow))
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else
		{
			menu.add(getString(R.string.today))
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// The menu holds only one item, so any selection switches the day. Nothing happens until a
		// task has been created in this instance, because fwd is null before then.
		boolean handled = false;
		if(fwd != null)
		{
			// Only day and isToday switch here. currentDay changes in onPostExecute after a
			// successful load, so the menu label stays the same until then.
			if(isToday)
			{
				day = "tomorrow";
				isToday = false;
			}
			else
			{
				day = "today";
				isToday = true;
			}
			Log.v("weather","OnOptionsMenuSeected: "+day);
			getSherlockActivity().invalidateOptionsMenu();
			// Unlike progressLayout, this dialog has no cancel listener, and the scroll view stays
			// visible while loading.
			pd = new ProgressDialog(getSherlockActivity());
			pd.setTitle(getString(R.string.pleaseWait));
			pd.setMessage(getString(R.string.weatherProgress));
			pd.show();
			// The previous task is cancelled so that its onPostExecute does not run and overwrite
			// the day state for the new request.
			fwd.cancel(true);
			fwd = new FetchWeatherData();
			if (Build.VERSION.SDK_INT >= 11)
				fwd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				fwd.execute();
			handled = true;
		}
		return handled;
		
	}
	
	
	/**
	 * Its parameters and progress values are unused. doInBackground returns "" when it finishes
	 * and null when it throws. Failures inside parsingXML are caught there and reported through
	 * the error field instead.
	 */
	@SuppressLint("NewApi")
	class FetchWeatherData extends AsyncTask<String, String, String>
	{		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			try
			{
				IT21XmlParser parser = new T21XmlParser();
				parsingXML(parser);	

				// Hides the loading text when the layout contains it.
				TextView loading = (TextView)getView().findViewById(R.id.weather_loadingText);
				if(loading != null)
					loading.setVisibility(View.GONE);
				
			}catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			return "";
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			
		}

		@Override
		protected void onPostExecute(String unused) {
			
			// Chooses the language the same way parsingXML does, so the map matches the text.
			String lang = "it";
			if(DravirexEngineCoreUtils.getSupportedLanguages().contains("de"))
				lang = "de";
			
			String imgURL = "";
			// The map image URL follows isToday. For example, tomorrow with "de" requests
			// "/api/weather/tomorrow-de-original.png".
			if(isToday)
				imgURL = DravirexEngineCommon.DRAVIREX_SERVER + "/api/weather/today-"+lang+"-original.png";
			else
				imgURL = DravirexEngineCommon.DRAVIREX_SERVER + "/api/weather/tomorrow-"+lang+"-original.png";
			
			Log.v("top21","Loading weather_map with image: "+imgURL);
			
			try
			{
				// The URL is the same on every run for a given day and language. Removing it from
				// the cache forces a fresh download instead of an earlier cached map.
				WebImageCache cache = new WebImageCache(getSherlockActivity());
				cache.remove(imgURL);
				
				SmartImageView weather_map = (SmartImageView)getView().findViewById(R.id.weather_map);
				// The same placeholder drawable is shown while the image loads and if loading
				// fails.
				weather_map.setImageUrl(imgURL,R.drawable.weatherloading, R.drawable.weatherloading);
				Log.v("top21","set normal Layout");
				normalLayout();
				// The dialog is dismissed only after normalLayout has run, so the user sees the
				// finished layout.
				pd.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Log.v("top21","unused: "+unused+"; error:"+error+"; day:"+day+"; currentDay:"+currentDay);
			// After a failure, day and isToday go back to currentDay, so the next toggle starts
			// from the last good state. For example, currentDay "today", a tap sets day to
			// "tomorrow", and the fetch fails: day returns to "today" and the menu still offers
			// tomorrow. After a success, currentDay becomes the newly loaded day.
			if(unused == null || error)
			{
				Log.v("top21","WeatherFragment: We've an error, restore to the last day..."); 
				day = currentDay;
				if(day.equals("today"))
				{
					isToday = true;
				}
				else
				{
					isToday = false;
				}
				// Rebuilds the menu so its label is computed again from currentDay.
				getSherlockActivity().invalidateOptionsMenu();
			}
			else
			{
				Log.v("top21","WeatherFragment: We're ok, so now update the OptionsMenu");
				currentDay = day;
				// The menu now offers the other day.
				getSherlockActivity().invalidateOptionsMenu();
			}
		}
	}	

	/**
	 * Turns a feed date in "yyyy-MM-dd" form into a localized weekday name. It returns "" when
	 * parsing fails.
	 */
	public String dateToDay(String date)
	{
		String back = "";
		try
		{
			  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date datum = sdf.parse(date);
				// Both the parser and the calendar use the default time zone, so the parsed date
				// keeps its weekday.
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(datum);
				back = days(calendar.get(Calendar.DAY_OF_WEEK));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return back;
	}
	
	
	
	/**
	 * Maps Calendar.DAY_OF_WEEK values to localized names, with 1 for Sunday through 7 for
	 * Saturday. Any other value returns null.
	 */
	private String days(int day)
	{
		if (day == 1)
			return getString(R.string.word_sunday);

		if (day == 2)
			return getString(R.string.word_monday);

		if (day == 3)
			return getString(R.string.word_tuesday);

		if (day == 4)
			return getString(R.string.word_wednesday);

		if (day == 5)
			return getString(R.string.word_thursday);

		if (day == 6)
			return getString(R.string.word_friday);

		if (day == 7)
			return getString(R.string.word_saturday);

		return null;
	}
	
}
