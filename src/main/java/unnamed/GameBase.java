/*
 * Holds the shared state of the game: static settings, screen and panel geometry, fixed data
 * tables, state-machine fields and references to the singleton helpers. initialize fetches those
 * helpers and seeds the unlock and drop-count arrays. It must run before loadResources, which asks
 * the storage helper for the profile. loadResources then fills the ten-entry resource list,
 * records the chosen variant in currentLevel and ends with layoutScreen, which derives panel,
 * button and clip geometry from screenWidth and screenHeight. Field initializers run top to
 * bottom, so fields sized or copied from earlier fields depend on their order.
 */
package unnamed;

public class GameBase
{
  public static boolean debugMode = false;
  public static boolean soundMuted = false;
  public static String siteUrl = "http://m.studio.example";
  public static String rateGameLink = "${rategamelink}";
  public static final String[] splashImages = new String[] {
    "/tgl.png"
  };
  public static final int[] splashFrames = { 0, 0 };
  /**
   * Read when sprites is initialized further down, so it must stay declared above it; changing it
   * afterwards does not resize the array.
   */
  public int spriteCount = 100;
  public int panelX;
  public int panelY;
  public int panelRight;
  public int panelBottom;
  public int panelWidth;
  public int panelHeight;
  public int buttonHeight;
  public int buttonSpacing;
  public int buttonY;
  public int[] levelCells = new int[24];
  /**
   * Index into sprites of the box drawn per keyboard cell; buildLevel uses that sprite's width and
   * height to size and centre the character grid.
   */
  public static int keyBoxSprite = 93;
  public int[][] colorPalette = { { -1, 16777215, 13074187, 10066278, 8947797 }, { -1, 16777215, 13074187, 10066278, 8947797 }, { -1, 16777215, -1, 10066278, 8947797 } };

  public boolean initialized = false;
  public boolean frameReady = false;
  public boolean gameRunning = false;
  /**
   * Stays -1 until the first changeState call records a real state.
   */
  public int currentState = -1;
  public int pendingState = 0;

  public DrawBuffer renderBuffer = new DrawBuffer();

  public DisplayHost display = null;

  /**
   * Holds 100 slots; buildLevel reads indices 84 to 93, so those entries must be filled before
   * loading completes.
   */
  public Sprite[] sprites = new Sprite[spriteCount];
  public boolean needsRedraw = true;

  public boolean loaded = true;
  public int exitCode = 0;
  /**
   * Holds a System.currentTimeMillis timestamp once the splash state starts; the first
   * changeState(0) overwrites this 300.
   */
  public long stateTimer = 300L;

  public GameImage currentImage = null;
  public int splashIndex = 0;

  public boolean roundInProgress = false;
  public boolean savedRoundLoaded = false;

  public boolean gameOver = false;
  public boolean paused = false;

  public boolean firstStart = true;
  public int resourceIndex = 0;
  public boolean resourcesLoaded = false;

  public boolean soundOn = true;

  public boolean wasTouched;
  public Director director;
  public int[] layoutPositions = new int[12];

