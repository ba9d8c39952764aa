/*
 * On level 4 a closing door hits the second cat standing in it. The test switches to that cat so
 * it falls, closes the messages, and answers the retry question with soft right, expecting the
 * main menu.
 */
package LordaVo;

import org.junit.Test;

public class DoorHitTest {

    @Test
    public void aClosingDoorHitsTheCatInIt() throws Exception {
        MenuCanvas canvas = Phone.continueAt(3);
        Phone.assertWalk(Phone.RIGHT, 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.UP, 1);
        Phone.assertWalk(Phone.RIGHT, 3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.walk(Phone.LEFT, 1);
        // 关上的门打中站在门里的小猫二；不在控制中的猫受伤动画停住，换过去才倒下
        Phone.waitFor("小猫二受伤", () -> Phone.cat(1).state[10] == 3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.answer(canvas.texts[16], Phone.FIRE);
        Phone.answer(canvas.texts[11], Phone.SOFT_RIGHT);
        Phone.waitFor("不再试：回主菜单", () -> Phone.state() == Phone.MENU && Phone.menu() != null);
    }
}
