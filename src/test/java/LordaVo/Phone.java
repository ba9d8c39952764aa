/*
 * start launches the emulator and stores the canvas in a static field that every other helper
 * reads, so start, startToMenu or continueAt must run first. Game state is read by reflection on
 * private fields of MenuCanvas and CatMID. Each wait polls a Check every 20 ms until it holds or
 * TIMEOUT passes. press, pressUntil, answer, choose and walk build on each other, and each waits
 * for the game to take input before going on. saveRecord and record work on the game's record
 * store directly.
 */
package LordaVo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * 测试辅助：在无窗口模拟器里像手机一样启动 CatMID（每个测试类一个 JVM），
 * 通过 MenuCanvas.keyPressed/keyReleased 按键，并读取游戏保存的状态。
 */
class Phone {
    /**
     * Key codes passed to keyPressed for the arrows, fire and right soft key. walk also maps the
     * digits '8', '6' and '2', and treats any other key as left.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    /**
     * screenState values compared with state(). The loading, help and about screens use 0, 2 and
     * 3.
     */
    static final int MENU = 100, GAME = 101, EXIT = 102;
    /**
     * Milliseconds that each wait allows before failing the test.
     */
    static final long TIMEOUT = 30000;

    /**
     * Null until start runs; every reader below depends on it.
     */
    static MenuCanvas canvas;

    /**
     * Condition polled by the waits; an exception thrown from it ends the test.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** 启动 MIDlet，返回它的画布 */
    static MenuCanvas start() throws Exception {
        // The system class loader option makes the tests' CatMID the class the emulator runs,
        // which the static field reads below depend on.
        Headless.main(new String[] {"--appclassloader", "system", "LordaVo.CatMID"});
        // Headless.main may return before the MIDlet exists, so this waits for its static
        // instance.
        waitFor("MIDlet 已创建", () -> get(null, CatMID.class, "midletInstance") != null);
        canvas = (MenuCanvas) get(get(null, CatMID.class, "midletInstance"), CatMID.class, "canvas");
        return canvas;
    }

    /** 启动并跳过载入画面，停在主菜单 */
    static MenuCanvas startToMenu() throws Exception {
        start();
        // Fire is pressed on every poll because a press during loading only skips ahead; the loop
        // stops once menu items exist.
        waitFor("主菜单", () -> {
            canvas.keyPressed(FIRE);
            canvas.keyReleased(FIRE);
            return state() == MENU && menu() != null;
        });
        return canvas;
    }

