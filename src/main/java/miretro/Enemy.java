/*
 * Runs one game object per slot: an enemy (types 0 to 6), a wreck from type 100 up that becomes a
 * drifting pickup when destroyed, or type 107, a roaming icon that opens the shop on contact. tick
 * is the per-frame entry: it draws the sprite or advances the explosion, applies collisions,
 * steers and draws items, then moves by pattern. Only running objects other than type 107 go on to
 * animate, fire and test for death. pattern is set by initType, by the scripted steps of
 * advanceSequence, or by pickDirection at screen edges. Score, player state and shot slots are
 * shared through static fields of PuzzleBoard and GameScreen.
 */
package miretro;

import javax.microedition.lcdui.Image;

/**
 * One pooled object reused through initType. It moves from STATE_RUNNING to STATE_EXPLODING
 * (exploding, then drifting) to STATE_DEAD. Type 107 follows its own rules in tick and
 * checkPlayerCollision.
 */
public class Enemy {

    /**
     * Centres are taken as posX plus half of width and posY plus half of height, so posX and posY
     * act as the top-left corner.
     */
    int posX;
    int posY;
    /**
     * Set when a destroyed type from 100 up becomes an item; drift and move act on it whatever
     * state is, so an item outlives its explosion.
     */
    boolean drifting;
    /**
     * Set only for type 107; such an object turns at screen edges instead of dying at the bottom
     * one.
     */
    boolean roaming;
    Image image;
    Explosion[] particles;
    /**
     * Four shorts per frame; updateFrame reads width and height at frame*4+2 and frame*4+3.
     */
    short[] frameRects;
    /**
     * Pairs of pattern and delay: the even entry is the move pattern and the odd entry is the
     * ticks before the next step, so stepCount is half the length.
     */
    byte[] sequence;
    byte stepCount;
    byte stepIndex;
    int width;
    int height;
    int frame;
    byte particleCount;
    byte state;
    int size;
    /**
     * Icon frame in GameScreen.iconRects, drawn by drawItem and applied on pickup;
     * checkPlayerCollision handles 0 to 3.
     */
    int item;
    /**
     * Shared counter: animate times script steps with it, and explode resets it so drawPoints can
     * time the score flash.
     */
    int timer;
    short points;
    byte health;
    byte speed;
    /**
     * Direction code read by move: 0 down, 10 up, 5 and -5 straight right and left, 1 to 4
     * rightward diagonals, and -1 to -4 their leftward mirrors.
     */
    byte pattern;
    byte type;
    byte frameDelay;
    /**
     * Tick counter: fireBullet tests it against its interval, and drift and roam stop turning at
     * edges after 400 and 500.
     */
    int age;
    boolean showPoints;

    final short[] frameTableA = { //frames table for types 0..4

        //x, y, width, height per frame
        22, 35, 15, 15, 37,
        40, 15, 15, 47, 0,
        19, 20, 47, 20, 19,
        20, 0, 0, 47, 35,
        22, 50, 9, 7, 52,
        40, 10, 10, 0, 35,
        22, 17
    };

    /**
     * Twelve frames: types 5 and 6 own six each, picked by (type - 5) * 6 plus the step's pattern,
     * with the sixth shown once the script ends.
     */
    final short[] frameTableB = {//frames table for types 5 and 6
        0, 28, 18, 15, 23,
        0, 15, 19, 38, 0,
        12, 18, 0, 0, 23,
        14, 18, 33, 14, 19,
        0, 14, 20, 14, 0,
        65, 17, 14, 32, 33,
        14, 19, 17, 65, 13,
        18, 20, 19, 20, 14,
        0, 43, 14, 19, 14,
        52, 20, 13
    };

    final short[] frameTableBoss = { //frames table for types from 100 up
        0, 36, 12, 15, 0,
        0, 21, 23, 0, 23,
        17, 13
    };

