import java.io.DataInputStream;
import java.io.IOException;

/**
 * Interprets byte-coded scene scripts; each instruction's first byte is the opcode and the rest
 * are its arguments.
 */
public final class ScriptRunner {
    private static int pc = -1;
    /**
     * -1 before a script loads; 0 and 1 are the values the opcodes test, and 1 makes checkTrigger
     * do nothing.
     */
    private static byte state = -1;
    public static String[] textTable = null;
    public static int levelLimit = 0;
    public static String[] sharedStrings;
    public static String currentText = "";
    public static String[] labels;
    public static byte[][][] tables;
    private static int stringCount;
    private static String[] scriptStrings;
    private static int instructionCount;
    private static byte[][] instructions;
    private static boolean running = false;

    /**
     * Moves to the next instruction and lets run keep looping.
     */
    public static void advance() {
        pc++;
        running = true;
    }

    public static void stop() {
        running = false;
    }

    /**
     * Finds the first opcode-3 entry for the current scene whose stage matches questProgress or
     * is -1 for any, and resumes just after it.
     */
    public static void checkTrigger() {
        if (state == 1) {
            return;
        }
        for (int i = 0; i < instructionCount; i++) {
            if (instructions[i][0] == 3 && instructions[i][1] == GameCanvas.hoverId && (instructions[i][2] == GameCanvas.questProgress || instructions[i][2] == -1)) {
                pc = i;
                advance();
                return;
            }
        }
    }

