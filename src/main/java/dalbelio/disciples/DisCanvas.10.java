package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisCanvas
extends Canvas
implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam
{
    
	//---------
    public int userBarHeight = 50;
    
    public boolean artInt = false;
    
    //---------------------------------------------------------------    
    
    // For selling
    public boolean sell = true;
    public boolean exchange = true;
    public byte marketId = 0;
    public StringProcessor stringProc;    
    public byte selArt = 0;
    
    //---Current cursor actions-------------------------------------------
    public byte unitOnCursor = -1;
	public byte townOnCursor = -1;
	public byte objOnCursor = -1;
	public byte mineOnCursor = -1;
	public byte itemOnCursor = -1;
    
    //---Graphics-----------------------------------------------------------		
    ArmyController army;
    public boolean onTourney;
    public Image gameArtefacts;
    public Image userBarBufferImg = null;
    public Graphics userBarBufferGraphics;
    public Image topBarBufferImg = null;
    public Graphics topBarBufferGraphics;
    public Image softBarBufferImg = null;
    public Graphics softBarBufferGraphics;	
    // interface graphics     
    public Image userBarImg = null;
    public Image resIconsImg = null;
    public Image frameImg = null;    
    public Image inventoryImg = null;

    public byte[][] capitals;

    //---------------------------------------------------------------    
	public byte currentTown = -1;
    //---Game FSM------------------------------------------------------------	
	public byte currGameState = -1;
	public byte nextGameState = 0;
	public byte returnGameState = -1;
	public short toolTipStringId = -1;
    public short interfacePoints[];
    
    public static final byte[][] artefacts_at_market = {
	                            {0, 1, 3, 4, 5, 6, 7, 8, 9, 10},
	                            {0, 1, 11, 13, 15, 16, 17, 18, 19},
	                            {20, 21, 22, 23, 24, 25},
	                            {26, 27, 28, 29, 30, 31, 32, 33, 34}
                            };          
    
    //-----------------------------------------------------------------------
    
    public void drawArtIcon(Graphics g, int x, int y)
    {
        byte art;
        
        ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(ArmyController.instance.getId());	
        	
        g.setClip(x, y, inventoryImg.getHeight(), inventoryImg.getHeight());
        g.drawImage(inventoryImg, x - inventoryImg.getHeight(), y, 0);                                
        
        boolean canDraw = ((selArt < ac.slotcount) && (sell || exchange)) || ((selArt < artefacts_at_market[marketId].length) && !sell && !exchange);
        
        if (canDraw) {        
            // when only buying, selArt is an index in the artefacts_at_market table, not in the inventory
            if (sell || exchange) {
                art = ac.slot[selArt];
            } else {
                art = artefacts_at_market[marketId][selArt];
            }						
            
            // Check for not existant skin
            if (art > 20) art = 20;

            //drawfirst
            g.drawImage(inventoryImg, x - inventoryImg.getHeight() * 2, y, 0);
            //art
            g.setClip(x + 2, y + 2, 13, 13);
            g.drawImage(gameArtefacts, x + 2 - (art % 5) * 13, y - (art/5) * 13 + 2, 0);                
        }         
    }

