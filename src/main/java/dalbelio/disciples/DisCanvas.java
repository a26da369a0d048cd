/*
 * Drives a fixed 240x320 game through a state machine whose states are byte codes, and draws every
 * screen of it. run() paces each frame, asks for a repaint, passes the latched key to keyProcess
 * and advances logic in tick. It then calls switchState whenever nextGameState differs from
 * currGameState, and schedules itself again with callSerially. switchState releases what the old
 * state used and prepares the new state's interface layout, menu string ids and texts. paint and
 * keyProcess read these through shared fields such as interfaceTextId, interfaceString, menu and
 * toolTipStringId. Interface layouts come from a resource pack read once, the save lives in one
 * record of a record store, and the top, user and soft bars are rendered into off-screen buffers
 * that paint only copies.
 */
package dalbelio.disciples;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;


/**
 * Esta é a 'goma mágica' que gruda as demais classes juntas, para que possam ser desenhadas pelo Canvas
 */
public class DisCanvas extends Canvas implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {

    public String customString = "";
    
// TELA: Largura e Altura
    public int REAL_SCREEN_W = -1;
    /**
     * Both stay -1 until loading step 0 of state 0 reads the real canvas size. paint treats -1 as
     * not known yet: it skips the centering translation and, in state 0, the loading bar.
     */
    public int REAL_SCREEN_H = -1;
    
    /**
     * Last loadingStep of the startup loading state 0. tick moves to state 60 once loadingStep
     * passes it, and drawLoadingBar divides by it through loadingStepsCount.
     */
    public static byte LOAD_STEPS_IN_LOAD = 45;
    /**
     * Same role for the level loading state 4. Steps 0 to 52 run one per tick, and the game enters
     * the map or the briefing only after step 52.
     */
    public static byte LOAD_STEPS_IN_GAME = 52;
    
    /**
     * These bits combine in cursorKeyPressed and cursorDir, so holding up and right gives 1 | 2 =
     * 3 and the cursor moves diagonally.
     */
    public static final byte

// Modificadores de Direção
        CD_UP = 1,
        CD_RIGHT = 2,
        CD_DOWN = 4,
        CD_LEFT = 8;
    /**
     * Pixel height of the user bar, whose top edge is at 306 - userBarHeight. A value of 0 makes
     * redrawUserBar and drawUserBar(g) skip drawing, and leaving state 39 sets it back to 50.
     */
    public int userBarHeight = 50;
    private static final int MAIN_MENU = 0;
    /**
     * String ids of the current menu items, rebuilt by switchState for each menu screen into the
     * 10-slot array made at loading step 25. keyProcess dispatches on menu[currentMenuItemIndex]
     * rather than on the position, so items can be added or left out without changing the
     * handlers.
     */
    private short[] menu;
    public byte menuLength = 0; // Общее кол-во подпунктов в menuItems
    /**
     * menuKeys keeps it within 0..menuLength-1, wrapping at both ends. switchState sets it to
     * restore the highlighted item when a screen is entered again from a tooltip or a sub-screen.
     */
    private byte currentMenuItemIndex = 0; // Индекс текущего подпункта в menuItems
    
    /**
     * if true so we are in Artefacts interface
     */
    public boolean  artInt = false,
                    leader = false,
                    /**
                     * if true so this market for sell things
                     */
                    sell = true,
                    /**
                     * if true so this market for exchange things
                     */
                    exchange = true;
    /**
     * id of market
     */
    public byte marketId = 0;
    /**
     * Result of army.isAlliedArmiesAround(), taken when the game menu opens. A value of 0 or more,
     * or -2, adds the exchange item 435. Choosing that item with -2 shows tooltip 437 instead of
     * opening the market.
     */
    public int exchangeArmy;

    /**
     * Ability index chosen in state 40. It is the menu string id minus 400, so id 403 gives
     * ability 3.
     */
    public byte abGet = -1;
    public short[] xpGet = { 0, 0, 0, 0, 0, 0 }; // Полученный в бою опыт
    
    /**
     * if true so army moves fast
     */
    public boolean fastMove = false;
    /**
     * True when the spell being aimed comes from a scroll artefact (item 247 of the artefact
     * menu). That cast deletes the artefact instead of charging res[1] and res[2] and marking
     * magicUsedToday.
     */
    public boolean castScroll = false;
    
    /**
     * Selected spell tab 0..4; left and right wrap it in states 35 and 36. Spells are numbered 3 *
     * tab + row, so tab 2 row 1 is spell 7.
     */
    private byte magicTabIndex=0;
    /**
     * currentMagic is a spell index 0..14 into MAGIC_TYPE and the two cost tables, or -1 when the
     * magic screen has no row. magicTargetId is the army index found under the cursor when a spell
     * is cast.
     */
    private int currentMagic,magicTargetId;
    public boolean[] magicResearch;	    // true, when current player has this magic // Изученные заклинания
    public boolean[] magicUsedToday; // Масив для хранения инфы, использовалось ли сегодня то или иное заклинание
    /**
     * Set when a research is confirmed. It is cleared at loading step 40 and on entering the
     * end-of-turn state 14. While it is set, the research screen shows label 386 for the selected
     * spell.
     */
    public boolean magicAlreadyResearchedToday;
    /**
     * Allows one building per day. The building confirmation sets it, and the end-of-turn tick
     * clears it when the new day starts.
     */
    public boolean alreadyBuildToday;
    
    //Bevel background image
    public Image bevelImg;
    public Image briefingBevelImg;
    public Image mainBevelImg;
    //icons in magicBook
    public Image magicIcons;
    //magic Overlay Image
    public Image magicOverlay;
    //Golden flag in magic screen
    public Image magicFlagImg;
    //Golden magic digits in magic book
    public Image magicDigitsImg;
    public Image levelUpImg;
    public Image mineRods;
    public Image cityPartyImg;
    public Image citySideImg;
    /**
     * The three loading images are loaded on entering state 0 or 4 and dropped again when either
     * state is left.
     */
    public Image loadingImp;
    public Image loadingBar;
    public Image loadingPart;
    /**
     * Set by the constructor so other classes can reach the single canvas.
     */
    public static DisCanvas instance;
    //Variaveis para lembrar a posição do cursor
    /**
     * if Cursor ahs moved since last time on town this flag will be set to zero
     * and it will be incremented in town cycle.
     */
    public byte cursorHasJustMovedOnTown,
                cursorRememberedX,cursorRememberedY,
                currentLevel;
    
    /**
     * run() clears it to 0 every frame before the key and tick work. switchState and the spells
     * that reveal the map set it to 1.
     */
    public byte gameStill = 1;
    public byte oldGameStill = gameStill;
    
    /**
     * Shared text layout object. Many draw routines call init on it with their own text and size
     * just before painting, so its content belongs to whichever routine initialised it last.
     * Screens with scrolling text replace it with a new StringProcessor in switchState.
     */
    public StringProcessor stringProc;
    /**
     * id holds the army index read by drawHeroInf, saved when end of turn begins so the hero can
     * be marked again on the new day. selUnit is compared with the selected battle slot before
     * unit info opens, and is reset to -1 when the army or garrison screen closes.
     */
    public byte  id = -1,
                selUnit = (byte)( -1 ),
                selArt = 0,
                cursorX = 0, // cursor tile coordinates
                cursorY = 0,
                cursorDir;
    /**
     * Fixed-point cursor position with 10000 units per map tile, so 35000 is half way through tile
     * 3. cursorX and cursorY are derived from these after every move.
     */
    public int  cursorFloatX = 0, // cursor fixed-point coordinates
                cursorFloatY = 0,
                cursorSpd = 0;
    /**
     * Amount added to the speed each tick while a direction is held. moveCursor lowers it from 360
     * to 240 to 120 as cursorSpd passes 300 and 1000. cursorReleasedTicks counts ticks since the
     * last held direction.
     */
    public int  cursorAcceleration = 120,
                cursorReleasedTicks = 0;
    /**
     * Selects the cursor sprite drawn by drawCursor. updateCursorType chooses it from what lies
     * under the cursor, and drawCursor overrides it with an edge arrow (3 to 6) when the cursor
     * sits at the border of the view.
     */
    public byte cursorType = 0;

    /**
     * Number of ticks state 51 waits before it returns to returnGameState and fires nextTriggerId.
     */
    public short delayLength = 10;
    /**
     * Map object indexes that updateCursorType finds under the cursor, each -1 when absent.
     * fillRightUserBar picks the description on the right of the user bar from them.
     */
    public byte unitOnCursor = (byte)(-1),
                townOnCursor = (byte)(-1),
                objOnCursor = (byte)(-1),
                mineOnCursor = (byte)(-1),
                itemOnCursor = (byte)(-1);
    
    /**
     * Save and load also go through it: its battle units and armyVector are written and read field
     * by field.
     */
    ArmyController army;	    // player army controller
    /**
     * True while the marked army walks its computed path. The map tick moves it one cell per tick
     * until moveArmyOneCell returns false, and most map keys are ignored meanwhile.
     */
    public boolean  onTourney;

// variáveis de Scrolling
    public boolean  cantScroll = false,
                    wantToStop = false;
    
// imagens
    public Image    gameCursor,
                    avatarsImg,

                    gameCursorSelection,
                    gameCursorOver,
                    gameArtefacts;

// image buffers
    public Image bufferImg = null;
    /**
     * A 256x336 image made at loading step 5. The briefing screens 48 and 55 render their static
     * frame into it once on entry, and paint only copies it under the scrolling text.
     */
    public Graphics bufferGraphics;

    /**
     * The bar buffers are made at loading step 14 as 240x50, 240x17 and 240x14. The drawUserBar,
     * drawTopBar and drawSoftBar overloads without Graphics re-render them, while the Graphics
     * overloads only blit them. A buffer must therefore be re-rendered after the values it shows
     * change, as the code does after every payment.
     */
    public Image userBarBufferImg = null;
    public Graphics userBarBufferGraphics;
    
    public Image topBarBufferImg = null;
    public Graphics topBarBufferGraphics;
    
    public Image softBarBufferImg = null;
    public Graphics softBarBufferGraphics;


// feixes/barras gráficas
    public Image    softBarImg = null;
 
// menu
    public Image    bg = null; // фоновая картинка

    /**
     * Besides placing the picture, it sets the free height of the text screens: 320 - 80 - 10 - 15
     * - 1 - 8 = 206 pixels.
     */
    public int bgHeight = 80; // высота картинки фона для 240 ширины

    public Image    menuItemImg = null; // картинка пунктов меню

// top bar
    public Image    artefactsBar = null,
                    userBarImg = null, // Картинка с полоской для окошка с ЮзерБар
                    topBarImg = null,
                    resIconsImg = null, // картинка с иконками ресурсов и маны
                    frameImg = null, // рамка для аватаров
                    inventoryImg = null;

    /**
     * Six resource counters created at loading step 46. Indexes 0 to 2 are shown in the top bar.
     * Gold prices are checked against res[0] or res[owner * 3], and magic research and casting pay
     * from res[1] and res[2].
     */
    public int[] res; // ресурсы

// outros
    public byte[][] capitals; // [town][1] - индекс армии (-1 - нет армии); [town][2] - индекс объекта на карте; [3..] - постройки // [town][1] - army index of the leader standing at the capital entrance
    /**
     * Upper bound of the loops that clear capitals[i][1] when an army leaves a town; nothing in
     * this class assigns it.
     */
    public byte townsCount = 0;
    /**
     * Building section 0..4 chosen in state 24. Together with selectedBuildingIndex it selects a
     * building id through BUILDING_TYPE_START.
     */
    public byte buildingSectionId = 0; // Индекс раздела в постойке
    public byte selectedBuildingIndex = 0; // Выбранное здание в постройке
    /**
     * currentTownId is the layer3 object index of the town; currentTown is its row in capitals,
     * taken from layer3[currentTownId][5]. Both are reset to -1 when the town screen returns to
     * the map.
     */
    public byte currentTownId = -1;
    public byte currentTown = -1; // Индекс текущего замка

    public Image    building_avatars = null,
                    capitalImg = null, // Картинка замка в постройке
                    arrowImg = null; // Стрелочка для меню постройки

