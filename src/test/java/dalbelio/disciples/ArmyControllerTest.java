/*
 * Checks how the player's army behaves on the map by driving the running game through GameHarness.
 * It sends keys, waits for frames and game states, and runs closures on the game thread, then
 * asserts on fields of DisCanvas, ArmyController, Map and Battle. Most tests start with newGame,
 * which finds the player's army as the first entry in armyVector with owner 0. They then move it
 * with place, cellNear and standNear instead of walking across the map. Writes to game objects go
 * through run; reads happen on the test thread after frames or waitState. continueGame re-reads m,
 * a and hero so that later asserts see what was loaded from the save.
 */
package dalbelio.disciples;

import static org.junit.Assert.*;

import org.junit.Test;

/** Heroes on the map through the real game: walking, arrivals, market, exchange, the enemy's turn, level end, save. */
public class ArmyControllerTest
{
	private static final int FIRE = GameHarness.FIRE;
	private DisCanvas c;
	private ArmyController a;
	private Map m;
	private int h;			// the player's hero
	/**
	 * The ArmyCharacter at index h, read by every test after newGame or continueGame.
	 */
	private ArmyCharacter hero;

	/** New game, on the map of level 0; the hero is the player's army there. */
	private void newGame() throws Exception
	{
		c = GameHarness.newGame();
		a = c.army;
		m = Map.instance;
		// The empty loop body only advances h to the first army whose owner is 0; with no such
		// army, elementAt throws once h passes the end of the vector.
		for (h = 0; army(h).owner != 0; h++)
			;
		hero = army(h);
	}

	private ArmyCharacter army(int i)
	{
		return (ArmyCharacter) a.armyVector.elementAt(i);
	}

	private static void run(Runnable r) throws Exception
	{
		GameHarness.onGameThread(r);
	}

	/** The cursor on the cell, then 5. */
	private void go(final int x, final int y) throws Exception
	{
		// The float cursor is the cell times 10000 (cell 3 gives 30000), and the byte cursor is
		// the cell itself, so both cursors agree; the byte cast limits the cell to -128..127.
		run(() -> { c.cursorFloatX = x * 10000; c.cursorFloatY = y * 10000; c.cursorX = (byte) x; c.cursorY = (byte) y; });
		// Two frames pass before the key so the game loop has seen the new cursor position.
		GameHarness.frames(2);
		GameHarness.key(FIRE);
	}

	/** Plots to the cell and walks (5 twice); returns the length of the path. */
	private int walkTo(int x, int y) throws Exception
	{
		go(x, y);
		// The first FIRE (in go) plots the path, so pathLength is read before the second FIRE
		// below starts the walk.
		int len = a.pathLength;
		assertTrue("a path to " + x + "," + y, len > 0 && a.toAim((byte) x, (byte) y));
		GameHarness.key(FIRE);
		// Steps one frame at a time while onTourney is set, for at most 3000 frames; the three
		// extra frames after that let the effects of arriving show up before any assert.
		for (int i = 0; i < 3000 && c.onTourney; i++)
			GameHarness.frames(1);
		GameHarness.frames(3);
		return len;
	}

	/** Puts the hero on a cell (the test's shortcut across the map) and marks it. */
	private void place(final ArmyCharacter ac, final int x, final int y) throws Exception
	{
		run(() -> {
			// globalX and globalY are the pixel centre of a 16-pixel cell: cell 5 gives 5 * 16 + 8
			// = 88.
			ac.x = (byte) x; ac.y = (byte) y; ac.globalX = x * 16 + 8; ac.globalY = y * 16 + 8;
			// Clears every capital whose visitor column [1] holds h, so the hero is not still
			// counted as visiting a town it no longer stands on; this uses h whatever army ac is.
			for (int t = 0; t < c.townsCount; t++)
				if (c.capitals[t][1] == h)
					c.capitals[t][1] = -1;
			// Vision is recomputed for the new position, and then army h is marked again.
			a.calculateVision();
			a.unmarkArmy();
			a.markArmy((byte) h);
		});
	}