  public Sprite[][] spriteGrid;
  public int[][] animationFrames;
  public Sprite[] fonts;
  public int[][] itemData = { { 2, 1, 2, 0, 1 }, { 4, 15, 0, 0, 1 }, { 4, 15, 0, 0, 1 }, { 1, 1, 2, 0, 1 }, { 0, 99, 0, 0, 1 }, { 0, 8, 99, 0, 1 }, { 1, 8, 98, 0, 1 }, { 0, 5, 0, 0, 1 }, { 1, 2, 0, 0, 1 }, { 2, 14, 0, 0, 1 }, { 0, 19, 0, 0, 1 }, { 1, 13, 0, 0, 1 }, { 0, 12, 1, 0, 1 }, { 1, 21, 0, 0, 1 }, { 0, 31, 0, 0, 1 }, { 0, 22, 0, 0, 1 }, { 2, 1, 3, 0, 1 }, { 0, 25, 0, 0, 1 }, { 3, 22, 0, 0, 1 }, { 2, 1, 5, 0, 1 }, { 0, 99, 0, 0, 1 }, { 0, 18, 0, 0, 1 }, { 1, 1, 2, 0, 1 }, { 0, 98, 0, 0, 1 }, { 1, 98, 99, 0, 1 }, { 1, 20, 0, 0, 1 }, { 0, -1, 0, 0, 1 }, { 0, 31, 3, 0, 1 }, { 0, 16, 1, 0, 1 }, { 2, 16, 2, 0, 1 }, { 0, 36, 3, 0, 1 }, { 3, 36, 4, 0, 1 } };
  public int[][] tileData = { { 0, -1, -1, -1, -13, 0, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0, 1 }, { 1, -1, -1, -1, -1, 0, 8, 2, 0, 5, 6, 0, 0, 128, 0, 0, 1 }, { 2, -1, -1, -1, -2, 0, 1, 4, 0, 4, 1, 0, 1, 128, 0, 0, 1 }, { 3, -1, -1, -1, -1, 0, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0, 1 }, { 4, -1, -1, -1, -1, 0, 1, 2, 0, 2, 3, 0, 0, 128, 0, 0, 1 }, { 5, -1, -1, -1, -1, 0, 1, 2, 0, 20, 0, 0, 0, 128, 0, 0, 1 }, { 6, -1, -3, -1, -2, 0, 1, 2, 4, -1, 19, 0, 1, 128, 0, 1, 1 }, { 17, -1, -1, -1, -1, 0, 1, 2, 4, -1, 0, 0, 0, 128, 0, 1, 1 }, { 10, -1, -1, -1, -1, 0, 25, 0, 4, 17, -1, 0, 0, 128, 0, 1, 1 }, { 0, -1, -1, -1, -4, 1, 0, 0, 0, 7, -1, 1, 0, 208, 1, 1, 1 }, { 5, -1, -1, -1, -1, 0, 1, 5, 0, -1, 19, 1, 0, 128, 0, 1, 1 }, { 11, -1, -1, -1, -1, 0, 1, 2, 4, 21, 22, 0, 0, 128, 0, 0, 1 }, { 12, -1, -1, -1, -1, 0, 14, 0, 0, 4, 9, 0, 0, 128, 1, 0, 1 }, { 13, -1, -1, -1, -1, 0, 1, 12, 4, 10, 11, 0, 0, 128, 0, 0, 1 }, { 14, -1, -1, -1, -13, 1, 12, 1, 4, -1, -1, 0, 0, 128, 1, 1, 1 }, { 16, -1, -1, -1, -13, 1, 31, 0, 4, -1, -1, 0, 0, 128, 1, 1, 1 }, { 19, -1, -1, -1, -1, 1, 22, 0, 4, -1, 15, 0, 0, 128, 0, 1, 1 }, { 54, -1, -1, -1, -1, 1, 5, 0, 0, 7, -1, 1, 1, 128, 1, 1, 1 }, { 19, -1, -1, -1, -2, 0, 1, 3, 0, 4, 16, 0, 1, 128, 0, 0, 1 }, { 55, -1, -5, -1, -6, 2, 22, 0, 0, 18, -1, 2, 0, 128, 0, 2, 1 }, { 23, -1, -1, -1, -13, 0, 1, 2, 0, 4, -1, 0, 0, 128, 0, 0, 1 }, { 24, -1, -1, -1, -1, 0, 1, 2, 0, 4, 0, 0, 0, 128, 0, 0, 1 }, { -1, -8, -9, -10, -11, 0, 0, 0, 0, 23, 24, 0, 0, 128, 0, 0, 1 }, { -1, -1, -1, -1, -1, 0, -1, 0, 4, 26, -1, 0, 0, 128, 0, 1, 1 }, { 25, -1, -1, -1, -13, 0, 31, 3, 0, 4, -1, 0, 0, 128, 0, 0, 1 }, { 135, -1, -1, -1, -1, 0, 0, 0, 0, 4, 16, 0, 0, 128, 0, 0, 1 }, { -1, -1, -1, -1, -1, 1, 0, 0, 0, 28, 29, 0, 0, 128, 3, 1, 1 }, { 136, -1, -1, -12, -2, 0, 36, 3, 0, 30, 31, 1, 0, 128, 0, 1, 1 } };
  public int[] flagsTable = { 0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1 };
  public int[][] dropTable = { { 0, 8, 7 }, { 1, 8, 7 }, { 0, 20, 20 }, { 0, 21, 21 }, { 0, 22, 22 }, { 0, 35, 36, 37 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1, 66, 67, 68 }, { 0, 101, 103 } };
  /**
   * One counter per dropTable row; initialize copies the first element of each row into it, so
   * rows such as {0} start at 0.
   */
  public int[][] dropCounts = new int[dropTable.length][1];
  public int[][] animTable = { { 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19 }, { 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19 }, { 0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19 } };

  public InputHandler input = null;
  public EffectManager storage = null;
  public PlayerProfile profile = null;

  public SoundPlayer sound = null;
  public int unsentScores = 0;
  public boolean newBestScore = false;

  public int[] bestScores = { 1000, 1000, 1000 };
  public int[] onlineScores = { 0, 0, 0 };
  public int score;
  public int gameMode = 0;
  public int levelIndex;
  public int[] levelUnlocks = new int[3];
  public int[] startLevels = new int[3];

  public final int MODE_RUN = 1;
  public int lives = 0;
  public int easiness = 0;

