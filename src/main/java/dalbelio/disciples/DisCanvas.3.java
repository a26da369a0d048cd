package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisCanvas extends Canvas
        implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {
    public int REAL_SCREEN_W = -1;
    public int REAL_SCREEN_H = -1;
    public static byte LOAD_STEPS_IN_LOAD = 45;
    public static byte LOAD_STEPS_IN_GAME = 52;
    private short[] menu;
    public boolean sell = true;
    public boolean exchange = true;
    public byte marketId = 0;
    private int currentMagic;
    public boolean[] magicResearch;
    public boolean[] magicUsedToday;
    public boolean magicAlreadyResearchedToday;
    public boolean alreadyBuildToday;
    public Image bevelImg;
    public Image magicIcons;
    public Image magicOverlay;
    public Image magicFlagImg;
    public Image magicDigitsImg;
    public Image levelUpImg;
    public Image mineRods;
    public Image cityPartyImg;
    public Image citySideImg;
    public Image loadingImp;
    public Image loadingBar;
    public Image loadingPart;
    public byte cursorHasJustMovedOnTown;
    public byte currentLevel;
    public StringProcessor stringProc;
    public byte id = -1;
    public byte selArt = 0;
    public byte cursorX = 0;
    public byte cursorY = 0;
    public byte cursorDir;
    public int cursorFloatX = 0;
    public int cursorFloatY = 0;
    public int cursorSpd = 0;
    public short delayLength = 10;
    public byte unitOnCursor = -1;
    ArmyController army;
    public boolean onTourney;
    public Image gameCursor;
    public Image avatarsImg;
    public Image gameCursorSelection;
    public Image gameCursorOver;
    public Image gameArtefacts;
    public Image bufferImg = null;
    public Graphics bufferGraphics;
    public Image userBarBufferImg = null;
    public Graphics userBarBufferGraphics;
    public Image topBarBufferImg = null;
    public Graphics topBarBufferGraphics;
    public Image softBarBufferImg = null;
    public Graphics softBarBufferGraphics;
    public Image softBarImg = null;
    public Image artefactsBar = null;
    public Image userBarImg = null;
    public Image topBarImg = null;
    public Image resIconsImg = null;
    public Image frameImg = null;
    public int[] res;
    public byte[][] capitals;
    public byte currentTownId = -1;
    public Image building_avatars = null;
    public Image capitalImg = null;
    public Map map;
    public byte currGameState = -1;
    public byte nextGameState = 0;
    public byte returnGameState = -1;
    public int gameStateTicks = 0;
    public byte loadingStep;
    public byte loadingStepsCount;
    public short day;
    public byte nextTriggerId = -1;
    private byte cursorKeyPressed = 0;
    public Battle battle;
    public short toolTipStringId = -1;
    public short[] interfaceTextId;
    public String[] interfaceString;
    public Image interfaceTilesImg = null;
    public boolean loadGame = false;
    public boolean hasSavedGame;
    public static final byte[] imgNames = { 63, 62, -1, 17, 18, 19, 20, 21, 22, 23, 24, 46, 47, 48, 49, 50, 51, 52, 31, 30, 28 };
    public static final short[] startRes = {
        1000, 0, 0,
                800, 200, 0,
                600, 200, 100,
                500, 200, 200,
                400, 200, 200,
                300, 100, 100
    };
    public static final short[] artefacts_cost = {
        150, 200, 400,
                600, 300, 300,
                300, 350, 450,
                550, 300, 350,
                300, 150, 200,
                150, 250, 100,
                150, 200, 200, 200,
                200, 300, 300, 300,
                400, 400, 400, 500,
                500, 500, 600, 600,
                600
    };
    public static final byte[][] artefacts_at_market = {
        { 0, 1, 3, 4, 5, 6, 7, 8, 9, 10 },
        { 0, 1, 11, 13, 15, 16, 17, 18, 19 },
        { 20, 21, 22, 23, 24, 25 },
        { 26, 27, 28, 29, 30, 31, 32, 33, 34 }
    };
    public static final byte[] MAGIC_TYPE = {
        0, 0, 2, 0,
        1, 0, 0, 2, 0, 0,
        1, 3, 2, 1,
        1
    };

    private void tick() {
        if (gameStateTicks % 15 == 0) {
            System.gc();
        }
        switch (currGameState) {
            case 0:
                switch (loadingStep) {
                    case 0:
                        // bevel
                        try {
                            bevelImg = Image.createImage("/bevel.png");
                        } catch (Exception e) {
                        }
                        // getting real width & height of screen
                        REAL_SCREEN_W = getWidth();
                        REAL_SCREEN_H = getHeight();
                        break;

                    case 5:
                        currentLevel = -1;
                        bufferImg = Image.createImage(256, 336);
                        bufferGraphics = bufferImg.getGraphics();
                        break;

                    case 10:
                        loadInterface();
                        break;

                    case 15:
                        Globals.font1 = Globals.loadImage(16);
                        break;

                    case 20:
                        Globals.readStrings("/string.str");
                        break;

                    case 25:
                        menu = new short[10];
                        break;

                    case 30:
                        softBarImg = Globals.loadImage(57);
                        break;

                    case 35:
                        interfaceTilesImg = Globals.loadImage(36);
                        break;

                    case 40:
                        hasSavedGame = checkSavedGame();
                        break;
                }

                loadingStep++;
                if (loadingStep > LOAD_STEPS_IN_LOAD) {
                    loadingStep = 0;
                    nextGameState = 60;
                }
                break;

            case 2:
            case 44:
                if ((gameStateTicks % 4) == 0)
                    getCursorType();
                if (gameStateTicks < 1)
                    checkOnDayTriggers();
                map.moveCamera();
                if (onTourney) {
                    onTourney = army.moveArmyOneCell();
                    army.calculateVision();
                }
                army.animStep();
                moveCursor();
                break;

            case 4:
                switch (loadingStep) {

                    case 0:
                        map = new Map(this);
                        battle = new Battle();
                        break;

                    case 1:
                        // map data
                        map.init();
                        if (map.tilesImg == null) {
                            map.tilesImg = Globals.loadImage(58);
                        }
                        break;

                    case 2:
                        if (map.waterImg == null) {
                            map.waterImg = Globals.loadImage(61);
                        }
                        break;

                    case 3:
                        if (map.natureImg == null) {
                            map.natureImg = new Image[imgNames.length];
                        }

                        break;

                    case 7:
                        if (map.pathFlags == null) {
                            map.pathFlags = Globals.loadImage(15);
                        }
                        if (gameArtefacts == null) {
                            gameArtefacts = Globals.loadImage(2);
                        }
                        break;
                    case 8:
                        // cursor images
                        if (gameCursor == null) {
                            gameCursor = Globals.loadImage(11);
                        }
                        if (gameCursorSelection == null) {
                            gameCursorSelection = Globals.loadImage(13);
                        }
                        if (gameCursorOver == null) {
                            gameCursorOver = Globals.loadImage(12);
                        }
                        break;

                    case 9:
                        // bars
                        if (userBarImg == null) {
                            userBarImg = Globals.loadImage(60);
                        }
                        if (artefactsBar == null) {
                            artefactsBar = Globals.loadImage(1);
                        }
                        break;

                    case 10:
                        if (topBarImg == null) {
                            topBarImg = Globals.loadImage(59);
                        }
                        if (frameImg == null) {
                            frameImg = Globals.loadImage(5);
                        }
                        break;

                    case 11:
                        if (resIconsImg == null) {
                            resIconsImg = Globals.loadImage(54);
                        }
                        if (levelUpImg == null) {
                            levelUpImg = Globals.loadImage(38);
                        }
                        if (mineRods == null) {
                            mineRods = Globals.loadImage(55);
                        }
                        break;

                    case 12:
                        stringProc = new StringProcessor("_", 200, 200, (byte) 2);
                        break;

                    case 14:
                        topBarBufferImg = Image.createImage(240, 17);
                        topBarBufferGraphics = topBarBufferImg.getGraphics();
                        userBarBufferImg = Image.createImage(240, 50);
                        userBarBufferGraphics = userBarBufferImg.getGraphics();
                        softBarBufferImg = Image.createImage(240, 14);
                        softBarBufferGraphics = softBarBufferImg.getGraphics();
                        break;

                    case 15:
                        // Battle
                        if (battle.lifeMeterImg == null) {
                            battle.lifeMeterImg = Globals.loadImage(39);
                        }
                        break;

                    case 17:
                        if (building_avatars == null) {
                            building_avatars = Globals.loadImage(7);
                        }

                        break;

                    case 18:
                        capitalImg = Globals.loadImage(8);
                        break;

                    case 19:
                        // capitals records
                        capitals = new byte[10][15];
                        capitals[0][0] = -1;
                        capitals[0][1] = -1;
                        capitals[0][2] = 0;
                        capitals[1][0] = -1;
                        capitals[1][1] = -1;
                        capitals[0][2] = 0;
                        for (int j = 3; j < 13; j++) {
                            capitals[0][j] = 0;
                        }
                        for (int j = 3; j < 13; j++) {
                            capitals[1][j] = 1;
                        }

                        break;

                    case 20:
                        if (avatarsImg == null) {
                            avatarsImg = Globals.loadImage(3);
                        }
                        break;

                    case 21:
                        if (magicIcons == null) {
                            magicIcons = Globals.loadImage(42);
                        }
                        if (magicOverlay == null) {
                            magicOverlay = Globals.loadImage(43);
                        }
                        break;

                    case 22:
                        if (magicFlagImg == null) {
                            magicFlagImg = Globals.loadImage(41);
                        }
                        if (magicDigitsImg == null) {
                            magicDigitsImg = Globals.loadImage(40);
                        }
                        break;

                    case 23:
                        // no magic yet
                        magicResearch = new boolean[15];
                        for (int i = 0; i < 15; i++)
                            magicResearch[i] = false;
                        // no magic in use
                        magicUsedToday = new boolean[15];
                        for (int i = 0; i < 15; i++)
                            magicUsedToday[i] = false;
                        break;

                    case 24:
                        day = 0;
                        nextTriggerId = -1;
                        unitOnCursor = -1;
                        cursorHasJustMovedOnTown = 0;
                        break;

                    case 38:
                        Battle.instance.loadAnimation();
                        break;

                    case 39:
                        if (cityPartyImg == null) {
                            cityPartyImg = Globals.loadImage(9);
                        }
                        if (citySideImg == null) {
                            citySideImg = Globals.loadImage(10);
                        }
                        break;

                    case 40:
                        // no research today
                        magicAlreadyResearchedToday = false;
                        alreadyBuildToday = false;

                        break;

                    case 41:
                        if (loadGame) {
                            loadRec("dis", true);
                        }
                        break;
                    case 42:
                        // load level
                        String levelName = "/level" + currentLevel + ".map";
                        map.read(levelName);
                        break;

                    case 43:
                        army.fillEnemyMap();
                        break;

                    case 44:
                        army.initMap();
                        break;

                    case 45:
                        army.calculateVision();
                        break;

                    case 46:
                        for (int j = 0; j < Map.instance.layer3Count; j++) {
                            if (Map.instance.layer3[j][2] == 50) {
                                cursorX = (byte) (Map.instance.layer3[j][0] + 1);
                                cursorY = (byte) (Map.instance.layer3[j][1] + 3);
                                break;
                            }
                        }

                        cursorFloatX = cursorX * 10000;
                        cursorFloatY = cursorY * 10000;
                        res = new int[6];
                        if (currentLevel > 5)
                            break;
                        for (int i = 0; i < 3; i++) {
                            res[i] = startRes[currentLevel * 3 + i];
                        }
                        res[3] = 1000;
                        res[4] = 1000;
                        res[5] = 1000;
                        break;

                    case 47:
                        for (int i = 0; i < 50; i++) {
                            int x = map.getScreenX(cursorX);
                            int y = map.getScreenY(cursorY);
                            map.moveCamera(x, y, true);
                        }
                        break;

                    case 48:
                        map.draw();
                        break;

                    case 49:
                        map.findTownArmies();
                        break;

                    case 50:
                        army.calculateSequence();
                        break;

                    case 51:
                        army.shuffleAnimation();
                        break;

                }

                loadingStep++;
                if (loadingStep > LOAD_STEPS_IN_GAME) {
                    loadingStep = 0;
                    if (loadGame) {
                        try {
                            System.out.println("step 2");
                            loadRec("dis", false);

                            army.fillEnemyMap();
                            army.initMap();
                            army.calculateVision();
                        } catch (Exception e) {
                            System.out.println("exception in load =(");
                        }
                        loadGame = false;
                        nextGameState = 2;

                    } else {
                        //get level text
                        toolTipStringId = (short) (39 + currentLevel);
                        returnGameState = 2;
                        nextTriggerId = -1;
                        nextGameState = 48;
                    }
                }
                break;

            case 6:
                if (gameStateTicks % 5 == 0) {
                    stringProc.scrollDown(1);
                    if (stringProc.currentLine == stringProc.textLines.length - stringProc.linesCount)
                        nextGameState = 1;
                }
                break;

            case 10:
                if (gameStateTicks >= 70) {
                    nextGameState = -1;
                }
                break;

            case 11:
                // scroll the camera and the cursor along the pressed direction bits
                cursorSpd = 80000;
                if (cursorKeyPressed != 0) {
                    cursorDir = cursorKeyPressed;
                } else
                    cursorSpd = 0;

                if ((cursorDir & 8) != 0) {
                    map.cameraFloatX -= cursorSpd;
                    cursorFloatX -= cursorSpd / 16;
                }

                if ((cursorDir & 2) != 0) {
                    map.cameraFloatX += cursorSpd;
                    cursorFloatX += cursorSpd / 16;
                }
                if ((cursorDir & 1) != 0) {
                    map.cameraFloatY -= cursorSpd;
                    cursorFloatY -= cursorSpd / 16;
                }

                if ((cursorDir & 4) != 0) {
                    map.cameraFloatY += cursorSpd;
                    cursorFloatY += cursorSpd / 16;
                }
                if (cursorKeyPressed != 0) {
                    map.cameraFloatX = Globals.clip(map.cameraFloatX, 0, (map.pixelWidth - map.screenWidth) * 10000);
                    map.cameraFloatY = Globals.clip(map.cameraFloatY, 0, (map.pixelHeight - map.screenHeight) * 10000);
                    map.cameraX = map.cameraFloatX / 10000;
                    map.cameraY = map.cameraFloatY / 10000;
                    cursorX = Globals.round(cursorFloatX);
                    cursorY = Globals.round(cursorFloatY);
                }
                break;

            case 12:
            case 43:
                if ((gameStateTicks % 4) == 0) {
                    getCursorType();
                }
                battle.battleTick();
                break;

            case 14:
                if (ArmyController.instance.aiReady) {
                    map.restoreRes((byte) 0);
                    map.restoreRes((byte) 1);
                    army.restoreMP((byte) 0);
                    army.restoreMP((byte) 1);

                    army.restoreHP();
                    army.unmarkArmy();

                    if (id != -1 && ArmyController.instance.getOwner(id) == 0) {
                        army.markArmy(id);
                    } else
                        ArmyController.instance.findNextHero((byte) 0);

                    day++;

                    for (int i = 0; i < 15; i++) {
                        magicUsedToday[i] = false;
                    }
                    battle.clearMagic();

                    healNeutralsALittle();
                    alreadyBuildToday = false;
                    currentTownId = -1;

                    nextGameState = 53;
                    checkOnDayTriggers();
                    break;
                }
                army.ai();
                if (onTourney) {
                    onTourney = army.moveArmyOneCell();
                }
                army.animStep();
                break;

            case 15:
                battle.battleAttackTick();
                break;

            case 45:
                if (currentMagic == 5 || currentMagic == 11) {
                    nextGameState = 2;
                    break;
                }

                byte type = MAGIC_TYPE[currentMagic];
                int magicAnim = Battle.HURT_ANIMATION + type + 4;
                int modifier = battle.HURT_INDEX + type + 4;
                battle.ticks[modifier]++;
                int delay = battle.animation[magicAnim][battle.getFrame(magicAnim, battle.frames[modifier]) + 1];
                if (battle.ticks[modifier] >= delay) {
                    battle.ticks[modifier] = 0;
                    battle.frames[modifier]++;
                    if (battle.frames[modifier] >= battle.animation[magicAnim][0]) {
                        battle.frames[modifier] = 0;
                        nextGameState = 2;
                    }
                }
                break;

            case 51:
                if (gameStateTicks >= delayLength) {
                    nextGameState = returnGameState;
                    ArmyController.instance.activateTrigger(nextTriggerId);
                }
                break;

            case 60:
                if (gameStateTicks >= 220) {
                    nextGameState = 1;
                }
                break;
        }
    }

    public void drawLoadingBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        short centerX = (short) ((240 - loadingImp.getWidth()) / 2);
        short centerY = (short) ((320 - loadingImp.getHeight()) / 2);
        g.drawImage(loadingImp, centerX, centerY, 0);
        centerX = (short) ((240 - loadingBar.getWidth()) / 2);
        g.drawImage(loadingBar, centerX, 320 - loadingBar.getHeight() - 15, 0);

        if (loadingStep < 0) {
            return;
        }
        int len = (loadingStep * 139 / loadingStepsCount);
        for (int i = 0; i < len; i++) {
            g.drawImage(loadingPart, 50 + i, 320 - loadingBar.getHeight() + 3 - 15, 0);
        }

    }

    public void drawBuildingAvatar(Graphics g, int x, int y, int avatarId) {
        g.setClip(x, y, 36, 36);
        int avatarOffsetX = avatarId % 5 * 36;
        int avatarOffsetY = avatarId / 5 * 36;
        g.drawImage(building_avatars, x - avatarOffsetX, y - avatarOffsetY, 0);
    }

    public void drawMagicIcon(Graphics g, int x, int y, int magicId) {
        g.setClip(x, y, 16, 16);
        int offsetX = magicId % 8 * 16;
        int offsetY = magicId / 8 * 16;
        g.drawImage(magicIcons, x - offsetX, y - offsetY, 0);
    }

    public void fillSellArtefactsStrings() {
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(army.getId());

        byte artefact = army.getCurrHeroArt(selArt);

        if (selArt < ac.slotcount && exchange) {
            interfaceString[1] = null;
            interfaceString[3] = null;
            interfaceTextId[0] = -392;
            interfaceTextId[1] = (short) (artefact + 159);
            interfaceTextId[2] = (short) (artefact + 194);
            interfaceTextId[3] = -235;
            return;
        }

        if (selArt >= ac.slotcount && exchange) {
            interfaceTextId[0] = -392;
            interfaceString[1] = "";
            interfaceTextId[2] = -149;

            interfaceString[3] = "";
            return;
        }

        if ((selArt >= ac.slotcount && sell) || (selArt >= artefacts_at_market[marketId].length && !sell)) {
            interfaceString[1] = "";
            interfaceTextId[2] = -149;
            interfaceString[3] = "";
            interfaceString[4] = "";
        } else {
            if (!sell) {
                artefact = artefacts_at_market[marketId][selArt];
            }

            interfaceString[1] = null;
            interfaceString[2] = null;
            interfaceString[3] = null;

            if (sell)
                interfaceTextId[0] = -392;
            else
                interfaceTextId[0] = -391;

            interfaceTextId[1] = (short) (artefact + 159);

            interfaceTextId[2] = (short) (artefact + 194);

            if (sell)
                interfaceTextId[3] = -233;
            else if (!sell && res[0] >= artefacts_cost[artefact])
                interfaceTextId[3] = -234;
            else
                interfaceTextId[3] = -236;

            interfaceString[4] = (String) Globals.mStringArr.elementAt(284) + artefacts_cost[artefact];
        }
    }
}
