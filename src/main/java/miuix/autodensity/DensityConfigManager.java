/*
 * Computes a target display density from the screen's real pixel density and a device scale, and
 * keeps both the incoming configuration and the adjusted one for other code to read. One shared
 * instance comes from getInstance. init creates the target configuration and runs the first
 * update, and tryUpdateConfig reruns updateConfig only when size, density or font scale differ
 * from the stored origin. Each update records the largest physical mode size and the current
 * logical resolution, then derives ppi from them. It then computes a device scale from user,
 * debug, SkuScale, device-type and accessibility factors, and multiplies ppi and scale into the
 * new dpi.
 */
package miuix.autodensity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import miuix.core.util.EnvStateManager;
import miuix.core.util.SystemProperties;
import miuix.os.Build;
import miuix.os.DeviceHelper;
import miuix.provider.ExtraSettings;

/**
 * init must run before updateConfig or tryUpdateConfig, because updateConfig writes into
 * mTargetConfig and only init creates it.
 */
public class DensityConfigManager {

    /**
     * Snapshot of the configuration last passed to updateConfig; null until the first update,
     * which makes tryUpdateConfig update unconditionally.
     */
    private DensityConfig mOriginConfig;
    /**
     * Created once in init and then changed in place by every update, so holders of the returned
     * object see later values.
     */
    private DensityConfig mTargetConfig;

    /**
     * Overrides used only when greater than zero; the default 0 means compute the value from the
     * device.
     */
    private float mUserDeviceScale = 0;
    private int mUserPPI = 0;

    /**
     * Holds the base scale from getDeviceScale only: it excludes the accessibility factor and is
     * not set when a debug scale replaces it.
     */
    private float mDeviceScale = 0;
    private int mPPI = 0;
    /**
     * Largest width and height over all supported display modes, taken separately, so x and y may
     * come from different modes.
     */
    private Point mPhysicalScreenSize = new Point(); // physical size
    private Point mScreenSize = new Point(); // logic size
    private boolean mAutoDensityEnable = true;

    private static final float STANDARD_DPI = 440;
    private static final float STANDARD_PPI = 386;
    /**
     * Equals STANDARD_DPI / STANDARD_PPI, 440 / 386 ≈ 1.1399, so a 386 ppi screen with device
     * scale 1.0 maps to roughly 440 dpi.
     */
    private static final float STANDARD_SCALE = 1.1398964f;

    private static DensityConfigManager sInstance = null;