	/** A free cell d cells from (x, y); the hostile armies around it (not on it) are sent away, as if beaten. */
	private int[] cellNear(final int x, final int y, int d) throws Exception
	{
		// Hostile armies are cleared within r = d + 3 cells, a margin 3 wider than the ring that
		// is searched (d = 2 clears up to 5 cells away).
		final int r = d + 3;
		run(() -> {
			for (int i = 0; i < a.armyVector.size(); i++)
			{
				ArmyCharacter o = army(i);
				// owner % 3 != 0 together with owner < 3 picks owners 1 and 2; the army standing
				// on (x, y) itself is kept, and the others are moved to (-1, -1), off the map.
				if (o.owner % 3 != 0 && o.owner < 3 && Math.abs(o.x - x) <= r && Math.abs(o.y - y) <= r && (o.x != x || o.y != y))
					o.x = o.y = -1;
			}
		});
		// Scans the square ring at Chebyshev distance d, dx first and then dy, and returns the
		// first free cell. For d >= 2 the halfway cell must also be free: dx = 3, dy = -2 needs (x
		// + 1, y - 1), since integer division rounds toward zero.
		for (int dx = -d; dx <= d; dx++)
			for (int dy = -d; dy <= d; dy++)
				if (Math.max(Math.abs(dx), Math.abs(dy)) == d && free(x + dx, y + dy) && (d < 2 || free(x + dx / 2, y + dy / 2)))
					return new int[] {x + dx, y + dy};
		throw new AssertionError("no free cell near " + x + "," + y);
	}

	/** Fills the free places of the army with strong units (a shortcut to a big army). */
	private void strong(final ArmyCharacter ac) throws Exception
	{
		run(() -> {
			// Leadership 6 lets all six places hold a unit; each empty place (negative entry) gets
			// a new battle unit of type 18.
			ac.leadership = 6;
			for (int i = 0; i < 6; i++)
				if (ac.units[i] < 0)
					ac.units[i] = a.addBattleUnit((byte) 18);
		});
	}

	/** Game menu, Save. */
	private void save() throws Exception
	{
		GameHarness.key(GameHarness.LEFT_SOFT);
		GameHarness.waitState(16, 5000);
		GameHarness.menuSelect(70);
		GameHarness.waitState(2, 5000);
	}

	/** Main menu, Continue: the saved game on its map. */
	private void continueGame() throws Exception
	{
		GameHarness.toMainMenu();
		GameHarness.menuSelect(69);
		// Loading the saved game gets up to 60 seconds, against 5 for the other state waits.
		GameHarness.waitState(2, 60000);
		m = Map.instance;
		a = c.army;
		hero = army(h);
	}

	private int[] standNear(int x, int y, int d) throws Exception
	{
		int[] p = cellNear(x, y, d);
		place(hero, p[0], p[1]);
		return p;
	}

	private boolean free(int x, int y)
	{
		// Each of the on-cell queries returns an index, or a negative value when nothing is there,
		// so the cell is free only when it is not blocked and holds no town, building, mine, item
		// or unit.
		byte bx = (byte) x, by = (byte) y;
		return !m.isBlocked(x, y) && m.isTownOnCell(bx, by) < 0 && m.isBuildingOnCell(bx, by) < 0 && m.isMineOnCell(bx, by) < 0
				&& m.isItemOnCell(bx, by) < 0 && m.isUnitOnCell(x, y) < 0;
	}

	private int enemy()
	{
		int e = 0;
		// Returns the first army owned by 1; with none, elementAt throws once e passes the end of
		// the vector.
		while (army(e).owner != 1)
			e++;
		return e;
	}

	private int item(boolean gold)
	{
		// Row layout of mapItems as used here: [0] and [1] the cell, [2] the kind, [3] the amount;
		// kind 101 is the only kind that matches gold = true. Returns -1 when no row matches.
		for (int i = 0; i < m.mapItemsCount; i++)
			if ((m.mapItems[i][2] == 101) == gold)
				return i;
		return -1;
	}

	@Test
	public void markPlotAndWalkSpendingMovePoints() throws Exception
	{
		newGame();
		// FIRE on the hero's own cell selects it, so getId() returns h.
		go(hero.x, hero.y);
		assertEquals(h, a.getId());
		int[] p = cellNear(hero.x, hero.y, 3);
		int x = p[0], y = p[1], mp = hero.movePoints;
		int len = walkTo(x, y);
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		// Walking costs one move point per cell of the path: 10 points and a 3-cell path leave 7.
		assertEquals(mp - len, hero.movePoints);
		assertEquals(0, a.pathLength);
		// Bit 0x40 of a tile marks it as uncovered; the checked cell lies vision rows below the
		// hero, clamped to the last row of the map.
		assertTrue("fog lifted", (m.tiles[x][Math.min(y + hero.vision, m.height - 1)] & 0x40) != 0);
	}

