package jp.co.quatefen.sync;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.FacebookStandIn;
import stubs.FlickrStandIn;
import stubs.InstagramStandIn;
import stubs.StandInServer;
import stubs.YConnect;

/**
 * The start (README): launches the app as Android does, under Robolectric, with the stand-ins up
 * and the companion calendar app installed; prints the rows of the list screen and writes a
 * screenshot to target/start.png. Run it with `mvn test -Dtest=Start`; plain `mvn test` leaves it
 * out, as its name is not a test's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		StandInServer.get();
		YConnect.start();
		FlickrStandIn.start();
		InstagramStandIn.start();
		FacebookStandIn.start();
		HomeActivityTest.installCalendarApp("1.5.15");

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.co.quatefen.sync");
		Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + launch.getComponent().getShortClassName() + " in " + home.getApplication().getClass().getSimpleName() + "; the list shows:");
		for (String row : HomeActivityTest.rows((HomeActivity) home))
			System.out.println("  " + row);

		View screen = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File("target/start.png");
		try (OutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
