/*
 * Loads the feature switches from XML into one map keyed by feature name, which callers read under
 * the instance lock. Both init and onFeatureUpdate run loadFeatures. It builds a fresh map from
 * the assets file and then the update file, and only then swaps that map into mFeatures, so a
 * reader never sees a half-loaded set. updateFeature can add or replace a feature while running,
 * but the next load drops that change. NfcFeature objects are built here through their
 * package-private constructor and setters.
 */
package com.oplus.nfc.feature;

import android.content.Context;

import com.android.nfc.NfcService;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.romupdate.NfcRomUpdateHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Holds the feature switches. The defaults ship in the assets file nfc_feature.xml; a file of the
 * same name that a remote config update unpacked into {@link NfcRomUpdateHelper#RUS_PATH} is read
 * over them, and each feature it names replaces the default of that name. A feature with no entry
 * is answered with null.
 *
 * <pre>
 * &lt;features&gt;
 *     &lt;feature name="NAME" enable="true"&gt;
 *         &lt;property name="key" value="value" /&gt;
 *         &lt;list name="white_list"&gt;
 *             &lt;item&gt;entry&lt;/item&gt;
 *         &lt;/list&gt;
 *     &lt;/feature&gt;
 * &lt;/features&gt;
 * </pre>
 */
public class NfcFeatureManager {

    private static final String TAG = "NfcFeatureManager";

    private static final String FEATURE_FILE_NAME = "nfc_feature.xml";
    private static final String TAG_FEATURE = "feature";
    private static final String TAG_PROPERTY = "property";
    private static final String TAG_LIST = "list";
    private static final String TAG_ITEM = "item";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_ENABLE = "enable";
    private static final String ATTR_VALUE = "value";

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile NfcFeatureManager sInstance;

    /**
     * Guarded by the instance lock. Its contents change only at the end of loadFeatures and in
     * updateFeature.
     */
    private final Map<String, NfcFeature> mFeatures = new HashMap<>();

    private NfcFeatureManager() {
    }

    public static NfcFeatureManager getInstance() {
        if (sInstance == null) {
            synchronized (NfcFeatureManager.class) {
                if (sInstance == null) {
                    sInstance = new NfcFeatureManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Needs OplusNfcInjector to hold a context already. Until this runs, getFeature returns null
     * for every name.
     */
    public synchronized void init() {
        loadFeatures();
    }

    /**
     * Called after a remote config update was unpacked; reads the defaults and the update again.
     */
    public synchronized void onFeatureUpdate() {
        Log.i(TAG, "onFeatureUpdate");
        loadFeatures();
    }

    public synchronized NfcFeature getFeature(String name) {
        return mFeatures.get(name);
    }

    /**
     * A feature put here lasts only until the next init or onFeatureUpdate, which rebuild the map
     * from the two files alone.
     */
    public synchronized void updateFeature(String name, NfcFeature feature) {
        mFeatures.put(name, feature);
    }

    private void loadFeatures() {
        Map<String, NfcFeature> features = new HashMap<>();
        Context context = OplusNfcInjector.getInstance().getContext();
        // A missing or unreadable assets file is logged and contributes nothing, but the update
        // file is still read.
        try (InputStream in = context.getAssets().open(FEATURE_FILE_NAME)) {
            parseFeatures(in, features);
        } catch (Exception e) {
            Log.e(TAG, "load assets " + FEATURE_FILE_NAME + " failed, " + e.getLocalizedMessage());
        }
        File rusFile = new File(NfcRomUpdateHelper.RUS_PATH, FEATURE_FILE_NAME);
        if (rusFile.exists()) {
            try (InputStream in = new FileInputStream(rusFile)) {
                parseFeatures(in, features);
            } catch (Exception e) {
                Log.e(TAG, "load " + rusFile.getAbsolutePath() + " failed, " + e.getLocalizedMessage());
            }
        } else if (NfcService.DBG) {
            Log.d(TAG, rusFile.getAbsolutePath() + " not found");
        }
        // If both files fail, the map is emptied, so every getFeature returns null until a later
        // load succeeds.
        mFeatures.clear();
        mFeatures.putAll(features);
        Log.i(TAG, "features loaded: " + mFeatures.keySet());
    }

    /**
     * Adds every feature of the file to out, replacing features of the same name. A file that fails
     * to parse adds nothing.
     */
    private static void parseFeatures(InputStream in, Map<String, NfcFeature> out)
            throws Exception {
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Element root = db.parse(in).getDocumentElement();
        // Features collect in a local map first, so nothing reaches out unless the whole document
        // was walked.
        Map<String, NfcFeature> parsed = new HashMap<>();
        // getElementsByTagName searches all descendants, not only direct children, and the same
        // holds for the property, list and item lookups below.
        NodeList featureNodes = root.getElementsByTagName(TAG_FEATURE);
        for (int i = 0; i < featureNodes.getLength(); i++) {
            Element featureElement = (Element) featureNodes.item(i);
            String name = featureElement.getAttribute(ATTR_NAME);
            NfcFeature feature = new NfcFeature(name,
                    Boolean.parseBoolean(featureElement.getAttribute(ATTR_ENABLE).trim()));
            NodeList propertyNodes = featureElement.getElementsByTagName(TAG_PROPERTY);
            for (int j = 0; j < propertyNodes.getLength(); j++) {
                Element property = (Element) propertyNodes.item(j);
                // When a feature repeats a property name, the later value wins.
                feature.setProperty(property.getAttribute(ATTR_NAME),
                        property.getAttribute(ATTR_VALUE));
            }
            NodeList listNodes = featureElement.getElementsByTagName(TAG_LIST);
            for (int j = 0; j < listNodes.getLength(); j++) {
                Element listElement = (Element) listNodes.item(j);
                List<String> items = new ArrayList<>();
                NodeList itemNodes = listElement.getElementsByTagName(TAG_ITEM);
                for (int k = 0; k < itemNodes.getLength(); k++) {
                    Node item = itemNodes.item(k);
                    // Text is trimmed, so an empty item becomes an entry of "" rather than being
                    // skipped.
                    items.add(item.getTextContent().trim());
                }
                // A list with no items is stored as an empty list, not null. A repeated list name
                // keeps the later list.
                feature.setList(listElement.getAttribute(ATTR_NAME), items);
            }
            parsed.put(name, feature);
        }
        // A feature from the update file replaces the default one whole. Its properties and lists
        // are not merged with the default's.
        out.putAll(parsed);
    }

    public synchronized void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("NfcFeatureManager: " + mFeatures.size() + " features");
        // Copying into a TreeMap orders the dump by feature name.
        for (NfcFeature feature : new TreeMap<>(mFeatures).values()) {
            pw.println("  " + feature);
        }
    }
}
