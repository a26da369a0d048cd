/*
 * Drives the real game through GameHarness. Each test starts a new game on level 0 and keeps the
 * canvas and the current Map in two fields. Game state is read or changed only inside runnables
 * posted to the game thread, so each step lands between two frames. Screens are checked by
 * painting the canvas into a 240x320 image and comparing pixels as plain RGB. Key input goes
 * through hold, which keeps a key down for a set number of frames, or through cursorTo, which sets
 * the cursor's fixed-point position directly. After a level or a save loads, Map.instance is read
 * again instead of reusing the old reference.
 */
package dalbelio.disciples;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The adventure map through the real game: level files, camera, info panel, minimap, save, the map rules, and the
 *  resources' layouts holding their texts. */
public class MapTest
{
	/**
	 * Set by newGame, which every test calls first, so the helpers below assume both fields are
	 * filled.
	 */
	private DisCanvas c;
	private Map m;

	/** New game on level 0, the briefing and the opening text read: on the map. */
	private void newGame() throws Exception
	{
		c = GameHarness.newGame();
		// The map of the level just loaded; tests that load another level or a save must read it
		// again.
		m = Map.instance;
	}

	/** Runs r on the game thread. */
	private static void run(Runnable r) throws Exception
	{
		// GameHarness.onGameThread waits up to ten seconds for the runnable and rethrows anything
		// it threw as an AssertionError.
		GameHarness.onGameThread(r);
	}

	/** The screen as the game paints it now. */
	private int[] screen() throws Exception
	{
		final Image img = Image.createImage(240, 320);
		// paint runs on the game thread so the image shows one whole frame, not a half-updated
		// one.
		run(new Runnable() { public void run() { c.paint(img.getGraphics()); } });
		int[] p = new int[240 * 320];
		// Copies the full image row by row into p, with a stride of 240.
		img.getRGB(p, 0, 240, 0, 0, 240, 320);
		return p;
	}

	private static int pixel(int[] p, int x, int y)
	{
		// Row-major index with width 240, so the point (4, 2) is p[484]. The mask drops the alpha
		// byte, so tests can compare 0xRRGGBB values.
		return p[y * 240 + x] & 0xFFFFFF;
	}

	private ArmyCharacter army(int i)
	{
		return (ArmyCharacter) c.army.armyVector.elementAt(i);
	}

	private void hold(final int key, int frames) throws Exception
	{
		// The key stays down for the given number of frames, then is released. Four more frames
		// let the release take effect before the caller reads state.
		run(new Runnable() { public void run() { c.keyPressed(key); } });
		GameHarness.frames(frames);
		run(new Runnable() { public void run() { c.keyReleased(key); } });
		GameHarness.frames(4);
	}

	private void cursorTo(final int x, final int y) throws Exception
	{
		// Cursor positions are fixed point at 10000 per cell, so this puts the cursor straight on
		// cell (x, y). Thirty frames let cursorX, cursorY, the camera and the info panel catch up.
		run(new Runnable() { public void run() { c.cursorFloatX = x * 10000; c.cursorFloatY = y * 10000; } });
		GameHarness.frames(30);
	}

	private void assertCursorOnScreen()
	{
		// The cursor is 16 pixels square. The map view starts 17 pixels down, below the top bar,
		// and is screenWidth by screenHeight.
		int x = m.getScreenX(c.cursorX), y = m.getScreenY(c.cursorY);
		assertTrue("cursor x " + x, x >= 0 && x + 16 <= m.screenWidth);
		assertTrue("cursor y " + y, y >= 17 && y + 16 <= 17 + m.screenHeight);
	}

