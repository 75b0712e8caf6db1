// Host stand-in: lets the framework's tag technology classes (android.nfc.tech.*) reach the tag service
// of the Tag, as on a device. Robolectric's own shadows of them connect and answer without a tag; these
// declare no methods, so the framework code runs as it is.
package com.android.nfc.host;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

public final class ShadowFrameworkTagTechnology {
    private ShadowFrameworkTagTechnology() {
    }

    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class ShadowBasicTagTechnology {
    }

    @Implements(IsoDep.class)
    public static class ShadowIsoDep {
    }
}
