/*
 * Sprites draw, move and collide against shared game state held in static GameScreen and
 * PuzzleBoard fields. Each frame a sprite is drawn and then moved, either upward with optional
 * sideways drift through move, or along a coded direction through applyDirection. checkHits
 * damages the first target the sprite overlaps and starts a hit flash, which animate steps through
 * before loadImage resets the sprite. collectPickup damages the board instead. All images are
 * static and shared, so a sprite only swaps references.
 */
package miretro;

import javax.microedition.lcdui.Image;

/**
 * Game sprite with position, state, image, and movement behavior.
 * Handles drawing, collision detection, and animation.
 */
public class Sprite {
    // Position and size
    int x;
    int y;
    /**
     * These are bytes, so only image sizes up to 127 pixels keep their value.
     */
    byte width;
    byte height;
    // State
    boolean hit;
    byte clip;
    boolean changed;
    boolean alive;
    // Display
    byte type;
    Image image;
    byte direction;
    byte speed;
    byte hitTicks;
    
    public Sprite(boolean changed, byte type, byte direction, byte speed) {
        this.changed = changed;
        this.type = type;
        this.direction = direction;
        this.speed = speed;
        loadImage();
        width = (byte)image.getWidth ();
        height = (byte)image.getHeight();
    }
    
    public Sprite()
    {
    }

    /**
     * Every spawned sprite uses imageBase, whatever its type.
     */
    public void spawn(byte dir, int newX, int newY, byte spd)
    {
        direction = dir;
        x = newX; y = newY; speed = spd;
        image = imageBase;
        alive = true;
        width = (byte)image.getWidth ();
        height = (byte)image.getHeight();
    }

    public void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    /**
     * Returns false when the boxes are apart on either axis, and the margins shrink the other box
     * inward. Example: x 0 and width 10 against otherX 9 with margin 2 gives 10 < 11, so false,
     * though margin 0 would overlap.
     */
    public boolean overlaps(int otherX, int otherY, int otherW, int otherH, byte marginX, byte marginY) {
        if((x + width < otherX + marginX) || (x > otherX + otherW - marginX) ||
            (y + height < otherY + marginY) || (y > otherY + otherH - marginY))
            return false;
        return true;
    }
    
    public void paintClipped() {
        if(alive) {
            GameScreen.drawSprite(image, clip, x, y, clipRegions);
            // Because the sprite moves after it is drawn, the next frame shows the new position.
            move();
        }
    }
    
    public void paint() {
        if(alive) {
            GameScreen.graphics.drawImage(image, x, y, 0);
            move();
        }
    }

    public void updateAndPaint()
    {
        checkHits();
        paint();
    }

    public void checkHits () {
        if(alive) {
            if(!hit) {
                // The boss is checked first and with no margins, so a sprite touching both the
                // boss and an enemy only hurts the boss.
                if(GameScreen.bossPhase && GameScreen.boss.state == Boss.STATE_RUN && overlaps(GameScreen.boss.posX, GameScreen.boss.posY, GameScreen.boss.width, GameScreen.boss.height, (byte)0, (byte)0)) {
                    GameScreen.boss.health--;
                    // The sprite shifts 3 left and 2 up as it swaps to imageHit.
                    x -= 3; y -= 2;
                    image = imageHit;
                    GameScreen.boss.showOverlay = true;
                    // Returning here hurts at most one target per call and skips animate, so
                    // hitTicks starts counting on the next call.
                    hit = true; return;
                }
                for(int i = 0; i < GameScreen.enemies.length; i++) {
                    // Enemies that are drifting or roaming cannot be hit.
                    if(!GameScreen.enemies[i].drifting && !GameScreen.enemies[i].roaming && GameScreen.enemies[i].state == Enemy.STATE_RUNNING && overlaps(GameScreen.enemies[i].posX, GameScreen.enemies[i].posY, GameScreen.enemies[i].width, GameScreen.enemies[i].height, (byte)2, (byte)2)) {
                        GameScreen.enemies[i].health--;
                        x -= 3; y -= 2;
                        image = imageHit;
                        hit = true; return;
                    }
                }
                for(int i = 0; i < GameScreen.projectiles.length; i++) {
                    if(GameScreen.projectiles[i].state == Enemy.STATE_RUNNING && overlaps(GameScreen.projectiles[i].posX, GameScreen.projectiles[i].posY, GameScreen.projectiles[i].width, GameScreen.projectiles[i].height, (byte)2, (byte)2)) {
                        GameScreen.projectiles[i].health--;
                        x -= 3; y -= 2;
                        image = imageHit;
                        hit = true; return;
                    }
                }
            }
            // Runs on every call while the sprite is alive and no new hit was found.
            animate();
        }
    }

    public void collectPickup() {
        if(alive && overlaps(PuzzleBoard.baseX, PuzzleBoard.baseY, PuzzleBoard.width, PuzzleBoard.height, (byte)3, (byte)3)) {
            PuzzleBoard.health--;
            alive = false;
            // Only the first pickup while neither flag is set saves the world state and starts
            // the hit flash. Later pickups only lower health.
            if(!PuzzleBoard.lowHealth && !PuzzleBoard.animating) {
                // The state is saved before setFrameForState runs.
                GameScreen.world.savedState = GameScreen.world.state;
                PuzzleBoard.animating = true;
                GameScreen.world.setFrameForState();
                PuzzleBoard.timer = 0;
            }
        }
    }
    
