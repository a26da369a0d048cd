package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;

public class DisCanvas extends Canvas implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam
{		
	private short[] menu;
	private byte currentMenuItemIndex = 0;
	public boolean artInt = false;
	public boolean sell = true;
	public boolean exchange = true;
	public int exchangeArmy;
	public byte  abGet = -1;
	public boolean fastMove = false;
	public boolean castScroll = false;
	private byte magicTabIndex = 0;
	private int currentMagic;
	private int magicTargetId;
	public boolean[]  magicResearch;
	public boolean[]  magicUsedToday;
	public boolean magicAlreadyResearchedToday;
	public boolean alreadyBuildToday;
	public byte currentLevel;
	
	public byte    gameStill = 1;
	public StringProcessor stringProc;		
	public byte	selUnit = -1;
	public byte selArt = 0;
	
	public byte cursorX = 0;
	public byte cursorY = 0;
	public int cursorFloatX = 0;
	public int cursorFloatY = 0;
	ArmyController army;
	public boolean onTourney;
	public boolean wantToStop = false;
	public int[] 	res;     
	public byte[][]  capitals;
	public byte		townsCount = 0;
	public byte		buildingSectionId = 0;
	public byte 	selectedBuildingIndex = 0;
	public byte		currentTownId = -1;
	public byte		currentTown = -1;
	public Map map;
	public byte		    currGameState = -1;
	public byte		    nextGameState = 0;
	public byte		    returnGameState = -1;			
	public byte confirmId = -1;
	public byte nextTriggerId = -1;
	public boolean nextGameStateChanged;
	
	private int oldKey = 0;
	private int currKey = 0;
	public boolean keyPress = false;
	private boolean	preserveKey = false;
	private int	keyPressedTicks = 0;
	private int keyPressedCode = 99999;
	public Battle battle;
	public int tempBattleUnitIndex = -1;
	public short toolTipStringId = -1;
	public String toolTipString = "";
	public short toolTipAvatarId = -1;
	public short[] interfaceTextId;
	public boolean loadGame = false;
	
	/// data
	public static final byte[] UNITS_TYPE_START = {15,19,23,26,29,33,36,39};
	public static final byte[] BUILDING_TYPE_START = {1,3,6,9,11,3,6,9,11};
	public static final byte[] BUILDING_TYPE_COUNT = {2,3,3,2,2,3,2,2,2};
	
	public static final short[] BUILDING_COST =    {150,300,200,500,1000, 200,500,1000, 200,500, 250,750};
	public static final short[] UPGRADE_TOWN_COST = {125,250,500,750};
	public static final short[] UNITS_COST = {500,500,300, 500, 50,60,40, 50};
	
	public static final int[] magicAvailable = {1,2,3,4,5,5};
		