    /**
     * Opcode 8 either switches scene once questProgress reaches byte 3 or resumes after the entry;
     * opcode 11 resumes after the entry, or skips by byte 3 when the item is not yet reached.
     */
    public static void jumpToTrigger(byte triggerId) {
        for (int i = 0; i < instructionCount; i++) {
            if (instructions[i][0] == 8) {
                if (instructions[i][1] == triggerId) {
                    if (instructions[i][3] <= GameCanvas.questProgress) {
                        // A failed requirement halts the script without changing the scene.
                        if (!GameCanvas.requireSmsFor((int) instructions[i][2])) {
                            stop();
                            return;
                        }
                        GameCanvas.sceneId = instructions[i][2];
                        BattleState.entryX = MathUtil.pack(instructions[i][4], instructions[i][5]);
                        BattleState.entryY = MathUtil.pack(instructions[i][6], instructions[i][7]);
                        BattleState.entryAnim = instructions[i][8];
                        GameCanvas.setState(7);
                        stop();
                        return;
                    } else {
                        pc = i;
                        advance();
                        return;
                    }
                }
            } else if (instructions[i][0] == 11 && instructions[i][1] == triggerId) {
                if (instructions[i][2] <= GameCanvas.questProgress) {
                    state = 1;
                    GameCanvas.setState(9);
                    pc = i;
                    advance();
                    return;
                } else {
                    state = 1;
                    GameCanvas.setState(9);
                    pc = i + instructions[i][3];
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Resumes just after the first opcode-14 entry with this id.
     */
    public static void jumpToWaitTrigger(byte triggerId) {
        for (int i = 0; i < instructionCount; i++) {
            if (instructions[i][0] == 14 && instructions[i][1] == triggerId) {
                state = 1;
                GameCanvas.setState(9);
                pc = i;
                advance();
                return;
            }
        }
    }

    /**
     * Executes script instructions until one of them stops the runner.
     * Unknown opcodes, and unit lookups that find nothing, retry the same instruction.
     */
    public static void run() {
        // Loops until an opcode calls stop; opcodes that return hand control back and expect a
        // later advance or trigger to resume.
        while (running) {
            // Sleeps 10 ms per step, so retried instructions poll rather than spin.
            GameCanvas.sleepMs(10);
            int i;
            // Positions inside instruction arrays are read without length checks, so each opcode
            // relies on the script holding enough bytes.
            switch (instructions[pc][0]) {
                case 0:
                    GameCanvas.lastDirection = -1;
                    state = instructions[pc][1];
                    // Mode switch: 0 ends the scene section, 1 is a gated cutscene block, 2 starts
                    // a battle.
                    switch (state) {
                        case 0:
                            BattleState.drawLineup(false);
                            BattleState.fillPositionHistory();
                            GameCanvas.setState(10);
                            stop();
                            return;
                        case 1:
                            if (instructions[pc][2] == GameCanvas.questProgress || instructions[pc][2] == -1) {
                                // The camera position is optional; eight-byte entries carry a
                                // centre point.
                                if (instructions[pc].length > 3) {
                                    // Offsets by 160 and 120 centre a 320x240 view on the point,
                                    // e.g. 400,300 gives 240,180.
                                    TileMap.setPosition(MathUtil.pack(instructions[pc][3], instructions[pc][4]) - 160, MathUtil.pack(instructions[pc][5], instructions[pc][6]) - 120);
                                }
                                GameCanvas.setState(9);
                                advance();
                                return;
                            } else {
                                // A block for a different item is skipped to the next opcode-0
                                // entry.
                                seekNext(false);
                                return;
                            }
                        case 2:
                            GameCanvas.scriptedBattle = true;
                            BattleScreen.bossCount = instructions[pc][2];
                            BattleScreen.bossKinds[0] = instructions[pc][3];
                            BattleScreen.bossKinds[1] = instructions[pc][4];
                            BattleScreen.bossKinds[2] = instructions[pc][5];
                            GameCanvas.setState(7);
                            stop();
                            return;
                        default:
                            continue;
                    }
                case 1:
                    int x = MathUtil.pack(instructions[pc][1], instructions[pc][2]);
                    int y = MathUtil.pack(instructions[pc][3], instructions[pc][4]);
                    byte speed;
                    // Speed of zero or less jumps the camera; a positive speed pans and waits for
                    // the pan to resume the script.
                    if ((speed = instructions[pc][5]) <= 0) {
                        TileMap.setPosition(x - 160, y - 120);
                    } else {
                        TileMap.panTo(x, y, speed, true);
                        stop();
                        return;
                    }
                    break;
                case 2:
                    // The string index byte is read unsigned so indices up to 255 work.
                    currentText = scriptStrings[MathUtil.toUnsigned(instructions[pc][2])];
                    // Item flags are only set while in mode 0.
                    if (state == 0) {
                        if (instructions[pc][1] == 39) {
                            GameCanvas.pendingShop = true;
                        } else if (instructions[pc][1] == 5) {
                            GameCanvas.pendingCraft = true;
                            BattleState.setupUnits(false);
                        } else if (instructions[pc][1] == 44) {
                            GameCanvas.pendingRoom = true;
                        }
                    }
                    GameCanvas.startMessage(currentText, instructions[pc][1]);
                    GameCanvas.resultPending = true;
                    stop();
                    return;
                case 4:
                    // Position history is refilled only when leaving a non-zero mode.
                    if (state != 0) {
                        BattleState.fillPositionHistory();
                        state = 0;
                    }
                    GameCanvas.setState(10);
                    GameCanvas.resultPending = false;
                    stop();
                    return;
                case 5:
                    GameCanvas.resultPending = true;
                    switch (instructions[pc][1]) {
                        case 0:
                            GameCanvas.showItemOverlay(instructions[pc][2], instructions[pc][3], instructions[pc][4]);
                            stop();
                            return;
                        case 1:
                            GameCanvas.showGoldOverlay(MathUtil.pack(instructions[pc][2], instructions[pc][3]));
                            stop();
                            return;
                        default:
                            continue;
                    }
                case 6:
                    GameCanvas.timerTicks = instructions[pc][1];
                    GameCanvas.timedActive = true;
                    stop();
                    return;
                case 7:
                    // Stage numbers at or above levelLimit just record questProgress and continue
                    // without showing anything.
                    if (instructions[pc][1] >= levelLimit) {
                        GameCanvas.questProgress = instructions[pc][1];
                        advance();
                        return;
                    }
                    GameCanvas.showQuestOverlay(instructions[pc][1]);
                    GameCanvas.resultPending = true;
                    stop();
                    return;
                case 8:
                    // Scene switch only once questProgress reaches byte 3; otherwise the following
                    // instruction runs.
                    if (instructions[pc][3] <= GameCanvas.questProgress) {
                        GameCanvas.sceneId = instructions[pc][2];
                        BattleState.entryX = MathUtil.pack(instructions[pc][4], instructions[pc][5]);
                        BattleState.entryY = MathUtil.pack(instructions[pc][6], instructions[pc][7]);
                        BattleState.entryAnim = instructions[pc][8];
                        GameCanvas.setState(7);
                        stop();
                        return;
                    }
                    advance();
                    continue;
                case 9:
                    // Unit opcodes search by actorId; if none matches, the same instruction is
                    // retried after the next sleep.
                    for (i = 0; i < BattleField.actorCount; i++) {
                        if (BattleField.actors[i].actorId == instructions[pc][1]) {
                            if (instructions[pc][2] >= 0) {
                                BattleField.actors[i].resetAnimation(instructions[pc][2]);
                            }
                            BattleField.actors[i].setActive(true);
                            GameCanvas.startAttackAnim(i);
                            stop();
                            return;
                        }
                    }
                    continue;
                case 10:
                    for (i = 0; i < BattleField.actorCount; i++) {
                        if (BattleField.actors[i].actorId == instructions[pc][1]) {
                            x = MathUtil.pack(instructions[pc][2], instructions[pc][3]);
                            y = MathUtil.pack(instructions[pc][4], instructions[pc][5]);
                            if (instructions[pc][6] >= 0) {
                                BattleField.actors[i].resetAnimation(instructions[pc][6]);
                            }
                            // Zero speed places the unit at once; byte 8 of 0 also recentres the
                            // camera, 16 pixels higher.
                            if ((speed = instructions[pc][7]) <= 0) {
                                BattleField.actors[i].setX(x);
                                BattleField.actors[i].setY(y);
                                if (instructions[pc][8] == 0) {
                                    TileMap.setPosition(x - 160, y - 120 - 16);
                                }
                                BattleField.actors[i].setActive(true);
                                advance();
                                return;
                            }
                            // Step signs point from the current position toward the target on each
                            // axis.
                            int dx = speed;
                            if (BattleField.actors[i].posX - x > 0) {
                                dx = -speed;
                            }
                            int dy = speed;
                            if (BattleField.actors[i].posY - y > 0) {
                                dy = -speed;
                            }
                            GameCanvas.startSingleMove(i, x, y, dx, dy, instructions[pc][8]);
                            stop();
                            return;
                        }
                    }
                    continue;
                case 11:
                    if (instructions[pc][2] <= GameCanvas.questProgress) {
                        GameCanvas.setState(9);
                        break;
                    }
                    GameCanvas.setState(9);
                    // Skips forward by byte 3 from this entry, then the trailing advance adds one
                    // more.
                    pc += instructions[pc][3];
                    break;
                case 12:
                    GameCanvas.startMove(MathUtil.pack(instructions[pc][1], instructions[pc][2]), MathUtil.pack(instructions[pc][3], instructions[pc][4]), instructions[pc][5], instructions[pc][6], instructions[pc][7], false);
                    // A non-zero byte 5 waits for the effect to finish before continuing.
                    if (instructions[pc][5] != 0) {
                        stop();
                        return;
                    }
                    break;
                case 13:
                    for (byte i2 = 0; i2 < BattleField.actorCount; i2++) {
                        if (BattleField.actors[i2].actorId == instructions[pc][1]) {
                            GameCanvas.showItemEffect(i2, instructions[pc][2]);
                            stop();
                            return;
                        }
                    }
                    continue;
                case 15:
                    for (i = 0; i < BattleField.actorCount; i++) {
                        if (BattleField.actors[i].actorId == instructions[pc][1]) {
                            BattleField.actors[i].setActive(false);
                            advance();
                            return;
                        }
                    }
                    continue;
                case 16:
                    GameCanvas.startMove(MathUtil.pack(instructions[pc][1], instructions[pc][2]), MathUtil.pack(instructions[pc][3], instructions[pc][4]), instructions[pc][5], instructions[pc][6], instructions[pc][7], true);
                    if (instructions[pc][5] != 0) {
                        stop();
                        return;
                    }
                    break;
                case 17:
                    // Lineup ids are stored as -(n+1), so script value 0 becomes -1.
                    BattleState.addToLineup((byte) -(instructions[pc][1] + 1));
                    break;
                case 18:
                    BattleState.removeFromLineup((byte) -(instructions[pc][1] + 1), instructions[pc][2] == 0);
                    break;
                case 19:
                    // The member in byte 1 gains 1000 experience points for each unit of byte 2, shown in an overlay.
                    GameCanvas.showExpOverlay((byte) -(instructions[pc][1] + 1), instructions[pc][2] * 1000);
                    GameCanvas.resultPending = true;
                    stop();
                    return;
                case 20:
                    // Value 1 opens state 15 and resets the mode; other values only set
                    // menuSelection.
                    if (instructions[pc][1] == 1) {
                        GameCanvas.setState(15);
                        state = 0;
                        stop();
                        return;
                    }
                    GameCanvas.menuSelection = instructions[pc][1];
                    break;
                case 21:
                    for (byte i2 = 0; i2 < BattleField.actorCount; i2++) {
                        if (BattleField.actors[i2].actorId == instructions[pc][1]) {
                            GameCanvas.showSkillEffect(i2, instructions[pc][2]);
                            advance();
                            return;
                        }
                    }
                    continue;
                case 22:
                    GameCanvas.targetItem = instructions[pc][1];
                    break;
                case 23:
                    GameCanvas.mapIndex = instructions[pc][1];
                    break;
                case 24:
                    GameCanvas.sleepMs(instructions[pc][1]);
                    break;
                case 25:
                    if (!GameCanvas.cloudMode) {
                        BattleState.useCloud();
                    }
                    advance();
                    continue;
                case 26:
                    if (GameCanvas.cloudMode) {
                        BattleState.cancelMove();
                    }
                    break;
                default:
                    continue;
            }
            advance();
        }
    }

    /**
     * Scans forward for the next opcode-0 entry; modes other than 0 and 1 are passed over, and
     * when none remains pc ends at -1.
     */
    public static void seekNext(boolean draw) {
        GameCanvas.lastDirection = -1;
        for (int i = pc + 1; i < instructionCount; i++) {
            if (instructions[i][0] == 0) {
                state = instructions[i][1];
                switch (state) {
                    case 0:
                        pc = i;
                        BattleState.drawLineup(draw);
                        GameCanvas.setState(10);
                        stop();
                        return;
                    case 1:
                        if (instructions[i][2] == GameCanvas.questProgress || instructions[i][2] == -1) {
                            if (instructions[i].length > 3) {
                                TileMap.setPosition(MathUtil.pack(instructions[i][3], instructions[i][4]) - 160, MathUtil.pack(instructions[i][5], instructions[i][6]) - 120);
                            }
                            GameCanvas.setState(9);
                            pc = i;
                            advance();
                            return;
                        }
                        pc = i;
                        // A non-matching mode-1 block recurses to keep searching from it.
                        seekNext(draw);
                        return;
                }
            }
        }
        pc = -1;
    }

    public static void reset() {
        ScriptRunner.pc = -1;
        ScriptRunner.stringCount = 0;
        ScriptRunner.scriptStrings = null;
        ScriptRunner.instructionCount = 0;
        ScriptRunner.instructions = null;
    }

    /**
     * The shared header loads once; the scene script is chosen by sceneId.
     */
    public static void startScene() {
        if (sharedStrings == null) {
            loadHeader();
        }
        loadScript("e" + GameCanvas.sceneId);
        applySprites();
    }

    private static void applySprites() {
        for (int i = 0; i < instructionCount; i++) {
            // Opcode 27 places or hides units at scene start, only while questProgress is below
            // levelLimit.
            if (instructions[i][0] == 27 && (instructions[i][1] <= GameCanvas.questProgress || instructions[i][1] == -1) && GameCanvas.questProgress < levelLimit) {
                for (int j = 0; j < BattleField.actorCount; j++) {
                    if (BattleField.actors[j].actorId == instructions[i][2]) {
                        // Entries longer than three bytes carry a path; shorter ones hide the
                        // unit.
                        if (instructions[i].length > 3) {
                            BattleField.actors[j].setActive(true);
                            BattleField.actors[j].setPosition(MathUtil.pack(instructions[i][3], instructions[i][4]), MathUtil.pack(instructions[i][5], instructions[i][6]), instructions[i][7]);
                        } else {
                            BattleField.actors[j].setActive(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Header layout: counted UTF string lists, then counted tables of counted byte rows; every
     * count is one unsigned byte, so at most 255.
     */
    private static void loadHeader() {
        try {
            DataInputStream in = new DataInputStream("/s/".getClass().getResourceAsStream("/s/n.hy"));
            int strCount = in.readUnsignedByte();
            sharedStrings = new String[strCount];
            for (int i = 0; i < strCount; i++) {
                sharedStrings[i] = in.readUTF();
            }
            int tCount = in.readUnsignedByte();
            // levelLimit is half the text table size, e.g. 40 entries gives 20.
            levelLimit = tCount >> 1;
            textTable = new String[tCount];
            for (int i = 0; i < tCount; i++) {
                textTable[i] = in.readUTF();
            }
            int lCount = in.readUnsignedByte();
            labels = new String[lCount];
            for (int i = 0; i < lCount; i++) {
                labels[i] = in.readUTF();
            }
            int tableCount = in.readUnsignedByte();
            tables = new byte[tableCount][][];
            for (int i = 0; i < tableCount; i++) {
                int rows = in.readUnsignedByte();
                tables[i] = new byte[rows][];
                for (int j = 0; j < rows; j++) {
                    int cols = in.readUnsignedByte();
                    tables[i][j] = new byte[cols];
                    for (int k = 0; k < cols; k++) {
                        tables[i][j][k] = in.readByte();
                    }
                }
            }
            in.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    private static void loadScript(String entry) {
        // Resetting pc and state first keeps stale values from the earlier script out of the new
        // one.
        ScriptRunner.pc = -1;
        ScriptRunner.state = -1;
        try {
            DataInputStream in = new DataInputStream(entry.getClass().getResourceAsStream("/s/" + entry + ".hy"));
            // The instruction count is a four-byte int, while each instruction's length is one
            // unsigned byte.
            ScriptRunner.instructionCount = in.readInt();
            ScriptRunner.instructions = new byte[ScriptRunner.instructionCount][];
            for (int i = 0; i < ScriptRunner.instructionCount; i++) {
                int cmdLen = in.readUnsignedByte();
                instructions[i] = new byte[cmdLen];
                for (int j = 0; j < cmdLen; j++) {
                    instructions[i][j] = in.readByte();
                }
            }
            ScriptRunner.stringCount = in.readInt();
            scriptStrings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                scriptStrings[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (IOException e) {
        }
    }
}
