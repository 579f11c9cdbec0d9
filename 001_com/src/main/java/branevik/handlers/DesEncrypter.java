package branevik.handlers;

/**
 * The reversible password form (see Common.encode_pass and decode_pass) and
 * the test for the one-way forms.
 */
public class DesEncrypter {

	/** Whether a stored password is in a one-way form (MD4:, SHA:, PBKDF2SHA256:...), from which no plain password can be had. */
	public static boolean isHashed(String s) {
		if (s == null)
			return false;
		for (int x = 0; x < Common.hashed_prefixes.length; x++) {
			if (s.toUpperCase().startsWith(Common.hashed_prefixes[x]))
				return true;
		}
		return false;
	}
}
