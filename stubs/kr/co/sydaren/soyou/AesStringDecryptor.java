package kr.co.sydaren.soyou;

/**
 * Stand-in for the app's string decryptor. It decodes nothing: decrypt hands its argument back
 * unchanged, so the type_seed_NN strings (opaque placeholder tokens) serve as they are.
 */
public class AesStringDecryptor {
	public AesStringDecryptor(String key) throws Exception {
	}

	public String decrypt(String text) throws Exception {
		return text;
	}
}
