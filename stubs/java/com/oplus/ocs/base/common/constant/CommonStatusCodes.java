// Stand-in for the OEM services SDK's status-code base (com.oplus.ocs.base.common.constant): the fence
// status-code classes extend it and map their own codes.
package com.oplus.ocs.base.common.constant;

public abstract class CommonStatusCodes {
}
