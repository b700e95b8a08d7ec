package app.common.crypto.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Decrypts the settings strings that MyEditTextPreference stores encrypted.
 */
public final class ConfigStrings {

	/**
	 * Inverse of MyEditTextPreference's encryption: Base64 text, AES/ECB/PKCS5Padding with MD5(key).
	 * @return the plain string, or null when the text can't be decrypted
	 */
	public static String decrypt (String text, String key) {

		try {
			final MessageDigest md = MessageDigest.getInstance ("MD5");
			md.update (key.getBytes ());
			final Cipher cipher = Cipher.getInstance ("AES/ECB/PKCS5Padding");
			cipher.init (Cipher.DECRYPT_MODE, new SecretKeySpec (md.digest (), "AES"));
			return new String (cipher.doFinal (Base64.decode (text, Base64.NO_WRAP)));
		} catch (Exception e) { return null; }
	}

}
