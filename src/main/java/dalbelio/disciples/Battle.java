package dalbelio.disciples;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fights between two armies, unit stats, experience and levels, and the screens that show an army's units
 * (battle, hero screen, garrison, training camp, unit info, XP report).
 * Slots 0..5 are army1.units[0..5], slots 6..11 army2.units[0..5]. On screen army1 stands on the left half and army2
 * on the right, each in 3 rows of 2 (slot l: row l / 2); the odd slots form the front column facing the other half.
 */
public class Battle
{
	public static Battle instance;
	public static int HURT_ANIMATION = 0;
	public static int HURT_INDEX = 0;
	public short[][] animation;
	public int[] frames, ticks;
	public byte army1, army2;
	public byte selectedUnitIndex = -1;
	public byte currArtInhand = -1;
	public int attackingUnitIndex;
	public byte[] availAb = new byte[5];
	public int availAbCount;
	public int winId;
	public boolean battleFinished, fast;
	public boolean drawLeftFrames, drawRightFrames, drawAnyFrames;
	public Image lifeMeterImg;

	// unit stats by type (0..3 player heroes, 4..7 enemy heroes, 8..14 neutral leaders, 15..41 units in 8 branches):
	// max HP, damage, initiative, XP to the next level and XP given when killed, all at level 1
	static final short[] HP = {150, 100, 80, 110, 150, 100, 80, 110, 120, 150, 200, 250, 300, 400, 600,
		100, 150, 200, 260, 60, 85, 110, 140, 45, 65, 90, 120, 180, 250,
		110, 160, 210, 270, 60, 90, 130, 50, 75, 100, 130, 200, 280};
	static final short[] DMG = {50, 40, 30, 40, 50, 40, 30, 40, 35, 45, 50, 60, 70, 80, 100,
		25, 35, 50, 65, 25, 35, 45, 60, 15, 25, 35, 20, 30, 45,
		25, 35, 50, 65, 25, 40, 55, 18, 28, 40, 25, 40, 55};
	static final byte[] INI = {50, 60, 40, 45, 50, 60, 40, 45, 40, 35, 30, 45, 40, 50, 60,
		50, 50, 50, 50, 60, 60, 60, 60, 40, 40, 40, 30, 30, 30,
		45, 45, 45, 45, 55, 55, 55, 40, 40, 40, 35, 35, 35};
	static final short[] XPN = {100, 90, 100, 100, 100, 90, 100, 100, 100, 120, 140, 160, 180, 200, 250,
		60, 110, 180, 260, 60, 100, 160, 240, 70, 130, 220, 70, 130, 220,
		60, 110, 180, 260, 60, 120, 200, 70, 130, 220, 70, 130, 220};
	static final short[] XPK = {60, 50, 50, 50, 60, 50, 50, 50, 60, 70, 80, 100, 120, 150, 250,
		20, 35, 55, 80, 20, 35, 50, 70, 25, 45, 70, 25, 45, 70,
		20, 35, 55, 80, 20, 40, 65, 25, 45, 70, 25, 45, 70};
	// how a type fights: 0 melee (the enemy front column while it stands), 1 ranged (any enemy), 2 mage (every enemy),
	// 3 healer (heals one wounded unit of its own side by its damage value)
	private static final byte[] KIND = {0, 1, 1, 2, 0, 0, 2, 2, 0, 0, 0, 0, 1, 0, 2,
		0, 0, 0, 0, 1, 1, 1, 1, 3, 3, 3, 2, 2, 2,
		0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 1, 1, 1};
	// hand items 11..19 used in battle or from the hero screen on one unit: > 0 damage, < 0 healing;
	// 17 (holy water) hurts only the undead, 18 gives the 0x20 effect (acts sooner), 19 the 0x40 effect (acts later)
	static final short[] ART_POWER = {40, 60, -50, 50, -25, -999, 60, 0, 0};
	private static final int[] COLORS = {0xFF3020, 0xFFE040, 0x60A0FF, 0x40FF60, 0xFFFFFF, 0x40FF60, 0xFF3020, 0x60A0FF};

	private byte[] order;
	private boolean[] aliveAtStart, leveled;
	private int orderCount, orderPos, round, targetSlot = -1, attackKind, aiWait;
	private boolean playerInside, showSkills;

	public Battle()
	{
		instance = this;
		createArrays();
	}

	// ---------------------------------------------------------------- unit data

	private static ArmyCharacter ac(int army)
	{
		return (ArmyCharacter) ArmyController.instance.armyVector.elementAt(army);
	}

	private static short[] bu()
	{
		return ArmyController.instance.battleUnits;
	}

	private int armyOf(int slot)
	{
		return slot < 6 ? army1 : army2;
	}

	public int getBattleUnitIndex(int slot)
	{
		if (slot < 0 || slot > 11 || armyOf(slot) < 0)
			return -1;
		// slot % 6 is the place in the army, for either half.
		return ac(armyOf(slot)).units[slot % 6];
	}

	public int getUnitType(int slot)
	{
		int u = getBattleUnitIndex(slot);
		return u < 0 ? -1 : bu()[u * 5];
	}

	private boolean alive(int slot)
	{
		int u = getBattleUnitIndex(slot);
		return u >= 0 && bu()[u * 5 + 1] > 0;
	}

