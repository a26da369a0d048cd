package dalbelio.disciples;

import java.util.Vector;

public class ArmyController
{
	public static ArmyController instance;
	public Vector armyVector = new Vector();
	public short[] battleUnits = new short[5 * 256];
	public int battleUnitsCount;
	public byte currId = -1;
	public byte armyDistX, armyDistY;
	public int pathLength;
	public boolean aiReady, aiTurn;
	public int item;

	public ArmyController() { instance = this; }

	public byte getId() { return currId; }
	public byte getId(byte x, byte y) { return -1; }
	public int getOwner() { return 0; }
	public int getOwner(byte armyIndex) { return 0; }
	public boolean isMarked() { return currId != -1; }
	public void markArmy(byte armyIndex) { }
	public void unmarkArmy() { }
	public void findNextHero(byte side) { }
	public void setTarget(byte kind) { }
	public void computePath(byte x, byte y) { }
	public boolean toAim(byte x, byte y) { return false; }
	public boolean DruidHero() { return false; }
	public boolean moveArmyOneCell() { return false; }
	public void animStep() { }
	public void shuffleAnimation() { }
	public void calculateVision() { }
	public void calculateVision(byte x, byte y, int radius) { }
	public void calculateSequence() { }
	public int seeAround(byte x, byte y) { return -1; }
	public void fillEnemyMap() { }
	public void initMap() { }
	public void initAI() { }
	public void ai() { }
	public void restoreMP(byte side) { }
	public void restoreHP() { }
	public void activateTrigger(byte id) { }
	public void addArmy(byte x, byte y, byte movePoints, byte owner, byte leader, byte u0, byte u1, byte u2, byte u3, byte u4, byte u5, boolean visible) { }
	public short addBattleUnit(byte type) { return -1; }
	public void removeBattleUnit(int unit) { }
	public int isAlliedArmiesAround() { return -1; }
	public byte getCurrHeroArt(byte slotIndex) { return -1; }
	public boolean isArtEquip(byte slotIndex) { return false; }
	public void buyArtifact(byte index) { }
	public void sellArtifact(byte slotIndex) { }
}
