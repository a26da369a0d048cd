/*
 * Plays battles, experience gains, level-ups and the unit screens through GameHarness, starting
 * each test on level 0 with hero as the first on-map army of owner 0. A battleUnits record is 5
 * shorts per unit; the asserts read offset 0 as the type (indexing XPN and compared with
 * UNITS_TYPE_START), 1 hit points, 2 experience, 3 level and 4 status bits. Battle slots 0 to 5
 * are army1 and 6 to 11 army2. fight starts a battle directly, battleMenu and fightByKeys act only
 * on army1's turns, select moves the selection by keys, and rule calls private Battle methods
 * through reflection.
 */
package dalbelio.disciples;

import static dalbelio.disciples.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Battles, experience and levels, and the screens that show units, played through the real game. */
public class BattleTest
{
	DisCanvas c;
	ArmyController ctl;
	Battle b;
	/**
	 * Index in armyVector of the player's army.
	 */
	int hero;

	@Before
	public void level0() throws Exception
	{
		c = newGame();
		ctl = ArmyController.instance;
		b = Battle.instance;
		hero = find(0, 0);
	}

	ArmyCharacter army(int i)
	{
		return (ArmyCharacter) ctl.armyVector.elementAt(i);
	}

	/** The k-th army of that owner on the map. */
	int find(int owner, int k)
	{
		for (int i = 0; i < ctl.armyVector.size(); i++)
			if (army(i).owner == owner && army(i).x >= 0 && k-- == 0)
				return i;
		throw new AssertionError("no army of owner " + owner);
	}

	short unit(int army, int slot)
	{
		return army(army).units[slot];
	}

	short hp(int u)
	{
		return ctl.battleUnits[u * 5 + 1];
	}

	void fight(final int attacker, final int defender) throws Exception
	{
		// Starting the battle straight on the game thread skips walking to the enemy.
		onGameThread(new Runnable() { public void run() { b.startBattle((byte) attacker, (byte) defender); } });
		waitState(12, 3000);
	}

	/** Opens the battle menu on the player's turn and picks an item. */
	void battleMenu(int item) throws Exception
	{
		// Polls for up to 200 * 20 ms = 4 s until state 12 holds and the acting slot is one of
		// army1's (0 to 5), since the menu is opened only on the player's turn.
		for (int i = 0; i < 200 && (c.currGameState != 12 || b.attackingUnitIndex >= 6); i++)
			Thread.sleep(20);
		key(LEFT_SOFT);
		waitState(32, 3000);
		menuSelect(item);
	}

	/** Plays the player's units with FIRE on the target the game offers until the battle is over. */
	void fightByKeys() throws Exception
	{
		for (int i = 0; i < 300 && !b.battleFinished; i++)
		{
			// FIRE is pressed only while an army1 slot acts; otherwise the loop sleeps and lets
			// the other side move, for at most 300 rounds.
			if (c.currGameState == 12 && b.attackingUnitIndex < 6)
				key(FIRE);
			else
				Thread.sleep(30);
		}
		assertTrue(b.battleFinished);
	}

	void cursor(final int x, final int y) throws Exception
	{
		onGameThread(new Runnable() { public void run()
		{
			c.cursorFloatX = x * 10000;
			c.cursorFloatY = y * 10000;
			c.cursorX = (byte) x;
			c.cursorY = (byte) y;
		} });
	}

	/** Puts the army p on a free cell next to e. */
	void nextTo(final ArmyCharacter p, final ArmyCharacter e) throws Exception
	{
		onGameThread(new Runnable() { public void run()
		{
			int d = 0;
			// d = 0, 1 and 2 give the offsets (-1, 0), (0, -1) and (1, 0), because Java's % keeps
			// the sign; if all three are taken, d = 3 gives (0, 1), which is used without a check.
			while (d < 3 && (Map.instance.isBlocked(e.x + (d - 1) % 2, e.y + (d - 2) % 2) || Map.instance.isUnitOnCell(e.x + (d - 1) % 2, e.y + (d - 2) % 2) != -1))
				d++;
			p.x = (byte) (e.x + (d - 1) % 2);
			p.y = (byte) (e.y + (d - 2) % 2);
			ctl.unmarkArmy();
			// Pixel centre of a 16-pixel cell.
			p.globalX = p.x * 16 + 8;
			p.globalY = p.y * 16 + 8;
			ctl.calculateVision();
			ctl.calculateSequence();
		} });
	}

