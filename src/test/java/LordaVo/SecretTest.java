/*
 * On level 3, # does nothing at first. Ten star presses counted during play bring up a message
 * containing #, and # then skips to level 4.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretTest {

    @Test
    public void tenCountedStarsOpenTheSkipAndPoundSkipsTheLevel() throws Exception {
        Phone.continueAt(2);
        GameBoard board = Phone.board();
        Phone.press('#');
        Phone.settle();
        assertEquals("没启动时 # 无效", 2, board.currentLevel);
        // 只有游戏中（不是查看地图时）按下的 * 才计数
        for (int press = 0; press < 30 && Phone.message() == null; press++) {
            int mode = board.accessCounter(0, 0, false);
            Phone.press('*');
            Phone.waitFor("* 生效", () -> Phone.message() != null || board.accessCounter(0, 0, false) != mode);
        }
        assertEquals(10, board.secretCount);
        Phone.answer("#", Phone.FIRE);
        Phone.press('#');
        Phone.waitFor("下一关", () -> board.currentLevel == 3 && board.accessCounter(0, 0, false) == 4);
    }
}
