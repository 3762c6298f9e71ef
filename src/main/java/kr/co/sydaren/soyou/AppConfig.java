/*
 * Holds process-wide state for an Android client of a Parse backend: static fields reached through
 * instance getters and setters, a lazily created singleton whose instance fields hold table names
 * and limits, and helpers for bitmaps, dialogs and local files. Local key-value maps are
 * Java-serialised into per-user .sav files by saveMap, loadMap and deleteSaved. removeName,
 * addHistory, saveHistory and uploadSave build on those three, and uploadSave pushes the map as
 * JSON into the saved record. Daily counters flow from updateDailyStatsDelayed to
 * updateDailyStats, which uses getLatestUpdate and formatDate to pick the day row and
 * isCashSet/saveCashFlag to choose the query cache policy. Table names such as dailyTable are read
 * through getInstance(), so they must be set on the singleton before these calls run.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Most state lives in static fields even though the getters and setters are instance methods, so
 * every AppConfig object reads and writes the same values; only the fields declared near the end
 * belong to one object, which is why the code reaches them through getInstance().
 */
public class AppConfig {
	/**
	 * Besides isDebugMode, this flag picks the "device" tag written by logPurchase and by the
	 * new-row branch of updateDailyStats.
	 */
	public static boolean debugMode = false;

	/**
	 * Both row indexes start at -1 until a caller sets them through setFinishedRow or
	 * setSelectedRow.
	 */
	private static int finishedRow= -1;
	private static int selectedRow = -1;
	/**
	 * 60*60*2 gives 7200 seconds, that is two hours, returned unchanged by getTimeoutSeconds since
	 * no setter exists.
	 */
	private static int timeoutSeconds = 60*60*2;
	private static int maxItems = 8;

	private static ParseObject storeObject = null;
	private static ParseObject matchObject = null;
	private static ParseObject weekRecord = null;
	private static ParseObject chatRoom = null;
	private static ParseObject saveRecord = null;
	private static ParseObject statsObject = null;
	/**
	 * Left null on purpose so getSessionStart can fill it lazily with the time of its first read.
	 */
	private static Date sessionStart = null;
	public static ParseObject rootObject = null;
	private static Date lastPushDate = null;
	private static ParseUser myUser = null;
	private static ParseUser targetUser = null;
	private static ParseUser partnerUser = null;
	private static int appVersion = 0;

	public static boolean attendancePending = false;
	public static boolean analyticsEnabled = true;
	public static boolean chatReadOnly = false;
	public static String attendanceTitle = null;
	public static String attendanceMessage = null;
	private static String advertisingId = "";
	public static String appKey = "q5EPleN4LS";
	public static String clientKey = "hp09ZH1kOp";

	public static SubscriptionManager cacheHelper = null;

	public static ArrayList<Activity> activityStack = new ArrayList<Activity>();
	public static ArrayList<HashMap<String, Object>> pendingRecords = new ArrayList<HashMap<String,Object>>();
	public static ArrayList<String> recentSearches = new ArrayList<String>();

	static public String pendingSource = "";

	/**
	 * Created on first call to getInstance; the protected constructor keeps outside code from
	 * making other instances through new, though subclasses still can.
	 */
	private static AppConfig instance = null;

	protected AppConfig() {
	}