	@Test
	public void attackANeutralArmyOnTheMapAndFightItByKeys() throws Exception
	{
		final int n = find(2, 0);
		final ArmyCharacter p = army(hero), e = army(n);
		nextTo(p, e);
		cursor(p.x, p.y);
		key(FIRE);
		// FIRE on the hero's own cell selects it; on the enemy's cell, one FIRE plots the path and
		// the next one walks into the battle.
		assertEquals(hero, ctl.getId());
		cursor(e.x, e.y);
		key(FIRE);
		key(FIRE);
		waitState(12, 5000);
		assertEquals(hero, b.army1);
		assertEquals(n, b.army2);
		fightByKeys();
		waitState(54, 5000);
		int xp = 0;
		// xpGet holds the experience that each of the six slots gained, as shown in the report.
		for (int i = 0; i < 6; i++)
			xp += c.xpGet[i];
		assertTrue("the winners got XP", xp > 0);
		assertTrue("the beaten army left the map", e.x < 0);
		key(FIRE);
		waitState(2, 3000);
	}

	@Test
	public void autoBattle() throws Exception
	{
		fight(hero, find(2, 1));
		battleMenu(295);
		// Menu item 295 ends the battle before menuSelect returns.
		assertTrue(b.battleFinished);
		int alive1 = 0, alive2 = 0;
		for (int s = 0; s < 6; s++)
		{
			alive1 += b.getBattleUnitIndex(s) >= 0 && hp(b.getBattleUnitIndex(s)) > 0 ? 1 : 0;
			alive2 += b.getBattleUnitIndex(s + 6) >= 0 && hp(b.getBattleUnitIndex(s + 6)) > 0 ? 1 : 0;
		}
		// Exactly one side must have no slot with hit points left; the state that follows depends
		// on which one.
		assertTrue("one side is beaten", alive1 == 0 ^ alive2 == 0);
		waitState(alive1 > 0 ? 54 : 34, 3000);
	}

	@Test
	public void retreatLeavesBothArmiesWhereTheyStand() throws Exception
	{
		int n = find(2, 2);
		short xp = ctl.battleUnits[unit(hero, 0) * 5 + 2];
		fight(hero, n);
		battleMenu(296);
		waitState(34, 3000);
		assertEquals(-1458, c.toolTipStringId);
		key(FIRE);
		waitState(2, 3000);
		assertTrue(army(hero).x >= 0 && army(n).x >= 0);
		// The XP of the unit in slot 0 is unchanged, so a retreat gives no experience.
		assertEquals(xp, ctl.battleUnits[unit(hero, 0) * 5 + 2]);
	}

	@Test
	public void heroLevelsUpAndChoosesASkillBeforeTheXpReport() throws Exception
	{
		final short u = unit(hero, army(hero).leader);
		// The leader's XP is set to one below XPN of its type, so winning any fight pushes it
		// over.
		ctl.battleUnits[u * 5 + 2] = (short) (Battle.XPN[ctl.battleUnits[u * 5]] - 1);
		short max = b.getHpTotalGlobal(u);
		fight(hero, find(2, 0));
		battleMenu(295);
		waitState(40, 3000);
		assertEquals(hero, b.winId);
		assertTrue(b.availAbCount > 0 && b.availAbCount <= 5);
		// The menu items of the skill choice are numbered from 400, so the highlighted item minus
		// 400 is the ability index.
		int ab = menuItem() - 400;
		assertFalse(army(hero).abilities[ab]);
		key(FIRE);
		waitState(54, 3000);
		assertTrue(army(hero).abilities[ab]);
		assertEquals(2, ctl.battleUnits[u * 5 + 3]);
		// The new level raises maximum hit points by a tenth: 100 becomes 110.
		assertEquals(max * 11 / 10, b.getHpTotalGlobal(u));
		int l = army(hero).leader;
		assertTrue(c.xpGet[l] > 0 && b.getXP(l) < b.getXPNext(l));
	}