	@Test
	public void pickUpAnArtefactAndGold() throws Exception
	{
		newGame();
		int i = item(false);
		byte art = m.mapItems[i][2];
		int count = m.mapItemsCount;
		standNear(m.mapItems[i][0], m.mapItems[i][1], 2);
		walkTo(m.mapItems[i][0], m.mapItems[i][1]);
		GameHarness.waitState(13, 5000);
		assertEquals(art, a.item);
		// The picked-up artefact is stored in a.item and appended to the last inventory slot, and
		// one row leaves mapItems.
		assertEquals(art, hero.slot[hero.slotcount - 1]);
		assertEquals(count - 1, m.mapItemsCount);
		GameHarness.key(FIRE);
		GameHarness.waitState(2, 5000);
		i = item(true);
		// The gold item adds mapItems[i][3] * 10 to res[0]: an amount of 7 adds 70.
		int gold = c.res[0], amount = m.mapItems[i][3] * 10;
		standNear(m.mapItems[i][0], m.mapItems[i][1], 2);
		walkTo(m.mapItems[i][0], m.mapItems[i][1]);
		GameHarness.waitState(13, 5000);
		assertEquals(-1, a.item);
		assertEquals(gold + amount, c.res[0]);
	}

	@Test
	public void onlyADruidCapturesAMine() throws Exception
	{
		newGame();
		final int mine = GameHarness.find(54);
		int x = m.layer3[mine][0], y = m.layer3[mine][1];
		standNear(x, y, 2);
		// The first attempt only goes to the mine without walking; its screen is closed with FIRE
		// before the leader's type is changed.
		go(x, y);
		GameHarness.waitState(39, 5000);
		GameHarness.key(FIRE);
		GameHarness.waitState(2, 5000);
		// Field 0 of a battleUnits record is the unit's type; the leader is set to type 2 before
		// the second attempt.
		run(() -> a.battleUnits[hero.units[hero.leader] * 5] = 2);
		walkTo(x, y);
		GameHarness.waitState(34, 5000);
		assertEquals(-1476, c.toolTipStringId);
		// Column 4 of the mine row stays 0, while the hero still ends up on the mine's cell.
		assertEquals(0, m.layer3[mine][4]);
		assertEquals(x, hero.x);
	}

	@Test
	public void buyAndSellInTheMarket() throws Exception
	{
		newGame();
		int b = GameHarness.find(56);
		standNear(m.layer3[b][0], m.layer3[b][1], 2);
		walkTo(m.layer3[b][0], m.layer3[b][1]);
		GameHarness.waitState(30, 5000);
		// The building's column 3 gives the market the screen opens.
		assertEquals(m.layer3[b][3], c.marketId);
		byte art = DisCanvas.artefacts_at_market[c.marketId][0];
		int gold = c.res[0], slots = hero.slotcount;
		GameHarness.key(FIRE);
		GameHarness.waitState(38, 5000);
		GameHarness.key(FIRE);
		GameHarness.waitState(31, 5000);
		// Buying takes the full artefacts_cost and puts the artefact in the first free slot,
		// slots.
		assertEquals(gold - DisCanvas.artefacts_cost[art], c.res[0]);
		assertEquals(art, hero.slot[slots]);
		GameHarness.key(FIRE);
		GameHarness.waitState(30, 5000);
		GameHarness.key(GameHarness.LEFT_SOFT);
		// LEFT_SOFT switches the market to selling.
		assertTrue(c.sell);
		run(() -> c.selArt = (byte) (hero.slotcount - 1));
		GameHarness.key(FIRE);
		GameHarness.waitState(38, 5000);
		GameHarness.key(FIRE);
		GameHarness.waitState(31, 5000);
		// Selling gives half the cost back: with a cost of 100, gold goes down 100 on buying and
		// up 50 on selling, which leaves gold - 50.
		assertEquals(gold - DisCanvas.artefacts_cost[art] / 2, c.res[0]);
		assertEquals(slots, hero.slotcount);
	}

