/*
 * Application subclass that starts the SDK when the app process is created.
 */
package zip.me;

import sdk.core.android.init.SdkInitializer;

import android.app.Application;

import com.vendor.kit.DefaultConfig;
import com.vendor.kit.extension.FallbackConfig;

public class MainApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the base setup and passes this Application with a default and a fallback
        // configuration.
        SdkInitializer.initialize(this,new DefaultConfig(), new FallbackConfig());
    }
}
