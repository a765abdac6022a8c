/*
 * Holds one static option key whose value type is CaptureRequestConfigurator.
 */
package unnamed;

public abstract class AppConfigKeys {
    public static final CameraOption APP_CONFIG_OPTION = new CameraOption("camerax.core.appConfig.captureRequestConfigurator", CaptureRequestConfigurator.class, null);
}
