// The start class: the host's setup, then one short example of the engine's calls, each
// plug-in's main entry once, printing the native calls that come back and the stand-ins' logs.
package host;

import android.os.Looper;
import android.util.Base64;

import com.cyrerio.macha.android.MACHA;
import com.cyrerio.mafa.android.MAFA;
import com.cyrerio.mafl.FlurryWrapper;
import com.cyrerio.majoynaise.android.TapJoyWrapper;
import com.cyrerio.malo.LocalNotificationWrapper;
import com.cyrerio.mask.android.MASK;
import com.cyrerio.maweb.android.MAWEB;
import com.cyrerio.mobfox.android.Mobfox;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static void step(String what) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("\n== " + what);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		step("start");
		Host.start();
		// The app's own key, which the Play Store stand-in never signs with.
		String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		step("billing: onInitialize");
		Engine.request("com.cyrerio.inappbilling", "sAction", "s", "onInitialize", "sInitKey", "s", key);
		step("billing: onQueryMetaData");
		Engine.request("com.cyrerio.inappbilling", "sAction", "s", "onQueryMetaData", "sSkusCsv", "s", "coins_100,gems_10,unknown");
		step("Chartboost: onInitialize, onLoadInterstitial");
		MACHA.onInitialize("", "");
		MACHA.onLoadInterstitial();
		step("Facebook: onSetup, me/login");
		MAFA.onSetup("1234567890", "email,publish_actions");
		MAFA.onCallAPI("me/login", "", "", "", "", "", "", "");
		step("Flurry: startSession, logEvent");
		FlurryWrapper.startSession("FLURRY_KEY");
		FlurryWrapper.logEvent("level_up", "level|2;score|100");
		step("Tapjoy: initTJ, awardTapPoints");
		TapJoyWrapper.initTJ("TAPJOY_APP", "TAPJOY_KEY");
		TapJoyWrapper.awardTapPoints(10);
		step("Local notification: schedule in 60 s");
		LocalNotificationWrapper.scheduleNotificationInSeconds(1, 60, "Your monsters miss you", "Come back", "Game", "Play");
		step("Share: text");
		MASK.onShare("share", "Hello from the game", "", "", "", "");
		step("Web view: onLoadHtml");
		MAWEB.onLoadHtml("<p>Hello</p>");
		step("MobFox: onInitialize, request and show a video ad");
		Mobfox.onInitialize("MOBFOX_PUBLISHER");
		shadowOf(Looper.getMainLooper()).idle();
		Mobfox.onLoadInterstitialVideo();
		Mobfox.onShowVideoAd();
		step("done");
	}
}
