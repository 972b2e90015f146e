import javax.microedition.lcdui.Graphics;

/**
 * The tutorial screen: its text is revealed line by line, as the game's intro is, until it has been
 * shown to its end or the user leaves with Back or fire.
 */
public class Tutorial {

	private static String[] lines;
	private static int position;
	private static boolean left;

	public static void start(String text) {
		lines = Menu.wrapText(text, Menu.lineWidths, Platform.getWidth() - 12);
		position = 0;
		left = false;
		// A value left from an earlier scroll would make advance end this screen at once.
		DCWind.scrollEnd = false;
		Platform.clearSoftKeys();
		Platform.showSoftKey(5, 1);
	}

	public static void paint(Graphics g) {
		Menu.fillPanel(g, 0, 0, Platform.getWidth(), Platform.getHeight(), 8088898, 12695675, 4);
		// Elapsed time accumulates in position, and it is kept as drawScrollingText returns it.
		position = DCWind.drawScrollingText(g, lines, position);
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
	}

	public static void handleKey(int key, int event) {
		if (event == 3 && key == 5 || event == 0 && Platform.keyAction(key) == 53) {
			left = true;
		}
	}

	public static int advance(int elapsed) {
		position += elapsed;
		return left || DCWind.scrollEnd ? 1 : 0;
	}
}