    public Map map;

// estados do jogo
    public byte currGameState = -1;	// module that currently runs
    public byte nextGameState = 0;
    /**
     * State to go back to when a tooltip, confirmation or text screen closes. switchState sets it
     * on entering 34 or 38, and handlers set it before they request 39 or 48.
     */
    public byte returnGameState = -1;
    /**
     * Chooses what confirmation state 38 does on fire: 0 research, 1 town upgrade, 2 remove unit,
     * 3 build, 4 heal, 5 resurrect, 6 buy, 7 sell artefact, 8 back to the main menu, 9 buy a
     * level.
     */
    public byte confirmId = -1;
    /**
     * Ticks since the current state was entered. It is reset to 0 on every switch and drives timed
     * states, tasks run every few ticks, and cursor bobbing.
     */
    public int gameStateTicks = 0;
    public byte timerRate;
    /**
     * loadingStep is the step counter of states 0 and 4. In state 0 it starts at -10, which keeps
     * the bar empty for the first ten ticks. loadingStepsCount is the denominator drawLoadingBar
     * uses.
     */
    public byte loadingStep;
    public byte loadingStepsCount;
    /**
     * Day counter saved with the game. It grows by one when a turn ends and is compared with
     * trigger days in checkOnDayTriggers.
     */
    public short day;		    // current day of turn
    /**
     * Trigger to activate after the delay of state 51, or when a text screen closes; -1 means
     * none.
     */
    public byte nextTriggerId = -1;
    public boolean nextGameStateChanged;

// teclas
    public boolean keyPress = false;
    /**
     * When set during a frame, keyProcess keeps currKey for the next frame so that held scroll
     * keys repeat. It is cleared again at the end of every keyProcess call.
     */
    private boolean preserveKey = false;
    /**
     * Frames the current key has been held, counted by keyProcess; text scrolling uses it to pick
     * the speed.
     */
    private int keyPressedTicks = 0;
    /**
     * Raw key code latched by keyPressed. 99999 means no new code, and keyProcess resets it to
     * that value after reading.
     */
    private int keyPressedCode = 99999;
    private int keySkip = 0;
    /**
     * Bitmask of held directions built from the CD_ bits. keyPressed and keyReleased maintain it
     * independently of currKey.
     */
    private byte cursorKeyPressed = 0;
    /**
     * Time when the previous frame's work finished, or -1 before the first frame.
     */
    public long mStartTime = -1L;

    public Battle battle;
    /**
     * Battle unit chosen by heal or resurrect, used when confirmation 4 or 5 is accepted.
     */
    public int tempBattleUnitIndex = -1;
    /**
     * The code takes id % 1000 as the string index. A negative sign selects centered layout, and
     * magnitudes above 1000 make the text area set drawCentered. -1 means toolTipString is used
     * instead. For example, -1387 shows string 387 centered.
     */
    public short toolTipStringId = -1; // Id строки хинта
    public String toolTipString = ""; // Текст хинта
    public short toolTipAvatarId = -1; // Аватар хинта

// dados de todas as interfaces carregadas
    public byte[] arrInterfaceWidth;
    /**
     * These per-interface arrays are filled by loadInterface and indexed by interface id. Each
     * interface has a size in 16-pixel tiles, a tile grid, and up to 15 text areas (x, y, w, h),
     * 15 points (x, y) and 15 lines (x, y, dx, dy).
     */
    public byte[] arrInterfaceHeight;
    public byte[][][] arrInterfaceTiles;
    public byte[] arrInterfaceAreasCount;
    public short[][] arrInterfaceAreas;
    public byte[] arrInterfacePointsCount;
    public short[][] arrInterfacePoints;
    public byte[] arrInterfaceLinesCount;
    public short[][] arrInterfaceLines;

// interface atual
    public byte interfaceWidth;
    /**
     * Copies of one interface, made by readInterface; drawing and key code read these instead of
     * the per-interface arrays.
     */
    public byte interfaceHeight;
    public byte[][] interfaceTiles;
    public byte interfaceAreasCount;
    public short[] interfaceAreas;
    public byte interfacePointsCount;
    public short[] interfacePoints;
    public byte interfaceLinesCount;
    public short[] interfaceLines;
    /**
     * One entry per text area. 0 draws nothing unless interfaceString is set, a positive id draws
     * left-aligned text, a negative id centered text, and magnitudes over 1000 also set
     * drawCentered. readInterface clears all 15 entries.
     */
    public short[] interfaceTextId;
    /**
     * A non-null entry replaces the string id for that area; the id's sign still selects the
     * layout.
     */
    public String[] interfaceString; // массив строчек для интерфейсных оконок
    public Image interfaceTilesImg = null;
    /**
     * Id of the interface last copied by readInterface.
     */
    public byte INTERFACE_ID = -1;
    /**
     * loadGame is set by menu item 69. Loading then reads the saved level number first and the
     * rest of the save after the level is built. hasSavedGame decides whether item 69 appears in
     * the main menu.
     */
    public boolean loadGame = false;
    public boolean hasSavedGame;

    /**
     * Only its length is used in this class, to size map.natureImg at level loading step 3.
     */
    public static final byte[] imgNames = {63, 62, -1, 17, 18, 19, 20, 21, 22, 23, 24, 46, 47, 48, 49, 50, 51, 52, 31, 30, 28};

    
//  Constantes / Arrays estáticos
    
    public static final byte[] UNITS_TYPE_START = { 15, 19, 23, 26, 29, 33, 36, 39 };

    /**
     * Starting res[0], res[1] and res[2] for levels 0 to 5, three values per level. Level 2 starts
     * with 600, 200 and 100.
     */
    public static final short[] startRes =  {
                                                   1000, 0, 0,
                                                   800, 200, 0,
                                                   600, 200, 100,
                                                   500, 200, 200, 
                                                   400, 200, 200, 
                                                   300, 100, 100 
                                            };

    /**
     * Indexed by buildingSectionId. A section's buildings have ids START - 1 up to START + COUNT -
     * 2. Section 1, with START 3 and COUNT 3, covers ids 2, 3 and 4, whose built flags are
     * capitals[0][5] to capitals[0][7].
     */
    public static final byte[] BUILDING_TYPE_START = {1,3,6,9,11,3,6,9,11};
    public static final byte[] BUILDING_TYPE_COUNT = {2,3,3,2,2,3,2,2,2};

    /**
     * Gold price per building id. Id 3, the second building of section 1, costs 500.
     */
    public static final short[] BUILDING_COST = {150, 300, 200, 500, 1000, 200,
                                                 500, 1000, 200, 500, 250, 750};
    /**
     * Gold price of a town upgrade, indexed by the town army's leadership minus 2. Leadership 2
     * pays 125 and leadership 5 pays 750.
     */
    public static final short[] UPGRADE_TOWN_COST = {125, 250, 500, 750};

    /**
     * The first four prices are for a new leader army in state 28. The last four, read at 4 +
     * item, are for a unit in state 26, so item 1 in state 26 costs 60.
     */
    public static final short[] UNITS_COST = {500, 500, 300, 500, 50, 60, 40, 50};

    // cost of each artefact
    public static final short   artefacts_cost[] =  {
                                                            150, 200, 400, 600, 300,
                                                            300, 300, 350, 450, 550,
                                                            300, 350, 300, 150, 200,
                                                            150, 250, 100, 150, 200,
                                                            200, 200, 200, 300, 300,
                                                            300, 400, 400, 400, 500,
                                                            500, 500, 600, 600, 600
                                                    };
    
    // artefacts offered by each market
    public static final byte[][] artefacts_at_market = {
                                                            {0, 1, 3, 4, 5, 6, 7, 8, 9, 10},
                                                            {0, 1, 11, 13, 15, 16, 17, 18, 19},
                                                            {20, 21, 22, 23, 24, 25},
                                                            {26, 27, 28,29, 30, 31, 32, 33, 34}
                                                        };
    
    
    
// Magic Part
    public static final int magicAvailable[]=    {
                                                    1,
                                                    2,
                                                    3,
                                                    4,
                                                    5,
                                                    5
                                                 };
    // two values (A, B) per spell
    public static final short magicCastCost[]=  {
                                                 100,0,
                                                 100,0,
                                                 100,0,
                                                 200,0,
                                                 200,0,
                                                 200,0,
                                                 200,100,
                                                 250,100,
                                                 200,100,
                                                 250,150,
                                                 250,150,
                                                 250,150,
                                                 400,200,
                                                 400,200,
                                                 450,250,
                                                };
    // two values (A, B) per spell
    public static final short magicResearchCost[] ={
                                                    200,0,
                                                    200,0,
                                                    200,0,
                                                    400,0,
                                                    400,0,
                                                    400,0,
                                                    400,200,
                                                    500,200,
                                                    400,200,
                                                    500,300,
                                                    500,300,
                                                    500,300,
                                                    800,400,
                                                    800,400,
                                                    900,450
                                                   };
    // one value per spell
    public static final byte MAGIC_TYPE[] = {
                                             0,
                                             0,
                                             2,
                                             0,
                                             1,
                                             0,
                                             0,
                                             2,
                                             0,
                                             0,
                                             1,
                                             3,
                                             2,
                                             1,
                                             1,
                                            };
            
    
 // Construtor do Canvas

    public DisCanvas() {

        // The layout assumes the game owns the whole screen, including the soft-key labels that
        // drawSoftBar draws.
        setFullScreenMode( true );
        
        // Gives the rest of the program a static path to this canvas.
        instance = this;

    }
    

// Métodos
    
    
    public void run() {
        
        try {
            
            // Time spent since the previous frame finished. On the first call mStartTime is -1,
            // the difference is huge, and the sleep drops to its minimum of 1 ms.
            long frameDuration = System.currentTimeMillis() - mStartTime;
            // Target frame period in milliseconds: 5 by default, 25 on the map, in battle and
            // while targeting, and 0 at end of turn, so that state runs at the 1 ms floor.
            int timerRate = TM_RUN;
            switch( currGameState ) {
                case 2:
                case 12:
                case 15:
                case 43:
                case 44:
                    timerRate = TM_GAME;
                    break;
                case 14:
                    timerRate = TM_ENDOFTURN;
                    break;
            }
                
            // Sleeps only what is left of the period; a 10 ms frame in state 2 sleeps 15 ms.
            long timeToSleep = timerRate - frameDuration;
            if( timeToSleep < 1 )
                timeToSleep = 1;
            
            Thread.sleep( timeToSleep );
            
        } catch( Exception ex ) {
            
            System.out.println( "Exception in run()" );
            
        }
        
        // MIDP services pending repaints before it runs a callSerially request, so this frame is
        // drawn before the next run().
        this.repaint();

        gameStill = 0;

    // - Processar teclas
        keyProcess( keyPressedCode );
    // - Efetuar mudanças
        tick();
    // - Verificar se o estado de jogo atual irá mudar
        gameStateTicks++;
        // The switch comes after tick so that keys and logic of this frame can request a state.
        // switchState does both the leave and the enter work and then makes the request current.
        if( currGameState != nextGameState ) {
            switchState();
            // The new state starts counting from 0; tick relies on this to run first-tick work
            // such as day triggers.
            gameStateTicks = 0;
        }
        
        mStartTime = System.currentTimeMillis();
        
        // The loop continues only through this call, and only while the midlet instance exists.
        if( Midlet.instance != null )
            Display.getDisplay( Midlet.instance ).callSerially( this );

    }
    /*
     * Carrega todas as interfaces do jogo de /inter.pak0
     */
    public void loadInterface()
    {
        try
        {
            // Pack layout: one count byte, then for each interface a width byte and a height byte,
            // width * height tile bytes stored row by row, an area count with four shorts per
            // area, a point count with two shorts per point, and a line count with four shorts per
            // line.
            InputStream is = getClass().getResourceAsStream("/inter.pak0");
            DataInputStream dis = new DataInputStream(is);
            byte count = (byte)(0xFF & dis.read());
            arrInterfaceWidth = new byte[count];
            arrInterfaceHeight = new byte[count];
            arrInterfaceTiles = new byte[count][][];
            arrInterfaceAreasCount = new byte[count];
            arrInterfaceAreas = new short[count][];
            arrInterfacePointsCount = new byte[count];
            arrInterfacePoints = new short[count][];
            arrInterfaceLinesCount = new byte[count];
            arrInterfaceLines = new short[count][];
            for(int i = 0; i < count; i++)
            {
                arrInterfaceWidth[i] = (byte)(0xFF & dis.read());
                arrInterfaceHeight[i] = (byte)(0xFF & dis.read());
                // Tiles are kept as [column][row] although the pack stores them row by row, which
                // is why the loops below run height outer and width inner.
                arrInterfaceTiles[i] = new byte[arrInterfaceWidth[i]][arrInterfaceHeight[i]];
                for(int j = 0; j < arrInterfaceHeight[i]; j++)
                {
                    for(int k = 0; k < arrInterfaceWidth[i]; k++)
                    {
                        arrInterfaceTiles[i][k][j] = (byte)(0xFF & dis.read());
                    }
                }

                arrInterfaceAreasCount[i] = (byte)(0xFF & dis.read());
                // Fixed capacity of 15 areas, 15 points and 15 lines per interface. readInterface
                // gives the current-interface arrays the same sizes.
                arrInterfaceAreas[i] = new short[60];
                for(int j = 0; j < arrInterfaceAreasCount[i] * 4; j++)
                {
                    arrInterfaceAreas[i][j] = dis.readShort();
                }
                
                arrInterfacePointsCount[i] = (byte)(0xFF & dis.read());
                arrInterfacePoints[i] = new short[30];
                for(int j = 0; j < arrInterfacePointsCount[i] * 2; j++)
                {
                    arrInterfacePoints[i][j] = dis.readShort();
                }
                
                arrInterfaceLinesCount[i] = (byte)(0xFF & dis.read());
                arrInterfaceLines[i] = new short[60];
                for(int j = 0; j < arrInterfaceLinesCount[i] * 4; j++)
                {
                    arrInterfaceLines[i][j] = dis.readShort();
                }
            }
            dis.close();
            dis = null;
            is = null;
        }
        catch(Exception e)
        {
            // Errors are only printed; arrays filled before the failure stay as they are.
            e.printStackTrace();
        }
    }

