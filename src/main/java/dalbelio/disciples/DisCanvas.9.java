package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisCanvas
        extends Canvas
        implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {

    public int userBarHeight = 50;
    private short[] menu;
    public byte menuLength = 0;
    private byte currentMenuItemIndex = 0;
    public StringProcessor stringProc;

    public byte id = -1;
    public byte selArt = 0;

    public byte cursorX = 0;
    public byte cursorY = 0;
    public byte cursorDir;
    public int cursorFloatX = 0;
    public int cursorFloatY = 0;
    public int cursorSpd = 0;
    public int cursorAcceleration = 120;
    public int cursorReleasedTicks = 0;
    public byte cursorType = 0;
    public byte unitOnCursor = -1;
    public byte townOnCursor = -1;
    public byte objOnCursor = -1;
    public byte mineOnCursor = -1;
    public byte itemOnCursor = -1;
    ArmyController army;
    public boolean cantScroll = false;
    public Image gameCursor;
    public Image gameArtefacts;
    public Graphics userBarBufferGraphics;
    public Graphics softBarBufferGraphics;
    public Image softBarImg = null;
    public Image artefactsBar = null;
    public Image userBarImg = null;
    public Image topBarImg = null;
    public Image resIconsImg = null;
    public Image inventoryImg = null;
    public int[] res;
    public byte[][] capitals;
    public byte currentTown = -1;
    public Map map;
    public byte currGameState = -1;
    public byte nextGameState = 0;
    public int gameStateTicks = 0;
    private byte cursorKeyPressed = 0;
    public Battle battle;
    public short[] interfaceAreas;
    public short[] interfacePoints;

    public void getCursorType() {
        cursorType = 0;
        townOnCursor = -1;
        objOnCursor = -1;
        mineOnCursor = -1;
        itemOnCursor = -1;
        unitOnCursor = -1;
        if (currGameState == 2) {
            byte tempId = -1;
            if ((townOnCursor = Map.instance.isTownBodyOnCell(cursorX, cursorY, true)) != -1) {
                cursorType = 8;
            } else if ((objOnCursor = Map.instance.isBuildingOnCell(cursorX, cursorY)) != -1) {
                cursorType = 1;
            } else if ((mineOnCursor = Map.instance.isMineOnCell(cursorX, cursorY)) != -1) {
                cursorType = 1;
            } else if ((tempId = townOnCursor = Map.instance.isTownOnCell(cursorX, cursorY)) != -1) {
                int armyIndex = capitals[Map.instance.layer3[tempId][5]][0];
                ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(armyIndex);
                if (ac.owner % 3 != 0) {
                    cursorType = 7;
                } else {
                    cursorType = (byte) (ArmyController.instance.currId == -1 ? 8 : 2);
                }
            }
            if ((itemOnCursor = Map.instance.isItemOnCell(cursorX, cursorY)) != -1) {
                cursorType = 1;
            } else if ((tempId = unitOnCursor = Map.instance.isUnitOnCell(cursorX, cursorY)) != -1) {
                ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(tempId);
                if (ac.owner == 0) {
                    cursorType = 1;
                }
                if (ac.owner != 0) {
                    cursorType = (byte) (ArmyController.instance.currId == -1 ? 1 : 7);
                }

                if (tempId == ArmyController.instance.currId) {
                    cursorType = 10;
                }
            } else if (ArmyController.instance.seeAround(cursorX, cursorY) != -1) {
                cursorType = 7;
            }
        }
        if (currGameState == 44) {
            cursorType = 9;
        }
    }

    public void drawCursor(Graphics g) {
        int x = map.getScreenXFloat(cursorFloatX) + 8;
        int y = map.getScreenYFloat(cursorFloatY) + 8;
        if (currGameState != 12 && currGameState != 15 && currGameState != 43) {
            if (x < 8 || (cantScroll && x == 8)) {
                x = 8;
                cursorType = 6;
            } else if (x > 232 || (cantScroll && x == 232)) {
                x = 231;
                cursorType = 4;
            } else if (y < 25 || (cantScroll && y == 25)) {
                y = 25;
                cursorType = 3;
            } else if (y > (17 + (map.screenHeight) - 8)
                    || (cantScroll && y == (17 + (map.screenHeight) - 8))) {
                y = (17 + (map.screenHeight) - 8) - 1;
                cursorType = 5;
            }
        }

        switch (cursorType) {
            case 0:
                {
                    if (currGameState == 43) {
                        x = x - 7;
                        y = y - 7;
                        ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(battle.army1);
                        byte id = ac.slot[ac.inhand[battle.currArtInhand]];
                        g.setClip(x, y, 13, 13);
                        g.drawImage(gameArtefacts, x - ((id) % 5) * 13, y - ((id) / 5) * 13, 0);

                    } else {
                        g.setClip(x, y, 15, 15);
                        g.drawImage(gameCursor, x, y, 0);
                    }
                    break;
                }

            case 1:
                {
                    x = x - (((gameStateTicks / 6) % 3));
                    y = y - (((gameStateTicks / 6) % 3));
                    g.setClip(x, y, 15, 15);
                    g.drawImage(gameCursor, x - 15, y, 0);
                    break;
                }
            case 2:
                {
                    x = x - 4;
                    y = y - 4;
                    g.setClip(x, y, 9, 8);
                    g.drawImage(gameCursor, x - 72, y, 0);

                    y = y - (((gameStateTicks / 6) % 3));
                    g.setClip(x, y + 9, 9, 7);
                    g.drawImage(gameCursor, x - 72, y + 9 - 8, 0);
                    break;
                }
            case 3:
                {
                    x = x - 4;
                    y = y - 8;
                    g.setClip(x, y, 9, 6);
                    g.drawImage(gameCursor, x - 30, y, 0);
                    if (cantScroll) {
                        y = y + 7;
                        g.setClip(x, y, 9, 9);
                        g.drawImage(gameCursor, x - 48, y, 0);
                    }
                    break;
                }
            case 4:
                {
                    x = x + 3;
                    y = y - 4;
                    g.setClip(x, y, 6, 9);
                    g.drawImage(gameCursor, x - 30, y - 6, 0);
                    if (cantScroll) {
                        x = x - 10;
                        g.setClip(x, y, 9, 9);
                        g.drawImage(gameCursor, x - 48, y, 0);
                    }
                    break;
                }

            case 5:
                {
                    x = x - 4;
                    y = y + 3;
                    g.setClip(x, y, 9, 6);
                    g.drawImage(gameCursor, x - 39, y, 0);
                    if (cantScroll) {
                        y = y - 10;
                        g.setClip(x, y, 9, 9);
                        g.drawImage(gameCursor, x - 48, y, 0);
                    }
                    break;
                }
            case 6:
                {
                    y = y - 4;
                    x = x - 8;
                    g.setClip(x, y, 6, 9);
                    g.drawImage(gameCursor, x - 39, y - 6, 0);
                    if (cantScroll) {
                        x = x + 7;
                        g.setClip(x, y, 9, 9);
                        g.drawImage(gameCursor, x - 48, y, 0);
                    }
                    break;
                }

            case 7:
                {
                    x = x - 7;
                    y = y - 7;
                    g.setClip(x, y, 15, 15);
                    g.drawImage(gameCursor, x - 15 * 3 - 12, y, 0);
                    break;
                }

            case 8:
                {
                    x = x - 7;
                    y = y - 6;
                    g.setClip(x, y, 15, 15);
                    g.drawImage(gameCursor, x - 15 * 5 - 6, y, 0);
                    break;
                }
            case 9:
                {
                    g.setClip(x, y, 15, 15);
                    g.drawImage(gameCursor, x - 15 * 6 - 6, y, 0);
                    break;
                }
            case 10:
                {
                    x = x - 3;
                    y = y - 4;
                    g.setClip(x, y, 7, 15);
                    g.drawImage(gameCursor, x - 15 * 7 - 6, y, 0);
                    break;
                }
        }

    }

    public void moveCursor() {
        if (cursorKeyPressed != 0) {
            cursorDir = cursorKeyPressed;
        } else {
            cursorSpd = 0;
        }
        // direction bits: 1 up, 2 right, 4 down, 8 left
        if ((cursorDir & 8) != 0) {
            cursorFloatX -= cursorSpd;
        }
        if ((cursorDir & 2) != 0) {
            cursorFloatX += cursorSpd;
        }
        if ((cursorDir & 1) != 0) {
            cursorFloatY -= cursorSpd;
        }
        if ((cursorDir & 4) != 0) {
            cursorFloatY += cursorSpd;
        }
        if (cursorSpd < 300) {
            cursorAcceleration = 360;
        } else {
            if (cursorSpd < 1000) {
                cursorAcceleration = 240;
            } else {
                cursorAcceleration = 120;
            }
        }
        boolean cursorKeyPress = (cursorKeyPressed != 0);
        if (!cursorKeyPress) {
            cursorReleasedTicks++;
        } else {
            cursorReleasedTicks = 0;
        }
        if (currGameState == 2) {
            cantScroll = false;
            if (cursorFloatX < 0) {
                cursorFloatX = 0;
                cursorSpd = 0;
                cantScroll = true;
            }
            if (cursorFloatY < 0) {
                cursorFloatY = 0;
                cursorSpd = 0;
                cantScroll = true;
            }
            if (cursorFloatX > (map.width - 1) * 10000) {
                cursorFloatX = (map.width - 1) * 10000;
                cursorSpd = 0;
                cantScroll = true;
            }
            if (cursorFloatY > (map.height - 1) * 10000) {
                cursorFloatY = (map.height - 1) * 10000;
                cursorSpd = 0;
                cantScroll = true;
            }
        } else {
            int x = cursorFloatX * 16 / 10000 - map.cameraX + 8;
            int y = cursorFloatY * 16 / 10000 - map.cameraY + 8;
            if (x < 0) {
                cursorFloatX = (map.cameraX - 8) * 10000 / 16;
            }
            if (y < 0) {
                cursorFloatY = (map.cameraY - 8) * 10000 / 16;
            }
            if (x > map.screenWidth) {
                cursorFloatX = (map.screenWidth + map.cameraX - 8) * 10000 / 16;
            }
            if (y > map.screenHeight) {
                cursorFloatY = (map.screenHeight + map.cameraY - 8) * 10000 / 16;
            }
        }
        cursorX = Globals.round(cursorFloatX);
        cursorY = Globals.round(cursorFloatY);
        if ((!cursorKeyPress) && (cursorSpd > 0)) {
            cursorSpd -= 750;
        }
        if ((!cursorKeyPress) && (cursorReleasedTicks > 4)) {
            cursorSpd = 0;

        }
        if (cursorSpd < 0) {
            cursorSpd = 0;
        }
        if (cursorSpd > 2500) {
            cursorSpd = 2500;
        }

    }

    public void redrawSoftBar(Graphics g, int left, int right) {
        boolean drawToBuffer = (g == softBarBufferGraphics);
        int x = 0, y = 0;
        if (!drawToBuffer) {
            y = 306;
        }
        g.setClip(0, y, 240, 14);
        g.drawImage(softBarImg, 0, y, 0);

        if (left != -1) {
            Globals.drawString(g, 5, y + 1, left);
        }
        if (right != -1) {
            int width = Globals.getStringWidth(right);
            Globals.drawString(g, 240 - width - 5, y + 1, right);
        }
    }

    public void drawSoftBar(Graphics g, int left, int right) {
        redrawSoftBar(g, left, right);
    }

    public void redrawTopBar(Graphics g) {
        int w;
        int x = 0;
        int iconOffsetX = 3;
        int iconOffsetY = 3;
        w = topBarImg.getWidth();
        iconOffsetX = iconOffsetY = 4;
        int textOffsetX = iconOffsetX + 9, textFieldWidth = w - textOffsetX - 1,
                textOffsetY = 3;
        for (int i = 0; i < 3; i++) {
            g.setClip(x, 0, w, 17);
            g.drawImage(topBarImg, x, 0, 0);
            g.setClip(x + iconOffsetX, iconOffsetY, 9, 9);
            g.drawImage(resIconsImg, x + iconOffsetX - 9 * i, iconOffsetY, 0);
            int textWidth = Globals.getIntegerStringWidth(res[i]);
            Globals.drawInteger(g, x + textOffsetX + (textFieldWidth - textWidth) / 2, textOffsetY, res[i]);
            x += w;
        }
    }

    public void redrawUserBar(Graphics g) {
        if (userBarHeight == 0) {
            return;
        }
        boolean drawToBuffer = (g == userBarBufferGraphics);
        int x = 0, y = 0;
        if (!drawToBuffer) {
            y = 306 - userBarHeight;
        }
        g.setClip(0, y, 240, userBarHeight);
        g.drawImage(userBarImg, 0, y, 0);
        g.drawImage(userBarImg, 240 - userBarImg.getWidth(), y, 0);
        if (currGameState == 2) {
            drawHeroInf(g);
            fillRightUserBar(g);
        }
        if ((nextGameState >= 19) && (nextGameState <= 33)) {
            x = 196;
            int nameId = Map.instance.layer3[capitals[currentTown][2]][3];
            int avatarId;
            String string;
            if (currentTown <= 2) {
                avatarId = 48;
                string = (String) Globals.mStringArr.elementAt(301 + nameId);
            } else {
                int armyIndex = capitals[currentTown][0];
                ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(armyIndex);
                avatarId = 49;
                string = (String) Globals.mStringArr.elementAt(301 + nameId) + "^" + (String) Globals.mStringArr.elementAt(336) + ":_" + (ac.leadership - 2 + 1);
            }
            Battle.instance.drawAvatar(g, x, y + 7, avatarId);
            stringProc.init(string, 72, 50, (byte) 2);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 128, y - 1);
        }

    }

    public void drawHeroInf(Graphics g) {
        boolean drawToBuffer = (g == userBarBufferGraphics);
        id = army.getId();
        if (id == -1) {
            return;
        }
        int owner = army.getOwner(id);
        if (owner != 0) {
            return;
        }
        ArmyCharacter ac = (ArmyCharacter) (ArmyCharacter) ArmyController.instance.armyVector.elementAt(ArmyController.instance.getId());
        int x = 8, y = 0;
        if (!drawToBuffer) {
            y = y + (306 - userBarHeight);
        }
        int unitType = army.battleUnits[ac.units[ac.leader] * 5 + 0];
        Battle.instance.drawAvatar(g, x, y + 7, unitType);
        x += 31 + 8;
        int textWidth = userBarImg.getWidth() - 36 - 8 - 4;
        String s = "";
        s = (String) Globals.mStringArr.elementAt(ac.heroName) + "^MP:_" + ac.movePoints + "/" + ac.maxMP(army.getOwner(), false);
        stringProc.init(s, textWidth, 50, (byte) 2);
        stringProc.drawCentered = true;
        stringProc.paintContent(g, x, y - 1);
    }

    public void drawMenu(Graphics g) {
        int menuHeight = menuLength * 12;
        int width = interfaceAreas[2];
        int x = interfaceAreas[0];
        int y = interfaceAreas[1];
        int i, stringWidth, offsetX;
        for (i = 0; i < menuLength; i++) {
            stringWidth = Globals.getStringWidth(menu[i]);
            offsetX = (width - stringWidth) / 2;
            Globals.drawString(g, x + offsetX, y, menu[i]);
            if (currentMenuItemIndex == i) {
                g.setClip(0, 0, 240, 320);
                g.drawRect(x + offsetX - 2, y - 1, stringWidth + 2, 12);
            }
            y += 12;
        }
    }

    public void drawOverlayedInt(Graphics g) {
        short x = interfacePoints[0];
        short y = interfacePoints[1];

        byte id = army.getCurrHeroArt(selArt);
        if (currGameState == 12 || currGameState == 42) {
            ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(battle.army1);
            if (battle.currArtInhand == -1) {
                return;
            }
            id = ac.slot[ac.inhand[battle.currArtInhand]];
        }
        g.setClip(x - 1, y - 1, 16, 16);
        g.drawImage(inventoryImg, x - inventoryImg.getHeight() - 1, y - 1, 0);

        if (army.isArtEquip(selArt)) {
            g.drawImage(inventoryImg, x - inventoryImg.getHeight() * 2 - 1, y - 1, 0);
        }
        g.setClip(x + 1, y + 1, 13, 13);
        g.drawImage(gameArtefacts, x - ((id) % 5) * 13 + 1, y - ((id) / 5) * 13 + 1, 0);
    }

    public void drawArtOnHero(Graphics g) {
        ArmyCharacter ac = (ArmyCharacter) (ArmyCharacter) army.armyVector.elementAt(ArmyController.instance.getId());
        int y = 306 - userBarHeight - artefactsBar.getHeight();
        for (byte i = 0; i < 6; i++) {
            g.setClip(i * 16, y, 16, artefactsBar.getHeight());
            g.drawImage(artefactsBar, i * 16, y, 0);
            if (ac.equip[i] != -1) {
                byte art = ac.slot[ac.equip[i]];
                g.setClip(i * 16 + 2, y + 4, 13, 13);
                g.drawImage(inventoryImg, i * 16 - inventoryImg.getHeight() * 2, y + 2, 0);
                g.drawImage(gameArtefacts, i * 16 + 2 - ((art) % 5) * 13, y + 4 - ((art) / 5) * 13, 0);
            }
        }
        g.setClip(96, y, 16, artefactsBar.getHeight());
        g.drawImage(artefactsBar, 80, y, 0);
    }

    public void drawArtInhand(Graphics g) {
        ArmyCharacter ac = (ArmyCharacter) (ArmyCharacter) army.armyVector.elementAt(ArmyController.instance.getId());
        int y = 306 - userBarHeight - artefactsBar.getHeight();
        int x = 224;
        for (byte i = 0; i < 2; i++) {
            g.setClip(x - i * 16, y, 16, artefactsBar.getHeight());
            g.drawImage(artefactsBar, x - i * 16, y, 0);
            if (i < ac.handcount && ac.inhand[i] != -1) {
                if (currGameState == 43 && i == battle.currArtInhand) {
                    continue;
                }
                byte art = ac.slot[ac.inhand[i]];
                g.setClip(x - i * 16 + 2, y + 4, 13, 13);
                g.drawImage(inventoryImg, x - i * 16 - inventoryImg.getHeight() * 2, y + 2, 0);
                g.drawImage(gameArtefacts, x - i * 16 + 2 - (art % 5) * 13, y + 4 - (art / 5) * 13, 0);
                if (currGameState == 42 && i == battle.currArtInhand) {
                    g.setColor(0xFFFFEF);
                    g.drawRect(x - i * 16 + 2, y + 4, 12, 12);
                }
            }
        }
        g.setClip(x - 32, y, 16, artefactsBar.getHeight());
        g.drawImage(artefactsBar, x - 64, y, 0);
    }

}