	private boolean sideAlive(int side)
	{
		for (int s = side * 6; s < side * 6 + 6; s++)
			if (alive(s))
				return true;
		return false;
	}

	private static int grow(int base, int u)
	{
		// Stats grow a tenth per level above 1: base 150 at level 3 gives 180.
		return base * (9 + bu()[u * 5 + 3]) / 10;
	}

	/** Max HP; a leader gains a fifth with Endurance (skill 9) and a quarter wearing the Amulet of Life (item 5). */
	public short getHpTotalGlobal(int unit)
	{
		int hp = grow(HP[bu()[unit * 5]], unit);
		for (int a = 0; a < ArmyController.instance.armyVector.size(); a++)
		{
			ArmyCharacter x = ac(a);
			if (x.leader >= 0 && x.units[x.leader] == unit)
				hp = hp * (100 + (x.abilities[9] ? 20 : 0) + (wears(x, 5) ? 25 : 0)) / 100;
		}
		return (short) hp;
	}

	private static int xpNext(int u)
	{
		// XP needed is base * (1 + level) / 2: base 100 needs 100 at level 1, 150 at level 2.
		return XPN[bu()[u * 5]] * (1 + bu()[u * 5 + 3]) / 2;
	}

	/** Damage a unit deals, with the spell effects 0x08 (+50%) and 0x80 (-50%). */
	private static int power(int a)
	{
		int dmg = grow(DMG[bu()[a * 5]], a), f = bu()[a * 5 + 4];
		if ((f & 0x08) != 0)
			dmg = dmg * 3 / 2;
		// With both effects damage is three quarters: 40, then 60, then 30.
		return (f & 0x80) != 0 ? dmg / 2 : dmg;
	}

	private static boolean wears(ArmyCharacter a, int item)
	{
		for (int p = 0; p < 6; p++)
			if (a.equip[p] >= 0 && a.slot[a.equip[p]] == item)
				return true;
		return false;
	}

	/**
	 * Damage the unit in slot a deals to the one in slot t: +20% with the army's War Banner (item 8), +10% each with its
	 * Crown of Kings (item 2) and its leader's Inspiration (skill 13), +25% each for a leader with the Ring of Might
	 * (item 4) and Weapon Mastery (skill 6); -25% each for a target leader with the Helm of Valor (item 7) and Toughness
	 * (skill 5), -10% with the Iron Helm (item 10); halved by the target's stone skin (0x10); at least 1.
	 */
	private int damage(int a, int t)
	{
		ArmyCharacter x = ac(armyOf(a)), y = ac(armyOf(t));
		int up = (wears(x, 8) ? 20 : 0) + (wears(x, 2) ? 10 : 0) + (x.abilities[13] ? 10 : 0)
				+ (x.leader == a % 6 ? (wears(x, 4) ? 25 : 0) + (x.abilities[6] ? 25 : 0) : 0);
		int down = y.leader == t % 6 ? (wears(y, 7) ? 25 : 0) + (wears(y, 10) ? 10 : 0) + (y.abilities[5] ? 25 : 0) : 0;
		// Integer steps in this order: power 50, up 30, down 25 give 65, then 48.
		int d = power(getBattleUnitIndex(a)) * (100 + up) / 100 * (100 - down) / 100;
		return Math.max(1, (bu()[getBattleUnitIndex(t) * 5 + 4] & 0x10) != 0 ? d / 2 : d);
	}

	/** Initiative, with the effects 0x20 (swiftness, +50%) and 0x40 (slow, -50%). */
	static int initiative(int u)
	{
		int i = INI[bu()[u * 5]], f = bu()[u * 5 + 4];
		if ((f & 0x20) != 0)
			i = i * 3 / 2;
		return (f & 0x40) != 0 ? i / 2 : i;
	}

	/** Initiative of a slot: a fifth more in an army with the Royal Banner (item 3), a leader with Quickness (skill 7)
	 * gains a quarter. */
	private int ini(int slot)
	{
		ArmyCharacter a = ac(armyOf(slot));
		// Royal Banner multiplies by 6 / 5.
		int i = initiative(getBattleUnitIndex(slot)) * (wears(a, 3) ? 6 : 5) / 5;
		return a.leader == slot % 6 && a.abilities[7] ? i * 5 / 4 : i;
	}

	public void makeDamageGlobal(short unit, int damage)
	{
		if (unit < 0)
			return;
		short[] b = bu();
		int hp = b[unit * 5 + 1];
		// Negative damage heals; dead units are not healed. HP stays in 0..max.
		if (hp <= 0 && damage < 0)
			return;
		b[unit * 5 + 1] = (short) Math.max(0, Math.min(getHpTotalGlobal(unit), hp - damage));
	}

	public void clearMagic()
	{
		for (int u = 0; u < ArmyController.instance.battleUnitsCount; u++)
			bu()[u * 5 + 4] = 0;
	}

	// ---------------------------------------------------------------- experience and levels

	public int getXP(int slot)
	{
		int u = getBattleUnitIndex(slot);
		return u < 0 ? -1 : bu()[u * 5 + 2];
	}

	public short getXPNext(int slot)
	{
		int u = getBattleUnitIndex(slot);
		return (short) (u < 0 ? 0 : xpNext(u));
	}

