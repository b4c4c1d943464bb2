/*
 * Drives the reaction screen through Robolectric the way a player would and checks what it shows,
 * vibrates and stores. Each test calls start() to build a fresh activity, and tap() to click the
 * tap area. A round goes from idle to ready, then to a 75 ms cue, then to a running counter and a
 * scored result. Because the activity's Timer runs on its own thread, the helpers sleep in real
 * time and then idle the main looper. Private state such as cueDelay, ms, _timer and interstitial
 * is read by reflection. Best times are kept in the "data" preferences under vibrate11 to
 * vibrate15.
 */
package com.misalia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibrateActivityTest {

	private ActivityController<VibrateActivity> controller;
	private VibrateActivity activity;
	private ShadowVibrator vibrator;

	/**
	 * This is the same preferences file the activity reads, so values written here before start()
	 * are what it loads.
	 */
	private SharedPreferences data() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	/**
	 * Arguments come in key and value pairs; an odd count throws on the missing value. commit()
	 * writes synchronously, so the values are in place before the next start().
	 */
	private void store(String... keysAndValues) {
		SharedPreferences.Editor editor = data().edit();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			editor.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		editor.commit();
	}

	/** Starts the screen as the app does, after stopping the timer of one started before. */
	private void start() throws Exception {
		// activity still points at the previous screen, so its timer is cancelled first; otherwise
		// it would keep posting to the main looper alongside the new one.
		stopTimer();
		controller = Robolectric.buildActivity(VibrateActivity.class).setup();
		activity = controller.get();
		vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/**
	 * Runs after every test; activity is null when a test never called start().
	 */
	@After
	public void stopTimer() throws Exception {
		if (activity != null) {
			((Timer) field("_timer")).cancel();
		}
	}

	/**
	 * Reads a private field of the current activity; a wrong name throws NoSuchFieldException.
	 */
	private Object field(String name) throws Exception {
		Field field = VibrateActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(activity);
	}

	private TextView text(int id) {
		return activity.findViewById(id);
	}

	private String shown(int id) {
		return text(id).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void tap() {
		activity.findViewById(R.id.tap_linear).performClick();
	}

	/** Lets the activity's timer run for a while, then runs what it posted to the UI thread. */
	private void waitMs(long ms) throws InterruptedException {
		// The sleep is real because the timer thread runs on the wall clock; idle() then runs the
		// updates the timer posted to the main thread.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForCue() throws InterruptedException {
		// Polls every 20 ms until the last vibration is the 75 ms cue rather than the 25 ms tap
		// buzz; 11 s allows a 10 s delay plus margin.
		long deadline = System.currentTimeMillis() + 11000;
		while (vibrator.getMilliseconds() != 75) {
			assertTrue("no cue within 10 s", System.currentTimeMillis() < deadline);
			waitMs(20);
		}
	}

	/** Starts rounds, each tapped too soon and reset, until one is cued within maxMs; returns when that cue is due. */
	private long startRoundCuedWithin(double maxMs) throws Exception {
		tap();
		// Each extra three taps go too soon, back to idle, then start a new round with a fresh
		// cueDelay.
		while ((double) field("cueDelay") > maxMs) {
			tap();
			tap();
			tap();
		}
		// This is approximate, since the delay began at the tap a moment earlier.
		return System.currentTimeMillis() + (long) (double) field("cueDelay");
	}

	/** Plays one scored round from the idle screen and returns the time it shows. */
	private String playRound() throws InterruptedException {
		tap();
		waitForCue();
		// The 100 ms wait lets the counter pass zero before the scoring tap, and the 150 ms wait
		// lets the result reach the screen.
		waitMs(100);
		tap();
		waitMs(150);
		return shown(R.id.last_disp);
	}

	@Test
	public void opensWithEveryViewTheFontAndTheStoredBest() throws Exception {
		store("vibrate11", "180", "vibrate12", "200", "vibrate13", "250", "vibrate14", "9999", "vibrate15", "9999");
		start();
		for (String id : new String[] {"overall_linear", "linear11", "time_linear", "tap_linear",
				"back_image", "title_text", "linear7", "linear8", "linear9", "linear10", "last_text", "last_disp",
				"time_disp", "best_text", "best_disp", "tap_image", "info_text", "ready_text", "too_soon_text",
				"you_scored_text"}) {
			// The R.id constant is looked up by name so that a missing view fails with its id as
			// the message.
			assertNotNull(id, activity.findViewById(R.id.class.getField(id).getInt(null)));
		}
		assertEquals(Typeface.createFromAsset(activity.getAssets(), "fonts/font.ttf"), text(R.id.best_text).getTypeface());
		assertEquals("180 ms", shown(R.id.best_disp));
		assertEquals("0 ms", shown(R.id.time_disp));
		assertEquals(View.VISIBLE, visibility(R.id.info_text));
		assertEquals(View.GONE, visibility(R.id.ready_text));
		assertEquals(View.GONE, visibility(R.id.you_scored_text));
	}

	@Test
	public void roundCuesCountsAndScores() throws Exception {
		start();
		tap();
		assertEquals(View.GONE, visibility(R.id.info_text));
		assertEquals(View.VISIBLE, visibility(R.id.ready_text));
		assertEquals(25, vibrator.getMilliseconds());
		waitForCue();
		assertEquals(View.GONE, visibility(R.id.ready_text));
		waitMs(100);
		assertTrue(shown(R.id.time_disp).matches("[1-9][0-9]* ms"));
		tap();
		waitMs(150);
		String time = shown(R.id.time_disp);
		assertEquals(time, shown(R.id.last_disp));
		assertEquals("You scored " + time + ". Tap to have another go!", shown(R.id.you_scored_text));
		assertEquals(View.VISIBLE, visibility(R.id.you_scored_text));
	}

	@Test
	public void tapBeforeTheCueIsTooSoonAndNoCueFollows() throws Exception {
		start();
		// Only a round cued within 2 s is taken, which keeps the later wait short.
		long cueAt = startRoundCuedWithin(2000);
		tap();
		assertEquals(View.VISIBLE, visibility(R.id.too_soon_text));
		assertEquals("Too soon! Tap again to have another go!", shown(R.id.too_soon_text));
		assertEquals(View.GONE, visibility(R.id.ready_text));
		// Nor does it cue a new round started before it was due, one whose own cue comes later.
		tap();
		tap();
		while (System.currentTimeMillis() + (double) field("cueDelay") < cueAt + 500) {
			tap();
			tap();
			tap();
		}
		// At 300 ms past the old due time, the last vibration is still the 25 ms start buzz and
		// the counter has not moved.
		waitMs(cueAt - System.currentTimeMillis() + 300);
		assertEquals(25, vibrator.getMilliseconds());
		assertEquals(View.VISIBLE, visibility(R.id.ready_text));
		assertEquals("0 ms", shown(R.id.time_disp));
	}

	@Test
	public void tapAfterAResultBringsBackTheIdleScreen() throws Exception {
		start();
		// The three taps are a start, a too-soon tap and a return to idle.
		tap();
		tap();
		tap();
		assertEquals(View.VISIBLE, visibility(R.id.info_text));
		assertEquals(View.VISIBLE, visibility(R.id.tap_image));
		assertEquals(View.GONE, visibility(R.id.too_soon_text));
		assertEquals("0 ms", shown(R.id.time_disp));
	}

	@Test
	public void scoredTimeIsStoredAsTheNewBestAndReadBackOnStart() throws Exception {
		start();
		String time = playRound();
		assertEquals("New high score!", ShadowToast.getTextOfLatestToast());
		assertEquals(time, shown(R.id.best_disp));
		assertEquals(time, data().getString("vibrate11", "") + " ms");
		assertEquals("9999", data().getString("vibrate15", ""));
		start();
		assertEquals(time, shown(R.id.best_disp));
	}

	@Test
	public void topFiveKeepsOrderRanksATieAheadAndDropsTheFifth() throws Exception {
		store("vibrate11", "100", "vibrate12", "200", "vibrate13", "300", "vibrate14", "400", "vibrate15", "500");
		start();
		Method check = VibrateActivity.class.getDeclaredMethod("_high_score_check");
		check.setAccessible(true);
		Field ms = VibrateActivity.class.getDeclaredField("ms");
		ms.setAccessible(true);
		String[][] expected = {
			{"100", "100", "200", "300", "400"},
			{"100", "100", "200", "300", "350"},
			{"100", "100", "200", "300", "350"}};
		// The first 100 ties the best and goes in, pushing 500 off the end. 350 beats 400 and
		// takes the fifth slot. 600 is slower than all five, so nothing changes.
		double[] times = {100, 350, 600};
		for (int round = 0; round < times.length; round++) {
			// This sets the score directly and calls the private check, with no timer involved.
			ms.setDouble(activity, times[round]);
			check.invoke(activity);
			for (int slot = 0; slot < 5; slot++) {
				assertEquals(expected[round][slot], data().getString("vibrate1" + (slot + 1), ""));
			}
			// The count stays 1 across all three rounds, so only the first round showed a toast.
			assertEquals(1, ShadowToast.shownToastCount());
		}
		assertEquals("100 ms", shown(R.id.best_disp));
	}

	@Test
	public void onlyDarkGivesTheDarkColours() throws Exception {
		// Only the exact string "dark" switches colours; "Dark" keeps the light ones.
		store("theme", "dark");
		start();
		assertEquals(0xFF000000, ((ColorDrawable) activity.findViewById(R.id.overall_linear).getBackground()).getColor());
		assertEquals(0xFF757575, text(R.id.time_disp).getCurrentTextColor());
		store("theme", "Dark");
		start();
		assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.findViewById(R.id.overall_linear).getBackground()).getColor());
		assertEquals(0xFF000000, text(R.id.time_disp).getCurrentTextColor());
	}

	@Test
	public void vibrationOffSilencesTheTapButNotTheCue() throws Exception {
		store("vibration", "off");
		start();
		tap();
		// With "off", the tap gives no vibration, yet waitForCue still sees the 75 ms cue.
		assertFalse(vibrator.isVibrating());
		assertEquals(0, vibrator.getMilliseconds());
		waitForCue();
	}

	@Test
	public void backVibratesAndFinishes() throws Exception {
		start();
		startRoundCuedWithin(1000);
		// Waiting for the cue means the counter is running when back is pressed.
		waitForCue();
		activity.findViewById(R.id.back_image).performClick();
		assertEquals(25, vibrator.getMilliseconds());
		assertTrue(activity.isFinishing());
		// Once the screen is gone its counter stops.
		controller.pause().stop().destroy();
		waitMs(20);
		String time = shown(R.id.time_disp);
		waitMs(100);
		assertEquals(time, shown(R.id.time_disp));
	}

	@Test
	public void aScoredRoundSometimesShowsTheAdAndLoadsAFreshOne() throws Exception {
		start();
		Object first = field("interstitial");
		// The ad shows one round in five: 40 rounds all miss it once in about 7500 runs.
		for (int round = 0; round < 40 && field("interstitial") == first; round++) {
			playRound();
			tap();
		}
		assertNotSame(first, field("interstitial"));
	}

	@Test
	public void publicHelpersWorkAsWritten() throws Exception {
		start();
		Set<Integer> drawn = new HashSet<Integer>();
		// Missing any one of the five values in 200 draws has a chance near 5 × 0.8^200, which is
		// vanishingly small.
		for (int i = 0; i < 200; i++) {
			drawn.add(activity.getRandom(1, 5));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5)), drawn);
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		list.setItemChecked(1, false);
		list.setItemChecked(2, true);
		// Position 1 was checked and then unchecked, so only 0 and 2 remain, returned as doubles.
		assertEquals(Arrays.asList(0.0, 2.0), activity.getCheckedItemPositionsToArray(list));
		// getDip(10) must equal 10 times the display density.
		assertEquals(10 * activity.getResources().getDisplayMetrics().density, activity.getDip(10), 0.001);
		activity.showMessage("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}
}