	@Test
	public void newGameShowsLevel0WithTheCursorOnTheCapital() throws Exception
	{
		newGame();
		assertEquals(0, c.currentLevel);
		assertEquals(32, m.width);
		// capitals[t][2] is the layer3 index of town t's map object; object rows start with x, y
		// and type.
		byte[] capital = m.layer3[c.capitals[0][2]];
		assertEquals(50, capital[2]);
		// The cursor starts on the capital's entrance, one cell right of and three cells below its
		// top-left corner.
		assertEquals(capital[0] + 1, c.cursorX);
		assertEquals(capital[1] + 3, c.cursorY);
		assertCursorOnScreen();
		// the capital's roof in the player's colour, the fog black
		int[] p = screen();
		// The pixel 4 right of and 2 below the capital's corner lies on its roof. The view's
		// bottom-right corner is still fogged, so it reads 0.
		assertEquals(0x3060E0, pixel(p, m.getScreenX(capital[0]) + 4, m.getScreenY(capital[1]) + 2));
		assertEquals(0, pixel(p, 236, 17 + m.screenHeight - 4));
	}

	@Test
	public void theCursorScrollsTheCamera() throws Exception
	{
		newGame();
		int x = m.cameraX, y = m.cameraY;
		hold(GameHarness.RIGHT, 90);
		hold(GameHarness.DOWN, 90);
		// Ninety held frames each way must move the camera by more than two cells, which is 32
		// pixels.
		assertTrue(m.cameraX > x + 32);
		assertTrue(m.cameraY > y + 32);
		assertCursorOnScreen();
		hold(GameHarness.RIGHT, 400);
		assertEquals(m.width - 1, c.cursorX);
		// On the last column, the camera stops at pixelWidth minus screenWidth, so the view never
		// runs past the map's right edge.
		assertEquals(m.pixelWidth - m.screenWidth, m.cameraX);
		hold(GameHarness.LEFT, 30);
		assertCursorOnScreen();
		// moveCamera(x, y, fast) steps the camera until the point is in the middle of the view
		run(new Runnable() { public void run() { for (int i = 0; i < 50; i++) m.moveCamera(m.getScreenX((byte) 16), m.getScreenY((byte) 16), true); } });
		assertEquals(16 * 16 + 8 - m.screenWidth / 2, m.cameraX);
		assertEquals(16 * 16 + 8 - m.screenHeight / 2, m.cameraFloatY / 10000);
		// getScreenYFloat takes fixed point: 30000 is cell 3, which lies 48 pixels below the bar's
		// 17.
		assertEquals(17 + 16 * 3, m.getScreenYFloat(30000) + m.cameraY);
	}

	@Test
	public void theInfoPanelNamesWhatIsUnderTheCursor() throws Exception
	{
		newGame();
		int mine = GameHarness.find(53), town = c.capitals[2][2];
		cursorTo(m.layer3[mine][0], m.layer3[mine][1]);
		assertEquals(mine, c.mineOnCursor);
		assertEquals(Globals.mStringArr.elementAt(136), infoText());
		// The cursor goes one cell right of the town's corner, onto its body column.
		cursorTo(m.layer3[town][0] + 1, m.layer3[town][1]);
		assertEquals(town, c.townOnCursor);
		assertEquals(Globals.mStringArr.elementAt(301 + m.layer3[town][3]), infoText());
		// The hero is the last army owned by side 0; if there is none, the last army in the vector
		// is used.
		ArmyCharacter hero = army(c.army.armyVector.size() - 1);
		for (int i = 0; i < c.army.armyVector.size(); i++)
			if (army(i).owner == 0)
				hero = army(i);
		cursorTo(hero.x, hero.y);
		// battleUnits rows are five entries wide. The panel names the leader's unit by string id
		// 85 plus the row's first entry.
		assertEquals(Globals.mStringArr.elementAt(85 + c.army.battleUnits[hero.units[hero.leader] * 5]), infoText());
	}

	private String infoText() throws Exception
	{
		final Image img = Image.createImage(240, 50);
		final String[] text = {null};
		// fillRightUserBar leaves the text it drew in stringProc, so the panel is read from there
		// rather than from pixels.
		run(new Runnable() { public void run() { c.fillRightUserBar(img.getGraphics()); text[0] = c.stringProc.text; } });
		return text[0];
	}

