/*
 * Android activity whose behavior comes entirely from Capacitor's BridgeActivity.
 */
package tm.com.rysgalbank.personal;

import com.getcapacitor.BridgeActivity;

/**
 * With no overrides, every lifecycle step runs as inherited.
 */
public class MainActivity extends BridgeActivity {
}