    static Image imageDefault = GameScreen.loadPackedImage("/r", 4996, 755);
    /**
     * Indexed by type 0 to 6 in initType: score paid on destruction, pixels per move and starting
     * health; type 4 is the slowest and toughest.
     */
    final short[] scores = {50, 100, 150, 200, 300, 10, 20};
    final byte[] speeds = {5, 5, 4, 4, 2, 4, 4};
    final byte[] healths = {6, 10, 15, 20, 60, 2, 3};
    final byte[] spareTable = {18, 14, 21, 19, 48, 38};
    /**
     * Type 5's script: pattern 1 for 15 ticks, 2 for 3, 5 for 25, 3 for 2, then 4, after which
     * animate switches to straight down; sequenceB mirrors it leftward for type 6.
     */
    final byte[] sequenceA = {1, 15, 2, 3, 5, 25, 3, 2, 4, 2};
    final byte[] sequenceB = {-1, 15, -2, 3, -5, 25, -3, 2, -4, 2};
    /**
     * x,y pairs for the four type-4 particles: (0,0), (24,8), (-2,20) and (28,25).
     */
    final byte[] offsets = {0, 0, 24, 8, -2, 20, 28, 25};
    static Image imageShip = GameScreen.loadPackedImage("/r", 17581, 879);
    static Image imageBoss = GameScreen.loadPackedImage("/r", 17088, 493);
    /**
     * Only STATE_RUNNING draws the sprite, takes damage from contact and fires.
     */
    static final byte STATE_RUNNING = 1;
    static final byte STATE_EXPLODING = 2;
    static final byte STATE_DEAD = 3;

    public Enemy() {

        // Particles are allocated once here and restarted by explode, so reuse allocates nothing.
        particles = new Explosion[4];
        for (int i = 0; i < particles.length; ++i) {
            particles[i] = new Explosion();
        }

        // A fresh object starts dead, so tick neither draws it as a sprite nor lets it fire until
        // initType runs.
        state = STATE_DEAD;
    }