	@Test
	public void theMinimapOpensAndCloses() throws Exception
	{
		newGame();
		GameHarness.keyNum(0);
		GameHarness.waitState(11, 5000);
		// s is pixels per cell: at most 4, and small enough for the map to fit in 224 pixels. The
		// minimap is centred, so a 32-wide map gives s = 4 and x0 = (240 - 128) / 2 = 56.
		int s = Math.min(4, 224 / m.width), x0 = (240 - m.width * s) / 2, y0 = 17 + (m.screenHeight - m.height * s) / 2;
		byte[] capital = m.layer3[c.capitals[0][2]];
		int[] p = screen();
		assertEquals(0x3060E0, pixel(p, x0 + capital[0] * s + 1, y0 + capital[1] * s + 1));
		// A cell near the top-right corner is unexplored, so it reads black. Point (2, 20) lies
		// outside the minimap, over the hidden map.
		assertEquals(0, pixel(p, x0 + (m.width - 2) * s, y0 + 1));
		assertEquals("the map hidden around it", 0x101010, pixel(p, 2, 20));
		GameHarness.keyNum(0);
		GameHarness.waitState(2, 5000);
	}

	@Test
	public void aSavedGameContinuesOnTheSameMap() throws Exception
	{
		newGame();
		final int mine = GameHarness.find(54);
		// Sets entry 4 of a type 54 object to 0 and sets bit 0x40 on a tile near the right edge.
		// The save must bring back both changes, along with the cursor.
		run(new Runnable() { public void run() { m.layer3[mine][4] = 0; m.tiles[m.width - 2][1] |= 0x40; } });
		cursorTo(10, 12);
		GameHarness.key(GameHarness.LEFT_SOFT);
		GameHarness.waitState(16, 5000);
		// Item 70 of the game menu saves. Item 69 of the main menu continues from the save, which
		// may take up to a minute to reach the map.
		GameHarness.menuSelect(70);
		GameHarness.frames(10);
		GameHarness.toMainMenu();
		GameHarness.menuSelect(69);
		GameHarness.waitState(2, 60000);
		m = Map.instance;
		assertEquals(0, c.currentLevel);
		assertEquals(0, m.layer3[mine][4]);
		assertTrue((m.tiles[m.width - 2][1] & 0x40) != 0);
		assertEquals(10, c.cursorX);
		assertEquals(12, c.cursorY);
		assertCursorOnScreen();
		// Each town's garrison, found at index capitals[t][0] in armyVector, needs owner 3 or more
		// and must stand on its own town's cell. The town object's entry 5 must give back t.
		for (int t = 0; t < c.townsCount; t++)
		{
			byte[] town = m.layer3[c.capitals[t][2]];
			ArmyCharacter g = army(c.capitals[t][0]);
			assertTrue(g.owner >= 3);
			assertEquals(m.isTownOnCell(g.x, g.y), c.capitals[t][2]);
			assertEquals(t, town[5]);
		}
	}

