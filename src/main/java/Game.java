/*
 * Runs the game as one full-screen canvas that owns the main loop, input, screen switching,
 * transitions, loading and a shared menu. mainLoop takes an input snapshot each tick, builds the
 * screen queued in nextScreenId, and gives it one update() when a sub-state is pending. It then
 * calls the screen's own mainLoop, repaints and sleeps to keep frameDelay. paint draws the screen,
 * the Hotspot widgets and the running transition, or only a progress bar while a background thread
 * in run() animates loading. Two record tables are saved through Util: settings at index 0 and
 * game data at index 1. All state is static and shared through the single instance.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores itself in instance, which startLoading uses to start run() on a new
 * thread and to repaint.
 */
public final class Game extends FullCanvas implements GameScreen, Runnable {
    // ─── Runtime State ────────────────────────────────────────────────────────
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target milliseconds per tick: 66 gives about 15 ticks a second. run() uses it to pace the
     * loading bar, and every screen switch sets it back to 66.
     */
    public static int frameDelay = 66;
    /**
     * Once set, the while loop in mainLoop ends after the current tick and sound is released.
     */
    public static boolean quit = false;
    public static boolean paused = false;
    /**
     * In the code shown, read only by showNotify to decide whether to resume sound.
     */
    public static boolean needsResume = false;

    // ─── Data Tables ─────────────────────────────────────────────────────────
    public static final byte[] intCounts = { 0, 13 };
    /**
     * The four count arrays fix how many values of each type loadTables and saveTables read and
     * write per record. Each count must equal the length of the matching inner table array below.
     */
    public static final byte[] shortCounts = { 0, 9 };
    public static final byte[] byteCounts = { 3, 6 };
    public static final byte[] stringCounts = { 0, 0 };
    /**
     * Index 0 is the settings record, where byte 0 is the volume level 0 to 3. Index 1 is the game
     * record behind getInt, getShort, getByte and their setters.
     */
    private static int[][] intTable = { new int[0], new int[13] };
    public static short[][] shortTable = { new short[0], new short[9] };
    private static byte[][] byteTable = { new byte[3], new byte[6] };
    public static String[][] stringTable = { new String[0], new String[0] };

    // ─── Input State ──────────────────────────────────────────────────────────
    private static int keysDown = 0;
    /**
     * Bits collected by the key and pointer callbacks since the last snapshot. They are cleared by
     * snapshotInput, so a press shorter than a tick is still seen once.
     */
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static boolean pointerDragging = false;
    private static int pointerX, pointerY;
    /**
     * Level state copied at the last snapshot and read by isDown and isHeld.
     */
    private static int prevKeysDown = 0;
    /**
     * Edge bits for the current tick, read by isPressed. Callbacks never write here, so a whole
     * tick sees one stable set.
     */
    public static int frameKeysPressed = 0;
    public static int framePointerX, framePointerY;

    // ─── Screen State ─────────────────────────────────────────────────────────
    public static Game instance;
    private static GameScreen currentScreen = null;
    /**
     * Screen id to build on the next tick, or -1 for none. Starting at 1 makes the first tick
     * build TitleScreen.
     */
    private static int nextScreenId = 1;
    /**
     * Sub-state waiting to be applied, or -1. Because the static default is 0, the first screen
     * gets update() with subState 0 and prevSubState -1.
     */
    private static int pendingSubState;
    public static int subState;
    public static int prevSubState;
    public static boolean talkLoadPending = true;
    private static boolean firstLoad = true;

    // ─── Transition State ─────────────────────────────────────────────────────
    private static final byte[] transitionSteps = { 8, 10, 10, 8, 8, 16, 16 };
    /**
     * 0 means no transition, 2 means the colour is covering the screen, and 1 means it is
     * uncovering. beginTransition sets the state, and paint advances it.
     */
    public static int transitionState = 0;
    /**
     * -1 turns transitions off, -2 asks for a random effect (through randomType), and 0 to 6 picks
     * an effect in paint.
     */
    private static int transitionType = 3;
    /**
     * Evaluated once at class load from the initial transitionType, so later writes to
     * transitionType do not change it.
     */
    private static boolean randomType = transitionType == -2;
    private static byte transitionLength;
    private static byte transitionProgress;
    /**
     * ARGB 0xFF000000, opaque black. Case 3 in paint keeps only its RGB part and supplies its own
     * alpha.
     */
    public static int transitionColor = -16777216;

    // ─── Loading State ────────────────────────────────────────────────────────
    public static boolean loading = false;
    /**
     * Value shown by the loading bar. It trails Util.progress, and loading ends when it reaches
     * 100.
     */
    private static int loadProgress = 0;
    /**
     * Bit set of loading requests already started: 1 for sound, 2 for graphics. Bits are only ever
     * added, so each request starts the loading thread at most once.
     */
    private static int loadTasks = 0;

