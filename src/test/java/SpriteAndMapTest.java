/*
 * Checks the sprite table, one-shot animation timing and map loading, calling the private loadMap
 * through reflection. Maps smaller than the screen are padded and centred, and the stage maps are
 * checked under short reads and for spawners that have a free direction.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class SpriteAndMapTest {

	@Rule
	public TestRule phone = Phone.hold();

	@Test
	public void everySpriteTheGameDrawsIsInTheTableWithItsFrames() throws Exception {
		Phone.onScreen(0);
		// The last set lists further ids checked the same way; -1 marks an unused slot.
		int[][] sets = {ChaseGame.spriteIds, (int[]) Phone.field(ChaseGame.class, "playerImageIds"),
				(int[]) Phone.field(ChaseGame.class, "damageImageIds"), (int[]) Phone.field(ChaseGame.class, "effectImageIds"),
				(int[]) Phone.field(ChaseGame.class, "flyerIds"), (int[]) Phone.field(ChaseGame.class, "guardIds"),
				{65602, 65636, 65639, 65642, 65645, 65669, 65671, 65661, 65665, 65654, 65663, 65667}};
		for (int[] ids : sets) {
			for (int id : ids) {
				if (id != -1) {
					assertTrue("sprite " + id, new ResourceLoader(ResourceLoader.load(id), true).width() > 0);
				}
			}
		}
		assertEquals(15, ResourceLoader.load(65602).length - 3);
	}

	@Test
	public void aOneShotAnimationFinishesUntilItIsStartedAgain() {
		ResourceLoader once = new ResourceLoader(ResourceLoader.pack(new int[]{65681, 65681}), false);
		// The two frames last 300 ms together: at 299 the animation still runs, one more ms
		// finishes it, and setFrame(0) starts it again.
		once.update(299);
		assertFalse(once.isFinished());
		once.update(1);
		assertTrue(once.isFinished());
		once.setFrame(0);
		assertFalse(once.isFinished());
		ResourceLoader looped = new ResourceLoader(ResourceLoader.pack(new int[]{65681, 65681}), true);
		// A looped animation never finishes, even after ten times that span.
		looped.update(3000);
		assertFalse(looped.isFinished());
	}

	@Test
	public void aSmallMapIsPaddedAndCentredWithItsRecords() throws Exception {
		Phone.onScreen(0);
		byte[] map = {0, 0, 0, 0, 0, 3, 2, 0, 1, 2, 3, 4, 5, 0, 4,
				0, 1, 0, 0, 0, // the tile types and the player's start
				4, 1, 1, // a static entity, 2 x 2
				19, 0, 1, 50, // a spawner
				20, 0, 0, 3, 2, 1}; // a hunter area
		// Ten bytes are not a whole map, so loadMap returns false.
		assertFalse("a map cut short", load(new DataInputStream(new ByteArrayInputStream(map, 0, 10)), 0));
		assertTrue(load(new DataInputStream(new ByteArrayInputStream(map)), 0));
		// The map is padded to one tile more than the screen, and >> binds after the subtraction:
		// a 176 px wide screen gives 15 columns and an offset of (15 - 3) >> 1 = 6 for the
		// three-column map.
		int width = Platform.getWidth() / 12 + 1;
		int offsetX = width - 3 >> 1;
		int offsetY = Platform.getHeight() / 12 + 1 - 2 >> 1;
		assertEquals(width, Phone.field(ChaseGame.class, "mapWidth"));
		// Positions are kept in pixels shifted left by 8, and the start lands on the map's first
		// column after the offset.
		assertEquals(offsetX * 12 << 8, Phone.field(ChaseGame.class, "playerX"));
		assertEquals(1, Phone.field(ChaseGame.class, "killGoal"));
		// A spawner packs its column in the top byte and its row in the next, and its low bits
		// hold 50 from the record.
		assertEquals((offsetX << 24) + (offsetY + 1 << 16) + 50, ((int[]) Phone.field(ChaseGame.class, "spawners"))[0]);
		byte[] tiles = (byte[]) Phone.field(ChaseGame.class, "mapData");
		// Padding tiles hold 1, and the map's last tile, at row 1, column 2, keeps its 5.
		assertEquals(1, tiles[0]);
		assertEquals(5, tiles[(offsetY + 1) * width + offsetX + 2]);
		int entity = ChaseGame.entities[0];
		assertEquals(4, entity >> 8 & 0xff);
		assertEquals(offsetX + 1, entity >>> 24);
		assertEquals(offsetY + 1, entity >> 16 & 0xff);
		int hunter = ChaseGame.entities[1];
		assertEquals(ChaseGame.typeHunter, hunter >> 8 & 0xff);
		// The hunter is placed inside its 3 by 2 area.
		assertTrue((hunter >>> 24) - offsetX < 3 && (hunter >> 16 & 0xff) - offsetY < 2);
	}

	@Test
	public void theStageMapsAreLargerThanTheScreenWithSpawnersOnPaths() throws Exception {
		Phone.onScreen(0);
		Method pickDirection = ChaseGame.class.getDeclaredMethod("pickDirection", int.class, int.class, int.class);
		pickDirection.setAccessible(true);
		for (int slot : ChaseGame.timedSlots) {
			// A stream may hand over fewer bytes than asked for in one read.
			assertTrue(load(new DataInputStream(new FilterInputStream(Platform.openStream(65552)) {
				public int read(byte[] bytes, int offset, int length) throws IOException {
					return super.read(bytes, offset, Math.min(length, 100));
				}
			}), slot));
			byte[] tiles = (byte[]) Phone.field(ChaseGame.class, "mapData");
			assertTrue(load(Platform.openStream(65552), slot));
			// Capped reads must give the same tiles as a plain read, so the loader has to keep
			// reading until each block is full.
			assertArrayEquals(tiles, (byte[]) Phone.field(ChaseGame.class, "mapData"));
			assertTrue((Integer) Phone.field(ChaseGame.class, "mapWidth") * 12 > Platform.getWidth() + 12);
			assertTrue((Integer) Phone.field(ChaseGame.class, "mapHeight") * 12 > Platform.getHeight() + 12);
			assertTrue((Integer) Phone.field(ChaseGame.class, "killGoal") > 0);
			int[] spawners = (int[]) Phone.field(ChaseGame.class, "spawners");
			for (int i = 0; i < (Integer) Phone.field(ChaseGame.class, "spawnerCount"); i++) {
				// Each spawner must have a way out of its tile, which pickDirection reports as 0
				// or more.
				assertTrue((Integer) pickDirection.invoke(null, spawners[i] >>> 24, spawners[i] >> 16 & 0xff, -1) >= 0);
			}
		}
	}

	private static boolean load(DataInputStream stream, int slot) throws Exception {
		Method loadMap = ChaseGame.class.getDeclaredMethod("loadMap", DataInputStream.class, int.class);
		loadMap.setAccessible(true);
		return (Boolean) loadMap.invoke(null, stream, slot);
	}
}
