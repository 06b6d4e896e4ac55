package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play's purchase screen, started by the buy intent of stubs.BillingService:
 * it ends at once, cancelled by the user (RESULT_CANCELED with RESPONSE_CODE 1), as Play's screen
 * does when the user backs out without paying.
 */
public class BuyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		finish();
	}
}