    /*
     * Seta o id da interface para ser mostrada
     */
    public void readInterface(byte id)
    {
        // Copies the interface with this id into the current-interface fields that drawInterface
        // and the key code use.
        interfaceWidth = arrInterfaceWidth[id];
        interfaceHeight = arrInterfaceHeight[id];
        // The tile array is allocated once, sized by the first interface shown, and reused for
        // later ones.
        if(interfaceTiles == null)
            interfaceTiles = new byte[interfaceWidth][interfaceHeight];
        for(int j = 0; j < interfaceHeight; j++)
            for(int k = 0; k < interfaceWidth; k++)
                interfaceTiles[k][j] = arrInterfaceTiles[id][k][j];

        interfaceAreasCount = arrInterfaceAreasCount[id];
        if(interfaceAreas == null)
            interfaceAreas = new short[4 * 15];
        for(int j = 0; j < interfaceAreasCount * 4; j++)
        {
            interfaceAreas[j] = arrInterfaceAreas[id][j];
        }
        
        interfacePointsCount = arrInterfacePointsCount[id];
        if(interfacePoints == null)
            interfacePoints = new short[30];
        for(int j = 0; j < interfacePointsCount * 2; j++)
        {
            interfacePoints[j] = arrInterfacePoints[id][j];
        }
        interfaceLinesCount = arrInterfaceLinesCount[id];
        if(interfaceLines == null)
            interfaceLines = new short[4 * 15];
        for(int j = 0; j < interfaceLinesCount * 4; j++)
        {
            interfaceLines[j] = arrInterfaceLines[id][j];
        }
        
        if(interfaceTextId == null)
            interfaceTextId = new short[15];
        // All text ids and strings are cleared, so callers must set the texts of the new screen
        // after this call, not before.
        for(int i = 0; i < 15; i++)
            interfaceTextId[i] = 0;
        
        if(interfaceString == null)
            interfaceString = new String[15];
        for(int i = 0; i < 15; i++)
            interfaceString[i] = null;
    }
    
    
    public void drawInterface(Graphics g)
    {
        int imgX, imgY, w, h;
        for(int i = 0; i < interfaceWidth; i++)
            for(int j = 0; j < interfaceHeight; j++)
            {
                // Each cell is 16x16 pixels. Clipping to the cell and drawing the whole sheet
                // shifted by the tile's sheet position shows only that tile. Tile 10 sits at
                // column 2, row 1 of the 8-wide sheet, so the sheet is drawn 32 px left and 16 px
                // up.
                int tile = interfaceTiles[i][j];
                imgX = i * 16; imgY = j * 16;
                // tile sheet is 8 tiles wide
                int Nx, Ny;
                Nx = (tile % 8) * 16;
                Ny = (tile / 8) * 16;

                g.setClip(imgX, imgY, 16, 16);
                g.drawImage(interfaceTilesImg, imgX - Nx, imgY - Ny, 0);

            }


        for(int i = 0; i < interfaceLinesCount; i++)
        {
            // Lines are drawn over the tiles in one fixed colour, each from (x, y) to (x + dx, y +
            // dy).
            g.setClip(0,0,240,320);
            g.setColor(0xbd7c5f);
            int x1, y1;
            
            x1 = interfaceLines[i * 4 + 0];
            y1 = interfaceLines[i * 4 + 1];
            w = interfaceLines[i * 4 + 2];
            h = interfaceLines[i * 4 + 3];

            g.drawLine( x1, y1, x1 + w, y1 + h );
        }
        // Text is drawn last so it lies above the tiles and lines.
        drawInterfaceTextArea(g);
    }
        

            
    public void drawInterfaceTextArea(Graphics g)
    {
        // Each area uses interfaceString[i] when set, otherwise the string interfaceTextId[i] %
        // 1000. Id 1239 gives string 239 left-aligned with drawCentered set; id -285 gives string
        // 285 centered.
        for(int i = 0; i < interfaceAreasCount; i++)
        {
            StringProcessor stringProc = null;
            if(interfaceString[i] == null)
            {
                if(interfaceTextId[i] > 0)
                    stringProc = new StringProcessor( interfaceTextId[i] % 1000, interfaceAreas[i * 4 + 2], interfaceAreas[i * 4 + 3], StringProcessor.LAYOUT_LEFT);
                
                if(interfaceTextId[i] < 0)
                    stringProc = new StringProcessor( -interfaceTextId[i] % 1000, interfaceAreas[i * 4 + 2], interfaceAreas[i * 4 + 3], StringProcessor.LAYOUT_CENTER);
            }
            else
            {
                // When a string is supplied, an id of 0 or more selects left layout and a negative
                // id centered layout, so -1001 centers a tooltip string.
                if(interfaceTextId[i] >= 0)
                {
                    stringProc = new StringProcessor( interfaceString[i], interfaceAreas[i * 4 + 2], interfaceAreas[i * 4 + 3], StringProcessor.LAYOUT_LEFT);
                }
                if(interfaceTextId[i] < 0)
                {
                    stringProc = new StringProcessor( interfaceString[i], interfaceAreas[i * 4 + 2], interfaceAreas[i * 4 + 3], StringProcessor.LAYOUT_CENTER);
                }
            }
            
            // Areas with neither a string nor a non-zero id get no processor and are skipped.
            if ( stringProc != null) {
            // ids beyond +/-1000 mark centered text
            if(interfaceTextId[i] > 1000 || interfaceTextId[i] < -1000)
                    stringProc.drawCentered = true;
            stringProc.paintContent( g, interfaceAreas[i * 4], interfaceAreas[i * 4 + 1] );
            }
        }
        StringProcessor stringProc = null;
    }
    

    /**
     * Frame periods in milliseconds, chosen per state by run().
     */
    public static final int 
        TM_RUN      = 5,
        TM_GAME     = 25,
        TM_ENDOFTURN= 0;
        
    public static final int LOADING_STEPS = 1;
    // ////////////////////////////////////////////////////////////////////////
    // these vars are written to and read from the game save
    // game save/load stuff
    public void saveRec(String name) {
        // Loading step 5 sets -1, meaning no level has been loaded yet, so there is nothing to
        // save.
        if (currentLevel == -1) {
            return;
        }

        RecordStore mRS = null;
        try {
            // The order of fields written here is the record format. loadRec reads the same fields
            // in the same order, so the two methods must change together.
            byte[] bytes = null;
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(byteOutputStream);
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
            // Five shorts per battle unit, in the order the army controller stores them.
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
            // Triggers are a flat array of seven bytes each.
            for (int i = 0; i < Map.instance.triggersCount * 7; ++i) {
                outputStream.writeByte(Map.instance.triggers[i]);
            }
            // save army
            outputStream.writeByte((byte) army.armyVector.size());
            // The army count goes out as a byte, then each character's fields in a fixed order.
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

            System.out.println("Testing...");
            if (testName(name)) {
            }
            System.out.println("Opening...");
            // The second argument creates the store on the first save.
            mRS = RecordStore.openRecordStore(name, true);
            // The bytes are taken before the stream is closed; closing a ByteArrayOutputStream
            // keeps its data anyway.
            bytes = byteOutputStream.toByteArray();

            outputStream.close();
            // The save always lives in record 1: the first save adds it and later saves overwrite
            // it.
            if (mRS.getNumRecords() == 0) {
                mRS.addRecord(bytes, 0, bytes.length);
            } else {
                mRS.setRecord(1, bytes, 0, bytes.length);	// overwrite the existing record
            }
            // Reached only when writing and storing succeeded. Any exception skips it and is
            // otherwise ignored, and finally closes the store if it was opened.
            hasSavedGame = true;
        } catch (Exception e) {
        } finally {
            try {
                if (mRS != null) {
                    mRS.closeRecordStore();
                }
            } catch (Exception e1) {
            }
        }
    }

