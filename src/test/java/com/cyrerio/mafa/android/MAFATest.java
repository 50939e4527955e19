/*
 * Exercises the Facebook plug-in through MAFA.onCallAPI on a host activity. It reads the answers
 * sent to the engine from Engine.calls, and what the plug-in did from the "Facebook" log. signIn,
 * dialog and lastLog pull tokens and dialog parameters out of that log, so the tests depend on its
 * message formats. use swaps in a Facebook subclass to force failures.
 */
package com.cyrerio.mafa.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import com.modernstark.monsterisland.MonsterIsland_GooglePlay_SD_All_Cpp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Engine;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MAFATest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<MonsterIsland_GooglePlay_SD_All_Cpp> app;

	@Before
	public void start() throws Exception {
		// Keeps the activity controller so a test can destroy the activity.
		app = Host.start();
	}

	private static void call(String command, String... parameters) {
		// copyOf pads missing parameters with null, so every command gets the seven arguments
		// onCallAPI takes. Idling then delivers answers posted to the main thread.
		String[] p = Arrays.copyOf(parameters, 7);
		MAFA.onCallAPI(command, p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String answer(String command, String status, String message) {
		// The expected engine call for an answer; its last two parameters are always empty in
		// these tests.
		return "MAFA.onReceivedResponse(" + command + ", " + status + ", " + message + ", , )";
	}

	private static List<String> facebookLog() {
		return ShadowLog.getLogsForTag("Facebook").stream().map(log -> log.msg).toList();
	}

	private static String lastLog(String prefix) {
		List<String> found = facebookLog().stream().filter(msg -> msg.startsWith(prefix)).toList();
		// Returns the newest matching message, or null when none matches.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private static String signIn() {
		call("me/login");
		// The token is the text after " -> " in the newest sign-in message. The assertion then
		// checks that the login answer carries that same token and that nothing else was sent.
		String token = lastLog("signed in to app app_1 ").split(" -> ")[1];
		assertEquals(List.of(answer("me/login", "success", token)), Engine.calls);
		Engine.calls.clear();
		return token;
	}

	private static Set<String> dialog(String action) {
		String msg = lastLog("dialog " + action + " {");
		// Takes the text between the braces of the newest dialog message and splits it at ", ".
		// The result is a set, so parameter order does not matter.
		return new HashSet<>(Arrays.asList(msg.substring(msg.indexOf('{') + 1, msg.indexOf('}')).split(", ")));
	}

	@Test
	public void callsBeforeSetupOrWithEmptyAppIdAnswerNothing() {
		call("me/login");
		MAFA.onSetup("", "perm1,perm2");
		call("me/login");
		// Neither a login before onSetup nor one after a setup with an empty app id sends any
		// answer.
		assertEquals(List.of(), Engine.calls);
	}

	@Test
	public void loginAnswersTokenAgainWhileValidAndLogoutEndsSession() {
		MAFA.onSetup("app_1", "perm1,perm2");
		String token = signIn();
		// The two permissions may appear in either order.
		assertTrue(lastLog("signed in").matches(".*perm1, perm2.*|.*perm2, perm1.*"));
		int signIns = facebookLog().size();
		call("me/login");
		assertEquals(List.of(answer("me/login", "success", token)), Engine.calls);
		// An unchanged log count shows that the second login reused the session instead of signing
		// in again.
		assertEquals(signIns, facebookLog().size());
		Engine.calls.clear();
		call("me/logout");
		assertEquals(List.of(answer("me/logout", "success", "")), Engine.calls);
		Engine.calls.clear();
		// After logout, a new sign-in yields a different token.
		assertNotEquals(token, signIn());
	}

	@Test
	public void photosPostsFileAndRefusesMissingOrEmptyFile() throws Exception {
		MAFA.onSetup("app_1", "perm1,perm2");
		File image = folder.newFile();
		// 2500 zero bytes: the file only needs to exist and be non-empty, and the log reports its
		// size.
		Files.write(image.toPath(), new byte[2500]);
		call("me/photos", image.getPath(), "Look");
		String token = lastLog("signed in").split(" -> ")[1];
		// Posting a photo without a session signs in first, so two answers arrive: login, then
		// photos.
		assertEquals(List.of(answer("me/login", "success", token), answer("me/photos", "success", "")), Engine.calls);
		assertEquals("me/photos POST: 2500 bytes, caption=Look -> id=photo_1", lastLog("me/photos"));
		Engine.calls.clear();
		int logs = facebookLog().size();
		call("me/photos", new File(folder.getRoot(), "missing.png").getPath(), "Look");
		call("me/photos", folder.newFile().getPath(), "Look");
		String refused = answer("me/photos", "error", "Image upload failed: image not found or empty.");
		assertEquals(List.of(refused, refused), Engine.calls);
		// A missing file and an empty file each get the same error answer. Neither reaches
		// Facebook, since the log count stays unchanged.
		assertEquals(logs, facebookLog().size());
	}

	@Test
	public void dialogsAnswerSuccessWithTheirParameters() {
		MAFA.onSetup("app_1", "perm1,perm2");
		signIn();
		call("dialog/apprequests", "Title", "", "", "friend_1");
		// The empty second and third parameters are left out of the apprequests dialog, so only
		// title and to remain.
		assertEquals(Set.of("title=Title", "to=friend_1"), dialog("apprequests"));
		call("dialog/feed", "Name", "", "pic.png", "link", "", "actions");
		// The feed dialog keeps caption even when it is empty, while its empty fifth parameter
		// does not appear.
		assertEquals(Set.of("name=Name", "caption=", "picture=pic.png", "link=link", "actions=actions"), dialog("feed"));
		call("achievement", "Well done", "level_2");
		assertEquals(Set.of("message=Well done", "achievement=level_2"), dialog("achievement"));
		assertEquals(List.of(answer("dialog/apprequests", "success", ""), answer("dialog/feed", "success", ""),
				answer("achievement", "success", "")), Engine.calls);
	}

	@Test
	public void destroyLeavesFreshInstanceThatAnswersNothing() {
		MAFA.onSetup("app_1", "perm1,perm2");
		MAFA before = MAFA.getInstance();
		app.destroy();
		// Destroying the activity replaces the static MAFA instance.
		assertNotSame(before, MAFA.getInstance());
		MAFA.onSetup("app_1", "perm1,perm2");
		call("me/login");
		// The fresh instance sends nothing, even after onSetup.
		assertEquals(List.of(), Engine.calls);
	}

	private static void use(Facebook facebook) throws Exception {
		// Reflection replaces the private facebook field of the current MAFA instance.
		Field field = MAFA.class.getDeclaredField("facebook");
		field.setAccessible(true);
		field.set(MAFA.getInstance(), facebook);
	}

	@Test
	public void failedSignInAnswersOneErrorEachAndFailedAchievementAnswersError() throws Exception {
		MAFA.onSetup("app_1", "perm1,perm2");
		use(new Facebook("app_1") {
			public void authorize(Activity activity, String[] permissions, DialogListener listener) {
				// The stub reports failure twice, through both error callbacks.
				listener.onFacebookError(new FacebookError("refused"));
				listener.onError(new DialogError("refused"));
			}
		});
		call("me/login");
		String failed = answer("me/login", "error", "Facebook authentication failed.");
		// Each error callback produces its own error answer, so two identical answers arrive.
		assertEquals(List.of(failed, failed), Engine.calls);
		Engine.calls.clear();
		use(new Facebook("app_1") {
			// A valid session skips sign-in, so the achievement goes straight to the failing
			// dialog.
			public boolean isSessionValid() {
				return true;
			}

			public void dialog(Context context, String action, Bundle params, DialogListener listener) {
				listener.onFacebookError(new FacebookError("refused"));
			}
		});
		call("achievement", "Well done", "level_2");
		// A failed dialog answers error with an empty message.
		assertEquals(List.of(answer("achievement", "error", "")), Engine.calls);
	}
}