	@Test
	public void theEnemyHeroAttacksInItsTurnAndTheHeroUsesAPotion() throws Exception
	{
		final ArmyCharacter p = army(hero);
		// s is whichever of slots 0 and 1 is not the leader.
		final int s = 1 - p.leader, e = find(1, 0);
		onGameThread(new Runnable() { public void run()
		{
			p.slot[p.slotcount] = 13;
			p.counts[p.slotcount++] = 1;
			p.handEquip((byte) (p.slotcount - 1));
		} });
		short u = unit(hero, s);
		// a wounded squire makes the hero's army weaker than the enemy hero's, who comes for it
		ctl.battleUnits[u * 5 + 1] = 20;
		nextTo(p, army(e));
		key(LEFT_SOFT);
		menuSelect(155);
		waitState(12, 10000);
		assertTrue(ctl.aiTurn);
		assertEquals(hero, b.army1);
		assertEquals(e, b.army2);
		// The enemy attacks the hero in its turn, and the hero's leader acts first.
		assertEquals(p.leader, b.attackingUnitIndex);
		battleMenu(294);
		waitState(42, 3000);
		key(FIRE);
		waitState(43, 3000);
		final Map m = Map.instance;
		cursor(0, 0);
		onGameThread(new Runnable() { public void run()
		{
			// Places the cursor over slot s: the frame's pixel position plus an offset, plus the
			// camera, divided by 16 pixels per cell and scaled by 10000.
			c.cursorFloatX = (Battle.frameX(s) + 18 + m.cameraX) * 10000 / 16;
			c.cursorFloatY = (Battle.frameY(s) + 16 - 17 + m.cameraY) * 10000 / 16;
		} });
		frames(2);
		assertEquals(s, b.selectedUnitIndex);
		key(FIRE);
		waitState(12, 3000);
		// The potion is applied as damage of ART_POWER[2] to the unit's 20 hit points.
		assertEquals(20 - Battle.ART_POWER[13 - 11], hp(u));
		assertEquals("the potion is used up", 0, p.slotcount);
		assertTrue("the hero's turn is over", b.attackingUnitIndex != p.leader);
		battleMenu(296);
		waitState(34, 3000);
		key(FIRE);
		waitState(53, 10000);
	}

	@Test
	public void townGarrisonHireHealResurrectDismiss() throws Exception
	{
		// Sets column 4 of capital 0 to 1 and gives 5000 gold before opening the town.
		c.capitals[0][4] = 1;
		c.res[0] = 5000;
		keyNum(1);
		waitState(19, 3000);
		menuSelect(242);
		waitState(22, 3000);
		final ArmyCharacter g = army(c.capitals[0][0]);
		int count = g.unitsCount();
		// hire into the first empty place of the garrison: the back column (even slots) is the right one
		int s = 6;
		// Garrison slots start at 6, on army2's side of the screen.
		while (b.getBattleUnitIndex(s) >= 0)
			s++;
		select(s);
		key(LEFT_SOFT);
		menuSelect(282);
		waitState(26, 3000);
		key(FIRE);
		waitState(22, 3000);
		assertEquals(count + 1, g.unitsCount());
		short u = g.units[s - 6];
		assertEquals(DisCanvas.UNITS_TYPE_START[0], ctl.battleUnits[u * 5]);
		ctl.battleUnits[u * 5 + 1] = 5;
		townMenu(287);
		// Menu item 287 restores full hit points, item 288 brings a unit at 0 up to 1, and item
		// 289 removes it, leaving the place at -1.
		assertEquals(b.getHpTotalGlobal(u), hp(u));
		ctl.battleUnits[u * 5 + 1] = 0;
		townMenu(288);
		assertEquals(1, hp(u));
		townMenu(289);
		assertEquals(count, g.unitsCount());
		assertEquals(-1, g.units[s - 6]);
	}

	/** Moves the selection of the 12-place screen to slot s by keys (army1: columns 0, 1; army2: columns 3, 2). */
	void select(int s) throws Exception
	{
		for (int i = 0; i < 12 && b.selectedUnitIndex != s; i++)
		{
			// Row is slot % 6 / 2; army1's columns are slot % 2 (0, 1) and army2's are 3 - slot %
			// 2 (3, 2). From 0 to 9, the selection goes DOWN to row 1 and then RIGHT until column
			// 2; at most 12 keys are pressed.
			int r = b.selectedUnitIndex % 6 / 2, col = b.selectedUnitIndex < 6 ? b.selectedUnitIndex % 2 : 3 - b.selectedUnitIndex % 2;
			key(r < s % 6 / 2 ? DOWN : r > s % 6 / 2 ? UP : col < (s < 6 ? s % 2 : 3 - s % 2) ? RIGHT : LEFT);
		}
		assertEquals(s, b.selectedUnitIndex);
	}

