/*
 * Checks both paths of continue on the main menu. With no save, the prompt's third line leads to a
 * new game at level 1. With a record written by saveRecord, it loads that level, the highest level
 * and the sound flag.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueWithoutSaveStartsNewGameAndWithSaveLoadsIt() throws Exception {
        MenuCanvas canvas = Phone.startToMenu();
        Phone.choose(0);
        // The new-game answer is the third line of text 4, taken with getLine.
        Phone.answer(canvas.getLine(canvas.texts[4], 2), Phone.FIRE);
        Phone.waitFor("新游戏", () -> Phone.state() == Phone.GAME);
        Phone.answerIntro();
        assertEquals(0, Phone.board().currentLevel);

        // 回主菜单，存档里是第 5 关（最高第 7 关），声音关
        Phone.press(Phone.FIRE);
        Phone.choose(4);
        Phone.waitFor("主菜单", () -> Phone.state() == Phone.MENU && Phone.menu() != null);
        Phone.saveRecord(false, 4, 6);
        Phone.choose(0);
        GameBoard board = Phone.board();
        Phone.waitFor("读取存档", () -> Phone.state() == Phone.GAME && board.accessCounter(0, 0, false) == 4);
        assertEquals(4, board.currentLevel);
        assertEquals(6, board.highestLevel);
        assertFalse(board.soundOn);
    }
}
