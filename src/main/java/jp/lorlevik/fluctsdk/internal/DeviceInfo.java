/*
 * Static helpers that gather device and app facts: free storage, app version, operator codes,
 * network type, memory-cache size, a manufacturer check, content views and SHA-256 hashing. The
 * user agent is shared through the volatile userAgent field. loadDefaultUserAgent and
 * loadWebViewUserAgent fill it only while it is null, under a class lock. Until then, getUserAgent
 * returns a fixed SDK string. Calling loadDefaultUserAgent first uses the platform default where
 * the API level allows and leaves older platforms to loadWebViewUserAgent.
 */
package jp.lorlevik.fluctsdk.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@SuppressWarnings("WeakerAccess")
public class DeviceInfo {

    // Cached user agent
    public static volatile String userAgent;

    // Free space of the data partition in GB, rounded to two decimals.
    public static float getAvailableStorageGb() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // The multiplication is done in float, so a large block count times block size cannot
        // overflow int.
        float availableBytes = (float) statFs.getBlockSize() * statFs.getAvailableBlocks();
        // Divides by 2^30 bytes and keeps hundredths: 3,758,096,384 available bytes gives 3.5.
        return Math.round(availableBytes / 1073741824f * 100f) / 100f;
    }

    public static String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }
        // The fallback is not stored, so a later load method can still replace it.
        return "LorlevikSDK.8.7.9";
    }

    // App version name, or empty when unavailable.
    public static String getAppVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            // Flag 0 asks for no extra package details, because only versionName is read.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.versionName != null) {
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignored if not found
        }
        return versionName;
    }

    // Mobile country code of the network operator.
    public static String getMobileCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string begins with the three-digit country code. Shorter strings, such as
        // an empty one, give an empty result.
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator.length() < 3) {
            return "";
        }
        return networkOperator.substring(0, 3);
    }

    // Mobile network code of the network operator.
    public static String getMobileNetworkCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        // Needs at least four characters: "44010" gives "10" here and "440" from
        // getMobileCountryCode(Context).
        if (networkOperator.length() <= 3) {
            return "";
        }
        return networkOperator.substring(3);
    }

    // Type name of the connected network, or empty.
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service means an empty result.
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Only a connected active network counts. A network that is present but not connected
            // gives an empty result.
            if (info != null && info.isConnected()) {
                final String typeName = info.getTypeName();
                if (typeName != null) {
                    return typeName;
                }
            }
        }
        return "";
    }

    public static View getContentView(Context context) {
        // Only an Activity has a window to search, so any other context gives null.
        if (!(context instanceof Activity)) {
            return null;
        }

        // android.R.id.content is the container that holds the activity's own layout.
        return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * @return - memory cache size in byte. Return largest value when memory size is unexpected
     */
    public static int getMemoryCacheSize(Context context) {
        final int fallbackMemoryCacheSize = 30 * 1024 * 1024; // 30MB
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            return fallbackMemoryCacheSize;
        }

        // Use 1/8th of the available memory for this memory cache.
        boolean isLargeHeap = (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        // Apps that declare largeHeap use the larger memory class.
        int memoryClass = isLargeHeap
                ? activityManager.getLargeMemoryClass() : activityManager.getMemoryClass();
        // Integer division runs first. A memory class of 192 gives 24 MB, which is 25,165,824
        // bytes. A class of 512 gives 64 MB, so the 31,457,280-byte cap wins. A class below 8
        // gives 0.
        return Math.min(fallbackMemoryCacheSize, memoryClass / 8 * 1024 * 1024); // MemoryClass is MB
    }

    // Loads the user agent from a WebView once.
    public static void loadWebViewUserAgent(Context context) {
        // Double-checked locking: because the field is volatile, the unlocked outer read sees a
        // fully set value. The inner check stops two threads from both creating a WebView.
        if (userAgent == null) {
            synchronized (DeviceInfo.class) {
                if (userAgent == null) {
                    try {
                        // Any exception while creating the WebView or reading its settings stores
                        // the fixed SDK string instead.
                        userAgent = new WebView(context).getSettings().getUserAgentString();
                    } catch (Exception ignored) {
                        userAgent = "LorlevikSDK.8.7.9";
                    }
                }
            }
        }
    }

    // Loads the default user agent once, where the platform provides it.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void loadDefaultUserAgent(Context context) {
        if (userAgent == null) {
            synchronized (DeviceInfo.class) {
                // Below API 17 the value stays null, leaving it for loadWebViewUserAgent(Context) to
                // fill.
                if (userAgent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        // Reads the default agent without creating a WebView. Once this stores any
                        // value, including the fallback, loadWebViewUserAgent does nothing.
                        userAgent = WebSettings.getDefaultUserAgent(context);
                    } catch (Exception ignored) {
                        userAgent = "LorlevikSDK.8.7.9";
                    }
                }
            }
        }
    }

    public static boolean d() {
        return false;
    }

    // True unless the device is made by Amazon.
    public static boolean isNotAmazonDevice() {
        String deviceManufacturer = Build.MANUFACTURER;
        if (deviceManufacturer == null) {
            return true;
        }
        // A null manufacturer counts as not Amazon. The match is exact and case-sensitive.
        return !deviceManufacturer.equals("Amazon");
    }

    public static String getAvailableStorageLabel() {
        // Appends the unit to the float's string form, so 3.5 becomes "3.5gb".
        return getAvailableStorageGb() + "gb";
    }

    public static View getContentView(Context context, View bannerAdsView) {
        final View activityView = getContentView(context);
        // Both lookups always run. The banner's view is used only when the context is not an
        // Activity or its content view is missing.
        final View fallbackView = getContentView(bannerAdsView);
        return activityView == null ? fallbackView : activityView;
    }

    public static View getContentView(View bannerAdsView) {
        if (bannerAdsView == null) {
            return null;
        }

        final View rootView = bannerAdsView.getRootView();
        if (rootView == null) {
            return null;
        }

        final View contentView = rootView.findViewById(android.R.id.content);
        // Falls back to the root itself when it has no content container.
        return contentView == null ? rootView : contentView;
    }

    // Lowercase hex SHA-256 of the string, or empty when unavailable.
    public static String sha256Hex(String str) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ignore) {
            return "";
        }
        // getBytes uses the platform default charset, so for non-ASCII input the hash depends on
        // that charset.
        digest.update(str.getBytes());
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // digest.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
