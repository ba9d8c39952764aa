/*
 * On level 9 the test re-enters the level from the level list so it counts as a first entry. That
 * shows a welcome with the deflector's picture and turns the deflector. An invisible scripted unit
 * then speaks with no picture, blocks the cat and speaks only once, and a pushed box talks to the
 * second cat.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {

    /**
     * Waits for exactly this message, checks that the highlighted picture is the same object, then
     * closes the message.
     */
    static void says(String text, Object picture) throws Exception {
        Phone.waitFor("消息：" + text, () -> text.equals(Phone.message()));
        assertSame(picture, Phone.ui("highlightTile"));
        Phone.answer(text, Phone.FIRE);
    }

    @Test
    public void scriptedUnitsSpeakOnceWithTheirPictures() throws Exception {
        Phone.continueAt(8);
        // 从关卡列表重新进入本关，才算第一次进入
        Phone.press(Phone.FIRE);
        Phone.choose(1);
        Phone.waitFor("关卡列表", () -> Phone.board().accessCounter(0, 0, false) == 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor("第一次进入的消息", () -> Phone.message() != null);
        GameBoard board = Phone.board();
        Creature deflector = (Creature) board.units.elementAt(2);
        says("欢迎来到这里。", deflector.getPath());
        Phone.waitFor("可以操作", () -> board.accessCounter(0, 0, false) == 4);
        // The welcome script's command 5 left the deflector facing direction 2.
        assertEquals("命令 5 转向", 2, deflector.state[9]);

        // 看不见的脚本单位：碰到时说话并挡住猫，只说一次
        Phone.assertWalk(Phone.RIGHT, 2);
        Phone.walk(Phone.RIGHT, 1);
        says("路边有块告示牌。", null);
        says("上面写着：小心脚下。", Phone.cat(0).getPath());
        assertTrue(Phone.at(Phone.cat(0), 3, 1));
        Phone.assertWalk(Phone.RIGHT, 1);
        assertNull(Phone.message());

        // 被推的箱子说话
        Creature box = (Creature) board.units.elementAt(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.UP, 1);
        Phone.assertWalk(Phone.RIGHT, 1);
        Phone.press(Phone.RIGHT);
        says("别推我！", box.getPath());
        says("只是借过一下。", Phone.cat(1).getPath());
    }
}
