/*
 * Exercises the vendor rules a tag tap goes through. When two apps match a URI the chooser is
 * started, when the CN region feature is on a notification is shown instead of a launch, and a
 * card whose rule and white list arrive as remote config files starts its app directly.
 * tapAndGetStarted reports a tag carrying a URI record and returns the next started activity, and
 * install registers an exported activity with a filter. The rule files are written, loaded through
 * a broadcast, and deleted at the end together with the files under the dispatch directory.
 */
package com.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import com.android.nfc.host.NfcChip;
import com.android.nfc.host.NfcHost;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nfc.dispatch.NfcDispatchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TagDispatchRulesTest {
    /**
     * The same UID for every tap, so repeated taps look like the same card.
     */
    static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    /**
     * Turning this feature on switches dispatch to the notification path; it is turned off again
     * right after that check so later taps launch activities.
     */
    static final String REGION_CN = "oplus.software.connectivity.region_CN";
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theVendorRulesPickTheChooserTheNotificationOrTheWhiteListedApp() throws Exception {
        assertTrue(NfcHost.waitFor(() -> NfcChip.discoveryEnabled, 20000));
        IntentFilter shop = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        shop.addDataScheme("https");
        // Both apps share one https NDEF filter, so a single URI resolves to both.
        install("com.example.shop", "ShopActivity", shop);
        install("com.example.browser", "BrowserActivity", shop);

        // two apps for the URI: the vendor chooser lists both
        Intent chooser = tapAndGetStarted("https://shop.example/item/7");
        // With two matches the started activity is the chooser itself; its "rlist" extra holds
        // both candidates and EXTRA_INTENT the NDEF intent to send.
        assertEquals(TechListChooserActivity.class.getName(), chooser.getComponent().getClassName());
        ArrayList<ResolveInfo> rlist = chooser.getParcelableArrayListExtra("rlist", ResolveInfo.class);
        assertEquals(2, rlist.size());
        assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED,
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());

        // in the CN region the tag notification is shown instead of a launch
        OplusFeatureConfigManager.getInstance().enableFeature(REGION_CN);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Reported directly rather than through tapAndGetStarted, whose wait for a started
        // activity would fail here.
        NfcChip.reportTag(UID, new int[] {TagTechnology.NFC_A}, new byte[][] {{0x44, 0x00}},
                new byte[][] {{0x00}}, uri("https://shop.example/item/7"));
        assertTrue(NfcHost.waitFor(() -> shadowOf(notifications).size() > 0, 5000));
        // Null shows that no activity was started for this tap.
        assertNull(shadowOf(app).getNextStartedActivity());
        OplusFeatureConfigManager.getInstance().disableFeature(REGION_CN);

        // a remote config update brings a card rule whose white-listed app takes its tags directly
        File rus = new File("/data/vendor/nfc/rus");
        rus.mkdirs();
        // The rule ties URIs under the transit prefix to card id "transit"; the white list maps
        // the same card id to the package and component to start.
        Files.writeString(new File(rus, "rules.xml").toPath(), "<rules version=\"2\" update_time=\"2\">"
                + "<rule card_id=\"transit\" card_name=\"Transit\" rule_type=\"Ndef\" version=\"1\">"
                + "<uri name=\"https://transit.example/\" /></rule></rules>");
        Files.writeString(new File(rus, "white_list.xml").toPath(), "<white_list version=\"2\" update_time=\"2\">"
                + "<item card_id=\"transit\"><app name=\"Transit\" packageName=\"com.example.transit\""
                + " component=\"com.example.transit/.DirectActivity\" priority=\"MAX\" /></item></white_list>");
        // Receivers must hold WRITE_SECURE_SETTINGS to get this broadcast; the short pause after
        // it lets the files be read before the next tap.
        app.sendBroadcast(new Intent("com.nfc.action.rus_completed"), Manifest.permission.WRITE_SECURE_SETTINGS);
        NfcHost.waitFor(() -> false, 200);
        // Installed after the rules load, with a filter for the direct action, so the white-listed
        // component resolves.
        install("com.example.transit", "DirectActivity",
                new IntentFilter(NfcDispatchManager.ACTION_DIRECT_DISCOVERED));

        Intent direct = tapAndGetStarted("https://transit.example/card/1");
        Intent launch = direct.getParcelableExtra("launchIntent", Intent.class);
        // The launch carries the direct action and the exact white-listed component rather than an
        // NDEF match of the shop apps.
        assertEquals(NfcDispatchManager.ACTION_DIRECT_DISCOVERED, launch.getAction());
        assertEquals("com.example.transit/.DirectActivity", launch.getComponent().flattenToShortString());

        // the next tap of a known card tells the app at once, before the tag is read
        tapAndGetStarted("https://transit.example/card/1");
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> NfcDispatchManager.ACTION_FAST_DISCOVERED.equals(i.getAction())
                        && "com.example.transit".equals(i.getPackage())));

        // Removes the rule files in both directories so later runs start without this card rule.
        new File(rus, "rules.xml").delete();
        new File(rus, "white_list.xml").delete();
        new File("/data/vendor/nfc/dispatch/rules.xml").delete();
        new File("/data/vendor/nfc/dispatch/white_list.xml").delete();
    }

    /**
     * Encodes one URI record as the NDEF message bytes the chip hands over.
     */
    static byte[] uri(String uri) {
        return new NdefMessage(NdefRecord.createUri(uri)).toByteArray();
    }

    Intent tapAndGetStarted(String uri) {
        NfcChip.reportTag(UID, new int[] {TagTechnology.NFC_A}, new byte[][] {{0x44, 0x00}},
                new byte[][] {{0x00}}, uri(uri));
        // Fails the test if nothing starts within five seconds; getNextStartedActivity then
        // consumes the intent, so the next call sees only new launches.
        assertTrue(NfcHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        return shadowOf(app).getNextStartedActivity();
    }

    void install(String pkg, String activity, IntentFilter filter) {
        ComponentName component = new ComponentName(pkg, pkg + "." + activity);
        // addActivityIfNotPresent returns the activity's info; it is marked exported and written
        // back so other packages may start it.
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        info.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
