package tw.com.beltetia.paymentsdk.baseLib;

/** Receives the payment flow's steps from its tasks and dialogs. */
public interface PaymentListener {

	void onAgreementAccepted();
	/**
	 * result is the server's version, or 0 when it can't be read.
	 */
	void onCheckResult(int result);
	void showTreaty(String result);
	void fetchTreaty();
}
