// Stand-in for the OEM framework's app-switch exit event (com.oplus.app.OplusAppExitInfo): the activity or
// package that left the foreground.
package com.oplus.app;

public class OplusAppExitInfo {
    public String targetName;
}
