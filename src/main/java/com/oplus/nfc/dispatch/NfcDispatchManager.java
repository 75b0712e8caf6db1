/*
 * Loads card-dispatch rules and a white list from XML files in a vendor data directory, matches
 * each discovered NFC tag against them, and caches the matched card type per tag UID through
 * DatabaseManager. init must run first. It syncs the feature flags, registers the RUS-completed
 * receiver, refreshes both XML files from assets and calls loadRule, which fills the
 * priority-ordered mRules list and the cardId-keyed mRulesMap. For each tag, match (called
 * directly or through tryDirect) fills the shared static sCardBundle with card name, type, IIN and
 * balance, and caches the type. isDirectTag, tryFastDispatch, sort and onAppSelected then read
 * that cached type to pick a direct-launch component or to rank chooser candidates by configured
 * priority plus selection history.
 */
package com.oplus.nfc.dispatch;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.UserHandle;

import com.android.internal.app.ResolverActivity;
import com.android.nfc.NfcService;
import com.android.nfc.R;
import com.android.nfc.TechListChooserActivity;
import com.oplus.nfc.OplusNfcInjector;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.dispatch.rules.CardRule;
import com.oplus.nfc.dispatch.rules.IsoDepCardRule;
import com.oplus.nfc.dispatch.rules.IsoDepRuleGroup;
import com.oplus.nfc.dispatch.rules.NdefCardRule;
import com.oplus.nfc.feature.NfcFeature;
import com.oplus.nfc.feature.NfcFeatureManager;
import com.oplus.nfc.records.rw.NfcRwRecorder;
import com.oplus.nfc.util.NfcUtils;
import com.oplus.nfc.OplusNfcUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 标签分发管理器
 */
public class NfcDispatchManager {

    private static final String TAG = "NfcDispatchManager";
    /**
     * Code version that dump prints next to the version and update_time read from the two XML
     * files.
     */
    public static final int VERSION = 2;

    // 规则xml文件
    private static final String ROOT_DIR = "/data/vendor/nfc/dispatch/";
    /**
     * loadRule parses these two paths, checkAndUpdateConfig refreshes them from assets at init,
     * and copyFileFromRus overwrites them with the same file names from the RUS directory.
     */
    private static final String RULE_FILE_NAME = "rules.xml";
    private static final String RULE_PATH = ROOT_DIR + RULE_FILE_NAME;
    private static final String WHITE_LIST_FILE_NAME = "white_list.xml";
    private static final String WHITE_LIST_PATH = ROOT_DIR + WHITE_LIST_FILE_NAME;
    /**
     * Both attributes are read from the root element of each XML file; checkAndUpdateConfig
     * compares update_time as an integer to decide whether the asset copy replaces the data copy.
     */
    private static final String ATTR_VERSION = "version";
    private static final String ATTR_UPDATE_TIME = "update_time";

    // NFC_DISPATCH Rus 参数
    private static final String RUS_FEATURE_NAME = "NFC_DISPATCH";
    private static final String RUS_KEY_ENABLE = "enable";
    private static final String RUS_VALUE_ENABLE = "true";
    /**
     * syncRusFeature turns fast dispatch off only when the fastDispatch property equals
     * RUS_DEFAULT_VALUE_ENABLE; a missing or any other value leaves it on.
     */
    private static final String RUS_FAST_DISPATCH = "fastDispatch";
    private static final String RUS_DEFAULT_VALUE_ENABLE = "false";

    // 响应
    private static final String SW_SUCCESS = "9000";

    // Mate key
    private static final String DIRECT_MATE_DATA = "nfc_direct_key";

    private static final String CRC_SUFFIX = "";


    /** 初始化完成标志位 */
    private boolean mIsInitialized;
    /**
     * Set only by syncRusFeature; while false, match, isDirectTag, tryFastDispatch, sort,
     * onAppSelected and getIntentForSelectorActivity return at once without touching rules or the
     * cache.
     */
    private boolean mIsFeatureEnable;

    /**
     * Recomputed on every syncRusFeature call, so this initial value only matters before init.
     */
    private boolean mIsFastDispatchEnable = true;

    // 上一次 fastDispatch 的包名，为空代表上一次没有触发 fastDispatch
    private String mLastFastDispatchPackageName = null;

    /**
     * Taken from OplusNfcInjector in the constructor; used for package queries, broadcasts, assets
     * and launching targets.
     */
    private Context mContext;
    // 规则列表
    private final List<CardRule> mRules;
    // 规则集合，cardId -> CardRule
    private final Map<String, CardRule> mRulesMap;
    /**
     * Holds the per-UID card-type cache, the common NDEF properties saved on a match, and
     * per-tag-type app selection counts used for sorting.
     */
    private final DatabaseManager mDatabaseManager;
    // 请在xml文件中提供 公钥
    private final String mPublicKey;

    // rule字段
    private String mRuleVersion;
    /**
     * Falls back to 0 when the root element has no usable update_time attribute.
     */
    private int mRuleUpdateTime;
    // white list字段
    private String mWhiteListVersion;
    /**
     * Same fallback of 0 as mRuleUpdateTime, read from the white-list root element.
     */
    private int mWhiteListUpdateTime;

    // keep this object for all tag discover
    private static Bundle sCardBundle = new Bundle();
    /**
     * Keys written into sCardBundle. The bundle is static and shared across all tag discoveries,
     * and match clears it at its start, so getCardBundle callers see only the fields set for the
     * most recent tag.
     */
    public static final String BUNDLE_SHOW_CARD_TYPE = "cardType";

    // card name
    public static final String BUNDLE_CARD_NAME = "cardName";

    public static final String BUNDLE_IIN = "iinNumber";

    public static final String BUNDLE_BALANCE = "balance";

    public static final String DISPATCHER_STRING_BUNDLE_EXTRA = "bundle";

    public static final String CARD_TYPE_ACCESSCARD = "accesscard";

    public static final String CARD_TYPE_BUSCARD = "buscard";

    public static final String CARD_TYPE_CHINAID = "chinaid";

    public static final String CARD_TYPE_CUPCARD = "cupcard";

    /**
     * Number of hex characters in an IIN; selectFiles extracts exactly this many characters from a
     * select response.
     */
    public static final int IIN_LENGTH = 8;

    public static final int HEXADECIMAL_NUMBER = 16;

    private static final String CMD_GET_CHINAID_UID = "";
    private static final String RSP_SUCCESS = "";

    static public final String GET_USABLE_BALANCE_CMD = "";

    static public final String SELECT_ADF3_FILE_CMD = "";
    static public final String SELECT_MOT_AID_CMD = "";
    private static final String CMD_ATTRIB = "";
    private static final String RSP_ATTRIB = "";
    static public final String IIN_BEFORE_STR = "";
    /**
     * 标签快速分发广播。如果已缓存的标签可以直接打开应用程序，则向该应用发送此广播。
     */
    public static final String ACTION_FAST_DISCOVERED = "com.oplus.nfc.action.FAST_DISCOVERED";
    /**
     * 重新匹配标签类型时，向上一次快速分发的应用发送此广播，用来取消快速分发
     */
    public static final String ACTION_FAST_DISCOVERED_CANCELED = "com.oplus.nfc.action.FAST_DISCOVERED_CANCELED";
    /**
     * 标签直接分发的action，用于查询和唤起直接分发的目标应用。
     */
    public static final String ACTION_DIRECT_DISCOVERED = "com.oplus.nfc.action.DIRECT_DISCOVERED";
    /**
     * 标签断开连接时的广播
     */
    public static final String ACTION_TAG_DISCONNECTED = "com.oplus.nfc.action.TAG_DISCONNECTED";
    /**
     * 带有目标唤起组件的类型
     */
    public static final String EXTRA_COMPONENT_TYPE = "EXTRA_COMPONENT_TYPE";

    /**
     * Type 3 标签命令与响应码
     */
    public static final String TYPE3_TAG_CHECK_COMMAND = "06";
    /**
     * FeliCa (Type 3) command and response codes written as two-hex-digit strings.
     */
    public static final String TYPE3_TAG_CHECK_RESPONSE = "07";
    public static final String TYPE3_TAG_UPDATE_COMMAND = "08";
    public static final String TYPE3_TAG_UPDATE_RESPONSE = "09";

