/*
 * Checks the in-game level list with a save at level 2 and highest level 4. Soft right leaves the
 * list without changing the level, moving down past the highest level wraps to the first, and
 * choosing an entry starts it and saves it.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChooseLevelTest {

    @Test
    public void levelListReachesTheHighestLevelAndStartsTheChosenOne() throws Exception {
        Phone.startToMenu();
        Phone.saveRecord(true, 1, 3);
        Phone.choose(0);
        GameBoard board = Phone.board();
        Phone.waitFor("第 2 关", () -> Phone.state() == Phone.GAME && board.accessCounter(0, 0, false) == 4);

        // 右软键退出关卡列表
        Phone.press(Phone.FIRE);
        Phone.choose(1);
        Phone.waitFor("关卡列表", () -> board.accessCounter(0, 0, false) == 6);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("回到游戏", () -> board.accessCounter(0, 0, false) == 4);
        assertEquals(1, board.currentLevel);

        // 列表只到最高关（第 4 关），再往下回到第 1 关
        Phone.press(Phone.FIRE);
        Phone.choose(1);
        Phone.waitFor("关卡列表", () -> board.accessCounter(0, 0, false) == 6);
        // Three presses from index 1 reach index 3, the highest saved level, and then wrap to
        // index 0.
        for (int level = 2; level <= 4; level++) {
            Phone.press(Phone.DOWN);
        }
        Phone.waitFor("回到第 1 关", () -> board.chosenLevel == 0);
        // Up from index 0 wraps back to index 3.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("第 4 关", () -> board.currentLevel == 3 && board.accessCounter(0, 0, false) == 4);
        assertEquals(3, Phone.record()[1]);
    }
}