	@Test
	public void everyLevelFileLoads() throws Exception
	{
		newGame();
		for (int level = 0; level < 6; level++)
		{
			final int l = level;
			// Setting a level and state 4 loads that level; toMap then reads through its briefing.
			run(new Runnable() { public void run() { c.currentLevel = (byte) l; c.nextGameState = 4; } });
			GameHarness.toMap();
			m = Map.instance;
			assertTrue(m.width >= 32 && m.width <= 48 && m.height >= 32 && m.height <= 40);
			// Levels must grow: each has more cells than the one before, and none is taller than
			// it is wide. sizeBefore carries the previous level's area into the next pass.
			assertTrue(m.width >= m.height && (level == 0 || m.width * m.height > sizeBefore));
			sizeBefore = m.width * m.height;
			assertEquals(50, m.layer3[c.capitals[0][2]][2]);
			assertEquals(51, m.layer3[c.capitals[1][2]][2]);
			assertTrue(c.townsCount >= 3 && c.townsCount <= 5);
			for (int k = 53; k <= 58; k++)
				assertTrue("object " + k + " on level " + level, GameHarness.find(k) != -1);
			assertTrue(m.mapItemsCount >= 3 && m.mapItemsCount <= 6);
			int[] sides = new int[6];
			for (int i = 0; i < c.army.armyVector.size(); i++)
				sides[army(i).owner]++;
			assertEquals(1, sides[0]);
			assertTrue(sides[1] >= 1 && sides[1] <= 2);
			assertTrue(sides[2] >= 3 && sides[2] <= 6);
			assertEquals(c.townsCount, sides[3] + sides[4] + sides[5]);
			// the AI attacks only what is not stronger: the capital's garrison outweighs every enemy hero by a third
			for (int i = 0; i < c.army.armyVector.size(); i++)
				assertTrue(army(i).owner != 1 || army(c.capitals[0][0]).power() * 3 > army(i).power() * 4);
			// type, action, active, day / town: the opening text on day 0 (shown), the victory at town 1, the defeat at
			// town 0, then a place trigger on a cell that the hero reaches
			byte[] t = m.triggers;
			// Triggers are seven bytes each. For trigger k on level l the action is 3 * l + k, so
			// level 2's defeat trigger (k = 2) runs action 8. Byte 22 is the fourth trigger's
			// type.
			assertEquals(4, m.triggersCount);
			for (int k = 0; k < 3; k++)
				assertArrayEquals(new byte[] {(byte) k, (byte) (3 * l + k), (byte) (k == 0 ? 0 : 1), (byte) (k == 1 ? 1 : 0)}, new byte[] {t[k * 7 + 1], t[k * 7 + 2], t[k * 7 + 3], t[k * 7 + 4]});
			assertEquals(3, t[22]);
			assertEveryObjectReachable();
		}
	}

	private int sizeBefore;

	/** every object, item, army and place trigger of the level can be reached over free cells from the player's hero */
	private void assertEveryObjectReachable()
	{
		boolean[][] seen = new boolean[m.width][m.height];
		int[] queue = new int[m.width * m.height];
		int head = 0, tail = 0;
		// Breadth-first search from the player's hero over the four neighbours of each cell. Cells
		// are packed as x * 256 + y, which fits because maps are at most 48 by 40.
		for (int i = 0; i < c.army.armyVector.size(); i++)
			if (army(i).owner == 0)
				queue[tail++] = army(i).x * 256 + army(i).y;
		while (head < tail)
		{
			int x = queue[head] / 256, y = queue[head++] % 256;
			for (int d = 0; d < 4; d++)
			{
				int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
				// isBlocked is true outside the map, so seen is never indexed out of range.
				if (m.isBlocked(nx, ny) || seen[nx][ny])
					continue;
				seen[nx][ny] = true;
				// A cell with a mine, building, town entrance or item counts as reached but is not
				// expanded further.
				if (m.isMineOnCell((byte) nx, (byte) ny) == -1 && m.isBuildingOnCell((byte) nx, (byte) ny) == -1
						&& m.isTownOnCell((byte) nx, (byte) ny) == -1 && m.isItemOnCell((byte) nx, (byte) ny) == -1)
					queue[tail++] = nx * 256 + ny;
			}
		}
		for (int i = 0; i < m.layer3Count; i++)
		{
			byte[] o = m.layer3[i];
			// The cell each object is entered from. Mines and buildings (types above 52) are
			// entered on their own cell. Towns are entered one cell right of their corner: two
			// cells down if entry 5 is 2 or more, else three.
			int y = o[2] > 52 ? o[1] : o[1] + (o[5] >= 2 ? 2 : 3);
			assertTrue("object " + i, seen[o[2] > 52 ? o[0] : o[0] + 1][y]);
		}
		for (int i = 0; i < m.mapItemsCount; i++)
			assertTrue("item " + i, seen[m.mapItems[i][0]][m.mapItems[i][1]]);
		// Only type-3 triggers have a cell to reach, held in bytes 5 and 6.
		for (int k = 0; k < m.triggersCount * 7; k += 7)
			assertTrue("trigger " + k / 7, m.triggers[k + 1] != 3 || seen[m.triggers[k + 5]][m.triggers[k + 6]]);
	}