    /** true表示需要在卡发现时notification */
    private boolean mNeedNotification;

    /**
     * Reacts only to the RUS-completed action; init registers it with WRITE_SECURE_SETTINGS as the
     * required sender permission, so only senders holding that permission reach onRusUpdate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (NfcService.DBG) Log.d(TAG, "receive action:" + action);
            if ("com.nfc.action.rus_completed".equals(action)) {
                onRusUpdate();
            }
        }
    };

    /**
     * Runs once, from the holder class; it also reads the public key resource that
     * findDirectAppByMetaData uses to build the RSA decrypt cipher.
     */
    private NfcDispatchManager() {
        // 此处的作用是保存全局变量
        mContext = OplusNfcInjector.getInstance().getContext();
        mRules = new ArrayList<>();
        mRulesMap = new HashMap<>();
        mDatabaseManager = new DatabaseManager(mContext);
        mPublicKey = mContext.getString(R.string.public_key);
    }

    /**
     * The holder class is initialised by the JVM on the first getInstance call, which gives lazy
     * and thread-safe creation of the single instance without explicit locking.
     */
    private static class NfcDispatchManagerHolder {
        static final NfcDispatchManager NFC_DISPATCH_MANAGER;

        static {
            NFC_DISPATCH_MANAGER = new NfcDispatchManager();
        }
    }

    /**
     * 初始化
     */
    public synchronized void init() {
        // init is synchronized and guarded by this flag, so a second call does not register the
        // receiver twice or reload the rules.
        if (mIsInitialized) {
            if (NfcService.DBG) Log.d(TAG, "It's already initialized!");
            return;
        }
        // 创建rules文件夹
        File root = new File(ROOT_DIR);
        // The directory must exist before checkAndUpdateConfig writes the copied XML files into
        // it.
        if (!root.exists()) root.mkdirs();
        // 同步rus命令
        syncRusFeature();

        // 注册rus受到广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nfc.action.rus_completed");
        // The receiver is exported so RUS-completed broadcasts from other processes arrive; the
        // permission argument restricts which senders are accepted.
        mContext.registerReceiver(mReceiver, intentFilter, "android.permission.WRITE_SECURE_SETTINGS", null, Context.RECEIVER_EXPORTED);

        // 检查rules文件
        checkAndUpdateConfig(RULE_FILE_NAME);
        // Both files are refreshed before loadRule parses them, so a newer asset copy takes effect
        // at this same init.
        checkAndUpdateConfig(WHITE_LIST_FILE_NAME);
        // 加载规则
        loadRule();
        // 打印所有规则
        String info = mRules.stream()
                .map(CardRule::toString)
                .collect(Collectors.joining("\n"));
        // The joined rule strings are built even when debug logging is off; only the log call
        // itself is skipped.
        if (NfcService.DBG) Log.d(TAG, info);
        // 初始化完成
        mIsInitialized = true;
    }

