package tw.com.beltetia.paymentsdk.baseLib;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** Reads the payment server's APK version for the listener. */
public class VersionCheckTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * Holds the last version read successfully; a failed read leaves it unchanged (0 at start).
	 */
	private static int version;
	private final PaymentListener listener;

	public VersionCheckTask(PaymentListener listener) {
		this.listener = listener;
	}

	// Opens a file of the payment server at psdk.server.
	static InputStream open(String name) throws IOException {
		// The property is joined to the name with no separator. If it is unset, the URL begins
		// with "null" and fails as a MalformedURLException.
		return new URL(System.getProperty("psdk.server") + name).openStream();
	}

	// A version that can't be read counts as 0, so the APK at hand is used.
	static int readVersion() {
		try (Scanner scanner = new Scanner(open("version"))) {
			return version = scanner.nextInt();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int getVersion() {
		return version;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return readVersion();
	}

	@Override
	protected void onPostExecute(Integer result) {
		listener.onCheckResult(result);
	}
}
