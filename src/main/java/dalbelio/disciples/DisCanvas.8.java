package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisCanvas extends Canvas
        implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {

    public static byte LOAD_STEPS_IN_LOAD = 45;
    public static byte LOAD_STEPS_IN_GAME = 52;
    public byte loadingStep;
    public byte loadingStepsCount;
    private int currKey = 0;
    public boolean keyPress = false;
    private boolean preserveKey = false;
    private int keyPressedTicks = 0;
    private int keyPressedCode = 99999;
    public int userBarHeight = 50;
    private short[] menu;
    public byte menuLength = 0;
    private byte currentMenuItemIndex = 0;
    public boolean artInt = false;
    public boolean leader = false;
    public boolean sell = true;
    public boolean exchange = true;
    public int exchangeArmy;
    private byte magicTabIndex = 0;
    private int currentMagic;
    public boolean magicAlreadyResearchedToday;
    public Image briefingBevelImg;
    public Image mainBevelImg;
    public Image loadingImp;
    public Image loadingBar;
    public Image loadingPart;
    public byte gameStill = 1;
    public StringProcessor stringProc;
    public byte id = -1;
    public byte selUnit = -1;
    public byte selArt = 0;
    ArmyController army;
    public Graphics bufferGraphics;
    public Graphics userBarBufferGraphics;
    public Image bg = null;
    public int bgHeight = 80;
    public Image menuItemImg = null;
    public Image inventoryImg = null;
    public byte[][] capitals;
    public byte buildingSectionId = 0;
    public byte selectedBuildingIndex = 0;
    public byte currentTownId = -1;
    public byte currentTown = -1;
    public Image arrowImg = null;
    public Map map;
    public byte currGameState = -1;
    public byte nextGameState = 0;
    public byte returnGameState = -1;
    public Battle battle;
    public short toolTipStringId = -1;
    public String toolTipString = "";
    public short toolTipAvatarId = -1;
    public short[] interfaceAreas;
    public short[] interfaceTextId;
    public String[] interfaceString;
    public byte INTERFACE_ID = -1;
    public boolean hasSavedGame;
    public static final byte[] MAGIC_TYPE = {0, 0, 2, 0, 1, 0, 0, 2, 0, 0, 1, 3, 2, 1, 1};

    public void switchState() {
        switch (currGameState) {
            case 0:
                loadingBar = null;
                loadingImp = null;
                loadingPart = null;
                break;
            case 1:
                if (nextGameState != 6
                        && nextGameState != 5
                        && nextGameState != 9) {
                    mainBevelImg = null;
                    bg = null;
                    menuItemImg = null;
                }
                break;
            case 4:
                loadingBar = null;
                loadingImp = null;
                loadingPart = null;
                break;
            case 10:
                Midlet.quitApp();
                break;
            case 11:
                map.destroyMinimap();
                break;
            case 12:
                if (nextGameState == 2) {
                    battle.free();
                }
                break;
            case 17:
                if (nextGameState == 2) {
                    Battle.instance.free();
                    inventoryImg = null;
                }
                selUnit = -1;
                break;
            case 21:
                if (nextGameState == 19) {
                    arrowImg = null;
                }
                break;
            case 22:
                if (nextGameState == 19) {
                    Battle.instance.free();
                }
                selUnit = -1;
                break;
            case 30:
                inventoryImg = null;
                if (nextGameState != 31) {
                    exchange = false;
                }
                break;
            case 34:
            case 38:
            case 39:
            case 48:
            case 55:
                toolTipString = "";
                toolTipStringId = -1;
                toolTipAvatarId = -1;
                if (currGameState == 48 || currGameState == 55) {
                    briefingBevelImg = null;
                    map.draw();
                }
                if (currGameState == 39) {
                    userBarHeight = 50;
                }
                break;
            case 45:
                Map.instance.shaking = false;
                break;
            default:
                break;
        }
        ArmyCharacter armyCharacter;
        byte artefact;
        switch (nextGameState) {
            case 0:
                Globals.loadIntArray();
                loadingStep = -10;
                loadingStepsCount = LOAD_STEPS_IN_LOAD;
                if (loadingImp == null) {
                    loadingImp = Globals.loadImage(35);
                }
                if (loadingBar == null) {
                    loadingBar = Globals.loadImage(4);
                }
                if (loadingPart == null) {
                    loadingPart = Globals.loadImage(53);
                }
                break;
            case 1:
            case 8:
                try {
                    bg = Image.createImage("/splash.png");
                } catch (Exception e) {
                }
                if (menuItemImg == null) {
                    menuItemImg = Globals.loadImage(45);
                }
                if (mainBevelImg == null) {
                    mainBevelImg = Globals.loadImage(44);
                }
                currentMenuItemIndex = 0;
                menuLength = 0;
                menu[menuLength] = 68;
                menuLength++;
                if (hasSavedGame) {
                    menu[menuLength] = 69;
                    menuLength++;
                }
                if (currGameState == 5) {
                    currentMenuItemIndex = menuLength;
                }
                menu[menuLength] = 71;
                menuLength++;
                if (currGameState == 6) {
                    currentMenuItemIndex = menuLength;
                }
                menu[menuLength] = 72;
                menuLength++;
                if (currGameState == 9) {
                    currentMenuItemIndex = menuLength;
                }
                menu[menuLength] = 73;
                menuLength++;
                break;
            case 2:
                if (currGameState == 19) {
                    currentTown = -1;
                    currentTownId = -1;
                }
                drawTopBar();
                drawUserBar();
                drawSoftBar(60, 156);
                break;
            case 4:
                loadingStep = 0;
                loadingStepsCount = LOAD_STEPS_IN_GAME;
                if (loadingImp == null) {
                    loadingImp = Globals.loadImage(35);
                }
                if (loadingBar == null) {
                    loadingBar = Globals.loadImage(4);
                }
                if (loadingPart == null) {
                    loadingPart = Globals.loadImage(53);
                }
                break;
            case 5:
                try {
                    bg = Image.createImage("/splash.png");
                } catch (Exception e) {
                }
                returnGameState = 1;
                int clientHeight = 320 - bgHeight - 10 - 15 - 1 - 2 * 4;
                clientHeight = ((clientHeight / 10) * 10);
                stringProc = new StringProcessor(58, 124, clientHeight, (byte) 2);
                break;
            case 6:
                try {
                    bg = Image.createImage("/splash.png");
                } catch (Exception e) {
                }
                if (menuItemImg == null) {
                    menuItemImg = Globals.loadImage(45);
                }
                if (mainBevelImg == null) {
                    mainBevelImg = Globals.loadImage(44);
                }
                returnGameState = 1;
                clientHeight = 320 - bgHeight - 10 - 15 - 1 - 2 * 4;
                stringProc = new StringProcessor(59, 126, clientHeight, (byte) 3);
                break;
            case 9:
                clientHeight = 320 - bgHeight - 10 - 15 - 1 - 2 * 4;
                stringProc = new StringProcessor(57, 126, clientHeight, (byte) 3);
                break;
            case 11:
                map.initMinimap();
                break;
            case 13:
                INTERFACE_ID = 4;
                readInterface(INTERFACE_ID);
                {
                    interfaceString[0] = (String) (Globals.mStringArr.elementAt(146));
                    int currSel = army.item;
                    if (currSel != -1) {
                        interfaceString[0] = interfaceString[0] + "_" + (String) (Globals.mStringArr.elementAt(currSel + 159));
                    } else {
                        interfaceString[0] = interfaceString[0] + "_" + (String) (Globals.mStringArr.elementAt(147));
                    }
                    interfaceTextId[0] = 1001;
                }
                break;
            case 14:
                if (currGameState != 40 && currGameState != 15 && currGameState != 39) {
                    magicAlreadyResearchedToday = false;
                    INTERFACE_ID = 18;
                    readInterface(INTERFACE_ID);
                    interfaceTextId[0] = -1453;
                    id = army.getId();
                    army.initAI();
                }
                break;
            case 16:
                INTERFACE_ID = 12;
                readInterface(INTERFACE_ID);
                currentMenuItemIndex = 0;
                menuLength = 0;
                menu[menuLength] = 74;
                menuLength++;
                menu[menuLength] = 155;
                menuLength++;
                if (army.getId() != -1 && army.getOwner() == 0) {
                    menu[menuLength] = 157;
                    menuLength++;
                }
                exchangeArmy = army.isAlliedArmiesAround();
                if (exchangeArmy >= 0 || exchangeArmy == -2) {
                    menu[menuLength] = 435;
                    menuLength++;
                }
                if (currGameState == 34) {
                    currentMenuItemIndex = menuLength;
                }
                menu[menuLength] = 246;
                menuLength++;
                menu[menuLength] = 158;
                menuLength++;
                menu[menuLength] = 84;
                menuLength++;
                menu[menuLength] = 70;
                menuLength++;
                menu[menuLength] = 71;
                menuLength++;
                if (currGameState == 38) {
                    currentMenuItemIndex = menuLength;
                }
                menu[menuLength] = 73;
                menuLength++;
                break;
            case 17:
                returnGameState = currGameState;
                INTERFACE_ID = 2;
                readInterface(INTERFACE_ID);
                interfaceTextId[0] = -392;
                if (currGameState != 18 && currGameState != 41 && currGameState != 25) {
                    if (army.isMarked() && army.getOwner() == 0) {
                        Battle.instance.createArrays();
                        Battle.instance.army1 = army.getId();
                        Battle.instance.army2 = army.getId();
                        armyCharacter = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(ArmyController.instance.getId());
                        if (armyCharacter.leader != -1) {
                            Battle.instance.selectedUnitIndex = armyCharacter.leader;
                        }
                        Battle.instance.fillUserBar(userBarBufferGraphics, -1, true);
                        Battle.instance.drawUserBar();
                        if (Battle.instance.selectedUnitIndex > 6 || Battle.instance.selectedUnitIndex < 0) {
                            Battle.instance.selectedUnitIndex = 4;
                        }
                        if (currGameState == 2 || currGameState == 16) {
                            selArt = 0;
                            if (armyCharacter.leader != -1) {
                                Battle.instance.selectedUnitIndex = armyCharacter.leader;
                            } else {
                                Battle.instance.selectedUnitIndex = 4;
                            }
                            artInt = false;
                            exchange = false;
                            selUnit = -1;
                        }
                    } else {
                        nextGameState = 2;
                    }
                }
                if (inventoryImg == null) {
                    inventoryImg = Globals.loadImage(37);
                }
                break;
            case 18: {
                INTERFACE_ID = 20;
                readInterface(INTERFACE_ID);
                if (currGameState != 33 && currGameState != 39) {
                    returnGameState = currGameState;
                }
                int tempInt;
                if (currentTown != -1) {
                    tempInt = capitals[currentTown][1];
                } else {
                    tempInt = ArmyController.instance.getId();
                }
                if (tempInt != -1) {
                    ArmyCharacter tempCh = (ArmyCharacter) army.armyVector.elementAt(tempInt);
                    if (Battle.instance.selectedUnitIndex == tempCh.leader) {
                        leader = true;
                    } else {
                        leader = false;
                    }
                }
                break;
            }
            case 19:
                if (currGameState == 2 || currGameState == 12 || currGameState == 15 || currGameState == 39 || currGameState == 32) {
                    if (currentTownId == -1) {
                        break;
                    }
                    currentTown = Map.instance.layer3[currentTownId][5];
                    findLeaderInCapital(currentTownId);
                }
                currentMenuItemIndex = 0;
                if (currGameState == 24) {
                    currentMenuItemIndex = 1;
                }
                if (currGameState == 34) {
                    currentMenuItemIndex = 1;
                }
                if (currGameState == 35 || currGameState == 34 && capitals[0][3] == 0) {
                    currentMenuItemIndex = 2;
                }
                if (currGameState == 38) {
                    currentMenuItemIndex = 1;
                }
                menuLength = 0;
                menu[menuLength] = 242;
                menuLength++;
                if (capitals[currentTown][1] != -1) {
                    menu[menuLength] = 243;
                    menuLength++;
                    if (currGameState == 24) {
                        currentMenuItemIndex = 2;
                    }
                    if (currGameState == 35 || currGameState == 34 && capitals[0][3] == 0) {
                        currentMenuItemIndex = 3;
                    }
                    if (currGameState == 38) {
                        currentMenuItemIndex = 2;
                    }
                }
                if (currentTown < 2) {
                    menu[menuLength] = 244;
                    menuLength++;
                    menu[menuLength] = 245;
                    menuLength++;
                } else {
                    menu[menuLength] = 345;
                    menuLength++;
                }
                menu[menuLength] = 71;
                menuLength++;
                menu[menuLength] = 248;
                menuLength++;
                INTERFACE_ID = 8;
                readInterface(INTERFACE_ID);
                drawUserBar();
                break;
            case 21:
                if (currGameState == 24) {
                    selectedBuildingIndex = 0;
                }
                if (arrowImg == null) {
                    arrowImg = Globals.loadImage(0);
                }
                INTERFACE_ID = 7;
                readInterface(INTERFACE_ID);
                break;
            case 22:
                Battle.instance.army1 = capitals[currentTown][1];
                Battle.instance.army2 = capitals[currentTown][0];
                Battle.instance.createArrays();
                if (capitals[currentTown][1] == -1 && Battle.instance.selectedUnitIndex < 6) {
                    Battle.instance.selectedUnitIndex = 1;
                }
                if (capitals[currentTown][1] == -1) {
                    INTERFACE_ID = 11;
                    readInterface(INTERFACE_ID);
                }
                break;
            case 24:
                currentMenuItemIndex = 0;
                if (currGameState == 21) {
                    currentMenuItemIndex = (byte) (buildingSectionId - 1);
                }
                if (currentMenuItemIndex == -1) {
                    currentMenuItemIndex = 4;
                }
                menuLength = 0;
                menu[menuLength] = 249;
                menuLength++;
                menu[menuLength] = 250;
                menuLength++;
                menu[menuLength] = 251;
                menuLength++;
                menu[menuLength] = 252;
                menuLength++;
                menu[menuLength] = 253;
                menuLength++;
                menu[menuLength] = 248;
                menuLength++;
                INTERFACE_ID = 8;
                readInterface(INTERFACE_ID);
                break;
            case 25:
                armyCharacter = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(army.getId());
                artefact = army.getCurrHeroArt(selArt);
                INTERFACE_ID = 1;
                readInterface(INTERFACE_ID);
                interfaceTextId[0] = (short) (artefact + 159);
                interfaceTextId[1] = (short) (artefact + 194);
                break;
            case 26:
            case 28:
                currentMenuItemIndex = 0;
                menuLength = 4;
                INTERFACE_ID = 10;
                readInterface(INTERFACE_ID);
                break;
            case 29:
                INTERFACE_ID = 2;
                readInterface(INTERFACE_ID);
                interfaceTextId[0] = -392;
                break;
            case 30:
                INTERFACE_ID = 0;
                readInterface(INTERFACE_ID);
                if (inventoryImg == null) {
                    inventoryImg = Globals.loadImage(37);
                }
                if (currGameState == 31) {
                    break;
                }
                armyCharacter = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(army.getId());
                if (currGameState == 2) {
                    selArt = 0;
                    artInt = true;
                    sell = false;
                }
                break;
            case 31:
                INTERFACE_ID = 4;
                readInterface(INTERFACE_ID);
                if (exchange) {
                    interfaceTextId[0] = 1239;
                } else if (sell) {
                    interfaceTextId[0] = 1238;
                } else {
                    interfaceTextId[0] = 1237;
                }
                break;
            case 32:
                currentMenuItemIndex = 0;
                menuLength = 0;
                menu[menuLength] = 293;
                menuLength++;
                menu[menuLength] = 294;
                menuLength++;
                menu[menuLength] = 295;
                menuLength++;
                menu[menuLength] = 296;
                menuLength++;
                menu[menuLength] = 71;
                menuLength++;
                menu[menuLength] = 248;
                menuLength++;
                INTERFACE_ID = 5;
                readInterface(INTERFACE_ID);
                break;
            case 33: {
                if (currGameState == 22) {
                    currentMenuItemIndex = 0;
                }
                menuLength = 0;
                int tempIdx = Battle.instance.getAnotherFuckingIndex(Battle.instance.selectedUnitIndex);
                if (tempIdx != -1) {
                    if (Battle.instance.selectedUnitIndex / 6 == 0) {
                        armyCharacter = (ArmyCharacter) army.armyVector.elementAt(capitals[currentTown][1]);
                    } else {
                        armyCharacter = (ArmyCharacter) army.armyVector.elementAt(capitals[currentTown][0]);
                    }
                    menu[menuLength] = 291;
                    menuLength++;
                    menu[menuLength] = 287;
                    menuLength++;
                    menu[menuLength] = 288;
                    menuLength++;
                    if (armyCharacter.leader != Battle.instance.selectedUnitIndex % 6) {
                        menu[menuLength] = 289;
                        menuLength++;
                    }
                } else if (Battle.instance.selectedUnitIndex >= 6) {
                    menu[menuLength] = 282;
                    menuLength++;
                } else if (capitals[currentTown][1] != -1) {
                    nextGameState = currGameState;
                    break;
                } else {
                    menu[menuLength] = 283;
                    menuLength++;
                }
                menu[menuLength] = 248;
                menuLength++;
                INTERFACE_ID = 9;
                readInterface(INTERFACE_ID);
                break;
            }
            case 34:
            case 38:
                INTERFACE_ID = 18;
                readInterface(INTERFACE_ID);
                returnGameState = currGameState;
                break;
            case 35:
            case 36:
                if (currGameState == 19 || currGameState == 16) {
                    currentMenuItemIndex = 0;
                    magicTabIndex = 0;
                }
                menuLength = 3;
                INTERFACE_ID = 13;
                readInterface(INTERFACE_ID);
                break;
            case 39:
                if (toolTipAvatarId == -1) {
                    INTERFACE_ID = 14;
                    readInterface(INTERFACE_ID);
                } else {
                    INTERFACE_ID = 15;
                    readInterface(INTERFACE_ID);
                }
                if (toolTipString == "") {
                    if (toolTipStringId < 0) {
                        stringProc = new StringProcessor(-toolTipStringId % 1000, interfaceAreas[2] - 5, interfaceAreas[3], (byte) 3);
                    } else {
                        stringProc = new StringProcessor(toolTipStringId % 1000, interfaceAreas[2] - 5, interfaceAreas[3], (byte) 2);
                    }
                } else {
                    stringProc = new StringProcessor(toolTipString, interfaceAreas[2] - 5, interfaceAreas[3], (byte) 2);
                }
                break;
            case 40:
                INTERFACE_ID = 16;
                readInterface(INTERFACE_ID);
                currentMenuItemIndex = 0;
                menuLength = 0;
                for (byte i = 0; i < 5; i++) {
                    if (i < Battle.instance.availAbCount) {
                        menu[i] = (short) (Battle.instance.availAb[i] + 400);
                        menuLength++;
                    }
                }
                break;
            case 41:
                INTERFACE_ID = 3;
                readInterface(INTERFACE_ID);
                if (currGameState != 34) {
                    currentMenuItemIndex = 0;
                }
                menuLength = 0;
                artefact = army.getCurrHeroArt(selArt);
                menu[menuLength] = 290;
                menuLength++;
                armyCharacter = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(army.getId());
                if (artefact >= 20) {
                    menu[menuLength] = 247;
                    menuLength++;
                }
                if (armyCharacter.artefactType(artefact) == 7) {
                    menu[menuLength] = 428;
                    menuLength++;
                }
                if (armyCharacter.artefactType(artefact) == 0
                        || armyCharacter.artefactType(artefact) == 1
                        || armyCharacter.artefactType(artefact) == 2
                        || armyCharacter.artefactType(artefact) == 3
                        || armyCharacter.artefactType(artefact) == 4) {
                    if (!armyCharacter.isEquipped(selArt)) {
                        menu[menuLength] = 426;
                    } else {
                        menu[menuLength] = 427;
                    }
                    menuLength++;
                }
                if (armyCharacter.artefactType(artefact) == 5) {
                    if (!armyCharacter.isHandEquip(selArt)) {
                        menu[menuLength] = 430;
                    } else {
                        menu[menuLength] = 431;
                    }
                    menuLength++;
                }
                if (armyCharacter.artefactType(artefact) == 6) {
                    if (!armyCharacter.isHandEquip(selArt)) {
                        menu[menuLength] = 430;
                    } else {
                        menu[menuLength] = 431;
                    }
                    menuLength++;
                }
                if (armyCharacter.artefactType(artefact) == 7) {
                    if (!armyCharacter.isHandEquip(selArt)) {
                        menu[menuLength] = 430;
                    } else {
                        menu[menuLength] = 431;
                    }
                    menuLength++;
                }
                menu[menuLength] = 71;
                menuLength++;
                menu[menuLength] = 248;
                menuLength++;
                break;
            case 42:
                battle.drawLeftFrames = false;
                battle.drawRightFrames = false;
                battle.drawAnyFrames = false;
                if (battle.currArtInhand == -1) {
                    nextGameState = currGameState;
                    break;
                }
                armyCharacter = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(battle.army1);
                artefact = armyCharacter.slot[armyCharacter.inhand[battle.currArtInhand]];
                INTERFACE_ID = 1;
                readInterface(INTERFACE_ID);
                interfaceTextId[0] = (short) (artefact + 159);
                interfaceTextId[1] = (short) (artefact + 194);
                break;
            case 45: {
                byte magicType = MAGIC_TYPE[currentMagic];
                battle.frames[battle.HURT_INDEX + magicType + 4] = 0;
                battle.ticks[battle.HURT_INDEX + magicType + 4] = 0;
                if (magicType == 2 || magicType == 7 || magicType == 12) {
                    Map.instance.shaking = true;
                }
                break;
            }
            case 48:
            case 55: {
                if (briefingBevelImg == null) {
                    briefingBevelImg = Globals.loadImage(6);
                }
                INTERFACE_ID = 6;
                readInterface(INTERFACE_ID);
                bufferGraphics.setClip(0, 0, 240, 320);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                drawInterface(bufferGraphics);
                int tempX = briefingBevelImg.getWidth();
                bufferGraphics.setClip(0, 5, 240, 25);
                bufferGraphics.drawImage(briefingBevelImg, (240 - tempX) / 2, -2, 0);
                bufferGraphics.setClip(0, 295, 240, 20);
                bufferGraphics.drawImage(briefingBevelImg, (240 - tempX) / 2, 297, 0);
                if (nextGameState == 48) {
                    stringProc = new StringProcessor(toolTipStringId, interfaceAreas[2] - 5, interfaceAreas[3], (byte) 2);
                } else {
                    stringProc = new StringProcessor(toolTipString, interfaceAreas[2] - 5, interfaceAreas[3], (byte) 3);
                }
                break;
            }
            case 52:
                INTERFACE_ID = 19;
                readInterface(INTERFACE_ID);
                if (army.isMarked() && army.getOwner() == 0) {
                    Battle.instance.createArrays();
                    Battle.instance.army1 = army.getId();
                    Battle.instance.army2 = army.getId();
                    armyCharacter = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(ArmyController.instance.getId());
                    if (Battle.instance.selectedUnitIndex > 6 || Battle.instance.selectedUnitIndex < 0) {
                        Battle.instance.selectedUnitIndex = armyCharacter.leader;
                    }
                    Battle.instance.drawUserBar();
                } else {
                    nextGameState = 2;
                }
                break;
            case 53:
                INTERFACE_ID = 17;
                readInterface(INTERFACE_ID);
                returnGameState = 2;
                break;
            case 54:
                INTERFACE_ID = 21;
                readInterface(INTERFACE_ID);
                break;
            case 56:
                INTERFACE_ID = 12;
                readInterface(INTERFACE_ID);
                currentMenuItemIndex = 0;
                menuLength = 0;
                menu[menuLength] = 509;
                menuLength++;
                menu[menuLength] = 510;
                menuLength++;
                menu[menuLength] = 511;
                menuLength++;
                menu[menuLength] = 512;
                menuLength++;
                menu[menuLength] = 513;
                menuLength++;
                menu[menuLength] = 514;
                menuLength++;
                menu[menuLength] = 515;
                menuLength++;
                menu[menuLength] = 516;
                menuLength++;
                menu[menuLength] = 63;
                menuLength++;
                break;
            case 57:
                INTERFACE_ID = 12;
                readInterface(INTERFACE_ID);
                currentMenuItemIndex = 0;
                menuLength = 0;
                menu[menuLength] = 517;
                menuLength++;
                menu[menuLength] = 518;
                menuLength++;
                menu[menuLength] = 519;
                menuLength++;
                menu[menuLength] = 520;
                menuLength++;
                menu[menuLength] = 521;
                menuLength++;
                menu[menuLength] = 522;
                menuLength++;
                menu[menuLength] = 63;
                menuLength++;
                break;
            case 58:
                INTERFACE_ID = 12;
                readInterface(INTERFACE_ID);
                currentMenuItemIndex = 0;
                menuLength = 0;
                menu[menuLength] = 523;
                menuLength++;
                menu[menuLength] = 524;
                menuLength++;
                menu[menuLength] = 525;
                menuLength++;
                menu[menuLength] = 526;
                menuLength++;
                menu[menuLength] = 63;
                menuLength++;
                break;
            case 59:
                INTERFACE_ID = 12;
                readInterface(INTERFACE_ID);
                currentMenuItemIndex = 0;
                menuLength = 0;
                menu[menuLength] = 527;
                menuLength++;
                menu[menuLength] = 399;
                menuLength++;
                menu[menuLength] = 392;
                menuLength++;
                menu[menuLength] = 63;
                menuLength++;
                break;
            case 60:
                try {
                    bg = Image.createImage("/splash.png");
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        // key state survives only the switch between states 12 and 15
        if (!((currGameState == 12 && nextGameState == 15)
                || (currGameState == 15 && nextGameState == 12))) {
            keyPress = false;
            preserveKey = false;
            keyPressedTicks = 0;
            keyPressedCode = 99999;
            currKey = 0;
        }
        currGameState = nextGameState;
        gameStill = 1;
        System.gc();
    }
}
