package dalbelio.disciples;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle
{
	public static Battle instance;
	public static int HURT_ANIMATION;
	public static int HURT_INDEX;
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

	public Battle() { instance = this; }

	public void loadAnimation() { }
	public int getFrame(int anim, int frame) { return 0; }
	public void drawFrame(Graphics g, int x, int y, int anim, int img, int frame, boolean flip) { }
	public void createArrays() { }
	public void free() { }
	public void draw(Graphics g) { }
	public void battleTick() { }
	public void battleAttackTick() { }
	public void battleKeyProcess(int key) { }
	public void nextTurn() { }
	public void ai() { }
	public void endBattle(byte result) { }
	public void drawAvatar(Graphics g, int x, int y, int id) { }
	public void drawBattleAvatar(Graphics g, int x, int y, int slot) { }
	public void drawFrames(Graphics g, boolean right) { }
	public void fillUserBar(Graphics g, int leaderSlot, boolean flag) { }
	public void drawUserBar() { }
	public void drawUserBar(Graphics g) { }
	public void drawBattleInf(Graphics g) { }
	public void battleInfKeyProcess(int key) { }
	public void asKey(int key) { }
	public void capitalUnitsKey(int key) { }
	public void healKey(int key) { }
	public int getAnotherFuckingIndex(int slot) { return -1; }
	public int getUnitType(int slot) { return -1; }
	public short getHpTotalGlobal(int unit) { return 0; }
	public void makeDamageGlobal(short unit, int damage) { }
	public int getXP(int slot) { return -1; }
	public short getXPNext(int slot) { return 0; }
	public boolean needLevelUp(short unit) { return false; }
	public void levelUp(byte army, short unit) { }
	public void checkLevelUp() { }
	public void clearMagic() { }
	public void applyArtefact(ArmyCharacter user, ArmyCharacter target, byte returnState) { }
}