	@Test
	public void giveAnArtefactToALeaderHiredInTheCapital() throws Exception
	{
		newGame();
		go(hero.x, hero.y);
		GameHarness.key(GameHarness.LEFT_SOFT);
		GameHarness.waitState(16, 5000);
		GameHarness.menuSelect(435);
		GameHarness.waitState(34, 5000);
		// Before any leader is hired, menu item 435 only brings up this tooltip.
		assertEquals(-1437, c.toolTipStringId);
		GameHarness.key(FIRE);
		GameHarness.waitState(16, 5000);
		GameHarness.menuSelect(74);
		GameHarness.waitState(2, 5000);
		// capitals[t][0] is the index in armyVector of the town's garrison army.
		ArmyCharacter g = army(c.capitals[0][0]);
		standNear(g.x, g.y, 1);
		run(() -> hero.addArtefact((byte) 6));
		GameHarness.keyNum(1);
		GameHarness.waitState(19, 5000);
		GameHarness.menuSelect(242);
		GameHarness.waitState(22, 5000);
		GameHarness.key(GameHarness.LEFT_SOFT);
		GameHarness.menuSelect(283);
		GameHarness.waitState(28, 5000);
		GameHarness.key(FIRE);
		GameHarness.waitState(22, 5000);
		// The hired leader is appended as the last army and stands on the town's cell.
		ArmyCharacter ally = army(a.armyVector.size() - 1);
		assertEquals(g.x, ally.x);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		// Backing out of the town screens with two RIGHT_SOFT presses leaves army h selected
		// again.
		GameHarness.waitState(2, 5000);
		assertEquals(h, a.getId());
		GameHarness.key(GameHarness.LEFT_SOFT);
		GameHarness.waitState(16, 5000);
		GameHarness.menuSelect(435);
		GameHarness.waitState(30, 5000);
		run(() -> c.selArt = 0);
		GameHarness.key(FIRE);
		GameHarness.waitState(31, 5000);
		// Exchanging with selArt 0 moves the one artefact from the hero to the new leader.
		assertEquals(0, hero.slotcount);
		assertEquals(1, ally.slotcount);
		assertEquals(6, ally.slot[0]);
	}

	@Test
	public void endTurnAndTheEnemyMoves() throws Exception
	{
		newGame();
		ArmyCharacter enemy = army(enemy());
		int ex = enemy.x, ey = enemy.y, day = c.day, u = hero.units[hero.leader];
		// Field 1 of a battleUnits record is hit points.
		int max = Battle.instance.getHpTotalGlobal(u);
		// Move points are set to 0 and the leader's hit points to 1, so the next turn must restore
		// both.
		run(() -> { hero.movePoints = 0; a.battleUnits[u * 5 + 1] = 1; });
		GameHarness.keyNum(9);
		GameHarness.waitState(53, 20000);
		assertEquals(day + 1, c.day);
		// One turn of regeneration adds max / 10: with a maximum of 120, hit points go from 1 to
		// 13.
		assertEquals(1 + max / 10, a.battleUnits[u * 5 + 1]);
		assertTrue("the enemy moved", enemy.x != ex || enemy.y != ey);
		assertEquals(hero.maxMP(0, false), hero.movePoints);
		GameHarness.key(FIRE);
		GameHarness.waitState(2, 5000);
	}

	@Test
	public void theEnemyAttacksAHeroInReach() throws Exception
	{
		newGame();
		int e = enemy();
		// Three cells from the enemy, with its surroundings cleared, the hero is in the enemy's
		// reach for its turn.
		standNear(army(e).x, army(e).y, 3);
		GameHarness.keyNum(9);
		GameHarness.waitState(12, 20000);
		assertEquals(h, Battle.instance.army1);
		assertEquals(e, Battle.instance.army2);
		// The battle starts during the enemy's turn, with the hero as army1.
		assertTrue(a.aiTurn);
	}