	@Test
	public void aVisitingHeroTakesAUnitFromTheGarrison() throws Exception
	{
		final ArmyCharacter p = army(hero), g = army(c.capitals[0][0]);
		onGameThread(new Runnable() { public void run()
		{
			p.x = g.x;
			p.y = g.y;
		} });
		keyNum(1);
		waitState(19, 3000);
		menuSelect(242);
		waitState(22, 3000);
		assertEquals(hero, b.army1);
		short u = g.units[0];
		select(6);
		// FIRE on garrison slot 6 picks up its unit, and FIRE on the hero's place 4 drops it
		// there.
		key(FIRE);
		select(4);
		key(FIRE);
		assertEquals(u, p.units[4]);
		assertEquals(-1, g.units[0]);
	}

	void townMenu(int item) throws Exception
	{
		key(LEFT_SOFT);
		// Confirms the chosen town action in state 38 and returns to the garrison screen in state
		// 22.
		waitState(33, 3000);
		menuSelect(item);
		waitState(38, 3000);
		key(FIRE);
		waitState(22, 3000);
	}

	@Test
	public void heroScreenShowsAndSwapsUnits() throws Exception
	{
		ArmyCharacter p = army(hero);
		short leader = unit(hero, p.leader), other = unit(hero, 1 - p.leader);
		// Unmarking first makes the two FIREs on the hero's cell open its screen with the leader
		// selected.
		onGameThread(new Runnable() { public void run() { ctl.unmarkArmy(); } });
		cursor(p.x, p.y);
		key(FIRE);
		key(FIRE);
		waitState(17, 3000);
		assertEquals(p.leader, b.selectedUnitIndex);
		key(LEFT_SOFT);
		waitState(18, 3000);
		// Drawing once into an off-screen 240x320 image fills interfaceString for the asserts that
		// follow.
		onGameThread(new Runnable() { public void run() { b.drawBattleInf(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()); } });
		assertEquals(Globals.mStringArr.elementAt(p.heroName), c.interfaceString[0]);
		assertTrue(c.interfaceString[1].indexOf((String) Globals.mStringArr.elementAt(459) + hp(leader) + "/") >= 0);
		key(RIGHT_SOFT);
		waitState(17, 3000);
		int from = p.leader;
		key(FIRE);
		// The first FIRE picks the leader, the key moves to the other place of the front row, and
		// the second FIRE swaps the two.
		key(from == 0 ? RIGHT : LEFT);
		key(FIRE);
		assertEquals(1 - from, p.leader);
		assertEquals(leader, p.units[1 - from]);
		assertEquals(other, p.units[from]);
	}

	@Test
	public void potionFromTheHeroScreenHealsAUnit() throws Exception
	{
		final ArmyCharacter p = army(hero);
		onGameThread(new Runnable() { public void run()
		{
			ctl.markArmy((byte) hero);
			p.slot[0] = 13;
			p.counts[0] = 1;
			p.slotcount = 1;
			// Setting nextGameState opens the hero screen directly.
			c.nextGameState = 17;
		} });
		waitState(17, 3000);
		short u = unit(hero, 1);
		ctl.battleUnits[u * 5 + 1] = 30;
		// From slot 0 it takes two RIGHT presses to get past slot 1 and onto the artefacts.
		if (b.selectedUnitIndex == 0)
			key(RIGHT);
		key(RIGHT);
		assertTrue(c.artInt);
		key(FIRE);
		waitState(41, 3000);
		menuSelect(428);
		waitState(29, 3000);
		key(FIRE);
		waitState(17, 3000);
		// The potion takes the unit from 30 to 80 hit points.
		assertEquals(80, hp(u));
		assertEquals(0, p.slotcount);
	}