    // ─── UI State ─────────────────────────────────────────────────────────────
    public static boolean showWidgets = true;
    public static Hotspot[] widgets = new Hotspot[0];
    /**
     * For each menuLinks row, the entry code that opens it. Code 7 opens row 1, while -1 marks
     * rows 0 and 2 as not reachable from an entry.
     */
    private static byte[] slotCodes = { -1, 7, -1 };
    /**
     * One row of entry codes per menu page. A code doubles as the index of its label widget, and
     * code 0 is the back entry.
     */
    public static byte[][] menuLinks;
    private static byte startSelection;
    public static String helpText;
    public static Dialog dialog = null;
    /**
     * Current row of menuLinks and the entry within it; the two together pick the highlighted
     * label.
     */
    private static byte selection;
    private static byte selectedSlot;
    private static byte prevSelection;
    private static byte prevSlot;
    /**
     * 0 is the menu, 1 is a dialog with text from menu.pak and 2 is a dialog with helpText.
     * pendingMode is -1 when no change is queued and is applied at the start of updateMenu.
     */
    public static byte mode;
    public static byte pendingMode;
    /**
     * Set when the volume changes, so leaving the menu saves record 0 once instead of on every
     * change.
     */
    private static boolean menuDirty = false;
    private static int centerX;
    private static int bottomY;
    private static int cycleCount = 0;
    private static int highlightColor = -30720;
    private static int tapThreshold = 38400;

    // ─── Constructor ──────────────────────────────────────────────────────────
    public Game() {
        instance = this;
    }

    // ─── GameScreen stubs ────────────────────────────────────────────────────────
    public final void update() {
    }

    public final void draw(Graphics g) {
    }

    /**
     * Writes default values into one record. Record 0 gets volume level 2. In record 1, indices
     * not listed (ints 8, 11 and 12, shorts 1 to 8, byte 5) keep their current values.
     */
    public static void resetTable(int index) {
        switch (index) {
            case 0:
                setSaveByte(0, 2);
                break;
            case 1:
                setShort(0, 1);
                setInt(0, 0);
                setInt(1, 0);
                setInt(2, 0);
                setInt(3, 0);
                setInt(4, 0);
                setInt(5, 0);
                setInt(6, 0);
                setInt(7, 0);
                setInt(9, 0);
                setInt(10, 0);
                setByte(0, 0);
                setByte(1, 0);
                setByte(2, 0);
                setByte(3, 0);
                setByte(4, 0);
                break;
        }
    }

