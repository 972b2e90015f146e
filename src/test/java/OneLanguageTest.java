import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * A build that ships one language starts past the language list.
 */
public class OneLanguageTest {

	@Test
	public void theFirstStartWithOneLanguageOpensTheSoundPrompt() throws Exception {
		Platform.getLanguages();
		Field texts = Platform.class.getDeclaredField("texts");
		texts.setAccessible(true);
		// texts is cut to its first language before the game starts.
		texts.set(null, Arrays.copyOf((String[][]) texts.get(null), 1));
		// The lock is held as Phone.hold() holds it, but only after texts has been cut.
		synchronized (Phone.start()) {
			Phone.onScreen(1);
			Phone.soft(7);
			Phone.onScreen(2);
		}
	}
}
