/*
 * A level boss that follows a looping script of movement steps, fires rows of projectiles on a
 * timed schedule, and plays a burst of explosions once its health runs out. Each frame, update
 * calls attack, which acts only after defeat; while the boss is running it then calls draw,
 * tickStep, move, animate and checkDefeat in that order. The frame counter times the movement
 * steps, the spacing of projectile spawns and, after defeat, the explosion sequence. The tick
 * counter, advanced once per animate, drives the event schedule and the overlay flash. The
 * constructor picks per-level tables for movement, spawn origins and event timing.
 */
package miretro;

import javax.microedition.lcdui.Image;

public class Boss {
   int posX;
   int posY;
   int width;
   int height;
   int hitCount;
   /**
    * Holds STATE_RUN, STATE_ATTACK or STATE_DONE; it only moves forward through them.
    */
   int state;
   int moveCode;
   int speed;
   int level;
   /**
    * Reset to 0 at every move/pause boundary and again on defeat, so fireCells intervals and the
    * explosion sequence count from those points.
    */
   int frame;
   int floorY;
   int health;
   boolean moving;
   byte[] patternSteps;
   byte stepIndex;
   int stepTicks;
   int pauseTicks;
   int stepCount;
   int tick;
   boolean showOverlay;
   Image sprite;
   Image overlay;
   /**
    * A rows by cols grid: each row is one burst whose columns are spawned one at a time by
    * fireCells.
    */
   Sprite[][] cells;
   byte[] shotOffs;
   /**
    * Per row, the column to spawn next; it returns to 0 when the row's burst ends.
    */
   byte[] cellFrames;
   boolean[] cellActive;
   byte[] cellInterval;
   byte[] hitboxes;
   byte[] cellSprite;
   byte[] cellDelay;
   byte[] cellDir;
   byte[] events;
   short[] eventTimes;
   byte[] frameOffs;
   byte cols;
   byte rows;
   byte eventCount;
   byte reserve;
   Explosion[] shots;
   /**
    * Length of the schedule cycle in ticks; an event fires whenever tick % period equals its time.
    */
   int period;
   static final byte STATE_RUN = 1;
   static final byte STATE_ATTACK = 2;
   static final byte STATE_DONE = 3;
   final short[] overlaySrc;
   final short[] floorYs;
   final byte[] defaultShotOffs;
   final short[] healths;
   final byte[] defaultFrameOffs;
   final byte[] patternA;
   final byte[] patternB;
   final byte[] patternC;
   final byte[] hitboxA;
   final byte[] hitboxB;
   final byte[] hitboxC;
   final short[] timesA;
   final short[] timesB;
   final short[] timesC;
   final byte[] eventsA;
   final byte[] eventsB;
   final byte[] eventsC;

