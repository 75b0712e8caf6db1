// Stand-in for the OEM framework's app-switch filter (com.oplus.app.OplusAppSwitchConfig): per type (1 =
// activity class names, 2 = package names) the names an observer wants enter/exit events for.
package com.oplus.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OplusAppSwitchConfig {
    final Map<Integer, List<String>> mConfigs = new HashMap<>();

    public void addAppConfig(int type, List<String> names) {
        List<String> list = mConfigs.get(type);
        if (list == null) {
            list = new ArrayList<>();
            mConfigs.put(type, list);
        }
        list.addAll(names);
    }
}
