/*
 * Callback interface through which each NVRMsgEvent reaches its listeners.
 */
package mobile.android.seenergy.core;

import java.util.EventListener;

public interface NVRMsgListener extends EventListener {
	void nVRMsgEvent(NVRMsgEvent event);
}
