import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: an animation over frame images. A sprite's data is {originX, originY, ms a frame,
 * then its frame images}, image ids kept as their low 16 bits (ids run from 65536). The sprite
 * table, resource 65553, gives a line a sprite: "id frames originX originY ms"; the frames of
 * sprite id are the images id + 1 to id + frames.
 */
public class ResourceLoader {

	/**
	 * This stays null until load() runs, and load(int) reads it without a check.
	 */
	private static Hashtable table;

	private short[] data;
	private Image[] frames;
	private boolean loop;
	private int frame;
	private int time;
	private boolean finished;

	/**
	 * Reads the sprite table once.
	 */
	public static void load() throws IOException {
		if (table != null) {
			return;
		}
		DataInputStream in = Platform.openStream(65553);
		if (in == null) {
			throw new IOException("no sprite table");
		}
		Hashtable sprites = new Hashtable();
		int[] row = new int[5];
		int count = 0;
		int value = -1;
		// Digits build a value, and any other character ends it. A line with fewer than five
		// values is skipped, and values past the fifth are ignored.
		for (int c = in.read(); ; c = in.read()) {
			// The '\n' that ends a comment still closes the line below, so values before the '#'
			// count.
			if (c == '#') {
				while (c != '\n' && c != -1) {
					c = in.read();
				}
			}
			if (c >= '0' && c <= '9') {
				// value -1 means no digit has been read yet; "42" gives 4, then 42.
				value = (value < 0 ? 0 : value * 10) + c - '0';
				continue;
			}
			if (value >= 0 && count < row.length) {
				row[count++] = value;
			}
			value = -1;
			if ((c == '\n' || c == -1) && count == row.length) {
				// For example, "100 2 5 6 150" gives {5, 6, 150, 101, 102}.
				short[] data = new short[3 + row[1]];
				data[0] = (short) row[2];
				data[1] = (short) row[3];
				data[2] = (short) row[4];
				for (int i = 0; i < row[1]; i++) {
					data[3 + i] = (short) (row[0] + 1 + i);
				}
				sprites.put(new Integer(row[0]), data);
			}
			if (c == '\n') {
				count = 0;
			} else if (c == -1) {
				break;
			}
		}
		table = sprites;
	}

	public static short[] load(int id) {
		return (short[]) table.get(new Integer(id));
	}

	/**
	 * Data whose frames are the given images, origin at their top left.
	 */
	public static short[] pack(int[] imageIds) {
		short[] data = new short[3 + imageIds.length];
		// Frames last 150 ms, and the origin stays 0, 0 as the new array holds.
		data[2] = 150;
		for (int i = 0; i < imageIds.length; i++) {
			// Only the low 16 bits survive the cast, and the constructor adds 65536 back.
			data[3 + i] = (short) imageIds[i];
		}
		return data;
	}

	/**
	 * With loop false the animation plays once and then stays finished until setFrame(0).
	 */
	public ResourceLoader(short[] data, boolean loop) {
		this.data = data;
		this.loop = loop;
		frames = new Image[data.length - 3];
		for (int i = 0; i < frames.length; i++) {
			// & binds tighter than | and strips the short's sign extension, so a stored -1 gives
			// 65536 | 0xffff.
			frames[i] = Platform.loadImage(65536 | data[3 + i] & 0xffff);
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFrame(int n) {
		frame = n;
		time = 0;
		finished = false;
	}

	public void update(int ms) {
		time += ms;
		// Steps one frame per data[2] ms and carries the remainder. With 150 ms frames, 400 ms
		// steps two frames and leaves 100.
		while (!finished && time >= data[2]) {
			time -= data[2];
			if (frame + 1 < frames.length) {
				frame++;
			} else if (loop) {
				frame = 0;
			} else {
				// A one-shot animation stays on its last frame.
				finished = true;
			}
		}
	}

	/**
	 * Puts the current frame's origin at (x, y).
	 */
	public void draw(Graphics g, int x, int y) {
		g.drawImage(frames[frame], x - data[0], y - data[1], Graphics.TOP | Graphics.LEFT);
	}

	public int originX() {
		return data[0];
	}

	public int originY() {
		return data[1];
	}

	public int width() {
		return frames[frame].getWidth();
	}

	public int height() {
		return frames[frame].getHeight();
	}

	public void release() {
		// After release the sprite must not be drawn or measured.
		frames = null;
	}
}
