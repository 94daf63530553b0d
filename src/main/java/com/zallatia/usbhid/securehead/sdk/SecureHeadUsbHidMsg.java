package com.zallatia.usbhid.securehead.sdk;

/**
 * Callback interface the caller implements. It also holds the error codes and command IDs these
 * callbacks carry.
 */
public interface SecureHeadUsbHidMsg {

	/**
	 * Send this message when need to connect
	 */
	void onReceiveMsgToConnect();

	/**
	 * Send this message when connected
	 */
	void onReceiveMsgConnected();

	/**
	 * Send this message when timeout for connecting
	 */
	void onReceiveMsgConnectTimeout();

	/**
	 * Send this message when disconnected
	 */
	void onReceiveMsgDisconnected();

	/**
	 * Send this message when need to enable swiping
	 */
	void onReceiveMsgToSwipeCard();

	/**
	 * Send this message when card data is received
	 */
	void onReceiveMsgCardData(byte[] cardData);

	/**
	 * Send this message when timeout for swiping card
	 */
	void onReceiveMsgSwipeTimeout();

	/**
	 * Send this message when failed, including receiving an error response or
	 * can't send out a command
	 * <ul>
	 * <li>Error list: ERROR_PERMISSION_DENIED, ERROR_NOT_FOUND,
	 * ERROR_INCORRECT_DATA_FORMAT
	 * </ul>
	 */
	void onReceiveMsgFailureInfo(int errorCode);

	/**
	 * Send this message when receive command result
	 */
	void onReceiveMsgCommandResult(int commandID, byte[] result);

	/**
	 * Send this message when timeout for sending command
	 */
	void onReceiveMsgCommandTimeout();

	/**
	 * Error: Permission denied. need user confirm
	 */
	static final int ERROR_PERMISSION_DENIED = 101;

	/**
	 * Error: reader not found
	 */
	static final int ERROR_NOT_FOUND = 102;

	/**
	 * Error: the data format is incorrect/does not make sense to SDK.
	 */
	static final int ERROR_INCORRECT_DATA_FORMAT = 103;

	/**
	 * Command: unknown
	 */
	static final int cmdUnknown = 0;

	/**
	 * Command: enable TDES encryption
	 */
	static final int cmdEnableTDES = 1;

	/**
	 * Command: enable AES encryption
	 */
	static final int cmdEnableAES = 2;

	/**
	 * Get version of reader
	 */
	static final int cmdGetVersion = 3;

	/**
	 * Get settings of reader
	 */
	static final int cmdGetSettings = 4;

	/**
	 * Swipe card of reader
	 */
	static final int cmdSwipeCard = 5;

	/**
	 * Default general setting of reader
	 */
	static final int cmdDefaultGeneralSetting = 6;
	
	/**
	 * Get serial number
	 */
	static final int cmdGetSerialNumber = 7;
	
	/**
	 * get new Key serial number
	 */
	static final int cmdGetNextKSN = 8;
	
	/**
	 * enable error notification
	 */
	static final int cmdEnableErrorNotification = 9;
	
	/**
	 * disable error notification
	 */
	static final int cmdDisableErrorNotification = 10;
	
	/**
	 * enable expiration date
	 */
	static final int cmdEnableExpDate = 11;
	
	/**
	 * disable expiration date
	 */
	static final int cmdDisableExpDate = 12;
	
	/**
	 * enable force encryption
	 */
	static final int cmdEnableForceEncryption = 13;
	
	/**
	 * disable force encryption
	 */
	static final int cmdDisableForceEncryption = 14;
	
	/**
	 * set PrePAN
	 */
	static final int cmdSetPrePAN = 15;
	
}