    public boolean checkSavedGame() {
        try {
            // Opening without create throws when the store is missing, and the catch turns that
            // into false; an existing but empty store also gives false.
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
        // Returns false when the store cannot be opened or the record cannot be read. With
        // loadOnlyCurrentLevel only the first byte is read, so loading step 41 learns which level
        // map to build; the full state is read after the last loading step.
        boolean result = true;
        try {
            RecordStore mRS = RecordStore.openRecordStore(name, false);
            System.out.println(mRS.getName());
            try {
                byte[] bytes = mRS.getRecord(1);
                ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
                DataInputStream inputStream = new DataInputStream(byteInputStream);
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
                    // Tile coordinates here come from integer division, while moveCursor derives
                    // them through Globals.round.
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
                    // layer3 and mapItems are reallocated to the saved counts, whereas triggers
                    // are written into the existing array.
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
                    // The army list is rebuilt from the save; data derived from it is recomputed
                    // at the end.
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
                    // Town armies and the army sequence are rebuilt from the restored list.
                    Map.instance.findTownArmies();
                    army.calculateSequence();
                }
                inputStream.close();
                byteInputStream.close();
                bytes = null;
            } catch (Exception e1) {
                // A read failure marks the result false, but the store is still closed below.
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
        // Linear search over the names of all record stores of this suite; null means there are
        // none.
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
        // Each trigger is seven bytes: [1] type, [2] the id passed to activateTrigger, [3] an
        // active flag, [4] the day. Only type 0 triggers that are still active fire, and only when
        // their day equals day.
        for (int i = 0; i < Map.instance.triggersCount; ++i) {
            byte trigType = Map.instance.triggers[i * 7 + 1];
            byte activation = Map.instance.triggers[i * 7 + 3];
            if ((trigType == 0) && (activation != 0)) {
                byte triggerDay = Map.instance.triggers[i * 7 + 4];
                if (triggerDay == day) {	// trigger fires on this day
                    // Makes the pending state current without calling switchState. run() therefore
                    // performs no switch afterwards, unless activateTrigger requests a different
                    // state.
                    currGameState = nextGameState;
                    byte trap = Map.instance.triggers[i * 7 + 2];
                    ArmyController.instance.activateTrigger(trap);
                    Map.instance.triggers[i * 7 + 3] = 0;	// disable trigger, cz it was called
                }
            }
        }
    }

    public void healNeutralsALittle() {
        // Runs once per new day. For every army whose owner % 3 is 2, each of its six unit slots
        // goes through makeDamageGlobal with -3.
        for (int i = 0; i < army.armyVector.size(); ++i) {
            ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(i);
            if (ac.owner % 3 == 2) {
                for (int j = 0; j < 6; ++j) {
                    battle.makeDamageGlobal(ac.units[j], -3);
                }
            }
        }
    }

    private void tick() {
        // Requests garbage collection every 15 ticks of a state, including tick 0.
        if (gameStateTicks % 15 == 0) {
            System.gc();
        }
        switch (currGameState) {
            // Startup loading does one step per tick. Work happens only at steps 0, 5, 10 and so
            // on up to 40; the other steps just advance the bar. The state is entered at step -10.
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
                        // Marks that no level is loaded, which makes saveRec do nothing.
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

                // After step 45 the splash state 60 follows.
                loadingStep++;
                if (loadingStep > LOAD_STEPS_IN_LOAD) {
                    loadingStep = 0;
                    nextGameState = 60;
                }
                break;

            // Map and spell-target states. The cursor type is refreshed every fourth tick and day
            // triggers run only on the first tick after entering. The camera, army walking,
            // animation and cursor movement then run every tick.
            case 2:
            case 44:
                if ((gameStateTicks % 4) == 0)
                    updateCursorType();
                if (gameStateTicks < 1)
                    checkOnDayTriggers();
                map.moveCamera();
                if (onTourney) {
                    // Walking continues while moveArmyOneCell returns true, and vision is
                    // recomputed after every step.
                    onTourney = army.moveArmyOneCell();
                    army.calculateVision();
                }
                army.animStep();
                moveCursor();
                break;

            // Level loading does one step per tick. Images are loaded only when null, so those
            // kept from an earlier level are reused, while Map and Battle are created anew each
            // time.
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
                            // Only the array of slots is created at this step.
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
                        // A placeholder text, so stringProc exists before any screen initialises
                        // it.
                        stringProc = new StringProcessor("_", 200, 200, StringProcessor.LAYOUT_LEFT);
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
                        // From the code, [town][0] is the town's own army index, [town][1] the
                        // army at its entrance, [town][2] the town's layer3 index, and
                        // capitals[0][3 + id] the built flags. Rows 0 and 1 start with -1, -1, 0.
                        // Row 0 has nothing built, and row 1 gets bytes 3 to 12 set to 1.
                        capitals[0][0] = -1;
                        capitals[0][1] = -1;
                        capitals[0][2] = 0;
                        capitals[1][0] = -1;
                        capitals[1][1] = -1;
                        capitals[1][2] = 0;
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
                        // New-game defaults; a loaded save overwrites day later.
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
                            // Reads only the saved level number, so step 42 builds that level's
                            // map.
                            loadRec("dis", true);
                        }
                        break;
                    case 42:
                        // load level
                        String levelName = "/level" + currentLevel + ".map";
                        // Level 2 reads /level2.map.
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
                        // Places the cursor one tile right of, and three below, the first layer3
                        // object whose type byte is 50.
                        for (int j = 0; j < Map.instance.layer3Count; j++) {
                            if (Map.instance.layer3[j][2] == 50) {
                                cursorX = (byte) (Map.instance.layer3[j][0] + 1);
                                cursorY = (byte) (Map.instance.layer3[j][1] + 3);
                                break;
                            }
                        }

                        // Converted to fixed point, 10000 units per tile.
                        cursorFloatX = cursorX * 10000;
                        cursorFloatY = cursorY * 10000;
                        res = new int[6];
                        // Levels above 5 have no row in startRes, so res stays all zero for them.
                        if (currentLevel > 5)
                            break;
                        // Level 1 gives res[0..2] = 800, 200, 0.
                        for (int i = 0; i < 3; i++) {
                            res[i] = startRes[currentLevel * 3 + i];
                        }
                        // The three counters after the top-bar ones all start at 1000 on every
                        // level.
                        res[3] = 1000;
                        res[4] = 1000;
                        res[5] = 1000;
                        break;

                    case 47:
                        // The same 50-step camera approach as in loadRec, run here for a fresh
                        // level.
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
                // After the last step, a loaded game reads the full record over the fresh level.
                // It then recomputes the enemy map, army map and vision before entering the map. A
                // new game instead shows briefing text 39 + level in state 48, which returns to
                // the map.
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

            // Scrolls the text down one line every five ticks; once the last page is on screen the
            // main menu follows.
            case 6:
                if (gameStateTicks % 5 == 0) {
                    stringProc.scrollDown(1);
                    if (stringProc.currentLine == stringProc.textLines.length - stringProc.linesCount)
                        nextGameState = 1;
                }
                break;

            // After 70 ticks the state becomes -1; leaving state 10 quits the application in
            // switchState.
            case 10:
                if (gameStateTicks >= 70) {
                    nextGameState = -1;
                }
                break;

            case 11:
                // scroll the camera and the cursor along the pressed direction bits
                cursorSpd = 80000;
                // Camera units are 10000 per pixel, so 80000 moves the view 8 pixels per tick. The
                // cursor, at 10000 per 16-pixel tile, moves 80000 / 16 = 5000, which is the same 8
                // pixels.
                if (cursorKeyPressed != 0) {
                    cursorDir = cursorKeyPressed;
                } else
                    cursorSpd = 0;

                if ((cursorDir & CD_LEFT) != 0) {
                    map.cameraFloatX -= cursorSpd;
                    cursorFloatX -= cursorSpd / 16;
                }

                if ((cursorDir & CD_RIGHT) != 0) {
                    map.cameraFloatX += cursorSpd;
                    cursorFloatX += cursorSpd / 16;
                }
                if ((cursorDir & CD_UP) != 0) {
                    map.cameraFloatY -= cursorSpd;
                    cursorFloatY -= cursorSpd / 16;
                }

                if ((cursorDir & CD_DOWN) != 0) {
                    map.cameraFloatY += cursorSpd;
                    cursorFloatY += cursorSpd / 16;
                }
                if (cursorKeyPressed != 0) {
                    // The camera is kept inside the map. Camera and cursor coordinates are
                    // recomputed only while a direction is held.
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
                    updateCursorType();
                }
                battle.battleTick();
                break;

            // The AI acts each tick until aiReady. The new day is then prepared once and the day
            // report state 53 is requested.
            case 14:
                if (ArmyController.instance.aiReady) {
                    map.restoreRes((byte) 0);
                    map.restoreRes((byte) 1);
                    army.restoreMP((byte) 0);
                    army.restoreMP((byte) 1);

                    army.restoreHP();
                    army.unmarkArmy();

                    // Marks again the hero saved when the turn ended if the player still owns it,
                    // otherwise the next hero of owner 0.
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
                    // Runs after nextGameState is set to 53; see checkOnDayTriggers for how a
                    // firing trigger affects that switch.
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
                // Spells 5 and 11 have no animation and go straight back to the map.
                if (currentMagic == 5 || currentMagic == 11) {
                    nextGameState = 2;
                    break;
                }

                // The animation row depends on the spell's MAGIC_TYPE. Element 0 of a row is the
                // frame count, and the delay comes from the entry after the current frame. The
                // frame advances once ticks reach that delay, and the state ends after the last
                // frame.
                byte type = MAGIC_TYPE[currentMagic];
                int magicAnim = Battle.HURT_ANIMATION + type + 4;
                int modifier = Battle.HURT_INDEX + type + 4;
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
                // The splash lasts 220 ticks unless a key skips it.
                if (gameStateTicks >= 220) {
                    nextGameState = 1;
                }
                break;
        }
    }

    public void drawLoadingBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // The picture and the bar are centred in the 240x320 area.
        short centerX = (short) ((240 - loadingImp.getWidth()) / 2);
        short centerY = (short) ((320 - loadingImp.getHeight()) / 2);
        g.drawImage(loadingImp, centerX, centerY, 0);
        centerX = (short) ((240 - loadingBar.getWidth()) / 2);
        g.drawImage(loadingBar, centerX, 320 - loadingBar.getHeight() - 15, 0);

        // Negative steps are the idle start of state 0, so no progress is drawn.
        if (loadingStep < 0) {
            return;
        }
        // Progress in pixels out of 139: step 26 of 52 gives 69, drawn as 69 one-pixel copies of
        // loadingPart from x = 50.
        int len = (loadingStep * 139 / loadingStepsCount);
        for (int i = 0; i < len; i++) {
            g.drawImage(loadingPart, 50 + i, 320 - loadingBar.getHeight() + 3 - 15, 0);
        }

    }

    public void drawBuildingAvatar(Graphics g, int x, int y, int avatarId) {
        // 36-pixel avatars, five per sheet row. Avatar 7 is at column 2, row 1, so the sheet is
        // shifted by 72 and 36.
        g.setClip(x, y, 36, 36);
        int avatarOffsetX = avatarId % 5 * 36;
        int avatarOffsetY = avatarId / 5 * 36;
        g.drawImage(building_avatars, x - avatarOffsetX, y - avatarOffsetY, 0);
    }

    public void drawMagicIcon(Graphics g, int x, int y, int magicId) {
        // 16-pixel icons, eight per row; spell 9 is at column 1, row 1.
        g.setClip(x, y, 16, 16);
        int offsetX = magicId % 8 * 16;
        int offsetY = magicId / 8 * 16;
        g.drawImage(magicIcons, x - offsetX, y - offsetY, 0);
    }

    public void fillSellArtefactsStrings() {
        // Fills the market screen texts for the selected cell in one of three modes: exchange,
        // selling from the hero's inventory, or buying from the market list. Per-artefact strings
        // sit at artefact + 159 and artefact + 194.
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

        // In exchange mode an empty inventory cell blanks the detail areas and shows text 149.
        if (selArt >= ac.slotcount && exchange) {
            interfaceTextId[0] = -392;
            interfaceString[1] = "";
            interfaceTextId[2] = -149;

            interfaceString[3] = "";
            return;
        }

        // An empty cell is past the hero's items when selling, or past the market's list when
        // buying.
        if ((selArt >= ac.slotcount && sell) || (selArt >= artefacts_at_market[marketId].length && !sell)) {
            interfaceString[1] = "";
            interfaceTextId[2] = -149;
            interfaceString[3] = "";
            interfaceString[4] = "";
        } else {
            // When buying, selArt is a position in the market list, not in the inventory.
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

            // Action label: 233 when selling, 234 when buying with enough gold in res[0], and 236
            // when the artefact costs more than that.
            if (sell)
                interfaceTextId[3] = -233;
            else if (!sell && res[0] >= artefacts_cost[artefact])
                interfaceTextId[3] = -234;
            else
                interfaceTextId[3] = -236;

            // The price text is string 284 followed by the cost.
            interfaceString[4] = (String) Globals.mStringArr.elementAt(284) + artefacts_cost[artefact];
        }
    }
    
    public void paint(Graphics g) {
int i, j, k, x, y, y1, h, w, buildingIndex;

	// Центрируем область 240x320 на экране другого размера
	if(REAL_SCREEN_W!=-1 && (240!=REAL_SCREEN_W || 320!=REAL_SCREEN_H) ){
		// On other screen sizes the 240x320 layout is centred: a 480x800 screen translates by
		// (120, 240). The end of paint blacks out the margins and undoes the shift.
		int	padX=(REAL_SCREEN_W-240)/2;
		int	padY=(REAL_SCREEN_H-320)/2;
	        g.translate(padX , padY);
	}

switch(currGameState) {
    
// Loading screen; the bar is drawn only once loading step 0 has stored the screen size.
case 0:

    g.setClip(0, 0, getWidth(), getHeight() );
    g.setColor(0x000000); 
    g.fillRect(0, 0, getWidth(), getHeight() );
if(REAL_SCREEN_W!=-1) drawLoadingBar(g);

break;


case 1:

    drawMainMenu(g);
            
break;


// Map screens. The user bar buffer is re-rendered every fourth tick, the same rate at which tick
// refreshes what lies under the cursor.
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


// Text screens 5, 6 and 9: black background, the splash picture, and a framed text box whose
// height h is cut into 8-pixel slices. With bgHeight 80, h is 198, or 184 in state 9 to leave room
// for the soft bar, which gives 23 middle slices.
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
    // mainBevelImg holds the top cap in rows 0-15, the repeated slice in rows 16-23 and the bottom
    // cap from row 24. Each piece is drawn with a matching upward shift under its clip.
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

    // Plain white screen with one centred line, shown before the application quits.
    String s = "URL...";
    x = (240 - Globals.getStringWidth(s)) / 2;
    y = 155;
    g.setClip(0, 0, 240, 320);
    g.setColor(0xFFFFFF); 
    g.fillRect(0, 0, 240, 320);
    Globals.drawString(g, x, y, s);
    
break;

    
case 11:

    // The minimap state redraws the map only every fourth tick.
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

    // The area between the top bar (17 px) and the user bar is cleared before the army screen is
    // drawn.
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
    // The id -301 - nameId - 1000 selects string 301 + nameId, centered and with drawCentered set.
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
    // x is recomputed to centre the frames in the left third, and y1 is reused as the gap between
    // frames. With 48-pixel frames the gap is (208 - 144) / 4 = 16.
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
        
        // Rows past the section's building count show avatar 0.
        j = BUILDING_TYPE_START[buildingSectionId] + i;
        if(i >= BUILDING_TYPE_COUNT[buildingSectionId]) j = 0;
        drawBuildingAvatar(g, x + 8, y + 6, j);
        
        // String 279 marks a row whose building is already built.
        if(buildingIndex + 3 + i < 15	//15 - max quantity buildings in branch
        		&& capitals[0][buildingIndex + 3 + i] != 0
        		&& i < BUILDING_TYPE_COUNT[buildingSectionId]){
            Globals.drawString(g, x + 6, y + 44, 279);
        }
        y+=y1 + h;
    }
    
	i = BUILDING_TYPE_START[buildingSectionId] + selectedBuildingIndex - 1;
    interfaceTextId[0] = (short)(254 + i);
    
    // Picks the label for the outcome the build key would have. 281 means the previous building of
    // the section is missing, 280 that res[0] covers the price, and 388 that it does not. An
    // existing building shows 278 instead.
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
		// Sections 1 to 4 also show the unit the building upgrades from and to, as avatars j and j
		// + 1 around an arrow.
		j = UNITS_TYPE_START[buildingSectionId - 1] + selectedBuildingIndex;
		k = UNITS_TYPE_START[buildingSectionId - 1] + selectedBuildingIndex +1;

		Battle.instance.drawAvatar(g, interfacePoints[2], interfacePoints[3], j);
		g.setClip(0, 0, 240, 320);
		g.drawImage(arrowImg, interfacePoints[4], interfacePoints[5], 0); 
		Battle.instance.drawAvatar(g, interfacePoints[6], interfacePoints[7], k);
	}

    drawSoftBar(g, 344, 248);
	// The clip keeps only the first 9x9 icon of the resource strip.
	g.setClip(interfacePoints[8], interfacePoints[9], 9, 9); // ресурсы
	g.drawImage(resIconsImg, interfacePoints[8], interfacePoints[9], 0); 

break;


case 22: 
           
	g.setClip(0, 17, 240, 289 - userBarHeight);
    g.setColor(0x000000); 
    g.fillRect(0, 17, 240, 289 - userBarHeight);
    drawUserBar(g);

    // If an army stands at the entrance, its units fill the left frames. Otherwise an empty frame
    // with placeholder avatar 46 is drawn, outlined when slot 1 is selected.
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

    // State 28 lists four leader types priced by UNITS_COST[0..3]; state 26 lists the first unit
    // of four types priced by UNITS_COST[4..7]. Text ids go to odd areas and prices to even ones.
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

    // Selectable boxes are text areas 9 and up, so item i is outlined with area 9 + i.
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

	// The id is pushed beyond ±1000 so that the text area also sets drawCentered. A stored -387
	// becomes -1387 and a stored -1387 becomes -2387; both still show string 387.
	if(toolTipStringId != -1) {
		interfaceTextId[0] = toolTipStringId;
		if(toolTipStringId > 0) interfaceTextId[0] += 1000;
		if(toolTipStringId < 0) interfaceTextId[0] -= 1000;
	} else { // Текстовый хинт
		// -1001 centers the string and sets drawCentered.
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
	
	// Five tab flags; every flag except the current one is drawn 5 px higher. Each flag shows its
	// digit from a strip of 7-pixel rows.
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

	// Research mode (35) lists all three spells of a tab, casting mode (36) only the researched
	// ones. A tab whose spells 3 and 5 are researched gives two rows.
	j = 0;
	for(i = 0; i < 3; i++)interfaceTextId[1+i] = 0;
	for(i = 0; i < 3; i++)
		if((currGameState!=36)||(magicResearch[3*magicTabIndex+i]))j++;
	menuLength = (byte)j;
	
	// Keeps the highlighted row inside the list; an empty list leaves it at 0.
	if(currentMenuItemIndex >= menuLength-1) {currentMenuItemIndex = (byte)(menuLength-1);}
	if(currentMenuItemIndex < 0) {currentMenuItemIndex = 0;}

	j = 0;
	currentMagic = -1;
	// Maps the highlighted row back to a spell index: with spells 3 and 5 researched, row 1 is
	// spell 5.
	for(i = 0; i < 3; i++) {
		if((currGameState!=36)||(magicResearch[3*magicTabIndex+i])){
			interfaceTextId[1+j] = (short)(351+3*magicTabIndex+i);	
			if(j==currentMenuItemIndex)currentMagic=3*magicTabIndex+i;
			j++;
		}
	}

	if(currentMagic != -1){
		// Strings 351 + spell and 366 + spell describe the spell, and areas 7 and 8 get its two
		// prices, for research or for casting.
		interfaceTextId[4] = (short)(351+currentMagic);
		interfaceTextId[5] = (short)(366+currentMagic);
		interfaceTextId[6] = 284;
		if(currGameState==35){
			interfaceString[7] = ""+magicResearchCost[2*currentMagic+0];
			interfaceString[8] = ""+magicResearchCost[2*currentMagic+1];
		}else{
			interfaceString[7] = ""+magicCastCost[2*currentMagic+0];
			interfaceString[8] = ""+magicCastCost[2*currentMagic+1];
		}
		if(currGameState==35){
			// Research label: 382 if already researched, 381 if not; 386 overrides both once a
			// research was made today.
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

	// Tabs beyond magicAvailable[currentLevel] are locked; on level 2 only tabs 0 to 2 open. A
	// locked tab shows text 383 with all rows cleared.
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
    // Selectable rows are text areas 10 and up.
    g.drawRect(interfaceAreas[4*(10 + currentMenuItemIndex) + 0], interfaceAreas[4*(10 + currentMenuItemIndex) + 1], interfaceAreas[4*(10 + currentMenuItemIndex) + 2], interfaceAreas[4*(10 + currentMenuItemIndex) + 3]);
	}

	if(currentMagic != -1){
	j = 0;
	for(i = 0; i < 3; i++) { // Draw Magic items
        if((currGameState==36)&&(!magicResearch[3*magicTabIndex+i]))continue;
		// An overlay marks a spell already used today in casting mode, or already researched in
		// research mode.
		if( ((currGameState==36)&&(magicUsedToday[3*magicTabIndex+i]))
		   ||( (currGameState==35)&&(magicResearch[3*magicTabIndex+i]))){ // Заклинание уже изучено или использовано сегодня
			g.setClip(0, 0, 240, 320);
			g.drawImage(magicOverlay, interfacePoints[2*j+0]-1, interfacePoints[2*j+1]-1, 0);
		}
		drawMagicIcon(g, interfacePoints[2*j+0], interfacePoints[2*j+1], 3*magicTabIndex+i);

		j++;
	}
	// The large icon at point 3 shows the highlighted spell.
	drawMagicIcon(g, interfacePoints[6], interfacePoints[7], currentMagic);

		for(i = 0; i < 2; i++) { // Рисуем 2 ресурса для покупки магии
			x = interfacePoints[2*(4+i)+0];
			y = interfacePoints[2*(4+i)+1];
			g.setClip(x, y, 9, 9);
			// The two price icons are the second and third icons of the resource strip.
			g.drawImage(resIconsImg, x - 9 * (i+1), y, 0); 
		}
	}

	drawSoftBar(g, 65, 248);
	}

break;


case 38:{

	// The question comes from toolTipStringId, or from toolTipString when the id is -1.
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
	
	// Centered text is shifted 3 px right.
	if(toolTipStringId < 0)stringProc.paintContentScroll(g, interfaceAreas[0]+3, interfaceAreas[1]);
	else stringProc.paintContentScroll(g, interfaceAreas[0], interfaceAreas[1]);
	
	// The avatar id is stored negated and negated again for drawing.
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

	// Draws the spell animation over the target army's tile and follows the map shake when it is
	// on.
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
				battle.frames[Battle.HURT_INDEX + magicType + 4], false);
		drawUserBar();
		drawTopBar(g);
	}

break;


case 48:

	// Reuses the frame prerendered into bufferImg on entry and draws only the scrolling text.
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
		// Counts captured income objects: each layer3 object of type 53, 54 or 55 whose byte 4 is
		// 0 adds 50 gold, death mana or life mana. Two type-53 objects and one type-55 object give
		// gold 100 and life mana 50.
		if(map.layer3[i][2] >= 53 && map.layer3[i][2] <= 55 && map.layer3[i][4] == 0) {
			switch(map.layer3[i][2] - 53) {
				case 0: gold += 50; break;
				case 1: deathmana += 50; break;
				case 2: lifemana += 50; break;
				default: break;
			}
		}
	}
	// Area 2 shows the life value and area 3 the death value, while the icons below are drawn in
	// strip order 0, 1, 2.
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
	// Each slot with XP shows the gained XP and the current/next values, for example
	// "+12_XP^40/100". Slots where getXP returns -1 keep their cleared text.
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

// Covers everything outside the 240x320 area with 300-pixel black bands, then removes the
// centering shift so the next paint starts from the same origin.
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

