/*
 * Drives MASK.onShare through its text, HTML, image, mail and sms paths under Robolectric. Each
 * case checks both the intent handed to the system and the single answer MASK sends back to the
 * engine, which the Engine shadow records in Engine.calls. A successful share is expected to start
 * a chooser with a given title whose EXTRA_INTENT is the real send intent. answered() then checks
 * the one onReceivedResponse call and clears the record for the next step. Images are given by
 * path and are expected to be copied to /sdcard/m-image.png first, so setUp writes a known source
 * file and deletes any earlier copy.
 */
package com.cyrerio.mask.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.Engine;
import host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MASKTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Activity activity;
	File image;
	/**
	 * This is the fixed place MASK's image copy is expected at. It is deleted in setUp and after
	 * each check, so a stale copy cannot make a later check pass.
	 */
	final File copy = new File("/sdcard/m-image.png");

	@Before
	public void setUp() throws Exception {
		activity = Host.start().get();
		image = folder.newFile("pic.png");
		Files.write(image.toPath(), "image bytes".getBytes());
		copy.delete();
	}

	private Intent started(String title) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void answered(String status, String code) {
		// The message and data arguments are expected to be empty, which gives the two trailing
		// commas. Exactly one call must have been made since the last clear.
		assertEquals(Arrays.asList("MASK.onReceivedResponse(" + status + ", " + code + ", , )"), Engine.calls);
		Engine.calls.clear();
	}

	private void assertImageCopied(Intent send) throws Exception {
		assertEquals(Uri.parse("file:///sdcard/m-image.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image bytes", new String(Files.readAllBytes(copy.toPath())));
		copy.delete();
	}

	private void installApp(Intent intent) {
		// Registering a ResolveInfo makes the shadow package manager report an app that handles
		// this intent. The mail and sms paths answer an error until one is added.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
	}

	@Test
	public void shareOpensChooserForTextHtmlImageAndBoth() throws Exception {
		MASK.onShare("facebook", "Hello", "", "", "", "");
		Intent send = started("Share with");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
		answered("success", "");

		// Text with HTML tags is sent as text/html, with the tags stripped from the visible text.
		// The image path is null here, and it is expected to act like an empty one.
		MASK.onShare("twitter", "I <b>won</b>", null, "", "", "");
		send = started("Share with");
		assertEquals("text/html", send.getType());
		assertEquals("I won", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		answered("success", "");

		MASK.onShare("share", "", image.getPath(), "", "", "");
		send = started("Share with");
		assertEquals("image/*", send.getType());
		assertImageCopied(send);
		assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
		answered("success", "");

		MASK.onShare("share", "Look", image.getPath(), "", "", "");
		send = started("Share with");
		assertEquals("image/*", send.getType());
		assertImageCopied(send);
		assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
		answered("success", "");

		// A path to a file that was never created makes the copy fail, so no chooser starts and
		// the error code is image_copy_failed.
		MASK.onShare("share", "", new File(folder.getRoot(), "gone.png").getPath(), "", "", "");
		assertNull(shadowOf(activity).getNextStartedActivity());
		answered("error", "image_copy_failed");
	}

	@Test
	public void mailInvitesThroughMailAppOrAnswersNoMailConfig() throws Exception {
		// No app handles a text/plain ACTION_SEND yet, so mail answers no_mail_config without
		// starting anything.
		MASK.onShare("mail", "Join me", "", "Hi", "", "a@b.c");
		assertNull(shadowOf(activity).getNextStartedActivity());
		answered("error", "no_mail_config");

		installApp(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		MASK.onShare("mail", "Join me", image.getPath(), "New&#xA;game", "", "a@b.c, d@e.f");
		Intent mail = started("Invite");
		assertEquals("text/plain", mail.getType());
		assertEquals("New\ngame", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Join me", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] {"a@b.c", "d@e.f"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertImageCopied(mail);
		answered("success", "");

		installApp(new Intent(Intent.ACTION_SEND).setType("text/html"));
		// When the fifth argument holds HTML, the mail intent becomes text/html and sends that
		// body, with tags stripped, in place of the plain text.
		MASK.onShare("mail", "Join me", "", "Hi", "<b>Come</b> play", "");
		mail = started("Invite");
		assertEquals("text/html", mail.getType());
		assertEquals("Come play", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		answered("success", "");
	}

	@Test
	public void smsInvitesThroughSmsAppOrAnswersError() {
		MASK.onShare("sms", "Join me", "", "", "", "");
		assertNull(shadowOf(activity).getNextStartedActivity());
		answered("error", "sms");

		// The sms path needs an app that handles ACTION_VIEW on an sms: URI, and it puts the text
		// in the sms_body extra.
		installApp(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null)));
		MASK.onShare("sms", "Join me", "", "", "", "");
		Intent sms = started("Invite");
		assertEquals("Join me", sms.getStringExtra("sms_body"));
		answered("success", "");
	}

	@Test
	public void copyFileReturnsFalseWhenDestinationCannotBeOpened() {
		// The destination's parent folder does not exist, so opening the destination fails and
		// copyFile is expected to return false rather than throw.
		assertFalse(MASK.copyFile(image, new File(folder.getRoot(), "missing/pic.png")));
	}
}
