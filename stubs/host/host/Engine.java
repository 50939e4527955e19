// Stand-in for the native game engine: Robolectric shadows receive every native method under
// com.cyrerio, and each call is recorded in one list and printed.
package host;

import com.adsdk.sdk.Ad;
import com.cyrerio.mafa.android.MAFA;
import com.cyrerio.majoynaise.android.TapJoyWrapper;
import com.cyrerio.mask.android.MASK;
import com.cyrerio.maweb.android.MAWEB;
import com.cyrerio.mobfox.android.Mobfox;
import com.cyrerio.snb.SNB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Engine {
	/** Each call as "Class.method(arg, arg, ...)". */
	public static final List<String> calls = new ArrayList<String>();

	static void call(String cls, String method, Object... args) {
		String line = cls + "." + method + "(" + String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)) + ")";
		calls.add(line);
		System.out.println("native " + line);
	}

	static int requests = 0;

	/** Sends an SNB request as the engine does: its namespace, then name, type, value for each parameter. */
	public static void request(String namespace, String... parameters) throws Exception {
		String id = "snb_request_native_" + ++requests;
		SNB.receiveCreateRequest(namespace, id);
		for (int i = 0; i < parameters.length; i += 3) {
			SNB.receiveAddParameter(id, parameters[i], parameters[i + 1], parameters[i + 2]);
		}
		SNB.receiveSendRequest(id);
	}

	@Implements(SNB.class)
	public static class ShadowSNB {
		@Implementation public void createRequestCallback(String namespace, String requestID) { call("SNB", "createRequestCallback", namespace, requestID); }
		@Implementation public void addParameterCallback(String requestID, String name, String type, String value) { call("SNB", "addParameterCallback", requestID, name, type, value); }
		@Implementation public void sendRequestCallback(String requestID) { call("SNB", "sendRequestCallback", requestID); }
	}

	@Implements(MAFA.class)
	public static class ShadowMAFA {
		@Implementation public void onReceivedResponse(String sCmd, String sStatus, String sMessage, String sDetail1, String sDetail2) { call("MAFA", "onReceivedResponse", sCmd, sStatus, sMessage, sDetail1, sDetail2); }
	}

	@Implements(MASK.class)
	public static class ShadowMASK {
		@Implementation public void onReceivedResponse(String status, String code, String message, String data) { call("MASK", "onReceivedResponse", status, code, message, data); }
	}

	@Implements(MAWEB.class)
	public static class ShadowMAWEB {
		@Implementation public void onReceivedFromJavaScript(String p0, String p1, String p2, String p3, String p4, String p5, String p6) { call("MAWEB", "onReceivedFromJavaScript", p0, p1, p2, p3, p4, p5, p6); }
		@Implementation public void onReceivedResponse(String rType, String status, String text0, String text1) { call("MAWEB", "onReceivedResponse", rType, status, text0, text1); }
	}

	@Implements(Mobfox.class)
	public static class ShadowMobfox {
		@Implementation public void adLoadSucceeded(Ad ad) { call("Mobfox", "adLoadSucceeded", ad); }
		@Implementation public void adClicked() { call("Mobfox", "adClicked"); }
		@Implementation public void adShown(Ad ad, boolean succeeded) { call("Mobfox", "adShown", ad, succeeded); }
		@Implementation public void adClosed(Ad ad, boolean completed) { call("Mobfox", "adClosed", ad, completed); }
		@Implementation public void noAdFound() { call("Mobfox", "noAdFound"); }
	}

	@Implements(TapJoyWrapper.class)
	public static class ShadowTapJoyWrapper {
		@Implementation public void earnedTapPointsCallback(int tapPoints) { call("TapJoyWrapper", "earnedTapPointsCallback", tapPoints); }
		@Implementation public void awardPointsResponseCallback(String currencyName, int pointTotal) { call("TapJoyWrapper", "awardPointsResponseCallback", currencyName, pointTotal); }
		@Implementation public void awardPointsResponseFailedCallback(String result) { call("TapJoyWrapper", "awardPointsResponseFailedCallback", result); }
		@Implementation public void displayAdResponseFailedCallback(String result) { call("TapJoyWrapper", "displayAdResponseFailedCallback", result); }
		@Implementation public void spendPointsResponseCallback(String currencyName, int pointTotal) { call("TapJoyWrapper", "spendPointsResponseCallback", currencyName, pointTotal); }
		@Implementation public void spendPointsResponseFailedCallback(String result) { call("TapJoyWrapper", "spendPointsResponseFailedCallback", result); }
		@Implementation public void updatePointsCallback(String currencyName, int pointTotal) { call("TapJoyWrapper", "updatePointsCallback", currencyName, pointTotal); }
		@Implementation public void updatePointsFailedCallback(String result) { call("TapJoyWrapper", "updatePointsFailedCallback", result); }
		@Implementation public void featuredAppResponseFailedCallback(String result) { call("TapJoyWrapper", "featuredAppResponseFailedCallback", result); }
	}
}
