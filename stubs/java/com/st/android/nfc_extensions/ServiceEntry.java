// Stand-in for the ST NFC framework extension's class com.st.android.nfc_extensions.ServiceEntry: one
// card-emulation service as the ST settings interface lists it, with the state the user wants for it.
package com.st.android.nfc_extensions;

import android.content.ComponentName;

public class ServiceEntry {
    private final ComponentName mComponent;
    private final String mComponentName;
    private final String mDescription;
    private final Integer mBannerId;
    private final Boolean mWantEnabled;
    private final Boolean mServiceEnabled;

    public ServiceEntry(ComponentName component, String componentName, String description,
            Integer bannerId, Boolean wantEnabled, Boolean serviceEnabled) {
        mComponent = component;
        mComponentName = componentName;
        mDescription = description;
        mBannerId = bannerId;
        mWantEnabled = wantEnabled;
        mServiceEnabled = serviceEnabled;
    }

    public ComponentName getComponent() {
        return mComponent;
    }

    public Boolean getWantEnabled() {
        return mWantEnabled;
    }
}