  /**
   * Six label sets whose rows start null. Each row must be filled before buildLevel runs: it
   * writes indices 114 and 115 and appends to 6 and 20 to 22. changeState(6) uses 104 and 117 of
   * the current set.
   */
  public StringBuffer[][] labelTable = new StringBuffer[6][];
  public StringBuffer[] currentLabels = null;
  public int labelSet = 0;

  public int[][][] tileMap = new int[9][9][18];
  /**
   * Defaults used until the display reports a size; layoutScreen and buildLevel both read them.
   */
  public int screenWidth = 176;
  public int screenHeight = 220;
  /**
   * run() spins on this flag before loading and forces it true after about ten thousand yields.
   */
  public boolean sizeReady = false;

  public GameImage backImage;
  public DrawBuffer backBuffer = new DrawBuffer();

  public long idleTimer = 0L;
  public int pendingResult = -1;

  public StringBuffer debugText = new StringBuffer("#P0620800V00");

  public int previousAction = -1;
  public int doneAction = -1;

  public int doneData = -1;
  public int failAction = -1;
  public int failData = -1;
  public int pendingRequest = -1;
  public int pendingMode = -1;

  public String pendingText = "";
  public boolean needsLayout = false;
  public boolean frameDirty = false;

  public int touchX = -999999;
  public int touchY = -999999;
  public int lowerBoundC = -999999;
  public int lowerBoundD = -999999;
  public int lowerBoundE = -999999;
  public int dragStartY = -999999;

  public int dragDistanceY;
  public long tapTime = -999999L;
  public boolean thumbGrabbed = false;
  public int[] scoreBoard = new int[10];
  public int comboCount = 0;

  public int upperBoundA = -999999;
  public int upperBoundB = -999999;
  public int upperBoundC = -999999;
  public int upperBoundD = -999999;

  public final int cellSize = 8;
  public final int gridSize = 16;

  public final int maxSpeed = 1000;

  public long lastActionTime = -999999L;
  public int startState = 0;
  public int stateReady = 1;
  /**
   * These copy the values of the fields above at construction time; later changes to startState or
   * stateNone are not reflected here.
   */
  public int initialState = this.startState;
  public int stateNone = 0;
  public int stateMenu = 1;
  public int stateGame = 2;
  public int stateOver = 3;
  public int defaultState = this.stateNone;
  public int tapX = -999999;
  public int tapY = -999999;
  public long fadeInterval = 40L;
  public long stepDelay = 450L;
  public long pulseDelay = 500L;
  public long pauseDelay = 2000L;
  public long hintDelay = 400L;
  public int spinCount = 0;

  public final int KEY_NONE = -1;
  public final int KEY_UP = 0;
  public final int KEY_DOWN = 1;
  public int focusedIndex = -1;
  public final int KEY_FIRE = 2;
  public GameImage[] imageCache = new GameImage[4];

  public int[][] gridSlots = new int[2][3];
  public int[][] itemTable = { { 0, 0, 0, 262144, 0, 0, 0, 0, 0, 0, 2 }, { 1, 0, 0, 2048, 0, 0, 0, 0, 0, 1, 2 }, { 2, 0, 0, 2048, 0, 0, 0, 0, 0, 0, 2 }, { 3, 0, 0, 8192, 0, 0, 0, 0, 0, 0, 2 } };
  public int[][] pairTable = { { 0, 1 }, { 2, 3 } };
  public String basePath = "";
  /**
   * Set by loadResources to the resource variant picked from levelIndex.
   */
  protected int currentLevel = -1;
  protected int loadStage;
  public String[] resourcePaths = new String[10];
  public int[] resourceSizes = new int[10];

  /**
   * buildLevel copies slots 0 and 1 into primaryData and secondaryData.
   */
  public byte[][] resourceData = { null, null, null };

  public byte[] primaryData;
  public byte[] secondaryData;
  /**
   * Each alphabet has 42 characters. buildLevel recreates both and derives the keyboard row count
   * from upperAlphabet and charsPerRow.
   */
  public static StringBuffer lowerAlphabet = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
  public static StringBuffer upperAlphabet = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
  public int textOffset = 0;
  public int textLength = 0;
  public static int charsPerRow = 6;
  public int rowCount = 0;
  public int gridX = 0;
  public int gridY = 0;
  public int cellWidth = 0;
  public int cellHeight = 0;
  public int cursorCol = 0;
  public int hintY = 0;
  public int touchDown = 0;
  public int inputLength = 0;
  public StringBuffer statusText = new StringBuffer("#P0580800V00");
  public int scrollX = 0;
  public int scrollY = 0;

