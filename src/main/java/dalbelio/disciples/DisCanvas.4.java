package dalbelio.disciples;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisCanvas extends Canvas
        implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {

    public int REAL_SCREEN_W = -1; 
    public int REAL_SCREEN_H = -1;
    public int userBarHeight = 50;
    
    public final static byte[] UNITS_TYPE_START = {15, 19, 23, 26, 29, 33, 36, 39}; 
    public final static byte[] BUILDING_TYPE_START = {1, 3, 6, 9, 11, 3, 6, 9, 11}; 
    public final static byte[] BUILDING_TYPE_COUNT = {2, 3, 3, 2, 2, 3, 2, 2, 2}; 
    public final static short[] BUILDING_COST = {150, 300, 200, 500, 1000, 200, 500, 1000, 200, 500, 250, 750};
    public final static short[] UNITS_COST = {500, 500, 300, 500, 50, 60, 40, 50};
    public final static int[] magicAvailable = {1, 2, 3, 4, 5, 5}; 
    public final static short[] magicResearchCost={200,0,200,0,200,0,400,0,400,0,400,0,400,200,500,200,400,200,500,300,500,300,500,300,800,400,800,400,900,450};
    public final static byte[] MAGIC_TYPE = {0, 0, 2, 0, 1, 0, 0, 2, 0, 0, 1, 3, 2, 1, 1}; 
    
    public byte menuLength = 0; // Общее кол-во подпунктов в menuItems
    private byte currentMenuItemIndex = 0; // Индекс текущего подпункта в menuItems
    public boolean artInt = false;
    public boolean leader = false;
    public boolean sell = true;
    public boolean exchange = true;
    public short[] xpGet = {0, 0, 0, 0, 0, 0}; // Полученный в бою опыт
    private byte magicTabIndex = 0;
    private int currentMagic;
    private int magicTargetId;
    public boolean[] magicResearch; // Изученные заклинания
    public boolean[] magicUsedToday; // Масив для хранения инфы, использовалось ли сегодня то или иное заклинание
    public boolean magicAlreadyResearchedToday;
    public Image mainBevelImg;
    
    public Image magicOverlay;
    public Image magicFlagImg;
    public Image magicDigitsImg;
    
    public byte currentLevel;
    
    public StringProcessor stringProc;

    ArmyController army;
    
    public boolean onTourney;
    
    public Image bufferImg = null; 
    public Image bg = null; // фоновая картинка
    public int bgHeight = 80; // высота картинки фона для 240 ширины
    public Image menuItemImg = null; // картинка пунктов меню
    public Image userBarImg = null; // Картинка с полоской для окошка с ЮзерБар
    public Image resIconsImg = null; // картинка с иконками ресурсов и маны
    public Image frameImg = null; // рамка для аватаров
    public int res[]; // ресурсы
    public byte capitals[][]; // [town][1] - индекс армии (-1 - нет армии); [town][2] - индекс объекта на карте; [3..] - постройки
    public byte buildingSectionId = 0; // Индекс раздела в постойке
    public byte selectedBuildingIndex = 0; // Выбранное здание в постройке
    public byte currentTown = -1; // Индекс текущего замка
    public Image capitalImg = null; // Картинка замка в постройке
    public Image arrowImg = null; // Стрелочка для меню постройки
    public Map map;
    public byte currGameState = -1;
    public int gameStateTicks = 0;
    public short day;
    public Battle battle; 

    public short toolTipStringId = -1; // Id строки хинта
    public String toolTipString = ""; // Текст хинта
    public short toolTipAvatarId = -1; // Аватар хинта
    public short[] interfaceAreas;
    public short[] interfacePoints;
    public short[] interfaceTextId;
    public String[] interfaceString; // массив строчек для интерфейсных оконок
    
    public void paint(Graphics g) {
int i, j, k, x, y, y1, h, w, buildingIndex;

	// Центрируем область 240x320 на экране другого размера
	if(REAL_SCREEN_W!=-1 && (240!=REAL_SCREEN_W || 320!=REAL_SCREEN_H) ){
		int	padX=(REAL_SCREEN_W-240)/2;
		int	padY=(REAL_SCREEN_H-320)/2;
	        g.translate(padX , padY);
	}

switch(currGameState) {
    
case 0:

    g.setClip(0, 0, getWidth(), getHeight() );
    g.setColor(0x000000); 
    g.fillRect(0, 0, getWidth(), getHeight() );
if(REAL_SCREEN_W!=-1) drawLoadingBar(g);

break;


case 1:

    drawMainMenu(g);
            
break;


case 2: case 44: case 51:

    map.draw(g);
    drawCursor(g);
    drawTopBar(g);
    if(currGameState == 44)drawSoftBar(g, -1, 63);
    else if(onTourney)drawSoftBar(g, 550, -1);
	else drawSoftBar(g);
    if(gameStateTicks % 4 == 0) drawUserBar();
    drawUserBar(g);
    
break; 


case 4:

    g.setClip(0, 0, 240, 320);
    g.setColor(0x000000); 
    g.fillRect(0, 0, 240, 320);
    drawLoadingBar(g);

break;


case 5: case 6: case 9:

	g.setClip(0, 0, 240, 320);
    g.setColor(0x000000); 
    g.fillRect(0, 0, 240, 320);
    
    // Рисовалка фона с границей

    x = (240 - bg.getWidth()) / 2; y = 0;
    g.drawImage(bg, x, y, 0); 
    g.fillRect(0, 40, 240, 280);
    
    // Рисовалка MainBevel (бортик)
    
    h = 320 - bgHeight - 10 - 32; //for 240x320
    if(currGameState == 9)h -= 14; // На этом экране есть софт бар
	w = menuItemImg.getWidth();
    
    x = (240 - w) / 2;
    y = bgHeight + 5;
    g.setClip(x, y, w, 16);
    g.drawImage(mainBevelImg, x, y, 0);
    y += 16;

    for(i = 0; i < h / 8 ; i++){

        g.setClip(x, y, w, 8); 
        g.drawImage(mainBevelImg, x, y - 16, 0); 
        y+=8;
    
    }
    g.setClip(x, y, w, 16);
    g.drawImage(mainBevelImg, x, y - 16 - 8, 0);

// Конец рисовалки MainBevel
    
// рисуем текст стринг-процессором

    x = 56; y = bgHeight + 5 + 10;
	if(currGameState == 6)stringProc.dontDrawScrollBar = true;
	if(currGameState == 9)stringProc.dontDrawScrollBar = true;
    stringProc.paintContentScroll(g, x, y);
    
    if(currGameState == 9)drawSoftBar(g, 62, 61);
           
break;    


case 10:

    String s = "URL...";
    x = (240 - Globals.getStringWidth(s)) / 2;
    y = 155;
    g.setClip(0, 0, 240, 320);
    g.setColor(0xFFFFFF); 
    g.fillRect(0, 0, 240, 320);
    Globals.drawString(g, x, y, s);
    
break;

    
case 11:

    if(gameStateTicks % 4 == 0) 
        map.draw(g);    //Рисует карту
    drawTopBar(g);    //Рисуем верхний баннер
    drawSoftBar(g, -1, 248);
    drawUserBar(g);

        map.drawMinimap(g);
    
break;
    
    
case 12: case 15: case 43: 

    battle.draw(g);

break;


case 13:

	drawTooltip(g);
    drawSoftBar(g, 65, -1);

break;


case 14:

    map.draw(g);
    drawInterface(g);
    drawTopBar(g);
    drawSoftBar(g, -1, -1);
    drawUserBar(g);

break;


case 16:

	interfaceTextId[1] = -60;
    drawInterface(g);
    drawMenu(g);
    drawSoftBar(g, 65, 248);

break;


case 17:

    g.setClip(0, 17, 240, 289 - userBarHeight);
    g.setColor(0x000000); 
    g.fillRect(0, 17, 240, 289 - userBarHeight);
    
    Battle.instance.drawUserBar(g);
    drawArtefacts(g, false);
    drawTopBar(g);
    drawArtOnHero(g);
    drawArtInhand(g);
    Battle.instance.drawFrames(g, false);
    
    if(!artInt) drawSoftBar(g, 290, 248); //Софт-бары
    else drawSoftBar(g, 60, 248);

break;


case 18:

    battle.drawBattleInf(g);
    if(leader) drawSoftBar(g, 399, 248);
    else drawSoftBar(g, -1, 248);

break;


case 19: case 24:

    drawTopBar(g);
    g.setClip(0, 0, 240, 320);
    g.drawImage(capitalImg, 0, 17, 0); 

if(gameStateTicks % 4 == 0) {
    drawUserBar();
}    

    drawUserBar(g);

    int nameId = Map.instance.layer3[ capitals[currentTown][2] ][3];
    interfaceTextId[1] = (short)(-301 - nameId - 1000);

    drawInterface(g);
    drawMenu(g);
    drawSoftBar(g, 65, 248);
        
break;
            
            
case 21:

    g.setClip(0, 0, 240, 320); 
    g.setColor(0x000000); 
    g.fillRect(0, 0, 240, 320);

    drawTopBar(g);
    drawUserBar(g);
    w = frameImg.getWidth();
    h = frameImg.getHeight();
    x = 112;
    x = (240 - x - w) / 2;
    y1 = 303 - userBarHeight - 14;
    y = (y1 - h * 3) / 4; 
    y += 17; // Отступ от TopBar'a
    x = (240 / 3 - w) / 2;
    y1 = (208 - h * 3) / 4;	//208 = select height: 304-96
    buildingIndex = BUILDING_TYPE_START[buildingSectionId] - 1;
    
    for(i = 0; i < 3; i++){
        g.setClip(0, 0, 240, 320);
        g.drawImage(frameImg, x, y, 0); 
        if(i == selectedBuildingIndex){
            g.setColor(0xFFFFEF);
            g.drawRect(x+8-1, y+6-1, 37, 37);
        }
        
        j = BUILDING_TYPE_START[buildingSectionId] + i;
        if(i >= BUILDING_TYPE_COUNT[buildingSectionId]) j = 0;
        drawBuildingAvatar(g, x + 8, y + 6, j);
        
        if(buildingIndex + 3 + i < 15	//15 - max quantity buildings in branch
        		&& capitals[0][buildingIndex + 3 + i] != 0
        		&& i < BUILDING_TYPE_COUNT[buildingSectionId]){
            Globals.drawString(g, x + 6, y + 44, 279);
        }
        y+=y1 + h;
    }
    
	i = BUILDING_TYPE_START[buildingSectionId] + selectedBuildingIndex - 1;
    interfaceTextId[0] = (short)(254 + i);
    
    if(buildingSectionId != 0 && selectedBuildingIndex != 0 && capitals[0][3 + i - 1] == 0){
    	interfaceTextId[1] = 281; 
    } else if(res[0] >= BUILDING_COST[i]){
    	interfaceTextId[1] = 280;
    } else {
    	interfaceTextId[1] = 388;
	}
			if(capitals[0][3+i] != 0){interfaceTextId[1] = 278;} // Нашли уже построенное здание на этом месте
		interfaceTextId[2] = (short)(266 + i);

    interfaceString[3] = ""+ BUILDING_COST[i];

    drawInterface(g); // Фон + пишем текст
    drawBuildingAvatar(g, interfacePoints[0], interfacePoints[1], i + 1);

	if(buildingSectionId>0){
		j = UNITS_TYPE_START[buildingSectionId - 1] + selectedBuildingIndex;
		k = UNITS_TYPE_START[buildingSectionId - 1] + selectedBuildingIndex +1;

		Battle.instance.drawAvatar(g, interfacePoints[2], interfacePoints[3], j);
		g.setClip(0, 0, 240, 320);
		g.drawImage(arrowImg, interfacePoints[4], interfacePoints[5], 0); 
		Battle.instance.drawAvatar(g, interfacePoints[6], interfacePoints[7], k);
	}

    drawSoftBar(g, 344, 248);
	g.setClip(interfacePoints[8], interfacePoints[9], 9, 9); // ресурсы
	g.drawImage(resIconsImg, interfacePoints[8], interfacePoints[9], 0); 

break;


case 22: 
           
	g.setClip(0, 17, 240, 289 - userBarHeight);
    g.setColor(0x000000); 
    g.fillRect(0, 17, 240, 289 - userBarHeight);
    drawUserBar(g);

    byte currentArmyIndex = capitals[currentTown][1];
    if(currentArmyIndex != -1) {
        //Защитная армия
		ArmyCharacter ch = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(currentArmyIndex);
		Battle.instance.fillUserBar(g, ch.leader, false);
		Battle.instance.drawFrames(g, false);
	} else { //Защита замка пуста, рисуем пустую рамку
		interfaceTextId[0] = -285;
		drawInterface(g);
		x = interfacePoints[0];
		y = interfacePoints[1];

		k = 46; //индекс аватарки заглушки на месте Leader

		g.setClip(0, 0, 240, 320);
		g.drawImage(frameImg, x, y, 0); 
		Battle.instance.drawAvatar(g, x + 8, y + 6, k);

		if(Battle.instance.selectedUnitIndex == 1) {
	        g.setClip(0, 0, 240, 320);
    	    g.setColor(0xFFFFEF);
			g.drawRect(x+8-1, y+6-1, 37, 37);
		}
	}

    Battle.instance.drawFrames(g, true); // замковая армия
    
    drawSoftBar(g, 60, 248);
    drawTopBar(g);

break;


case 25:

    g.setClip(0, 17, 240, 289 - userBarHeight);
    g.setColor(0x000000); 
    g.fillRect(0, 17, 240, 289 - userBarHeight);
    drawInterface(g);
    drawTopBar(g);
    Battle.instance.drawUserBar(g);
    drawOverlayedInt(g);
    Battle.instance.drawUserBar(g);
    Battle.instance.drawFrames(g, false);
    drawArtOnHero(g);
    drawArtInhand(g);
    drawArtefacts(g, true);
    drawSoftBar(g, -1, 248);

break;


case 26: case 28: 

    if(currGameState == 28) {
        interfaceTextId[0] = -283;
        for(i = 0; i < 4; i++) {
            interfaceTextId[1 + i * 2] = (short)(85 + i);
            interfaceString[2 + i * 2] = ((String)Globals.mStringArr.elementAt(284)) + UNITS_COST[i];
        }
    }
    if(currGameState == 26) {
        interfaceTextId[0] = -282;
        for(i = 0; i < 4; i++) {
            interfaceTextId[1 + i * 2] = (short)(85 + UNITS_TYPE_START[i]);
            interfaceString[2 + i * 2] = ((String)Globals.mStringArr.elementAt(284)) + UNITS_COST[4 + i];
        }
    }
    
    drawInterface(g); // Рисуем инторфейс перед отрисовкой аватаров

    if(currGameState == 28)
        for(i = 0; i < 4; i++)
            Battle.instance.drawAvatar(g, interfacePoints[i*2 + 0], interfacePoints[i*2 + 1], i);
    if(currGameState == 26)
        for(i = 0; i < 4; i++)
            Battle.instance.drawAvatar(g, interfacePoints[i*2 + 0], interfacePoints[i*2 + 1], UNITS_TYPE_START[i]);

    g.setClip(0, 0, 240, 320);
    g.setColor(0x000000);
//Рамка вокруг выбранного пункта
x = interfaceAreas[4*(currentMenuItemIndex+9) + 0];
y = interfaceAreas[4*(currentMenuItemIndex+9) + 1];
w = interfaceAreas[4*(currentMenuItemIndex+9) + 2];
h = interfaceAreas[4*(currentMenuItemIndex+9) + 3];
g.drawRect( x, y, w, h);
  
    drawSoftBar(g, 65, 248);

break;

   
case 29: 

    g.setClip(0, 17, 240, 289 - userBarHeight);
    g.setColor(0x000000); 
    g.fillRect(0, 17, 240, 289 - userBarHeight);

    Battle.instance.drawUserBar(g);
    drawArtefacts(g, false);
    drawArtOnHero(g);
    drawArtInhand(g);
    
    Battle.instance.drawFrames(g, false);
    drawTopBar(g);
    drawSoftBar(g, -1, 248);

break; 

    
case 30:

    g.setClip(0, 17, 240, 289 - userBarHeight);
    g.setColor(0x000000); 
    g.fillRect(0, 17, 240, 289 - userBarHeight);
	g.setClip(0, 306 - userBarHeight, 240, userBarHeight);
	g.drawImage(userBarImg, 240 - userBarImg.getWidth(), 306 - userBarHeight, 0);

	fillSellArtefactsStrings();

    if(exchange || sell) drawArtefacts(g, false);
    else drawArtefactsToSell(g); //Это можно продать
	drawArtOnHero(g);
	drawArtInhand(g);
	drawArtIcon(g, interfacePoints[0], interfacePoints[1]);
	if(!exchange) {
		if(sell) drawSoftBar(g, 391, 248); 
		else drawSoftBar(g, 392, 248);
	} else {
		drawSoftBar(g, 436, 248);
	}
	drawTopBar(g);

break;


case 31:

	drawTooltip(g);
    drawSoftBar(g, -1, 63);

break;


case 32: case 33:

	interfaceTextId[1] = -60;
    drawInterface(g); // Рисуем инторфейс перед отрисовкой аватаров
    drawMenu(g);
    drawSoftBar(g, 65, 248);
    drawTopBar(g); // топ бар рисуем последним

break;


case 34: // хинт на карте

	if(toolTipStringId != -1) {
		interfaceTextId[0] = toolTipStringId;
		if(toolTipStringId > 0) interfaceTextId[0] += 1000;
		if(toolTipStringId < 0) interfaceTextId[0] -= 1000;
	} else { // Текстовый хинт
		interfaceString[0] = toolTipString;
		interfaceTextId[0] = -1001;
	}
	stringProc.drawCentered = true; // Рисуем стринг по центру
	drawInterface(g);
	drawSoftBar(g, 65, -1);

break;


case 35: case 36:

	drawTopBar(g);
	
	g.setClip(0, 17, 240, 303 - userBarHeight - 14);
    g.setColor(0x000000); 
    g.fillRect(0, 17, 240, 303 - userBarHeight - 14);

	drawUserBar(g);
	
	for(i = 0; i < 5; i++) { // Рисуем флажки вкладок магии
		x = interfacePoints[12] + i * 15;
		y = interfacePoints[12+1];
		if(i != magicTabIndex) y -= 5;
		g.setClip(0, 0, 240, 320);
		g.drawImage(magicFlagImg, x, y, 0); 

		g.setClip(x + 2, y + 8, 9, 7);
		g.drawImage(magicDigitsImg, x + 2, y + 8 - i * 7, 0); 
	}

	interfaceString[0] = ((String)Globals.mStringArr.elementAt(336)) + "_" + (magicTabIndex + 1);

	j = 0;
	for(i = 0; i < 3; i++)interfaceTextId[1+i] = 0;
	for(i = 0; i < 3; i++)
		if((currGameState!=36)||(magicResearch[3*magicTabIndex+i]))j++;
	menuLength = (byte)j;
	
	if(currentMenuItemIndex >= menuLength-1) {currentMenuItemIndex = (byte)(menuLength-1);}
	if(currentMenuItemIndex < 0) {currentMenuItemIndex = 0;}

	j = 0;
	currentMagic = -1;
	for(i = 0; i < 3; i++) {
		if((currGameState!=36)||(magicResearch[3*magicTabIndex+i])){
			interfaceTextId[1+j] = (short)(351+3*magicTabIndex+i);	
			if(j==currentMenuItemIndex)currentMagic=3*magicTabIndex+i;
			j++;
		}
	}

	if(currentMagic != -1){
		interfaceTextId[4] = (short)(351+currentMagic);
		interfaceTextId[5] = (short)(366+currentMagic);
		interfaceTextId[6] = 284;
		if(currGameState==35){
			interfaceString[7] = ""+magicResearchCost[2*currentMagic+0];
			interfaceString[8] = ""+magicResearchCost[2*currentMagic+1];
		}else{
			interfaceString[7] = ""+magicResearchCost[2*currentMagic+0]/2;
			interfaceString[8] = ""+magicResearchCost[2*currentMagic+1]/2;
		}
		if(currGameState==35){
			if(magicResearch[currentMagic]){interfaceTextId[9] = 382;	}
			else{interfaceTextId[9] = 381;}
			if(magicAlreadyResearchedToday)interfaceTextId[9] = 386;
		}else{interfaceTextId[9] = 0;}
	}else{
		for(i = 4; i < 11; i++){
		interfaceTextId[i] = 0;
		interfaceString[i] = null;
		}
	}

	if(magicTabIndex > magicAvailable[currentLevel]-1 ) {
		for(i = 1; i < 10; i++){
		interfaceTextId[i] = 0;
		interfaceString[i] = null;
		}
		interfaceTextId[13] = -383;
		drawInterface(g);
		drawSoftBar(g, -1, 248);
	}else{

	interfaceTextId[13] = 0;
	drawInterface(g); // Рисуем инторфейс перед отрисовкой аватаров

	if(menuLength != 0){
	g.setClip(0, 0, 240, 320);
    g.setColor(0x000000); 
    g.drawRect(interfaceAreas[4*(10 + currentMenuItemIndex) + 0], interfaceAreas[4*(10 + currentMenuItemIndex) + 1], interfaceAreas[4*(10 + currentMenuItemIndex) + 2], interfaceAreas[4*(10 + currentMenuItemIndex) + 3]);
	}

	if(currentMagic != -1){
	j = 0;
	for(i = 0; i < 3; i++) { // Draw Magic items
        if((currGameState==36)&&(!magicResearch[3*magicTabIndex+i]))continue;
		if( ((currGameState==36)&&(magicUsedToday[3*magicTabIndex+i]))
		   ||( (currGameState==35)&&(magicResearch[3*magicTabIndex+i]))){ // Заклинание уже изучено или использовано сегодня
			g.setClip(0, 0, 240, 320);
			g.drawImage(magicOverlay, interfacePoints[2*j+0]-1, interfacePoints[2*j+1]-1, 0);
		}
		drawMagicIcon(g, interfacePoints[2*j+0], interfacePoints[2*j+1], 3*magicTabIndex+i);

		j++;
	}
	drawMagicIcon(g, interfacePoints[6], interfacePoints[7], currentMagic);

		for(i = 0; i < 2; i++) { // Рисуем 2 ресурса для покупки магии
			x = interfacePoints[2*(4+i)+0];
			y = interfacePoints[2*(4+i)+1];
			g.setClip(x, y, 9, 9);
			g.drawImage(resIconsImg, x - 9 * (i+1), y, 0); 
		}
	}

	drawSoftBar(g, 65, 248);
	}

break;


case 38:{

	if(toolTipStringId != -1) {
		interfaceTextId[0] = toolTipStringId;
	} else { // Текстовый хинт
		interfaceString[0] = toolTipString;
	}
	drawInterface(g);
	drawSoftBar(g, 62, 61);

}break;

case 39:

	drawInterface(g);
	
	if(toolTipStringId < -1000 || toolTipStringId > 1000) stringProc.drawCentered = true; // Рисуем стринг по центру
	
	if(toolTipStringId < 0)stringProc.paintContentScroll(g, interfaceAreas[0]+3, interfaceAreas[1]);
	else stringProc.paintContentScroll(g, interfaceAreas[0], interfaceAreas[1]);
	
	if(toolTipAvatarId != -1){	//Аватарка
		Battle.instance.drawAvatar(g, interfacePoints[0], interfacePoints[1], -toolTipAvatarId);
	}

    drawUserBar(g);
	
	drawSoftBar(g, 65, -1);

break;


case 40:

		interfaceTextId[1] = -418;
		drawInterface(g);
		drawMenu(g);
		drawSoftBar(g, 65, -1);

break;

    
case 41:

		interfaceTextId[1] = -419;
		drawInterface(g); // Рисуем инторфейс перед отрисовкой аватаров
		drawMenu(g);
		drawSoftBar(g, 65, 63);

break;


case 42: 
    
		battle.draw(g);
		drawInterface(g);
		drawOverlayedInt(g);
		drawArtInhand(g);
		drawSoftBar(g, 429, 248);

break;


case 45:

	if(currentMagic != 5 && currentMagic != 11) {
		map.draw(g);
		drawSoftBar(g, -1, -1);
		ArmyCharacter target = (ArmyCharacter)army.armyVector.elementAt(magicTargetId);
		x = Map.instance.getScreenX(target.x) + 8;
		y = Map.instance.getScreenY(target.y) + 8;
		if(Map.instance.shaking) {
			x += Map.instance.shakeX;
			y += Map.instance.shakeY;
		}
		byte magicType = MAGIC_TYPE[currentMagic];
		// Анимация заклинания на цели
		battle.drawFrame(g, x, y, Battle.HURT_ANIMATION + magicType + 4, 18 + magicType,
				battle.frames[battle.HURT_INDEX + magicType + 4], false);
		drawUserBar();
		drawTopBar(g);
	}

break;


case 48:

	g.setClip(0, 0, 240, 320);
	g.drawImage(bufferImg, 0, 0, 0); 
	stringProc.paintContentScroll(g, interfaceAreas[0], interfaceAreas[1]);

break;


case 52:

	g.setClip(0, 17, 240, 289 - userBarHeight);
	g.setColor(0x000000); 
	g.fillRect(0, 17, 240, 289 - userBarHeight);
	battle.drawBattleInf(g);
	Battle.instance.drawFrames(g, false);
	drawTopBar(g);
	Battle.instance.drawUserBar(g);
	drawSoftBar(g, 67, 248);

break;


case 53:{

	map.draw(g);
	drawCursor(g);
	drawTopBar(g);
	drawUserBar(g);
	interfaceString[0] = ((String)Globals.mStringArr.elementAt(447)) + "_" + (day + 1);
	interfaceTextId[0] = -1;

	// Доход с захваченных объектов на карте
	int gold = 0;
	int lifemana = 0;
	int deathmana = 0;
	for(i = 0; i < map.layer3Count; i++) {
		if(map.layer3[i][2] >= 53 && map.layer3[i][2] <= 55 && map.layer3[i][4] == 0) {
			switch(map.layer3[i][2] - 53) {
				case 0: gold += 50; break;
				case 1: deathmana += 50; break;
				case 2: lifemana += 50; break;
				default: break;
			}
		}
	}
	interfaceString[1] = ""+ gold;
	interfaceString[2] = ""+ lifemana;
	interfaceString[3] = ""+ deathmana;
	interfaceTextId[4] = -448;
	drawInterface(g);

	for(i = 0; i < 3; i++) {
		x = interfacePoints[i*2+0];
		y = interfacePoints[i*2+1];
		g.setClip(x, y, 9, 9);
		g.drawImage(resIconsImg, x - 9 * i, y, 0); 
	}
	drawSoftBar(g, 65, -1);

}break;


case 54:

	for(i=0; i<6; i++){
	short xp = (short)battle.getXP(i);
	if(xp != -1){
	interfaceString[i] = "+" + xpGet[i] + "_XP^" + xp + "/" + battle.getXPNext(i);
	interfaceTextId[i] = 1001;
	}
	}
	interfaceTextId[6] = -415;  // Повышение уровня

        drawInterface(g); // Рисуем инторфейс перед отрисовкой аватаров

	for(i=0; i<6; i++) Battle.instance.drawBattleAvatar(g, interfacePoints[2*i+0], interfacePoints[2*i+1], i); 

    drawSoftBar(g, 65, -1);
        
break;


case 55:

	g.setClip(0, 0, 240, 320);
	g.drawImage(bufferImg, 0, 0, 0); 
	stringProc.paintContentScroll(g, interfaceAreas[0]+3, interfaceAreas[1]);

break;


case 56: case 57: case 58: case 59:

	interfaceTextId[1] = -71;
	drawInterface(g);
	drawMenu(g);
	drawSoftBar(g, 65, 248);

break;


case 60:

	g.setClip(0, 0, 240, 320);
	g.drawImage(bg, 0, 0, 0);

break;


default:

break;

}

if(REAL_SCREEN_W!=-1 && (240!=REAL_SCREEN_W || 320!=REAL_SCREEN_H) ){
	g.setClip(-300, -300, 240+600, 320+600);							// заклеиваем все что ушло за экран черным цветом
	g.setColor(0x000000);

	g.fillRect(-300, -300, 240+600, 300); // сверху
	g.fillRect(-300, 320, 240+600, 300); // снизу
	g.fillRect(-300, 0, 300, 320+0); // слева
	g.fillRect(240, 0, 300, 320); // справа

	int	padX=(REAL_SCREEN_W-240)/2;
	int	padY=(REAL_SCREEN_H-320)/2;
	        g.translate(-padX , -padY);
}

}
	
}
