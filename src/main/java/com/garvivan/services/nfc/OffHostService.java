package com.garvivan.services.nfc;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.garvivan.services.utils.InsufficientResourcesException;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

/**
 * This class represents an Off-Host service
 */
public class OffHostService implements Parcelable {

    /**
     * SE name.
     */
    
    /**
     * (U)SIM / Single (U)SIM or embedded SIM:
     * 
     * In case there are more than one (U)SIM or embedded SIM available on the device, the (U)SIM
     * may be referred to by suffixing SIM or eSIM with a sequence number: "SIM1", "SIM2", etc.
     */
    public static final String SIM = "SIM";
    /**
     * Removable UICC card.
     */
    public static final String SIM1 = "SIM1";
    public static final String SIM2 = "SIM2";
    /**
     * UICC soldered onto a device.
     */
    public static final String ESIM = "eSIM";
    public static final String ESIM1 = "eSIM1";
    public static final String ESIM2 = "eSIM2";
    /**
     * Embedded Secure Element.
     */
    public static final String ESE = "eSE";
    public static final String ESE1 = "eSE1";
    public static final String ESE2 = "eSE2";
    /**
     * Secure Access Point .
     */
    public static final String SAP = "SAP";

    /**
     * Api result
     */
    public static final int ERROR_NOT_SUPPORTED = -1;
    public static final int ERROR_NOT_ENABLED = -2;
    public static final int ERROR_NOT_ALLOWED = -3;
    public static final int ERROR_INVALID_PARAM = -4;
    public static final int ERROR_INSUFFICIENT_RESOURCE = -5;
    public static final int SUCCESS = 0;

    /**
     * AID group categories. An AID group must use one of them.
     */
    public static final String CATEGORY_PAYMENT = "payment";
    public static final String CATEGORY_OTHER = "other";

    /**
     * Service instance
     */
    private static INfcController mService = null;

    /**
     * App banner
     */
    private Drawable mBanner;
    /**
     * App description
     */
    private final String mDescription;
    /**
     *  SE location (see the SE names above)
     */
    private final String mSEName;
    /**
     * Group of AID
     */
    private final ArrayList<AidGroup> mAidGroup;

    /**
     * Data associated with the off-host service.
     */
    private final extraInfo mExtraInfo;

    /**
     * Data associated with the off-host service.
     *
     * @hide
     */
    public static class extraInfo implements Parcelable{

        /**
         * Package name of the service.
         */
        String packageName;

        /**
         * Virtual class name is a unique identifier of the service.
         * It's a composition of:
         * - className - class name used in the routing table to send commands
         * to the service. This virtual class name is passed in the Intent
         * that is sent to the service in case a service was selected in the
         * routing table.
         */
        String virtualClassName;

        /**
         * A real class name.
         */
        final String className;

        /**
         * Application unique key.
         */
        String mKey;

        /**
         * Constructor.
         *
         * @param key - (service instance id) by which the application can be identified.
         * @param packageName - package name.
         * @param className - real class name.
         * @param virtualClassName - virtual class name to send in Intent as a selected service.
         */
        public extraInfo(String key, String packageName,
                         String className, String virtualClassName) {
            super();
            mKey = key;
            this.packageName = packageName;
            this.className = className;
            this.virtualClassName = virtualClassName;
        }
        /**
         * Sets a key.
         *
         * @param key Identify the service
         */
        /**
        * @hide
        */
        public void setKey(String key) {
            mKey = key;
        }

        /**
         * Gets a key.
         *
         * @return key Identify the service
         */
        /**
        * @hide
        */
        public String getKey() {
            return mKey;
        }

        /**
         * Returns a package name.
         *
         * @return package name.
         */
        /**
        * @hide
        */
        public String getPackageName() {
            return packageName;
        }

        /**
         * Returns a virtual class name.
         *
         * @return a virtual class name.
         */
        /**
        * @hide
        */
        public String getVirtualClassName() {
            return virtualClassName;
        }

        /**
         * Updates a virtual class name
         *
         * @param className a virtual class name.
         */
        /**
        * @hide
        */
        public void setVirtualClassName(String className) {
            virtualClassName = className;
        }

        /**
         * Returns a class name.
         *
         * @return a class name.
         */
        /**
        * @hide
        */
        public String getClassName() {
            return className;
        }

