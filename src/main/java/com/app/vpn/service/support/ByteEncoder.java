package com.app.vpn.service.support;

import android.util.Base64;

/**
 * Turns bytes into the Base64 text that ConfigStrings.decrypt reads.
 */
public final class ByteEncoder {

	public static String encode (byte[] data) { return Base64.encodeToString (data, Base64.NO_WRAP); }

}
