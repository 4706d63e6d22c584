/*
 * Checks DeviceInfo's static helpers against values set through Robolectric shadows: the hash, the
 * split of the network operator code, the free-storage label, the manifest version name and the
 * memory cache size.
 */
package jp.lorlevik.fluctsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sha256IsLowercaseHex() {
        // Expected output is 64 lowercase hex characters, the SHA-256 digest of abc.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DeviceInfo.sha256Hex("abc"));
    }

    @Test
    public void mccAndMncSplitTheNetworkOperator() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The first three characters are the MCC and the rest the MNC: 44010 gives 440 and 10, 440
        // gives an empty MNC, and 44, too short, gives an empty MCC.
        shadowOf(telephony).setNetworkOperator("44010");
        assertEquals("440", DeviceInfo.getMobileCountryCode(app));
        assertEquals("10", DeviceInfo.getMobileNetworkCode(app));
        shadowOf(telephony).setNetworkOperator("440");
        assertEquals("440", DeviceInfo.getMobileCountryCode(app));
        assertEquals("", DeviceInfo.getMobileNetworkCode(app));
        shadowOf(telephony).setNetworkOperator("44");
        assertEquals("", DeviceInfo.getMobileCountryCode(app));
    }

    @Test
    public void storageLabelIsFreeGigabytesToTwoDecimals() {
        // 301,408 blocks of 4,096 bytes are 1,234,567,168 bytes, about 1.1498 GB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 400_000, 301_408, 301_408);
        // 1,234,567,168 divided by 1,073,741,824 gives 1.1498, which rounds to 1.15; dividing by a
        // billion would have given 1.23.
        assertEquals("1.15gb", DeviceInfo.getAvailableStorageLabel());
    }

    @Test
    public void versionNameComesFromTheManifest() {
        assertEquals("1.7", DeviceInfo.getAppVersionName(app));
    }

    @Test
    public void memoryCacheIsAnEighthOfTheMemoryClassCappedAt30Mb() {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryClass(192);
        // 192 MB divided by 8 is 24 MB, under the cap.
        assertEquals(24 * 1024 * 1024, DeviceInfo.getMemoryCacheSize(app));
        shadowOf(activityManager).setMemoryClass(512);
        // 512 MB divided by 8 is 64 MB, so the 30 MB cap applies.
        assertEquals(30 * 1024 * 1024, DeviceInfo.getMemoryCacheSize(app));
    }
}
