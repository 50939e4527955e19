// The host's part under Robolectric, as Android and the device would play it: a fresh process
// (plug-in singletons dropped), /sdcard, the services the app binds (LocalService and the Play
// Store stand-in), then the main activity.
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.cyrerio.malo.LocalService;
import com.modernstark.monsterisland.MonsterIsland_GooglePlay_SD_All_Cpp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

public class Host {
	public static final String[] SINGLETONS = {"com.cyrerio.snb.SNB", "com.cyrerio.inappbilling.InAppBilling", "com.cyrerio.mafa.android.MAFA",
			"com.cyrerio.mask.android.MASK", "com.cyrerio.maweb.android.MAWEB", "com.cyrerio.macha.android.MACHA", "com.cyrerio.mobfox.android.Mobfox",
			"com.cyrerio.mafl.FlurryWrapper", "com.cyrerio.majoynaise.android.TapJoyWrapper", "com.cyrerio.malo.LocalNotificationWrapper"};
	public static PlayStore playStore;

	public static ActivityController<MonsterIsland_GooglePlay_SD_All_Cpp> start() throws Exception {
		for (String name : SINGLETONS) {
			Field f = Class.forName(name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		Engine.calls.clear();
		new File("/sdcard").mkdirs();

		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		LocalService service = Robolectric.buildService(LocalService.class).create().get();
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocalService.class), new ComponentName(app, LocalService.class), service.onBind(null));
		playStore = new PlayStore("coins_100|0,99 €|990000|EUR|100 Coins|A bag of coins", "gems_10|1,99 €|1990000|EUR|10 Gems|A pouch of gems");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "PlayStore"), playStore);

		return Robolectric.buildActivity(MonsterIsland_GooglePlay_SD_All_Cpp.class).setup();
	}
}
