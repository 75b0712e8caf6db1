/*
 * Builds the NDEF message a sender pushes to start a file transfer, then launches the matching
 * transfer service. The constructor resolves the first URI to pick a MIME type. getNdefMessage
 * resolves every URI to a file path and sums the file sizes into mSize, and that total chooses
 * Bluetooth or Wi-Fi Direct. makeNdefMessage encodes the locally cached MAC address and the file
 * count as two MIME records tagged with a one-byte transport id. startSendService must run after
 * getNdefMessage, since it hands the collected paths, size and transport to the service.
 */
package com.android.nfc;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.android.nfc.handover.HandoverManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartBeamMessage {
    private static final String TAG = "SmartBeamMessage";
    private static final boolean DBG = true;

    public static final String SMART_ANDROID_BEAM_ACTION = "com.pantech.action.SMART_BEAM_PROGRESS";

    public static final String SMART_BEAM_SERVICE_BT_ACTION = "com.pantech.app.smartbeam.bt.SmartBeamTransferServiceBT";
    public static final String SMART_BEAM_SERVICE_WD_ACTION = "com.pantech.app.smartbeam.wfd.SmartBeamTransferServiceWFD";
    public static final String SMART_BEAM_INIT_SERVICE_ACTION = "com.pantech.app.smartbeam.SmartBeamInitService";

    public static final String LOCAL_MAC_ADDRESS = "Local_Mac_Address";
    public static final String SMART_BEAM_SERVICE_BROADCAST = "Service_Broadcast";

    //URI
    public static final Uri CONTENT_URI = Uri.parse("content://com.pantech.provider.smartbeam/info");
    //URI KEY
    public static final String KEY_INFO = "info";
    public static final String KEY_INFO_DATA = "data";
    //URI INDEX (data, info, datatext)
    public static final int COL_INFO = 1;
    public static final int COL_INFO_DATA = 2;
    public static final int COL_INFO_DATA_TEXT = 3;
    //URI INFO TYPE
    public static final String BT_ADDRESS_WHERE = "info='bt_address'";
    public static final String WFD_ADDRESS_WHERE = "info='wfd_address'";
    public static final String IS_PROGRESS_WHERE = "info='is_progress'";
    public static final String SHARE_METHOD_WHERE = "info='share_method'";

    /**
     * Total size in bytes above which getNdefMessage switches from Bluetooth to Wi-Fi Direct.
     */
    public static final long FILE_SIZE_JUNCTION  = 1572864L;

    //NFC Record MIME TYPE
    public static final String MIME_TYPE_GALLERY = "application/com.android.gallery3d";
    public static final String MIME_TYPE_THINKFREEMOBILE = "application/com.tf.thinkdroid.pantech";
    public static final String MIME_TYPE_POLARISOFFICE = "application/com.infraware.polarisoffice";
    public static final String MIME_TYPE_MUSIC = "application/com.pantech.app.music";
    public static final String MIME_TYPE_MOVIE = "application/com.pantech.app.skymovie";

    /**
     * One-byte record ids that tell the receiving side which transport's address the payload
     * carries.
     */
    private static final byte ID_BT = 0x00;
    private static final byte ID_WFD = 0x01;

    /**
     * False selects Bluetooth and true selects Wi-Fi Direct; only getNdefMessage sets it, from the
     * summed file size.
     */
    private boolean mEntryPoint;
    /**
     * Paths of the URIs that resolved to existing files, in URI order; filled by getNdefMessage.
     */
    private ArrayList<String> mFileList;

    private Context mContext;
    private String mMimeType;
    private Uri [] mUris;

    /**
     * Running total of file lengths, incremented as a side effect of isFile(String).
     */
    private long mSize;

    public SmartBeamMessage(Context context, Uri[] uri) {
        mContext = context;
        mUris = uri;
        mEntryPoint = false;
        mSize = 0;
        mFileList = new ArrayList<String>();
        // uri must hold at least one element; if the first URI is not an existing file the gallery
        // MIME type is used.
        if(isFile(uri[0])) mMimeType = getMimeType(UriToPath(uri[0]));
        else mMimeType = MIME_TYPE_GALLERY;
        // Reset again because UriToPath above has already added the first file's length through
        // isFile(String); getNdefMessage recounts every URI.
        mSize = 0;
    }

    //(ID_BT or ID_WFD) + mac address + fileList.size()
    NdefMessage makeNdefMessage(){

        Log.d(TAG, "mSharingFileAbsolutePath_multi : " + mFileList);
        Log.i(TAG, "mEntryPoint : " + mEntryPoint);

        // An in-progress flag with no transfer service running is stale, so it is cleared and the
        // push continues; any running transfer service makes the method return null.
        if( getSmartBeamData(IS_PROGRESS_WHERE) ) {
            if( checkServiceRunning(SMART_BEAM_SERVICE_BT_ACTION) || checkServiceRunning(SMART_BEAM_SERVICE_WD_ACTION) ) {
                Log.i(TAG, "sharing");
                return null;
            }else {
                setSmartBeamData(IS_PROGRESS_WHERE, false);
                Log.i(TAG, "service state reset");
            }
        }else {
            if( checkServiceRunning(SMART_BEAM_SERVICE_BT_ACTION) || checkServiceRunning(SMART_BEAM_SERVICE_WD_ACTION) ) {
                return null;
            }
        }

        NdefMessage mNdefMessage = null;

        // For example, 2 files totalling no more than FILE_SIZE_JUNCTION with a cached Bluetooth
        // address give records [address bytes, "2"], both with id ID_BT. If the address for the
        // chosen transport is not cached, neither branch runs and null is returned.
        if( !mEntryPoint && hasLocalAddress(mContext, BootReceiver.PREF_BEAM_BT_ADDRESS) ) {
            byte[] mMacAddress_to_byte = BootReceiver.getOnSharedPreference(mContext, BootReceiver.PREF_BEAM_BT_ADDRESS).getBytes();
            NdefRecord mNdefRecord = createMimeRecord(mMimeType, mMacAddress_to_byte, ID_BT);
            NdefRecord mNdefRecord2 = createMimeRecord(mMimeType, Integer.toString(mFileList.size()).getBytes(), ID_BT);

            mNdefMessage = new NdefMessage( mNdefRecord, mNdefRecord2);

            Log.i(TAG, "mNdefMessage ID_BT : " + mNdefMessage);

        }else if( mEntryPoint  && hasLocalAddress(mContext, BootReceiver.PREF_BEAM_WIFI_ADDRESS) ) {
            byte[] mMacAddress_to_byte = BootReceiver.getOnSharedPreference(mContext, BootReceiver.PREF_BEAM_WIFI_ADDRESS).getBytes();
            NdefRecord mNdefRecord = createMimeRecord(mMimeType, mMacAddress_to_byte, ID_WFD);
            NdefRecord mNdefRecord2 = createMimeRecord(mMimeType, Integer.toString(mFileList.size()).getBytes(), ID_WFD);

            mNdefMessage = new NdefMessage( mNdefRecord, mNdefRecord2);

            Log.i(TAG, "mNdefMessage ID_WFD : " + mNdefMessage);
        }

        return mNdefMessage;
     }

    /**
     * The transport byte goes in the record id field, and the MIME type is encoded as US-ASCII
     * bytes for the type field.
     */
    private static NdefRecord createMimeRecord(String mimetype, byte[] payload, byte id) {
        byte[] mime_id = new byte[]{id};
        byte[] mimetype_to_byte = mimetype.getBytes(Charset.forName("US-ASCII"));
        NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimetype_to_byte, mime_id, payload);
        return mimeRecord;
    }

    /**
     * Call once per instance: each call appends to mFileList and adds to mSize again. URIs that do
     * not resolve to an existing file are skipped, and if none resolve, null is returned without
     * building a message.
     */
    public NdefMessage getNdefMessage(){

        for( Uri uri : mUris ) {
            Log.i(TAG, uri.toString());
            String path = UriToPath(uri);

            if(path ==null) continue;
            else mFileList.add(path);
        }

        // Strictly greater, so a total exactly equal to FILE_SIZE_JUNCTION still uses Bluetooth.
        if(mSize > FILE_SIZE_JUNCTION) {
            mEntryPoint = true;
        }

        if(mFileList.size() == 0) return null;
        else return makeNdefMessage();
    }

    /**
     * Unlike isFile(String), this does not add to mSize, so the constructor can call it without
     * changing the size total. Schemes other than content and file give false.
     */
    public boolean isFile( Uri file ) {

        boolean bSendOK = false;

        if (file.getScheme().equalsIgnoreCase("content")) {
            String[] proj = { MediaStore.MediaColumns.DATA }; //query column
            String path = "";
            Cursor cursor = mContext.getContentResolver().query(file, proj, null, null, null);
            if (cursor == null){
                Log.i(TAG, "cursor == null ");
                return bSendOK;  //not process
            }
            // getColumnIndexOrThrow throws if the provider returns no DATA column.
            int idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            if( cursor.moveToFirst() ) {
                path = cursor.getString(idx);
                if( path != null && new File(path).isFile() ) {
                    bSendOK = true;
                }
            }
            cursor.close();
            return bSendOK;

        }else if (file.getScheme().equalsIgnoreCase("file")) {

            String path = file.getPath().toString();
            int pos = path.indexOf("/");
            path = path.substring(pos + 1);

            File mfile_1 = new File(path);
            if( mfile_1.isFile() ) {
                bSendOK = true;
            }

            path = file.toString();
            pos = path.indexOf("/");
            path = path.substring(pos + 1);

            File mfile_2 = new File(path);
            if( mfile_2.isFile() ) {
                bSendOK = true;
            }

            return bSendOK;

        }
        return bSendOK;
    }

    /**
     * Only the two BootReceiver keys are recognised, and any other where gives false. Any stored
     * string counts as present, whatever its length.
     */
    private static boolean hasLocalAddress(Context context, String where) {
        boolean mHasAddress = false;
        String macAddress = null;
        SharedPreferences sp = context.getSharedPreferences("MacAddressPref",Context.MODE_WORLD_READABLE);
        if (BootReceiver.PREF_BEAM_BT_ADDRESS.equals(where)) {
            macAddress = sp.getString(BootReceiver.PREF_BEAM_BT_ADDRESS, null);
        } else if (BootReceiver.PREF_BEAM_WIFI_ADDRESS.equals(where)) {
            macAddress = sp.getString(BootReceiver.PREF_BEAM_WIFI_ADDRESS, null);
        }
        if (macAddress != null) {
            mHasAddress = true;
        }
        return mHasAddress;
    }

    //======================================//
    //        Method of check service        //
    //======================================//
    private boolean checkServiceRunning( String servicename )
    {
        boolean serviceState=false;

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> info = am.getRunningServices(Integer.MAX_VALUE);

        // Matches by class name, so the SMART_BEAM_SERVICE_* constants passed in act as full
        // service class names; Integer.MAX_VALUE asks for every running service.
        for (int i = 0; i < info.size(); i++) {
             ActivityManager.RunningServiceInfo rInfo = info.get(i);
             if(rInfo.service.getClassName().equals(servicename)){
                 serviceState = true;
                 break;
             }
        }
        Log.i(TAG, "checkServiceRunning() " + serviceState);

        return serviceState;
    }

    //======================================//
    //        Method of sharing data        //
    //======================================//

    private boolean getSmartBeamData(String where) {
        // Reads the integer in column COL_INFO_DATA of the first row matching where. 1 means true;
        // any other value, no matching row or a null cursor means false.
        boolean serviceState = false;
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, null, where, null, null);
        if(cursor!=null){
            if((cursor.getCount()==0 || !cursor.moveToFirst())) {
                Log.e(TAG, "Failed service info from SmartBeamProvider");
                serviceState = false;
            }else{
                int i = cursor.getInt(COL_INFO_DATA);
                if( i == 1 )
                    serviceState = true;
                else
                    serviceState = false;
            }
            cursor.close();
        }
        Log.w(TAG,"=>getServiceState() return "+serviceState);
        return serviceState;
    }

    /**
     * Writes 1 or 0 into the data column of rows matching where; update inserts no row if none
     * matches.
     */
    private void setSmartBeamData(String where, boolean data) {
        int iValue = data ? 1 : 0;
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(KEY_INFO_DATA, iValue);
        resolver.update(CONTENT_URI, values, where, null);
    }
    /**
     * Looks at records with TNF 0x02 (MIME media) whose type equals HandoverManager.TYPE_SMB_DATA,
     * and reads payload byte index 2. A value of 1 gives true, so payload {x, y, 1} yields true. A
     * shorter payload gives false, and when several records match, the last one decides.
     */
    public static boolean hasSmartbeam(NdefMessage m) {
        boolean result = false;

        NdefRecord[] records = m.getRecords();
        for (NdefRecord ndefRecord : records) {
            if ((ndefRecord.getTnf() == 0x02)
                    && Arrays.equals(ndefRecord.getType(), HandoverManager.TYPE_SMB_DATA)) {
                byte[] payload = ndefRecord.getPayload();
                if (payload == null || payload.length < 3) {
                    result = false;
                    continue;
                }
                ByteBuffer buffer = ByteBuffer.wrap(payload);
                buffer.position(2);
                byte[] hasSmartbeam = new byte[1];
                buffer.get(hasSmartbeam);
                if(hasSmartbeam[0]==1) {
                    result = true;
                }else {
                    result = false;
                }
            }
        }
        Log.d(TAG, "hasSmartbeam() : " + result);
        return result;
    }
    /**
     * True only if the package named in the call is installed; a missing package throws
     * NameNotFoundException, which is logged and leaves false.
     */
    public static boolean hasSmartbeam(Context context) {
        boolean result = false;
        PackageInfo pi;

        try {
            pi = context.getPackageManager().getPackageInfo("com.pantech.app.smartbeam", 0);
            if(pi != null) {
                result = true;
            }else {
                result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requires a prior non-null getNdefMessage, because mFileList.get(0) fails on an empty list.
     * The transport is recorded in the provider's share_method row before the service starts, and
     * only the Wi-Fi Direct service also gets the hasAddress extra.
     */
    public void startSendService() {
        setSmartBeamData(SHARE_METHOD_WHERE, mEntryPoint);
        Intent service = new Intent();
        if( !mEntryPoint ) {
            service.setAction(SMART_BEAM_SERVICE_BT_ACTION);
        }else {
            service.setAction(SMART_BEAM_SERVICE_WD_ACTION);
            service.putExtra("hasAddress", hasLocalAddress(mContext, BootReceiver.PREF_BEAM_WIFI_ADDRESS));
        }
        service.putExtra("method",mEntryPoint);
        service.putExtra("filesize", mSize);
        service.putExtra("issender", true);
        service.putExtra("filename", mFileList.get(0) );
        service.putExtra("filename_multi", mFileList );
        mContext.startService(service);

        // The progress screen starts only when the provider does not already report a transfer in
        // progress.
        if( !getSmartBeamData(IS_PROGRESS_WHERE) ) {
            Intent sendProgressIntent = new Intent(SMART_ANDROID_BEAM_ACTION);
            sendProgressIntent.putExtra("issender", true);
            sendProgressIntent.putExtra("beampush", true);
            sendProgressIntent.setFlags(0x10000000);

            mContext.startActivity(sendProgressIntent);
        }
    }

    /**
     * Maps the extension's standard MIME type onto one of the app-specific types, defaulting to
     * the gallery type. Audio and the ogg types are tested before the generic application/ prefix,
     * so "song.ogg" maps to MIME_TYPE_MUSIC rather than the document type.
     */
    public String getMimeType(String filepath) {

        String mimetype = MIME_TYPE_GALLERY;
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        // Lowercasing makes "A.MP3" match "mp3". With no dot, lastIndexOf gives -1, so the whole
        // path becomes the extension and usually finds no type.
        String extension = filepath.substring(filepath.lastIndexOf(".")+1).toLowerCase();
        String mimetype_ext = mtm.getMimeTypeFromExtension(extension);

        if(mimetype_ext != null) {

            if(mimetype_ext.startsWith("audio/")
                    || mimetype_ext.startsWith("application/ogg")
                    || mimetype_ext.startsWith("application/x-ogg")) {

                mimetype = MIME_TYPE_MUSIC;
            } else if(mimetype_ext.startsWith("application/")
                    || mimetype_ext.startsWith("text/")) {

                mimetype = MIME_TYPE_THINKFREEMOBILE;
            } else if(mimetype_ext.startsWith("image/")) {
                mimetype = MIME_TYPE_GALLERY;

            } else if(mimetype_ext.startsWith("video/")) {
                mimetype = MIME_TYPE_MOVIE;

            } else {
                mimetype = MIME_TYPE_GALLERY;
            }
        }

        return mimetype;
    }

    /**
     * Content URIs are resolved through the media DATA column, and file URIs by dropping
     * everything up to the first slash. The path is returned only if it names an existing file;
     * otherwise the whole URI string after its first slash is tried. The result is null when both
     * fail or uri is null.
     */
    public String UriToPath( Uri uri ) {
        String path = null;
        if(uri!= null) {

            if (uri.getScheme().equalsIgnoreCase("content")) {
                String[] proj = { MediaStore.MediaColumns.DATA }; //query column
                Cursor cursor = mContext.getContentResolver().query(uri, proj, null, null, null);
                if (cursor == null){
                    Log.i(TAG, "cursor == null ");
                    return path;  //not process
                }
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    int idx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);    //path
                    path = cursor.getString(idx);
                }
                cursor.close();

            } else if (uri.getScheme().equalsIgnoreCase("file")) {
                path = uri.getPath().toString();
                int pos = path.indexOf("/");
                path = path.substring(pos + 1);
                Log.i(TAG, "UriToPath() : " + path);
            }

            // Each successful isFile(String) call also adds that file's length to mSize, and the
            // fallback runs only after a failure, so a resolved URI is counted once.
            if(isFile(path)) {
                return path;
            }else {
                path = uri.toString();
                int pos = path.indexOf("/");
                path = path.substring(pos + 1);
                if(isFile(path)) {
                    return path;
                }
            }
        }
        return null;
    }
    /**
     * Returns true only for an existing regular file, adding its length to mSize as it does. A
     * null path or a missing file returns false and leaves mSize unchanged.
     */
    public boolean isFile( String path ) {

        boolean bSendOK = false;

        if(path !=null ) {
            File file = new File(path);
            if( file.isFile() ){
                bSendOK = true;
            }else {
                return bSendOK;
            }
            if(DBG) Log.d(TAG, "isFile() : " + path);

            mSize += file.length();
        }else {
            return bSendOK;
        }
        return bSendOK;
    }

}
