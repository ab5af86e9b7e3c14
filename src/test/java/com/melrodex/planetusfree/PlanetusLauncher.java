/*
 * Opens the main screen with AsyncTask work held on a PausedExecutorService. It then runs that
 * work and idles the main looper, so the loaded results are on screen before anything is read. It
 * prints the title, the aspect text and any dialog still showing, then renders the window into a
 * bitmap.
 */
package com.melrodex.planetusfree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.melrodex.planetus.free.R;

import geo.GeocodingServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The start (not a test): Robolectric, the host, creates Planetus from the manifest, lets its
// ChartLoader finish, prints what the screen shows and writes target/planetus.png. The geocoding
// stand-in is started and GeoSearchTask pointed at it. Run: mvn -q test -Dtest=PlanetusLauncher
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlanetusLauncher {
  @Test
  public void start() throws Exception {
    GeocodingServer geocoder = new GeocodingServer(0);
    System.setProperty("geo.search.url", geocoder.getUrl());
    PausedExecutorService executor = new PausedExecutorService();
    // Set before the activity is built, so tasks started while it is being created queue on this
    // executor.
    ShadowPausedAsyncTask.overrideExecutor(executor);
    Planetus activity = Robolectric.buildActivity(Planetus.class).setup().get();
    executor.runAll();
    shadowOf(getMainLooper()).idle();

    System.out.println("== " + activity.getTitle());
    System.out.println(((TextView) activity.findViewById(R.id.textAspect)).getText());
    // The latest dialog may be null or already dismissed, hence both checks.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing())
      System.out.println("== Dialog: " + shadowOf((AlertDialog) dialog).getMessage());

    View screen = activity.getWindow().getDecorView();
    // The window's size comes from the layout done by setup; native graphics mode makes draw paint
    // real pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the stream is closed even if compress
    // throws.
    try (FileOutputStream out = new FileOutputStream("target/planetus.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== Screen: target/planetus.png");
    geocoder.stop();
  }
}
