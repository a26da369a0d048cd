package dalbelio.disciples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class DisCanvas extends Canvas implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {
    // ////////////////////////////////////////////////////////////////////////
    // these vars are written to and read from the game save
    public boolean[] magicResearch;	    // true, when current player has this magic
    public boolean[] magicUsedToday;
    public boolean magicAlreadyResearchedToday;
    public boolean alreadyBuildToday;
    public byte currentLevel;
    public byte cursorX = 0; // cursor tile coordinates
    public byte cursorY = 0;
    public int cursorFloatX = 0; // cursor fixed-point coordinates
    public int cursorFloatY = 0;
    ArmyController army;	    // player army controller
    public int[] res;
    public byte[][] capitals;
    public Map map;
    public byte currGameState = -1;	// module that currently runs
    public byte nextGameState = 0;
    public short day;		    // current day of turn
    public Battle battle;
    public boolean hasSavedGame;
    // game save/load stuff
    public void saveRec(String name) {
        if (currentLevel == -1) {
            return;
        }

        try {
            byte[] bytes = null;
            ByteArrayOutputStream dataOutputStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(dataOutputStream);
            outputStream.writeByte(currentLevel);
            System.out.println("writed currentLevel = " + currentLevel);
            //research for current player
            for (int i = 0; i < 15; ++i) {
                outputStream.writeBoolean(magicResearch[i]);
            }
            //research today
            outputStream.writeBoolean(magicAlreadyResearchedToday);
            for (int i = 0; i < 15; ++i) {
                outputStream.writeBoolean(magicUsedToday[i]);
            }
            outputStream.writeBoolean(alreadyBuildToday);
            //cursors
            outputStream.writeInt(cursorFloatX);
            outputStream.writeInt(cursorFloatY);
            // resources
            for (int i = 0; i < 6; ++i) {
                outputStream.writeInt(res[i]);
            }
            // capitals
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 15; ++j) {
                    outputStream.writeByte(capitals[i][j]);
                }
            }
            outputStream.writeShort(day);
            // army controller
            outputStream.writeByte(army.currId);
            outputStream.writeInt(army.battleUnitsCount);
            for (int i = 0; i < (army.battleUnitsCount * 5); ++i) {
                outputStream.writeShort(army.battleUnits[i]);
            }
            //save map
            for (int i = 0; i < Map.instance.width; ++i) {
                for (int j = 0; j < Map.instance.height; ++j) {
                    outputStream.writeByte(Map.instance.tiles[i][j]);
                }
            }
            outputStream.writeByte(Map.instance.layer3Count);
            for (int i = 0; i < Map.instance.layer3Count; ++i) {
                for (int j = 0; j < 6; ++j) {
                    outputStream.writeByte(Map.instance.layer3[i][j]);
                }
            }
            // save map items
            outputStream.writeByte(Map.instance.mapItemsCount);
            for (int i = 0; i < Map.instance.mapItemsCount; ++i) {
                for (int j = 0; j < 5; ++j) {
                    outputStream.writeByte(Map.instance.mapItems[i][j]);
                }
            }
            // triggers
            outputStream.writeByte(Map.instance.triggersCount);
            for (int i = 0; i < Map.instance.triggersCount * 7; ++i) {
                outputStream.writeByte(Map.instance.triggers[i]);
            }
            // save army
            outputStream.writeByte((byte) army.armyVector.size());
            for (int i = 0; i < army.armyVector.size(); ++i) {
                ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(i);
                outputStream.writeByte(ac.movePoints);
                outputStream.writeByte(ac.vision);
                outputStream.writeByte(ac.x);
                outputStream.writeByte(ac.y);
                outputStream.writeByte(ac.owner);
                outputStream.writeByte(ac.leader);
                outputStream.writeByte(ac.leadership);
                outputStream.writeBoolean(ac.visible);
                outputStream.writeByte(ac.id);
                // units
                for (int j = 0; j < 6; ++j) {
                    outputStream.writeShort(ac.units[j]);
                }
                outputStream.writeByte(ac.heroName);
                // hero abilities
                for (int j = 0; j < 14; ++j) {
                    outputStream.writeBoolean(ac.abilities[j]);
                }

                // hero items
                for (int j = 0; j < 64; ++j) {
                    outputStream.writeByte(ac.slot[j]);
                }
                // put items
                for (int j = 0; j < 2; ++j) {
                    outputStream.writeByte(ac.inhand[j]);
                }
                outputStream.writeByte(ac.handcount);
                // items counts
                for (int j = 0; j < 64; ++j) {
                    outputStream.writeByte(ac.counts[j]);
                }
                // equipment
                for (int j = 0; j < 6; ++j) {
                    outputStream.writeByte(ac.equip[j]);
                }
                outputStream.writeByte(ac.slotcount);
                System.out.println("writing armyCharacter #" + i + " complete");
            }
            hasSavedGame = true;

            System.out.println("Testing...");
            if (testName(name)) {
            }
            System.out.println("Opening...");
            RecordStore mRS = RecordStore.openRecordStore(name, true);
            bytes = dataOutputStream.toByteArray();

            outputStream.close();
            if (mRS.getNumRecords() == 0) {
                mRS.addRecord(bytes, 0, bytes.length);
            } else {
                mRS.setRecord(1, bytes, 0, bytes.length);	// overwrite the existing record
            }
            mRS.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public boolean checkSavedGame() {
        try {
            RecordStore mRS = RecordStore.openRecordStore("dis", false);
            if (mRS.getNumRecords() == 0) {
                mRS.closeRecordStore();
                return false;
            }
            mRS.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean loadRec(String name, boolean loadOnlyCurrentLevel) {
        boolean result = true;
        try {
            RecordStore mRS = RecordStore.openRecordStore(name, false);
            System.out.println(mRS.getName());
            try {
                byte[] bytes = mRS.getRecord(1);
                ByteArrayInputStream dataInputStream = new ByteArrayInputStream(bytes);
                DataInputStream inputStream = new DataInputStream(dataInputStream);
                currentLevel = inputStream.readByte();
                if (!loadOnlyCurrentLevel) {
                    //research for current player
                    for (int i = 0; i < 15; ++i) {
                        magicResearch[i] = inputStream.readBoolean();
                    }
                    //research today
                    magicAlreadyResearchedToday = inputStream.readBoolean();
                    for (int i = 0; i < 15; ++i) {
                        magicUsedToday[i] = inputStream.readBoolean();
                    }
                    alreadyBuildToday = inputStream.readBoolean();
                    //cursors
                    cursorFloatX = inputStream.readInt();
                    cursorFloatY = inputStream.readInt();
                    cursorX = (byte) (cursorFloatX / 10000);
                    cursorY = (byte) (cursorFloatY / 10000);
                    // move the camera step by step towards the cursor
                    for (int i = 0; i < 50; ++i) {
                        int x = map.getScreenX(cursorX);
                        int y = map.getScreenY(cursorY);
                        map.moveCamera(x, y, true);
                    }
                    // resources
                    for (int i = 0; i < 6; ++i) {
                        res[i] = inputStream.readInt();
                    }
                    // capitals
                    for (int i = 0; i < 8; ++i) {
                        for (int j = 0; j < 15; ++j) {
                            capitals[i][j] = inputStream.readByte();
                        }
                    }
                    day = inputStream.readShort();
                    // army controller
                    army.currId = inputStream.readByte();
                    army.battleUnitsCount = inputStream.readInt();
                    for (int i = 0; i < (army.battleUnitsCount * 5); ++i) {
                        army.battleUnits[i] = inputStream.readShort();
                    }
                    //load map
                    for (int i = 0; i < Map.instance.width; ++i) {
                        for (int j = 0; j < Map.instance.height; ++j) {
                            Map.instance.tiles[i][j] = inputStream.readByte();
                        }
                    }
                    Map.instance.layer3Count = inputStream.readByte();
                    Map.instance.layer3 = new byte[Map.instance.layer3Count][6];
                    for (int i = 0; i < Map.instance.layer3Count; ++i) {
                        for (int j = 0; j < 6; ++j) {
                            Map.instance.layer3[i][j] = inputStream.readByte();
                        }
                    }
                    // load map items
                    Map.instance.mapItemsCount = inputStream.readByte();
                    Map.instance.mapItems = new byte[Map.instance.mapItemsCount][5];
                    for (int i = 0; i < Map.instance.mapItemsCount; ++i) {
                        for (int j = 0; j < 5; ++j) {
                            Map.instance.mapItems[i][j] = inputStream.readByte();
                        }
                    }
                    // triggers
                    Map.instance.triggersCount = inputStream.readByte();
                    for (int i = 0; i < Map.instance.triggersCount * 7; ++i) {
                        Map.instance.triggers[i] = inputStream.readByte();
                    }
                    // load army
                    army.armyVector.removeAllElements();
                    int armyVectorSize = inputStream.readByte();
                    for (int i = 0; i < armyVectorSize; ++i) {
                        ArmyCharacter ac = new ArmyCharacter();
                        ac.movePoints = inputStream.readByte();
                        ac.vision = inputStream.readByte();
                        ac.x = inputStream.readByte();
                        ac.y = inputStream.readByte();
                        // tile center in pixels
                        ac.globalX = ac.x * 16 + 8;
                        ac.globalY = ac.y * 16 + 8;
                        ac.owner = inputStream.readByte();
                        ac.leader = inputStream.readByte();
                        ac.leadership = inputStream.readByte();
                        ac.visible = inputStream.readBoolean();
                        ac.id = inputStream.readByte();
                        // units
                        for (int j = 0; j < 6; ++j) {
                            ac.units[j] = inputStream.readShort();
                        }
                        ac.heroName = inputStream.readByte();
                        // hero abilities
                        for (int j = 0; j < 14; ++j) {
                            ac.abilities[j] = inputStream.readBoolean();
                        }
                        // hero items
                        for (int j = 0; j < 64; ++j) {
                            ac.slot[j] = inputStream.readByte();
                        }
                        // put items
                        for (int j = 0; j < 2; ++j) {
                            ac.inhand[j] = inputStream.readByte();
                        }
                        ac.handcount = inputStream.readByte();
                        // items counts
                        for (int j = 0; j < 64; ++j) {
                            ac.counts[j] = inputStream.readByte();
                        }
                        // equipment
                        for (int j = 0; j < 6; ++j) {
                            ac.equip[j] = inputStream.readByte();
                        }
                        ac.slotcount = inputStream.readByte();
                        army.armyVector.addElement(ac);
                    }
                    Map.instance.findTownArmies();
                    army.calculateSequence();
                }
                inputStream.close();
                dataInputStream.close();
                bytes = null;
            } catch (Exception e1) {
                result = false;
            }
            mRS.closeRecordStore();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////
    boolean testName(String Name) {	// does a record store with this name exist?
        String[] mRS_Adress = RecordStore.listRecordStores();
        if (mRS_Adress != null) {
            for (int i = 0; i < mRS_Adress.length; ++i) {
                if (Name.compareTo(mRS_Adress[i]) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void checkOnDayTriggers() {
        for (int i = 0; i < Map.instance.triggersCount; ++i) {
            byte trigType = Map.instance.triggers[i * 7 + 1];
            byte activation = Map.instance.triggers[i * 7 + 3];
            if ((trigType == 0) && (activation != 0)) {
                byte triggerParamb = Map.instance.triggers[i * 7 + 4];
                if (triggerParamb == day) {	// trigger fires on this day
                    currGameState = nextGameState;
                    byte trap = Map.instance.triggers[i * 7 + 2];
                    ArmyController.instance.activateTrigger(trap);
                    Map.instance.triggers[i * 7 + 3] = 0;	// disable trigger, cz it was called
                }
            }
        }
    }

    public void healNeutralsALittle() {
        for (int i = 0; i < army.armyVector.size(); ++i) {
            ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(i);
            if (ac.owner % 3 == 2) {
                for (int j = 0; j < 6; ++j) {
                    battle.makeDamageGlobal(ac.units[j], -3);
                }
            }
        }
    }
    // ////////////////////////////////////////////////////////////////////////
}
