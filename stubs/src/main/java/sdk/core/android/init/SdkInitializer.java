package sdk.core.android.init;

import android.app.Application;

import com.vendor.kit.DefaultConfig;
import com.vendor.kit.extension.FallbackConfig;

/**
 * Stand-in for the third-party SDK that MainApp initialises; does nothing.
 */
public class SdkInitializer {

    public static void initialize(Application app, DefaultConfig config, FallbackConfig fallback) {
    }
}