	// two values per spell: first taken from res[1], second from res[2]
	public static final short[] magicCastCost = {100, 0, 100, 0, 100, 0,
											   200, 0, 200, 0, 200, 0,
											   200, 100,250, 100,200,100, 
											   250, 150,250, 150,250,150,
											   400, 200,400, 200,
											   450, 250};	
	public static final short[] magicResearchCost = {200, 0, 200, 0, 200, 0,
			   										400, 0, 400, 0, 400, 0,
			   		   								400, 200,500, 200,400,200,
			   		   								500, 300,500, 300,500,300,
			   		   								800, 400,800, 400,
			   		   								900, 450};		
		
	
	public void keyProcess(int keyCode)
	{
		if(!keyPress)
			return;
	
		getPressedKey(keyCode);
		
		if(currKey != 0)
			oldKey = currKey;				
			
		keyPressedCode = 99999;		
				
		switch(currGameState)
		{	
			case 1:
				menuKeys(currKey);
				switch(currKey)
				{
					case 5:
					case 9:
						switch(menu[currentMenuItemIndex])
						{
							case 68:
								currentLevel = 0;
								nextGameState = 4;
								break;
								
							case 69:
								nextGameState = 4;
								loadGame = true;
								break;
								
							case 71:
								nextGameState = 5;
								break;
							case 72:
								nextGameState = 6;
								break;
							case 73:
								nextGameState = 9;
								break;
						}
						break;
					case 6:
						nextGameState = 9;
						break;					
				}
				break;
				
			case 2:
				cursorHandle(currKey);
				switch(currKey)
				{
					case 5:
					{
						if(onTourney)
						{
							fastMove = true;
						}
						else
						{
							nextGameState = 16;
						}	
					} break;		
					case 6:
					{
						if(onTourney)
							break;
						ArmyController.instance.findNextHero((byte)0);
					} break;
					case 9:
					{
						if(onTourney)
							wantToStop = true;
						else
							selectInterface();
					} break;				
					case 10:			
					{
						if(onTourney)
							break;
						nextGameState = 11;
					} break;
					case 11:
					{
						currentTownId = capitals[0][2];
						nextGameState = 19;
					} break;
					case 13:
					{						
						if(onTourney || army.pathLength <= 0)
							break;	
					
						if(army.getId(army.armyDistX,army.armyDistY) == army.getId() || !army.isMarked()) 
							break;								
						
						if(army.toAim(army.armyDistX,army.armyDistY))
						{
						   	ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(army.currId);
							if(ac.movePoints == 0)
								return;																		
							
							// the army leaves any town it was standing in
							for(int i = 0 ; i < townsCount ; i++)								
							{
								if(capitals[i][1] == army.currId)
									 capitals[i][1] = -1;
							}
							onTourney = true;
							ac.isInTownAdditionalCheck = false;
							return;
						}
						else
							toTarget(army.armyDistX,army.armyDistY);							
					} break;	
					case 19:
					{												
						if(onTourney)
							break;
						nextGameState = 14;
					} break;
				}
				break;

            case 5:
            case 39:
            case 48:
            case 55:
                switch(currKey)
                {
                    case 1:
                        if(keyPressedTicks >= 48)
                            stringProc.scrollUp(4);
                        if(keyPressedTicks < 48 && keyPressedTicks > 12)
                            stringProc.scrollUp(2);
                        if(keyPressedTicks == 0)
                            stringProc.scrollUp(10);
                        preserveKeyForScroll();
                        break;
                    case 3:
                        if(keyPressedTicks >= 48)
                            stringProc.scrollDown(4);
                        if(keyPressedTicks < 48 && keyPressedTicks > 12)
                            stringProc.scrollDown(2);
                        if(keyPressedTicks == 0)
                            stringProc.scrollDown(10);
                        preserveKeyForScroll();
                        break;
                    case 5:
                    case 6:
                    case 9:
						if(returnGameState == 4 && currentLevel == 6)
						{ 
							nextGameState = 6;
						}
						else
						{ 
							nextGameState = returnGameState;
							if(nextTriggerId != -1)
							{ 
								switchState();
								ArmyController.instance.activateTrigger(nextTriggerId);
							}
						}
						break;
                }
                break;

			case 6:
                switch (currKey)
                {
                    case 5:
                    case 6:
                    case 9:
                        nextGameState = returnGameState;
                        break;
                }
                break;
            
			case 9:
                switch (currKey)
                {
                    case 5:
                    case 9:
                        Midlet.quitApp();
                        break;
                    case 6:
	                    nextGameState = 1;
	                    break;
                }
                break;
                                 
            case 10:
                switch (currKey)
                {
                    case 5:
                    case 6:
                    case 9:
                        nextGameState = -1;
                        break;
                }
                break;
            
            case 11:
            	cursorHandle(currKey);
            	switch(currKey)
				{
					case 5:
					case 6:
					case 9:
					case 10:
						nextGameState = 2;
						break;
				}
				if(currKey != 0)
				{
				}
				break;
				
			case 12:						
				battle.battleKeyProcess(currKey);
				break;
				
			case 13:
				nextGameState = 2;
				break;
				
			case 15:
				cursorHandle(currKey);
				break;
                            
			case 16:
				menuKeys(currKey);
				switch(currKey)
				{
					case 5:
					case 9:
						switch(menu[currentMenuItemIndex])
						{
							case 70:
								saveRec("dis");
								nextGameState = 2;
								break;
								
							case 71:
								confirmId = 8;
								toolTipStringId = -1443;
								nextGameState = 56;
								break;
								
							case 73:
								confirmId = 8;
								toolTipStringId = -1443;
								nextGameState = 38;								
								break;
								
							case 74:
								nextGameState = 2;
								break;
								
							case 84:
								toolTipStringId = (short)(51 + currentLevel);
								nextTriggerId = -1;
								returnGameState = 2;
								nextGameState = 39;
								break;
								
							case 155:
								nextGameState = 14;
								break;
								
							case 157:
								nextGameState = 17;
								break;
								
							case 158:
								nextGameState = 11;
								break;
								
							case 246:
							{	
								if(capitals[0][3] == 0)
								{
									toolTipStringId = -1422;
									nextGameState = 34;
								}
								else
									nextGameState = 36;
							} break;	
							
							case 435:
							{							
								if(exchangeArmy != -2)
								{
									this.exchange = true;   
									nextGameState = 30;
								}
								else
								{
									toolTipStringId = -1437;
									nextGameState = 34;
								}								 
							} break;
						}
						break;
					case 6:
						nextGameState = 2;
						break;
				}
				break;
				
			case 17:
				switch(currKey)
				{
					case 5:
					case 9:
						if(selUnit == -1 || selUnit != Battle.instance.selectedUnitIndex)
							break;
						nextGameState = 18;
						break;
					case 6:
						nextGameState = 2;
						break;
					case 10:
					{
						ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(ArmyController.instance.getId());
						if(!artInt)
						{
							if(ac.units[Battle.instance.selectedUnitIndex] != -1)
								nextGameState = 18;
						}
						else
						{
							if(selArt < ac.slotcount)
								nextGameState = 25;
						}
					} break;
				}
				if(!artInt)
					Battle.instance.asKey(currKey);
				else
					artSelect(currKey);
				break;
				
			case 18:
				battle.battleInfKeyProcess(currKey);
				break;
												
			case 19:
				menuKeys(currKey);
				switch(currKey)
				{					
					case 5:
					case 9:
						switch(menu[currentMenuItemIndex])
						{
							case 71:
								nextGameState = 57;
								break;
								
							case 242:							
								nextGameState = 22;
								break;
								
							case 243:
								exitLeader();
								break;																									
								
							case 244:
								nextGameState = 24;
								break;									
								
							case 245:
								if(capitals[0][3] == 0)
								{
									toolTipStringId = -1422;
									nextGameState = 34;
								}
								else
									nextGameState = 35;
								break;
								
							case 248:							
								nextGameState = 2;
								break;
								
							case 345:
							{
								int armyIndex = capitals[currentTown][0];
								ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(armyIndex);
								if(ac.leadership >= 6)
								{
									toolTipStringId = -1350;
									nextGameState = 34;
								}
								else
								{									
							  		armyIndex = capitals[currentTown][0];
							  		ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(armyIndex);
							  		confirmId = (byte)1;
							  		toolTipStringId = (short)(-(346 + (ac.leadership-2))-1000); 
								  	nextGameState = 38;									
								} 		                                     
							} break;
						}
						break;
											
					case 6:
					case 11:
						nextGameState = 2;
				        break;
				}
				break;
				
			case 21:
				switch(currKey)
				{					
					case 1:
						selectedBuildingIndex--;
						if(selectedBuildingIndex < 0)
							selectedBuildingIndex = (byte) (BUILDING_TYPE_COUNT[buildingSectionId]-1);
						break;
					case 3:
						selectedBuildingIndex++;
						if(selectedBuildingIndex > (BUILDING_TYPE_COUNT[buildingSectionId]-1))
							selectedBuildingIndex = 0;
						break;
										
					case 5:
					case 9:
					{
						int buildingId = BUILDING_TYPE_START[buildingSectionId]+selectedBuildingIndex-1;
						
						if(capitals[0][3+buildingId] == 0)
						{
						    if (alreadyBuildToday)
						    {
						        toolTipStringId = -1441;
								nextGameState = 34;
						    }
						    else
						    {
                                // the previous building of the section has to be built first
                                boolean cannotBuildAdv = (buildingSectionId != 0 && selectedBuildingIndex != 0 && capitals[0][3+buildingId-1] == 0);

                                if (cannotBuildAdv)
                                {
                                    toolTipStringId = -1281;
                                    nextGameState = 34;
                                }
                                else
                                {
									boolean enoughMoney = res[0] >= BUILDING_COST[buildingId];
									
		 							if(enoughMoney)
									{
		 								toolTipStringId = -1397;																											
								  		confirmId = 3;
								  		nextGameState = 38;
									}
			 						else
									{
			 							toolTipStringId = -1387;
										nextGameState = 34;
									}
                                }
						    }
						}
						else
						{
						    toolTipStringId = -1278;
							nextGameState = 34;
						}
			    	} break;
													
					case 6:
					{
						nextGameState = 24; 
					} break;												
				}
				break;
				
			case 22:
			{		
				int anotherIndex = Battle.instance.getAnotherFuckingIndex(Battle.instance.selectedUnitIndex);		
				
				switch(currKey)			  
				{					
					case 5:
						nextGameState = 33;
						break;
						
					case 6:
						nextGameState = 19;
						break;
						
					case 9:
						if(selUnit == -1 || anotherIndex == -1)
							break;
						
						if(selUnit != Battle.instance.selectedUnitIndex)
							break;
					
						nextGameState = 18;
						break;
						
					case 10:
						if(anotherIndex == -1)
							break;
						nextGameState = 18;
						break;
				}									
			    Battle.instance.capitalUnitsKey(currKey);
			} break;				
		
			case 24:
				menuKeys(currKey);
				switch(currKey)
				{					
					case 5:
					case 9:
						switch(menu[currentMenuItemIndex])
						{
							case 248:
								nextGameState = 19;																		
								break;	
							case 249:
								nextGameState = 21;	
								buildingSectionId = 1;
								break;
							case 250:
								nextGameState = 21;			
								buildingSectionId = 2;
								break;
							case 251:
								nextGameState = 21;			
								buildingSectionId = 3;
								break;
							case 252:
								nextGameState = 21;
								buildingSectionId = 4;
								break;
							case 253:
								nextGameState = 21;
								buildingSectionId = 0;
								break;
						}
						break;
											
					case 6:
						nextGameState = 19;
						break;
				}
				break;
				
			case 25:
				switch(currKey)
				{											
					case 5:
					case 6:
					case 9:
					case 10:
						nextGameState = 17; 
						break;												
				}
				break;
				
			case 26:
			case 28:		
				menuKeys(currKey);
				switch(currKey)
				{					
					case 5:
					case 9:
						if(currGameState == 28)
						{
							if(res[0] >= UNITS_COST[currentMenuItemIndex])
							{							
								byte armyX = (byte)(Map.instance.layer3[currentTownId][0] + 1);
								byte armyY = (byte)(Map.instance.layer3[currentTownId][1] + 3);										
								
								if(Map.instance.layer3[currentTownId][5] >= 2)
									armyY--;
								
								ArmyController.instance.addArmy(armyX, armyY, (byte)1, (byte)0, (byte)-1, currentMenuItemIndex,
													(byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, true);										
												
								ArmyController.instance.calculateSequence();	
								
								capitals[currentTown][1] = (byte) (ArmyController.instance.armyVector.size()-1);
								
								res[0] -= UNITS_COST[currentMenuItemIndex];												
								drawTopBar();
								nextGameState = 22;										
							}
							else
							{
								toolTipStringId = -1387;
								nextGameState = 34;
							}																						
						}
						
						if(currGameState == 26)
						{
							ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(capitals[currentTown][0]);
							
							if(ac.unitsCount() < ac.leadership)
							{				
								if(res[0] >= UNITS_COST[4 + currentMenuItemIndex])
								{										
									ac.units[Battle.instance.selectedUnitIndex%6] = ArmyController.instance.addBattleUnit(UNITS_TYPE_START[currentMenuItemIndex]);											
									
									res[0] -= UNITS_COST[4 + currentMenuItemIndex];												
									drawTopBar();
									nextGameState = 22;										
								}
								else
								{
									toolTipStringId = -1387;
									nextGameState = 34;
								}										
							}
							else
							{																																									
								currGameState = 22;
								toolTipStringId = -1434;
								nextGameState = 34;
							}								
						}								
						break;			
						
					case 6:
						nextGameState = 22;
						break;
				}
				break;			
				
			case 29:	
				Battle.instance.healKey(currKey);
				switch(currKey)
				{					
					case 6:
						nextGameState = 17;		
						break;												
				}
				break;
				
			case 30:
			{
				boolean alreadyProc = false;
				switch(currKey)
				{
					case 5:
						alreadyProc = true;
						if(!exchange)
							this.sell = !sell;
						else
							artSelect(9);
						break;
					case 6:
						alreadyProc = true;
						nextGameState = 2;							
						break;		
				}
				if(!alreadyProc)
					artSelect(currKey);
			} break;	
			
			case 31:
				nextGameState = 30;
				break;
				
			case 32:
				menuKeys(currKey);
				switch(currKey)
				{					
					case 5:
					case 9:
					{
						switch(menu[currentMenuItemIndex])
						{
							case 71:
								nextGameState = 58;
								break;
								
							case 248:							
								nextGameState = 12;										
								break;
								
							case 293:
								nextGameState = 12;
								Battle.instance.nextTurn();									 										
								break;
								
							case 294:							
								useItem();
								break;
							case 295:							
								Battle.instance.fast = true;
								do
								{
									Battle.instance.ai();											
								}
								while(!Battle.instance.battleFinished);
								break;											
							case 296:
								Battle.instance.endBattle((byte)0);
								break;
						}
					} break;
											
					case 6:
					{
						nextGameState = 12;
					} break;												
				}
				break;
				
			case 33:
				menuKeys(currKey);
				switch(currKey)
				{
					case 5:
					case 9:
					{
						int anotherIndex = Battle.instance.getAnotherFuckingIndex(Battle.instance.selectedUnitIndex);
						switch(menu[currentMenuItemIndex])
						{
							case 248:
								nextGameState = 22;
								break;
							case 282:
								nextGameState = 26;
								break;
							case 283:
								nextGameState = 28;
								break;
							case 287:
								heal(anotherIndex);
								break;
							case 288:
								resurrect(anotherIndex);
								break;
							case 289:
								toolTipStringId = -1396;
								confirmId = 2;
								nextGameState = 38;
								break;
							case 291:
								returnGameState = 22;
								nextGameState = 18;
								break;
						}
					} break;
					
					case 6:
						nextGameState = 22;
						break;
				}
				break;
				
			case 34:
			case 53:
				switch(currKey)
				{					
				    case 5:									
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 17:
                    case 19:
                        nextGameState = returnGameState;
                        break;
                }
                break;
				
			case 35:
				menuKeys(currKey);
				switch(currKey)
				{					
					case 2:
						if(magicTabIndex < 4)
						{
							magicTabIndex++;
						}
						else
						{
							magicTabIndex = 0;
						}
						break;
					case 4:
						if(magicTabIndex > 0)
						{
							magicTabIndex--;
						}
						else
						{
							magicTabIndex = 4;
						}
						break;							
					
					case 5:
					case 9:
					{
						if(magicTabIndex <= magicAvailable[currentLevel]-1)
						{
							if(magicResearch[magicTabIndex*3+currentMenuItemIndex])
							{
								toolTipStringId = -1382;
								nextGameState = 34;
							}
							else
							{
								boolean enoughMoney = (res[1] >= magicResearchCost[2*(magicTabIndex*3+currentMenuItemIndex) + 0] && res[2] >= magicResearchCost[2*(magicTabIndex*3+currentMenuItemIndex) + 1]);								

								if(enoughMoney)
								{
									toolTipStringId = -1390;
									confirmId = 0;
									nextGameState = 38;
								}
								else
								{
									toolTipStringId = -1389;
									nextGameState = 34;
								}										
							}
						}								
					} break;			
					
					case 6:
					{
						nextGameState = 19;
					} break;														
				}
				break;
				
			case 36:
				menuKeys(currKey);
				switch(currKey)
				{					
					case 2:
						if(magicTabIndex < 4)
						{
							magicTabIndex++;
						}
						else
						{
							magicTabIndex = 0;
						}
						break;
					case 4:
						if(magicTabIndex > 0)
						{
							magicTabIndex--;
						}
						else
						{
							magicTabIndex = 4;
						}
						break;							
					
					case 5:
					case 9:
					{
						if(magicTabIndex > magicAvailable[currentLevel]-1)
							break;										
						
						currentMagic = 0;
						
						// the menu lists only the researched spells of the tab
						int j = 0;
						
						for(int i = 0 ; i < 3 ; i++)
						{
							if(magicResearch[magicTabIndex*3+i])
							{
								if(j == currentMenuItemIndex)
									currentMagic = magicTabIndex*3+i;
								
								j++;
							}
						}
						
						boolean enoughMoney = (res[1] >= magicCastCost[2*currentMagic + 0] && res[2] >= magicCastCost[2*currentMagic + 1]);								
						
						if(!enoughMoney)
						{
							toolTipStringId = -1389;
							nextGameState = 34;
							break;
						}
						if(magicUsedToday[currentMagic])
						{
							toolTipStringId = -1440;
							nextGameState = 34;
						}	
						else
						{
							castScroll = false;
							nextGameState = 44;
						}
					} break;			
					
					case 6:
					{
						nextGameState = 2;
					} break;
				}
				break;
				
			case 38:
			{		
				switch(currKey)
				{
					case 5:
					case 9:
						switch(confirmId)	
						{ 
							case 0:
								res[1] -= magicResearchCost[2*(magicTabIndex*3+currentMenuItemIndex) + 0];
					    		res[2] -= magicResearchCost[2*(magicTabIndex*3+currentMenuItemIndex) + 1];
					    		magicResearch[magicTabIndex*3+currentMenuItemIndex] = true;
					    		magicAlreadyResearchedToday = true;
					    		nextGameState = 35;
					    		drawTopBar();	
					    		break;
					    		
                            case 1:
                            {									      
                                int armyIndex = capitals[currentTown][0];
                                ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(armyIndex);
                			    
                                if(res[0] < UPGRADE_TOWN_COST[ac.leadership-2])
                                {
                                    currGameState = 19;
                			        toolTipStringId = -1387;
                					nextGameState = 34;
                                    break;	
                                }

                                res[0] -= UPGRADE_TOWN_COST[ac.leadership-2];
                                drawTopBar();

                                ac.leadership++;
                                nextGameState = 19;
                                break;
                            }

                            case 2:
					    	{
					    		int anotherIndex = Battle.instance.getAnotherFuckingIndex(Battle.instance.selectedUnitIndex);
					    		ArmyController.instance.removeBattleUnit(anotherIndex);
					    		nextGameState = 22;		
					    	} break;
					    	
					    	case 3:
					    	{
					    		int buildingId = BUILDING_TYPE_START[buildingSectionId]+selectedBuildingIndex-1;
				    			
					    		res[0] -= BUILDING_COST[buildingId];
			    				drawTopBar();						
			    				
			    				capitals[0][3+buildingId] = 1;
			    				
			    				alreadyBuildToday = true;
						   	
				    			nextGameState = 21;		
				    			
					    		for (int i = 0; i < 3; i++)
					    		{
					    		    battle.checkLevelUp();
								}
					    	} break;	
					    	
							case 4:	
							{
								short hpLeft = ArmyController.instance.battleUnits[tempBattleUnitIndex*5+1];
								short hpTotal = Battle.instance.getHpTotalGlobal(tempBattleUnitIndex);
								int cost = hpTotal - hpLeft;
								
								if(res[0] < cost)
								{
									currGameState = 22;					
									toolTipStringId = -1387;
									nextGameState = 34;																			
								}
								else
								{
									ArmyController.instance.battleUnits[tempBattleUnitIndex*5+1] = hpTotal;									
									res[0] -= cost;
									drawTopBar();
									nextGameState = 22;
								}
							}break;
								
							case 5:
							{
								short level = ArmyController.instance.battleUnits[tempBattleUnitIndex*5 + 3];
				    			int cost = 50 * level;
				    			
								if(res[0] < cost)
								{
									currGameState = 22;					
									toolTipStringId = -1387;
									nextGameState = 34;																			
								}
								else
								{
									ArmyController.instance.battleUnits[tempBattleUnitIndex*5+1] = 1;									
									res[0] -= cost;
									drawTopBar();
									nextGameState = 22;
								}																		
							}break;
							
							case 6:
							{
								army.buyArtifact(selArt);
								drawTopBar();
								nextGameState = 31;
							}break;
							
							case 7:
							{
								army.sellArtifact(selArt);
								drawTopBar();
								nextGameState = 31;
							}break;
							
					    	case 8:
					    	{
					    		nextGameState = 1;		
					    	} break;						    	
							
							case 9:
							{
								int xp = battle.getXP(battle.selectedUnitIndex);
								short nextLevelXP = battle.getXPNext(battle.selectedUnitIndex);
								
								int cost = (nextLevelXP - xp) * 3;
								
								ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(battle.army1);
								
						    	if(battle.needLevelUp(ac.units[battle.selectedUnitIndex]))
								{										
									toolTipStringId = -1446;
									currGameState = 52;
									nextGameState = 34;
								}
						    	else
								if(res[army.getOwner()*3] < cost)
								{													
									toolTipStringId = -1387;
									currGameState = 52;
									nextGameState = 34;
								}
								else
								if(ArmyController.instance.battleUnits[ac.units[battle.selectedUnitIndex]*5 + 3] >= 14)
								{
									toolTipStringId = -1446;
									currGameState = 52;
									nextGameState = 34;
								}
								else
								{									
									nextGameState = 52;
									
									res[army.getOwner()*3] -= cost;									
									drawTopBar();		
									
									ArmyController.instance.battleUnits[ac.units[battle.selectedUnitIndex]*5+2] = nextLevelXP;									

									battle.levelUp(battle.army1, ac.units[battle.selectedUnitIndex]);																										
										
									for (int i = 0; i < 3; i++)
						    		{
						    		    battle.checkLevelUp();
									}
									
									if(!nextGameStateChanged)
									{									
										nextGameState = 52;
									}
								}
							}break;
						}
						break;
								
					case 6:
					{							
						nextGameState = returnGameState;
					} break;						
				}									
			} break;
			
			case 40:
				menuKeys(currKey);
				switch(currKey)
				{					
					case 9:
					{	
						abGet = (byte)(menu[currentMenuItemIndex] - 400);														
						ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(Battle.instance.winId);
						ac.abilities[abGet] = true;
						ac.postAbilitySelect(abGet);
						nextGameState = returnGameState;
					} break;
				}
				break;
				
			case 41:
			{	
				menuKeys(currKey);
				ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(army.getId());
				switch(currKey)
				{	
					case 5:
					case 9:
					{
						switch(menu[currentMenuItemIndex])
						{
							case 71:
								nextGameState = 59;
								break;
								
							case 247:
							{								
								byte artefact = army.getCurrHeroArt(selArt);
								currentMagic = artefact - 20;
								castScroll = true;
								nextGameState = 44;										
							} break;							
							
							case 248:									
								nextGameState = 17;	
								break;
								
							case 290:
								nextGameState = 25;
								break;  
							
							case 426:
							case 427:
							{
								byte artefact = army.getCurrHeroArt(selArt);
								ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(army.getId());
								if((ac.artefactType(artefact) == 0 && !ac.abilities[0]) || (ac.artefactType(artefact) == 1 && !ac.abilities[3]) || (ac.artefactType(artefact) == 6 && !ac.abilities[1]))
								{
									toolTipStringId = -1420;
									nextGameState = 34;
								}
								else
								{								
									if (army.isArtEquip(selArt))
										ac.artefactUnEquip(selArt);
									else
										ac.artefactEquip(selArt);	
									nextGameState = 17;	
								}
							} break;							
							
							case 428:
								nextGameState = 29;		
								break;
								
							case 430:
							case 431:
							{
								byte artefact = army.getCurrHeroArt(selArt);										
								if(ac.artefactType(artefact) == 6 && !ac.abilities[1])
								{
									toolTipStringId = -1420;
									nextGameState = 34;
								}
								else
								{	
									if (ac.isHandEquip(selArt))
									{											
										ac.handUnEquip(selArt);
									}
									else
									{											
										ac.handEquip(selArt);
									}
									nextGameState = 17;	
								}
							} break;
						}
					} break;
					case 6:
					{						
						nextGameState = 17;							
					} break;							
				}
			} break;
			
			case 42:
			{
				switch(currKey)
				{
					case 2:
					case 4:
					{
						if(battle.currArtInhand == -1)
							break;
						ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(battle.army1);
						// switch to the other hand if it holds an artefact
						if(ac.inhand[(battle.currArtInhand + 1) % 2] != -1)
							battle.currArtInhand = (byte)((battle.currArtInhand + 1) % 2);
						byte artefact = ac.slot[ac.inhand[battle.currArtInhand]];
						interfaceTextId[0] = (short)(artefact + 159);
						interfaceTextId[1] = (short)(artefact + 194);
					} break;
					case 5:
					case 9:
						nextGameState = 43;
						break;
					case 6:
					case 17:
						nextGameState = 12;
						break;
				}
				int bottomRightX = map.screenWidth + map.cameraX - 8;
				int bottomRightY = map.screenHeight + map.cameraY - 8;
				cursorFloatX = (bottomRightX - battle.currArtInhand * 16 - 7) * 10000 / 16;
				cursorFloatY = (bottomRightY - 7) * 10000 / 16;
				cursorX = Globals.round(cursorFloatX);
				cursorY = Globals.round(cursorFloatY);
			} break;
			
			case 43:
				cursorHandle(currKey);
				switch(currKey)
				{
					case 5:
					case 9:
					{
						if(battle.selectedUnitIndex == -1)
						{
							nextGameState = 12;
							break;
						}
						ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(battle.army1);
						selArt = ac.inhand[battle.currArtInhand];
						byte armyIndex = battle.selectedUnitIndex < 6 ? battle.army1 : battle.army2;
						ArmyCharacter targetAc = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(armyIndex);
						battle.applyArtefact(ac, targetAc, (byte)12);
						battle.drawUserBar();
					} break;
					case 6:
						nextGameState = 12;
						break;
				}
				break;
				
			case 44:
				cursorHandle(currKey);
				switch(currKey)
				{					
					case 5:
					case 9:
					{
						magicTargetId = army.getId(cursorX, cursorY);
														
						if(currentMagic == 5)
						{
							army.calculateVision(cursorX, cursorY, 4);
							army.calculateSequence();
							gameStill = 1;	
							map.draw();									
						}
						else
						{
							if(currentMagic == 11)
							{
								// the whole map becomes visible
								for(int x = 0 ; x < Map.instance.width ; x++)
								{
									for(int y = 0 ; y < Map.instance.height ; y++)
									{
										Map.instance.tiles[x][y] |= 0x40;		
									}
								}
								
								army.calculateSequence();
								gameStill = 1;	
								map.draw();	
								nextGameState = 2;
								if(!castScroll)
								{
									magicUsedToday[currentMagic] = true;
									res[1] -= magicCastCost[2*currentMagic + 0];
									res[2] -= magicCastCost[2*currentMagic + 1];
									drawTopBar();
								}
								else
								{
									ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(army.currId);
									ac.delArtefact(selArt);
								}
								break;
							}
							
							if(magicTargetId == -1)
								break;
							
							if((Map.instance.tiles[cursorX][cursorY] & 0x40) == 0)
								return;
							
							applyMagic();
						}
						
						if(!castScroll)
						{
							magicUsedToday[currentMagic] = true;
							res[1] -= magicCastCost[2*currentMagic + 0];
							res[2] -= magicCastCost[2*currentMagic + 1];
							drawTopBar();
						}
						else
						{
							ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(army.currId);
							ac.delArtefact(selArt);
						}
						nextGameState = 45;
					} break;
					
					case 6:
						nextGameState = 2;
						break;
				}
				break;
				
			case 52:
			{
				ArmyCharacter ac;
				switch(currKey)
				{
					case 5:
					case 9:
						ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(ArmyController.instance.getId());
						if(ac.units[Battle.instance.selectedUnitIndex] != -1)
						{
							int xp = battle.getXP(battle.selectedUnitIndex);
							short nextLevelXP = battle.getXPNext(battle.selectedUnitIndex);
							int cost = (nextLevelXP - xp) * 3;
							confirmId = 9;
							toolTipString = (String)Globals.mStringArr.elementAt(444) + "_" + cost + "_" + (String)Globals.mStringArr.elementAt(425);
							nextGameState = 38;
						}
						break;
					case 6:
						nextGameState = 2;
						break;
					case 10:
						ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(ArmyController.instance.getId());
						if(ac.units[Battle.instance.selectedUnitIndex] != -1)
							nextGameState = 18;
						break;
				}
				Battle.instance.asKey(currKey);
			} break;
			
			case 54:
				switch(currKey)
				{
					case 5:
					case 6:
					case 9:
						if(army.aiTurn)
							nextGameState = 14;
						else
							nextGameState = 2;
						break;
				}
				break;
				
			case 56:
				menuKeys(currKey);
				switch(currKey)
				{
					case 5:
					case 9:
						switch(menu[currentMenuItemIndex])
						{
							case 63:
								nextGameState = 16;
								break;
							case 509:
								returnGameState = 56;
								nextGameState = 39;
								toolTipStringId = 528;
								toolTipAvatarId = -1;
								break;
							case 510:
								returnGameState = 56;
								nextGameState = 39;
								toolTipStringId = 529;
								toolTipAvatarId = -1;
								break;
							case 511:
								returnGameState = 56;
								nextGameState = 39;
								toolTipStringId = 531;
								toolTipAvatarId = -1;
								break;
							case 512:
								returnGameState = 56;
								nextGameState = 39;
								toolTipStringId = 530;
								toolTipAvatarId = -1;
								break;
							case 513:
								returnGameState = 56;
								nextGameState = 39;
								toolTipStringId = 533;
								toolTipAvatarId = -1;
								break;
							case 514:
								returnGameState = 56;
								nextGameState = 39;
								toolTipStringId = 534;
								toolTipAvatarId = -1;
								break;
							case 515:
								returnGameState = 56;
								nextGameState = 39;
								toolTipStringId = 535;
								toolTipAvatarId = -1;
								break;
							case 516:
								returnGameState = 56;
								nextGameState = 39;
								toolTipStringId = 536;
								toolTipAvatarId = -1;
								break;
						}
						break;
					case 6:
						nextGameState = 16;
						break;
				}
				break;
				
			case 57:
				menuKeys(currKey);
				switch(currKey)
				{
					case 6:
						nextGameState = 19;
						break;
					case 9:
						switch(menu[currentMenuItemIndex])
						{
							case 63:
								nextGameState = 19;
								break;
							case 517:
								returnGameState = 57;
								nextGameState = 39;
								toolTipStringId = 541;
								toolTipAvatarId = -1;
								break;
							case 518:
								returnGameState = 57;
								nextGameState = 39;
								toolTipStringId = 542;
								toolTipAvatarId = -1;
								break;
							case 519:
								returnGameState = 57;
								nextGameState = 39;
								toolTipStringId = 543;
								toolTipAvatarId = -1;
								break;
							case 520:
								returnGameState = 57;
								nextGameState = 39;
								toolTipStringId = 544;
								toolTipAvatarId = -1;
								break;
							case 521:
								returnGameState = 57;
								nextGameState = 39;
								toolTipStringId = 545;
								toolTipAvatarId = -1;
								break;
							case 522:
								returnGameState = 57;
								nextGameState = 39;
								toolTipStringId = 546;
								toolTipAvatarId = -1;
								break;
						}
						break;
				}
				break;
				
			case 58:
				menuKeys(currKey);
				switch(currKey)
				{
					case 6:
						nextGameState = 32;
						break;
					case 9:
						switch(menu[currentMenuItemIndex])
						{
							case 63:
								nextGameState = 32;
								break;
							case 523:
								returnGameState = 58;
								nextGameState = 39;
								toolTipStringId = 537;
								toolTipAvatarId = -1;
								break;
							case 524:
								returnGameState = 58;
								nextGameState = 39;
								toolTipStringId = 538;
								toolTipAvatarId = -1;
								break;
							case 525:
								returnGameState = 58;
								nextGameState = 39;
								toolTipStringId = 539;
								toolTipAvatarId = -1;
								break;
							case 526:
								returnGameState = 58;
								nextGameState = 39;
								toolTipStringId = 540;
								toolTipAvatarId = -1;
								break;
						}
						break;
				}
				break;
				
			case 59:
				menuKeys(currKey);
				switch(currKey)
				{
					case 6:
						nextGameState = 41;
						break;
					case 9:
						switch(menu[currentMenuItemIndex])
						{
							case 63:
								nextGameState = 41;
								break;
							case 392:
								returnGameState = 59;
								nextGameState = 39;
								toolTipStringId = 549;
								toolTipAvatarId = -1;
								break;
							case 399:
								returnGameState = 59;
								nextGameState = 39;
								toolTipStringId = 548;
								toolTipAvatarId = -1;
								break;
							case 527:
								returnGameState = 59;
								nextGameState = 39;
								toolTipStringId = 547;
								toolTipAvatarId = -1;
								break;
						}
						break;
				}
				break;
				
			case 60:
				switch(currKey)
				{
					case 5:
					case 6:
					case 9:
					case 10:
						nextGameState = 1;
						break;
				}
				break;
		}		
		
		if(keyPress)
			keyPressedTicks++;
			
		if(!(preserveKey))
			currKey = 0;
		preserveKey = false;		    
	}
}
