/*
 * Records NFC usage statistics and reports each one as a string map through b_2.onCommon under log
 * tag LOGTAG_NFC. init() starts a handler thread and registers a package broadcast receiver; each
 * installed package name is posted to DeviceRecorderMessageHandler, which calls
 * checkNfcAppNeedUpload and then nfcAppListUpload. Those methods classify packages using card
 * emulation service lists (other, off-host payment, host payment) and the list of tag-handling
 * packages. A pass list of already reported packages, persisted in shared preferences, stops
 * uploadAppToDCS from sending the same package twice. The public event methods build one map per
 * event and send it at once on the caller's thread.
 */
package com.oppo.nfc;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.INfcCardEmulation;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.ApduServiceInfo;
import android.nfc.cardemulation.CardEmulation;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.ArraySet;
import android.util.Log;

import c.b.a.b_2;

import com.android.nfc.NfcService;
import com.android.nfc.cardemulation.CardEmulationManager;
import com.android.nfc.cardemulation.RegisteredAidCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NfcRecorderFactory {
   
	private static final String TAG = "NfcRecorderFactory";
	/**
	 * Mirrors NfcService.DBG and gates the debug logging here and in DeviceRecorderMessageHandler.
	 */
	public static final boolean DBG = NfcService.DBG;
	/*protocolStack crashed event*/
	public static final String EVENT_PROTOCOL_STACK_CRASH = "protocolStackCrash";
	
	/*NFC enable event*/
	public static final String EVENT_NFC_SIM_USER = "nfcSIM_User";
	
	/*Upload once in intervals*/
	public static final String EVENT_INTERVAL_UPLOAD = "IntervalUpload";


	/*log tag for NFC*/
	public static final String LOGTAG_NFC = "2017701";
    
	/*user action event for beamUsing*/
	public static final String USER_ACTION_REQUEST_BEAMSUING = "nfcBeamUsingEventID";
	/*user action event for beamUsingReceive*/ 
	public static final String USER_BEAMKEY_EVENT_TYPE ="beamType";
	/**
	 * Beam error types and the failure reasons that uploadIfBeamReceiveFailed and
	 * uploadIfBeamSendFailed choose between.
	 */
	public static final String TYPE_BEAM_SEND_ERROR = "beamSendError";
	public static final String TYPE_BEAM_RECEIVE_ERROR = "beamReceiveError"; 
	public static final String USER_BEAMKEY_EVENT_UPLOAD_REASON = "beamReason";
	public static final String REASON_AIR_MODE_ON = "airMode_On";
	public static final String REASON_BLUETOOTH_OFF = "blueTooth_Off";
	public static final String REASON_THE_OTHER_ERROR = "theOther_Error";
	
	public static final String USER_BEAMKEY_EVENT_TOTAL_NUMBER = "beamNumber";
	
	/*user action event for CeUsing*/
	public static final String USER_ACTION_REQUEST_CEUSING = "nfcCeUsingEventID";
	public static final String USER_CEKEY_EVENT_TYPE ="ceType";
	public static final String USER_CEKEY_EVENT_UPLOAD_REASON = "ceReason";
	public static final String USER_CEKEY_EVENT_TOTAL_NUMBER = "ceNumber";
	/*user action event for pay appname record*/
	public static final String USER_ACTION_REQUEST_PAYAPP = "nfcPayAppEventID";
	
	/*user action event for TagUsingEvent*/
	public static final String USER_ACTION_REQUEST_TAGUSING = "nfcTagUsingEventID";
	public static final String USER_TAGKEY_EVENT_TYPE ="tagType";
	public static final String USER_TAGKEY_EVENT_UPLOAD_REASON = "tagReason";
	public static final String USER_TAGKEY_EVENT_TOTAL_NUMBER = "tagNumber";

	/*user action event for SwtichEvent*/
	public static final String USER_ACTION_REQUEST_ENABLEID = "nfcEnableEventID";
	public static final String USER_SWITCHKEY_EVENT_TYPE ="eventType";
	public static final String USER_SWITCHKEY_EVENT_REASON ="eventReason";
	public static final String USER_SWITCHKEY_EVENT_TIME ="eventTime";
	public static final String USER_SWITCHKEY_EVENT_TOTAL_NUMBER = "totalNumber";
    public static final String REASON_SCREEN_PREFER_ON ="ScreenPrefer_On";
	public static final String REASON_SCREEN_PREFER_OFF ="ScreenPrefer_Off";
	public static final String REASON_SCREEN_PREFER_USER ="ScreenPrefer_UserPresent";
	public static final String TYPE_SCREEN_PREFER = "userScreenPrefer";  
	public static final String TYPE_TRADE_LOCATION = "eseTradeLocation";
   
    public static final String USER_ACTION_REQUEST_PROTOCOL = "nfcProtocolStackEventID";  /*user action event for protocolStackEvent*/
    public static final String USER_PROTOCOL_EVENT_TYPE="protocolType";
    public static final String USER_PROTOCOL_EVENT_UPLOAD_REASON="protocolReason";
    public static final String USER_PROTOCOL_EVENT_TOTAL_NUMBER = "protocolNumber";

	/*user action event for NFC_Transaction_Event */
	public static final String USER_ACTION_REQUEST_TRANSACTION = "nfcTransactionEventID";
	public static final String USER_TRANSACTION_EVENT_PACKAGE = "transaction_package";
	public static final String USER_TRANSACTION_EVENT_TYPE = "transaction_type";
	public static final String USER_TRANSACTION_EVENT_CATEGORY = "transaction_category";
	public static final String USER_TRANSACTION_EVENT_AID = "transaction_aid";
	public static final String USER_TRANSACTION_EVENT_DATA = "transaction_data";
	public static final String USER_TRANSACTION_EVENT_TIME = "transaction_time";

	/*Transaction_Type*/
	public static final String USER_TRANSACTION_TYPE_HOST_NO_F = "host_no_f";
	public static final String USER_TRANSACTION_TYPE_HOST_F = "host_f";
	public static final String USER_TRANSACTION_TYPE_OFFHOST_ESE = "offhost_ese";
	public static final String USER_TRANSACTION_TYPE_OFFHOST_GSMA = "offhost_gsma";
	/*Transaction_Category*/
	public static final String USER_TRANSACTION_CATEGORY_NONE = "none";  /*Category is none*/
	/**
	 * nfcTransactionEvent may turn a "none" category into "payment" or "other" by looking the
	 * package up in the service lists.
	 */
	public static final String USER_TRANSACTION_CATEGORY_PAYMENT = "payment"; /*Category *is PayMent*/
	public static final String USER_TRANSACTION_CATEGORY_OTHER = "other";     /*Category is other*/

	/**
	 * Keys of the map that uploadAppToDCS builds for each reported package.
	 */
	public static final String USER_PAYMENT_EVENT_CATEGORY = "category";
	public static final String USER_PAYMENT_EVENT_ISHOST = "host_offhost";
    public static final String USER_PAYMENT_EVENT_DEFAULT = "default_payment";
	public static final String USER_PAYMENT_EVNET_APPTYPE = "app_type";
	public static final String USER_PAYMENT_EVNET_APPNAME = "app_name";


	/**
	 * Name of the private shared preferences file; PREF_NFC_UPLOAD_LIST is the key under which the
	 * pass list is stored as a string set.
	 */
	public static final String PREF = "NfcRecorderFactoryPrefs";
	public static final String PREF_NFC_UPLOAD_LIST = "NfcUploaderList";
	/**
	 * Created in init() before the receiver is registered, so the receiver always finds it set;
	 * cleanUp() also uses it, so init() must run first.
	 */
	DeviceRecorderMessageHandler mHandler;
	/**
	 * Must equal DeviceRecorderMessageHandler's MSG_INSTALLAPP, because the receiver tags messages
	 * with it and the handler switches on it.
	 */
	private static final int MSG_INSTALLAPP = 1;
	private Context mContext;
	private CardEmulationManager mCardEmulationManager;
	private boolean mDataCollectFunction = false;
	private RegisteredAidCache mAidCache;
	private SharedPreferences mNfcRecordPrefs;
	private SharedPreferences.Editor mNfcRecordPrefsEditor; 
	/**
	 * Packages already reported. It is filled from preferences in init(), grown by uploadAppToDCS
	 * and written back in nfcAppListUpload. While it is empty, an install reports every known NFC
	 * package instead of just the new one.
	 */
	private final Set mNfcAppPackPassList;
	/**
	 * These package-name lists are refreshed by updateLocalServicesList and stay null while no
	 * card emulation interface is set; every reader null-checks them.
	 */
	List mOtherCategoryServices;
	/**
	 * Packages with activities for tech, NDEF or tag discovered intents; null when the user
	 * package context could not be created.
	 */
	List mTechNfcList;
	List mOffHostPaymentCategoryServices;
    List mHostPaymentCategoryServices;
	private INfcCardEmulation mCardEmulationInterface;
	/**
	 * Set only by the card emulation constructor and cleared by cleanUp(), so getInstance()
	 * returns null before that constructor runs or after cleanup.
	 */
	private static NfcRecorderFactory  mNfcRecorderFactory;
	public static NfcRecorderFactory getInstance(){
		return mNfcRecorderFactory;
	}
	/**
	 * Caches the card emulation interface and AID cache, publishes this instance through
	 * getInstance(), then fills the service lists. The interface must be assigned before
	 * updateLocalServicesList(), which does nothing while it is null.
	 */
	public NfcRecorderFactory (Context context, CardEmulationManager cardEmulationManager) { 
		mContext = context;
		mCardEmulationManager = cardEmulationManager;
		mNfcRecordPrefs = mContext.getSharedPreferences(PREF,Context.MODE_PRIVATE);
		mNfcRecordPrefsEditor = mNfcRecordPrefs.edit();
		mCardEmulationInterface = mCardEmulationManager.getNfcCardEmulationInterface();
		mNfcAppPackPassList = new ArraySet();
		mAidCache = cardEmulationManager.getRegisteredAidCache();
		mNfcRecorderFactory = this;
		updateLocalServicesList();
	}

	/**
	 * Without a card emulation manager the service lists stay null, and neither the AID cache nor
	 * the singleton is set.
	 */
	public NfcRecorderFactory (Context context) {
		mContext = context;
		mCardEmulationManager = null;
		mNfcRecordPrefs = mContext.getSharedPreferences(PREF,Context.MODE_PRIVATE);
		mNfcRecordPrefsEditor = mNfcRecordPrefs.edit();
		mCardEmulationInterface = null;
		mNfcAppPackPassList = new ArraySet();
	}

	/**
	 * Builds the full report list: host payment, off-host payment, then other-category packages,
	 * dropping duplicates, e.g. host [a] and off-host [a, b] give [a, b]. Tag-handling packages
	 * follow.
	 */
	private List getNfcAppTypePackList(){
         ArrayList nfcAppList = new ArrayList();
         
		if (mHostPaymentCategoryServices != null && !mHostPaymentCategoryServices.isEmpty()) {
			for (String comp : (List<String>) mHostPaymentCategoryServices) {
				if (!nfcAppList.contains(comp)) {
					nfcAppList.add(comp);
				 }
			}
		}
		if (mOffHostPaymentCategoryServices != null && !mOffHostPaymentCategoryServices.isEmpty()) {
			for (String comp : (List<String>) mOffHostPaymentCategoryServices) {
				if (!nfcAppList.contains(comp)) {
					nfcAppList.add(comp);
				 }
			}
		}
		if (mOtherCategoryServices != null && !mOtherCategoryServices.isEmpty()) {
			for (String comp : (List<String>) mOtherCategoryServices) {
				if (!nfcAppList.contains(comp)) {
					nfcAppList.add(comp);
				 }
			}
		}
		// Refetched on every call and stored in mTechNfcList, which uploadAppToDCS reads next;
		// each one is added when it is not yet in the pass list.
		mTechNfcList = getTechPackageList();
		if (mTechNfcList != null && !mTechNfcList.isEmpty()) {
			for (String comp : (List<String>) mTechNfcList) {
				if (!mNfcAppPackPassList.contains(comp)) {
					nfcAppList.add(comp);
				 }
			}
		}

		return nfcAppList;
	 }
     
	 /**
	  * Runs on the handler thread after checkNfcAppNeedUpload returns true. With an empty pass
	  * list it reports every package from getNfcAppTypePackList; otherwise it reports only
	  * appName, and only if that package has not been passed yet.
	  */
	 final void nfcAppListUpload(String appName) {
		 List appList = getNfcAppTypePackList();
         if (mNfcAppPackPassList != null && mNfcAppPackPassList.isEmpty()) {
		     Iterator iter = appList.iterator();
			 while(iter.hasNext()) {
				 String pkgName =(String) iter.next();
				 uploadAppToDCS(pkgName);
			 }
         } else if (mNfcAppPackPassList != null && !mNfcAppPackPassList.contains(appName)) {
			 uploadAppToDCS(appName);
         }
         // Persists the pass list that uploadAppToDCS has just grown; apply() writes in the
         // background, and init() reads the key back on the next start.
         mNfcRecordPrefsEditor.putStringSet(PREF_NFC_UPLOAD_LIST,mNfcAppPackPassList).apply();
	 }
    /**
     * Puts a comma after each name, e.g. [a, b] gives "a,b,", and an empty list gives ""; used
     * only for the debug log in getCardEmulationCategoryServices.
     */
    private String packageListEncode2String(List packagelist){
		String packagelistString="";

		if (packagelist != null && packagelist.isEmpty()) {
			return "";
		}
		
		for (Iterator iter = packagelist.iterator();iter.hasNext();) {
			String pkg =(String) iter.next();
		    packagelistString += pkg;
			packagelistString += ",";
		}
		return packagelistString;

	}
    /**
     * Refreshes all four lists from the card emulation service and the package manager; while the
     * interface is null it is skipped and earlier values stay in place.
     */
    private void updateLocalServicesList() {
		if (mCardEmulationInterface != null) {
			mOtherCategoryServices = getCardEmulationCategoryServices(CardEmulation.CATEGORY_OTHER, false);
			mOffHostPaymentCategoryServices = getCardEmulationCategoryServices(CardEmulation.CATEGORY_PAYMENT, false);
			mHostPaymentCategoryServices = getCardEmulationCategoryServices(CardEmulation.CATEGORY_PAYMENT, true);
			mTechNfcList = getTechPackageList();
		}
	}
	/**
	 * Builds one report for appName and sends it only if the package is not yet in the pass list,
	 * adding it there first. Off-host payment gives host_offhost "offHost"; host payment or a
	 * tag-handling package gives "Host". Either one sets app_type "1" and category "payment";
	 * otherwise the category is "Other" or "NA".
	 */
	private void uploadAppToDCS(String appName) {
		Map<String,String> obMap = new HashMap<String,String>();
		ComponentName defaultPaymentComp =null;
		// The setting holds the default payment component in flattened form; default_payment is
		// "true" only when that component's package equals appName, and a missing or unparsable
		// value gives "false".
		final String defaultPaymentString = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT);

		if (defaultPaymentString != null) {
			defaultPaymentComp = ComponentName.unflattenFromString(defaultPaymentString);
		}
		
		// Membership is tested against package names, so appName must be a package name like those
		// the service lists hold.
		boolean isOffHostPayApp = appName != null && mOffHostPaymentCategoryServices != null && mOffHostPaymentCategoryServices.contains(appName)?true:false;
		boolean isHostPayApp = appName != null && mHostPaymentCategoryServices != null && mHostPaymentCategoryServices.contains(appName)?true:false;
		boolean isOtherCategory = appName != null && mOtherCategoryServices != null && mOtherCategoryServices.contains(appName)?true:false;
		// apps that handle NFC tag intents are reported as host apps
		if (appName !=null && mTechNfcList != null && mTechNfcList.contains(appName)) {
			isHostPayApp = true;
		}
		// A tag-handling package counts as a payment app here because isHostPayApp was set for it
		// just above.
		boolean isPayApp = isOffHostPayApp ||isHostPayApp;
		if (isPayApp) {
			obMap.put(USER_PAYMENT_EVNET_APPTYPE, Integer.toString(1));
		}
		obMap.put(USER_PAYMENT_EVNET_APPNAME, appName);
		obMap.put(USER_PAYMENT_EVENT_DEFAULT, (defaultPaymentComp!=null&& defaultPaymentComp.getPackageName().equals(appName)?"true":"false"));

		if (isPayApp) {
			// Payment wins over Other, e.g. a package in both the off-host payment and other lists
			// gets category "payment" and host_offhost "offHost".
			String category="payment"; 
			obMap.put(USER_PAYMENT_EVENT_CATEGORY, category);
		} else if(isOtherCategory){
			String category="Other"; 
			obMap.put(USER_PAYMENT_EVENT_CATEGORY, category);
		} else {
			obMap.put(USER_PAYMENT_EVENT_CATEGORY, "NA");
		}

		String tt = "NA";
		if(isOffHostPayApp) {
			tt = "offHost";
		} else if(isHostPayApp){
			tt ="Host";
		}
		obMap.put(USER_PAYMENT_EVENT_ISHOST, tt);

		
		// Because of this check, repeated calls for one package send only once, and the send
		// happens only for packages newly added here.
		if (!mNfcAppPackPassList.contains(appName)) {
			mNfcAppPackPassList.add(appName);
			if(DBG) Log.d(TAG, "[uploadAppToDCS] appName:"+ appName + " isOffHostPayApp = "+isOffHostPayApp + " isHostPayApp = "+isHostPayApp+" isOtherCategory= "+ isOtherCategory + " isTechApp = false");
			b_2.onCommon(mContext, LOGTAG_NFC, USER_ACTION_REQUEST_PAYAPP, obMap, true);
		 }
	
	}

	/**
	 * Decides whether an installed package triggers nfcAppListUpload. A package already in the
	 * pass list returns false at once; otherwise the service lists are refreshed, and true is
	 * returned only while the pass list is empty, with false on every later path.
	 */
	boolean checkNfcAppNeedUpload(String appName) {
		if (mNfcAppPackPassList!=null&& !mNfcAppPackPassList.isEmpty()) {
			if (mNfcAppPackPassList.contains(appName)) {
				return false;
			}
		}
        // The refresh runs before the decision, so nfcAppListUpload, which follows a true result,
        // classifies against lists that include this install.
        updateLocalServicesList();
		if (mNfcAppPackPassList!=null&& mNfcAppPackPassList.isEmpty()) {
			return true;
		}
		boolean uploadOther = mOtherCategoryServices != null && mOtherCategoryServices.contains(appName);
		if (uploadOther) {
			return false;
		}

		boolean uploadOffHost = mOffHostPaymentCategoryServices != null && mOffHostPaymentCategoryServices.contains(appName);
		if (uploadOffHost) {
         return false;
		}
        boolean uploadHost = mHostPaymentCategoryServices != null && mHostPaymentCategoryServices.contains(appName);
		if (uploadHost) {
         return false;
		}

		boolean uploadTech = (mTechNfcList != null && mTechNfcList.contains(appName));
		if (uploadTech) {
         return false;
		}
        return false;
	}


	/**
	 * Drops queued install messages and quits the handler thread under the instance lock. It then
	 * unregisters the receiver and clears the card emulation references and singleton. Call it
	 * only after init(): mHandler would be null, and unregisterReceiver throws
	 * IllegalArgumentException for a receiver that was never registered.
	 */
	public void cleanUp() {
		if (DBG) Log.i(TAG, "cleanUp()");
		synchronized (this) {

			mHandler.removeCallbacksAndMessages(null);
			Looper looper = mHandler.getLooper();
			if (looper != null) {
				looper.quit();
			}
		}
		mContext.unregisterReceiver(mRecorderReceiver);
		mCardEmulationManager = null;
		mCardEmulationInterface = null;
		mNfcRecorderFactory = null;
		mAidCache = null;
	}	
	
	/**
	 * Returns package names of card emulation services in the given category for the current user.
	 * Other-category services are all taken and onhost is ignored; payment services are taken only
	 * when isOnHost() equals onhost. A package with several services appears once per service. The
	 * interface must be non-null.
	 */
	public List getCardEmulationCategoryServices(String category, boolean onhost) {
	
	 ArrayList servicesList = new ArrayList();
	 
    try {
       // Services are listed only when the calling user is the foreground user; otherwise an empty
       // list comes back.
       if (ActivityManager.getCurrentUser() != UserHandle.getCallingUserId()) {
            if (DBG) Log.e(TAG, "getCardEmulationCategoryServices: getCurrentUser() is not the calling user, directly return apuduinfo");
            return servicesList;
		}		  
       // On RemoteException the names gathered so far are returned, so a failure mid-loop gives a
       // partial list rather than an exception.
       List<ApduServiceInfo> carApduList = mCardEmulationInterface.getServices(ActivityManager.getCurrentUser(), category);
       for (ApduServiceInfo service : carApduList) {
           if (service == null || service.getComponent() == null) {
               continue;
			   }
              if (CardEmulation.CATEGORY_OTHER.equals(category)) {
				  servicesList.add(service.getComponent().getPackageName());
              } else if (CardEmulation.CATEGORY_PAYMENT.equals(category) && service.isOnHost() == onhost) {
                  servicesList.add(service.getComponent().getPackageName());
               }
       }
    } catch (RemoteException ex) {
        ex.printStackTrace();
    }	 
       if (DBG) Log.d(TAG, "getCardEmulationCategoryServices:"+packageListEncode2String(servicesList)+"category = "+category +" isHost =  "+onhost);
    return servicesList;
 }

	 /**
	  * Lists packages with activities for ACTION_TECH_DISCOVERED, ACTION_NDEF_DISCOVERED and
	  * ACTION_TAG_DISCOVERED, in that order, for the current user. Returns null if the user
	  * package context cannot be created; callers null-check the result.
	  */
	 public List getTechPackageList() {
		
		List techPackageList = new ArrayList();
	
		PackageManager pm;
		try {
			// The "android" package context is created as the current user, so its PackageManager
			// answers for that user's installed apps.
			Context appContext = mContext.createPackageContextAsUser("android", 0, new UserHandle(ActivityManager.getCurrentUser()));
			pm = appContext.getPackageManager();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not create user package context");
			return null;
		}
		// Data and type are cleared so only the action is set; the same intent is reused, with its
		// action replaced before each of the three queries.
		Intent dummyIntent = new Intent();
		dummyIntent.setData(null);
		dummyIntent.setType(null);
		
		 dummyIntent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
			List<ResolveInfo> resolveInfos =  pm.queryIntentActivitiesAsUser(dummyIntent, 0,ActivityManager.getCurrentUser());
		  // Each query skips names already present, so every package is listed once.
		  for (ResolveInfo tech : resolveInfos) {
		  	if (tech.activityInfo != null&&tech.activityInfo.packageName!=null&&!techPackageList.contains(tech.activityInfo.packageName)) {
		  		techPackageList.add(tech.activityInfo.packageName);
		  	}
		  }
	     
		  dummyIntent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		  List<ResolveInfo> resolveInfos_Ndef =  pm.queryIntentActivitiesAsUser(dummyIntent, 0,ActivityManager.getCurrentUser());
		  for (ResolveInfo ndef : resolveInfos_Ndef) {
		  	if (ndef.activityInfo != null&&ndef.activityInfo.packageName!=null) {
		  		if (techPackageList.contains(ndef.activityInfo.packageName)) {
		  			continue;
		  		};
		  	    techPackageList.add(ndef.activityInfo.packageName);
		  	}
		  }
	  
		  dummyIntent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		  List<ResolveInfo> resolveInfos_Tag =  pm.queryIntentActivitiesAsUser(dummyIntent, 0,ActivityManager.getCurrentUser());
		  for (ResolveInfo tag : resolveInfos_Tag) {
		  	if (tag.activityInfo != null&&tag.activityInfo.packageName != null) {
		  		if (techPackageList.contains(tag.activityInfo.packageName)) {
		  			continue;
		  		};
		  		techPackageList.add(tag.activityInfo.packageName);
		  	}
		  }
		  return techPackageList;
	
	}
	
	/**
	 * Must run once before any install broadcast is handled. It starts the DeviceRecorderThread
	 * looper, creates the handler on it, and registers the receiver for package add and remove
	 * broadcasts; the handler exists before registration.
	 */
	public void init() {
		if(DBG) Log.i(TAG, "init()");
		HandlerThread thread = new HandlerThread("DeviceRecorderThread");
		thread.start();
		Looper looper = thread.getLooper();
		mHandler = new DeviceRecorderMessageHandler(this, looper);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
	    mContext.registerReceiver(mRecorderReceiver,filter);
	    // Restores previously reported packages so they are not reported again after a restart;
	    // the stored set's elements are added to the pass list, not the set itself.
	    mNfcAppPackPassList.addAll(mNfcRecordPrefs.getStringSet(PREF_NFC_UPLOAD_LIST, Collections.emptySet()));
	}

	/**
	 * Reports one beam event; totalNum is sent as a decimal string, e.g. 1 becomes "1".
	 */
	public void nfcBeamUsingEvent(String beamType, String uploadReason,int totalNum) {
		
		Map<String,String> obMap = new HashMap<String,String>();
		obMap.put(NfcRecorderFactory.USER_BEAMKEY_EVENT_TYPE, beamType);
		obMap.put(NfcRecorderFactory.USER_BEAMKEY_EVENT_UPLOAD_REASON, uploadReason);
		obMap.put(NfcRecorderFactory.USER_BEAMKEY_EVENT_TOTAL_NUMBER, Integer.toString(totalNum));
		b_2.onCommon(mContext, NfcRecorderFactory.LOGTAG_NFC, NfcRecorderFactory.USER_ACTION_REQUEST_BEAMSUING, obMap, true);
		if(NfcRecorderFactory.DBG) Log.d(TAG, "[BeamUsingEvent]"
				+" BeamType = "+ beamType
				+ ", upload_reason = " + uploadReason
				+ ", totalNum = " + totalNum +".");

	}
	//Active uploading for Cardmulation
	public void nfcCeUsingEvent(String ceType,String uploadReason,int totalNum){
		// Same map shape as the beam event, under the card emulation keys and event ID.
		Map<String,String> obMap = new HashMap<String,String>();
		obMap.put(NfcRecorderFactory.USER_CEKEY_EVENT_TYPE, ceType);
		obMap.put(NfcRecorderFactory.USER_CEKEY_EVENT_UPLOAD_REASON, uploadReason);
		obMap.put(NfcRecorderFactory.USER_CEKEY_EVENT_TOTAL_NUMBER, Integer.toString(totalNum));

		b_2.onCommon(mContext, NfcRecorderFactory.LOGTAG_NFC, NfcRecorderFactory.USER_ACTION_REQUEST_CEUSING, obMap, true);
        if(NfcRecorderFactory.DBG) Log.d(TAG, "[CeUsingEvent]"
				+" ceType = "+ ceType
				+ ", upload_reason = " + uploadReason
				+ ", totalNum = " + totalNum +".");

	}
	//Uploading for NfcSwitch
	public void nfcProcessSwitchEvent(String event_Type,String event_Reason,int eventNum){
		// eventTime joins year, 1-based month, day of month and hour of day with no separators or
		// zero padding, so its length varies.
		Calendar c=Calendar.getInstance();
	    String timeYear =Integer.toString(c.get(Calendar.YEAR));
	    int Month = c.get(Calendar.MONTH)+1;
	    String timeYearMonth =timeYear+Integer.toString(Month);
		String timeTotalDay= timeYearMonth+Integer.toString(c.get(Calendar.DATE));
		String eventTime = timeTotalDay+Integer.toString(c.get(Calendar.HOUR_OF_DAY));

		Map<String,String> obMap = new HashMap<String,String>();
		obMap.put(NfcRecorderFactory.USER_SWITCHKEY_EVENT_TYPE, event_Type);
		obMap.put(NfcRecorderFactory.USER_SWITCHKEY_EVENT_REASON, event_Reason);
		obMap.put(NfcRecorderFactory.USER_SWITCHKEY_EVENT_TIME, eventTime);
		obMap.put(NfcRecorderFactory.USER_SWITCHKEY_EVENT_TOTAL_NUMBER, Integer.toString(eventNum));
		b_2.onCommon(mContext, NfcRecorderFactory.LOGTAG_NFC, NfcRecorderFactory.USER_ACTION_REQUEST_ENABLEID, obMap, true);

	  if(NfcRecorderFactory.DBG) Log.d(TAG, "[nfcProcessSwitchEvent]"
				+" eventType = "+ event_Type
				+ ", event_reason = " + event_Reason
				+ ", event_num = " + eventNum +".");
	
	}
	
	public void nfcProtocolStackEvent(String ProtocolStackEvent,String uploadReason,int totalNum) {
		
		// Same map shape as the other usage events, under the protocol keys and event ID.
		Map<String,String> obMap = new HashMap<String,String>();
		obMap.put(NfcRecorderFactory.USER_PROTOCOL_EVENT_TYPE, ProtocolStackEvent);
		obMap.put(NfcRecorderFactory.USER_PROTOCOL_EVENT_UPLOAD_REASON, uploadReason);
		obMap.put(NfcRecorderFactory.USER_PROTOCOL_EVENT_TOTAL_NUMBER, Integer.toString(totalNum));
		b_2.onCommon(mContext, NfcRecorderFactory.LOGTAG_NFC, NfcRecorderFactory.USER_ACTION_REQUEST_PROTOCOL, obMap, true);
		if(NfcRecorderFactory.DBG) Log.d(TAG, "[ProtocolStackEvent]"
				+" ProtocolStackEvent = "+ ProtocolStackEvent
				+ ", upload_reason = " + uploadReason
				+ ", totalNum = " + totalNum +".");

	}
	//upload for Tag discoverd event
	public void nfcTagUsingEvent(String tagType, String uploadReason,int totalNum){
		
		// Same map shape as the other usage events, under the tag keys and event ID.
		Map<String,String> obMap = new HashMap<String,String>();
		obMap.put(NfcRecorderFactory.USER_TAGKEY_EVENT_TYPE, tagType);
		obMap.put(NfcRecorderFactory.USER_TAGKEY_EVENT_UPLOAD_REASON, uploadReason);
		obMap.put(NfcRecorderFactory.USER_TAGKEY_EVENT_TOTAL_NUMBER, Integer.toString(totalNum));
		b_2.onCommon(mContext, NfcRecorderFactory.LOGTAG_NFC, NfcRecorderFactory.USER_ACTION_REQUEST_TAGUSING, obMap, true);

	    if(NfcRecorderFactory.DBG) Log.d(TAG, "[TagUsingEvent]"
				+" tagType = "+ tagType
				+ ", upload_reason = " + uploadReason
				+ ", totalNum = " + totalNum +".");

	}

	/**
	 * Reports one card emulation transaction. A null packageName is resolved from aid through the
	 * AID cache, which only the card emulation constructor sets. category must not be null.
	 */
	public void nfcTransactionEvent(String aid,String packageName,byte[] data,String type,String category) {
		
		Date   date = new Date();
		// Timestamp uses the default locale and time zone.
		SimpleDateFormat dateFormat  =  new  SimpleDateFormat( "yyyy-MM-dd HH:mm:ss"); 

		if(packageName == null) {
			packageName = mAidCache.resolveAidToPackageName(aid,false);
		}

	    StringBuilder sb = new StringBuilder();
		// The payload is written as two uppercase hex digits per byte, e.g. {0x0A, (byte) 0xFF}
		// gives "0AFF"; null data gives "NULL".
		if(data != null) {
			for(byte b:data) {
				sb.append(String.format("%02X",b));
			}
		} else {
		   sb.append("NULL");
		}
		
		// Host payment is checked before off-host payment, then other; a package in none of the
		// lists keeps "none". For example, a package found only in the other list gets "other".
		if(category.equals(USER_TRANSACTION_CATEGORY_NONE)){
			if( packageName != null && mHostPaymentCategoryServices != null && mHostPaymentCategoryServices.contains(packageName)) {
				category = USER_TRANSACTION_CATEGORY_PAYMENT;
			} else if( packageName != null && mOffHostPaymentCategoryServices != null && mOffHostPaymentCategoryServices.contains(packageName)) {
				category = USER_TRANSACTION_CATEGORY_PAYMENT;
			} else  if( packageName != null && mOtherCategoryServices != null && mOtherCategoryServices.contains(packageName)) {
				category = USER_TRANSACTION_CATEGORY_OTHER;
			}
		}
		Map<String,String> obMap = new HashMap<String,String>();
		obMap.put(USER_TRANSACTION_EVENT_PACKAGE, packageName);
		obMap.put(USER_TRANSACTION_EVENT_TYPE, type);
		obMap.put(USER_TRANSACTION_EVENT_CATEGORY, category);
		obMap.put(USER_TRANSACTION_EVENT_AID,aid);
		obMap.put(USER_TRANSACTION_EVENT_DATA, sb.toString());
		obMap.put(USER_TRANSACTION_EVENT_TIME, dateFormat.format(date));
		b_2.onCommon(mContext, LOGTAG_NFC, USER_ACTION_REQUEST_TRANSACTION, obMap, true);
         if(DBG) Log.d(TAG,"[nfcTransactionEvent]"+" PackageName = "+packageName
		 	+", TYPE = " +  type
		 	+", CATEGORY = " + category
		 	+", AID = "+ aid
		 	+ ", DATA = "+sb.toString()
		 	+ ", TIME = "+ dateFormat.format(date)
		 	+".");
		
	}
	
	//upload for Cypress NFC. Event:beam receive error.
	public void uploadIfBeamReceiveFailed(BluetoothAdapter mAdapter) {
			// Picks one reason in order: airplane mode setting equal to 1, then Bluetooth disabled
			// on mAdapter, otherwise an error on the other device. It then reports a receive error
			// with count 1. mAdapter is read only when airplane mode is off, and must then be
			// non-null.
			String reason ="";

		if(DBG) Log.d(TAG,"onTransferComplete: cypress beam failed during receive");

		int mAirMode;

		mAirMode = Settings.System.getInt(mContext.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0);

		if( mAirMode == 1 ) {
		    if(DBG) Log.d(TAG,"onTransferComplete: cypress beam -- airMode is ON");
			reason = NfcRecorderFactory.REASON_AIR_MODE_ON;      //air mode is on
		} else if (!mAdapter.isEnabled()) {
		   if(DBG) Log.d(TAG,"onTransferComplete: cypress beam -- blueTooth is closed");
		   reason = NfcRecorderFactory.REASON_BLUETOOTH_OFF;       //bluetooth is off
		} else {
		   if(DBG) Log.d(TAG,"onTransferComplete: cypress beam -- The other device have errors");
		   reason = NfcRecorderFactory.REASON_THE_OTHER_ERROR;
		}
             nfcBeamUsingEvent(NfcRecorderFactory.TYPE_BEAM_RECEIVE_ERROR,reason,1);
  }
  //upload for Cypress NFC. Event:beam send error.
  public void uploadIfBeamSendFailed(BluetoothAdapter mAdapter) {
			// Same reason selection as the receive case, reported as a send error.
			String reason="";

		if(DBG) Log.d(TAG,"onTransferComplete: cypress beam failed during send");

		int mAirMode;

		mAirMode = Settings.System.getInt(mContext.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0);

		if( mAirMode == 1 ) {
		    if(DBG) Log.d(TAG,"onTransferComplete: cypress beam -- airMode is ON");
			reason = NfcRecorderFactory.REASON_AIR_MODE_ON;      //air mode is on
		} else if (!mAdapter.isEnabled()) {
		    if(DBG) Log.d(TAG,"onTransferComplete: cypress beam -- blueTooth is closed");
			reason = NfcRecorderFactory.REASON_BLUETOOTH_OFF;       //bluetooth is off
		} else {
		    if(DBG) Log.d(TAG,"onTransferComplete: cypress beam -- The other device have errors");
			reason = NfcRecorderFactory.REASON_THE_OTHER_ERROR;
		}
        nfcBeamUsingEvent(NfcRecorderFactory.TYPE_BEAM_SEND_ERROR,reason,1);
  }
	
	/**
	 * On a package install it takes the name from the package: URI, e.g. "package:com.example.app"
	 * gives "com.example.app". The name goes to the handler thread, so classification and upload
	 * run off the receiver's thread.
	 */
	BroadcastReceiver mRecorderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DBG) Log.d(TAG,"[RecorderReceiver] onReceive:" + action);
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				Uri data = intent.getData();
				String packageAddName = null;
				if (data != null) {
				    packageAddName = data.getSchemeSpecificPart();
				}
				if (DBG) Log.d(TAG,"[RecorderReceiver] packageAddName:" + packageAddName);
				if (packageAddName != null) {
					// obtainMessage() returns a pooled message already targeted at mHandler.
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_INSTALLAPP;
					msg.obj = packageAddName;
					mHandler.sendMessage(msg);
				}
			}
		}
	};

}
