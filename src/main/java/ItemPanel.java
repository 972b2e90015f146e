/*
 * Keeps up to five best scores per table as one record of four-byte ints in the record store, and
 * shows one table as a screen. show merges a new score into the stored list; open loads a table
 * into shown and puts up soft key 5, after which paint draws it and advance gives 1 once handleKey
 * has seen that key or fire.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The high-score tables. Each keeps its best scores in order, in record "h" + table of the record
 * store.
 */
public class ItemPanel {

	private static final int SIZE = 5;

	private int table;
	private int[] shown;
	private boolean left;

	/**
	 * Records values[0] in the table when it ranks among the best.
	 */
	public void show(int table, int[] values, String[] names) {
		int[] scores = scores(table);
		// rank counts down past each stored score the new one beats, and ties stay above it, so
		// with {50, 40, 30} a 45 gets rank 1 and a 30 gets rank 3.
		int rank = scores.length;
		while (rank > 0 && values[0] > scores[rank - 1]) {
			rank--;
		}
		// A full table whose last score is not beaten stays as it is.
		if (rank >= SIZE) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Writes the scores before rank, then the new one, then the rest shifted by one, cut
			// at SIZE so the lowest drops off a full table.
			for (int i = 0; i < scores.length + 1 && i < SIZE; i++) {
				out.writeInt(i < rank ? scores[i] : i == rank ? values[0] : scores[i - 1]);
			}
		} catch (IOException _ex) {
		}
		Platform.writeStore("h" + table, bytes.toByteArray());
	}

	private static int[] scores(int table) {
		// No record, or a failed read, gives an empty table.
		byte[] data = Platform.readStore("h" + table);
		if (data == null) {
			return new int[0];
		}
		int[] scores = new int[data.length / 4];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			for (int i = 0; i < scores.length; i++) {
				scores[i] = in.readInt();
			}
		} catch (IOException _ex) {
		}
		return scores;
	}

	public void open(int table) {
		this.table = table;
		shown = scores(table);
		left = false;
		Platform.clearSoftKeys();
		Platform.showSoftKey(5, 1);
	}

	public void paint(Graphics g) {
		int w = Platform.getWidth();
		int lineHeight = Menu.font.getHeight() + 2;
		Menu.fillPanel(g, 0, 0, w, Platform.getHeight(), 0xd8e4f0, 0x90b0c8, 4);
		g.setFont(Menu.font);
		g.setColor(0);
		GameCanvas canvas = GameCanvas.instance();
		g.drawString(canvas.getOptions()[table][0], w >> 1, 6, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < shown.length; i++) {
			int y = 12 + (i + 1) * lineHeight;
			g.drawString(i + 1 + ".", 24, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(canvas.formatInt(shown[i]), w - 24, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Back or fire leaves the table.
	 */
	public void handleKey(int key, int event) {
		if (event == 3 && key == 5 || event == 0 && Platform.keyAction(key) == 53) {
			left = true;
		}
	}

	public int advance(int elapsed) {
		return left ? 1 : 0;
	}
}
