/*
 * Runs a side-scrolling action game on a full-screen canvas: paint draws whichever screen
 * screenType names, keyPressed and keyReleased move between screens and set the player's state,
 * and updateGame advances play by one tick. Screen changes also set splashType and timeCount on a
 * task that the constructor schedules every 100 ms. A map is read as a stream of 16-tile columns;
 * eight of them sit in mapBuffer as indices into tileArray, and each 16 px of horizontal scroll
 * shifts the buffer and reads one more column. gameLoader must create the player before loadMap
 * places it, and the per-tick scroll deltas moveX and moveY are applied to every sprite at the end
 * of updateGame. Chapter, stage and two flags are kept in a record store between runs.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends FullCanvas, so it draws the whole display itself. The raw key codes -6 and -7 act as
 * back/cancel and confirm: in the reset screen -7 means yes and -6 means no, and in the pause menu
 * -7 selects and -6 resumes.
 */
class BloodlineCanvas extends FullCanvas {
    
    
    /**
     * Owning MIDlet. It supplies the application property checked for the debug keys, is told
     * about pauses through notifyPaused, and is shut down by exitGame.
     */
    private Vampire midlet;
        
    //system
    static int loadCount;
    static final int CODE_ONE = 1;
    static final int CODE_TWO = 2;
    static final int CODE_THREE = 3;
    static final int CODE_FOUR = 4;
    static final int CODE_FIVE = 5;
    static final int CODE_SIX = 6;
    static final int CODE_SEVEN = 7;
    static final int CODE_EIGHT = 8;
    static final int CODE_NINE = 9;
    static final int CODE_TEN = 10;
    static final int CODE_ELEVEN = 11;
    static final int CODE_TWELVE = 12;
    static final int CODE_THIRTEEN = 13;
    static final int CODE_FOURTEEN = 14;
    static final int CODE_FIFTEEN = 15;
    static final int CODE_SIXTEEN = 16;
    static final int CODE_SEVENTEEN = 17;
    static final int CODE_EIGHTEEN = 18;
    static final int CODE_NINETEEN = 19;
    static final int CODE_TWENTY = 20;
    
    //constants
    final static int CODE_SIXTEEN_ALIAS = 16;
    /**
     * Values for screenType. paint and keyPressed also switch on bare numbers with no constant: 4
     * credits, 21 pause menu, 30 entering pause, 31 continue countdown, 36 loading bar, 39 help
     * menu, 40 help text setup, 41 credits setup, 43 cutscene and 45 reset confirmation.
     */
    protected static final int screen_menu = 1;
    protected static final int screen_play = 5;
    protected static final int screen_ngame = 6;
    protected static final int screen_intro = 8;    
    
    
    protected static final int screen_startmenu = 9;
    
    protected static final int screen_load = 10;
    protected static final int screen_setplay = 11;
    

    protected static final int screen_mapload = 25;

    
    protected static final int screen_wait = 29;
    
    
    /**
     * Scrolling rules-text page. It is entered through screen 40, which wraps the chosen text into
     * lineOffsets first and then falls into this screen's drawing.
     */
    protected static final int screen_help = 3;
    
    protected static final int screen_start_continue = 42;
    protected static final int screen_start_intro = 46;

    /**
     * Pixel width of each letter a to z in the letter sheet, indexed by char - 'a'. Upper and
     * lower case share these widths. Each glyph sits in a 5-px cell of the sheet, and text
     * advances by width + 2 per glyph and by 4 per space.
     */
    private static final int[] letterWidths = {3, 3, 3, 3, 2, 2, 3, 3, 1, 3, 3, 2, 5, 3, 3, 3, 4, 3, 4, 3, 3, 3, 5, 3, 5, 3};
    /**
     * Widths of '!' through '@' (indices 0 to 31, char - '!'). These are followed by the four
     * glyphs at indices 32 to 35 that drawText uses for ß, ç, ¡ and ¿.
     */
    private static final int[] symbolWidths = {1, 3, 5, 5, 4, 5, 1, 2, 2, 3, 3, 1, 4, 1, 4, 3, 2, 4, 3, 3, 3, 3, 3, 3, 3, 1, 1, 3, 4, 3, 3, 5, 4, 4, 1, 4};

    //graphics
    private Image backBuffer;
    /**
     * Holds the shared sprite list spriteVector, loads images and resources, supplies getRandom,
     * and renders tiles into backBuffer. It is created once in the constructor and reset with
     * initializeSpriteManager when a map loads or a stage ends.
     */
    private GraphicObjectManager spriteManager;
     
    //screen info
    private int screenWidth, screenHeight;    
    private int centerX, centerY;
    /**
     * The play area is 112 px wide and as tall as the screen rounded down to whole 16-px tile
     * rows. It is centered on the screen through viewOffsetX/Y, and paint fills the columns on
     * either side with black.
     */
    protected final int gameWidth, gameHeight, halfGameWidth, halfGameHeight;
    /**
     * Current screen. Several paint cases do one-time setup, set screenType to their steady screen
     * and fall through into that case, so the setup runs only on the first paint after the change.
     */
    protected int screenType;
        
    //timer
    private Timer timer;
    /**
     * Repeating task created in the constructor. Every screen change in this class sets its
     * splashType, usually together with zeroing its timeCount.
     */
    private SplashTimerTask gameTimer;
    
    //text and drawing
    private int wrapBreak, lineWidth;
    /**
     * Working state for text layout. drawText overwrites charIndex, glyphWidth, textWidth and
     * textLength on each call. drawPageLine keeps textPos and lineStart across calls so that a
     * cutscene page can continue over several lines and several paints.
     */
    private int lineStart = 0;
    /**
     * Reused by the health bar, the dialog cursor row and the jump and rise arithmetic. Each place
     * that reads it assigns it earlier in the same method.
     */
    private int scratch = 0; //reused in drawing and movement
    private int textPos = 0;//increased as text is scrolled
    private int charIndex = 0;
    private int glyphWidth = 0;
    private int textWidth = 0;
    private int alignOffset = 0;
    private char currentChar;
    private int textLength = 0;
    private Image letterFont;
    private Image uiImage;
    private Image symbolFont;
    
 
    //animation
    private int scrollX = 0, scrollY = 0;
    /**
     * Counts paints of the continue screen. loadMap and each accepted key during play reset it to
     * 0.
     */
    private int loadTicks = 0;
    /**
     * Created fresh in gameLoader for each map load and set to null on return to the main menu.
     * keyReleased and updateGame read it without checking, so they depend on a map load having
     * happened first.
     */
    private Sprite player;//player controlled

    
    //menu vars
    public int totalLoaded = 0;
    public int totalToLoad = 1;
    /**
     * Set when a climb starts, so that the first climbing tick snaps the player onto the ladder
     * column; that tick then clears it.
     */
    private boolean moveQueued = false;
    private int cursorAnim = 0;
    /**
     * Zero-based index of the selected menu item. In the help menu it also indexes
     * Strings.ruleString, so the chosen item picks which rules text the help page shows.
     */
    protected int menuSelect = 0;
    /**
     * Scroll window over lineOffsets for the help and credits pages. firstLine starts at 1, and
     * the visible line k spans lineOffsets[k-1] up to lineOffsets[k]-1.
     */
    private int linesPerPage, lastLine, firstLine;
    /**
     * Start index of each wrapped line, plus a final entry one past the text end, as built by
     * wrapLines.
     */
    private short[] lineOffsets;
    
    
    //world setup
    protected boolean ingame = false;
    public boolean gameLoaded = false;
    public boolean gameLoading = false;
    private int spareCounter = 0;
    protected int numMenuItems = 0;
    /**
     * Stored as byte 0 of the settings record.
     */
    private boolean soundEnabled = true;    
    
    //map
    
    
    protected int[][] tileArray;
        
    /**
     * Eight buffered columns cover the 7 visible 16-px columns of the 112-px play area, plus one
     * more for the sub-tile horizontal scroll.
     */
    protected static final int BUFFER_WIDTH = 8;
    /**
     * Visible tile rows plus two. For example, a play height of 208 gives 13 + 2 = 15. The grenade
     * uses it to detect leaving the screen.
     */
    protected int BUFFER_HEIGHT;
    /**
     * Indexed [column][row], 8 columns of 16 rows each. The 16 rows of 16 px make up the 256-px
     * map height used throughout the scroll limits.
     */
    protected int[][] mapBuffer = new int[BUFFER_WIDTH][BUFFER_WIDTH * 2];
    
    /**
     * Progress, saved in the settings record. loadSettings clamps chapter to 1..5 and stage to
     * 1..3. During play the chapter can reach 6, the ending. Cutscene text is found at
     * (chapter-1)*3 + stage-1; for example chapter 2, stage 3 gives 5.
     */
    private int chapter = 1;
    private int stage = 1;
  
    public boolean mapLoaded = false;
    
    /**
     * Stream over the current map. loadMap reads the header and the first 8 columns, and
     * shiftMapRow then reads one 16-byte column per 16 px of scrolling. It is closed when a stage
     * ends, when the player falls out, and when leaving through the pause menu.
     */
    private DataInputStream mapStream = null;
    
    /**
     * Scroll deltas for the current tick, zeroed at the start of updateGame. At its end every
     * sprite is shifted by (-moveX, +moveY), so sprites stay fixed to the map while it scrolls.
     */
    protected int moveX, moveY;
    //stores speed values for fall/jump movement
    private static final int[] fallSpeeds = {16, 16, 12, 12, 8, 8, 8, 4, 4, 4, 0};
    /**
     * Per-tick step of a jump. Each entry is used both rightward and upward, so a full jump covers
     * 52 px each way over 7 ticks.
     */
    private static final int[] jumpSpeeds = {16, 12, 8, 8, 4, 4, 0};
    /**
     * Vertical step per tick while dying: a small hop up (-8, -4), then a fall that speeds up. The
     * index stops at 6, so 16 px per tick repeats. Wraiths also cycle through these values to bob.
     */
    private static final int[] deathFallSpeeds = {-8, -4, 0, 4, 8, 8, 16};
    /**
     * Shared index into the three speed tables. It is reset to 0 whenever a jump, rise or death
     * fall starts.
     */
    private int jumpStep = 0;
    /**
     * True while the rise started by pressing up is running. It is cleared when the table runs
     * out, a ceiling is met, or a climb takes over.
     */
    private boolean fallPending = false;
    public boolean inAir = false;
    /**
     * Timed forms granted by pickups 19, 20 and 21. They share effectTimer: bat form ends when it
     * reaches 50, mist and slow when it reaches 60. Only the first active form in that order is
     * timed on a given tick.
     */
    public boolean batMode = false;
    public boolean vaporMode = false;
    public boolean slowMode = false;
    /**
     * Pixels still owed after a bite lunge to the right. The biting state pays them back by
     * scrolling 4 px per tick.
     */
    private int dashDistance = 0;
    /**
     * Ammunition. Pickup 25 sets it to 5, and each fired attack that did not turn into a bite uses
     * one.
     */
    private int shots = 0;
    
    
    public int ticker = 0;
    
    //particle effects
    private int[] particleArc = {9, 7, 5, 3, 1, 0, 1, 4, 5, 7};//offset per # ticks
    /**
     * Pool of 20 particles, where life 0 marks a free slot. The colour also selects the behaviour:
     * 0xe02020 and 0xf8da70 are arcing sparks, 0xaaaaaa is rising smoke, and 0x70dd is a falling
     * drop.
     */
    private int[] particleX = new int[20];
    private int[] particleY = new int[20];
    private int[] particleLife = new int[20];
    private int[] particleColor = new int[20];
        
    //for drawing centered canvas
    private int viewOffsetX, viewOffsetY;
    /**
     * Reset to 12 on each selection change and shrunk by 4 per paint down to 0, so the cursor
     * frame starts tall and settles over three paints.
     */
    private int cursorHeight = 12;
    /**
     * Width of the selected menu item's text. drawText sets it for the item whose cursor position
     * matches menuSelect + 1.
     */
    private int selectedWidth = 0;  

    /**
     * Set once a boss comes into the play area. After that, walking and jumping right move the
     * player instead of the map, and a bite lunge is not paid back by scrolling.
     */
    private boolean scrollLocked = false;
    private int pageIndex = 0;
    /**
     * Set when a defeated boss has left the screen. updateGame then ends the stage.
     */
    private boolean bossGone = false;
    /**
     * Enables the debug keys during play: 0 skips the stage, * pulls in 16 map columns and kills
     * every sprite, and # turns on bat form.
     */
    private boolean cheatEnabled = false;
    private int spareTimer = 0;
    private int effectTimer = 0;
    /**
     * Result of the last drawPageLine call in the cutscene; true means the page finished.
     */
    private boolean pageDone = false;
    /**
     * Set when a rise or jump reaches the top of the map at scrollY 0. From then on the rest of
     * that motion moves the player, not the map. Starting a new jump or rise clears it.
     */
    private boolean groundDropped = false;
    /**
     * Set when shiftMapRow cannot read a full column, for example at the end of the map stream. It
     * stops horizontal scrolling, so walking right moves the player instead.
     */
    private boolean bufferFailed = false;
    /**
     * Stored as byte 3 of the settings record. It is set once the finale cutscene passes its
     * second page, and it unlocks the 0 key stage skip without the cheat property.
     */
    private boolean endingSeen = false;
    
    /**
     * Screen y where the player is held while the map can still scroll vertically.
     */
    private int groundLevel;
    /**
     * Half the play height rounded down to a tile. For example, 208 gives 104, which rounds to 96.
     * At a vertical scroll limit, applySlope compares the player against it to choose between
     * moving the player and moving the map.
     */
    private int midLevel = 0;
    
    /**
     * Measures the screen, derives the play geometry, allocates the back buffer, loads the fonts
     * and menu image, restores saved settings, and starts the 100 ms timer on the new-game splash
     * screen.
     */
    public BloodlineCanvas(Vampire midlet) {
        super();
        this.midlet = midlet;
        
        screenWidth = getWidth();//FullCanvas
        screenHeight = getHeight();//FullCanvas

        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        
        gameWidth = 112;
                        
        // Drops the remainder below a tile multiple. For example, a 220-px screen gives 220 - 12 =
        // 208.
        gameHeight = screenHeight - (screenHeight & 0xf);
        
        BUFFER_HEIGHT = (gameHeight >> 4) + 2;
        
        halfGameWidth = gameWidth >> 1;
        halfGameHeight =  gameHeight >> 1;
        
        //paintable buffer is larger than the game area, for scrolling
        backBuffer = Image.createImage(gameWidth + 16, gameHeight + 32);
        spriteManager = new GraphicObjectManager(this, backBuffer);
        
        
        viewOffsetX = centerX - (gameWidth >> 1);
        viewOffsetY = centerY - (gameHeight >> 1);
        
        
        // Example with gameHeight 208: 208 - (104 + 16) = 88, and removing 88 & 15 = 8 leaves 80.
        groundLevel = gameHeight - (halfGameHeight + 16);
        groundLevel -= groundLevel & 0xf;
        
        midLevel = halfGameHeight;
        midLevel -= midLevel & 0xf;
        
        // The font sheets come through the sprite manager. menu.png is loaded directly, and if
        // that fails uiImage stays null.
        symbolFont = spriteManager.loadImage("special.png");
        letterFont = spriteManager.loadImage("letter.png");

        try {
            uiImage = Image.createImage("/menu.png");
        } catch (Exception e) {
        }
        
        screenType = screen_ngame;
        ingame = false;
        // Runs after the defaults are set, so a missing store or a failed read leaves chapter 1,
        // stage 1 and sound on.
        loadSettings();
        
        // The cheat keys depend only on this application descriptor property matching a fixed
        // value.
        if ("THINGSTHATDONTEXIST".equals(midlet.getAppProperty("MIDlet-CHEAT"))) {
            cheatEnabled = true;
        }
        
        timer = new Timer();
        gameTimer = new SplashTimerTask(this);        
        // First run after 100 ms, then every 100 ms. splashType 1 is assigned after scheduling.
        timer.schedule(gameTimer, 100, 100);
        gameTimer.splashType = 1;
        System.gc();
    }
      
    /**
     * Reads record 1 of store "r" as four bytes: sound flag, chapter, stage and ending flag. A
     * chapter or stage out of range becomes 1. A missing store is created with the current values
     * through saveSettings; any other failure keeps the defaults.
     */
    private final void loadSettings() {
      try {
          RecordStore rs = null;
          rs = RecordStore.openRecordStore("r", false);
          byte[] record = rs.getRecord(1);
          rs.closeRecordStore();
          soundEnabled = record[0] == 1;
          chapter = record[1];
          if (chapter < 1 || chapter > 5) {
              chapter = 1;
          }
          stage = record[2];          
          if (stage < 1 || stage > 3) {
              stage = 1;
          }
          endingSeen = record[3] == 1;
      } catch (RecordStoreNotFoundException e) { // no settings, create it and init values
        saveSettings();
      } catch (Exception e) { //loadfail
      }
    }//loadSettings
    
