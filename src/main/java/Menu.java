import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen drawn on the game canvas: type 0 a list of choices, 1 a page of text, 2 the overlay
 * dialog. Each slot holds a text or an icon; kind 0 can be chosen, kind 1 is only shown. An entry
 * is a choice whose value runs from 0 to its count - 1 with left and right.
 */
public class Menu {

	private static final int MARGIN = 6;
	private static final int BAR_HEIGHT = 8;

	/**
	 * Grows by the elapsed time of every select call. The overlay takes keys once it reaches 256.
	 */
	public static int timer;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * This is shared scratch space that every wrapText call here overwrites. Lines past its 100
	 * entries get no width.
	 */
	public static int[] lineWidths = new int[100];

	public int selection;
	public boolean wrap = true;
	public int backColor;
	public int highlightColor = 0xf0c860;
	/**
	 * 0 centres the slots vertically, else they start below the title.
	 */
	public int anchor = 1;
	/**
	 * 1 draws the menu as a box centred on the game.
	 */
	public int layout;
	public boolean visible = true;

	private int type;
	private String title;
	private int titleAlign;
	private String[] texts;
	private ResourceLoader[] icons;
	private int[] kinds;
	private int[] commands;
	private int[] values;
	private int[] counts;
	private int[] cursor;
	private int[] result;
	private String[][] lines;
	private int[] tops;
	private int width;
	private int height;
	private int contentHeight;
	private int scroll;

	/**
	 * Style 1 gives the warm background of the stage summaries, any other the cool one.
	 */
	public void init(int type, int slots, int style) {
		this.type = type;
		texts = new String[slots];
		icons = new ResourceLoader[slots];
		kinds = new int[slots];
		commands = new int[slots];
		values = new int[slots];
		counts = new int[slots];
		// -1 means no soft key on that side, and activate skips it.
		cursor = new int[]{-1, -1};
		title = null;
		backColor = style == 1 ? 0xf4e4b8 : 0xd8e4f0;
		selection = 0;
		scroll = 0;
		result = null;
	}

	public void addLabel(String text, Image image, int align) {
		title = text;
		titleAlign = align;
	}

	public void addItem(int slot, int kind, String text, ResourceLoader icon, int cmd) {
		// A slot with neither text nor icon stays empty and is never choosable.
		if (text == null && icon == null) {
			return;
		}
		texts[slot] = text;
		icons[slot] = icon;
		kinds[slot] = kind;
		commands[slot] = cmd;
		counts[slot] = 0;
	}

	public void addOption(int slot, int kind, String text, int cmd) {
		addItem(slot, kind, text, null, cmd);
	}

	public void addEntry(int slot, String text, ResourceLoader icon, int value, int count, int cmd) {
		addItem(slot, 0, text, icon, cmd);
		values[slot] = value;
		counts[slot] = count;
	}

	public int getValue(int slot) {
		return values[slot];
	}

	public void setValue(int slot, int value) {
		values[slot] = value;
	}

	/**
	 * Shows command cmd on soft key side (0 left, 1 right) while this menu is active.
	 */
	public void setCursor(int cmd, int side) {
		cursor[side] = cmd;
	}

	public void activate() {
		Platform.clearSoftKeys();
		for (int side = 0; side < 2; side++) {
			if (cursor[side] >= 0) {
				Platform.showSoftKey(cursor[side], side);
			}
		}
	}

	public void onShow() {
		selection = 0;
		scroll = 0;
		// Slot 0 may be a title-like label or empty, so move(1) finds the first choosable slot. If
		// none is choosable, selection stays 0.
		if (!choosable(0)) {
			move(1);
		}
	}

	public void reset() {
		result = null;
	}

	private boolean choosable(int slot) {
		return type == 0 && texts[slot] != null && kinds[slot] == 0;
	}

	private void move(int step) {
		int slot = selection;
		// This makes at most one pass over the slots, so a list with nothing choosable does not
		// loop forever.
		for (int n = 0; n < texts.length; n++) {
			slot += step;
			if (slot < 0 || slot >= texts.length) {
				if (!wrap) {
					return;
				}
				// Adding texts.length first keeps -1 positive; for example, -1 in 5 slots gives 4.
				slot = (slot + texts.length) % texts.length;
			}
			if (choosable(slot)) {
				selection = slot;
				return;
			}
		}
	}

