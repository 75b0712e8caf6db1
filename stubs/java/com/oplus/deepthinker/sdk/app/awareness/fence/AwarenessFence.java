// Stand-in for the awareness SDK's fence base (com.oplus.deepthinker.sdk.app.awareness.fence).
package com.oplus.deepthinker.sdk.app.awareness.fence;

public abstract class AwarenessFence {
}