	/**
	 * The method is synchronized so two threads racing on the first call cannot each create an
	 * instance and split the instance fields between them.
	 */
	synchronized public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	/**
	 * Finds the largest power of two that keeps both decoded sides above the requested size.
	 * Example: a 4000x3000 image asked for at 1000x750 gives halves of 2000 and 1500; factor 1
	 * passes (1500>750 and 2000>1000), factor 2 fails (750 is not >750), so 2 is returned and the
	 * decode is 2000x1500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image already within the requested size in both sides keeps a factor of 1, so it is
		// never scaled up.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// The loop stops as soon as either side would drop to the requested size or below, so
			// neither decoded side ends up smaller than asked.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Decodes in two passes so a large image is never loaded at full size just to be shrunk; it
	 * returns null for null data or any decode failure.
	 */
	public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
		if (data == null) {
			return null;
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
		// allocates no pixels.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// The factor must be computed before inJustDecodeBounds is cleared, since
			// calculateInSampleSize reads the bounds from this same options object.
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Below API 21 the call does nothing; setStatusBarColor only takes effect when the window
	 * draws system bar backgrounds and the translucent status flag is cleared, hence the two flag
	 * changes first.
	 */
	public static void applyStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(color);
		}
	}

	/**
	 * Skips the dismiss when the activity is finishing or the dialog is null or hidden, and
	 * swallows a RuntimeException from dismiss, so callers need no checks of their own.
	 */
	public static void dismissDialogSafely(Activity activity, ProgressDialog dialog) {
		if (activity.isFinishing() || dialog==null || !dialog.isShowing()) {
			return;
		}
		try {
			dialog.dismiss();
		} catch(RuntimeException ex) {
		}
	}

	/**
	 * Every getter and setter from here on only reads or writes one static field, so a value set
	 * through any instance is seen by all callers.
	 */
	public ParseObject getSaveRecord() {
		return AppConfig.saveRecord;
	}

	public void setSaveRecord(ParseObject record) {
		AppConfig.saveRecord = record;
	}

	public ParseObject getChatRoom() {
		return AppConfig.chatRoom;
	}

	public void setChatRoom(ParseObject object) {
		AppConfig.chatRoom = object;
	}

	public boolean isChatReadOnly() {
		return AppConfig.chatReadOnly;
	}

	public void setChatReadOnly(boolean readOnly) {
		AppConfig.chatReadOnly = readOnly;
	}

	public void setLastPushDate(Date date) {
		AppConfig.lastPushDate = date;
	}

	public Date getLastPushDate() {
		return AppConfig.lastPushDate;
	}

	public ParseUser getMyUser() {
		return AppConfig.myUser;
	}

	public void setMyUser(ParseUser user) {
		AppConfig.myUser = user;
	}

	public ParseUser getTargetUser() {
		return AppConfig.targetUser;
	}

	public void setTargetUser(ParseUser user) {
		AppConfig.targetUser = user;
	}

	public ParseUser getPartnerUser() {
		return AppConfig.partnerUser;
	}

	public void setPartnerUser(ParseUser user) {
		AppConfig.partnerUser = user;
	}

	public int getAppVersion() {
		return AppConfig.appVersion;
	}

	public void setAppVersion(int version) {
		AppConfig.appVersion = version;
	}

	public String getAttendanceTitle() {
		return AppConfig.attendanceTitle;
	}

	public void setAttendanceTitle(String text) {
		AppConfig.attendanceTitle = text;
	}

	public String getAdvertisingId() {
		return AppConfig.advertisingId;
	}

	public void setAdvertisingId(String id) {
		AppConfig.advertisingId = id;
	}

	public String getAttendanceMessage() {
		return AppConfig.attendanceMessage;
	}

	public void setAttendanceMessage(String text) {
		AppConfig.attendanceMessage = text;
	}

	public ParseObject getStoreObject() {
		return AppConfig.storeObject;
	}

	public void setStoreObject(ParseObject object) {
		AppConfig.storeObject = object;
	}

	public ParseObject getMatchObject() {
		return AppConfig.matchObject;
	}

	public void setMatchObject(ParseObject object) {
		AppConfig.matchObject = object;
	}

	public ParseObject getWeekRecord() {
		return AppConfig.weekRecord;
	}

	public void setWeekRecord(ParseObject object) {
		AppConfig.weekRecord = object;
	}

	public ParseObject getStatsObject() {
		return AppConfig.statsObject;
	}

	public void setStatsObject(ParseObject object) {
		AppConfig.statsObject = object;
	}

	/**
	 * The first read pins the session start to the current time; later reads return that same time
	 * until setSessionStart replaces it, and setting null makes the next read pin a new time.
	 */
	public Date getSessionStart() {
		if (AppConfig.sessionStart == null) {
			AppConfig.sessionStart = new Date();
		}
		return AppConfig.sessionStart;
	}

	public void setSessionStart(Date date) {
		AppConfig.sessionStart = date;
	}

	public int getTimeoutSeconds() {
		return AppConfig.timeoutSeconds;
	}

	public String getAppKey() {
		return AppConfig.appKey;
	}

	public String getClientKey() {
		return AppConfig.clientKey;
	}

	public String getServerKey() {
		return serverKey;
	}

	public int getFinishedRow() {
		return AppConfig.finishedRow;
	}

	public void setFinishedRow(int row) {
		AppConfig.finishedRow = row;
	}

	public int getSelectedRow() {
		return AppConfig.selectedRow;
	}

	public void setSelectedRow(int row) {
		AppConfig.selectedRow = row;
	}

	public int getMaxItems() {
		return AppConfig.maxItems;
	}

	public void setHistoryList(List<String> list) {
	}

	// Derives eight values from the first eight hex digits of the given code.
	public ArrayList<Integer> decodeHexValues(String code) {
		// A null code or one of eight or fewer characters yields an empty list; a non-hex
		// character among the first eight, or a zero third character, yields null.
		ArrayList<Integer> values = new ArrayList<Integer>();

		if (code != null) {
			try {
				// The length must exceed 8, so a code of exactly eight characters produces an
				// empty list, not values.
				if (code.length() > 8) {
					int minDigit = 100;
					int maxDigit = 0;
					int next;
					// Scans the first eight characters as hex digits and keeps the smallest and
					// largest; the start of 100 for minDigit is above any hex digit, so the first
					// digit always replaces it.
					for (int pos = 0; pos < 8; pos = next) {
						next = pos + 1;
						int digit = Integer.parseInt(code.substring(pos, next).toUpperCase(), 16);
						if (digit < minDigit) {
							minDigit = digit;
						}
						if (digit > maxDigit) {
							maxDigit = digit;
						}
					}
					// Example with code "123456789": the digits are 1 to 8, so minDigit is 1,
					// maxDigit is 8 and sum starts at 9.
					int sum = maxDigit + minDigit;
					String thirdChar = code.substring(2, 3);
					thirdChar.toUpperCase();
					int offset = Integer.parseInt(thirdChar, 16);
					if (offset == 0) {
						return null;
					}
					// Since 50 % 8 is 2, selector % 8 equals (offset + 2) % 8, so offsets 6, 7, 14
					// and 15 take the factor-2 branch, offsets 1, 2, 8, 9 and 10 take simple mode,
					// offsets 3 and 11 take the factor-3 branch, and offsets 4, 5, 12 and 13 take
					// the last branch.
					int selector = offset + 50;
					int simpleMode;
					int factor;
					if (selector % 8 != 0 && selector % 8 != 1) {
						if (selector % 8 != 2 && selector % 8 != 3 && selector % 8 != 4) {
							// For "123456789" the offset is 3 and the selector 53 % 8 is 5, so
							// this branch adds the fourth digit 4 to give offset 7, raises sum to
							// 9+7+4 = 20 and sets minDigit to 1+1+2 = 4 with factor 3.
							if (selector % 8 == 5) {
								String fourthChar = code.substring(3, 4);
								fourthChar.toUpperCase();
								offset += Integer.parseInt(fourthChar, 16);
								sum = sum + offset + Integer.parseInt(fourthChar, 16);
								minDigit = minDigit + minDigit + 2;
								simpleMode = 0;
								factor = 3;
							} else {
								// In this branch every digit is shifted by 1 and sum grows by one,
								// while minDigit stays the raw smallest digit.
								sum++;
								offset = 1;
								simpleMode = 0;
								factor = 1;
							}
						} else {
							// Simple mode zeroes the offset, so the digits below are used as read
							// and the last output value stays the raw eighth digit.
							offset = 0;
							simpleMode = 1;
							factor = 1;
						}
					} else {
						// Offsets 6, 7, 14 and 15 land here: sum grows by the offset, minDigit
						// becomes twice itself plus one, and factor 2 scales the weighted values.
						sum += offset;
						minDigit = minDigit + minDigit + 1;
						simpleMode = 0;
						factor = 2;
					}
					// Each of the first eight digits is shifted by the branch's offset; for
					// "123456789" with offset 7 they become 8 to 15.
					int digit0 = Integer.parseInt(code.substring(0, 1).toUpperCase(), 16) + offset;
					int digit1 = Integer.parseInt(code.substring(1, 2).toUpperCase(), 16) + offset;
					int digit2 = Integer.parseInt(code.substring(2, 3).toUpperCase(), 16) + offset;
					int digit3 = Integer.parseInt(code.substring(3, 4).toUpperCase(), 16) + offset;
					int digit4 = Integer.parseInt(code.substring(4, 5).toUpperCase(), 16) + offset;
					int digit5 = Integer.parseInt(code.substring(5, 6).toUpperCase(), 16) + offset;
					int digit6 = Integer.parseInt(code.substring(6, 7).toUpperCase(), 16) + offset;
					int digit7 = Integer.parseInt(code.substring(7, 8).toUpperCase(), 16) + offset;
					int value0;
					int value1;
					int value2;
					int value3;
					int value4;
					int value5;
					int value6;
					// For "123456789": scaledMin 12 and quadMin 16 give value0 8+12+16 = 36,
					// value1 9*3+4+1 = 32, value2 20*4+10 = 90, value3 33, value4 12*3+14-4 = 46,
					// value5 13*3+4 = 43, value6 14+12+4 = 30 and a last value of 15+16+4 = 35.
					if (simpleMode == 0) {
						int scaledMin = factor * minDigit;
						int quadMin = minDigit * 4;
						value0 = digit0 + scaledMin + quadMin;
						value1 = digit1 * factor + minDigit + 1;
						value2 = sum * (factor + 1) + digit2;
						value3 = digit3 * factor;
						value4 = digit4 * factor + digit6 - minDigit;
						value5 = digit5 * factor + minDigit;
						value6 = digit6 + scaledMin + minDigit;
						digit7 = digit7 + quadMin + minDigit;
					} else {
						// Example "012345678": the third digit 2 gives selector 52 % 8 = 4, so
						// simple mode; with minDigit 0 and sum 7 the output is 1, 1, 11, 4, 7, 7,
						// 6, 7.
						value0 = digit0 + 1;
						value1 = digit1 + minDigit;
						// The clamps only guard against negatives; with hex digits and a zero
						// offset no sum here falls below zero.
						if (value0 < 0) {
							value0 = 1;
						}
						if (value1 < 0) {
							value1 = 1;
						}
						value2 = sum + minDigit + minDigit + 4;
						value3 = digit3 + minDigit + 1;
						value4 = digit4 + minDigit + 3;
						value5 = digit5 + minDigit + 2;
						value6 = digit6 + minDigit;
						if (value6 < 0) {
							value6 = 0;
						}
					}
					// Values are always added in this fixed order, with the eighth slot taken from
					// the reused digit7 variable.
					values.add(Integer.valueOf(value0));
					values.add(Integer.valueOf(value1));
					values.add(Integer.valueOf(value2));
					values.add(Integer.valueOf(value3));
					values.add(Integer.valueOf(value4));
					values.add(Integer.valueOf(value5));
					values.add(Integer.valueOf(value6));
					values.add(Integer.valueOf(digit7));
				}
			} catch(Exception ex) {
				// Any parse failure discards the partial list, so callers see null, never a
				// shortened list.
				return null;
			}
		}
		return values;
	}

	/**
	 * Maps the current user's "pf_city" string onto one of three fixed groups of region names; no
	 * user, no city, or a name outside all three lists returns 0.
	 */
	public int getCityCode() {
		ParseObject myUser = ParseUser.getCurrentUser();
		String city;

		if (myUser == null) {
			return 0;
		}

		city = myUser.getString("pf_city");
		if (city == null) {
			return 0;
		}
		// Matching uses exact equals on the stored text, so a different spelling or extra space
		// falls through to 0.
		if (city.equals("경기도") || city.equals("인천광역시") || city.equals("강원도")) {
			return 1;
		} else if (city.equals("부산광역시") || city.equals("대구광역시") || city.equals("울산광역시") ||
				city.equals("경상북도") || city.equals("경상남도") || city.equals("제주특별자치도")) {
			return 2;
		} else if (city.equals("대전광역시") || city.equals("충청북도") || city.equals("충청남도") ||
				city.equals("광주광역시") || city.equals("전라북도") || city.equals("전라남도") ||
				city.equals("세종특별시")) {
			return 3;
		}
		return 0;
	}

	/**
	 * Shows the dialog only while the activity is not finishing, and swallows any exception from
	 * show so a vanished window does not crash the caller.
	 */
	public void showDialogSafely(final Activity activity, final AlertDialog.Builder builder) {
		try {
			if (!activity.isFinishing()) {
				builder.show();
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Makes sure one relation row links the current user and the given partner, with gender
	 * deciding which of the "m" and "w" columns holds which name; the current user must be logged
	 * in, since its gender is read at once.
	 */
	public void ensureRecord(final String partnerNick, final Activity activity, final Context context) {
		final ParseUser myUser = ParseUser.getCurrentUser();
		ParseQuery query = ParseQuery.getQuery(getInstance().relationTable);
		final int fieldGen;

		fieldGen = myUser.getInt("pf_gender");

		// Gender 1 puts the current user in "m"; any other value, including an unset 0, puts them
		// in "w".
		if (fieldGen == 1) {
			query.whereEqualTo("m", myUser.getUsername());
			query.whereEqualTo("w", partnerNick);
		} else {
			query.whereEqualTo("w", myUser.getUsername());
			query.whereEqualTo("m", partnerNick);
		}

		// The check runs in the background, so two calls close together can both see an empty
		// result before either save lands.
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> queryList, ParseException e) {
				ParseObject addOrder;
				final AlertDialog.Builder alert;

				if (e == null) {
					// A row is created only when the query succeeded and matched nothing; an
					// existing row is left untouched.
					if (queryList.size() == 0) {
						addOrder = new ParseObject(getInstance().relationTable);
						if (fieldGen == 1) {
							addOrder.put("m", myUser.getUsername());
							addOrder.put("w", partnerNick);
						} else {
							addOrder.put("m", partnerNick);
							addOrder.put("w", myUser.getUsername());
						}
						// The save result is not observed, so a failed insert is only retried by a
						// later call.
						addOrder.saveInBackground();
					}
				} else {
					// A query error shows a dialog that cannot be cancelled, and its only button
					// ends the whole process.
					alert = new AlertDialog.Builder(context);
					alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					alert.setCancelable(false);
					alert.setTitle("확인");
					alert.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_1725)");
					getInstance().showDialogSafely(activity, alert);
				}
			}
		});

	}

	/**
	 * A named subclass gives Gson a concrete class whose generic supertype carries the String and
	 * Object arguments, which a plain HashMap class literal cannot.
	 */
	private static class StringObjectMap extends HashMap<String, Object> {
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public boolean isLimitMode() {
		return getInstance().limitMode;
	}

	/** The store-off check: isLocked is set by MainActivity.loadStoreFlags. */
	public boolean isStoreDisabled() {
		return isLocked;
	}

	/** The store build: false for the Google Play build. */
	public boolean isOneStore() {
		return false;
	}

	/**
	 * Returns null for null input or malformed JSON, and an empty map when Gson yields null, as it
	 * does for empty input; nested numbers come back as Double under Gson's default Object
	 * handling.
	 */
	public HashMap<String, Object> jsonToMap(String json) {
		HashMap<String, Object> entry;

		if (json == null) {
			return null;
		}
		entry = null;
		try {
			entry = new Gson().fromJson(json, StringObjectMap.class);
			if (entry == null) {
				entry = new HashMap<String, Object>();
			}
		} catch(Exception ex) {
		}
		return entry;
	}

	/**
	 * Returns null only for a null map; a serialisation failure returns an empty string, so
	 * callers cannot tell failure from a map Gson rendered as nothing.
	 */
	public String mapToJson(HashMap<String, Object> map) {
		String json;

		if (map == null) {
			return null;
		}
		json = null;
		try {
			json = new Gson().toJson(map);
		} catch(Exception ex) {
		}
		return (json == null) ? "" : json;
	}

	/**
	 * Builds a new map holding only "ar_name", where each non-null name becomes a map with "name"
	 * and a "createdAt" date; null input or a missing list gives an empty map.
	 */
	public HashMap<String, Object> convertNamesWithDates(HashMap<String, Object> item) {
		HashMap<String, Object> result;
		ArrayList<Object> converted;
		ArrayList<String> names;
		long epochMs;

		result = new HashMap<String, Object>();
		if (item == null) {
			return result;
		}

		// The cast is unchecked, so a non-list value under "ar_name" throws ClassCastException
		// here rather than returning.
		names = (ArrayList<String>)item.get("ar_name");
		converted = new ArrayList<Object>();
		if (names == null) {
			return result;
		}
		epochMs = System.currentTimeMillis();
		for (String name : names) {
			HashMap<String, Object> entry;

			if (name == null) {
				continue;
			}
			entry = new HashMap<String, Object>();
			entry.put("name", name);
			entry.put("createdAt", new Date(epochMs));
			// Each entry gets a time one millisecond after the previous, so sorting by createdAt
			// keeps the list order; three names get now, now+1 and now+2.
			epochMs += 1;
			converted.add(entry);
		}
		result.put("ar_name", converted);
		return result;
	}

	/**
	 * Reads the file saveBitmap writes, filesDir/dir/fileName.data, returning null when it is
	 * missing or cannot be decoded.
	 */
	public Bitmap loadBitmap(String dir, String fileName, Activity activity) {
		String relative;
		String full;

		relative = String.format("/%s/%s.data", dir, fileName);
		full = activity.getFilesDir() + relative;

		try {
			if (new File(full).exists()) {
				return BitmapFactory.decodeFile(full);
			}
			return null;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the per-user map written by saveMap; the file name is key plus the user's object id,
	 * or a fixed placeholder when nobody is logged in, so each user sees only their own saved
	 * maps.
	 */
	public HashMap<String, Object> loadMap(String key, Activity activity) {
		HashMap<String, Object> map;
		FileInputStream fis;
		ObjectInputStream ois;
		String fileName;

		if (ParseUser.getCurrentUser() == null) {
			fileName = String.format("%s_%s.sav", key, "xxxxxxxxxx");
		} else {
			fileName = String.format("%s_%s.sav", key, ParseUser.getCurrentUser().getObjectId());
		}

		File filename = activity.getFileStreamPath(fileName);

		map = null;
		fis = null;
		try {
			if (filename.exists()) {
				fis = activity.openFileInput(fileName);
				ois = new ObjectInputStream(fis);
				// The stored object must deserialize as a HashMap; anything else fails the cast
				// and falls into the catch, returning null.
				map = (HashMap<String, Object>) ois.readObject();
				fis.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// A missing file, a read error or a class mismatch all give null, so callers cannot
			// tell an empty store from a broken one.
			map = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch(Exception ex) {
				}
			}
		}

		return map;
	}

	/**
	 * Deletes the files directly inside filesDir/dir and then the directory itself; all errors are
	 * swallowed, so callers get no signal when something stays.
	 */
	public void deleteDirectory(String dir, Activity activity) {
		String path = activity.getFilesDir() + File.separator + dir;

		try {
			File f = new File(path);
			File[] files = f.listFiles();

			if (f.exists()) {
				for (File file : files) {
					file.delete();
				}
				f.delete();
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * The Handler binds to the calling thread's looper, so this must be called on a thread that
	 * has one, such as the main thread; after the delay uploadSave runs there.
	 */
	public void scheduleSave(final String key, double delaySeconds, final Activity activity) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				uploadSave(key, activity);
			}
		}, (long)(delaySeconds * 1000.0));
	}

	/**
	 * Uploads the local map for key as JSON into the "save" field of the record held by
	 * getSaveRecord; nothing happens when the map cannot be loaded or no record is set.
	 */
	public void uploadSave(String key, Activity activity) {
		HashMap<String, Object> map;
		String jsonStr;

		if (key == null) {
			return;
		}

		map = loadMap(key, activity);
		// mapToJson is called before the null check but returns null for a null map, and that
		// result is never used in that case.
		jsonStr = mapToJson(map);

		if (map != null) {
			// The record is read fresh from the static field, so whichever record was set last
			// receives the upload.
			if (getSaveRecord() != null) {
				getSaveRecord().put("save", jsonStr);
				getSaveRecord().saveInBackground();
			}
		}
	}

	/**
	 * Enabling zeroes the match and chat limits; disabling restores per-gender match limits and
	 * fixed chat and vote limits, and needs a logged-in user because gender is read.
	 */
	public void setGenderLimits(boolean enabled) {
		if (enabled) {
			// maxVotes is not touched when enabling, so it keeps whatever value it had before.
			getInstance().limitMode = true;
			getInstance().maxMatches = 0;
			getInstance().maxChats = 0;
		} else {
			getInstance().limitMode = false;
			// Gender 1 gets 15 matches, any other value gets 5.
			if (ParseUser.getCurrentUser().getInt("pf_gender") == 1) {
				getInstance().maxMatches = 15;
			} else {
				getInstance().maxMatches = 5;
			}
			getInstance().maxChats = 5;
			getInstance().maxVotes = 5;
		}
	}

	/**
	 * Writes one purchase row to storeTable, copying the user's current "store_pay_cash" and
	 * "store_heart" counters as a snapshot; it returns without writing when nobody is logged in.
	 */
	public void logPurchase(String productName, String cash, int heart, float price) {
		ParseObject addRecord;
		ParseUser user;

		if ((user = ParseUser.getCurrentUser()) == null) {
			return;
		}

		addRecord = new ParseObject(getInstance().storeTable);
		addRecord.put("product_name", productName);
		addRecord.put("product_desc", cash);
		addRecord.put("heart_use", heart);
		addRecord.put("user_nickname", user.getUsername());
		addRecord.put("pf_gender", user.getInt("pf_gender"));
		// These counters are read from the locally held user object, so they show its state at
		// call time, not a fresh server value.
		addRecord.put("cash", user.getInt("store_pay_cash"));
		addRecord.put("total", user.getInt("store_heart"));
		addRecord.put("device", getInstance().isDebugMode() ? "AndT" : "And");
		addRecord.saveInBackground();
	}

	/**
	 * Posts logPurchase on the calling thread's looper after delaySec seconds plus a random 0 to 2
	 * seconds; delaySec 3 fires after 3000, 4000 or 5000 ms.
	 */
	public void logPurchaseDelayed(final String productName, final String productDesc, final int heartCost, final int delaySec) {
		int jitterSec = new Random().nextInt(3);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				logPurchase(productName, productDesc, heartCost, delaySec);
			}
		}, (delaySec * 1000) + (jitterSec * 1000));
	}

	/**
	 * Runs updateDailyStats one second later, on a worker thread started from the looper of the
	 * calling thread.
	 */
	public void updateDailyStatsDelayed(final Boolean flag1, final Boolean flag2, final Boolean flag3, final Boolean flag4, final Boolean flag5, final Boolean flag6, final Boolean flag7, final Boolean flag8, final Boolean flag9, final Boolean flag10, final Boolean flag11, final int payAmount, final Activity activity) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						updateDailyStats(flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, flag9, flag10, flag11, payAmount, activity);
					}
				}).start();
			}
		}, 1000L);
	}

	/**
	 * Each Boolean is unboxed in the callback, so every flag must be non-null; payAmount only
	 * counts when it is 6, 21, 49 or 17.
	 */
	public void updateDailyStats(final Boolean incFirstW, final Boolean incFirstM, final Boolean incJoinW, final Boolean incJoinM, final Boolean incOutW, final Boolean incOutM, final Boolean incRestW, final Boolean incRestM, final Boolean incReturnW, final Boolean incReturnM, final Boolean incChat, final int payAmount, final Activity activity) {
		// getLatestUpdate runs a blocking query, so this line stalls the calling thread until the
		// most recent day row's time is known; that date, not the device clock, decides which day
		// row is updated.
		final String dateStr = formatDate(getInstance().getLatestUpdate());
		ParseQuery query = ParseQuery.getQuery(getInstance().dailyTable);
		query.selectKeys(Arrays.asList("first_m"));
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		// The second policy call decides: cache-first only when the stored flag for dailyTable is
		// "YES", otherwise every call goes to the network.
		query.setCachePolicy(getInstance().isCashSet(getInstance().dailyTable, activity) ? ParseQuery.CachePolicy.CACHE_ELSE_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);
		// 1000 * 3600 * 10 is 36,000,000 ms, so a cached day row is reused for up to ten hours.
		query.setMaxCacheAge(1000 * 3600 * 10);
		query.whereEqualTo("day", dateStr);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject record, ParseException e) {
				ParseObject addRecord;

				if (e == null) {
					if (record == null) {
						return;
					}
					int cnt = 0;
					try {
						cnt = record.getInt("first_m");
					} catch(Exception ex) {
					}
					// Once "first_m" passes 100 the flag is stored as "YES", which switches later
					// calls to cache-first reads.
					if (cnt > 100) {
						getInstance().saveCashFlag(getInstance().dailyTable, (Boolean)true, activity);
					} else {
						getInstance().saveCashFlag(getInstance().dailyTable, (Boolean)false, activity);
					}
					// Increments are applied to the fetched row and saved together, so a cached
					// copy still sends only the deltas for these fields.
					if (incFirstW)	record.increment("first_w");
					if (incFirstM)	record.increment("first_m");
					if (incJoinW)	record.increment("join_w");
					if (incJoinM)	record.increment("join_m");
					if (incOutW)	record.increment("out_w");
					if (incOutM)	record.increment("out_m");
					if (incRestW)	record.increment("rest_w");
					if (incRestM)	record.increment("rest_m");
					if (incReturnW)	record.increment("return_w");
					if (incReturnM)	record.increment("return_m");
					if (incChat)	record.increment("chat");
					// Only four amounts are counted, each into its own bucket plus the running
					// "pay" total; 21 adds 1 to "pay_19" and 21 to "pay", and any other amount
					// changes nothing.
					if (payAmount == 6) {
						record.increment("pay_6");
						record.increment("pay", Integer.valueOf(payAmount));
					}
					if (payAmount == 21) {
						record.increment("pay_19");
						record.increment("pay", Integer.valueOf(payAmount));
					}
					if (payAmount == 49) {
						record.increment("pay_45");
						record.increment("pay", Integer.valueOf(payAmount));
					}
					if (payAmount == 17) {
						record.increment("pay_1");
						record.increment("pay", Integer.valueOf(payAmount));
					}
					record.saveInBackground();
				} else {
					// No row exists for this day yet, so one is created with the same increments.
					if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
						addRecord = new ParseObject(getInstance().dailyTable);
						addRecord.put("device", getInstance().isDebugMode() ? "And2" :"And");
						addRecord.put("day", dateStr);
						if (incFirstW)	addRecord.increment("first_w");
						if (incFirstM)	addRecord.increment("first_m");
						if (incJoinW)	addRecord.increment("join_w");
						if (incJoinM)	addRecord.increment("join_m");
						if (incOutW)	addRecord.increment("out_w");
						if (incOutM)	addRecord.increment("out_m");
						if (incRestW)	addRecord.increment("rest_w");
						if (incRestM)	addRecord.increment("rest_m");
						if (incReturnW)	addRecord.increment("return_w");
						if (incReturnM)	addRecord.increment("return_m");
						if (incChat)	addRecord.increment("chat");
						if (payAmount == 6) {
							addRecord.increment("pay_6");
							addRecord.increment("pay", Integer.valueOf(payAmount));
						}
						if (payAmount == 21) {
							addRecord.increment("pay_19");
							addRecord.increment("pay", Integer.valueOf(payAmount));
						}
						if (payAmount == 49) {
							addRecord.increment("pay_45");
							addRecord.increment("pay", Integer.valueOf(payAmount));
						}
						if (payAmount == 17) {
							addRecord.increment("pay_1");
							addRecord.increment("pay", Integer.valueOf(payAmount));
						}
						addRecord.saveInBackground();
					}
				}
			}
		});
	}

	/**
	 * Finds the update time of the most recently updated day row, falling back to the current time
	 * on a query error or a null time.
	 */
	public Date getLatestUpdate() {
		Date latestTime;
		ParseQuery query;
		ParseObject latestRecord;

		try {
			query = ParseQuery.getQuery(getInstance().dailyTable);
			query.selectKeys(Arrays.asList("updatedAt"));
			query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
			query.setMaxCacheAge(60000);
			query.orderByDescending("updatedAt");
			// getFirst is synchronous and blocks until the server or cache answers; with a
			// 60-second cache age, repeated calls within a minute can reuse the last answer.
			latestRecord = query.getFirst();
			latestTime = latestRecord.getUpdatedAt();
		} catch(ParseException e) {
			e.printStackTrace();
			latestTime = new Date();
		}
		if (latestTime == null) {
			latestTime = new Date();
		}
		return latestTime;
	}

	/**
	 * Formats the date in the device's default calendar and time zone as yyyyMMdd; Calendar months
	 * start at 0, so month index 2 is written as "03", and day 5 becomes "05".
	 */
	public String formatDate(Date date) {
		int year, month, day;
		Calendar calendar;
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		return String.format("%d%02d%02d", year, month + 1, day);
	}

	/**
	 * Rewrites the stored map with "ar_name" stripped of every entry equal to name and of null
	 * entries; other keys in the file are dropped, since only "ar_name" is saved back.
	 */
	public void removeName(String name, String key, Activity activity) {
		ArrayList<String> names;
		ArrayList<String> remaining;
		HashMap<String, Object> data;
		HashMap<String, Object> updated;

		if (name == null) {
			return;
		}
		data = loadMap(key, activity);
		updated = new HashMap<String, Object>();
		if (data != null) {
			names = (ArrayList<String>) data.get("ar_name");
			remaining = new ArrayList<String>();
			if (names == null) {
			} else {
				for (String item : names) {
					if (item == null) {
						continue;
					}
					// Every matching entry is removed, so duplicates of the name all disappear,
					// not just the first.
					if (name.equals(item)) {
						continue;
					}
					remaining.add(item);
				}
			}
			// A stored map without "ar_name" still gets saved, with an empty list under that key.
			updated.put("ar_name", remaining);
			saveMap(updated, key, activity);
		}
	}

	/**
	 * Appends title to the stored "ar_history" list only when the list already exists and lacks
	 * it; with no saved file or no list nothing is written, so saveHistory must seed the list
	 * first.
	 */
	public void addHistory(String title, String key, Activity activity) {
		HashMap<String, Object> data;
		ArrayList<String> names;
		boolean emptyValue;
		HashMap<String, Object> updated;

		if (title == null) {
			return;
		}
		data = loadMap(key, activity);
		emptyValue = false;
		updated = new HashMap<String, Object>();
		if (data != null) {
			names = (ArrayList<String>) data.get("ar_history");
			if (names == null) {
			} else {
				// emptyValue stays true only when no entry equals title, which makes it the signal
				// to append.
				emptyValue = true;
				for (String item : names) {
					if (item == null) {
						continue;
					}
					if (title.equals(item)) {
						emptyValue = false;
					}
				}
				// The saved map holds only "ar_history", so any other key in the file is lost on
				// this write.
				if (emptyValue == true) {
					names.add(title);
					updated.put("ar_history", names);
					saveMap(updated, key, activity);
				}
			}
		}
	}

	/**
	 * Replaces the whole stored map for key with one holding just the given list; a null list
	 * leaves the file as it is.
	 */
	public void saveHistory(ArrayList<String> items, String key, Activity activity) {
		HashMap<String, Object> data;
		if (items == null) {
			return;
		}
		data = new HashMap<String, Object>();
		data.put("ar_history", items);
		saveMap(data, key, activity);
	}

	/**
	 * Removes the whole directory once its files total more than 10 * 1024 = 10,240 bytes; a
	 * smaller directory is kept unchanged.
	 */
	public void trimCache(String dir, Activity activity) {
		long size;
		String path = activity.getFilesDir() + File.separator + dir;

		File folder = new File(path);
		size = getFolderSize(folder);
		if (size > 10 * 1024) {
			deleteDirectory(dir, activity);
		}
	}

	/**
	 * Sums file lengths, descending into subdirectories; a missing folder or any error gives 0.
	 */
	public long getFolderSize(File folder) {
		long size;

		size = 0;
		try {
			if (folder.exists()) {
				File[] files = folder.listFiles();
				for (int i = 0; i < files.length; i++) {
					// Directory entries contribute their contents' size, not their own length.
					size += files[i].isDirectory() ? getFolderSize(files[i]) : files[i].length();
				}
				return size;
			} else {
				return 0;
			}
		} catch(Exception ex) {
			return 0;
		}
	}

	/**
	 * Java-serialises data into the same per-user file name loadMap reads, so every value in the
	 * map must be Serializable; a null map returns false and writes nothing.
	 */
	public boolean saveMap(HashMap<String, Object> data, String key, Activity activity) {
		FileOutputStream fos;
		ObjectOutputStream oos;
		boolean exists;
		String fileName;

		// The placeholder name is shared by every logged-out session, so data saved then is not
		// tied to any account.
		if (ParseUser.getCurrentUser() == null) {
			fileName = String.format("%s_%s.sav", key, "xxxxxxxxxx");
		} else {
			fileName = String.format("%s_%s.sav", key, ParseUser.getCurrentUser().getObjectId());
		}

		if (data != null) {
			;
		} else {
			return false;
		}
		exists = false;
		try {
			File filename = activity.getFileStreamPath(fileName);
			// The file is created first if absent; if creation fails the write is skipped and the
			// cleanup below runs.
			if (!filename.exists() && !filename.createNewFile()) {
				exists = false;
			} else {
				fos = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(data);
				fos.close();
				exists = true;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// On any failure the file is deleted, so a half-written map is not read back later by
		// loadMap.
		if (exists == false) {
			deleteSaved(key, activity);
		}

		return exists;
	}

	/**
	 * Deletes the per-user .sav file for key and returns true when the file existed before the
	 * delete call.
	 */
	public boolean deleteSaved(String key, Activity activity) {
		boolean exists;
		String fileName;

		if (ParseUser.getCurrentUser() == null) {
			fileName = String.format("%s_%s.sav", key, "xxxxxxxxxx");
		} else {
			fileName = String.format("%s_%s.sav", key, ParseUser.getCurrentUser().getObjectId());
		}

		File filename = activity.getFileStreamPath(fileName);

		exists = false;
		try {
			if (filename.exists()) {
				filename.delete();
				exists = true;
			} else {
				exists = false;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return exists;
	}

	/**
	 * Writes the bitmap as filesDir/dir/fileName.data, the path loadBitmap reads, and returns
	 * false when nobody is logged in, the bitmap is null, the directory cannot be made or the
	 * write fails.
	 */
	public boolean saveBitmap(Bitmap bitmap, String dir, String fileName, Activity activity) {
		String path, full, relative;
		boolean dirReady;
		boolean saved;
		dirReady = false;
		saved = false;
		if (ParseUser.getCurrentUser() == null) {
			return false;
		}

		if (bitmap == null) {
			return false;
		}

		path = activity.getFilesDir() + File.separator + dir;
		try {
			File folder = new File(path);

			// A failed mkdirs returns false at once; an exception here leaves dirReady false,
			// which still lets the write be tried below but makes the result false.
			if (!folder.exists()) {
				dirReady = folder.mkdirs();
				if (dirReady == false) {
					return dirReady;
				}
			} else {
				dirReady = true;
			}
		} catch(Exception ex) {
		}

		relative = String.format("/%s/%s.data", dir, fileName);
		full = activity.getFilesDir() + relative;
		File filename = new File(full);

		try {
			if (filename.exists() || filename.createNewFile()) {
				FileOutputStream fos;
				fos = new FileOutputStream(filename);

				// JPEG at quality 99 is lossy, so a bitmap read back through loadBitmap can differ
				// slightly from the one saved and carries no alpha.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 99, fos);
				fos.close();
				// The result mirrors the directory check, so a write that succeeded after a failed
				// directory step still reports false.
				saved = dirReady;
			}
		} catch(Exception ex) {
		}

		return saved;
	}

	/**
	 * Unlike the static fields above, these belong to the singleton; the table names and
	 * classPrefix must be set on the object that getInstance() returns before the Parse queries
	 * and preference checks in this class use them.
	 */
	public String classPrefix;
	public String dayKey;
	public String flag;
	public String dateKey;
	public String rankKey;
	public String hint;
	public String message;
	public String title;
	public String buttonText;
	public String queryText;
	public String subtitle;
	public String dailyTable;
	public String matchTable;
	public String voteTable;
	public String storeTable;
	public String tableName;
	public String relationTable;
	public String chatTable;
	public String heartTable;
	public String keyName;
	public String valueName;
	public String tagName;
	public String itemName;
	public String groupName;
	public String typeName;
	public String fieldName;
	public String pathName;
	public String labelText;
	public boolean hasSent = false;
	public boolean isSaving = false;
	public boolean isLoading = false;
	public String pendingKey = "";
	public String pendingValue = "";
	public boolean isRefreshing = false;
	public boolean autoSave = true;
	public boolean limitMode = false;
	/**
	 * These limits are filled only by setGenderLimits and stay 0 until it runs.
	 */
	public int maxMatches;
	public int maxChats;
	public int maxVotes;
	public boolean isVisible;
	public boolean isLocked;
	public String sessionToken = null;
	public String userGender;
	public String userName;
	public String userEmail;
	public String userPhone;
	public String sourceKey;
	public String targetKey;
	public boolean isEnabled;
	public String colorKey;
	AesStringDecryptor fileStore;
	public String note;
	public String sessionId = null;
	public String deviceId = null;
	public String formatPattern;
	public String genderKey;
	public String prefix;
	public String suffix;
	public String icon;
	public String label;
	public String nickname;
	public String avatarUrl;
	public String cityName;
	public String countryName;
	public String districtName;
	public String cashFlagKey;
	public String deviceName;
	public String footer;
	public String tag;
	public String privacyClauseText;
	public String errorLogClass = "ImageErrorLog";
	public String serverHost = "s";
	public String serverDomainA = "a";
	public String serverDomainB = ".b";
	public String serverDomainC = "c";
	public String serverSuffixA = ".host";
	public String serverSuffixB = ".example.com";
	public String keyPart01 = "R";
	public String keyPart02 = "1";
	public String keyPart03 = "E";
	public String keyPart04 = "V";
	public String keyPart05 = "K";
	public String keyPart06 = "G";
	public String keyPart07 = "3";
	public String keyPart08 = "9";
	public String keyPart09 = "0";
	public String keyPart10 = "g";
	public String keyPart11 = "o";
	public String keyPart12 = "s";
	public String keyPart13 = "c";
	public String keyPart14 = "m";
	public String keyPart15 = ".";

	public String clientId = "3hJ9trh4Wa";
	public String clientSecret = "X4ZJkl7H1i";
	public String serverKey = "r4vUqJILTk";

	/**
	 * Returns true only when key equals one of five known keys (tableName, classPrefix plus "1",
	 * "2" or "3", or dailyTable) and the CLASS_SET_CASH preference under it holds "YES"; unknown
	 * keys and unset entries give false.
	 */
	public boolean isCashSet(String key, Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences("CLASS_SET_CASH", activity.MODE_PRIVATE);
		String result;

		// The key is compared with the singleton's current field values, so changing a table name
		// later points the check at a different preference entry.
		if (key.equals(getInstance().tableName)) {
			result = preferences.getString(getInstance().tableName, "");
			if (result == null) {
				return false;
			} else {
				if (result.equals("YES")) {
					return true;
				}
			}
		} else if (key.equals(getInstance().classPrefix + "1")) {
			result = preferences.getString(getInstance().classPrefix + "1", "");
			if (result == null) {
				return false;
			} else {
				if (result.equals("YES")) {
					return true;
				}
			}
		} else if (key.equals(getInstance().classPrefix + "2")) {
			result = preferences.getString(getInstance().classPrefix + "2", "");
			if (result == null) {
				return false;
			} else {
				if (result.equals("YES")) {
					return true;
				}
			}
		} else if (key.equals(getInstance().classPrefix + "3")) {
			result = preferences.getString(getInstance().classPrefix + "3", "");
			if (result == null) {
				return false;
			} else {
				if (result.equals("YES")) {
					return true;
				}
			}
		} else if (key.equals(getInstance().dailyTable)) {
			result = preferences.getString(getInstance().dailyTable, "");
			if (result == null) {
				return false;
			} else {
				if (result.equals("YES")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores "YES" or "NO" under the matching key in CLASS_SET_CASH, writing nothing for a key
	 * outside the five known ones; the Boolean is unboxed, so a null flag throws.
	 */
	public void saveCashFlag(String key, Boolean flag, Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences("CLASS_SET_CASH", activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		if (key.equals(getInstance().tableName)) {
			if (flag == false) {
				editor.putString(getInstance().tableName , "NO");
			} else {
				editor.putString(getInstance().tableName, "YES");
			}
		} else if (key.equals(getInstance().classPrefix + "1")) {
			if (flag == false) {
				editor.putString(getInstance().classPrefix + "1", "NO");
			} else {
				editor.putString(getInstance().classPrefix + "1", "YES");
			}
		} else if (key.equals(getInstance().classPrefix + "2")) {
			if (flag == false) {
				editor.putString(getInstance().classPrefix + "2", "NO");
			} else {
				editor.putString(getInstance().classPrefix + "2", "YES");
			}
		} else if (key.equals(getInstance().classPrefix + "3")) {
			if (flag == false) {
				editor.putString(getInstance().classPrefix + "3", "NO");
			} else {
				editor.putString(getInstance().classPrefix + "3", "YES");
			}
		} else if (key.equals(getInstance().dailyTable)) {
			if (flag == false) {
				editor.putString(getInstance().dailyTable, "NO");
			} else {
				editor.putString(getInstance().dailyTable, "YES");
			}
		} else {
			return;
		}
		// commit writes synchronously, so the flag is on disk before the next isCashSet call reads
		// it.
		editor.commit();
	}

}
