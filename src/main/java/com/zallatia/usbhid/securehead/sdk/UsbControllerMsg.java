/*
 * Callbacks reporting reader absence, permission grant and detachment.
 */
package com.zallatia.usbhid.securehead.sdk;

public interface UsbControllerMsg {
	
	void onDeviceNotFound();
	void onDeviceAttached();
	void onDeviceDetached();
}
