package dalbelio.disciples;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Esta é a 'goma mágica' que gruda as demais classes juntas, para que possam ser desenhadas pelo Canvas
 */
public class DisCanvas extends Canvas implements Runnable, KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {

    public String customString = "";
    
// TELA: Largura e Altura
    public int REAL_SCREEN_W = -1;
    public int REAL_SCREEN_H = -1;
    
    public static byte LOAD_STEPS_IN_LOAD = 45;
    public static byte LOAD_STEPS_IN_GAME = 52;
    
    public static final byte

// Modificadores de Direção
        CD_UP = 1,
        CD_RIGHT = 2,
        CD_DOWN = 4,
        CD_LEFT = 8;
    public int userBarHeight = 50;
    private static final int MAIN_MENU = 0;
    private short[] menu;
    public byte menuLength = 0;
    private byte currentMenuItemIndex = 0;
    
    public boolean  artInt = false,
                    leader = false,
                    sell = true,
                    exchange = true;
    public byte marketId = 0;
    public int exchangeArmy;

    public byte abGet = -1;
    public short[] xpGet = { 0, 0, 0, 0, 0, 0 };
    
    public boolean fastMove = false;
    public boolean castScroll = false;
    
    private byte magicTabIndex=0;
    private int currentMagic,magicTargetId;
    public boolean[] magicResearch;
    public boolean[] magicUsedToday;
    public boolean magicAlreadyResearchedToday;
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
    public Image loadingImp;
    public Image loadingBar;
    public Image loadingPart;
    public static DisCanvas instance;
    //Variaveis para lembrar a posição do cursor
    public byte cursorHasJustMovedOnTown,
                cursorRememberedX,cursorRememberedY,
                currentLevel;
    
    public byte gameStill = 1;
    public byte oldGameStill = gameStill;
    
    public StringProcessor stringProc;
    public byte  id = -1,
                selUnit = (byte)( -1 ),
                selArt = 0,
                cursorX = 0,
                cursorY = 0,
                cursorDir;
    public int  cursorFloatX = 0,
                cursorFloatY = 0,
                cursorSpd = 0;
    public int  cursorAcceleration = 120,
                cursorReleasedTicks = 0;
    public byte cursorType = 0;

    public short delayLength = 10;
    public byte unitOnCursor = (byte)(-1),
                townOnCursor = (byte)(-1),
                objOnCursor = (byte)(-1),
                mineOnCursor = (byte)(-1),
                itemOnCursor = (byte)(-1);
    
    ArmyController army;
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
    public Graphics bufferGraphics;

    public Image userBarBufferImg = null;
    public Graphics userBarBufferGraphics;
    
    public Image topBarBufferImg = null;
    public Graphics topBarBufferGraphics;
    
    public Image softBarBufferImg = null;
    public Graphics softBarBufferGraphics;


// feixes/barras gráficas
    public Image    softBarImg = null;
 
// menu
    public Image    bg = null;

    public int bgHeight = 80;

    public Image    menuItemImg = null;

// top bar
    public Image    artefactsBar = null,
                    userBarImg = null,
                    topBarImg = null,
                    resIconsImg = null,
                    frameImg = null,
                    inventoryImg = null;

    public int[] res;

// outros
    public byte[][] capitals;
    public byte townsCount = 0;
    public byte buildingSectionId = 0;
    public byte selectedBuildingIndex = 0;
    public byte currentTownId = -1;
    public byte currentTown = -1;

    public Image    building_avatars = null,
                    capitalImg = null,
                    arrowImg = null;

    public Map map;

// estados do jogo
    public byte currGameState = -1;
    public byte nextGameState = 0;
    public byte returnGameState = -1;
    public byte confirmId = -1;
    public int gameStateTicks = 0;
    public byte timerRate;
    public byte loadingStep;
    public byte loadingStepsCount;
    public short day;
    public byte nextTriggerId = -1;
    public boolean nextGameStateChanged;

// teclas
    private int oldKey = 0;
    private int currKey = 0;
    public boolean keyPress = false;
    private boolean preserveKey = false;
    private int keyPressedTicks = 0;
    private int keyPressedCode = 99999;
    private int keySkip = 0;
    private byte cursorKeyPressed = 0;
    public long mStartTime = -1L;

    public Battle battle;
    public int tempBattleUnitIndex = -1;
    public short toolTipStringId = -1;
    public String toolTipString = "";
    public short toolTipAvatarId = -1;

// dados de todas as interfaces carregadas
    public byte[] arrInterfaceWidth;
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
    public byte interfaceHeight;
    public byte[][] interfaceTiles;
    public byte interfaceAreasCount;
    public short[] interfaceAreas;
    public byte interfacePointsCount;
    public short[] interfacePoints;
    public byte interfaceLinesCount;
    public short[] interfaceLines;
    public short[] interfaceTextId;
    public String[] interfaceString;
    public Image interfaceTilesImg = null;
    public byte INTERFACE_ID = -1;
    public boolean loadGame = false;
    public boolean hasSavedGame;

    public static final byte[] imgNames = {63, 62, -1, 17, 18, 19, 20, 21, 22, 23, 24, 46, 47, 48, 49, 50, 51, 52, 31, 30, 28};

    
//  Constantes / Arrays estáticos
    
    public static final byte[] UNITS_TYPE_START = { 15, 19, 23, 26, 29, 33, 36, 39 };

    public static final short[] startRes =  {
                                                   1000, 0, 0,
                                                   800, 200, 0,
                                                   600, 200, 100,
                                                   500, 200, 200, 
                                                   400, 200, 200, 
                                                   300, 100, 100 
                                            };