	/**
	 * Up and down move the highlight of a list or scroll a page; fire, or the Select soft key
	 * (command 0), chooses; left and right change an entry. Other soft keys give {0, command}.
	 */
	public void handleKey(int key, int event) {
		int action;
		if (event == 3) {
			// Only Select (command 0) acts as fire. Any other soft key is handed on at once.
			if (key != 0) {
				result = new int[]{0, key};
				return;
			}
			action = 53;
		} else if (event == 0) {
			action = Platform.keyAction(key);
		} else {
			return;
		}
		if (action == 50 || action == 56) {
			if (type == 0) {
				move(action == 50 ? -1 : 1);
			} else {
				// scroll is not bounded here; draw clamps it to the content.
				scroll += (action == 50 ? -1 : 1) * (font.getHeight() + 1);
			}
		} else if (choosable(selection)) {
			if (counts[selection] == 0) {
				if (action == 53) {
					result = new int[]{1, commands[selection]};
				}
			} else if (action == 52 || action == 54) {
				int value = values[selection] + (action == 52 ? -1 : 1);
				// Values stay in 0 to count - 1. A press at either end changes nothing and hands
				// no result.
				if (value >= 0 && value < counts[selection]) {
					values[selection] = value;
					result = new int[]{1, commands[selection]};
				}
			}
		}
	}

	/**
	 * Hands the result of the keys once: {1, cmd} for a choice or entry, {0, cmd} for a soft key,
	 * else null.
	 */
	public int[] select(int elapsed) {
		timer += elapsed;
		// Icons animate only while select is being called, by the same elapsed time.
		for (int i = 0; i < icons.length; i++) {
			if (icons[i] != null) {
				icons[i].update(elapsed);
			}
		}
		// The result is cleared so that one key press is acted on only once.
		int[] handed = result;
		result = null;
		return handed;
	}

	public void setLayout(int w, int h) {
		width = w;
		height = h;
		// This must run after the slots are filled and before draw, which reads the tops and lines
		// built here.
		lines = new String[texts.length][];
		tops = new int[texts.length];
		int lineHeight = font.getHeight() + 1;
		int y = MARGIN;
		for (int i = 0; i < texts.length; i++) {
			tops[i] = y;
			if (icons[i] != null) {
				y += icons[i].height() + MARGIN;
			} else if (texts[i] != null) {
				lines[i] = wrapText(texts[i], lineWidths, w - 2 * MARGIN);
				// With a font 12 high (lines of 13), a two-line entry with boxes takes 2*13 + 10 +
				// 6 = 42.
				y += lines[i].length * lineHeight + (counts[i] > 0 ? BAR_HEIGHT + 2 : 0) + MARGIN;
			}
		}
		contentHeight = y;
	}