	@Test
	public void trainingCampTrainsAUnitForGold() throws Exception
	{
		// Marks the building at index BUILDING_TYPE_START[1] as built in capital 0; building flags
		// start at column 3.
		c.capitals[0][3 + DisCanvas.BUILDING_TYPE_START[1] - 1] = 1;
		c.res[0] = 1000;
		final int s = 1 - army(hero).leader;
		short u = unit(hero, s);
		onGameThread(new Runnable() { public void run() { ctl.markArmy((byte) hero); c.nextGameState = 52; } });
		waitState(52, 3000);
		key(s == 1 ? RIGHT : LEFT);
		assertEquals(s, b.selectedUnitIndex);
		key(FIRE);
		waitState(38, 3000);
		key(FIRE);
		waitState(52, 3000);
		// Training costs three times XPN of the unit's type and turns type 15 into type 16 at
		// level 2.
		assertEquals(1000 - Battle.XPN[15] * 3, c.res[0]);
		assertEquals(16, ctl.battleUnits[u * 5]);
		assertEquals(2, ctl.battleUnits[u * 5 + 3]);
	}

	@Test
	public void trainingCampRightAfterABattleThatLeftTheSelectionOnTheEnemy() throws Exception
	{
		c.capitals[0][3 + DisCanvas.BUILDING_TYPE_START[1] - 1] = 1;
		c.res[0] = 1000;
		fight(hero, find(2, 0));
		key(RIGHT);
		// After the battle, RIGHT leaves the selection on enemy slot 6.
		assertEquals(6, b.selectedUnitIndex);
		retreat();
		onGameThread(new Runnable() { public void run() { ctl.markArmy((byte) hero); c.nextGameState = 52; } });
		waitState(52, 3000);
		short u = unit(hero, army(hero).leader);
		int cost = Battle.XPN[ctl.battleUnits[u * 5]] * 3;
		// Key 5 must train the hero's leader, whose cost is checked below, even though the
		// selection was left on slot 6.
		keyNum(5);
		waitState(38, 3000);
		key(FIRE);
		// the trained hero goes on to choose a skill
		waitState(40, 3000);
		assertEquals(1000 - cost, c.res[0]);
		assertEquals(2, ctl.battleUnits[u * 5 + 3]);
	}

	@Test
	public void aFightWithoutThePlayerEndsAtOnceWithoutScreens() throws Exception
	{
		final int e = find(1, 0), n = find(2, 0);
		onGameThread(new Runnable() { public void run() { b.startBattle((byte) e, (byte) n); } });
		assertTrue(b.battleFinished);
		// Without the player the battle finishes inside startBattle and sets state 2 as next.
		assertEquals(2, c.nextGameState);
		assertTrue("one army left the map", army(e).x < 0 ^ army(n).x < 0);
	}

	@Test
	public void damageIsClampedAndEmptySlotsIgnored() throws Exception
	{
		short u = unit(hero, 0);
		short max = b.getHpTotalGlobal(u);
		b.makeDamageGlobal(u, 30);
		assertEquals(max - 30, hp(u));
		// A negative amount heals, capped at the maximum; damage beyond the hit points stops at 0.
		b.makeDamageGlobal(u, -500);
		assertEquals(max, hp(u));
		b.makeDamageGlobal(u, 5000);
		assertEquals(0, hp(u));
		b.makeDamageGlobal(u, -20);
		assertEquals("the dead are not healed", 0, hp(u));
		// Slot index -1 stands for an empty slot and must not throw.
		b.makeDamageGlobal((short) -1, 50);
	}

	@Test
	public void initiativeDecidesWhoActsFirst() throws Exception
	{
		final int n = find(2, 0);
		fight(hero, n);
		int first = b.attackingUnitIndex, best = 0;
		for (int s = 0; s < 12; s++)
			if (b.getBattleUnitIndex(s) >= 0)
				best = Math.max(best, Battle.initiative(b.getBattleUnitIndex(s)));
		// The first slot to act has the highest initiative of all occupied slots.
		assertEquals(best, Battle.initiative(b.getBattleUnitIndex(first)));
		retreat();
		// a slowed hero acts last, a quickened enemy leader first
		ctl.battleUnits[unit(hero, army(hero).leader) * 5 + 4] = 0x40;
		ctl.battleUnits[unit(n, army(n).leader) * 5 + 4] = 0x20;
		fight(hero, n);
		assertEquals(6 + army(n).leader, b.attackingUnitIndex);
		key(LEFT_SOFT);
		// LEFT_SOFT while army2 acts does not open state 32.
		assertTrue("no battle menu in the enemy's turn", c.currGameState != 32);
		retreat();
	}