    /**
     * Returns false when no saved data exists or the data is too short. In that case the tables
     * may be partly overwritten, so callers follow a false result with resetTable.
     */
    public static boolean loadTables(int index) {
        byte[] data;
        if ((data = Util.readSave(index)) == null) {
            return false;
        } else {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // Fields are read in the same order saveTables writes them: ints, shorts, bytes,
                // then strings. Raising a count makes older saves run short, fail, and fall back
                // to defaults.
                for (int i = 0; i < intCounts[index]; i++) {
                    intTable[index][i] = dis.readInt();
                }
                for (int i = 0; i < shortCounts[index]; i++) {
                    shortTable[index][i] = dis.readShort();
                }
                for (int i = 0; i < byteCounts[index]; i++) {
                    byteTable[index][i] = dis.readByte();
                }
                for (int i = 0; i < stringCounts[index]; i++) {
                    stringTable[index][i] = dis.readUTF();
                    stringTable[index][i] = "";
                }
                dis.close();
                return true;
            } catch (IOException ioe) {
                return false;
            }
        }
    }

    /**
     * Serialises one record with DataOutputStream, in the type order loadTables expects, and hands
     * the bytes to Util.writeSave. If an IOException occurs, nothing is written.
     */
    public static void saveTables(int index) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < intCounts[index]; i++) {
                dos.writeInt(intTable[index][i]);
            }
            for (int i = 0; i < shortCounts[index]; i++) {
                dos.writeShort(shortTable[index][i]);
            }
            for (int i = 0; i < byteCounts[index]; i++) {
                dos.writeByte(byteTable[index][i]);
            }
            for (int i = 0; i < stringCounts[index]; i++) {
                dos.writeUTF(stringTable[index][i]);
            }
            dos.close();
            byte[] dat = baos.toByteArray();
            baos.close();
            Util.writeSave(index, dat);
        } catch (IOException ioe) {
        }
    }

    private static byte getSaveByte(int index) {
        return byteTable[0][index];
    }

    private static void setSaveByte(int index, int value) {
        byteTable[0][index] = (byte) value;
    }

    public static int getInt(int index) {
        return intTable[1][index];
    }

    public static void setInt(int index, int value) {
        intTable[1][index] = value;
    }

    public static short getShort(int index) {
        return shortTable[1][index];
    }

    public static void setShort(int index, int value) {
        shortTable[1][index] = (short) value;
    }

    public static byte getByte(int index) {
        return byteTable[1][index];
    }

    public static void setByte(int index, int value) {
        byteTable[1][index] = (byte) value;
    }

    /**
     * Maps a key code to one input bit. The digit codes 48 to 57 give bits 0 to 9, 35 gives 1024
     * and 42 gives 2048, and several codes share a bit so one mask covers them. For example, -20,
     * -5 and 20 all give 262144.
     */
    private static final int keyToFlag(int code) {
        switch (code) {
            case -50:
                return 4194304;
            case -31:
                return 67108864;
            case -30:
            case -9:
                return 33554432;
            case -23:
            case 23:
                return 8388608;
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -20:
            case -5:
            case 20:
                return 262144;
            case -12:
                return 16777216;
            case -11:
                return 1048576;
            case -10:
            case 10:
                return 524288;
            // This value is 67108864 | 2097152, so code -8 sets the same bit as -31 plus one bit
            // no other code produces.
            case -8:
                return 69206016;
            case -4:
            case 5:
                return 32768;
            case -3:
            case 2:
                return 16384;
            case -2:
            case 6:
                return 8192;
            case -1:
            case 1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            // Unknown codes set the sign bit, which none of the masks used in this class include,
            // so they are ignored there.
            default:
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Sets both the edge bit and the held bit. Holding a key down adds only one edge until the
     * next snapshot clears it.
     */
    public final void keyPressed(int keyCode) {
        int flag = keyToFlag(keyCode);
        keysPressed |= flag;
        keysDown |= flag;
    }

    /**
     * Records the release and clears the held bit. The press edge stays set, so a quick tap
     * between ticks is still reported by isPressed.
     */
    public final void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        keysReleased |= flag;
        keysDown &= ~flag;
    }

    public final void pointerPressed(int x, int y) {
        // 0x08000000 is the pointer's own input bit, outside every key flag, and pointerInRect
        // tests it as 134217728.
        keysPressed |= 0x08000000;
        keysDown |= 0x08000000;
        pointerDragging = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        keysReleased |= 0x08000000;
        // The mask is the complement of 0x08000000, so only the pointer's held bit is cleared.
        keysDown &= 0xF7FFFFFF;
        pointerDragging = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerDragged(int x, int y) {
        pointerDragging = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Called once per tick before the screen runs. It freezes the edge bits, held bits and pointer
     * position, then empties the edge bits for the next tick.
     */
    private static final void snapshotInput() {
        frameKeysPressed = keysPressed;
        prevKeysDown = keysDown;
        framePointerX = pointerX;
        framePointerY = pointerY;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Drops every pending and held input. mainLoop calls it on every tick spent in a transition or
     * loading, so presses made then are lost rather than queued.
     */
    public static final void clearInput() {
        keysPressed = 0;
        keysDown = 0;
        keysReleased = 0;
        pointerDragging = false;
        frameKeysPressed = 0;
        prevKeysDown = 0;
    }

    /**
     * True only on the tick after the press, for any bit in the mask.
     */
    public static final boolean isPressed(int mask) {
        if ((frameKeysPressed & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports keys down at the last snapshot.
     */
    public static final boolean isDown(int mask) {
        if ((prevKeysDown & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True on the press tick and on every tick the key stays held at the snapshot.
     */
    public static final boolean isHeld(int mask) {
        if (((frameKeysPressed | prevKeysDown) & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean pointerInRect(int rx, int ry, int rw, int rh) {
        // True only on the tick the pointer went down inside the rectangle. Drags and releases do
        // not count.
        return isPressed(134217728) && Util.overlaps(framePointerX, framePointerY, rx, ry, rw, rh);
    }

    // ─── Asset Loading ────────────────────────────────────────────────────────
    private static void loadAssets() {
        if (firstLoad) {
            firstLoad = false;
            requestSoundLoad();
            Util.progress += 2;
            if (!loadTables(0)) {
                resetTable(0);
            }
            // Moves the saved level into the range 8 to 11 through Util.clamp, then back down by
            // 8, aiming for 0 to 3. For example, a stored 5 becomes 13, is clamped to 11 and
            // stored as 3. The result is saved straight back.
            setSaveByte(0, Util.clamp(8 + getSaveByte(0), 8, 11) - 8);
            saveTables(0);
            Util.progress += 2;
            if (!loadTables(1)) {
                resetTable(1);
                // A missing or unreadable game record is replaced by defaults and saved at once,
                // so later loads find it.
                saveTables(1);
            }
            Util.progress += 2;
            Util.loadPak("/sound.pak", 0, Util.progress, Util.progress + 5);
            Util.loadPak("/cover.pak", 0, Util.progress, Util.progress + 5);
            Util.loadPak("/main.pak", 0, Util.progress, Util.progress + 5);
            Util.loadPak("/menu.pak", 0, Util.progress, Util.progress + 5);
            Util.loadPak("/interface.pak", 0, Util.progress, Util.progress + 5);
            Util.loadPak("/s.pak", 0, Util.progress, Util.progress + 5);
            Util.unpackPak("/sound.pak");
            SoundPlayer.preload(0, -1);
            // Each of the five preloads adds 3 to Util.progress.
            for (int i = 1; i < 6; i++) {
                Util.progress += 3;
                SoundPlayer.preload(i, 1);
            }
            // Level 0 to 3 becomes volume 0, 33, 66 or 100, the same values handleAction sets for
            // codes 11, 8, 9 and 10.
            SoundPlayer.setVolume(getSaveByte(0) * 100 / 3);
            Util.flushLoad();
        }
    }

    /**
     * One-time load guarded by talkLoadPending. Setting the flag true again makes the next call
     * load these paks again.
     */
    public static void loadTalkAssets() {
        if (talkLoadPending) {
            talkLoadPending = false;
            Util.loadPak("/talk.pak", 0, Util.progress, Util.progress + 1);
            Util.loadPak("/config.pak", 0, Util.progress, Util.progress + 5);
            Util.loadPak("/gameconfig", 1, Util.progress, Util.progress + 5);
            Util.loadPak("/img.pak", 0, Util.progress, Util.progress + 50);
        }
    }

    // ─── Canvas Lifecycle ─────────────────────────────────────────────────────
    public final synchronized void sizeChanged(int w, int h) {
        // Keeps the largest size ever reported, so screenWidth and screenHeight never shrink.
        screenWidth = Math.max(screenWidth, w);
        screenHeight = Math.max(screenHeight, h);
    }

    /**
     * Resuming clears input, so keys held while paused do not fire as presses afterwards.
     */
    public static final void setPaused(boolean newPaused) {
        if (paused == newPaused) {
            return;
        } else {
            if (!newPaused) {
                clearInput();
            }
            paused = newPaused;
        }
    }

    public static final void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void setFullClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ─── Game Loop ────────────────────────────────────────────────────────────
    public final void mainLoop() {
        // Shows this canvas first, then reads its size, so screens built in the loop see real
        // dimensions.
        Display.getDisplay(Util.midlet).setCurrent(this);
        sizeChanged(getWidth(), getHeight());
        try {
            while (!quit) {
                long tickStart = System.currentTimeMillis();
                // Input is only sampled when no transition or loading is running; otherwise it is
                // discarded.
                if (transitionState == 0 && !loading) {
                    snapshotInput();
                } else {
                    clearInput();
                }
                // While the screen is being covered (state 2) or loading runs, the screen logic is
                // skipped. A queued switch therefore waits until the cover finishes and the state
                // turns to 1, so the swap happens behind the full colour.
                if (transitionState != 2 && !loading) {
                    if (nextScreenId >= 0) {
                        // The old screen's resources, sounds, menu and widgets are dropped before
                        // the next one is built, so a new screen always starts with an empty
                        // widget list.
                        Util.releaseScreen();
                        SoundPlayer.reset();
                        currentScreen = null;
                        clearMenu();
                        Util.setFont(Font.SIZE_SMALL);
                        frameDelay = 66;
                        if (nextScreenId != 1) {
                            loadAssets();
                        }
                        // Reset so that prevSubState reads -1 right after a screen change.
                        subState = -1;
                        switch (nextScreenId) {
                            case 6:
                                currentScreen = new PlayScreen();
                                break;
                            case 1:
                                currentScreen = new TitleScreen();
                                break;
                            case 10:
                                currentScreen = new LoadingScreen();
                                break;
                            case 2:
                                currentScreen = new MenuScreen();
                                break;
                            case 11:
                                break;
                            default:
                                // Any other id, including the 0 that goToScreen(0) sends from the
                                // menu, ends the loop. continue skips the rest of the tick and the
                                // while condition sees quit.
                                quit = true;
                                beginTransition(2);
                                continue;
                        }
                        nextScreenId = -1;
                    }
                    // pendingSubState selects the current screen's sub-state. update() runs once
                    // when it changes, before mainLoop.
                    if (pendingSubState >= 0) {
                        // prevSubState gets the old value, which right after a screen change is
                        // the -1 set above.
                        prevSubState = subState;
                        subState = pendingSubState;
                        pendingSubState = -1;
                        currentScreen.update();
                    }
                    currentScreen.mainLoop();
                }
                // serviceRepaints waits for paint to finish, so the frame time measured below
                // includes drawing and each tick advances a transition by one step.
                repaint();
                serviceRepaints();
                Util.frames++;
                long elapsed;
                // Sleeps off what is left of frameDelay. For example, a 20 ms tick sleeps 46 ms,
                // and an overrun only yields.
                if ((elapsed = System.currentTimeMillis() - tickStart) < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                } else {
                    Thread.yield();
                }
            }
            SoundPlayer.release();
        } catch (Exception e) {
        }
    }

    public static final void startExitTransition() {
        beginTransition(2);
    }

    /**
     * With transitions off, it clears the state instead, so screen switches take effect on the
     * next tick. Otherwise it restarts progress and takes the length for the current or randomly
     * picked effect.
     */
    private static final void beginTransition(int newState) {
        if (transitionType == -1) {
            transitionState = 0;
        } else {
            transitionState = newState;
            transitionProgress = 0;
            if (randomType) {
                transitionType = Util.randomRange(0, 6);
            }
            transitionLength = transitionSteps[transitionType];
        }
    }

    // ─── Screen Transitions ───────────────────────────────────────────────────
    public static final void goToScreen(int id) {
        switchScreen(id, 0);
    }

    /**
     * The sub-state is stored at the same time as the screen id, so the new screen's first
     * update() sees it.
     */
    private static void queueScreen(int nextId, int delayedId) {
        nextScreenId = nextId;
        pendingSubState = delayedId;
    }

    /**
     * The id is queued before the transition starts. mainLoop then holds the switch until the
     * cover phase ends.
     */
    private static void switchScreen(int nextId, int delayedId) {
        queueScreen(nextId, delayedId);
        startExitTransition();
    }

    /**
     * Applied on the next tick that runs screen logic. The current screen's update() is called
     * once with the new subState.
     */
    public static final void requestSubState(int delayedId) {
        pendingSubState = delayedId;
    }

    // ─── Async Loading ────────────────────────────────────────────────────────
    private static void startLoading() {
        Util.progress = 0;
        loadProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void requestLoadTask(int task) {
        if ((loadTasks & task) == 0) {
            loadTasks |= task;
            startLoading();
        }
    }

    public static void requestSoundLoad() {
        requestLoadTask(1);
    }

    public static void requestGraphicsLoad() {
        requestLoadTask(2);
    }

    private static void drawLoadingBar(Graphics g) {
        // The shift binds after the subtraction, so the 8-pixel bar is centred vertically. For
        // example, on a 176-wide screen barW is 174 and 50% fills 85 pixels.
        int barY = screenHeight - 8 >> 1;
        int barW = screenWidth - 2;
        Util.drawFrame(g, 1, barY, barW, 8, 1, -65536);
        Util.fillRect(g, 3, barY + 2, (barW - 4) * loadProgress / 100, 4, -45233);
    }

    /**
     * Loading thread: it only animates and repaints, while the real work runs on the caller's
     * thread and raises Util.progress. It stops once paint clears loading.
     */
    public final void run() {
        long lastTime = System.currentTimeMillis();
        while (loading) {
            // The bar moves a quarter of the gap per step, at least 1, and never past
            // Util.progress. For example, a gap of 40 gives steps of 10, then 7, and so on.
            loadProgress += Math.max(1, Util.progress - loadProgress >> 2);
            if (loadProgress > Util.progress) {
                loadProgress = Util.progress;
            }
            repaint();
            serviceRepaints();
            try {
                long delta = System.currentTimeMillis() - lastTime;
                Thread.sleep(Math.max(1L, frameDelay - delta));
            } catch (InterruptedException e) {
            }
            lastTime = System.currentTimeMillis();
        }
    }

    // ─── Paint ────────────────────────────────────────────────────────────────
    public final void paint(Graphics g) {
        g.setColor(-16777216);
        setFullClip(g);
        // During loading, only the bar is drawn and the screen, widgets and transitions are
        // skipped.
        if (loading) {
            drawLoadingBar(g);
            // Loading ends only when shown progress reaches 100, so the loading code must push
            // Util.progress to at least 100. Until then, mainLoop neither swaps screens nor
            // reads input.
            if (loadProgress >= 100) {
                loading = false;
            }
            return;
        } else {
            if (currentScreen != null) {
                currentScreen.draw(g);
            }
            if (showWidgets) {
                drawWidgets(g);
            }
            if (transitionState != 0) {
                switch (transitionType) {
                    case 0: {
                        // The grid of squares grows from the centre of each 16-pixel cell. For
                        // example, with length 8 and progress 4 while covering, the squares are 8
                        // pixels wide and inset by 4.
                        int size = 16 * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress)
                                / transitionLength;
                        int row = screenHeight / 16;
                        while (row >= 0) {
                            int col = screenWidth / 16;
                            while (col >= 0) {
                                Util.fillRect(g, col * 16 + (16 - size) / 2, row * 16 + (16 - size) / 2, size, size,
                                        transitionColor);
                                col--;
                            }
                            row--;
                        }
                        break;
                    }
                    case 1: {
                        // Bars close in from the top and bottom edges and meet at full progress,
                        // at (height+1)/2 each. For example, height 208, length 10 and progress 5
                        // give 52.
                        int offset = (screenHeight + 1) * (transitionState == 2 ? transitionProgress
                                : transitionLength - transitionProgress) / (transitionLength << 1);
                        Util.fillRect(g, 0, 0, screenWidth, offset, transitionColor);
                        Util.fillRect(g, 0, 0 + screenHeight - offset, screenWidth, offset, transitionColor);
                        break;
                    }
                    case 2: {
                        int offset = (screenWidth + 1) * (transitionState == 2 ? transitionProgress
                                : transitionLength - transitionProgress) / (transitionLength << 1);
                        Util.fillRect(g, 0, 0, offset, screenHeight, transitionColor);
                        Util.fillRect(g, screenWidth - offset, 0, offset, screenHeight, transitionColor);
                        break;
                    }
                    case 3:
                        // Alpha is 255*p/length in the top byte over the colour's RGB. For
                        // example, progress 4 of 8 gives alpha 127; uncovering counts the same
                        // scale down.
                        Util.fillRect(g, 0, 0, screenWidth, screenHeight,
                                255 * (transitionState == 2 ? transitionProgress
                                        : transitionLength - transitionProgress) / transitionLength << 24
                                        | transitionColor & 16777215);
                        break;
                    case 4: {
                        int w;
                        int h;
                        if (transitionState == 1) {
                            // The ellipse reaches 1.5 times the screen size at full progress,
                            // enough to cover the corners. It grows from nothing while covering
                            // (state 2) and shrinks while uncovering.
                            w = screenWidth * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                            h = screenHeight * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                        } else {
                            w = screenWidth * 3 * transitionProgress / (transitionLength << 1);
                            h = screenHeight * 3 * transitionProgress / (transitionLength << 1);
                        }
                        g.setColor(transitionColor);
                        g.fillArc(0 + (screenWidth - w >> 1), 0 + (screenHeight - h >> 1), w, h, 0, 360);
                        break;
                    }
                    case 5: {
                        int sliceCount = 10;
                        int sliceH;
                        // Ten slices of height/10, plus one when division leaves a remainder. The
                        // loop draws one more slice than sliceCount.
                        if ((sliceH = screenHeight / 10) * 10 < screenHeight) {
                            sliceCount++;
                        }
                        for (int i = 0; i <= sliceCount; i++) {
                            // Slice i starts i ticks after slice 0 and fills over length minus
                            // sliceCount ticks. With length 16 and 10 slices that is 6 ticks, so
                            // the stagger finishes when progress reaches the length.
                            int offset = sliceH * (transitionProgress - i) / (transitionLength - sliceCount);
                            if (transitionState == 1) {
                                Util.fillRect(g, 0, offset + i * sliceH, screenWidth, sliceH - offset,
                                        transitionColor);
                            } else {
                                Util.fillRect(g, 0, i * sliceH, screenWidth, offset, transitionColor);
                            }
                        }
                        break;
                    }
                    case 6: {
                        int sliceCount = 10;
                        int sliceW;
                        if ((sliceW = screenWidth / 10) * 10 < screenWidth) {
                            sliceCount++;
                        }
                        for (int i = 0; i <= sliceCount; i++) {
                            // Same staggered slicing as case 5, applied to vertical strips of
                            // width/10.
                            int offset = sliceW * (transitionProgress - i) / (transitionLength - sliceCount);
                            if (transitionState == 1) {
                                Util.fillRect(g, offset + i * sliceW, 0, sliceW - offset, screenHeight,
                                        transitionColor);
                            } else {
                                Util.fillRect(g, i * sliceW, 0, offset, screenHeight, transitionColor);
                            }
                        }
                        break;
                    }
                    // An unknown effect stops the transition.
                    default:
                        transitionState = 0;
                        break;
                }
                // Reaching the end of the cover phase starts the uncover phase with progress back
                // at 0, and the end of that phase clears the state. The check comes before the
                // increment, so the last step is drawn for one paint.
                if (transitionProgress >= transitionLength) {
                    if (transitionState == 2) {
                        beginTransition(1);
                    } else {
                        transitionState = 0;
                    }
                } else {
                    transitionProgress++;
                    if (transitionProgress > transitionLength) {
                        transitionProgress = transitionLength;
                    }
                }
            }
        }
    }

    /**
     * Pauses sound and game on hide. showNotify does not clear paused.
     */
    public final void hideNotify() {
        SoundPlayer.pause();
        setPaused(true);
    }

    /**
     * Input is cleared so keys pressed while hidden do not count as presses.
     */
    public final void showNotify() {
        if (needsResume) {
            SoundPlayer.resume();
        }
        clearInput();
    }

    // ─── Widget Management ────────────────────────────────────────────────────
    private static void addWidget(Hotspot widget) {
        // Grows the array by one through Hotspot.resize and puts the new widget last. Menu code
        // relies on this append order for widget indices.
        int oldLen = widgets.length;
        widgets = Hotspot.resize(widgets, oldLen, 1);
        widgets[oldLen] = widget;
    }

    public static final void addWidgetAt(Hotspot widget, int width, int height, int rx, int ry,
            int rw, int rh, int anchor) {
        widget.setSize(width, height);
        widget.setBounds(rx, ry, rw, rh, anchor);
        addWidget(widget);
    }

    public static final void clearWidgets() {
        widgets = new Hotspot[0];
    }

    /**
     * Returns null when no widget has the id. setButtonStates uses the result without checking, so
     * the four menu buttons must exist.
     */
    public static final Hotspot findWidget(int id) {
        int index;
        if ((index = indexOfWidget(id)) < 0) {
            return null;
        } else {
            return widgets[index];
        }
    }

    /**
     * Searches from the end, so the widget added last wins if ids repeat.
     */
    private static int indexOfWidget(int id) {
        int i = widgets.length - 1;
        while (i >= 0) {
            Hotspot w = widgets[i];
            if (w.id == id) {
                return i;
            }
            i--;
        }
        return -1;
    }

    private static void clearWidgetFocus() {
        int i = widgets.length - 1;
        while (i >= 0) {
            widgets[i].active = false;
            i--;
        }
    }

    /**
     * Returns the highest index that is active and tapped this tick, or -1.
     */
    private static int indexOfTapped() {
        int i = widgets.length - 1;
        while (i >= 0) {
            if (isTappedAt(i)) {
                return i;
            }
            i--;
        }
        return -1;
    }

    private static boolean isTappedAt(int index) {
        return isWidgetTapped(widgets[index]);
    }

    private static boolean isWidgetTapped(Hotspot w) {
        if (w.active && pointerInRect(w.x, w.y, w.width, w.height)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only active widgets count as tapped.
     */
    public static final boolean isWidgetTappedById(int id) {
        int i = widgets.length - 1;
        while (i >= 0) {
            Hotspot w = widgets[i];
            if (w.id == id && isTappedAt(i)) {
                return true;
            }
            i--;
        }
        return false;
    }

    /**
     * Drawn from last to first, so widgets added earlier end up on top.
     */
    private static final void drawWidgets(Graphics g) {
        int i = widgets.length - 1;
        while (i >= 0) {
            widgets[i].draw(g);
            i--;
        }
    }

    // ─── Menu System ──────────────────────────────────────────────────────────
    public static void enterMenu(int startSlot, int fromProgress, int toProgress) {
        // Builds the menu into an empty widget list. The 15 labels take indices 0 to 14, and the
        // left, right, OK and cancel buttons follow at 15 to 18, which updateMenu reads as
        // widgets.length-4 and -3. Entering with widgets already present shifts every index.
        int totalProgress;
        boolean needLoad;
        // A positive range spreads progress over the build: 5%, 30% and 30%, then the exact end
        // value. For example, 0 to 100 gives 5, 35 and 65, then 100. A zero or negative range
        // leaves progress untouched.
        if ((needLoad = (totalProgress = toProgress - fromProgress) > 0)) {
            if (fromProgress == 0) {
                requestSoundLoad();
            }
            Util.progress += 5 * totalProgress / 100;
        }
        pendingMode = 0;
        startSelection = (byte) startSlot;
        selection = startSelection;
        selectedSlot = 0;
        prevSelection = startSelection;
        prevSlot = 0;
        if (needLoad) {
            Util.progress += 30 * totalProgress / 100;
        }
        Util.unpackPak("/menu.pak");
        MenuLayout layout = new MenuLayout();
        // Reads entries 0 to 19 of menu.pak into the layout. Entry 3 sizes the labels and entry 15
        // the OK and cancel buttons.
        for (int i = 0; i <= 19; i++) {
            layout.load(Util.readEntry(i));
        }
        Util.flushLoad();
        if (needLoad) {
            Util.progress += 30 * totalProgress / 100;
        }
        Util.setFont(Font.SIZE_SMALL);
        int labelW = layout.getX(3);
        int labelH = layout.getY(3);
        centerX = screenWidth >> 1;
        bottomY = screenHeight - 20;
        // Label i gets id -i and all labels share one position. Only the active one is shown as
        // the current entry.
        for (int i = 0; i < 15; i++) {
            addWidgetAt(
                    new Hotspot(-i, layout.names[i]),
                    labelW, labelH, centerX, bottomY, 0, 0, 3);
        }
        int navW = Util.measure("<<") + 2;
        int navH = Util.fontHeight + 2;
        // Label 3 gives the reference box the arrow buttons sit beside. updateMenu moves them
        // sideways each tick.
        Hotspot center = widgets[3];
        addWidgetAt(
                new Hotspot(Hotspot.LEFT_BUTTON, "<<"),
                navW, navH, center.x, center.y, 0, center.height, 10);
        addWidgetAt(
                new Hotspot(Hotspot.RIGHT_BUTTON, ">>"),
                navW, navH, center.x + center.width, center.y, 0, center.height, 6);
        int btnW = layout.getX(15);
        int btnH = layout.getY(15);
        addWidgetAt(
                new Hotspot(Hotspot.OK_BUTTON, layout.names[15]),
                btnW, btnH, 0, 0, screenWidth, screenHeight, 36);
        addWidgetAt(
                new Hotspot(Hotspot.CANCEL_BUTTON, layout.names[16]),
                btnW, btnH, 0, 0, screenWidth, screenHeight, 40);
        // Rows not filled by buildMenuLinks stay null. Navigation skips null rows.
        menuLinks = new byte[slotCodes.length][];
        buildMenuLinks();
        if (needLoad) {
            Util.progress = toProgress;
        }
    }

    public static void clearMenu() {
        menuLinks = null;
        clearWidgets();
    }

    /**
     * Row 1 is always rebuilt with 8 plus the volume level as its first entry, so the entry shown
     * matches the current level. Row 0 adds code 4 only when game byte 0 is positive.
     */
    private static void buildMenuLinks() {
        switch (startSelection) {
            case 0:
                if (getByte(0) > 0) {
                    menuLinks[0] = new byte[] { 3, 4, 7, 5, 6, 2 };
                    menuLinks[1] = new byte[] { (byte) (8 + getSaveByte(0)), 0 };
                } else {
                    menuLinks[0] = new byte[] { 3, 7, 5, 6, 2 };
                    menuLinks[1] = new byte[] { (byte) (8 + getSaveByte(0)), 0 };
                }
                break;
            case 2:
                menuLinks[2] = new byte[] { 0, 7, 5, 6, 1, 2 };
                menuLinks[1] = new byte[] { (byte) (8 + getSaveByte(0)), 0 };
                break;
            default:
                menuLinks[1] = new byte[] { (byte) (8 + getSaveByte(0)), 0 };
                break;
        }
    }

    /**
     * Runs the effect of an entry code. Code 2 ends the game loop through goToScreen(0), and codes
     * 5 and 6 open dialog modes 1 and 2 after a transition.
     */
    private static void handleAction(int value) {
        switch (value) {
            case 2:
                goToScreen(0);
                break;
            case 5:
                startExitTransition();
                pendingMode = 1;
                break;
            case 6:
                startExitTransition();
                pendingMode = 2;
                break;
            case 7:
                break;
            // Codes 8 to 11 step the volume. Selecting entry 8+level sets the next level: 0
            // becomes 1 (33), 1 becomes 2 (66), 2 becomes 3 (100) and 3 becomes 0 (0). Rebuilding
            // row 1 then shows the new entry under the same slot.
            case 8:
                setSaveByte(0, 1);
                SoundPlayer.setVolume(33);
                menuDirty = true;
                buildMenuLinks();
                break;
            case 9:
                setSaveByte(0, 2);
                SoundPlayer.setVolume(66);
                menuDirty = true;
                buildMenuLinks();
                break;
            case 10:
                setSaveByte(0, 3);
                SoundPlayer.setVolume(100);
                menuDirty = true;
                buildMenuLinks();
                break;
            case 11:
                setSaveByte(0, 0);
                SoundPlayer.setVolume(0);
                menuDirty = true;
                buildMenuLinks();
                break;
            case 13:
                break;
            case 14:
                break;
        }
    }

    /**
     * All widgets are deactivated first, so only the listed buttons, plus the current label and
     * the arrows in menu mode, respond to taps and form the visible set.
     */
    private static final void setButtonStates(boolean okActive, boolean cancelActive, boolean navActive) {
        clearWidgetFocus();
        findWidget(Hotspot.OK_BUTTON).active = okActive;
        findWidget(Hotspot.CANCEL_BUTTON).active = cancelActive;
        if (navActive) {
            // The entry code is the label widget index, so this highlights the current entry.
            widgets[menuLinks[selection][selectedSlot]].active = true;
            findWidget(Hotspot.LEFT_BUTTON).active = true;
            findWidget(Hotspot.RIGHT_BUTTON).active = true;
        }
    }

    /**
     * Handles one tick of menu input. It returns -1 when nothing happened, -2 when back is used on
     * the starting row, or the entry code passed to handleAction.
     */
    public static int updateMenu() {
        int action = -1;
        // A queued mode is applied here, including re-entering mode 0 after every move, so widget
        // states are rebuilt on the next call.
        if (pendingMode >= 0) {
            mode = pendingMode;
            pendingMode = -1;
            dialog = null;
            switch (mode) {
                case 0:
                    setButtonStates(true, true, true);
                    break;
                case 1:
                    setButtonStates(false, true, false);
                    dialog = new Dialog(
                            0,
                            screenWidth, screenHeight - 1 - widgets[0].height,
                            -1, -16777216, 0, 0);
                    dialog.setText(Util.decode(Util.readResource("/menu.pak", 21)));
                    break;
                case 2:
                    setButtonStates(false, true, false);
                    dialog = new Dialog(
                            2,
                            screenWidth, screenHeight - 1 - widgets[0].height,
                            -1, -16777216, 0, 0);
                    dialog.setText(helpText);
                    dialog.align = 3;
                    break;
            }
        }
        switch (mode) {
            case 0:
                // Moves the arrow buttons in and out with Util.frames through MathUtil.sin.
                int bounceOffset = 2 + (MathUtil.sin(Util.frames << 12) * 2 >> 8);
                Hotspot center = widgets[3];
                Hotspot leftBtn = widgets[widgets.length - 4];
                Hotspot rightBtn = widgets[widgets.length - 3];
                leftBtn.x = (short) (center.x - leftBtn.width - bounceOffset);
                rightBtn.x = (short) (center.x + center.width + bounceOffset);
                int activeIdx = indexOfTapped();
                int activeId = activeIdx >= 0 ? widgets[activeIdx].id : Hotspot.NONE;
                // Tapping a menu entry counts as pressing OK
                if (activeId <= 0) {
                    activeId = Hotspot.OK_BUTTON;
                }
                // Back is taken on key bit 131072, a cancel tap, or OK on an entry with code 0.
                boolean confirmed = isPressed(131072) || activeId == Hotspot.CANCEL_BUTTON ||
                        (menuLinks[selection][selectedSlot] == 0 &&
                                (isPressed(327712) || activeId == Hotspot.OK_BUTTON));
                if (confirmed) {
                    if (menuDirty) {
                        menuDirty = false;
                        saveTables(0);
                    }
                    // Backing out of the starting row is left to the caller through -2. Any
                    // pending volume change has already been saved above.
                    if (selection == startSelection) {
                        action = -2;
                    } else {
                        // Goes back to the entry that opened this row. For example, from row 1,
                        // slotCodes[1] is 7, which sits at slot 2 of row 0 when game byte 0 is
                        // positive. If no row holds that code, nothing changes.
                        boolean foundLink = false;
                        int li = 0;
                        while (li < menuLinks.length) {
                            if (menuLinks[li] != null) {
                                int si = 0;
                                while (si < menuLinks[li].length) {
                                    if (menuLinks[li][si] == slotCodes[selection]) {
                                        selection = (byte) li;
                                        selectedSlot = (byte) si;
                                        foundLink = true;
                                        break;
                                    }
                                    si++;
                                }
                            }
                            if (foundLink) {
                                pendingMode = 0;
                                break;
                            }
                            li++;
                        }
                    }
                } else if (isPressed(32832) || activeId == Hotspot.RIGHT_BUTTON) {
                    // Moving right past the last entry wraps to 0, and moving left below 0 wraps
                    // to the last.
                    selectedSlot++;
                    if (selectedSlot >= menuLinks[selection].length) {
                        selectedSlot = 0;
                    }
                    pendingMode = 0;
                } else if (isPressed(16400) || activeId == Hotspot.LEFT_BUTTON) {
                    selectedSlot--;
                    if (selectedSlot < 0) {
                        selectedSlot = (byte) (menuLinks[selection].length - 1);
                    }
                    pendingMode = 0;
                } else if (isPressed(327712) || activeId == Hotspot.OK_BUTTON) {
                    // If the entry's code opens a non-null row, the menu moves to that row's first
                    // entry; otherwise the code is handed to handleAction.
                    int idx = 0;
                    boolean navigated = false;
                    while (idx < slotCodes.length) {
                        if (menuLinks[selection][selectedSlot] == slotCodes[idx] && menuLinks[idx] != null) {
                            selection = (byte) idx;
                            selectedSlot = 0;
                            navigated = true;
                            break;
                        }
                        idx++;
                    }
                    // Set before handleAction, so codes 5 and 6 can replace it with their dialog
                    // mode.
                    pendingMode = 0;
                    if (!navigated) {
                        handleAction(action = menuLinks[selection][selectedSlot]);
                        break;
                    }
                }
                break;
            case 1:
            case 2:
                // In a dialog, only back does anything. It starts a transition and returns to menu
                // mode 0.
                dialog.update();
                if (isPressed(131072) || isWidgetTappedById(Hotspot.CANCEL_BUTTON)) {
                    startExitTransition();
                    pendingMode = 0;
                }
                break;
        }
        return action;
    }

    /**
     * Only the dialog modes draw here, over a full black fill. Menu mode 0 relies on the widgets
     * drawn by paint.
     */
    public static void paintOverlay(Graphics g) {
        switch (mode) {
            case 0:
                break;
            case 1:
                clearScreen(g, -16777216);
                dialog.draw(g, 0, 0);
                break;
            case 2:
                clearScreen(g, -16777216);
                dialog.draw(g, 0, 0);
                break;
            case 3:
                break;
            case 4:
                break;
        }
    }
}