	private static int branch(int type)
	{
		int b = 7;
		// The branch is the highest b whose first unit type is at most type; types below every
		// start give 0.
		while (b > 0 && type < DisCanvas.UNITS_TYPE_START[b])
			b--;
		return b;
	}

	private static boolean hasUpgrade(int type)
	{
		// A type upgrades when the next type is in the same branch; 41 is the last type.
		return type >= 15 && type < 41 && branch(type + 1) == branch(type);
	}

	private static int sideOf(int u)
	{
		for (int a = 0; a < ArmyController.instance.armyVector.size(); a++)
			for (int i = 0; i < 6; i++)
				if (ac(a).units[i] == u)
					return ac(a).owner % 3;
		// A unit found in no army counts as side 2.
		return 2;
	}

	/**
	 * True when the unit cannot level up now: it is dead, or its next level is an upgrade whose building the player's
	 * capital lacks (it waits at full XP).
	 */
	public boolean needLevelUp(short unit)
	{
		if (unit < 0)
			return false;
		int t = bu()[unit * 5], b = branch(t);
		// A dead unit counts as blocked, so it never levels up.
		if (bu()[unit * 5 + 1] <= 0)
			return true;
		if (!hasUpgrade(t) || sideOf(unit) != 0)
			return false;
		// From index 3 capitals[0] holds building flags; the index picks the building of the next
		// type in the branch.
		return DisCanvas.instance.capitals[0][3 + DisCanvas.BUILDING_TYPE_START[b + 1] + t - DisCanvas.UNITS_TYPE_START[b] - 1] == 0;
	}

	/** One level up (the caller has seen xp >= next): upgrade to the branch's next type, full HP, a hero's new ability. */
	public void levelUp(byte army, short unit)
	{
		DisCanvas c = DisCanvas.instance;
		short[] b = bu();
		int next = xpNext(unit), t = b[unit * 5];
		if (needLevelUp(unit))
		{
			// A blocked unit waits with its XP set to exactly the amount needed.
			b[unit * 5 + 2] = (short) next;
			return;
		}
		// Surplus XP carries over but stays below the new need: XP 250 with 100 needed leaves 150,
		// capped at 149 when level 2 needs 150.
		int carry = Math.max(0, b[unit * 5 + 2] - next);
		// The level rises before xpNext and the HP are read again, so both use the new level.
		b[unit * 5 + 3]++;
		if (hasUpgrade(t))
			b[unit * 5]++;
		b[unit * 5 + 2] = (short) Math.min(carry, xpNext(unit) - 1);
		b[unit * 5 + 1] = getHpTotalGlobal(unit);
		ArmyCharacter a = ac(army);
		for (int i = 0; i < 6; i++)
			if (a.units[i] == unit && army == army1)
				leveled[i] = true;
		if (t < 15)
		{
			availAbCount = 0;
			for (int i = 0; i < 14 && availAbCount < 5; i++)
			{
				// The start of the scan turns by 5 per level; up to 5 unlearned abilities are
				// offered.
				int k = (i + b[unit * 5 + 3] * 5) % 14;
				if (!a.abilities[k])
					availAb[availAbCount++] = (byte) k;
			}
			// When state 40 is already pending, a further level-up gets a random ability, as a
			// computer hero does.
			if (availAbCount > 0 && a.owner == 0 && c.nextGameState != 40)
			{
				winId = army;
				c.nextGameState = 40;
			}
			else if (availAbCount > 0)
			{
				byte k = availAb[Globals.rand(availAbCount)];
				a.abilities[k] = true;
				a.postAbilitySelect(k);
			}
		}
		c.nextGameStateChanged = c.nextGameState == 40;
	}

	/** Levels up every unit of the player's armies that has the XP (after training, or a building that ends a wait). */
	public void checkLevelUp()
	{
		short[] b = bu();
		for (int a = 0; a < ArmyController.instance.armyVector.size(); a++)
		{
			ArmyCharacter ch = ac(a);
			if (ch.owner % 3 != 0 || ch.x < 0)
				continue;
			for (int i = 0; i < 6; i++)
			{
				short u = ch.units[i];
				if (u >= 0 && b[u * 5 + 1] > 0 && b[u * 5 + 2] >= xpNext(u) && !needLevelUp(u))
					levelUp((byte) a, u);
			}
		}
	}

	// ---------------------------------------------------------------- the fight

	/** Starts the fight when an army attacks another army or a town garrison. */
	public void startBattle(byte attacker, byte defender)
	{
		DisCanvas c = DisCanvas.instance;
		createArrays();
		playerInside = ac(attacker).owner % 3 == 0 || ac(defender).owner % 3 == 0;
		// When the player fights, his army is always army1 (left half).
		boolean swap = ac(defender).owner % 3 == 0;
		army1 = swap ? defender : attacker;
		army2 = swap ? attacker : defender;
		battleFinished = false;
		// Fights without the player are fought to the end at once in the loop below.
		fast = !playerInside;
		round = 0;
		currArtInhand = -1;
		selectedUnitIndex = 6;
		drawAnyFrames = drawLeftFrames = drawRightFrames = true;
		for (int s = 0; s < 12; s++)
			aliveAtStart[s] = alive(s);
		if (playerInside)
		{
			for (int i = 0; i < 6; i++)
				c.xpGet[i] = 0;
			c.nextGameState = 12;
		}
		// orderPos at orderCount makes the first nextTurn start a new round.
		orderPos = orderCount;
		nextTurn();
		while (!battleFinished && fast)
			ai();
	}

