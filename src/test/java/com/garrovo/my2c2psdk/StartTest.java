package com.garrovo.my2c2psdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garrovo.my2c2psdk.cores.My2c2pResponse;
import com.garrovo.my2c2psdk.cores.My2c2pSDK;
import com.garrovo.my2c2psdk.cores.My3DSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** My3DSActivity started as a merchant app starts it, with a request that never leaves the SDK. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static My2c2pResponse start(Intent intent) {
		Activity activity = Robolectric.buildActivity(My3DSActivity.class, intent).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return shadow.getResultIntent().getParcelableExtra(My2c2pResponse.RESPONSE);
	}

	@Test
	public void withoutRequestReturns201() {
		My2c2pResponse response = start(new Intent());
		assertEquals("F", response.getStatus());
		assertEquals("201", response.getRespCode());
		assertEquals("My2c2pSDK param is not set", response.getFailReason());
	}

	@Test
	public void keyThatIsNoKeyIsRefused() {
		My2c2pSDK sdk = new My2c2pSDK("bm90IGEga2V5IGF0IGFsbA==");
		My2c2pResponse response = start(new Intent().putExtra(My2c2pSDK.PARAMS, sdk));
		assertEquals("F", response.getStatus());
		assertEquals("Invalid My2c2pKey", response.getFailReason());
	}
}
