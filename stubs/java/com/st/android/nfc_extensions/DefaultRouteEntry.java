// Stand-in for the ST NFC framework extension's class com.st.android.nfc_extensions.DefaultRouteEntry:
// a default route by name ("default_aid_route", ...) and the place it goes to (an IRouteManager.SE name).
package com.st.android.nfc_extensions;

public class DefaultRouteEntry {
    private final String mRouteName;
    private final String mRouteLoc;

    public DefaultRouteEntry(String routeName, String routeLoc) {
        mRouteName = routeName;
        mRouteLoc = routeLoc;
    }

    public String getRouteName() {
        return mRouteName;
    }

    public String getRouteLoc() {
        return mRouteLoc;
    }
}
