package jp.lanbetia.userinsight;

/**
 * Fixes for the SecureRandom of Android 4.1 to 4.3 (API 16 to 18), whose OpenSSL PRNG was not
 * seeded properly. The app's minSdkVersion is 21, past those versions, so there is nothing to apply.
 */
final class PRNGFixes {

	private PRNGFixes() {
	}

	static void apply() {
	}
}
