// Stand-in for the OEM framework's app-switch enter event (com.oplus.app.OplusAppEnterInfo): the activity or
// package that came to the foreground.
package com.oplus.app;

public class OplusAppEnterInfo {
    public String targetName;
}
