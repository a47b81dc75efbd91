/*
 * Robolectric tests that drive PSDKActivity through a first launch, a stale and then current APK,
 * and the treaty dialog, with AsyncTasks run inline so downloads and version checks finish during
 * setup.
 */
package tw.com.beltetia.paymentsdk.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tw.com.beltetia.paymentsdk.baseLib.ApkDownloadTask;

@RunWith(RobolectricTestRunner.class)
public class PSDKActivityTest {

	private PSDKActivity start(Intent intent) {
		// The inline executor runs each task's background work on the calling thread, so by the
		// time setup returns the dialog or started activity already exists.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		return Robolectric.buildActivity(PSDKActivity.class, intent).setup().get();
	}

	private AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling the main looper delivers work posted by the click, such as a task's
		// onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void firstLaunchDownloadsApkThenPaysAfterTreatyIsAccepted() {
		PSDKActivity activity = start(new Intent().putExtra("Count", 2).putExtra("Param1", "b"));
		click(AlertDialog.BUTTON_POSITIVE);
		Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(payment.getBooleanExtra("isTest", false));
		assertEquals(1, payment.getIntExtra("Ver", 0));
		assertEquals("b", payment.getStringExtra("Param1"));

		shadowOf(activity).receiveResult(payment, PSDKActivity.RESULT_OK,
				new Intent().putExtra("PaySdkResult", "***paid***"));
		assertEquals("paid", shadowOf(activity).getResultIntent().getStringExtra("PaySdkResult"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void outdatedApkIsDownloadedAgainAndCurrentOneOpensPaymentAtOnce() throws Exception {
		File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), ApkDownloadTask.APK_NAME);
		// With a file present but no stored version, the first start downloads again, and the
		// nonzero length shows that the empty file was replaced.
		apk.createNewFile();
		start(new Intent());
		assertTrue(apk.length() > 0);
		// Clearing the recorded dialog lets the null check below prove that the second start
		// showed no dialog.
		ShadowAlertDialog.reset();

		PSDKActivity activity = start(new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(payment, PSDKActivity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getResultIntent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void treatyButtonShowsFirstTreatyItemAndItsOkClosesActivity() {
		PSDKActivity activity = start(new Intent());
		click(AlertDialog.BUTTON_NEUTRAL);
		// In the treaty dialog the negative button finishes the activity; click returns that
		// dialog so its title and message can be checked.
		AlertDialog treaty = click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Terms", shadowOf(treaty).getTitle());
		assertEquals("Pay if you agree.", shadowOf(treaty).getMessage());
		assertTrue(activity.isFinishing());
	}
}