   public Boss(int levelIndex, int startX, int startY) {
      this.overlaySrc = new short[]{22, 0, 10, 15, 0, 0, 22, 20, 32, 0, 11, 12};
      this.floorYs = new short[]{45, 45, 45};
      // Seven x,y pairs, one per explosion slot, relative to the boss position.
      this.defaultShotOffs = new byte[]{37, 11, 12, 23, 3, 1, 34, -2, 35, 29, 67, 28, 63, 3};
      this.healths = new short[]{500, 800, 1200};
      // One x,y pair per level, read at level << 1 to place the overlay.
      this.defaultFrameOffs = new byte[]{31, 1, 13, 0, 25, 9};
      // Movement steps as triples: move code, move ticks, pause ticks.
      this.patternA = new byte[]{0, 40, 40, 4, 25, 20, 6, 25, 20, 3, 30, 40, 1, 28, 30, 2, 40, 30};
      this.patternB = new byte[]{0, 40, 40, 5, 25, 20, 4, 25, 20, 3, 30, 40, 1, 28, 30, 2, 40, 30};
      this.patternC = new byte[]{0, 50, 40, 4, 25, 20, 5, 25, 20, 2, 30, 40, 1, 28, 30, 3, 40, 30};
      // Six x,y spawn origins relative to the boss, indexed by an event's origin index (0 to 5).
      this.hitboxA = new byte[]{33, 35, 25, 35, 42, 35, 11, 36, 56, 36, 33, 8};
      this.hitboxB = new byte[]{21, 35, 1, 31, 44, 31, 8, 17, 33, 17, 21, 13};
      this.hitboxC = new byte[]{28, 36, 3, 35, 55, 35, 16, 9, 40, 9, 28, 15};
      // Each times array must have one entry per five-byte event group, because eventCount is
      // taken from its length: A has 18 and B and C have 19 each.
      this.timesA = new short[]{20, 60, 100, 150, 150, 180, 180, 260, 262, 264, 266, 268, 270, 272, 274, 276, 320, 320};
      this.timesB = new short[]{20, 60, 60, 100, 100, 100, 100, 100, 150, 152, 154, 206, 158, 160, 162, 164, 166, 220, 220};
      this.timesC = new short[]{40, 40, 40, 80, 80, 120, 120, 120, 180, 182, 184, 186, 188, 190, 192, 194, 196, 230, 230};
      // Events as groups of five: origin index, row, direction, delay, interval.
      this.eventsA = new byte[]{0, 0, 30, 10, 3, 0, 1, 30, 10, 3, 0, 2, 30, 8, 4, 1, 3, 30, 8, 2, 2, 4, 30, 8, 2, 3, 5, 30, 8, 2, 4, 6, 30, 8, 2, 5, 0, 60, 6, 3, 5, 1, 43, 6, 3, 5, 2, 42, 6, 3, 5, 3, 41, 6, 3, 5, 4, 30, 6, 3, 5, 5, 31, 6, 3, 5, 6, 32, 6, 3, 5, 7, 33, 6, 3, 5, 8, 50, 6, 3, 3, 0, 30, 8, 3, 4, 1, 30, 8, 3};
      this.eventsB = new byte[]{0, 0, 30, 10, 3, 1, 1, 30, 8, 3, 2, 2, 30, 8, 3, 3, 3, 30, 8, 2, 4, 4, 30, 8, 2, 5, 5, 30, 8, 2, 5, 6, 32, 8, 2, 5, 7, 42, 8, 2, 5, 0, 60, 6, 3, 5, 1, 43, 6, 3, 5, 2, 42, 6, 3, 5, 3, 41, 6, 3, 5, 4, 30, 6, 3, 5, 5, 31, 6, 3, 5, 6, 32, 6, 3, 5, 7, 33, 6, 3, 5, 8, 50, 6, 3, 1, 0, 30, 8, 3, 2, 1, 30, 8, 3};
      this.eventsC = new byte[]{1, 0, 30, 10, 3, 2, 1, 30, 10, 3, 0, 2, 30, 8, 4, 3, 3, 30, 8, 2, 4, 4, 30, 8, 2, 1, 5, 30, 8, 2, 2, 6, 30, 8, 2, 0, 7, 30, 8, 2, 5, 0, 60, 6, 3, 5, 1, 43, 6, 3, 5, 2, 42, 6, 3, 5, 3, 41, 6, 3, 5, 4, 30, 6, 3, 5, 5, 31, 6, 3, 5, 6, 32, 6, 3, 5, 7, 33, 6, 3, 5, 8, 50, 6, 3, 3, 0, 30, 8, 3, 4, 1, 30, 8, 3};
      this.level = levelIndex;
      this.posX = startX;
      this.posY = startY;
      // levelIndex must be 0 to 2; any other value fails on this array lookup.
      this.health = this.healths[levelIndex];
      this.sprite = GameScreen.loadImage("/b" + levelIndex + ".png");
      this.overlay = GameScreen.loadPackedImage("/r", 2011, 464);
      this.width = this.sprite.getWidth();
      this.height = this.sprite.getHeight();
      this.state = STATE_RUN;
      this.floorY = this.floorYs[levelIndex];
      this.speed = 2;
      // Starts at -1 so that the nextStep call below lands on step 0.
      this.stepIndex = -1;
      if (levelIndex == 0) {
         this.hitboxes = this.hitboxA;
         this.patternSteps = this.patternA;
         this.events = this.eventsA;
         this.eventTimes = this.timesA;
         this.shotOffs = this.defaultShotOffs;
         this.period = 380;
      } else if (levelIndex == 1) {
         this.hitboxes = this.hitboxB;
         this.patternSteps = this.patternB;
         this.events = this.eventsB;
         this.eventTimes = this.timesB;
         this.shotOffs = this.defaultShotOffs;
         this.period = 250;
      } else if (levelIndex == 2) {
         this.hitboxes = this.hitboxC;
         this.patternSteps = this.patternC;
         this.events = this.eventsC;
         this.eventTimes = this.timesC;
         this.shotOffs = this.defaultShotOffs;
         this.period = 250;
      }

      // Each step is three bytes, so the 18-byte patterns give 6 steps.
      this.stepCount = this.patternSteps.length / 3;
      this.nextStep();
      this.rows = 9;
      this.cols = 10;
      this.frameOffs = this.defaultFrameOffs;
      this.shots = new Explosion[7];

      int i;
      for(i = 0; i < this.shots.length; ++i) {
         this.shots[i] = new Explosion();
      }

      this.cellFrames = new byte[this.rows];
      this.cellActive = new boolean[this.rows];
      this.cellInterval = new byte[this.rows];
      this.cellDir = new byte[this.rows];
      this.cellSprite = new byte[this.rows];
      this.cellDelay = new byte[this.rows];
      this.eventCount = (byte)this.eventTimes.length;
      this.cells = new Sprite[this.rows][this.cols];

      for(i = 0; i < this.rows; ++i) {
         for(int j = 0; j < this.cols; ++j) {
            this.cells[i][j] = new Sprite();
         }
      }

   }

