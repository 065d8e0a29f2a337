/*
 * Drives the game from JUnit. startPhone boots the emulator and waits for the canvas, key passes
 * codes straight to the canvas's keyPressed, and field reads or rigs the canvas's private state by
 * reflection. Navigation helpers such as toTitle, pickMenu, startRound, newGame and swap build on
 * key and then poll with waitFor. hasRun and findSwap judge the board from outside the game. A
 * board cell is a short array whose index 0 is the tile type and index 4 the lock flag.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * Starts GameMidlet in MicroEmulator's headless host, once per test class (each class runs in a
 * JVM of its own), and plays the keypad's part. The game runs on its own thread, so every check
 * waits for its state with a polled deadline.
 */
public abstract class GameHarness {
    /**
     * The negative codes reach keyPressed unchanged, while star, pound and zero reuse the MIDP
     * Canvas key constants.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND, ZERO = Canvas.KEY_NUM0;

    @BeforeClass
    public static void startPhone() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMidlet"});
        // The canvas is polled for rather than assumed, since the game comes up on its own thread.
        waitFor("the MIDlet's canvas", () -> GameMidlet.instance != null && GameMidlet.instance.canvas != null);
    }

    static PuzzleCanvas canvas() {
        return GameMidlet.instance.canvas;
    }

    /**
     * Checks every 2 ms and fails the test with the given description once 15 seconds have passed
     * without the condition holding.
     */
    static void waitFor(String what, BooleanSupplier state) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!state.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each code becomes one press on the test thread, in the order given.
     */
    static void key(int... codes) {
        for (int code : codes) {
            canvas().keyPressed(code);
        }
    }

    /** The one reflection helper: reads or writes a private field of the canvas. */
    static Object field(String name, Object... value) {
        try {
            Field f = PuzzleCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            if (value.length > 0) {
                f.set(canvas(), value[0]);
            }
            return f.get(canvas());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) field(name);
    }

    static short[][][] grid() {
        return (short[][][]) field("grid");
    }

    /** The board's tile types, column by column. */
    static String types() {
        StringBuilder s = new StringBuilder();
        for (short[][] column : grid()) {
            for (short[] cell : column) {
                s.append(cell[0]).append(',');
            }
        }
        return s.toString();
    }

    /** From the music prompt (music off) or any later screen, back to the title. */
    static void toTitle() {
        // The splash is screen -1, so this wait passes once the music prompt or any later screen
        // shows.
        waitFor("the music prompt or later", () -> canvas().screen >= 0);
        if (canvas().screen == 0) {
            // On the music prompt, RIGHT picks music off and SELECT confirms it, as StartTest
            // shows.
            key(RIGHT, SELECT);
        } else if (canvas().screen == 2) {
            // In a round, the start overlay must be lifted first. The right soft key then opens
            // the pause menu, whose third entry leads to the title.
            if (flag("startOverlay")) {
                key(ZERO);
            }
            key(SOFT_RIGHT, DOWN, DOWN, SELECT);
        } else if (canvas().screen != 1) {
            key(SOFT_RIGHT);
        }
        waitFor("the title", () -> canvas().screen == 1);
    }

    static void pickMenu(int index) {
        // RIGHT wraps, so any index from 0 to 6 is reached; the index must lie in that range or
        // the loop never ends.
        while (num("menuIndex") != index) {
            key(RIGHT);
        }
    }

    /** Starts a round from the title and waits for its board, under the start overlay. */
    static void startRound(boolean hard) {
        toTitle();
        pickMenu(hard ? 1 : 0);
        key(SELECT);
        // A fresh round's timeLeft is 11400. Together with the overlay and a run-free board, this
        // tells the new round apart from the last one.
        waitFor("a new round", () -> canvas().screen == 2 && flag("startOverlay") && num("timeLeft") == 11400 && !hasRun(grid()));
    }

    /** Starts a round and lifts the start overlay. */
    static void newGame(boolean hard) {
        startRound(hard);
        key(ZERO);
        waitFor("the overlay to lift", () -> !flag("startOverlay"));
    }

    /**
     * Only types 0 to 5 count, so -1 for an empty cell or 6 for a special tile never starts a run.
     * Each cell checks the two cells to its right and the two below, so every run of three or more
     * is caught from its first cell.
     */
    static boolean hasRun(short[][][] g) {
        for (int c = 0; c < g.length; c++) {
            for (int r = 0; r < g[c].length; r++) {
                int t = g[c][r][0];
                if (t < 0 || t > 5) {
                    continue;
                }
                if (c + 2 < g.length && g[c + 1][r][0] == t && g[c + 2][r][0] == t) {
                    return true;
                }
                if (r + 2 < g[c].length && g[c][r + 1][0] == t && g[c][r + 2][0] == t) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A swap of two unlocked neighbours {col, row, dcol, drow} that makes a run, or one that does not. */
    static int[] findSwap(boolean matching) {
        // Cloning the outer array and each column lets cells trade places without touching the
        // game's board. The cell arrays stay shared, but they are only moved, never written.
        short[][][] g = grid().clone(); // tried on a copy, leaving the game's board alone
        for (int c = 0; c < g.length; c++) {
            g[c] = g[c].clone();
        }
        for (int c = 0; c < g.length; c++) {
            for (int r = 0; r < g[c].length; r++) {
                for (int[] d : new int[][] {{1, 0}, {0, 1}}) {
                    int c2 = c + d[0], r2 = r + d[1];
                    // Pairs with a locked tile, index 4 equal to 1, are skipped because the game
                    // does not swap them.
                    if (c2 >= g.length || r2 >= g[c].length || g[c][r][4] == 1 || g[c2][r2][4] == 1) {
                        continue;
                    }
                    short[] t = g[c][r];
                    g[c][r] = g[c2][r2];
                    g[c2][r2] = t;
                    boolean run = hasRun(g);
                    g[c2][r2] = g[c][r];
                    g[c][r] = t;
                    if (run == matching) {
                        return new int[] {c, r, d[0], d[1]};
                    }
                }
            }
        }
        return null;
    }

    /** Walks the cursor to the cell, picks it and presses the direction of its neighbour. */
    static void swap(int[] move) {
        while (num("cursorCol") != move[0]) {
            key(num("cursorCol") < move[0] ? RIGHT : LEFT);
        }
        while (num("cursorRow") != move[1]) {
            key(num("cursorRow") < move[1] ? DOWN : UP);
        }
        // The delta is {1,0} or {0,1}, so RIGHT or DOWN names the neighbour.
        key(SELECT, move[2] == 1 ? RIGHT : DOWN);
    }

    /**
     * Lays out the board, one string a row, one character a column: a digit is a tile type, a
     * letter a to f a locked tile of type 0 to 5.
     */
    static void lay(String... rows) {
        short[][][] g = grid();
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                boolean locked = ch >= 'a';
                // Only the type and the lock come from the character; the other entries are fixed,
                // with index 3 set from the row. Cells beyond a short string keep their tiles.
                g[c][r] = new short[] {(short) (locked ? ch - 'a' : ch - '0'), 0, 0, (short) (r * 30), (short) (locked ? 1 : 0), 0};
            }
        }
    }

    static boolean moveDone() {
        return num("selectState") == 0 && !flag("clearPending") && !flag("refillPending") && !flag("animating");
    }
}