    private DensityConfigManager() {
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static DensityConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new DensityConfigManager();
        }
        return sInstance;
    }

    public void setUserDeviceScale(float deviceScale) {
        mUserDeviceScale = deviceScale;
    }

    public void setUserPPI(int ppi) {
        mUserPPI = ppi;
    }

    public float getCurrentDeviceScale() {
        return mDeviceScale;
    }

    public int getCurrentPPI() {
        return mPPI;
    }

    public DensityConfig getTargetConfig() {
        return mTargetConfig;
    }

    public DensityConfig getOriginConfig() {
        return mOriginConfig;
    }

    public boolean isAutoDensityEnabled() {
        return mAutoDensityEnable;
    }

    public void init(Context context) {
        mTargetConfig = new DensityConfig(context.getResources().getConfiguration());
        DebugUtil.printDensityLog("DensityConfigManager init");
        updateConfig(context, context.getResources().getConfiguration());
    }

    public boolean tryUpdateConfig(Context context, Configuration newConfig) {
        DebugUtil.printDensityLog("tryUpdateConfig newConfig " + newConfig + " context " + context);
        // Before the first update there is nothing to compare against, so the else branch always
        // updates.
        if (mOriginConfig != null) {
            // Skip the update when nothing density related has changed
            if (newConfig.screenWidthDp == mOriginConfig.windowWidthDp
                    && newConfig.screenHeightDp == mOriginConfig.windowHeightDp
                    && newConfig.densityDpi == mOriginConfig.densityDpi
                    && newConfig.fontScale == mOriginConfig.fontScale) {
                DebugUtil.printDensityLog("tryUpdateConfig failed");
                return false;
            } else {
                updateConfig(context, newConfig);
                return true;
            }
        } else {
            updateConfig(context, newConfig);
            return true;
        }
    }

    public void updateConfig(Context context, Configuration newConfig) {
        DebugUtil.printDensityLog("DensityConfigManager updateConfig " + newConfig + " context " + context);
        // The new origin must be stored before the ppi and scale steps, because
        // getDeviceDefaultDpi falls back to its densityDpi.
        mOriginConfig = new DensityConfig(newConfig);
        EnvStateManager.updateOriginConfig(mOriginConfig);
        // Order matters: updatePPIOfDevice and the accessibility factor read the sizes this call
        // sets.
        updatePhysicalSize(context);
        int ppi = updatePPIOfDevice(context);
        float deviceScale = updateDeviceScale(context);
        // For example ppi 386 and scale 0.9 give (int)(386 × 1.1399 × 0.9) = 395.
        int targetDpi = (int) (ppi * STANDARD_SCALE * deviceScale);
        // Ratio of new to incoming dpi, for example 395 / 440 ≈ 0.898, applied to density,
        // scaledDensity and font scale alike.
        float scale = targetDpi * 1.0f / newConfig.densityDpi;
        mTargetConfig.defaultBitmapDensity = targetDpi;
        mTargetConfig.densityDpi = targetDpi;
        mTargetConfig.density = mOriginConfig.density * scale;
        mTargetConfig.scaledDensity = mOriginConfig.scaledDensity * scale;
        mTargetConfig.fontScale = mOriginConfig.fontScale * scale;
        DebugUtil.printDensityLog("Config changed. Raw config(" + mOriginConfig +
                ") TargetConfig(" + mTargetConfig + ")");
    }

    private void updatePhysicalSize(Context context) {
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        // Physical size comes from the default display's modes, whichever display the context
        // belongs to.
        updatePhysicalSizeFromDisplay(display);
        if (DensityUtil.isSupportSwitchResolution()) {
            // The value must hold a width and height separated by a comma, such as "1080,2400";
            // other text makes Integer.valueOf or the array index throw.
            final String screenResolution = SystemProperties.get("persist.sys.miui_resolution", null);
            DebugUtil.printDensityLog("screenResolution: " + screenResolution);
            if (!TextUtils.isEmpty(screenResolution)) {
                String[] params = screenResolution.split(",");
                final int width = Integer.valueOf(params[0]);
                final int height = Integer.valueOf(params[1]);
                mScreenSize.set(width, height);
            } else {
                mScreenSize.set(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
            }
        } else {
            mScreenSize.set(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
        }
    }

    private int updatePPIOfDevice(Context context) {
        // A user supplied ppi wins
        if (mUserPPI > 0) {
            // Cached so getCurrentPPI reports the override as well.
            mPPI = mUserPPI;
            return mUserPPI;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        DebugUtil.printDensityLog("physical size: " + mPhysicalScreenSize
                + " cur size: " + mScreenSize
                + ", display xdpi: " + dm.xdpi + ", ydpi: " + dm.ydpi);

        // 1. Get screenWidthInches and screenHeightInches

        // Decide current screen size by dpi and resolution
        float longDpi = Math.max(dm.xdpi, dm.ydpi);
        float shortDpi = Math.min(dm.xdpi, dm.ydpi);

        float phyLongPoint = Math.max(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
        float phyShortPoint = Math.min(mPhysicalScreenSize.x, mPhysicalScreenSize.y);

        float longPoint = Math.max(mScreenSize.x, mScreenSize.y);
        float shortPoint = Math.min(mScreenSize.x, mScreenSize.y);

        // With the flag set, inches are computed from the logical resolution instead of the
        // largest physical mode.
        if (mUseDeprecatedDensityLogic) {
            phyLongPoint = longPoint;
            phyShortPoint = shortPoint;
        }

        float physicalX = phyLongPoint / longDpi;
        float physicalY = phyShortPoint / shortDpi;
        double x = Math.pow(physicalX, 2);
        double y = Math.pow(physicalY, 2);
        // Example: physical 1440×3200 at 515 dpi gives 6.21 by 2.80 inches, a 6.81 inch diagonal;
        // a logical 1080×2400 diagonal of 2632 pixels over 6.81 inches gives ppi 386.
        double screenInches = Math.sqrt(x + y);

        // Calculate ppi by current resolution and size.
        int ppi = (int) (Math.sqrt(Math.pow(longPoint, 2)
                + Math.pow(shortPoint, 2)) / screenInches);

        if (Build.IS_FLIP) {
            // A small logical long side means the flip's external screen, which uses the sku ppi
            boolean isExternalMode = longPoint / dm.density <= 640f;
            // Only in that mode, and only when SkuScale has a ppi, does it replace the computed
            // value.
            if (isExternalMode && SkuScale.hasSkuPPI()) {
                ppi = SkuScale.getSkuPPI(context, false);
            }
        }
        mPPI = ppi;
        DebugUtil.printDensityLog("Screen inches : " + screenInches + ", ppi:" + ppi
                + ", physicalX:" + physicalX + " physicalY:" + physicalY
                + ", logicalX:" + mScreenSize.x + " logicalY:" + mScreenSize.y
                + ",min size inches: " + Math.min(physicalY, physicalX) / 2.8f);
        return ppi;
    }

    private float updateDeviceScale(Context context) {
        // A negative debug value turns auto density off but still falls through to the device
        // scale, while a positive value replaces the device scale.
        float delta = getDebugScale();
        if (delta < 0) {
            mAutoDensityEnable = false;
            Log.d("AutoDensity", "disable auto density in debug mode");
        } else {
            mAutoDensityEnable = true;
        }
        float scale;
        if (delta <= 0) {
            scale = getDeviceScale(context);
        } else {
            scale = delta;
        }
        // The accessibility factor is applied on top of every source of scale, including the debug
        // value.
        return scale * (getAccessibilityDelta(context));
    }

    private float getDebugScale() {
        // Without root the debug value is 0, which keeps auto density enabled and uses the normal
        // device scale.
        return RootUtil.isDeviceRooted() ? DebugUtil.getAutoDensityScaleInDebugMode() : 0.0f;
    }

    private float getDeviceScale(Context context) {
        // Device type is checked in a fixed order: user override, then SkuScale, then foldable,
        // then tablet, then phone.
        if (mUserDeviceScale > 0) {
            mDeviceScale = mUserDeviceScale;
            return mUserDeviceScale;
        }

        float scale;
        if (SkuScale.hasSkuScale()) {
            scale = SkuScale.getSkuScale(context);
        } else if (Build.IS_FOLDABLE) {
            if ("cetus".contentEquals(android.os.Build.DEVICE)) {
                scale = 1.0f;
            } else {
                scale = calcPhoneScale(context);
            }
        } else if (Build.IS_TABLET) {
            scale = calcPadScale(context);
        } else {
            scale = calcPhoneScale(context);
        }
        DebugUtil.printDensityLog("getDeviceScale " + scale);
        mDeviceScale = scale;
        return scale;
    }

    private float getAccessibilityDelta(Context context) {
        float delta = 1.0f;
        // On a flip's tiny screen the factor stays 1.0, ignoring any forced density.
        if (Build.IS_FLIP && DeviceHelper.isTinyScreen(context)) {
            DebugUtil.printDensityLog("in flip external screen delta: " + delta);
            return delta;
        }
        int defaultDpi = getDeviceCurrentDefaultDpi();
        DebugUtil.printDensityLog("default dpi: " + defaultDpi);
        // -1 means no default dpi is known (no property and no origin config yet), so the factor
        // stays 1.0.
        if (defaultDpi != -1) {
            int accessibilityDpi = defaultDpi;
            try {
                accessibilityDpi = ExtraSettings.Secure.getInt(context.getContentResolver(),
                        "display_density_forced");
            } catch (Settings.SettingNotFoundException e) {
                // When the forced density setting is absent, accessibilityDpi keeps the default
                // and the factor is exactly 1.0.
                DebugUtil.printDensityLog("Exception: " + e);
            }
            // For example a forced 480 over a default 440 gives 1.0909.
            delta = (float) accessibilityDpi * 1.0f / defaultDpi;
            DebugUtil.printDensityLog("accessibility dpi: " + accessibilityDpi + ", delta: " + delta);
        }
        return delta;
    }

    private float calcPhoneScale(Context context) {
        float scale = 1.0f;
        float minsizeInch = getMinSizeInch(context);
        // A 2.52 inch short side gives 2.52 / 2.8 = 0.9; between 2.7 and 2.8 inches the scale
        // stays 1.0, so it jumps from about 0.964 to 1.0 at 2.7.
        if (minsizeInch < 2.7f) {
            // Screens narrower than 2.7 inches are scaled down
            scale = minsizeInch / 2.8f;
        }
        return scale;
    }

    private float calcPadScale(Context context) {
        // The long side in inches over 9.3, times 1.06, clamped to [1.0, 1.15]: 11 inches gives
        // 1.254 and clamps to 1.15, and 8 inches gives 0.912 and rises to 1.0.
        float scale = getMaxSizeInch(context) / 9.3f;
        return Math.max(1.0f, Math.min(scale * 1.06f, 1.15f));
    }

    private WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns the shorter side in inches, each side's pixel count divided by the matching xdpi or
     * ydpi.
     */
    private float getMinSizeInch(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        //Decide current screen size by dpi and resolution
        float longDpi = Math.max(dm.xdpi, dm.ydpi);
        float shortDpi = Math.min(dm.xdpi, dm.ydpi);
        float phyLongPoint = Math.max(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
        float phyShortPoint = Math.min(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
        if (mUseDeprecatedDensityLogic) {
            phyLongPoint = Math.max(mScreenSize.x, mScreenSize.y);
            phyShortPoint = Math.min(mScreenSize.x, mScreenSize.y);
        }
        float physicalX = phyLongPoint / longDpi;
        float physicalY = phyShortPoint / shortDpi;
        return Math.min(physicalY, physicalX);
    }

    /**
     * Same measure as getMinSizeInch, but returns the longer side.
     */
    private float getMaxSizeInch(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Decide current screen size by dpi and resolution
        float longDpi = Math.max(dm.xdpi, dm.ydpi);
        float shortDpi = Math.min(dm.xdpi, dm.ydpi);
        float phyLongPoint = Math.max(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
        float phyShortPoint = Math.min(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
        if (mUseDeprecatedDensityLogic) {
            phyLongPoint = Math.max(mScreenSize.x, mScreenSize.y);
            phyShortPoint = Math.min(mScreenSize.x, mScreenSize.y);
        }
        float physicalX = phyLongPoint / longDpi;
        float physicalY = phyShortPoint / shortDpi;
        return Math.max(physicalY, physicalX);
    }

    private void updatePhysicalSizeFromDisplay(Display display) {
        // Reset first so the max loop does not keep a larger size from an earlier update.
        mPhysicalScreenSize.set(0, 0);
        Display.Mode[] supportedModes = display.getSupportedModes();
        for (int i = 0; i < supportedModes.length; ++i) {
            Display.Mode mode = supportedModes[i];
            DebugUtil.printDensityLog("updatePhysicalSizeFromDisplay mode" + i + " " + mode);
            mPhysicalScreenSize.x = Math.max(mode.getPhysicalWidth(), mPhysicalScreenSize.x);
            mPhysicalScreenSize.y = Math.max(mode.getPhysicalHeight(), mPhysicalScreenSize.y);
        }
        DebugUtil.printDensityLog("updatePhysicalSizeFromDisplay mPhysicalScreenSize " + mPhysicalScreenSize +
                " mScreenSize " + mScreenSize);
    }

    @Deprecated
    public int getAccessibilityDefaultDisplayDpi(int displayId) {
        try {
            int initialDensity = getDeviceDefaultDpi();
            // Same computation as getDeviceCurrentDefaultDpi, except that any Throwable yields -1.
            if (!DensityUtil.isSupportSwitchResolution()) {
                return initialDensity;
            }
            // Decide current screen size by dpi and resolution
            float longPoint = Math.max(mScreenSize.x, mScreenSize.y);
            float phyLongPoint = Math.max(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
            if (longPoint == phyLongPoint) {
                return initialDensity;
            } else {
                return Math.round(initialDensity * 1.0f
                        * (float) Math.min(mScreenSize.x, mScreenSize.y)
                        / (float) Math.min(mPhysicalScreenSize.x, mPhysicalScreenSize.y));
            }
        } catch (Throwable t) {
            return -1;
        }
    }

    public int getDeviceCurrentDefaultDpi() {
        int initialDensity = getDeviceDefaultDpi();
        if (!DensityUtil.isSupportSwitchResolution()) {
            return initialDensity;
        }
        // Decide current screen size by dpi and resolution
        float longPoint = Math.max(mScreenSize.x, mScreenSize.y);
        float phyLongPoint = Math.max(mPhysicalScreenSize.x, mPhysicalScreenSize.y);
        // An equal long side means the full resolution is in use, so the default dpi applies
        // unchanged.
        if (longPoint == phyLongPoint) {
            return initialDensity;
        } else {
            // Scales the default dpi by the ratio of the short sides, for example 440 × 1080 /
            // 1440 = 330.
            return Math.round(initialDensity * 1.0f
                    * (float) Math.min(mScreenSize.x, mScreenSize.y)
                    / (float) Math.min(mPhysicalScreenSize.x, mPhysicalScreenSize.y));
        }
    }

    public int getDeviceDefaultDpi() {
        // The system property wins; without it the last origin densityDpi is used, or -1 before
        // any update.
        return SystemProperties.getInt("ro.sf.lcd_density",
                mOriginConfig != null ? mOriginConfig.densityDpi : -1);
    }

    /**
     * Read by the inch computations in updatePPIOfDevice, getMinSizeInch and getMaxSizeInch; takes
     * effect at the next update.
     */
    @Deprecated
    private boolean mUseDeprecatedDensityLogic = false;

    @Deprecated
    public void setUseDeprecatedDensityLogic(boolean useDeprecatedDensityLogic) {
        mUseDeprecatedDensityLogic = useDeprecatedDensityLogic;
    }
}
