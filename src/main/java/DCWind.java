/*
 * Runs a canvas game as a machine of numbered states. tick sums frame time, applies any state or
 * widget switch queued by setState and setActiveWidget, then steps whatever owns the current
 * state. handleKey and paint dispatch on the same state number. Switches are deferred: setState
 * only records pendingState (entering loading state 0 when flagged), and applyPendingState does
 * the load work on a later tick, returning false to end that tick when a loader sees the game
 * paused. Menus live in the static widgets array by index, parentWidgets holds back targets, and
 * widget 10 serves as a dialog drawn over any state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Game state machine, screen rendering and input dispatch manager
public class DCWind extends GameCanvas {

	/**
	 * Frames shorter than MIN_UPDATE are summed until the total reaches it, and MAX_UPDATE caps
	 * the step given to timed updates after a long stall.
	 */
	private static final int MIN_UPDATE = 30;
	private static final int MAX_UPDATE = 125;

	/**
	 * State 0 shows the progress bar while applyPendingState runs the loader for pendingState;
	 * other states appear below as bare numbers.
	 */
	private static final int STATE_LOADING = 0;

	private static final int STATE_SPLASH = 2;
	private static final int STATE_CREDITS = 3;

	/**
	 * Indices into loadValues: slot 0 is the percent drawn by drawProgressBar and also the
	 * 0-then-50 phase marker for states 2 and 3, slot 1 becomes 1 once a language is known, and
	 * slot 2 is set by command 106.
	 */
	private static final int PROGRESS_META = 0;
	private static final int PROGRESS_LANG = 1;
	private static final int PROGRESS_EXTRA = 2;

	/**
	 * A value of -1 means no switch is queued; applyPendingState copies it into currentState and
	 * then resets it to -1.
	 */
	private static int pendingState;
	private static int currentState;
	private static int menuMode;
	private static int accumulatedTime;
	private static int pendingChoice;
	public static Menu[] widgets;
	public static int[] parentWidgets;
	/**
	 * A value of -1 means no widget switch is queued; activateNextWidget makes it current on the
	 * next tick.
	 */
	private static int nextWidget;
	private static int currentWidget;
	/**
	 * Set by drawScrollingText once the position passes the last line by one more line's worth.
	 */
	public static boolean scrollEnd;
	private static Image[] images;
	private static boolean loadRequested;
	private static boolean paused;
	private static boolean introShown = false;
	private static ItemPanel extraPanel;
	/**
	 * Milliseconds spent in state 2 or 3; a key press sets it to 3000, which meets the wait
	 * threshold on the next step.
	 */
	private static int elapsed;
	private static int selectedLanguage;
	private static boolean languageChanged;
	private static String[][] languages;
	/**
	 * -1 means silence; setMusicTrack skips the call when the requested track is already current.
	 */
	private static int currentTrack = -1;
	/**
	 * When false, exactly one setMusicTrack call is ignored, after which the flag is true again.
	 */
	private static boolean trackChangeAllowed = true;
	private static int[] loadValues = new int[3];
	/**
	 * overlayShown means widget 10 takes keys and ticks. resumeAfterOverlay records that the
	 * dialog was up when the game paused.
	 */
	private static boolean overlayShown;
	private static boolean resumeAfterOverlay;
	private static boolean exitPending;
	private static boolean dialogScrollable;
	private static boolean hintShown;
	/**
	 * Set to 2 on each widget switch and on pause; keys are ignored while it is above zero and
	 * tick counts it down.
	 */
	private static int transitionFrames;

	public static void showAmount(int score) {
		// Requires extraPanel to exist; the value is integer-divided, so a score of 260 shows 10.
		extraPanel.show(-1, new int[]{score / 25}, null);
	}

	public final void handleKey(int key, int event) {
		// Keys are dropped during the two-tick transition and while paused.
		if (transitionFrames > 0 || paused) {
			return;
		}
		int action = Platform.keyAction(key);
		// With the dialog up, keys reach widget 10 only once Menu.timer reaches 256. Event 0 with
		// action 53, event 3 with key 1, or any event-0 key while ChaseGame.cheatPending closes
		// it; clearHeld discards the key from gameplay.
		if (overlayShown) {
			if (Menu.timer >= 256) {
				widgets[10].handleKey(key, event);
				if (event == 0 && action == 53 || event == 3 && key == 1) {
					overlayShown = false;
					resumeAfterOverlay = false;
				}
				if (event == 0 && ChaseGame.cheatPending) {
					overlayShown = false;
					resumeAfterOverlay = false;
				}
				ChaseGame.clearHeld();
			}
			// If the dialog stays up, no state sees the key; if it just closed, the same key
			// continues to the switch below.
			if (overlayShown) {
				return;
			}
		}
		switch (currentState) {
			case STATE_SPLASH:
				if (event == 0 || event == 3) {
					elapsed = 3000;
				}
				return;

			case STATE_CREDITS:
				if (event == 0 || event == 3) {
					elapsed = 3000;
				}
				return;

			case 4:
			default:
				return;

			case 5:
			case 11:
			case 12:
				ChaseGame.handleKey(key, event);
				return;

			case 6:
			case 9:
				Tutorial.handleKey(key, event);
				return;

			case 8:
				Options.handleKey(key, event);
				return;

			case 7:
				extraPanel.handleKey(key, event);
				return;

			case 1:
				widgets[currentWidget].handleKey(key, event);
				// In the language list, a new highlight sets languageChanged, and handleSelection
				// speaks that language's name on the next tick.
				if (currentWidget == 0 && selectedLanguage != widgets[currentWidget].selection) {
					languageChanged = true;
					return;
				}
				break;

			case 10:
				return;
		}
	}

	/**
	 * Event 2 starts the game. If a saved record, resource 7 or a single language marks the
	 * language as chosen, the language list (widget 0) is skipped for widget 1.
	 */
	public final void onLifecycle(int event) {
		if (event == 2) {
			loadSettings();
			if (loadValues[PROGRESS_LANG] == 0 && (Platform.resourceText(7) != null
					|| Platform.getLanguages().length == 1)) {
				loadValues[PROGRESS_LANG] = 1;
			}
			if (loadValues[PROGRESS_LANG] == 0) {
				// Both branches enter loading state 0, so applyPendingState runs initLoading
				// before state 1 becomes current. On a first start widgets is still null, so
				// setActiveWidget only records the index.
				setState(1, true);
				setActiveWidget(0, true);
			} else {
				setState(1, true);
				setActiveWidget(1, true);
			}
		} else if (event == 0) {
			// Event 0 pauses and event 1 resumes; tick does nothing while paused.
			pauseGame();
		} else if (event == 1) {
			paused = false;
		}
	}

	private static void pauseGame() {
		// Input stays blocked for two ticks after resuming, and currentTrack -1 makes the next
		// setMusicTrack call play music again even for the same track.
		transitionFrames = 2;
		currentTrack = -1;
		paused = true;
		// An open dialog is hidden, and resumeAfterOverlay remembers it so applyPendingState can
		// show it again.
		if (overlayShown || resumeAfterOverlay) {
			overlayShown = false;
			resumeAfterOverlay = true;
		} else {
			resumeAfterOverlay = false;
		}
		// Only states outside this list are sent to a pause menu. In state 1, widgets 0 and 1 are
		// left as they are.
		if (currentState != 7 && currentState != 6 && currentState != 8 && currentState != STATE_SPLASH
				&& currentState != STATE_CREDITS && currentState != STATE_LOADING
				&& currentState != 13) {
			if (currentState == 1) {
				if (currentWidget == 0) {
					return;
				}
				if (currentWidget == 1) {
					return;
				}
			}
			// Cleared so one music change from this switch is skipped; tick restores the flag
			// after applyPendingState so it still holds when activateNextWidget calls updateMusic.
			trackChangeAllowed = false;
			setState(1, false);
			// setState with false leaves currentState unchanged, so this still tests the paused
			// state: state 11 gets pause menu 19 with menuMode 11, state 1 keeps its widget, and
			// others get widget 2.
			if (currentState == 11) {
				menuMode = 11;
				setActiveWidget(19, true);
			} else if (currentState == 1) {
				setActiveWidget(currentWidget, true);
			} else {
				setActiveWidget(2, true);
			}
		}
	}

	public final String[][] getOptions() {
		return new String[][]{
				{Platform.text(6)}};
	}

	public final String formatInt(int value) {
		return "" + value;
	}

	public static final void setMusicTrack(int track) {
		// Track -1 stops the music. The flag is re-enabled whether or not a change was made.
		if (trackChangeAllowed && track != currentTrack) {
			if (track == -1) {
				Platform.stopMusic();
			} else {
				Platform.playMusic(track, 0);
			}
			currentTrack = track;
		}
		trackChangeAllowed = true;
	}

	public static void updateMusic() {
		// In state 1, widgets 6, 4 and 19 are silent, widgets 0 and 1 leave the music as is, and
		// any other widget plays track 65536. States 5, 11 and 12 stop the music.
		if (currentState == 1) {
			if (currentWidget == 6 || currentWidget == 4 || currentWidget == 19) {
				setMusicTrack(-1);
				return;
			} else if (currentWidget != 1 && currentWidget != 0) {
				setMusicTrack(65536);
				return;
			}
		} else if (currentState == 5 || currentState == 11 || currentState == 12) {
			setMusicTrack(-1);
		}
	}

	/**
	 * Runs at most one step per 30 ms of accumulated time. The step length passed on is clamped to
	 * 125 ms, while menus, tutorial, options and the overlay get the raw total.
	 */
	public final void tick(int ms) {
		if (paused) {
			return;
		}
		// With 20 ms frames, the first call sums 20 and returns and the second reaches 40, giving
		// total and step 40. After a 300 ms stall, total is 300 but step is 125.
		accumulatedTime += ms;
		if (accumulatedTime < MIN_UPDATE) {
			return;
		}
		int total = accumulatedTime;
		int step = Math.min(accumulatedTime, MAX_UPDATE);
		accumulatedTime = 0;
		// The one-shot block set by pauseGame is saved and restored around the first
		// applyPendingState, whose updateMusic call would otherwise consume it.
		boolean flag = trackChangeAllowed;
		// False means a loader stopped because the game paused; pendingState is kept, so the
		// switch is retried on a later tick.
		if (!applyPendingState()) {
			return;
		}
		trackChangeAllowed = flag;
		transitionFrames--;
		activateNextWidget();
		// A second apply-and-activate pair picks up any request made during the first pair within
		// the same tick.
		if (!applyPendingState()) {
			return;
		}
		activateNextWidget();
		// With the dialog up, only widget 10 advances, plus ChaseGame in state 11 when
		// updateDialogText marked the dialog scrollable.
		if (overlayShown) {
			widgets[10].select(total);
			if (currentState == 11 && dialogScrollable) {
				ChaseGame.update(step);
			}
			return;
		}
		switch (currentState) {
			case STATE_SPLASH:
				advanceIntro(step);
				return;

			case STATE_CREDITS:
				advanceSplash(step);
				return;

			case 4:
			case 5:
			default:
				return;

			case 6:
				// A non-zero result from the tutorial returns to main menu widget 2.
				if (Tutorial.advance(total) != 0) {
					setState(1, false);
					setActiveWidget(2, false);
				}
				return;

			case 8:
				// Results 1 and 2 return to widget 2, result 3 asks the canvas to exit, and any
				// other value stays in state 8.
				switch (Options.advance(total)) {
					case 1:
					case 2:
						setState(1, false);
						setActiveWidget(2, false);
						return;

					case 3:
						GameCanvas.instance().exitRequested = true;
						return;
				}
				return;

			case 7:
				if (extraPanel.advance(total) == 1) {
					setState(1, false);
					setActiveWidget(2, false);
				}
				return;

			case 9:
			case 10:
				return;

			case 11:
				// Result 1 opens pause menu 19. Result 3 rebuilds the menus through the loading
				// state and shows the score unless cheatUnlocked. Result 4 reloads state 11
				// through loading, which calls nextTimedStage.
				switch (ChaseGame.update(step)) {
					case 1:
						menuMode = 11;
						setState(1, false);
						setActiveWidget(19, true);
						return;

					case 3:
						loadRequested = true;
						// loadRequested is true, so this is setState(1, true), and
						// applyPendingState releases the game and rebuilds the menus with
						// progress.
						setState(1, loadRequested);
						setActiveWidget(2, true);
						if (!ChaseGame.cheatUnlocked) {
							if (extraPanel == null) {
								extraPanel = new ItemPanel();
							}
							int score = ChaseGame.getScore();
							// Shows the raw score first, then, when resource text 3 exists, shows
							// it again through showAmount as score/25.
							extraPanel.show(0, new int[]{score}, null);
							if (Platform.resourceText(3) != null) {
								showAmount(score);
							}
						}
						return;

					case 4:
						setState(11, true);
						return;
				}
				return;

			case 12:
				return;

			case 1:
				handleSelection(total);
				return;

			case 13:
				// State 13 becomes current only after resumeGame finishes. Choice 100, from the
				// first-start language list, continues to widget 1, and any other choice returns
				// to options widget 6.
				if (pendingChoice == 100) {
					setState(1, false);
					setActiveWidget(1, true);
					return;
				}
				setState(1, false);
				setActiveWidget(6, true);
				return;
		}
	}

	public static final void setState(int state, boolean flag) {
		// With flag set, the game enters state 0 at once: progress is zeroed, music stops, and
		// states 12 and 11 prepare their next stage. The target becomes current in
		// applyPendingState on a later tick.
		if (flag) {
			currentState = STATE_LOADING;
			loadValues[PROGRESS_META] = 0;
			setMusicTrack(-1);
			if (state == 12) {
				ChaseGame.nextStage();
			} else if (state == 11) {
				ChaseGame.nextTimedStage();
			}
		}
		Platform.flushScreen();
		pendingState = state;
	}

	public static final void setActiveWidget(int widget, boolean openMenu) {
		nextWidget = widget;
		// onShow runs only when openMenu is set and the widget exists; -1 cancels a queued switch.
		if (nextWidget != -1 && openMenu && widgets != null && widgets[nextWidget] != null) {
			widgets[nextWidget].onShow();
		}
	}

	private static final void activateNextWidget() {
		if (nextWidget != -1) {
			transitionFrames = 2;
			currentWidget = nextWidget;
			// The widget is reset and activated, Menu.timer is zeroed, and input is blocked for
			// two ticks.
			widgets[currentWidget].reset();
			widgets[currentWidget].activate();
			Menu.timer = 0;
			nextWidget = -1;
			updateMusic();
		}
	}

	private static final boolean applyPendingState() {
		// Returns false only when a loader aborts because the game paused, leaving currentState
		// and pendingState unchanged.
		switch (pendingState) {
			case -1:
				return true;

			case STATE_SPLASH:
				if (currentState == STATE_LOADING && !initLoading()) {
					return false;
				}
				loadValues[PROGRESS_META] = 0;
				elapsed = 0;
				GameCanvas.instance().redraw();
				break;

			case STATE_CREDITS:
				loadValues[PROGRESS_META] = 0;
				elapsed = 0;
				GameCanvas.instance().redraw();
				Platform.flushScreen();
				break;

			case 1:
				// loadRequested separates a return from gameplay, which releases ChaseGame and
				// rebuilds the menus, from a first start, which runs initLoading.
				if (currentState == STATE_LOADING) {
					if (!loadRequested) {
						if (!initLoading()) {
							return false;
						}
					} else {
						ChaseGame.release();
						if (!buildScreens(true)) {
							return false;
						}
						refreshWidgets();
						loadRequested = false;
					}
					GameCanvas.instance().redraw();
				}
				break;

			case 9:
			case 6:
				setMusicTrack(-1);
				Tutorial.start(Platform.text(68));
				break;

			case 7:
				setMusicTrack(-1);
				extraPanel.open(0);
				break;

			case 8:
				setMusicTrack(-1);
				break;

			case 11:
				// Entering gameplay through loading frees every menu except entries 4, 6, 19 and
				// 27, plus the panel, before loading stage 2.
				if (currentState == STATE_LOADING) {
					for (int i = 0; i < widgets.length; i++) {
						if (i != 19 && i != 4 && i != 6 && i != 27) {
							widgets[i] = null;
						}
					}

					extraPanel = null;
					if (!ChaseGame.loadStage(2)) {
						return false;
					}
					ChaseGame.startLevel(2, false);
				}
				// ChaseGame keeps its state only when command 107 set exitPending and its phase is
				// 6.
				if (!exitPending || ChaseGame.phase != 6) {
					ChaseGame.resetState();
				}
				ChaseGame.pollKeys();
				ChaseGame.clearHeld();
				GameCanvas.instance().redraw();
				break;

			default:
				break;

			case 13:
				if (currentState == STATE_LOADING) {
					if (!resumeGame()) {
						return false;
					}
					GameCanvas.instance().redraw();
				}
				break;
		}
		// On entering 4, 5, 11 or 12, a dialog that was up at pause returns only if exitPending
		// was set; both flags are cleared either way.
		if (pendingState == 4 || pendingState == 5 || pendingState == 11 || pendingState == 12) {
			if (exitPending && resumeAfterOverlay) {
				overlayShown = true;
				Platform.flushScreen();
				Platform.showSoftKeyAlone(1, 0);
			}
			exitPending = false;
			resumeAfterOverlay = false;
		}
		currentState = pendingState;
		// Skipped for widgets 4 and 19; activateNextWidget calls updateMusic after the switch in
		// any case.
		if (nextWidget != 4 && nextWidget != 19) {
			updateMusic();
		}
		pendingState = -1;
		return true;
	}

	public static final boolean advanceLoading(int percent) {
		// Returns the paused flag; every loader stops and returns false once it is true.
		loadValues[PROGRESS_META] = percent;
		GameCanvas.instance().redraw();
		return paused;
	}

	/**
	 * result[0] == 1 is a command. Values 1..27 open that widget, and values 100 and above start
	 * states or actions.
	 */
	private static final void handleSelection(int ms) {
		// Speaks the newly highlighted language name, languages[i][1], once per change; languages
		// is filled by buildScreens.
		if (currentWidget == 0 && languageChanged) {
			selectedLanguage = widgets[currentWidget].selection;
			Platform.speak(0, languages[selectedLanguage][1]);
			languageChanged = false;
		}
		// select advances the widget by ms, and null means nothing was chosen this tick.
		int[] result = widgets[currentWidget].select(ms);
		if (result != null) {
			if (result[0] == 1) {
				int command = result[1];
				if (command > 0 && command < 28) {
					setActiveWidget(command, true);
				}
				if (command == 103) {
					setState(7, false);
				}
				if (command == 104) {
					setState(8, false);
				}
				if (command == 105) {
					setState(6, false);
				}
				if (command == 107) {
					// Command 107 resumes state 11 only from the gameplay pause menu. exitPending
					// lets applyPendingState keep ChaseGame's state and bring back a paused
					// dialog.
					if (menuMode == 11) {
						setState(11, false);
					}
					exitPending = true;
				}
				// Restart: stageIndex -1, then setState(11, true), which calls nextTimedStage.
				if (command == 108 && menuMode == 11) {
					ChaseGame.stageIndex = -1;
					setState(11, true);
				}
				if (command == 109) {
					setState(STATE_SPLASH, false);
				}
				// Writes the sound entry's value back as the volume, marks PROGRESS_EXTRA and
				// pushes the new volume into menus 6 and 19.
				if (command == 106) {
					Menu menu = widgets[currentWidget];
					Platform.stopMusic();
					Platform.setVolume(menu.getValue(4));
					loadValues[PROGRESS_EXTRA] = 1;
					refreshWidgets();
					Platform.playMusic(65538, 1);
				}
				// Language commands act only when several languages exist. They pass through state
				// 0 to 13, where resumeGame applies the selection of widget 0 or 7 according to
				// pendingChoice.
				if (Platform.getLanguages().length > 1 && (command == 100 || command == 101)) {
					pendingChoice = command;
					setState(13, true);
				}
				if (command == 111) {
					ChaseGame.setHighlight(0);
					ChaseGame.stageIndex = -1;
					setState(11, true);
				}
			}
			if (result[0] == 0) {
				int command = result[1];
				// Back (5) returns to the parent widget stored in parentWidgets, saving first when
				// leaving 4, 19 or 6.
				if (command == 5) {
					if (currentWidget == 4 || currentWidget == 19 || currentWidget == 6) {
						saveSettings();
					}
					setActiveWidget(parentWidgets[currentWidget], false);
				}
				// In pause menu 19 during gameplay, command 13 opens confirm widget 27; anywhere
				// else it returns to the main menu.
				if (command == 13) {
					if (currentWidget == 19 && menuMode == 11) {
						setActiveWidget(27, true);
					} else {
						setState(1, false);
						setActiveWidget(2, true);
					}
				}
				switch (currentWidget) {
					case 1:
						// On widget 1, command 2 turns sound on, setting volume 3 only if it was
						// 0; any other command mutes. Then it saves and goes to state 2.
						if (command == 2) {
							if (Platform.getVolume() == 0) {
								Platform.setVolume(3);
							}
						} else {
							Platform.setVolume(0);
						}
						refreshWidgets();
						setState(STATE_SPLASH, false);
						saveSettings();
						break;

					case 2:
						if (command == 6) {
							setActiveWidget(3, true);
							break;
						}
						break;

					case 3:
						// Command 2 asks the canvas to exit; any other command returns to widget
						// 2.
						if (command == 2) {
							GameCanvas.instance().exitRequested = true;
						} else {
							setActiveWidget(2, true);
						}
						break;

					case 12:
					case 19:
					case 21:
					case 22:
					case 26:
						break;

					case 27:
						// Command 2 leaves gameplay: resetPower, then a rebuild of the menus
						// through loading. Any other command returns to pause menu 19.
						if (command == 2) {
							loadRequested = true;
							setState(1, loadRequested);
							ChaseGame.resetPower();
							setActiveWidget(2, true);
						} else {
							setActiveWidget(19, true);
						}
						break;

					case 24:
						if (command == 6) {
							GameCanvas.instance().exitRequested = true;
							return;
						}
						break;
				}
			}
		}
	}

	private static final void advanceIntro(int ms) {
		// While the marker is below 50, a step with hintShown clear raises it to 50. Once it is at
		// 50, the screen moves to state 3 after 3000 ms.
		elapsed += ms;
		if (loadValues[PROGRESS_META] < 50) {
			if (!hintShown) {
				hintShown = true;
				loadValues[PROGRESS_META] = 50;
				return;
			}
		} else if (loadValues[PROGRESS_META] >= 50 && elapsed >= 3000) {
			setState(STATE_CREDITS, false);
		}
	}

	private static final void advanceSplash(int ms) {
		// The first pass drops images[0], saves settings and marks 50. Later steps drop images[1]
		// and open widget 2 after 3000 ms or when images[1] is already null.
		elapsed += ms;
		if (loadValues[PROGRESS_META] < 50) {
			if (!introShown) {
				introShown = true;
				images[0] = null;
				saveSettings();
				loadValues[PROGRESS_META] = 50;
				Platform.flushScreen();
				return;
			}
		} else if (loadValues[PROGRESS_META] >= 50 && (elapsed >= 3000 || images[1] == null)) {
			images[1] = null;
			setState(1, false);
			setActiveWidget(2, true);
		}
	}

	/**
	 * Slot 4 is the sound entry added by addSoundItem.
	 */
	private static final void refreshWidgets() {
		widgets[6].setValue(4, Platform.getVolume());
		widgets[19].setValue(4, Platform.getVolume());
	}

	/**
	 * Record "s" holds the volume, followed by the language index only when more than one language
	 * exists. loadSettings reads the same layout.
	 */
	public static final void saveSettings() {
		// Stream errors are ignored, and whatever bytes were written are still stored.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(Platform.getVolume());
			if (Platform.getLanguages().length > 1) {
				out.writeInt(Platform.getLanguage());
			}
		} catch (Exception _ex) {
		}
		Platform.writeStore("s", bytes.toByteArray());
	}

	/**
	 * Volume 3 is set before reading, so a missing or empty record leaves volume 3. A short record
	 * keeps whatever was read before the exception.
	 */
	private static final void loadSettings() {
		byte[] data = Platform.readStore("s");
		Platform.setVolume(3);
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			Platform.setVolume(in.readInt());
			if (Platform.getLanguages().length > 1) {
				Platform.setLanguage(in.readInt());
				// Slot 1 is marked only after the language index was read.
				loadValues[PROGRESS_LANG] = 1;
			}
		} catch (Exception _ex) {
		}
	}

	public final void paint(Graphics graphics) {
		// States 0 and 13 show the progress bar, and states 4, 9 and 10 draw nothing here. The
		// dialog is drawn last, over any state.
		switch (currentState) {
			case STATE_LOADING:
			case 13:
				drawProgressBar(graphics);
				break;

			case 1:
				widgets[currentWidget].draw(graphics, 0, 0);
				break;

			case STATE_SPLASH:
				drawSplash(graphics);
				break;

			case STATE_CREDITS:
				drawCredits(graphics);
				break;

			case 5:
			case 11:
			case 12:
				ChaseGame.paint(graphics);
				break;

			case 6:
				Tutorial.paint(graphics);
				break;

			case 7:
				extraPanel.paint(graphics);
				break;

			case 8:
				Options.paint(graphics);
				break;
		}
		if (overlayShown) {
			widgets[10].draw(graphics, 0, 0);
		}
	}

	/**
	 * Scanline fill with 16.16 fixed-point edges. After sorting vertices by y, rows up to min(y1,
	 * maxY) lie between the long edge x0→x2 and edge x0→x1; later rows up to min(y2, maxY) lie
	 * between the long edge and x1→x2. Rows above minY are not drawn, but the edges still advance.
	 */
	public static final void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2,
										   int maxY, int maxX, int minY) {
		int tmp;
		int tmpX;
		int dx1;
		int dy1;
		int dx2;
		int dy2;
		int dx3;
		int dy3;
		int sx;
		int sx2;
		int sx3;
		int gx;
		int xl;
		int xr;
		int y;

		if (y0 > y2) {
			tmp = y0;
			y0 = y2;
			y2 = tmp;
			tmpX = x0;
			x0 = x2;
			x2 = tmpX;
		}
		if (y0 > y1) {
			tmp = y0;
			y0 = y1;
			y1 = tmp;
			tmpX = x0;
			x0 = x1;
			x1 = tmpX;
		}
		// After the first two swaps y0 is the smallest y, so a top at or below maxY means nothing
		// is visible.
		if (y0 >= maxY) {
			return;
		}
		if (y1 > y2) {
			tmp = y1;
			y1 = y2;
			y2 = tmp;
			tmpX = x1;
			x1 = x2;
			x2 = tmpX;
		}
		dx1 = x1 - x0;
		dy1 = y1 - y0;
		dx2 = x2 - x1;
		dy2 = y2 - y1;
		dx3 = x2 - x0;
		dy3 = y2 - y0;
		sx = 0;
		sx2 = 0;
		gx = 0;
		// Slope per row in 16.16: dx 10 over dy 4 gives (10<<16)/4 = 163840, which is 2.5 px. A
		// flat edge keeps slope 0.
		if (dy1 != 0) {
			sx = (dx1 << 16) / dy1;
		}
		if (dy2 != 0) {
			sx2 = (dx2 << 16) / dy2;
		}
		if (dy3 != 0) {
			gx = (dx3 << 16) / dy3;
		}
		if (y1 > maxY) {
			y1 = maxY;
		}
		xl = xr = x0 << 16;
		sx3 = x1 << 16;
		y = y0;
		while (y < y1) {
			if (y >= minY) {
				int left = xl >> 16;
				int right = xr >> 16;
				// Ordered so left ≥ right. A span is drawn only if it overlaps 0..maxX, then
				// clipped to it, with width left − right.
				if (right > left) {
					int swap = left;
					left = right;
					right = swap;
				}
				if (left > 0 && right < maxX) {
					if (right < 0) {
						right = 0;
					}
					if (left > maxX) {
						left = maxX;
					}
					g.fillRect(right, y, left - right, 1);
				}
			}
			xl += gx;
			xr += sx;
			y++;
		}
		// The first half already reached maxY, so no row of the second half is visible.
		if (y == maxY) {
			return;
		}
		if (y2 > maxY) {
			y2 = maxY;
		}
		while (y < y2) {
			if (y >= minY) {
				int left = xl >> 16;
				int right = sx3 >> 16;
				if (right > left) {
					int swap = left;
					left = right;
					right = swap;
				}
				if (left > 0 && right < maxX) {
					if (right < 0) {
						right = 0;
					}
					if (left > maxX) {
						left = maxX;
					}
					g.fillRect(right, y, left - right, 1);
				}
			}
			xl += gx;
			sx3 += sx2;
			y++;
		}
	}

	private static final void drawSplash(Graphics g) {
		int w = Platform.getWidth();
		int h = Platform.getHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.drawImage(images[0], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static final void drawCredits(Graphics g) {
		if (images[1] != null) {
			int w = Platform.getWidth();
			int h = Platform.getHeight();
			g.setColor(0xffffff);
			g.fillRect(0, 0, w, h);
			g.drawImage(images[1], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static final void drawProgressBar(Graphics g) {
		// The bar is half the width, centred, and h/32 tall with a minimum of 6. On a 240×320
		// screen at 50%, the fill is (120−4)·50/100 = 58 px wide.
		int w = Platform.getWidth();
		int h = Platform.getHeight();
		int barW = w >> 1;
		int barH = Math.max(h >> 5, 6);
		int barX = w - barW >> 1;
		int barY = h - barH >> 1;

		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setColor(0);
		g.fillRect(barX, barY, barW, barH);
		g.setColor(0xffffff);
		g.fillRect(barX + 1, barY + 1, barW - 2, barH - 2);
		g.setColor(0);
		g.fillRect(barX + 2, barY + 2, (barW - 4) * loadValues[PROGRESS_META] / 100, barH - 4);
	}

	/**
	 * Each line takes 2500 units of pos to reveal left to right through a clip width of
	 * w·lineShown/2500. A line whose text is already fully shown jumps pos to the next line. With
	 * width 240 and a 60 px line at pos 700, xPos = 67, which is at least 60, so it returns 2500.
	 */
	public static final int drawScrollingText(Graphics g, String[] lines, int pos) {
		g.setFont(Menu.font);
		g.setColor(0xffffff);

		int lineH = Menu.font.getHeight() + 1;
		int perLine = 2500;
		scrollEnd = false;

		int shown = pos;
		int total = lines.length * perLine;

		// pos beyond all lines shows everything, and scrollEnd is set once pos passes the total by
		// one more line.
		if (pos > total) {
			shown = total;
			if (pos > total + perLine) {
				scrollEnd = true;
			}
		}

		int y = 24;
		int currentLine = shown / perLine;
		// Drawing begins three lines before the current one at y 24, so earlier lines scroll off
		// the top.
		int startLine = currentLine > 3 ? currentLine - 3 : 0;

		for (int i = startLine; i < lines.length; i++) {
			if (shown > i * perLine) {
				int w = Platform.getWidth();
				int lineShown = shown - i * perLine;
				int xPos = w * lineShown / perLine;

				// Draw shadow (black)
				g.setClip(0, y, xPos, lineH);
				g.setColor(0);
				g.drawString(lines[i], 6, y, Graphics.TOP | Graphics.LEFT);

				// Draw text (white)
				g.setColor(0xffffff);
				g.drawString(lines[i], 7, y + 1, Graphics.TOP | Graphics.LEFT);

				// If we reach width of this line, advance to next
				if (shown < (i + 1) * perLine
						&& xPos >= Menu.font.stringWidth(lines[i])) {
					pos = (i + 1) * perLine;

					return pos;
				}
			}
			y += lineH;
		}
		return pos;
	}

	private static final void registerIcons() {
		// Registers icon slots 0 to 14 with text ids; only slots 9 and 10 get images.
		Platform.addIcon(0, 261, null, 0);
		Platform.addIcon(1, 260, null, 0);
		Platform.addIcon(2, 262, null, 0);
		Platform.addIcon(3, 263, null, 1);
		Platform.addIcon(4, 264, null, 1);
		Platform.addIcon(5, 265, null, 2);
		Platform.addIcon(6, 266, null, 3);
		Platform.addIcon(7, 267, null, 2);
		Platform.addIcon(8, 268, null, 4);
		Platform.addIcon(9, 269, Platform.loadImage(65540), 2);
		Platform.addIcon(10, 270, Platform.loadImage(65541), 2);
		Platform.addIcon(14, 319, null, 0);
		Platform.addIcon(11, 271, null, 2);
		Platform.addIcon(12, 273, null, 0);
		Platform.addIcon(13, 248, null, 2);
	}

	private static final boolean buildScreens(boolean flag) {
		// With flag set, progress is reported and a pause aborts the build. With false,
		// advanceLoading is never called here.
		if (flag && advanceLoading(10)) {
			return false;
		}
		if (extraPanel == null) {
			extraPanel = new ItemPanel();
		}
		if (widgets == null) {
			// Allocated only if missing; parentWidgets is expected to exist already from
			// buildInitialScreens.
			widgets = new Menu[28];
		}
		if (flag && advanceLoading(15)) {
			return false;
		}
		widgets[2] = new Menu();
		widgets[2].init(0, 8, 0);
		widgets[2].addLabel(Platform.text(2), null, 1);
		widgets[2].setCursor(0, 0);
		widgets[2].setCursor(6, 1);
		// Menu entries carry the command values that handleSelection reads: 111 starts play, 6, 9
		// and 16 open those widgets, and 103 opens the panel.
		widgets[2].addItem(0, 0, Platform.text(3), null, 111);
		if (Platform.resourceText(3) != null) {
			widgets[2].addItem(2, 0, Platform.text(284), null, 103);
		} else {
			widgets[2].addItem(2, 0, Platform.text(6), null, 103);
		}
		widgets[2].addItem(3, 0, Platform.text(7), null, 6);
		widgets[2].addItem(4, 0, Platform.text(11), null, 9);
		// Entries 104 and 105 exist only when resource texts 5 and 6 do.
		if (Platform.resourceText(5) != null) {
			widgets[2].addItem(5, 0, Platform.text(276), null, 104);
		}
		if (Platform.resourceText(6) != null) {
			widgets[2].addItem(6, 0, Platform.text(279), null, 105);
		}
		widgets[2].addItem(7, 0, Platform.text(12), null, 16);
		widgets[2].setLayout(Platform.getWidth(), Platform.getHeight());
		if (flag && advanceLoading(20)) {
			return false;
		}
		widgets[3] = new Menu();
		widgets[3].init(1, 1, 0);
		widgets[3].setCursor(2, 0);
		widgets[3].setCursor(7, 1);
		widgets[3].addOption(0, 1, Platform.text(10), -1);
		widgets[3].setLayout(Platform.getWidth(), Platform.getHeight());
		if (flag && advanceLoading(25)) {
			return false;
		}
		if (flag && advanceLoading(30)) {
			return false;
		}
		if (flag && advanceLoading(35)) {
			return false;
		}
		widgets[27] = new Menu();
		widgets[27].init(1, 1, 0);
		widgets[27].addOption(0, 1, Platform.text(259), -1);
		widgets[27].setCursor(2, 0);
		widgets[27].setCursor(7, 1);
		// parentWidgets entries are the targets for the back command (5).
		parentWidgets[27] = 19;
		widgets[27].setLayout(Platform.getWidth(), Platform.getHeight());
		if (flag && advanceLoading(40)) {
			return false;
		}
		widgets[16] = new Menu();
		widgets[16].init(1, 3, 0);
		widgets[16].addLabel(Platform.text(12), null, 1);
		widgets[16].addOption(0, 1, Platform.text(66), -1);
		widgets[16].addOption(2, 1, Platform.text(67), -1);
		widgets[16].setCursor(5, 0);
		parentWidgets[16] = 2;
		widgets[16].setLayout(Platform.getWidth(), Platform.getHeight());
		if (flag && advanceLoading(45)) {
			return false;
		}
		widgets[9] = new Menu();
		parentWidgets[9] = 2;
		widgets[9].init(0, 3, 0);
		widgets[9].addItem(0, 0, Platform.text(59), null, 13);
		widgets[9].addItem(1, 0, Platform.text(60), null, 14);
		widgets[9].setCursor(0, 0);
		widgets[9].setCursor(5, 1);
		widgets[9].addLabel(Platform.text(11), null, 1);
		widgets[9].setLayout(Platform.getWidth(), Platform.getHeight());
		if (flag && advanceLoading(50)) {
			return false;
		}
		// Widgets 13 and 14 are text pages under widget 9, with titles 59 or 60 and bodies 63 or
		// 64.
		int i = 13;
		while (i <= 14) {
			widgets[i] = new Menu();
			parentWidgets[i] = 9;
			widgets[i].init(1, 1, 0);
			widgets[i].setCursor(5, 0);
			int titleId;
			int textId;
			if (i == 13) {
				titleId = 59;
				textId = 63;
			} else {
				titleId = 60;
				textId = 64;
			}
			widgets[i].addLabel(Platform.text(titleId), null, 1);
			widgets[i].addOption(0, 1, Platform.text(textId), -1);
			widgets[i].setLayout(Platform.getWidth(), Platform.getHeight());
			i++;
		}

		if (flag && advanceLoading(55)) {
			return false;
		}
		if (flag && advanceLoading(60)) {
			return false;
		}
		// The list is cached for the speech in handleSelection; widget 7 entries emit command 101.
		languages = Platform.getLanguages();
		widgets[7] = new Menu();
		parentWidgets[7] = 6;
		widgets[7].init(0, languages.length, 0);
		widgets[7].addLabel(Platform.text(8), null, 1);
		widgets[7].setCursor(0, 0);
		widgets[7].setCursor(5, 1);
		for (int j = 0; j < languages.length; j++) {
			widgets[7].addOption(j, 0, languages[j][0], 101);
		}
		widgets[7].wrap = false;
		widgets[7].setLayout(Platform.getWidth(), Platform.getHeight());
		if (flag && advanceLoading(65)) {
			return false;
		}
		widgets[6] = new Menu();
		parentWidgets[6] = 2;
		widgets[6].init(0, 8, 0);
		widgets[6].addLabel(Platform.text(7), null, 1);
		widgets[6].setCursor(0, 0);
		widgets[6].setCursor(5, 1);
		addSoundItem(widgets[6]);
		// The language entry appears only when several languages exist.
		if (Platform.getLanguages().length > 1) {
			widgets[6].addItem(7, 0, Platform.text(8), null, 7);
		}
		widgets[6].setLayout(Platform.getWidth(), Platform.getHeight());
		if (flag && advanceLoading(70)) {
			return false;
		}
		if (flag && advanceLoading(75)) {
			return false;
		}
		widgets[19] = new Menu();
		parentWidgets[19] = 2;
		widgets[19].init(0, 7, 0);
		widgets[19].setCursor(0, 0);
		widgets[19].setCursor(13, 1);
		widgets[19].addLabel(Platform.text(13), null, 0);
		widgets[19].addItem(0, 0, Platform.text(4), null, 107);
		widgets[19].addItem(1, 0, Platform.text(5), null, 108);
		addSoundItem(widgets[19]);
		widgets[19].setLayout(Platform.getWidth(), Platform.getHeight());
		if (flag && advanceLoading(80)) {
			return false;
		}
		if (flag && advanceLoading(85)) {
			return false;
		}
		if (flag && advanceLoading(90)) {
			return false;
		}
		if (flag && advanceLoading(95)) {
			return false;
		}
		if (flag && advanceLoading(100)) {
			return false;
		}
		return true;
	}

	private static final void addSoundItem(Menu menu) {
		// Slot 4 starts at the current volume and emits command 106, which refreshWidgets keeps in
		// step.
		menu.addEntry(4, Platform.text(253), null, Platform.getVolume(), 6, 106);
	}

	public static final void showDialog(int text1, int text2, ResourceLoader icon,
										int text3, int style) {
		// Rebuilds widget 10 as a dialog at 11/12 of the width and 3/5 of the height (220×192 on
		// 240×320). Zeroing Menu.timer makes handleKey wait until it reaches 256.
		Platform.flushScreen();
		if (widgets[10] == null) {
			widgets[10] = new Menu();
		}
		widgets[10].init(2, 4, style);
		widgets[10].layout = 1;
		widgets[10].addItem(0, 1, null, icon, -1);
		widgets[10].addOption(1, 1, Platform.text(text1), -1);
		widgets[10].addOption(2, 1, Platform.text(text2), -1);
		widgets[10].addOption(3, 1, Platform.text(text3), -1);
		Platform.showSoftKeyAlone(1, 0);
		widgets[10].setLayout(Platform.getWidth() * 11 / 12, Platform.getHeight() * 3 / 5);
		widgets[10].visible = true;
		widgets[10].reset();
		Menu.timer = 0;
		overlayShown = true;
		dialogScrollable = false;
	}

	public static final void updateDialogText(String newText, boolean scrollable) {
		// Writes newText into slot 0. When scrollable is true, ChaseGame keeps updating under the
		// dialog in state 11.
		widgets[10].addOption(0, 1, newText, -1);
		widgets[10].setLayout(Platform.getWidth() * 11 / 12, Platform.getHeight() * 3 / 5);
		dialogScrollable = scrollable;
	}

	private static final void buildInitialScreens() {
		// Fresh arrays drop any menus built earlier. Resource load errors are ignored.
		widgets = new Menu[28];
		parentWidgets = new int[28];
		try {
			ResourceLoader.load();
		} catch (IOException _ex) {
		}
		String[][] langNames = Platform.getLanguages();
		widgets[0] = new Menu();
		// Language list widget 0 emits command 100. Widget 1 holds an image item and text 255, and
		// its result sets the volume in handleSelection.
		widgets[0].init(0, langNames.length, 3);
		widgets[0].setCursor(0, 0);
		for (int i = 0; i < langNames.length; i++) {
			widgets[0].addOption(i, 0, langNames[i][0], 100);
		}
		widgets[0].backColor = 0xffffff;
		widgets[0].highlightColor = 0x90c0d6;
		widgets[0].wrap = false;
		widgets[0].anchor = 0;
		widgets[0].setLayout(Platform.getWidth(), Platform.getHeight());
		widgets[1] = new Menu();
		widgets[1].init(1, 2, 3);
		widgets[1].setCursor(2, 0);
		widgets[1].setCursor(7, 1);
		ResourceLoader introLoader = new ResourceLoader(ResourceLoader.pack(
				new int[]{65681, 65681, 65681}), false);
		widgets[1].addItem(0, 1, null, introLoader, -1);
		widgets[1].addOption(1, 1, "\\n" + Platform.text(255),
				-1);
		widgets[1].backColor = 0xffffff;
		widgets[1].wrap = false;
		widgets[1].anchor = 0;
		widgets[1].setLayout(Platform.getWidth(), Platform.getHeight());
	}

	private static boolean initLoading() {
		// First-start loading. A pause at any checkpoint returns false, and the retry starts again
		// from the top.
		if (advanceLoading(10)) {
			return false;
		}
		registerIcons();
		if (advanceLoading(20)) {
			return false;
		}
		buildInitialScreens();
		images = new Image[2];
		images[0] = Platform.loadImage(65539);
		if (advanceLoading(30)) {
			return false;
		}
		if (advanceLoading(40)) {
			return false;
		}
		buildScreens(false);
		if (advanceLoading(50)) {
			return false;
		}
		if (advanceLoading(60)) {
			return false;
		}
		ChaseGame.allocate();
		if (advanceLoading(70)) {
			return false;
		}
		ChaseGame.initSine();
		if (advanceLoading(80)) {
			return false;
		}
		if (advanceLoading(90)) {
			return false;
		}
		if (advanceLoading(100)) {
			return false;
		}
		return true;
	}

	private static boolean resumeGame() {
		if (advanceLoading(10)) {
			return false;
		}
		// Choice 100 takes the language from widget 0, and any other choice takes it from widget
		// 7.
		if (pendingChoice == 100) {
			Platform.setLanguage(widgets[0].selection);
		} else {
			Platform.setLanguage(widgets[7].selection);
		}
		if (advanceLoading(20)) {
			return false;
		}
		saveSettings();
		if (advanceLoading(30)) {
			return false;
		}
		if (advanceLoading(40)) {
			return false;
		}
		registerIcons();
		if (advanceLoading(50)) {
			return false;
		}
		// The first-start screens are rebuilt only for choice 100; every path rebuilds the other
		// menus, reloads ChaseGame strings and creates a new panel.
		if (pendingChoice == 100) {
			buildInitialScreens();
		}
		if (advanceLoading(60)) {
			return false;
		}
		buildScreens(false);
		if (advanceLoading(70)) {
			return false;
		}
		if (advanceLoading(80)) {
			return false;
		}
		ChaseGame.loadStrings();
		if (advanceLoading(90)) {
			return false;
		}
		extraPanel = new ItemPanel();
		if (advanceLoading(100)) {
			return false;
		}
		return true;
	}
}
