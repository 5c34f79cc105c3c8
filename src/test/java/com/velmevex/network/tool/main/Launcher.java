/*
 * A runner rather than a check: with one listener on the gateway address it scans once and prints
 * the title, the counter and each row's toString. It then draws the window into a PNG, so the
 * result can be viewed as an image.
 */
package com.velmevex.network.tool.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevex.network.tool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.ServerSocket;

/**
 * Starts the app under Robolectric on the loopback network of Loopback, with a TCP listener on
 * the gateway 127.0.0.1, scans, prints the screen's text and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Launcher {

	@Test
	public void start() throws Exception {
		// Try-with-resources closes the listener even when a step fails.
		try (ServerSocket gateway = Loopback.listen("127.0.0.1", 0)) {
			ActivityDiscovery activity = Loopback.start(gateway.getLocalPort());
			Loopback.scan(activity);
			System.out.println("Title: " + activity.getTitle());
			System.out.println(((TextView) activity.findViewById(R.id.info_device_count)).getText());
			ListView list = Loopback.list(activity);
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("---\n" + list.getItemAtPosition(i));
			}
			View screen = activity.getWindow().getDecorView();
			// Sized to the decor view; the @Config qualifiers set 400 by 700 dp, and NATIVE
			// graphics mode makes draw render real pixels.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The target directory must already exist, or FileOutputStream throws.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: target/screen.png");
		}
	}
}
