package dalbelio.disciples;

/**
 * One army on the map (an element of ArmyController.armyVector): its position, units, leader and the leader's inventory.
 */
public class ArmyCharacter
{
	// by leader type 0..14: movement points a day, vision radius, leadership (max units)
	static final byte[] LEADER_MP = {14, 18, 12, 14, 14, 18, 12, 14, 10, 10, 10, 10, 10, 10, 10};
	static final byte[] LEADER_VISION = {3, 4, 3, 3, 3, 4, 3, 3, 2, 2, 2, 2, 2, 2, 2};
	static final byte[] LEADER_LEADERSHIP = {4, 3, 3, 4, 4, 3, 3, 4, 6, 6, 6, 6, 6, 6, 6};
	// artefacts 0..19: 0 valuables, 1 banner, 2 boots, 3 ring or amulet, 4 helm (body positions);
	// 5 talisman, 6 orb, 7 potion (hand items; a potion is also used from the hero screen); 20.. scrolls (8)
	private static final byte[] ART_TYPE = {0, 0, 0, 1, 3, 3, 2, 4, 1, 2, 4, 5, 6, 7, 6, 7, 7, 5, 7, 5};
	// abilities with a lasting effect on the map (names are strings 400+k)
	private static final int AB_LEADERSHIP = 2, AB_PATHFINDING = 4, AB_EAGLE_EYE = 8, AB_SPELL_LORE = 10;

	public byte movePoints, vision;
	public byte x, y;
	public int globalX, globalY;
	public byte owner;
	public byte leader = -1;
	public byte leadership;
	public boolean visible;
	public byte id;
	public byte heroName;
	public short[] units = {-1, -1, -1, -1, -1, -1};
	public boolean[] abilities = new boolean[14];
	public byte[] slot = new byte[64];
	public byte slotcount;
	public byte[] counts = new byte[64];
	public byte[] inhand = {-1, -1};
	public byte handcount;
	public byte[] equip = {-1, -1, -1, -1, -1, -1};
	public boolean isInTownAdditionalCheck;
	// idle animation phase (0..3) and its tick counter
	public byte anim;
	byte animTicks;

	/** Leader unit type, or -1 when the army has no leader. */
	int leaderType()
	{
		if (leader < 0 || units[leader] < 0)
			return -1;
		// Every unit takes 5 shorts in battleUnits (type, HP, XP, level, effect flags), so the
		// leader's type is the first short of its record.
		return ArmyController.instance.battleUnits[units[leader] * 5];
	}

	/** Movement points a day: the leader type's, more with Pathfinding and with boots worn. */
	public int maxMP(int owner, boolean full)
	{
		int t = leaderType();
		// Garrisons (owner 3 and up) and armies whose leader type has no table row get no movement
		// points.
		if (owner >= 3 || t < 0 || t >= 15)
			return 0;
		// The Pathfinding bonus is counted here from the next day on; postAbilitySelect adds the
		// same 4 points to the current day.
		return LEADER_MP[t] + (abilities[AB_PATHFINDING] ? 4 : 0) + (equip[2] >= 0 ? 3 : 0);
	}

	public int unitsCount()
	{
		int n = 0;
		for (int i = 0; i < 6; i++)
			if (units[i] != -1)
				n++;
		return n;
	}

	/** The hit points of the living units (0: nobody is alive). */
	int power()
	{
		int p = 0;
		for (int i = 0; i < 6; i++)
			if (units[i] != -1 && ArmyController.instance.battleUnits[units[i] * 5 + 1] > 0)
				p += ArmyController.instance.battleUnits[units[i] * 5 + 1];
		return p;
	}

	public int artefactType(byte artId)
	{
		if (artId < 0)
			return -1;
		// ART_TYPE covers ids 0..19 only; every id from 20 up is a scroll, type 8.
		return artId >= 20 ? 8 : ART_TYPE[artId];
	}

	public boolean isEquipped(byte slotIndex)
	{
		for (int i = 0; i < 6; i++)
			if (equip[i] == slotIndex)
				return true;
		return false;
	}

