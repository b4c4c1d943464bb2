/*
 * Runs a vibration reaction-time game: a tap arms a round, the phone vibrates after a random
 * delay, and the next tap stops a millisecond counter. The stopped time is shown, ranked against
 * five stored best times and saved to shared preferences. The tap handler drives everything
 * through the stage field, while one shared Timer runs the cue, tap-lockout, counter and result
 * tasks, and each task posts its work back to the UI thread. onCreate must bind views in
 * initialize before initializeLogic loads scores, font and theme. onDestroy cancels the Timer so
 * no task outlives the activity.
 */
package com.misalia.reaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class VibrateActivity extends Activity {
	
	/**
	 * Single background timer shared by every task below; its tasks run one at a time on its
	 * thread, and once onDestroy cancels it, it accepts no new schedules.
	 */
	private Timer _timer = new Timer();
	
	/**
	 * True only between the cue vibration and the tap that stops the count; the stage-1 tap uses
	 * it to tell a real reaction from a tap before the cue.
	 */
	private boolean timerOn = false;
	/**
	 * Set by a tap before the cue and cleared when a new round starts, so a pending cue task knows
	 * to do nothing.
	 */
	private boolean tooEarly = false;
	/**
	 * Counter ticks since the cue; reset to 0 on each new round and ranked by _high_score_check.
	 */
	private double ms = 0;
	private double cueDelay = 0;
	/**
	 * Round state: 0 idle, 1 waiting for the cue or counting, 2 showing a result or the too-soon
	 * message.
	 */
	private double stage = 0;
	private double game = 0;
	private double score1 = 0;
	private double score2 = 0;
	private double score3 = 0;
	private double score4 = 0;
	private double score5 = 0;
	private boolean gameOver = false;
	private boolean one = false;
	private boolean two = false;
	private boolean three = false;
	private boolean four = false;
	private boolean five = false;
	/**
	 * Sum and count used by _game_over for the average; cleared on the next reset tap once
	 * gameOver is set.
	 */
	private double total = 0;
	private double totalGames = 0;
	/**
	 * Five best (lowest) times in ascending order, with 9999 filling any slot that has no saved
	 * value.
	 */
	private double high_score_1 = 0;
	private double high_score_2 = 0;
	private double high_score_3 = 0;
	private double high_score_4 = 0;
	private double high_score_5 = 0;
	private double average = 0;
	private boolean canExit = false;
	private double random_number = 0;
	
	private TimerTask timer;
	private TimerTask count_timer;
	private TimerTask disable_screen_timer;
	
	private LinearLayout overall_linear;
	private LinearLayout linear11;
	private LinearLayout time_linear;
	private LinearLayout tap_linear;
	private ImageView back_image;
	private TextView title_text;
	private LinearLayout linear7;
	private LinearLayout linear8;
	private LinearLayout linear9;
	private LinearLayout linear10;
	private TextView last_text;
	private TextView last_disp;
	private TextView time_disp;
	private TextView best_text;
	private TextView best_disp;
	private ImageView tap_image;
	private TextView info_text;
	private TextView ready_text;
	private TextView too_soon_text;
	private TextView you_scored_text;
	private InterstitialAd interstitial;
	private Vibrator vibrator;
	private SharedPreferences data;
	private AdListener _interstitial_ad_listener;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.vibrate);
		initialize(_savedInstanceState);
		// Runs after initialize because it reads the views and preferences bound there.
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		overall_linear = findViewById(R.id.overall_linear);
		linear11 = findViewById(R.id.linear11);
		time_linear = findViewById(R.id.time_linear);
		tap_linear = findViewById(R.id.tap_linear);
		back_image = findViewById(R.id.back_image);
		title_text = findViewById(R.id.title_text);
		linear7 = findViewById(R.id.linear7);
		linear8 = findViewById(R.id.linear8);
		linear9 = findViewById(R.id.linear9);
		linear10 = findViewById(R.id.linear10);
		last_text = findViewById(R.id.last_text);
		last_disp = findViewById(R.id.last_disp);
		time_disp = findViewById(R.id.time_disp);
		best_text = findViewById(R.id.best_text);
		best_disp = findViewById(R.id.best_disp);
		tap_image = findViewById(R.id.tap_image);
		info_text = findViewById(R.id.info_text);
		ready_text = findViewById(R.id.ready_text);
		too_soon_text = findViewById(R.id.too_soon_text);
		you_scored_text = findViewById(R.id.you_scored_text);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Private preferences file shared by the high scores, the theme and the vibration setting.
		data = getSharedPreferences("data", Activity.MODE_PRIVATE);
		
		tap_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Stage 1 tap: either stops a running count or, before the cue, counts as too
				// early; both paths move to stage 2.
				if (stage == 1) {
					if (timerOn) {
						count_timer.cancel();
						timerOn = false;
						// Shows the result 50 ms later on the UI thread; the message reads the
						// text of time_disp, so it matches what the counter last displayed.
						timer = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										you_scored_text.setVisibility(View.VISIBLE);
										tap_image.setVisibility(View.GONE);
										you_scored_text.setText("You scored ".concat(time_disp.getText().toString().concat(". Tap to have another go!")));
										_high_score_check();
										_show_ad();
										// Copies the same displayed text rather than formatting ms
										// again.
										last_disp.setText(time_disp.getText().toString());
									}
								});
							}
						};
						_timer.schedule(timer, 50);
					} else {
						ready_text.setVisibility(View.GONE);
						too_soon_text.setVisibility(View.VISIBLE);
						too_soon_text.setText("Too soon! Tap again to have another go!");
						// The pending cue task stays scheduled, but because stage becomes 2 below,
						// its stage check stops it from vibrating.
						tooEarly = true;
					}
					stage = 2;
				}
				else {
					// Stage 0 tap starts a new round.
					if (stage == 0) {
						stage = 1;
						// Random cue delay with bounds 500 and 10000 ms, truncated to int when
						// scheduled below.
						cueDelay = SketchwareUtil.getRandom(500, 10000);
						info_text.setVisibility(View.GONE);
						ready_text.setVisibility(View.VISIBLE);
						tap_image.setVisibility(View.GONE);
						tooEarly = false;
						timer = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Guards a cue that fires after a too-early tap or after
										// the round was reset.
										if (tooEarly == false && stage == 1) {
											// Keeps a second counter from starting if one is
											// already running.
											if (timerOn == false) {
												vibrator.vibrate(75);
												// Briefly ignore taps so the vibration itself does not register as a reaction
												tap_linear.setEnabled(false);
												disable_screen_timer = new TimerTask() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																tap_linear.setEnabled(true);
															}
														});
													}
												};
												// Re-enables taps after 100 ms.
												_timer.schedule(disable_screen_timer, 100);
												ready_text.setVisibility(View.GONE);
												timerOn = true;
												// Counts elapsed milliseconds until the next tap
												count_timer = new TimerTask() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																ms = ms + 1;
																time_disp.setText(String.valueOf((long)(ms)).concat(" ms"));
															}
														});
													}
												};
												// Counting starts at the cue, then adds 1
												// per tick of a 1 ms fixed-rate task. ms therefore
												// counts ticks run on the UI thread rather than
												// reading a clock.
												_timer.scheduleAtFixedRate(count_timer, 0, 1);
											}
										}
									}
								});
							}
						};
						_timer.schedule(timer, (int)(cueDelay));
					}
					else {
						// Drops the last round's pending cue or result so it cannot reach the next round.
						timer.cancel();
						you_scored_text.setVisibility(View.GONE);
						too_soon_text.setVisibility(View.GONE);
						info_text.setVisibility(View.VISIBLE);
						time_disp.setText("0 ms");
						tap_image.setVisibility(View.VISIBLE);
						ms = 0;
						stage = 0;
						// After a game summary, the reset tap also clears the accumulated total
						// and game count.
						if (gameOver) {
							gameOver = false;
							total = 0;
							totalGames = 0;
						}
					}
				}	
				// Every tap, whatever the stage, also gives a short feedback buzz unless vibration
				// is turned off.
				_vibrate();
			}
		});
		
		back_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_vibrate();
				// Closing the activity leads to onDestroy, which cancels the shared timer.
				finish();
			}
		});
		
		// Listener with empty callbacks, reused for every interstitial created here and in
		// _show_ad.
		_interstitial_ad_listener = new AdListener() {
			@Override
			public void onAdLoaded() {
				
			}
			@Override
			public void onAdFailedToLoad(int i) {
				
			}
			@Override
			public void onAdOpened() {
				
			}
			@Override
			public void onAdClosed() {
				
			}
		};
	}
	
	private void initializeLogic() {
		// Starts loading the first interstitial so _show_ad has one to show.
		interstitial = new InterstitialAd(getApplicationContext());
		interstitial.setAdListener(_interstitial_ad_listener);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		AdRequest interstitialRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
		interstitial.loadAd(interstitialRequest);
		
		gameOver = false;
		ms = 0;
		stage = 0;
		ready_text.setVisibility(View.GONE);
		too_soon_text.setVisibility(View.GONE);
		you_scored_text.setVisibility(View.GONE);
		// Loads the saved best times before any round can be played, so the first
		// _high_score_check compares against them.
		_load_high_scores();
		_set_font();
		_set_theme();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops every scheduled and repeating task so none posts to this activity's views after it
		// is destroyed.
		_timer.cancel();
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	/**
	 * Summarizes a game of up to five rounds: total is the sum of score1 to score5, totalGames
	 * counts how many of the flags one to five are set, and average is total divided by that
	 * count. For example, scores summing to 1000 with three flags set give an average shown as
	 * 333.33 ms, since DecimalFormat keeps two decimals. Setting gameOver makes the next reset tap
	 * clear total and totalGames.
	 */
	private void _game_over () {
		game = 1;
		total = score1 + (score2 + (score3 + (score4 + score5)));
		gameOver = true;
		totalGames = 0;
		if (one) {
			totalGames = totalGames + 1;
		}
		if (two) {
			totalGames = totalGames + 1;
		}
		if (three) {
			totalGames = totalGames + 1;
		}
		if (four) {
			totalGames = totalGames + 1;
		}
		if (five) {
			totalGames = totalGames + 1;
		}
		average = total / totalGames;
		you_scored_text.setText("Your total score is ".concat(String.valueOf((long)(total)).concat(" ms.\n\nYour average time is ".concat(new DecimalFormat("0.00").format(average).concat(" ms.\n\nTap again to have another go!")))));
		too_soon_text.setVisibility(View.GONE);
		last_disp.setText(new DecimalFormat("0.00").format(average).concat(" ms"));
	}
	
	
	/**
	 * Inserts ms into the ascending five-slot table at the first slot it is less than or equal to,
	 * shifting the lower slots down one and dropping the old fifth. For example, with 150, 200,
	 * 9999, 9999, 9999 and ms 180, the first test fails and the second passes, giving 150, 180,
	 * 200, 9999, 9999. A time worse than all five changes nothing, but all five slots are saved
	 * again either way.
	 */
	private void _high_score_check () {
		// A tie with the best still counts as a new best, so the toast appears and best_disp
		// updates.
		if (ms < high_score_1 || ms == high_score_1) {
			high_score_5 = high_score_4;
			high_score_4 = high_score_3;
			high_score_3 = high_score_2;
			high_score_2 = high_score_1;
			high_score_1 = ms;
			SketchwareUtil.showMessage(getApplicationContext(), "New high score!");
			best_disp.setText(String.valueOf((long)(high_score_1)).concat(" ms"));
		}
		else {
			if (ms < high_score_2 || ms == high_score_2) {
				high_score_5 = high_score_4;
				high_score_4 = high_score_3;
				high_score_3 = high_score_2;
				high_score_2 = ms;
			}
			else {
				if (ms < high_score_3 || ms == high_score_3) {
					high_score_5 = high_score_4;
					high_score_4 = high_score_3;
					high_score_3 = ms;
				}
				else {
					if (ms < high_score_4 || ms == high_score_4) {
						high_score_5 = high_score_4;
						high_score_4 = ms;
					}
					else {
						if (ms < high_score_5 || ms == high_score_5) {
							high_score_5 = ms;
						}
					}
				}
			}
		}
		// Each slot is stored as a whole-number string, dropping any fraction, and commit writes
		// synchronously before the next line runs.
		data.edit().putString("vibrate11", String.valueOf((long)(high_score_1))).commit();
		data.edit().putString("vibrate12", String.valueOf((long)(high_score_2))).commit();
		data.edit().putString("vibrate13", String.valueOf((long)(high_score_3))).commit();
		data.edit().putString("vibrate14", String.valueOf((long)(high_score_4))).commit();
		data.edit().putString("vibrate15", String.valueOf((long)(high_score_5))).commit();
	}
	
	
	/**
	 * Restores the five best times. Only when the fifth key has a value are all five parsed and
	 * the best shown in best_disp; each key still empty afterward sets its slot to 9999, so a
	 * fresh install starts with every slot at 9999 and a first time under 9999 ranks as best.
	 */
	private void _load_high_scores () {
		if (!data.getString("vibrate15", "").equals("")) {
			high_score_1 = Double.parseDouble(data.getString("vibrate11", ""));
			high_score_2 = Double.parseDouble(data.getString("vibrate12", ""));
			high_score_3 = Double.parseDouble(data.getString("vibrate13", ""));
			high_score_4 = Double.parseDouble(data.getString("vibrate14", ""));
			high_score_5 = Double.parseDouble(data.getString("vibrate15", ""));
			best_disp.setText(data.getString("vibrate11", "").concat(" ms"));
		}
		if (data.getString("vibrate11", "").equals("")) {
			high_score_1 = 9999;
		}
		if (data.getString("vibrate12", "").equals("")) {
			high_score_2 = 9999;
		}
		if (data.getString("vibrate13", "").equals("")) {
			high_score_3 = 9999;
		}
		if (data.getString("vibrate14", "").equals("")) {
			high_score_4 = 9999;
		}
		if (data.getString("vibrate15", "").equals("")) {
			high_score_5 = 9999;
		}
	}
	
	
	/**
	 * Applies the bundled font file to each text view, bold for the title and the live time and
	 * normal for the rest; each call loads the asset again.
	 */
	private void _set_font () {
		title_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.BOLD);
		time_disp.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.BOLD);
		info_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.NORMAL);
		ready_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.NORMAL);
		too_soon_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.NORMAL);
		you_scored_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.NORMAL);
		last_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.NORMAL);
		last_disp.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.NORMAL);
		best_text.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.NORMAL);
		best_disp.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"), Typeface.NORMAL);
	}
	
	
	/**
	 * Only the stored value dark selects the dark palette; any other value, or none, gives the
	 * light one.
	 */
	private void _set_theme () {
		if (data.getString("theme", "").equals("dark")) {
			linear11.setBackgroundColor(0xFF212121);
			overall_linear.setBackgroundColor(0xFF000000);
			title_text.setTextColor(0xFF757575);
			last_text.setTextColor(0xFF757575);
			last_disp.setTextColor(0xFF757575);
			time_disp.setTextColor(0xFF757575);
			best_text.setTextColor(0xFF757575);
			best_disp.setTextColor(0xFF757575);
			info_text.setTextColor(0xFF757575);
			ready_text.setTextColor(0xFF757575);
			too_soon_text.setTextColor(0xFF757575);
			you_scored_text.setTextColor(0xFF757575);
			back_image.setColorFilter(0xFF757575, PorterDuff.Mode.MULTIPLY);
		}
		else {
			linear11.setBackgroundColor(0xFF01579B);
			overall_linear.setBackgroundColor(0xFFffffff);
			title_text.setTextColor(0xFFffffff);
			last_text.setTextColor(0xFF000000);
			last_disp.setTextColor(0xFF000000);
			time_disp.setTextColor(0xFF000000);
			best_text.setTextColor(0xFF000000);
			best_disp.setTextColor(0xFF000000);
			info_text.setTextColor(0xFF000000);
			ready_text.setTextColor(0xFF000000);
			too_soon_text.setTextColor(0xFF000000);
			you_scored_text.setTextColor(0xFF000000);
			back_image.setColorFilter(0xFFffffff, PorterDuff.Mode.MULTIPLY);
		}
	}
	
	
	/**
	 * Shows the current interstitial only when the random draw between 1 and 5 equals 1, then
	 * builds and starts loading a replacement so the next call has a fresh ad.
	 */
	private void _show_ad () {
		random_number = SketchwareUtil.getRandom(1, 5);
		if (random_number == 1) {
			interstitial.show();
			interstitial = new InterstitialAd(getApplicationContext());
			interstitial.setAdListener(_interstitial_ad_listener);
			interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
			AdRequest interstitialRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
			interstitial.loadAd(interstitialRequest);
		}
	}
	
	
	/**
	 * Short 25 ms feedback buzz, skipped only when the vibration preference is exactly off; an
	 * absent preference leaves it on.
	 */
	private void _vibrate () {
		if (!data.getString("vibration", "").equals("off")) {
			vibrator.vibrate(25);
		}
	}
	
	
	/**
	 * Shows a short toast with the given text.
	 */
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * X coordinate of the view's top-left corner within its window; getLocationY below returns the
	 * Y from the same kind of call.
	 */
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	/**
	 * Inclusive range: nextInt gets max - min + 1, so getRandom(1, 5) draws nextInt(5) in 0 to 4
	 * and adds 1, giving 1 to 5.
	 */
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	/**
	 * Returns the positions whose checked state is true, as doubles, in the order the sparse array
	 * holds them; entries stored as false are skipped.
	 */
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	/**
	 * Converts a dp value to pixels with the current display density.
	 */
	@Deprecated
	public float getDip(int _input){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	/**
	 * Current display width in pixels; getDisplayHeightPixels below gives the height.
	 */
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}

}
