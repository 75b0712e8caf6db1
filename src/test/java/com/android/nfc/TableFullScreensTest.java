/*
 * Drives the routing-table-full screens and the chooser guide activity through Robolectric
 * activity controllers. With no app providing an NFC service the table-full dialog must finish at
 * once; then each alert's message text and the action its OK button starts are checked, including
 * the text chosen by a feature flag. A PendingIntent is handed to the chooser guide and its
 * broadcast checked. Finally two packages with NFC services are installed to see which label the
 * dialog names, before and after the newer one is removed, with installNfcApp building each
 * package.
 */
package com.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.text.SpannedString;
import android.widget.TextView;

import com.android.nfc.cardemulation.RoutingTableAlert;
import com.android.nfc.cardemulation.RoutingTableFullAlert;
import com.android.nfc.cardemulation.TableFullDialogActivity;
import com.android.nfc.host.NfcHost;
import com.sec.android.app.CscFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TableFullScreensTest {
    @Test
    public void tableFullScreensExplainAndOfferTheirWayOutAndKnoxGuideSendsItsIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Every screen below is built only after NFC is on.
        assertTrue(NfcHost.waitFor(() -> NfcService.getInstance().getState() == NfcAdapter.STATE_ON, 20000));

        // with no third-party NFC service the table-full screen closes at once
        assertTrue(Robolectric.setupActivity(TableFullDialogActivity.class).isFinishing());

        // the routing-table alerts: the explanation and, on OK, the advanced settings
        RoutingTableAlert alert = Robolectric.setupActivity(RoutingTableAlert.class);
        assertEquals(app.getString(R.string.route_table_alert_explain),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button; idle() then runs anything the click posted to
        // the main looper before the started activity is read.
        alert.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.samsung.settings.SEC_NFC_ADVANCED_SETTING",
                shadowOf(alert).getNextStartedActivity().getAction());
        // Setting this feature switches the alert to its second explanation text; it stays set for
        // the rest of the test, so later screens are built under it too.
        CscFeature.getInstance().setFeature("CscFeature_NFC_StatusBarIconType", "Vzw");
        assertEquals(app.getString(R.string.route_table_alert_explain_vzw),
                ((TextView) Robolectric.setupActivity(RoutingTableAlert.class)
                        .findViewById(android.R.id.message)).getText().toString());
        // The full-table alert shows the retry-later string.
        assertEquals(app.getString(R.string.nfc_unable_service_retry),
                ((TextView) Robolectric.setupActivity(RoutingTableFullAlert.class)
                        .findViewById(android.R.id.message)).getText().toString());

        // the Knox chooser guide sends the PendingIntent of its extra; without it, it closes
        Intent target = new Intent("com.example.OPEN_TAG");
        // A mutability flag is required when creating a PendingIntent on recent platform versions,
        // so FLAG_IMMUTABLE is given.
        PendingIntent parcel = PendingIntent.getBroadcast(app, 0, target, PendingIntent.FLAG_IMMUTABLE);
        Robolectric.buildActivity(KnoxChooserGuideActivity.class,
                new Intent().putExtra("com.samsung.sec.knox.EXTRA_KNOX_PARCEL", parcel)).setup();
        // Only the last broadcast is checked, since earlier broadcasts sit in the same list.
        assertEquals("com.example.OPEN_TAG", shadowOf(app).getBroadcastIntents()
                .get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        ActivityController<KnoxChooserGuideActivity> empty =
                Robolectric.buildActivity(KnoxChooserGuideActivity.class, new Intent()).setup();
        // Without the parcel extra the activity finishes itself during setup.
        assertTrue(empty.get().isFinishing());

        // the screen names the latest app with an NFC service, whose label may be styled text,
        // and names the next one when the user comes back after uninstalling it
        installNfcApp("com.example.card", "Card", 1);
        // A SpannedString stands for a styled label, and the dialog must still find its text; its
        // update time of 2 against 1 makes it the latest app.
        installNfcApp("com.example.pay", new SpannedString("Pay"), 2);
        ActivityController<TableFullDialogActivity> full =
                Robolectric.buildActivity(TableFullDialogActivity.class).setup();
        TextView explain = full.get().findViewById(R.id.hce_app_explain);
        assertTrue(explain.getText().toString().contains("Pay"));
        shadowOf(app.getPackageManager()).deletePackage("com.example.pay");
        // Pausing and resuming makes the screen look again; with the newer package deleted, the
        // remaining service app is the one named.
        full.pause().resume();
        assertTrue(explain.getText().toString().contains("Card"));
    }

    /**
     * Builds a package whose single service requires BIND_NFC_SERVICE, the permission the screen
     * looks for; updated becomes lastUpdateTime, so a larger value counts as the later app, and
     * the label goes in nonLocalizedLabel so it is shown as given with no resource lookup.
     */
    private static void installNfcApp(String packageName, CharSequence label, long updated) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.lastUpdateTime = updated;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.nonLocalizedLabel = label;
        ServiceInfo service = new ServiceInfo();
        service.packageName = packageName;
        service.name = packageName + ".CardService";
        service.permission = "android.permission.BIND_NFC_SERVICE";
        // The service shares the package's ApplicationInfo, so a label read through the service
        // finds the same label.
        service.applicationInfo = pkg.applicationInfo;
        pkg.services = new ServiceInfo[] {service};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
    }
}
