package security.util.codec.strings;

/**
 * Where the code hides a string of its own. Nothing is decoded here: the text is returned as it
 * is given, and the key is not used.
 */
public final class StringCipher {

	public static String decrypt (String text, String key) { return text; }

}
