/*
 * Starts a new game and brings the first cat home, which shows its picture and passes control to
 * the second cat. That cat then walks home and level 2 starts. The test checks that the record
 * becomes {1, 1, 1} and that continue on the main menu reads it back.
 */
package LordaVo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LevelDoneTest {

    @Test
    public void bothCatsHomeSavesProgressAndStartsTheNextLevel() throws Exception {
        MenuCanvas canvas = Phone.startToMenu();
        Phone.choose(1);
        Phone.answerIntro();
        GameBoard board = Phone.board();
        Phone.waitFor("可以操作", () -> board.accessCounter(0, 0, false) == 4);

        Phone.assertWalk(Phone.RIGHT, 5);
        // 第一只猫到家：小猫一的头像，控制交给小猫二
        Phone.waitFor("到家消息", () -> canvas.texts[9].equals(Phone.message()));
        assertSame(Phone.cat(0).getPath(), Phone.ui("highlightTile"));
        Phone.answer(canvas.texts[9], Phone.FIRE);
        // Waiting one frame keeps the next key from being cleared as the closing message ends.
        Phone.settle();
        assertEquals(1, board.activeCat);
        Phone.walk(Phone.UP, 1);

        Phone.waitFor("第 2 关", () -> board.currentLevel == 1 && board.accessCounter(0, 0, false) == 4);
        assertArrayEquals(new byte[] {1, 1, 1}, Phone.record());

        // 回主菜单后“继续游戏”读回进度
        Phone.press(Phone.FIRE);
        Phone.choose(4);
        Phone.waitFor("主菜单", () -> Phone.state() == Phone.MENU && Phone.menu() != null);
        Phone.choose(0);
        Phone.waitFor("继续第 2 关", () -> Phone.state() == Phone.GAME && board.accessCounter(0, 0, false) == 4);
        assertEquals(1, board.currentLevel);
        assertEquals(1, board.highestLevel);
    }
}