	private void newRound()
	{
		round++;
		orderCount = 0;
		for (int s = 0; s < 12; s++)
		{
			if (!alive(s))
				continue;
			int j = orderCount++, i = ini(s);
			// Insertion sort by falling initiative, worked out again each round; on equal
			// initiative the lower slot acts first.
			while (j > 0 && ini(order[j - 1]) < i)
			{
				order[j] = order[j - 1];
				j--;
			}
			order[j] = (byte) s;
		}
		orderPos = 0;
	}

	private boolean playerControlled(int slot)
	{
		return playerInside && !fast && slot < 6;
	}

	/** Ends the battle if a side has no living unit left; otherwise the next living unit by initiative acts. */
	public void nextTurn()
	{
		if (battleFinished)
			return;
		if (!sideAlive(1) || !sideAlive(0) || round > 99)
		{
			// Result 1 when army2's side is all dead, 2 when army1's side is; 0 after 99 rounds.
			endBattle((byte) (!sideAlive(1) ? 1 : !sideAlive(0) ? 2 : 0));
			return;
		}
		orderPos++;
		while (true)
		{
			if (orderPos >= orderCount)
				newRound();
			// newRound orders only living units, so this loop stops.
			if (alive(order[orderPos]))
				break;
			orderPos++;
		}
		attackingUnitIndex = order[orderPos];
		aiWait = 0;
		// The player's selection moves to a valid target when the current one is not.
		if (playerControlled(attackingUnitIndex) && !canTarget(attackingUnitIndex, selectedUnitIndex) && target(attackingUnitIndex) >= 0)
			selectedUnitIndex = (byte) target(attackingUnitIndex);
	}

	private int kind(int slot)
	{
		return KIND[getUnitType(slot)];
	}

	/** True when the unit in slot a may act on slot t: a wounded unit of its side for a healer, else a living enemy
	 * (for a melee unit one of the enemy front column, the odd slots, while any of them stands). */
	private boolean canTarget(int a, int t)
	{
		if (!alive(a) || !alive(t))
			return false;
		int u = getBattleUnitIndex(t);
		if (kind(a) == 3)
			return a / 6 == t / 6 && bu()[u * 5 + 1] < getHpTotalGlobal(u);
		if (a / 6 == t / 6)
			return false;
		// The front column is the odd slots; melee reaches the back only when all three are dead.
		boolean front = alive(t / 6 * 6 + 1) || alive(t / 6 * 6 + 3) || alive(t / 6 * 6 + 5);
		return kind(a) != 0 || t % 2 == 1 || !front;
	}

	/** The computer's choice for slot a: the enemy it may hit with the fewest HP, or the most wounded unit to heal. */
	private int target(int a)
	{
		int best = -1, bestHp = 99999;
		for (int t = 0; t < 12; t++)
		{
			if (!canTarget(a, t))
				continue;
			// For a healer hp is minus the missing HP, so the most wounded has the smallest value.
			int u = getBattleUnitIndex(t), hp = bu()[u * 5 + 1] - (kind(a) == 3 ? getHpTotalGlobal(u) : 0);
			if (hp < bestHp)
			{
				best = t;
				bestHp = hp;
			}
		}
		return best;
	}

	/** The acting unit in slot a acts on slot t: a healer heals t, a mage strikes every living enemy, the others t. */
	private void hit(int a, int t)
	{
		int ua = getBattleUnitIndex(a), k = kind(a);
		// The loop runs over the target's side; a mage hits every living unit there.
		for (int s = t / 6 * 6, e = s + 6; s < e; s++)
			if ((s == t || k == 2) && alive(s))
				makeDamageGlobal((short) getBattleUnitIndex(s), k == 3 ? -power(ua) : damage(a, s));
	}

	private void startAttack(int t)
	{
		targetSlot = t;
		attackKind = kind(attackingUnitIndex);
		// The effect animation starts from its first frame.
		frames[HURT_INDEX + attackKind] = ticks[HURT_INDEX + attackKind] = 0;
		DisCanvas.instance.nextGameState = 15;
	}

	/** The computer's move for the acting unit: at once when fast (auto battle), else through the attack animation. */
	public void ai()
	{
		if (battleFinished)
			return;
		int t = target(attackingUnitIndex);
		if (t < 0)
			nextTurn();
		else if (!fast)
			startAttack(t);
		else
		{
			hit(attackingUnitIndex, t);
			nextTurn();
		}
	}

	public void battleTick()
	{
		DisCanvas c = DisCanvas.instance;
		drawAnyFrames = drawLeftFrames = drawRightFrames = true;
		if (c.currGameState == 43)
		{
			if (c.nextGameState != 43)
				return;
			c.moveCursor();
			int x = Map.instance.getScreenXFloat(c.cursorFloatX) + 8, y = Map.instance.getScreenYFloat(c.cursorFloatY) + 8;
			selectedUnitIndex = -1;
			for (int s = 0; s < 12; s++)
				if (x >= frameX(s) && x < frameX(s) + 52 && y >= frameY(s) && y < frameY(s) + 48)
					selectedUnitIndex = (byte) s;
			return;
		}
		// A computer unit waits 6 ticks before it acts.
		if (!battleFinished && c.nextGameState == 12 && !playerControlled(attackingUnitIndex) && ++aiWait > 6)
			ai();
	}