    public static final byte[] BUILDING_TYPE_START = {1,3,6,9,11,3,6,9,11};
    public static final byte[] BUILDING_TYPE_COUNT = {2,3,3,2,2,3,2,2,2};

    public static final short[] BUILDING_COST = {150, 300, 200, 500, 1000, 200,
                                                 500, 1000, 200, 500, 250, 750};
    public static final short[] UPGRADE_TOWN_COST = {125, 250, 500, 750};

    public static final short[] UNITS_COST = {500, 500, 300, 500, 50, 60, 40, 50};

    public static final short   artefacts_cost[] =  {
                                                            150, 200, 400, 600, 300,
                                                            300, 300, 350, 450, 550,
                                                            300, 350, 300, 150, 200,
                                                            150, 250, 100, 150, 200,
                                                            200, 200, 200, 300, 300,
                                                            300, 400, 400, 400, 500,
                                                            500, 500, 600, 600, 600
                                                    };
    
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

        setFullScreenMode( true );
        
        instance = this;

    }
    

// Métodos
    
    
    public void run() {
        
        try {
            
            long frameDurarion = System.currentTimeMillis() - mStartTime;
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
                
            long timeToSleep = ( long )timerRate - frameDurarion;
            if( timeToSleep < 1 )
                timeToSleep = 1;
            
            Thread.sleep( ( long )timeToSleep );
            
        } catch( Exception ex ) {
            
            System.out.println( "Exception in run()" );
            
        }
        
        this.repaint();

        gameStill = 0;

    // - Processar teclas
        keyProcess( keyPressedCode );
    // - Efetuar mudanças
        tick();
    // - Verificar se o estado de jogo atual irá mudar
        gameStateTicks++;
        if( currGameState != nextGameState ) {
            switchState();
            gameStateTicks = 0;
        }
        
        mStartTime = System.currentTimeMillis();
        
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
                arrInterfaceTiles[i] = new byte[arrInterfaceWidth[i]][arrInterfaceHeight[i]];
                for(int j = 0; j < arrInterfaceHeight[i]; j++)
                {
                    for(int k = 0; k < arrInterfaceWidth[i]; k++)
                    {
                        arrInterfaceTiles[i][k][j] = (byte)(0xFF & dis.read());
                    }
                }

                arrInterfaceAreasCount[i] = (byte)(0xFF & dis.read());
                arrInterfaceAreas[i] = new short[60];
                for(int j = 0; j < arrInterfaceAreasCount[i] * 4; j++)
                {
                    arrInterfaceAreas[i][j] = (short)dis.readShort();
                }
                
                arrInterfacePointsCount[i] = (byte)(0xFF & dis.read());
                arrInterfacePoints[i] = new short[30];
                for(int j = 0; j < arrInterfacePointsCount[i] * 2; j++)
                {
                    arrInterfacePoints[i][j] = (short)dis.readShort();
                }
                
                arrInterfaceLinesCount[i] = (byte)(0xFF & dis.read());
                arrInterfaceLines[i] = new short[60];
                for(int j = 0; j < arrInterfaceLinesCount[i] * 4; j++)
                {
                    arrInterfaceLines[i][j] = (short)dis.readShort();
                }
            }
            dis.close();
            dis = null;
            is = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
     * Seta o id da interface para ser mostrada
     */
    public void readInterface(byte id)
    {
        interfaceWidth = arrInterfaceWidth[id];
        interfaceHeight = arrInterfaceHeight[id];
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
            g.setClip(0,0,240,320);
            g.setColor(0xbd7c5f);
            int x1, y1;
            
            x1 = interfaceLines[i * 4 + 0];
            y1 = interfaceLines[i * 4 + 1];
            w = interfaceLines[i * 4 + 2];
            h = interfaceLines[i * 4 + 3];

            g.drawLine( x1, y1, x1 + w, y1 + h );
        }
        drawInterfaceTextArea(g);
    }
        

            
    public void drawInterfaceTextArea(Graphics g)
    {
        for(int i = 0; i < interfaceAreasCount; i++)
        {
            StringProcessor stringProc = null;
            if(interfaceString[i] == null)
            {
                if(interfaceTextId[i] > 0)
                    stringProc = new StringProcessor( interfaceTextId[i] % 1000, interfaceAreas[i * 4 + 2], interfaceAreas[i * 4 + 3], (byte) 2 );
                
                if(interfaceTextId[i] < 0)
                    stringProc = new StringProcessor( -interfaceTextId[i] % 1000, interfaceAreas[i * 4 + 2], interfaceAreas[i * 4 + 3], (byte) 3 );
            }
            else
            {
                if(interfaceTextId[i] >= 0)
                {
                    stringProc = new StringProcessor( interfaceString[i], interfaceAreas[i * 4 + 2], interfaceAreas[i * 4 + 3], (byte) 2 );
                }
                if(interfaceTextId[i] < 0)
                {
                    stringProc = new StringProcessor( interfaceString[i], interfaceAreas[i * 4 + 2], interfaceAreas[i * 4 + 3], (byte) 3 );
                }
            }
            
            if ( stringProc != null) {
            // ids beyond +/-1000 mark centered text
            if(interfaceTextId[i] > 1000 || interfaceTextId[i] < -1000)
                    stringProc.drawCentered = true;
            stringProc.paintContent( g, interfaceAreas[i * 4], interfaceAreas[i * 4 + 1] );
            }
        }
        StringProcessor stringProc = null;
    }
    

    public static final int 
        TM_RUN      = 5,
        TM_GAME     = 25,
        TM_ENDOFTURN= 0;
        
    public static final int LOADING_STEPS = 1;
    
    
}
