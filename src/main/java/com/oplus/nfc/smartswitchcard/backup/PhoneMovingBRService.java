/*
 * Registers a backup and restore plugin service that adds nothing to BRPluginService.
 */
package com.oplus.nfc.smartswitchcard.backup;

import com.oplus.backup.sdk.component.BRPluginService;

public class PhoneMovingBRService extends BRPluginService {
    public PhoneMovingBRService() {
    }
}
