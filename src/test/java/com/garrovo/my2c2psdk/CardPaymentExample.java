/*
 * Runs one card payment end to end without the payment screens. MerchantApp.cardRequest builds a
 * filled request for Gateway, and My3DSActivity is launched with it as an intent extra. Once the
 * activity finishes, its result code and My2c2pResponse are printed, not asserted.
 */
package com.garrovo.my2c2psdk;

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

/**
 * The README's example: a merchant app's part, under Robolectric, against the stand-in gateway.
 * It pays by card without the SDK's UI and prints the response (declined: nobody approves it).
 * Run: mvn -B -q test -Dtest=CardPaymentExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentExample {

	@Test
	public void payByCard() {
		// starts the stand-in and fills a card request of its merchant
		My2c2pSDK sdk = MerchantApp.cardRequest("EX" + System.currentTimeMillis() % 100000000);

		Intent intent = new Intent().putExtra(My2c2pSDK.PARAMS, sdk);
		Activity activity = Robolectric.buildActivity(My3DSActivity.class, intent).setup().get();

		// The payment answers on another thread, so the main looper is driven until the activity
		// calls finish.
		MerchantApp.waitFor(activity::isFinishing);
		Intent data = shadowOf(activity).getResultIntent();
		My2c2pResponse response = data.getParcelableExtra(My2c2pResponse.RESPONSE);
		// The result intent is read without a null check, so the activity must have set a result
		// before finishing.
		System.out.println("result code: " + shadowOf(activity).getResultCode() + " (RESULT_OK is " + Activity.RESULT_OK + ")");
		System.out.println("status: " + response.getStatus() + ", respCode: " + response.getRespCode()
				+ ", failReason: " + response.getFailReason());
		System.out.println("merchantID: " + response.getMerchantID() + ", invoice: " + response.getUniqueTransactionCode()
				+ ", amount: " + response.getAmount() + ", pan: " + response.getPan());
	}
}
