/*
 * Robolectric tests that run MainActivity and ViewImage against a local HTTP server serving the
 * files of a temporary folder. The tests read the activities' widgets and drawable array through
 * static fields once waitFor has seen the expected visibility change. waitFor idles the main
 * looper between checks so that work posted there by background loads gets applied. openImage
 * builds on startGallery, which fills the folder, starts the server and then the gallery, in that
 * order.
 */
package net.mellabex.grumpycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubs.GalleryServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	static final String AD = "http://www.images.example/gallery/ad.html";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;

	@After
	public void stopServer() {
		// server stays null in tests that never start one. Stopping it after every test frees port
		// 80 for the next test's server.
		if (server != null)
			server.stop(0);
	}

	// serves count small PNG files, imga.png, imgb.png, ..., then starts the gallery and waits for its grid
	MainActivity startGallery(int count) throws Exception {
		// The server lists files sorted by name, so feed position i is the file named with letter
		// 'a'+i. For example, 24 images give imga.png through imgx.png.
		for (int i = 0; i < count; i++)
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(folder.getRoot(), "img" + (char) ('a' + i) + ".png"));
		server = GalleryServer.start(folder.getRoot());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A visible grid marks the feed as shown. The extra idle after it runs the layout and
		// thumbnail updates still queued behind it.
		waitFor(() -> MainActivity.gvMain.getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// This runs up to 1000 rounds of 10 ms, about 10 seconds. The final check fails the test
		// if the condition never came true.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static ImageView thumb(int position) {
		// getChildAt counts only cells on screen, so the position is offset by the first visible
		// one: if position 12 is first, position 23 is child 11.
		View cell = MainActivity.gvMain.getChildAt(position - MainActivity.gvMain.getFirstVisiblePosition());
		return (ImageView) cell.findViewById(R.id.imgThumb);
	}

	// taps the first cell of a one-image gallery and starts ViewImage with the intent that the tap gave
	ViewImage openImage() throws Exception {
		MainActivity main = startGallery(1);
		// Id 0 matches the adapter, whose item id is the position.
		MainActivity.gvMain.performItemClick(thumb(0), 0, 0);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		assertEquals(ViewImage.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("http://www.images.example/gallery/imga.png", started.intent.getStringExtra("imagePath"));
		// The activity is built from the captured intent, so it reads the same imagePath extra a
		// real start would.
		ViewImage view = Robolectric.buildActivity(ViewImage.class, started.intent).setup().get();
		waitFor(() -> ViewImage.pbViewImage.getVisibility() == View.INVISIBLE);
		return view;
	}

	@Test
	public void gridShowsThumbnailsFromTheFeed() throws Exception {
		startGallery(3);
		assertEquals(3, MainActivity.gvMain.getChildCount());
		for (int i = 0; i < 3; i++)
			assertNotNull(thumb(i).getDrawable());
		assertEquals(View.INVISIBLE, MainActivity.pbMain.getVisibility());
		assertEquals(AD, shadowOf(MainActivity.webAd).getLastLoadedUrl());
		assertTrue(MainActivity.webAd.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void feedThatFailsEndsTheSpinnerWithAMessage() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // no server: the feed can't be fetched
		waitFor(() -> MainActivity.pbMain.getVisibility() == View.INVISIBLE);
		assertEquals("The gallery could not be loaded", ShadowToast.getTextOfLatestToast());
		// The spinner is shown again and toasts are cleared so that the next wait and message come
		// from displayXMLData alone.
		MainActivity.pbMain.setVisibility(View.VISIBLE);
		ShadowToast.reset();
		activity.displayXMLData(new StringBuffer("<gallery><item path=")); // a truncated feed
		waitFor(() -> MainActivity.pbMain.getVisibility() == View.INVISIBLE);
		assertEquals("The gallery could not be loaded", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, MainActivity.gvMain.getVisibility());
	}

	@Test
	public void thumbnailThatFailsLeavesItsCellEmptyAndTheRestLoad() throws Exception {
		// A folder is listed in the feed but is not a file, so the server answers 404. gone.png
		// sorts before imga.png, so it takes position 0 and imga.png position 1.
		folder.newFolder("gone.png"); // in the feed, but the server answers 404
		startGallery(1);
		assertNull(thumb(0).getDrawable());
		assertNotNull(thumb(1).getDrawable());
	}

	@Test
	public void scrollLoadsTheThumbnailsThatComeIntoView() throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as a finger scrolls
		startGallery(24);
		// After start, entry 11 is loaded but entry 23 is not, so thumbnails load only for cells
		// that have been shown. After the scroll, entry 0 must be null again.
		assertNotNull(MainActivity.dImages[11]);
		assertNull(MainActivity.dImages[23]);
		MainActivity.gvMain.smoothScrollToPosition(23);
		// The array entry fills first, and the cell's drawable follows only once the grid redraws,
		// hence two waits.
		waitFor(() -> MainActivity.dImages[23] != null);
		waitFor(() -> thumb(23).getDrawable() != null);
		assertNull(MainActivity.dImages[0]);
	}

	@Test
	public void tapOpensTheImage() throws Exception {
		openImage();
		assertNotNull(ViewImage.imgLarge.getDrawable());
		assertEquals(View.VISIBLE, ViewImage.imgLarge.getVisibility());
		assertEquals(AD, shadowOf(ViewImage.webAd).getLastLoadedUrl());
	}

	@Test
	public void shareSavesTheImageAndStartsAChooser() throws Exception {
		ViewImage view = openImage();
		// onCreateOptionsMenu fills this menu, which is what lets findItem find the Share item.
		Menu menu = new RoboMenu(view);
		assertTrue(view.onCreateOptionsMenu(menu));
		assertTrue(view.onOptionsItemSelected(menu.findItem(R.id.action_Share)));
		File file = new File(Environment.getExternalStorageDirectory(), "grumpycat/temp.png");
		assertTrue(file.length() > 0);
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		// The chooser carries the actual send intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My Image", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void imageThatFailsEndsTheSpinnerAndShareDoesNothing() throws Exception {
		openImage(); // one image loaded before, which Share must not send in place of this one
		// No such file is in the folder, so the server answers 404 and this image never loads.
		Intent intent = new Intent().putExtra("imagePath", "http://www.images.example/gallery/none.png");
		ViewImage view = Robolectric.buildActivity(ViewImage.class, intent).setup().get();
		waitFor(() -> ViewImage.pbViewImage.getVisibility() == View.INVISIBLE);
		Menu menu = new RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		assertTrue(view.onOptionsItemSelected(menu.findItem(R.id.action_Share)));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "grumpycat/temp.png").exists());
	}

	@Test
	public void finishReturnsToTheGallery() throws Exception {
		ViewImage view = openImage();
		view.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		assertEquals("done", shadowOf(view).getResultIntent().getStringExtra("done"));
	}
}
