package branevik.handlers;

/**
 * Makes PBKDF2WithHmacSHA256 password verifiers ("PBKDF2SHA256:" + hex salt +
 * hex hash) with a new random salt; Common.pbkdf2sha256 checks them.
 */
public class PBKDF2WithHmacSHA256 {

	public static String buildhash(String plain) {
		return new Common().pbkdf2sha256(plain, "");
	}
}
