package dalbelio.disciples;

import java.util.Vector;

/**
 * The armies on the map: units, selection, path finding and walking, arrival at objects, vision,
 * the enemy side's turn and the level triggers.
 */
public class ArmyController
{
	/**
	 * Straight steps come first, so among paths of equal length the search prefers them.
	 */
	private static final byte[] DX = {0, 1, 0, -1, 1, 1, -1, -1}, DY = {-1, 0, 1, 0, -1, 1, 1, -1};

	public static ArmyController instance;
	public Vector armyVector = new Vector();
	public short[] battleUnits = new short[5 * 512];
	public int battleUnitsCount;
	public byte currId = -1;
	public byte armyDistX = -1, armyDistY = -1;
	public int pathLength;
	public byte[] pathX = new byte[64], pathY = new byte[64];
	public byte[] sequence = new byte[32];
	public int sequenceCount;
	public boolean aiReady, aiTurn;
	public int item = -1;

	private byte target;				// kind given by setTarget for the walk
	private byte[] terrain;				// initMap: 1 blocked, 2 object cell (town entrance, mine, building, item)
	private short[] occ;				// fillEnemyMap: index + 1 of the field army on the cell
	private short[] prev, dist, queue;	// path finding
	private boolean walking, redraw;
	private int moveTick;
	private byte lastArmy = -1, lastX, lastY, lastKind;	// the player's plotted path
	private byte aiIndex, aiSaved = -1, pendingTrigger = -1;

	public ArmyController()
	{
		instance = this;
	}

	private ArmyCharacter get(int index)
	{
		if (index < 0 || index >= armyVector.size())
			return null;
		return (ArmyCharacter) armyVector.elementAt(index);
	}

	//---Armies and units------------------------------------------------------

	public void addArmy(byte x, byte y, byte id, byte owner, byte heroName, byte u0, byte u1, byte u2, byte u3, byte u4, byte u5, boolean visible)
	{
		ArmyCharacter ac = new ArmyCharacter();
		byte[] u = {u0, u1, u2, u3, u4, u5};
		ac.x = x;
		ac.y = y;
		// Pixel centre of a 16-pixel cell: cell 3 gives 56.
		ac.globalX = x * 16 + 8;
		ac.globalY = y * 16 + 8;
		ac.id = id;
		ac.owner = owner;
		ac.visible = visible;
		for (int i = 0; i < 6; i++)
		{
			if (u[i] < 0)
				continue;
			ac.units[i] = addBattleUnit(u[i]);
			// The first unit with a type below 15 becomes the leader; the others are troops.
			if (ac.leader < 0 && u[i] < 15)
				ac.leader = (byte) i;
		}
		int t = ac.leaderType();
		if (t >= 0 && t < 15)
		{
			ac.vision = ArmyCharacter.LEADER_VISION[t];
			ac.leadership = ArmyCharacter.LEADER_LEADERSHIP[t];
			ac.movePoints = (byte) ac.maxMP(owner, false);
		}
		// Without a hero name the leader type's unit name (strings 85 + type) is used; a
		// leaderless army gets string 85.
		ac.heroName = heroName != -1 ? heroName : (byte) (85 + Math.max(t, 0));
		armyVector.addElement(ac);
	}

	public short addBattleUnit(byte type)
	{
		// When the table is full, -1 is returned, and the army slot stays empty.
		if (battleUnitsCount * 5 >= battleUnits.length)
			return -1;
		int u = battleUnitsCount++;
		battleUnits[u * 5] = type;
		battleUnits[u * 5 + 2] = 0;
		battleUnits[u * 5 + 3] = 1;
		battleUnits[u * 5 + 4] = 0;
		// HP is set last because getHpTotalGlobal reads the level written just above.
		battleUnits[u * 5 + 1] = Battle.instance.getHpTotalGlobal(u);
		return (short) u;
	}