    public void drawArtefacts(Graphics g, boolean onlytext)
    {        
        String s;
        
        ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(ArmyController.instance.getId());
        
        byte i;
        int x, y, offsetX, offsetY;                
        
        if (!onlytext) {
            drawInterface(g);
            
            x = 27; y = frameImg.getWidth() * 2 + 12 ;
            y = 135;
            x += 7;         
            for (i = 0; i < 35; i++) {			
                //drawfirst
                g.setClip(y + (i % 5) * 16 + 1, x + i/5 * 16 + 1, inventoryImg.getHeight(), inventoryImg.getHeight());
                
                // equipped artefacts get the highlighted cell background
                if (ac.isEquipped(i) || ac.isHandEquip(i)) g.drawImage(inventoryImg, y + (i % 5) * 16 + 1 - inventoryImg.getHeight() * 2, x + i/5 * 16 + 1, 0);
                    
                //drawsecond
                g.drawImage(inventoryImg, y + (i % 5) * 16 + 1 - inventoryImg.getHeight(), x + i/5 * 16 + 1, 0);
                
                //art
                if ((i) <= ac.slotcount - 1) {
                    int itemToDraw = ac.slot[i];
                    // Check for not existant art
                    if (itemToDraw > 20) itemToDraw = 20;           
                    offsetX = Globals.abs(itemToDraw % 5 * 13);
                    offsetY = Globals.abs(itemToDraw/5 * 13);
                    g.setClip(y + (i % 5) * 16 + 2, x + i/5 * 16 + 2, 15, 15);
                    g.drawImage(gameArtefacts, y + (i % 5) * 16 + 3 - offsetX, x + i/5 * 16 + 3 - offsetY, 0);
                }                                                    
            }              
            //drawselector
            if (artInt && (currGameState != 29) || exchange) {
                g.setClip(y + (selArt % 5) * 16 + 1, x + selArt/5 * 16 + 1, inventoryImg.getHeight(), inventoryImg.getHeight());
                g.drawImage(inventoryImg, y + (selArt % 5) * 16 + 1, x + selArt/5 * 16 + 1, 0);
            }
        }
        
        s = (String)Globals.mStringArr.elementAt(392);            
            
        // Print description of icon which is selected
        y = 306 - userBarHeight;
        if ((selArt < ac.slotcount) && artInt) {
            g.setClip(0, 0, 240, 320);

            s = Globals.mStringArr.elementAt(ac.slot[selArt] + 159) + "^" + 
                Globals.mStringArr.elementAt(286) + ac.counts[selArt];  
            stringProc.init(s, userBarImg.getWidth() - 16, userBarImg.getHeight(), (byte) 3);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 127, y);

        } else 
        {
            s = (String)Globals.mStringArr.elementAt(149);
            stringProc.init(s, userBarImg.getWidth() - 16, userBarImg.getHeight(), (byte) 3);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 127, y);
        }
    }

    public void drawArtefactsToSell(Graphics g)
    {        
        String s;        
        
        int i, x, y, offsetX, offsetY;
            
        drawInterface(g);
        
        x = 27; y = frameImg.getWidth() * 2 + 12 ;
        y = 135;
        x += 7;         
        for (i = 0; i < 35; i++) {			
            //drawfirst
            g.setClip(y + (i % 5) * 16 + 1, x + i/5 * 16 + 1, inventoryImg.getHeight(), inventoryImg.getHeight());                
                
            //drawsecond
            g.drawImage(inventoryImg, y + (i % 5) * 16 + 1 - inventoryImg.getHeight(), x + i/5 * 16 + 1, 0);
            
            //art
            if (i < artefacts_at_market[marketId].length) {
                int itemToDraw = artefacts_at_market[marketId][i];
                // Check for not existant art
                if (itemToDraw > 20) itemToDraw = 20;           
                offsetX = Globals.abs(itemToDraw % 5 * 13);
                offsetY = Globals.abs(itemToDraw/5 * 13);
                g.setClip(y + (i % 5) * 16 + 2, x + i/5 * 16 + 2, 15, 15);
                g.drawImage(gameArtefacts, y + (i % 5) * 16 + 3 - offsetX, x + i/5 * 16 + 3 - offsetY, 0);
            }                                                
        }                
        
        //drawselector
        g.setColor(0xFF0000);
        g.setClip(y + (selArt % 5) * 16 + 1, x + selArt/5 * 16 + 1, inventoryImg.getHeight(), inventoryImg.getHeight());
        g.drawImage(inventoryImg, y + (selArt % 5) * 16 + 1, x + selArt/5 * 16 + 1, 0);

        s = (String)Globals.mStringArr.elementAt(392);
        
        if (selArt < artefacts_at_market[marketId].length) {
            g.setClip(0, 0, 240, 320);                

            s = (String)Globals.mStringArr.elementAt(artefacts_at_market[marketId][selArt] + 159);
            stringProc.init(s, 120, 200, (byte) 2);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 130, 275);
        } else {
            s = (String)Globals.mStringArr.elementAt(149);
            stringProc.init(s, userBarImg.getWidth() - 10, userBarImg.getHeight(), (byte) 1);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 240 - userBarImg.getWidth() + 10, 306 - userBarImg.getHeight()/2 - 20);
        }
    }          
        
    public void exitLeader() {
        army.markArmy(capitals[currentTown][1]);
        ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(capitals[currentTown][1]);
        
        if (ac.movePoints == 0) {
            // Leader has no move points left
            nextGameState = 34;
            returnGameState = 19;
            toolTipStringId = -1455;
            return;
        } else if (Map.instance.isUnitOnCell(ac.x, ac.y + 1) != -1) {
            // Must free place for leader
            nextGameState = 34;
            returnGameState = 19;
            toolTipStringId = -1454;
            return;
        } else {
                ac.isInTownAdditionalCheck = false;

                toTarget(ac.x, (byte)(ac.y + 1));
                onTourney = true;            
                
                nextGameState = 2;
                
                capitals[currentTown][1] = -1;;									//герой вышел из города                            
        }
    }
    
    public void drawTooltip(Graphics g)
    {        
        drawInterface(g);
        drawUserBar(g);
        
        int item = army.item;

        int x = interfacePoints[0];
        int y = interfacePoints[1];

        if (item > -1) {            
            g.setClip(x, y, 10, 10);
            int itemToDraw = item;
            // Check for not existant skin
            if (itemToDraw > 20) itemToDraw = 20;           
            int offsetX = Globals.abs(itemToDraw % 5) * 13;
            int offsetY = Globals.abs(itemToDraw/5) * 13;
            
            g.drawImage(gameArtefacts, x - offsetX, y - offsetY, 0);
        } else {        
            g.setClip(x, y, 9, 9);
            g.drawImage(resIconsImg, x, y, 0);

            g.setClip(x + 3, y, 9, 9);
            g.drawImage(resIconsImg, x + 3, y, 0);

            g.setClip(x + 1, y - 2, 9, 9);                
            g.drawImage(resIconsImg, x + 1, y - 2, 0);
        }
    }

    public void fillRightUserBar(Graphics g)
    {
        int stringId = -1;
		if (townOnCursor != -1) 
			stringId = 301 + Map.instance.layer3[townOnCursor][3];
        if (unitOnCursor != -1 && unitOnCursor < ArmyController.instance.armyVector.size()) {
         ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(unitOnCursor);                    
	short unitType = army.battleUnits[ac.units[ac.leader] * 5 + 0];                              
	if (unitType >= 8 && unitType <= 14)
	stringId = 129 + (unitType - 8);
	if (unitType < 8)
	stringId = 85 + unitType;
	}
	if (mineOnCursor != -1)
	stringId = Map.instance.layer3[mineOnCursor][2] - 53 + 136;    
	if (objOnCursor != -1)      
			stringId = Map.instance.layer3[objOnCursor][2] - 53 + 136;        
	if (itemOnCursor != -1)
        if (Map.instance.mapItems[itemOnCursor][2] == 101)
        stringId = 145;
        else stringId = 144;
        
        if (stringId != -1) {
            boolean drawToBuffer = g == userBarBufferGraphics;
            int y = 0;
            if (!drawToBuffer) y += (306 - userBarHeight);
            stringProc.init(stringId, userBarImg.getWidth() - 16, userBarHeight - 1, (byte) 3);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 130, y);
        }
	}        
    //---------------------------------------------------------------
    
    public void drawTopBar()
	{            
		redrawTopBar(topBarBufferGraphics);
	}
    
    public void drawUserBar()
    {                        
        redrawUserBar(userBarBufferGraphics);
    }
    
    public void drawSoftBar(int left, int right)
    {
        redrawSoftBar(softBarBufferGraphics, left, right);
    }               
    
    public void drawTopBar(Graphics g)
	{
        g.setClip(0, 0, 240, 17);
        g.drawImage(topBarBufferImg, 0, 0, 0);
	}
    
    public void drawUserBar(Graphics g)
    {        
        if (userBarHeight == 0) return;
        
        int y = 306 - userBarHeight;
        g.setClip(0, y, 240, userBarHeight);
        g.drawImage(userBarBufferImg, 0, y, 0);
    }
    
    public void drawSoftBar(Graphics g)
    {
        int y = 306;                
        
        g.setClip(0, y, 240, 14);
        g.drawImage(softBarBufferImg, 0, y, 0);
    }

}
