/*
 * Geocodes a typed place name in the background and lets the user pick one match on the UI thread.
 * onPreExecute shows a blocking progress dialog, doInBackground fetches a JSON array from the
 * search service, and onPostExecute dismisses the dialog, turns the array into places with display
 * labels and offers them in a single-choice dialog. Every outcome ends in one call on the
 * SearchCallback, so setListener must be called before execute.
 */
package com.melrodex.planetusfree;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.melrodex.planetus.free.R;

import geo.util.format.CoordinateFormatter;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GeoSearchTask extends AsyncTask<Void, Void, JSONArray> {

  private ProgressDialog progressDialog;

  /**
   * Built in onPostExecute; its indexes line up with the labels and with the dialog's item
   * positions.
   */
  private List<Place> places;

  private Context context;
  private String query;
  private SearchCallback listener;

  /**
   * Returns null for no places; each label is the re-decoded name, a newline, then the formatted
   * coordinates.
   */
  private String[] buildLabels() {
    if (places == null || places.isEmpty())
      return null;
    String[] labels = new String[places.size()];
    for (int i = 0; i < labels.length; i++) {
      Place place = places.get(i);
      String name = place.getName();
      try {
        // The response was read byte by byte, so re-decode it as UTF-8
        name = new String(name.getBytes("ISO-8859-1"), "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
        // On failure the name is kept as it was read.
        e.toString();
      }
      labels[i] = name + "\n" + CoordinateFormatter.format(place.getLat(), place.getLon());
    }
    return labels;
  }

  /**
   * Returns null on any network or JSON failure, which onPostExecute reports as a connection
   * problem.
   */
  private JSONArray fetchJson(String address) {
    StringBuilder jsonResponse = new StringBuilder();
    HttpURLConnection urlConnection = null;
    try {
      // URLEncoder turns spaces into '+', which is not a space in a URL path, so 'New York' is
      // sent as 'New%20York'; the base address can be overridden by the geo.search.url system
      // property.
      String strUrl = System.getProperty("geo.search.url", "https://nominatim.openstreetmap.org") + "/search/"
          + URLEncoder.encode(address, "utf-8").replaceAll("\\+", "%20")
          + "?format=json";
      URL url = new URL(strUrl);
      urlConnection = (HttpURLConnection) url.openConnection();
      BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
      int ch;
      while ((ch = in.read()) != -1) {
        // Each byte becomes one char, so multi-byte UTF-8 names arrive split into several chars
        // until buildLabels re-decodes them.
        jsonResponse.append((char) ch);
      }
    }
    catch (Exception e) {
      Log.w("GeoSearch", e.toString());
      return null;
    }
    finally {
      // Runs even when reading throws, so the connection is released before parsing starts.
      if (urlConnection != null)
        urlConnection.disconnect();
    }
    try {
      return new JSONArray(jsonResponse.toString());
    }
    catch (Exception e) {
      Log.w("GeoSearch", e.toString());
      return null;
    }
  }

  private void showToast(String msg, int toastLength) {
    Toast toast = Toast.makeText(context, msg, toastLength);
    toast.show();
  }

  public GeoSearchTask(Context context, String query) {
    this.context = context;
    this.query = query;
  }

  @Override
  protected JSONArray doInBackground(Void... v) {
    return fetchJson(query);
  }

  public void setListener(SearchCallback listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(JSONArray json) {
    // Closes the dialog opened in onPreExecute before any result dialog or toast appears.
    progressDialog.dismiss();
    String errMsg = null;
    int errMsgToastLength = Toast.LENGTH_SHORT;
    if (json != null) {
      try {
        if (json.length() > 0) {
          places = new ArrayList<Place>();
          for (int i = 0; i < json.length(); i++) {
            // An entry missing one of these keys throws and falls through to the generic error
            // toast below.
            places.add(new Place(json.getJSONObject(i).getString("display_name"), (float)json
                .getJSONObject(i).getDouble("lat"), (float)json.getJSONObject(i)
                .getDouble("lon")));
          }
          final String[] labels = buildLabels();
          if (labels != null && labels.length > 0) {
            // Not cancelable, so the user must either pick an entry or press cancel; -1 means no
            // item starts selected.
            new AlertDialog.Builder(context)
                .setTitle(R.string.pref_act_choose_loc)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Cancel counts as not found so the caller can restore its previous value.
                    listener.onNotFound();
                    dialog.cancel();
                  }
                })
                .setSingleChoiceItems(labels, -1, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int item) {
                    Place p = places.get(item);
                    // The label, with the coordinates appended, is what gets passed as the
                    // location name.
                    listener.onLocationChosen(labels[item], p.getLat(), p.getLon());
                    dialog.dismiss();
                  }
                }).show();
            return;
          }
          showToast(context.getString(R.string.pref_act_no_res_found), Toast.LENGTH_SHORT);
          listener.onNotFound();
          return;
        }
        // An empty array means the query matched nothing.
        showToast(context.getString(R.string.pref_act_no_res_found), Toast.LENGTH_SHORT);
        listener.onNotFound();
        return;
      }
      catch (Exception e) {
        Log.w("GeoSearch", e.toString());
        errMsg = context.getString(R.string.pref_act_error);
      }
    }
    else {
      // Null comes from fetchJson failing, so a longer toast asks the user to check the
      // connection.
      errMsg = context.getString(R.string.pref_act_make_sure_con);
      errMsgToastLength = Toast.LENGTH_LONG;
    }
    showToast(errMsg, errMsgToastLength);
    listener.onNotFound();
  }

  @Override
  protected void onPreExecute() {
    // Runs on the UI thread before doInBackground; the spinner cannot be dismissed by the user.
    progressDialog = new ProgressDialog(context);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setIndeterminate(true);
    progressDialog.setTitle(null);
    progressDialog.setMessage(context.getString(R.string.progress_dialog_title_connecting));
    progressDialog.show();
  }

  private class Place {
    private String name;
    private float lat;
    private float lon;

    public Place(String name, float lat, float lon) {
      this.name = name;
      this.lat = lat;
      this.lon = lon;
    }

    public String getName() {
      return name;
    }

    public float getLat() {
      return lat;
    }

    public float getLon() {
      return lon;
    }
  }

  public interface SearchCallback {

    void onNotFound();

    void onLocationChosen(String locationName, float lat, float lon);
  }
}
