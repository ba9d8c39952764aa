/*
 * On level 2 the item count starts at 2 because a scripted unit counts as an item. Walking left
 * shows text 17 and leaves atHome at 0. Walking right takes the plain item, and touching the
 * scripted unit takes the last one while the cat stays at (5,1).
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {

    @Test
    public void itemsAreTakenAndHomeWaitsForThem() throws Exception {
        MenuCanvas canvas = Phone.continueAt(1);
        GameBoard board = Phone.board();
        assertEquals("物品和会算作物品的脚本单位", 2, board.itemsLeft);
        Phone.walk(Phone.LEFT, 2);
        Phone.answer(canvas.texts[17], Phone.FIRE);
        assertEquals(0, Phone.cat(0).atHome);

        Phone.assertWalk(Phone.RIGHT, 4);
        assertEquals(1, board.itemsLeft);
        assertEquals(0, board.getCellBits(5, 1, 1));
        // 碰到脚本单位：Player2.takeItem 拿走一个，猫停下
        Phone.walk(Phone.RIGHT, 1);
        Phone.waitFor("拿走脚本物品", () -> board.itemsLeft == 0);
        assertTrue(Phone.at(Phone.cat(0), 5, 1));
    }
}