    /**
     * Reads a field of any access level by reflection; a null target reads a static field.
     */
    static Object get(Object target, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Object ui(String name) throws Exception {
        return get(canvas, MenuCanvas.class, name);
    }

    static int state() throws Exception {
        // screenState is a Byte, unboxed here to int.
        return (Byte) ui("screenState");
    }

    static String[] menu() throws Exception {
        // Null while no menu is open, which is how waits tell a menu opening or closing.
        return (String[]) ui("menuItems");
    }

    static int cursor() throws Exception {
        return (Integer) ui("scrollPos");
    }

    /** 当前消息框的文字（没有消息框时为 null） */
    static String message() throws Exception {
        String[] lines = (String[]) ui("bodyLines");
        // The lines are joined with nothing between them; tests compare the result against whole
        // texts.
        return lines == null ? null : String.join("", lines);
    }

    static GameBoard board() throws Exception {
        return (GameBoard) ui("board");
    }

    /**
     * The check runs before any sleep, so a condition that already holds returns at once;
     * otherwise it fails with the label what after TIMEOUT.
     */
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("等待超时：" + what);
            }
            Thread.sleep(20);
        }
    }

    /** 按一下键，等游戏取走它 */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // heldKey back at 0 is taken to mean the game has read the key.
        waitFor("按键被读取", () -> (Integer) ui("heldKey") == 0);
    }

    /** 反复按键直到条件成立（对话框打开时会清掉按键） */
    static void pressUntil(int key, String what, Check check) throws Exception {
        // Each round presses once and then watches up to 3 seconds, so a press cleared by an
        // opening dialog is repeated rather than lost. The overall limit is checked between
        // rounds.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("等待超时：" + what);
            }
            press(key);
            long next = System.currentTimeMillis() + 3000;
            while (!check.ok() && System.currentTimeMillis() < next) {
                Thread.sleep(20);
            }
        }
    }

    /** 正显示含有该文字的消息框 */
    static boolean shows(String text) throws Exception {
        String shown = message();
        return shown != null && shown.contains(text);
    }

    /** 等到出现含有该文字的消息框，再按键关掉它 */
    static void answer(String text, int key) throws Exception {
        // Pressing until the text is gone, rather than once, covers presses that the dialog clears
        // as it opens.
        waitFor("消息：" + text, () -> shows(text));
        pressUntil(key, "关闭消息：" + text, () -> !shows(text));
    }

    /** 逐句关掉第一关的开场白：每句一个消息框，两个框之间有一刻没有消息框，所以按文字等每一句 */
    static void answerIntro() throws Exception {
        waitFor("开场白", () -> message() != null);
        // Uses the first entry of dialogLines, split into lines; the first character of each line
        // is dropped before matching.
        for (String line : canvas.splitLines(board().dialogLines[0][0])) {
            answer(line.substring(1), FIRE);
        }
    }

    /** 在打开的菜单里选第 index 项 */
    static void choose(int index) throws Exception {
        // The open menu's array is kept because a different array, or null, is how a choice is
        // detected.
        waitFor("菜单", () -> menu() != null);
        String[] items = menu();
        // This only ends if pressing down brings scrollPos to index, so the cursor's starting
        // place matters.
        pressUntil(DOWN, "菜单第 " + index + " 项", () -> cursor() == index);
        // Comparing by identity also catches a menu reopened with equal entries.
        pressUntil(FIRE, "选中菜单项", () -> menu() != items);
    }

    /** 写入存档：声音、关卡、最高关卡 */
    static void saveRecord(boolean sound, int level, int max) throws Exception {
        // Deleting first leaves exactly one record; the exception when no store exists is ignored.
        try {
            RecordStore.deleteRecordStore("game");
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore("game", true);
        // One byte each for the sound flag, current level index and highest level index, in the
        // order ContinueTest reads back. For example, (false, 4, 6) loads level 5 with sound off.
        byte[] data = {(byte) (sound ? 1 : 0), (byte) level, (byte) max};
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("game", true);
        // The newest record has ID getNextRecordID minus one; an empty store gives null.
        byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return data;
    }

    /** 从主菜单“继续游戏”进入存档里的关卡，等到可以操作 */
    static MenuCanvas continueAt(int level) throws Exception {
        startToMenu();
        // Setting the highest level to level as well keeps the level list from going past it.
        saveRecord(true, level, level);
        choose(0);
        // Both conditions are needed: the level index must match, and accessCounter must be 4, the
        // value the waits label as playable.
        waitFor("进入第 " + (level + 1) + " 关", () -> state() == GAME && board().currentLevel == level
                && board().accessCounter(0, 0, false) == 4);
        return canvas;
    }

    static Creature cat(int i) throws Exception {
        return board().cats[i];
    }

    static boolean at(Creature c, int x, int y) {
        // betweenCells must be false, so a move into (x, y) has to be finished, not just started.
        return c.state[0] == x && c.state[1] == y && !c.betweenCells;
    }

    /** 等游戏再走完一帧：按键在上一帧处理完之后才读（脚本和对话框结束时会清掉按键） */
    static void settle() throws Exception {
        // turnState[0] is watched as a frame counter; any change means at least one frame has
        // passed.
        int frame = board().turnState[0];
        waitFor("下一帧", () -> board().turnState[0] != frame);
    }

    /** 按方向键让当前的猫向该方向走 cells 格（先转身）；返回是否走到 */
    static boolean walk(int key, int cells) throws Exception {
        // Key to DIRECTIONS index: down 0, right 1, up 2, and left or any other key 3. For
        // example, RIGHT and '6' both give 1.
        int dir = key == DOWN || key == '8' ? 0 : key == RIGHT || key == '6' ? 1 : key == UP || key == '2' ? 2 : 3;
        settle();
        Creature c = cat(board().activeCat);
        // The turning press happens only when the cat faces another way, and it is not counted as
        // a step.
        if (c.state[9] != dir) {
            press(key);
            waitFor("转身", () -> c.state[9] == dir);
        }
        for (int i = 0; i < cells; i++) {
            // Each target is taken from the cat's cell at that moment, so a cat moved off course
            // makes at fail and walk returns false.
            int x = c.state[0] + GameBoard.DIRECTIONS[dir][0];
            int y = c.state[1] + GameBoard.DIRECTIONS[dir][1];
            int frame = board().turnState[0];
            press(key);
            // 走一格只要几帧；被挡住时等 40 帧游戏时间
            waitFor("走一格", () -> at(c, x, y) && c.state[10] == 0 || board().turnState[0] - frame > 40
                    || message() != null);
            // Any stop short of the target, whether blocked, still moving after 40 frames, or
            // interrupted by a message, returns false and skips the remaining cells.
            if (!at(c, x, y)) {
                return false;
            }
        }
        return true;
    }

    static void assertWalk(int key, int cells) throws Exception {
        assertTrue("走了 " + cells + " 格", walk(key, cells));
    }
}
