/*
 * Runs the game's main loop and state machine on its own thread. run waits for the screen size,
 * builds the resource list, enters the splash state and then calls updateCurrent about every 50
 * ms. updateCurrent polls input and dispatches on currentState; changeState does a state's entry
 * work, records it and clears pending keys. Control goes from splash (0) to loading (1), where
 * updateLoading requests one resource at a time, then to buildLevel, which prepares fonts, the
 * keyboard grid, labels and the back buffer before switching to state 2. The protected hooks do
 * nothing here and are reached from this dispatch.
 */
package unnamed;

import com.trantorgames.SpaceJewels;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameBase
  implements Runnable
{
  public void changeState(int newState)
  {
    // Most states request a redraw; the branches that load something or hand drawing to the
    // director clear it again. Values without a case, such as 4, get only this flag and the key
    // reset.
    this.needsRedraw = true;

    switch (newState)
    {
    case 1:
      // Starts loading the entry at resourceIndex; updateLoading polls isLoaded and moves on to
      // the next entry.
      this.input.loadResource(this.resourcePaths[this.resourceIndex], this.resourceSizes[this.resourceIndex]);
      this.needsRedraw = false;
      break;
    case 3:
      onStateStart();
      break;
    case 0:
      try
      {
        // Drops the previous image and collects garbage before loading, so both images are not
        // held at once.
        this.currentImage = null;
        System.gc();
        this.currentImage = GameImage.load(new StringBuffer().append(this.basePath).append(splashImages[this.splashIndex]).toString());
        this.stateTimer = System.currentTimeMillis();
        this.needsRedraw = false;
      }
      catch (Exception e)
      {
        this.currentImage = null;
        // On a failed load the timer is back-dated by 1500 ms, so the next splash check passes and
        // the sequence moves on.
        this.stateTimer = (System.currentTimeMillis() - 1500L);
      }
      break;
    case 2:
      this.needsRedraw = false;
      // Marks the director for repainting.
      this.director.dirty = true;
      break;
    case 7:
      this.pendingResult = -1;
      // idleTimer counts update calls here, not milliseconds, because updateCurrent decrements it
      // once per frame.
      this.idleTimer = 1000L;
      break;
    case 6:
      // Stores the statusText object itself, so later edits to statusText show through this label.
      this.currentLabels[104] = this.statusText;

      // Clears the text-entry label and resets entry length and offset before window 22 opens.
      this.currentLabels[117].setLength(0);
      this.inputLength = 0;
      this.textOffset = 0;
      this.director.loadWindow(22);
    }

    this.currentState = newState;
    // Clearing both key fields keeps a key pressed in the previous state from acting in the new
    // one.
    this.input.keyState = 0;
    this.input.pressedKeys = 0;
  }

  protected void updateCurrent()
  {
    this.input.poll();

    switch (this.currentState)
    {
    // With one splash image, splashIndex goes from 0 to 1 after 1500 ms. That equals the length,
    // so "/t.png" loads with a back-dated timer. The next check pushes splashIndex to 2, past the
    // length, and loading starts.
    case 0:
      if (System.currentTimeMillis() - this.stateTimer > 1500L)
      {
        this.splashIndex += 1;
        if (this.splashIndex == splashImages.length)
        {
          this.currentImage = null;
          System.gc();

          this.stateTimer = (System.currentTimeMillis() - 1500L);
          this.needsRedraw = true;
          try
          {
            this.currentImage = GameImage.load(new StringBuffer().append(this.basePath).append("/t.png").toString());
          }
          catch (Exception e)
          {
            this.currentImage = null;
          }
        }
        else if (this.splashIndex <= splashImages.length)
        {
          changeState(0);
        }
        else
        {
          changeState(1);
        }
      }

      break;
    case 2:
    case 3:
      onMenuUpdate();
      break;
    case 4:
      onPlayUpdate();
      break;
    case 1:
      updateLoading();
      break;
    case 6:
      onStateUpdate();
      this.director.handleInput(); break;
    case 7:
      this.needsRedraw = true;
      // Post-decrement compares the old value, so starting at 1000 the test first holds on the
      // 1001st call, when the value read is 0.
      if (this.idleTimer-- <= 0L)
      {
        this.pendingResult = 1;
        this.profile.sessionTimer = 0;
      }
      // A result of 1 or 0 returns to the state saved in previousAction and runs onTick; the -1
      // set on entry keeps waiting.
      if (this.pendingResult == 1) {
        changeState(this.previousAction);
        onTick();
      }
      if (this.pendingResult == 0) {
        changeState(this.previousAction);
        onTick();
      }break;
    }
  }

  protected void updateLoading()
  {
    this.resourcesLoaded = this.input.isLoaded();
    if (this.resourcesLoaded)
    {
      // Each finished resource advances the index. After entry 9 the index reaches 10, the length
      // of resourcePaths, and the level is built instead. While isLoaded stays false the state
      // just waits.
      this.resourceIndex += 1;

      if (this.resourceIndex < this.resourcePaths.length)
      {
        this.input.loadResource(this.resourcePaths[this.resourceIndex], this.resourceSizes[this.resourceIndex]);
      }
      else
      {
        this.currentLabels = this.labelTable[this.labelSet];
        buildLevel();
      }
    }
  }

  /**
   * Builds the level after all resources are loaded. Any exception is printed and ends the game,
   * which cannot leave loading without it.
   */
  private void buildLevel()
  {
    try
    {
      this.primaryData = this.resourceData[0];
      this.secondaryData = this.resourceData[1];
      System.gc();

      this.spriteGrid = new Sprite[][] { { null, null, null, null, this.sprites[84], this.sprites[88], this.sprites[90], null }, { null, null, null, null, this.sprites[84], null, null, null }, { null, null, null, null, null, null, null, null } };

      // Halves stored value 6 (the glyph advance) of both font sprites. This runs on every build, so
      // a second build halves them again.
      this.sprites[86].setValue(6, 0, this.sprites[86].getMetric(6, 0) / 2);
      this.sprites[87].setValue(6, 0, this.sprites[87].getMetric(6, 0) / 2);
      this.fonts = new Sprite[] { this.sprites[86], this.sprites[87], null, this.sprites[86] };

      lowerAlphabet = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
      upperAlphabet = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
      // cellWidth is twice stored value 6 of glyph 45 of the first font, read after the halving
      // above; cellHeight is 3 pixels less.
      this.cellWidth = (this.fonts[0].getMetric(6, 45) * 2);
      this.cellHeight = (this.cellWidth - 3);
      // Ceiling division: 42 characters at 6 per row gives exactly 7 rows, and 43 would give 8.
      this.rowCount = (upperAlphabet.length() / charsPerRow + (upperAlphabet.length() % charsPerRow != 0 ? 1 : 0));
      // A row spans charsPerRow - 1 gaps of cellWidth plus one full key box; the height is built
      // the same way from rows.
      int gridWidth = (charsPerRow - 1) * this.cellWidth + this.sprites[keyBoxSprite].width;
      int gridHeight = (this.rowCount - 1) * this.cellHeight + this.sprites[keyBoxSprite].height;
      // Shift binds lower than subtraction, so this halves the spare width. A grid wider than the
      // screen gives a negative origin.
      this.gridX = (this.screenWidth - gridWidth >> 1);
      this.gridY = (this.screenHeight - gridHeight >> 1);
      // Slots 6 to 9 describe a frame one cell wider than the grid on each side, starting one and
      // a half cells above it.
      this.layoutPositions[6] = (this.gridX - this.cellWidth);
      this.layoutPositions[7] = (this.gridY - this.cellHeight - this.cellHeight / 2);
      this.layoutPositions[8] = (gridWidth + this.cellWidth * 2);
      this.layoutPositions[9] = (gridHeight + this.cellHeight * 2);
      this.hintY = (this.gridY - (this.cellHeight + this.cellHeight / 2) / 2);
      for (int i = 0; i < this.labelTable.length; i++)
      {
        for (int j = 0; j < this.startLevels.length; j++)
        {
          // These assignments do not depend on j, so they are simply repeated for each mode.
          this.labelTable[i][114] = new StringBuffer(this.profile.userName);

          this.labelTable[i][115] = new StringBuffer(this.profile.password);
          // Appends the one-based start level of mode j to label 20 + j; the buffer is appended
          // to, not replaced.
          this.input.appendNumber(this.labelTable[i][(20 + j)], this.startLevels[j] + 1, 0, 0, false);
        }

        this.labelTable[i][26] = new StringBuffer("0000");
        this.labelTable[i][27] = new StringBuffer("00000");
      }

      // Any name that does not end in that marker marks the profile for saving and clears entry 6
      // of flagsTable.
      if (!this.profile.userName.endsWith("DEFAULTUSER"))
      {
        this.profile.needsSave = true;
        this.flagsTable[6] = 0;
      }

      // An off-screen image the size of the screen; backBuffer draws into it.
      this.backImage = GameImage.create(this.screenWidth, this.screenHeight);
      this.backBuffer = this.backImage.getGraphics();
      // Replaces the layout value with the button sprite's height plus a sixth of it, in integer
      // math: a height of 24 gives 28.
      this.buttonHeight = (this.sprites[89].height + this.sprites[89].height / 6);
      this.animationFrames = new int[][] { { 17, 16, 18, 3, 3, 4, 4, 13, 0, 0, 0, 0 }, { 17, 16, 18, 3, 3, 4, 4, 13, 0, 0, 0, 0 } };

      String str = "0.80.01";
      try
      {
        // The initial literal is always overwritten, by the MIDlet-Version property or by "0.0.0"
        // if reading it throws.
        str = SpaceJewels.getInstance().getAppProperty("MIDlet-Version");
      }
      catch (Exception e)
      {
        str = "0.0.0";
      }
      int i = 0; while (i < this.labelTable.length) { this.labelTable[i][6].append(str); i++; }
      // Music is on only when the first dropTable row starts with a nonzero value.
      if (this.dropTable[0][0] == 0) {
        SoundPlayer.musicOn = false;
      }
      else {
        SoundPlayer.musicOn = true;
      }
      this.director = new Director(this);

      // A first start opens window 25. Otherwise music track 0 starts, window 2 opens, and row 25
      // of tileData gets 1 and 3 in columns 6 and 7.
      if (this.firstStart)
      {
        this.director.loadWindow(25);
      }
      else
      {
        this.sound.play(0, -1);

        this.director.loadWindow(2);
        this.tileData[25][6] = 1;
        this.tileData[25][7] = 3;
      }
      changeState(2);
      this.input.keyState = 0;
      this.input.pressedKeys = 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.gameRunning = false;
    }
  }

  /**
   * Reuses row 23 of tileData for a window whose label, action and data come from the caller, then
   * opens it as window 23 and enters state 2. With a button, column 9 links to itemData row 26,
   * which receives the same action and data. Without one, column 9 is -1 and column 4 becomes -13.
   */
  public void configureItem(int label, int action, int data, boolean withButton)
  {
    this.tileData[23][0] = label;
    this.tileData[23][6] = action;
    this.tileData[23][7] = data;
    if (withButton)
    {
      this.tileData[23][9] = 26;
      this.tileData[23][4] = -1;

      this.itemData[26][1] = action;
      this.itemData[26][2] = data;
    }
    else
    {
      this.tileData[23][9] = -1;
      this.tileData[23][4] = -13;
    }

    this.director.loadWindow(23);
    changeState(2);
  }

  public void run()
  {
    // Waits for the display to report its size, but gives up after about 10000 yields and calls
    // sizeChanged(-1, -1) itself.
    int waitCount = 10000;
    while (!this.sizeReady)
    {
      Thread.yield();
      if (waitCount-- < 0)
      {
        this.sizeReady = true;
        this.display.sizeChanged(-1, -1);
      }
    }
    loadResources();
    // initialize sets resourceIndex to 0, so this normally starts the splash; a nonzero index only
    // reopens the frame gate.
    if (this.resourceIndex == 0)
      changeState(0);
    else {
      this.frameReady = true;
    }
    long elapsed = 0L;
    this.gameRunning = true;
    while (this.gameRunning)
    {
      long startTime = System.currentTimeMillis();
      if (this.frameReady)
      {
        this.frameReady = false;
        // While the display is busy, no state update runs, but input is still polled; either key
        // bit 0x40000 or 0x8000 ends the loop.
        if (this.display.busy == 0)
        {
          updateCurrent();
        }
        else
        {
          this.input.poll();
          if (((this.input.keyState & 0x40000) == 0x40000) || ((this.input.keyState & 32768) == 32768))
            this.gameRunning = false;
        }
        this.frameReady = true;
        this.display.refresh();

        // Keeps each frame to at least 50 ms: an update taking 12 ms sleeps 38 ms, while a slower
        // one only yields.
        elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < 50L)
          try { Thread.sleep(50L - elapsed); }
          catch (Exception e)
          {
          }
        else Thread.yield();
      }
      else
      {
        Thread.yield();
      }
    }
    // A nonzero exitCode hands control to Launcher with that code; otherwise the MIDlet is
    // destroyed.
    if (this.exitCode != 0)
    {
      this.frameReady = false;
      new Launcher(SpaceJewels.getInstance()).launch(this.exitCode);
    }
    else
    {
      SpaceJewels.getInstance().destroyApp(false);
    }
  }

  public void paint(Graphics graphics)
  {
  }

  public void loadResources()
  {
    super.loadResources();
  }

  protected void onStateStart()
  {
  }

  protected void onStateUpdate()
  {
  }

  protected void onMenuUpdate()
  {
  }

  protected void onPlayUpdate()
  {
  }

  protected void onPause()
  {
  }

  public void paintBehindWindow(Director director, DrawBuffer buffer)
  {
  }

  public void paintOverWindow(Director director, DrawBuffer buffer)
  {
  }

  /**
   * Called right after state 7 returns to previousAction.
   */
  public void onTick()
  {
  }

  /**
   * Reports every key as handled.
   */
  public boolean handleKey(int action, int data, int arg, boolean secondRun)
  {
    return true;
  }
}