   public void draw() {
      GameScreen.graphics.drawImage(this.sprite, this.posX, this.posY, 0);
      if (this.showOverlay) {
         // The level selects the overlay cell and its offset pair.
         GameScreen.drawSprite(this.overlay, this.level, this.posX + this.frameOffs[this.level << 1], this.posY + this.frameOffs[(this.level << 1) + 1], this.overlaySrc);
         // The overlay is cleared the first time draw sees tick as a multiple of 4, so a flash
         // lasts at most four frames.
         if (this.tick % 4 == 0) {
            this.showOverlay = false;
         }
      }

   }

   public void checkDefeat() {
      if (this.health <= 0) {
         // frame is reset so the explosion sequence in attack counts from zero.
         this.state = STATE_ATTACK;
         this.frame = 0;
      }

   }

   public void attack() {
      if (this.state == STATE_ATTACK) {
         int i;
         // One explosion is tried every fourth frame, in the first idle slot; with all slots busy,
         // that attempt is skipped.
         if (this.frame % 4 == 0) {
            for(i = 0; i < this.shots.length; ++i) {
               if (!this.shots[i].active) {
                  this.shots[i].start(this.posX + this.shotOffs[i << 1], this.posY + this.shotOffs[(i << 1) + 1], 14 + i * 5);
                  break;
               }
            }
         }

         for(i = 0; i < this.shots.length; ++i) {
            this.shots[i].update();
         }

         // The frame runs from 0 to 100 and ends on the 102nd call, giving 26 spawn attempts at
         // frames 0, 4, … 100.
         if (this.frame > 100) {
            this.state = STATE_DONE;
            this.frame = 0;
            GameScreen.levelEnding = true;
            // Only a GameScreen.level of 3 or more switches to the result screen; lower levels
            // just flag the level ending.
            if (GameScreen.level >= 3) {
               GameScreen.state = GameScreen.stateResult;
               GameScreen.fullVersion = true;
               GameScreen.victory = true;
            }
         } else {
            ++this.frame;
         }

      }
   }

   public void update() {
      if (this.state != STATE_DONE) {
         // attack runs first on every frame but does nothing until checkDefeat has set
         // STATE_ATTACK. After that the boss is no longer drawn or moved.
         this.attack();
         if (this.state == STATE_RUN) {
            this.draw();
            this.tickStep();
            this.move();
            this.animate();
            this.checkDefeat();
         }
      }
   }

   public void animate() {
      // Events are armed before the cells fire, so a row armed this tick can spawn on the same
      // frame. tick is increased last.
      this.scheduleEvents();
      this.fireCells();

      for(int i = 0; i < this.rows; ++i) {
         for(int j = 0; j < this.cols; ++j) {
            this.cells[i][j].paintAndMove();
            this.cells[i][j].collectPickup();
         }
      }

      ++this.tick;
   }

   public void nextStep() {
      ++this.stepIndex;
      // Wraps back to step 1; step 0 is only played once at the start.
      if (this.stepIndex >= this.stepCount) {
         this.stepIndex = 1;
      }

      // Example: with patternA the steps play in the order 0,1,2,3,4,5,1,2,…; step 1 is code 4,
      // moving for 25 frames and then pausing for 20.
      this.moveCode = this.patternSteps[this.stepIndex * 3];
      this.stepTicks = this.patternSteps[this.stepIndex * 3 + 1];
      this.pauseTicks = this.patternSteps[this.stepIndex * 3 + 2];
      this.moving = true;
   }

   public void tickStep() {
      if (this.moving) {
         // The boundary calls return without counting. With stepTicks 40, move runs for 40 frames;
         // the 41st call ends the move phase before move sees it.
         if (this.frame >= this.stepTicks) {
            this.moving = false;
            this.frame = 0;
            return;
         }
      } else if (this.frame >= this.pauseTicks) {
         this.frame = 0;
         this.nextStep();
         return;
      }

      ++this.frame;
   }

