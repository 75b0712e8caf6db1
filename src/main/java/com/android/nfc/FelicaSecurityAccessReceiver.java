/*
 * Handles three broadcast requests for FeliCa control: switching the access mode, changing the
 * target system code, and reading device information. Each handled action checks that NFC is
 * enabled through the NfcService singleton, validates its extras and calls the service. It then
 * answers with its own result broadcast carrying RESULT (0 on success, -1 on failure), and adds
 * the payload only on success. Any other action gets no reply.
 */
package com.android.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class FelicaSecurityAccessReceiver extends BroadcastReceiver {
    private static final String TAG = "FelicaSecurityAccessReceiver";
    /**
     * Set in the constructor and fetched again at the start of every onReceive, so each broadcast
     * works against the current singleton.
     */
    private NfcService mNfcService;

    private static final String ACTION_CHANGE_FELICA_ACCESS_MODE =
                                        "com.android.nfc.CHANGE_FELICA_ACCESS_MODE";
    private static final String ACTION_CHANGE_FELICA_ACCESS_MODE_RESULT =
                                        "com.android.nfc.CHANGE_FELICA_ACCESS_MODE_RESULT";
    private static final String PACKAGE = "PACKAGE";
    private static final String MODE    = "MODE";
    private static final String RESULT  = "RESULT";
    /**
     * Requested MODE values: any value other than 1 is treated as 0.
     */
    private static final int MODE_FELICA_DATA_ACCESS = 1;
    private static final int MODE_COM_THROUGH = 0;
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAIL    = -1;

    private static final String ACTION_CHANGE_TARGET_FELICA_SYSTEM_CODE =
                                        "com.android.nfc.CHANGE_TARGET_FELICA_SYSTEM_CODE";
    private static final String ACTION_CHANGE_TARGET_FELICA_SYSTEM_CODE_RESULT =
                                        "com.android.nfc.CHANGE_TARGET_FELICA_SYSTEM_CODE_RESULT";
    private static final String SYSTEM_CODE = "SYSTEM_CODE";

    private static final String ACTION_GET_DEVICE_INFO =
                                        "com.android.nfc.GET_DEVICE_INFO";
    private static final String ACTION_GET_DEVICE_INFO_RESULT =
                                        "com.android.nfc.GET_DEVICE_INFO_RESULT";
    private static final String FIRM_ID = "FIRM_ID";
    private static final String FIRM_VERSION = "FIRM_VERSION";
    
    /**
     * Lengths of the fields sliced out of the getDeviceInfo array.
     */
    private static final int ARRAY_SIZE_DEVICE_CODE = 16;
    private static final int ARRAY_SIZE_DEVICE_VERSION = 10;
    private static final int ARRAY_SIZE_DEVICE_SERIAL = 12;
    private static final int ARRAY_SIZE_FIRM_ID = 8;
    private static final int ARRAY_SIZE_FIRM_VERSION = 8;
    
    /**
     * Start offsets in the getDeviceInfo array, which begins with a status byte. The fields sit
     * back to back: device code at 1..16, version at 17..26, serial at 27..38, firm id at 39..46
     * and firm version at 47..54. A successful copy therefore needs at least 55 bytes.
     */
    private static final int ARRAY_NUMBER_DEVICE_CODE = 1;
    private static final int ARRAY_NUMBER_DEVICE_VERSION = 17;
    private static final int ARRAY_NUMBER_DEVICE_SERIAL = 27;
    private static final int ARRAY_NUMBER_FIRM_ID = 39;
    private static final int ARRAY_NUMBER_FIRM_VERSION = 47;
    
	public FelicaSecurityAccessReceiver() {
		mNfcService = NfcService.getInstance();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mNfcService = NfcService.getInstance();
		String action = intent.getAction();
		// Starts as failure, the same value as RESULT_FAIL, and is overwritten by each branch.
		int result = -1;
		int accessMode = MODE_COM_THROUGH;

        Log.d(TAG, "FelicaSecurityAccessReceiver onReceive : action = " + action);
        if(ACTION_CHANGE_FELICA_ACCESS_MODE.equals(action)){
            String packageName = null;
            packageName = intent.getStringExtra(PACKAGE);
            accessMode  = intent.getIntExtra(MODE, MODE_COM_THROUGH);

            if(!NfcService.getInstance().isNfcEnabled()){
                Log.e(TAG, "NfcService is not enabled");
                result = RESULT_FAIL;
            } else if(packageName == null || packageName.equals("")){
                result = RESULT_FAIL;
            } else {
                // Normalises the mode before it is sent to the service, so a request with MODE 5
                // is applied and reported as 0.
                accessMode = ((accessMode==MODE_FELICA_DATA_ACCESS) ?
                    MODE_FELICA_DATA_ACCESS : MODE_COM_THROUGH);

                Log.d(TAG, "packageName:" + packageName +
                    " accessMode:" + accessMode);

                // The service's return code is passed through to the reply unchanged; only 0
                // counts as success.
                result = mNfcService.setFelicaAccessMode(accessMode);
                if(result != RESULT_SUCCESS) {
                    Log.e(TAG, "Felica Access Mode Change is Failed");
                }
            }

            Intent intent_felica_access_mode = new Intent();
    		intent_felica_access_mode.setAction(ACTION_CHANGE_FELICA_ACCESS_MODE_RESULT);
    		intent_felica_access_mode.putExtra(RESULT, result);
    		// The package name is echoed even when it is null or empty. MODE is added only on
    		// success, as the normalised value.
    		intent_felica_access_mode.putExtra(PACKAGE, packageName);
    		if(result == RESULT_SUCCESS){
                intent_felica_access_mode.putExtra(MODE, accessMode);
            }
            context.sendBroadcast(intent_felica_access_mode);
        } else if(ACTION_CHANGE_TARGET_FELICA_SYSTEM_CODE.equals(action)){
            String packageName = null;
            byte[] reqSysCode = null;
            byte[] prefSysCode = null;
            packageName = intent.getStringExtra(PACKAGE);
            // The system code needs at least two bytes; shorter or missing arrays fail the
            // parameter check below.
            reqSysCode  = intent.getByteArrayExtra(SYSTEM_CODE);

            if(!NfcService.getInstance().isNfcEnabled()){
                Log.e(TAG, "NfcService is not enabled");
                result = RESULT_FAIL;
            } else if (packageName == null || packageName.equals("") ||
                        reqSysCode == null || reqSysCode.length < 2){
                Log.e(TAG, "Change Target Felica System Code parameter error");
                result = RESULT_FAIL;
            } else {
                // If the request equals the stored code, it reports success without calling
                // setFelicaSystemCode.
                prefSysCode = mNfcService.loadSystemCode();
                if(Arrays.equals(reqSysCode, prefSysCode)){
                    result = RESULT_SUCCESS;
                } else {
                    byte setSysCode[] = new byte[2];

                    Log.d(TAG, "packageName:" + packageName +
                        " reqSysCode[0]:" + reqSysCode[0] +
                        " reqSysCode[1]:" + reqSysCode[1]);
                    // Only the first two bytes are applied and saved, but the comparison above and
                    // the reply use the whole request array.
                    setSysCode[0] = reqSysCode[0];
                    setSysCode[1] = reqSysCode[1];
                    result = mNfcService.setFelicaSystemCode(setSysCode);
                    // The code is persisted only after the service accepted it, so a failed change
                    // leaves the stored value as it was.
                    if(result == RESULT_SUCCESS){
                        mNfcService.saveSystemCode(setSysCode);
                    }
                }
            }

            Intent intent_felica_system_code = new Intent();
    		intent_felica_system_code.setAction(ACTION_CHANGE_TARGET_FELICA_SYSTEM_CODE_RESULT);
    		intent_felica_system_code.putExtra(RESULT, result);
    		intent_felica_system_code.putExtra(PACKAGE, packageName);
    		if(result == RESULT_SUCCESS){
                intent_felica_system_code.putExtra(SYSTEM_CODE, reqSysCode);
            }
            context.sendBroadcast(intent_felica_system_code);
        }
		else if(ACTION_GET_DEVICE_INFO.equals(action)){
			// Buffers are allocated up front and stay zero-filled when the status check fails; in
			// that case they are not sent.
			byte[] deviceCode = new byte[ARRAY_SIZE_DEVICE_CODE];
			byte[] deviceVersion = new byte[ARRAY_SIZE_DEVICE_VERSION];
			byte[] deviceSerial = new byte[ARRAY_SIZE_DEVICE_SERIAL];
			byte[] firmId = new byte[ARRAY_SIZE_FIRM_ID];
			byte[] firmVersion = new byte[ARRAY_SIZE_FIRM_VERSION];
			
			if(!NfcService.getInstance().isNfcEnabled()){
                Log.e(TAG, "NfcService is not enabled");
                result = RESULT_FAIL;
            } else {
            	byte[] deviceInfo = mNfcService.getDeviceInfo();
            	
            	// First byte is the status; 0 means the fields that follow are valid
            	if(deviceInfo[0] != 0){
            		Log.e(TAG, "Get Device Info Fail");
            		result = RESULT_FAIL;
            	} else {
            		// Slices each field out of the raw array using the offset and size constants.
            		System.arraycopy(deviceInfo, ARRAY_NUMBER_DEVICE_CODE, deviceCode, 0, ARRAY_SIZE_DEVICE_CODE);
    				System.arraycopy(deviceInfo, ARRAY_NUMBER_DEVICE_VERSION, deviceVersion, 0, ARRAY_SIZE_DEVICE_VERSION);
    				System.arraycopy(deviceInfo, ARRAY_NUMBER_DEVICE_SERIAL, deviceSerial, 0, ARRAY_SIZE_DEVICE_SERIAL);
    				System.arraycopy(deviceInfo, ARRAY_NUMBER_FIRM_ID, firmId, 0, ARRAY_SIZE_FIRM_ID);
    				System.arraycopy(deviceInfo, ARRAY_NUMBER_FIRM_VERSION, firmVersion, 0, ARRAY_SIZE_FIRM_VERSION);
    				result = RESULT_SUCCESS;
            	}
            }
			
			Intent intent_GetDeviceInfo = new Intent();
    		intent_GetDeviceInfo.setAction(ACTION_GET_DEVICE_INFO_RESULT);
    		intent_GetDeviceInfo.putExtra(RESULT, result);
    		// The reply carries only the firm id and firm version, and only on success.
    		if(result == RESULT_SUCCESS){
                intent_GetDeviceInfo.putExtra(FIRM_ID, firmId);
                intent_GetDeviceInfo.putExtra(FIRM_VERSION, firmVersion);
            }
            context.sendBroadcast(intent_GetDeviceInfo);
		}
	}
}
