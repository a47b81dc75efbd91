// Stand-in for the APK's payment screen, a billing service: it takes no payment and answers unpaid.
package soft_world.mycard.paymentapp.ui;

import android.app.Activity;

public class MainActivity extends Activity {
}