	/** State 15: the hurt animation runs, then the blow lands and the next unit acts. */
	public void battleAttackTick()
	{
		int a = HURT_ANIMATION + attackKind, k = HURT_INDEX + attackKind;
		// animation[a][0] is the frame count, animation[a][f + 1] the ticks frame f lasts.
		if (targetSlot < 0 || ++ticks[k] < animation[a][getFrame(a, frames[k]) + 1])
			return;
		ticks[k] = 0;
		if (++frames[k] < animation[a][0])
			return;
		DisCanvas.instance.nextGameState = 12;
		// The blow lands only after the last frame.
		hit(attackingUnitIndex, targetSlot);
		targetSlot = -1;
		nextTurn();
	}

	public void battleKeyProcess(int key)
	{
		DisCanvas c = DisCanvas.instance;
		if (battleFinished)
			return;
		int s = selectedUnitIndex < 0 ? 6 : selectedUnitIndex;
		boolean mine = playerControlled(attackingUnitIndex);
		switch (key)
		{
			case 5:
				if (mine)
					c.nextGameState = 32;
				return;
			case 6:
			case 10:
				if (getBattleUnitIndex(s) >= 0)
					c.nextGameState = 18;
				return;
			case 9:
				if (mine && canTarget(attackingUnitIndex, s))
					startAttack(s);
				else if (mine && target(attackingUnitIndex) < 0)
					nextTurn();
				return;
		}
		selectedUnitIndex = (byte) moveSel(s, key, 3);
	}

	/**
	 * result 1: army1 won, 2: army2 won, 0: no winner (retreat). The winner's living units share the XP of the beaten
	 * units and level up; ArmyController.battleOver applies the result on the map. The player sees the XP report (54)
	 * after a win, a message after a defeat or a retreat.
	 */
	public void endBattle(byte result)
	{
		DisCanvas c = DisCanvas.instance;
		ArmyController ctl = ArmyController.instance;
		battleFinished = true;
		if (playerInside && result != 1)
		{
			c.currGameState = (byte) (ctl.aiTurn ? 14 : 2);
			c.toolTipStringId = (short) (result == 0 ? -1458 : -1457);
			c.nextGameState = 34;
		}
		// A retreat gives no XP and changes nothing on the map.
		if (result == 0)
			return;
		byte win = result == 1 ? army1 : army2, lose = result == 1 ? army2 : army1;
		int w = result - 1, total = 0, n = 0;
		for (int s = 0; s < 12; s++)
		{
			if (s / 6 != w && aliveAtStart[s])
				total += XPK[getUnitType(s)] * (1 + bu()[getBattleUnitIndex(s) * 5 + 3]) / 2;
			if (s / 6 == w && alive(s))
				n++;
		}
		if (playerInside && w == 0)
			c.nextGameState = c.returnGameState = 54;
		short[] b = bu();
		for (int s = w * 6; s < w * 6 + 6; s++)
		{
			if (!alive(s))
				continue;
			short u = (short) getBattleUnitIndex(s);
			// XP is capped at 30000, inside the range of a short.
			b[u * 5 + 2] = (short) Math.min(30000, b[u * 5 + 2] + total / n);
			if (w == 0 && playerInside)
				c.xpGet[s] = (short) (total / n);
			if (b[u * 5 + 2] >= xpNext(u))
				levelUp(win, u);
		}
		if (playerInside && w == 0)
		{
			// the user bar under the XP report shows the leader at his new level
			selectedUnitIndex = ac(army1).leader;
			fillUserBar(c.userBarBufferGraphics, -1, true);
			unitInfo(c.userBarBufferGraphics, 4, 0, selectedUnitIndex);
		}
		// The map result is applied after the XP and levels.
		ctl.battleOver(win, lose);
	}

	// ---------------------------------------------------------------- items and potions

	/**
	 * The hand item in the user's inventory slot DisCanvas.selArt works on the unit in selectedUnitIndex of target's
	 * army. It is used up only when it had an effect; then the battle goes on with the next unit (returnState 12) or
	 * the screen returnState opens.
	 */
	public void applyArtefact(ArmyCharacter user, ArmyCharacter target, byte returnState)
	{
		DisCanvas c = DisCanvas.instance;
		int sel = c.selArt, s = selectedUnitIndex, art = sel < 0 || sel >= user.slotcount ? -1 : user.slot[sel];
		// Only hand items 11..19 work here; ART_POWER is indexed from 11.
		if (art < 11 || art > 19 || s < 0 || s > 11 || target.units[s % 6] < 0)
			return;
		short u = target.units[s % 6];
		short[] b = bu();
		int t = b[u * 5], hp = b[u * 5 + 1], f = b[u * 5 + 4];
		if (art == 18 && hp > 0)
			b[u * 5 + 4] |= 0x20;
		if (art == 19 && hp > 0)
			b[u * 5 + 4] |= 0x40;
		// a talisman (type 5) strikes half again as hard for a hero with Talisman Lore (skill 11)
		if (art != 17 || (t >= 4 && t <= 7) || t >= 29)
			makeDamageGlobal(u, ART_POWER[art - 11] * (user.abilities[11] && user.artefactType((byte) art) == 5 ? 3 : 2) / 2);
		// No change in HP or effects (a potion on an unhurt unit) leaves the item in the inventory
		// and the state as it was.
		if (hp == b[u * 5 + 1] && f == b[u * 5 + 4])
			return;
		user.delArtefact((byte) sel);
		c.nextGameState = returnState;
		if (returnState == 12)
			nextTurn();
	}