  public void initialize()
  {
    // The four helpers are singletons. loadResources needs storage, and changeState needs input,
    // so this must run before either.
    this.display = DisplayHost.getInstance();
    this.input = InputHandler.getInstance();
    this.storage = EffectManager.getInstance();
    this.profile = PlayerProfile.getInstance();

    // Resetting to 0 makes run() enter the splash state and makes loading start at the first path.
    this.resourceIndex = 0;
    // Every mode starts with an unlock value of 2.
    for (int i = 0; i < this.levelUnlocks.length; i++)
      this.levelUnlocks[i] = 2;
    for (int i = 0; i < this.dropTable.length; i++)
      this.dropCounts[i][0] = this.dropTable[i][0];
    Sprite.setMode(6);
    // Opens the gate that run() checks on each pass before updating a frame.
    this.frameReady = true;
  }

  public void layoutScreen()
  {
    // The panel is 152 pixels wide and 117 tall, centred on the screen. At the default 176 by 220
    // this gives panelX 12 and panelY 51, since 103 / 2 truncates. A screen narrower than 152
    // gives a negative panelX.
    this.panelX = (this.screenWidth - 152) / 2;
    this.panelY = (this.screenHeight - 117) / 2;
    this.buttonHeight = 60;
    // panelRight is panelX plus 152, and panelBottom adds one extra row. At the defaults the panel
    // spans 164 - 12 = 152 by 169 - 51 = 118.
    this.panelRight = (this.panelX + 144 + 8);
    this.panelBottom = (117 + this.panelY + 1);
    this.panelWidth = (this.panelRight - this.panelX);
    this.panelHeight = (this.panelBottom - this.panelY);
    this.buttonSpacing = 29;
    // Places the buttons one button height plus one and a half spacings above the bottom. In
    // integer math 29 * 3 / 2 is 43, so at 220 pixels buttonY is 220 - 103 = 117.
    this.buttonY = (this.screenHeight - (this.buttonHeight + this.buttonSpacing * 3 / 2));
    // Slots 0 to 5, 10 and 11 are filled here; buildLevel fills slots 6 to 9. Slot 1 keeps 60 even
    // after buildLevel recomputes buttonHeight from a sprite.
    this.layoutPositions[0] = this.buttonY;
    this.layoutPositions[1] = this.buttonHeight;
    this.layoutPositions[2] = (this.screenHeight / 4);
    this.layoutPositions[3] = (this.screenHeight / 15);
    // Division happens before multiplication, so a height of 220 gives 73 * 2 = 146.
    this.layoutPositions[4] = (this.screenHeight / 3 * 2);
    this.layoutPositions[5] = (this.buttonY + this.buttonSpacing);
    this.layoutPositions[10] = this.screenWidth;
    this.layoutPositions[11] = this.screenHeight;
    // Sets clip regions 0 to 2. Region 2 starts one screen height above the top and is twice the
    // screen tall.
    Sprite.setClip(0, 0, 0, this.screenWidth, this.screenHeight);
    Sprite.setClip(2, 0, -this.screenHeight, this.screenWidth, this.screenHeight + this.screenHeight);
    Sprite.setClip(1, 0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Fills the ten-entry resource list that updateLoading walks through in order. The last entry
   * depends on levelIndex, so levelIndex must be set first.
   */
  public void loadResources()
  {
    // loadProfile returns whether this is a first start, which buildLevel later uses to choose the
    // opening window.
    this.firstStart = this.storage.loadProfile(null);
    // Entries 0 to 8 are fixed paths, and the loader is passed a size of 0 for every entry.
    this.resourcePaths[0] = "/res0.dat"; this.resourcePaths[1] = "/res1.dat"; this.resourcePaths[2] = "/res2.dat"; this.resourcePaths[3] = "/res3.dat"; this.resourcePaths[4] = "/res4.dat"; this.resourcePaths[5] = "/res5.dat"; this.resourcePaths[6] = "/res6.dat"; this.resourcePaths[7] = "/res7.dat"; this.resourcePaths[8] = "/res8.dat";
    this.resourceSizes[0] = 0; this.resourceSizes[1] = 0; this.resourceSizes[2] = 0; this.resourceSizes[3] = 0; this.resourceSizes[4] = 0; this.resourceSizes[5] = 0; this.resourceSizes[6] = 0; this.resourceSizes[7] = 0; this.resourceSizes[8] = 0;
    // Integer division picks a resource variant. For example levelIndex 26 gives i = 2, which maps
    // to "/res12.dat".
    int i = this.levelIndex / 13;
    this.resourceSizes[9] = 0;
    this.resourcePaths[9] = new StringBuffer().append("/res").append(i + 10).append(".dat").toString();

    this.loadStage = 0;
    this.currentLevel = i;

    // Layout is recomputed here so it uses the screen size that run() waited for before calling
    // this.
    layoutScreen();
  }
}
