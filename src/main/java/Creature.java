/*
 * A map object that is placed, animated, drawn and tested against other such objects and against
 * the tile map. loadState reads a position and a byte record, sets the kind flags, and sizes three
 * boxes around the anchor: a hit box that decides visibility, a body box that others touch, and a
 * trigger box this creature touches with. draw recomputes onScreen against a 320 by 240 camera
 * view. checkCollision, avoid, collectFrom, patrol and tickTimer therefore read the visibility
 * from the latest draw. patrol steps against 16-pixel tiles and can jump to scripts; monsters move
 * through trackTarget and updateChase and come back through updateRespawn, while flags live as
 * bits in static longs on GameCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature {

    /**
     * Counts half-frames: draw shows animSeq entry frameIndex >> 1, and advanceFrame wraps at
     * twice the sequence length, so each entry stays for two draws.
     */
    public byte frameIndex;
    /**
     * World pixel anchor to which every box offset and each drawn part offset is added; as shorts,
     * setX, setY and setPosition truncate larger ints.
     */
    public short posX, posY;
    public byte animIndex;
    /**
     * Set only by updateOnScreen, which runs at the start of draw; everything else reads the value
     * left by the last draw.
     */
    public boolean onScreen;
    /**
     * Kind bits from data[1]; several may be set, but loadState reads the extra bytes of one kind
     * only, in the order special, eventZone, npc, monster, chest, obstacle.
     */
    public boolean eventZone, inactive, obstacle, monster, npc, special, chest;
    /**
     * Pixels moved per axis in each steerToward call: 4 for special, 3 for monster, otherwise 0.
     */
    private byte speed;
    public byte actorId;
    /**
     * Bit index that hasFlag and setFlag use to pick a bit in totalScore or bestScore.
     */
    public byte flagIndex;
    /**
     * Chest contents stored from data[3], data[4] and data[5]; they stay -100 for other kinds.
     */
    public byte chestCategory, chestItem, chestCount;
    /**
     * Lowest questProgress at which an event zone fires; checkCollision sets it to 125 once the
     * zone fires.
     */
    private byte minQuest;
    public byte triggerId;
    /**
     * Respawn counter limit; updateRespawn compares tickCount with maxTicks << 4.
     */
    private int maxTicks;
    private int tickCount;
    /**
     * Monster motion state read by updateChase: 0 bounce patrol, 1 just caught by trackTarget, -1
     * walking back to the spawn point.
     */
    private byte chaseState;
    /**
     * Load position of a monster, used as the return target and the respawn point.
     */
    private int spawnX, spawnY;
    private byte enemyLevel;
    /**
     * Current per-call step of the bounce patrol; the sign flips each time the matching bounce
     * timer passes its range.
     */
    private byte velX, velY;
    /**
     * Number of patrol calls before the velocity on that axis reverses.
     */
    private byte rangeX, rangeY;
    private byte initVelX, initVelY;
    private byte bounceTimerX, bounceTimerY;
    /**
     * 0 up, 1 down, 2 left, 3 right, as read by patrol and avoid; it stays -1 until setDirection,
     * so neither walks nor pushes before then.
     */
    private byte direction;
    private Image sheet;
    /**
     * Per sprite region: entries 0 and 1 are the offsets used when flipping, and entries 2 and 3
     * give the sheet source position, all passed to drawImageRegionClipped.
     */
    private byte[][] frameRects;
    /**
     * partData[frame][part] holds {frameRects index, flip case, x offset, y offset}.
     */
    private byte[][][] partData;
    /**
     * animSeq[animIndex] lists partData frame numbers; the chest branch of loadState relies on the
     * entry after a chest's load animation.
     */
    private byte[][] animSeq;
    /**
     * updateOnScreen uses hitTop as the edge at the anchor line and hitBottom as the edge above
     * it, so the default box spans posY - 30 to posY and posX - 10 to posX + 10.
     */
    private short hitTop, hitLeft, hitRight, hitBottom;
    /**
     * The box others touch: the overlap tests use bodyBottom as the upper edge and bodyTop as the
     * lower one, e.g. the monster box spans posY - 36 to posY + 12.
     */
    private short bodyTop, bodyLeft, bodyRight, bodyBottom;
    /**
     * The box this creature touches with: trigTop is the upper edge and trigBottom the lower one,
     * e.g. the default box spans x - 7 to x + 7 and y - 7 to y + 2.
     */
    private short trigBottom, trigLeft, trigRight, trigTop;
    /**
     * Counts tickTimer calls made while the animation sits at frameIndex 0.
     */
    private int frameTicks;
    /**
     * World pixel edges of the trigger box, copied by patrol just before a walk method reads them.
     */
    private int wallLeft, wallTop, wallBottom, wallRight;

    /**
     * Starts a creature of no kind with the default boxes and -100 in every loaded byte field; the
     * image and the three tables are stored as the passed references, so copies share them.
     */
    public Creature(Image sheet, byte[][] frameRects, byte[][][] partData, byte[][] animSeq) {
        this.direction = -1;
        this.hitTop = 0;
        this.hitLeft = -10;
        this.hitRight = 10;
        this.hitBottom = -30;
        this.bodyTop = 0;
        this.bodyLeft = -6;
        this.bodyRight = 6;
        this.bodyBottom = -6;
        this.trigBottom = 2;
        this.trigLeft = -7;
        this.trigRight = 7;
        this.trigTop = -7;
        this.actorId = -100;
        this.flagIndex = -100;
        this.chestCategory = -100;
        this.chestItem = -100;
        this.chestCount = -100;
        this.minQuest = -100;
        this.triggerId = -100;
        this.chaseState = 0;
        this.onScreen = false;
        this.inactive = false;
        this.eventZone = false;
        this.obstacle = false;
        this.monster = false;
        this.npc = false;
        this.special = false;
        this.chest = false;
        this.frameIndex = 0;
        this.speed = 0;
        this.posX = 0;
        this.posY = 0;
        this.animIndex = 0;
        this.sheet = sheet;
        this.frameRects = frameRects;
        this.partData = partData;
        this.animSeq = animSeq;
    }

    /**
     * position supplies the anchor and data the record: data[0] is the animation, data[1] the kind
     * bits, and from data[2] on the bytes of the chosen kind. A creature with none of the tested
     * bits keeps the constructor boxes.
     */
    public final void loadState(short[] position, byte[] data) {
        this.posX = position[0];
        this.posY = position[1];
        this.animIndex = data[0];
        // data[1] holds the kind bits of this creature
        short flags = MathUtil.toUnsigned(data[1]);
        this.eventZone = (flags & 2) != 0;
        this.inactive = (flags & 4) != 0;
        this.obstacle = (flags & 8) != 0;
        this.monster = (flags & 16) != 0;
        this.npc = (flags & 32) != 0;
        this.special = (flags & 64) != 0;
        this.chest = (flags & 128) != 0;
        // Special: data[2] is actorId, with speed 4 and a slightly smaller body and trigger box
        // than an npc.
        if (this.special) {
            this.actorId = data[2];
            this.speed = 4;
            this.bodyTop = 1;
            this.bodyLeft = -5;
            this.bodyRight = 5;
            this.bodyBottom = -6;
            this.trigBottom = 0;
            this.trigLeft = -6;
            this.trigRight = 6;
            this.trigTop = -6;
            this.hitTop = 0;
            this.hitLeft = -10;
            this.hitRight = 10;
            this.hitBottom = -35;
        } else if (this.eventZone) {
            // Event zones start inactive, so updateOnScreen never shows them until setActive is
            // called; their body box is read as 16-bit values from pairs of bytes.
            this.inactive = true;
            // Event zone layout: data[2] minQuest, data[3] triggerId, data[4] to data[11] the body
            // box as four byte pairs in the order top, left, right, bottom.
            this.minQuest = data[2];
            this.triggerId = data[3];
            this.bodyTop = (short)MathUtil.pack(data[4], data[5]);
            this.bodyLeft = (short)MathUtil.pack(data[6], data[7]);
            this.bodyRight = (short)MathUtil.pack(data[8], data[9]);
            this.bodyBottom = (short)MathUtil.pack(data[10], data[11]);
        } else if (this.npc) {
            // Npc: data[2] is actorId; the body box is 24 pixels wide around the anchor.
            this.actorId = data[2];
            this.bodyTop = 4;
            this.bodyLeft = -12;
            this.bodyRight = 12;
            this.bodyBottom = -12;
            this.trigBottom = 0;
            this.trigLeft = -8;
            this.trigRight = 8;
            this.trigTop = -8;
            this.hitTop = 0;
            this.hitLeft = -10;
            this.hitRight = 10;
            this.hitBottom = -35;
        } else if (this.monster) {
            // Monster layout: data[2] enemyLevel, data[3] and data[4] the starting velocity,
            // data[5] and data[6] the bounce ranges; the load position becomes the spawn point.
            this.spawnX = position[0];
            this.spawnY = position[1];
            this.enemyLevel = data[2];
            this.maxTicks = 8;
            this.initVelX = this.velX = data[3];
            this.initVelY = this.velY = data[4];
            this.rangeX = data[5];
            this.rangeY = data[6];
            this.tickCount = 0;
            this.speed = 3;
            this.chaseState = 0;
            this.bodyTop = 12;
            this.bodyLeft = -24;
            this.bodyRight = 24;
            this.bodyBottom = -36;
            this.trigBottom = 0;
            this.trigLeft = -8;
            this.trigRight = 8;
            this.trigTop = -16;
            this.hitTop = 0;
            this.hitLeft = -15;
            this.hitRight = 15;
            this.hitBottom = -30;
        } else if (this.chest) {
            // Chest layout: data[2] flagIndex, then category, item and count.
            this.flagIndex = data[2];
            this.chestCategory = data[3];
            this.chestItem = data[4];
            this.chestCount = data[5];
            // A chest whose flag is already set starts on the next animation, so animSeq
            // must hold that following entry.
            if (this.hasFlag()) {
                ++this.animIndex;
            }

            this.bodyTop = 5;
            this.bodyLeft = -12;
            this.bodyRight = 12;
            this.bodyBottom = -12;
            this.trigBottom = 0;
            this.trigLeft = -7;
            this.trigRight = 7;
            this.trigTop = -7;
            this.hitTop = 0;
            this.hitLeft = -10;
            this.hitRight = 10;
            this.hitBottom = -30;
        } else if (this.obstacle) {
            // Obstacles get a zero body box, so their extent comes only from the trigger and hit
            // boxes chosen by data[2].
            this.bodyTop = 0;
            this.bodyLeft = 0;
            this.bodyRight = 0;
            this.bodyBottom = 0;
            // The obstacle type byte picks the trigger and hit box sizes; unknown values leave a
            // zero-size trigger box, which avoid skips.
            switch (data[2]) {
                case 1:
                    this.trigBottom = 0;
                    this.trigLeft = -12;
                    this.trigRight = 12;
                    this.trigTop = -7;
                    this.hitTop = 0;
                    this.hitLeft = -20;
                    this.hitRight = 20;
                    this.hitBottom = -60;
                    break;
                case 2:
                    this.trigBottom = 0;
                    this.trigLeft = -16;
                    this.trigRight = 16;
                    this.trigTop = -15;
                    this.hitTop = 0;
                    this.hitLeft = -23;
                    this.hitRight = 23;
                    this.hitBottom = -60;
                    break;
                case 3:
                    this.trigBottom = 0;
                    this.trigLeft = -8;
                    this.trigRight = 8;
                    this.trigTop = -10;
                    this.hitTop = 0;
                    this.hitLeft = -23;
                    this.hitRight = 23;
                    this.hitBottom = -60;
                    break;
                case 4:
                    this.trigBottom = 0;
                    this.trigLeft = -24;
                    this.trigRight = 24;
                    this.trigTop = -32;
                    this.hitTop = 0;
                    this.hitLeft = -30;
                    this.hitRight = 30;
                    this.hitBottom = -60;
                    break;
                case 5:
                    this.trigBottom = 0;
                    this.trigLeft = -50;
                    this.trigRight = 50;
                    this.trigTop = -32;
                    this.hitTop = 0;
                    this.hitLeft = -40;
                    this.hitRight = 40;
                    this.hitBottom = -60;
                    break;
                default:
                    this.trigBottom = 0;
                    this.trigLeft = 0;
                    this.trigRight = 0;
                    this.trigTop = 0;
                    this.hitTop = 0;
                    this.hitLeft = -12;
                    this.hitRight = 12;
                    this.hitBottom = -60;
            }
        }

    }

    /**
     * Builds a fresh creature that shares only the image and tables of other; position, kind and
     * boxes come back as constructor defaults until loadState runs.
     */
    public static Creature copy(Creature other) {
        return new Creature(other.sheet, other.frameRects, other.partData, other.animSeq);
    }

    /**
     * Visible when not inactive and the hit box overlaps the 320 by 240 view at the camera.
     * Example: camera x 0, posX 330, hitLeft -10 gives a left edge of 320, which is still within
     * the view, so the creature counts as on screen.
     */
    private void updateOnScreen() {
        boolean visible;
        if (!this.inactive && this.hitRight + this.posX >= TileMap.getCameraX() && this.hitLeft + this.posX <= TileMap.getCameraX() + 320 && this.hitTop + this.posY >= TileMap.getCameraY() && this.hitBottom + this.posY <= TileMap.getCameraY() + 240) {
            visible = true;
        } else {
            visible = false;
        }

        this.onScreen = visible;
    }

    /**
     * Also restarts the animation, so the new animation always begins at its first entry with a
     * cleared tick count.
     */
    public final void setPosition(int x, int y, byte anim) {
        this.posX = (short)x;
        this.posY = (short)y;
        this.resetAnimation(anim);
    }

    private int offsetX(int dx) {
        return this.posX + dx;
    }

    private int offsetY(int dy) {
        return this.posY + dy;
    }

    /**
     * Also copies the direction into GameCanvas.lastDirection, so the static value follows
     * whichever creature was turned last.
     */
    public final void setDirection(byte dir) {
        GameCanvas.lastDirection = dir;
        this.direction = dir;
    }

    /**
     * Indexes 63 and above read bestScore and lower ones read totalScore. A long shift uses only
     * the low six bits, so flagIndex 70 tests bit 6 of bestScore and flagIndex 5 tests bit 5 of
     * totalScore.
     */
    public final boolean hasFlag() {
        boolean set;
        if (this.flagIndex > 62) {
            if ((GameCanvas.bestScore & 1L << this.flagIndex) != 0L) {
                set = true;
            } else {
                set = false;
            }
        } else if ((GameCanvas.totalScore & 1L << this.flagIndex) != 0L) {
            set = true;
        } else {
            set = false;
        }

        return set;
    }

    /**
     * Sets the bit that hasFlag reads for the same index; no call here clears one.
     */
    public static void setFlag(int index) {
        if (index > 62) {
            GameCanvas.bestScore |= 1L << index;
        } else {
            GameCanvas.totalScore |= 1L << index;
        }
    }

    private boolean isBitClear() {
        boolean clear;
        // triggerId is a bit index into achievementFlags; with the default -100 the long shift uses only
        // the low six bits, giving bit 28.
        if ((GameCanvas.achievementFlags & 1L << this.triggerId) == 0L) {
            clear = true;
        } else {
            clear = false;
        }

        return clear;
    }

    public final void setX(int x) {
        this.posX = (short)x;
    }

    public final void setY(int y) {
        this.posY = (short)y;
    }

    public final void resetAnimation(byte anim) {
        this.frameIndex = 0;
        this.frameTicks = 0;
        this.animIndex = anim;
    }

    public final void moveX(int dx) {
        this.posX += dx;
    }

    public final void moveY(int dy) {
        this.posY += dy;
    }

    /**
     * False while GameCanvas.checkKeyC() returns true, even for a creature that is not inactive.
     */
    public final boolean isActive() {
        boolean active;
        if (!GameCanvas.checkKeyC() && !this.inactive) {
            active = true;
        } else {
            active = false;
        }

        return active;
    }

    public final void setActive(boolean active) {
        this.inactive = !active;
    }

    private void advanceFrame() {
        // each animation frame is shown for two ticks
        ++this.frameIndex;
        // Example: a sequence of 3 entries lets frameIndex run 0 to 5, shown as entries 0, 0, 1,
        // 1, 2, 2.
        if (this.frameIndex >= this.animSeq[this.animIndex].length << 1) {
            this.frameIndex = 0;
        }

    }

    /**
     * Returns true once every ticks counted calls. A call counts only while on screen and at
     * frameIndex 0, so an animation that cycles slowly slows the timer as well.
     */
    public final boolean tickTimer(int ticks) {
        if (this.onScreen && this.frameIndex == 0) {
            ++this.frameTicks;
            if (this.frameTicks >= ticks) {
                this.frameTicks = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Each part is placed at anchor plus its offset minus the camera position, then flipped by its
     * case value; frameIndex moves on only when the creature was drawn.
     */
    public final void draw(Graphics g) {
        this.updateOnScreen();
        if (this.onScreen) {
            // The half-frame counter picks the sequence entry, and that entry picks the partData
            // frame.
            short frame = MathUtil.toUnsigned(this.animSeq[this.animIndex][this.frameIndex >> 1]);
            int partCount = this.partData[frame].length;

            for (int part = 0; part < partCount; ++part) {
                int x = this.posX + this.partData[frame][part][2] - TileMap.getCameraX();
                int y = this.posY + this.partData[frame][part][3] - TileMap.getCameraY();
                // vertical / horizontal flip flags
                int transform = 0;
                // Case 1 moves the part up by frameRects entry 0, case 2 moves it left by entry 1,
                // and case 3 does both with 24576, the sum of the other two values. Any other case
                // draws unflipped.
                switch (this.partData[frame][part][1]) {
                    case 1:
                        transform = 16384;
                        y -= this.frameRects[this.partData[frame][part][0]][0];
                        break;
                    case 2:
                        transform = 8192;
                        x -= this.frameRects[this.partData[frame][part][0]][1];
                        break;
                    case 3:
                        transform = 24576;
                        x -= this.frameRects[this.partData[frame][part][0]][1];
                        y -= this.frameRects[this.partData[frame][part][0]][0];
                }

                // Entries 2 and 3 go through MathUtil.toUnsigned and entries 1 and 0 are passed as
                // stored, followed by the flip value and the screen position.
                DrawUtil.drawImageRegionClipped(g, this.sheet, MathUtil.toUnsigned(this.frameRects[this.partData[frame][part][0]][2]), MathUtil.toUnsigned(this.frameRects[this.partData[frame][part][0]][3]), this.frameRects[this.partData[frame][part][0]][1], this.frameRects[this.partData[frame][part][0]][0], transform, x, y);
            }

            // Advancing after drawing makes the next draw show the next half-frame.
            this.advanceFrame();
        }

    }

    public final int checkCollision(Creature other) {
        // Off-screen creatures are skipped unless they are event zones, which start hidden;
        // monster, special and obstacle kinds never report contact here.
        if (!other.onScreen && !other.eventZone) {
            return -1;
        } else if (!other.monster && !other.special && !other.obstacle) {
            // Tests this trigger box against the other body box with strict edges. Example: this
            // at (100,100) with the default box covers x 93 to 107 and y 93 to 102; an npc at
            // (115,100) covers x 103 to 127 and y 88 to 104, so they overlap and 32 is returned.
            if (other.offsetX(other.bodyLeft) < this.offsetX(this.trigRight) && other.offsetY(other.bodyBottom) < this.offsetY(this.trigBottom) && other.offsetX(other.bodyRight) > this.offsetX(this.trigLeft) && other.offsetY(other.bodyTop) > this.offsetY(this.trigTop)) {
                // Return codes match the kind bits from loadState: 2 eventZone, 32 npc,
                // 128 chest; -1 means no contact. A creature that is both npc and chest
                // reports 32.
                if (other.eventZone) {
                    // A zone fires only once questProgress reaches its minQuest and its
                    // achievementFlags bit is still clear; setting minQuest to 125 afterwards
                    // stops it firing again.
                    if (GameCanvas.questProgress >= other.minQuest && other.isBitClear()) {
                        other.minQuest = 125;
                        return 2;
                    }
                } else {
                    if (other.npc) {
                        return 32;
                    }

                    if (other.chest) {
                        return 128;
                    }
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns true only when this trigger box overlaps the monster's body box; the monster is then
     * stepped toward this anchor. Visibility and the inactive flag are not tested here.
     */
    public final boolean trackTarget(Creature other) {
        boolean caught = false;
        if (!other.monster) {
            return false;
        } else if (other.offsetX(other.bodyLeft) < this.offsetX(this.trigRight) && other.offsetY(other.bodyBottom) < this.offsetY(this.trigBottom) && other.offsetX(other.bodyRight) > this.offsetX(this.trigLeft) && other.offsetY(other.bodyTop) > this.offsetY(this.trigTop)) {
            // State 1 makes the next call without contact switch the monster to returning, through
            // updateChase.
            other.chaseState = 1;
            other.steerToward(this.posX, this.posY);
            caught = true;
            return caught;
        } else {
            // Without contact the monster keeps its patrol or return movement, so calling
            // this once per update drives its motion.
            other.updateChase();
            return false;
        }
    }

    /**
     * Moves this creature out of another visible creature that is neither a monster nor an event
     * zone, using both trigger boxes and the current direction; direction -1 leaves it in place.
     */
    public final void avoid(Creature other) {
        if (other.onScreen) {
            if (!other.monster && !other.eventZone) {
                int myLeft = this.offsetX(this.trigLeft);
                int myTop = this.offsetY(this.trigTop);
                int myRight = this.offsetX(this.trigRight);
                int myBottom = this.offsetY(this.trigBottom);
                int otherLeft = other.offsetX(other.trigLeft);
                int otherTop = other.offsetY(other.trigTop);
                int otherRight = other.offsetX(other.trigRight);
                int otherBottom = other.offsetY(other.trigBottom);
                // A creature whose trigger box is a single point, e.g. an obstacle loaded
                // with an unknown type, never blocks movement.
                if (otherLeft == otherRight && otherTop == otherBottom) {
                    return;
                }

                if (otherLeft < myRight && otherTop < myBottom && otherRight > myLeft && otherBottom > myTop) {
                    // push back out against the direction of movement
                    switch (this.direction) {
                        case 0:
                            // Moving up: places this top edge 2 pixels below the other bottom
                            // edge. Example: otherBottom 50 and trigTop -7 give posY 59, so the
                            // top edge is at 52.
                            this.setY(otherBottom - this.trigTop + 2);
                            break;
                        case 1:
                            this.setY(otherTop - this.trigBottom - 2);
                            break;
                        case 2:
                            this.setX(otherRight - this.trigLeft + 2);
                            break;
                        case 3:
                            this.setX(otherLeft - this.trigRight - 2);
                            break;
                        default:
                            break;
                    }

                    return;
                }
            }

        }
    }

    /**
     * Tests the monster's trigger box against this body box and needs the monster to be on screen,
     * unlike trackTarget.
     */
    public final boolean collectFrom(Creature other) {
        if (!other.monster) {
            return false;
        } else if (!other.onScreen) {
            return false;
        } else if (other.offsetX(other.trigLeft) < this.offsetX(this.bodyRight) && other.offsetY(other.trigTop) < this.offsetY(this.bodyTop) && other.offsetX(other.trigRight) > this.offsetX(this.bodyLeft) && other.offsetY(other.trigBottom) > this.offsetY(this.bodyBottom)) {
            // Reports the touched creature's enemyLevel to the screen through a static field; the
            // caller acts on the true result.
            BattleScreen.baseLevel = other.enemyLevel;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when off screen; otherwise the result of the walk method for the current
     * direction. Direction -1 gives false.
     */
    public final boolean patrol(int step) {
        if (!this.onScreen) {
            return false;
        } else {
            // The walk and turn methods read these edges, so they must be copied before the
            // dispatch below.
            this.wallLeft = this.offsetX(this.trigLeft);
            this.wallTop = this.offsetY(this.trigTop);
            this.wallRight = this.offsetX(this.trigRight);
            this.wallBottom = this.offsetY(this.trigBottom);
            boolean moved = false;
            switch (this.direction) {
                case 0:
                    moved = this.walkUp(step);
                    break;
                case 1:
                    moved = this.walkDown(step);
                    break;
                case 2:
                    moved = this.walkLeft(step);
                    break;
                case 3:
                    moved = this.walkRight(step);
            }

            return moved;
        }
    }

    /**
     * Returns false when the step stays inside the current tile row or the tiles above do not stop
     * it. When a stop applies, it moves the creature itself and returns true.
     */
    private boolean walkUp(int step) {
        int row = this.wallTop >> 4;
        int col = this.posX >> 4;
        int gap;
        // True when the top edge moved up by step would reach row*16 or above. Example: wallTop 35
        // (row 2) and step 4 give gap -2, which is greater than -4. moveY(gap) then leaves the top
        // edge at 33.
        if ((gap = row * 16 - this.wallTop + 1) > -step) {
            byte tile = 0;
            // tiles above 8 are triggers
            if ((tile = TileMap.getTile(col, row - 1)) > 8) {
                this.moveY(gap);
                if (GameCanvas.cloudMode) {
                    // In cloudMode the direction byte, 0 here, goes to BattleState before the
                    // script jump.
                    BattleState.addToLineup((byte)0);
                }

                ScriptRunner.jumpToTrigger(tile);
                return true;
            }

            if (!GameCanvas.cloudMode) {
                int edgeCol = this.wallLeft >> 4;
                // Tile values -2, 0, 3, 6 and 7 above stop upward movement; the creature snaps to
                // the edge and may slide sideways around a corner.
                if (tile == -2 || tile == 0 || tile == 3 || tile == 6 || tile == 7) {
                    this.moveY(gap);
                    this.turnAtUpperWall(col, row);
                    return true;
                }

                // When the trigger box spans two columns, the tile above its other column is
                // checked. If that tile stops movement, the box is pulled fully into the anchor's
                // column.
                if (edgeCol != this.wallRight >> 4) {
                    byte side;
                    if (col == edgeCol) {
                        if ((side = TileMap.getTile(col + 1, row - 1)) != -2 && side != 0 && side != 3 && side != 6 && side != 7 && side != 2 && side != 5) {
                            return false;
                        }

                        this.moveY(gap);
                        // Leaves the right edge on the last pixel of column col. Example: col 5
                        // and wallRight 98 give a shift of -3, so wallRight becomes 95.
                        this.moveX((col + 1 << 4) - this.wallRight - 1);
                        return true;
                    }

                    if ((side = TileMap.getTile(col - 1, row - 1)) != -2 && side != 0 && side != 3 && side != 6 && side != 7 && side != 4 && side != 8) {
                        return false;
                    }

                    this.moveY(gap);
                    // Leaves the left edge one pixel inside column col. Example: col 5 and
                    // wallLeft 78 give a shift of 3, so wallLeft becomes 81.
                    this.moveX((col << 4) - this.wallLeft + 1);
                    return true;
                }
            } else if (tile == -2) {
                this.moveY(gap);
                return true;
            }
        }

        return false;
    }

    /**
     * The right side takes priority: when the tile to the right is -1, 3, 4 or 7 and the one above
     * it is -1, 1, 2, 4, 5 or 8, the creature shifts 4 pixels right. Otherwise the mirrored test
     * on the left may shift it 4 pixels left, or nothing moves.
     */
    private void turnAtUpperWall(int col, int row) {
        byte upperRight = TileMap.getTile(col + 1, row - 1);
        byte right;
        if ((right = TileMap.getTile(col + 1, row)) != -1 && right != 3 && right != 4 && right != 7 || upperRight != -1 && upperRight != 1 && upperRight != 2 && upperRight != 4 && upperRight != 5 && upperRight != 8) {
            byte upperLeft = TileMap.getTile(col - 1, row - 1);
            byte left;
            if ((left = TileMap.getTile(col - 1, row)) != -1 && left != 3 && left != 2 && left != 6 || upperLeft != -1 && upperLeft != 1 && upperLeft != 2 && upperLeft != 4 && upperLeft != 5 && upperLeft != 8) {
                return;
            }

            this.moveX(-4);
            // The camera follows only when the creature comes within 60 pixels of either side of
            // the 320-pixel view.
            if (this.posX - TileMap.getCameraX() < 60) {
                TileMap.moveCameraX(-4);
            }
        } else {
            this.moveX(4);
            if (this.posX - TileMap.getCameraX() > 260) {
                TileMap.moveCameraX(4);
            }
        }

    }

    /**
     * The mirror of walkUp for the bottom edge, with the stopping sets taken from the row below.
     */
    private boolean walkDown(int step) {
        int row = this.wallBottom >> 4;
        int col = this.posX >> 4;
        int gap;
        // True when the bottom edge moved down by step would reach the next row. Example:
        // wallBottom 45 and step 4 give gap 2, which is less than 4, and the snap leaves
        // wallBottom at 47.
        if ((gap = (row + 1) * 16 - this.wallBottom - 1) < step) {
            byte tile = 0;
            if ((tile = TileMap.getTile(col, row + 1)) > 8) {
                this.moveY(gap);
                if (GameCanvas.cloudMode) {
                    BattleState.addToLineup((byte)1);
                }

                ScriptRunner.jumpToTrigger(tile);
                return true;
            }

            if (!GameCanvas.cloudMode) {
                int edgeCol = this.wallLeft >> 4;
                // Tile values -2, 0, 1, 5 and 8 below stop downward movement.
                if (tile == -2 || tile == 0 || tile == 1 || tile == 5 || tile == 8) {
                    this.moveY(gap);
                    this.turnAtLowerWall(col, row);
                    return true;
                }

                if (edgeCol != this.wallRight >> 4) {
                    byte side;
                    if (col == edgeCol) {
                        if ((side = TileMap.getTile(col + 1, row + 1)) != -2 && side != 0 && side != 1 && side != 5 && side != 8 && side != 2 && side != 6) {
                            return false;
                        }

                        this.moveY(gap);
                        this.moveX((col + 1 << 4) - this.wallRight - 1);
                        return true;
                    }

                    if ((side = TileMap.getTile(col - 1, row + 1)) != -2 && side != 0 && side != 1 && side != 5 && side != 8 && side != 4 && side != 7) {
                        return false;
                    }

                    this.moveY(gap);
                    this.moveX((col << 4) - this.wallLeft + 1);
                    return true;
                }
            } else if (tile == -2) {
                this.moveY(gap);
                return true;
            }
        }

        return false;
    }

    /**
     * Same priority and 4-pixel shift as turnAtUpperWall, tested against the tiles beside and
     * below.
     */
    private void turnAtLowerWall(int col, int row) {
        byte lowerRight = TileMap.getTile(col + 1, row + 1);
        byte right;
        if ((right = TileMap.getTile(col + 1, row)) != -1 && right != 1 && right != 4 && right != 8 || lowerRight != -1 && lowerRight != 3 && lowerRight != 2 && lowerRight != 4 && lowerRight != 6 && lowerRight != 7) {
            byte lowerLeft = TileMap.getTile(col - 1, row + 1);
            byte left;
            if ((left = TileMap.getTile(col - 1, row)) != -1 && left != 1 && left != 2 && left != 5 || lowerLeft != -1 && lowerLeft != 3 && lowerLeft != 2 && lowerLeft != 4 && lowerLeft != 6 && lowerLeft != 7) {
                return;
            }

            this.moveX(-4);
            if (this.posX - TileMap.getCameraX() < 60) {
                TileMap.moveCameraX(-4);
            }
        } else {
            this.moveX(4);
            if (this.posX - TileMap.getCameraX() > 260) {
                TileMap.moveCameraX(4);
            }
        }

    }

    /**
     * Works on columns: the row comes from posY, and the box is moved vertically when it spans two
     * rows.
     */
    private boolean walkLeft(int step) {
        int col = this.wallLeft >> 4;
        int row = this.posY >> 4;
        int gap;
        // True when the left edge moved by step would reach col*16 or less. The snap leaves
        // wallLeft at col*16 + 1.
        if ((gap = col * 16 - this.wallLeft + 1) > -step) {
            byte tile = 0;
            if ((tile = TileMap.getTile(col - 1, row)) > 8) {
                this.moveX(gap);
                if (GameCanvas.cloudMode) {
                    BattleState.addToLineup((byte)2);
                }

                ScriptRunner.jumpToTrigger(tile);
                return true;
            }

            if (!GameCanvas.cloudMode) {
                int edgeRow = this.wallTop >> 4;
                if (tile == -2 || tile == 0 || tile == 4 || tile == 8 || tile == 7) {
                    this.moveX(gap);
                    this.turnAtLeftWall(col, row);
                    return true;
                }

                if (edgeRow != this.wallBottom >> 4) {
                    byte side;
                    if (row == edgeRow) {
                        if ((side = TileMap.getTile(col - 1, row + 1)) != -2 && side != 0 && side != 4 && side != 8 && side != 7 && side != 1 && side != 5) {
                            return false;
                        }

                        this.moveX(gap);
                        this.moveY((row + 1 << 4) - this.wallBottom - 1);
                        return true;
                    }

                    if ((side = TileMap.getTile(col - 1, row - 1)) != -2 && side != 0 && side != 4 && side != 8 && side != 7 && side != 3 && side != 6) {
                        return false;
                    }

                    this.moveX(gap);
                    // Puts the top edge exactly on row*16, the first pixel of the anchor's row.
                    this.moveY((row << 4) - this.wallTop);
                    return true;
                }
            } else if (tile == -2) {
                this.moveX(gap);
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers a 4-pixel shift down, then up. The camera scrolls only within 100 pixels of the top
     * or beyond 160 of the 240-pixel view.
     */
    private void turnAtLeftWall(int col, int row) {
        byte lowerLeft = TileMap.getTile(col - 1, row + 1);
        byte below;
        if ((below = TileMap.getTile(col, row + 1)) != -1 && below != 3 && below != 4 && below != 7 || lowerLeft != -1 && lowerLeft != 1 && lowerLeft != 2 && lowerLeft != 3 && lowerLeft != 5 && lowerLeft != 6) {
            byte upperLeft = TileMap.getTile(col - 1, row - 1);
            byte above;
            if ((above = TileMap.getTile(col, row - 1)) != -1 && above != 1 && above != 4 && above != 8 || upperLeft != -1 && upperLeft != 1 && upperLeft != 2 && upperLeft != 3 && upperLeft != 5 && upperLeft != 6) {
                return;
            }

            this.moveY(-4);
            if (this.posY - TileMap.getCameraY() < 100) {
                TileMap.moveCameraY(-4);
            }
        } else {
            this.moveY(4);
            if (this.posY - TileMap.getCameraY() > 160) {
                TileMap.moveCameraY(4);
            }
        }

    }

    /**
     * Mirror of walkLeft: a stop snaps wallRight to (col+1)*16 - 1, and tile values -2, 0, 2, 5
     * and 6 to the right stop movement.
     */
    private boolean walkRight(int step) {
        int col = this.wallRight >> 4;
        int row = this.posY >> 4;
        int gap;
        if ((gap = (col + 1) * 16 - this.wallRight - 1) < step) {
            byte tile = 0;
            if ((tile = TileMap.getTile(col + 1, row)) > 8) {
                this.moveX(gap);
                if (GameCanvas.cloudMode) {
                    BattleState.addToLineup((byte)3);
                }

                ScriptRunner.jumpToTrigger(tile);
                return true;
            }

            if (!GameCanvas.cloudMode) {
                int edgeRow = this.wallTop >> 4;
                if (tile == -2 || tile == 0 || tile == 2 || tile == 5 || tile == 6) {
                    this.moveX(gap);
                    this.turnAtRightWall(col, row);
                    return true;
                }

                if (edgeRow != this.wallBottom >> 4) {
                    byte side;
                    if (row == edgeRow) {
                        if ((side = TileMap.getTile(col + 1, row + 1)) != -2 && side != 0 && side != 2 && side != 5 && side != 6 && side != 1 && side != 8) {
                            return false;
                        }

                        this.moveX(gap);
                        this.moveY((row + 1 << 4) - this.wallBottom - 1);
                        return true;
                    }

                    if ((side = TileMap.getTile(col + 1, row - 1)) != -2 && side != 0 && side != 2 && side != 5 && side != 6 && side != 3 && side != 7) {
                        return false;
                    }

                    this.moveX(gap);
                    this.moveY((row << 4) - this.wallTop);
                    return true;
                }
            } else if (tile == -2) {
                this.moveX(gap);
                return true;
            }
        }

        return false;
    }

    /**
     * Same vertical preference and camera limits as turnAtLeftWall, tested against the tiles to
     * the right.
     */
    private void turnAtRightWall(int col, int row) {
        byte lowerRight = TileMap.getTile(col + 1, row + 1);
        byte below;
        if ((below = TileMap.getTile(col, row + 1)) != -1 && below != 3 && below != 2 && below != 6 || lowerRight != -1 && lowerRight != 1 && lowerRight != 3 && lowerRight != 4 && lowerRight != 7 && lowerRight != 8) {
            byte upperRight = TileMap.getTile(col + 1, row - 1);
            byte above;
            if ((above = TileMap.getTile(col, row - 1)) != -1 && above != 1 && above != 2 && above != 5 || upperRight != -1 && upperRight != 1 && upperRight != 3 && upperRight != 4 && upperRight != 7 && upperRight != 8) {
                return;
            }

            this.moveY(-4);
            if (this.posY - TileMap.getCameraY() < 100) {
                TileMap.moveCameraY(-4);
            }
        } else {
            this.moveY(4);
            if (this.posY - TileMap.getCameraY() > 160) {
                TileMap.moveCameraY(4);
            }
        }

    }

    /**
     * Each axis moves by speed toward the target without clamping, so the anchor can pass the
     * target by up to speed - 1. Example with speed 3, from x 10 to 0: 7, 4, 1, and at 1 the
     * method returns false.
     */
    private boolean steerToward(int targetX, int targetY) {
        if (this.posX > targetX) {
            this.moveX(-this.speed);
        } else if (this.posX < targetX) {
            this.moveX(this.speed);
        }

        if (this.posY > targetY) {
            this.moveY(-this.speed);
        } else if (this.posY < targetY) {
            this.moveY(this.speed);
        }

        // true while still farther than 3 pixels from the target
        return Math.abs(this.posX - targetX) >= 3 || Math.abs(this.posY - targetY) >= 3;
    }

    /**
     * Called only from trackTarget when there is no contact; state 1 passes to -1 on its first
     * call, and the return ends once steerToward reports arrival.
     */
    private void updateChase() {
        switch (this.chaseState) {
            case -1:
                if (!this.steerToward(this.spawnX, this.spawnY)) {
                    this.chaseState = 0;
                    this.velX = this.initVelX;
                    this.velY = this.initVelY;
                    this.bounceTimerX = 0;
                    this.bounceTimerY = 0;
                }
                break;
            case 0:
                // Example: velX 2 and rangeX 10 give 11 moves of 2 pixels before the sign flips,
                // so the monster swings between its start and 22 pixels to one side.
                if (this.velX != 0) {
                    ++this.bounceTimerX;
                    this.moveX(this.velX);
                    if (this.bounceTimerX > this.rangeX) {
                        this.bounceTimerX = 0;
                        this.velX = (byte)(-this.velX);
                    }
                }

                if (this.velY != 0) {
                    ++this.bounceTimerY;
                    this.moveY(this.velY);
                    if (this.bounceTimerY > this.rangeY) {
                        this.bounceTimerY = 0;
                        this.velY = (byte)(-this.velY);
                    }
                }
                break;
            case 1:
                this.chaseState = -1;
        }

    }

    /**
     * Only a monster made inactive elsewhere, for example through setActive(false), counts toward
     * respawn; the reset leaves chaseState as it was.
     */
    public final void updateRespawn() {
        if (this.inactive && this.monster) {
            ++this.tickCount;
            // maxTicks is 8, so a monster stays inactive for 129 updates before it
            // reappears at its spawn point with its starting velocity.
            if (this.tickCount > this.maxTicks << 4) {
                this.tickCount = 0;
                this.inactive = false;
                this.setX(this.spawnX);
                this.setY(this.spawnY);
                this.velX = this.initVelX;
                this.velY = this.initVelY;
                this.bounceTimerX = 0;
                this.bounceTimerY = 0;
            }
        }

    }
}
