package com.oplus.nfc.dispatch.rules;

import android.nfc.Tag;
import android.os.Bundle;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ISO-DEP card rule group
 * Use the command sequence to match the card, and use the obtained response to
 * match the card item
 */
public class IsoDepRuleGroup extends CardRule {
    private static final String TAG = "IsoDepRuleGroup";
    public static final String TAG_RULE_GROUP = "rule_group";
    // RuleGroup only
    private static final String TAG_RULE_ITEM = "rule_item";

    private final IsoDepCardRule mIsoDepRule;
    private final HashMap<String, RuleItem> mRuleItemsMap;

    private List<IsoDepCardRule.Command> mCommandSequence;

    /**
     * Base fields come from the parsed ISO-DEP rule, so the group shares its name, type, card id
     * and versions; the command list starts empty and is filled only by parse.
     */
    private IsoDepRuleGroup(IsoDepCardRule rule, HashMap<String, RuleItem> ruleItemsMap) {
        super(rule.mName, rule.mRuleType, rule.mCardId, rule.mVersion, rule.mMinVersion);
        mIsoDepRule = rule;
        mRuleItemsMap = ruleItemsMap;
        mCommandSequence = new ArrayList<>();
    }

    /**
     * cards id array that this rule group supported
     */
    public Set<String> getSupportCards() {
        // Holds only the card ids of items that passed the min_version check in create; this is
        // the map's live key set.
        return mRuleItemsMap.keySet();
    }

    /**
     * the hashmap of cardId and RuleItem
     */
    public HashMap<String, RuleItem> getRuleItemsMap() {
        return mRuleItemsMap;
    }

    /**
     * Matching is delegated to the group's ISO-DEP rule
     */
    @Override
    public String match(Tag tag, Bundle extra) {
        // Rule items are not consulted here; the card id returned is whatever the ISO-DEP rule
        // yields.
        return mIsoDepRule.match(tag, extra);
    }

    /**
     * parse the xml node
     * @param item
     */
    @Override
    public void parse(Element item) {
        // Cleared first so parsing again replaces the sequence instead of appending; commands that
        // fail to parse are dropped.
        mCommandSequence.clear();
        NodeList nodeList = item.getElementsByTagName("command");
        int len = nodeList.getLength();
        for (int i = 0; i < len; i++) {
            IsoDepCardRule.Command cmd = IsoDepCardRule.Command.parse((Element) nodeList.item(i));
            if (cmd != null) {
                mCommandSequence.add(cmd);
            }
        }
    }

    /**
     * rule details
     * @param indent rules indented
     * @return detailed rules
     */
    @Override
    public String getRuleDetail(String indent) {
        return mCommandSequence.stream()
                .map((item) -> indent + item.toString())
                .collect(Collectors.joining("\n"));
    }

    /**
     * Bind the whitelist to the corresponding application's rules
     * @param ruleGroupItem
     * @param cardId
     */
    @Override
    public void bindWhiteList(Element ruleGroupItem, String cardId) {
        // A card id with no rule item is ignored, so its whitelist is never bound.
        CardRule rule = mRuleItemsMap.get(cardId);
        if (rule != null) {
            rule.bindWhiteList(ruleGroupItem, cardId);
        }
    }

    /**
     * Rule priority
     * @param pkg APK package name
     * @param cardId card id
     * @return priority
     */
    @Override
    public int getPriority(String pkg, String cardId) {
        CardRule rule = mRuleItemsMap.get(cardId);
        if (rule != null) {
            return rule.getPriority(pkg, cardId);
        }
        // Unknown card ids get priority 0.
        return 0;
    }

    /**
     * Direct app of the rule item for the given card id, or null
     */
    @Override
    public CardApp getDirectApp(String cardId) {
        CardRule rule = mRuleItemsMap.get(cardId);
        if (rule == null) {
            return null;
        }

        return rule.getDirectApp(cardId);
    }

    /**
     * It is easy to print rule output logs. Do not parse the rule structure back
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("RuleGroup{name:%s, id:%s, type:%s} size = %d， version=%d, minVersion=%d\n",
                mName, mCardId, mRuleType, mRuleItemsMap.size(), mVersion, mMinVersion));
        for (RuleItem ruleItem : mRuleItemsMap.values()) {
            builder.append(ruleItem.toString());
        }
        // Prints the detail of the ISO-DEP rule, not this group's own command sequence.
        builder.append("    rule detail:\n").append(mIsoDepRule.getRuleDetail("        "));
        return builder.toString();
    }

    /**
     * static constructor
     * @param ruleGroupItem xml node
     * @return IsoDepRuleGroup or null
     */
    public static IsoDepRuleGroup create(Element ruleGroupItem) {
        String ruleType = ruleGroupItem.getAttribute("rule_type");
        // The match is exact and case-sensitive; any other type makes the whole group unusable.
        if (!"IsoDep".equals(ruleType)) {
            Log.w(TAG, "not IsoDep type");
            return null;
        }

        CardRule rule = CardRule.create(ruleGroupItem);
        if (!(rule instanceof IsoDepCardRule)) {
            Log.w(TAG, "parse IsoDep card rule failed");
            return null;
        }

        // Finds rule_item elements at any depth below the group, in document order.
        NodeList list = ruleGroupItem.getElementsByTagName(TAG_RULE_ITEM);
        int len = list.getLength();
        HashMap<String, RuleItem> items = new HashMap<>(len);
        for (int i = 0; i < len; i++) {
            Element ruleItem = (Element) list.item(i);
            String cardName = ruleItem.getAttribute("card_name");
            String cardId = ruleItem.getAttribute("card_id");

            int version = CardRule.getIntAttrOrDefault(ruleItem, "version", 0);
            // min_version defaults to version, so version=3 with no min_version gives min 3 and
            // the item is dropped, while an item with neither attribute gets 0 and is kept.
            int _minVersion = CardRule.getIntAttrOrDefault(
                    ruleItem, "min_version", version);
            // only items supported by code version 2 are kept
            if (2 >= _minVersion) {
                // A repeated card_id replaces the earlier item, so the last one in document order
                // wins.
                items.put(cardId, new RuleItem(cardName, cardId, version, _minVersion));
            } else {
                if (NfcService.DBG) {
                    Log.d(TAG, "the rule_item[" + cardId + "] minVersion is " + _minVersion
                            + ", but the code version is 2");
                }
            }
        }
        return new IsoDepRuleGroup((IsoDepCardRule) rule, items);
    }

    /**
     * RuleItem
     */
    public static class RuleItem extends CardRule {
        private RuleItem(String name, String cardId, int version, int minVersion) {
            super(name, "IsoDep", cardId, version, minVersion);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("    RuleItem{name:%s, id:%s, type:%s}"
                            + " version=%d, minVersion=%d\n",
                    mName, mCardId, mRuleType, mVersion, mMinVersion));

            builder.append(String.format("       white_list(size is %d):\n", mWhiteList.size()));
            for (CardApp e : mWhiteList) {
                builder.append(String.format("           %s\n", e.toString()));
            }

            return builder.toString();
        }

        @Override
        public String match(Tag tag, Bundle extra) {
            // RuleItem.match not used, always match in IsoDepCardRule
            return null;
        }

        @Override
        public void parse(Element item) {
            // RuleItem.parse not used
        }
    }
}
