/*
 * Runs the place search of the b_loc preference against a local GeocodingServer, whose address
 * reaches the search through the geo.search.url system property. Each test starts from a saved
 * Moscow location. That lets it show that a cancelled, empty or failed search leaves the location
 * in place.
 */
package com.melrodex.planetusfree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;

import com.melrodex.planetus.free.R;

import geo.GeocodingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GeoSearchTaskTest {
  private static final String MOSCOW = "55°45'N 37°37'E";
  private final PausedExecutorService executor = new PausedExecutorService();
  private GeocodingServer server;
  private EditTextPreference location;

  @Before
  public void openSettingsWithALocation() throws Exception {
    server = new GeocodingServer(0);
    // Set before the screen opens, so every search in the test goes to this server.
    System.setProperty("geo.search.url", server.getUrl());
    location = (EditTextPreference) AsPrefsTest.open(executor).findPreference("b_loc");
    // Coordinates in range need no search, so this only saves the Moscow starting point.
    search("55.75, 37.62");
  }

  @After
  public void stopServer() {
    server.stop();
    System.clearProperty("geo.search.url");
  }

  private void search(String place) {
    location.setText(place);
    // runAll runs the search's background work; idling the main looper then delivers its result to
    // the screen.
    executor.runAll();
    shadowOf(getMainLooper()).idle();
  }

  private void assertLocationKept() {
    assertEquals(MOSCOW, location.getText());
    assertEquals(55.75f, AsPrefsTest.prefs().getFloat("b_lat", 0), 0);
  }

  @Test
  public void foundPlacesAreListedAndTheChoiceIsSaved() {
    // Each answer lists the place name, a line break and its formatted coordinates; picking one
    // saves its exact floats.
    search("россия");
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    assertArrayEquals(new CharSequence[] { "Москва, Россия\n" + MOSCOW,
        "Санкт-Петербург, Россия\n59°56'N 30°22'E" }, shadowOf(list).getItems());
    shadowOf(list).clickOnItem(1);
    assertEquals("Санкт-Петербург, Россия\n59°56'N 30°22'E", location.getText());
    assertEquals(59.9311f, AsPrefsTest.prefs().getFloat("b_lat", 0), 0);
    assertEquals(30.3609f, AsPrefsTest.prefs().getFloat("b_long", 0), 0);
  }

  @Test
  public void cancelOrNoResultKeepsTheOldLocation() {
    search("london");
    // Cancelling the list of places keeps the old text and coordinates.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertLocationKept();
    search("Atlantis");
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_act_no_res_found), ShadowToast.getTextOfLatestToast());
    assertLocationKept();
  }

  @Test
  public void noServerAsksToCheckTheConnection() {
    // With the server gone the request fails, which gives the check-connection toast instead of
    // the no-result one.
    server.stop();
    search("london");
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_act_make_sure_con), ShadowToast.getTextOfLatestToast());
    assertLocationKept();
  }
}
