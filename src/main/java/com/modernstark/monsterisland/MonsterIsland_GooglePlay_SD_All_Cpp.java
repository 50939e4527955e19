/*
 * Builds an empty RelativeLayout as the content view and, in onCreate, hands this activity (or
 * that layout) to each plug-in. onActivityResult passes every result first to in-app billing and
 * then to MAFA. onDestroy shuts the plug-ins down before the activity itself is destroyed.
 */
package com.modernstark.monsterisland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.cyrerio.inappbilling.InAppBilling;
import com.cyrerio.macha.android.MACHA;
import com.cyrerio.mafa.android.MAFA;
import com.cyrerio.mafl.FlurryWrapper;
import com.cyrerio.majoynaise.android.TapJoyWrapper;
import com.cyrerio.malo.LocalNotificationWrapper;
import com.cyrerio.mask.android.MASK;
import com.cyrerio.maweb.android.MAWEB;
import com.cyrerio.mobfox.android.Mobfox;

/**
 * The game's activity: its layout stands where the engine's view would be, and it joins every
 * plug-in.
 */
public class MonsterIsland_GooglePlay_SD_All_Cpp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);

		MAFA.getInstance().init(this);
		MASK.getInstance().init(this);
		MAWEB.getInstance().init(this);
		MACHA.getInstance().init(this);
		Mobfox.getInstance().init(this);
		FlurryWrapper.getInstance().initWrapper(this);
		// The Handler is created here on the main thread. TapJoy places its ad container inside
		// this layout.
		TapJoyWrapper.getInstance().initWrapper(this, new Handler(), layout);
		// Given the application context rather than the activity.
		LocalNotificationWrapper.getInstance().initWrapper(getApplicationContext());
		InAppBilling.getInstance().onCreate(this, savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both handlers receive every result, whatever its request code.
		InAppBilling.getInstance().handleActivityResult(requestCode, resultCode, data);
		MAFA.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		MAFA.onDestroy();
		MASK.onDestroy();
		MAWEB.onDestroy();
		TapJoyWrapper.shutdown();
		LocalNotificationWrapper.getInstance().shutdown();
		// Billing is shut down last of the plug-ins, just before super.onDestroy.
		InAppBilling.getInstance().onDestroy();
		super.onDestroy();
	}
}
