/*
 * Runs the player's ship in one of three kinds (mode 0 to 2): it moves a base position with the
 * keys, draws the ship and the HUD, and places rows of Sprite cells at offsets from the ship.
 * tick() is the per-frame entry; it advances the fail and wait countdown, picks the pose frame for
 * the movement state, moves, draws, spawns and updates cells, checks health and ends the short
 * frame toggle. handleKey turns key presses into states 0, 4, 5 and 8 to 13 through the startMove
 * methods, and any key release goes back to idle. Many fields are static, so state, timer, level,
 * health, bombs, score and the flags have one copy for all instances; the single timer is shared
 * by the low-health blink, tickFlash and the end-of-game countdown.
 */
package miretro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class PuzzleBoard
{
  /**
   * Set by checkDanger when health is 3 or less; it switches the frame updaters to a timed blink
   * and makes drawCells draw the pointer sprite.
   */
  static boolean lowHealth;
  /**
   * Top-left point where the ship frame is drawn; all cell, icon and pointer positions are derived
   * from it, and after construction or reset it changes only through shiftX and shiftY.
   */
  static int baseX;
  static int baseY;
  /**
   * Copied from the current frame by loadFrameCoords and used only as handleMove's right and
   * bottom limits.
   */
  static int width;
  static int height;
  static int spareWidth;
  /**
   * Starts from healthTable for the mode; draw shows one icon per point, and checkDanger fails the
   * ship at 0 or below.
   */
  static int health;
  static int spareHeight;
  /**
   * Countdown for levels above 0, lowered by one per draw call while firing; at 0 draw drops the
   * level back to 0.
   */
  static int timeLeft;
  static int bombs;
  static int score;
  static boolean flashing;
  static int spareCount;
  static int moveInterval;
  /**
   * When true, the frame updaters without low health show the alternate frame of the pose;
   * tickFlash clears it again after a few ticks.
   */
  static boolean animating;
  Image bgImage;
  Image tilesImage;
  Image flashImage;
  int iconX;
  int iconY;
  /**
   * Position of the pointer sprite; it is reloaded from pointerOffsets only while lowHealth is
   * set, otherwise it is only shifted along with the base.
   */
  int pointerX;
  int pointerY;
  int animStep;
  int spareFrame;
  int spareTimer;
  /**
   * Frame that tickFlash puts back when it ends the alternate-frame toggle.
   */
  int savedState;
  /**
   * Vertical offset from baseY of newly placed rows in modes 0 and 1.
   */
  byte dropOffset;
  Explosion explosion;
  /**
   * FIRE toggles it; placeRow spawns rows and draw counts timeLeft down only while it is true.
   */
  static boolean firing;
  /**
   * Movement state codes; the switches below use the raw values 0, 4, 5 and 8 to 13 instead of
   * these names.
   */
  final byte stateUpLeft;
  final byte stateDownLeft;
  final byte stateIdle = 0;
  final byte stateDown;
  final byte stateUp;
  final byte stateLeft = 4;
  final byte stateUpRight;
  final byte stateDownRight;
  final byte stateRight = 5;
  /**
   * In STATE_FAIL and STATE_WAIT most per-tick methods return at once, so the ship neither moves,
   * draws nor takes input.
   */
  static final byte STATE_FAIL = 6;
  static final byte STATE_WAIT = 7;
  /**
   * Number of active columns in each row; setLevel sets it, and it must stay within colCount
   * because every loop indexes cells with it.
   */
  int cellsPerRow;
  /**
   * Indexed [row][column]; each row is one group of cells that placeRow puts out together.
   */
  Sprite[][] cells;
  /**
   * This table, healthTable and shotSpeeds are indexed by mode, so mode must be 0 to 2.
   */
  final byte[] bombsTable = {4, 3, 6};
  int colCount;
  /**
   * In modes 0 and 1 this is one of the five-byte tables below (x start for levels 0 to 3, then
   * column spacing); in mode 2 it is a layout table of x, y pairs.
   */
  byte[] offsets;
  byte shotSpeed;
  int flashFrame;
  int flashTimer;
  int frame;
  int frameDelay;
  /**
   * One of frameTableA, B or C, chosen by mode; four shorts per frame, the last two read as width
   * and height.
   */
  short[] frameTable;
  final byte[] healthTable = {6, 7, 9};
  final byte[] pointerOffsets = {1, 12, -5, 12, -1, 11, 2, 15, -4, 15, -2, 15, 0, 18, -3, 16, -3, 16};
  /**
   * Pairs of (rows, columns) per mode: mode 0 is 13 by 3, mode 1 is 8 by 4, mode 2 is 8 by 5.
   */
  final byte[] gridSize = {13, 3, 8, 4, 8, 5};
  /**
   * Pose tables for modes 0 and 1. With spinOffsets at level 1 the first cell sits at baseX+8 and
   * each next column 7 further right.
   */
  final byte[] fallOffsets = {7, 3, 1, -7, 7};
  final byte[] riseOffsets = {0, -1, -5, -7, 7};
  final byte[] spinOffsets = {11, 8, 4, 1, 7};
  final byte[] slideOffsets = {5, 1, -4, -9, 7};
  final byte[] bounceOffsets = {7, 4, -1, -6, 7};
  /**
   * Seven x, y offset pairs from the base, one per column, used for mode 2 at level 0; layoutB and
   * layoutC serve levels 1 and 2 and up.
   */
  final byte[] layoutA;
  final byte[] layoutB = {3, -11, -5, -5, 21, -6, 11, -11, 2, -21, -17, 5, 44, 5};
  final byte[] layoutC = {8, -11, -7, -2, 24, -2, -2, -9, 19, -9, -17, 5, 44, 5};
  final byte[] seqA = {1, 2, 4, 6};
  final byte[] seqB = {3, 4, 5, 7};
  final int cycleLength = 9;
  final int shortCycle = 6;
  final byte[] shotSpeeds = {8, 15, 15};
  int rowCount;
  /**
   * Divides timeLeft so the bar width in drawBar comes out at 50 pixels when a level starts.
   */
  int speedDiv;
  int spriteIndex;
  /**
   * Pixels the ship moves per tick in handleMove: 8 in mode 0, 6 in modes 1 and 2.
   */
  int step;
  int mode;
  static byte state;
  /**
   * Shared counter; see the overview for its three users.
   */
  static int timer;
  static int level;
  final short[] frameTableA;
  final short[] frameTableB;
  final short[] frameTableC;
  /**
   * Four shorts per tile index 0 to 16 of tilesImage, as passed to GameScreen.drawSprite.
   */
  final short[] drawTable;
  final short[] flashTable;
  /**
   * One x, y byte pair per flash frame, read by drawFlash.
   */
  final byte[] flashPos;

  /**
   * kind becomes mode and must be 0, 1 or 2, since the per-mode tables have three entries.
   */
  public PuzzleBoard(int kind)
  {
    stateUpLeft = 10;
    stateDownLeft = 11;
    stateUpRight = 12;
    stateDownRight = 13;
    stateUp = 8;
    stateDown = 9;
    layoutA = new byte[] {
        8,
        -10,
        -3,
        -7,
        20,
        -7,
        24,
        -21,
        2,
        -21,
        -17,
        5,
        44,
        5};
    explosion = new Explosion();
    
    
    frameTableA = new short[] {
        0,
        42,
        17,
        12,
        17,
        42,
        14,
        11,
        0,
        0,
        25,
        21,
        0,
        21,
        25,
        21,
        25,
        0,
        15,
        21,
        25,
        21,
        15,
        21,
        31,
        42,
        8,
        11,
        40,
        0,
        15,
        21,
        40,
        21,
        15,
        21,
        39,
        42,
        8,
        11};
    frameTableB = new short[] {
        0,
        44,
        17,
        13,
        17,
        44,
        13,
        11,
        0,
        23,
        25,
        21,
        0,
        0,
        25,
        23,
        25,
        0,
        14,
        22,
        25,
        22,
        14,
        22,
        30,
        44,
        8,
        11,
        39,
        0,
        14,
        22,
        39,
        22,
        14,
        22,
        38,
        44,
        8,
        11};
    frameTableC = new short[] {
        109,
        0,
        15,
        13,
        124,
        0,
        11,
        11,
        0,
        0,
        21,
        21,
        21,
        0,
        21,
        21,
        42,
        0,
        17,
        21,
        59,
        0,
        17,
        21,
        124,
        11,
        9,
        10,
        76,
        0,
        17,
        21,
        93,
        0,
        16,
        21,
        133,
        11,
        9,
        10};
    drawTable = new short[] {
        0,
        5,
        10,
        10,
        0,
        0,
        52,
        5,
        19,
        5,
        9,
        9,
        38,
        5,
        6,
        11,
        0,
        15,
        4,
        5,
        4,
        15,
        4,
        5,
        8,
        15,
        4,
        5,
        12,
        15,
        4,
        5,
        16,
        15,
        4,
        5,
        20,
        14,
        4,
        5,
        24,
        14,
        4,
        5,
        44,
        15,
        4,
        5,
        35,
        16,
        4,
        5,
        44,
        5,
        6,
        10,
        10,
        5,
        9,
        10,
        28,
        5,
        10,
        8,
        28,
        13,
        7,
        7};
    flashTable = new short[] {
        27,
        33,
        10,
        10,
        28,
        18,
        15,
        15,
        28,
        0,
        18,
        18,
        24,
        51,
        22,
        20,
        0,
        51,
        24,
        23,
        0,
        26,
        27,
        25,
        0,
        0,
        28,
        26};
    flashPos = new byte[] {
        52, 
        53, 
        50, 
        51, 
        48, 
        49, 
        46 , 
        48, 
        45, 
        47, 
        44, 
        46, 
        43, 
        46};
    // score is static, so building a board resets the shared score.
    mode = kind;
    score = 0;
    tilesImage = GameScreen.loadPackedImage("/r", 13186, 413);
    flashImage = GameScreen.loadPackedImage("/r", 13599, 548);
    // Mode picks the movement step, the frame table for the ship and its image.
    if (mode == 0)
    {
      step = 8;
      frameTable = frameTableA;
      bgImage = GameScreen.loadPackedImage("/r", 9640, 924);
    }
    else if (mode == 1)
    {
      step = 6;
      frameTable = frameTableB;
      bgImage = GameScreen.loadPackedImage("/r", 918, 899);
    }
    else
    {
      step = 6;
      frameTable = frameTableC;
      bgImage = GameScreen.loadPackedImage("/r", 2475, 925);
    }
    baseX = 52;
    baseY = GameScreen.screenHeight - 25;
    health = healthTable[mode];
    shotSpeed = shotSpeeds[mode];
    bombs = bombsTable[mode];
    // Mode 1 reads gridSize[3]=4 columns and gridSize[2]=8 rows.
    colCount = gridSize[(mode << 1) + 1];
    rowCount = gridSize[mode << 1];
    cells = new Sprite[rowCount][colCount];

    for (int yi = 0; yi < rowCount; yi++)
    {
      for (int xi = 0; xi < colCount; xi++)
      {
        // In mode 2, column 1 passes an extra value of 1 and column 2 passes -1 to the Sprite;
        // every other cell gets 0.
        int extra = 0;
        if (mode == 2)
        {
          if ((xi == 1) || (xi == 5))
          {
            extra = 1;
          }
          if ((xi == 2) || (xi == 6))
          {
            extra = -1;
          }
        }
        cells[yi][xi] = new Sprite(false, (byte)mode, (byte)extra, shotSpeed);
      }
    }
    moveInterval = 200;
    // setLevel must come before idle, because idle's loadFrameCoords and layoutRows rely on
    // frameTable, level and cellsPerRow already being set.
    setLevel(0);
    idle();
    // Starts with firing on, so the first update already places a row.
    firing = true;
  }

  /**
   * Places the first row whose cells are all inactive at the current position.
   */
  public void placeRow()
  {
    // Only the first cellsPerRow columns of a row are checked, and at most one row is placed per
    // call; when every row has a live cell, nothing happens.
    if (!firing)
    {
      return;
    }
    for (int i = 0; i < rowCount; i++)
    {
      int j = 1;
      for (int k = 0; k < cellsPerRow; k++)
      {
        if (cells[i][k].alive)
        {
          j = 0;
        }
      }
      if (j != 0)
      {
        // Modes 0 and 1 line the cells up horizontally. Mode 1 at level 0 with fallOffsets places
        // two cells at baseX+7 and baseX+14, both at baseY-8.
        if (mode != 2)
        {
          for (int k = 0; k < cellsPerRow; k++)
          {
            cells[i][k].setPosition(baseX + offsets[level] + k * offsets[4], baseY + dropOffset);
            cells[i][k].alive = true;
          }
          return;
        }
        // Mode 2 uses one x, y pair per column. Level 0 with layoutA puts three cells at (+8,-10),
        // (-3,-7) and (+20,-7) from the base.
        for (int k = 0; k < cellsPerRow; k++)
        {
          cells[i][k].setPosition(baseX + offsets[(k << 1)], baseY + offsets[((k << 1) + 1)]);
          cells[i][k].alive = true;
        }
        return;
      }
    }
  }

  public void update()
  {
    if ((state == STATE_FAIL) || (state == STATE_WAIT))
    {
      return;
    }
    // A row is placed before the updates, so a new row is updated and painted in the same tick.
    placeRow();
    for (int x = 0; x < rowCount; x++)
    {
      for (int y = 0; y < cellsPerRow; y++)
      {
        cells[x][y].updateAndPaint();
      }
    }
  }

  /**
   * Direction codes: 0 down, 1 up, 2 left, 3 right, 4 left-down, 5 left-up, 6 right-down, 7
   * right-up. Each live cell in the active columns moves by step pixels. Any other code does
   * nothing.
   */
  public void shiftSelected(byte dir, int amount)
  {
    int x;
    int y;
    switch (dir)
    {
    case 0: 
      for (x = 0; x < rowCount; x++)
      {
        for (y = 0; y < cellsPerRow; y++)
        {
          if (cells[x][y].alive)
          {
            cells[x][y].y += step;
          }
        }
      }
      break;
    case 1: 
      for (x = 0; x < rowCount; x++)
      {
        for (y = 0; y < cellsPerRow; y++)
        {
          if (cells[x][y].alive)
          {
            cells[x][y].y -= step;
          }
        }
      }
      break;
    case 2: 
      for (x = 0; x < rowCount; x++)
      {
        for (y = 0; y < cellsPerRow; y++)
        {
          if (cells[x][y].alive)
          {
            cells[x][y].x -= step;
          }
        }
      }
      break;
    case 3: 
      for (x = 0; x < rowCount; x++)
      {
        for (y = 0; y < cellsPerRow; y++)
        {
          if (cells[x][y].alive)
          {
            cells[x][y].x += step;
          }
        }
      }
      break;
    case 4: 
      for (x = 0; x < rowCount; x++)
      {
        for (y = 0; y < cellsPerRow; y++)
        {
          if (cells[x][y].alive)
          {
            cells[x][y].x -= step;
            cells[x][y].y += step;
          }
        }
      }
      break;
    case 5: 
      for (x = 0; x < rowCount; x++)
      {
        for (y = 0; y < cellsPerRow; y++)
        {
          if (cells[x][y].alive)
          {
            cells[x][y].x -= step;
            cells[x][y].y -= step;
          }
        }
      }
      break;
    case 6: 
      for (x = 0; x < rowCount; x++)
      {
        for (y = 0; y < cellsPerRow; y++)
        {
          if (cells[x][y].alive)
          {
            cells[x][y].x += step;
            cells[x][y].y += step;
          }
        }
      }
      break;
    case 7: 
      for (x = 0; x < rowCount; x++)
      {
        for (y = 0; y < cellsPerRow; y++)
        {
          if (cells[x][y].alive)
          {
            cells[x][y].x += step;
            cells[x][y].y -= step;
          }
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Sets the x of each live cell again from the current offsets table and level after a pose
   * change; y is left as it is.
   */
  public void layoutRows()
  {
    for (int i = 0; i < rowCount; i++)
    {
      for (int j = 0; j < cellsPerRow; j++)
      {
        if (cells[i][j].alive) {
          cells[i][j].x = (baseX + offsets[level] + j * offsets[4]);
        }
      }
    }
  }

  /**
   * Level 1 gives timeLeft 300 and speedDiv 6; level 2 gives 600 and 12; level 0 leaves both at 0,
   * and drawBar skips the bar then, so it never divides by zero.
   */
  public void setLevel(int lvl)
  {
    level = lvl;
    if (mode == 1) {
      cellsPerRow = (lvl + 2);
    } else if (mode == 0) {
      cellsPerRow = (lvl + 1);
    } else {
      if (lvl == 1) {
        offsets = layoutB;
      } else if (lvl == 0) {
        offsets = layoutA;
      } else {
        offsets = layoutC;
      }
      cellsPerRow = seqB[lvl];
    }
    timeLeft = (300 * lvl);
    moveInterval = timeLeft;
    speedDiv = (moveInterval / 50);
  }

  /**
   * Draws the HUD and then advances the level timer. It is called after drawCells in tick, so the
   * HUD is drawn over the ship.
   */
  public void draw()
  {
    GameScreen.drawSprite(tilesImage, 0, 2, 2, drawTable);
    drawBar(16, 3);
    GameScreen.drawSprite(tilesImage, 13, 80, 2, drawTable);

    GameScreen.drawSprite(tilesImage, 2, 19, GameScreen.screenHeight - 10, drawTable);
    GameScreen.drawSprite(bgImage, 0, 0, GameScreen.screenHeight - 13, frameTable);
    // Bomb icons run right to left from x=120, 7 pixels apart.
    for (int i = 0; i < bombs; i++) {
      GameScreen.drawSprite(tilesImage, 3, 120 - i * 7, GameScreen.screenHeight - 13, drawTable);
    }
    // Each health point has its own tile, 4 up to 4+8=12, since the highest starting health is 9.
    for (int j = 0; j < health; j++) {
      GameScreen.drawSprite(tilesImage, 4 + j, 28 + j * 4, GameScreen.screenHeight - 8, drawTable);
    }
    GameScreen.drawNumber(90, 3, score, true);
    if ((firing) && (level > 0)) {
      timeLeft -= 1;
    }
    // when the time runs out, the extra rows are cleared and the level drops back to 0
    if ((level > 0) && (timeLeft <= 0))
    {
      // Row 0 is left alone. The loop runs with the old cellsPerRow before setLevel(0) narrows it,
      // and it moves cells to 0,0 without clearing alive.
      for (int j = 1; j < rowCount; j++)
      {
        for (int k = 0; k < cellsPerRow; k++)
        {
          cells[j][k].x = 0;
          cells[j][k].y = 0;
        }
      }
      setLevel(0);
      timeLeft = 0;
    }
  }

  /**
   * Puts the ship back at its start point and sets icon and pointer again; pointer only while
   * lowHealth is set.
   */
  public void reset()
  {
    baseX = 52;
    baseY = (GameScreen.screenHeight - 25);
    iconX = (baseX + 10);
    iconY = (baseY + 8);
    if (lowHealth)
    {
      pointerX = (baseX + pointerOffsets[(mode * 6)]);
      pointerY = (baseY + pointerOffsets[(mode * 6 + 1)]);
    }
  }

  /**
   * With level 1 and timeLeft 150, the orange bar is 150/6=25 pixels wide and 3 high, inset one
   * pixel inside tile 1.
   */
  public void drawBar(int x, int y)
  {
    GameScreen.drawSprite(tilesImage, 1, x, y, drawTable);
    if (level > 0)
    {
      GameScreen.graphics.setColor(255, 170, 0);
      GameScreen.graphics.fillRect(x + 1, y + 1, timeLeft / speedDiv, 3);
    }
  }

  /**
   * Enters state 0 and loads the idle pose's size; it is also the base of startMoveUp and
   * startMoveDown and runs on every key release.
   */
  public void idle()
  {
    state = stateIdle;
    frame = 2;
    frameDelay = 1;
    iconX = (baseX + 19);
    iconY = (baseY + 14);
    if (mode == 2)
    {
      iconX = (baseX + 21);
      iconY = (baseY + 16);
    }
    if (lowHealth)
    {
      // pointerOffsets holds six bytes per mode: x, y pairs for the idle, startMoveLeft and
      // startMoveRight poses. Mode 0 idle puts the pointer at baseX+1, baseY+12.
      pointerX = (baseX + pointerOffsets[(mode * 6)]);
      pointerY = (baseY + pointerOffsets[(mode * 6 + 1)]);
    }
    loadFrameCoords();
    // Modes 0 and 1 switch to the idle pose tables; mode 2 keeps the layout table from setLevel.
    // Only mode 0 moves the existing cells right away.
    if (mode == 1)
    {
      offsets = fallOffsets;
      dropOffset = -8;
    }
    else if (mode == 0)
    {
      offsets = spinOffsets;
      dropOffset = -10;
      layoutRows();
    }
  }

  /**
   * Frame 7 in mode 0 reads frameTableA[30]=15 and [31]=21, so the ship is narrower while turned.
   */
  public void startMoveLeft()
  {
    state = stateLeft;
    frame = 7;
    frameDelay = 9;
    iconX = (baseX + 11);
    iconY = (baseY + 12);
    if (mode == 2)
    {
      iconX = (baseX + 16);
      iconY = (baseY + 16);
    }
    loadFrameCoords();
    if (lowHealth)
    {
      pointerX = (baseX + pointerOffsets[(mode * 6 + 2)]);
      pointerY = (baseY + pointerOffsets[(mode * 6 + 3)]);
    }
    if (mode == 1)
    {
      offsets = riseOffsets;
    }
    else if (mode == 0)
    {
      offsets = slideOffsets;
      layoutRows();
    }
  }

  /**
   * Frame 4 in mode 0 reads frameTableA[18]=15 as width and [19]=21 as height.
   */
  public void startMoveRight()
  {
    state = stateRight;
    frame = 4;
    frameDelay = 6;
    iconX = (baseX + 14);
    iconY = (baseY + 13);
    if (mode == 2)
    {
      iconX = (baseX + 17);
      iconY = (baseY + 16);
    }
    loadFrameCoords();
    if (lowHealth)
    {
      pointerX = (baseX + pointerOffsets[(mode * 6 + 4)]);
      pointerY = (baseY + pointerOffsets[(mode * 6 + 5)]);
    }
    if (mode == 1)
    {
      offsets = riseOffsets;
    }
    else if (mode == 0)
    {
      offsets = bounceOffsets;
      layoutRows();
    }
  }

  public void startMoveUp()
  {
    idle();
    // Vertical moves reuse the idle pose and size; in handleMove, state 8 moves up and 9 moves
    // down.
    state = stateUp;
  }

  public void startMoveDown()
  {
    idle();
    state = stateDown;
  }
  
  public void startMoveUpLeft()
  {
    startMoveLeft();
    // Diagonal left moves reuse startMoveLeft's pose and size; 10 goes up-left, 11 down-left.
    state = stateUpLeft;
  }

  public void startMoveDownLeft()
  {
    startMoveLeft();
    state = stateDownLeft;
  }

  public void startMoveUpRight()
  {
    startMoveRight();
    // Diagonal right moves reuse startMoveRight's pose and size; 12 goes up-right, 13 down-right.
    state = stateUpRight;
  }

  public void startMoveDownRight()
  {
    startMoveRight();
    state = stateDownRight;
  }

  /**
   * Without low health the frame follows animating. With it, the blink overrides animating and
   * moves the shared timer forward once per call.
   */
  public void updateFrameIdle()
  {
    if (!lowHealth) {
      if (!animating) {
        frame = 2;
      } else {
        frame = 3;
      }
    } else {
      // With lowHealth the frame blinks on its own: timer cycles 0..7, showing frame 2 for 0..3 and
      // frame 3 for 4..7.
      if (timer < 4) {
        frame = 2;
      } else {
        frame = 3;
      }
      timer = ++timer % 8;
    }
  }

  public void updateFrameUp()
  {
    updateFrameIdle();
  }

  public void updateFrameDown()
  {
    updateFrameIdle();
  }

  /**
   * Same pattern as updateFrameIdle, with frames 7 and 8 for the left poses.
   */
  public void updateFrameLeft()
  {
    if (!lowHealth) {
      if (!animating) {
        frame = 7;
      } else {
        frame = 8;
      }
    } else {
      if (timer < 4) {
        frame = 7;
      } else {
        frame = 8;
      }
      timer = ++timer % 8;
    }
  }

  public void updateFrameUpLeft()
  {
    updateFrameLeft();
  }

  public void updateFrameDownLeft()
  {
    updateFrameLeft();
  }

  /**
   * Same pattern again, with frames 4 and 5 for the right poses.
   */
  public void updateFrameRight()
  {
    if (!lowHealth) {
      if (!animating) {
        frame = 4;
      } else {
        frame = 5;
      }
    } else {
      if (timer < 4) {
        frame = 4;
      } else {
        frame = 5;
      }
      timer = ++timer % 8;
    }
  }

  public void updateFrameUpRight()
  {
    updateFrameRight();
  }

  public void updateFrameDownRight()
  {
    updateFrameRight();
  }

  /**
   * The pointer is drawn first, so the ship frame lands on top of it.
   */
  public void drawCells()
  {
    if ((state == STATE_FAIL) || (state == STATE_WAIT)) {
      return;
    }
    if (lowHealth) {
      drawSprite();
    }
    GameScreen.drawSprite(bgImage, frame, baseX, baseY, frameTable);
  }

  /**
   * Ends the alternate frame only without low health. Counting from 0, the sixth call finds timer
   * above 4, clears animating and restores savedState.
   */
  public void tickFlash() {
    if (lowHealth) return;
    if (!animating)
    {
      return;
    }
    if (timer > 4)
    {
      animating = false;
      timer = 0;
      frame = savedState;
      return;
    }
    timer++;
  }

  /**
   * Sets the alternate frame of the current pose (3, 8 or 5); any other state leaves frame
   * unchanged.
   */
  public void setFrameForState()
  {
    switch (state)
    {
    case 0: 
    case 8: 
    case 9: 
      frame = 3;
      return;
    case 4: 
    case 10: 
    case 11: 
      frame = 8;
      return;
    case 5: 
    case 12: 
    case 13: 
      frame = 5;
      return;
    }
    
  }

  /**
   * animStep cycles 0 to 8, one step per call: 0 to 2 draw tile 14, 3 to 5 tile 15, 6 to 8 tile
   * 16.
   */
  public void drawSprite()
  {
    if (animStep < 3) {
      spriteIndex = 14;
    } else if (animStep < 6) {
      spriteIndex = 15;
    } else {
      spriteIndex = 16;
    }
    GameScreen.drawSprite(tilesImage, spriteIndex, pointerX, pointerY, drawTable);
    animStep = ++animStep % 9;
  }

  /**
   * Sends each movement state to its frame updater; the fail and wait states match no case, so the
   * frame stays.
   */
  public void dispatchAnim()
  {
    switch (state)
    {
    case 0: 
      updateFrameIdle();
      return;
    case 8: 
      updateFrameUp();
      return;
    case 9: 
      updateFrameDown();
      return;
    case 4: 
      updateFrameLeft();
      return;
    case 10: 
      updateFrameUpLeft();
      return;
    case 11: 
      updateFrameDownLeft();
      return;
    case 5: 
      updateFrameRight();
      return;
    case 12: 
      updateFrameUpRight();
      return;
    case 13: 
      updateFrameDownRight();
      return;
    }
    
  }

  /**
   * Only presses start moves; a release of any key, FIRE included, calls idle and stops movement.
   */
  public void handleKey(int key, boolean pressed)
  {
    if ((state == STATE_FAIL) || (state == STATE_WAIT)) {
      return;
    }
    if (pressed) {
      switch (key) {
      case Canvas.LEFT: 
        startMoveLeft();
        return;
      case Canvas.RIGHT: 
        startMoveRight();
        return;
      case Canvas.UP: 
        startMoveUp();
        return;
      case Canvas.DOWN: 
        startMoveDown();
        return;
      case Canvas.FIRE: 
        firing = (!firing);
        return;
      case GameScreen.keyOne: 
        startMoveUpLeft();
        return;
      case GameScreen.keySeven: 
        startMoveDownLeft();
        return;
      case GameScreen.keyThree: 
        startMoveUpRight();
        return;
      case GameScreen.keyNine: 
        startMoveDownRight();
        return;
      // 48 is Canvas.KEY_NUM0. The bomb works only with bombs left and no flash running, so a
      // second press during the flash does nothing.
      case GameScreen.keyFire: 
      case 48: 
        // bomb: damages everything on screen and clears the bullets
        if ((bombs > 0) && (!flashing))
        {
          flashing = true;
          bombs -= 1;
          // Every enemy and projectile loses 5 health at once; removal is left to whatever reads
          // health.
          for (int i = 0; i < GameScreen.enemies.length; i++)
          {
            GameScreen.enemies[i].health -= 5;
          }
          for (int i = 0; i < GameScreen.projectiles.length; i++)
          {
            GameScreen.projectiles[i].health -= 5;
          }
          // Outside the boss phase all effects are switched off; in it, the boss's cells are
          // switched off instead.
          if (!GameScreen.bossPhase)
          {
            for (int i = 0; i < GameScreen.effects.length; i++)
            {
              GameScreen.effects[i].alive = false;
            }
          }
          else
          {
            for (int i = 0; i < GameScreen.boss.rows; i++)
            {
              for (int j = 0; j < GameScreen.boss.cols; j++)
              {
                GameScreen.boss.cells[i][j].alive = false;
              }
            }
          }
        }
      }
    } else {
      idle();
    }
  }

  /**
   * Each limit is checked before the move. Moving left in mode 0 from baseX 52 goes 44, 36, down
   * to 4, where 4-8 is not above 0, so it stops.
   */
  public void handleMove()
  {
    switch (state)
    {
    case 8: 
      if (baseY - step > 0) {
        shiftY(false, step);
        if (mode == 0) shiftSelected((byte)1, step);
      }
      return;
    case 9: 
      if (baseY + step < GameScreen.screenHeight - height) {
        shiftY(true, step);
        if (mode == 0) shiftSelected((byte)0, step);
      }
      return;
    case 4: 
      if (baseX - step > 0) {
        shiftX(false, step);
        if (mode == 0) shiftSelected((byte)2, step);
      }
      return;
    case 10: 
      // Diagonals move only when both axes have room; when either is blocked the ship does not
      // slide along the edge.
      if ((baseX - step > 0) && (baseY - step > 0)) {
        shiftX(false, step);
        shiftY(false, step);
        if (mode == 0) shiftSelected((byte)5, step);
      }
      return;
    case 11: 
      if ((baseX - step > 0) && (baseY + step < GameScreen.screenHeight - height)) {
        shiftX(false, step);
        shiftY(true, step);
        if (mode == 0) shiftSelected((byte)4, step);
      }
      return;
    case 5: 
      if (baseX + step < GameScreen.screenWidth - width) {
        shiftX(true, step);
        if (mode == 0) shiftSelected((byte)3, step);
      }
      return;
    case 12: 
      if ((baseX + step < GameScreen.screenWidth - width) && (baseY - step > 0)) {
        shiftX(true, step);
        shiftY(false, step);
        if (mode == 0) shiftSelected((byte)7, step);
      }
      return;
    case 13: 
      if ((baseX + step < GameScreen.screenWidth - width) && 
        (baseY + step < GameScreen.screenHeight - height)) {
        shiftX(true, step);
        shiftY(true, step);
        if (mode == 0) shiftSelected((byte)6, step);
      }
    }
  }

  /**
   * The base, icon and pointer move together, so their offsets from each other stay the same.
   */
  public void shiftX(boolean right, int amount)
  {
    int dx;
    if (right) {
      dx = amount;
    } else {
      dx = -amount;
    }
    baseX += dx;
    iconX += dx;
    pointerX += dx;
  }

  public void shiftY(boolean down, int amount)
  {
    int dy;
    if (down) {
      dy = amount;
    } else {
      dy = -amount;
    }
    baseY += dy;
    iconY += dy;
    pointerY += dy;
  }

  /**
   * The order matters: the frame is chosen before drawing, movement happens before the ship is
   * drawn, the HUD is drawn over the ship, cells are painted last, and checkDanger sees any health
   * change from this tick.
   */
  public void tick()
  {
    updateTimers();
    dispatchAnim();
    handleMove();
    drawCells();
    draw();
    update();
    checkDanger();
    tickFlash();
  }

  /**
   * timer is not reset on entering STATE_FAIL and also counts there, so the limit of 30 covers the
   * explosion and the wait together; on the tick the explosion ends, both blocks add one.
   */
  public void updateTimers()
  {
    if (state == STATE_FAIL)
    {
      explosion.update();
      if (!explosion.active) {
        state = STATE_WAIT;
      }
      timer++;
    }
    if (state == STATE_WAIT)
    {
      timer++;
      if (timer > 30)
      {
        timer = 0;
        GameScreen.state = GameScreen.stateResult;
      }
    }
  }

  /**
   * flashTimer picks the frame: 0-3 frame 0, 4-7 frame 1, 8-10 frame 2, 11-13 frame 3, 14-16 frame
   * 4, 17-19 frame 5, 20 and up frame 6.
   */
  public void drawFlash()
  {
    if (flashing)
    {
      if (flashTimer < 4) {
        flashFrame = 0;
      } else if (flashTimer < 8) {
        flashFrame = 1;
      } else if (flashTimer < 11) {
        flashFrame = 2;
      } else if (flashTimer < 14) {
        flashFrame = 3;
      } else if (flashTimer < 17) {
        flashFrame = 4;
      } else if (flashTimer < 20) {
        flashFrame = 5;
      } else {
        flashFrame = 6;
      }
      // The flag is cleared before the draw, so frame 6 is still drawn on the last call.
      if (flashTimer >= 24)
      {
        flashing = false;
        flashTimer = 0;
      }
      // flashTimer 12 gives frame 3, drawn at flashPos[6]=46, flashPos[7]=48.
      GameScreen.drawSprite(flashImage, flashFrame, 
        flashPos[(flashFrame << 1)], flashPos[(flashFrame << 1) + 1], flashTable);
      flashTimer += 1;
    }
  }

  /**
   * lowHealth is set again on every tick, so healing above 3 ends the blink.
   */
  public void checkDanger()
  {
    if ((state == STATE_FAIL) || (state == STATE_WAIT)) {
      return;
    }
    if (health <= 3) {
      lowHealth = true;
    } else {
      lowHealth = false;
    }
    if (health <= 0)
    {
      state = STATE_FAIL;
      // Entering STATE_FAIL starts the explosion at the ship's base; updateTimers then runs it
      // until it is inactive.
      explosion.start(baseX, baseY, 21);
      return;
    }
  }

  void loadFrameCoords()
  {
    // frameTable holds four shorts per frame, and entries 2 and 3 become the ship's width and height.
    // Mode 0, frame 2 reads frameTableA[10]=25 and frameTableA[11]=21. The per-tick frame toggles
    // do not call this, so the size stays that of the last state entry.
    width = frameTable[(frame << 2) + 2];
    height = frameTable[(frame << 2) + 3];
  }
}
