import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The field's world: its sprites and their draw order, the images several screens share, the
 * scene loader that GameCanvas runs one step a frame, and the music.
 */
public final class BattleField {
    /** Party members 0-3, then the scene's actors from 4 on. */
    public static Creature[] actors;
    public static int actorCount;
    /** Draw order of actors, re-sorted by y every frame. */
    public static int[] actorOrder;
    public static Creature soloActor;
    public static Creature markerEffect;
    public static Creature hitEffect;
    public static Creature introSprite;
    public static Creature bannerSprite;
    public static final Image[] sharedImages = new Image[3];
    public static Image cornerImage;
    public static Image titleImage;
    public static Image cursorImage;
    public static Image bannerIcons;
    public static int currentMusic;
    /** 0 (off) to 8. */
    public static int volume = 0;
    private static Player player;
    private static DataInputStream sceneStream;

    /**
     * Files have no extension; the image is read by its content. A missing image gives null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the sheet /c/id and its frame, part and animation tables /c/id.hy. A sprite that
     * cannot be read draws nothing.
     */
    public static Creature spawnCreature(int id) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/c/" + id + ".hy"));
            byte[][] frameRects = new byte[in.readUnsignedByte()][4];
            for (int i = 0; i < frameRects.length; i++) {
                in.readFully(frameRects[i]);
            }
            byte[][][] partData = new byte[in.readUnsignedByte()][][];
            for (int i = 0; i < partData.length; i++) {
                partData[i] = new byte[in.readUnsignedByte()][4];
                for (int j = 0; j < partData[i].length; j++) {
                    in.readFully(partData[i][j]);
                }
            }
            byte[][] animSeq = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < animSeq.length; i++) {
                animSeq[i] = new byte[in.readUnsignedByte()];
                in.readFully(animSeq[i]);
            }
            in.close();
            return new Creature(Image.createImage("/c/" + id), frameRects, partData, animSeq);
        } catch (Exception e) {
            return new Creature(null, new byte[0][], new byte[][][] {{}}, new byte[16][1]);
        }
    }

    private static void clearWorld() {
        actors = null;
        actorOrder = null;
        actorCount = 0;
        soloActor = null;
        markerEffect = null;
        hitEffect = null;
        TileMap.unload();
        ScriptRunner.reset();
    }

    /**
     * Frees the last scene and opens the actor list of scene GameCanvas.sceneId.
     */
    public static void prepareLoad() {
        clearWorld();
        sceneStream = new DataInputStream("".getClass().getResourceAsStream("/m/e" + GameCanvas.sceneId + ".hy"));
    }

    public static void loadMap() {
        try {
            TileMap.mapId = sceneStream.readUnsignedByte();
            TileMap.layerOneName = sceneStream.readUTF();
            TileMap.layerTwoName = sceneStream.readUTF();
        } catch (IOException e) {
        }
        TileMap.load();
    }

    /**
     * The party takes actors 0-3, hidden until the lineup shows them; each scene actor is a copy
     * of its sprite placed by its state bytes. The scene's random-encounter kinds follow.
     */
    public static void loadActors() {
        try {
            int count = sceneStream.readUnsignedByte();
            actorCount = 4 + count;
            actors = new Creature[actorCount];
            actorOrder = new int[actorCount];
            for (int i = 0; i < 4; i++) {
                actors[i] = spawnCreature(i);
                actors[i].loadState(new short[] {0, 0}, new byte[] {1, (byte)(64 | 4), (byte)-(i + 1)});
            }
            Hashtable sprites = new Hashtable();
            for (int i = 4; i < actorCount; i++) {
                Integer spriteId = new Integer(sceneStream.readUnsignedByte());
                if (sprites.get(spriteId) == null) {
                    sprites.put(spriteId, spawnCreature(spriteId.intValue()));
                }
                actors[i] = Creature.copy((Creature) sprites.get(spriteId));
                short[] position = {sceneStream.readShort(), sceneStream.readShort()};
                byte[] data = new byte[sceneStream.readUnsignedByte()];
                sceneStream.readFully(data);
                actors[i].loadState(position, data);
            }
            for (int i = 0; i < actorCount; i++) {
                actorOrder[i] = i;
            }
            BattleState.encounterKindCount = sceneStream.readUnsignedByte();
            BattleState.encounterKinds = new byte[BattleState.encounterKindCount];
            sceneStream.readFully(BattleState.encounterKinds);
        } catch (IOException e) {
        }
    }

    public static void loadEffects() {
        soloActor = spawnCreature(4);
        markerEffect = spawnCreature(5);
        hitEffect = spawnCreature(6);
        soloActor.setActive(false);
        markerEffect.setActive(false);
        hitEffect.setActive(false);
    }

    /**
     * Starts the scene's script, which places the actors, and marks the scene visited for the
     * world map.
     */
    public static void finishLoad() {
        try {
            sceneStream.close();
        } catch (IOException e) {
        }
        sceneStream = null;
        ScriptRunner.startScene();
        GameCanvas.unlockFlags |= 1L << GameCanvas.sceneId;
        System.gc();
    }

    public static void releaseWorld() {
        clearWorld();
        TileMap.releaseBuffer();
        BattleState.clearLoadedData();
    }

    /**
     * Loops MIDI track /a/id.mid at the current volume; silent at volume 0 or without a sound
     * device.
     */
    public static void playMusic(int id) {
        stopMusic();
        currentMusic = id;
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream("/a/" + id + ".mid"), "audio/midi");
            player.realize();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 100 / 8);
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            stopMusic();
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
