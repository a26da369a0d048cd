package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;

public class DisCanvas  extends Canvas implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam 
{

	public byte []  []capitals; // [town][1] - army index of the leader standing at the capital entrance
	public byte nextGameState = 0;
	public byte confirmId = -1;
	public int tempBattleUnitIndex = -1;
	public short toolTipStringId = -1;
	public String toolTipString = "";
	
	public boolean heal(int battleUnitIndex)
	{
		if(capitals[0][4] == 0)
		{
			toolTipStringId = -1421;
			nextGameState = 34;
			return false;
		}
		
		short hpLeft = ArmyController.instance.battleUnits[battleUnitIndex*5 + 1];
		short hpTotal = Battle.instance.getHpTotalGlobal(battleUnitIndex);
		
		if(hpLeft >= hpTotal)
		{
			toolTipStringId = -1298;
			nextGameState = 34;
			return false;
		}
		
		if(hpLeft <= 0)
		{
			toolTipStringId = -1299;
			nextGameState = 34;
			return false;
		}
		
		int cost = hpTotal - hpLeft;
		tempBattleUnitIndex = battleUnitIndex;
		toolTipStringId = -1;
		toolTipString = (String)Globals.mStringArr.elementAt(423)+"_"+cost+"_"+(String)Globals.mStringArr.elementAt(425)+"?";
		confirmId = 4;
		nextGameState = 38;
		return true;
	}
	
	public boolean resurrect(int battleUnitIndex)
	{
		if(capitals[0][4] == 0)
		{
			toolTipStringId = -1421;
			nextGameState = 34;
			return false;
		}
		
		short hpLeft = ArmyController.instance.battleUnits[battleUnitIndex*5 + 1];
		
		if(hpLeft > 0) // alive
		{
			toolTipStringId = -1300;
			nextGameState = 34;
			return false;
		}
		tempBattleUnitIndex = battleUnitIndex;
		
		short level = ArmyController.instance.battleUnits[battleUnitIndex*5 + 3];
		int cost = 50*level;
		toolTipString = (String)Globals.mStringArr.elementAt(424)+"_"+cost+"_"+(String)Globals.mStringArr.elementAt(425)+"?";
		confirmId = 5;
		nextGameState = 38;
		return true;
	}
	
	
	ArmyController army;
	
	public byte findLeaderInCapital(byte currentTownId)
	{
		byte currentTown = Map.instance.layer3[currentTownId][5];
		capitals[currentTown][1] = -1;
		
		int entranceX = 1;
		int entranceY = 3;
		if(currentTown >= 2) entranceY = 2;

		int townX = Map.instance.layer3[currentTownId][0] + entranceX;
		int townY = Map.instance.layer3[currentTownId][1] + entranceY;
		
		for(int i = 0; i < army.armyVector.size(); i++)
		{
			if(i == capitals[currentTown][0]) continue;	
			ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(i);
			if(ac.x == townX && ac.y == townY) 
			{
				capitals[currentTown][1] = (byte)i;
			}
		}
		
		
		return capitals[currentTown][1];
	}
	
	
}
