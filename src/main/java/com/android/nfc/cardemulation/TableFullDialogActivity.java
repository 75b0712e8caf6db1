/*
 * Activity using the table_full_dialog layout. It lists installed non-system apps that declare a
 * service guarded by BIND_NFC_SERVICE and lets the user start uninstalling any of them.
 * getInstalledPkgs builds the deduplicated list, and findLatestPkg picks the most recently updated
 * entry, whose label fills the explanation text. HceAppAdapter renders each row with an uninstall
 * button. The list is rebuilt on every onResume, so returning from an uninstall shows the current
 * set, and an empty list closes the activity.
 */
package com.android.nfc.cardemulation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class TableFullDialogActivity extends Activity {
    /**
     * Set in onCreate and refreshed in onResume. It stays null when no such app exists.
     */
    String latestPkgName = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<PackageInfo> hcePkgList = getInstalledPkgs(this);
        PackageInfo latestPkgInfo = findLatestPkg(hcePkgList);
        if(latestPkgInfo != null) {
            latestPkgName = latestPkgInfo.applicationInfo.loadLabel(getPackageManager()).toString();
        }
        // onResume looks up views in this layout, and it runs after onCreate, so the layout must
        // be set here.
        setContentView(R.layout.table_full_dialog);
    }

    @Override
    protected void onResume() {
        ArrayList<PackageInfo> hcePkgList = getInstalledPkgs(this);
        PackageInfo latestPkgInfo = findLatestPkg(hcePkgList);
        // Recomputed because an uninstall started from this screen may have removed the previous
        // latest app.
        latestPkgName = (latestPkgInfo != null)
                ? latestPkgInfo.applicationInfo.loadLabel(getPackageManager()).toString() : null;

        TextView tvExplain = (TextView) findViewById(R.id.hce_app_explain);
        String formatString = getString(R.string.full_dialog_contents_dt);
        String msg = String.format(formatString, latestPkgName);
        tvExplain.setText(msg);

        // For an empty list finish() is only requested; the rest of onResume still runs, including
        // the super.onResume call that Activity requires.
        if(hcePkgList.size() != 0) {
            ListView lv = (ListView)findViewById(R.id.hce_app_list);
            lv.setAdapter(new HceAppAdapter(TableFullDialogActivity.this, getPackageManager(), hcePkgList));
            lv.setOnItemClickListener(new HceAppListOnClickListener(hcePkgList));
        } else {
            finish();
        }


        Button okButton = (Button) findViewById(R.id.button_close);
        okButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        super.onResume();
    }

    /**
     * GET_SERVICES is needed so that pi.services is filled. A package is kept when it lacks
     * FLAG_SYSTEM and at least one of its services requires BIND_NFC_SERVICE. A package with two
     * such services is added twice, which the pass below removes.
     */
    private ArrayList<PackageInfo> getInstalledPkgs(Context context) {
        ArrayList<PackageInfo> thirdPartyPkgList = new ArrayList<PackageInfo>();
        List<PackageInfo> installedPkgList =
                context.getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
        for(PackageInfo pi : installedPkgList) {
            //Third Party
            if((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                ServiceInfo[] svclist = pi.services;
                if (pi.services != null) {
                    for (ServiceInfo svcInfo : svclist) {
                        if (svcInfo.permission != null && svcInfo.permission.equals("android.permission.BIND_NFC_SERVICE")) {
                            thirdPartyPkgList.add(pi);
                        }
                    }
                }
            }
        }

        //Remove duplicated applications
        ArrayList<PackageInfo> finalPkgInfoList = new ArrayList<PackageInfo>();
        // Keeps the first entry for each packageName and preserves the original order. For
        // example, [a, a, b] becomes [a, b]. The nested scan makes this quadratic in the list
        // length.
        for(int i= 0; i< thirdPartyPkgList.size();i++) {
            boolean duplicated = false;
            PackageInfo pkgInfo = thirdPartyPkgList.get(i);
            for(int j= 0; j< finalPkgInfoList.size();j++) {
                if(pkgInfo.applicationInfo.packageName.equals(finalPkgInfoList.get(j).applicationInfo.packageName)) {
                    duplicated = true;
                    break;
                }
            }
            if(!duplicated) {
                finalPkgInfoList.add(pkgInfo);
            }
        }

        return finalPkgInfoList;
    }

    /**
     * Linear scan for the largest lastUpdateTime. Because the comparison is <=, a later entry wins
     * ties, and even an entry with time 0 gets picked. For example, times 100, 300, 300 select the
     * third package. An empty list returns null.
     */
    private PackageInfo findLatestPkg(ArrayList<PackageInfo> hcePkgList) {
        PackageInfo latestPkgInfo = null;
        long lastModifiedTime = 0;
        for(int i= 0; i< hcePkgList.size();i++) {
            PackageInfo pkgInfo = hcePkgList.get(i);

            if(lastModifiedTime <= pkgInfo.lastUpdateTime) {
                lastModifiedTime = pkgInfo.lastUpdateTime;
                latestPkgInfo = pkgInfo;
            }
        }
        return latestPkgInfo;
    }

    /**
     * Icons and labels are loaded once in the constructor in pkgList order, so index i in all
     * three lists refers to the same package.
     */
    private class HceAppAdapter extends BaseAdapter {

        private ArrayList<Drawable> mAppIcon = new ArrayList<Drawable>();
        private ArrayList<CharSequence> mAppName = new ArrayList<CharSequence>();
        private ArrayList<PackageInfo> mPkgList = null;
        private Context mContext = null;

        private LayoutInflater mInflater;

        public HceAppAdapter(Context context, PackageManager pm, ArrayList<PackageInfo> pkgList){
            this.mContext = context;
            mInflater = LayoutInflater.from(context);

            this.mPkgList = pkgList;
            for (PackageInfo pkgInfo : pkgList) {
                mAppIcon.add(pkgInfo.applicationInfo.loadIcon(pm));
                mAppName.add(pkgInfo.applicationInfo.loadLabel(pm));
            }
        }

        @Override
        public int getCount() {
            return mAppIcon.size();
        }

        /**
         * Returns the position itself, not the package; the listeners index their own package list
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // View-holder recycling: child views are inflated and looked up only for new rows, and
            // recycled rows reuse the tagged holder, so every field is reassigned below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.hce_apps_list_item, null);

                holder = new ViewHolder();
                holder.appIcon = (ImageView)convertView.findViewById(R.id.app_icon);
                holder.appName = (TextView)convertView.findViewById(R.id.app_name);
                holder.appButton = (Button)convertView.findViewById(R.id.app_uninstall);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.appIcon.setImageDrawable(mAppIcon.get(position));
            holder.appName.setText(mAppName.get(position));
            holder.appButton.setText(mContext.getString(R.string.full_dialog_button_dt));

            // Made final for capture by the listener. Setting a new listener on every bind keeps a
            // recycled row from uninstalling a package it showed earlier.
            final String pkgName = mPkgList.get(position).packageName;
            holder.appButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeApp(pkgName);
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView appIcon;
            TextView appName;
            Button appButton;
        }

    }

    /**
     * Tapping anywhere on a row also starts an uninstall. It is built from the same list as the
     * adapter, so positions line up.
     */
    private class HceAppListOnClickListener implements AdapterView.OnItemClickListener {
        ArrayList<PackageInfo> mHcePkgList;
        public HceAppListOnClickListener(ArrayList<PackageInfo> hcePkgList) {
            this.mHcePkgList = hcePkgList;
        }
        @Override
        public void onItemClick(AdapterView<?> parentView,
                View clickedView, int position, long id) {
            removeApp(mHcePkgList.get(position).packageName);
        }
    }

    /**
     * Starts the system uninstall flow with ACTION_DELETE and a package: URI. If no activity
     * handles it, the stack trace is printed and nothing else happens.
     */
    private void removeApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:" + packageName));
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