   public void scheduleEvents() {
      for(int i = 0; i < this.eventCount; ++i) {
         int base = i * 5;
         // Example: level 0 with tick 400 gives 400 % 380 = 20, which matches event 0 and arms row
         // 0 with origin 0, direction 30, delay 10 and interval 3. Several events with the same
         // time all fire, and a later one on the same row overwrites an earlier one.
         if (this.tick % this.period == this.eventTimes[i]) {
            short row = this.events[base + 1];
            this.cellSprite[row] = this.events[base];
            this.cellActive[row] = true;
            this.cellInterval[row] = this.events[base + 4];
            this.cellDelay[row] = this.events[base + 3];
            this.cellDir[row] = this.events[base + 2];
         }
      }

   }

   public byte aimDirection() {
      // Horizontal distance from the boss centre to the board centre. For example, a board centre
      // at 100 and a boss centre at 60 give dx 40, which returns 41.
      int dx = PuzzleBoard.baseX + (PuzzleBoard.width >> 1) - (this.posX + (this.width >> 1));
      if (dx > 30) {
         return 41;
      } else {
         return (byte)(dx < -30 ? 31 : 30);
      }
   }

   public void fireCells() {
      for(int i = 0; i < this.rows; ++i) {
         // The spacing is measured against frame, not tick, so it restarts at each move/pause
         // boundary.
         if (this.cellActive[i] && this.frame % this.cellInterval[i] == 0) {
            // Rows using origin 5 keep the direction set by their event; all other rows re-aim at
            // the board on each spawn.
            if (this.cellSprite[i] != 5) {
               this.cellDir[i] = this.aimDirection();
            }

            // While the board flashes, the spawn is skipped but the column still advances, so that
            // burst comes out shorter.
            if (!PuzzleBoard.flashing) {
               this.cells[i][this.cellFrames[i]].spawn(this.cellDir[i], this.posX + this.hitboxes[this.cellSprite[i] << 1], this.posY + this.hitboxes[(this.cellSprite[i] << 1) + 1], this.cellDelay[i]);
            }

            ++this.cellFrames[i];
            // After cols (10) spawn attempts the row goes idle until another event arms it.
            if (this.cellFrames[i] >= this.cols) {
               this.cellActive[i] = false;
               this.cellFrames[i] = 0;
            }
         }
      }

   }

   public void move() {
      if (this.moving) {
         switch(this.moveCode) {
         case 0:
            if (this.canMoveDown(this.speed)) {
               this.posY += this.speed;
            }
            break;
         case 1:
            if (this.canMoveUp(this.speed)) {
               this.posY -= this.speed;
            }
            break;
         case 2:
            if (this.canMoveLeft(this.speed)) {
               this.posX -= this.speed;
            }
            break;
         case 3:
            if (this.canMoveRight(this.speed)) {
               this.posX += this.speed;
            }
            break;
         case 4:
            // Diagonal moves step speed >> 1 (1 pixel) on each axis but check both bounds at the
            // full speed.
            if (this.canMoveDown(this.speed) && this.canMoveLeft(this.speed)) {
               this.posX -= this.speed >> 1;
               this.posY += this.speed >> 1;
            }
            break;
         case 5:
            if (this.canMoveUp(this.speed) && this.canMoveRight(this.speed)) {
               this.posX += this.speed >> 1;
               this.posY -= this.speed >> 1;
            }
            break;
         case 6:
            if (this.canMoveRight(this.speed) && this.canMoveDown(this.speed)) {
               this.posX += this.speed >> 1;
               this.posY += this.speed >> 1;
            }
            break;
         case 7:
            if (this.canMoveLeft(this.speed) && this.canMoveUp(this.speed)) {
               this.posX -= this.speed >> 1;
               this.posY -= this.speed >> 1;
            }
         }
      }

   }

   public boolean canMoveDown(int step) {
      // The bottom limit is inclusive of floorY, while the top and left limits below are strict at
      // 0.
      return this.posY + step <= this.floorY;
   }

   public boolean canMoveUp(int step) {
      return this.posY - step > 0;
   }

   public boolean canMoveLeft(int step) {
      return this.posX - step > 0;
   }

   public boolean canMoveRight(int step) {
      // Keeps the boss's right edge within the screen width.
      return this.posX + step <= GameScreen.screenWidth - this.width;
   }
}
