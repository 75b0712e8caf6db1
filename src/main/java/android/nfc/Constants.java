/*
 * Gathers string constants named for settings entries on satellite mode and on the default and
 * foreground NFC payment choices, plus the NFC-any hardware feature name; the private constructor
 * blocks instantiation.
 */
package android.nfc;

public final class Constants {

    public static final String SETTINGS_SATELLITE_MODE_ENABLED = "satellite_mode_enabled";
    public static final String SETTINGS_SATELLITE_MODE_RADIOS = "satellite_mode_radios";
    public static final String SETTINGS_SECURE_NFC_PAYMENT_DEFAULT_COMPONENT = "nfc_payment_default_component";
    public static final String SETTINGS_SECURE_NFC_PAYMENT_FOREGROUND = "nfc_payment_foreground";

    // NFC hardware feature
    public static final String FEATURE_NFC_ANY = "android.hardware.nfc.any";

    private Constants() {
    }
}