	@Test
	public void theEnemyLeavesATownWithAStrongVisitorAlone() throws Exception
	{
		newGame();
		final ArmyCharacter g = army(c.capitals[0][0]), e = army(enemy());
		strong(hero);
		place(hero, g.x, g.y);
		final int[] p = cellNear(g.x, g.y, 3);
		run(() -> {
			// The hero is registered as the town's visitor (column 1).
			c.capitals[0][1] = (byte) h;
			e.x = (byte) p[0]; e.y = (byte) p[1]; e.globalX = p[0] * 16 + 8; e.globalY = p[1] * 16 + 8;
			for (int i = 0; i < 6; i++)
				if (e.units[i] >= 0)
					a.battleUnits[e.units[i] * 5 + 1] = (short) (i == e.leader ? g.power() + 1 : 0);
		});
		int power = hero.power();
		GameHarness.keyNum(9);
		GameHarness.waitState(53, 20000);
		// The town's layer3 column 4 stays 0, and the hero's power is unchanged, so no battle took
		// place.
		assertEquals(0, m.layer3[c.capitals[0][2]][4]);
		assertEquals(power, hero.power());
	}

	@Test
	public void anEnemyArmyWithNothingToBeatGoesHome() throws Exception
	{
		newGame();
		final ArmyCharacter e = army(enemy()), g = army(c.capitals[1][0]);
		final int[] p = cellNear(g.x, g.y, 3);
		run(() -> {
			e.x = (byte) p[0]; e.y = (byte) p[1];
			for (int i = 0; i < 6; i++)
				if (e.units[i] >= 0)
					a.battleUnits[e.units[i] * 5 + 1] = (short) (i == e.leader ? 1 : 0);
		});
		GameHarness.keyNum(9);
		GameHarness.waitState(53, 20000);
		assertEquals(g.x, e.x);
		assertEquals(g.y, e.y);
		// After its turn the enemy stands on capital 1's cell and is recorded as its visitor.
		assertEquals(e, army(c.capitals[1][1]));
	}

	@Test
	public void enterTheOwnCapital() throws Exception
	{
		newGame();
		ArmyCharacter g = army(c.capitals[0][0]);
		standNear(g.x, g.y, 2);
		walkTo(g.x, g.y);
		GameHarness.waitState(19, 5000);
		assertEquals(g.x, hero.x);
		assertEquals(g.y, hero.y);
		assertEquals(h, c.capitals[0][1]);
		// Walking into the own capital makes the hero its visitor and selects town 0.
		assertEquals(0, c.currentTown);
	}

	@Test
	public void winTheEnemyCapitalInBattleAndGoToTheNextLevel() throws Exception
	{
		newGame();
		ArmyCharacter g = army(c.capitals[1][0]);
		strong(hero);
		standNear(g.x, g.y, 2);
		walkTo(g.x, g.y);
		GameHarness.waitState(12, 5000);
		// LEFT_SOFT is pressed up to 100 times until state 32 comes up, and menu item 295 there
		// finishes the battle.
		for (int i = 0; i < 100 && c.currGameState != 32; i++)
			GameHarness.key(GameHarness.LEFT_SOFT);
		GameHarness.menuSelect(295);
		for (int i = 0; i < 500 && c.currGameState != 55; i++)
		{
			// Screens in states 54 and 40 are passed with FIRE, polling every 10 ms for at most
			// 500 rounds.
			if (c.currGameState == 54 || c.currGameState == 40)
				GameHarness.key(FIRE);
			Thread.sleep(10);
		}
		GameHarness.waitState(55, 5000);
		// The beaten garrison's owner becomes 3, and the hero becomes the visitor of capital 1.
		assertEquals(3, g.owner);
		assertEquals(h, c.capitals[1][1]);
		assertEquals(Globals.mStringArr.elementAt(1), c.toolTipString);
		GameHarness.key(FIRE);
		GameHarness.waitState(48, 60000);
		assertEquals(1, c.currentLevel);
		assertEquals(40, c.toolTipStringId);
	}

	@Test
	public void aGameSavedMidLevelContinues() throws Exception
	{
		newGame();
		// Standing at distance 2 from its own cell clears the hostile armies around the hero.
		standNear(hero.x, hero.y, 2);
		run(() -> hero.addArtefact((byte) 7));
		int[] p = cellNear(hero.x, hero.y, 1);
		walkTo(p[0], p[1]);
		int x = hero.x, y = hero.y, mp = hero.movePoints, gold = c.res[0], n = a.armyVector.size();
		save();
		// The hero is moved to (1, 1) after saving, so the asserts below can pass only if the
		// position comes back from the save.
		place(hero, 1, 1);
		continueGame();
		assertEquals(n, a.armyVector.size());
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(mp, hero.movePoints);
		assertEquals(gold, c.res[0]);
		assertEquals(7, hero.slot[0]);
		assertEquals(h, a.getId());
		assertTrue((Map.instance.tiles[x][y] & 0x40) != 0);
	}