	@Test
	public void ringOfMightAndWeaponMasteryMakeTheLeaderStrikeHarder() throws Exception
	{
		final ArmyCharacter p = army(hero);
		final int n = find(2, 0);
		wear(p, 4);
		p.abilities[6] = true;
		fight(hero, n);
		assertEquals(p.leader, b.attackingUnitIndex);
		int t = b.selectedUnitIndex;
		assertTrue("a warrior strikes the front column first", t >= 6 && t % 2 == 1);
		short u = (short) b.getBattleUnitIndex(t), before = hp(u);
		key(FIRE);
		waitState(12, 3000);
		// Item 4 and ability 6 together make the leader's strike 150% of DMG[0]: a base of 40
		// takes 60 hit points.
		assertEquals(Battle.DMG[0] * 150 / 100, before - hp(u));
	}

	/** Puts the artefact into the hero's inventory and, if it is worn, on; returns its slot. */
	int wear(final ArmyCharacter p, final int item) throws Exception
	{
		onGameThread(new Runnable() { public void run()
		{
			p.slot[p.slotcount] = (byte) item;
			p.counts[p.slotcount++] = 1;
			p.artefactEquip((byte) (p.slotcount - 1));
		} });
		// Slot of the artefact just added.
		return p.slotcount - 1;
	}

	/** A private rule of Battle (damage(a, t), ini(slot)) for slots of the running battle. */
	int rule(String name, int... slots) throws Exception
	{
		Class[] types = new Class[slots.length];
		Object[] args = new Object[slots.length];
		for (int i = 0; i < slots.length; i++)
		{
			types[i] = int.class;
			args[i] = slots[i];
		}
		// Every parameter is an int, the private method is made accessible, and its result is
		// unboxed as an Integer.
		java.lang.reflect.Method m = Battle.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return (Integer) m.invoke(b, args);
	}

	@Test
	public void nineMoreSkillsAndWornArtefactsChangeTheirRules() throws Exception
	{
		final ArmyCharacter p = army(hero);
		final short u = unit(hero, p.leader);
		onGameThread(new Runnable() { public void run() { ctl.markArmy((byte) hero); c.exchange = false; } });
		// Haggling: an artefact sells for the price that the market shows instead of half of it
		int gold = c.res[0];
		// Without ability 12 the sale gives half the cost.
		ctl.sellArtifact((byte) wear(p, 10));
		assertEquals(gold + DisCanvas.artefacts_cost[10] / 2, c.res[0]);
		p.abilities[12] = true;
		ctl.sellArtifact((byte) wear(p, 10));
		// The assert is cumulative: a cost of 200 adds 100 and then 200, which is 300, the cost
		// times 3 / 2.
		assertEquals(gold + DisCanvas.artefacts_cost[10] * 3 / 2, c.res[0]);
		// Spell Lore: choosing it teaches the player the first spell of the book that he lacks; another skill does not
		p.postAbilitySelect((byte) 9);
		assertFalse(c.magicResearch[0]);
		p.postAbilitySelect((byte) 10);
		assertTrue(c.magicResearch[0]);
		// Endurance and the Amulet of Life: the leader's maximum hit points
		int hp = b.getHpTotalGlobal(u);
		p.abilities[9] = true;
		assertEquals(hp * 120 / 100, b.getHpTotalGlobal(u));
		int amulet = wear(p, 5);
		// Endurance and the amulet add up: 20% + 25% gives 145% of the base.
		assertEquals(hp * 145 / 100, b.getHpTotalGlobal(u));
		p.artefactUnEquip((byte) amulet);
		p.abilities[9] = false;
		assertEquals(hp, b.getHpTotalGlobal(u));
		// in a battle: Inspiration and the Crown of Kings strike harder, the Iron Helm takes less, the Royal Banner is sooner
		final int n = find(2, 0), l = p.leader, e = 7;
		fight(hero, n);
		int hit = rule("damage", l, e), taken = rule("damage", e, l), ini = rule("ini", l);
		p.abilities[13] = true;
		assertEquals(hit * 110 / 100, rule("damage", l, e));
		int crown = wear(p, 2);
		// Ability 13 together with item 2 gives 120%, where ability 13 alone gives 110%.
		assertEquals(hit * 120 / 100, rule("damage", l, e));
		p.abilities[13] = false;
		p.artefactUnEquip((byte) crown);
		assertEquals(hit, rule("damage", l, e));
		int helm = wear(p, 10);
		assertEquals(taken * 90 / 100, rule("damage", e, l));
		p.artefactUnEquip((byte) helm);
		assertEquals(taken, rule("damage", e, l));
		int banner = wear(p, 3);
		// Item 3 multiplies initiative by 6 / 5.
		assertEquals(ini * 6 / 5, rule("ini", l));
		p.artefactUnEquip((byte) banner);
		assertEquals(ini, rule("ini", l));
		// Talisman Lore: a talisman of fire burns half again as hard
		final short target = (short) b.getBattleUnitIndex(e);
		for (int lore = 0; lore < 2; lore++)
		{
			p.abilities[11] = lore == 1;
			final int talisman = wear(p, 11);
			int before = hp(target);
			onGameThread(new Runnable() { public void run()
			{
				c.selArt = (byte) talisman;
				b.selectedUnitIndex = (byte) e;
				b.applyArtefact(p, army(n), (byte) 12);
			} });
			// Without the ability the talisman deals ART_POWER[0] (times 2 / 2), and with ability
			// 11 it deals half again (times 3 / 2).
			assertEquals(Battle.ART_POWER[0] * (2 + lore) / 2, before - hp(target));
		}
	}