	public boolean isHandEquip(byte slotIndex)
	{
		for (int i = 0; i < handcount; i++)
			if (inhand[i] == slotIndex)
				return true;
		return false;
	}

	/** Puts a body item on its position (replacing what was there). */
	public void artefactEquip(byte slotIndex)
	{
		if (slotIndex < 0 || slotIndex >= slotcount)
			return;
		int t = artefactType(slot[slotIndex]);
		// Body types 0..4 index equip directly, so this never writes equip[5].
		if (t >= 0 && t <= 4)
			equip[t] = slotIndex;
	}

	public void artefactUnEquip(byte slotIndex)
	{
		for (int i = 0; i < 6; i++)
			if (equip[i] == slotIndex)
				equip[i] = -1;
	}

	/** Takes a hand item (talisman, orb, potion) into a free hand. */
	public void handEquip(byte slotIndex)
	{
		if (slotIndex < 0 || slotIndex >= slotcount || handcount >= 2 || isHandEquip(slotIndex))
			return;
		int t = artefactType(slot[slotIndex]);
		if (t >= 5 && t <= 7)
			inhand[handcount++] = slotIndex;
	}

	public void handUnEquip(byte slotIndex)
	{
		for (int i = 0; i < handcount; i++)
		{
			if (inhand[i] == slotIndex)
			{
				// Dropping hand 0 moves hand 1 down, so the taken hands always stay at the front
				// and match handcount.
				if (i == 0)
					inhand[0] = inhand[1];
				inhand[1] = -1;
				handcount--;
				return;
			}
		}
	}

	/** Removes one artefact of a slot; an emptied slot is removed and the later slots move down. */
	public void delArtefact(byte slotIndex)
	{
		if (slotIndex < 0 || slotIndex >= slotcount)
			return;
		if (--counts[slotIndex] > 0)
			return;
		// equip and inhand hold slot indices, so the slot is unequipped before the shift; the
		// later indices are then lowered to follow it. Example: deleting slot 1 of 4 turns an
		// equip entry of 3 into 2.
		artefactUnEquip(slotIndex);
		handUnEquip(slotIndex);
		for (int i = slotIndex; i < slotcount - 1; i++)
		{
			slot[i] = slot[i + 1];
			counts[i] = counts[i + 1];
		}
		slotcount--;
		slot[slotcount] = 0;
		counts[slotcount] = 0;
		for (int i = 0; i < 6; i++)
			if (equip[i] > slotIndex)
				equip[i]--;
		for (int i = 0; i < 2; i++)
			if (inhand[i] > slotIndex)
				inhand[i]--;
	}

	/** Adds an artefact to the inventory (stacked on a slot holding the same one); false when it is full. */
	boolean addArtefact(byte artId)
	{
		for (int i = 0; i < slotcount; i++)
		{
			// A stack holds at most 99; a full stack makes the same artefact open a new slot.
			if (slot[i] == artId && counts[i] < 99)
			{
				counts[i]++;
				return true;
			}
		}
		// At most 35 slots are used, though the arrays hold 64.
		if (slotcount >= 35)
			return false;
		slot[slotcount] = artId;
		counts[slotcount++] = 1;
		return true;
	}

	public void postAbilitySelect(byte ability)
	{
		if (ability == AB_LEADERSHIP && leadership < 6)
			leadership++;
		if (ability == AB_PATHFINDING)
			movePoints += 4;
		if (ability == AB_EAGLE_EYE)
			vision++;
		if (ability == AB_SPELL_LORE && owner == 0)
		{
			// the player learns the first spell of the book that the level offers and that he has not learned yet
			DisCanvas c = DisCanvas.instance;
			int s = 0;
			// The bound keeps s on the level's last spell (magicAvailable 2 gives spells 0..5);
			// when all are learned, the last is set again.
			while (s < DisCanvas.magicAvailable[c.currentLevel] * 3 - 1 && c.magicResearch[s])
				s++;
			c.magicResearch[s] = true;
		}
	}
}