	@Test
	public void aSaveThatFindsThePhonesStorageFullOffersNoContinue() throws Exception
	{
		newGame();
		org.microemu.app.Common host = (org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator();
		org.microemu.RecordStoreManager disk = host.getRecordStoreManager();
		// The replacement in-memory store reports 0 bytes free to every record store.
		host.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager()
		{
			public int getSizeAvailable(org.microemu.util.RecordStoreImpl store)
			{
				return 0;	// no room left on the phone
			}
		});
		try
		{
			run(() -> c.hasSavedGame = c.checkSavedGame());	// as the start finds this phone: no saved game
			save();
			GameHarness.toMainMenu();
			assertFalse(c.hasSavedGame);
			assertEquals(71, ((short[]) GameHarness.get("menu"))[1]);	// New game, then Help: no Continue
		}
		finally
		{
			// The original store is restored even when an assert fails, so later tests save to the
			// real store.
			host.setRecordStoreManager(disk);
		}
	}

	@Test
	public void aPlaceTriggerStopsTheHeroOnItsCellAndItsChainedTextFollowsOnlyOnce() throws Exception
	{
		newGame();
		final byte[] t = m.triggers;
		// triggers holds records of 7 bytes; k = 21 is the start of record 3, whose bytes 5 and 6
		// give its cell, byte 2 its text and byte 0 the text chained after it.
		final int k = 3 * 7, x = t[k + 5], y = t[k + 6];
		assertEquals(3, t[k + 1]);
		place(hero, x - 2, y - 2);
		// The diagonal walk from (x - 2, y - 2) to (x + 2, y + 2) reaches the trigger cell, where
		// the hero stops.
		walkTo(x + 2, y + 2);
		GameHarness.waitState(55, 5000);
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(Globals.mStringArr.elementAt(t[k + 2]), c.toolTipString);
		GameHarness.key(FIRE);
		GameHarness.waitState(55, 5000);
		assertEquals(Globals.mStringArr.elementAt(t[k]), c.toolTipString);
		GameHarness.key(FIRE);
		GameHarness.waitState(2, 5000);
		save();
		continueGame();
		// After the save is continued, the same walk reaches its end in state 2 with no text, so
		// the trigger's fired state was kept in the save.
		place(hero, x - 2, y - 2);
		walkTo(x + 2, y + 2);
		assertEquals(x + 2, hero.x);
		assertEquals(2, c.currGameState);
	}

	@Test
	public void theOpeningTextsFollowUpShowsAfterItsWait() throws Exception
	{
		c = GameHarness.start();
		GameHarness.toMainMenu();
		GameHarness.menuSelect(68);
		GameHarness.waitState(48, 60000);
		GameHarness.key(FIRE);
		GameHarness.waitState(55, 5000);
		assertEquals(Globals.mStringArr.elementAt(0), c.toolTipString);
		GameHarness.key(FIRE);
		GameHarness.waitState(51, 5000);
		byte[] t = Map.instance.triggers;
		// triggers[5] is the wait that is copied into delayLength.
		assertEquals(t[5], c.delayLength);
		// After a quarter of the wait the game is still in state 51; the chained text comes only
		// later.
		GameHarness.frames(t[5] / 4);
		assertEquals(51, c.currGameState);
		GameHarness.waitState(55, 5000);
		assertEquals(Globals.mStringArr.elementAt(t[0]), c.toolTipString);
		GameHarness.key(FIRE);
		GameHarness.waitState(2, 5000);
	}

