/*
 * Static drawing helpers for a 320x240 MIDP screen. They cover the battle-world draw order with a
 * drifting particle cloud, bordered bars, boxes and buttons built from corner-less rectangles,
 * bitmap digit strings cut from image strips, and image-region drawing with optional flips through
 * DirectGraphics. Image regions are drawn by clipping the Graphics to the destination rectangle
 * and drawing the whole source image offset so the wanted region lands inside the clip. That
 * leaves the clip narrowed, which is why the shape helpers call resetClip first. Particle state is
 * kept in world coordinates and advances one step per drawWorld call in cloud mode. The
 * experience, stat and gauge helpers read BattleState arrays for the given member index.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    // per particle: life, x, y, two colour indices, x speed, y speed
    private static int[][] particles = new int[100][7];
    // per digit size: glyph width, glyph height, advance
    public static final byte[][] glyphMetrics = {{17, 18, 15}, {9, 15, 8}, {6, 7, 5}};

    /**
     * In cloudMode, the particles are drawn between the sorted actors and the lineup actors. The
     * focus actor is drawn last so it appears above the rest.
     */
    public static void drawWorld(Graphics graphics) {
        // Hit and marker effects are drawn after the actors in both modes, so they always sit on
        // top.
        int index;
        if(GameCanvas.cloudMode) {
            for(index = 0; index < BattleField.actorCount; ++index) {
                BattleField.actors[BattleField.actorOrder[index]].draw(graphics);
            }

            // Drawing the particles also advances them, so the cloud only moves while cloudMode is
            // on and drawWorld is called.
            drawParticles(graphics);

            for(index = 0; index <= BattleState.lastLineupIndex; ++index) {
                BattleField.actors[index].draw(graphics);
            }

            BattleField.soloActor.draw(graphics);
        } else {
            for(index = 0; index < BattleField.actorCount; ++index) {
                BattleField.actors[BattleField.actorOrder[index]].draw(graphics);
            }
        }

        BattleField.hitEffect.draw(graphics);
        BattleField.markerEffect.draw(graphics);
    }

    public static void initParticles() {
        for(int index = 0; index < 100; ++index) {
            resetParticle(index);
        }

    }

    /**
     * Respawns near the focus actor, 20 to 50 pixels above it. This needs BattleField.soloActor
     * to be set before initParticles.
     */
    private static void resetParticle(int index) {
        // Slot layout: life in ticks, world x and y, the two indices into Theme.zoneGradients,
        // then x and y speed in pixels per tick. The position is stored in world space;
        // drawParticles subtracts the camera.
        particles[index][0] = MathUtil.randomRange(5, 30);
        particles[index][1] = BattleField.soloActor.posX + MathUtil.randomRange(-15, 15);
        particles[index][2] = BattleField.soloActor.posY + MathUtil.randomRange(-50, -20);
        particles[index][3] = MathUtil.randomRange(0, 2);
        particles[index][4] = MathUtil.randomRange(0, 4);
        particles[index][5] = MathUtil.randomRange(-1, 1);
        particles[index][6] = MathUtil.randomRange(-1, 1);
    }

    /**
     * Each particle is drawn before it moves. Its life drops by one per call, and once life goes
     * below zero the particle is respawned in the same slot, so the count stays at 100.
     */
    private static void drawParticles(Graphics graphics) {
        for(int index = 0; index < 100; ++index) {
            fillRect(graphics, particles[index][1] - TileMap.getCameraX(), particles[index][2] - TileMap.getCameraY(), 2, 2, Theme.zoneGradients[particles[index][3]][particles[index][4]]);
            particles[index][0]--;
            particles[index][1] += particles[index][5];
            particles[index][2] += particles[index][6];
            if(particles[index][0] < 0) {
                resetParticle(index);
            }
        }

    }

    /**
     * The outer outline, in colour 0, is width + 2 by 11. The inner outline, in borderColor, is
     * fillWidth by 9. A 7-row fill then covers the inner outline's middle rows, so only its top
     * and bottom rows stay borderColor. A fillWidth of zero shows just the outer outline.
     */
    private static void drawBar(Graphics graphics, int x, int y, int borderColor, int fillColor, int fillWidth, int width) {
        resetClip(graphics);
        drawOutline(graphics, x, y, width + 2, 11, 0);
        drawOutline(graphics, x + 1, y + 1, fillWidth, 9, borderColor);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 2, fillWidth, 7);
    }

    /**
     * Same layering as drawBar with a caller-chosen height: the inner outline is height - 2 tall
     * and the fill is height - 4.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int height, int borderColor, int fillColor, int fillWidth, int width) {
        resetClip(graphics);
        drawOutline(graphics, x, y, width + 2, height, 0);
        drawOutline(graphics, x + 1, y + 1, fillWidth, height - 2, borderColor);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 2, fillWidth, height - 4);
    }

    /**
     * A negative index is treated as member 0.
     */
    public static void drawExperienceBar(Graphics graphics, int x, int y, int index) {
        if(index < 0) {
            index = 0;
        }

        int experience = BattleState.getExperience(index);
        int needed = BattleState.expForLevel(BattleState.getLevel(index));
        resetClip(graphics);
        // Percent divides by the experience needed for the current level, so that value must be
        // nonzero. Example: 30 of 120 gives 25, a 25-pixel fill in a 100-pixel bar.
        int percent;
        if((percent = experience * 100 / needed) < 0) {
            percent = 0;
        }

        drawBar(graphics, x, y, 14130025, 16776960, percent, 100);
        // The separator sits at the bar's middle. Experience is drawn right-anchored (24) so it
        // ends there, and the needed amount is drawn left-anchored (20) five pixels further right.
        // Column 60 is the cell just after the ten 6-pixel digits in the size-2 strip.
        drawImageRegion(graphics, BattleField.sharedImages[2], 60, 0, 5, 7, 0, x + 2 + 50, y + 2);
        drawNumber(graphics, experience, x + 2 + 50, y + 2, 2, 24);
        drawNumber(graphics, needed, x + 2 + 50 + 5, y + 2, 2, 20);
    }

    /**
     * Draws four nested outlines, each one pixel inside the last. Corner images are then placed by
     * mode: 1 all four, 2 the top pair, 3 the bottom pair, 4 top-left and bottom-right, 5
     * top-right and bottom-left, any other value none.
     */
    public static void drawCornerBox(Graphics graphics, int x, int y, int width, int height, int corners) {
        resetClip(graphics);
        drawOutline(graphics, x, y, width, height, Theme.colorMain);
        drawOutline(graphics, x + 1, y + 1, width - 2, height - 2, Theme.colorText);
        drawOutline(graphics, x + 2, y + 2, width - 4, height - 4, Theme.colorDark);
        drawOutline(graphics, x + 3, y + 3, width - 6, height - 6, Theme.colorMain);
        switch(corners) {
            case 1:
                // A single corner image serves every corner: it is flipped with the DirectGraphics
                // flip constants and anchored to the matching box corner (TOP|LEFT, TOP|RIGHT,
                // BOTTOM|LEFT, BOTTOM|RIGHT).
                drawImageTransformed(graphics, BattleField.cornerImage, 0, x + 1, y + 1, 20);
                drawImageTransformed(graphics, BattleField.cornerImage, 8192, x + width - 1, y + 1, 24);
                drawImageTransformed(graphics, BattleField.cornerImage, 16384, x + 1, y + height - 1, 36);
                drawImageTransformed(graphics, BattleField.cornerImage, 24576, x + width - 1, y + height - 1, 40);
                break;
            case 2:
                drawImageTransformed(graphics, BattleField.cornerImage, 0, x + 1, y + 1, 20);
                drawImageTransformed(graphics, BattleField.cornerImage, 8192, x + width - 1, y + 1, 24);
                break;
            case 3:
                drawImageTransformed(graphics, BattleField.cornerImage, 16384, x + 1, y + height - 1, 36);
                drawImageTransformed(graphics, BattleField.cornerImage, 24576, x + width - 1, y + height - 1, 40);
                break;
            case 4:
                drawImageTransformed(graphics, BattleField.cornerImage, 0, x + 1, y + 1, 20);
                drawImageTransformed(graphics, BattleField.cornerImage, 24576, x + width - 1, y + height - 1, 40);
                break;
            case 5:
                drawImageTransformed(graphics, BattleField.cornerImage, 8192, x + width - 1, y + 1, 24);
                drawImageTransformed(graphics, BattleField.cornerImage, 16384, x + 1, y + height - 1, 36);
                break;
            default:
                break;
        }

    }

    /**
     * Styles 1 and 3 swap in one fixed palette and style 4 another; any other style uses the Theme
     * colours.
     */
    public static void drawButton(Graphics graphics, int x, int y, int width, int height, int style) {
        resetClip(graphics);
        int dark = Theme.colorDark;
        int text = Theme.colorText;
        int highlight = Theme.colorHighlight;
        int shadow = Theme.colorShadow;
        switch(style) {
            case 1:
            case 3:
                dark = 7164416;
                text = 15122709;
                highlight = 11963924;
                shadow = 4268032;
                break;
            case 4:
                dark = 3881787;
                text = 9473935;
                highlight = 6710886;
                shadow = 3881787;
                break;
            default:
                break;
        }

        drawOutline(graphics, x, y, width, height, dark);
        graphics.setColor(text);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(highlight);
        // The highlight covers the lower half. Example: height 20 fills rows y+9 to y+18, stopping
        // just above the outline's bottom row y+19.
        graphics.fillRect(x + 1, y + height - (height >> 1) - 1, width - 2, height >> 1);
        // Only styles 0 and 1 get the inset shadow and dark panel; the rest stay flat.
        switch(style) {
            case 0:
            case 1:
                graphics.setColor(shadow);
                graphics.fillRect(x + 3, y + 2, width - 6, height - 4);
                graphics.setColor(dark);
                graphics.fillRect(x + 4, y + 3, width - 8, height - 6);
                break;
            default:
                break;
        }

    }

    /**
     * Two overlapping fills, one a row short at top and bottom and one a column short at each
     * side. Together they make a solid rectangle with its four corner pixels left out.
     */
    private static void drawOutline(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
    }

    /**
     * A negative position draws nothing.
     */
    public static void drawMeter(Graphics graphics, int x, int y, int width, int height, int count, int position) {
        if(position < 0) {
            return;
        }

        drawButton(graphics, x, y, width, height, 0);
        int thumbY = 0;
        int thumbHeight = 0;
        // The thumb offset is (height - 6) * position / count, and count must be nonzero. Example:
        // height 46, count 4, position 1 places the thumb at y+12 with height 40/4 + 3 = 13.
        drawButton(graphics, x + 1, y + 2 + (height - 6) * 10000 * position / count / 10000, width - 2, (height - 6) / count + 1 + 2, 1);
        // Below the track, the one-based position is drawn right-anchored, followed by the
        // separator glyph and the count left-anchored.
        drawNumber(graphics, position + 1, x + (width >> 1) - 3, y + height + 2, 2, 24);
        drawImageRegion(graphics, BattleField.sharedImages[2], 60, 0, 5, 7, 0, x + (width >> 1) - 3, y + height + 2);
        drawNumber(graphics, count, x + (width >> 1) + 2, y + height + 2, 2, 20);
    }

    /**
     * Draws two rows 12 pixels apart. Row 0 shows stat 2 in zone colours 0 and 1; row 1 shows stat
     * 3 in zone colours 2 and 3.
     */
    public static void drawStatRows(Graphics graphics, Image icon, int x, int y, int index, int width) {
        if(index < 0) {
            index = 0;
        }

        resetClip(graphics);
        graphics.drawImage(icon, x, y + 1, 0);

        for(int row = 0; row < 2; ++row) {
            // The fill is current * width / max. Example: 30 of 60 with width 50 gives 25 pixels.
            // The max stat must be nonzero.
            drawBar(graphics, x + 13, y + 12 * row, Theme.zoneColors[row << 1], Theme.zoneColors[(row << 1) + 1], BattleState.currentStats[index][2 + row] * width / BattleState.maxStats[index][2 + row], width);
            drawImageRegion(graphics, BattleField.sharedImages[2], 60, 0, 5, 7, 0, x + 13 + ((width >> 1) - 2), y + 2 + 12 * row);
            drawNumber(graphics, BattleState.currentStats[index][2 + row], x + 13 + ((width >> 1) - 2), y + 2 + 12 * row, 2, 24);
            drawNumber(graphics, BattleState.maxStats[index][2 + row], x + 13 + ((width >> 1) - 2) + 5, y + 2 + 12 * row, 2, 20);
        }

    }

    public static void drawVerticalGauge(Graphics graphics, Image image, int x, int y, int index, int frame) {
        // Scales stat 4 to 0..25. Example: half of max gives level 12, so the fill is drawn from
        // 13 rows down.
        int level = BattleState.currentStats[index][4] * 25 / BattleState.maxStats[index][4];
        // The empty gauge comes from source column 22; the fill from column 0 is drawn over it
        // starting level rows from the bottom.
        drawImageRegion(graphics, image, 22, 0, 22, 26, 0, x, y);
        // a full gauge blinks
        if(level < 25 || frame % 8 < 4) {
            drawImageRegion(graphics, image, 0, 25 - level, 22, 26, 0, x, y + 25 - level);
        }

    }

    /**
     * Anchor values follow the MIDP Graphics constants. Each case pushes x right by a full or half
     * advance per digit, and moves y up by the full or half glyph height for bottom and vcenter
     * anchors. Right-anchored values such as 24 and 10 keep x unchanged.
     */
    public static void drawNumber(Graphics graphics, int value, int x, int y, int size, int anchor) {
        // digits are drawn right to left, so the anchor first moves x past the last digit
        int rest;
        switch(anchor) {
            case 0:
            case 20:
                rest = value;
                do {
                    x += glyphMetrics[size][2];
                } while((rest /= 10) != 0);
                break;
            case 3:
                rest = value;
                do {
                    x += glyphMetrics[size][2] >> 1;
                } while((rest /= 10) != 0);

                y -= glyphMetrics[size][1] >> 1;
                break;
            case 6:
                rest = value;
                do {
                    x += glyphMetrics[size][2];
                } while((rest /= 10) != 0);

                y -= glyphMetrics[size][1] >> 1;
                break;
            case 10:
                y -= glyphMetrics[size][1] >> 1;
                break;
            case 17:
                rest = value;
                do {
                    x += glyphMetrics[size][2] >> 1;
                } while((rest /= 10) != 0);
                break;
            case 33:
                rest = value;
                do {
                    x += glyphMetrics[size][2] >> 1;
                } while((rest /= 10) != 0);

                y -= glyphMetrics[size][1];
                break;
            case 36:
                rest = value;
                do {
                    x += glyphMetrics[size][2];
                } while((rest /= 10) != 0);

                y -= glyphMetrics[size][1];
                break;
            case 40:
                y -= glyphMetrics[size][1];
                break;
            default:
                break;
        }

        // Each digit is clipped to its own glyph box, and the strip for this size is shifted left
        // by digit * glyph width so that only that digit shows. The advance can be narrower than
        // the glyph, so neighbours overlap. The do-while draws a single 0 for value 0. Example:
        // 305 at size 2, anchor 20, x 10 moves x to 25, then draws 5 at 20, 0 at 15 and 3 at 10.
        do {
            x -= glyphMetrics[size][2];
            graphics.setClip(x, y, glyphMetrics[size][0], glyphMetrics[size][1]);
            graphics.drawImage(BattleField.sharedImages[size], x - value % 10 * glyphMetrics[size][0], y, 20);
            value /= 10;
        } while(value != 0);

    }

    /**
     * Returns the DirectGraphics flip constants, combined as their sum when both flips are set; 0
     * means no transform.
     */
    public static int transformFlags(boolean flipHorizontal, boolean flipVertical) {
        return flipHorizontal?(flipVertical?24576:8192):(flipVertical?16384:0);
    }

    /**
     * Restores the full-screen clip after the narrowed clips left by the region and digit helpers.
     */
    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
    }

    public static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Trims the rectangle to the 320x240 screen before clipping. Example: x -5 with width 20
     * becomes x 0 with width 15.
     */
    private static void clipAndSetRect(Graphics graphics, int x, int y, int width, int height) {
        if(y < 0) {
            height += y;
            y = 0;
        }

        if(y + height > 240) {
            height = 240 - y;
        }

        if(x < 0) {
            width += x;
            x = 0;
        }

        if(x + width > 320) {
            width = 320 - x;
        }

        setClip(graphics, x, y, width, height);
    }

    public static void fillScreen(Graphics graphics, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Draws with whatever clip is current; it does not reset it.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
        graphics.setFont(Theme.font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    public static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor, int color, int shadowColor) {
        graphics.setFont(Theme.font);
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Anchored bottom-left at (2, 238) and bottom-right at (318, 238), so the labels hug the lower
     * screen corners.
     */
    public static void drawSoftkeys(Graphics graphics, String left, String right, int color) {
        drawText(graphics, left, 2, 238, 36, color);
        drawText(graphics, right, 318, 238, 40, color);
    }

    /**
     * Only flipped images go through DirectGraphics; transform 0 uses plain drawImage.
     */
    public static void drawImageTransformed(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        if(transform == 0) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, transform);
        }

    }

    /**
     * Leaves the clip set to the destination rectangle. Under a flip the whole image is mirrored,
     * so the source coordinate is mirrored too. Example: image width 64, srcX 16, width 16 becomes
     * srcX 32.
     */
    public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        setClip(graphics, x, y, width, height);
        if(transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            if((transform & 8192) != 0) {
                srcX = image.getWidth() - srcX - width;
            }

            if((transform & 16384) != 0) {
                srcY = image.getHeight() - srcY - height;
            }

            DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
        }

    }

    /**
     * Unlike drawImageRegion, the clip is trimmed to the screen. The image offset still uses the
     * untrimmed x and y, so the region stays aligned when it hangs off an edge.
     */
    public static void drawImageRegionClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        clipAndSetRect(graphics, x, y, width, height);
        if(transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        } else {
            if((transform & 8192) != 0) {
                srcX = image.getWidth() - srcX - width;
            }

            if((transform & 16384) != 0) {
                srcY = image.getHeight() - srcY - height;
            }

            DirectUtils.getDirectGraphics(graphics).drawImage(image, x - srcX, y - srcY, 0, transform);
        }

    }
}
