/*
 * Checks three page-callable services end to end through Page: Media playing audio from an asset,
 * CodeReaderPlugin scanning through the CaptureActivity screen, and EmailComposer wrapping a send
 * intent in a chooser. Each test makes its own Page and calls a service by name and action. The
 * scan tests build the started scanner screen and hand its result back through resultOf. The
 * capture.image system property is shared between the QR test and CaptureActivity, which reads it
 * as its camera frame, so it is cleared after every test.
 */
package com.melrivex.pirlview.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.lib.CaptureActivity;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrivex.Page;
import com.melrivex.Page.Reply;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaScanEmailTest {

	@After
	public void noCamera() {
		// Without this, a later scan would still decode the previous test's frame, and
		// scanWithNothingInViewIsCancelled would get a text instead of a cancel.
		System.clearProperty("capture.image");
	}

	@Test
	public void mediaPlaysTheFileUnderTheBaseUrl() {
		// The asset is registered under www/ while the call below passes a path relative to it, so
		// the test checks that the media path is resolved under the page's base URL.
		Page.asset("www/sounds/tune.mp3", "tune".getBytes(StandardCharsets.UTF_8));
		// The device plays media by its content: here, the first four bytes name it.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			// Reads four bytes at the descriptor's start offset, so an asset opened with an offset
			// inside a packed file is still named by its own content: the asset written above
			// yields "tune".
			public String toString(FileDescriptor fd, long offset) {
				ByteBuffer head = ByteBuffer.allocate(4);
				try {
					// The channel's positional read leaves the stream's position untouched; a
					// failed read fails the test rather than naming the source wrongly.
					new FileInputStream(fd).getChannel().read(head, offset);
				} catch (IOException e) {
					throw new AssertionError(e);
				}
				return new String(head.array(), StandardCharsets.UTF_8);
			}
		});
		// Gives the "tune" source a 5000 ms duration so the shadow player can take that source and
		// prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("tune"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each shadow as its player is created; in this test only the Media call makes
		// one, so index 0 is its player.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		Page page = new Page();
		page.call("Media", "startPlayingAudio", "m1", "sounds/tune.mp3");
		// Equal data sources prove the asset's own bytes were opened, not some other file.
		assertEquals(DataSource.toDataSource("tune"), players.get(0).getDataSource());
		// True only once the player has been prepared and started.
		assertTrue(players.get(0).isReallyPlaying());
	}

	/**
	 * Calls scan, checks that it launched CaptureActivity for a result, builds that screen from
	 * the same intent so it decides and finishes in onCreate, then passes its result and request
	 * code back to the page and returns the reply for the call's id.
	 */
	private static Reply scan() {
		Page page = new Page();
		String id = page.call("CodeReaderPlugin", "scan");
		ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		return page.resultOf(scanner, started.requestCode, id);
	}

	@Test
	public void scanAnswersTheTextOfTheQrCodeInView() throws Exception {
		// Encodes the text as a 200 by 200 module matrix; a set bit is a dark module.
		BitMatrix code = new QRCodeWriter().encode("hello scanner", BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// Black for set modules and white elsewhere gives the reader full contrast.
				image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		File frame = File.createTempFile("frame", ".png");
		frame.deleteOnExit();
		ImageIO.write(image, "png", frame);
		// CaptureActivity decodes this file as the frame in view.
		System.setProperty("capture.image", frame.getPath());

		Reply reply = scan();
		assertEquals(Reply.OK, reply.status);
		assertEquals("hello scanner", reply.json().getString("text"));
	}

	@Test
	public void scanWithNothingInViewIsCancelled() throws Exception {
		// No capture.image is set, so CaptureActivity finishes with RESULT_CANCELED, which the
		// reply reports as cancelled 1.
		assertEquals(1, scan().json().getInt("cancelled"));
	}

	@Test
	public void emailOpensTheChooserForTheMessage() throws Exception {
		Page page = new Page();
		// Recipients come as one comma-separated string, and bIsHTML marks the body as HTML.
		String id = page.call("EmailComposer", "show", new JSONObject().put("subject", "Hi")
				.put("toRecipients", "a@example.org,b@example.org").put("body", "<b>Body</b>").put("bIsHTML", true));
		Intent chooser = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The comma-separated string reaches EXTRA_EMAIL split into one entry per address.
		assertArrayEquals(new String[] { "a@example.org", "b@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The HTML body arrives with its tags stripped from the text: "<b>Body</b>" becomes
		// "Body".
		assertEquals("Body", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals("text/html", send.getType());
		// The call has already answered OK once the chooser is started.
		assertEquals(Reply.OK, page.last(id).status);

		// Without bIsHTML the message goes out as text/plain.
		page.call("EmailComposer", "show", new JSONObject().put("body", "plain"));
		Intent plain = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", plain.getType());

		// A string in place of the options object ends in a JSON_EXCEPTION reply rather than a
		// thrown error.
		assertEquals(Reply.JSON_EXCEPTION, page.last(page.call("EmailComposer", "show", "not an object")).status);
	}
}