	@Test
	public void level0sCapitalHoldsWhileThePlayerWaits() throws Exception
	{
		newGame();
		byte[] capital = m.layer3[c.capitals[0][2]];
		for (int day = 1; day <= 10; day++)
		{
			run(new Runnable() { public void run() { c.nextGameState = 14; } });
			GameHarness.frames(2);
			// Each day ends through state 14. States 14 and 15 run by themselves and FIRE
			// dismisses anything else, for up to 2000 steps, until the game is back on the map.
			for (int i = 0; i < 2000 && !(c.currGameState == 2 && c.nextGameState == 2); i++)
				if (c.currGameState == 14 || c.currGameState == 15)
					GameHarness.frames(1);
				else
					GameHarness.key(GameHarness.FIRE);
			assertEquals(day, c.day);
			// The capital's owner, entry 4, must still be 0 at the end of every one of ten days.
			assertEquals("day " + day, 0, capital[4]);
		}
	}

	/** Menus, town screens, the new day and the magic book keep their texts inside their areas; Help's text and scroll
	 *  bar sit inside its panel. */
	@Test
	public void theScreensKeepTheirTextsInsideTheirAreas() throws Exception
	{
		newGame();
		int[] states = {16, 56, 57, 58, 59, 19, 24, 26, 28, 53, 35};
		for (int k = 0; k < states.length; k++)
		{
			final int s = states[k];
			// Each state opens with town 0 as the current town and its entry 3 set to 1, so town
			// screens have content.
			run(new Runnable() { public void run() { c.currentTown = 0; c.capitals[0][3] = 1; c.nextGameState = (byte) s; } });
			GameHarness.waitState(s, 5000);
			screen();
			for (int i = 0; i < c.interfaceAreasCount; i++)
			{
				// Areas are four ints each, with width at offset 2 and height at offset 3. An
				// area's text is its string or, if it has none, text id |id| % 1000. That text is
				// rewrapped at the area's size to check its height and each line's width.
				int w = c.interfaceAreas[i * 4 + 2], h = c.interfaceAreas[i * 4 + 3], id = c.interfaceTextId[i];
				String text = c.interfaceString[i];
				if (text == null && id == 0)
					continue;
				StringProcessor p = text != null ? new StringProcessor(text, w, h, (byte) 2) : new StringProcessor(Math.abs(id) % 1000, w, h, (byte) 2);
				assertTrue(s + ": " + p.text, p.contentHeight <= h);
				for (int l = 0; l < p.textLines.length; l++)
					assertTrue(s + ": " + p.textLines[l], Globals.getStringWidth(p.textLines[l]) <= w);
			}
			short[] menu = (short[]) GameHarness.get("menu");
			// Menu checks skip states 26 to 55. In every other state, each item must fit the first
			// area's width, and all items, at 12 pixels each, must fit its height.
			for (int i = 0; (s < 26 || s > 55) && i < c.menuLength; i++)
				assertTrue(s + ": " + menu[i], Globals.getStringWidth(menu[i]) <= c.interfaceAreas[2] && c.menuLength * 12 <= c.interfaceAreas[3]);
		}
		GameHarness.toMainMenu();
		GameHarness.menuSelect(71);
		GameHarness.waitState(5, 5000);
		// Help's panel is the centred menu item image, less 3 pixels on each side. Text starting
		// at x 56, plus a 4-pixel scroll bar, must fit inside it. Content taller than the box
		// means scrolling is in play.
		int left = (240 - c.menuItemImg.getWidth()) / 2 + 3, right = left + c.menuItemImg.getWidth() - 6;
		assertTrue(left <= 56 && 56 + c.stringProc.width + 4 <= right && c.stringProc.contentHeight > c.stringProc.height);
	}