	public void draw(Graphics g, int x, int y) {
		if (!visible) {
			return;
		}
		if (layout == 1) {
			// >> binds looser than -, so this computes (screen - width) / 2.
			x = Platform.getWidth() - width >> 1;
			y = Platform.getHeight() - height >> 1;
		}
		g.setClip(x, y, width, height);
		g.setColor(backColor);
		g.fillRect(x, y, width, height);
		g.setFont(font);
		int lineHeight = font.getHeight() + 1;
		int top = y;
		if (title != null) {
			fillPanel(g, x, y, width, lineHeight + 4, highlightColor, backColor, 4);
			g.setColor(0);
			g.drawString(title, titleAlign == 1 ? x + (width >> 1) : x + MARGIN, y + 2,
					Graphics.TOP | (titleAlign == 1 ? Graphics.HCENTER : Graphics.LEFT));
			top += lineHeight + 4;
		}
		int area = y + height - top;
		if (type == 0 && texts.length > 0) {
			int bottom = selection + 1 < texts.length ? tops[selection + 1] : contentHeight;
			// Scrolls just enough to show the selected slot with its top margin. bottom is where
			// the next slot starts.
			if (tops[selection] - MARGIN < scroll) {
				scroll = tops[selection] - MARGIN;
			} else if (bottom > scroll + area) {
				scroll = bottom - area;
			}
		}
		// min is applied before max, so content shorter than the area gives a scroll of 0.
		scroll = Math.max(0, Math.min(scroll, contentHeight - area));
		if (anchor == 0 && contentHeight < area) {
			// For example, an area of 100 with content of 60 shifts the slots down by 20.
			top += area - contentHeight >> 1;
		}
		g.setClip(x, top, width, area);
		for (int i = 0; i < texts.length; i++) {
			int itemY = top + tops[i] - scroll;
			if (icons[i] != null) {
				icons[i].draw(g, x + (width - icons[i].width() >> 1) + icons[i].originX(), itemY + icons[i].originY());
			} else if (lines[i] != null) {
				if (choosable(i) && i == selection) {
					g.setColor(highlightColor);
					g.fillRect(x + 2, itemY - 2, width - 4, (i + 1 < texts.length ? tops[i + 1] : contentHeight) - tops[i] - 2);
				}
				g.setColor(0);
				for (int j = 0; j < lines[i].length; j++) {
					g.drawString(lines[i][j], type == 1 ? x + MARGIN : x + (width >> 1), itemY + j * lineHeight,
							Graphics.TOP | (type == 1 ? Graphics.LEFT : Graphics.HCENTER));
				}
				if (counts[i] > 0) {
					// The value as a row of boxes, filled up to it.
					int boxX = x + (width - (counts[i] - 1) * 12 >> 1);
					int boxY = itemY + lines[i].length * lineHeight;
					// There are count - 1 boxes spaced 12 apart, so value 0 fills none. A count of
					// 4 gives 3 boxes, and value 2 fills the first two.
					for (int j = 1; j < counts[i]; j++) {
						if (j <= values[i]) {
							g.fillRect(boxX, boxY, 9, BAR_HEIGHT);
						} else {
							// drawRect covers one pixel more than its size, so this box matches
							// the 9 by 8 filled one.
							g.drawRect(boxX, boxY, 8, BAR_HEIGHT - 1);
						}
						boxX += 12;
					}
				}
			}
		}
		g.setClip(x, y, width, height);
		if (layout == 1) {
			g.setColor(0);
			g.drawRect(x, y, width - 1, height - 1);
		}
		// The whole screen is restored so that later drawing is not clipped to this menu.
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
	}

	/**
	 * Breaks text into lines no wider than width, at spaces where it can and at the two characters
	 * "\n" always. widths receives each line's width.
	 */
	public static String[] wrapText(String text, int[] widths, int width) {
		Vector found = new Vector();
		int start = 0;
		while (true) {
			int lineBreak = text.indexOf("\\n", start);
			int end = lineBreak < 0 ? text.length() : lineBreak;
			// A do-while, so that an empty text or an empty segment between two markers still
			// yields one empty line.
			do {
				int cut = end;
				// Cuts back to the last space, or one character at a time when no space is left. A
				// line keeps at least one character, so an over-long word is split and the loop
				// ends.
				while (cut > start + 1 && font.substringWidth(text, start, cut - start) > width) {
					int space = text.lastIndexOf(' ', cut - 1);
					cut = space > start ? space : cut - 1;
				}
				found.addElement(text.substring(start, cut));
				start = cut;
				// Spaces at the cut are skipped so the next line does not start with them.
				while (start < end && text.charAt(start) == ' ') {
					start++;
				}
			} while (start < end);
			if (lineBreak < 0) {
				break;
			}
			// The marker is two characters long.
			start = lineBreak + 2;
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		// Only as many widths are filled as the array holds.
		for (int i = 0; i < result.length && i < widths.length; i++) {
			widths[i] = font.stringWidth(result[i]);
		}
		return result;
	}

	/**
	 * Fills the rectangle with bands of colour running from colorFrom at the top to colorTo.
	 */
	public static void fillPanel(Graphics g, int x, int y, int w, int h, int colorFrom, int colorTo, int bands) {
		for (int i = 0; i < bands; i++) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int from = colorFrom >> shift & 0xff;
				int to = colorTo >> shift & 0xff;
				// << binds looser than +. Band i goes i/(bands - 1) of the way from one colour to
				// the other, so 4 bands from 0x00 to 0x90 give 0x00, 0x30, 0x60, 0x90. Math.max
				// keeps a single band from dividing by zero.
				color |= from + (to - from) * i / Math.max(bands - 1, 1) << shift;
			}
			g.setColor(color);
			// Edges come from h*i/bands, so bands meet without gaps. For h 10 and 4 bands the
			// edges are 0, 2, 5, 7, 10.
			int bandTop = y + h * i / bands;
			g.fillRect(x, bandTop, w, y + h * (i + 1) / bands - bandTop);
		}
	}
}
