import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's bridge to the phone: screen, keys, soft keys, texts, sound, resources and the record
 * store. Resources are named by id: images "id.png", sounds "id.wav", other data "id"; the texts
 * of language i are "lang" + i + ".txt", one "id=text" a line, texts 0 and 1 being the language's
 * name and the words spoken when it is highlighted.
 */
public class Platform {

	/**
	 * Both arrays are indexed by side, 0 left and 1 right. softKeyIds holds the command id handed
	 * to handleKey for that side.
	 */
	static final Command[] softKeys = new Command[2];
	static final int[] softKeyIds = new int[2];

	/**
	 * Indexed by command id, so command ids run from 0 to 14.
	 */
	private static final String[] labels = new String[15];
	private static String[][] texts;
	private static int language;
	private static int volume = 3;
	private static Player music;
	private static Player sound;

	public static int getWidth() {
		return GameCanvas.instance().getWidth();
	}

	public static int getHeight() {
		return GameCanvas.instance().getHeight();
	}

	public static void flushScreen() {
		GameCanvas.instance().repaint();
	}

	/**
	 * Fire gives 53 (the '5' key), up, down, left and right 50, 56, 52 and 54; other keys stay.
	 */
	public static int keyAction(int keyCode) {
		switch (GameCanvas.instance().getGameAction(keyCode)) {
			case Canvas.FIRE:
				return 53;
			case Canvas.UP:
				return 50;
			case Canvas.DOWN:
				return 56;
			case Canvas.LEFT:
				return 52;
			case Canvas.RIGHT:
				return 54;
		}
		// Keys with no game action return their code. LCDUI digit codes are their characters ('5'
		// is 53), so these numbers match the keypad.
		return keyCode;
	}

	/**
	 * Soft keys are LCDUI commands: the host shows a BACK command on the left soft key and a SCREEN
	 * command on the right, so only the label is kept.
	 */
	public static void addIcon(int cmd, int textId, Image icon, int type) {
		labels[cmd] = text(textId);
	}

	public static void showSoftKey(int cmd, int side) {
		GameCanvas canvas = GameCanvas.instance();
		// The old command is removed first; otherwise both would show.
		if (softKeys[side] != null) {
			canvas.removeCommand(softKeys[side]);
		}
		softKeys[side] = new Command(labels[cmd], side == 0 ? Command.BACK : Command.SCREEN, 1);
		softKeyIds[side] = cmd;
		canvas.addCommand(softKeys[side]);
	}

	public static void clearSoftKeys() {
		for (int side = 0; side < 2; side++) {
			if (softKeys[side] != null) {
				GameCanvas.instance().removeCommand(softKeys[side]);
				softKeys[side] = null;
			}
		}
	}

	/**
	 * Shows cmd alone, as the overlay dialog does with OK.
	 */
	public static void showSoftKeyAlone(int cmd, int side) {
		clearSoftKeys();
		showSoftKey(cmd, side);
	}

	public static String text(int id) {
		// Ids run below 512, the size of each language's table. A negative id gives null, and so
		// does an id with no line.
		return id < 0 ? null : texts()[language][id];
	}

	/**
	 * Puts the values into the markers "%s" of text, in order.
	 */
	public static String format(String text, String[] values) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		for (int i = 0; i < values.length; i++) {
			// Values left over when no marker remains are dropped, and markers beyond the values
			// stay in the text. For example, "%s of %s" with {"3"} gives "3 of %s".
			int marker = text.indexOf("%s", start);
			if (marker < 0) {
				break;
			}
			out.append(text.substring(start, marker)).append(values[i]);
			start = marker + 2;
		}
		return out.append(text.substring(start)).toString();
	}

	public static String[][] getLanguages() {
		String[][] names = new String[texts().length][];
		for (int i = 0; i < names.length; i++) {
			// texts() has already loaded the field, so it is read directly here.
			names[i] = new String[]{texts[i][0], texts[i][1]};
		}
		return names;
	}

	public static int getLanguage() {
		return language;
	}

	public static void setLanguage(int index) {
		language = index;
	}

	private static String[][] texts() {
		if (texts == null) {
			Vector found = new Vector();
			String all;
			// Files are read as lang0.txt, lang1.txt and so on up to the first missing one, so the
			// numbers must run without gaps.
			while ((all = resourceText("lang" + found.size() + ".txt")) != null) {
				String[] strings = new String[512];
				int start = 0;
				while (start < all.length()) {
					int end = all.indexOf('\n', start);
					if (end < 0) {
						end = all.length();
					}
					int equals = all.indexOf('=', start);
					// Lines without an id before '=' are skipped. The id must parse as an int
					// below 512, or loading throws.
					if (equals > start && equals < end) {
						// A later line with the same id replaces the earlier one.
						strings[Integer.parseInt(all.substring(start, equals))] = all.substring(equals + 1, end);
					}
					start = end + 1;
				}
				found.addElement(strings);
			}
			texts = new String[found.size()][];
			found.copyInto(texts);
		}
		return texts;
	}

	/**
	 * The sound volume, 0 (off) to 5.
	 */
	public static void setVolume(int level) {
		volume = level;
	}

	public static int getVolume() {
		return volume;
	}

	/**
	 * loops 0 repeats the clip until it is stopped.
	 */
	public static void playMusic(int id, int loops) {
		stopMusic();
		// Only one music player is ever open.
		music = play(id, loops);
	}

	public static void playSound(int id, int loops) {
		if (sound != null) {
			// A new sound closes the previous one, so sounds never overlap.
			sound.close();
		}
		sound = play(id, loops);
	}

	public static void stopMusic() {
		if (music != null) {
			music.close();
			music = null;
		}
	}

	private static Player play(int id, int loops) {
		if (volume == 0) {
			// Volume 0 plays nothing and leaves the player null, which stopMusic and playSound
			// allow for.
			return null;
		}
		try {
			Player player = Manager.createPlayer(Platform.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
			player.realize();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				// Maps the range 1 to 5 onto 0 to 100; for example, volume 3 gives 60.
				control.setLevel(volume * 20);
			}
			// -1 is the Player loop count for endless play.
			player.setLoopCount(loops == 0 ? -1 : loops);
			player.start();
			return player;
		} catch (Exception _ex) {
			// A phone without a sound device plays on in silence.
			return null;
		}
	}

	/**
	 * A stand-in for the phone's speech output, which the host lacks: it prints the words.
	 */
	public static void speak(int voice, String words) {
		System.out.println("speak: " + words);
	}

	public static Image loadImage(int id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (IOException _ex) {
			return null;
		}
	}

	public static DataInputStream openStream(int id) {
		byte[] data = read("" + id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * The text of resource id, or null when the game does not ship it.
	 */
	public static String resourceText(int id) {
		return resourceText("" + id);
	}

	private static String resourceText(String name) {
		try {
			byte[] data = read(name);
			// Resource text is read as UTF-8.
			return data == null ? null : new String(data, "UTF-8");
		} catch (IOException _ex) {
			return null;
		}
	}

	private static byte[] read(String name) {
		InputStream in = Platform.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException _ex) {
			return null;
		}
	}

	public static byte[] readStore(String name) {
		try {
			// With false, a missing store throws and reads as null instead of being created.
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Record ids start at 1, so the single record of each store lives at id 1.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception _ex) {
			return null;
		}
	}

	public static void writeStore(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// A new store gets its only record here. After that the record is overwritten in
			// place.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception _ex) {
			// A full or broken store leaves the game unsaved and running.
		}
	}
}