    /**
     * Calls with hitTicks 0 to 2 keep imageHit, and calls with hitTicks 3 to 5 show imageFlash. At
     * 6 the sprite hides, and loadImage restores its normal image and size.
     */
    public void animate() {
        if(hit) {
            if(hitTicks == 3) {
                image = imageFlash;
                // This one-pixel shift happens once, on the fourth call after the hit.
                x--; y--;
            } else if(hitTicks >= 6) {
                hit = false;
                // The sprite stays dead until spawn revives it, and loadImage also resets width
                // and height.
                alive = false; hitTicks = 0; loadImage(); return;
            }
            hitTicks++;
        }
    }
    
    public void loadImage() {
        // Types 0 and 1 ignore direction, and any other type picks its image by the sign of
        // direction.
        if(type == 0) {
            image = imageIdle1;
        } else if(type == 1) {
            image = imageIdle2;
        } else if(direction == 0) {
            image = imageSide;
        } else if(direction > 0) {
            image = imageUp;
        } else {
            image = imageDown;
        }
        width = (byte)image.getWidth ();
        height = (byte)image.getHeight();
    }
    
    public void move() {
        // A hit sprite holds still while its flash plays.
        if(hit) return;
        y -= speed;
        if(direction == 1) {
            // Direction 1 shifts x by 8 - speed and direction -1 by speed - 8. At speed 10,
            // direction 1 moves 2 left, and at speed 5 it moves 3 right. Other directions leave x
            // unchanged.
            x -= speed-8;
        } else if(direction == -1) {
            x += speed-8;
        }
        // The sprite may leave the left or top edge by its full size before it dies.
        if(x < -width || x > GameScreen.screenWidth || y < -height || y > GameScreen.screenHeight) alive = false;
    }

    // Moves along the direction encoded in 'direction'; unknown codes leave the sprite in place
    public void applyDirection() {
        // Codes -4x move up-left and -3x up-right. Codes 3x move down-left and 4x down-right,
        // except 30 straight down and 40 straight up. Codes 50 and 60 move left and right. For the
        // last digit, 1 halves the x step and 3 halves the y step, while 2 halves both for
        // negative codes and neither for positive ones. Example: at speed 6, code -42 moves 3 left
        // and 3 up; at speed 1 every halved step is 0.
        switch(direction) {
            case     -43:
                     x -= speed;
                     y -= speed>>1; break;
            case     -42:
                     x -= speed>>1;
                     y -= speed>>1; break;
            case     -41:
                     x -= speed>>1;
                     y -= speed; break;
            case     -33:
                     x += speed;
                     y -= speed>>1; break;
            case     -32:
                     x += speed>>1;
                     y -= speed>>1; break;
            case     -31:
                     x += speed>>1;
                     y -= speed; break;
            case     30: y += speed;                  break;
            case     31:
                     x -= speed>>1;
                     y += speed; break;
            case     32:
                     x -= speed;
                     y += speed; break;
            case     33:
                     x -= speed;
                     y += speed>>1; break;
            case     40: y -= speed;                  break;
            case     41:
                     x += speed>>1;
                     y += speed; break;
            case     42:
                     x += speed;
                     y += speed; break;
            case     43:
                     x += speed;
                     y += speed>>1; break;
            case     50: x -= speed;                  break;
            case     60: x += speed;                  break;
            default: break;
            }

        // Above the screen, the sprite lives until it is twice its height past the top.
        if(x < -width || x > GameScreen.screenWidth || y < -(height<<1) || y > GameScreen.screenHeight) alive = false;
    }

    public void paintAndMove () {
        if(alive) {
            GameScreen.graphics.drawImage(image, x, y, 0);
            applyDirection();
        }
    }
    
    /**
     * The arguments are consecutive offset and length pairs within /r: 0 + 165 = 165 starts
     * imageIdle2, and 165 + 181 = 346 starts imageSide.
     */
    static Image imageIdle1 = GameScreen.loadPackedImage("/r", 0,165);
    static Image imageIdle2 = GameScreen.loadPackedImage("/r", 165,181);
    static Image imageSide = GameScreen.loadPackedImage("/r", 346,199);
    static Image imageUp = GameScreen.loadPackedImage("/r", 545,186);
    static Image imageDown = GameScreen.loadPackedImage("/r", 731,187);
    static Image imageBase = GameScreen.loadPackedImage("/r", 5751,88);
    static Image imageHit = GameScreen.loadPackedImage("/r", 9469,82);
    static Image imageFlash =GameScreen.loadPackedImage("/r", 9551,89);
    
    /**
     * Four groups of four values, passed whole to drawSprite together with clip.
     */
    static final short clipRegions[] =      //used for cropping the image to show a particular part of it
    {   
        33,  0, 3, 20,
28,  0, 5, 20,
18,  0, 10, 20,
0,  0, 18, 20,
        };
}
