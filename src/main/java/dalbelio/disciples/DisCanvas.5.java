package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisCanvas extends Canvas implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {

    //--- Main menu block
    private short[] menu;
    public byte menuLength = 0;
    private byte currentMenuItemIndex = 0;

    //--- Artefacts block
    /**
     * if true so we are in Artefacts interface
     */
    public boolean artInt = false;
    /**
     * if true so this market for sell things
     */
    public boolean sell = true;
    /**
     * if true so this market for exchange things
     */
    public boolean exchange = true;
    /**
     * id of market
     */
    public byte marketId = 0;
    /**
     * if true so army moves fast
     */
    public boolean fastMove = false;
    private int currentMagic, magicTargetId;
    /**
     * if Cursor ahs moved since last time on town this flag will be set to zero
     * and it will be incremented in town cycle.
     */
    public byte cursorHasJustMovedOnTown;
    public byte selArt = 0;
    public byte cursorX = 0;
    public byte cursorY = 0;
    public byte cursorDir;
    public int cursorSpd = 0;
    public int cursorAcceleration = 120;
    public int cursorReleasedTicks = 0;
    ArmyController army;
    public boolean onTourney;
    //--- Menu block
    public Image bg = null;
    public int bgHeight = 80;
    public Image menuItemImg = null;
    //--- Resources block
    public int res[];
    //--- Map blocks
    public byte capitals[][];
    public byte townsCount = 0;
    public byte currentTownId = -1;
    public Map map;
    public byte currGameState = -1;
    public byte nextGameState = 0;
    public byte returnGameState = -1;
    public byte confirmId = -1;
    private int oldKey, currKey;
    //--- Battle Block
    public Battle battle;
    //--- Tips block
    public short toolTipStringId = -1;
    public short toolTipAvatarId = -1;
    // cost of each artefact
    public static final short artefacts_cost[] = {
        150, 200, 400, 600, 300, 300, 300, 350, 450, 550, 300, 350, 300, 150, 200, 150, 250, 100, 150, 200, 200, 200, 200, 300, 300, 300, 400, 400, 400, 500, 500, 500, 600, 600, 600
    };
    // artefacts offered by each market
    public static final byte artefacts_at_market[][] = {
        {
            0, 1, 3, 4, 5, 6, 7, 8, 9, 10
        },
        {
            0, 1, 11, 13, 15, 16, 17, 18, 19
        },
        {
            20, 21, 22, 23, 24, 25
        },
        {
            26, 27, 28, 29, 30, 31, 32, 33, 34
        }
    };
    public static final byte MAGIC_TYPE[] = {0, 0, 2, 0, 1, 0, 0, 2, 0, 0, 1, 3, 2, 1, 1};

    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        int x = (240 - bg.getWidth()) / 2;
        int y = 9;
        y = 49;
        g.drawImage(bg, x, y, 0);

        g.fillRect(0, 120, 240, 200);
        int menuItemsCount = menuLength;
        int menuItemWidth = menuItemImg.getWidth();
        int menuItemHeight = menuItemImg.getHeight();

        int menuX = (240 - menuItemWidth) / 2;
        int menuH = menuItemsCount * (menuItemHeight + 3);
        int menuY = bgHeight + (320 - bgHeight - menuH) / 2;

        menuY += 10;
        y = menuY;

        for (int i = 0; i < menuItemsCount; i++) {
            int stringId = menu[i];
            g.setClip(menuX, y, menuItemWidth, menuItemHeight);
            if (i == currentMenuItemIndex) {
                g.setColor(0xF5EDDB);
            } else {
                g.setColor(0x8D9381);
            }
            g.fillRect(menuX, y, menuItemWidth, menuItemHeight);
            g.drawImage(menuItemImg, menuX, y, 0);

            x = (240 - Globals.getStringWidth(stringId)) / 2;

            int yOffset = (menuItemHeight - 10) / 2;
            yOffset++;//text is drawn one pixel lower than centered

            Globals.drawString(g, x, y + yOffset, stringId);

            y += menuItemHeight + 3;
        }
    }

    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case UP:
            case KEY_NUM2:
                cursorKeyPressed &= ~1;
                break;
            case LEFT:
            case KEY_NUM4:
                cursorKeyPressed &= ~8;
                break;
            case RIGHT:
            case KEY_NUM6:
                cursorKeyPressed &= ~2;
                break;
            case DOWN:
            case KEY_NUM8:
                cursorKeyPressed &= ~4;
                break;
            default:
                try {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            cursorKeyPressed &= ~1;
                            break;
                        case LEFT:
                            cursorKeyPressed &= ~8;
                            break;
                        case RIGHT:
                            cursorKeyPressed &= ~2;
                            break;
                        case DOWN:
                            cursorKeyPressed &= ~4;
                            break;
                    }
                } catch (Exception e) {
                }
                break;
        }
        // if the speed up button was pressed then reset it here
        fastMove = false;
        preserveKey = false;
        keyPressedTicks = 0;
        keyPress = false;
        keySkip = 0;
        currKey = 0;
        oldKey = 0;
    }
    public boolean keyPress = false;
    private boolean preserveKey = false;
    private int keyPressedTicks = 0;
    private int keyPressedCode = 99999;
    private int keySkip = 0;
    // held cursor directions: 1 up, 2 right, 4 down, 8 left
    private byte cursorKeyPressed = 0;

    public void keyPressed(int keyCode) {

        switch (keyCode) {
            case UP:
            case KEY_NUM2:
                cursorKeyPressed |= 1;
                break;
            case LEFT:
            case KEY_NUM4:
                cursorKeyPressed |= 8;
                break;
            case RIGHT:
            case KEY_NUM6:
                cursorKeyPressed |= 2;
                break;
            case DOWN:
            case KEY_NUM8:
                cursorKeyPressed |= 4;
                break;
            default:
                try {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            cursorKeyPressed |= 1;
                            break;
                        case LEFT:
                            cursorKeyPressed |= 8;
                            break;
                        case RIGHT:
                            cursorKeyPressed |= 2;
                            break;
                        case DOWN:
                            cursorKeyPressed |= 4;
                            break;
                    }
                } catch (Exception e) {
                }
                break;
        }

        keyPressedCode = keyCode;
        keyPress = true;

    }

    private void getPressedKey(int keyCode) {

        if (keyCode == 99999) {
            return;
        }
        // Process corresponding command
        switch (keyCode) {
            case KEY_NUM0:
                currKey = 10;
                break;
            case KEY_NUM1:
                currKey = 11;
                break;
            case KEY_NUM3:
                currKey = 13;
                break;
            case KEY_NUM7:
                currKey = 17;
                break;
            case KEY_NUM9:
                currKey = 19;
                break;
            case KEY_NUM2:
            case UP:
                currKey = 1;
                break;
            case KEY_NUM8:
            case DOWN:
                currKey = 3;
                break;
            case KEY_NUM4:
            case LEFT:
                currKey = 4;
                break;
            case KEY_NUM6:
            case RIGHT:
                currKey = 2;
                break;
            case KEY_STAR:
            case -6:
                currKey = 5;
                break;
            case KEY_POUND:
            case -7:
                currKey = 6;
                break;
            case KEY_NUM5:
            case FIRE:
                currKey = 9;
                break;
            default:// Get the game action for the current key
                try {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            currKey = 1;
                            break;
                        case DOWN:
                            currKey = 3;
                            break;
                        case LEFT:
                            currKey = 4;
                            break;
                        case RIGHT:
                            currKey = 2;
                            break;
                        case FIRE:
                            currKey = 9;
                            break;
                        default:
                            currKey = 0;
                            break;
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    private void preserveKeyForScroll() {
        preserveKey = true;
        currKey = oldKey;
        keySkip = 0;
    }

    private void preserveKey() {
        preserveKey = true;
        currKey = oldKey;
        keySkip = 0;
    }

    public void selectInterface() {
        if ((currentTownId = Map.instance.isTownBodyOnCell(cursorX, cursorY, true)) != -1) {
            if (army.getId() == -1) {
                int currTown = Map.instance.layer3[currentTownId][5];
                ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(capitals[currTown][0]);
                if (ac.owner % 3 == 0) {
                    nextGameState = 19;
                } else {
                    currentTownId = -1;
                }
                return;
            }
            army.unmarkArmy();
        }
        byte tmp = army.getId(cursorX, cursorY);
        if (tmp != -1 && army.getOwner(tmp) == 0) {
            if (army.getId() == tmp) {
                nextGameState = 17;
            } else {
                army.unmarkArmy();
                army.markArmy(tmp);
            }
        } else {
            if (army.isMarked()) {
                if (army.toAim(cursorX, cursorY)) {
                    ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(army.currId);
                    if (ac.movePoints == 0) {
                        return;
                    }
                    for (int i = 0; i < townsCount; i++) {
                        if (capitals[i][1] == army.currId) {
                            capitals[i][1] = -1;
                        }
                    }
                    onTourney = true;
                    ac.isInTownAdditionalCheck = false;
                } else {
                    toTarget(cursorX, cursorY);
                }
            }
        }
    }

    public void toTarget(byte x, byte y) {
        int i;
        if (Map.instance.isMineOnCell(x, y) != -1) {
            if (ArmyController.instance.DruidHero()) {
                army.setTarget((byte) 7);
                army.computePath(x, y);
            } else {
                returnGameState = 2;
                nextGameState = 39;
                toolTipStringId = -1394;
                toolTipAvatarId = -1;
            }
        } else if (Map.instance.isTownOnCell(x, y) != -1) {
            army.setTarget((byte) 3);
            army.computePath(x, y);
        } else if ((i = Map.instance.isBuildingOnCell(x, y)) != -1) {
            marketId = map.layer3[i][3];
            switch (map.layer3[i][2]) {
                case 0x38:
                    army.setTarget((byte) 5);
                    break;
                case 0x39:
                    army.setTarget((byte) 8);
                    break;
                case 0x3A:
                    army.setTarget((byte) 9);
                    break;
            }
            army.computePath(x, y);
        } else if (Map.instance.isItemOnCell(x, y) != -1) {
            army.setTarget((byte) 4);
            army.computePath(x, y);
        } else {
            int tmp = army.getId(x, y);
            if (tmp != -1) {
                army.setTarget((byte) 1);
                army.computePath(cursorX, cursorY);
            } else {
                army.setTarget((byte) 0);
                army.computePath(x, y);
            }
        }
    }

    public void cursorHandle(int currKey) {
        /* if a direction is held that the cursor is not moving in and more than
         * 4 ticks have passed since release, reset the cursor speed to zero. */
        if (((cursorKeyPressed & 1) != 0) && (cursorReleasedTicks > 4) && ((cursorDir & 1) == 0)) {
            cursorSpd = 0;
        }
        if (((cursorKeyPressed & 2) != 0) && (cursorReleasedTicks > 4) && ((cursorDir & 2) == 0)) {
            cursorSpd = 0;
        }
        if (((cursorKeyPressed & 4) != 0) && (cursorReleasedTicks > 4) && ((cursorDir & 4) == 0)) {
            cursorSpd = 0;
        }
        if (((cursorKeyPressed & 8) != 0) && (cursorReleasedTicks > 4) && ((cursorDir & 8) == 0)) {
            cursorSpd = 0;
        }
        if (cursorKeyPressed != 0) {
            cursorSpd += cursorAcceleration;
            cursorHasJustMovedOnTown = 0;
        }
    }

    public void artSelect(int keyCode) {
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(army.getId());
        switch (currKey) {
            case 1:
                if ((selArt / 5) > 0) {
                    selArt -= 5;
                }
                break;
            case 2:
                if ((selArt % 5) < 5) {
                    selArt++;
                }
                if (selArt > 34) {
                    selArt = 34;
                }
                break;
            case 3:
                if ((selArt / 5) < 6) {
                    selArt += 5;
                }
                break;
            case 4:
                if ((selArt % 5) > 0) {
                    selArt--;
                } else if (currGameState == 17) {
                    artInt = false;
                }
                break;
            case 9:
            case 5://OK
                if (currGameState == 17) {
                    nextGameState = 17;
                    if (selArt >= ac.slotcount) {
                        return;
                    }
                    nextGameState = 41;
                } else if (currGameState == 30//if Artefact Market
                        && ((selArt > -1 && selArt < ac.slotcount) || (!sell && !exchange)) && ((selArt > -1 && selArt < artefacts_at_market[marketId].length) || (sell || exchange))) {
                    if (exchange) {
                        army.sellArtifact(selArt);
                        nextGameState = 31;
                        return;
                    }
                    if (sell) {
                        toolTipStringId = -1438;
                        confirmId = 7;
                        nextGameState = 38;
                        return;
                    }
                    byte artId = artefacts_at_market[marketId][selArt];
                    if (res[army.getOwner() * 3] < artefacts_cost[artId]) {
                        toolTipStringId = -1387;
                        nextGameState = 34;
                        return;
                    }
                    toolTipStringId = -1439;
                    confirmId = 6;
                    nextGameState = 38;
                }
                break;
            case 10:
                if (currGameState == 17 && selArt < ac.slotcount) {
                    nextGameState = 25;
                }

            default:
                break;

        }

    }

    public void menuKeys(int currKey) {
        switch (currKey) {
            case 1:
                if (currentMenuItemIndex > 0) {
                    currentMenuItemIndex--;
                } else {
                    currentMenuItemIndex = (byte) (menuLength - 1);
                }
                break;
            case 3:
                if (currentMenuItemIndex < (byte) (menuLength - 1)) {
                    currentMenuItemIndex++;
                } else {
                    currentMenuItemIndex = 0;
                }
                break;
        }
    }

    public void useItem() {
        if (Battle.instance.getUnitType(Battle.instance.attackingUnitIndex) < 4) {
            battle.currArtInhand = -1;
            ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(battle.army1);
            if (ac.inhand[0] != -1) {
                battle.currArtInhand = 0;
            }
            if (ac.inhand[1] != -1) {
                battle.currArtInhand = 1;
            }
            if (battle.currArtInhand != -1) {
                nextGameState = 42;
            } else {
                currGameState = 12;
                toolTipStringId = -1449;
                nextGameState = 34;
            }
        } else {
            currGameState = 12;
            toolTipStringId = -1432;
            nextGameState = 34;

        }
    }

    public void applyMagic() {
        byte magicType = MAGIC_TYPE[currentMagic];
        ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(magicTargetId);
        for (int i = 0; i < 6; i++) {
            short unitIndex = ac.units[i];
            if (unitIndex != -1 && ArmyController.instance.battleUnits[unitIndex * 5 + 1] > 0) {
                switch (currentMagic) {
                    case 0:
                        ArmyController.instance.battleUnits[unitIndex * 5 + 4] |= 0x08;
                        break;
                    case 1:
                        ArmyController.instance.battleUnits[unitIndex * 5 + 4] |= 0x10;
                        break;
                    case 2:
                        battle.makeDamageGlobal(unitIndex, 25);
                        break;
                    case 4:
                        battle.makeDamageGlobal(unitIndex, -30);
                        break;
                    case 6:
                        ArmyController.instance.battleUnits[unitIndex * 5 + 4] |= 0x20;
                        break;
                    case 7:
                        battle.makeDamageGlobal(unitIndex, 75);
                        break;
                    case 8:
                        ArmyController.instance.battleUnits[unitIndex * 5 + 4] |= 0x80;
                        break;
                    case 9:
                        ArmyController.instance.battleUnits[unitIndex * 5 + 4] |= 0x40;
                        break;
                    case 10:
                        battle.makeDamageGlobal(unitIndex, -60);
                        break;
                    case 12:
                        battle.makeDamageGlobal(unitIndex, 125);
                        break;
                    case 13:
                        battle.makeDamageGlobal(unitIndex, -150);
                        break;

                }
            }
        }
        //spells that are not applied per unit of the target
        switch (currentMagic) {
            case 3:
                ac.movePoints += ac.maxMP(ac.owner, false) / 2;
                break;
            case 14:
                for (int n = 0; n < army.armyVector.size(); n++) {
                    ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(n);
                    if (ac.owner == 0) {
                        for (int i = 0; i < 6; i++) {
                            short unitIndex = ac.units[i];
                            if (unitIndex != -1 && ArmyController.instance.battleUnits[unitIndex * 5 + 1] > 0) {
                                battle.makeDamageGlobal(unitIndex, -80);
                            }
                        }
                    }
                }
                break;
        }
    }
}