	@Test
	public void aWalkStopsAtZeroMovePointsAndGoesOnNextDay() throws Exception
	{
		newGame();
		go(hero.x, hero.y);
		int[] p = cellNear(hero.x, hero.y, 5);
		int x = p[0], y = p[1];
		// Two move points stop the walk after two steps of a path at least 5 cells long.
		run(() -> hero.movePoints = 2);
		int len = walkTo(x, y);
		assertEquals(0, hero.movePoints);
		// The rest of the path is kept: a 5-step path leaves pathLength 3.
		assertEquals(len - 2, a.pathLength);
		GameHarness.key(FIRE);
		// FIRE with no move points left does not restart the walk.
		assertFalse(c.onTourney);
		GameHarness.keyNum(9);
		GameHarness.waitState(53, 20000);
		GameHarness.key(FIRE);
		GameHarness.waitState(2, 5000);
		assertEquals(len - 2, a.pathLength);
		// After the turn ends, key 3 goes on along the kept path to the target.
		GameHarness.keyNum(3);
		for (int i = 0; i < 3000 && c.onTourney; i++)
			GameHarness.frames(1);
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
	}

	@Test
	public void noPathIntoWaterOrForest() throws Exception
	{
		newGame();
		int x = 0, y = 0;
		// Row-major scan for the first cell that is blocked, not part of a town's body, and
		// uncovered (bit 0x40).
		while (!m.isBlocked(x, y) || m.isTownBodyOnCell((byte) x, (byte) y, true) >= 0 || (m.tiles[x][y] & 0x40) == 0)
			if (++x == m.width)
			{
				x = 0;
				y++;
			}
		go(hero.x, hero.y);
		go(x, y);
		// Selecting the hero and then the blocked cell plots nothing.
		assertEquals(0, a.pathLength);
	}

	@Test
	public void aHostileArmyNextToItAttacksTheHeroThatEntersATown() throws Exception
	{
		newGame();
		int n = 0;
		while (army(n).owner != 2)
			n++;
		final ArmyCharacter guard = army(n), g = army(c.capitals[0][0]);
		standNear(g.x, g.y, 1);
		int q = 0;
		// q runs over the 3x3 block around the town: the offsets are q % 3 - 1 and q / 3 - 1, so q
		// = 0 is (-1, -1) and q = 5 is (+1, 0).
		while (!free(g.x + q % 3 - 1, g.y + q / 3 - 1))
			q++;
		final int x = g.x + q % 3 - 1, y = g.y + q / 3 - 1;
		run(() -> { guard.x = (byte) x; guard.y = (byte) y; a.calculateVision(); });
		walkTo(g.x, g.y);
		GameHarness.waitState(12, 5000);
		assertEquals(h, c.capitals[0][1]);
		assertEquals(h, Battle.instance.army1);
		// Entering the town still makes the hero its visitor, and the guard standing next to it
		// starts a battle as army2.
		assertEquals(n, Battle.instance.army2);
	}

	@Test
	public void inventoryRules()
	{
		// Uses a bare ArmyCharacter, without the game or the harness.
		ArmyCharacter ac = new ArmyCharacter();
		ac.addArtefact((byte) 13);
		ac.addArtefact((byte) 13);
		ac.addArtefact((byte) 7);
		ac.addArtefact((byte) 11);
		ac.addArtefact((byte) 12);
		// The two 13s stack into one slot with a count of 2, so five adds take four slots.
		assertEquals(4, ac.slotcount);
		assertEquals(2, ac.counts[0]);
		ac.artefactEquip((byte) 0);		// a potion is not worn
		assertFalse(ac.isEquipped((byte) 0));
		ac.artefactEquip((byte) 1);		// the helm
		// equip[4] holds the slot index of the worn helm, 1.
		assertEquals(1, ac.equip[4]);
		ac.handEquip((byte) 0);
		ac.handEquip((byte) 2);
		ac.handEquip((byte) 3);		// two hands only
		assertEquals(2, ac.handcount);
		assertFalse(ac.isHandEquip((byte) 3));
		ac.delArtefact((byte) 0);
		// The first delete only lowers the potion's count from 2 to 1, so slot 0 stays in a hand.
		assertTrue(ac.isHandEquip((byte) 0));
		ac.delArtefact((byte) 0);		// the last potion: the slots move down
		assertEquals(3, ac.slotcount);
		assertEquals(0, ac.equip[4]);
		assertEquals(1, ac.handcount);
		// Removing slot 0 moves each later slot down by one: the helm goes from 1 to 0, and the
		// second hand item from 2 to 1.
		assertEquals(1, ac.inhand[0]);
	}
}
