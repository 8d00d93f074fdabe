// Stand-in for the support library's AppCompatActivity (no registry here serves com.android.support):
// the platform Activity, which is all that MainActivity uses of it.
package android.support.v7.app;

import android.app.Activity;

/**
 * Extends Activity directly; the support library's class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
