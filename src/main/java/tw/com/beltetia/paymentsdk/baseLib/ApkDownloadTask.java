/*
 * Downloads the payment server's version number and then its "apk" file into the app's files
 * directory, and stores that version in the "psdk" preferences only after the copy succeeds. Back
 * on the main thread, a failed download finishes the activity. A successful one shows a dialog
 * whose buttons pass control to the activity as a PaymentListener. isApkReady, resetApk and
 * needsUpdate let callers check or clear the stored file and version before running the task.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Downloads the payment APK and its version, then asks the user to accept the treaty. */
public class ApkDownloadTask extends AsyncTask<Void, Void, Boolean> {

	public static final String APK_NAME = "payment.apk";

	private final Activity activity;
	private final File apk;
	private final SharedPreferences prefs;

	public ApkDownloadTask(Activity activity) {
		this.activity = activity;
		apk = new File(activity.getFilesDir(), APK_NAME);
		prefs = activity.getSharedPreferences("psdk", Context.MODE_PRIVATE);
	}

	public boolean isApkReady() {
		return apk.exists();
	}

	public void resetApk() {
		apk.delete();
		prefs.edit().remove("version").apply();
	}

	/**
	 * Example: with 3 stored and a server result of 4 this returns true; with nothing stored the
	 * default 0 makes any positive result an update, but the 0 that readVersion returns on failure
	 * never is.
	 */
	public boolean needsUpdate(int result) {
		return result > prefs.getInt("version", 0);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		int version = VersionCheckTask.readVersion();
		try (InputStream in = VersionCheckTask.open("apk")) {
			// Files.copy without options throws if the file already exists, so resetApk must run
			// first or this returns false.
			Files.copy(in, apk.toPath());
			prefs.edit().putInt("version", version).apply();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean downloaded) {
		if (!downloaded) {
			activity.finish();
			return;
		}
		// The activity must implement PaymentListener or this cast throws.
		final PaymentListener listener = (PaymentListener) activity;
		new AlertDialog.Builder(activity).setMessage("Accept the treaty to pay?")
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onAgreementAccepted();
					}
				}).setNeutralButton("Treaty", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.fetchTreaty();
					}
				}).show();
	}
}