	void retreat() throws Exception
	{
		// Menu item 296 retreats; its message is closed with FIRE.
		battleMenu(296);
		waitState(34, 3000);
		key(FIRE);
		waitState(2, 3000);
	}

	@Test
	public void unitsLevelUpAtTheirXpAndWaitForTheUpgradeBuilding() throws Exception
	{
		final short u = unit(hero, 1 - army(hero).leader);
		final short[] bu = ctl.battleUnits;
		assertEquals(15, bu[u * 5]);
		short next = Battle.XPN[15];
		bu[u * 5 + 2] = (short) (next - 1);
		// One XP below XPN[15] the unit stays at level 1.
		onGameThread(new Runnable() { public void run() { b.checkLevelUp(); } });
		assertEquals(1, bu[u * 5 + 3]);
		bu[u * 5 + 2] = next;
		// needLevelUp returns true while capital 0 lacks the building, and checkLevelUp then
		// leaves the type at 15.
		assertTrue("no Knight without its building", b.needLevelUp(u));
		onGameThread(new Runnable() { public void run() { b.checkLevelUp(); } });
		assertEquals(15, bu[u * 5]);
		c.capitals[0][3 + DisCanvas.BUILDING_TYPE_START[1] - 1] = 1;
		assertFalse(b.needLevelUp(u));
		onGameThread(new Runnable() { public void run() { b.checkLevelUp(); } });
		// Once the building is set, the check upgrades the unit to type 16 at level 2, with its XP
		// reset to 0 and its hit points full.
		assertEquals(16, bu[u * 5]);
		assertEquals(2, bu[u * 5 + 3]);
		assertEquals(0, bu[u * 5 + 2]);
		assertEquals(b.getHpTotalGlobal(u), hp(u));
		bu[u * 5 + 1] = 0;
		// At 0 hit points needLevelUp returns true again.
		assertTrue("the dead do not train", b.needLevelUp(u));
	}

	@Test
	public void level0NeutralsFallToTheStartingHeroWithTwoHiredUnits() throws Exception
	{
		final ArmyCharacter p = army(hero);
		onGameThread(new Runnable() { public void run()
		{
			// Places 2 and 3 get one unit each of UNITS_TYPE_START[0] and [1].
			p.units[2] = ctl.addBattleUnit((byte) DisCanvas.UNITS_TYPE_START[0]);
			p.units[3] = ctl.addBattleUnit((byte) DisCanvas.UNITS_TYPE_START[1]);
		} });
		for (int k = 0; k < 3; k++)
		{
			// healed and resurrected in town between the fights
			for (int i = 0; i < 4; i++)
				ctl.battleUnits[p.units[i] * 5 + 1] = b.getHpTotalGlobal(p.units[i]);
			// Each round fights whichever neutral army is first on the map, so the three rounds
			// meet three different armies.
			int n = find(2, 0);
			fight(hero, n);
			battleMenu(295);
			assertTrue("neutral army " + n + " is beaten", army(n).x < 0);
			// Up to nine FIRE presses clear the screens after the battle before state 2 comes
			// back.
			for (int i = 0; i < 9 && c.currGameState != 2; i++)
				key(FIRE);
			waitState(2, 3000);
		}
	}
}
