package LordaVo;

import org.junit.Test;

public class TrapTest {

    @Test
    public void activeTrapHitsTheCatOnIt() throws Exception {
        MenuCanvas canvas = Phone.continueAt(6);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.RIGHT, 2);
        Phone.answer(canvas.texts[16], Phone.FIRE);
        Phone.answer(canvas.texts[11], Phone.SOFT_RIGHT);
        Phone.waitFor("回主菜单", () -> Phone.state() == Phone.MENU && Phone.menu() != null);
    }
}
