/*
 * Loads a two-layer map of 16-pixel tiles from a resource and keeps a camera over it. Callers set
 * the layer image names and mapId, then call load, which reads the grids, builds the off-screen
 * buffer and computes the camera limits. The map is rendered into a wrapping buffer a little
 * larger than the 320x240 view. On each draw only the tile columns and rows that newly came into
 * view are repainted, then the buffer is copied to the screen in up to four pieces. Camera setters
 * clamp to the limits, and maps smaller than the screen are centred behind black bars. panTo and
 * updatePan move the camera in fixed steps and can advance ScriptRunner on arrival.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static String layerOneName = "";
    public static String layerTwoName = "";
    public static int mapId = 0;
    /**
     * Two bytes per cell, lower layer then upper layer, row-major.
     */
    private static byte[] tileAttributes;
    /**
     * One byte per cell, row-major; read by getTile.
     */
    private static byte[] tileIds;
    private static int mapWidth;
    private static int mapHeight;
    private static byte tileWidth;
    private static byte tileHeight;
    private static byte tileShift;
    private static Image layerOneImage;
    private static byte layerOneColumns;
    public static Image layerTwoImage;
    private static byte layerTwoColumns;
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean dirty;
    /**
     * Tile range last painted into the buffer, inclusive; draw compares it with the current range
     * to find newly exposed tiles.
     */
    private static int prevLeft;
    private static int prevTop;
    private static int prevRight;
    private static int prevBottom;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Set to 1 when the map is narrower than the screen and the camera is pinned to a centring
     * offset; likewise centeredY.
     */
    private static int centeredX;
    private static int centeredY;
    private static int cameraX;
    private static int cameraY;
    /**
     * Camera limits from computeBounds; for a centred axis min and max are the same negative
     * offset.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    private static int stepX = 0;
    private static int stepY = 0;
    private static int targetX = 0;
    private static int targetY = 0;
    private static boolean panning = false;
    private static boolean callbackOnArrive = false;

    private static byte[] getTileIds() {
        return tileIds;
    }

    /**
     * Returns -2 for coordinates outside the map, and also when any exception occurs, for example
     * before load has filled the arrays.
     */
    public static byte getTile(int x, int y) {
        try {
            if(x >= 0 && x <= getMapWidth() - 1 && y >= 0 && y <= getMapHeight() - 1) {
                return getTileIds()[x + y * getMapWidth()];
            } else {
                return -2;
            }
        } catch (Exception e) {
            return -2;
        }
    }

    private static int getMapWidth() {
        return mapWidth;
    }

    private static int getMapHeight() {
        return mapHeight;
    }

    public static void load() {
        try {
            layerOneImage = BattleField.loadImage("/m/" + layerOneName);
            layerTwoImage = BattleField.loadImage("/m/" + layerTwoName);
            String path = "/m/" + mapId + ".hy";
            // Resource layout: a width byte and a height byte, then width*height*2 layer bytes,
            // then width*height tile bytes. Any exception is swallowed, and the buffer and bounds
            // are still set up afterwards.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));

            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            tileWidth = 16;
            tileHeight = 16;
            tileShift = 4;
            // Number of tiles per row in each sheet, used to turn a tile index into a sheet
            // position.
            layerOneColumns = (byte)(layerOneImage.getWidth() >> tileShift);
            layerTwoColumns = (byte)(layerTwoImage.getWidth() >> tileShift);
            tileAttributes = new byte[mapWidth * mapHeight * 2];
            tileIds = new byte[mapWidth * mapHeight];
            stream.readFully(tileAttributes);
            stream.readFully(tileIds);
            stream.close();
        } catch (Exception e) {
        }

        createBuffer();
        computeBounds();
    }

    public static void unload() {
        layerOneImage = null;
        layerTwoImage = null;
        tileAttributes = null;
        tileIds = null;
    }

    /**
     * An existing buffer is reused and only marked dirty, so the next draw repaints it in full.
     */
    private static void createBuffer() {
        if(buffer != null) {
            dirty = true;
        } else {
            // Adds one to two tiles of margin and rounds down to a tile multiple. With 16-pixel
            // tiles this gives 336 by 256.
            bufferWidth = 320 + (tileWidth << 1) - 1 & ~(tileWidth - 1);
            bufferHeight = 240 + (tileHeight << 1) - 1 & ~(tileHeight - 1);
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(528397);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            dirty = true;
        }
    }

    /**
     * A later load builds a new buffer.
     */
    public static void releaseBuffer() {
        bufferGraphics = null;
        buffer = null;
        dirty = false;
    }

    /**
     * Tile bounds are inclusive and come from the view's pixel edges.
     */
    public static void draw(Graphics graphics, int viewX, int viewY) {
        int left = viewX >> tileShift;
        int top = viewY >> tileShift;
        int right = viewX + viewWidth >> tileShift;
        int bottom = viewY + viewHeight >> tileShift;
        if(dirty) {
            dirty = false;
            drawTiles(left, top, right, bottom);
            prevLeft = left;
            prevTop = top;
            prevRight = right;
            prevBottom = bottom;
        } else {
            // only the columns and rows that scrolled into view are redrawn
            if(prevLeft != left || prevRight != right) {
                int from;
                int to;
                // Camera moved left: paint from the new left column up to the old one. Otherwise
                // paint past the old right edge. Example: previous range 3..23 and new range 4..24
                // paints only column 24.
                if(prevLeft >= left && prevRight >= right) {
                    from = left;
                    to = prevLeft - 1;
                } else {
                    from = prevRight + 1;
                    to = right;
                }

                drawTiles(from, top, to, bottom);
                prevLeft = left;
                prevRight = right;
            }

            if(prevTop != top || prevBottom != bottom) {
                int from;
                int to;
                if(prevTop >= top && prevBottom >= bottom) {
                    from = top;
                    to = prevTop - 1;
                } else {
                    from = prevBottom + 1;
                    to = bottom;
                }

                // Row strips use the new column range, which the column step has already painted.
                drawTiles(left, from, right, to);
                prevTop = top;
                prevBottom = bottom;
            }
        }

        // the buffer wraps around, so the visible area may be split into up to four pieces
        int srcLeft = viewX % bufferWidth;
        int srcTop = viewY % bufferHeight;
        int srcRight = (viewX + viewWidth) % bufferWidth;
        int srcBottom = (viewY + viewHeight) % bufferHeight;
        // The modulo positions show whether the view wraps past the buffer's edge on each axis.
        // Example: viewX 330 with width 336 gives srcLeft 330 and srcRight 314, so 6 columns come
        // from the right edge and 314 from the left.
        if(srcRight > srcLeft) {
            if(srcBottom > srcTop) {
                DrawUtil.drawImageRegion(graphics, buffer, srcLeft, srcTop, 320, 240, 0, 0, 0);
            } else {
                DrawUtil.drawImageRegion(graphics, buffer, srcLeft, srcTop, 320, 240 - srcBottom, 0, 0, 0);
                DrawUtil.drawImageRegion(graphics, buffer, srcLeft, 0, 320, srcBottom, 0, 0, 240 - srcBottom);
            }
        } else if(srcBottom > srcTop) {
            DrawUtil.drawImageRegion(graphics, buffer, srcLeft, srcTop, 320 - srcRight, 240, 0, 0, 0);
            DrawUtil.drawImageRegion(graphics, buffer, 0, srcTop, srcRight, 240, 0, 320 - srcRight, 0);
        } else {
            DrawUtil.drawImageRegion(graphics, buffer, srcLeft, srcTop, 320 - srcRight, 240 - srcBottom, 0, 0, 0);
            DrawUtil.drawImageRegion(graphics, buffer, srcLeft, 0, 320 - srcRight, srcBottom, 0, 0, 240 - srcBottom);
            DrawUtil.drawImageRegion(graphics, buffer, 0, srcTop, srcRight, 240 - srcBottom, 0, 320 - srcRight, 0);
            DrawUtil.drawImageRegion(graphics, buffer, 0, 0, srcRight, srcBottom, 0, 320 - srcRight, 240 - srcBottom);
        }

        // cameraX is negative when centred, so each bar is -cameraX wide. Example: a 10-tile map
        // is 160 pixels, giving 80-pixel bars at the left and at x 240.
        if(centeredX == 1) {
            DrawUtil.fillRect(graphics, 0, 0, -cameraX, 240, 0);
            DrawUtil.fillRect(graphics, 320 + cameraX, 0, -cameraX, 240, 0);
        }

        if(centeredY == 1) {
            DrawUtil.fillRect(graphics, 0, 0, 320, -cameraY, 0);
            DrawUtil.fillRect(graphics, 0, 240 + cameraY, 320, -cameraY, 0);
        }

    }

    /**
     * Paints the inclusive tile range into the buffer at positions wrapped modulo the buffer size.
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        int flipX = 0;
        int flipY = 0;
        // A range starting below zero is shifted to start at 0 while keeping its length. Example:
        // -2..10 becomes 0..12.
        int clampedRight = right < 0 ? 0 : right;
        int lastColumn = left < 0 ? clampedRight - left : clampedRight;
        int clampedBottom = bottom < 0 ? 0 : bottom;
        int lastRow = top < 0 ? clampedBottom - top : clampedBottom;
        int firstColumn = left < 0 ? 0 : left;
        int firstRow = top < 0 ? 0 : top;

        int offset = (firstRow * mapWidth + firstColumn) * 2;
        // Byte jump from just after lastColumn to firstColumn on the next row. Example: mapWidth
        // 30 and columns 5..24 skips 10 cells, which is 20 bytes.
        int rowSkip = (mapWidth - 1 - lastColumn + firstColumn) * 2;
        int bufferY = (firstRow << tileShift) % bufferHeight;
        int startX = (firstColumn << tileShift) % bufferWidth;

        for(int row = firstRow; row <= lastRow; ++row) {
            int bufferX = startX;

            for(int column = firstColumn; column <= lastColumn; ++column) {
                // Stops reading once the attribute array runs out, so ranges past the map's last
                // row paint nothing.
                if(offset < tileAttributes.length) {
                    int lower = tileAttributes[offset++] & 255;
                    if(offset < tileAttributes.length) {
                        int upper = tileAttributes[offset++] & 255;
                        // low six bits pick the tile (63 is empty), the two high bits flip it
                        if(lower != 63) {
                            // Bit 128 requests a horizontal flip and bit 64 a vertical one.
                            // Example: index 10 on an 8-column sheet comes from (32, 16).
                            int transform = DrawUtil.transformFlags((lower & 128) != 0, (lower & 64) != 0);
                            int index = lower & 63;
                            int srcX = index % layerOneColumns << tileShift;
                            int srcY = index / layerOneColumns << tileShift;
                            DrawUtil.drawImageRegion(bufferGraphics, layerOneImage, srcX, srcY, tileWidth, tileHeight, transform, bufferX, bufferY);
                        } else {
                            // The clip must be reset because the previous region draw left it on
                            // one tile. The fill uses the colour set in createBuffer, since
                            // nothing here changes bufferGraphics' colour.
                            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                            bufferGraphics.fillRect(bufferX, bufferY, tileWidth, tileHeight);
                        }

                        // The upper layer is drawn over the lower one; 63 leaves the lower tile
                        // showing.
                        if(upper != 63) {
                            int transform = DrawUtil.transformFlags((upper & 128) != 0, (upper & 64) != 0);
                            int index = upper & 63;
                            int srcX = index % layerTwoColumns << tileShift;
                            int srcY = index / layerTwoColumns << tileShift;
                            DrawUtil.drawImageRegion(bufferGraphics, layerTwoImage, srcX, srcY, tileWidth, tileHeight, transform, bufferX, bufferY);
                        }

                        bufferX += tileWidth;
                        if(bufferX >= bufferWidth) {
                            bufferX -= bufferWidth;
                        }
                    }
                }
            }

            offset += rowSkip;
            bufferY += tileHeight;
            if(bufferY >= bufferHeight) {
                bufferY -= bufferHeight;
            }
        }

    }

    private static void computeBounds() {
        minX = 0;
        minY = 0;
        // The largest camera offset that keeps the screen inside the map. Example: a 40-tile width
        // is 640 pixels, giving maxX 319.
        maxX = (mapWidth << tileShift) - 320 - 1;
        maxY = (mapHeight << tileShift) - 240 - 1;
        int offset;
        // A map no wider than the screen pins the camera at a negative offset that centres it.
        if(mapWidth << tileShift <= 320) {
            viewWidth = mapWidth << 4;
            offset = -(320 - viewWidth >> 1);
            minX = offset;
            maxX = offset;
            cameraX = offset;
            centeredX = 1;
        } else {
            viewWidth = 320;
            centeredX = 0;
        }

        if(mapHeight << tileShift <= 240) {
            viewHeight = mapHeight << 4;
            offset = -(240 - viewHeight >> 1);
            minY = offset;
            maxY = offset;
            cameraY = offset;
            centeredY = 1;
        } else {
            viewHeight = 240;
            centeredY = 0;
        }

    }

    private static void clampCamera() {
        cameraX = MathUtil.clamp(cameraX, minX, maxX);
        cameraY = MathUtil.clamp(cameraY, minY, maxY);
    }

    private static int clampX(int x) {
        return MathUtil.clamp(x, minX, maxX);
    }

    private static int clampY(int y) {
        return MathUtil.clamp(y, minY, maxY);
    }

    public static void setPosition(int x, int y) {
        cameraX = x;
        cameraY = y;
        clampCamera();
    }

    public static void setCameraX(int x) {
        cameraX = x;
        cameraX = MathUtil.clamp(cameraX, minX, maxX);
    }

    public static void setCameraY(int y) {
        cameraY = y;
        cameraY = MathUtil.clamp(cameraY, minY, maxY);
    }

    public static void moveCameraX(int dx) {
        cameraX += dx;
        cameraX = MathUtil.clamp(cameraX, minX, maxX);
    }

    public static void moveCameraY(int dy) {
        cameraY += dy;
        cameraY = MathUtil.clamp(cameraY, minY, maxY);
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    /**
     * The target is the given point minus half the screen, clamped, so the point ends up centred
     * where the map allows. Each axis steps toward its target.
     */
    public static void panTo(int x, int y, int step, boolean advanceOnArrive) {
        targetX = clampX(x - 160);
        targetY = clampY(y - 120);
        stepX = step;
        if(targetX - getCameraX() < 0) {
            stepX = -step;
        }

        stepY = step;
        if(targetY - getCameraY() < 0) {
            stepY = -step;
        }

        callbackOnArrive = advanceOnArrive;
        panning = true;
    }

    /**
     * Each call moves an axis by its step, or snaps when within one step. Example: from 0 toward
     * 25 with step 10 goes 10, 20, then 25. Panning ends only when both axes match, and only then
     * is ScriptRunner advanced if requested.
     */
    public static void updatePan() {
        if(panning) {
            if(Math.abs(getCameraX() - targetX) <= Math.abs(stepX)) {
                setCameraX(targetX);
            } else {
                moveCameraX(stepX);
            }

            if(Math.abs(getCameraY() - targetY) <= Math.abs(stepY)) {
                setCameraY(targetY);
            } else {
                moveCameraY(stepY);
            }

            if(getCameraX() == targetX && getCameraY() == targetY) {
                if(callbackOnArrive) {
                    ScriptRunner.advance();
                }

                panning = false;
            }

        }
    }
}
