/*
 * Finishes level 27 and checks that each line of the closing text shows as its own message while
 * music 0 plays, after which the main menu returns.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastLevelTest {

    @Test
    public void finishingLevel27ShowsTheClosingTextAndReturnsToTheMenu() throws Exception {
        MenuCanvas canvas = Phone.continueAt(26);
        Phone.assertWalk(Phone.RIGHT, 4);
        Phone.answer(canvas.texts[9], Phone.FIRE);
        Phone.assertWalk(Phone.RIGHT, 4);
        Phone.walk(Phone.UP, 1);
        // 结束语每行一个消息框，同时响起过关音乐
        String[] lines = canvas.splitLines(canvas.texts[13]);
        for (String line : lines) {
            // The first character is dropped when it is ^ or %, which leaves the text to wait for.
            Phone.answer(line.substring(line.charAt(0) == '^' || line.charAt(0) == '%' ? 1 : 0), Phone.FIRE);
            assertEquals(0, Phone.board().currentMusic);
        }
        Phone.waitFor("回到主菜单", () -> Phone.state() == Phone.MENU && Phone.menu() != null);
    }
}
