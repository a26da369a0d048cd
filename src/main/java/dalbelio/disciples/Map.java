package dalbelio.disciples;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Map
{
	public static Map instance;
	public int width, height;
	public byte[][] tiles;
	public byte layer3Count;
	public byte[][] layer3;
	public byte mapItemsCount;
	public byte[][] mapItems;
	public byte triggersCount;
	public byte[] triggers;
	public int cameraX, cameraY, cameraFloatX, cameraFloatY;
	public int pixelWidth, pixelHeight;
	public int screenWidth = 240, screenHeight;
	public boolean shaking;
	public int shakeX, shakeY;
	public Image tilesImg, waterImg, pathFlags;
	public Image[] natureImg;

	public Map(DisCanvas canvas) { instance = this; }

	public void init() { }
	public void read(String fileName) { }
	public void draw() { }
	public void draw(Graphics g) { }
	public void drawMinimap(Graphics g) { }
	public void initMinimap() { }
	public void destroyMinimap() { }
	public void findTownArmies() { }
	public void moveCamera() { }
	public void moveCamera(int screenX, int screenY, boolean fast) { }
	public int getScreenX(byte x) { return x * 16 - cameraX; }
	public int getScreenY(byte y) { return 17 + y * 16 - cameraY; }
	public int getScreenXFloat(int x) { return 0; }
	public int getScreenYFloat(int y) { return 0; }
	public void restoreRes(byte side) { }
	public byte isTownBodyOnCell(byte x, byte y, boolean entrance) { return -1; }
	public byte isTownOnCell(byte x, byte y) { return -1; }
	public byte isBuildingOnCell(byte x, byte y) { return -1; }
	public byte isMineOnCell(byte x, byte y) { return -1; }
	public byte isItemOnCell(byte x, byte y) { return -1; }
	public byte isUnitOnCell(int x, int y) { return -1; }
}