    private int oldKey, currKey;

    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        int x = (240 - bg.getWidth()) / 2;
        // The first y is overwritten; the picture is drawn at y 49.
        int y = 9;
        y = 49;
        g.drawImage(bg, x, y, 0);

        g.fillRect(0, 120, 240, 200);
        int menuItemsCount = menuLength;
        int menuItemWidth = menuItemImg.getWidth();
        int menuItemHeight = menuItemImg.getHeight();

        int menuX = (240 - menuItemWidth) / 2;
        int menuH = menuItemsCount * (menuItemHeight + 3);
        // The menu block is centred in the space below bgHeight and pushed 10 px down. Five items
        // of height 20 give menuH 115, and with bgHeight 80 menuY = 80 + 62 + 10 = 152.
        int menuY = bgHeight + (320 - bgHeight - menuH) / 2;

        menuY += 10;
        y = menuY;

        for (int i = 0; i < menuItemsCount; i++) {
            int stringId = menu[i];
            g.setClip(menuX, y, menuItemWidth, menuItemHeight);
            // The highlighted item gets a light fill behind the item image, the others a grey one.
            if (i == currentMenuItemIndex) {
                g.setColor(0xF5EDDB);
            } else {
                g.setColor(0x8D9381);
            }
            g.fillRect(menuX, y, menuItemWidth, menuItemHeight);
            g.drawImage(menuItemImg, menuX, y, 0);

            x = (240 - Globals.getStringWidth(stringId)) / 2;

            // Text is centred for a 10-pixel glyph height.
            int yOffset = (menuItemHeight - 10) / 2;
            yOffset++;//text is drawn one pixel lower than centered

            Globals.drawString(g, x, y + yOffset, stringId);

            y += menuItemHeight + 3;
        }
    }

    protected void keyReleased(int keyCode) {
        // UP, LEFT, RIGHT and DOWN are Canvas game-action constants, matched here as raw key codes
        // as well. Any other code is translated with getGameAction, and exceptions it throws for
        // unknown codes are ignored.
        switch (keyCode) {
            case UP:
            case KEY_NUM2:
                cursorKeyPressed &= ~CD_UP;
                break;
            case LEFT:
            case KEY_NUM4:
                cursorKeyPressed &= ~CD_LEFT;
                break;
            case RIGHT:
            case KEY_NUM6:
                cursorKeyPressed &= ~CD_RIGHT;
                break;
            case DOWN:
            case KEY_NUM8:
                cursorKeyPressed &= ~CD_DOWN;
                break;
            default:
                try {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            cursorKeyPressed &= ~CD_UP;
                            break;
                        case LEFT:
                            cursorKeyPressed &= ~CD_LEFT;
                            break;
                        case RIGHT:
                            cursorKeyPressed &= ~CD_RIGHT;
                            break;
                        case DOWN:
                            cursorKeyPressed &= ~CD_DOWN;
                            break;
                    }
                } catch (Exception e) {
                }
                break;
        }
        // if the speed up button was pressed then reset it here
        fastMove = false;
        // Releasing any key ends all key repetition and clears the remembered key, so the next
        // press starts fresh.
        preserveKey = false;
        keyPressedTicks = 0;
        keyPress = false;
        keySkip = 0;
        currKey = 0;
        oldKey = 0;
    }
    // held cursor directions: 1 up, 2 right, 4 down, 8 left

    public void keyPressed(int keyCode) {

        // Adds the direction bit, which tick reads every frame for cursor movement, and separately
        // latches the raw code for the next keyProcess.
        switch (keyCode) {
            case UP:
            case KEY_NUM2:
                cursorKeyPressed |= CD_UP;
                break;
            case LEFT:
            case KEY_NUM4:
                cursorKeyPressed |= CD_LEFT;
                break;
            case RIGHT:
            case KEY_NUM6:
                cursorKeyPressed |= CD_RIGHT;
                break;
            case DOWN:
            case KEY_NUM8:
                cursorKeyPressed |= CD_DOWN;
                break;
            default:
                try {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            cursorKeyPressed |= CD_UP;
                            break;
                        case LEFT:
                            cursorKeyPressed |= CD_LEFT;
                            break;
                        case RIGHT:
                            cursorKeyPressed |= CD_RIGHT;
                            break;
                        case DOWN:
                            cursorKeyPressed |= CD_DOWN;
                            break;
                    }
                } catch (Exception e) {
                }
                break;
        }

        // Only the latest press is kept, so two presses within one frame leave only the second.
        keyPressedCode = keyCode;
        keyPress = true;

    }

    private void getPressedKey(int keyCode) {

        // 99999 means no new press, and currKey keeps whatever value it had.
        if (keyCode == 99999) {
            return;
        }
        // Process corresponding command
        switch (keyCode) {
            // Logical codes: 1 up, 2 right, 3 down, 4 left, 5 for star or -6, 6 for pound or -7, 9
            // for fire or key 5, and 10, 11, 13, 17, 19 for keys 0, 1, 3, 7, 9. Other keys fall
            // back to their game action, or to 0.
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
        // Puts the last non-zero key back into currKey, so the next frame repeats the action while
        // the key is held; keyReleased clears oldKey and ends the repetition.
        preserveKey = true;
        currKey = oldKey;
        keySkip = 0;
    }

    private void preserveKey() {
        // Same effect as preserveKeyForScroll.
        preserveKey = true;
        currKey = oldKey;
        keySkip = 0;
    }

    public void selectInterface() {
        // A town body is checked first. With no hero marked, the town screen opens when the town
        // army's owner % 3 is 0. With a hero marked, the hero is unmarked and the cell is handled
        // like any other cell below.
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
        byte armyId = army.getId(cursorX, cursorY);
        // Fire on one of the player's armies marks it, and fire on the army that is already marked
        // opens its screen.
        if (armyId != -1 && army.getOwner(armyId) == 0) {
            if (army.getId() == armyId) {
                nextGameState = 17;
            } else {
                army.unmarkArmy();
                army.markArmy(armyId);
            }
        } else {
            if (army.isMarked()) {
                // When army.toAim accepts the cell the walk starts; otherwise toTarget plans a new
                // path there.
                if (army.toAim(cursorX, cursorY)) {
                    ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(army.currId);
                    // A hero with no move points cannot start walking.
                    if (ac.movePoints == 0) {
                        return;
                    }
                    // The army no longer stands at the entrance of any town it was in.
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
        // Chooses the target kind passed to army.setTarget from what lies on the cell, checked in
        // the order mine, town, building, item, army, empty ground, then computes the path.
        if (Map.instance.isMineOnCell(x, y) != -1) {
            // A mine is a target only when ArmyController.DruidHero() allows it; otherwise tooltip
            // 394 is shown.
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
            // The market id comes from byte 3 of the building. Building types 0x38, 0x39 and 0x3A
            // map to targets 5, 8 and 9; for other types setTarget is not called.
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
        if (((cursorKeyPressed & CD_UP) != 0) && (cursorReleasedTicks > 4) && ((cursorDir & CD_UP) == 0)) {
            cursorSpd = 0;
        }
        if (((cursorKeyPressed & CD_RIGHT) != 0) && (cursorReleasedTicks > 4) && ((cursorDir & CD_RIGHT) == 0)) {
            cursorSpd = 0;
        }
        if (((cursorKeyPressed & CD_DOWN) != 0) && (cursorReleasedTicks > 4) && ((cursorDir & CD_DOWN) == 0)) {
            cursorSpd = 0;
        }
        if (((cursorKeyPressed & CD_LEFT) != 0) && (cursorReleasedTicks > 4) && ((cursorDir & CD_LEFT) == 0)) {
            cursorSpd = 0;
        }
        // Each frame with a direction held adds cursorAcceleration to the speed and clears the
        // town-cursor counter.
        if (cursorKeyPressed != 0) {
            cursorSpd += cursorAcceleration;
            cursorHasJustMovedOnTown = 0;
        }
    }

    public void artSelect(int keyCode) {
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(army.getId());
        // The inventory is a 5-wide grid of 35 cells in 7 rows. Up and down move by 5 within rows
        // 0 to 6, and left and right stay within the row. From cell 12 (row 2, column 2), down
        // gives 17.
        switch (currKey) {
            case 1:
                if ((selArt / 5) > 0) {
                    selArt -= 5;
                }
                break;
            case 2:
                if ((selArt % 5) < 4) {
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
                // On the army screen, fire opens artefact menu 41 only for an occupied cell.
                if (currGameState == 17) {
                    nextGameState = 17;
                    if (selArt >= ac.slotcount) {
                        return;
                    }
                    nextGameState = 41;
                } else if (currGameState == 30//if Artefact Market
                        && ((selArt > -1 && selArt < ac.slotcount) || (!sell && !exchange)) && ((selArt > -1 && selArt < artefacts_at_market[marketId].length) || (sell || exchange))) {
                    // Selling or exchanging needs a cell inside the inventory; buying needs one
                    // inside the market list.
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
                    // The price is compared with the gold of the army owner's resource triple.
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
                // Key 10 on an occupied cell of the army screen opens artefact description 25.
                if (currGameState == 17 && selArt < ac.slotcount) {
                    nextGameState = 25;
                }

            default:
                break;

        }

    }

    public void menuKeys(int currKey) {
        // Up and down wrap: with five items, up from 0 goes to 4 and down from 4 goes to 0.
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
        // Only units whose type is below 4 may use an item; otherwise tooltip 432 is shown and the
        // battle resumes.
        if (Battle.instance.getUnitType(Battle.instance.attackingUnitIndex) < 4) {
            battle.currArtInhand = -1;
            ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(battle.army1);
            // With items in both hands, the second hand ends up selected.
            if (ac.inhand[0] != -1) {
                battle.currArtInhand = 0;
            }
            if (ac.inhand[1] != -1) {
                battle.currArtInhand = 1;
            }
            if (battle.currArtInhand != -1) {
                nextGameState = 42;
            } else {
                // Writing currGameState makes the tooltip return to the battle.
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
        // Applies the current spell to each living unit (hit points above 0) of the target army.
        // Some spells set a status bit in field 4 of the unit's five-short record, for unit 7 that
        // is battleUnits[39]. Others call makeDamageGlobal, with negative amounts for spells 4, 10
        // and 13.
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
                // Spell 3 gives the target half its maximum move points. Spell 14 passes -80 to
                // every living unit of every owner-0 army.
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
	
	/// data
		
	// two values per spell: first taken from res[1], second from res[2]		
		
	
	public void keyProcess(int keyCode)
	{
		// Runs once per frame with the latched raw code. keyPress is set by keyPressed and cleared
		// by keyReleased and switchState, so a press released before the next frame is never
		// processed.
		if(!keyPress)
			return;
	
		getPressedKey(keyCode);
		
		// oldKey keeps the last non-zero key for repetition.
		if(currKey != 0)
			oldKey = currKey;				
			
		// The raw code is consumed; later frames keep currKey only through preserveKey.
		keyPressedCode = 99999;		
				
		switch(currGameState)
		{	
			// Main menu: id 68 starts loading level 0, 69 loads the save, and 71, 72 and 73 open
			// text screens 5, 6 and 9.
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
					// The left soft key speeds up a walking army; otherwise it opens game menu 16.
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
					// The right soft key marks the next hero of owner 0.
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
					// Key 0 opens minimap state 11.
					case 10:			
					{
						if(onTourney)
							break;
						nextGameState = 11;
					} break;
					// Key 1 opens the town screen for the object index in capitals[0][2].
					case 11:
					{
						currentTownId = capitals[0][2];
						nextGameState = 19;
					} break;
					// Key 3 confirms the path already computed to armyDistX, armyDistY, the same
					// way fire does in selectInterface.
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
					// Key 9 ends the turn.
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
                    // Held-key scrolling: 10 lines on the first frame, nothing for frames 1 to 12,
                    // 2 lines per frame from frame 13 and 4 from frame 48 on.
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
						// Closing a text screen returns to returnGameState, except that
						// returnGameState 4 on level 6 leads to the scrolling screen 6.
						if(returnGameState == 4 && currentLevel == 6)
						{ 
							nextGameState = 6;
						}
						else
						{ 
							nextGameState = returnGameState;
							// switchState is called at once so the trigger acts after the return
							// state has been set up. run() then finds no pending switch unless the
							// trigger requests one.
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
            
			// Quit confirmation: fire or the left soft key quits, the right soft key returns to
			// the menu.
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
				break;
				
			case 12:						
				battle.battleKeyProcess(currKey);
				break;
				
			// Any key closes the item tooltip.
			case 13:
				nextGameState = 2;
				break;
				
			case 15:
				cursorHandle(currKey);
				break;
                            
			// Game menu: 70 saves and resumes, 71 opens help list 56, 73 asks to leave to the main
			// menu, 84 shows level text 51 + level, 155 ends the turn, 157 opens the army, 158 the
			// minimap, 246 the spell book (which needs building flag capitals[0][3]), and 435 the
			// exchange.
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
				
			// Fire opens unit info only on the unit already chosen (selUnit), and key 10 opens
			// details of the selected unit or artefact. Every key is then passed to the unit
			// frames or to the artefact grid, depending on artInt.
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
												
			// Town menu actions, chosen by the string id of the highlighted item.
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
								
							// Town upgrade: leadership 6 or more is refused. Otherwise the
							// question id depends on leadership: -(346 + 3 - 2) - 1000 = -1347 for
							// leadership 3.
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
				
			// Up and down wrap within the section's building count.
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
						// Section 2, row 1: 6 + 1 - 1 = 6, built flag capitals[0][9], cost 500.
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
				// The left soft key opens unit actions 33 and the right soft key the town menu.
				// Fire on the already chosen unit, or key 10 on any unit, opens unit info.
				int battleUnitIndex = Battle.instance.getBattleUnitIndex(Battle.instance.selectedUnitIndex);		
				
				switch(currKey)			  
				{					
					case 5:
						nextGameState = 33;
						break;
						
					case 6:
						nextGameState = 19;
						break;
						
					case 9:
						if(selUnit == -1 || battleUnitIndex == -1)
							break;
						
						if(selUnit != Battle.instance.selectedUnitIndex)
							break;
					
						nextGameState = 18;
						break;
						
					case 10:
						if(battleUnitIndex == -1)
							break;
						nextGameState = 18;
						break;
				}									
			    // Every key also reaches capitalUnitsKey, after any state request made above.
			    Battle.instance.capitalUnitsKey(currKey);
			} break;				
		
			case 24:
				menuKeys(currKey);
				switch(currKey)
				{					
					case 5:
					case 9:
						// Ids 249 to 252 open sections 1 to 4, and 253 opens section 0.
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
						// A new leader army appears one tile right of the town and three below it,
						// or two below for towns 2 and up. It becomes the town's entrance army and
						// costs UNITS_COST[item].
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
							// A unit joins the town's own army in the selected slot, provided the
							// army has fewer units than its leadership.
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
								// Makes the tooltip return to the garrison screen.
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
				// Market: the left soft key switches between selling and buying, or confirms in
				// exchange mode; the right soft key leaves; other keys move in the grid.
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
						int battleUnitIndex = Battle.instance.getBattleUnitIndex(Battle.instance.selectedUnitIndex);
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
								heal(battleUnitIndex);
								break;
							case 288:
								resurrect(battleUnitIndex);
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
				// The tooltip and the day report close on most keys.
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
						// Research spell tab * 3 + row: tab 2, row 1 is spell 7, priced 500 and
						// 200 from res[1] and res[2].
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
						
						// Casting: the highlighted row is mapped back to a researched spell. Cost
						// and today's use are checked before targeting starts in state 44.
						currentMagic = -1;
						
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
						if(currentMagic == -1)	// no researched spell on this tab
							break;
						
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
                			    
                                // The price depends on leadership: leadership 3 pays
                                // UPGRADE_TOWN_COST[1] = 250 from res[0].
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
					    		int battleUnitIndex = Battle.instance.getBattleUnitIndex(Battle.instance.selectedUnitIndex);
					    		ArmyController.instance.removeBattleUnit(battleUnitIndex);
					    		nextGameState = 22;		
					    	} break;
					    	
					    	case 3:
					    	{
					    		int buildingId = BUILDING_TYPE_START[buildingSectionId]+selectedBuildingIndex-1;
				    			
					    		// Pays, then marks the building and the day as used; checkLevelUp
					    		// is then called three times.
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
								// A full heal costs one gold per missing hit point: 100 total with
								// 35 left costs 65.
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
				    			// Resurrection costs 50 per level and brings the unit back with 1
				    			// hit point.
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
								
								// Buying a level costs 3 gold per missing XP point, so 40 of 100
								// costs 180. It is refused when a level-up is already due, when
								// gold is short, or when the level is 14 or more.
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
						// The ability index is the item's string id minus 400; see case 40 of
						// switchState.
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
								// Scroll artefacts map to spells by artefact - 20, so artefact 25
								// casts spell 5.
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
								// Equip restrictions: type 0 needs ability 0, type 1 ability 3 and
								// type 6 ability 1; otherwise tooltip 420 is shown.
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
						// Switches hands only when the other hand holds something, then refreshes
						// the two description areas.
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
				// The cursor is parked over the selected hand slot at the bottom right of the
				// view. Pixels convert to fixed point by * 10000 / 16, so pixel x 225 gives
				// 140625.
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
						// Applying an item needs a selected unit; slots below 6 belong to army1
						// and the rest to army2.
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
						// The target is the army under the cursor, or -1 if there is none.
						magicTargetId = army.getId(cursorX, cursorY);
														
						// Spell 5 opens vision of radius 4 around the cursor, so it needs no army.
						if(currentMagic == 5)
						{
							army.calculateVision(cursorX, cursorY, 4);
							army.calculateSequence();
							gameStill = 1;	
							map.draw();									
						}
						else
						{
							// Spell 11 sets bit 0x40 on every tile, which is the bit tested below
							// before a tile may be targeted. It then pays and returns to the map.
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
							
							// Other spells need an army on a tile whose bit 0x40 is set.
							if(magicTargetId == -1)
								break;
							
							if((Map.instance.tiles[cursorX][cursorY] & 0x40) == 0)
								return;
							
							applyMagic();
						}
						
						// Casts from the book pay their price and are marked used today; casts
						// from a scroll delete the scroll instead.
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
						// Animation state 45 follows.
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
						// Fire prepares the purchase question with the XP price, and key 10 opens
						// unit info. Every key is then passed on to the unit frames.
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
						// The XP screen closes back to end of turn while the AI is moving, and to
						// the map otherwise.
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
						// Help list: each item opens text screen 39 with a fixed string that
						// returns here; 63 goes back.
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
		
		// Counts held frames for the scroll speed.
		if(keyPress)
			keyPressedTicks++;
			
		if(!(preserveKey))
			currKey = 0;
		preserveKey = false;		    
	}
	
	public boolean heal(int battleUnitIndex)
	{
		// Healing and resurrecting need building flag capitals[0][4].
		if(capitals[0][4] == 0)
		{
			toolTipStringId = -1421;
			nextGameState = 34;
			return false;
		}
		
		short hpLeft = ArmyController.instance.battleUnits[battleUnitIndex*5 + 1];
		short hpTotal = Battle.instance.getHpTotalGlobal(battleUnitIndex);
		
		// Units at full health, and dead units, are refused with their own tooltips.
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
		
		// The cost equals the missing hit points. The question is built as a string so the price
		// can be shown in it.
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
		
		// Only units with 0 or fewer hit points qualify.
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
	
	public byte findLeaderInCapital(byte currentTownId)
	{
		// Finds the army standing at the town entrance, one tile right of the town and three below
		// it (two below for towns 2 and up), ignoring the town's own army. With several matches
		// the last one wins, and -1 is stored when none is found.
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

    public void switchState() {
        // Leave work comes first: images and data that only the old screen used are released.
        switch (currGameState) {
            case 0:
                loadingBar = null;
                loadingImp = null;
                loadingPart = null;
                break;
            case 1:
                // The text screens reuse the menu images, so those are kept when going there.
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
            // Leaving state 10 ends the application.
            case 10:
                Midlet.quitApp();
                break;
            case 11:
                map.destroyMinimap();
                break;
            case 12:
                // Battle data is freed only when returning to the map.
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
                // Exchange mode ends unless result tooltip 31 follows.
                if (nextGameState != 31) {
                    exchange = false;
                }
                break;
            case 34:
            case 38:
            case 39:
            case 48:
            case 55:
                // Closing any tooltip clears its text so the next one starts empty; briefings also
                // drop their bevel and re-render the map.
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
        // Enter work: load images, build menus and read the interface of the new state.
        switch (nextGameState) {
            case 0:
                Globals.loadIntArray();
                // The loading bar stays empty for the first ten ticks.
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
                // Item 68 is always added and 69 only with a save, followed by 71, 72 and 73. When
                // returning from screen 5, 6 or 9 the matching item stays highlighted; with a
                // save, returning from 6 highlights index 3.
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
            // Entering the map re-renders all three bar buffers; coming from the town screen also
            // forgets the town.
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
                // The text height is rounded down to whole 10-pixel lines: with bgHeight 80, 206
                // becomes 200.
                int clientHeight = 320 - bgHeight - 10 - 15 - 1 - 2 * 4;
                clientHeight = ((clientHeight / 10) * 10);
                stringProc = new StringProcessor(58, 124, clientHeight, StringProcessor.LAYOUT_LEFT);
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
                stringProc = new StringProcessor(59, 126, clientHeight, StringProcessor.LAYOUT_CENTER);
                break;
            case 9:
                clientHeight = 320 - bgHeight - 10 - 15 - 1 - 2 * 4;
                stringProc = new StringProcessor(57, 126, clientHeight, StringProcessor.LAYOUT_CENTER);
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
                // Entering again from states 40, 15 or 39 does not repeat the turn set-up.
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
                // Item 157 appears only when a hero of the player is marked.
                if (army.getId() != -1 && army.getOwner() == 0) {
                    menu[menuLength] = 157;
                    menuLength++;
                }
                exchangeArmy = army.isAlliedArmiesAround();
                if (exchangeArmy >= 0 || exchangeArmy == -2) {
                    menu[menuLength] = 435;
                    menuLength++;
                }
                // Returning from a tooltip highlights item 246, and returning from a confirmation
                // highlights item 73.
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
                // Coming from the map or the menu, this sets up the battle arrays for the marked
                // player hero and resets the grid and the selection. Without such a hero the
                // switch falls back to the map.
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
                        // A selected slot outside 0..6 falls back to slot 4.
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
                // In a town the entrance army is checked, elsewhere the marked army. leader is
                // true when the selected slot holds that army's leader.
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
                // Coming from these states, the town under the cursor becomes current and its
                // entrance army is looked up. With no town, building the menu is skipped.
                if (currGameState == 2 || currGameState == 12 || currGameState == 15 || currGameState == 39 || currGameState == 32) {
                    if (currentTownId == -1) {
                        break;
                    }
                    currentTown = Map.instance.layer3[currentTownId][5];
                    findLeaderInCapital(currentTownId);
                }
                // The highlight returns to the item the player came from; positions shift by one
                // when item 243 is present.
                currentMenuItemIndex = 0;
                if (currGameState == 24) {
                    currentMenuItemIndex = 1;
                }
                if (currGameState == 34) {
                    currentMenuItemIndex = 1;
                }
                // && binds tighter than ||, so this is state 35, or state 34 while capitals[0][3]
                // is 0.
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
                // Towns 0 and 1 offer building (244) and magic (245); other towns offer an upgrade
                // (345).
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
                // army1 is the entrance army and army2 the town's own army. An empty entrance
                // selects slot 1 and uses interface 11.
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
                // Returning from section s highlights item s - 1, and section 0 maps to index 4,
                // the position of item 253.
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
                // Slots 0 to 5 are the entrance army, slots 6 and up the town army. An occupied
                // slot offers 291, 287, 288 and, unless it holds the leader, 289. An empty town
                // slot offers 282. An empty entrance slot offers 283 only when no army stands
                // there; otherwise the switch is cancelled.
                int tempIdx = Battle.instance.getBattleUnitIndex(Battle.instance.selectedUnitIndex);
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
                // The tooltip will return to the state that opened it.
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
                // Interface 14 has no avatar area; 15 has one.
                if (toolTipAvatarId == -1) {
                    INTERFACE_ID = 14;
                    readInterface(INTERFACE_ID);
                } else {
                    INTERFACE_ID = 15;
                    readInterface(INTERFACE_ID);
                }
                // Reference comparison; it is true when toolTipString holds the "" literal stored
                // when the previous tooltip closed.
                if (toolTipString == "") {
                    if (toolTipStringId < 0) {
                        stringProc = new StringProcessor(-toolTipStringId % 1000, interfaceAreas[2] - 5, interfaceAreas[3], StringProcessor.LAYOUT_CENTER);
                    } else {
                        stringProc = new StringProcessor(toolTipStringId % 1000, interfaceAreas[2] - 5, interfaceAreas[3], StringProcessor.LAYOUT_LEFT);
                    }
                } else {
                    stringProc = new StringProcessor(toolTipString, interfaceAreas[2] - 5, interfaceAreas[3], StringProcessor.LAYOUT_LEFT);
                }
                break;
            case 40:
                INTERFACE_ID = 16;
                readInterface(INTERFACE_ID);
                currentMenuItemIndex = 0;
                menuLength = 0;
                // Up to five ability items, each with id 400 + ability.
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
                // The artefact menu has 290 always, 247 for artefacts 20 and up, 428 for type 7,
                // equip or unequip for types 0 to 4, hand equip or unequip for types 5, 6 and 7,
                // then 71 and 248.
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
                if (inventoryImg == null) {
                    inventoryImg = Globals.loadImage(37);
                }
                // With no item in hand the switch is cancelled.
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
                // The spell animation restarts; types 2, 7 or 12 also start the map shake, which
                // leaving state 45 stops.
                battle.frames[Battle.HURT_INDEX + magicType + 4] = 0;
                battle.ticks[Battle.HURT_INDEX + magicType + 4] = 0;
                if (magicType == 2 || magicType == 7 || magicType == 12) {
                    Map.instance.shaking = true;
                }
                break;
            }
            case 48:
            case 55: {
                // The static frame is rendered into bufferImg once: black fill, interface 6, and
                // the bevel clipped to a strip at the top and at the bottom.
                if (briefingBevelImg == null) {
                    briefingBevelImg = Globals.loadImage(6);
                }
                INTERFACE_ID = 6;
                readInterface(INTERFACE_ID);
                bufferGraphics.setClip(0, 0, 240, 320);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                drawInterface(bufferGraphics);
                int bevelWidth = briefingBevelImg.getWidth();
                bufferGraphics.setClip(0, 5, 240, 25);
                bufferGraphics.drawImage(briefingBevelImg, (240 - bevelWidth) / 2, -2, 0);
                bufferGraphics.setClip(0, 295, 240, 20);
                bufferGraphics.drawImage(briefingBevelImg, (240 - bevelWidth) / 2, 297, 0);
                // The level briefing uses toolTipStringId; state 55 uses toolTipString.
                if (nextGameState == 48) {
                    stringProc = new StringProcessor(toolTipStringId, interfaceAreas[2] - 5, interfaceAreas[3], StringProcessor.LAYOUT_LEFT);
                } else {
                    stringProc = new StringProcessor(toolTipString, interfaceAreas[2] - 5, interfaceAreas[3], StringProcessor.LAYOUT_CENTER);
                }
                break;
            }
            case 52:
                INTERFACE_ID = 19;
                readInterface(INTERFACE_ID);
                // Same set-up as the army screen; without a marked player hero the switch falls
                // back to the map.
                if (army.isMarked() && army.getOwner() == 0) {
                    Battle.instance.createArrays();
                    Battle.instance.army1 = army.getId();
                    Battle.instance.army2 = army.getId();
                    armyCharacter = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(ArmyController.instance.getId());
                    if (Battle.instance.selectedUnitIndex > 5 || Battle.instance.selectedUnitIndex < 0) {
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

    public void updateCursorType() {
        // All fields are reset on each call. On the map a town body gives 8, and a building or
        // mine gives 1. A town's entrance area gives 7 when its army's owner % 3 is not 0;
        // otherwise it gives 8 with no hero marked and 2 with one.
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
            // Items and armies then override: an item gives 1, the player's armies 1, other armies
            // 7 (or 1 with no hero marked), the marked hero 10, and an enemy seen around the cell
            // 7.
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
        // Spell targeting always uses sprite 9.
        if (currGameState == 44) {
            cursorType = 9;
        }
    }

    public void drawCursor(Graphics g) {
        // Screen pixel of the cursor tile, plus 8.
        int x = map.getScreenXFloat(cursorFloatX) + 8;
        int y = map.getScreenYFloat(cursorFloatY) + 8;
        // Outside battle the cursor is held inside the view and drawn as an edge arrow: 6 left, 4
        // right, 3 top, 5 bottom. With cantScroll, the exact edge position also counts.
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

        // Each type clips a different piece of the gameCursor strip.
        switch (cursorType) {
            case 0:
                {
                    // While an item is being aimed, the held artefact's 13-pixel icon replaces the
                    // pointer.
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
                    // The bob offset cycles 0, 1, 2, changing every six ticks; tick 13 gives 2.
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
                    // At a map edge a stop mark is drawn beside the arrow.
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
        // With no direction held, the speed is zero and the cursor stops at once.
        if (cursorKeyPressed != 0) {
            cursorDir = cursorKeyPressed;
        } else {
            cursorSpd = 0;
        }
        // direction bits: 1 up, 2 right, 4 down, 8 left
        if ((cursorDir & CD_LEFT) != 0) {
            cursorFloatX -= cursorSpd;
        }
        if ((cursorDir & CD_RIGHT) != 0) {
            cursorFloatX += cursorSpd;
        }
        if ((cursorDir & CD_UP) != 0) {
            cursorFloatY -= cursorSpd;
        }
        if ((cursorDir & CD_DOWN) != 0) {
            cursorFloatY += cursorSpd;
        }
        // Acceleration tiers: below a speed of 300 it grows by 360 per tick, below 1000 by 240,
        // and above that by 120.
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
        // On the map the cursor is clamped to the map tiles, and cantScroll reports the clamp for
        // drawCursor. A map 30 tiles wide allows up to 290000.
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
            // In other states the cursor is kept inside the camera view; x and y are its pixel
            // position on screen.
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
        // The speed is capped at 2500, a quarter tile per tick.
        if (cursorSpd > 2500) {
            cursorSpd = 2500;
        }

    }

    public void redrawSoftBar(Graphics g, int left, int right) {
        // The same routine draws into the soft bar buffer at y 0 or straight to the screen at y
        // 306.
        boolean drawToBuffer = (g == softBarBufferGraphics);
        int x = 0, y = 0;
        if (!drawToBuffer) {
            y = 306;
        }
        g.setClip(0, y, 240, 14);
        g.drawImage(softBarImg, 0, y, 0);

        // Labels are string ids, -1 for none; the right label is right-aligned with a 5-pixel
        // margin.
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
        // Three segments of the bar image side by side, each with resource icon i and res[i]
        // centred in the space after the icon.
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
        // Two copies of the bar image cover the left and right ends.
        g.drawImage(userBarImg, 240 - userBarImg.getWidth(), y, 0);
        // On the map the left side shows the marked hero and the right side describes what is
        // under the cursor.
        if (currGameState == 2) {
            drawHeroInf(g);
            fillRightUserBar(g);
        }
        // For town states 19 to 33 the right side shows the town name; towns 2 and up also show
        // their level as leadership - 1.
        if ((nextGameState >= 19) && (nextGameState <= 33)) {
            x = 196;
            int nameId = Map.instance.layer3[capitals[currentTown][2]][3];
            int avatarId;
            String string;
            if (currentTown < 2) {
                avatarId = 48;
                string = (String) Globals.mStringArr.elementAt(301 + nameId);
            } else {
                int armyIndex = capitals[currentTown][0];
                ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(armyIndex);
                avatarId = 49;
                string = (String) Globals.mStringArr.elementAt(301 + nameId) + "^" + (String) Globals.mStringArr.elementAt(336) + ":_" + (ac.leadership - 2 + 1);
            }
            Battle.instance.drawAvatar(g, x, y + 7, avatarId);
            stringProc.init(string, 72, 50, StringProcessor.LAYOUT_LEFT);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 128, y - 1);
        }

    }

    public void drawHeroInf(Graphics g) {
        boolean drawToBuffer = (g == userBarBufferGraphics);
        id = army.getId();
        // Only a marked hero of owner 0 is shown.
        if (id == -1) {
            return;
        }
        int owner = army.getOwner(id);
        if (owner != 0) {
            return;
        }
        ArmyCharacter ac = (ArmyCharacter) ArmyController.instance.armyVector.elementAt(ArmyController.instance.getId());
        int x = 8, y = 0;
        if (!drawToBuffer) {
            y = y + (306 - userBarHeight);
        }
        // Avatar of the hero's leader unit, whose type is field 0 of its battle unit record.
        int unitType = army.battleUnits[ac.units[ac.leader] * 5 + 0];
        Battle.instance.drawAvatar(g, x, y + 7, unitType);
        x += 31 + 8;
        int textWidth = userBarImg.getWidth() - 36 - 8 - 4;
        String s = "";
        // Name, then move points as current/maximum.
        s = (String) Globals.mStringArr.elementAt(ac.heroName) + "^MP:_" + ac.movePoints + "/" + ac.maxMP(army.getOwner(), false);
        stringProc.init(s, textWidth, 50, StringProcessor.LAYOUT_LEFT);
        stringProc.drawCentered = true;
        stringProc.paintContent(g, x, y - 1);
    }

    public void drawMenu(Graphics g) {
        // Items are 12-pixel rows centred in text area 0, and the highlighted one is outlined.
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
        // Shows the icon of the selected artefact, or in battle the item in the current hand, over
        // the plain cell frame; an equipped artefact also gets the highlighted frame.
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
        // Six 16-pixel equipment cells along the bottom left, just above the user bar; cell i
        // shows item slot[equip[i]].
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(ArmyController.instance.getId());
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
        // One more piece of the bar closes the row.
        g.setClip(96, y, 16, artefactsBar.getHeight());
        g.drawImage(artefactsBar, 80, y, 0);
    }

    public void drawArtInhand(Graphics g) {
        // In the item use states the battle army's hands are shown, elsewhere the marked hero's.
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(currGameState == 42 || currGameState == 43 ? battle.army1 : ArmyController.instance.getId());
        int y = 306 - userBarHeight - artefactsBar.getHeight();
        int x = 224;
        for (byte i = 0; i < 2; i++) {
            g.setClip(x - i * 16, y, 16, artefactsBar.getHeight());
            g.drawImage(artefactsBar, x - i * 16, y, 0);
            // In state 43 the item being aimed is left out of its hand, and in state 42 the
            // current hand is outlined.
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
    
    public void drawArtIcon(Graphics g, int x, int y)
    {
        byte art;
        
        ArmyCharacter ac = (ArmyCharacter)army.armyVector.elementAt(ArmyController.instance.getId());	
        	
        g.setClip(x, y, inventoryImg.getHeight(), inventoryImg.getHeight());
        g.drawImage(inventoryImg, x - inventoryImg.getHeight(), y, 0);                                
        
        // Large icon of the selected market cell, using the same bounds as
        // fillSellArtefactsStrings.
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
        
        // inventoryImg is a row of square frames, each as wide as the image is tall. Frame 0 is
        // drawn as the selector, frame 1 under every cell and frame 2 behind equipped items.
        if (!onlytext) {
            drawInterface(g);
            
            y = 27; x = frameImg.getWidth() * 2 + 12 ;
            x = 135;
            y += 7;         
            // Grid of 35 cells, five per row, 16 px apart, starting at (135, 34).
            for (i = 0; i < 35; i++) {			
                //drawfirst
                g.setClip(x + (i % 5) * 16 + 1, y + i/5 * 16 + 1, inventoryImg.getHeight(), inventoryImg.getHeight());
                
                // equipped artefacts get the highlighted cell background
                if (ac.isEquipped(i) || ac.isHandEquip(i)) g.drawImage(inventoryImg, x + (i % 5) * 16 + 1 - inventoryImg.getHeight() * 2, y + i/5 * 16 + 1, 0);
                    
                //drawsecond
                g.drawImage(inventoryImg, x + (i % 5) * 16 + 1 - inventoryImg.getHeight(), y + i/5 * 16 + 1, 0);
                
                //art
                if ((i) <= ac.slotcount - 1) {
                    int itemToDraw = ac.slot[i];
                    // Check for not existant art
                    if (itemToDraw > 20) itemToDraw = 20;           
                    offsetX = Globals.abs(itemToDraw % 5 * 13);
                    offsetY = Globals.abs(itemToDraw/5 * 13);
                    g.setClip(x + (i % 5) * 16 + 2, y + i/5 * 16 + 2, 15, 15);
                    g.drawImage(gameArtefacts, x + (i % 5) * 16 + 3 - offsetX, y + i/5 * 16 + 3 - offsetY, 0);
                }                                                    
            }              
            //drawselector
            if (artInt && (currGameState != 29) || exchange) {
                // Reads as (artInt and not state 29) or exchange.
                g.setClip(x + (selArt % 5) * 16 + 1, y + selArt/5 * 16 + 1, inventoryImg.getHeight(), inventoryImg.getHeight());
                g.drawImage(inventoryImg, x + (selArt % 5) * 16 + 1, y + selArt/5 * 16 + 1, 0);
            }
        }
        
        s = (String)Globals.mStringArr.elementAt(392);            
            
        // Print description of icon which is selected
        y = 306 - userBarHeight;
        // The lower text shows the selected artefact's string and its count after string 286, or
        // string 149 for an empty cell.
        if ((selArt < ac.slotcount) && artInt) {
            g.setClip(0, 0, 240, 320);

            s = Globals.mStringArr.elementAt(ac.slot[selArt] + 159) + "^" + 
                Globals.mStringArr.elementAt(286) + ac.counts[selArt];  
            stringProc.init(s, userBarImg.getWidth() - 16, userBarImg.getHeight(), StringProcessor.LAYOUT_CENTER);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 127, y);

        } else 
        {
            s = (String)Globals.mStringArr.elementAt(149);
            stringProc.init(s, userBarImg.getWidth() - 16, userBarImg.getHeight(), StringProcessor.LAYOUT_CENTER);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 127, y);
        }
    }

    public void drawArtefactsToSell(Graphics g)
    {        
        String s;        
        
        int i, x, y, offsetX, offsetY;
            
        drawInterface(g);
        
        y = 27; x = frameImg.getWidth() * 2 + 12 ;
        x = 135;
        y += 7;         
        // Same grid, filled from the market list instead of the inventory, with the selector
        // always drawn.
        for (i = 0; i < 35; i++) {			
            //drawfirst
            g.setClip(x + (i % 5) * 16 + 1, y + i/5 * 16 + 1, inventoryImg.getHeight(), inventoryImg.getHeight());                
                
            //drawsecond
            g.drawImage(inventoryImg, x + (i % 5) * 16 + 1 - inventoryImg.getHeight(), y + i/5 * 16 + 1, 0);
            
            //art
            if (i < artefacts_at_market[marketId].length) {
                int itemToDraw = artefacts_at_market[marketId][i];
                // Check for not existant art
                if (itemToDraw > 20) itemToDraw = 20;           
                offsetX = Globals.abs(itemToDraw % 5 * 13);
                offsetY = Globals.abs(itemToDraw/5 * 13);
                g.setClip(x + (i % 5) * 16 + 2, y + i/5 * 16 + 2, 15, 15);
                g.drawImage(gameArtefacts, x + (i % 5) * 16 + 3 - offsetX, y + i/5 * 16 + 3 - offsetY, 0);
            }                                                
        }                
        
        //drawselector
        g.setColor(0xFF0000);
        g.setClip(x + (selArt % 5) * 16 + 1, y + selArt/5 * 16 + 1, inventoryImg.getHeight(), inventoryImg.getHeight());
        g.drawImage(inventoryImg, x + (selArt % 5) * 16 + 1, y + selArt/5 * 16 + 1, 0);

        s = (String)Globals.mStringArr.elementAt(392);
        
        if (selArt < artefacts_at_market[marketId].length) {
            g.setClip(0, 0, 240, 320);                

            s = (String)Globals.mStringArr.elementAt(artefacts_at_market[marketId][selArt] + 159);
            stringProc.init(s, 120, 200, StringProcessor.LAYOUT_LEFT);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 130, 275);
        } else {
            s = (String)Globals.mStringArr.elementAt(149);
            stringProc.init(s, userBarImg.getWidth() - 10, userBarImg.getHeight(), StringProcessor.LAYOUT_MIDDLE);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 240 - userBarImg.getWidth() + 10, 306 - userBarImg.getHeight()/2 - 20);
        }
    }          
        
    public void exitLeader() {
        // Marks the entrance army and walks it one tile down, out of the town. If it has no move
        // points or that tile is occupied, a tooltip is shown instead and returns to the town
        // menu.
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
                
                capitals[currentTown][1] = -1;									//герой вышел из города                            
        }
    }
    
    public void drawTooltip(Graphics g)
    {        
        drawInterface(g);
        drawUserBar(g);
        
        // Shows the item picked up on the map, or a group of three resource icons when army.item
        // is -1.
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
        // Description id for what is under the cursor; later checks win, so with both a town and a
        // mine the mine text is used.
        int stringId = -1;
		if (townOnCursor != -1) 
			stringId = 301 + Map.instance.layer3[townOnCursor][3];
        if (unitOnCursor != -1 && unitOnCursor < ArmyController.instance.armyVector.size()) {
         ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(unitOnCursor);                    
	// Leader unit types 0 to 7 use string 85 + type, and types 8 to 14 use string 129 + type - 8.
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
	// Map items whose byte 2 equals 101 use string 145; others use 144.
	if (itemOnCursor != -1)
        if (Map.instance.mapItems[itemOnCursor][2] == 101)
        stringId = 145;
        else stringId = 144;
        
        if (stringId != -1) {
            boolean drawToBuffer = g == userBarBufferGraphics;
            int y = 0;
            if (!drawToBuffer) y += (306 - userBarHeight);
            stringProc.init(stringId, userBarImg.getWidth() - 16, userBarHeight - 1, StringProcessor.LAYOUT_CENTER);
            stringProc.drawCentered = true;
            stringProc.paintContent(g, 130, y);
        }
	}        
    //---------------------------------------------------------------
    
    public void drawTopBar()
	{            
		// Re-renders the top bar buffer; call it after res changes.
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
        // Copies the top bar buffer, so values changed since the last drawTopBar() are not shown.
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
