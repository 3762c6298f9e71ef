/*
 * Runs once at process start to assemble a key, build the string decryptor in AppConfig, start the
 * Parse client and then fill AppConfig's settings fields from encrypted string resources. Control
 * runs as one chain: onCreate, initialize, initParse, loadSettings(false), initReversed,
 * initParseClient, afterInit, loadSettingsFor, and finally loadSettings(true), which ends it.
 * Every step reads and writes the shared AppConfig singleton, so the decryptor has to be stored
 * before any decrypt call. Every decryption failure is printed and skipped, and the AppConfig
 * fields it would have set keep their earlier values.
 */
package kr.co.sydaren.soyou;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.Parse;

public class Application  extends android.app.Application {
	/**
	 * Holds the key assembled by buildAppKey; being static it is shared across instances and is
	 * reassigned on each initialize call.
	 */
	public static String appKey;
	/**
	 * Decrypts the server key from resource type_seed_00 into AppConfig, appends
	 * AppConfig.serverKey to initSub, and passes the result on, so the application ID given to
	 * Parse ends with this value. If decryption throws, whatever serverKey AppConfig already held
	 * is appended, and string concatenation turns a null into the text "null".
	 */
	public void initParse(String initSub) {
		String serverKey = null;
		try {
			serverKey = AppConfig.getInstance().fileStore.decrypt(getString(R.string.type_seed_00));
			AppConfig.getInstance().serverKey = serverKey;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String tempInitSub = String.format("%s", initSub + AppConfig.getInstance().serverKey);
		loadSettings(tempInitSub, false);
	}

	/**
	 * Dispatches on initDy: false starts client setup through initReversed and passes initSub
	 * along, while true decrypts the settings fields and does not read initSub.
	 */
	public void loadSettings(String initSub, boolean initDy) {
		if (initDy) {


			// All decrypts share one try, so the first one that throws skips every field after it
			// in this list, and those fields keep their earlier values.
			try {

				AppConfig.getInstance().userName = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_02));
				AppConfig.getInstance().userGender = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_03));
				AppConfig.getInstance().userEmail = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_04));
				AppConfig.getInstance().userPhone = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_05));
				AppConfig.getInstance().classPrefix = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_06));

				AppConfig.getInstance().dateKey = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_07));
				AppConfig.getInstance().nickname = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_08));


				AppConfig.getInstance().avatarUrl = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_24));

				AppConfig.getInstance().cityName = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_23));
				AppConfig.getInstance().districtName = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_09));
				AppConfig.getInstance().countryName = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_10));

				AppConfig.getInstance().storeTable = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_11));
				AppConfig.getInstance().heartTable = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_12));
				AppConfig.getInstance().chatTable = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_13));
				AppConfig.getInstance().dailyTable = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_14));
				AppConfig.getInstance().matchTable = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_15));
				AppConfig.getInstance().voteTable = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_16));

				AppConfig.getInstance().cashFlagKey = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_18));
				AppConfig.getInstance().genderKey = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_19));
				AppConfig.getInstance().deviceName = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_20));

				AppConfig.getInstance().dayKey = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_21));
				AppConfig.getInstance().rankKey = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_22));

				AppConfig.getInstance().subtitle = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_25));
				AppConfig.getInstance().buttonText = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_26));
				AppConfig.getInstance().relationTable = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_27));
				AppConfig.getInstance().hint = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_28));
				AppConfig.getInstance().footer = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_29));

				AppConfig.getInstance().suffix = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_30));

				AppConfig.getInstance().colorKey = AppConfig.getInstance().fileStore
						.decrypt(getString(R.string.type_seed_31));


			} catch (Exception e) {
				e.printStackTrace();
			}



		} else {
			// This literal is reversed character by character in initReversed before it is used.
			String key = "REVERSED_KEY_PLACEHOLDER";
			initReversed(key, initSub);
		}
	}

	/**
	 * Decrypts the client secret into AppConfig, then starts Parse with appk as the application ID
	 * and a client key made of clnk, a fixed prefix and AppConfig's server key. The host is chosen
	 * by a stored preference. It runs after initParse has stored the server key.
	 */
	public void initParseClient(String appk, String clnk, String keys) {

		String clientSecret = null;
		try {
			clientSecret = AppConfig.getInstance().fileStore.decrypt(getString(R.string.type_seed_01));
			AppConfig.getInstance().clientSecret = clientSecret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String tempKeys = String.format("%s", "CLIENT_KEY_PART_PLACEHOLDER" + AppConfig.getInstance().getServerKey());
		// A missing value reads as 0 and selects the primary server.
		int server = getSharedPreferences("Server_Segment", Context.MODE_PRIVATE).getInt("Server_Segment", 0);
		// Segment 1 selects the first backup host and 2 the second; any other value, such as 0 or
		// 3, selects the primary host.
		if (server == 1) {
			String serverUri = String.format("%s", "https://server-backup" + this.buildServerUrl());

			// When the JVM system property soyou.server is set, it replaces the computed URI;
			// otherwise serverUri is used.
			Parse.initialize(new Parse.Configuration.Builder(this).applicationId(appk)
					.clientKey(String.format("%s", clnk + tempKeys))
					.server(System.getProperty("soyou.server", serverUri))
					.build());
		}else if (server == 2) {
			String serverUri = String.format("%s", "https://server-backup2" + this.buildServerUrl());

			Parse.initialize(new Parse.Configuration.Builder(this).applicationId(appk)
					.clientKey(String.format("%s", clnk + tempKeys))
					.server(System.getProperty("soyou.server", serverUri))
					.build());
		}else{

			String serverUri = String.format("%s", "https://server-and" + this.buildServerUrl());

			Parse.initialize(new Parse.Configuration.Builder(this).applicationId(appk)
					.clientKey(String.format("%s", clnk + tempKeys))
					.server(System.getProperty("soyou.server", serverUri))
					.build());
		}



		String tempInitSub = String.format("%s", "INIT_KEY_PLACEHOLDER");

		// Continues the chain to loadSettings(true), so the settings fields are filled only after
		// Parse.initialize has run.
		this.afterInit(tempInitSub, clnk);

	}

	public void afterInit(String initSub, String clnk) {

		loadSettingsFor(initSub, clnk);
	}

	/**
	 * Joins AppConfig's host pieces in a fixed order and ends with the path /1/. serverHost,
	 * serverDomainA and serverDomainC each appear twice and serverDomainB three times. No
	 * separator is inserted, so the caller's scheme prefix joins directly onto serverHost.
	 */
	public String buildServerUrl() {
		String cc = "/1/";
		return AppConfig.getInstance().serverHost
                + AppConfig.getInstance().serverDomainA
                + AppConfig.getInstance().serverDomainA
                + AppConfig.getInstance().serverDomainB
                + AppConfig.getInstance().serverDomainC
                + AppConfig.getInstance().serverDomainC
                + AppConfig.getInstance().serverDomainB
                + AppConfig.getInstance().serverHost
                + AppConfig.getInstance().serverSuffixA
                + AppConfig.getInstance().serverDomainB
                + AppConfig.getInstance().serverSuffixB
                + cc;
	}

	/**
	 * Concatenates the keyPart fields in the order 02, 09, 01, 06, 07, then resource type_seed_17,
	 * then 08, 05, 04, 03. The decryptor is built from this key afterwards, so type_seed_17 is
	 * read as plain text here, unlike the other type_seed resources.
	 */
	public String buildAppKey() {

		AppConfig.getInstance().appKey = AppConfig.getInstance().keyPart02;
		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + AppConfig.getInstance().keyPart09;
		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + AppConfig.getInstance().keyPart01;

		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + AppConfig.getInstance().keyPart06;
		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + AppConfig.getInstance().keyPart07;

		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + this.getString(R.string.type_seed_17);
		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + AppConfig.getInstance().keyPart08;
		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + AppConfig.getInstance().keyPart05;
		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + AppConfig.getInstance().keyPart04;
		AppConfig.getInstance().appKey = AppConfig.getInstance().appKey + AppConfig.getInstance().keyPart03;

		// Mirrors the result into the static field as well.
		appKey = AppConfig.getInstance().appKey;

		return appKey;
	}

	public void loadSettingsFor(String initSub, String clnk) {
		loadSettings(String.format("%s", initSub + clnk), true);
	}

	/**
	 * The order matters: the key must exist before the decryptor is built, and the decryptor
	 * before initParse, whose decrypt calls use it.
	 */
	public void initialize() {
		appKey = buildAppKey();
		try {
			// If construction throws, the error is printed and fileStore keeps its prior value,
			// but the chain still continues into initParse.
			AppConfig.getInstance().fileStore = new AesStringDecryptor(appKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String key = "APP_ID_PART_PLACEHOLDER";
		initParse(key);
	}

	/**
	 * Reverses key: for "abc", i runs 3, 2, 1 and reads indices 2, 1, 0, giving "cba"; an empty
	 * key gives an empty string. It then passes AppConfig's app key with initSub appended as the
	 * application ID, along with AppConfig's client key.
	 */
	public void initReversed(String key, String initSub) {
		StringBuilder sb = new StringBuilder();
		for (int i = key.length(); i > 0; i--) {
			sb.append(key.charAt(i - 1));
		}
		String tempKey = sb.toString();
		initParseClient(AppConfig.getInstance().getAppKey() + initSub, AppConfig.getInstance().getClientKey(), tempKey);

	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The analytics instance is obtained before initialize, so it is in place before the Parse
		// setup chain starts.
		FirebaseAnalytics.getInstance(this);
		initialize();
	}
}