    /**
     * 加载卡规则
     */
    private synchronized void loadRule() {
        // Rebuilds both collections from scratch, so call it only after the XML files are in
        // place. A parse or IO exception ends the load early, keeping whatever rules had been
        // added before it and skipping the white-list binding.
        try {
            // 初始化
            mRules.clear();
            mRulesMap.clear();

            // 解析rules文件
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document rulesDocument = documentBuilder.parse(new File(RULE_PATH));
            Element rulesRoot = rulesDocument.getDocumentElement();
            mRuleVersion = rulesRoot.getAttribute(ATTR_VERSION);
            mRuleUpdateTime = CardRule.getIntAttrOrDefault(rulesRoot, ATTR_UPDATE_TIME, 0);
            NodeList nodeList = rulesRoot.getElementsByTagName("rule");
            int ruleSize = nodeList.getLength();
            if (NfcService.DBG) Log.d(TAG, "rule size is " + ruleSize);
            for (int i = 0; i < ruleSize; i++) {
                Element element = (Element) nodeList.item(i);
                // 构建一个单独的规则
                CardRule cardRule = CardRule.create(element);
                if (cardRule != null) {
                    mRules.add(cardRule);
                    // A later rule with the same cardId replaces the earlier one in the map while
                    // both stay in the list.
                    mRulesMap.put(cardRule.getCardId(), cardRule);
                } else {

                    Log.e(TAG, "unsupported rule!");
                }
            }
            // Sorts in descending priority, e.g. priorities 10 and 5 put the 10 rule first. match
            // walks mRules in this order, so the higher-priority rule claims a tag first. Rule
            // groups are appended after this sort, so they always come after every single rule.
            mRules.sort((o1, o2) -> o2.getRulePriority() - o1.getRulePriority());
            //解析rule_group标签
            NodeList groupNodeList = rulesRoot.getElementsByTagName("rule_group");
            int groupRuleSize = groupNodeList.getLength();
            if (NfcService.DBG) Log.d(TAG, "found rule group size = " + groupRuleSize);
            for (int j = 0; j < groupRuleSize; j++) {
                Element groupElement = (Element) groupNodeList.item(j);
                // Each card id a group supports is mapped to the same group object;
                // getCardNameByCardId later resolves the per-id name through the group's rule
                // items map.
                IsoDepRuleGroup isoDepRuleGroup = IsoDepRuleGroup.create(groupElement);
                if (isoDepRuleGroup != null) {
                    isoDepRuleGroup.parse(groupElement);
                    if (NfcService.DBG) Log.d(TAG, "parse rule group success, name = " + isoDepRuleGroup.getCardName());
                    mRules.add(isoDepRuleGroup);
                    List<String> cardIdList = new ArrayList<>(isoDepRuleGroup.getSupportCards());
                    for (String id : cardIdList) {
                        mRulesMap.put(id, isoDepRuleGroup);
                    }
                }
            }
            // 解析white list
            Document whiteListDocument = documentBuilder.parse(new File(WHITE_LIST_PATH));
            Element whiteListRoot = whiteListDocument.getDocumentElement();
            mWhiteListVersion = whiteListRoot.getAttribute(ATTR_VERSION);
            mWhiteListUpdateTime = CardRule.getIntAttrOrDefault(whiteListRoot, ATTR_UPDATE_TIME, 0);
            NodeList whiteListNodeList = whiteListRoot.getElementsByTagName("item");
            int whiteListSize = whiteListNodeList.getLength();
            for (int i = 0; i < whiteListSize; i++) {
                Element whiteElement = (Element) whiteListNodeList.item(i);
                String cardId = whiteElement.getAttribute("card_id");
                CardRule cardRule = mRulesMap.get(cardId);
                if (cardRule != null) {
                    // Attaches the white-list entry to the rule; entries whose card_id has no rule
                    // are logged and ignored.
                    cardRule.bindWhiteList(whiteElement, cardId);
                } else {
                    Log.e(TAG, "white list " + cardId + "no target rule found");
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.wtf(TAG, "loadRule failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * 主动匹配直接分发规则
     *
     * @param uuid
     */
    public synchronized void tryFastDispatch(byte[] uuid) {
        // Fast dispatch needs both the dispatch feature and the fastDispatch switch from
        // syncRusFeature to be on.
        if (!isFeatureEnable()) {
            Log.w(TAG, "Tag Dispatch Feature not enabled");
            return;
        }
        if (!mIsFastDispatchEnable) {
            Log.w(TAG, "Fast Dispatch feature is disabled");
            return;
        }
        // Cleared before the lookup so a call that sends nothing leaves cancelFastDispatch with
        // nothing to cancel.
        mLastFastDispatchPackageName = null;
        String uid = bytes2hex(uuid);
        // The type comes only from the cache written by an earlier match, so a never-matched UID
        // gets no rule and no broadcast.
        String cardType = mDatabaseManager.queryCardTypeFromUid(uid);
        CardRule cardRule = mRulesMap.get(cardType);
        if (cardRule == null) {
            // 缓存中没有该卡的类型，不走fast dispatch
            if (NfcService.DBG) Log.d(TAG, "tryFastDispatch, this is a new tag, do not do this");
            return;
        }
        // 以上的条件成立，直接发送broadcast
        Intent intent = new Intent(ACTION_DIRECT_DISCOVERED);
        // Uses the NDEF properties that match saved for this UID, because no tag read happens on
        // this path.
        Bundle commonProperty = mDatabaseManager.loadCommonProperty(uid);
        if (cardRule instanceof NdefCardRule) {
            ((NdefCardRule) cardRule).setDataOrType(intent, commonProperty);
        }
        PackageManager packageManager = mContext.getPackageManager();
        ResolveInfo target;
        // The meta-data route applies only to NDEF rules that report common-direct for these
        // properties; every other rule uses the white-listed component.
        if (cardRule instanceof NdefCardRule && ((NdefCardRule) cardRule).isCommonDirect(commonProperty)) {
            target = findDirectAppByMetaData(cardRule, packageManager, intent, commonProperty);
        } else {
            target = findDirectAppByWhiteList(cardRule, packageManager, intent);
        }
        if (target == null) {
            if (NfcService.DBG) Log.d(TAG, "isDirectTag, direct app not match");
            return;
        }
        // 以上条件都不成立，代表是直接分发类型的，下面设置这个pakcageName以便取消和发送消息
        String packageName = target.getComponentInfo().packageName;
        // The broadcast goes only to the resolved target's package and carries the raw UID bytes
        // as NfcAdapter.EXTRA_ID.
        Intent fastIntent = new Intent(ACTION_FAST_DISCOVERED);
        fastIntent.setPackage(packageName);
        // uuid通过intent发送给目标应用
        fastIntent.putExtra(NfcAdapter.EXTRA_ID, uuid);
        mContext.sendBroadcastAsUser(fastIntent, UserHandle.ALL);
        // 记录这次发送的packageName
        mLastFastDispatchPackageName = packageName;
        Log.i(TAG, "tryFastDispatch, fast action have been sent");
    }

    /**
     * match calls this when the cache does not settle the tag. The package name is cleared after
     * sending, so at most one cancel goes out per fast dispatch.
     */
    public synchronized void cancelFastDispatch() {
        if (mLastFastDispatchPackageName == null) return;
        // 只需要针对上一次的fastDispatch 的包名来发送取消广播
        Intent fastIntent = new Intent(ACTION_FAST_DISCOVERED_CANCELED);
        fastIntent.setPackage(mLastFastDispatchPackageName);
        mContext.sendBroadcastAsUser(fastIntent, UserHandle.ALL);
        Log.i(TAG, "The tag type is rewritten and fast_dispatch is canceled");
        mLastFastDispatchPackageName = null;
    }

    /**
     * 是否是直接分发标签
     *
     * @param tag     标签
     * @param fast    直接分发使用的intent
     * @param extra   写入components类型（activity或service）的intent
     * @param ndefMsg 标签的公共属性
     * @return true 如果可以直接分发
     */
    public synchronized boolean isDirectTag(Tag tag, Intent fast, Intent extra, Bundle ndefMsg) {
        // Works from the cached card type, so match must have run for this tag first; tryDirect
        // keeps that order. On success it sets fast's action and component and writes the
        // component type into extra.
        if (!isFeatureEnable()) {
            Log.w(TAG, "Tag Dispatch Feature not enabled");
            return false;
        }
        String uid = bytes2hex(tag.getId());
        String cardType = mDatabaseManager.queryCardTypeFromUid(uid);
        // A UID with no cached type, or with a type whose rule no longer exists after a rule
        // reload, is not directly dispatched.
        if (cardType == null || !mRulesMap.containsKey(cardType)) {
            Log.e(TAG, "unknown card type");
            return false;
        }
        CardRule cardRule = mRulesMap.get(cardType);
        // The action must be set before the package queries so that only components declaring
        // ACTION_DIRECT_DISCOVERED are found.
        fast.setAction(ACTION_DIRECT_DISCOVERED);
        if (cardRule instanceof NdefCardRule) {
            ((NdefCardRule) cardRule).setDataOrType(fast, ndefMsg);
        }
        PackageManager packageManager = mContext.getPackageManager();
        ResolveInfo target;
        // Component type 0 means activity; 1 and 2 are services, which tryDirect starts as a
        // foreground service and a plain service.
        int type = 0;
        // 找到应用内类型的目标唤起api
        if (cardRule instanceof NdefCardRule && ((NdefCardRule) cardRule).isCommonDirect(ndefMsg)) {
            // NDEF的标签需要查看meta-data
            target = findDirectAppByMetaData(cardRule, packageManager, fast, ndefMsg);
            if (target == null) {
                if (NfcService.DBG) Log.d(TAG, "isDirectTag, direct app by meta data not match");
                return false;
            }
            // 根据metadata获取的是没有设置type的默认值defalue为0，也为activity
            if (((NdefCardRule) cardRule).getDirectProperty(ndefMsg) != null) {
                type = ((NdefCardRule) cardRule).getDirectProperty(ndefMsg).type;
            }
        } else {
            target = findDirectAppByWhiteList(cardRule, packageManager, fast);
            if (target == null) {
                if (NfcService.DBG) Log.d(TAG, "isDirectTag, direct app by white list not match");
                // Outcomes for the ptcdiscovery card are reported to NfcRwRecorder with a reason
                // on failure and with none on success.
                if ("ptcdiscovery".equals(cardRule.getCardId())) {
                    NfcRwRecorder.getInstance().onTagDispatchEnd(false, "no_direct_app_by_white_list");
                }
                return false;
            }
            // 根据白名单找到的目标唤起组件类型
            type = cardRule.getDirectApp(null).type;
        }
        // 在intent中写入唤起组件和组件类型
        fast.setComponent(target.getComponentInfo().getComponentName());
        extra.putExtra(EXTRA_COMPONENT_TYPE, type);
        if ("ptcdiscovery".equals(cardRule.getCardId())) {
            NfcRwRecorder.getInstance().onTagDispatchEnd(true, null);
        }
        return true;
    }

    /**
     * 通过一个规则，查找符合规则的直接分发目标去唤醒：根据白名单机制
     *
     * @param cardRule       规则
     * @param packageManager PMS
     * @param fast           广播消息
     * @return 可以找到的唯一目标，否则null
     */
    private ResolveInfo findDirectAppByWhiteList(CardRule cardRule, PackageManager packageManager, Intent fast) {
        // Uses the rule's white-listed app. Types 1 and 2 are resolved as services and anything
        // else as activities. The first resolved component whose short flattened name, such as
        // "pkg/.Main", equals the white-list entry is returned.
        CardRule.CardApp cardApp = cardRule.getDirectApp(null);
        List<ResolveInfo> allTargetList;
        if (cardApp == null) {
            if (NfcService.DBG) Log.d(TAG, "there is no direct app for this type of card");
            return null;
        }
        // 设置直接分发的标签类型
        NfcRwRecorder.getInstance().setTagType(cardRule.getCardId());
        // 在白名单中寻找service
        if (cardApp.type == 1 || cardApp.type == 2) {
            allTargetList = packageManager.queryIntentServicesAsUser(fast, 0, ActivityManager.getCurrentUser());
        } else {
            // 在白名单中寻找activity
            allTargetList = packageManager.queryIntentActivitiesAsUser(fast, 0, ActivityManager.getCurrentUser());
        }
        if (allTargetList.isEmpty()) {
            if (NfcService.DBG) Log.d(TAG, "findDirectAppByWhiteList, no direct app found");
            return null;
        }
        // 过滤出与白名单一致的组件
        return allTargetList.stream()
                .filter(resolveInfo ->
                        cardApp.componentName.equals(resolveInfo.getComponentInfo().getComponentName().
                                flattenToShortString()))
                .findFirst()
                .orElse(null);
    }

    /**
     * 查找直接分发的目标唤起对象（使用meta-data机制）
     *
     * @param cardRule       规则
     * @param packageManager PMS
     * @param fastIntent     查询广播信息
     * @param bundle         标签数据
     * @return 直接分发目标
     */
    private ResolveInfo findDirectAppByMetaData(CardRule cardRule, PackageManager packageManager, Intent fastIntent, Bundle bundle) {
        // Resolves candidates for the intent with meta-data included and returns the first one
        // whose encrypted nfc_direct_key meta-data decrypts to the tag's appId.
        NdefCardRule.DirectProperty directProperty = ((NdefCardRule) cardRule).getDirectProperty(bundle);
        List<ResolveInfo> allTargetList;
        if (directProperty == null) {
            Log.i(TAG, "no direct property found");
            return null;
        } else {
            Log.i(TAG, "is direct tag, app id = " + directProperty.appId);
        }
        // 设置直接分发的标签类型
        NfcRwRecorder.getInstance().setTagType(directProperty.appId);

        // 对于时intent的唤起activity或者service需要不同的查询函数
        if (directProperty.type == 1 || directProperty.type == 2) {
            // GET_META_DATA is needed so the ResolveInfo metaData bundles that matchAppId reads
            // are populated.
            allTargetList = packageManager.queryIntentServicesAsUser(fastIntent, PackageManager.GET_META_DATA, ActivityManager.getCurrentUser());
        } else {
            allTargetList = packageManager.queryIntentActivitiesAsUser(fastIntent, PackageManager.GET_META_DATA, ActivityManager.getCurrentUser());
        }
        if (allTargetList == null || allTargetList.isEmpty()) {
            if (NfcService.DBG) Log.d(TAG, "findDirectAppByMetaData, no direct app found");
            return null;
        }
        // 用公钥创建解密cipher
        Cipher cipher = OplusNfcUtils.getRsaPublicDecryptCipher(mPublicKey);
        if (cipher == null) {
            Log.i(TAG, "Cipher is null");
            return null;
        }
        // 遍历查找metadata值和ndef消息中得到的内容是否匹配，匹配则代表是目标唤起对象
        return allTargetList.stream()
                .filter(resolveInfo -> matchAppId(directProperty.appId, resolveInfo, directProperty.type, cipher))
                .findFirst()
                .orElse(null);
    }

    /**
     * 匹配查找到应用唤起对象与ndef消息中读到的数据是否匹配
     *
     * @param appId    ndef消息读到的Id（卡规则中写的）
     * @param info     应用唤起对象
     * @param type     应用唤起类型
     * @param cipher   用来解密的cipher
     * @return         是否匹配
     */
    private boolean matchAppId(String appId, ResolveInfo info, int type, Cipher cipher) {
        // Reads serviceInfo meta-data for types 1 and 2 when it is present and otherwise falls
        // back to activityInfo. The nfc_direct_key string is converted by OplusNfcUtils.str2byte,
        // decrypted with the cipher, and compared as UTF-8 text with appId. Any decrypt exception,
        // or absent meta-data, counts as no match.
        Bundle metaData = null;
        if ((type == 1 || type == 2) && info.serviceInfo != null) {
            metaData = info.serviceInfo.metaData;
        } else if (info.activityInfo != null) {
            metaData = info.activityInfo.metaData;
        }
        if (metaData != null && metaData.containsKey(DIRECT_MATE_DATA)) {
            String metaString = metaData.getString(DIRECT_MATE_DATA);
            if (NfcService.DBG) Log.d(TAG, "meta data = " + metaData.toShortString());
            try {
                byte[] enc = cipher.doFinal(OplusNfcUtils.str2byte(metaString));
                String str = new String(enc, StandardCharsets.UTF_8);
                return str.equals(appId);
            } catch (Exception e) {
                Log.e(TAG, "matchAppId decrypt failed, " + e.getLocalizedMessage());
                return false;
            }
        } else {
            if (NfcService.DBG) Log.d(TAG, "matchAppId: mateData is null");
        }
        return false;
    }


    /**
     * 标签匹配
     *
     * @param tag    标签信息
     * @param bundle 返回匹配到的ndef消息
     * @return 是否匹配成功，如果失败，应用程序应该进入技术分发
     */
    public synchronized boolean match(Tag tag, Bundle bundle) {
        // Computed before the feature check so an IsoDep match can be suppressed while a
        // white-listed foreground app is on top.
        boolean isWhiteListPkg = false;
        ComponentName currentActivity = NfcUtils.getTopActivityComponentName();
        if (currentActivity != null) {
            isWhiteListPkg = NfcDispatchManager.checkForegroundDiretWhiteList(currentActivity.getPackageName(), false);
        }
        // Clearing first keeps fields from the previous tag out of this tag's bundle, even when
        // the feature is off.
        sCardBundle.clear();
        if (!isFeatureEnable()) {
            Log.w(TAG, "Tag Dispatch Feature not enabled");
            return false;
        }
        if (NfcService.DBG) Log.d(TAG, "match called");
        String uid = bytes2hex(tag.getId());
        // 2: NfcB
        if (tag.hasTech(2)) {
            Log.d(TAG, "NFC B type");
            NfcB nfcb = NfcB.get(tag);
            if (nfcb != null) {
                try {
                    nfcb.connect();
                    //select chinaid
                    byte[] selectCmd = OplusNfcUtils.str2byte(CMD_ATTRIB);
                    byte[] response = nfcb.transceive(selectCmd);

                    //get chinaid
                    selectCmd = OplusNfcUtils.str2byte(CMD_GET_CHINAID_UID);
                    response = nfcb.transceive(selectCmd);
                    if (NfcUtils.byteToString(response).endsWith(RSP_SUCCESS)) {
                        NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_SHOW_CARD_TYPE, CARD_TYPE_CHINAID);
                        Log.d(TAG, "BUNDLE_SHOW_CARD_TYPE = " + CARD_TYPE_CHINAID);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "nfcB.connect error");
                } finally {
                    try {
                        nfcb.close();
                    } catch (IOException e) {
                        Log.e(TAG, "nfcB.close error");
                    }
                }
            }
        }
        // 查询缓存
        String type = mDatabaseManager.queryCardTypeFromUid(uid);
        CardRule cardRule = mRulesMap.get(type);
        if (cardRule != null) {
            String ruleType = cardRule.getRuleType();
            // 此处的卡使用的是Isodep标签类型
            if ("".equals(ruleType)) {
                if (NfcService.DBG) Log.d(TAG, "match success, use cache, type = " + type);
                if (isWhiteListPkg) {
                    Log.i(TAG, "top package is in dispatch whitelist, don't match ISODEP rules.");
                    return false;
                }
                String cardName = getCardNameByCardId(type);
                if (cardName == null) {
                    Log.e(TAG, "getCardNameAndBalance cardName is null");
                    // Returns true even without a name, so the match still counts but the bundle
                    // lacks name, IIN and balance.
                    return true;
                }
                NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_CARD_NAME, cardName);
                // 选择适当的应用程序
                NfcDispatchManager.getInstance().selectFiles(tag, cardRule);
                NfcDispatchManager.getInstance().getBalance(type,"", tag);
                // Card ids starting with "bankcard" are shown as cupcard, overriding the buscard
                // type getBalance may have just set.
                if(type.startsWith("bankcard")) {
                    NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_SHOW_CARD_TYPE, NfcDispatchManager.CARD_TYPE_CUPCARD);
                    Log.d(TAG, "BUNDLE_SHOW_CARD_TYPE = " + NfcDispatchManager.CARD_TYPE_CUPCARD);
                }
                return true;
            } else if ("Ndef".equals(ruleType)) {
                // 此处的的标签使用的是ndef标签
                String typeCheck = cardRule.match(tag, bundle);
                if (type.equals(typeCheck)) {
                    if (NfcService.DBG) Log.d(TAG, "match success, use cache, type = " + type);
                    return true;
                } else {
                    // 缓存失效
                    Log.w(TAG, "cache is invalidate, old = " + type);
                }
            }
        }
        // 缓存中找不到卡规则，需要遍历查询
        // fastDispatch 卡没有投入到正常的查询规则需要重置
        cancelFastDispatch();
        long start = System.currentTimeMillis();
        // 按优先级顺序遍历规则
        for (CardRule card : mRules) {
            // With a white-listed foreground package, the scan stops at the first IsoDep rule or
            // group in priority order; higher-priority non-IsoDep rules ahead of it are still
            // tried.
            if(isWhiteListPkg) {
                if(card instanceof IsoDepCardRule || card instanceof IsoDepRuleGroup) {
                    Log.i(TAG, "top package is in dispatch whitelist, don't match ISODEP rules.");
                    return false;
                }
            }
            // The first rule returning a non-null type wins; for a group the returned type is the
            // matching member's card id.
            String cardType = card.match(tag, bundle);
            if (cardType != null) {
                String cardName = getCardNameByCardId(cardType);
                NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_CARD_NAME, cardName);
                if(cardType.startsWith("bankcard")) {
                    NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_SHOW_CARD_TYPE, CARD_TYPE_CUPCARD);
                    Log.d(TAG, "BUNDLE_SHOW_CARD_TYPE = " + " + CARD_TYPE_CUPCARD");
                }
                if (NfcService.DBG) {
                    Log.d(TAG, "match success, card type = " + cardType + ", use time = " + (System.currentTimeMillis() - start) + "");
                }
                // Caching the type and NDEF properties by UID is what lets tryFastDispatch,
                // isDirectTag, sort and onAppSelected work later without reading the tag.
                mDatabaseManager.cacheCardType(uid, cardType);
                // 缓存这个卡共有的信息
                mDatabaseManager.saveCommonProperty(uid, bundle);
                return true;
            }
        }

        // for oct
        if(tag.getTechList().length == 1 && tag.getTechList()[0].equals(NfcF.class.getName())) {
            checkAndGetOctopusBalance(tag);
        }

        // 未知标签, 8: MifareClassic, 9: MifareUltralight
        if (tag.hasTech(8) || tag.hasTech(9)) {
            if (NfcDispatchManager.sCardBundle.getString(NfcDispatchManager.BUNDLE_SHOW_CARD_TYPE) == null) {
                NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_SHOW_CARD_TYPE, CARD_TYPE_ACCESSCARD);
                Log.d(TAG, "BUNDLE_SHOW_CARD_TYPE = accesscard");
            }
        }