	/** State 29: a potion from the hero's inventory on one of his units. */
	public void healKey(int key)
	{
		if (key == 5 || key == 9)
		{
			ArmyCharacter a = ac(army1);
			applyArtefact(a, a, (byte) 17);
		}
		else
			selectedUnitIndex = (byte) moveSel(selectedUnitIndex < 0 || selectedUnitIndex > 5 ? 4 : selectedUnitIndex, key, 1);
	}

	// ---------------------------------------------------------------- unit screens

	public void createArrays()
	{
		order = new byte[12];
		aliveAtStart = new boolean[12];
		leveled = new boolean[6];
		showSkills = false;
	}

	public void free()
	{
		showSkills = false;
	}

	/** Screen column 0..3 of a slot: army1's back and front column, army2's front and back column. */
	private static int colOf(int s)
	{
		// Example: slot 8 (army2, row 1, even) is column 3; slotAt(1, 3) gives 8 back.
		return s < 6 ? s % 2 : 3 - s % 2;
	}

	private static int slotAt(int row, int col)
	{
		return col < 2 ? row * 2 + col : 6 + row * 2 + 3 - col;
	}

	/** Moves a selection by a direction key over the columns 0..maxCol of 3 rows; other keys keep it. */
	private static int moveSel(int s, int key, int maxCol)
	{
		int r = s % 6 / 2, col = colOf(s);
		if (key == 1 && r > 0)
			r--;
		if (key == 3 && r < 2)
			r++;
		if (key == 4 && col > 0)
			col--;
		if (key == 2 && col < maxCol)
			col++;
		return slotAt(r, col);
	}

	static int frameX(int s)
	{
		// army1 columns at x 8 and 64, army2's odd slots at 124 and even slots at 180.
		return s < 6 ? 8 + s % 2 * 56 : 180 - s % 2 * 56;
	}

	static int frameY(int s)
	{
		return 40 + s % 6 / 2 * 56;
	}

	private void swap(int a, int b)
	{
		ArmyCharacter x = ac(armyOf(a)), y = ac(armyOf(b));
		short t = x.units[a % 6];
		x.units[a % 6] = y.units[b % 6];
		y.units[b % 6] = t;
		// Within one army the leader index follows the moved unit; capitalUnitsKey never moves a
		// leader between armies.
		if (x == y && x.leader == a % 6)
			x.leader = (byte) (b % 6);
		else if (x == y && x.leader == b % 6)
			x.leader = (byte) (a % 6);
	}

	/** Hero screen (17) and training camp (52): move over the six slots; in 17, FIRE picks a unit and swaps it. */
	public void asKey(int key)
	{
		DisCanvas c = DisCanvas.instance;
		int s = selectedUnitIndex < 0 || selectedUnitIndex > 5 ? 4 : selectedUnitIndex;
		if (c.currGameState == 17 && key == 2 && s % 2 == 1)
		{
			c.artInt = true;
			c.selArt = 0;
			return;
		}
		selectedUnitIndex = (byte) moveSel(s, key, 1);
		if (c.currGameState != 17)
			return;
		boolean unit = getBattleUnitIndex(s) >= 0;
		if (key == 5 && unit)
			c.nextGameState = 18;
		else if (key == 9 && c.selUnit == -1 && unit)
			c.selUnit = (byte) s;
		else if (key == 9 && c.selUnit != -1)
		{
			if (c.selUnit != s)
				swap(c.selUnit, s);
			c.selUnit = -1;
		}
	}

	/**
	 * Garrison screen (22): the visiting army on the left (slots 0..5; without one, slot 1 is its empty leader frame)
	 * and the garrison on the right (6..11). FIRE picks a unit, FIRE on another place moves or swaps it; leaders stay
	 * in their army and an army takes no more units than its leadership.
	 */
	public void capitalUnitsKey(int key)
	{
		DisCanvas c = DisCanvas.instance;
		int s = selectedUnitIndex < 0 ? 6 : selectedUnitIndex;
		if (key == 9 && c.selUnit == -1 && getBattleUnitIndex(s) >= 0)
			c.selUnit = (byte) s;
		else if (key == 9 && c.selUnit != -1 && c.selUnit != s)
		{
			int a = c.selUnit;
			c.selUnit = -1;
			if (armyOf(s) < 0)
				return;
			ArmyCharacter x = ac(armyOf(a)), y = ac(armyOf(s));
			// Leaders never leave their army.
			if (x != y && (x.leader == a % 6 || y.leader == s % 6))
				return;
			if (x != y && y.units[s % 6] < 0 && y.unitsCount() >= y.leadership)
			{
				c.toolTipStringId = -1434;
				c.nextGameState = 34;
				return;
			}
			swap(a, s);
		}
		s = moveSel(s, key, 3);
		// Without a visiting army the left half holds only slot 1.
		selectedUnitIndex = (byte) (army1 < 0 && s < 6 ? 1 : s);
	}

