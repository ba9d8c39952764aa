/*
 * Starts a new game and checks the level 1 opening. Its first line shows the first cat's picture
 * and the next line the second cat's. When the lines end, the board is playable with both cats
 * placed, one item left, and the first cat active.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameStartsTheFirstLevelWithBothCats() throws Exception {
        Phone.startToMenu();
        Phone.choose(1);
        // 第一关的开场白：先是小猫一的头像，再是小猫二的
        Phone.waitFor("开场白", () -> Phone.message() != null);
        assertSame(Phone.cat(0).getPath(), Phone.ui("highlightTile"));
        String first = Phone.message();
        // Fire is pressed repeatedly because an opening dialog clears a pending key; the loop
        // stops as soon as a different line is shown.
        Phone.pressUntil(Phone.FIRE, "第二句", () -> {
            String shown = Phone.message();
            return shown != null && !shown.equals(first);
        });
        assertSame(Phone.cat(1).getPath(), Phone.ui("highlightTile"));
        Phone.pressUntil(Phone.FIRE, "开场白结束", () -> Phone.message() == null);

        GameBoard board = Phone.board();
        Phone.waitFor("可以操作", () -> board.accessCounter(0, 0, false) == 4);
        assertEquals(Phone.GAME, Phone.state());
        assertEquals(0, board.currentLevel);
        assertTrue(Phone.at(Phone.cat(0), 1, 1));
        assertTrue(Phone.at(Phone.cat(1), 6, 2));
        assertEquals("界面上剩余物品数", 1, board.itemsLeft);
        assertEquals(0, board.activeCat);
    }
}
