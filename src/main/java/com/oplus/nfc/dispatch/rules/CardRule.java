/*
 * Base type for card-matching rules read from XML. The static create reads a rule element's name,
 * type, id, version and priority, and drops any rule whose min version exceeds
 * NfcDispatchManager.VERSION. It then builds an IsoDep or Ndef subclass and lets that subclass
 * parse its own body. bindWhiteList later fills the rule's app list from app children and filters
 * each entry through CardApp.isValid. Subclasses implement match to map a tag to a card id, and
 * getPriority and getDirectApp expose the white list to callers.
 */
package com.oplus.nfc.dispatch.rules;

import android.nfc.Tag;
import android.os.Bundle;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.dispatch.NfcDispatchManager;
import com.oplus.os.OplusBuild;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class CardRule {
    private static final String TAG = "CardRule";

    private static final String ATTR_APP_COMPONENT_NAME = "component";
    private static final String ATTR_APP_COMPONENT_TYPE = "type";
    private static final String ATTR_APP_NAME = "name";
    private static final String ATTR_APP_PACKAGE_NAME = "packageName";
    private static final String ATTR_APP_PRIORITY = "priority";
    private static final String ATTR_APP_VERSION = "version";
    private static final String APP_PRIORITY_DIRECT_STR = "MAX";
    public static final int APP_PRIORITY_DIRECT = -1;
    public static final int APP_PRIORITY_DEFAULT = 0;
    public static final int APP_COMPONENT_TYPE_ACTIVITY = 0;
    public static final int APP_COMPONENT_TYPE_SERVICE = 1;
    public static final int APP_COMPONENT_TYPE_BACKGROUND_SERVICE = 2;
    public static final String APP_COMPONENT_TYPE_ACTIVITY_STR = "activity";
    public static final String APP_COMPONENT_TYPE_SERVICE_STR = "service";
    public static final String APP_COMPONENT_TYPE_BACKGROUND_SERVICE_STR = "backgroundService";
    /**
     * Read once when the class loads; CardApp.isValid rejects any app whose version attribute is
     * greater than this value.
     */
    private static final int OS_VERSION_CODE = OplusBuild.getOplusOSVERSION();

    public static final String TAG_RULE = "rule";
    public static final String TAG_WHITE_LIST_ITEM = "item";
    protected static final String ATTR_NAME = "card_name";
    public static final String TYPE_ISO_DEP = "IsoDep";
    public static final String TYPE_NDEF = "Ndef";
    protected static final String ATTR_TYPE = "rule_type";
    public static final String ATTR_ID = "card_id";
    protected static final String ATTR_VERSION = "version";
    protected static final String ATTR_MIN_VERSION = "min_version";
    protected static final String ATTR_PRIORITY = "priority";
    private static final String TAG_APP = "app";
    public static final String ATTR_CHECK = "check_exist";

    protected static final int DEFAULT_VERSION = 0;

    /**
     * Set by bindWhiteList to the highest-version app with priority MAX, or null when no listed
     * app has that priority.
     */
    private CardApp mDirectApp;

    protected final String mName;
    protected final String mRuleType;
    protected final String mCardId;
    protected final int mVersion;
    protected final int mMinVersion;
    /**
     * Not final because create assigns it after the subclass constructor has run.
     */
    protected int mPriority = 0;
    protected final List<CardApp> mWhiteList;

    CardRule(String name,
             String type,
             String id,
             int version,
             int minVersion) {
        mName = name;
        mRuleType = type;
        mCardId = id;
        mVersion = version;
        mMinVersion = minVersion;
        mWhiteList = new ArrayList<>();
    }

    public abstract String match(Tag tag, Bundle data);

    /**
     * parse the rule by element
     *
     * @param ruleElement the rule element in xml
     */
    public abstract void parse(Element ruleElement);

    /**
     * Parses into a temporary list and swaps it in only after the loop finishes. If any app lacks
     * name, packageName or component, getAttrOrThrow aborts the loop and the previous white list
     * stays unchanged. The direct-app selection below runs in both cases.
     */
    public void bindWhiteList(Element whiteListEl, String cardLibVersion) {
        try {
            NodeList nodeList = whiteListEl.getElementsByTagName(TAG_APP);
            int appNum = nodeList.getLength();
            List<CardApp> cardAppList = new ArrayList<>(appNum);
            for (int j = 0; j < appNum; j++) {
                CardApp app = new CardApp((Element) nodeList.item(j));
                if (app.isValid()) {
                    cardAppList.add(app);
                } else {
                    // An app that is newer than the OS, or has check_exist set while its component
                    // is missing, is logged and dropped without failing the rest of the list.
                    Log.i(TAG, app.name + "(" + app.version +
                            ") version is invalidate, current os version("
                            + OS_VERSION_CODE + "), ignore it.");
                }
            }
            mWhiteList.clear();
            mWhiteList.addAll(cardAppList);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "bindWhiteList failed, " + e.getLocalizedMessage());
        }

        // Among apps with priority MAX (-1), the one with the largest version becomes the only
        // entry; for example, MAX apps at versions 3 and 5 plus one numeric-priority app leave
        // just the version-5 app.
        Optional<CardApp> directApp = mWhiteList.stream()
                .filter(cardApp -> cardApp.priority == APP_PRIORITY_DIRECT)
                .max(Comparator.comparingInt(cardApp -> cardApp.version));
        // Assigned even when empty, so a rebind with no MAX app clears a direct app found by an
        // earlier bind.
        mDirectApp = directApp.orElse(null);
        if (directApp.isPresent()) {
            mWhiteList.clear();
            mDirectApp = directApp.get();
            mWhiteList.add(mDirectApp);
            if (NfcService.DBG) {
                Log.d(TAG, "direct app found, clear other app");
            }
        }
    }

    /**
     * Returns the priority of the first listed app whose component name equals componentName, or 0
     * when none does; a direct app reports -1.
     */
    public int getPriority(String componentName, String type) {
        return mWhiteList.stream()
                .filter(cardApp -> componentName.equals(cardApp.componentName))
                .findFirst()
                .map(cardApp -> cardApp.priority)
                .orElse(APP_PRIORITY_DEFAULT);
    }

    public String getCardName() {
        return mName;
    }

    public String getRuleType() {
        return mRuleType;
    }

    public String getCardId() {
        return mCardId;
    }

    public CardApp getDirectApp(String uid) {
        return mDirectApp;
    }

    public int getRulePriority() {
        return mPriority;
    }

    /**
     * Dump format: a header line, one line per white-list app indented by eight spaces, then the
     * subclass detail from getRuleDetail.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(String.format(
                        "Rule{name:%s, id:%s, type:%s} version=%d, minVersion=%d, priority=%d\n",
                mName, mCardId, mRuleType, mVersion, mMinVersion, mPriority));
        result.append(String.format("    white_list(size is %d):\n", mWhiteList.size()));
        for (CardApp app : mWhiteList) {
            result.append(String.format("        %s\n", app.toString()));
        }
        result.append("    rule detail:\n").append(getRuleDetail("        "));
        return result.toString();
    }

    public static CardRule create(Element el) {
        final String name = el.getAttribute(ATTR_NAME);
        final String type = el.getAttribute(ATTR_TYPE);
        final String id = el.getAttribute(ATTR_ID);

        // A missing or non-numeric version gives 0, and min_version falls back to the rule's own
        // version; a rule with version 3 and no min_version is therefore kept only when
        // NfcDispatchManager.VERSION is at least 3.
        final int version = getIntAttrOrDefault(el, ATTR_VERSION, DEFAULT_VERSION);
        final int minVersion = getIntAttrOrDefault(el, ATTR_MIN_VERSION, version);
        if (minVersion > NfcDispatchManager.VERSION) {
            Log.w(TAG, "the rule[" + id + "] minVersion is " + minVersion
                    + ", but the code version is 2");
            return null;
        }

        if (NfcService.DBG) {
            Log.d(TAG, "name = " + name + ", type = " + type + ", id = " + id);
        }

        CardRule rule = null;
        // The type is compared case-insensitively; any other type leaves rule null, so create
        // returns null without parsing.
        if (TYPE_ISO_DEP.equalsIgnoreCase(type)) {
            rule = new IsoDepCardRule(name, type, id, version, minVersion);
        } else if (TYPE_NDEF.equalsIgnoreCase(type)) {
            rule = new NdefCardRule(name, type, id, version, minVersion);
        }
        final int priority = getIntAttrOrDefault(el, ATTR_PRIORITY, 0);
        if (rule != null) {
            rule.mPriority = priority;
            // Priority is stored first, then the subclass reads its own child elements from the
            // same rule element.
            rule.parse(el);
        }
        return rule;
    }

    /**
     * hasAttribute separates an absent attribute from a present but empty one; the empty one
     * returns "" rather than defaultValue.
     */
    public static String getAttrOrDefault(Element el, String key, String defaultValue) {
        if (el.hasAttribute(key)) {
            return el.getAttribute(key);
        }
        return defaultValue;
    }

    /**
     * A blank or whitespace-only value counts as unset and throws, which is how CardApp rejects
     * entries missing a required attribute.
     */
    public static String getAttrOrThrow(Element el, String key)
            throws ParserConfigurationException {
        String value = el.getAttribute(key);
        if (value == null || value.trim().isEmpty()) {
            Log.e(TAG, key + " is not set!");
            throw new ParserConfigurationException(key + " is not set");
        }
        return value;
    }

    /**
     * DOM getAttribute returns "" for an absent attribute, which parseInt rejects, so both missing
     * and malformed values yield defaultValue.
     */
    public static int getIntAttrOrDefault(Element el, String key, int defaultValue) {
        final String value = el.getAttribute(key);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * route rule detail for dump
     *
     * @param indent the indent of dump message
     * @return the rule detail string
     */
    public String getRuleDetail(String indent) {
        // The base rule has no detail, so it returns only the indent; subclasses override this for
        // the dump.
        return indent;
    }

    /**
     * One app element of a white list, parsed in the constructor; construction throws
     * ParserConfigurationException when name, packageName or component is blank.
     */
    public static class CardApp {
        public final String name;
        public final int type;
        public final String packageName;
        public final String componentName;
        public final boolean checkExist;
        public final int priority;
        public final int version;

        CardApp(Element el) throws ParserConfigurationException {
            name = getAttrOrThrow(el, ATTR_APP_NAME);

            String type = el.getAttribute(ATTR_APP_COMPONENT_TYPE);
            // Only "service" and "backgroundService" are recognised; any other value, including a
            // missing one, maps to activity.
            this.type = APP_COMPONENT_TYPE_SERVICE_STR.equals(type) ?
                    APP_COMPONENT_TYPE_SERVICE :
                    APP_COMPONENT_TYPE_BACKGROUND_SERVICE_STR.equals(type) ?
                            APP_COMPONENT_TYPE_BACKGROUND_SERVICE :
                            APP_COMPONENT_TYPE_ACTIVITY;

            packageName = getAttrOrThrow(el, ATTR_APP_PACKAGE_NAME);
            componentName = getAttrOrThrow(el, ATTR_APP_COMPONENT_NAME);
            int tmpPriority;
            try {
                String priorityStr = el.getAttribute(ATTR_APP_PRIORITY);
                // "MAX" maps to APP_PRIORITY_DIRECT and digits are parsed, so "5" gives 5; absent
                // or other text fails parseInt and gives 0.
                tmpPriority = APP_PRIORITY_DIRECT_STR.equals(priorityStr) ?
                        APP_PRIORITY_DIRECT : Integer.parseInt(priorityStr);
            } catch (NumberFormatException e) {
                tmpPriority = APP_PRIORITY_DEFAULT;
            }
            priority = tmpPriority;

            int tmpVersion;
            try {
                // An absent or malformed version becomes 0, so such an app passes the version
                // check in isValid whenever OS_VERSION_CODE is 0 or more.
                tmpVersion = Integer.parseInt(getAttrOrDefault(el, ATTR_APP_VERSION, "0"));
            } catch (Exception e) {
                tmpVersion = 0;
            }
            version = tmpVersion;

            // parseBoolean is true only for "true" in any letter case; when the attribute is
            // absent, no existence check is made.
            checkExist = Boolean.parseBoolean(el.getAttribute(ATTR_CHECK));
        }

        /**
         * The version limit is checked first, and the component lookup through NfcDispatchManager
         * runs only when checkExist is set.
         */
        public boolean isValid() {
            if (version > OS_VERSION_CODE) {
                return false;
            }
            return checkExist ?
                    NfcDispatchManager.getInstance().isComponentExist(componentName, type) :
                    true;
        }

        @Override
        public String toString() {
            String typeStr = type == APP_COMPONENT_TYPE_SERVICE ?
                    APP_COMPONENT_TYPE_SERVICE_STR :
                    type == APP_COMPONENT_TYPE_BACKGROUND_SERVICE ?
                            APP_COMPONENT_TYPE_BACKGROUND_SERVICE_STR : APP_COMPONENT_TYPE_ACTIVITY_STR;
            // Produces, for example, "[Pay] (pkg, service, comp, 2) : -1" for a service app at
            // version 2 with MAX priority.
            return String.format("[%s] (%s, %s, %s, %d) : %d",
                    name, packageName, typeStr, componentName, version, priority);
        }
    }
}