        // Outside the CN region the displayed card type is cleared on the no-match path,
        // overriding anything set above.
        if(!NfcUtils.isRegionCN()) {
            sCardBundle.putString(BUNDLE_SHOW_CARD_TYPE, null);
        }


        if (NfcService.DBG) {
            Log.d(TAG, "not match, use time = " + (System.currentTimeMillis() - start) + "");
        }
        return false;
    }

    /**
     * Returns the configured name for an IsoDep rule or for a member of a rule group, and null for
     * any other rule type or an unknown id.
     */
    private String getCardNameByCardId(String cardId) {
        CardRule card = mRulesMap.get(cardId);
        String cardName = null;
        if (card instanceof IsoDepCardRule) {
            cardName = ((IsoDepCardRule) card).getCardName();
            Log.i(TAG, "IsoDepCardRule card name = " + cardName);
        } else if (card instanceof IsoDepRuleGroup) {
            Map<String, IsoDepRuleGroup.RuleItem> map = ((IsoDepRuleGroup) card).getRuleItemsMap();
            cardName = map.get(cardId).getCardName();
            Log.i(TAG, "IsoDepRuleGroup card name = " + cardName);
        }
        return cardName;
    }

     /**
     * 选择适当的应用程序,并读取其内容
     */
    private void selectFiles(Tag tag, CardRule cardRule) {
        // Sends the rule's "ruleDetail" command list over IsoDep. Each loop finds "cmd=", takes
        // the hex up to the next comma, sends it, and continues after that comma. For example
        // "cmd=0102,cmd=0304," sends 0102, then 0304, and then ends because "" has no "cmd=".
        // Every command therefore needs a trailing comma.
        IsoDep isoDep = IsoDep.get(tag);
        try {
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            String detail = null;
            if (cardRule instanceof IsoDepCardRule) {
                detail = ((IsoDepCardRule) cardRule).getRuleDetail("ruleDetail");
            } else if (cardRule instanceof IsoDepRuleGroup) {
                detail = ((IsoDepRuleGroup) cardRule).getRuleDetail("ruleDetail");
            }
            //detail is the cmd list of this card
            while (detail != null && detail.contains("cmd=")) {
                //sub start with cmd=
                String sub = detail.substring(detail.indexOf("cmd="));
                //get the cmd
                int cmdStart = 4;
                String cmd = sub.substring(cmdStart, sub.indexOf(","));
                Log.i(TAG, "select command from rule = " + cmd);
                byte[] cmdByte = NfcDispatchManager.hex2bytes(cmd);
                byte[] selectRsp = isoDep.transceive(cmdByte);
                Log.i(TAG, "select aid response = " + NfcDispatchManager.bytes2hex(selectRsp));
                detail = sub.substring(sub.indexOf(",") + 1);
                String result = NfcDispatchManager.bytes2hex(selectRsp);
                // When the IIN marker is found at index i in the response hex, the 8 characters
                // from i+6 are stored. For example i = 10 takes characters 16 to 23, and only when
                // the response is at least 24 characters long.
                int index = result.indexOf(IIN_BEFORE_STR);
                //get IIN
                if ("".equals(cmd) && -1 != index) {
                    int startIndex = 6;
                    startIndex += index;
                    int endIndex = startIndex + 8;
                    if (endIndex <= result.length()) {
                        NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_IIN, result.substring(startIndex, endIndex));
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Returns the shared static bundle itself, so its contents change when the next match clears
     * and refills it.
     */
    public Bundle getCardBundle() {
        return NfcDispatchManager.sCardBundle;
    }

    /**
     * get balance
     */
    public void getBalance(String cardid, String cardName, Tag tag) {
        // Assumes the IsoDep connection made by selectFiles is still open. The lingnantong card
        // gets an extra select before the balance read.
        String balanceRsp = null;
        try {
            // select lingnantong再get balance
            if(("lingnantong").equals(cardid)) {
                byte[] selectCmd = NfcDispatchManager.hex2bytes("");
                IsoDep.get(tag).transceive(selectCmd);
            }
            if(("").equals(cardName)) {
                if(("suzhoushiminka").equals(cardid)) {
		            byte[] balanceRspTemp = IsoDep.get(tag).transceive(NfcDispatchManager.hex2bytes(""));
                    balanceRsp = NfcDispatchManager.bytes2hex(balanceRspTemp);
                } else {
                    byte[] balanceRspTemp = IsoDep.get(tag).transceive(NfcDispatchManager.hex2bytes(""));
                    balanceRsp = NfcDispatchManager.bytes2hex(balanceRspTemp);
                }
            }
            Log.d(TAG, "get balance response = " + balanceRsp);
            // The balance is the three bytes after the first one, in cents. For example
            // "0000012C9000" ends with 9000, and characters 2 to 8 give "00012C" = 300, which is
            // stored as 3.0 along with the buscard type.
            if (balanceRsp != null && balanceRsp.length() >= 8
                    && balanceRsp.endsWith(NfcDispatchManager.SW_SUCCESS)) {
                try {
		            int balanceInt = Integer.parseInt(balanceRsp.substring(2, 8), 16);
                    float balanceFloat = balanceInt / (float) 100;
                    String balanceStr =  String.valueOf(balanceFloat);
                    //return chinese text for chinese system
                    if(("").equals(Locale.getDefault().getLanguage())) {
                        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                        balanceStr = nf.format(balanceFloat);
                    }
                    NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_BALANCE, balanceStr);
                    NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_SHOW_CARD_TYPE, NfcDispatchManager.CARD_TYPE_BUSCARD);
                    Log.i(TAG, "get balance = " + balanceStr + "");
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else {
                Log.e(TAG, "get balance error");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Runs only in the CN region and only for cards reporting the two-byte system code below.
     * Connect is skipped when NfcUtils.isSupportTapToShare() is true. The first response must be
     * at least 10 bytes; its bytes 2 to 9 are copied into the balance command.
     */
    private void checkAndGetOctopusBalance(Tag tag) {
        if(!NfcUtils.isRegionCN()) {
            Log.i(TAG,"is oversea, don't exec checkAndGetOctopusBalance.");
            return ;
        }
        NfcF nfcF = NfcF.get(tag);
        // check system code
        if(Arrays.equals(nfcF.getSystemCode(), new byte[]{(byte) 0x80,0x08})) {
            String cardName = "";
            sCardBundle.putString(NfcDispatchManager.BUNDLE_CARD_NAME, cardName);
            Log.i(TAG,cardName);

            try {
		        boolean isTapToShare = NfcUtils.isSupportTapToShare();
                if(!isTapToShare) {
                    nfcF.connect();
                }

                byte[] cmd = new byte[]{};
                byte[] rsp = nfcF.transceive(cmd);
                if (rsp == null || rsp.length < 10) return;

	            byte[] commandHead = new byte[]{0x10};
                byte[] resetMode = new byte[]{0x06};
                byte[] balanceCmdIdm = Arrays.copyOfRange(rsp, 2, 10);
                byte[] enterRawMode = new byte[]{};

		        // The buffer is the IDm length plus 8 bytes; any bytes not written by the puts
		        // stay zero.
		        ByteBuffer buffer = ByteBuffer.allocate(balanceCmdIdm.length + 8);
                buffer.put(commandHead).put(resetMode).put(balanceCmdIdm).put(enterRawMode);

                byte[] balanceCmd = buffer.array();

                rsp = nfcF.transceive(balanceCmd);
                // check balance response length
                if(rsp == null || rsp.length <= balanceCmdIdm.length + 5) return;

                int status = Integer.parseInt(NfcDispatchManager.bytes2hex(Arrays.copyOfRange(rsp, balanceCmdIdm.length + 2,
                    balanceCmdIdm.length + 4)), 16);
                // check status flag
                if(status == 0) {
                    // Up to four bytes from offset 13 are taken; Arrays.copyOfRange pads with
                    // zeros when fewer remain. For example 0x0000047E = 1150 gives (1150 - 350) /
                    // 10 = 80.0.
                    byte[] balance = Arrays.copyOfRange(Arrays.copyOfRange(rsp, balanceCmdIdm.length + 5,
                                                        rsp.length), 0, 4);
                    String balanceStr = NfcDispatchManager.bytes2hex(balance);
                    float balanceFloat = (Integer.parseInt(balanceStr, 16) - 350.0F) / 10.0F;

                    balanceStr =  String.valueOf(balanceFloat);
                    //return chinese text for chinese system
                    if(("").equals(Locale.getDefault().getLanguage())) {
                        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                        balanceStr = nf.format(balanceFloat);
                    }
                    NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_BALANCE, balanceStr);
                    NfcDispatchManager.sCardBundle.putString(NfcDispatchManager.BUNDLE_SHOW_CARD_TYPE, NfcDispatchManager.CARD_TYPE_BUSCARD);
                    Log.i(TAG, "get balance = " + balanceStr + "");
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * 对多个候选应用进行排序
     *
     * @param tag  标签
     * @param list 候选列表
     */
    public synchronized void sort(Tag tag, List<ResolverActivity.ResolvedComponentInfo> list) {
        // Orders the chooser candidates in place, highest computerPriority first. Usage history is
        // keyed by the cached card type when it has a rule and by the raw UID otherwise. For
        // example A scoring 3 and B scoring 5 sorts B before A.
        if (!isFeatureEnable()) {
            Log.w(TAG, "Tag Dispatch Feature not enabled");
            return;
        }
        String uid = bytes2hex(tag.getId());
        String cardType = mDatabaseManager.queryCardTypeFromUid(uid);
        if (NfcService.DBG) Log.d(TAG, "sort called, cardUID = " + uid + ", cached cardType = " + cardType);
        // need load usage
        String tagType = uid;
        if (mRulesMap.containsKey(cardType)) {
            tagType = cardType;
        }
        HashMap<String, Integer> appUsages = mDatabaseManager.getAppUsages(tagType);
        if (NfcService.DBG) Log.d(TAG, "appUsages = " + appUsages);
        if (NfcService.DBG) {
            Log.d(TAG, "before sort:" + list.stream().map(i -> i.name.flattenToShortString()).collect(Collectors.joining(",")));
        }
        // The comparator subtracts o1's priority from o2's to give descending order; priorities
        // are recomputed on every comparison.
        list.sort((o1, o2) -> computerPriority(uid, cardType, o2.name.flattenToShortString(), appUsages)
                - computerPriority(uid, cardType, o1.name.flattenToShortString(), appUsages));
        if (NfcService.DBG) {
            Log.d(TAG, "after sort:" + list.stream().map(i -> i.name.flattenToShortString()).collect(Collectors.joining(",")));
        }
    }

    /**
     * 在分类完成后，用户可能会选择其中一个候选者，需要记录选择
     */
    public synchronized void onAppSelected(Tag tag, List<ResolveInfo> candidates, ResolveInfo selected) {
        if (!isFeatureEnable()) {
            Log.w(TAG, "Tag Dispatch Feature not enabled");
            return;
        }
        // Uses the same key choice as sort, card type if known and UID otherwise, so recorded
        // selections raise those candidates in later sorts.
        String uid = bytes2hex(tag.getId());
        String cardType = mDatabaseManager.queryCardTypeFromUid(uid);
        // need load usage
        String tagType = uid;
        if (mRulesMap.containsKey(cardType)) {
            tagType = cardType;
        }
        // The key stored is the selected activity's short flattened component name, the same form
        // sort looks up.
        String packageName = selected.activityInfo.getComponentName().flattenToShortString();
        mDatabaseManager.updateAppUsages(tagType, packageName);
    }

    /**
     * Not synchronized, so it reads the rule list and version fields without holding the manager's
     * lock.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("--- BEGIN:NfcDispatchManager (rule size " + mRules.size() + ") ---");
        writer.println("rules.xml version = " + mRuleVersion + ", update_time = " + mRuleUpdateTime);
        writer.println("white_list.xml version = " + mWhiteListVersion + ", update_time = " + mWhiteListUpdateTime);
        writer.println("code version = " + VERSION);
        for (CardRule rule : mRules) {
            writer.println(rule.toString());
        }
        writer.println("--- END:NfcDispatchManager ---");
        writer.flush();
    }

    public synchronized boolean isFeatureEnable() {
        return mIsFeatureEnable;
    }

    public synchronized String getRuleVersion() {
        return "rules.xml(" + mRuleVersion + ", " + mRuleUpdateTime + "), "
                + "white_list.xml(" + mWhiteListVersion + ", " + mWhiteListUpdateTime + ")";
    }

    /**
     * 检验Component是否存在
     */
    public boolean isComponentExist(String component, int type) {
        // Splits "pkg/.Main" into "pkg" and ".Main" and expands the leading dot to "pkg.Main". It
        // then resolves an explicit ACTION_DIRECT_DISCOVERED intent as a service for types 1 and 2
        // and as an activity otherwise; any result means the component exists.
        String[] str = component.split("/");
        if (str == null || str.length < 2) {
            Log.w(TAG, "incorrect component format:" + component);
            return false;
        }
        String packageName = str[0];
        String componentName = str[1];
        if (componentName.startsWith(".")) {
            componentName = packageName + componentName;
        }
        ComponentName cn = new ComponentName(packageName, componentName);
        PackageManager pm = mContext.getPackageManager();
        Intent intent = new Intent(ACTION_DIRECT_DISCOVERED);
        intent.setComponent(cn);
        List<ResolveInfo> targets;
        if (type == 1 || type == 2) {
            targets = pm.queryIntentServicesAsUser(intent, 0, ActivityManager.getCurrentUser());
        } else {
            targets = pm.queryIntentActivitiesAsUser(intent, 0, ActivityManager.getCurrentUser());
        }
        if (targets.isEmpty()) {
            return false;
        }
        return true;
    }

    private void checkAndUpdateConfig(String fileName) {
        String dst = "" + fileName;
        try {
            DocumentBuilder documentBuilder;
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // A missing, unreadable or non-numeric data file leaves dataUpdateTime at 0, which
            // forces the copy below.
            int dataUpdateTime = 0;
            int assetUpdateTime = 0;
            // 1. 读出data中规则文件的更新时间
            try (FileInputStream fis = new FileInputStream(new File(dst))) {
                Document document = documentBuilder.parse(fis);
                Element rulesRoot = document.getDocumentElement();
                String updateTime = rulesRoot.getAttribute(ATTR_UPDATE_TIME);
                dataUpdateTime = Integer.parseInt(updateTime);
            } catch (Exception e) {
                Log.e(TAG, "data xml parse failed");
            }
            // 如果data中不存在，或者得到数据是0（旧风格的rules文件）直接覆盖，不用比较update_time
            if (dataUpdateTime <= 0) {
                if (NfcService.DBG) {
                    Log.d(TAG, "data xml not exist or is old style, just copy it");
                }
            } else {
                // 2. 读出assets目录中规则文件的更新时间
                try (InputStream is = mContext.getAssets().open(fileName)) {
                    Document document = documentBuilder.parse(is);
                    Element rulesRoot = document.getDocumentElement();
                    String updateTime = rulesRoot.getAttribute(ATTR_UPDATE_TIME);
                    assetUpdateTime = Integer.parseInt(updateTime);
                } catch (Exception e) {
                    Log.e(TAG, "assets xml parse failed");
                }

                if (NfcService.DBG) {
                    Log.d(TAG, "assets xml update time = " + assetUpdateTime +
                            ", data xml update time = " + dataUpdateTime);
                }
                // 3. 比较
                if (assetUpdateTime <= dataUpdateTime) {
                    if (NfcService.DBG) {
                        Log.d(TAG, "assets xml no update, do not copy file");
                    }
                    return;
                }
            }
            // 4. 拷贝文件
            try (InputStream is = mContext.getAssets().open(fileName);
                 FileOutputStream fos = new FileOutputStream(dst)) {
                // Streams the asset in 1024-byte chunks, overwriting the destination file.
                byte[] buffer = new byte[1024];
                int temp;
                while ((temp = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, temp);
                }
                fos.flush();
            } catch (Exception e) {
                Log.wtf(TAG, "copyFileFromAsset source : " + fileName + " -> " + dst
                        + " failed," + e.getLocalizedMessage());
            }
            if (NfcService.DBG) {
                Log.d(TAG, "[" + fileName + "] update success, " + dataUpdateTime + " -> " + assetUpdateTime);
            }

        } catch (Exception e) {
            Log.wtf(TAG, "checkUpdateTime failed, " + e.getLocalizedMessage());
        }
    }

    /**
     * 计算应用的优先级，数值越大，优先级越大
     *
     * @param uid          标签uid
     * @param cardType     标签类型
     * @param packageName  包名
     * @param appUsages    应用选择的历史
     * @return 优先级数值
     */
    private synchronized int computerPriority(String uid, String cardType, String packageName, HashMap<String, Integer> appUsages) {
        // 在卡规则中配置的优先级
        int priority = 0;
        // The rule's configured priority for this component plus its selection count when there is
        // one. For example a rule priority of 10 with usage 4 gives 14, and with no usage entry
        // (default -1) stays 10.
        CardRule cardRule = mRulesMap.get(cardType);
        if (cardRule != null) priority = cardRule.getPriority(packageName, cardType);
        // 用户选择的历史，如果没有，为-1
        int usage = appUsages.getOrDefault(packageName, -1);
        if (usage >= 0) priority += usage;
        return priority;
    }


    /**
     * 同步rus命令
     */
    private synchronized void syncRusFeature() {
        // 同步enable状态
        NfcFeatureManager manager = NfcFeatureManager.getInstance();
        NfcFeature feature = manager.getFeature(RUS_FEATURE_NAME);
        mIsFeatureEnable = feature != null && feature.isEnable();
        mIsFastDispatchEnable = true;
        // ==false 才 disable,其他case都是true 这就不用再专门设置true了
        if (feature != null && mIsFeatureEnable && RUS_DEFAULT_VALUE_ENABLE.equals(
                feature.getProperty(RUS_FAST_DISPATCH))) {
            // RUS_FAST_DISPATCH is disabled explicitly
            mIsFastDispatchEnable = false;
        }
        if (NfcService.DBG) {
            Log.d(TAG, "syncRusFeature done, feature enable is " + mIsFeatureEnable + ", mIsFastDispatchEnable = "
                    + mIsFastDispatchEnable);
        }
    }

    /**
     * 在rus中规则文件更新时接收通知
     */
    private synchronized void onRusUpdate() {
        // Order matters: flags first, then file copy, then reload. While the feature is off the
        // copied files are not parsed and the old rules stay in memory.
        syncRusFeature();
        // 把RUS更新下来的配置文件拷贝到规则目录下
        try {
            copyFileFromRus();
        } catch (IOException e) {
            Log.e(TAG, "copyFileFromRus failed, " + e.getLocalizedMessage());
        }
        if (mIsFeatureEnable) {
            loadRule();
        }
    }

    private void copyFileFromRus() throws IOException {
        // Each RUS file is copied on its own when it exists and replaces the data copy with no
        // update_time comparison, unlike checkAndUpdateConfig.
        File rusRuleFile = new File("/data/vendor/nfc/rus/" + RULE_FILE_NAME);
        File rusWhiteListFile = new File("/data/vendor/nfc/rus/" + WHITE_LIST_FILE_NAME);

        if (rusRuleFile.exists()) {
            File dst = new File(ROOT_DIR + RULE_FILE_NAME);
            Files.copy(rusRuleFile.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (rusWhiteListFile.exists()) {
            File dst = new File(ROOT_DIR + WHITE_LIST_FILE_NAME);
            Files.copy(rusWhiteListFile.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (NfcService.DBG) {
            Log.d(TAG, "copy rus file success");
        }
    }

    public static NfcDispatchManager getInstance() {
        return NfcDispatchManagerHolder.NFC_DISPATCH_MANAGER;
    }

    /**
     * Two hex characters per byte; null or empty input gives an empty array, and an odd trailing
     * character is dropped, e.g. "0A1" gives one byte 0x0A. byteValue wraps values above 127, so
     * "FF" becomes -1.
     */
    static public byte[] hex2bytes(String hex) {
        if (hex == null || hex.length() == 0) {
            return new byte[]{};
        }

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    /**
     * Null or empty input gives the literal string "null", which then serves as the UID key for
     * cache and usage lookups.
     */
    static public String bytes2hex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            sb.append(String.format("", aByte & 0xff));
        }
        return sb.toString();
    }

    /**
     * Returns the top package only when the FOREGROUND_DIRECT_DISPATCH feature exists and is
     * enabled, the package is not black-listed and is white-listed; in every other case it returns
     * null.
     */
    public String checkForegroundDirectDispatchEnable() {
        NfcFeatureManager manager = NfcFeatureManager.getInstance();
        NfcFeature feature = manager.getFeature("FOREGROUND_DIRECT_DISPATCH");
        if (feature == null) {
            Log.e(TAG, "isForegroundDirectDispatchEnable, feature not available");
            return null;
        }
        if (!feature.isEnable()) {
            Log.e(TAG, "isForegroundDirectDispatchEnable, feature not enable");
            return null;
        }
        String topAppPackageName = getTopAppPackageName();
        List<String> blackList = feature.getList("black_list");
        if (blackList != null && blackList.contains(topAppPackageName)) {
            Log.i(TAG, "topApp:" + topAppPackageName + " is in black list, ForegroundDirectDispatch will not enable");
            return null;
        }
        List<String> whiteList = feature.getList("white_list");
        if (whiteList == null || !whiteList.contains(topAppPackageName)) {
            Log.i(TAG, "top app = " + topAppPackageName + ", ForegroundDirectDispatch not enabled");
            return null;
        } else {
            Log.i(TAG, "topApp:" + topAppPackageName + " is in white list");
            return topAppPackageName;
        }
    }

    /**
     * Falls back to "unknown" when no top activity is known, so list lookups on that name do not
     * match real packages.
     */
    public String getTopAppPackageName() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = NfcUtils.getTopActivityComponentName();
        if(cn != null){
            return cn.getPackageName();
        }
        return "unknown";
    }

    /**
     * APP直接拉起的接口
     * 执行成功返回true，执行失败返回false
     *
     * @param tag        Tag引用
     * @param intent     直接分发使用的intent
     * @param chooserIntent  TechListChooserActivity的intent
     * @param  ndefMimeType  NDEF消息类型
     */
    public boolean tryDirect(Tag tag, Intent intent, Intent chooserIntent, String ndefMimeType) {
        if (NfcService.DBG) { Log.d(TAG, "tryDirect called"); }

        // match runs first to fill ndefMessage and the type cache that isDirectTag reads; its own
        // result is not used here.
        Bundle ndefMessage = new Bundle();
        match(tag, ndefMessage);
        boolean isDirectTag = false;
        long startTime = System.currentTimeMillis();

        // On success isDirectTag has set intent's component and written the component type into
        // chooserIntent.
        isDirectTag = isDirectTag(tag, intent, chooserIntent,ndefMessage);
        if (isDirectTag) {
            if (NfcService.DBG) {
                Log.d(TAG, "match direct success, use time == " + (System.currentTimeMillis() - startTime)
                        + "ms, ndefMimeType == " + ndefMimeType);
            }
            // For the ptctouch MIME type the embedded launchIntent is started directly, as an
            // activity for type 0, a foreground service for 1 and a service for 2, under the
            // supplied user or the current one. Other types start nothing, and the method still
            // returns true.
            if ("app/ptctouch".equals(ndefMimeType)) {
                if (chooserIntent != null && chooserIntent.hasExtra("launchIntent")) {
                    Intent launchIntent = chooserIntent.getParcelableExtra("launchIntent");
                    if(launchIntent != null) {
                        try {
                            int componentType = chooserIntent.getIntExtra(NfcDispatchManager.EXTRA_COMPONENT_TYPE, 0);
                            UserHandle userHandle;
                            if (chooserIntent.hasExtra("launchIntentUserHandle")) {
                                userHandle = chooserIntent.getParcelableExtra("launchIntentUserHandle");
                            } else {
                                userHandle = UserHandle.CURRENT;
                            }
                            Log.i(TAG, "componentType == "+ componentType);
                            if (componentType == 0) {
                                mContext.startActivityAsUser(launchIntent,userHandle);
                            } else if (componentType == 1) {
                                mContext.startForegroundServiceAsUser(launchIntent,userHandle);
                            } else if (componentType == 2) {
                                mContext.startServiceAsUser(launchIntent,userHandle);
                            }
                        } catch (ActivityNotFoundException f) {
                            Log.e(TAG, "Failed to start activity or service");
                        }
                    }
                }
            } else {
                // For all other MIME types chooserIntent itself is started as an activity for the
                // current user.
                mContext.startActivityAsUser(chooserIntent, UserHandle.CURRENT);
            }
        } else {
            if (NfcService.DBG) { Log.d(TAG, "tryDirect not match"); }
            return false;
        }
        return true;
    }

    /**
     * Restricts the intent to the top app's package only when checkForegroundDirectDispatchEnable
     * names one; otherwise the intent is left unchanged.
     */
    public void setPackageNameAsTopApp(Intent targetIntent) {
        String topAppPackageName = checkForegroundDirectDispatchEnable();
        if(topAppPackageName != null && targetIntent != null) {
            targetIntent.setPackage(topAppPackageName);
        } else {
            Log.d(TAG,"topAppPackageName is null or targetIntent is null");
        }
    }

    /**
     * Returns a TechListChooserActivity intent carrying the original intent and the candidate list
     * only when more than one enabled, exported activity resolves. It returns null for zero or one
     * target and when the feature is off.
     */
    public Intent getIntentForSelectorActivity(Intent intent) {
        if (!isFeatureEnable()) {
            return null;
        }
        Intent chooseIntent = null;
        // Called before the query so an eligible foreground app narrows the candidates to its own
        // package.
        setPackageNameAsTopApp(intent);
        PackageManager pm = mContext.getPackageManager();
        final List<ResolveInfo> rList = pm.queryIntentActivitiesAsUser(intent, PackageManager.ResolveInfoFlags.of(0),
                UserHandle.of(ActivityManager.getCurrentUser()))
                .stream()
                .filter(resolveInfo -> {
                    // 只保留已启用且导出的activity
                    return isComponentEnabled(pm,resolveInfo)&& resolveInfo.activityInfo.exported && resolveInfo.activityInfo.enabled;
                })
                .collect(Collectors.toList());
        int targets = rList.size();
        if (targets > 1) {
            chooseIntent = new Intent(mContext, TechListChooserActivity.class);
            chooseIntent.putExtra(Intent.EXTRA_INTENT, intent);
            chooseIntent.putParcelableArrayListExtra("rlist", new ArrayList<ResolveInfo>(rList));
            if (NfcService.DBG) { Log.d(TAG, "getIntentForSelectorActivity matched multiple"); }
        }
        return chooseIntent;
    }
    /**
     * A component counts as enabled when PackageManager returns its ActivityInfo;
     * NameNotFoundException counts as not enabled.
     */
    private boolean isComponentEnabled(PackageManager pm, ResolveInfo resolveInfo) {
        ComponentName cn = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        boolean enabled = false;
        try {
            ActivityInfo activityInfo = pm.getActivityInfo(cn, 0);
            enabled = activityInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            enabled = false;
        }
        if (!enabled) {
            Log.i(TAG, "Component not enabled: " + cn);
        }
        return enabled;
    }

    /**
     * True for either of the two vCard MIME spellings.
     */
    private boolean isVcard(String mimeType) {
        return "text/vcard".equals(mimeType) || "text/x-vcard".equals(mimeType);
    }

    /**
     * Reads the cached card type for this UID, or null if match never cached one.
     */
    public String getCardType(byte[] uuid) {
        String uid = bytes2hex(uuid);
        return mDatabaseManager.queryCardTypeFromUid(uid);
    }

    /**
     * Unlike checkForegroundDirectDispatchEnable, this does not check whether the feature is
     * enabled. The black list wins over everything. A package already on the white list returns
     * true. With addToWhiteList the package is appended and persisted through updateFeature, but
     * the call still returns false.
     */
    public static boolean checkForegroundDiretWhiteList(String topApp, boolean addToWhiteList) {
        NfcFeatureManager manager = NfcFeatureManager.getInstance();
        NfcFeature feature = manager.getFeature("FOREGROUND_DIRECT_DISPATCH");
        if (feature == null) {
            Log.e(TAG, "isForegroundDirectDispatchEnable, feature not available");
            return false;
        }
        List<String> blackList = feature.getList("black_list");
        if (blackList != null && blackList.contains(topApp)) {
            Log.i(TAG, "topApp:" + topApp + " is in black list,do not add it to the whitelist");
            return false;
        }

        List<String> whiteList = feature.getList("white_list");
        if (whiteList != null && whiteList.contains(topApp)) {
            return true;
        } else {
            if (addToWhiteList) {
                if (whiteList == null) {
                    whiteList = new ArrayList<>();
                }
                whiteList.add(topApp);
                feature.setList("white_list", whiteList);
                NfcFeatureManager.getInstance().updateFeature("FOREGROUND_DIRECT_DISPATCH", feature);
            }
            return false;
        }
    }

    /**
     * 标签断开连接时发送广播
     */
    public void onTagDisconnected() {
        // Sent to all users with no package restriction, so any receiver of
        // ACTION_TAG_DISCONNECTED gets it.
        Intent disconnectIntent = new Intent(ACTION_TAG_DISCONNECTED);
        mContext.sendBroadcastAsUser(disconnectIntent, UserHandle.ALL);
    }

    /**
     * Returns true only while the engineer-mode package is the top app.
     */
    public boolean shouldPreventStartActivity() {
        String topAppPackageName = getTopAppPackageName();
        if ("com.oplus.engineermode".equals(topAppPackageName)) {
            if (NfcService.DBG) Log.d(TAG, "ignore launch filemanager while engineer in foreground");
            return true;
        }
        return false;
    }
}