	@Test
	public void townsBlockTheirBodyButNotTheirEntrance() throws Exception
	{
		newGame();
		byte[] capital = m.layer3[c.capitals[0][2]], town = m.layer3[c.capitals[2][2]];
		byte x = capital[0], y = capital[1];
		assertEquals(c.capitals[0][2], m.isTownBodyOnCell((byte) (x + 2), (byte) (y + 2), true));
		// isTownBodyOnCell's last argument decides whether the entrance counts: true leaves it
		// out, false counts it as part of the town.
		assertEquals(-1, m.isTownBodyOnCell((byte) (x + 1), (byte) (y + 3), true));
		assertEquals(c.capitals[0][2], m.isTownBodyOnCell((byte) (x + 1), (byte) (y + 3), false));
		assertEquals(c.capitals[0][2], m.isTownOnCell((byte) (x + 1), (byte) (y + 3)));
		assertEquals(-1, m.isTownOnCell((byte) (x + 1), (byte) (y + 2)));
		assertTrue(m.isBlocked(x, y) && m.isBlocked(x + 2, y + 2));
		assertFalse(m.isBlocked(x + 1, y + 3));
		// a small town is 3x2 with its entrance below
		assertTrue(m.isBlocked(town[0] + 1, town[1] + 1));
		assertEquals(c.capitals[2][2], m.isTownOnCell((byte) (town[0] + 1), (byte) (town[1] + 2)));
		assertTrue(m.isBlocked(-1, 0) && m.isBlocked(0, m.height) && m.isBlocked(m.width, 0));
		// level 0's border is forest and mountains; the garrison on the entrance is no field army
		assertTrue(m.isBlocked(0, 5) && m.isBlocked(5, 0));
		// The garrison stands on the entrance, yet isUnitOnCell does not return it.
		assertEquals(-1, m.isUnitOnCell(x + 1, y + 3));
	}

	@Test
	public void objectQueriesFindWhatStandsOnTheCell() throws Exception
	{
		newGame();
		for (int i = 0; i < m.layer3Count; i++)
		{
			byte[] o = m.layer3[i];
			// Types 53 to 55 count as mines and 56 upward as buildings; neither kind blocks its
			// own cell.
			assertEquals(o[2] >= 53 && o[2] <= 55 ? i : -1, m.isMineOnCell(o[0], o[1]));
			assertEquals(o[2] >= 56 ? i : -1, m.isBuildingOnCell(o[0], o[1]));
			assertFalse(o[2] > 52 && m.isBlocked(o[0], o[1]));
		}
		byte[] item = m.mapItems[1];
		assertEquals(1, m.isItemOnCell(item[0], item[1]));
		assertEquals(-1, m.isItemOnCell((byte) 0, (byte) 0));
		int hero = -1;
		for (int i = 0; i < c.army.armyVector.size(); i++)
			if (army(i).owner < 3)
				assertEquals(hero = i, m.isUnitOnCell(army(i).x, army(i).y));
		final ArmyCharacter gone = army(hero);
		final int x = gone.x, y = gone.y;
		run(new Runnable() { public void run() { gone.x = gone.y = -1; } });
		assertEquals(-1, m.isUnitOnCell(x, y));
		assertEquals(-1, m.isUnitOnCell(-1, -1));
	}

	@Test
	public void owningMinesBringFiftyADayAsTheNewDayReportSays() throws Exception
	{
		newGame();
		run(new Runnable()
		{
			public void run()
			{
				// Gold mines (type 53) go to owners 0, 1, 0 in turn; types 54 and 55 go to owners
				// 0 and 1.
				for (int i = 0, k = 0; i < m.layer3Count; i++)
					if (m.layer3[i][2] >= 53 && m.layer3[i][2] <= 55)
						m.layer3[i][4] = (byte) (m.layer3[i][2] == 53 ? k++ % 2 : m.layer3[i][2] - 54);
				for (int i = 0; i < 6; i++)
					c.res[i] = 100;
				m.restoreRes((byte) 0);
				m.restoreRes((byte) 1);
			}
		});
		// level 0: three gold mines (two the player's), a death mana mine (the player's), a life mana one (the enemy's)
		assertArrayEquals(new int[] {200, 100, 150, 150, 150, 100}, c.res);
		run(new Runnable() { public void run() { c.nextGameState = 53; } });
		GameHarness.waitState(53, 5000);
		screen();
		assertEquals("100", c.interfaceString[1]);
		assertEquals("0", c.interfaceString[2]);
		// The new-day report's areas 1 to 3 must read 100, 0 and 50; 100 is the gold from two
		// mines at 50 each.
		assertEquals("50", c.interfaceString[3]);
	}
}
