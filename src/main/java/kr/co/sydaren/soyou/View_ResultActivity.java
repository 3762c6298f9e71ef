/*
 * Shows match results for the current user in two modes. Recent mode lists new matches that target
 * the user. Result mode uses a query and row handling that depend on the user's gender. Each load
 * clears resultItems, queries match objects, then looks up each partner user asynchronously.
 * pendingCount tracks outstanding lookups, and the last lookup sorts matchItems into resultItems,
 * which the LoungeAdapter displays, and stops the polling progress dialog. Refreshes are counted
 * against a stored limit, and matchPartner can write a replacement partner onto a match. The
 * activity joins a shared activity stack so that exiting can finish every screen in it.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class View_ResultActivity extends Activity implements View.OnClickListener {
	
	// 멤버변수 //////////
	int pendingCount;
	/**
	 * failCount counts idle partners met during a male result load and is reset to 0 by
	 * RecentMatchListCallback. pendingCount above is set to the response size and lowered once per
	 * partner lookup, here or in MatchUserCallback.
	 */
	int failCount;
	/**
	 * Set to this in onCreate. Callbacks and helper classes use it as the Context for preferences,
	 * caches and dialogs.
	 */
	Activity activity;
	
	/**
	 * Hidden when a load starts and shown 1.2 seconds after a match query succeeds. Clicking it
	 * reloads the current mode.
	 */
	ImageButton refreshButton;
	Button mainTabButton1;
	Button mainTabButton2;
	Button mainTabButton3;
	Button mainTabButton4;
	Button mainTabButton5;
	
	/**
	 * The first button selects recent mode and the second selects result mode.
	 */
	ImageButton resultButton1;
	ImageButton resultButton2;
    /**
     * True for recent mode (loadNewestResults), false for result mode (loadResults). The value is
     * also copied to adapter.isDetailMode.
     */
    boolean isRecentMode = true;
	
	/**
	 * Written on the UI thread and polled by the thread that setLoading starts. volatile makes the
	 * false write visible to that poller.
	 */
	private volatile boolean isLoading = false;
	private ProgressDialog progressDialog;
	// 멤버변수 //////////
	
	private ListView resultListView;
    /**
     * Built in onCreate over resultItems, so rows change by mutating that same list and calling
     * notifyDataSetChanged.
     */
    LoungeAdapter adapter;

    /**
     * The rows on screen. The list is only assigned in onCreate; loads clear it and sortResults
     * appends to it, which keeps the adapter pointing at the same list.
     */
    public ArrayList<HashMap<String, Object>> resultItems;
    /**
     * Rows built by the partner lookups of the current load. It is replaced with a new list when
     * the match query returns, then copied into resultItems in step order by sortResults.
     */
    public ArrayList<HashMap<String, Object>> matchItems;
    
    // createdAt 기준 최신순 정렬
    private final static Comparator<HashMap<String, Object>> createdAtComparator = new Comparator<HashMap<String, Object>>() {
		// Compares h2 to h1, the reverse of natural order, so later createdAt dates sort first. If
		// h1 is the later item, h2's date compares lower and h1 goes ahead.
		public int compare(HashMap<String, Object> h1, HashMap<String, Object> h2) {
	    	Date x = (Date) h2.get("createdAt");
	    	Date y = (Date) h1.get("createdAt");
	        return x.compareTo(y);
	    }
	};
		
	// NUMBER UTILITY //
		public List<Integer> range(int start, int end) {
		      // Returns every integer from start to end inclusive, in ascending order. For
		      // example, range(0, 9) gives ten values, 0 through 9, and a start above end gives an
		      // empty list.
		      List<Integer> ret = new ArrayList<>();
		      for (int i = start; i <= end; i++) {
		          ret.add(i);
		      }
		      return ret;
		}
	
		
	// 지역정보에 대한 그룹 숫자 코드 생성
	public int toCityGroup(String city_text) {
		// Maps a region name to one of three numbered groups by exact string equality. null, or
		// any unlisted or differently spelled name, gives 0. matchPartner filters candidates by
		// this number.
		int groupNumber = 0;
		if (city_text == null) {
			return groupNumber;
		}
		
		if(     city_text.equals("경기도") 
			|| city_text.equals("인천광역시")         
			|| city_text.equals("강원도")
			) {
			groupNumber = 1;
		}
		else if(city_text.equals("부산광역시") 
			 ||	city_text.equals("대구광역시") 
			 || city_text.equals("울산광역시") 	         
			 ||	city_text.equals("경상북도") 	
             ||	city_text.equals("경상남도") 	
             ||	city_text.equals("제주특별자치도")  
			) {
			groupNumber = 2;
			
		}
		else if(city_text.equals("대전광역시") 
			 || city_text.equals("충청북도") 	         
			 ||	city_text.equals("충청남도") 	
             ||	city_text.equals("광주광역시") 	
             || city_text.equals("전라북도") 	         
			 ||	city_text.equals("전라남도") 	
             ||	city_text.equals("세종특별시") 	
			) {
			groupNumber = 3;
		}
		else {
			groupNumber = 0;
		}
		
		return groupNumber;
	}
	
	/**
	 * Loads recent mode: matches that target the current user, are still flagged is_new_lounge and
	 * fall inside a window before session start. Each is shown with the user named in its
	 * user_nickname.
	 */
	public void loadNewestResults() {
		
		// The old rows are cleared and redrawn before the query so stale results are gone while
		// loading runs.
		this.refreshButton.setVisibility(View.GONE);
		this.resultItems.clear();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() { adapter.notifyDataSetChanged(); }
		});
		
		final ParseUser currentUser = ParseUser.getCurrentUser();
		// pf_gender 1 gets the longer settings below, 30 s of cache age and 25 days of history.
		// Any other value gets 10 s and 10 days.
		final int myGender = currentUser.getInt("pf_gender");
		
		this.setLoading(true);
		
		// 최신매칭리스트
		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().classPrefix);
		query.selectKeys(Arrays.asList(
				"string_ment1",
				"ment_number",
				"lounge_step", 
				"user_nickname", 
				"tr_name"));
		// The cache is consulted only after a previous recent-mode query has succeeded and saved
		// the flag with suffix 2. Until then each query goes to the network.
		query.setCachePolicy(AppConfig.getInstance().isCashSet(AppConfig.getInstance().classPrefix + "2", this)?ParseQuery.CachePolicy.CACHE_ELSE_NETWORK:ParseQuery.CachePolicy.NETWORK_ONLY);
		query.setMaxCacheAge(myGender == 1?30 * 1000: 10 * 1000);
		query.whereEqualTo("target_nickname", currentUser.getUsername());
		query.whereEqualTo("is_new_lounge", true);
        {{
		// The lower bound on createdAt is session start minus 25 days for pf_gender 1, or minus 10
		// otherwise. For example, gender 1 with a session on day 30 keeps matches created after
		// day 5. The double braces only scope these locals.
		Date sessionDate = AppConfig.getInstance().getSessionStart();
		Calendar cal = Calendar.getInstance();
        cal.setTime(sessionDate);
		cal.add(Calendar.DATE, myGender == 1?-25:-10);
       
		query.whereGreaterThan(
				"createdAt", 
				cal.getTime()
				);}}
		// At most 36 matches, so at most 36 partner lookups per refresh.
		query.setLimit(36);
		// The callback builds rows in matchItems. resultItems is only filled by sortResults after
		// the last lookup answers.
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> matchListResponse, ParseException e) {
				if (e == null) {
					
					// 네트워크 성공 - 캐시처리
					AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "2", true, activity);
					
					matchItems = new ArrayList<HashMap<String, Object>>();
					if (matchListResponse.size() > 0) {
						// The count is set before the loop starts any lookup, so an early callback
						// cannot reach zero while others are still pending.
						pendingCount = matchListResponse.size();
						for (final ParseObject matchObject : matchListResponse) {
							
							// Get User Data From Match
							ParseQuery<ParseUser> query = ParseUser.getQuery();
							query.selectKeys(Arrays.asList(
									"username", 
									"imgFile1", "imgFile2", "imgFile3", 
									"member_status", 
									"user_total_login", 
									"pf_help",
									"pf_myintro",
									"pf_wonder",
									"pf_age",
									"pf_job",
									"pf_height",
									"pf_blood",
									"pf_city",
									"pf_city_detail",
									"xp_cat",
									"xp_dog",									
									"xp_love",
									"xp_friend",
									"xp_flower",
									"xp_luck",
									"xp_sun",									
									"xp_lake",
									"InstallationId")
									);
							query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
							query.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds() * 1000);
							
							// Recent mode looks the partner up by user_nickname, while both result
							// modes use target_nickname.
							query.whereEqualTo("username", matchObject.get("user_nickname"));
							// 매칭 대상에 대한 정보취득
							// callback //
							query.getFirstInBackground(new GetCallback<ParseUser>() {
								public void done(final ParseUser partnerUser, ParseException e) {
									// A failed or empty lookup adds no row but still falls through
									// to the pendingCount decrement below.
									if (e == null && partnerUser != null) {
										final HashMap<String, Object> item = new HashMap<String, Object>();
										item.put("object_id", matchObject);
										item.put("target_id", partnerUser);
										
										// 상대가 정해준 정식 상대 닉네임
										String tr_name = null;
										// If getString throws, the name stays null and the row
										// carries a null target_rival_name.
										try { tr_name = matchObject.getString("tr_name");
										} catch(Exception trNameException) { }	
										item.put("target_rival_name", tr_name);
										
										item.put("createdAt", matchObject.getCreatedAt());
										
										// 이미지 처리 위치
										final String objectId = partnerUser.getObjectId();
										final String cacheImgKey = "user_small_image";
										// Thumbnails are cached by the partner's object id. A hit
										// is resized to 80×80 at once; a miss starts a background
										// download that fills the row later.
										final Bitmap loadedBitmap = AppConfig.getInstance().loadBitmap(cacheImgKey, objectId, activity);
										if (loadedBitmap != null) {
											item.put("target_Image", BitmapUtil.resizeBitmap(loadedBitmap, 80, 80));
										} else {
											ParseFile targetImgFile = (ParseFile)partnerUser.get("imgFile1");
											if(targetImgFile != null) { 
												// The row is already in matchItems when this
												// finishes, so the image shows through a later
												// notifyDataSetChanged. A failed download posts no
												// redraw and leaves the row without an image.
												targetImgFile.getDataInBackground(
														new GetDataCallback() {
													public void done(byte[] data, ParseException e) {
														if (e == null) {
															Bitmap bitmap = null;
															
															if(data != null){
																bitmap = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
																if(bitmap != null) {
																	Bitmap bitmapTemp2 = BitmapUtil.resizeBitmap(bitmap, 80, 80);
																	item.put("target_Image", bitmapTemp2);
																	if(objectId != null && !objectId.isEmpty()){
																		// The decoded bitmap, not the resized one, is
																		// cached, so the next load takes the cache branch
																		// above.
																		AppConfig.getInstance().saveBitmap(bitmap, cacheImgKey, objectId, activity);
																	}
																}
															}
															
															runOnUiThread(new Runnable() { // UI thread
																@Override
																public void run() { adapter.notifyDataSetChanged(); }
															});
														}
													}
												});
											}
										}
										
										// Recent-mode rows are marked 2, while both result modes
										// use 1.
										item.put("is_result_selected", 2); // 로비 리절트 2 Mode
                            			item.put("lounge_step", matchObject.getInt("lounge_step") - 1); // 결과화면에서 1스텝이 작은 관계로

                            			int nm;
										try {
											// A missing ment_number, or one getInt cannot read,
											// defaults to 0.
											nm = matchObject.get("ment_number") != null ? matchObject.getInt("ment_number") : 0;
                            			} catch(Exception nmException) {
                            				nm = 0;
                            			}
                            			item.put("ment_number", nm);
                            			
										matchItems.add(item);
									}
									// Runs once per lookup, successful or not. The call that
									// brings the count to zero sorts all rows into resultItems,
									// redraws the list and stops loading.
									if(--pendingCount == 0) {
										sortResults();
										runOnUiThread(new Runnable() { // UI thread
											@Override
											public void run() { adapter.notifyDataSetChanged(); }
										});
										setLoading(false);
									}
								} // End.Done
							}); // End.Callback
                        } // End.For
					} else {
						// With no matches, sorting the empty list leaves resultItems empty. The
						// list is then redrawn and loading stops at once.
						sortResults();
						runOnUiThread(new Runnable() { // UI thread
							@Override
							public void run() { adapter.notifyDataSetChanged(); }
						});
						setLoading(false);
					}

                    // The refresh button appears 1.2 s after the query on both paths, even while
                    // partner lookups may still be running.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    }, 1200);

				} else { 
                    // A failed match query keeps the refresh button hidden and the list empty.
                    Toast.makeText(View_ResultActivity.this, "결과 데이터 로딩 실패. (code_01)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.", Toast.LENGTH_SHORT).show();
					setLoading(false); 
				}
			} // End.Done
		}); // End.Callback
	}
	
	/**
	 * Entry point for result mode: pf_gender 1 takes the male query and any other value takes the
	 * female one.
	 */
	public void loadResults() {
		
		this.refreshButton.setVisibility(View.GONE);
		
		int pfGender = ParseUser.getCurrentUser().getInt("pf_gender");
		if(pfGender == 1)
			this.loadMaleResults();
		else
			this.loadFemaleResults();
		
	}
	
	public void loadMaleResults() {
		
		// Clear List //
		this.resultItems.clear();
		runOnUiThread(new Runnable() { // UI
			@Override
			public void run() { adapter.notifyDataSetChanged(); }
		});
		
		final ParseUser currentUser = ParseUser.getCurrentUser();
		
		// Loading starts before the query. RecentMatchListCallback and MatchUserCallback end it on
		// their empty, failed and final paths.
		this.setLoading(true);
		// 내 매칭리스트 - 결과 전달
		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().classPrefix);
		// is_result_selected and target_nickname are selected so RecentMatchListCallback can tell
		// delivered results from unpaired ones and find each partner.
		query.selectKeys(Arrays.asList(
            "string_ment1", 
            "ment_number", 
            "lounge_step", 
			"target_nickname", // MALE SELECT 전환 기준 필드
			"mr_name", // MALE SELECT 전환 기준 필드
			"is_result_selected" // MALE SELECT 전환 기준 필드
			));
		// Uses the cache flag with suffix 3, which is shared with loadFemaleResults and set by a
		// successful query of either one.
		query.setCachePolicy(AppConfig.getInstance().isCashSet(AppConfig.getInstance().classPrefix + "3", this)?ParseQuery.CachePolicy.CACHE_ELSE_NETWORK:ParseQuery.CachePolicy.NETWORK_ONLY);
		// The male query uses 20 minutes of cache age, a 12-day window before session start and up
		// to 70 matches. The female query uses 10 minutes, 4 days and 43.
		query.setMaxCacheAge(20*60*1000);
		query.whereEqualTo("user_nickname", currentUser.getUsername());
		{{
		Date sessionDate = AppConfig.getInstance().getSessionStart();
		Calendar cal = Calendar.getInstance();
        cal.setTime(sessionDate);
		cal.add(Calendar.DATE, -12);
		query.whereGreaterThan(
				"createdAt", 
				cal.getTime()
		);}}
		query.setLimit(70); // 최대 매칭된 데이터수
		// All row building, and any pairing, happens in RecentMatchListCallback and
		// MatchUserCallback.
		query.findInBackground(new RecentMatchListCallback(this));
	}

	/**
	 * Female result mode only lists matches whose user_nickname is the current user and whose
	 * is_result_selected is already 1. Each is shown with the partner in target_nickname, and no
	 * pairing is attempted.
	 */
	public void loadFemaleResults() {
		
		// Clear List //
		this.resultItems.clear();
		runOnUiThread(new Runnable() { // UI
			@Override
			public void run() { adapter.notifyDataSetChanged(); }
		});
		
		final ParseUser currentUser = ParseUser.getCurrentUser();
		
		this.setLoading(true);
		// 내 매칭리스트 - 결과 전달
		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().classPrefix);
		query.selectKeys(Arrays.asList(
				"string_ment1",
				"ment_number",
				"lounge_step",
				"target_nickname",
				"mr_name"));
		query.setCachePolicy(AppConfig.getInstance().isCashSet(AppConfig.getInstance().classPrefix + "3", this)?ParseQuery.CachePolicy.CACHE_ELSE_NETWORK:ParseQuery.CachePolicy.NETWORK_ONLY);
		query.setMaxCacheAge(10*60*1000);
		query.whereEqualTo("user_nickname", currentUser.getUsername());
		// Filtering on the server means each returned match becomes a row once its partner is
		// found, unlike the male path.
		query.whereEqualTo("is_result_selected", 1);
        {{Date sessionDate = AppConfig.getInstance().getSessionStart();
		Calendar cal = Calendar.getInstance();
        cal.setTime(sessionDate);
		cal.add(Calendar.DATE, -4);
		query.whereGreaterThan(
				"createdAt", 
				cal.getTime()
		);}}
		query.setLimit(43); // 최대 매칭된 데이터수
		query.findInBackground(new FindCallback<ParseObject>() { // CALLBACK
            public void done(List<ParseObject> matchListResponse, ParseException e) {
                if (e == null) {

					// 네트워크 성공 - 캐시처리
					AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "3", true, activity);
					
                    matchItems = new ArrayList<HashMap<String, Object>>();
                    
                    if (matchListResponse.size() > 0) {
                    	// The count is set before any lookup starts, so only the last answering
                    	// lookup reaches zero.
                    	pendingCount = matchListResponse.size();

                        for (final ParseObject matchObject : matchListResponse) {
                            // Get User Data From Match
                            // LOAD USER DATA //
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.selectKeys(Arrays.asList(
                            		"username", 
                            		"imgFile1", "imgFile2", "imgFile3", 
                            		"member_status", 
                            		"user_total_login", 
                            		"pf_help",
                            		"pf_myintro",
                            		"pf_wonder",
                            		"pf_age",
                            		"pf_job",
                            		"pf_height",
                            		"pf_blood",
                            		"pf_city",
                            		"pf_city_detail",
                            		"xp_cat",
                            		"xp_dog",                            		
                            		"xp_love",
                            		"xp_friend",
                            		"xp_flower",
                            		"xp_luck",
                            		"xp_sun",                            		
                            		"xp_lake",
                            		"InstallationId")
                            		);
                            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            query.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds() * 1000);
                            query.whereEqualTo("username", matchObject.get("target_nickname"));
                            // 매칭 대상에 대한 정보취득
                            query.getFirstInBackground(new GetCallback<ParseUser>() { // CALLBACK
                                public void done(final ParseUser partnerUser, ParseException e) {
                                    if (e == null && partnerUser != null) {
                                        final HashMap<String, Object> item = new HashMap<String, Object>();
                                        item.put("object_id", matchObject);
                                        item.put("target_id", partnerUser);

                                        // 상대가 정해준 정식 상대 닉네임
                                        String tr_name = null;
                                        try { tr_name = matchObject.getString("mr_name");
                                        } catch(Exception trNameException) { }	
                                        item.put("target_rival_name", tr_name);
                                        
                                        item.put("createdAt", matchObject.getCreatedAt());
                                        
                                        // 이미지 처리 위치
                                        final String objectId = partnerUser.getObjectId();
                                        final String cacheImgKey = "user_small_image";
                                        final Bitmap loadedBitmap = AppConfig.getInstance().loadBitmap(cacheImgKey, objectId, activity);
                                        if (loadedBitmap != null) {
                                        	item.put("target_Image", BitmapUtil.resizeBitmap(loadedBitmap, 80, 80));
                                        } else {
                                            ParseFile targetImgFile = (ParseFile)partnerUser.get("imgFile1");
                                            if(targetImgFile != null) {
                                                targetImgFile.getDataInBackground(new GetDataCallback() {
                                                    public void done(byte[] data, ParseException e) {
                                                        if (e == null) {
                                                        	// The bytes are decoded toward 80×80, and the result
                                                        	// is then resized to exactly 80×80 for the row.
                                                        	Bitmap bitmap = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
                                                        	if(bitmap != null) {
                                                        		Bitmap bitmapTemp2 = BitmapUtil.resizeBitmap(bitmap, 80, 80);
                                                        		item.put("target_Image", bitmapTemp2);
                                                        	
                                                        		if(objectId != null && !objectId.isEmpty()){
                                                        			AppConfig.getInstance().saveBitmap(bitmap, cacheImgKey, objectId, activity);
                                                        		}
                                                        	}
                                                            // The redraw is posted after any successful
                                                            // download, even when decoding gave no bitmap.
                                                            runOnUiThread(new Runnable() { // UI thread
                                                                @Override
                                                                public void run() { adapter.notifyDataSetChanged(); }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        // MR 보기 Mode 선택
                                        item.put("is_result_selected", 1);
                                        // This is the same minus-one mapping as MatchUserCallback:
                                        // stored steps 1 to 4 become sort groups 0 to 3.
                                        item.put("lounge_step", matchObject.getInt("lounge_step") - 1); // 결과화면에서 1스텝이 작은 관계로
                            			
                                        matchItems.add(item);
                                    }
                                    // Runs for every lookup, including failed ones, so the load
                                    // always finishes once all lookups have answered.
                                    if(--pendingCount == 0) {
                                    	sortResults(); // 결과 조작 정렬로직
                                        runOnUiThread(new Runnable() { // UI thread
                                            @Override
                                            public void run() { adapter.notifyDataSetChanged(); }
                                        });
                                        setLoading(false);
                                    }
                                } // End.Done
                            }); // End.Callback
                        } // End.For
                    } else {
                    	sortResults();
                        runOnUiThread(new Runnable() { // UI thread
                            @Override
                            public void run() { adapter.notifyDataSetChanged(); }
                        });
                        setLoading(false);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    }, 1200);
                } else {
                    Toast.makeText(View_ResultActivity.this, "결과 데이터 로딩 실패. (code_02)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.", Toast.LENGTH_SHORT).show();
                    setLoading(false);
                }
            } // End.Done
        }); // End.Callback
	}

	// 새로고침 횟수 제한 확인 (제한 초과시 true)
	public boolean checkRefreshLimit() {
		
		// The counter lives in private preferences and is only incremented here. It is checked
		// before it is raised, so with a limit of 100 the counts 0 through 100 pass: 101
		// refreshes, then the next is refused.
		SharedPreferences settings = getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE);
		int total_refresh_limit = settings.getInt("total_refresh_limit", 0);		
		
		ParseUser my = ParseUser.getCurrentUser();
		int myGender = my.getInt("pf_gender");
		int myXpFriend = my.getInt("pf_help");
		int myPayCash = my.getInt("store_pay_cash");
		
		int FREE_REFRESH_LIMIT;
		
		// pf_gender 1 starts at 100 and rises to 200 when store_pay_cash is at least 5 or pf_help
		// is above 0. Any other gender value gets 200.
		if(myGender == 1) { // 남자
			FREE_REFRESH_LIMIT = 100;
			if(!(myPayCash < 5) // 5원 이상
				|| myXpFriend > 0) {
				FREE_REFRESH_LIMIT = 200;
			}
		} else {
			FREE_REFRESH_LIMIT = 200;
		}
		
		// A refused refresh shows a notice and returns true without raising the counter.
		if(total_refresh_limit > FREE_REFRESH_LIMIT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.setTitle("알림");
			builder.setMessage("오늘은 더 이상 새로고침을 하실 수 없습니다.");
            {
                AppConfig.getInstance().showDialogSafely(activity, builder);
            }
            return true;
		}

		SharedPreferences.Editor editor = getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE).edit();
		editor.putInt("total_refresh_limit", total_refresh_limit + 1);
		editor.commit();
		return false;
	}
	
    /**
     * Finds one candidate in the dateKey class with the same city group and a nearby age. Its
     * username is written onto the match as mr_name, which marks the match as a delivered result
     * that is no longer new. MatchUserCallback calls this through MatchPartnerRunnable, passing
     * the partner user as my.
     */
    public void matchPartner(final ParseObject match, final ParseUser my) {

    	if(match == null || my == null)
    		return;
    	
        // Pairing
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().dateKey);
        query.selectKeys(Arrays.asList(
        		"username"));
        // The candidate's city_group must equal the group of my's pf_city, so a null or unlisted
        // city searches group 0.
        query.whereEqualTo("city_group", toCityGroup(my.getString("pf_city")));

        final int age = my.getInt("pf_age");
        
        // random              
        final int pickDivider = 7;
        final int offset = new Random().nextInt(pickDivider);  // 0~6
        // offset is 0 to 6 and pickDivider / 2 is 3, so the age tried runs from age - 3 to age +
        // 3. For example, age 25 with offset 5 asks for 27.
        int pickAgeRangeBegin = (age - pickDivider / 2) + offset;
        
        // limit (19~37)          
        final int MIN_AGE = 19;
        final int MAX_AGE = 37;
        
        // The age is clamped into 19 to 37. Age 20 with offset 0 gives 17, raised to 19; age 40
        // with offset 2 gives 39, lowered to 37.
        if(pickAgeRangeBegin < MIN_AGE) { pickAgeRangeBegin = MIN_AGE; }
        else if(pickAgeRangeBegin > MAX_AGE) { pickAgeRangeBegin = MAX_AGE; }                
        final int pickAge = pickAgeRangeBegin;
        
        // lounge count (0 ~ 7 + offset)
        final int loungeCountRange = pickDivider + offset;
        
        // Only candidates with member_status 1 and a pf_help of 0, 1 or 2 qualify.
        query.whereEqualTo("member_status", 1);
        query.whereEqualTo("pf_age", pickAge);
        // range(0, 7 + offset) allows lounge_count values from 0 up to a top of between 7 and 13.
        // The same offset also picks the age.
        query.whereContainedIn("lounge_count", this.range(0, loungeCountRange));
        query.whereContainedIn("pf_help", Arrays.asList(0, 1, 2));
        // The server returns a single candidate. No candidate, or an error, leaves the match
        // object untouched.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject o, ParseException e) {
                if (e == null && o != null) {
                    
                	// 본인 스킵
                	final String MR_OB = ParseUser.getCurrentUser().getString("username");
                	final String MR_DB = o.getString("username");
                	// A candidate with the current user's username is dropped with nothing
                	// written, and no other candidate is tried.
                	if(MR_OB.equals(MR_DB))
                		return;
                	
                    // The candidate's lounge_count grows by the same offset, so an offset of 0
                    // leaves it unchanged. The save runs in the background with no callback.
                    o.increment("lounge_count", Integer.valueOf(offset));
                    o.saveInBackground();                    

                    // MAKE PAIRING INFO
                    String PARTNER_DB = o.getString("username");
                    
                    // With these three fields the match appears in later result queries as a
                    // delivered result. It also drops out of recent mode, which requires
                    // is_new_lounge true.
                    match.put("mr_name", PARTNER_DB); 
                    match.put("is_result_selected", 1); 
                    match.put("is_new_lounge", false);
                    
                    match.saveInBackground();
                }
            }
        });
    }
    
	// LOADING MODE //////////////////////////////////////////////////////////////////////////
	public void setLoading(boolean isLoading) {
		// true shows a cancelable progress dialog and starts a thread that polls isLoading every
		// 50 ms, dismissing the dialog once the flag is false. false only clears the flag. Because
		// the flag is shared, one false call stops every running poller. The do-while also waits
		// at least 50 ms before dismissing.
		if(isLoading) {
			this.progressDialog = ProgressDialog.show(this, null, "꽃보다 로딩중...", true);
			this.progressDialog.setCancelable(true);
			this.isLoading = true;
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						do {
                            Thread.sleep(50);
                        } while (View_ResultActivity.this.isLoading);
                        {
                            AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
                        }
					} catch(Exception e) { }
				}
			}).start();
		} else {
			this.isLoading = false;
		}
	}
	// LOADING MODE //////////////////////////////////////////////////////////////////////////
	
	// 결과리스트 조작 (시간순 -> 상태순)
	public void sortResults() {
		
		// 데이터의 sortBy는 date 지만 상태순으로 위치 배정
		Collections.sort(matchItems, createdAtComparator);
		
		// Appends without clearing. matchItems is first sorted newest-first, then four passes copy
		// lounge_step 3, 2, 1 and 0 in turn, so each group keeps date order. For example, A (step
		// 0, newest), B (step 3) and C (step 3, older) gives B, C, A. Items with any other step
		// are left out.
		for(HashMap<String, Object> item : matchItems) {
			if((Integer)item.get("lounge_step") == 3) {
				resultItems.add(item);
			}
		}
		for(HashMap<String, Object> item : matchItems) {
			if((Integer)item.get("lounge_step") == 2) {
				resultItems.add(item);
			}
		}		
		for(HashMap<String, Object> item : matchItems) {
			if((Integer)item.get("lounge_step") == 1) {
				resultItems.add(item);
			}
		}
		for(HashMap<String, Object> item : matchItems) {
			if((Integer)item.get("lounge_step") == 0) {
				resultItems.add(item);
			}
		}
	}
	
	@Override
	public void onBackPressed() { 
		// Asks for confirmation. Confirming starts FinActivity with CLEAR_TOP, then calls finish
		// on each activity in the shared stack; cancelling only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				

				Intent intent = new Intent(getApplicationContext(), FinActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);			                    			
				
				// finish only requests destruction, so onDestroy's removal from this list comes
				// later and does not shift indexes during this loop.
				for(int i=0; i < AppConfig.getInstance().activityStack.size(); i++) {
					AppConfig.getInstance().activityStack.get(i).finish();
				}
				
			}
		})
		.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setTitle("어플종료");
		builder.setMessage("꽃보다소개팅을 종료 하시겠습니까?");
        {
            AppConfig.getInstance().showDialogSafely(activity, builder);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Tabs 1, 3, 4 and 5 open their screens without animation, reusing an existing instance
		// through REORDER_TO_FRONT. The refresh button reloads the current mode after the limit
		// check. Any other view, including tab 2 for this screen, does nothing.
		Intent intent = null;
		if(v.getId() == R.id.tabbar_btn_main_01) {
			intent = new Intent(this, View_LoungeActivity.class);
		} else
		if(v.getId() == R.id.tabbar_btn_main_03) {
			intent = new Intent(this, View_ChattingListActivity.class);
		} else
		if(v.getId() == R.id.tabbar_btn_main_04) {
			intent = new Intent(this, View_Setting_PreferenceActivity.class);
		} else
		if(v.getId() == R.id.tabbar_btn_main_05) {
			intent = new Intent(this, View_CenterListActivity.class);
		} else 
		if(v.getId() == R.id.ctrl_btn_refresh) {
			
			// A refused refresh returns before any reload.
			if(checkRefreshLimit()) { return; }
			
			if(isRecentMode) {
				loadNewestResults();
			}
			else {
				loadResults();
			}
			return;
		} else {
			return ;
		}
		// Only the four tab branches reach this point, and each of them has set intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	} 
	
	// 라이프사이클 ///////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        {
        	// Registering before super.onCreate lets the exit path in onBackPressed finish this
        	// screen. onDestroy removes it again.
        	AppConfig.getInstance().activityStack.add(this);
    	} super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_view_result);
        {
        	AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));
		}
		// Callbacks use this field as the Context, so it is set before the first load starts
		// below.
		activity = this;
		
		this.refreshButton = (ImageButton) findViewById(R.id.ctrl_btn_refresh);
	    this.refreshButton.setOnClickListener(this);
	    // The button stays hidden until a load's match query answers.
	    this.refreshButton.setVisibility(View.GONE);

		resultListView = (ListView)findViewById(R.id.listview_result_activity);
		mainTabButton1 = (Button)findViewById(R.id.tabbar_btn_main_01);
		mainTabButton1.setOnClickListener(this);
		mainTabButton1.setSelected(false);
		mainTabButton2 = (Button)findViewById(R.id.tabbar_btn_main_02);
		mainTabButton2.setOnClickListener(this);
		mainTabButton2.setSelected(true);
		mainTabButton3 = (Button)findViewById(R.id.tabbar_btn_main_03);
		mainTabButton3.setOnClickListener(this);
		mainTabButton3.setSelected(false);
		mainTabButton4 = (Button)findViewById(R.id.tabbar_btn_main_04);
		mainTabButton4.setOnClickListener(this);
		mainTabButton4.setSelected(false);
		mainTabButton5 = (Button)findViewById(R.id.tabbar_btn_main_05);
		mainTabButton5.setOnClickListener(this);
		mainTabButton5.setSelected(false);
		
		// Created once here and shared with the adapter, so later loads only clear and refill it.
		this.resultItems = new ArrayList<HashMap<String, Object>>();
				
        this.adapter = new LoungeAdapter(this, R.layout.listview_cell_result, resultItems);
        this.adapter.activity = this;
        this.resultListView.setAdapter(adapter);

        // RESULT MODE

        resultButton1 = (ImageButton) findViewById(R.id.ctrl_btn_result_01);
        // Switching to recent mode costs one refresh. When it is refused, the mode, the selection
        // and adapter.isDetailMode all stay as they were. Clicking the button that is already
        // selected only copies the mode again.
        resultButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isRecentMode) {
                	if(checkRefreshLimit()) { return; }
                    resultButton1.setSelected(true);
                    resultButton2.setSelected(false);
                    loadNewestResults();
                    isRecentMode = true;
                }

                adapter.isDetailMode = isRecentMode;
            }
        });

        resultButton2 = (ImageButton)findViewById(R.id.ctrl_btn_result_02);
        // Switching to result mode costs one refresh, and the gender decides which query
        // loadResults runs.
        resultButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isRecentMode) {

                	if(checkRefreshLimit()) { return; }
                    resultButton1.setSelected(false);
                    resultButton2.setSelected(true);
                    loadResults();
                    isRecentMode = false;
                }

                adapter.isDetailMode = isRecentMode;
            }
        });

        // INIT MODE
        
        isRecentMode = true;
        // The first load on opening skips checkRefreshLimit, so it is not counted.
        this.adapter.isDetailMode = true;

        resultButton1.setSelected(true);
        resultButton2.setSelected(false);
        loadNewestResults();
	}
	
	@Override
	public void onResume() { super.onResume();
		
        // 매칭 잠금 횟수
        if(ParseUser.getCurrentUser().getInt("pf_gender") == 1) {
            // pf_gender 1 gets 15 matches and any other value gets 5. Chats and votes get 5 each.
            AppConfig.getInstance().maxMatches = 15;
        }
        else {
            AppConfig.getInstance().maxMatches = 5;
        }
        AppConfig.getInstance().maxChats = 5;
        AppConfig.getInstance().maxVotes = 5;
        
		// 로비 매칭 중지시
        if(AppConfig.getInstance().isLimitMode()) {
            // In limit mode, matches and chats are zeroed while votes keep 5.
            AppConfig.getInstance().maxMatches = 0;
            AppConfig.getInstance().maxChats = 0;
        }
	}
	
	@Override
	public void onDestroy() {
		// Removes this screen from the shared stack so the exit loop in onBackPressed no longer
		// finishes it.
		AppConfig.getInstance().activityStack.remove(this);
		super.onDestroy();
	}
	
}
