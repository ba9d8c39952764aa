package LordaVo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LookAroundTest {

    @Test
    public void starMovesACursorOverTheMapUntilStarAgain() throws Exception {
        Phone.continueAt(0);
        GameBoard board = Phone.board();
        Phone.press('*');
        Phone.waitFor("查看地图", () -> board.accessCounter(0, 0, false) == 5);
        assertEquals(1, board.cursorPos[0]);
        Phone.press(Phone.RIGHT);
        Phone.press('6');
        Phone.press(Phone.DOWN);
        Phone.waitFor("光标移动", () -> board.cursorPos[0] == 3 && board.cursorPos[1] == 2);
        assertEquals("猫没有动", 1, Phone.cat(0).state[0]);
        Phone.press('*');
        Phone.waitFor("回到游戏", () -> board.accessCounter(0, 0, false) == 4);
    }
}