    /**
     * Writes the same four-byte layout. It adds record 1 when the store is empty and overwrites it
     * otherwise. Failures are ignored.
     */
    private final void saveSettings() {
       try {
          RecordStore rs = null;
          byte[] record = new byte[4];//sound flag, chapter, stage, ending flag
          record[0] = soundEnabled ? (byte) 1 : (byte) 0;
          // The chapter can be 6 after the finale; the next loadSettings turns that into 1.
          record[1] = (byte) chapter;
          record[2] = (byte) stage;
          record[3] = endingSeen ? (byte) 1 : (byte) 0;
          rs = RecordStore.openRecordStore("r", true);
            
          if (rs.getNumRecords() == 0) {
            rs.addRecord(record, 0, record.length);
          } else {
            rs.setRecord(1, record, 0, record.length);
          }
            rs.closeRecordStore();
        } catch (Exception e) {
            //saveFail
        }
    }//saveSettings
    
    /**
     * During play, the pause menu, its two items with the first selected, is set up before the
     * pause is reported, so the next paint loads the menu sheet (screen 30) and shows it. Other
     * screens stay as they are, as the pause menu's resume leads into play.
     */
    public final void pause() {
        
        if (screenType == screen_play) {
            menuSelect = 0;
            numMenuItems = 2;
            gameTimer.splashType = 3;
            gameTimer.timeCount = 0;
            screenType = 30;
        }
        midlet.notifyPaused();
    }
    
    /**
     * Pack format read here: entry names, each ended by '-'. Every name is followed by a 4-byte
     * big-endian offset from the start of the pack and a 2-byte big-endian length stored minus
     * one; those of other entries are stepped over. pos counts the bytes consumed so the stream
     * can be skipped forward to the offset. Any exception returns a 1-byte array.
     */
    public final byte[] getResource(String resourceName) {//extracts a packed resource as a byte array
        int byteRead;
        String readName;
        int offset, length;
        offset = length = -1;
        int pos = 0;
        byte[] returnThis = new byte[1];
        try {
            InputStream is = getClass().getResourceAsStream("/dracula.lmp");
            while (length == -1) {
                readName = "";
                byteRead = is.read();
                pos++;
                // Name bytes are collected one character each until the '-' terminator.
                while (byteRead != '-') {
                    readName = readName + (char) byteRead;
                    byteRead = is.read();
                    pos++;
                }

                // The name must match exactly, and the first matching entry is used.
                if (readName.compareTo(resourceName) == 0) {//this entry is what we seek
                    // Example: offset bytes 00 00 01 2C give 300, and length bytes 00 63 give 99 +
                    // 1 = 100.
                    offset = ((is.read() & 0xff) << 24) + ((is.read() & 0xff) << 16) + ((is.read() & 0xff) << 8) + (is.read() & 0xff);
                    length = ((is.read() & 0xff) << 8) + (is.read() & 0xff) + 1;
                    pos += 6;//4 from offset, 2 from length
                } else {//another entry: step over its offset and length
                    for (int skipped = 0; skipped < 6; skipped++) {
                        is.read();
                        pos++;
                    }
                }
            }
            // The stream only moves forward, so this depends on every data offset lying after the
            // name table.
            while (pos != offset) {
                is.read();
                pos++;
            }
            returnThis = new byte[length];
            // readFully must fill exactly length bytes. If it fails, the full-length array has
            // already been created and is returned partly filled.
            new DataInputStream(is).readFully(returnThis);
            is.close();
        } catch (Exception e) {
        }
        System.gc();
        return returnThis;

    }//getResource
    
    
    /**
     * Splits textBloc into lines at most 75 px wide and records each line start in lineOffsets,
     * then a final end entry. '~' forces a break, so "~~" gives an empty line. Example: "ab~cd"
     * gives offsets 0, 3 and 6, which paint reads back as the substrings (0,2) "ab" and (3,5)
     * "cd".
     */
    private final void wrapLines(String textBloc) {    
        Vector lineVector = new Vector();
        int readPos = 0;
        int textEnd = textBloc.length();
        int maxWidth = 75;
        // Example: gameHeight 208 gives (183 / 8) - 3 = 22 - 3 = 19 lines per page.
        linesPerPage = ((gameHeight - 25) / 8) - 3;
        for (; readPos < textEnd; readPos++) {
            lineVector.addElement(new Integer(readPos));

            int lineBegin = readPos;
            lineWidth = 0;
            // Each glyph counts its width plus a 2-px gap and each space counts 4 px. Other
            // characters, including accented ones, add nothing to the measured width here.
            for (; lineWidth < maxWidth && readPos < textEnd && textBloc.charAt(readPos) != '~'; readPos++) {
                currentChar = textBloc.charAt(readPos);
                if (currentChar >= '!' && currentChar <= '@') {
                    lineWidth += symbolWidths[currentChar - '!'] + 2;
                } else if (currentChar >= 'a' && currentChar <= 'z') {
                    lineWidth += letterWidths[currentChar - 'a'] + 2;
                } else if (currentChar >= 'A' && currentChar <= 'Z') {
                    lineWidth += letterWidths[currentChar - 'A'] + 2;
                } else if (currentChar == ' ') {
                    wrapBreak = textPos + 1;
                    lineWidth += 4;
                }         
            }//while not max width reached
            // When the line is over the limit, step back to the last space inside the line so that
            // a word is not split. The outer loop's increment then skips that space, so it starts
            // neither line.
            if (lineWidth >= maxWidth) {
                readPos--;
                int lineEnd = readPos;
                while (readPos > lineBegin && textBloc.charAt(readPos) != ' ') {
                    readPos--;
                }//continue backwards until space found
                if (readPos <= lineBegin) {//ran out of spaces - word too long for column, so leave in the rest
                    readPos = lineEnd;
                }
            }

        }//while still text to display
        // After the last line the loop has stepped one past the text end. Subtracting 1, as paint
        // does, makes the final substring end exactly at the text length.
        lineVector.addElement(new Integer(readPos));
        lineOffsets = new short[lineVector.size()];

        for (int x = lineVector.size() - 1; x >= 0; x--) {
            lineOffsets[x] = (short) ((Integer) lineVector.elementAt(x)).intValue();
        }

        // Clears the flag that the help menu sets, once the text offsets are ready.
        gameLoading = false;
        
    }//wrapLines
    
    
    
    /**
     * Resets sprites and particles and opens resource "m" + chapter + stage (for example "m23").
     * It loads the tileset and the enemy sheets named by the tile definitions, then reads the
     * first 8 map columns, placing the player at the start tile and creating a sprite for each
     * spawn tile. Progress goes into totalLoaded for the loading bar. The player must already
     * exist, and mapLoaded is set whether or not reading succeeded.
     */
    public final void loadMap() {
         totalLoaded = 0;
         // The increments below add up to 181 of 182: three setup steps, 50 for the tileset and
         // one for each of the 8 × 16 tiles. Since totalToLoad / 100 is 1, the bar reads
         // totalLoaded directly as a percentage, capped at 100.
         totalToLoad = 88 + 88 + 4 + 2;         
         gameLoading = true;
         spriteManager.initializeSpriteManager(backBuffer);
         totalLoaded++;
         for (int x = 0; x < 20; x++) {
            particleLife[x] = 0;//0 = dead
         }
         loadTicks = 0;       
         totalLoaded++;
        try {
            InputStream is = getClass().getResourceAsStream("m" + chapter + "" + stage);
            mapStream = new DataInputStream(is);
        } catch (Exception e) {
        }//catch
        totalLoaded++;
        try {                            
        // The header is one tileset byte (0 loads tiles1.png) and a definition count, then three
        // bytes per definition: spawn type, block kind and damage kind.
        byte tileset = mapStream.readByte();
        spriteManager.loadResource("tiles" + ((tileset) + 1) + ".png");
         totalLoaded += 50;
        byte definitionCount = mapStream.readByte();
        tileArray = new int[definitionCount][3];
        boolean spriteSheetLoaded = false;
        boolean enemySheetLoaded = false;
        for (int y = 0; y < definitionCount; y++) {
            tileArray[y][0] = mapStream.readByte();//type
            tileArray[y][1] = mapStream.readByte();//block
            tileArray[y][2] = mapStream.readByte();//slope
            // Each flag allows one sheet. Hunters (10, 11) and bosses (14 to 18) share one flag,
            // and dogs (12) and wraiths (13) share the other, so the first matching definition in
            // the list decides which sheet of each group loads.
            if (tileArray[y][0] >= 10) {
                if ((tileArray[y][0] == 10 || tileArray[y][0] == 11) && !spriteSheetLoaded) {
                    spriteManager.loadResource("enemy_hunter.png");
                    spriteSheetLoaded = true;
                } else if (tileArray[y][0] == 12 && !enemySheetLoaded) {
                    spriteManager.loadResource("enemy_dog.png");
                    enemySheetLoaded = true;
                } else if (tileArray[y][0] == 13 && !enemySheetLoaded) {
                    spriteManager.loadResource("enemy_wraith.png");
                    enemySheetLoaded = true;
                } else if (tileArray[y][0] > 13 && tileArray[y][0] < 19 && !spriteSheetLoaded) {
                    spriteManager.loadResource("boss_jvh.png");
                    spriteSheetLoaded = true;
                } 
            }
        }//for y layer
        for (int b = 0; b < BUFFER_WIDTH; b++) {
            for (int t = 0; t < 16; t++) {            
                try {
                    // read() gives an unsigned byte, or -1 at the end, and it is used directly as
                    // a tileArray row. An index outside the table throws inside the next try,
                    // which skips that tile.
                    mapBuffer[b][t] = mapStream.read();
                } catch (Exception e) {
                }
                
                try {
                    // Block kind 7 marks the player start. The map scrolls so that this row sits
                    // at groundLevel, clamped to 0..256-gameHeight, and whatever the clamp removes
                    // moves the player instead. Example with gameHeight 208 and groundLevel 80,
                    // start in row 14: scrollY = 224 - 80 = 144, which is above 48, so the player
                    // goes to y 80 + 96 = 176 and scrollY becomes 48.
                    if (tileArray[mapBuffer[b][t]][1] == 7) {//player start
                            scrollY = (t << 4) - groundLevel;
                            if (scrollY > 256 - gameHeight) {
                                player.setPosition(16, groundLevel + (scrollY - (256 - gameHeight)));
                                scrollY = 256 - gameHeight;
                            } else if (scrollY <= 0) {
                                scrollY = 0;
                                player.setPosition(16, (t << 4));
                            }                                
                    } else if (tileArray[mapBuffer[b][t]][0] >= 10 && tileArray[mapBuffer[b][t]][0] < 37) {
                        Sprite g;
                        if (tileArray[mapBuffer[b][t]][0] == 12) {
                            g = new Sprite(tileArray[mapBuffer[b][t]][0], 16, 16);
                            g.setCollisionRectangle(0, 0, 16, 16);
                        } else if (tileArray[mapBuffer[b][t]][0] > 18) {
                            g = new Sprite(tileArray[mapBuffer[b][t]][0], 16, 16);
                            g.setCollisionRectangle(0, 0, 16, 16);                            
                        } else {
                            g = new Sprite(tileArray[mapBuffer[b][t]][0], 16, 32);
                            g.setCollisionRectangle(0, 0, 16, 32);
                        }                            
                        g.setPosition(b << 4, (t << 4) - scrollY);
                        g.state = 0;
                        spriteManager.spriteVector.addElement(g);
                    } 
                } catch (Exception e) {
                }
                
                totalLoaded++;
            }
        }
        
        } catch (Exception e) {//file corrupt or unreadable               
            }
    System.gc();
    // Set whether or not the reads above succeeded.
    mapLoaded = true;
    }//loadMap

  
    /**
     * Moves the tile buffer one column left and reads the next 16-tile column from mapStream into
     * the last slot, spawning sprites for spawn tiles in it. updateGame calls it each time scrollX
     * passes 16. Any failure, for example a -1 from the end of the stream reaching the table
     * lookup, sets bufferFailed.
     */
    private final void shiftMapRow() {
       
        try {
        for (int b = 0; b < BUFFER_WIDTH - 1; b++) {
            // Copies values from column b+1 into column b, so each column keeps its own row array.
            System.arraycopy(mapBuffer[b + 1], 0, mapBuffer[b], 0, 16);            
        }
        for (int t = 0; t < 16; t++) {
            mapBuffer[BUFFER_WIDTH - 1][t] = mapStream.read();

            if (tileArray[mapBuffer[BUFFER_WIDTH - 1][t]][0] >= 10 && tileArray[mapBuffer[BUFFER_WIDTH - 1][t]][0] < 37) {
                Sprite g;
                        if (tileArray[mapBuffer[BUFFER_WIDTH - 1][t]][0] == 12) {
                            g = new Sprite(tileArray[mapBuffer[BUFFER_WIDTH - 1][t]][0], 16, 16);
                            g.setCollisionRectangle(0, 0, 16, 16);

                        } else if (tileArray[mapBuffer[BUFFER_WIDTH - 1][t]][0] > 18) {
                            g = new Sprite(tileArray[mapBuffer[BUFFER_WIDTH - 1][t]][0], 16, 16);
                            g.setCollisionRectangle(0, 0, 16, 16);
                        } else {
                            g = new Sprite(tileArray[mapBuffer[BUFFER_WIDTH - 1][t]][0], 16, 32);
                            g.setCollisionRectangle(0, 0, 16, 32);    
                        }                
                        // New sprites start at x 112, the column just past the play width, with
                        // this tick's moveX added and moveY subtracted. The shift at the end of
                        // updateGame then cancels those, leaving them at 112 - scrollX and at
                        // their row minus scrollY.
                        g.setPosition(112 + moveX - scrollX, (t << 4) - scrollY - moveY);
                        g.state = 0;
                        spriteManager.spriteVector.addElement(g);
                    } 
            }
        } catch (Exception e) {
            bufferFailed = true;
        }            
    }
    
