import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

/**
 * Asks whether to leave the game for the link that resource 5 holds. advance gives 1 for No, 2
 * once the host has the link and the game may go on, 3 when the host must close the game first.
 */
public class Options {

	/**
	 * The state is static, so only one question is open at a time. lines being null means the
	 * question is not yet set up.
	 */
	private static String link;
	private static String[] lines;
	private static int answer;

	public static void paint(Graphics g) {
		int w = Platform.getWidth();
		Menu.fillPanel(g, 0, 0, w, Platform.getHeight(), 0xd8e4f0, 0x90b0c8, 4);
		g.setFont(Menu.font);
		g.setColor(0);
		for (int i = 0; lines != null && i < lines.length; i++) {
			g.drawString(lines[i], w >> 1, 24 + i * (Menu.font.getHeight() + 1), Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void handleKey(int key, int event) {
		if (event == 3 && key == 7) {
			answer = 1;
		} else if (event == 3 && key == 2) {
			try {
				// platformRequest returns true when the MIDlet must exit before the request is
				// served.
				answer = GameCanvas.instance().midlet.platformRequest(link) ? 3 : 2;
			} catch (ConnectionNotFoundException _ex) {
				// When the host cannot open the link, the game goes on as it does after a request
				// it took.
				answer = 2;
			}
		}
	}

	/**
	 * The first call after the screen opens puts up the question and its Yes and No soft keys.
	 */
	public static int advance(int elapsed) {
		if (lines == null) {
			link = Platform.resourceText(5).trim();
			lines = Menu.wrapText(Platform.format(Platform.text(277), new String[]{link}), Menu.lineWidths,
					Platform.getWidth() - 12);
			Platform.clearSoftKeys();
			Platform.showSoftKey(2, 0);
			Platform.showSoftKey(7, 1);
		}
		int handed = answer;
		// Clearing here hands the answer only once and makes the next visit build the question
		// anew.
		if (handed != 0) {
			lines = null;
			answer = 0;
		}
		return handed;
	}
}
