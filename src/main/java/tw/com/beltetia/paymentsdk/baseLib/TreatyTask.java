/*
 * Downloads the server's "treaty" file in the background, decodes it as UTF-8 and hands the text
 * to the listener on the main thread; a read failure yields an empty string, so showTreaty is
 * still called.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/** Reads the payment server's treaty for the listener. */
public class TreatyTask extends AsyncTask<Void, Void, String> {

	private final PaymentListener listener;

	public TreatyTask(PaymentListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		try (InputStream in = VersionCheckTask.open("treaty")) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		listener.showTreaty(result);
	}
}
