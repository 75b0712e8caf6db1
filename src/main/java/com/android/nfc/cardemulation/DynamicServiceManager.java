/*
 * Keeps the current user's dynamically added off-host card emulation services, persists them to an
 * XML file and PNG banner files in the app's files directory, and merges them with the static
 * services from RegisteredServicesCache when a package asks for its services. Add and delete calls
 * change an in-memory SparseArray keyed by user id, save or delete the service's banner, recompute
 * which dynamic entry matches the secure payment-default setting, rewrite the XML and then push
 * the change into RegisteredServicesCache. Three converters move a service between
 * ApduServiceInfo, OffHostService and the private LocalOffHostService, which adds the banner file
 * name, default flag, user id and uid. The Banner helper resizes, stores and caches banner images,
 * and XmlParser loads the cache at construction and writes it back after each change.
 */
package com.android.nfc.cardemulation;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.ApduServiceInfo;
import android.os.Debug;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.Xml;

import com.android.internal.util.FastXmlSerializer;
import com.garvivan.services.nfc.OffHostService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DynamicServiceManager {
    private static final String TAG = "DynamicServiceManager";
    // Debug
    private static final boolean DBG = Debug.isProductShip() != 1;

    /**
     * Captured once when the class is initialised, so every user-specific lookup here uses the
     * user who was current at that moment, whatever user switches happen later.
     */
    private static final int mUserId = ActivityManager.getCurrentUser();
    /**
     * Caps how many dynamic services the current user may hold across all packages;
     * addOrUpdateOffHostService rejects a new component once 20 exist, while replacing an existing
     * one is still allowed. The Banner memory cache uses the same number as its entry count.
     */
    private static final int MAX_SERVICE_SIZE = 20;

    private final RegisteredServicesCache mServiceCache;
    private final Context mContext;

    /**
     * User id to that user's dynamic services. The cached entries keep only a banner file name,
     * not the Drawable itself; images are attached to copies when they are handed out.
     */
    private final SparseArray<ArrayList<LocalOffHostService>> mDynamicServiceCache;

    private XmlParser mXmlParser = null;
    private Banner mBanner = null;
    /**
     * Serialises this class's calls into XmlParser.write and read; Banner has its own lock, and
     * XmlParser's methods are additionally synchronized on the parser object.
     */
    private final Object mLock = new Object();

    /**
     * Order matters: XmlParser and Banner must exist before the cache is loaded, and the list for
     * mUserId is created here even when the file is absent or empty.
     */
    public DynamicServiceManager(Context context, RegisteredServicesCache cache) {
        mContext = context;
        mServiceCache = cache;
        mXmlParser = new XmlParser(mContext);
        mBanner = new Banner(mContext);
        synchronized (mLock) {
            // A missing file gives an empty array, and an unparsable one is deleted after its
            // readable part is returned, so construction does not fail on bad storage.
            mDynamicServiceCache = mXmlParser.read();

            // Guarantees a non-null list for the current user; the methods that call get(mUserId)
            // iterate the result without a null check.
            final ArrayList<LocalOffHostService> services = mDynamicServiceCache.get(mUserId);
            if (services == null) {
                final ArrayList<LocalOffHostService> newServices = new ArrayList<LocalOffHostService>();
                mDynamicServiceCache.put(mUserId, newServices);
            }
        }
    }

    /**
     * Evicts the banner Drawables held in memory when the manager is garbage-collected; banner
     * files on disk are left in place.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        mBanner.clearDrawableFromMemCache();
    }

    /**
     * Dynamic services win: the first dynamic service of the package flagged default is returned
     * as a copy with its banner loaded; otherwise a copy of the package's static off-host service
     * whose component equals the NFC payment default setting is returned. A null package, or no
     * match in either list, yields null.
     */
    public OffHostService getDefaultOffHostService(String packageName) {
        LocalOffHostService defaultService = null;
        if (packageName != null) {
            // search default in dservice
            final ArrayList<LocalOffHostService> dServices = getDynamicServices(packageName);
            for (LocalOffHostService dService : dServices) {
                if (dService.isDefault()) {
                    // found default service in dServices
                    defaultService = dService.clone();
                    Drawable banner = mBanner.load(defaultService.getBannerName());
                    if (banner != null) {
                        defaultService.setBanner(banner);
                    }
                    if (DBG) Log.i(TAG, "dynamic default service " + defaultService.getComponent().toShortString());
                    return defaultService;
                }
            }
            // search default in sservice
            ComponentName defaultComponent = getDefaultServiceComponent();
            final ArrayList<LocalOffHostService> sServices = getStaticServices(packageName);
            for (LocalOffHostService service : sServices) {
                if (service.getComponent().equals(defaultComponent)) {
                    defaultService = service.clone();
                    if (DBG) Log.i(TAG, "static default service " + defaultService.getComponent().toShortString());
                    return defaultService;
                }
            }
            if (DBG) Log.i(TAG, "default service is null");
        }
        return defaultService;
    }

    /**
     * Static services come first, then clones of the dynamic ones with their banners loaded;
     * getStaticServices already drops components that are also dynamic, so a service is not listed
     * twice. A null package returns null, while a package with no services returns an empty list.
     */
    public ArrayList<OffHostService> getOffHostServices(String packageName) {
        ArrayList<OffHostService> services = null;
        if (packageName == null) {
            return services;
        }
        services = new ArrayList<OffHostService>();
        // get static services from RegisteredServicesCache
        final ArrayList<LocalOffHostService> sServices = getStaticServices(packageName);
        if (!sServices.isEmpty()) {
            services.addAll(sServices);
        }
        // get dynamic services from mDynamicServiceCache
        final ArrayList<LocalOffHostService> dServices = getDynamicServices(packageName);
        if (!dServices.isEmpty()) {
            for (LocalOffHostService index : dServices) {
                // Cloned so that attaching the banner Drawable does not put the image into the
                // cached entry.
                final LocalOffHostService service = index.clone();
                Drawable banner = mBanner.load(service.getBannerName());
                if (banner != null) {
                    service.setBanner(banner);
                }
                services.add(service);
            }
        }
        if (DBG) Log.i(TAG, packageName + " get " + services.size() + " service(s)");
        return services;
    }

    /**
     * Adds a dynamic service or replaces the one with the same package and virtual class name.
     * Returns false for a null service, a null package, or a new component when MAX_SERVICE_SIZE
     * entries already exist; otherwise it stores the banner as a PNG, recomputes the default,
     * rewrites the XML, updates RegisteredServicesCache and returns true.
     */
    public boolean addOrUpdateOffHostService(OffHostService service) {
        if (service == null) {
            return false;
        }
        final ArrayList<LocalOffHostService> services = mDynamicServiceCache.get(mUserId);
        LocalOffHostService sService = convert(service);
        if (sService.getPackageName() == null) {
            return false;
        }
        // Without a key the virtual class name defaults to the real class name, so the identity is
        // the plain service component; with a key, whatever virtual class name the extra info
        // carries is kept.
        if (sService.getKey() == null) {
            sService.setVirtualClassName(sService.getClassName());
        }
        sService.setUserId(mUserId);
        // The uid is looked up among installed applications, and -1 is stored when the package is
        // not found. XmlParser.read keeps only entries with a non-negative uid, so such an entry
        // does not come back after a reload.
        sService.setUid(getUid(sService.getPackageName()));
        // Identity of a dynamic service is package plus virtual class name, matching
        // LocalOffHostService.getComponent, so two entries for the same class with different
        // virtual names count as separate services.
        final ComponentName component = new ComponentName(
                sService.getPackageName(),
                sService.getVirtualClassName());
        // check size
        boolean exists = false;
        for (LocalOffHostService dService : services) {
            if (component.equals(dService.getComponent())) {
                exists = true;
                break;
            }
        }
        // The limit applies only to new components. Example: with 20 stored, adding a 21st
        // distinct component returns false, but re-adding one of the 20 passes and replaces it.
        if (!exists && services.size() >= MAX_SERVICE_SIZE) {
            return false;
        }
        // The old entry and its banner file and memory entry are removed before the new banner is
        // saved; the file name is built from package and key, so deleting after saving would
        // remove the new file whenever the key is unchanged.
        Iterator<LocalOffHostService> iterator = services.iterator();
        // delete banner if the same component exist
        while (iterator.hasNext()) {
            final LocalOffHostService dService = iterator.next();
            if (component.equals(dService.getComponent())) {
                mBanner.delete(dService.getBannerName());
                iterator.remove();
                break;
            }
        }
        // save banner
        final String bannerName = mBanner.save(sService.getPackageName(),
                sService.getKey(),
                sService.getBanner());
        // Null when the service has no banner or the built name would lie outside the files
        // directory; a null key appears as the text null inside the file name.
        sService.setBannerName(bannerName);

        // Only the name stays in the cache; readers reattach the Drawable on cloned copies.
        sService.clearBanner();
        services.add(sService);

        // Recomputes the default flag from the secure payment setting and rewrites the whole XML
        // file, which is the step that persists this change; it runs before
        // RegisteredServicesCache receives the converted ApduServiceInfo.
        updateDefaultDynamicService();
        // update RegisteredServicesCache
        mServiceCache.addOrUpdateDynamicService(mUserId, convert(sService));
        if (DBG) Log.i(TAG, "added service " + sService.getComponent().toShortString());
        return true;
    }

    /**
     * Removes the dynamic service named by the package and virtual class name in the argument's
     * extra info, deleting its banner. Returns false when the argument or its extra info is null,
     * when the current user's list is empty, or when nothing matches; on success it recomputes the
     * default, rewrites the XML and removes the component from RegisteredServicesCache.
     */
    public boolean deleteOffHostService(OffHostService service) {
        if (service == null || service.getExtraInfo() == null) {
            return false;
        }
        // component
        final ComponentName component = new ComponentName(
                service.getExtraInfo().getPackageName(),
                service.getExtraInfo().getVirtualClassName());
        final ArrayList<LocalOffHostService> services = mDynamicServiceCache.get(mUserId);
        boolean hasService = false;

        if (!services.isEmpty()) {
            Iterator<LocalOffHostService> iterator = services.iterator();
            while (iterator.hasNext()) {
                final LocalOffHostService dService = iterator.next();
                if (component.equals(dService.getComponent())) {
                    mBanner.delete(dService.getBannerName());
                    iterator.remove();
                    hasService = true;
                    break;
                }
            }

            if (!hasService) {
                if (DBG) Log.w(TAG, "failed to delete the service " + component.toShortString());
                return false;
            }

            // The default is recalculated because the removed entry may have carried the default
            // flag; this call also writes the XML file.
            updateDefaultDynamicService();
            // delete in RegisteredServicesCache
            mServiceCache.deleteDynamicService(mUserId, component);
            if (DBG) Log.i(TAG, "deleted service " + component.toShortString());
            return true;
        }
        return false;
    }

    /**
     * Delete all the dynamic services of a package
     */
    void deleteDynamicServices(String packageName) {
        // A null package is ignored. Unlike the single delete, every matching entry is removed
        // rather than only the first, and default flags are not recalculated before the file is
        // written.
        if (packageName == null) {
            return;
        }
        final ArrayList<LocalOffHostService> services = mDynamicServiceCache.get(mUserId);
        // Nothing is written when the user's list is already empty.
        if (!services.isEmpty()) {
            final Iterator<LocalOffHostService> iterator = services.iterator();
            while(iterator.hasNext()) {
                final LocalOffHostService service = iterator.next();
                if (packageName.equals(service.getPackageName())) {
                    mBanner.delete(service.getBannerName());
                    iterator.remove();
                }
            }
            if (DBG) Log.i(TAG, "remain " + services.size() + " service(s)");
            // write xml
            synchronized (mLock) {
                mXmlParser.write(mDynamicServiceCache);
            }
        }
    }

    /**
     * Load all the dynamic services of the current user as ApduServiceInfo
     */
    ArrayList<ApduServiceInfo> loadAllDynamicServices() {
        // Rebuilds the list on every call, converting each cached entry with its banner file name,
        // uid and virtual class name.
        final ArrayList<LocalOffHostService> services = mDynamicServiceCache.get(mUserId);
        final ArrayList<ApduServiceInfo> service = new ArrayList<ApduServiceInfo>();
        for (LocalOffHostService index : services) {
            final ApduServiceInfo sService = convert(index);
            if (sService != null) {
                service.add(sService);
            }
        }
        if (DBG) Log.i(TAG, "loaded " + service.size() + " service(s)");
        return service;
    }

    /**
     * Update the default dynamic service and write the cache to xml
     * @param component described the default service
     */
    void updateDefaultDynamicService(ComponentName component) {
        // This method sets at most one flag, so clearing stops at the first flagged entry; then
        // the entry whose component equals the argument gets the flag, and a null component
        // matches nothing, leaving no dynamic default. Example: with A flagged and component B, A
        // is cleared, B is set and the file is rewritten.
        final ArrayList<LocalOffHostService> services = mDynamicServiceCache.get(mUserId);
        if (!services.isEmpty()) {
            Iterator<LocalOffHostService> iterator = services.iterator();
            // Clear the default service
            while(iterator.hasNext()) {
                final LocalOffHostService service = iterator.next();
                if (service.isDefault()) {
                    service.setDefaultService(false);
                    break;
                }
            }
            // Set the new default service
            iterator = services.iterator();
            while (iterator.hasNext()) {
                final LocalOffHostService service = iterator.next();
                if (service.getComponent().equals(component)) {
                    service.setDefaultService(true);
                    break;
                }
            }
            synchronized (mLock) {
                mXmlParser.write(mDynamicServiceCache);
            }
            if (DBG && component != null) Log.i(TAG, "updated default service to " + component.toShortString());
        } else {
            // The file is still rewritten, so a deletion that emptied the list reaches disk.
            if (DBG) Log.w(TAG, "ignore updating default service because list is empty");
            // write xml
            synchronized (mLock) {
                mXmlParser.write(mDynamicServiceCache);
            }
        }
    }

    /**
     * Match the dynamic services with the default payment component, then update the dynamic default service
     */
    private void updateDefaultDynamicService() {
        // find the default payment component
        final ComponentName component = getDefaultServiceComponent();
        // check dynamic services
        final ArrayList<LocalOffHostService> dServices = mDynamicServiceCache.get(mUserId);
        // Returns at the first dynamic service whose component equals the payment default; when
        // none does, passing null clears the flagged entry. Example: the setting names
        // pkg/VirtualA and the list holds pkg/VirtualA, so that entry becomes default; if the
        // setting names a static service, no dynamic entry is default.
        for (LocalOffHostService service : dServices) {
            if (service.getComponent().equals(component)) {
                // default is a dynamic service
                updateDefaultDynamicService(component);
                return;
            }
        }
        // default is not a dynamic service
        updateDefaultDynamicService(null);
    }

    /**
     * Get all the static off-host services, it must not contains any items from dynamic list
     */
    private ArrayList<LocalOffHostService> getStaticServices(String packageName) {
        // Scans every registered service of the user and keeps this package's ones; the package
        // name must not be null.
        final ArrayList<ApduServiceInfo> services = new ArrayList<ApduServiceInfo>();
        for (ApduServiceInfo service : mServiceCache.getServices(mUserId)) {
            if (packageName.equals(service.getComponent().getPackageName())) {
                services.add(service);
            }
        }

        // Used to skip registered entries that are really dynamic services, since
        // addOrUpdateOffHostService also pushes each dynamic service into RegisteredServicesCache.
        final ArrayList<ComponentName> dServices = getDynamicServicesComponent(packageName);
        final ArrayList<ApduServiceInfo> sService = new ArrayList<ApduServiceInfo>();

        for (ApduServiceInfo service : services) {
            // On-host services are excluded, so only off-host ones are returned.
            if (service.isOnHost()) {
                continue;
            }
            boolean isDynamic = false;
            // With no dynamic services in the package, every off-host service is static and the
            // inner comparison is skipped.
            if (dServices.isEmpty()) {
                sService.add(service);
                continue;
            }
            for (ComponentName dservice : dServices) {
                if (service.getComponent().equals(dservice)) {
                    isDynamic = true;
                    break;
                }
            }
            if (!isDynamic) {
                sService.add(service);
            }
        }

        final ArrayList<LocalOffHostService> service = new ArrayList<LocalOffHostService>();
        // Convert Static Service object
        for (ApduServiceInfo sservice : sService) {
            // Each conversion loads the banner through the PackageManager, so these entries carry
            // Drawables directly, unlike the cached dynamic entries.
            service.add(convert(sservice));
        }
        return service;
    }

    /**
     * Get all the dynamic services of a package
     */
    private ArrayList<LocalOffHostService> getDynamicServices(String packageName) {
        // Returns the cached objects themselves, not copies; callers that attach banners clone
        // them first.
        final ArrayList<LocalOffHostService> services = mDynamicServiceCache.get(mUserId);
        final ArrayList<LocalOffHostService> dServices = new ArrayList<LocalOffHostService>();
        for (LocalOffHostService service : services) {
            if (packageName.equals(service.getPackageName())) {
                dServices.add(service);
            }
        }
        return dServices;
    }
    /**
     * Get all the dynamic services componentName
     */
    private ArrayList<ComponentName> getDynamicServicesComponent(String packageName) {
        final ArrayList<LocalOffHostService> dService = mDynamicServiceCache.get(mUserId);
        final ArrayList<ComponentName> components = new ArrayList<ComponentName>();
        for(LocalOffHostService service : dService) {
            if (packageName.equals(service.getPackageName())) {
                components.add(service.getComponent());
            }
        }
        return components;
    }

    /**
     * Reads the secure NFC payment default, stored as a flattened component string; it yields null
     * when the setting is unset, and unflattenFromString gives null for text without a slash.
     */
    private ComponentName getDefaultServiceComponent() {
        String defaultService = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.NFC_PAYMENT_DEFAULT_COMPONENT);
        ComponentName component = defaultService != null ?
                ComponentName.unflattenFromString(defaultService) : null;
        return component;
    }

    /**
     * Convert a ApduServiceInfo to LocalOffHostService
     */
    private LocalOffHostService convert(ApduServiceInfo sService) {
        // Secure element id 1 maps to eSE1, 2 to SIM1, and any other id to DH; the reverse convert
        // maps eSE1 to eSE and SIM1 to SIM.
        String seName = "DH";
        int seId = sService.getSEInfo().getSeId();
        if (seId == 1) {
            seName = "eSE1";
        } else if (seId == 2) {
            seName = "SIM1";
        }
        final LocalOffHostService service = new LocalOffHostService(
                sService.getDescription(),
                seName,
                sService.getComponent());
        // banner
        Drawable banner = sService.loadBanner(mContext.getPackageManager());
        // The banner comes from the registered service's resources via the PackageManager and is
        // set only when present.
        if (banner != null) {
            service.setBanner(banner);
        }
        // aid group
        ArrayList<AidGroup> groups = sService.getAidGroups();
        // A service without AID groups is returned with only description, location, component and
        // banner.
        if (groups == null || groups.isEmpty()) {
            return service;
        }
        // aid
        for (AidGroup sGroup : groups) {
            final String category = sGroup.getCategory();
            // Missing or empty group descriptions are replaced with the literal placeholder, so
            // defineAidGroup always receives a non-empty description.
            String description = "description";
            if (sGroup.getDescription() != null && sGroup.getDescription().length() > 0) {
                description = sGroup.getDescription();
            }
            // Called with the description first and the category second, the same order
            // createAidGroupFromXml uses when reading the file.
            final com.garvivan.services.nfc.AidGroup group =
                    service.defineAidGroup(description,
                    category);
            List<String> sAid = sGroup.getAids();
            if (sAid != null && !sAid.isEmpty()) {
                for (String aid : sAid) {
                    group.addNewAid(aid);
                }
            }
        }
        return service;
    }

    /**
     * Convert a LocalOffHostService to ApduServiceInfo
     */
    private ApduServiceInfo convert(LocalOffHostService service) {
        // Builds the ApduServiceInfo that RegisteredServicesCache receives; its component uses the
        // virtual class name, matching LocalOffHostService.getComponent and the component
        // deleteOffHostService passes on.
        final String description = service.getDescription();
        final com.garvivan.services.nfc.AidGroup[] groups = service.getAidGroups();
        final ArrayList<AidGroup> aidGroups = new ArrayList<AidGroup> ();
        // for all the aid group
        if (groups != null && groups.length > 0) {
            for (com.garvivan.services.nfc.AidGroup group : groups) {
                // category: "payment", "other"
                // description: "description"
                // AIDs: "A000000000001", ...
                String[] list = group.getAids();
                // Groups without AIDs are dropped, so the ApduServiceInfo never receives an empty
                // group.
                if (list == null || list.length == 0) {
                    continue;
                }
                final ArrayList<String> aids = new ArrayList<String>();
                for (String index : list) {
                    aids.add(index);
                }
                final AidGroup aidGroup = new AidGroup(aids,
                        group.getCategory(),
                        group.getDescription());
                aidGroups.add(aidGroup);
            }
        }
        // Location names other than SIM1 and eSE1, including DH, pass through unchanged.
        String seName = service.getLocation();
        if ("SIM1".equals(seName)) {
            seName = "SIM";
        } else if ("eSE1".equals(seName)) {
            seName = "eSE";
        }
        final ApduServiceInfo info = new ApduServiceInfo(description, aidGroups,
                service.getBannerName(),
                service.getUid(),
                seName,
                service.getPackageName(),
                service.getVirtualClassName(),
                true);
        return info;
    }

    /**
     * Convert an OffHostService to LocalOffHostService
     */
    private LocalOffHostService convert(OffHostService service) {
        // The groups array is copied into a new list; the group objects, banner and extra info
        // themselves are passed along as references.
        ArrayList<com.garvivan.services.nfc.AidGroup> groups =
                new ArrayList<com.garvivan.services.nfc.AidGroup> ();
        final com.garvivan.services.nfc.AidGroup[] aidGroups = service.getAidGroups();
        if (aidGroups != null && aidGroups.length > 0) {
            for(com.garvivan.services.nfc.AidGroup group : aidGroups) {
                groups.add(group);
            }
        }
        return new LocalOffHostService(service.getDescription(),
                service.getLocation(), service.getBanner(), service.getExtraInfo(), groups);
    }

    /**
     * Linear scan of all installed applications for a matching package name; returns -1 when the
     * package is null or not found, the list is empty, or any exception is thrown.
     */
    private int getUid(String packageName) {
        int uid = -1;
        try {
            if (packageName == null) {
                return uid;
            }
            final PackageManager pm = mContext.getPackageManager();
            if (pm != null) {
                final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                if (packages == null || packages.isEmpty()) {
                    return uid;
                }
                for (ApplicationInfo app : packages) {
                    if (packageName.equals(app.packageName)) {
                        uid = app.uid;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uid;
    }

    /**
     * Prints only the current user's cached services, each followed by a blank line.
     */
    void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("DynamicServiceManager cache:");

        final ArrayList<LocalOffHostService> services = mDynamicServiceCache.get(mUserId);
        for (LocalOffHostService service : services) {
            service.dump(fd, pw, args);
            pw.println("");
        }
        pw.println("");
    }

    // Banner management
    private static class Banner {
        /**
         * Banner files live in the app's files directory under names built from package and key,
         * and decoded images are held in an LruCache keyed by that file name.
         */
        private final Context mContext;
        /**
         * Sized by entry count, since sizeOf is not overridden: at most MAX_SERVICE_SIZE
         * Drawables, least recently used evicted first.
         */
        private final LruCache<String, Drawable> mMemoryCache;

        /**
         * Guards writing and deleting banner files.
         */
        private final Object mLock = new Object();

        Banner(Context context) {
            mContext = context;
            mMemoryCache = new LruCache<String, Drawable>(MAX_SERVICE_SIZE);
        }

        /**
         * Add the Banner to memory
         */
        private void addDrawableToMemCache(String key, Drawable bitmap) {
            mMemoryCache.remove(key);
            mMemoryCache.put(key, bitmap);
        }
        /**
         * Get the banner from memCache
         */
        private Drawable getDrawableFromMemCache(String key) {
            return mMemoryCache.get(key);
        }
        /**
         * Delete the banner in memCache
         */
        private void deleteDrawableFromMemCache(String key) {
            mMemoryCache.remove(key);
        }
        /**
         * delete the memory cache
         */
        private void clearDrawableFromMemCache() {
            // Empties the memory cache only; files on disk are untouched.
            mMemoryCache.evictAll();
        }
        /**
         * Resize a bitmap image to a width of 1040, keeping its aspect ratio
         * (1040x384 if the size is unknown)
         * @param image to be resize
         * @return resized image
         */
        private Drawable resize(Drawable image) throws OutOfMemoryError, Exception  {
            // Only BitmapDrawables are scaled; any other Drawable, or null, is returned unchanged.
            if (image != null && image instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) image).getBitmap();

                int width = image.getIntrinsicWidth();
                int height = image.getIntrinsicHeight();

                // Width is fixed at 1040 and height follows the aspect ratio; 384 is the fallback
                // when the intrinsic size is unknown.
                int sizeX = 1040;
                int sizeY = 384;

                // Zero or negative intrinsic sizes keep the fallback and avoid dividing by a zero
                // height.
                if (width > 0 && height > 0) {
                    float ratio = (float) width / height;
                    // Example: a 2000x1000 image gives ratio 2.0 and height 520; a 500x1000 image
                    // gives ratio 0.5 and height 2080, so tall images grow taller.
                    sizeY = (int) (sizeX / ratio);
                }

                Bitmap bitmapResized = null;
                try {
                    // The final false turns off bilinear filtering. Errors are rethrown to save,
                    // which catches them and keeps the unscaled banner.
                    bitmapResized = Bitmap.createScaledBitmap(bitmap, sizeX, sizeY, false);
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Exception e) {
                    throw e;
                }
                // Wrapped with the app's resources so the new drawable takes their display
                // density.
                image = new BitmapDrawable(mContext.getResources(), bitmapResized);
            }
            return image;
        }
        /**
         * Save banner's bitmap as png
         * @param packageName package of the service
         * @param key key of the service
         * @param banner banner to be saved
         * @return banner's name
         */
        String save(String packageName, String key, Drawable banner) {
            // Returns null without writing when the package or banner is null.
            if (packageName == null || banner == null) {
                return null;
            }
            // A failed resize is printed and the original banner is saved instead.
            try {
                banner = resize(banner);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: package com.example.pay and key k1 give banner_com_example_pay_k1.png, so
            // each package and key pair owns one file and saving again overwrites it.
            String bannerName = "banner_" + packageName.replace('.', '_') + "_" + key + ".png";
            // Rejects any name whose canonical path is not directly in the files directory, such
            // as one whose key contains a path separator.
            if (!isInFilesDir(bannerName)) {
                Log.e(TAG, "invalid banner name");
                return null;
            }
            Bitmap bitmap = ((BitmapDrawable) banner).getBitmap();
            synchronized (mLock) {
                try {
                    final FileOutputStream out = mContext.openFileOutput(
                            bannerName, Context.MODE_WORLD_READABLE);
                    try {
                        // The quality value is ignored for PNG, which is lossless.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returned whether or not the write succeeded; load returns null for a name whose file
            // cannot be decoded.
            return bannerName;
        }

        /**
         * Get a banner by name from mem_cache or file
         * @param bannerName banner name
         * @return banner of the service
         */
        Drawable load(String bannerName) {
            // Looks in the memory cache first, then decodes the file from the files directory;
            // returns null for a null name or on any error.
            Drawable drawable = null;
            if (bannerName == null) {
                return drawable;
            }
            try {
                // A hit returns the cached Drawable object itself, shared between callers.
                drawable = getDrawableFromMemCache(bannerName);
                if (drawable == null) {
                    final String path = mContext.getFileStreamPath(bannerName).getAbsolutePath();
                    // createFromPath returns null when the file is missing or cannot be decoded.
                    drawable = Drawable.createFromPath(path);
                    // LruCache.put throws on a null value, which the catch below absorbs, so a
                    // missing file is tried again from disk on each call.
                    addDrawableToMemCache(bannerName, drawable);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawable;
        }

        /**
         * Delete a banner from storage
         * @param bannerName banner file name
         */
        void delete(String bannerName) {
            // A null name is ignored. The memory entry is dropped even when the name fails the
            // directory check; only the file deletion depends on it.
            if (bannerName == null) {
                return;
            }
            // Held across both steps so a save of the same name cannot run in between.
            synchronized (mLock) {
                // del from mem_cache
                deleteDrawableFromMemCache(bannerName);
                // del from file
                if (!isInFilesDir(bannerName)) {
                    return;
                }
                // File.delete reports failure by returning false, and that result is ignored.
                File file = new File(mContext.getFilesDir(), bannerName);
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Check that a banner name denotes a file directly inside the files dir
         * @param name banner file name
         * @return true if the file lies directly in the files dir
         */
        private boolean isInFilesDir(String name) {
            try {
                // Canonical paths resolve '..' and symbolic links, so the check compares where the
                // file really lies with the real files directory. Example: banner_a.png resolves
                // to a direct child and passes; a/../../b.png resolves outside and fails.
                final File dir = mContext.getFilesDir().getCanonicalFile();
                final File file = new File(dir, name).getCanonicalFile();
                // Only a direct child passes; a file in a subdirectory fails too, as does any
                // IOException.
                return dir.equals(file.getParentFile());
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Carries the banner file name, default flag, user id and uid with the service data; package,
     * class, virtual class and key are read through getExtraInfo(), so those getters need a
     * non-null extra info.
     */
    private static class LocalOffHostService extends OffHostService implements Cloneable{
        private String bannerName = null;
        private boolean isDefault = false;
        private int userId = 0;
        private int uid = 0;

        /**
         * Used when converting a registered ApduServiceInfo: the virtual class name equals the
         * real class name, so getComponent equals the registered component.
         */
        LocalOffHostService(String description, String seName, ComponentName component) {
            super(description, seName,
                    component.getPackageName(),
                    component.getClassName());
            setVirtualClassName(component.getClassName());
        }

        /**
         * Used for caller-supplied services and clones; virtual class name and key come from the
         * given extra info.
         */
        LocalOffHostService(String description, String seName, Drawable banner,
                extraInfo info, ArrayList<com.garvivan.services.nfc.AidGroup> group) {
            super(description, seName, banner, info, group);
        }

        /**
         * Used by XmlParser.read; the caller sets key and virtual class name afterwards.
         */
        LocalOffHostService(String description, String seName,
                String packageName, String className, boolean isDefault,
                int userId, int uid, String bannerName) {
            super(description, seName, packageName, className);
            this.isDefault = isDefault;
            this.userId = userId;
            this.uid = uid;
            this.bannerName = bannerName;
        }

        String getBannerName() {
            return bannerName;
        }

        void setBannerName(String bannerName) {
            this.bannerName = bannerName;
        }

        boolean isDefault() {
            return isDefault;
        }

        void setDefaultService(boolean isDefault) {
            this.isDefault = isDefault;
        }

        int getUserId() {
            return userId;
        }

        void setUserId(int userId) {
            this.userId = userId;
        }

        int getUid() {
            return uid;
        }

        void setUid(int uid) {
            this.uid = uid;
        }

        String getPackageName() {
            return getExtraInfo().getPackageName();
        }

        String getClassName() {
            return getExtraInfo().getClassName();
        }

        String getVirtualClassName() {
            return getExtraInfo().getVirtualClassName();
        }

        void setVirtualClassName(String virtualName) {
            getExtraInfo().setVirtualClassName(virtualName);
        }

        String getKey() {
            return getExtraInfo().getKey();
        }

        void setKey(String key) {
            getExtraInfo().setKey(key);
        }

        /**
         * Built fresh on each call from package and virtual class name, so comparisons must use
         * equals.
         */
        ComponentName getComponent() {
            return new ComponentName(
                    getPackageName(),
                    getVirtualClassName());
        }

        void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            pw.println("    " + getComponent());
            pw.println("    location: " + getLocation());
            pw.println("    description: " + getDescription());
            pw.println("    default: " + isDefault());
            pw.println("    key: " + getKey() + ", uid: " + getUid() + ", userid: " + getUserId());
            if (getAidGroups() != null) {
                for (com.garvivan.services.nfc.AidGroup aidgroup : getAidGroups()) {
                    pw.println("    aid groups: ");
                    pw.println("        category: " + aidgroup.getCategory());
                    pw.println("        description: " + aidgroup.getDescription());
                    if (aidgroup.getAids() != null) {
                        for (String aid : aidgroup.getAids()) {
                            pw.println("            aid: " + aid);
                        }
                    }
                }
            }
        }

        /**
         * Produces a new object with its own group list and the same banner file name, default
         * flag, uid and user id; the group objects are shared with the source, and callers attach
         * Drawables to the copy rather than the cached entry.
         */
        @Override
        public LocalOffHostService clone() {
            final ArrayList<com.garvivan.services.nfc.AidGroup> groups = new ArrayList<com.garvivan.services.nfc.AidGroup>();
            com.garvivan.services.nfc.AidGroup[] list = getAidGroups();
            if (list != null && list.length > 0) {
                for (com.garvivan.services.nfc.AidGroup group : list) {
                    groups.add(group);
                }
            }
            final LocalOffHostService service = new LocalOffHostService(getDescription(),
                    getLocation(), getBanner(), getExtraInfo(), groups);
            service.setBannerName(getBannerName());
            service.setDefaultService(isDefault());
            service.setUid(getUid());
            service.setUserId(getUserId());
            return service;
        }
    }

    // XML Parser
    private static class XmlParser {
        /**
         * Stores every user's dynamic services in one dynamic_services.xml in the files directory,
         * through AtomicFile so a failed write leaves the previous file in place.
         */
        private static final String TAG = "DynamicServiceXmlManager";
        private static final String FILE_NAME = "dynamic_services.xml";
        private static final String XML_INDENT_OUTPUT_FEATURE =
            "http://xmlpull.org/v1/doc/features.html#indent-output";

        private final Context mContext;
        private final AtomicFile mFile;

        XmlParser(Context context) {
            mContext = context;
            final File dataDir = mContext.getFilesDir();
            // The file itself is created by the first write; construction only names it.
            mFile = new AtomicFile(new File(dataDir, FILE_NAME));
        }

        /**
         * Write the dynamic service cache list to xml file
         * @param cache service cache list
         * @return success or fail
         */
        synchronized boolean write(SparseArray<ArrayList<LocalOffHostService>> cache) {
            // Rewrites the whole file on each call. Layout: a services root, one service element
            // per entry carrying its attributes, and under it aid-group elements holding aid
            // elements with a value attribute.
            FileOutputStream fos = null;
            try {
                // startWrite returns a stream to new output; the previous file stays until
                // finishWrite.
                fos = mFile.startWrite();
                // write to file
                final XmlSerializer out = new FastXmlSerializer();
                out.setOutput(fos, "utf-8");
                out.startDocument(null, true);
                out.setFeature(XML_INDENT_OUTPUT_FEATURE, true);

                out.startTag(null, "services");
                // Every user's list is written, not just the current one, so other users' entries
                // survive a rewrite.
                for (int i = 0; i < cache.size(); i++) {
                    final ArrayList<LocalOffHostService> services = cache.valueAt(i);
                    final Iterator<LocalOffHostService> iterator = services.iterator();

                    while (iterator.hasNext()) {
                        final LocalOffHostService dService = iterator.next();
                        out.startTag(null, "service");

                        out.attribute(null, "default", dService.isDefault() ? "true" : "false");
                        out.attribute(null, "package", dService.getPackageName());
                        out.attribute(null, "class", dService.getClassName());
                        out.attribute(null, "virtual-class", dService.getVirtualClassName());
                        out.attribute(null, "key", dService.getKey());
                        out.attribute(null, "location", dService.getLocation());
                        String bannerName = dService.getBannerName();
                        // A null banner name is written as an empty string and read back as null.
                        if (bannerName == null) bannerName = "";
                        out.attribute(null, "banner", bannerName);
                        out.attribute(null, "description", dService.getDescription());
                        out.attribute(null, "userid", Integer.toString(dService.getUserId()));
                        out.attribute(null, "uid", Integer.toString(dService.getUid()));

                        if (dService.getAidGroups() != null) {
                            for (com.garvivan.services.nfc.AidGroup aidgroup : dService.getAidGroups()) {
                                out.startTag(null, "aid-group");
                                out.attribute(null, "category", aidgroup.getCategory());
                                out.attribute(null, "description", aidgroup.getDescription());

                                if (aidgroup.getAids() != null) {
                                    for (String aid : aidgroup.getAids()) {
                                        out.startTag(null, "aid");
                                        out.attribute(null, "value", aid);
                                        out.endTag(null, "aid");
                                    }
                                }
                                out.endTag(null, "aid-group");
                            }
                        }
                        out.endTag(null, "service");
                    }
                }
                out.endTag(null, "services");
                out.endDocument();
                // finishWrite commits the new file; on an exception failWrite discards the partial
                // output.
                mFile.finishWrite(fos);

                if (DBG) Log.i(TAG, "success writing services");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "error writing services", e);
                if (fos != null) {
                    mFile.failWrite(fos);
                }
            }
            return false;
        }

        /**
         * Read the dynamic service cache list from xml file
         * @return a dynamic service cache list
         */
        synchronized SparseArray<ArrayList<LocalOffHostService>> read() {
            // list of services cache
            final SparseArray<ArrayList<LocalOffHostService>> dServices =
                    new SparseArray<ArrayList<LocalOffHostService>>();
            FileInputStream fis = null;
            try {
                // A missing file is normal before the first write and yields an empty cache
                // without deleting anything.
                if (!mFile.getBaseFile().exists()) {
                    Log.w(TAG, "services file does not exist.");
                    return dServices;
                }
                // read from file
                fis = mFile.openRead();
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fis, null);

                // Advances to the first start tag; if it is not services, nothing is read and an
                // empty cache is returned.
                int eventType = parser.getEventType();
                String tagName;
                // Start Document
                while (eventType != XmlPullParser.START_TAG
                        && eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = parser.next();
                }
                // uid, userId and inService carry state from a service start tag to its end tag
                // and are reset at each end tag, so one entry's values do not leak into the next.
                if ("services".equals(parser.getName())) {
                    String packageName = null;
                    int userId = -1;
                    int uid = -1;
                    boolean inService = false;

                    LocalOffHostService service = null;
                    // <services> tag encountered
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        tagName = parser.getName();

                        if (eventType == XmlPullParser.START_TAG) {
                            // <service> tag
                            if ("service".equals(tagName) && parser.getDepth() == 2) {
                                // read data with service attribute
                                final String isDefault = parser.getAttributeValue(null, "default");
                                // Only service elements directly under the root, at depth 2, start
                                // an entry.
                                packageName = parser.getAttributeValue(null, "package");
                                final String className = parser.getAttributeValue(null, "class");
                                final String virtualClassName = parser.getAttributeValue(null,
                                        "virtual-class");
                                final String key = parser.getAttributeValue(null, "key");
                                final String location = parser.getAttributeValue(null, "location");
                                String bannerName = parser.getAttributeValue(null, "banner");
                                // Turns the empty string that write stores back into null.
                                if ("".equals(bannerName)) bannerName = null;
                                final String description = parser.getAttributeValue(null, "description");
                                final String userid = parser.getAttributeValue(null, "userid");
                                final String serviceUid = parser.getAttributeValue(null, "uid");
                                // check to make sure
                                if (packageName == null || className == null
                                        || virtualClassName == null
                                        || userid == null || serviceUid == null) {
                                    Log.e(TAG, "invalid service attributes");
                                } else {
                                    // inService becomes true only when both numbers parse, and it
                                    // decides whether aid groups are read into this entry.
                                    try {
                                        uid = Integer.parseInt(serviceUid);
                                        userId = Integer.parseInt(userid);
                                        inService = true;
                                    } catch (NumberFormatException e) {
                                        Log.e(TAG, "could not parse service uid");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The entry is created even when attributes are missing; it is
                                // kept only if the end tag finds a non-null package and a
                                // non-negative uid.
                                service = new LocalOffHostService(description, location,
                                        packageName,
                                        className,
                                        "true".equals(isDefault),
                                        userId,
                                        uid,
                                        bannerName);
                                // Key and virtual class name are set afterwards because this
                                // constructor takes only the real class name.
                                service.setKey(key);
                                service.setVirtualClassName(virtualClassName);
                            }

                            // <aid-group> tag
                            if ("aid-group".equals(tagName) && parser.getDepth() == 3) {
                                // Aid groups are read only at depth 3, directly under a service
                                // whose attributes parsed.
                                if (inService) {
                                    // create aid group from xml
                                    if (!createAidGroupFromXml(parser, service)) {
                                        Log.e(TAG, "could not parse aid group.");
                                    }
                                }
                            }

                        } else if (eventType == XmlPullParser.END_TAG) {
                            // </service> tag
                            if ("service".equals(tagName)) {
                                // add all the services in the cache
                                if (packageName != null && uid >= 0) {
                                    // The user bucket comes from the uid, not the stored userid
                                    // attribute: UserHandle.getUserId divides by the per-user uid
                                    // range, so uid 1010123 gives user 10.
                                    userId = UserHandle.getUserId(uid);
                                    final ArrayList<LocalOffHostService> cache = findOrCreateService(dServices, userId);
                                    // Add the service to cache
                                    cache.add(service);
                                }
                                // reset service attributes
                                userId = -1;
                                uid = -1;
                                inService = false;
                            }
                        }
                        // createAidGroupFromXml returns with the parser on the first event
                        // shallower than the aid-group, and this next() moves past that event.
                        eventType = parser.next();
                    }
                }
            } catch (Exception e) {
                // Any parse or I/O error deletes the file and returns the services read up to that
                // point, so the next write starts a fresh file.
                Log.e(TAG, "could not parse services file, trashing.", e);
                // error parsing the file, delete the file
                mFile.delete();
            } finally {
                // The input stream is closed on every path, including early returns.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (DBG) Log.i(TAG, "success reading service(s)");
            return dServices;
        }

        /**
         * Create an AidGroup from xml and define it in the service
         * @param parser positioned at an aid-group tag
         * @param service to define the group in
         * @return true if success
         */
        private boolean createAidGroupFromXml(XmlPullParser parser, OffHostService service)
                throws XmlPullParserException, IOException {
            // Returns false for a null parser or service, or for a group without a category
            // attribute; otherwise true, even when a group held no AIDs.
            if (parser == null || service == null) {
                Log.e(TAG, "parse or service is null");
                return false;
            }
            String description = null;
            String category = null;
            final ArrayList<String> aids = new ArrayList<String>();
            boolean inGroup = false;

            int eventType = parser.getEventType();
            // Depth of the opening aid-group tag; events are consumed until the parser rises above
            // it, so the nested aid elements and the closing tag are handled here.
            final int minDepth = parser.getDepth();
            String tagName;

            // Also stops at the end of the document, so a truncated file ends the loop.
            while (eventType != XmlPullParser.END_DOCUMENT &&
                    parser.getDepth() >= minDepth) {
                tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("aid-group".equals(tagName)) {
                        // The local names are crossed: description holds the category attribute
                        // and category the description attribute, so the group is defined with the
                        // description attribute first and the category attribute second, the same
                        // order convert uses.
                        description = parser.getAttributeValue(null, "category");
                        category = parser.getAttributeValue(null, "description");
                        // if the category attribute is missing, ignore the group
                        if (description == null) {
                            Log.e(TAG, "<aid-group> tag without valid description");
                            return false;
                        }
                        inGroup = true;
                    } else if ("aid".equals(tagName)) {
                        if (inGroup) {
                            String aidName = parser.getAttributeValue(null, "value");
                            // An aid tag without a value attribute is skipped.
                            if (aidName != null) {
                                // convert to uppercase for aid
                                aids.add(aidName.toUpperCase());
                            }
                        } else {
                            Log.d(TAG, "ignoring <aid> tag while not in group");
                        }
                    } else {
                        Log.d(TAG, "ignoring unexpected tag: " + tagName);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The group is defined only at its own end tag, once all its AIDs are
                    // collected; inGroup then resets so later aid tags outside a group are
                    // ignored.
                    if ("aid-group".equals(tagName) && inGroup) {
                        final com.garvivan.services.nfc.AidGroup group = service.defineAidGroup(category, description);
                        for (String aid : aids) {
                            group.addNewAid(aid);
                        }
                        inGroup = false;
                    }
                }
                eventType = parser.next();
            }
            return true;
        }

        /**
         * find or create services
         * @param services cache list
         * @param userId
         * @return a services list
         */
        private ArrayList<LocalOffHostService> findOrCreateService(
                SparseArray<ArrayList<LocalOffHostService>> services, int userId) {
            // Returns the user's existing list, or puts and returns a new empty one, so every
            // service of one user accumulates in one list.
            ArrayList<LocalOffHostService> serviceWithUserId = services.get(userId);
            if (serviceWithUserId == null) {
                serviceWithUserId = new ArrayList<LocalOffHostService>();
                services.put(userId, serviceWithUserId);
            }
            return serviceWithUserId;
        }
    }
}