	public void removeBattleUnit(int unit)
	{
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			for (int j = 0; j < 6; j++)
			{
				if (ac.units[j] == unit)
				{
					ac.units[j] = -1;
					if (ac.leader == j)
						ac.leader = -1;
				}
			}
		}
	}

	public byte getId()
	{
		return currId;
	}

	/** The field army standing on the cell, or -1 (garrisons are skipped). */
	public byte getId(byte x, byte y)
	{
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			// The x >= 0 test keeps removed armies (x = y = -1) from matching a query for (-1,
			// -1).
			if (ac.owner < 3 && ac.x == x && ac.y == y && x >= 0)
				return (byte) i;
		}
		return -1;
	}

	public int getOwner()
	{
		return getOwner(currId);
	}

	public int getOwner(byte index)
	{
		ArmyCharacter ac = get(index);
		// A missing army counts as side 0.
		return ac == null ? 0 : ac.owner % 3;
	}

	public boolean isMarked()
	{
		return currId != -1;
	}

	public void markArmy(byte index)
	{
		currId = index;
		pathLength = 0;
		walking = false;
		// Marking the army whose path was plotted last brings that path back.
		if (index != -1 && index == lastArmy)
		{
			target = lastKind;
			armyDistX = lastX;
			armyDistY = lastY;
			plot(index, lastX, lastY);
		}
	}

	public void unmarkArmy()
	{
		currId = -1;
		pathLength = 0;
		walking = false;
	}

	/** Marks the next army of the side that can still move (wrapping) and puts the cursor on it. */
	public void findNextHero(byte side)
	{
		int n = armyVector.size();
		for (int k = 1; k <= n; k++)
		{
			// The double modulo keeps the index non-negative when no army is marked (currId -1, k
			// 1 gives 0).
			int i = ((currId + k) % n + n) % n;
			ArmyCharacter ac = get(i);
			if (ac.owner == side && ac.x >= 0 && ac.movePoints > 0 && ac.leader != -1)
			{
				markArmy((byte) i);
				if (side == 0)
				{
					DisCanvas c = DisCanvas.instance;
					c.cursorX = ac.x;
					c.cursorY = ac.y;
					c.cursorFloatX = ac.x * 10000;
					c.cursorFloatY = ac.y * 10000;
				}
				return;
			}
		}
	}

	public boolean DruidHero()
	{
		return druid(get(currId));
	}

	private boolean druid(ArmyCharacter ac)
	{
		if (ac == null)
			return false;
		int t = ac.leaderType();
		return t == 2 || t == 6;
	}

	//---Path finding----------------------------------------------------------

	public void setTarget(byte kind)
	{
		target = kind;
	}

	/** Terrain and object cells: what does not move. */
	public void initMap()
	{
		Map m = Map.instance;
		int w = m.width, h = m.height;
		if (terrain == null || terrain.length != w * h)
		{
			terrain = new byte[w * h];
			occ = new short[w * h];
		}
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				terrain[x + y * w] = (byte) (m.isBlocked(x, y) ? 1 : 0);
		for (int i = 0; i < m.layer3Count; i++)
		{
			byte[] o = m.layer3[i];
			int x = o[0], y = o[1];
			// Only object kinds 50..58 mark a cell; for 50..52 the marked cell lies one right and
			// two or three down (by o[5]) from the object's origin.
			if (o[2] < 50 || o[2] > 58)
				continue;
			if (o[2] <= 52)
			{
				x++;
				y += o[5] >= 2 ? 2 : 3;
			}
			if (x >= 0 && y >= 0 && x < w && y < h)
				terrain[x + y * w] = 2;
		}
		for (int i = 0; i < m.mapItemsCount; i++)
			if (m.mapItems[i][0] < w && m.mapItems[i][1] < h)
				terrain[m.mapItems[i][0] + m.mapItems[i][1] * w] = 2;
	}

	/** The cells taken by field armies. */
	public void fillEnemyMap()
	{
		Map m = Map.instance;
		if (terrain == null || terrain.length != m.width * m.height)
			initMap();
		// occ stores index + 1, so 0 means a free cell.
		for (int i = 0; i < occ.length; i++)
			occ[i] = 0;
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			if (ac.owner < 3 && ac.x >= 0 && ac.x < m.width && ac.y < m.height)
				occ[ac.x + ac.y * m.width] = (short) (i + 1);
		}
	}

	public void computePath(byte x, byte y)
	{
		armyDistX = x;
		armyDistY = y;
		lastArmy = currId;
		lastX = x;
		lastY = y;
		lastKind = target;
		walking = false;
		plot(currId, x, y);
	}

	public boolean toAim(byte x, byte y)
	{
		return pathLength > 0 && x == armyDistX && y == armyDistY;
	}

	/** Breadth-first search over the 8 neighbours from the army; dest -1 explores every reachable cell. */
	private boolean bfs(ArmyCharacter ac, int dest)
	{
		Map m = Map.instance;
		int w = m.width, n = w * m.height, head = 0, tail = 1, s = ac.x + ac.y * w;
		if (prev == null || prev.length < n)
		{
			prev = new short[n];
			dist = new short[n];
			queue = new short[n];
		}
		for (int i = 0; i < n; i++)
			prev[i] = -1;
		queue[0] = (short) s;
		// The start is its own predecessor: this marks it visited and ends the walk back in plot.
		prev[s] = (short) s;
		dist[s] = 0;
		while (head < tail)
		{
			int c = queue[head++], cx = c % w, cy = c / w;
			for (int d = 0; d < 8; d++)
			{
				int x = cx + DX[d], y = cy + DY[d], k = x + y * w;
				// Blocked cells are never entered; prev is set before a cell is queued, so each
				// cell is queued once and queue never overflows n.
				if (x < 0 || y < 0 || x >= w || y >= m.height || prev[k] != -1 || terrain[k] == 1)
					continue;
				prev[k] = (short) c;
				dist[k] = (short) (dist[c] + 1);
				// The destination is accepted even when it holds an object or an army, but only
				// free cells are expanded, so objects and armies can only be path ends.
				if (k == dest)
					return true;
				// the player's armies keep out of reach of the hostile armies they see, but near the destination
				if (terrain[k] == 0 && occ[k] == 0 && (ac.owner != 0 || dest < 0
						|| (Math.abs(x - dest % w) <= 1 && Math.abs(y - dest / w) <= 1) || seeAround((byte) x, (byte) y) == -1))
					queue[tail++] = (short) k;
			}
		}
		return false;
	}

	/** Path of an army to (x, y) into pathX/pathY/pathLength; 0 when there is none. */
	private void plot(int index, int x, int y)
	{
		Map m = Map.instance;
		ArmyCharacter ac = get(index);
		pathLength = 0;
		if (ac == null || ac.x < 0 || m == null || m.width == 0 || x < 0 || y < 0 || x >= m.width || y >= m.height)
			return;
		initMap();
		fillEnemyMap();
		int w = m.width, s = ac.x + ac.y * w, dest = x + y * w, n = 0;
		if (dest == s || !bfs(ac, dest))
			return;
		// The path is counted, then filled backwards, so pathX[0] is the first step.
		for (int k = dest; k != s; k = prev[k])
			n++;
		// The path arrays only grow, never shrink.
		if (pathX.length < n)
		{
			pathX = new byte[n];
			pathY = new byte[n];
		}
		pathLength = n;
		for (int k = dest; k != s; k = prev[k])
		{
			n--;
			pathX[n] = (byte) (k % w);
			pathY[n] = (byte) (k / w);
		}
	}

	//---Walking---------------------------------------------------------------

	/** One tick of the current army's walk along its path; false when the walk is over. */
	public boolean moveArmyOneCell()
	{
		DisCanvas c = DisCanvas.instance;
		byte id = currId;
		ArmyCharacter ac = get(id);
		if (ac == null || ac.x < 0)
			return stop(null);
		if (!walking)
		{
			if (ac.owner == 0)
				c.wantToStop = false;
			plot(id, armyDistX, armyDistY);
			walking = true;
			moveTick = 0;
		}
		if (moveTick == 0)
		{
			if (c.wantToStop || pathLength <= 0 || ac.movePoints <= 0)
			{
				c.wantToStop = false;
				return stop(ac);
			}
			// Before the last step a hostile army or town there is attacked from the current cell
			// instead of entered.
			if (pathLength == 1 && attack(ac, id, pathX[0], pathY[0]))
			{
				pathLength = 0;
				return stop(ac);
			}
			// Another army on the next cell ends the walk.
			if (getId(pathX[0], pathY[0]) != -1)
				return stop(ac);
		}
		// Ticks per cell: 1 for an unseen computer army, 2 in fast mode, else 6.
		int n = ac.owner != 0 && !ac.visible ? 1 : c.fastMove ? 2 : 6;
		if (++moveTick < n)
		{
			// Example: n 6, tick 3 puts the army half a cell (8 pixels) toward the next cell.
			ac.globalX = ac.x * 16 + 8 + (pathX[0] - ac.x) * 16 * moveTick / n;
			ac.globalY = ac.y * 16 + 8 + (pathY[0] - ac.y) * 16 * moveTick / n;
			return true;
		}
		moveTick = 0;
		ac.x = pathX[0];
		ac.y = pathY[0];
		ac.globalX = ac.x * 16 + 8;
		ac.globalY = ac.y * 16 + 8;
		ac.movePoints--;
		pathLength--;
		// Leaving a cell clears any town's record of this army as its visitor.
		for (int t = 0; t < c.townsCount; t++)
			if (c.capitals[t][1] == id)
				c.capitals[t][1] = -1;
		System.arraycopy(pathX, 1, pathX, 0, pathLength);
		System.arraycopy(pathY, 1, pathY, 0, pathLength);
		calculateVision();
		if (pathLength == 0)
		{
			stop(ac);
			arrive(ac, id);
		}
		if (ac.owner == 0)
		{
			Map m = Map.instance;
			for (int i = 0; i < m.triggersCount; i++)
			{
				int t = i * 7;
				// Trigger records are 7 bytes: [0] id, [1] kind, [2] action, [3] still active;
				// kind 3 fires on the cell at [5], [6]. Clearing [3] makes it fire once.
				if (m.triggers[t + 1] == 3 && m.triggers[t + 3] != 0 && m.triggers[t + 5] == ac.x && m.triggers[t + 6] == ac.y)
				{
					m.triggers[t + 3] = 0;
					stop(ac);
					activateTrigger(m.triggers[t + 2]);
					return false;
				}
			}
			// a hostile army next to the cell attacks (unless it is the one we walk to)
			int attacker = near(ac.x, ac.y, 0, getId(armyDistX, armyDistY), false);
			if (attacker != -1)
			{
				stop(ac);
				Battle.instance.startBattle((byte) attacker, id);
				return false;
			}
		}
		return pathLength > 0;
	}

	private boolean stop(ArmyCharacter ac)
	{
		walking = false;
		moveTick = 0;
		if (ac != null)
		{
			ac.globalX = ac.x * 16 + 8;
			ac.globalY = ac.y * 16 + 8;
			if (pathLength == 0 && ac.owner == 0)
				lastArmy = -1;
		}
		// During the enemy turn every stop gives the mark back to the army the player had marked.
		if (aiTurn)
		{
			currId = aiSaved;
			pathLength = 0;
		}
		return false;
	}

	/** Before the last step: a hostile army or town there is attacked from here; true when the army stays. */
	private boolean attack(ArmyCharacter ac, byte id, byte x, byte y)
	{
		DisCanvas c = DisCanvas.instance;
		int side = ac.owner % 3, t = getId(x, y);
		if (t != -1)
		{
			if (getOwner((byte) t) != side)
				Battle.instance.startBattle(id, (byte) t);
			return true;
		}
		// A town is attacked only when the walk was aimed at a town (target 3).
		if (target != 3 || (t = townAt(x, y)) < 0)
			return false;
		ArmyCharacter garrison = get(c.capitals[t][0]);
		if (garrison.owner % 3 == side)
			return false;
		// An empty garrison is taken without a fight.
		if (garrison.power() > 0)
			Battle.instance.startBattle(id, c.capitals[t][0]);
		else
			capture(t, id);
		return true;
	}

	/** The army stands on its destination: enter the town, pick up the item, use the building or the mine. */
	private void arrive(ArmyCharacter ac, byte id)
	{
		DisCanvas c = DisCanvas.instance;
		Map m = Map.instance;
		boolean player = ac.owner == 0;
		int side = ac.owner % 3, i;
		switch (target)
		{
			case 3:
				if ((i = townAt(ac.x, ac.y)) >= 0)
				{
					c.capitals[i][1] = id;
					if (player)
					{
						c.currentTownId = c.capitals[i][2];
						c.nextGameState = 19;
					}
				}
				break;
			case 4:
				if ((i = m.isItemOnCell(ac.x, ac.y)) < 0)
					break;
				byte[] it = m.mapItems[i];
				if (it[2] == 101)
				{
					// Gold (item 101): the unsigned amount times 10, or 100 when it is 0; it[3] 25
					// gives 250.
					c.res[side * 3] += it[3] > 0 ? (it[3] & 0xFF) * 10 : 100;
					item = -1;
				}
				else if (ac.addArtefact(it[2]))
					item = it[2];
				else
					return;
				// Taking the item moves the later map items down.
				for (; i < m.mapItemsCount - 1; i++)
					m.mapItems[i] = m.mapItems[i + 1];
				m.mapItemsCount--;
				redraw = true;
				if (player)
					c.nextGameState = 13;
				return;
			case 5:
			case 8:
				if (player && (i = m.object(ac.x, ac.y, 56, 57)) >= 0)
				{
					c.marketId = m.layer3[i][3];
					c.exchange = false;
					c.sell = false;
					c.nextGameState = 30;
				}
				break;
			case 9:
				if (player)
					c.nextGameState = 52;
				break;
			case 7:
				// Only leader types 2 and 6 claim a mine.
				if ((i = m.isMineOnCell(ac.x, ac.y)) >= 0 && druid(ac))
				{
					m.layer3[i][4] = (byte) side;
					redraw = true;
					if (player)
					{
						c.toolTipStringId = -1476;
						c.nextGameState = 34;
					}
				}
				break;
		}
	}

	/** Town row (capitals) whose entrance is the cell, or -1. */
	private int townAt(int x, int y)
	{
		int t = Map.instance.isTownOnCell((byte) x, (byte) y);
		// Field 5 of a town object is its row in capitals.
		return t < 0 ? -1 : Map.instance.layer3[t][5];
	}

	/** A field army not of the side next to the cell (not on it), or -1. */
	private int near(int x, int y, int side, int exclude, boolean visibleOnly)
	{
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			if (i == exclude || ac.owner >= 3 || ac.x < 0 || ac.owner == side || (visibleOnly && !ac.visible))
				continue;
			// Any of the 8 neighbours counts, the cell itself does not.
			if (Math.abs(ac.x - x) <= 1 && Math.abs(ac.y - y) <= 1 && (ac.x != x || ac.y != y))
				return i;
		}
		return -1;
	}

	public int seeAround(byte x, byte y)
	{
		return near(x, y, 0, -1, true);
	}

	//---Battles and towns-----------------------------------------------------

	/** At the end of every fight: a beaten field army leaves the map, a beaten garrison's town passes to the winner. */
	public void battleOver(byte winner, byte loser)
	{
		DisCanvas c = DisCanvas.instance;
		ArmyCharacter loserArmy = get(loser);
		if (loserArmy == null)
			return;
		if (loserArmy.owner >= 3)
		{
			for (int t = 0; t < c.townsCount; t++)
				if (c.capitals[t][0] == loser && get(winner) != null)
					capture(t, winner);
		}
		else
		{
			// A beaten field army stays in armyVector with x -1, so the indices of all armies stay
			// valid.
			loserArmy.x = loserArmy.y = -1;
			loserArmy.visible = false;
			loserArmy.movePoints = 0;
			for (int t = 0; t < c.townsCount; t++)
				if (c.capitals[t][1] == loser)
					c.capitals[t][1] = -1;
			if (currId == loser)
				unmarkArmy();
			if (aiSaved == loser)
				aiSaved = -1;
			if (lastArmy == loser)
				lastArmy = -1;
		}
		calculateVision();
		redraw = true;
	}

	/** The town of capitals row t passes to the side of army winner, which enters it. */
	private void capture(int t, byte winner)
	{
		DisCanvas c = DisCanvas.instance;
		Map m = Map.instance;
		ArmyCharacter garrison = get(c.capitals[t][0]), a = get(winner);
		int side = a.owner % 3;
		// The garrison takes the winner's side as a garrison (side + 3) and loses all units.
		garrison.owner = (byte) (side + 3);
		for (int i = 0; i < 6; i++)
			garrison.units[i] = -1;
		garrison.leader = -1;
		m.layer3[c.capitals[t][2]][4] = (byte) side;
		if (a.owner < 3)
		{
			a.x = garrison.x;
			a.y = garrison.y;
			a.globalX = a.x * 16 + 8;
			a.globalY = a.y * 16 + 8;
			c.capitals[t][1] = winner;
		}
		for (int i = 0; i < m.triggersCount; i++)
		{
			int k = i * 7;
			// Trigger kinds 1 and 2 fire when side 0 or 1 takes the town row in [4]; the action
			// waits in pendingTrigger until the map is shown.
			if (m.triggers[k + 1] == side + 1 && side < 2 && m.triggers[k + 3] != 0 && m.triggers[k + 4] == t)
			{
				m.triggers[k + 3] = 0;
				pendingTrigger = m.triggers[k + 2];
			}
		}
		calculateVision();
		redraw = true;
	}

	//---Vision and drawing order----------------------------------------------

	public void calculateVision()
	{
		Map m = Map.instance;
		if (m == null || m.tiles == null)
			return;
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			// Only side 0 uncovers the map; its garrisons see 4 cells around.
			if (ac.owner % 3 == 0 && ac.x >= 0 && reveal(ac.x, ac.y, ac.owner >= 3 ? 4 : Math.max(ac.vision, 1)))
				redraw = true;
		}
		updateVisible();
	}

	public void calculateVision(byte x, byte y, int radius)
	{
		reveal(x, y, radius);
		updateVisible();
	}

	private boolean reveal(int cx, int cy, int r)
	{
		Map m = Map.instance;
		boolean changed = false;
		for (int x = Math.max(cx - r, 0); x <= cx + r && x < m.width; x++)
		{
			for (int y = Math.max(cy - r, 0); y <= cy + r && y < m.height; y++)
			{
				// r * r + r rounds the circle out: for r 3, (3, 1) is inside (10 <= 12) and (3, 2)
				// is not.
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r + r && (m.tiles[x][y] & 0x40) == 0)
				{
					m.tiles[x][y] |= 0x40;
					changed = true;
				}
			}
		}
		return changed;
	}

	private void updateVisible()
	{
		Map m = Map.instance;
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			// The player's own armies are always visible; others only on uncovered cells.
			ac.visible = ac.x >= 0 && ac.x < m.width && ac.y < m.height && (ac.owner % 3 == 0 || (m.tiles[ac.x][ac.y] & 0x40) != 0);
		}
		calculateSequence();
	}

	/** Visible field armies sorted by y then x. */
	public void calculateSequence()
	{
		int n = armyVector.size();
		if (sequence.length < n)
			sequence = new byte[n + 8];
		sequenceCount = 0;
		for (int i = 0; i < n; i++)
		{
			ArmyCharacter ac = get(i);
			if (ac.owner >= 3 || ac.x < 0 || !ac.visible)
				continue;
			// Insertion sort on y * 256 + x; equal keys keep armyVector order.
			int j = sequenceCount++, key = ac.y * 256 + ac.x;
			for (; j > 0; j--)
			{
				ArmyCharacter b = get(sequence[j - 1]);
				if (b.y * 256 + b.x <= key)
					break;
				sequence[j] = sequence[j - 1];
			}
			sequence[j] = (byte) i;
		}
	}

	/** Every tick on the map: idle animation phases, and what waits for the map to be shown again. */
	public void animStep()
	{
		DisCanvas c = DisCanvas.instance;
		if (c.currGameState == c.nextGameState && !c.onTourney)
		{
			if (pendingTrigger != -1)
			{
				byte t = pendingTrigger;
				pendingTrigger = -1;
				activateTrigger(t);
			}
			if (redraw)
			{
				redraw = false;
				Map.instance.draw();
			}
		}
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			// Every 8 ticks the phase steps through 0..3.
			if (++ac.animTicks >= 8)
			{
				ac.animTicks = 0;
				ac.anim = (byte) ((ac.anim + 1) & 3);
			}
		}
	}

	public void shuffleAnimation()
	{
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			ac.anim = (byte) Globals.rand(4);
			ac.animTicks = (byte) Globals.rand(8);
		}
	}

	//---Days------------------------------------------------------------------

	public void restoreMP(byte side)
	{
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			if (ac.owner == side)
				ac.movePoints = (byte) ac.maxMP(side, false);
		}
	}

	/** Daily healing of the living units: a tenth of the HP in the field, a quarter in a town. */
	public void restoreHP()
	{
		DisCanvas c = DisCanvas.instance;
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter ac = get(i);
			if (ac.x < 0)
				continue;
			// Divisor 10 heals a tenth, 4 a quarter; at least 1 HP. Max 150 gives 15 in the field,
			// 37 in a town.
			int d = ac.owner >= 3 ? 4 : 10;
			for (int t = 0; t < c.townsCount; t++)
				if (c.capitals[t][1] == i)
					d = 4;
			for (int j = 0; j < 6; j++)
			{
				int u = ac.units[j], max;
				// Dead and unhurt units are skipped.
				if (u < 0 || battleUnits[u * 5 + 1] <= 0 || (max = Battle.instance.getHpTotalGlobal(u)) <= battleUnits[u * 5 + 1])
					continue;
				battleUnits[u * 5 + 1] = (short) Math.min(max, battleUnits[u * 5 + 1] + Math.max(1, max / d));
			}
		}
	}

	//---The enemy side's turn-------------------------------------------------

	public void initAI()
	{
		if (!aiTurn)
		{
			aiTurn = true;
			aiIndex = 0;
			aiSaved = currId;
		}
		aiReady = false;
	}

	/**
	 * Sends the next enemy army toward the nearest army or town of the other sides it can beat (with whatever else
	 * stands on that cell), else back to its own towns; when all have moved, the turn is over.
	 */
	public void ai()
	{
		DisCanvas c = DisCanvas.instance;
		if (aiReady || c.onTourney || c.currGameState != c.nextGameState)
			return;
		Map m = Map.instance;
		while (aiIndex < armyVector.size())
		{
			byte i = aiIndex++;
			ArmyCharacter ac = get(i);
			int pw = ac.power();
			// Only side 1 field armies with points left and a living unit move.
			if (ac.owner != 1 || ac.x < 0 || ac.movePoints <= 0 || pw == 0)
				continue;
			initMap();
			fillEnemyMap();
			bfs(ac, -1);
			int best = -1, score = 0x7FFF, kind = 0;
			for (int j = 0; j < armyVector.size(); j++)
			{
				ArmyCharacter b = get(j);
				// Field armies with nobody alive are no goal; garrisons are, even empty.
				if (b.x < 0 || b.owner == 1 || (b.owner < 3 && b.power() == 0))
					continue;
				// Lower scores win: side 2 goals cost 8 extra cells, side 1's own towns (owner 4)
				// 999, so they are chosen only when nothing else is.
				int k = b.x + b.y * m.width, s = dist[k] + (b.owner % 3 == 2 ? 8 : b.owner == 4 ? 999 : 0), p = 0;
				// p adds up every army not of side 1 on the goal cell, such as a garrison and its
				// visitor.
				for (int o = 0; o < armyVector.size(); o++)
					if (get(o).x == b.x && get(o).y == b.y && get(o).owner % 3 != 1)
						p += get(o).power();
				// prev marks the cells the search reached; dist holds stale values for the others.
				if (prev[k] != -1 && p <= pw && s < score)
				{
					score = s;
					best = k;
					kind = b.owner >= 3 ? 3 : 1;
				}
			}
			if (best < 0)
				continue;
			currId = i;
			target = (byte) kind;
			armyDistX = (byte) (best % m.width);
			armyDistY = (byte) (best / m.width);
			walking = false;
			// One army is sent per call; onTourney holds further calls back until its walk is
			// over.
			c.onTourney = true;
			return;
		}
		// All armies have had their chance: the mark goes back to the player and the turn ends.
		currId = aiSaved;
		pathLength = 0;
		aiReady = true;
		aiTurn = false;
	}

	//---Triggers--------------------------------------------------------------

	/**
	 * Shows the text of a trigger action; the level's victory and defeat actions also end the level. The action that a
	 * trigger record names as its follow-up fires after OK, at once or, where the record gives it ticks, after state 51.
	 */
	public void activateTrigger(byte id)
	{
		DisCanvas c = DisCanvas.instance;
		byte[] t = Map.instance.triggers;
		c.nextTriggerId = -1;
		if (id < 0 || Globals.mStringArr == null || id >= Globals.mStringArr.size())
			return;
		for (int k = 0; k < Map.instance.triggersCount * 7; k += 7)
		{
			// The delay is byte 4 for cell triggers (5 and 6 hold the cell), else byte 5 (4 holds
			// the town row).
			int wait = t[k + (t[k + 1] == 3 ? 4 : 5)];
			// A delayed action waits once; when it comes back in state 51, its text is shown.
			if (t[k] == id && wait > 0 && c.currGameState != 51)
			{
				c.delayLength = (short) wait;
				c.nextTriggerId = id;
				c.nextGameState = 51;
				return;
			}
			// The record whose action is id gives the next trigger id, shown after OK.
			if (t[k + 2] == id)
				c.nextTriggerId = t[k];
		}
		c.toolTipString = (String) Globals.mStringArr.elementAt(id);
		c.toolTipStringId = -1;
		c.toolTipAvatarId = -1;
		c.returnGameState = (byte) (aiTurn ? 14 : 2);
		// Actions below 18 come in threes: id % 3 == 1 wins the level and moves to the next, id %
		// 3 == 2 loses it.
		if (id < 18 && id % 3 == 1)
		{
			c.currentLevel++;
			c.returnGameState = 4;
		}
		if (id < 18 && id % 3 == 2)
			c.returnGameState = 1;
		c.nextGameState = 55;
	}

	//---Artefacts-------------------------------------------------------------

	/** An allied army next to the current one (exchange), -2 none there, -1 no army of the player is marked. */
	public int isAlliedArmiesAround()
	{
		ArmyCharacter a = get(currId);
		if (a == null || a.owner != 0 || a.x < 0)
			return -1;
		for (int i = 0; i < armyVector.size(); i++)
		{
			ArmyCharacter b = get(i);
			if (i != currId && b.owner == 0 && b.x >= 0 && b.leader != -1 && Math.abs(b.x - a.x) <= 1 && Math.abs(b.y - a.y) <= 1)
				return i;
		}
		return -2;
	}

	public byte getCurrHeroArt(byte slotIndex)
	{
		ArmyCharacter ac = get(currId);
		if (ac == null || slotIndex < 0 || slotIndex >= ac.slotcount)
			return -1;
		return ac.slot[slotIndex];
	}

	public boolean isArtEquip(byte slotIndex)
	{
		ArmyCharacter ac = get(currId);
		return ac != null && (ac.isEquipped(slotIndex) || ac.isHandEquip(slotIndex));
	}

	public void buyArtifact(byte index)
	{
		DisCanvas c = DisCanvas.instance;
		ArmyCharacter ac = get(currId);
		byte[] goods = DisCanvas.artefacts_at_market[c.marketId];
		if (ac == null || index < 0 || index >= goods.length)
			return;
		// Resources are kept three per side; side * 3 is the gold.
		int cost = DisCanvas.artefacts_cost[goods[index]], s = getOwner() * 3;
		if (c.res[s] >= cost && ac.addArtefact(goods[index]))
			c.res[s] -= cost;
	}

	/** Sells the artefact of the slot for half its price (the full price with Haggling, skill 12), or gives it to
	 * DisCanvas.exchangeArmy. */
	public void sellArtifact(byte slotIndex)
	{
		DisCanvas c = DisCanvas.instance;
		ArmyCharacter ac = get(currId);
		if (ac == null || slotIndex < 0 || slotIndex >= ac.slotcount)
			return;
		byte art = ac.slot[slotIndex];
		if (c.exchange)
		{
			ArmyCharacter to = get(c.exchangeArmy);
			// When the other army cannot take it, the artefact is kept.
			if (to == null || c.exchangeArmy == currId || !to.addArtefact(art))
				return;
		}
		else
			c.res[getOwner() * 3] += DisCanvas.artefacts_cost[art] / (ac.abilities[12] ? 1 : 2);
		ac.delArtefact(slotIndex);
	}
}
