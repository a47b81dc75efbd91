/*
 * Prepares and launches an external payment screen, then returns its result to the caller.
 * onCreate checks whether a downloaded package is ready: if so it runs a version check, otherwise
 * it starts a download. The PaymentListener callbacks drive the rest of the flow. openPaymentSdk
 * asks the application to load the package, resolves the payment activity by class name, and
 * starts it for a result with the caller's extras. When any result arrives, the application
 * removes the loaded package and a successful payment string is passed back.
 */
package tw.com.beltetia.paymentsdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.paymentsdk.baseLib.ApkDownloadTask;
import tw.com.beltetia.paymentsdk.baseLib.PaymentListener;
import tw.com.beltetia.paymentsdk.baseLib.TreatyTask;
import tw.com.beltetia.paymentsdk.baseLib.VersionCheckTask;
import tw.com.beltetia.sdk.libs.PSDKApplication;

public class PSDKActivity extends Activity implements PaymentListener {

	private final String TAG = "PSDKActivity";

	private ProgressDialog progressDialog;
	private VersionCheckTask versionCheckTask;
	private ApkDownloadTask downloadTask;
	private String treatyName, treatyContent;
	private boolean isTest = true;

	// Walks the class loader chain from this class up to the root loader.
	private void logClassLoaders(String label) {
		ClassLoader cl = getClass().getClassLoader();
		int i = 0;
		try {
			for (; cl != null; cl = cl.getParent()) {
				i++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * If the class cannot be resolved after loading, the package is reset and downloaded again
	 * instead of the launch failing.
	 */
	private void openPaymentSdk() {
		logClassLoaders("LoadApk\u524d");
		((PSDKApplication) getApplication()).LoadApk();
		logClassLoaders("LoadApk\u5f8c");
		// 使用反射動態載入MainActivity。
		try {
			Class<?> cls = getClassLoader()
					.loadClass("soft_world.mycard.paymentapp.ui.MainActivity");
			Intent intent = new Intent(this, cls);
			intent.putExtra("AuthCode", getIntent().getStringExtra("AuthCode"));
			intent.putExtra("Other", getIntent().getStringExtra("Other"));
			intent.putExtra("isTest", isTest);
			
			intent.putExtra("Ver", VersionCheckTask.getVersion());
			
			// Positional parameters are copied only when the caller supplied a Count, e.g. Count 2
			// forwards Param0 and Param1 unchanged; a missing or zero Count forwards none.
			int count = getIntent().getIntExtra("Count", 0);
			if (count != 0) {
				intent.putExtra("Count", count);
				for (int i = 0; i < count; i++) {
					intent.putExtra("Param" + i, getIntent().getStringExtra(
							"Param" + i));
				}
			}
			// Request code 9999 must match the check in onActivityResult, or the result is never
			// relayed.
			startActivityForResult(intent, 9999);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			downloadTask = new ApkDownloadTask(this);
			downloadTask.resetApk();
			downloadTask.execute();
		}

	}

	@Override
	public final void onAgreementAccepted() {
		openPaymentSdk();
	}

	@Override
	public final void onCheckResult(int result) {
		// downloadTask is always assigned in onCreate before this callback can arrive.
		if (downloadTask.needsUpdate(result)) {
			downloadTask = new ApkDownloadTask(this);
			downloadTask.resetApk();
			downloadTask.execute();
		} else {
			openPaymentSdk();
		}
	}

	@Override
	public final void showTreaty(String result) {
		// Only the first treaty_items entry is shown; on a parse failure the name and content keep
		// their previous values (null on a first call), and the dialog still appears.
		try {
			JSONArray data = new JSONObject(result)
					.getJSONArray("treaty_items");
			JSONObject firstItem = (JSONObject) data.get(0);
			treatyName = firstItem.getString("name");
			treatyContent = firstItem.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(treatyName);
		builder.setMessage(treatyContent);
		builder.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing the treaty dialog closes this activity.
						finish();
					}
				});
		builder.show();
	}

	@Override
	public final void fetchTreaty() {
		new TreatyTask(this).execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		((PSDKApplication) getApplication()).RemoveApk();
		
		if (requestCode == 9999) {
			// Only RESULT_OK is relayed, with every "***" stripped from PaySdkResult; any other
			// code finishes without setting a result.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK,
						new Intent().putExtra("PaySdkResult",
								data.getStringExtra("PaySdkResult").replace(
										"***", "")));
			}
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		setContentView(layout);
		// Configured as a determinate 0 to 100 bar that the user can cancel.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("\u52a0\u8f09\u4e2d...");
		progressDialog.setMax(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		// A missing isTest extra leaves test mode on.
		isTest = getIntent().getBooleanExtra("isTest", true);
		downloadTask = new ApkDownloadTask(this);
		// A ready package goes straight to the version check, whose callback decides on an update;
		// otherwise a download runs first.
		if (downloadTask.isApkReady()) {
			versionCheckTask = new VersionCheckTask(this);
			versionCheckTask.execute();
		} else {
			downloadTask.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((PSDKApplication) getApplication()).RemoveApk();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