    public final void exitGame() {
        
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
    
    /**
     * Clears the whole screen to the given colour, then leaves the colour white and the clip at
     * full screen for the drawing that follows.
     */
    private final void fillBackground(Graphics g, int colorR, int colorG, int colorB) {
        g.setColor(colorR, colorG, colorB);

        g.setClip(0, 0, screenWidth, screenHeight);
        //DRAW BG
        g.fillRect(0, 0, screenWidth, screenHeight);
        
        g.setColor(0xffffff);
    }
    
    /**
     * Draws a box frame centered horizontally on the screen and vertically on the play area, using
     * 16-px strips from uiImage. It can also draw button icons in the bottom corners and, when
     * drawCursor is set, a red frame around the selected menu item.
     */
    private final void drawDialogBox(final Graphics g, final int boxWidth, final int boxHeight, final int buttonList, final boolean drawCursor) { 
        int sx = centerX - (boxWidth >> 1);
        int sy = halfGameHeight - (boxHeight >> 1);                   
        
        // Each 16-px clip shows one edge strip of the sheet, with the sheet drawn offset so that
        // the wanted strip falls inside the clip.
        for (int x = 2; x < boxWidth - 16; x += 16) {
            g.setClip(sx + x, sy, 16, 1);
            g.drawImage(uiImage, (sx + x) - 2, sy - 1, Graphics.TOP | Graphics.LEFT);
            
            g.setClip(sx + x, (sy + boxHeight) - 2, 16, 2);
            g.drawImage(uiImage, (sx + x) - 2,  (sy + boxHeight) - 2, Graphics.TOP | Graphics.LEFT);
        }//for x
        for (int y = 1; y < boxHeight - 16; y += 16) {
            g.setClip(sx, sy + y, 2, 16);
            g.drawImage(uiImage, sx, sy + y, Graphics.TOP | Graphics.LEFT);
            
            g.setClip(sx + boxWidth - 1, sy + y, 1, 16);
            g.drawImage(uiImage, sx + boxWidth - 1, sy + y, Graphics.TOP | Graphics.LEFT);
        }//for y        
        
        // Example: 12 sets bits 8 and 4, so both corners get an icon, and 10 uses bits 8 and 2.
        // Bit 2 is tested before bit 4, so it wins when both are set.
        if (buttonList != 0) {
            //bit flags: 2 or 4 = right-hand button, 8 = left-hand button
                if ((buttonList & 2) != 0) {
                    g.setClip(centerX + (halfGameWidth + 1) - 14, gameHeight - 13, 14, 12);
                    g.drawImage(uiImage, (centerX + (halfGameWidth + 1) - 14) - 26, gameHeight - 13, Graphics.TOP | Graphics.LEFT);
                    g.setClip((centerX + (halfGameWidth + 4) - 14), gameHeight - 11, 8, 8);
                    g.drawImage(uiImage, (centerX + (halfGameWidth + 4) - 14) - 10, gameHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else if ((buttonList & 4) != 0) {
                    g.setClip(centerX + (halfGameWidth + 1) - 14, gameHeight - 13, 14, 12);
                    g.drawImage(uiImage, (centerX + (halfGameWidth + 1) - 14) - 26, gameHeight - 13, Graphics.TOP | Graphics.LEFT);
                    g.setClip((centerX + (halfGameWidth + 4) - 14), gameHeight - 11, 8, 8);
                    g.drawImage(uiImage, (centerX + (halfGameWidth + 4) - 14) - 18, gameHeight - 11, Graphics.TOP | Graphics.LEFT);
                }
                
                if ((buttonList & 8) != 0) {
                    g.setClip(centerX - halfGameWidth + 1, gameHeight - 13, 14, 12);
                    g.drawImage(uiImage, (centerX - halfGameWidth + 1) - 26, gameHeight - 13, Graphics.TOP | Graphics.LEFT);
                    g.setClip(centerX - halfGameWidth + 4, gameHeight - 11, 8, 8);
                    g.drawImage(uiImage, (centerX - halfGameWidth + 4) - 2, gameHeight - 15, Graphics.TOP | Graphics.LEFT);
                }
        }//if draw command buttons
        
        if (drawCursor) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(200, 50, 50);
                // Menu rows are 12 px apart and the last one is at halfGameHeight + 41 - 12.
                // Example: with 4 items and menuSelect 1, 41 - 36 - 2 puts the cursor at
                // halfGameHeight + 3, 2 px above that item's text at + 5.
                scratch = halfGameHeight + (41) - ((8 * (numMenuItems - menuSelect)) + (4 * (numMenuItems - menuSelect))) - 2;//-2 to cursor top offset
                //top lines
                g.drawLine(centerX - (selectedWidth >> 1) - 6, (scratch) + (cursorHeight >> 1), centerX + (selectedWidth >> 1) + 4, (scratch) + (cursorHeight >> 1)); 
                g.drawLine(centerX - (selectedWidth >> 1) - 6, (scratch) - (cursorHeight >> 1) + 8 + 1, centerX + (selectedWidth >> 1) + 4, (scratch) - (cursorHeight >> 1) + 8 + 1);               
                //side lines
                g.drawLine((centerX - (selectedWidth >> 1) - 3), (scratch) + (cursorHeight >> 1) - 2, (centerX - (selectedWidth >> 1) - 3), (scratch) - (cursorHeight >> 1) + 8 + 3);            
                g.drawLine((centerX + (selectedWidth >> 1) + 1), (scratch) + (cursorHeight >> 1) - 2, (centerX + (selectedWidth >> 1) + 1), (scratch) - (cursorHeight >> 1) + 8 + 3);
                
                // 12 becomes 8, 4, then 0 over three paints, after which the frame stays at its
                // smallest height.
                if (cursorHeight > 0) {
                    cursorHeight -= 4;
                } else {
                    cursorHeight = 0;                        
                }
                if (cursorAnim >= 2) {
                    cursorAnim = 0;
                } else {
                    cursorAnim++;
                }
        }//if draw cursor
    }//drawDialogBox
    
    /**
     * Draws text with the bitmap fonts. Letters and '!'..'@' are cut from 5-px cells of their
     * sheets, each glyph advancing by its width + 2 and a space by 4. Accented letters draw the
     * base letter, then an accent from the symbol sheet above it. 'c' and 'r' measure the text
     * first so x can be moved; 'l' does not. The measured width goes into selectedWidth when
     * drawCursorAt equals menuSelect + 1.
     */
    private final void drawText(final Graphics g, final String text, int x, int y, final char alignment, final int drawCursorAt) {
            //'c' centered on x
            //'r' right-aligned, ending at x
            //'l' left-aligned, default
            
            textLength = text.length();            
            textWidth = 0;
            charIndex = 0;         
            
            // With 'l' nothing is measured and textWidth stays 0, so a left-aligned menu item
            // would set selectedWidth to 0.
            if (alignment != 'l') while (charIndex < textLength) {//measure
                currentChar = text.charAt(charIndex);
                if (currentChar == ' ') {
                    textWidth += 4;
                } else {
                    if (currentChar >= '!' && currentChar <= '@') {
                        glyphWidth = symbolWidths[currentChar - '!'];
                    } else if (currentChar >= 'a' && currentChar <= 'z') {
                        glyphWidth = letterWidths[currentChar - 'a'];
                    } else if (currentChar >= 'A' && currentChar <= 'Z') {
                        glyphWidth = letterWidths[currentChar - 'A'];
                    } else {
                        // Accented letters measure as their base letter: index 0 a, 4 e, 8 i, 13
                        // n, 14 o, 20 u. ß, ç, ¡ and ¿ use symbol indices 32 to 35.
                        switch (currentChar) {
            //a                    
                            case 'ä': glyphWidth = letterWidths[0]; break;
                            case 'à': glyphWidth = letterWidths[0]; break;
                            case 'ã': glyphWidth = letterWidths[0]; break;
                            case 'á': glyphWidth = letterWidths[0]; break;
            //e
                            case 'é': glyphWidth = letterWidths[4]; break;
                            case 'è': glyphWidth = letterWidths[4]; break;
                            case 'ê': glyphWidth = letterWidths[4]; break;
                        
                            case 'É': glyphWidth = letterWidths[4]; break;
            //i                        
                            case 'í': glyphWidth = letterWidths[8]; break;
            //o                            
                            case 'ó': glyphWidth = letterWidths[14]; break;
                            case 'ô': glyphWidth = letterWidths[14]; break;
                            case 'õ': glyphWidth = letterWidths[14]; break;
                            case 'ö': glyphWidth = letterWidths[14]; break;
            //u                            
                            case 'ù': glyphWidth = letterWidths[20]; break;
                            case 'ú': glyphWidth = letterWidths[20]; break;
                            case 'û': glyphWidth = letterWidths[20]; break;
                            case 'ü': glyphWidth = letterWidths[20]; break;
                            case 'ñ': glyphWidth = letterWidths[13]; break;
            //            
                            case 'ß': glyphWidth = symbolWidths[32]; break;
                            case 'ç': glyphWidth = symbolWidths[33]; break;
                            case '¡': glyphWidth = symbolWidths[34]; break;
                            case '¿': glyphWidth = symbolWidths[35]; break;
                        }
                    }
                    textWidth += (glyphWidth + 2);   
                }
                charIndex++;
            }//measure
            

            // Only x is moved; drawing always anchors glyphs top-left. Example: 40 px of text
            // centered on x 64 starts at 44.
            switch (alignment) {
            //center
                case 'c': alignOffset = Graphics.TOP | Graphics.HCENTER;
                x -= (textWidth >> 1);
                break;
            //right
                case 'r': alignOffset = Graphics.TOP | Graphics.RIGHT;
                x -= textWidth;
                break;
            //left
                case 'l': alignOffset = Graphics.TOP | Graphics.LEFT;
                break;
            }
            
            // Menu items pass their 1-based row; 0 marks text that is not a menu item.
            if ((menuSelect + 1) == drawCursorAt) {
                selectedWidth = textWidth;
            }
            
            textWidth = 0;
            charIndex = 0;
            while (charIndex < textLength) {
                currentChar = text.charAt(charIndex);
                if (currentChar == ' ') {
                    textWidth += 4;
                } else {
                if (currentChar >= '!' && currentChar <= '@') {
                    //symbol glyph
                    glyphWidth = symbolWidths[currentChar - '!'];
                    g.setClip(x + textWidth, y, glyphWidth, 6);
                    // The sheet is drawn moved left by 5 px per glyph index, so the clip window
                    // shows one cell. For example, 'c' (index 2) draws the letter sheet at x - 10.
                    g.drawImage(symbolFont, (x + textWidth) + (currentChar - '!') * -5, y, Graphics.TOP | Graphics.LEFT);
                } else if (currentChar >= 'a' && currentChar <= 'z') {
                    //lowercase
                    glyphWidth = letterWidths[currentChar - 'a'];
                    g.setClip(x + textWidth, y, glyphWidth, 6);
                    g.drawImage(letterFont, (x + textWidth) + (currentChar - 'a') * -5, y, Graphics.TOP | Graphics.LEFT);
                } else if (currentChar >= 'A' && currentChar <= 'Z') {
                    //uppercase uses the same glyphs
                    glyphWidth = letterWidths[currentChar - 'A'];
                    g.setClip(x + textWidth, y, glyphWidth, 6);
                    g.drawImage(letterFont, (x + textWidth) + (currentChar - 'A') * -5, y, Graphics.TOP | Graphics.LEFT);
                } else { //non ascii chars: base letter plus accent from the symbol sheet
                   switch (currentChar) {//a
                        case 'ä': {                                                        
                            glyphWidth = letterWidths[0];
                            // Accented glyphs use a 12-px clip starting 6 px above the line, so
                            // the accent can sit above the letter. The base letter comes from its
                            // cell at 5 × index (e 20, i 40, n 65, o 70, u 100). The accent comes
                            // from the symbol sheet 180 px in, past its 36 five-pixel cells, plus
                            // 0, 4, 8, 16 or 24.
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) + 0, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'à': {                                                        
                            glyphWidth = letterWidths[0];                            
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) + 0, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -8 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'á': {                                                        
                            glyphWidth = letterWidths[0];                            
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) + 0, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -16 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'ã': {                                                        
                            glyphWidth = letterWidths[0];                            
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) + 0, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -24 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT); 
                            break;
                        }//e
                        case 'é': {
                            glyphWidth = letterWidths[4];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 20, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -16 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT); 
                            break;
                        }
                        case 'è': {
                            glyphWidth = letterWidths[4];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 20, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -8 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'ê': {
                            glyphWidth = letterWidths[4];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 20, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -4 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'É': {
                            glyphWidth = letterWidths[4];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 20, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -16 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }//i
                        case 'í': {
                            glyphWidth = letterWidths[8];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 40, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -16 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }//o
                        case 'ó': {
                            glyphWidth = letterWidths[14];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 70, y, Graphics.TOP | Graphics.LEFT);
                            
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -16 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'ô': {
                            glyphWidth = letterWidths[14];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 70, y, Graphics.TOP | Graphics.LEFT);
                            
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -4 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'õ': {
                            glyphWidth = letterWidths[14];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 70, y, Graphics.TOP | Graphics.LEFT);
                            
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -24 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'ö': {
                            glyphWidth = letterWidths[14];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 70, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }//u                         
                        case 'ù': {
                            glyphWidth = letterWidths[20];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 100, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -8 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'ú': {
                            glyphWidth = letterWidths[20];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 100, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -16 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'û': {
                            glyphWidth = letterWidths[20];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 100, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -4 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'ü': {
                            glyphWidth = letterWidths[20];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 100, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 'ñ': {
                            glyphWidth = letterWidths[13];
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(letterFont, (x + textWidth) - 65, y, Graphics.TOP | Graphics.LEFT);
                            g.setClip(x + textWidth, y - 6, 4, 12);                            
                            g.drawImage(symbolFont, -24 + (x + textWidth) - 180, y - 6, Graphics.TOP | Graphics.LEFT);
                            break;
                        }                        
                        // These four are whole glyphs in symbol cells 32 to 35, at sheet offsets
                        // 160 to 175.
                        case 'ß': 
                            glyphWidth = symbolWidths[32]; 
                            g.setClip(x + textWidth, y - 6, glyphWidth, 12);
                            g.drawImage(symbolFont, (x + textWidth) - 160, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        
                        case 'ç': 
                            glyphWidth = symbolWidths[33]; 
                            g.setClip(x + textWidth, y, glyphWidth, 6); 
                            g.drawImage(symbolFont, (x + textWidth) - 165, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        
                        case '¡': 
                            glyphWidth = symbolWidths[34]; 
                            g.setClip(x + textWidth, y, glyphWidth, 6); 
                            g.drawImage(symbolFont, (x + textWidth) - 170, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        
                        case '¿': 
                            glyphWidth = symbolWidths[35]; 
                            g.setClip(x + textWidth, y, glyphWidth, 6); 
                            g.drawImage(symbolFont, (x + textWidth) - 175, y, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
                textWidth += (glyphWidth + 2);
                }
                charIndex++;
            }
            //reset clip for next time
            g.setClip(0, 0, screenWidth, screenHeight);            
    }//drawText
    
    
    /**
     * Lays out and draws one line of cutscene text, starting at textPos and moving textPos past
     * it. It returns true when the page text is used up; it then also moves pageIndex to the next
     * page and resets the position to 0. A line breaks at the last space seen once its width
     * reaches lineRange.
     */
    private boolean drawPageLine(final Graphics g, final int y, final String text, final int lineRange, final boolean displayOveride) {
             
                wrapBreak = 0;
                lineWidth = 0;
                lineStart = textPos;
                while (lineWidth < lineRange && textPos < text.length()) {
                    currentChar = text.charAt(textPos);
                    if (currentChar >= '!' && currentChar <= '@') {
                        lineWidth += symbolWidths[currentChar - '!'] + 2;
                    } else if (currentChar >= 'a' && currentChar <= 'z') {
                        lineWidth += letterWidths[currentChar - 'a'] + 2;
                    } else if (currentChar >= 'A' && currentChar <= 'Z') {
                        lineWidth += letterWidths[currentChar - 'A'] + 2;
                    } else if (currentChar == ' ') {
                        wrapBreak = textPos + 1;
                        lineWidth += 4;
                    }         
                    textPos++;
                }//while not max width reached
                // Example: if the width reaches lineRange at character 30 and the last space was
                // at 24, textPos goes back to 25 and the next line starts there. Without a space,
                // the line keeps every character it read.
                if (lineWidth >= lineRange && wrapBreak > 0) {
                    textPos = wrapBreak;
                } 
                
                // Page 0 in chapter 1, page 0 of stages 2 and 3 in later chapters, and page 1 of
                // stage 1 in chapters 2 to 5 are drawn centered at centerY. All other pages are
                // drawn left-aligned at x 12 on row y.
                if ((pageIndex == 0 && chapter == 1) || (pageIndex == 0 && chapter > 1 && stage != 1) || (pageIndex == 1 && chapter > 1 && stage == 1 && chapter < 6)) {
                    drawText(g, text.substring(lineStart, textPos), centerX, centerY, 'c', 0);    
                } else {    
                    drawText(g, text.substring(lineStart, textPos), 12, y, 'l', 0);
                }
                if (textPos >= text.length()) {
                    pageIndex++;//advance to next
                    lineStart = 0;
                    textPos = 0;
                    return true;
                } else {
                    return false;
                }
            
    }//drawPageLine

   /**
    * Does the loading work for a destination screen. For a map load it clears the forms and scroll
    * locks, creates a player with 100 health at x 16 on groundLevel and loads the map. It then
    * snaps the vertical scroll to a whole tile by moving the sub-tile remainder onto the player
    * and every sprite.
    */
   public void gameLoader(int destinationScreen) {     
        switch (destinationScreen) {
            case screen_load: {      
                gameLoaded = true;//load complete             
                
                break;                
            }case screen_mapload: {     
                
                batMode = false;
                vaporMode = false;
                slowMode = false;
                scrollLocked = false;
                bossGone = false;
                bufferFailed = false;
                // loadMap moves this player to the start tile, so it must exist first.
                player = new Sprite(0, 16, 32);
                player.setPosition(16, groundLevel);
                player.setCollisionRectangle(0, 0, 16, 32);
                player.state = 0;
                player.lastDir = true;
                
                // By default the view shows the bottom of the 256-px map; a start tile in the map
                // overrides this.
                scrollY = 256 - gameHeight;
                scrollX = 0;
                moveX = 0; moveY = 0;
                shots = 0;
                player.health = 100;
                //total map height is 256
                loadMap();
                
                // Example: scrollY 150 leaves 150 & 15 = 6. The player and every sprite move down
                // 6 px and scrollY becomes 144, so everything keeps its place relative to the map.
                player.yPos += scrollY & 0xf;
                
                Sprite g;                
                Enumeration spriteEnum = spriteManager.spriteVector.elements();
                while (spriteEnum.hasMoreElements()) {                    
                    g = (Sprite) spriteEnum.nextElement();                    
                    g.yPos += scrollY & 0xf;
                }
                scrollY = scrollY - (scrollY & 0xf);
                break;
            }           
        }//load screen selector
    }//gameLoader


    /**
     * Draws the current screen. Setup screens (40, 41, 11, 46, 30, 42) do one-time work, switch to
     * their steady screen and fall through into its drawing. screen_menu and screen_startmenu
     * break out to the main menu drawn at the end; every other case returns.
     */
    public final void paint(Graphics g) {        
        
         switch (screenType) {
             case screen_menu: break;
             case 40: {//help text setup
                 // The help menu's selection picks which rules text is wrapped and scrolled.
                 wrapLines(Strings.ruleString[menuSelect]);
                 firstLine = 1;
                 lastLine = lineOffsets.length - 1;
                 screenType = screen_help;
             }
             case screen_help: {
                 fillBackground(g, 0, 0, 0);//black
                 
                 drawDialogBox(g, 99, 99, 8, false);

                 
                 drawText(g, Strings.helpString, centerX, (halfGameHeight - 49) + 3, 'c', 0);
                 //DRAW TEXT
                 for (int linesDisplayed = 0; linesDisplayed < linesPerPage && firstLine + linesDisplayed <= lastLine; linesDisplayed++) {
                        drawText(g, Strings.ruleString[menuSelect].substring(lineOffsets[firstLine + linesDisplayed - 1], lineOffsets[firstLine + linesDisplayed] - 1), centerX - 49 + 12, (halfGameHeight - 49) + 19 + (linesDisplayed * 8), 'l', 0);
                 }
                 
                 if (firstLine > 1) {
                     g.setClip(centerX + 49 - 8, centerY - 49 + 8, 5, 3);
                     g.drawImage(uiImage, centerX + 49 - 8, (-22 + centerY - 49) + 8, Graphics.TOP | Graphics.LEFT);
                 }//draw up arrow
                 // Shown while lines remain below the window; keyPressed uses the same test before
                 // scrolling down.
                 if (firstLine + linesPerPage <= lastLine) {
                    g.setClip(centerX + 49 - 8, centerY + 49 - 8, 5, 3);
                     g.drawImage(uiImage, centerX + 49 - 8, (-24 + centerY + 49) - 8, Graphics.TOP | Graphics.LEFT);
                 }//draw down arrow
                 return;
             }case 41: {//credits setup
                // The text is wrapped at '~' breaks. Drawing below uses the same literal, because
                // lineOffsets index into it.
                wrapLines("Design: Alan Carver, Tom Heller~~Code: Tom Heller.~~Art: Alan Carver, Simon Drake.~~Producer: Rob Kessel.~~Produced by Darkmoor Europe.~Software copyright 2003 Darkmoor Group.");
                menuSelect = 0;
                firstLine = 1;
                lastLine = lineOffsets.length - 1;
                screenType = 4;
             }
             case 4: {//credits
                fillBackground(g, 0, 0, 0);
                    
                drawDialogBox(g, 99, 99, 4, false);
                  
                drawText(g, Strings.creditsTitleString, centerX, (halfGameHeight - 49) + 3, 'c', 0);
                //DRAW TEXT
                for (int linesDisplayed = 0; linesDisplayed < linesPerPage && firstLine + linesDisplayed <= lastLine; linesDisplayed++) {
                    drawText(g, "Design: Alan Carver, Tom Heller~~Code: Tom Heller.~~Art: Alan Carver, Simon Drake.~~Producer: Rob Kessel.~~Produced by Darkmoor Europe.~Software copyright 2003 Darkmoor Group.".substring(lineOffsets[firstLine + linesDisplayed - 1], lineOffsets[firstLine + linesDisplayed] - 1), centerX - 49 + 12, (halfGameHeight - 49) + 19 + (linesDisplayed * 8), 'l', 0);
                }
                
                return;
            }case screen_setplay: {
                // Resuming play swaps the menu sheet for the in-game sheet that the HUD cuts from.
                uiImage = null;
                uiImage = spriteManager.loadImage("gui.png"); 
                fillBackground(g, 0, 0, 0);
                screenType = screen_play;
            }
            case screen_play: {//draw game graphics

                g.translate(viewOffsetX, viewOffsetY);                    
                    
                // The sprite manager renders the tiles into backBuffer. The buffer is then drawn
                // shifted by scrollX and by the sub-tile part of scrollY, less its 16-px top
                // margin. Example: scrollX 4 and scrollY 150 draw it at (-4, -22).
                spriteManager.paint(16, scrollX, scrollY, backBuffer);
                                    
                g.setClip(0, 0, gameWidth, gameHeight);
                g.drawImage(backBuffer, 0 - (scrollX), 0 - (scrollY & 0xf) - 16, Graphics.TOP | Graphics.LEFT);
                
                spriteManager.paintSprites(g);                               
                
                spriteManager.drawPlayer(player, g);
                  
                //draw particles
                g.setClip(0, 0, gameWidth, gameHeight);
                // Each live particle is drawn, then moved by its own rule and against this tick's
                // moveX/moveY, so it stays with the map.
                for (int part = 0; part < 20; part++) {
                    if (particleLife[part] != 0) {//if particle exists
                        g.setColor(particleColor[part]);
                        // Sparks draw a streak as long as their life. Negative life counts up to 0
                        // while moving left, positive life counts down while moving right, and
                        // both rise by the next arc value.
                        if (particleColor[part] == 0xe02020 || particleColor[part] == 0xf8da70) {//arcing sparks
                            g.drawLine(particleX[part], particleY[part], particleX[part] + particleLife[part], particleY[part] + 1);//draw part
                            if (particleLife[part] < 0) {
                                particleLife[part]++; 
                                particleX[part] -= particleArc[0 - particleLife[part]] + moveX;
                                particleY[part] -= particleArc[(0 - particleLife[part]) + 1] - moveY;
                            } else if (particleLife[part] > 0) {                               
                                particleLife[part]--; 
                                particleX[part] += particleArc[particleLife[part]] - moveX;
                                particleY[part] -= particleArc[particleLife[part] + 1] - moveY;
                            }
                            
                        } else if (particleColor[part] == 0xaaaaaa) {//rising smoke
                            g.drawLine(particleX[part], particleY[part], particleX[part], particleY[part]);
                            particleLife[part]--;
                            particleY[part] -= 1 + moveY;
                            particleX[part] -= moveX;
                        } else if (particleColor[part] == 0x70dd) {//falling drops, stopped by solid tiles
                            
                            // A drop dies when it leaves the buffer or reaches a solid tile (block
                            // kind 1); otherwise it falls 8 px per paint.
                            if (particleX[part] >> 4 < BUFFER_WIDTH && particleX[part] >> 4 >= 0 && (particleY[part] + scrollY) >> 4 < 16 && (particleY[part] + scrollY) >> 4 >= 0) {
                                if (tileArray[mapBuffer[particleX[part] >> 4][(particleY[part] + scrollY) >> 4]][1] == 1) {
                                    particleLife[part] = 0;
                                } else {
                                    g.drawLine(particleX[part], particleY[part], particleX[part], particleY[part] - 1);
                                    particleY[part] += (8 + moveY);    
                                    particleX[part] -= moveX;
                                }
                            } else {
                                particleLife[part] = 0;
                            }
                        }
                    }
                }//for part
                
                //health bar
                scratch = 30 - (player.health / 3); 
                // The health bar empties from the top, one pixel per 3 health lost. Example:
                // health 60 gives scratch 10, a 20-px bar starting at y 15. At 100 health
                // scratch is -3, so the clip starts above the bar.
                g.setClip(5, 5 + (scratch), 30, 30 - scratch);
                g.drawImage(uiImage, -31, 5, Graphics.TOP | Graphics.LEFT);
                
                                
                // The frame around the bar is the sheet's top-left 36×36 area, drawn over the bar.
                g.setClip(0, 0, 36, 36);
                g.drawImage(uiImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               
                //bullets, or bite icon when an enemy is in reach
                boolean sameLine = false;
                // When the player can attack on foot, the ammo display becomes a bite icon if a
                // bite target stands on exactly the same y within 32 px. The target types and boss
                // states match the bite test in updateGame.
                if (player.refireTime == 0 && !batMode && !vaporMode) {
                    Enumeration spriteEnum = spriteManager.spriteVector.elements();
                    while (spriteEnum.hasMoreElements()) {
                        Sprite g2 = (Sprite) spriteEnum.nextElement();
                        if ((g2.type == 10 || g2.type == 11 || (g2.type > 13 && g2.type < 19 && (g2.state == 0 || (g2.refireTime > 16 && (g2.state == 20 || g2.state == 19))))) && g2.yPos == player.yPos && ((g2.xPos - player.xPos >= 0) ? (g2.xPos - player.xPos) : (0 - (g2.xPos - player.xPos))) < 32 && g2.xPos >= 0) {
                            sameLine = true;
                            break;
                        }
                    }
                }
                if (!sameLine) {
                    // One 3-px icon per shot, 4 px apart going left from the right edge. With a
                    // 112-px play area the first is at x 104.
                    for (int s = 1; s <= shots; s++) { 
                        g.setClip(gameWidth - 4 - (s << 2), gameHeight - 15, 3, 11);
                        g.drawImage(uiImage, -67 + (gameWidth - 4 - (s << 2)), gameHeight - 15, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.setClip(gameWidth - 20, gameHeight - 20, 16, 16);
                    g.drawImage(uiImage, -67 + (gameWidth - 20), -11 + (gameHeight - 20), Graphics.TOP | Graphics.LEFT);
                }
                
                //reset main graphic to full extent
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                //draw black bars outside game area
                g.setColor(0, 0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Both margins are viewOffsetX wide, which matches the centering done in the
                // constructor.
                g.fillRect(0, 0, viewOffsetX, screenHeight);
                g.fillRect(screenWidth - viewOffsetX, 0, viewOffsetX, screenHeight);
                return;
            }case screen_ngame: {                
                fillBackground(g, 0, 0, 0);                
                // ngame.png is reloaded on every paint of this splash screen.
                uiImage = spriteManager.loadImage("ngame.png");
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(uiImage, centerX,  (centerY), Graphics.HCENTER | Graphics.VCENTER);
                System.gc();
                return;
            }case screen_start_intro: {
                uiImage = spriteManager.loadImage("eve_title.png");
                screenType = screen_intro;
            }
            case screen_intro: {
                fillBackground(g, 0, 0, 0);
                g.drawImage(uiImage, centerX,  (centerY), Graphics.HCENTER | Graphics.VCENTER);
                uiImage = null;
                uiImage = spriteManager.loadImage("title.png");
                g.drawImage(uiImage, 5, 5, Graphics.TOP | Graphics.LEFT);                
                uiImage = null;
                System.gc();
                return;
            }case screen_startmenu: {//back to main menu
                // Entering the main menu saves progress, drops the player and reloads the menu
                // sheet, then breaks to the menu drawing below.
                saveSettings();
                numMenuItems = 4;
                ingame = false;
                player = null;
                System.gc();
                try {
                    uiImage = Image.createImage("/menu.png");
                } catch (Exception e) {
                }
                screenType = screen_menu;
                break;
            }case screen_load: {
                fillBackground(g, 0, 0, 0);                    

                // Draws the box and an empty bar once, then switches to screen 36, which redraws
                // only the bar on later paints.
                drawDialogBox(g, 99, 35, 0, false);
                    
                drawText(g, Strings.loadingString, centerX, halfGameHeight - 10, 'c', 0);           
                g.setColor(0, 0, 0);
                g.setClip(centerX - 21, halfGameHeight + 8 - 1, 62, 8);
                g.fillRect(centerX - 21, (halfGameHeight + 8) - 1, 42, 8);
                    
                System.gc();
                screenType = 36;
                return;
            }case 30: {//entering pause
                System.gc();
                try {
                    uiImage = Image.createImage("/menu.png");
                } catch (Exception e) {
                }
                
                screenType = 21;
            }
            case 21: {//pause menu
                fillBackground(g, 0, 0, 0);               
                // 12 shows both corner icons, together with the item cursor.
                drawDialogBox(g, 99, 83, 12, true);               
                drawText(g, Strings.vampireString, centerX, (halfGameHeight + (-41) + 8), 'c', 0);
                drawText(g, Strings.bloodlineString, centerX, (halfGameHeight + (-41) + 16), 'c', 0);
                // Row numbers 1 and 2 must equal menuSelect + 1 for their items. The rows also sit
                // 12 px apart ending at + 41 - 12, the layout the dialog cursor assumes.
                drawText(g, Strings.helpString, centerX, (halfGameHeight + (41) + (-24)), 'c', 1);
                drawText(g, Strings.mainMenuString, centerX, (halfGameHeight + (41) + (-12)), 'c', 2);
                return;
            }case screen_mapload: {//mapload
                    fillBackground(g, 0, 0, 0);                    

                    drawDialogBox(g, 99, 35, 0, false);
                    
                    drawText(g, Strings.loadingString, centerX, halfGameHeight - 10, 'c', 0);           
                    g.setColor(0, 0, 0);
                    g.setClip(centerX - 21, halfGameHeight + 8 - 1, 62, 8);
                    g.fillRect(centerX - 21, (halfGameHeight + 8) - 1, 42, 8);
                    
                    screenType = 36;
                    return;
            }case screen_start_continue: {
                // The sprite list is cleared before the countdown starts.
                spriteManager.initializeSpriteManager(backBuffer);
                screenType = 31;
            }
            case 31: {//continue countdown
                loadTicks++;
                fillBackground(g, 0, 0, 0);
                
                drawDialogBox(g, 99, 35, 12, false);                
                drawText(g, Strings.continueString, centerX, (halfGameHeight - 10), 'c', 0);
                // Counts down once per 10 paints. For example, after 25 paints it shows 10 - 2 =
                // 8.
                drawText(g, "" + (10 - loadTicks / 10), centerX, halfGameHeight + 4, 'c', 0);
                return;
            }case 36: {//loading bar
                g.setColor(0, 0, 0);//black                
                
                try {
                    // The menu sheet is reloaded on each paint of the bar and released afterwards.
                    uiImage = Image.createImage("/menu.png");
                } catch (Exception e) {
                }
                
                g.setClip(centerX - 21, halfGameHeight + 8 - 1, 62, 8);
                g.fillRect(centerX - 21, (halfGameHeight + 8) - 1, 42, 8);
                // The fill is limited only when totalToLoad is above 100. For a map load, with a
                // divisor of 1, the width is 40 × totalLoaded / 100 + 1, capped at 41 px; for
                // example, 53 loaded gives 22 px.
                if (totalToLoad > 100) {//if greater than 100, divided, otherwise 1
                    g.setClip(centerX - 20, (halfGameHeight + 8), 40 * (((totalLoaded / (totalToLoad / 100) + 1) >= 100) ? 100 : (totalLoaded / (totalToLoad / 100))) / 100 + 1, 6);
                }
                
                g.drawImage(uiImage, (centerX - 20), (-16 + (halfGameHeight + 8)), Graphics.TOP | Graphics.LEFT);
                
                uiImage = null;
                return;
            }case 39: {//help menu
                gameLoading = true;
                fillBackground(g, 0, 0, 0);
                
                drawDialogBox(g, 99, 83, 12, true);
                
                drawText(g, Strings.helpString, centerX, (halfGameHeight + (-41) + 8), 'c', 0);
                drawText(g, Strings.storyString, centerX, (halfGameHeight + (41) + (-36)), 'c', 1);
                drawText(g, Strings.generalHelpString, centerX, (halfGameHeight + (41) + (-24)), 'c', 2);
                drawText(g, Strings.playerControlsString, centerX, (halfGameHeight + (41) + (-12)), 'c', 3);                               
                return;
            }case 43: {//cutscene
                fillBackground(g, 0, 0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Picks the portrait by chapter, stage and page. Page 0 of stage 1 shows jvh.png
                // from chapter 2 on. The finale (chapter 6) shows the coffin from page 2, with
                // eyes on page 2 only, and marks endingSeen. Listed pages in stage 3 alternate
                // (odd jvh, even eve), and other listed pages show eve.png.
                if (pageIndex == 0 && stage == 1) {
                    
                    if (chapter > 1) {
                        
                        uiImage = null;
                        uiImage = spriteManager.loadImage("jvh.png");
                        g.drawImage(uiImage, centerX, centerY - 49 + 5, Graphics.TOP | Graphics.HCENTER);
                    }                                      
                    
                } else if (chapter > 5 && pageIndex > 1) {
                    endingSeen = true;
                    uiImage = null;
                    uiImage = spriteManager.loadImage("coffin.png");
                    g.drawImage(uiImage, centerX, centerY - 49 + 5, Graphics.TOP | Graphics.HCENTER);
                    if (pageIndex == 2) {                        
                        uiImage = spriteManager.loadImage("eyes.png");
                        g.drawImage(uiImage, centerX -10, centerY - 49 + 20, Graphics.TOP | Graphics.LEFT);
                    }
                } else if ((chapter == 1 && stage == 1 && pageIndex == 1) || (chapter > 1 && stage == 1 && pageIndex != 1) || (stage != 1 && pageIndex != 0) || chapter > 5) {
                    
                    if (stage == 3) {
                        if ((pageIndex & 1) == 1) {
                            uiImage = null;
                            uiImage = spriteManager.loadImage("jvh.png");
                            g.drawImage(uiImage, centerX, centerY - 49 + 5, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            uiImage = null;
                            uiImage = spriteManager.loadImage("eve.png");
                            g.drawImage(uiImage, centerX, centerY - 49 + 5, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {//all other cases    
                        uiImage = null;
                        uiImage = spriteManager.loadImage("eve.png");
                        g.drawImage(uiImage, centerX, centerY - 49 + 5, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                uiImage = null;
                
                try {
                    uiImage = Image.createImage("/menu.png");
                } catch (Exception e) {
                }
                g.setClip(0, 0, screenWidth, screenHeight);            
                 //up to three lines per page, while a page is left
                 if (pageIndex < Strings.cutString[(chapter - 1) * 3 + stage - 1].length) {
                 pageDone = drawPageLine(g, (screenHeight - ((4 << 3) + 16)), Strings.cutString[(chapter - 1) * 3 + stage - 1][pageIndex], screenWidth - (12 << 1), true);
                 if (!pageDone) {
                     pageDone = drawPageLine(g, (screenHeight - ((3 << 3) + 16)), Strings.cutString[(chapter - 1) * 3 + stage - 1][pageIndex], screenWidth - (12 << 1), true);
                     if (!pageDone) {
                         pageDone = drawPageLine(g, (screenHeight - ((2 << 3) + 16)), Strings.cutString[(chapter - 1) * 3 + stage - 1][pageIndex], screenWidth - (12 << 1), true);    
                     }
                 }
                 }
                 
                 
                 // After the last page only the right-hand icon (4) appears. Otherwise the finale
                 // shows variant 2 alone and other chapters show both corners (8 | 2), matching
                 // keyPressed, where -6 skips the story only before chapter 6.
                 if (pageIndex >= Strings.cutString[(chapter - 1) * 3 + stage - 1].length) {//last?
                    drawDialogBox(g, 115, 99, 4, false);
                } else {
                    if (chapter > 5) {
                        drawDialogBox(g, 115, 99, 2, false);
                    } else {
                        drawDialogBox(g, 115, 99, 10, false);
                    }
                }
                return;
            }case 45: {//reset confirmation
               
                fillBackground(g, 0, 0, 0);
                drawDialogBox(g, 99, 83, 12, false);
                drawText(g, "reset game?", centerX, halfGameHeight - 4, 'c', 0);
                return;
            }
            default:
                return;
        }
        //main menu
        fillBackground(g, 0, 0, 0);                                
        drawDialogBox(g, 99, 83, 4, true);                
        drawText(g, Strings.vampireString, centerX, (halfGameHeight + (-41) + 8), 'c', 0);
        drawText(g, Strings.bloodlineString, centerX, (halfGameHeight + (-41) + 16), 'c', 0);
        
        drawText(g, Strings.playString, centerX, (halfGameHeight + 41) - 48, 'c', 1);
        drawText(g, Strings.helpString, centerX, (halfGameHeight + 41) - 36, 'c', 2);
        drawText(g, Strings.resetGameString, centerX, (halfGameHeight + 41) - 24, 'c', 3);
        drawText(g, Strings.exitGameString, centerX, (halfGameHeight + 41) - 12, 'c', 4);
   }//paint
    
    /**
     * Handles a key for the current screen, usually by changing screenType and the timer settings
     * and asking for a repaint. In menus, UP/DOWN (also keys 2 and 8) wrap menuSelect within
     * numMenuItems, FIRE, 5 or -7 confirm, and -6 goes back.
     */
    protected void keyPressed(int currentKey) {
        switch (screenType) {
            case screen_menu: {
                // Moving up from item 0 wraps to the last item, for example 3 with four items;
                // moving down from the last wraps to 0.
                if (getGameAction(currentKey) == UP || currentKey == KEY_NUM2 || currentKey == getKeyCode(UP)) {
                    if (menuSelect == 0) {
                        menuSelect = numMenuItems - 1;
                    } else {
                        menuSelect--;
                    }                
                    // Restarts the cursor animation; drawText sets the real width on the next
                    // paint.
                    selectedWidth = 20;
                    cursorHeight = 12;

                } else if (getGameAction(currentKey) == DOWN || currentKey == KEY_NUM8 || currentKey == getKeyCode(DOWN)) {
                    if (menuSelect == numMenuItems - 1) {
                        menuSelect = 0;
                    } else {  
                        menuSelect++;
                    }
                    selectedWidth = 20;
                    cursorHeight = 12;

                } else if (getGameAction(currentKey) == FIRE || currentKey == KEY_NUM5 || currentKey == -7) {
                    switch (menuSelect) {
                        case 0: 
                            // Play begins with the story for the saved chapter and stage, from its
                            // first page and text position.
                            pageIndex = 0;
                            lineStart = 0;
                            textPos = 0;
                            gameTimer.timeCount = 0;
                            gameTimer.splashType = 7;
                            screenType = 43;
                            this.repaint();
                            break;
                        case 1: 
                            menuSelect = 0;
                            numMenuItems = 3;
                            gameTimer.splashType = 3;
                            gameTimer.timeCount = 0;
                            screenType = 39;
                            this.repaint();
                            break;
                        // Reset goes through a confirmation screen first.
                        case 2:         
                            screenType = 45;
                            break;
                        // The last item shows the credits, and -7 on the credits screen exits the
                        // application.
                        case 3:                            
                            gameTimer.splashType = 7;
                            gameTimer.timeCount = 0;
                            screenType = 41;
                            this.repaint();
                            break;
                    }
                }
                break;
            }
            case screen_help: {
                // -6 returns to the help menu with three items. UP/DOWN scroll one line while
                // firstLine stays within 1..lastLine - linesPerPage + 1.
                if (currentKey == -6) {
                    gameTimer.splashType = 3;
                    gameTimer.timeCount = 0;
                    menuSelect = 0;
                    numMenuItems = 3;
                    screenType = 39;
                } else  if (textPos >= Strings.ruleString[menuSelect].length()) {
                    textPos = 0;
                    break;
                }
                if ((getGameAction(currentKey) == UP || currentKey == KEY_NUM2 || currentKey == getKeyCode(UP)) && firstLine > 1) {
                    firstLine--;
                } else if ((getGameAction(currentKey) == DOWN || currentKey == KEY_NUM8 || currentKey == getKeyCode(DOWN)) && firstLine + linesPerPage <= lastLine) {
                    firstLine++;
                }
                this.repaint();                
                break;
            }case 4: {//credits
                // The credits screen scrolls with the arrow game actions only, without the 2 and 8
                // keys.
                if ((getGameAction(currentKey) == UP || currentKey == getKeyCode(UP)) && firstLine > 1) {
                    firstLine--;
                } else if ((getGameAction(currentKey) == DOWN || currentKey == getKeyCode(DOWN)) && firstLine + linesPerPage <= lastLine) {
                    firstLine++;
                } else if (currentKey == -7) {
                    exitGame();
                }
                this.repaint();
                break;
            }case screen_play: {//in-game
                try {
                //no input while dying, biting or jumping
                if (player.state != 9 && player.state != 16 && player.state != 18) {                      
                    loadTicks = 0;
                         
                    // -7 opens the pause menu with the same setup as pause().
                    if (currentKey == -7) {//enter pause screen
                        menuSelect = 0;
                        numMenuItems = 2;
                        gameTimer.timeCount = 0;
                        gameTimer.splashType = 3;
                        screenType = 30;
                        this.repaint();
                        break;
                    }   
                     
                    if (currentKey != -6) {
                        if (getGameAction(currentKey) == UP || currentKey == KEY_NUM2 || currentKey == getKeyCode(UP)) {//climb up
                            // Up starts a rise when the tile under either of the two columns the
                            // player overlaps is not empty. That is row + 2, under a 32-px-tall
                            // player.
                            if (!inAir && !batMode && (tileArray[mapBuffer[player.xPos >> 4][(player.yPos + scrollY  >> 4) + 2]][1] != 0  || tileArray[mapBuffer[(player.xPos >> 4) + 1][(player.yPos + scrollY  >> 4) + 2]][1] != 0)) {    
                                jumpStep = 0;
                                player.frame = 0;
                                fallPending = true;
                                groundDropped = false;
                            }
                            // Climbing needs a ladder (kind 6) at the player's centre on the lower
                            // body row, with the position inside the tile at 0, 4 or 12. In bat
                            // form the player can move up anywhere.
                            if (getTileType(1, -8, 0, 0, 1) == 6 && ((player.xPos + scrollX & 0xf) == 12 || (player.xPos + scrollX & 0xf) == 4 || (player.xPos + scrollX & 0xf) == 0) || batMode) {
                                player.state = 6;
                                moveQueued = true;
                            }
                        } else if (getGameAction(currentKey) == DOWN || currentKey == KEY_NUM8 || (currentKey == (getKeyCode(DOWN)) && player.state != 7)) {//climb down
                        
                            // Climbing down needs a ladder under the feet, with the same alignment
                            // rule; bat form ignores it.
                            if (getTileType(1, -8, 0, 0, 2) == 6 && ((player.xPos + scrollX & 0xf) == 12 || (player.xPos + scrollX & 0xf) == 4 || (player.xPos + scrollX & 0xf) == 0) || batMode) {
                                player.state = 7;
                                moveQueued = true;
                            }//if can climb
                        
                        } else if (getGameAction(currentKey) == LEFT || currentKey == KEY_NUM4 || currentKey == getKeyCode(LEFT)) {//walk left
                            player.frame = 0;
                            player.state = 2;
                        } else if (getGameAction(currentKey) == RIGHT || currentKey == KEY_NUM6 || currentKey == getKeyCode(RIGHT)) {//walk right
                            player.frame = 0;
                            player.state = 1;
                        } else if ((getGameAction(currentKey) == FIRE || currentKey == KEY_NUM5) && player.refireTime == 0 && !vaporMode) {//attack
                            player.frame = 0;
                            player.state = 3;                                
                        } else if (currentKey == KEY_NUM3) {//jump
                            // A jump needs a non-empty tile under the player's left column, and
                            // bat form cannot jump.
                            if (!batMode && tileArray[mapBuffer[player.xPos >> 4][(player.yPos + scrollY  >> 4) + 2]][1] != 0) {
                                groundDropped = false;
                                player.state = 18;
                                player.frame = 0;
                                jumpStep = 0;
                            }
                        } else if (currentKey == KEY_NUM0 && (cheatEnabled || endingSeen)) {//skip to next stage
                            spriteManager.initializeSpriteManager(backBuffer);
                            if (stage < 3) {
                                stage++;
                            } else {
                                stage = 1;
                                if (chapter < 6) {
                                    chapter++;
                                }
                            }
                            try {
                                mapStream.close();
                            } catch (Exception e) {
                            }
                            pageIndex = 0;
                            textPos = 0;
                            lineStart = 0;
                            gameTimer.timeCount = 0;
                            gameTimer.splashType = 7;
                            screenType = 43;
                            this.repaint();
                            break;
                        } else if (currentKey == KEY_STAR && cheatEnabled) {
                            // Debug: pulls 16 new columns into the buffer, sets scrollY to 16 and
                            // marks every sprite as dying.
                            for (int z = 0; z < 16; z++) {
                                shiftMapRow();
                            }
                            scrollY = 1 << 4;
                            Enumeration spriteEnum = spriteManager.spriteVector.elements();
                            while (spriteEnum.hasMoreElements()) {
                                Sprite g2 = (Sprite) spriteEnum.nextElement();
                                g2.ttl = 0;
                                g2.state = 9;
                            }
                        } else if (currentKey == KEY_POUND && cheatEnabled) {
                            batMode = true;
                        }
                    }
                }
                } catch (Exception e) {
                }
                break;          
            }case screen_ngame: {
                // Any key leaves the new-game splash for the intro.
                gameTimer.timeCount = 0;
                gameTimer.splashType = 2;
                screenType = screen_start_intro;
                this.repaint();
                break;
            }case screen_intro: {//title screen, any key
                gameTimer.timeCount = 0;
                gameTimer.splashType = 3;
                screenType = screen_startmenu;
                this.repaint();
                break;
            }case 21: {//pause menu
                if (getGameAction(currentKey) == UP || currentKey == KEY_NUM2 || currentKey == getKeyCode(UP)) {
                    if (menuSelect == 0) {
                        menuSelect = numMenuItems - 1;
                    } else {
                        menuSelect--;
                    }                
                    selectedWidth = 20;
                    cursorHeight = 12;

                } else if (getGameAction(currentKey) == DOWN || currentKey == KEY_NUM8 || currentKey == getKeyCode(DOWN)) {
                    if (menuSelect == numMenuItems - 1) {
                        menuSelect = 0;
                    } else {  
                        menuSelect++;
                    }
                    selectedWidth = 20;
                    cursorHeight = 12;
                                    
                } else if (getGameAction(currentKey) == FIRE || currentKey == KEY_NUM5 || currentKey == -7) {
                    // Item 0 opens the help menu; since ingame stays true, -6 there comes back to
                    // this menu. Item 1 closes the map stream and returns to the main menu.
                    switch (menuSelect) {
                        case 0: 
                            menuSelect = 0;
                            numMenuItems = 3;
                            gameTimer.splashType = 3;
                            gameTimer.timeCount = 0;
                            screenType = 39;
                            this.repaint();
                            break;
                        case 1: 
                            try {
                                mapStream.close();
                            } catch (Exception e) {
                            }
                            menuSelect = 0;
                            numMenuItems = 4;
                            gameTimer.splashType = 3;
                            gameTimer.timeCount = 0;
                            screenType = screen_startmenu;
                            break;
                    }//select
                } else if (currentKey == -6) {//resume
                    // -6 resumes through screen_setplay, which reloads the in-game sheet before
                    // drawing play.
                    gameTimer.timeCount = 0;
                    gameTimer.splashType = 5;
                    screenType = screen_setplay;
                }
                break;
            }
            case 31: {//continue?
                // -7 reloads the current chapter and stage on a loader thread, so progress is
                // kept. -6 gives up and returns to the main menu.
                if (currentKey == -7) {
                    ingame = true;
                    totalLoaded = 0;
                    totalToLoad = 1;    
                    gameTimer.timeCount = 0;
                    gameTimer.splashType = 4;
                    mapLoaded = false;  
                    screenType = screen_mapload;
                    new GameLoaderThread(this, screenType).start();
                } else if (currentKey == -6) {
                    ingame = false;
                    menuSelect = 0;

                    numMenuItems = 4;
                    gameTimer.splashType = 3;
                    gameTimer.timeCount = 0;
                    screenType = screen_startmenu;
                }
                break;
            }case 39: {//help menu
                if (getGameAction(currentKey) == UP || currentKey == KEY_NUM2 || currentKey == getKeyCode(UP)) {
                    if (menuSelect == 0) {
                        menuSelect = numMenuItems - 1;
                    } else {
                        menuSelect--;
                    }                
                    selectedWidth = 20;
                    cursorHeight = 12;

                } else if (getGameAction(currentKey) == DOWN || currentKey == KEY_NUM8 || currentKey == getKeyCode(DOWN)) {
                    if (menuSelect == numMenuItems - 1) {
                        menuSelect = 0;
                    } else {  
                        menuSelect++;
                    }
                    selectedWidth = 20;
                    cursorHeight = 12;
                    
                } else if (getGameAction(currentKey) == FIRE || currentKey == KEY_NUM5 || currentKey == -7) {
                    // Confirm shows the rules text for the selected item through screen 40.
                    screenType = 40;
                } else if (currentKey == -6) {
                    menuSelect = 0;
                    if (ingame) {
                        numMenuItems = 2;
                        screenType = 21;
                    } else {
                        numMenuItems = 4;
                        screenType = screen_menu;
                    }
                }
                break;
            }case 43: {//story
                if (currentKey == -7) {
                    // On the last page, -7 starts the stage, or after the finale resets chapter
                    // and stage to 1 and returns to the menu. On earlier pages it only repaints;
                    // paint itself moves to the next page.
                    if (pageIndex >= Strings.cutString[(chapter - 1) * 3 + stage - 1].length) {
                        if (chapter < 6) {
                            ingame = true;
                            totalLoaded = 0;
                            totalToLoad = 1;    
                            gameTimer.timeCount = 0;
                            gameTimer.splashType = 4;
                            mapLoaded = false;  
                            screenType = screen_mapload;
                            new GameLoaderThread(this, screenType).start();
                        } else {
                                chapter = 1;//game finished, start over
                                stage = 1;
                                ingame = false;
                                menuSelect = 0;

                                numMenuItems = 4;
                                gameTimer.splashType = 3;
                                gameTimer.timeCount = 0;
                                screenType = screen_startmenu;
                        }
                    } else {
                                this.repaint();
                    }
                } else if (currentKey == -6 && chapter < 6) {//skip story
                    ingame = true;
                    totalLoaded = 0;
                    totalToLoad = 1;    
                    gameTimer.timeCount = 0;
                    gameTimer.splashType = 4;
                    mapLoaded = false;  
                    screenType = screen_mapload;
                    new GameLoaderThread(this, screenType).start();
                }
                break;
            }case 45: {//reset game
                 // Only chapter and stage are reset; the sound and ending flags are saved
                 // unchanged.
                 if (currentKey == -7) {//yes
                    chapter = 1;
                    stage = 1;
                    
                    saveSettings();
                    
                    numMenuItems = 4;
                    screenType = screen_menu;
                } else if (currentKey == -6) {//no
                    numMenuItems = 4;
                    screenType = screen_menu;
                }
                break;
            }
        }//switch(screenType)
    }//pressed

    /**
     * Releasing a walk key or key 3 while walking (1, 2) or in state 11 returns the player to
     * rest; in bat form any release does. Releasing up or down while climbing (6, 7) sets state 8.
     */
    protected void keyReleased(int currentKey) {
        if (screenType == screen_play) {
            if ((getGameAction(currentKey) == LEFT || currentKey == KEY_NUM4 || currentKey == getKeyCode(LEFT) || getGameAction(currentKey) == RIGHT || currentKey == KEY_NUM6 || currentKey == getKeyCode(RIGHT) || currentKey == KEY_NUM3) && (player.state == 1 || player.state == 2 || player.state == 11) && player.state != 16 || batMode) {
                //revert to rest
                player.state = 0;
                player.frame = 0;
                return;
            }
            if ((getGameAction(currentKey) == UP || currentKey == KEY_NUM2 || currentKey == getKeyCode(UP) || getGameAction(currentKey) == DOWN || currentKey == KEY_NUM8 || currentKey == getKeyCode(DOWN)) && player.state != 16 && (player.state == 6 || player.state == 7)) {
                player.state = 8;
            }
        }
    }//released

    /**
     * Returns column type of the tileArray row for the tile at the player's map position. The
     * position is moved left by offsetX px and up by offsetY px, then by dirX columns and dirY
     * rows. Example: player x 40, scrollX 4, offsetX -8 gives column 52 >> 4 = 3. A position
     * outside the buffer, or any failing lookup, returns 0, the empty value.
     */
    private final int getTileType(int type, int offsetX, int offsetY, int dirX, int dirY) {
        //returns a column of the tile next to the player, 0 when off the buffer
        try {
            if ((player.yPos + scrollY - offsetY >> 4) + dirY >= 0 && (player.xPos + scrollX - offsetX >> 4) + dirX >= 0 && (player.yPos + scrollY - offsetY >> 4) + dirY < 16 && (player.xPos + scrollX - offsetX >> 4) + dirX < BUFFER_WIDTH) {
                return tileArray[mapBuffer[(player.xPos + scrollX - offsetX >> 4) + dirX][(player.yPos + scrollY - offsetY >> 4) + dirY]][type];
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fills up to count free slots (life 0) of the 20-slot pool in order; when the pool is full,
     * fewer or none appear. Sparks are jittered around the point, and the side they land on sets
     * their arc direction. Other particles start exactly at the point.
     */
    private final void spawnParticles(int spawnX, int spawnY, int count, int color) {
        int spawned = 0;
        for (int slot = 0; spawned < count && slot < 20; slot++) {
            if (particleLife[slot] == 0) {//0 = dead/available
                if (color != 0xe02020 && color != 0xf8da70) {//not a spark
                    particleX[slot] = spawnX;
                    particleY[slot] = spawnY;
                    particleLife[slot] = spriteManager.getRandom(8);
                } else {
                    particleX[slot] = spawnX - 4 + spriteManager.getRandom(8);
                    particleY[slot] = spawnY - 4 + spriteManager.getRandom(8);
                    if (particleX[slot] > spawnX) {//negative life arcs to the left
                        particleLife[slot] = -spriteManager.getRandom(8);
                    } else {
                        particleLife[slot] = spriteManager.getRandom(8);
                    }
                }
                particleColor[slot] = color;
                spawned++;
            }
        }
    }//spawnParticles
    
    /**
     * Sets vertical position so the player follows a slope tile. slopeType is block kind 2 to 5,
     * and tilePart says whether it was found on the lower body row (1) or the row below (2). The
     * displacement table is chosen by the horizontal scroll phase, which moves in 4-px steps. Away
     * from the vertical scroll limits the map moves; at a limit the player moves instead. Clears
     * inAir.
     */
    private final void applySlope(int tilePart, int slopeType) {
        int displacement = 0;
        
        int oldY = scrollY;
        switch (scrollX) {
            case 0: 
            case 16: {
                if (tilePart == 1) {//top
                
                    switch (slopeType) {
                        case 2: displacement = -2; break;                                   
                        case 3: displacement = -10; break;                                   
                        case 4: displacement = -14; break;                                   
                        case 5: displacement = -6; break;                                   
                    }
                } else if (tilePart == 2) {
                    switch (slopeType) {
                        case 2: displacement = 14; break;                                   
                        case 3: displacement = 6; break;                                   
                        case 4: displacement = 2; break;                                   
                        case 5: displacement = 10; break;                                   
                    }                    
                }
            }
              
                break;
                
            case 4: {
                if (tilePart == 1) {//top
                
                    switch (slopeType) {
                        case 2: displacement = -4; break;                                   
                        case 3: displacement = -12; break;                                   
                        case 4: displacement = -12; break;
                        case 5: displacement = -4; break;                                   
                    }
                } else if (tilePart == 2) {
                    switch (slopeType) {
                        case 2: displacement = 12; break;                                   
                        case 3: displacement = 4; break;                                   
                        case 4: displacement = 4; break;                                   
                        case 5: displacement = 12; break;                                   
                    }                    
                }
            }             
                break;
                
            case 8: {
                if (tilePart == 1) {//top
                
                    switch (slopeType) {
                        case 2: displacement = -6; break;                                   
                        case 3: displacement = -14; break;                                   
                        case 4: displacement = -10; break;                                   
                        case 5: displacement = -2; break;                                   
                    }
                } else if (tilePart == 2) {
                    switch (slopeType) {
                        case 2: displacement = 10; break;                                   
                        case 3: displacement = 2; break;                                   
                        case 4: displacement = 6; break;                                   
                        case 5: displacement = 14; break;                                   
                    }                    
                }
            }     
                break;
            case 12: {
                if (tilePart == 1) {//top
                
                    switch (slopeType) {
                        case 2: displacement = -8; break;                                   
                        case 3: displacement = -16; break;                                   
                        case 4: displacement = -8; break;                                   
                        case 5: displacement = 0; break;                                   
                    }
                } else if (tilePart == 2) {
                    switch (slopeType) {
                        case 2: displacement = 8; break;                                   
                        case 3: displacement = 0; break;                                   
                        case 4: displacement = 8; break;                                   
                        case 5: displacement = 16; break;                                   
                    }                    
                }
            }                  
                break;            
        }
        //at the scroll limits move the player instead of the map
        if (scrollY == 0 && player.yPos > midLevel) {
            // At the top scroll limit with the player below the middle, or at the bottom one (256 -
            // gameHeight) with the player above it, the player moves and the map stays.
            if (tilePart == 2) {
                // For the row below, yPos is rounded down to a tile before the displacement is
                // added; for the body row the remainder is added again. Example: yPos 90 with
                // displacement 12 gives 80 + 12 = 92.
                player.yPos = (player.yPos - (player.yPos & 0xf)) + displacement;
            } else {
                player.yPos = (player.yPos + (player.yPos & 0xf)) + displacement;
            }
        } else if (scrollY == 256 - gameHeight && player.yPos < midLevel) {
            if (tilePart == 2) {
                player.yPos = (player.yPos - (player.yPos & 0xf)) + displacement;
            } else {
                player.yPos = (player.yPos + (player.yPos & 0xf)) + displacement;
            }            
        } else {
            // Example: scrollY 150, body row, slope 3 at phase 4: 144 - 12 = 132, and moveY gains
            // 18, so sprites move with the map.
            scrollY = (scrollY - (scrollY & 0xf)) + displacement;
            moveY += oldY - scrollY;
        }
        inAir = false;
    }    

    /**
     * Advances play one tick. It checks for a stage end, death, the end of an attack or bite, and
     * falling out of the map, then runs the form timers. It then moves the player by state, runs
     * the rise, refills the buffer, applies tile damage, gravity and slopes, updates each sprite
     * in range by type, and finally shifts every sprite by this tick's scroll.
     */
    protected final void updateGame() {
        // Code below adds to these deltas, and the final loop applies them to the sprites.
        moveX = 0; moveY = 0;        
        
        // The stage ends when an exit block (8) is in any of the three rows the player covers. It
        // also ends when bossGone is set, which happens once a defeated boss has left the
        // screen. Either way the stage advances (1 to 3, then the chapter up to 6) and the next
        // story is shown.
        if (getTileType(1, 0, 0, 0, 0) == 8 || getTileType(1, 0, 0, 0, 1) == 8 || getTileType(1, 0, 0, 0, 2) == 8 || bossGone) {
            //stage over, advance and show the next cutscene
                spriteManager.initializeSpriteManager(backBuffer);
                if (stage < 3) {
                    stage++;
                } else {
                    stage = 1;
                    if (chapter < 6) {
                        chapter++;
                    }
                }
                try {
                    mapStream.close();
                } catch (Exception e) {
                }
                pageIndex = 0;                 
                textPos = 0;
                lineStart = 0;
                gameTimer.timeCount = 0;
                gameTimer.splashType = 7;
                screenType = 43;
                this.repaint();
        } else {
            // Health can go below 0 from several hits in one tick. The first tick at or below 0
            // starts the death fall from jumpStep 0.
            if (player.health <= 0 && player.state != 9) {
                jumpStep = 0;
                player.state = 9;
            }
                        
            if (vaporMode) {
                for (int puff = 0; puff < 3; puff++) {
                    spawnParticles(player.xPos + 4 + spriteManager.getRandom(8), (player.yPos + 16) - spriteManager.getRandom(16), 1, 0xaaaaaa);
                }
            }
                        
            // refireTime counts down once per tick. At 1, a bite (state 16) deals 20 to every
            // sprite marked bitten (15) and releases it, and an attack or bite ends. A finished
            // bite gets 12 more ticks, which the decrement below makes 11.
            if (player.refireTime > 0) {
                if (player.refireTime == 1) {
                    if (player.state == 16) {//bite finished, damage the bitten enemy
                        Enumeration spriteEnum = spriteManager.spriteVector.elements();
                        while (spriteEnum.hasMoreElements()) {
                            Sprite g4 = (Sprite) spriteEnum.nextElement();
                            if (g4.state == 15) {
                                g4.health -= 20;
                                // A bitten boss turns around and gets a 20-tick delay. If it
                                // survives it walks: state 2 when lastDir is set, else 1. Other
                                // enemies return to idle.
                                if (g4.type >= 14 && g4.type <= 18) {
                                    g4.lastDir = !g4.lastDir;
                                    g4.refireTime = 20;
                                }
                                // State 9 with ttl 0 starts the enemy's death fall, since ttl
                                // indexes deathFallSpeeds for enemies.
                                if (g4.health <= 0) {
                                    g4.refireTime = 0;
                                    g4.ttl = 0;
                                    g4.state = 9;
                                } else {
                                    if (g4.type >= 14 && g4.type <= 18) {
                                        if (g4.lastDir) {
                                            g4.state = 2;
                                        } else {
                                            g4.state = 1;
                                        }
                                    } else {
                                        g4.state = 0;
                                    }
                                }
                            }
                        }
                    }
                    if (player.state == 3 || player.state == 16) {
                        if (player.state == 16) {
                            player.refireTime = 12;
                        }
                        player.state = 0;                                
                    }
                } else {
                    if (player.state == 16) {
                        spawnParticles(player.xPos + 8, player.yPos + 8, 1, 0xe02020);
                    }
                }
                player.refireTime--;
            }
            
            
            //fell below the screen
            if (player.yPos >= gameHeight) {
                try {
                    mapStream.close();
                } catch (Exception e) {            
                }
                uiImage = null;
                try {
                    uiImage = Image.createImage("/menu.png");
                } catch (Exception e) {
                }                
                gameTimer.timeCount = 0;                            
                gameTimer.splashType = 6;
                screenType = screen_start_continue;                
                return;
            }
            
            if (player.state == 9) {//dying
                
                // From jumpStep 0 the player moves -8, -4, 0, 4, 8, 8, then 16 px on every later
                // tick.
                player.yPos += deathFallSpeeds[jumpStep];
                if (jumpStep < deathFallSpeeds.length - 1) {
                    jumpStep++;
                }
                return;
            }
            
            
            if (batMode) {
                // The bat flaps by toggling frame 0 and 1. Each form ends on the tick effectTimer
                // reaches its limit.
                player.frame = player.frame ^ 1;
                if (effectTimer == 50) {
                    batMode = false;
                } else {
                    effectTimer++;
                }
            } else if (vaporMode) {
                if (effectTimer == 60) {
                    vaporMode = false;
                } else {
                    effectTimer++;
                }
            } else if (slowMode) {
                if (effectTimer == 60) {
                    slowMode = false;
                } else {
                    effectTimer++;
                }
            }
            if (player.state == 6) {//climbing up
                // In bat form the player rises while the tile 4 px right of its left edge on the
                // body row is empty. On foot it needs a ladder at the centre on the lower body
                // row, checked 4 px higher.
                if (getTileType(1, -4, 0, 0, 0) == 0 && batMode || getTileType(1, -8, 4, 0, 1) == 6 && !batMode) {
                    if (moveQueued && !batMode) {
                        // Snaps onto the ladder column: phase 12 scrolls 4 px so the player lands
                        // on the tile edge, phase 4 steps the player 4 px left, and phase 0 is
                        // already aligned.
                        if ((player.xPos + scrollX & 0xf) == 12) {//align to the ladder
                            moveX = 4;
                            scrollX += 4;
                        } else if ((player.xPos + scrollX & 0xf) == 4) {
                            player.xPos -= 4;
                        }
                        moveQueued = false;
                    }
                    fallPending = false;
                    
                    // The player moves up until it reaches groundLevel, then the map scrolls while
                    // scrollY is above 0, then the player moves again near the top of the map.
                    if (player.yPos > groundLevel) {
                        player.yPos -= 4;
                    } else if (scrollY > 0) {//move screen/when min, move player
                        scrollY -= 4;
                        moveY += 4;
                    } else {
                        player.yPos -= 4;
                    }                
                                    
                } else {
                    player.state = 0;//no move
                }
                
                if (!batMode) {
                    player.frame = player.frame ^ 1;
                }
            } else if (player.state == 7) {//climbing down
                if (getTileType(1, 4, 0, 0, 2) == 0 && batMode || getTileType(1, -8, 0, 0, 2) == 6 && (player.xPos >= 4 || scrollX == 0) && !batMode) {
                    if (moveQueued && !batMode) {
                        if ((player.xPos + scrollX & 0xf) == 12) {//align to the ladder
                            moveX = 4;
                            scrollX += 4;
                        } else if ((player.xPos + scrollX & 0xf) == 4) {
                            player.xPos -= 4;
                        } 
                        moveQueued = false;
                    }
                
                    fallPending = false;
                    // Mirror of climbing up: the player moves down to groundLevel, then the map
                    // scrolls to its lower limit 256 - gameHeight, then the player moves.
                    if (player.yPos < groundLevel) {
                        player.yPos += 4;
                    } else if (scrollY < 256 - gameHeight) {
                        scrollY += 4;
                        moveY -= 4;
                    } else {
                        player.yPos += 4;
                    }
                } else {
                    player.state = 0;//no move
                }
                if (!batMode) {
                    player.frame = player.frame ^ 1;
                }
            } else if (player.state == 1) {//walk right
                // A solid tile (kind 1) on either body row of the next column blocks walking. In
                // the air the row below the feet must also be clear, unless a tile stands under
                // the player. The player never passes gameWidth - 16.
                if ((getTileType(1, 0, 0, 1, 0) != 1 && getTileType(1, 0, 0, 1, 1) != 1 && !inAir || getTileType(1, 0, 0, 1, 0) != 1 && getTileType(1, 0, 0, 1, 1) != 1 && getTileType(1, 0, 0, 1, 2) != 1 && inAir || getTileType(1, 0, 0, 1, 0) != 1 && getTileType(1, 0, 0, 1, 1) != 1 && getTileType(1, 0, 0, 1, 2) != 1 && getTileType(1, 0, 0, 0, 2) != 0) && player.xPos < gameWidth - 16) {
                    // From x 16 on, the map scrolls instead of the player, unless a boss locked
                    // scrolling or the map stream ran out.
                    if (player.xPos >= 1 << 4 && !scrollLocked && !bufferFailed) {
                        scrollX += 4;
                        moveX += 4;
                    } else {//screen cannot scroll, move the player
                        player.xPos += 4;
                    }
                }
                player.lastDir = true;
                if (!batMode) {                 
                    if (player.frame == 2) {
                        player.frame = 0;
                    } else {
                        player.frame++;
                    }
                }
            } else if (player.state == 2) {//walk left
                if (getTileType(1, 0, 0, -1, 0) != 1 && getTileType(1, 0, 0, -1, 1) != 1 || getTileType(1, 0, 0, -1, 0) != 1 && getTileType(1, 0, 0, -1, 1) != 1 && getTileType(1, 0, 0, -1, 2) != 1) {
                    // Walking left never scrolls the map back, since the buffer only moves
                    // forward; the player moves until it reaches x 0.
                    if (player.xPos > 0) {
                        player.xPos -= 4;
                    }
                    player.lastDir = false;
                    if (!batMode) {                    
                        if (player.frame == 2) {
                            player.frame = 0;
                        } else {
                            player.frame++;
                        }
                    }
                }    
            } else if (player.state == 18) {//jump
                // Each jump step moves the same distance right and up. A block, the right edge, or
                // the end of the table ends the jump at rest.
                if (jumpStep < jumpSpeeds.length && !batMode) {
                if (getTileType(1, 0, 0, 1, 0) != 1 && getTileType(1, 0, 0, 1, 1) != 1 && !inAir || getTileType(1, 0, 0, 1, 0) != 1 && getTileType(1, 0, 0, 1, 1) != 1 && getTileType(1, 0, 0, 1, 2) != 1 && inAir || getTileType(1, 0, 0, 1, 0) != 1 && getTileType(1, 0, 0, 1, 1) != 1 && getTileType(1, 0, 0, 1, 2) != 1 && getTileType(1, 0, 0, 0, 2) != 0 && getTileType(1, 0, 4, 0, 0) == 0 && getTileType(1, 0, 4, scrollX == 0 ? 0 : 1, 0) == 0) {
                if (player.xPos + jumpSpeeds[jumpStep] < gameWidth - 16) {
                    if (player.xPos >= 1 << 4 && !scrollLocked && !bufferFailed) {
                        scrollX += jumpSpeeds[jumpStep];
                        moveX += jumpSpeeds[jumpStep];
                    } else {//screen cannot scroll, move the player
                        player.xPos += jumpSpeeds[jumpStep];
                    }
                    player.lastDir = true;
                    if (player.yPos - jumpSpeeds[jumpStep] > groundLevel) {
                        player.yPos -= jumpSpeeds[jumpStep];
                    } else if (scrollY - jumpSpeeds[jumpStep] > 0 && ! groundDropped) {//move screen/when min, move player
                        scratch = player.yPos - groundLevel;
                        player.yPos = groundLevel;
                        scrollY -= jumpSpeeds[jumpStep];
                        moveY += jumpSpeeds[jumpStep];
                    } else if (! groundDropped) {
                        // At the top of the map, moveY takes only the scroll that is left and the
                        // player takes the rest. Example: scrollY 6 with a 12-px step gives moveY
                        // 6, the player rises 6, scrollY 0.
                        moveY = scrollY;
                        player.yPos -= jumpSpeeds[jumpStep] - scrollY;
                        scrollY = 0;
                        groundDropped = true;
                    } else {
                        player.yPos -= jumpSpeeds[jumpStep];
                    }
                    jumpStep++;
                } else {
                    jumpStep = 0;
                    player.state = 0;
                }                
                
                } else {//blocked - terminate
                    jumpStep = 0;
                    player.state = 0;
                }
            } else {
                
                jumpStep = 0;
                player.state = 0;
            
            }
            } else if (player.state == 3) {//attack
                // The first attack tick sets a 15-tick delay and looks for a bite target, only
                // while standing. Targets are hunters, bats and bosses that are idle or still
                // winding up stakes or a grenade (refireTime above 16), within 32 px across and 16
                // px up or down. A bite moves the player onto the enemy; otherwise a shot is
                // spent, or with none left the attack is cancelled.
                if (player.refireTime == 0) {
                    player.refireTime = 15;
                    Enumeration spriteEnum = spriteManager.spriteVector.elements();
                    while (spriteEnum.hasMoreElements()) {
                        Sprite g2 = (Sprite) spriteEnum.nextElement();
                        //enemy close enough to bite
                        if ((g2.type == 10 || g2.type == 11 || (g2.type >= 14 && g2.type <= 18 && (g2.state == 0 || (g2.refireTime > 16 && (g2.state == 20 || g2.state == 19))))) && ! fallPending && ! inAir && (g2.xPos - player.xPos >= 0 ? (g2.xPos - player.xPos < 32) : (0 - (g2.xPos - player.xPos) < 32)) && g2.xPos >= 0 && (g2.yPos - player.yPos >= 0 ? (g2.yPos - player.yPos < 16) : (0 - (g2.yPos - player.yPos) < 16)) && g2.yPos >= 0) {
                            g2.refireTime = 0;
                            g2.state = 15;
                            player.state = 16;
                            // For an enemy to the right with scrolling allowed, the gap is kept in
                            // dashDistance. The bite then scrolls 4 px and moves the player 4 px
                            // left each tick, so the player keeps its map place while the view
                            // catches up.
                            if (g2.xPos > player.xPos && ! scrollLocked) {
                                dashDistance = g2.xPos - player.xPos;
                                player.xPos = g2.xPos;
                            } else {
                                player.xPos = g2.xPos;
                            }
                            player.yPos = g2.yPos;
                            player.frame = 0;
                            spawnParticles(player.xPos, player.yPos + 8, 5, 0xe02020);
                            break;
                        }
                    }
                    // Ammo is only used when no bite started.
                    if (shots > 0 && player.state != 16) {
                        shots--;
                    } else if (shots == 0 && player.state != 16) {
                        player.refireTime = 0;
                        player.state = 0;
                    }
                } else if (player.refireTime == 13 && player.state != 16) {                    
                    Sprite bullet;
                    bullet = new Sprite(101, 16, 16);//bullet
                    bullet.lastDir = player.lastDir;
                    bullet.setCollisionRectangle(2, 2, 12, 12);
                    if (player.lastDir) {
                        bullet.setPosition(player.xPos + 16, player.yPos + 8);
                    } else {
                        bullet.setPosition(player.xPos - 16, player.yPos + 8);
                    }
                    spriteManager.spriteVector.addElement(bullet);
                }
            } else if (player.state == 16) {//biting
                // A bite heals 2 health per tick, capped at 100.
                if (player.health + 2 > 100) {
                    player.health = 100;
                } else {
                    player.health += 2;
                }                
                if (dashDistance > 0) {
                    scrollX += 4;
                    player.xPos -= 4;
                    moveX += 4;
                    dashDistance -= 4;
                }

            }  else if (player.state == 0 && ! batMode) {
                    player.frame = player.frame ^ 1;
            }
            // Rises by fallSpeeds each tick while the tiles 4 px above both overlapped columns are
            // empty. It first aligns scrollY down to a multiple of 4.
            if (fallPending && !batMode) {//rising after an up press
                if (jumpStep < fallSpeeds.length) {
                    if ((scrollY & 3) != 0) {
                        moveY += scrollY & 3;
                        scrollY -= scrollY & 3;
                    }                    
                //allow if range above player
                if (getTileType(1, 0, 4, 0, 0) == 0 && getTileType(1, 0, 4, scrollX == 0 ? 0 : 1, 0) == 0) {
                if (player.yPos - fallSpeeds[jumpStep] > groundLevel) {
                    player.yPos -= fallSpeeds[jumpStep];
                    } else if (scrollY - fallSpeeds[jumpStep] > 0 && ! groundDropped) {//move screen/when min, move player
                        scratch = player.yPos - groundLevel;
                        player.yPos = groundLevel;
                        // When the player is below groundLevel, the gap goes to the player and the
                        // rest scrolls the map. Example: yPos 84, groundLevel 80, step 12 puts the
                        // player at 80 and scrolls the map 8.
                        scrollY -= (fallSpeeds[jumpStep] - scratch);
                        moveY += (fallSpeeds[jumpStep] - scratch);
                    } else if (! groundDropped) {
                        moveY += scrollY;
                        player.yPos -= fallSpeeds[jumpStep] - scrollY;
                        scrollY = 0;
                        groundDropped = true;
                    } else {
                        player.yPos -= fallSpeeds[jumpStep];
                    }
                    jumpStep++;
                } else {
                    fallPending = false;
                }
                } else {
                    fallPending = false;
                }
            } 
            
            // In chapter 1, when getRandom(16) returns 1, a drop appears in a random tile column
            // near the top.
            if (chapter == 1 && spriteManager.getRandom(16) == 1) {
                spawnParticles(((spriteManager.getRandom(6) + 1) << 4), spriteManager.getRandom(2), 1, 0x70dd);
            }
            // After a full 16 px of scroll, scrollX goes back by 16 and one new column is read.
            // scrollX stays below 16 between ticks even after a 16-px jump step.
            if (scrollX >= BUFFER_WIDTH << 1) {
                scrollX -= 16;
                shiftMapRow();
            }
            
            //damaging and deadly tiles
            if (getTileType(2, 0, 0, 0, 2) == 2 && player.state != 9) {
                if (player.health - 4 <= 0) {
                    jumpStep = 0;
                    player.state = 9;
                } else {
                    spawnParticles(player.xPos + 4 + spriteManager.getRandom(8), (player.yPos + 8) - spriteManager.getRandom(8), 1, 0xaaaaaa);
                    player.health -= 4;
                }
            } else if (getTileType(2, 0, 0, 0, 2) == 3 && player.state != 9) {
                jumpStep = 0;
                player.state = 9;
            }

            //nothing to stand on below?
            if (getTileType(1, 0, 0, 0, 2) != 1 && getTileType(1, -4, 0, scrollX == 0 && player.state != 2 && getTileType(1, 0, 0, 0, 2) != 3 ? 0 : 1, 2) != 1 && getTileType(1, 0, 0, 0, 2) != 6 && getTileType(1, -4, 0, scrollX == 0 && player.state != 2 ? 0 : 1, 2) != 6 && !batMode) {
                if ((scrollY & 3) != 0) {
                    moveY += scrollY & 3;
                    scrollY -= scrollY & 3;
                }    
                inAir = true;
                
                        // Slopes are searched in a fixed order, 2 and 3 at one offset and 4 and 5
                        // at another, each on the body row and the row below; the first hit sets
                        // the height. Otherwise gravity moves 4 px per tick: the player down to
                        // groundLevel, then the map to its lower limit, then the player.
                        if (getTileType(1, 8 + (scrollX), 0, 1, 1) == 2) {
                            applySlope(1, 2);
                        } else if (getTileType(1, 8 + (scrollX), 0, 1, 2) == 2) {
                           applySlope(2, 2);                           
                        } else if (getTileType(1, 8 + (scrollX), 0, 1, 1) == 3) {
                            applySlope(1, 3);
                        } else if (getTileType(1, 8 + (scrollX), 0, 1, 2) == 3) {
                           applySlope(2, 3);  
                        } else if (getTileType(1, -8 + (scrollX), 0, 1, 1) == 4) {
                            applySlope(1, 4);
                        } else if (getTileType(1, -8 + (scrollX), 0, 1, 2) == 4) {
                          applySlope(2, 4);  
                        } else if (getTileType(1, -8 + (scrollX), 0, 1, 1) == 5) {
                            applySlope(1, 5);
                        } else if (getTileType(1, -8 + (scrollX), 0, 1, 2) == 5) {
                           applySlope(2, 5);    
                    } else if (scrollY < 256 - gameHeight) {
                        if (player.yPos < groundLevel) {
                            player.yPos += 4;
                        } else {
                            scrollY += 4;
                            moveY -= 4;
                        }
                    } else {
                        player.yPos += 4;
                    }
                } else {//resting, but follow slopes
                    // While standing, the same slope search keeps the player on the slope surface.
                    inAir = false;
                    scratch = scrollY;
                    
                    if (getTileType(1, 8 + (scrollX), 0, 1, 1) == 2) {
                        applySlope(1, 2);
                    } else if (getTileType(1, 8 + (scrollX), 0, 1, 2) == 2) {
                        applySlope(2, 2);                        
                    } else if (getTileType(1, 8 + (scrollX), 0, 1, 1) == 3) {
                        applySlope(1, 3);
                    } else if (getTileType(1, 8 + (scrollX), 0, 1, 2) == 3) {
                        applySlope(2, 3);  
                    } else if (getTileType(1, -8 + (scrollX), 0, 1, 1) == 4) {
                        applySlope(1, 4);
                    } else if (getTileType(1, -8 + (scrollX), 0, 1, 2) == 4) {
                      applySlope(2, 4);  
                    } else if (getTileType(1, -8 + (scrollX), 0, 1, 1) == 5) {
                        applySlope(1, 5);
                    } else if (getTileType(1, -8 + (scrollX), 0, 1, 2) == 5) {
                        applySlope(2, 5);
                    }
            }
            
            
            //update automated entities, every other tick in slow mode
            if (!slowMode || ((effectTimer & 1) == 0)) {
            // In slow mode, enemy logic runs only on even effectTimer ticks, which halves enemy
            // speed.
            // A sprite removed during its update leaves the next one at its index, which then
            // comes next.
            for (int spriteIndex = 0; spriteIndex < spriteManager.spriteVector.size(); spriteIndex++) {     
                Sprite g2 = (Sprite) spriteManager.spriteVector.elementAt(spriteIndex);
                // Sprites are updated from 32 px left of the screen up to x 128. Those outside
                // that range, and dying ones that have fallen below the play area, are removed.
                if (g2.xPos > - 32 && g2.xPos <= 96 + 32 && (g2.yPos <= gameHeight || g2.state != 9)) {//in range
                    // Hunters do nothing while bitten (15) or while the player is in mist. When
                    // ready (refireTime 0), they slash with a 64×20 attack sprite on the player's
                    // side if the player is within 32 px both ways. On the same 32-px band further
                    // away they fire a leftward bullet (100).
                    if (g2.type == 10 && g2.state != 15 && !vaporMode) {//hunter
                        
                        if (g2.refireTime == 0 && g2.state != 9) {
                            
                            if (player.yPos >= g2.yPos - 32 && player.yPos <= g2.yPos + 32 && player.xPos >= g2.xPos - 32 && player.xPos <= g2.xPos + 32) {
                                //close range attack
                                if (player.xPos < g2.xPos + 8) {
                                    Sprite bullet;
                                    bullet = new Sprite(500, 64, 20);
                                    bullet.setPosition(g2.xPos - 32, g2.yPos - 8);
                                    bullet.setCollisionRectangle(2, 2, 60, 16);
                                    bullet.ttl = 4;
                                    spriteManager.spriteVector.addElement(bullet);
                                    g2.lastDir = false;   
                                } else {
                                    Sprite bullet;
                                    bullet = new Sprite(501, 64, 20);
                                    bullet.setPosition(g2.xPos - 16, g2.yPos - 8);
                                    bullet.setCollisionRectangle(2, 2, 60, 16);
                                    bullet.ttl = 4;
                                    spriteManager.spriteVector.addElement(bullet);
                                    g2.lastDir = true;    
                                }
                                g2.refireTime = 14;
                                g2.state = 17;
                                
                            } else if (player.yPos >= g2.yPos - 32 && player.yPos <= g2.yPos + 32) {
                            //shoot
                                Sprite bullet;
                                bullet = new Sprite(100, 16, 16);//bullet
                                bullet.setCollisionRectangle(2, 2, 12, 12);
                                bullet.setPosition(g2.xPos - 16, g2.yPos + 8);
                                spriteManager.spriteVector.addElement(bullet);
                                g2.refireTime = 15;
                                g2.state = 3;
                            } else {
                                if (g2.state == 9) {
                                    if (g2.ttl < deathFallSpeeds.length - 1) {
                                        g2.ttl++;
                                    }
                                    g2.yPos += deathFallSpeeds[g2.ttl];
                                } else {
                                    
                                    if (g2.refireTime > 0) {
                                        g2.refireTime--;
                                    } else {
                                        g2.state = 0;
                                    }                                
                                }
                                        
                            }
                        } else {
                            if (g2.state == 9) {
                                if (g2.ttl < deathFallSpeeds.length - 1) {
                                    g2.ttl++;
                                }
                                g2.yPos += deathFallSpeeds[g2.ttl];
                            
                            } else {                    
                                if (g2.refireTime > 0) {
                                    g2.refireTime--;
                                } else {
                                    g2.frame = 0;
                                    g2.refireTime = 10;
                                    g2.state = 0;
                                }
                            }
                        
                        }
                    } else if (g2.type == 11 && g2.state != 15) {//bat
                        
                        // A bat flies left 4 px per tick once the player comes within 32 px both
                        // ways, unless the player is in mist.
                        if (g2.state == 2) {
                            g2.xPos -= 4;
                        } else if (g2.state == 9) {
                          if (g2.ttl < deathFallSpeeds.length - 1) {
                              g2.ttl++;
                          }
                          g2.yPos += deathFallSpeeds[g2.ttl];
                        } else {
                            if (player.yPos >= g2.yPos - 32 && player.yPos <= g2.yPos + 32 && player.xPos >= g2.xPos - 32 && player.xPos <= g2.xPos + 32 && g2.state != 9 && g2.state != 15 && ! vaporMode) {
                                g2.state = 2;//fly at the player
                            }                    
                        }
                    } else if (g2.type == 12) {//hound
                        // A hound runs left 8 px per tick and costs 10 health on every tick it
                        // touches the player.
                        g2.frame = g2.frame ^ 1;
                             
                        if (g2.isCollidingWith(player) && !vaporMode) {
                                spawnParticles(player.xPos + 8, player.yPos + 8, 1, 0xe02020);
                                player.health -= 10;
                            }
                        if (g2.state == 9) {
                        if (g2.ttl < deathFallSpeeds.length - 1) {
                           g2.ttl++;
                        }
                        g2.yPos += deathFallSpeeds[g2.ttl];
                        } else {
                            g2.xPos -= 8;
                        }
                    } else if (g2.type == 13) {//wraith
                        
                        // A wraith drifts left 4 px per tick and bobs by cycling refireTime
                        // through the deathFallSpeeds indices. The values add up to a net 24 px
                        // down per 7-tick cycle.
                        if (g2.isCollidingWith(player) && !vaporMode) {
                            spawnParticles(player.xPos + 8, player.yPos + 8, 1, 0xf8da70);
                            player.health -= 5;
                        }  
                        if (g2.state == 9) {
                            if (g2.ttl < deathFallSpeeds.length - 1) {
                                g2.ttl++;
                            }
                            g2.yPos += deathFallSpeeds[g2.ttl];
                        } else {
                                g2.xPos -= 4;
                                if (g2.refireTime < deathFallSpeeds.length - 1) {
                                    g2.refireTime++;
                                } else {
                                    g2.refireTime = 0;
                                }
                                g2.yPos += deathFallSpeeds[g2.refireTime];
                        }
                    } else if (g2.type >= 14 && g2.type <= 18) {//boss
                        // Scrolling locks once the boss is inside the play width.
                        if (!scrollLocked && g2.xPos <= gameWidth - 16) {
                            scrollLocked = true;
                        }
                        if (g2.state != 15) {//frozen while bitten
                            if (g2.state == 9) {
                                // A defeated boss walks off to the right before chapter 5 and
                                // falls in chapter 5. Leaving the screen either way ends the stage
                                // through bossGone.
                                if (chapter < 5) {//escapes to the right
                                    if (g2.xPos < gameWidth + 8) {
                                        g2.xPos += 4;
                                    } else {
                                        bossGone = true;
                                    }
                                } else {
                                    if (g2.ttl < deathFallSpeeds.length - 1) {
                                        g2.ttl++;
                                    }
                                    g2.yPos += deathFallSpeeds[g2.ttl];
                                    if (g2.yPos > gameHeight) {
                                        bossGone = true;
                                    }
                                }                                
                            } else {
                                // Outside walking, the boss counts down refireTime and goes idle
                                // when it would reach 0. Stakes or a grenade appear when the
                                // countdown hits 16, nine ticks after the 25-tick start.
                                if (g2.state != 2 && g2.state != 1) {
                                    if (g2.refireTime - 1 == 0 && g2.state != 0) {
                                        g2.state = 0;
                                        if (g2.state != 17) {
                                            g2.refireTime = 10;
                                        }
                                        g2.frame = 0;
                                    } else if ((g2.refireTime != 0 || g2.state != 0) && (g2.refireTime != 0 || g2.state != 17)) {
                                        g2.refireTime--;
                                    }
                                    if (g2.state == 19 && g2.refireTime == 16) {//row of falling stakes
                                        // (112 >> 4) - 2 = 5 stakes, at x 16 to 80 and 16 px
                                        // apart, starting 8 px above the top.
                                        for (int m = 0; m < (gameWidth >> 4) - 2; m++) {
                                            Sprite bullet;
                                            bullet = new Sprite(400, 16, 16);
                                            bullet.setCollisionRectangle(6, 2, 4, 12);
                                            bullet.setPosition((m << 4) + 16, -8);
                                            spriteManager.spriteVector.addElement(bullet);
                                        }
                                    }
                                    // The grenade starts 8 px left of the player at the top. Its
                                    // frame 1 also offsets the rows it tests for landing.
                                    if (g2.state == 20 && g2.refireTime == 16) {//grenade above the player
                                        Sprite bullet;
                                        bullet = new Sprite(700, 16, 16);
                                        bullet.frame = 1;
                                        bullet.setCollisionRectangle(0, 0, 32, 16);
                                        bullet.setPosition(player.xPos - 8, 0);
                                        spriteManager.spriteVector.addElement(bullet);
                                    }
                                } else if (g2.state == 2) {//walk left
                                    // At the left edge a boss with lastDir set goes idle for 5
                                    // ticks; otherwise it turns to walk right. The right edge
                                    // works the same way with the directions swapped.
                                    if (g2.xPos <= 6) {
                                        if (g2.lastDir) {
                                            g2.state = 0;
                                            g2.refireTime = 5;
                                            g2.frame = 0;
                                        } else {
                                            g2.state = 1;
                                            g2.frame = 0;
                                        }
                                    } else {
                                        g2.xPos -= 6;
                                    }
                                } else if (g2.xPos + 6 >= gameWidth - 16) {//walk right, reached the edge
                                    if (g2.lastDir) {
                                        g2.state = 2;
                                        g2.frame = 0;
                                    } else {
                                        g2.state = 0;
                                        g2.refireTime = 5;
                                        g2.frame = 0;
                                    }
                                } else {
                                    g2.xPos += 6;
                                }
                                // A ready boss slashes at close range; while walking it uses 600
                                // or 601, which move with it. It then picks its next action.
                                // Facing right on the right half, or left on the left half, it
                                // walks. Otherwise getRandom(3) chooses a shot (0), a walk (1), or
                                // a 25-tick wind-up to a grenade in chapter 5 or stakes otherwise
                                // (2).
                                if (g2.refireTime == 0 && g2.state != 9) {
                                    if (player.yPos >= g2.yPos - 32 && player.yPos <= g2.yPos + 32 && player.xPos >= g2.xPos - 32 && player.xPos <= g2.xPos + 32) {//close range attack
                                        
                                        if (player.xPos < g2.xPos + 8) {
                                            Sprite bullet;
                                            if (g2.state == 2) {
                                                bullet = new Sprite(600, 64, 20);
                                            } else {
                                                bullet = new Sprite(500, 64, 20);
                                                g2.lastDir = false;
                                            }
                                            bullet.setPosition(g2.xPos - 32, g2.yPos - 8);
                                            bullet.setCollisionRectangle(2, 2, 60, 16);
                                            bullet.ttl = 4;
                                            spriteManager.spriteVector.addElement(bullet);
                                        } else {
                                            Sprite bullet;
                                            if (g2.state == 1) {
                                                bullet = new Sprite(601, 64, 20);
                                            } else {
                                                bullet = new Sprite(501, 64, 20);
                                                g2.lastDir = true;
                                            }
                                            bullet.setPosition(g2.xPos - 16, g2.yPos - 8);
                                            bullet.setCollisionRectangle(2, 2, 60, 16);
                                            bullet.ttl = 4;
                                            spriteManager.spriteVector.addElement(bullet);
                                        }
                                        g2.refireTime = 14;
                                        g2.frame = 0;
                                        if (g2.state != 2 && g2.state != 1) {
                                            g2.state = 17;
                                        }
                                    }
                                
                                    if (g2.state != 2 && g2.state != 1 && g2.state != 17) {
                                        int attack;
                                        if (g2.lastDir && g2.xPos >= halfGameWidth || !g2.lastDir && g2.xPos < halfGameWidth) {
                                            attack = 1;//walk across the screen first
                                        } else {
                                            attack = spriteManager.getRandom(3);
                                        }
                                        
                                        if (attack == 0) {
                                            Sprite bullet;
                                            if (g2.lastDir) {
                                                bullet = new Sprite(102, 16, 16);
                                                bullet.setPosition(g2.xPos + 16, g2.yPos + 8); 
                                            } else {
                                                bullet = new Sprite(100, 16, 16);
                                                bullet.setPosition(g2.xPos - 16, g2.yPos + 8);
                                            }
                                            bullet.setCollisionRectangle(2, 2, 12, 12);
                                            spriteManager.spriteVector.addElement(bullet);
                                            g2.refireTime = 15;
                                            g2.state = 3;
                                            g2.frame = 0;
                                        } else if (attack == 1) {
                                            if (g2.lastDir) {
                                                g2.state = 1;
                                            } else {
                                                g2.state = 2;
                                            }
                                            g2.frame = 0;
                                        } else if (attack == 2) {
                                            if (chapter == 5) {
                                                g2.state = 20;
                                            } else {
                                                g2.state = 19;
                                            }
                                            g2.frame = 0;
                                            g2.refireTime = 25;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (g2.type == 19) {//bat pickup
                       // Touching a pickup starts its timed form with effectTimer at 0 and removes
                       // it.
                       if (player.isCollidingWith(g2)) {
                           batMode = true;
                           player.state = 0;
                           player.frame = 0;       
                           effectTimer = 0;
                           spriteManager.spriteVector.removeElement(g2);
                       } 
                    } else if (g2.type == 20) {//mist pickup
                       if (player.isCollidingWith(g2)) {
                           vaporMode = true;
                           player.frame = 0;
                           effectTimer = 0;
                           spriteManager.spriteVector.removeElement(g2);
                       }
                    } else if (g2.type == 21) {//slow pickup
                       if (player.isCollidingWith(g2)) {
                           slowMode = true;
                           player.frame = 0;
                           effectTimer = 0;
                           spriteManager.spriteVector.removeElement(g2);
                       }
                    } else if (g2.type == 22) {
                    } else if (g2.type == 23) {
                    } else if (g2.type == 24) {
                        //smoke source
                        if (g2.frame < 3) {
                            g2.frame++;
                        } else {
                            g2.frame = 0;
                            spawnParticles(g2.xPos + spriteManager.getRandom(5), g2.yPos, 1, 0xaaaaaa);
                        }
                    } else if (g2.type == 25) {
                       //bullet token.
                       if (player.isCollidingWith(g2)) {
                           shots = 5;
                           spriteManager.spriteVector.removeElement(g2);
                       }
                    } else if (g2.type == 100 || g2.type == 102 || g2.type == 400) {//enemy projectiles
                            // ttl 0 removes the projectile. A solid tile in the next column sets
                            // ttl to 0 with sparks, so it goes on the next update. Otherwise
                            // touching the player costs 10 and removes it; if not, 100 moves left,
                            // 102 moves right and is removed past gameWidth, and stakes (400) fall
                            // 8 px.
                            boolean hitObs = true;
                            if (g2.ttl == 0) {
                                spriteManager.spriteVector.removeElement(g2);
                            } else {
                                //collision check against solid tiles
                                if (g2.xPos >> 4 >= 0 && (g2.xPos >> 4) + 1 < BUFFER_WIDTH && (g2.yPos + scrollY) >> 4 >= 0 && ((g2.yPos + scrollY) >> 4) + 1 < 16 && (tileArray[mapBuffer[(g2.xPos >> 4) + 1][(g2.yPos + scrollY) >> 4]][1] == 1 || tileArray[mapBuffer[(g2.xPos >> 4) + 1][((g2.yPos + scrollY - 4) >> 4) + 1]][1] == 1)) {
                                    g2.ttl = 0;//end next frame
                                    spawnParticles(g2.xPos + 8, g2.yPos + 8, 5, 0xf8da70);
                                    hitObs = false;
                                }
                                
                                if (hitObs) {
                                    if (g2.isCollidingWith(player)) {
                                        player.health -= 10;
                                        spriteManager.spriteVector.removeElement(g2);
                                        spawnParticles(player.xPos + 8, player.yPos + 8, 5, 0xe02020);
                                    } else if (g2.type == 100) {
                                        g2.xPos -= 8;
                                    } else if (g2.type == 102) {
                                        g2.xPos += 8;
                                        if (g2.xPos > gameWidth) {
                                            spriteManager.spriteVector.removeElement(g2);
                                        }
                                    } else {
                                        g2.yPos += 8;
                                    }
                                }
                            }
                    } else if (g2.type == 101) {//player bullet
                            // The player's bullet hits only types 10 to 13, dealing 5, and is
                            // removed on the first hit; otherwise it moves 8 px per tick in its
                            // direction.
                            boolean hitObs = true;
                            if (g2.ttl == 0) {
                                spriteManager.spriteVector.removeElement(g2);
                            } else {
                                if (g2.xPos >> 4 >= 0 && (g2.xPos >> 4) + 1 < BUFFER_WIDTH && (g2.yPos + scrollY) >> 4 >= 0 && ((g2.yPos + scrollY) >> 4) + 1 < 16 && (tileArray[mapBuffer[(g2.xPos >> 4) + 1][(g2.yPos + scrollY) >> 4]][1] == 1 || tileArray[mapBuffer[(g2.xPos >> 4) + 1][((g2.yPos + scrollY - 4) >> 4) + 1]][1] == 1)) {
                                    g2.ttl = 0;//end next frame
                                    spawnParticles(g2.xPos + 8, g2.yPos + 8, 5, 0xf8da70);
                                }
                                //check collision against enemies
                                Enumeration spriteEnum = spriteManager.spriteVector.elements();
                                while (spriteEnum.hasMoreElements()) {     
                                    Sprite g3 = (Sprite) spriteEnum.nextElement();
                                    if (g3.type >= 10 && g3.type <= 13 && g2.isCollidingWith(g3)) {
                                        g3.health -= 5;
                                        if (g3.health <= 0) {
                                            g3.ttl = 0;
                                            g3.state = 9;
                                        }
                                        spriteManager.spriteVector.removeElement(g2);
                                        spawnParticles(g3.xPos + 8, g3.yPos + 8, 5, 0xe02020);
                                        hitObs = false;
                                        break;
                                    }
                                }
                                if (hitObs) {
                                    if (g2.lastDir) {
                                        g2.xPos += 8;
                                    } else {
                                        g2.xPos -= 8;
                                    }
                                }
                            }
                    } else if (g2.type == 500 || g2.type == 501 || g2.type == 600 || g2.type == 601) {//close range attacks
                            // Close-range attacks hurt on each tick of contact: 5, or 8 for
                            // slashes 500/501 in stage 3. Starting at ttl 4 they last five
                            // updates.
                            if (g2.isCollidingWith(player)) {
                                if ((g2.type == 500 || g2.type == 501) && stage == 3) {
                                    player.health -= 8;
                                } else {
                                    player.health -= 5;
                                }
                                spawnParticles(player.xPos + 8, player.yPos + 8, 3, 0xe02020);
                            }
                            if (g2.type == 600) {
                                g2.xPos -= 8;
                            } else if (g2.type == 601) {
                                g2.xPos += 8;
                            }
                            
                            if (g2.ttl == 0) {
                                spriteManager.spriteVector.removeElement(g2);
                            } else {
                                g2.ttl--;
                            }
                    } else if (g2.type == 700) {//grenade
                            // The landing and hit code below runs only while ttl is negative.
                            // Landing on a solid tile or leaving the screen sets ttl 3; hitting
                            // the player costs 15 and sets ttl 2. Either way the counting down
                            // above then removes it.
                            if (g2.ttl == 0) {
                                spriteManager.spriteVector.removeElement(g2);
                            } else {                            
                                g2.ttl--;
                            }      
                        if (g2.ttl < 0) {
                            if ((g2.yPos >> 4) + g2.frame + 1 >= BUFFER_HEIGHT) {//offscreen
                                g2.ttl = 3;
                            } else if (tileArray[mapBuffer[(g2.xPos >> 4) + 1][((g2.yPos + scrollY) >> 4) + g2.frame]][1] != 1 && tileArray[mapBuffer[(g2.xPos >> 4) + 1][((g2.yPos + scrollY - 4) >> 4) + 1 + g2.frame]][1] != 1) {
                                if (g2.isCollidingWith(player)) {
                                    player.health -= 15;
                                    g2.ttl = 2;
                                    g2.lastDir = true;
                                    spawnParticles(player.xPos + 8, player.yPos + 8, 2, 0xaaaaaa);
                                }                        
                                // Adds this tick's scroll back, cancelling the shift at the end of
                                // the tick, so a falling grenade keeps its screen position.
                                g2.setPosition(g2.xPos + moveX, g2.yPos - moveY);
                            } else {
                                g2.ttl = 3;
                            }  
                        }
                    }                
                } else {
                    spriteManager.spriteVector.removeElement(g2);
                }
                if (!spriteManager.spriteVector.contains(g2)) {
                    spriteIndex--;
                }
            }
            }
            // Applied to every sprite, including those spawned this tick, which is why shiftMapRow
            // adds moveX and moveY in advance.
            Enumeration spriteEnum = spriteManager.spriteVector.elements();
            while (spriteEnum.hasMoreElements()) {     
                Sprite g2 = (Sprite) spriteEnum.nextElement();
                    g2.setPosition(g2.xPos - moveX, g2.yPos + moveY);//follow the scrolling
            }
        }
    }//updateGame
}//Canvas