        /**
        * @hide
        */
        @Override
        public boolean equals(Object obj) {

            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof extraInfo)) {
                return false;
            }
            extraInfo other = (extraInfo) obj;
            // A null field on this side is not compared, and mKey is never compared.
            if (virtualClassName != null) {
                if (!virtualClassName.equals(other.virtualClassName)) {
                    return false;
                }
            }
            if (packageName != null) {
                if (!packageName.equals(other.packageName)) {
                    return false;
                }
            }
            if (className != null) {
                if (!className.equals(other.className)) {
                    return false;
                }
            }
            return true;
        }

        /**
        * @hide
        */
        @Override
        public int hashCode() {
            return Objects.hash(virtualClassName, packageName, className);
        }

        /**
        * @hide
        */
        @Override
        public String toString() {
            return null;
        }

        /**
        * @hide
        */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
        * @hide
        */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (key, package, class, virtual name) must match the read order in
            // createFromParcel.
            dest.writeString(mKey);
            dest.writeString(packageName);
            dest.writeString(className);
            dest.writeString(virtualClassName);

        }

        /**
        * @hide
        */
        public static final Parcelable.Creator<extraInfo> CREATOR =
                new Parcelable.Creator<extraInfo>() {

                    @Override
                    public extraInfo createFromParcel(Parcel in) {
                        String key = in.readString();
                        String packageName = in.readString();
                        String className = in.readString();
                        String virtualClassName = in.readString();
                        return new extraInfo(key, packageName,
                                                className, virtualClassName);
                    }

                    @Override
                    public extraInfo[] newArray(int size) {
                        return new extraInfo[size];
                    }
                };
    }

    /**
     * Constructor
     */
    /**
     * @hide
     */
    public OffHostService(String description, String seName,
            String packageName,String className) {
        // The handle is static, so each new instance replaces the handle used by every other
        // instance.
        mService = getServiceInterface();
        mDescription = description;
        mSEName = seName;
        mBanner = null;
        // A random UUID without dashes gives a 32-character key. The virtual class name is
        // className + "." + key, so two services of the same class still get different virtual
        // names.
        String uniquekey = UUID.randomUUID().toString().replace("-","");
        mExtraInfo = new extraInfo(uniquekey ,packageName
                ,className,className+"."+uniquekey );
        mAidGroup = new ArrayList<>();
    }

    /**
     * Constructor
     */
    /**
     * @hide
     */
    public OffHostService(String description, String seName, Drawable banner, extraInfo extraInfo,
            ArrayList<AidGroup> listAid) {
        mService = getServiceInterface();
        mDescription = description;
        mSEName = seName;
        mBanner = banner;
        mExtraInfo = extraInfo;
        mAidGroup = listAid;
    }

    /**
     * Returns the SE Location.
     *
     * @return the seName
     */
    public String getLocation() {
        return mSEName;
    }

    /**
     * Helper to resize the input drawable to the requested size
     * 
     * @param image Drawable to resize
     * @return the drawable resized if needed
     */
    private Drawable resize(Drawable image) throws OutOfMemoryError{
        // Only BitmapDrawable banners are scaled. Other drawables are stored as they are.
        if (image != null && image instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) image).getBitmap();
            int sizeX = 1040;
            int sizeY = 384;

            /*
             * Scale to the fixed width, keeping the aspect ratio when the intrinsic size is known.
             */
            int width = image.getIntrinsicWidth();
            int height = image.getIntrinsicHeight();
            // The width is always 1040, and the height follows the aspect ratio. A 2080x960 image
            // gives ratio 2.1667 and height 480 (the cast truncates). When the intrinsic size is
            // unknown, the height stays at 384.
            if (width > 0 && height > 0) {
                float ratio = (float) width / height;
                sizeY = (int) (sizeX / ratio);
            }
            Bitmap bitmapResized;
            try {
                 // If memory runs out, the original unscaled drawable is kept instead of failing.
                 bitmapResized =  Bitmap.createScaledBitmap(b, sizeX, sizeY, false);
            }catch (OutOfMemoryError e){
                return image;
            }
            image = new BitmapDrawable(bitmapResized);
        }
        return image;
    }

    /**
     * Sets the banner. The image is resized to fit in the banner display
     * requirements if needed (AID list is displayed).
     * 
     * @param banner the banner to be displayed
     * @throws IllegalArgumentException is thrown if the input is null
     */
    public void setBanner(@NonNull Drawable banner) {
        if (banner == null) {
            throw new IllegalArgumentException("banner is null");
        }
        mBanner = resize(banner);
    }

    /**
     * Sets the banner as a resource Id. NFC.Controller gets the banner image from the
     * provided resource ID. The image is resized to fit in the banner display requirements
     * if needed (AID list is displayed).
     * 
     * @param resourceId the banner resource ID
     * @throws Resources.NotFoundException is thrown if it's impossible to get the image from the
     *             resourceId
     */
    public void setBanner(int resourceId) throws Resources.NotFoundException {
        // Resource ID 0 is rejected before calling the service.
        if (resourceId == 0) {
            throw new Resources.NotFoundException("an invalid identifier");
        }
        try {
            // The service loads the image from the package recorded in extraInfo.
            Bitmap bitmap = mService.getBanner(mExtraInfo.packageName, resourceId);
            if (bitmap == null) {
                throw new Resources.NotFoundException("an invalid identifier");
            }
            mBanner = resize(new BitmapDrawable(bitmap));
        } catch (Resources.NotFoundException e) {
            throw new Resources.NotFoundException("an invalid identifier");
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        } catch (Exception e) {
            throw new Resources.NotFoundException("an invalid identifier");
        }
    }

    /**
     * Gets the banner
     * 
     * @return the banner associated to this object or null if there is no one.
     */
    public @Nullable
    Drawable getBanner() {
        return mBanner;
    }

    /**
     * Clears the banner
     */
    /**
     * @hide
     */
    public void clearBanner() {
        this.mBanner = null;
    }

    /**
     * Gets the description of the off-host service.
     * 
     * @return the description.
     */
    public @NonNull
    String getDescription() {
        return mDescription;
    }

    /**
     * Gets an array of AID group belonging to this off-host service.
     * 
     * @return the list of AID group (null if none)
     */
    public @Nullable
    AidGroup[] getAidGroups() {
        AidGroup[] aidGroup = null;
        // Returns null, not an empty array, when there are no groups. The array holds the live
        // group objects.
        if (!mAidGroup.isEmpty()) {
            int lenth = mAidGroup.size();
            if (lenth != 0) {
                aidGroup = new AidGroup[lenth];
                for (int i = 0; i < lenth; i++) {
                    aidGroup[i] = mAidGroup.get(i);
                }
            }
        }
        return aidGroup;
    }

    /**
     * Defines the off-host service AID group card according to its category. The AID group of a
     * category is defined in the SE off-host service according to GP OPEN mechanisms.
     * 
     * @param description the aidGroup description
     * @param category the category of the aidGroup
     * @return the AID group
     * @throws IllegalArgumentException is thrown if the category is not supported or the
     *             description is null or empty.
     */
    public @NonNull
    AidGroup defineAidGroup(@NonNull String description, @NonNull String category) {
        // The category must exactly match "payment" or "other", and the description must not be
        // empty.
        if ((!CATEGORY_PAYMENT.equals(category) && !CATEGORY_OTHER.equals(category))
                || description == null
                || description.length() == 0) {
            throw new IllegalArgumentException("An illegal or inappropriate argument");
        }
        AidGroup aidGroup = new AidGroup(category, description);
        // The returned group belongs to this service's list, so adding AIDs to it changes what
        // commit sends.
        mAidGroup.add(aidGroup);
        return aidGroup;
    }

    /**
     * Removes an AID group from the off-host service.
     * 
     * @param aidGroup the AID group to remove
     * @throws IllegalArgumentException is thrown if the aidGroup is null.
     */
    public void deleteAidGroup(@NonNull AidGroup aidGroup) {
        if (aidGroup == null) {
            throw new IllegalArgumentException("An illegal or inappropriate argument");
        } else {
            // Matching uses AidGroup.equals, so the first group with equal contents is removed,
            // even if it is a different instance.
            for (AidGroup a : mAidGroup) {
                if (a.equals(aidGroup)) {
                    mAidGroup.remove(a);
                    // Needed to stop iterating after the removal. Continuing a for-each loop after
                    // changing the list throws ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * Stores the off-host service in the router table with the category, the type, and all AID
     * group defined.
     *
     * @throws InsufficientResourcesException is thrown if there is insufficient space in the
     *             routing table
     * @throws UnsupportedOperationException is thrown if this off-host service is defined
     *             through the Manifest file and thus cannot be updated.
     * @throws IllegalArgumentException is thrown if there is missing info service to commit or AID
     *             group belonging to the AID group list.
     */
    public void commit() throws InsufficientResourcesException {
        try {
            // The whole service, including banner and groups, is sent. ERROR_NOT_ALLOWED,
            // ERROR_INVALID_PARAM and ERROR_INSUFFICIENT_RESOURCE become exceptions. Any other
            // status returns without error.
            int ret_code = mService.commit(this);
            if (ret_code != ERROR_NOT_ALLOWED) {
                if (ret_code == ERROR_INVALID_PARAM) {
                    throw new IllegalArgumentException("An illegal or inappropriate argument");
                } else if (ret_code == ERROR_INSUFFICIENT_RESOURCE) {
                    throw new InsufficientResourcesException(
                            "Insufficient resources are available in the routing table");
                }
            } else {
                throw new UnsupportedOperationException(
                        "The service has been defined through the Manifest and cannot be committed");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
            throw new IllegalStateException("NFC service error", e);
        }
    }

    /**
     * Comparison
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof OffHostService)) {
            return false;
        }
        OffHostService other = (OffHostService) obj;
        if (mDescription != null) {
            if (!mDescription.equals(other.mDescription)) {
                return false;
            }
        }
        if (mSEName != null) {
            if (!mSEName.equals(other.mSEName)) {
                return false;
            }
        }
        // ArrayList.equals compares the groups by position using AidGroup.equals. Extra info and
        // banner are not part of equality.
        if (mAidGroup != null) {
            if (!mAidGroup.equals(other.mAidGroup)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDescription, mSEName);
    }

    @Override
    public String toString() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mDescription);
        dest.writeString(mSEName);
        // Extra info is written inline without a class name, so createFromParcel must call
        // extraInfo.CREATOR directly at this same position.
        mExtraInfo.writeToParcel(dest,	flags);
        // A presence byte comes before the bitmap, so the reader knows whether a banner follows.
        dest.writeByte((byte) (mBanner != null ? 1 : 0));
        if (mBanner != null) {
            Bitmap bitmap = toBitmap(mBanner);
            dest.writeParcelable(bitmap, flags);
        }
        // The count is written before the list. The reader reads the typed list only when the
        // count is positive.
        dest.writeInt(mAidGroup.size());
        if (mAidGroup.size() > 0) {
            dest.writeTypedList(mAidGroup);
        }
    }

    public static final Parcelable.Creator<OffHostService> CREATOR =
            new Parcelable.Creator<OffHostService>() {
        @Override
        public OffHostService createFromParcel(Parcel in) {
            String description = in.readString();
            String seName = in.readString();
            extraInfo info = extraInfo.CREATOR.createFromParcel(in);
            // Fields are read in the same order writeToParcel writes them.
            boolean hasBanner = in.readByte() != 0;
            Drawable banner = null;
            if (hasBanner) {
                try {                   
                    Bitmap bitmap = in.readParcelable(this.getClass()
                            .getClassLoader());
                    banner = new BitmapDrawable(bitmap);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "Can't read the banner because of out of memory!");
                    banner = null;
                }
            }
            ArrayList<AidGroup> listAid = new ArrayList<>();
            final int length = in.readInt();
            if (length > 0) {
                in.readTypedList(listAid, AidGroup.CREATOR);
            }

            return new OffHostService(description, seName, banner, info, listAid);
        }

        @Override
        public OffHostService[] newArray(int size) {
            return new OffHostService[size];
        }
    };

    /**
     * Helper to get a bitmap from any drawable
     */
    private static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w > 0 ? w : 1, h > 0 ? h : 1,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Helper to get an instance of the service
     * 
     * @return A handle to the binder interface for local side of service.
     */
    private static INfcController getServiceInterface() {
        /* get a handle to NFC service */
        IBinder b = ServiceManager.getService("nfccontroller");
        if (b == null) {
            return null;
        }
        return INfcController.Stub.asInterface(b);
    }

    private void attemptDeadServiceRecovery(Exception e) {
        Log.e(TAG, "NFC service dead - attempting to recover", e);
        INfcController service = getServiceInterface();
        if (service == null) {
            Log.e(TAG, "Could not retrieve NFC service during service recovery");
            /* nothing more can be done now */
            return;
        }
        mService = service;
    }

    /**
     * @hide
     */
    public extraInfo getExtraInfo() {
        return mExtraInfo;
    }

    /**
     * Log tag
     */
    private static final String TAG = "OffHostService";
}
