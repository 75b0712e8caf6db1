/*
 * Shows a list dialog of the activities passed in EXTRA_RESOLVE_INFOS and starts the one the user
 * taps, with a copy of the tag intent from EXTRA_INTENT. When that intent carries a Tag,
 * NfcDispatchManager orders the candidates first and is told which one was picked. A missing
 * intent, a missing or empty list, or a cancelled dialog finishes the activity without starting
 * anything.
 */
package com.android.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.android.internal.app.ResolverActivity;
import com.oplus.nfc.dispatch.NfcDispatchManager;

import java.util.ArrayList;
import java.util.List;

/** Lets the user pick which of the apps that match a tag opens it, and records the choice. */
public class TechListChooserActivity extends Activity {
    static final String EXTRA_RESOLVE_INFOS = "rlist";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The typed getters return null when an extra is absent, which the following check turns
        // into an immediate finish.
        Intent intent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        ArrayList<ResolveInfo> candidates =
                getIntent().getParcelableArrayListExtra(EXTRA_RESOLVE_INFOS, ResolveInfo.class);
        if (intent == null || candidates == null || candidates.isEmpty()) {
            finish();
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
        // Without a Tag the candidates keep the order they arrived in, and no choice is reported.
        if (tag != null) {
            // The vendor rules order the candidates: rule priority and the user's earlier choices.
            List<ResolverActivity.ResolvedComponentInfo> sorted = new ArrayList<>();
            for (ResolveInfo candidate : candidates) {
                // Each candidate is wrapped with its component and the tag intent, the form the
                // dispatch manager sorts.
                sorted.add(new ResolverActivity.ResolvedComponentInfo(new ComponentName(
                        candidate.activityInfo.packageName, candidate.activityInfo.name),
                        intent, candidate));
            }
            NfcDispatchManager.getInstance().sort(tag, sorted);
            // The same list is refilled in sorted order because both the labels and the click
            // handler index into candidates, so row which in the dialog stays
            // candidates.get(which).
            candidates.clear();
            for (ResolverActivity.ResolvedComponentInfo info : sorted) {
                // Each wrapper holds the single ResolveInfo added above, at index 0.
                candidates.add(info.getResolveInfoAt(0));
            }
        }
        CharSequence[] labels = new CharSequence[candidates.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = candidates.get(i).loadLabel(getPackageManager());
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.click_to_select_app)
                .setItems(labels, (dialog, which) -> {
                    ResolveInfo selected = candidates.get(which);
                    if (tag != null) {
                        // The whole ordered list goes along with the choice, not just the selected
                        // entry.
                        NfcDispatchManager.getInstance().onAppSelected(tag, candidates, selected);
                    }
                    // The copy gets an explicit component, so only the chosen activity receives
                    // the tag intent.
                    startActivity(new Intent(intent).setComponent(new ComponentName(
                            selected.activityInfo.packageName, selected.activityInfo.name)));
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