    /**
     * Below 100, type indexes scores, speeds and healths, so it must be 0..6. From 100 up, type -
     * 100 is the frame in frameTableBoss, except 107, which uses icon frame 7 at a fixed 21x16.
     */
    public void initType(byte type, int x, int y) {

        if (type < 100) {
            this.type = type;
            posX = x;
            posY = y;
            points = scores[type];
            speed = speeds[type];
            health = healths[type];
            if (type > 4) {
                image = imageShip;
                frameRects = frameTableB;
                
                if (type == 5) {
                    sequence = sequenceA;
                } else {
                    sequence = sequenceB;
                }
                // Both scripts have ten entries, so stepCount is 5; advanceSequence then loads
                // step 0, setting pattern, delay, frame and size.
                stepCount = (byte) (sequence.length >> 1);
                stepIndex = 0;
                advanceSequence();
            } else {
                image = imageDefault;
                frameRects = frameTableA;
                // Types 0 to 4 just fall straight down at their speed.
                pattern = 0;
            }

            // Cleared so a slot that last held an item or type 107 behaves as a plain enemy.
            roaming = false;
            drifting = false;
            start();
        } else { //types from 100 up
            this.type = type;
            posX = x;
            posY = y;
            // The wreck sinks with pattern 0 at GameScreen.scrollSpeed; updateFrame then takes its
            // size from frameTableBoss.
            speed = (byte) GameScreen.scrollSpeed;
            frame = type - 100;
            pattern = 0;
            health = 10;
            // No score of its own: the wreck pays in items. A slot's last occupant may have been
            // a drifting item or a roaming type, so those flags and its age start afresh.
            points = 0;
            drifting = false;
            roaming = false;
            age = 0;
            frameRects = frameTableBoss;
            image = imageBoss;
            state = STATE_RUNNING;
            if (type != 107) {
                updateFrame();
            } else {
                // Type 107 draws an icon, so width and height are set directly rather than read by
                // updateFrame, and its speed stays 2 because pickDirection leaves it alone.
                speed = 2;
                frame = 7;
                pattern = 0;
                roaming = true;
                image = GameScreen.iconSheet;
                frameRects = GameScreen.iconRects;
                width = 21;
                height = 16;
            }
        }
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void move() {

        if (pattern == 0) {
            posY += speed;
        } else if (pattern == 1) {
            // speed >> 1 halves with truncation: at speed 5, pattern 1 moves 2 right and 2 up,
            // pattern 2 moves 5 right and 2 up.
            posX += speed >> 1;
            posY -= speed >> 1;
        } else if (pattern == 2) {
            posX += speed;
            posY -= speed >> 1;
        } else if (pattern == 3) {
            posX += speed;
            posY += speed >> 1;
        } else if (pattern == 4) {
            posX += speed >> 1;
            posY += speed >> 1;
        } else if (pattern == 5) {
            posX += speed;
        } else if (pattern == -1) {
            posX -= speed >> 1;
            posY -= speed >> 1;
        } else if (pattern == -2) {
            posX -= speed;
            posY -= speed >> 1;
        } else if (pattern == -3) {
            posX -= speed;
            posY += speed >> 1;
        } else if (pattern == -4) {
            posX -= speed >> 1;
            posY += speed >> 1;
        } else if (pattern == -5) {
            posX -= speed;
        } else if (pattern == 10) {
            // Pattern 10 is set by explode, so the score text floats upward at speed 2.
            posY -= speed;
        }


        // Passing the bottom edge kills the object in any state, even mid-explosion, unless it is
        // roaming and so turns there.
        if (posY > GameScreen.screenHeight && !roaming) {
            state = STATE_DEAD;
        }

        // Items and type 107 live until 70 px past any edge, leaving room to turn back; clearing
        // the flags and age stops drift and roam from acting on the dead slot.
        if ((drifting || roaming) && (posX > GameScreen.screenWidth + 70 || posX < -70 || posY < -70 || posY > GameScreen.screenHeight + 70)) {
            state = STATE_DEAD;
            drifting = false;
            roaming = false;
            age = 0;
        }

    }

    //returns a direction code pointing from this enemy's centre towards (cx, cy)
    public byte aimAt(int cx, int cy, int buffW, int buffH) {

        int ratio = 0,
                difX = cx - (posX + (width >> 1)),
                difY = cy - (posY + (height >> 1));

        // Within buffW horizontally the shot goes straight: 40 for a target above, otherwise 30;
        // e.g. centre (50,50) and target (52,120) give difX 2, so 30.
        if (Math.abs(difX) <= buffW) {
            return (byte) (difY < 0 ? 40 : 30);
        } else if (Math.abs(difY) <= buffH) {
            return (byte) (difX < 0 ? 50 : 60);
        } else {

            // Otherwise this quotient of GameScreen.largerAbs and GameScreen.smallerAbs, together
            // with which offset is larger, picks a code among 31 to 33 or 41 to 43 carrying the
            // sign of difY, with 30 as the last fallback.
            ratio = GameScreen.largerAbs(difX, difY) / GameScreen.smallerAbs(difX, difY);

            if (ratio == -1) {
                return (byte) (difY < 0 ? -32 : 32);
            } else if (ratio == 1) {
                return (byte) (difY < 0 ? -42 : 42);
            } else {
                if (ratio < -1) {
                    if (difY > 0) {
                        return (byte) (difY > Math.abs(difX) ? 31 : 33);
                    } else {
                        return (byte) (Math.abs(difY) > difX ? -31 : -33);
                    }
                } else if (ratio > 1) {

                    if (difY > 0) {
                        return (byte) (difY > difX ? 41 : 43);
                    } else {
                        return (byte) (Math.abs(difY) > Math.abs(difX) ? -41 : -43);
                    }
                } else {
                    return 30;
                }
            }
        }
    }

    public void pickDirection() {

        // The x and y checks are independent; at a corner the y check runs last and its pattern
        // wins.
        if (posX <= 0) { //left edge reached, head right

            if (type != 107) {
                // New speed is 2 plus randomInt(5); type 107 keeps its speed of 2.
                speed = (byte) (GameScreen.randomInt(5) + 2);
            }

            pattern = (byte) (GameScreen.randomInt(5) + 1); // 1..5
        } else if (posX >= GameScreen.screenWidth) { //right edge reached, head left

            if (type != 107) {
                speed = (byte) (GameScreen.randomInt(5) + 2);
            }

            pattern = (byte) -(GameScreen.randomInt(5) + 1); // -5..-1
        }

        if (posY <= 0) { //top edge reached, head down

            if (type != 107) {
                speed = (byte) (GameScreen.randomInt(5) + 2);
            }

            // Past the top only descending codes come back, so the object re-enters the screen.
            pattern = pickTurn(false);
        } else if (posY > GameScreen.screenHeight) { //bottom edge reached, head up

            if (type != 107) {
                speed = (byte) (GameScreen.randomInt(5) + 2);
            }

            pattern = pickTurn(true);
        }

    }

    /**
     * climb true returns 1, 2, -1 or -2 (climbing); false returns 3, 4, -3 or -4 (descending).
     */
    public byte pickTurn(boolean climb) {

        byte turn = 0;

        switch (GameScreen.randomInt(4)) {
            case 0:
                turn = (byte) (climb ? 1 : 3);
                break;
            case 1:
                turn = (byte) (climb ? 2 : 4);
                break;
            case 2:
                turn = (byte) (climb ? -1 : -3);
                break;
            case 3:
                turn = (byte) (climb ? -2 : -4);
                break;
        }

        return turn;

    }

    public void start() {

        // Types from 5 up already got frame and size from advanceSequence; for 0 to 4 frame equals
        // type.
        if (type < 5) {
            frame = type;
            size = 5 + (type >> 1); // 5..7
        }

        state = STATE_RUNNING;
        updateFrame();
    }

    public void explode() {

        // Starts the score-and-particles phase: pattern 10 at speed 2 lifts the score, and timer
        // restarts for drawPoints.
        state = STATE_EXPLODING;
        timer = 0;
        pattern = 10;
        speed = 2;
        showPoints = true; //flash points first
        // Moves the anchor to 15 px left of the sprite's centre and to its vertical centre, where
        // the particles and the score are drawn.
        posX += (width >> 1) - 15;
        posY += (height >> 1);

        if (type == 4) { //boss creates more explosions

            // Type 4 runs all four particles at offsets from the pair table with durations 14, 21,
            // 28 and 35, so render waits for the longest.
            particleCount = (byte) particles.length;
            for (int i = 0; i < particles.length; ++i) {
                particles[i].start(posX + offsets[i << 1], posY + offsets[(i << 1) + 1], 14 + i * 7);
            }

        } else {
            particleCount = 1;
            particles[0].start(posX, posY, 14);
        }

    }

    public void drawPoints() {

        // The flash shows for twelve calls: timer runs 0 to 10, and the call that sees 11 still
        // draws before clearing showPoints. Types from 100 up never show points.
        if (type < 100 && showPoints) {
            GameScreen.drawNumber(posX, posY, 10, false);
            GameScreen.drawNumber(posX + 8, posY, points, true);
            if (timer > 10) {
                showPoints = false;
                timer = 0;
            } else {
                ++timer;
            }
        }

    }

    public void render() {

        if (state == STATE_RUNNING) {
            GameScreen.drawSprite(image, frame, posX, posY, frameRects);
        } else {

            // Every non-running state still draws the score flash, STATE_DEAD included, so the
            // flash can outlast the particles.
            drawPoints();

            if (state == STATE_EXPLODING) { //exploding

                boolean done = true;

                for (int i = 0; i < particleCount; ++i) {
                    particles[i].update();
                    if (particles[i].active) {
                        done = false;
                    }
                }

                // STATE_EXPLODING ends only when all particleCount particles report inactive.
                if (done) {
                    state = STATE_DEAD;
                }
            }
        }
    }

    public void drawItem() {
        GameScreen.drawSprite(GameScreen.iconSheet, item, posX, posY, GameScreen.iconRects);
    }

    public void animate() {

        // Pattern 0 means the script has ended; it also stops types from 100 up, which have
        // pattern 0 and no sequence.
        if (pattern == 0) {
            return;
        }

        if (timer >= frameDelay) {

            // After the last step's delay the ship settles into pattern 0 with the sixth frame of
            // its block (5 or 11), and animate does nothing from then on.
            if (stepIndex >= stepCount - 1) {

                pattern = 0;
                stepIndex = 0;
                frame = 5 + (type - 5) * 6;
                updateFrame();

                return;

            } else {
                stepIndex++;
                advanceSequence();
            }
        }

        timer++;

    }

    public void destroy() {

        // Checked once per running tick, after checkPlayerCollision may have taken 10, so a
        // collision that empties health explodes the enemy in the same tick.
        if (health <= 0) {
            explode();
            PuzzleBoard.score += points;
            // A wreck becomes a drifting item with a random icon, a new speed and a climbing
            // direction, and a 13x13 box for pickup.
            if (type >= 100) {
                drifting = true;
                item = GameScreen.randomInt(4);
                speed = (byte) (2 + GameScreen.randomInt(5));
                pattern = pickTurn(true);
                width = 13;
                height = 13; //fix item size
                age = 0;
                return;
            }
        }
    }

    public void fireBullet() {

        if (PuzzleBoard.flashing) {
            return;
        }

        int interval = 0;
        
        
        if (type == 5 || type == 6) { //types 5 and 6 fire at random, 1 in 150 per call

            if (GameScreen.randomInt(150) == 0) {
                // Both firing paths aim from this object's centre at the centre of PuzzleBoard's
                // box and take the first effect slot that is not alive; if none is free, no shot
                // is fired.
                for (int i = 0; i < GameScreen.effects.length; ++i) {
                    if (!GameScreen.effects[i].alive) {
                        int baseX = PuzzleBoard.baseX + (PuzzleBoard.width >> 1);
                        int baseY = PuzzleBoard.baseY + (PuzzleBoard.height >> 1);
                        GameScreen.effects[i].spawn(aimAt(baseX, baseY, 3, 3),
                                posX + (width >> 1),
                                posY + (height >> 1), (byte) 6);

                        GameScreen.effects[i].alive = true;
                        return;
                    }
                }
            }
            
            return;
            
        } else if (type < 5) {

            // 0,1,2,3-> 40, 4(boss)->15            
            interval = 40;

            if (type == 4) {
                interval = 15;
            }

        } else {
            interval = 20;
        }

        // With interval 40 shots come at age 5, 45, 85 and so on; type 4 fires every 15 ticks and
        // types from 100 up every 20.
        if (age % interval == 5) {

            for (int i = 0; i < GameScreen.effects.length; ++i) {
                if (!GameScreen.effects[i].alive) {

                    int baseX = PuzzleBoard.baseX + (PuzzleBoard.width >> 1);
                    int baseY = PuzzleBoard.baseY + (PuzzleBoard.height >> 1);

                    GameScreen.effects[i].spawn(aimAt(baseX, baseY, 3, 3),
                            posX + (width >> 1),
                            posY + (height >> 1), (byte) 4);

                    GameScreen.effects[i].alive = true;
                    return;
                }
            }
        }
    }

    public void advanceSequence() {
        timer = 0;
        // Loads step stepIndex and picks the frame from |pattern| - 1 within this type's block of
        // six, e.g. type 6 with pattern -2 gives 1 + 6 = 7; updateFrame then refreshes size.
        frameDelay = sequence[(stepIndex << 1) + 1];
        pattern = sequence[stepIndex << 1];
        frame = Math.abs(pattern) - 1 + (type - 5) * 6;
        updateFrame();
    }

    public void tick() {

        // Collision and rendering use the position from the previous tick's move; the early return
        // below limits exploding, dead and type 107 objects to drawing, pickups and movement.
        render();
        checkPlayerCollision();
        drift();
        roam();
        move();

        if (state != STATE_RUNNING || type == 107) {
            return;
        }

        if (type > 4) {
            animate();
        }

        fireBullet();
        destroy(); //get points for destroying

        // For running objects age advances only here; drift and roam advance it for items and type
        // 107.
        ++age;

    }

    public void roam() {

        // Only roaming objects get here. Past age 500 they stop bouncing, drift off, and move
        // drops them 70 px out.
        if (!roaming || state == STATE_DEAD) {
            return;
        }

        if (age < 500) {
            pickDirection();
        }
        int y = 0;

        // Bobs the icon 20, 18, then 16 px below posY in five-tick phases of a 15-tick cycle.
        if ((age % 15) < 5) {
            y = posY + 20;
        } else if ((age % 15) < 10) {
            y = posY + 18;
        } else {
            y = posY + 16;
        }

        GameScreen.drawSprite(GameScreen.iconSheet, 8, posX + 5, y, GameScreen.iconRects);

        ++age;
    }

    public void drift() {

        // drift ignores state, so an item keeps moving, drawing and can be collected after its
        // explosion ends.
        if (!drifting) {
            return;
        }

        // Items turn at edges only for their first 400 ticks, then fly off and move drops them 70
        // px out.
        if (age < 400) {

            pickDirection();
        }

        drawItem();

        ++age;
    }

    public void checkPlayerCollision() {

        if (PuzzleBoard.state == PuzzleBoard.STATE_FAIL || PuzzleBoard.state == PuzzleBoard.STATE_WAIT) {
            return;
        }

        // The player's box is shrunk by 3 px on each side before the overlap test.
        if (overlaps(PuzzleBoard.baseX, PuzzleBoard.baseY, PuzzleBoard.width, PuzzleBoard.height, (byte) 3, (byte) 3)) {

            if (type == 107 && state != STATE_DEAD) {

                // Touching type 107 switches GameScreen to stateShop with itemLabels and kills the
                // object, so this happens only once per spawn.
                GameScreen.state = GameScreen.stateShop;
                roaming = false;
                GameScreen.currentLabels = GameScreen.itemLabels;
                state = STATE_DEAD;

            } else { //normal enemy or shoot item

                // A running object hit loses 10 health and costs the ship 2. The damage sequence
                // starts only while PuzzleBoard.animating is clear.
                if (state == STATE_RUNNING) {

                    health -= 10;
                    PuzzleBoard.health -= 2;

                    if (!PuzzleBoard.lowHealth && !PuzzleBoard.animating) {
                        // The world frame is kept in savedState before setFrameForState is called,
                        // and PuzzleBoard.timer restarts for the damage sequence.
                        GameScreen.world.savedState = GameScreen.world.frame;
                        PuzzleBoard.animating = true;
                        GameScreen.world.setFrameForState();
                        PuzzleBoard.timer = 0;
                    }

                } else if (drifting) {

                    // Caps: health 9, level 2, bombs 6.
                    switch (item) {

                        case 0:

                            if (PuzzleBoard.health < 9) {
                                ++PuzzleBoard.health;
                            }
                            break;

                        case 1: //level up

                            if (PuzzleBoard.level < 2) {
                                ++PuzzleBoard.level;
                                GameScreen.world.setLevel(PuzzleBoard.level);
                            }
                            break;

                        case 2:
                            // Resets PuzzleBoard.timeLeft to the full moveInterval.
                            PuzzleBoard.timeLeft = PuzzleBoard.moveInterval;
                            break;

                        case 3: //bombs - increase count
                            if (PuzzleBoard.bombs < 6) {
                                ++PuzzleBoard.bombs;
                            }
                            break;
                    }

                    // Clearing drifting stops drawing the item and collecting it again.
                    drifting = false;
                    age = 0;
                }
            }
        }
    }

    public boolean overlaps(int x, int y, int width, int height, byte nx, byte ny) {
        // Edges count as touching; nx and ny shrink the other box on both sides, e.g. this at x 0
        // width 10 and the other at x 12 width 20 with nx 3 fails, since 10 < 15.
        if (posX + this.width >= x + nx && posX <= x + width - nx && posY + this.height >= y + ny && posY <= y + height - ny) {
            return true;
        }

        return false;
    }

    public void updateFrame() {
        // frame must index a whole entry of frameRects, which holds four shorts per frame.
        width = frameRects[(frame << 2) + 2];
        height = frameRects[(frame << 2) + 3];
    }

}
