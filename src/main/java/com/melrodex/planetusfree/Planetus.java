/*
 * Computes a birth chart and today's transits on a background task, then lists the active transit
 * aspects as HTML text with their interpretations and lets the user step through them. ChartLoader
 * reads birth data from preferences and today's date on the UI thread, runs
 * SkyTableCalculator.calculate off it, then builds the header, date and interpretation strings for
 * each aspect row and shows the current selection. Volume keys and chart touches change the static
 * selectedAspect, which is exposed, with the touch point, the minute of the day and the transit
 * sign cache, through static getters. While a calculation runs, the computing flag and GFX mode 0
 * make input be ignored, and a change of date noticed on input starts a new calculation.
 * Interstitial ads are set up unless a preference turns them off, and are offered from the options
 * menu.
 */
package com.melrodex.planetusfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.melrodex.planetus.free.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Planetus extends Activity {
	private String version = "1.71";
	private Calendar calendar;
	private int year, month, day;
	/**
	 * Minutes since local midnight, refreshed by refreshDate on every call; for example 14:35
	 * gives 875.
	 */
	private static int nowMinutes;

	private TextView aspectText;
	private ScrollView scrollView;
	private Typeface nfont;

    private ImageView natalImage;
	private ImageView transitImage;

	private int houseSystem;
	private boolean hasActionBar;
	private boolean isLollipop;
	private int zoneOffset;

	/**
	 * One row per planet index 0 to 11. Columns 0 to 2 hold what engine.getSignAndDirection
	 * returned, and column 3 holds the nowMinutes value at which they were fetched.
	 */
	private static int[][] transitSigns;

	static {
		transitSigns = new int[12][4];
	}
	private static float touchX, touchY;
	private SkyTableCalculator engine;
	private boolean computing;
	private GFX chart;
	private String[] planetNames;
	private String[] aspectNames;
	private int birthYear, birthMonth, birthDay, birthHour, birthMinute;
	/**
	 * Stored zone in minutes, less 60 when the DST preference is set; for example "-180" with DST
	 * gives -240.
	 */
	private int timezoneMinutes;
	/**
	 * Degrees in thousandths, truncated: a stored 55.75 gives 55750, and the default 360 gives
	 * 360000.
	 */
	private int latitude;
	private int longitude;
	private int transitLatitude;
	private int transitLongitude;
	private SharedPreferences prefs;
	private int textAppearance = android.R.style.TextAppearance_Medium;
	private String[] aspectHeaders;
	private String[] aspectInterpretations;
	private String[] aspectDates;
	private String interpretationText;
    private Intent settingsIntent;
    private String language;
    private int[][] aspects;
    /**
     * The three arrays below are indexed by the aspect index in column 1 of an aspect row.
     * aspectColors supplies the quoted font colour for the header, and aspectCodes supplies the
     * middle part of the interpretation lookup key.
     */
    private String[] aspectColors = { "", "'#3288cd'", "'#000000'", "'#32cd4e'", "'#f76581'", "'#1b702b'", "'#000000'", "'#c3062c'"};
    private String[] signSymbols = { "", "*", "*", "*", "*", "*", "*", "*", "*", "*", "*", "*"};
    private String[] aspectCodes = { "", "CNJ", "", "SXT", "SQR", "TRI", "", "OPP"};
    private Dialog dialog;
    private int titleRes;
    /**
     * Selection last rendered by showSelectedAspect; -2 matches no selection, so it forces a
     * redraw.
     */
    private int shownAspect;
    private boolean hasTransits;
    private String selectedText;
    /**
     * Index into aspects, or -1 when no single aspect is chosen and all transits are listed. Being
     * static, it outlives one activity instance, so onCreate resets it.
     */
    private static int selectedAspect;
	/**
	 * lastAdTime is set when an ad closes; adInterval, 180000 ms or three minutes, must pass after
	 * it before maybeShowAd shows another.
	 */
	private Long lastAdTime = 0l;
	private int adInterval = 180000;
	private String adAppId = "PUBLISHER_ID_PLACEHOLDER";
	private String adSuffix = "APP_ID_PLACEHOLDER";
	private String adUnitPrefix = adAppId + "/";
    private String encodedAdUnit = "MjYwNzQ5OTcxOA==";

	/**
	 * Indexed by the planet numbers found in columns 0 and 2 of an aspect row; entries 0 and 1 are
	 * the images shown when nothing is selected.
	 */
	private int[] planetImages = new int[] { R.mipmap.earth, R.mipmap.sun, R.mipmap.moon,
			R.mipmap.mercury, R.mipmap.venus, R.mipmap.mars,
			R.mipmap.jupiter, R.mipmap.saturn, R.mipmap.uranus,
			R.mipmap.neptune, R.mipmap.pluto, R.mipmap.node };
	
	InterstitialAd interstitial = null;
	private String engFile = "eng_transit.txt";
	private String rusFile = "rus_transit.txt";
	
	/**
	 * In Russian the aspect name comes first, then the planet pair; otherwise a prefix string, the
	 * transit planet, the aspect name and the natal planet. Either way the text is wrapped in the
	 * aspect's font colour and ends with a line break.
	 */
	private String formatAspect(int first, int aspect, int second) {
		String result;
		if(language.equals("ru")) //russian
		result = "<font color=" + aspectColors[aspect] + ">" 
				 + aspectNames[aspect] + " " + planetNames[first] + " - " + planetNames[second] + "</font><br>";
		else  //default = English
		result = "<font color=" + aspectColors[aspect] + ">" 
				 + getString(R.string.get_asp_name_transit)+" " + planetNames[first] +" "+ aspectNames[aspect] + " " + planetNames[second] + "</font><br>";
		return result;
	}

	private String formatExactTime(int minutes) {
		SimpleDateFormat formatter = new SimpleDateFormat();
		String result = "";
		String dateString = "";
		// Starts at midnight of the chart day (Calendar months are zero-based, hence month - 1)
		// and adds the offset. For example 600 minutes prints "10:00" after the today prefix,
		// while 1500 or any negative value prints a day and month instead.
		GregorianCalendar c = new GregorianCalendar(year, month - 1, day);
		c.add(Calendar.MINUTE, minutes);
		if (minutes >= 0 && minutes < 24 * 60) {
			formatter.applyPattern("HH:mm");
			result = getString(R.string.today_str) + " ";
		} else
			formatter.applyPattern("dd MMM");
		dateString = formatter.format(c.getTime());
		result = getString(R.string.exact_str) + " - " + result + dateString + "<br>";
		return result;
	}

	private void webSearch(String searchString) {
		Intent webIntent = new Intent(Intent.ACTION_WEB_SEARCH);
		webIntent.putExtra(SearchManager.QUERY, searchString);
		startActivity(webIntent);
	}

    /**
     * Searches from index 1, so a key at position 0 is not found. The result is the text after the
     * next ']' up to the following '[' or the end, with runs of whitespace collapsed: "[K]  a  b
     * [" gives "• a b<br>".
     */
    private String findInterpretation(String s){
        String res = "";
        int start = interpretationText.indexOf(s,1);
        if (start > 0) {
            start = interpretationText.indexOf("]",start) + 1;
            int end = interpretationText.indexOf("[",start);
            if(end == -1) end = interpretationText.length();
            res = "\u2022 " + interpretationText.substring(start, end).replaceAll("\\s+", " ") + "<br>";
        } else {
            res = getString(R.string.no_trans_interp);
        }
        return res;
    }
    
    private void skipRandom(int r) {
    	while(r > 0) {
    		--r;
    	}
    }
    
	private void loadInterpretations() {
		InputStream in = null;
		byte[] dataB = null;
		// The file follows the locale language read in onCreate. The whole asset is read in one
		// call and decoded with the platform default charset, and a read failure is rethrown
		// unchecked.
		String fileName = language.equals("ru") ? rusFile : engFile;
		try {
			in = getAssets().open(fileName);
			int size = in.available();
			dataB = new byte[size];
			in.read(dataB);
			in.close();
			interpretationText = new String(dataB);			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		int x = (int)(Math.random() * 10 );
		skipRandom(x);
	}

	private void loadBirthData() {
		// The date is "yyyy.MM.dd" and the time is "HH:mm", split on the separators. A malformed
		// value throws NumberFormatException from parseInt.
		String date = prefs.getString("b_date", "1991.01.01");
		String time = prefs.getString("b_time", "12:00");
		String tz = prefs.getString("b_tz", "-180");
		String house = prefs.getString("house", "0");
		latitude = (int) (prefs.getFloat("b_lat", 360) * 1000);
		longitude = (int) (prefs.getFloat("b_long", 360) * 1000);

		String[] dateS = date.split("\\.");
		birthYear = Integer.parseInt(dateS[0]);
		birthMonth = Integer.parseInt(dateS[1]);
		birthDay = Integer.parseInt(dateS[2]);
		String[] timeS = time.split("\\:");
		birthHour = Integer.parseInt(timeS[0]);
		birthMinute = Integer.parseInt(timeS[1]);
		timezoneMinutes = Integer.parseInt(tz)
				- (prefs.getBoolean("b_dst", false) ? 60 : 0);
		houseSystem = Integer.parseInt(house);
	}

	private void openMenu() {
		openOptionsMenu();
	}

	private void updateImages() {
        // With no selection, or with the empty no-transit table, the two default images are shown.
        // Otherwise the natal image takes column 2 and the transit image takes column 0 of the
        // selected row.
        boolean unchanged =  selectedAspect < 0 || hasTransits==false;
        
		natalImage.setImageResource(unchanged ? planetImages[0] : planetImages[aspects[selectedAspect][2]]);
		transitImage.setImageResource(unchanged ? planetImages[1] : planetImages[aspects[selectedAspect][0]]);
	}

	//shows the selected aspect, or all of today's transits when none is selected
	private void showSelectedAspect() {
        // onPostExecute sets shownAspect to -2 before its call, so a recalculation always redraws,
        // even for the same selection.
        if (shownAspect == selectedAspect) return;
		String s;
		updateImages();
        if (selectedAspect < 0) {
            //show today's all transits
            String text = "";
            // Lists every row from last to first. With no transits the one-entry arrays yield just
            // the "no transits" message.
            for(int i = aspectInterpretations.length -1; i >-1; --i){
                text += aspectHeaders[i] +aspectInterpretations[i] +"<br>" ;
            }
            aspectText.setText(Html.fromHtml(text));
            s = null;
        }
        else {
            aspectText.setText(Html.fromHtml(aspectHeaders[selectedAspect]
                    + aspectDates[selectedAspect]
                    + aspectInterpretations[selectedAspect]));

            selectedText = aspectHeaders[selectedAspect];
            // Keeps the plain label between the header's first '>' and the next '<'. For example
            // "<font color='#000000'>Sun - Moon</font><br>" gives "Sun - Moon", which the search
            // menu item sends.
            s = selectedText.substring(selectedText.indexOf(">"));
            s = s.substring(1, s.indexOf("<"));
        }
		// Null when nothing is selected, so the search menu item shows a toast instead.
		selectedText = s;
		scrollView.fullScroll(View.FOCUS_UP);
		shownAspect = selectedAspect;
	}

 	public void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The field order here is what SkyTableCalculator.calculate receives. Seconds are passed
	 * as 0.
	 */
	public int[] natalParams() {
		return new int[] { birthYear, birthMonth, birthDay, birthHour,
				birthMinute, 0, timezoneMinutes, latitude, longitude, houseSystem };
	}

	/**
	 * Midnight of the current chart date, with the zone offset computed by updateZone.
	 */
	public int[] transitParams() {
		return new int[] { year, month, day, 0, 0, 0, zoneOffset, transitLatitude, transitLongitude };
	}

	/**
	 * Returns the shared array itself, so callers see every later refreshTransitSign update.
	 */
	public static int[][] getTransitSigns() {
		return transitSigns;
	}

	public static float getTouchX() {
		return touchX;
	}

	public static float getTouchY() {
		return touchY;
	}
	
	public static int getNowMinutes() {
		return nowMinutes;
	}
	
	public static int getSelectedAspect() {
		return selectedAspect;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// While computing, or when the chart is not in mode 1, every key is consumed, not only the
		// volume keys.
		if (computing || GFX.getMode() != 1)	return true;
		// refreshDate also updates nowMinutes. If the day has changed since the last calculation
		// and GFX.isShadow() holds, the selection resets and the chart is recomputed.
		if (refreshDate() && GFX.isShadow()){
			selectedAspect = -1;
			recalculate();
			return true;
		}
		int action = e.getAction();
		int keyCode = e.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
                // Steps backwards. From no selection (-1) this goes to -2 and wraps to the last
                // row.
                selectedAspect--;
				// With an empty table, length - 1 is -1, so the selection stays -1 and
				// refreshTransitSign is skipped.
				if (selectedAspect < 0) selectedAspect = aspects.length - 1;
				if (selectedAspect > -1) refreshTransitSign(aspects[selectedAspect][0]);
				showSelectedAspect();
				chart.invalidate();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
                // Steps forwards and wraps to 0; for example with 3 rows, 2 goes to 0. From no
                // selection it goes straight to row 0.
                selectedAspect++;
				if (selectedAspect > aspects.length - 1) selectedAspect = aspects.length > 0 ? 0 : -1;
				if (selectedAspect > -1) refreshTransitSign(aspects[selectedAspect][0]);
				showSelectedAspect();
				chart.invalidate();
			}
			return true;
		default:
		}
		// Keys other than the two volume keys keep their normal handling.
		return super.dispatchKeyEvent(e);
	}
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Read once here; it picks the interpretation file, the header word order and the help
        // page.
        language = Locale.getDefault().getLanguage();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Resources res = getResources();
		planetNames = res.getStringArray(R.array.planet_names);
		aspectNames = res.getStringArray(R.array.aspect_names);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		setContentView(R.layout.main);
        
        if(android.os.Build.VERSION.SDK_INT >= 11) {
        	hasActionBar = true;
            if(android.os.Build.VERSION.SDK_INT >= 21) 
            	isLollipop = true;
            else
            	isLollipop = false;
        }
        else {
        	hasActionBar = false;
        	isLollipop = false;
          }
		// Ads are set up only when the no-ads preference is off; otherwise interstitial stays null
		// and maybeShowAd does nothing.
		if (!prefs.getBoolean("noads_opt", false)) {
			MobileAds.initialize(this, getAdAppId());
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getAdUnitId());
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			// Request the ad
			interstitial.loadAd(adRequestBuilder.build());
			//when ad is closed, this gets executed...
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					// Marks the close time for the interval check and preloads the next ad so one
					// is ready next time.
					lastAdTime = System.currentTimeMillis();
					//load next ad
					interstitial.loadAd(new AdRequest.Builder().build());
				}
			});						
		}
		chart = findViewById(R.id.gfx);
		scrollView = findViewById(R.id.scroll1);
		aspectText = findViewById(R.id.textAspect);
		natalImage = findViewById(R.id.imageNatal);
        transitImage = findViewById(R.id.imageTransit);
        
		settingsIntent = new Intent(this, as_prefs.class);

		engine = new SkyTableCalculator();
        // loadInterpretations must run before recalculate, because the task's completion builds
        // interpretations from interpretationText.
        showFirstRunDialog();
        loadInterpretations();
		// Cleared before the first calculation because the static selection may hold a value from
		// an earlier instance.
		selectedAspect = -1;
		recalculate();
		// Rows 1 to 11 get -1 in column 3 so that their first refreshTransitSign call fetches.
		for (int i = 1; i < transitSigns.length; i++)
			transitSigns[i][3] = -1;

		aspectText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
                // A long press repeats the whole aspect text in a cancelable dialog.
                new AlertDialog.Builder(Planetus.this)
                .setIcon(Resources.ID_NULL)
                .setTitle(getTitle())
                .setMessage(aspectText.getText())
                .setCancelable(true)
                        .create()
                        .show();
                return true;
			}
		});

        chart.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Touches are ignored while a calculation runs or the chart is not ready.
				if (computing	|| GFX.getMode()!=1)
                    return true;
				// The point is stored before chart.getAspectNum and getZone are called.
				touchX = event.getX();
				touchY = event.getY();
                if (refreshDate() && GFX.isShadow()) {
                    selectedAspect = -1;
					recalculate();
                    return false;
				}
				selectedAspect = chart.getAspectNum();
                int zone = chart.getZone();
                // Zones below 3 change the selection on any touch action. Zone 3 opens the menu
                // when GFX.isWwwShown() holds; otherwise zones 3 and 4 re-show the current text,
                // and zones 5 and 6 open the time dialog, all on ACTION_DOWN only.
                if(zone<3) {
                    if(selectedAspect>-1)refreshTransitSign(aspects[selectedAspect][0]);
                    showSelectedAspect();
                    chart.invalidate();
                    return true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN &&
                            (zone == 3 || zone == 4)
                            ) {
                        if (GFX.isWwwShown() && zone == 3) openMenu();
                        else showSelectedAspect();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN
                            && (zone == 5 || zone == 6)
                            )
                        showTimeOptionDialog();
                    chart.invalidate();
                }
				return false;
			}
		});
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.as_menu, menu);
		return true;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the first-run dialog so its window does not outlive the activity.
        if(dialog !=null && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu choice first gives maybeShowAd a chance.
        maybeShowAd();
        switch (item.getItemId()) {
            case R.id.about:
                showAboutDialog();
                break;
            case R.id.setdate:
                showTimeOptionDialog();
                break;
            case R.id.settings:
                startActivity(settingsIntent);
                break;
            case R.id.search:
                if (selectedText != null)
                    webSearch(selectedText);
                else
                    showToast(getString(R.string.null_sel_aspect));
                break;

            default:
                break;
        }
        return false;
    }
	

	@Override
	protected void onResume() {
		super.onResume();
		// Fullscreen is on unless the preference is set to false.
		if (prefs.getBoolean("fullscreen", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			// The preference holds a style resource id as text; if parsing fails, the previous
			// appearance is kept.
			textAppearance = Integer.parseInt(prefs.getString("t_size", String.valueOf(android.R.style.TextAppearance_Medium)));
		} catch(java.lang.NumberFormatException nfe) {
			nfe.printStackTrace();
			}
		aspectText.setTextAppearance(this, textAppearance);		
		// The font preference chooses the default typeface, or else the asset font; GFX receives
		// the same choice.
		nfont = prefs.getBoolean("font", false) ? Typeface.DEFAULT : Typeface.createFromAsset(getAssets(), "AstroText1.ttf");
		aspectText.setTypeface(nfont);
		aspectText.setTextColor(Color.LTGRAY);
		GFX.setNfont(nfont);
		// birthDataChanged reloads the preferences. On the first resume nothing differs, because
		// onPreExecute already loaded them synchronously in onCreate, so only edits made in
		// settings trigger a new calculation.
		if (birthDataChanged()) {
			selectedAspect = -1;
			recalculate();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	private boolean birthDataChanged() {
		int oldYear = this.birthYear;
		int oldMonth = this.birthMonth;
		int oldDay = this.birthDay;
		int oldHour = this.birthHour;
		int oldMinute = this.birthMinute;
		int oldTimezone = this.timezoneMinutes;
		int oldLatitude = this.latitude;
		int oldLongitude = this.longitude;
        int oldHouseSystem = this.houseSystem;
		loadBirthData();
		// Non-short-circuit ORs; all fields were already reloaded, so the result is only whether
		// any differs.
		return oldYear != this.birthYear | oldMonth != this.birthMonth | oldDay != this.birthDay |
				oldHour != this.birthHour | oldMinute != this.birthMinute | oldTimezone != this.timezoneMinutes |
				oldLatitude != this.latitude | oldLongitude != this.longitude | oldHouseSystem != this.houseSystem;
	}

	private boolean refreshDate() {
		calendar = Calendar.getInstance();
		Planetus.nowMinutes = 60 * calendar.get(Calendar.HOUR_OF_DAY)	+ calendar.get(Calendar.MINUTE);
		int newY = calendar.get(Calendar.YEAR);
		int newM = calendar.get(Calendar.MONTH) + 1;
		int newD = calendar.get(Calendar.DAY_OF_MONTH);
		// True when today differs from the date of the last calculation, for example after
		// midnight passes.
		return (newD != day || newM != month || newY != year);
	}
	
	//starts a new calculation of the chart and its aspects
	private void recalculate() {
		new ChartLoader().execute();
	}

	private class ChartLoader extends AsyncTask<Void, Void, Void> {
 
		/**
		 * Runs on the UI thread when execute is called, so the mode and flag are set before any
		 * input arrives. The chart date is pinned to today, and updateZone needs the calendar
		 * refreshDate has just set.
		 */
		@Override
		protected void onPreExecute() {
            GFX.setMode(0);
			computing = true;
			loadBirthData();
			refreshDate();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			updateZone();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the natal and transit arrays are built beforehand from
			// fields set in onPreExecute.
			engine.calculate(natalParams(), transitParams());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
            GFX.setMode(1);
			chart.invalidate();
			// The aspect arrays must exist before showSelectedAspect reads them. Computing is
			// cleared last, so input stays blocked until the text is shown.
			loadAspects();
            shownAspect = -2;
            showSelectedAspect();
			computing = false;
		}
	}

	private void loadAspects() {
		// Each row is read as {transit planet, aspect index, natal planet, minutes from chart-day
		// midnight}. A null table means no transits: aspects is left empty and only the one-entry
		// arrays below are built.
		aspects = SkyTableCalculator.getActiveAspects();
        if(aspects != null) {
            aspectHeaders = new String[aspects.length];
            aspectInterpretations = new String[aspects.length];
            aspectDates = new String[aspects.length];
            for (int i = 0; i < aspects.length; i++) {
                aspectHeaders[i] = formatAspect(aspects[i][0], aspects[i][1], aspects[i][2]);
                // The key joins planet symbol, aspect code and planet symbol with dots, for
                // example "*.SXT.*".
                aspectInterpretations[i] = findInterpretation(signSymbols[aspects[i][0]] + "." + aspectCodes[aspects[i][1]] + "." + signSymbols[aspects[i][2]]);
                aspectDates[i] = formatExactTime(aspects[i][3]);
            }
            hasTransits = true;
        } else{
            aspects = new int[0][];
            aspectHeaders = new String[1];
            aspectInterpretations = new String[1];
            aspectDates = new String[1];
            aspectHeaders[0] = "";
            aspectInterpretations[0] = getString(R.string.no_trans_today);
            aspectDates[0] = "";
            hasTransits = false;
        }
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void showAboutDialog() {
		int theme;
		if (isLollipop)
			theme = android.R.style.Theme_Material_Dialog;
		else
			theme = android.R.style.Theme_Dialog;
		// The dialog is shown only after the help page has finished loading, and its WebView is
		// destroyed on dismiss.
		final Dialog dialog = new Dialog(this, theme);
		dialog.setTitle(getString(R.string.about_pl_title) + version);
		if (!isLollipop)
			dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.help);
		if (!isLollipop)
			dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,	R.mipmap.ic_planetus);
		dialog.setCancelable(true);
		Button bt_help_ok = dialog.findViewById(R.id.bt_help_ok);
		bt_help_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final WebView wb = dialog.findViewById(R.id.wb_help);
		wb.setScrollbarFadingEnabled(false);
		wb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wb.setBackgroundColor(Color.BLACK);
		wb.setHorizontalScrollBarEnabled(false);
		wb.clearCache(true);
		wb.loadUrl(language.equals("ru") ? "file:///android_asset/html/help_ru.html" : "file:///android_asset/html/help_en.html");
		wb.getSettings().setBuiltInZoomControls(true);
        if(hasActionBar)
        wb.getSettings().setDisplayZoomControls(false);
		if (hasActionBar)
			dialog.getWindow().getAttributes().width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dialog.show();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				wb.removeAllViews();
				wb.destroy();
			}
		});
	}
	
	private void showTimeOptionDialog() {
		// A non-cancelable dialog whose positive button opens a store details page through
		// ACTION_VIEW.
		new AlertDialog.Builder(this)
        .setIcon(R.mipmap.ic_planetus)
        .setTitle(R.string.time_option_dialog_title)
        .setMessage(R.string.time_option_dialog_message)
        .setCancelable(false)
        .setPositiveButton(R.string.plan_act_read_more, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
			Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.melrodex.planetus"));
			startActivity(goMarket);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
            }
        }).create().show();
    }
	
   private void updateTitle() {
	   SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, EEE");
	   setTitle(df.format(calendar.getTime()));
   }

   private void updateZone() {
		// Noon of the chart day is used to decide whether DST applies. For example UTC+3 without
		// DST gives a raw offset of 10800000 ms, 180 minutes, and a zoneOffset of -180, the same
		// sign as the stored birth zone. updateTitle then formats this date.
		calendar.set(year, month - 1, day, 12, 0);
		int dstvalue = calendar.getTimeZone().inDaylightTime(calendar.getTime()) ?
		calendar.getTimeZone().getDSTSavings()/60000 : 0;
		zoneOffset = - (calendar.getTimeZone().getRawOffset()/60000) - dstvalue;
		updateTitle();
	}
   
    private void refreshTransitSign(int planet) {
        int[] signAndDirection;
        // Each planet's row is cached for one minute of the day. The sign and direction are fetched
        // again only when nowMinutes differs from column 3.
        if(nowMinutes!= transitSigns[planet][3]) {
            signAndDirection = engine.getSignAndDirection(planet, nowMinutes);
            for(int i=0; i<3; ++i)
                transitSigns[planet][i] = signAndDirection[i];
            transitSigns[planet][3] = nowMinutes;
        }
    }
    
    /**
     * Shows an ad only if one is loaded and adInterval has passed since the last one closed.
     */
    private void maybeShowAd() {
        if(interstitial != null &&
                interstitial.isLoaded() &&
                this.lastAdTime + this.adInterval < System.currentTimeMillis()
                ) {
            interstitial.show();
        }
    }
    
    /**
     * Joins the fixed prefix, the publisher part, "~" and the suffix.
     */
    private String getAdAppId() {
    	return "ca-app-pub-" + adAppId + "~" + adSuffix;
    }
    
    private String getAdUnitId() {
        // The unit part is Base64-decoded at each call and appended after the publisher part and
        // "/".
        String unit = new String(android.util.Base64.decode(encodedAdUnit, android.util.Base64.DEFAULT));
        return "ca-app-pub-" + adUnitPrefix + unit ;
    }

    private void showFirstRunDialog() {
        titleRes = 0;
        // Shown only while the "firstrun" preference is true (its default). The dialog cannot be
        // cancelled; Continue commits false and opens settings, and the field keeps the dialog so
        // onDestroy can dismiss it.
        boolean firstRun = prefs.getBoolean("firstrun", true);
        CharSequence message = "";
        if(firstRun) {
            titleRes = R.string.first_start_title;
            String s = getString(R.string.first_start_message);
            message = Html.fromHtml(s);
        }
        if(firstRun) {
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.mipmap.ic_planetus)
					.setTitle(titleRes)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.continue_str,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									prefs.edit().putBoolean("firstrun", false)
											.commit();
									startActivity(settingsIntent);
								}
							}).create();
			dialog.show();
		}
	}
	
}