	/** Unit info (18): right soft key / FIRE / 0 back; the left soft key shows a leader's skills. */
	public void battleInfKeyProcess(int key)
	{
		DisCanvas c = DisCanvas.instance;
		if (key == 5 && c.leader)
			showSkills = !showSkills;
		else if (key == 6 || key == 9 || key == 10)
		{
			showSkills = false;
			c.nextGameState = c.returnGameState;
		}
	}

	private static String str(int id)
	{
		return (String) Globals.mStringArr.elementAt(id);
	}

	private String name(int slot)
	{
		ArmyCharacter a = ac(armyOf(slot));
		return str(a.leader == slot % 6 && a.heroName >= 0 ? a.heroName : 85 + getUnitType(slot));
	}

	private String stats(int slot)
	{
		int u = getBattleUnitIndex(slot);
		short[] b = bu();
		return str(462) + b[u * 5 + 3] + "^" + str(459) + b[u * 5 + 1] + "/" + getHpTotalGlobal(u) + (b[u * 5 + 1] > 0 ? "" : "_" + str(467))
			+ "^" + str(kind(slot) == 3 ? 466 : 460) + power(u) + "^" + str(461) + initiative(u) + "^" + str(463) + b[u * 5 + 2] + "/" + xpNext(u);
	}

	/**
	 * Unit info (interface 20: A0 name, A1 stats or the leader's skills, P0 avatar) or the training camp
	 * (interface 19: A0 title, A1 name and stats, A2 the price or why it cannot train, P0 avatar).
	 */
	public void drawBattleInf(Graphics g)
	{
		DisCanvas c = DisCanvas.instance;
		int s = selectedUnitIndex, u = getBattleUnitIndex(s);
		boolean train = c.INTERFACE_ID == 19;
		if (!train)
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 306);
		}
		String[] texts = c.interfaceString;
		if (train)
		{
			texts[0] = str(468);
			texts[1] = u < 0 ? str(469) : name(s) + "^" + stats(s);
			// Training ends at level 14; the price is three times the missing XP.
			texts[2] = u < 0 ? "" : needLevelUp((short) u) || bu()[u * 5 + 3] >= 14 ? str(446)
				: str(444) + "_" + (xpNext(u) - bu()[u * 5 + 2]) * 3 + "_" + str(425);
		}
		else if (u >= 0)
		{
			texts[0] = name(s);
			texts[1] = stats(s);
			ArmyCharacter a = ac(armyOf(s));
			if (showSkills && a.leader == s % 6)
			{
				texts[1] = "";
				for (int k = 0; k < 14; k++)
					if (a.abilities[k])
						texts[1] += str(400 + k) + "^";
				if (texts[1].length() == 0)
					texts[1] = str(149);
			}
		}
		c.interfaceTextId[0] = -1;
		c.drawInterface(g);
		drawBattleAvatar(g, c.interfacePoints[0], c.interfacePoints[1], s);
	}

	// ---------------------------------------------------------------- drawing

	public void loadAnimation()
	{
		animation = new short[8][];
		for (int i = 0; i < 8; i++)
			animation[i] = new short[] {6, 2, 2, 2, 2, 2, 2};
		frames = new int[8];
		ticks = new int[8];
	}

	public int getFrame(int anim, int frame)
	{
		return Math.max(0, Math.min(frame, animation[anim][0] - 1));
	}

	/** An effect animation frame: rings growing around (x, y) in the effect's colour. */
	public void drawFrame(Graphics g, int x, int y, int anim, int img, int frame, boolean flip)
	{
		int r = 5 + getFrame(anim, frame) * 3;
		g.setClip(0, 0, 240, 320);
		g.setColor(COLORS[anim % 8]);
		g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
		g.drawArc(x - r / 2, y - r / 2, r, r, 0, 360);
	}

	public void drawAvatar(Graphics g, int x, int y, int id)
	{
		Image img = DisCanvas.instance.avatarsImg;
		if (id < 0 || img == null)
			return;
		int cols = Math.max(1, img.getWidth() / 36);
		g.setClip(x, y, 36, 36);
		g.drawImage(img, x - id % cols * 36, y - id / cols * 36, 0);
	}

	/** The avatar of the unit in a slot, crossed out when dead, with the level-up mark after a battle. */
	public void drawBattleAvatar(Graphics g, int x, int y, int slot)
	{
		int u = getBattleUnitIndex(slot);
		if (u < 0)
			return;
		drawAvatar(g, x, y, bu()[u * 5]);
		g.setClip(0, 0, 240, 320);
		if (bu()[u * 5 + 1] <= 0)
		{
			g.setColor(0xC00000);
			g.drawLine(x, y, x + 35, y + 35);
			g.drawLine(x + 35, y, x, y + 35);
		}
		Image up = DisCanvas.instance.levelUpImg;
		if (slot < 6 && leveled[slot] && up != null)
			g.drawImage(up, x + 36 - up.getWidth(), y, 0);
	}

	/** The six frames of army1 (left half) or army2 (right = true), with avatars, life meters, effects and selections. */
	public void drawFrames(Graphics g, boolean right)
	{
		DisCanvas c = DisCanvas.instance;
		int a = right ? army2 : army1, st = c.currGameState;
		if (a < 0)
			return;
		for (int s = right ? 6 : 0, e = s + 6; s < e; s++)
		{
			int x = frameX(s), y = frameY(s), u = getBattleUnitIndex(s);
			g.setClip(0, 0, 240, 320);
			if (c.frameImg != null)
				g.drawImage(c.frameImg, x, y, 0);
			if (u >= 0)
			{
				drawBattleAvatar(g, x + 8, y + 6, s);
				// Meter width: 75 HP of 150 gives 18 of the 36 pixels.
				int w = Math.max(0, bu()[u * 5 + 1]) * 36 / getHpTotalGlobal(u);
				g.setColor(0x400000);
				g.fillRect(x + 8, y + 43, 36, 4);
				g.setColor(0x20C020);
				g.fillRect(x + 8, y + 43, w, 4);
				if (lifeMeterImg != null)
				{
					g.setClip(x + 8, y + 43, w, 4);
					g.drawImage(lifeMeterImg, x + 8, y + 43, 0);
					g.setClip(0, 0, 240, 320);
				}
				for (int f = 0; f < 5; f++)
				{
					// Flags 0x08, 0x10 and 0x20 show green, 0x40 and 0x80 red.
					if ((bu()[u * 5 + 4] & (8 << f)) != 0)
					{
						g.setColor(f < 3 ? 0x40FF40 : 0xFF4040);
						g.fillRect(x + 9 + f * 5, y + 7, 3, 3);
					}
				}
			}
			g.setColor(0xFFFFEF);
			if (s == selectedUnitIndex && !(st == 17 && c.artInt))
				g.drawRect(x + 7, y + 5, 37, 37);
			g.setColor(0xFFE040);
			if (s == c.selUnit && (st == 17 || st == 22))
				g.drawRect(x + 5, y + 3, 41, 41);
			if ((st == 12 || st == 15 || st == 43) && s == attackingUnitIndex)
				g.drawRect(x + 3, y + 1, 45, 45);
			if (st == 15 && targetSlot >= 0 && alive(s) && (s == targetSlot || (attackKind == 2 && s / 6 == targetSlot / 6)))
				drawFrame(g, x + 26, y + 24, HURT_ANIMATION + attackKind, 0, frames[HURT_INDEX + attackKind], false);
		}
	}

	/** Battle screen (12, 15, 43; also under 42). */
	public void draw(Graphics g)
	{
		DisCanvas c = DisCanvas.instance;
		int st = c.currGameState;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x102018);
		g.fillRect(0, 17, 240, 239);
		if (drawAnyFrames && drawLeftFrames)
			drawFrames(g, false);
		if (drawAnyFrames && drawRightFrames)
			drawFrames(g, true);
		c.drawTopBar(g);
		drawUserBar(g);
		if (st == 43)
			c.drawCursor(g);
		c.drawSoftBar(g, st == 12 && playerControlled(attackingUnitIndex) ? 60 : st == 43 ? 429 : -1, st == 12 ? 290 : st == 43 ? 248 : -1);
	}

	/** A unit on one half of the user bar: its name across the top, below it the avatar, HP and level. */
	private void unitInfo(Graphics g, int x, int y, int slot)
	{
		int u = getBattleUnitIndex(slot);
		if (u < 0)
			return;
		Globals.drawString(g, x + 2, y + 3, name(slot));
		drawBattleAvatar(g, x, y + 12, slot);
		Globals.drawString(g, x + 40, y + 18, str(459) + bu()[u * 5 + 1] + "/" + getHpTotalGlobal(u));
		Globals.drawString(g, x + 40, y + 30, str(462) + bu()[u * 5 + 3]);
	}

	/** The user bar background (drawBackground) and on its left half the selected unit, or else army1's leaderSlot. */
	public void fillUserBar(Graphics g, int leaderSlot, boolean drawBackground)
	{
		DisCanvas c = DisCanvas.instance;
		// The buffer is drawn from its top; on screen the bar sits above y 306.
		int y = g == c.userBarBufferGraphics ? 0 : 306 - c.userBarHeight;
		if (drawBackground)
		{
			g.setClip(0, y, 240, 50);
			g.drawImage(c.userBarImg, 0, y, 0);
			g.drawImage(c.userBarImg, 240 - c.userBarImg.getWidth(), y, 0);
		}
		if (leaderSlot >= 0)
			unitInfo(g, 4, y, getBattleUnitIndex(selectedUnitIndex) >= 0 ? selectedUnitIndex : leaderSlot);
	}

	/** Into the user-bar buffer: the acting unit and the selected one in battle, else the selected unit. */
	public void drawUserBar()
	{
		DisCanvas c = DisCanvas.instance;
		int st = c.currGameState;
		boolean fight = st == 12 || st == 15 || st == 42 || st == 43;
		fillUserBar(c.userBarBufferGraphics, -1, true);
		unitInfo(c.userBarBufferGraphics, 4, 0, fight ? attackingUnitIndex : selectedUnitIndex);
		if (fight)
			unitInfo(c.userBarBufferGraphics, 124, 0, selectedUnitIndex);
	}

	public void drawUserBar(Graphics g)
	{
		drawUserBar();
		DisCanvas.instance.drawUserBar(g);
	}
}
