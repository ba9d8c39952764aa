/*
 * Once the trial store records five launches, a second startApp leaves the current display alone.
 * The test writes the count, clears the static isMasTrialStarted flag, shows another Form, and
 * then calls startApp directly.
 */
package LordaVo;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TrialTest {

    @Test
    public void usedUpTrialShowsNothing() throws Exception {
        MenuCanvas canvas = Phone.start();
        CatMID midlet = (CatMID) Phone.get(null, CatMID.class, "midletInstance");
        Phone.waitFor("第一次启动显示画布", () -> Display.getDisplay(midlet).getCurrent() == canvas);
        // 试用次数用完：记录库里已记下 5 次启动
        RecordStore store = RecordStore.openRecordStore("trial", true);
        // Four bytes with the count 5 in the last one, written over record 1.
        byte[] used = {0, 0, 0, 5};
        store.setRecord(1, used, 0, used.length);
        store.closeRecordStore();
        java.lang.reflect.Field checked = CatMID.class.getDeclaredField("isMasTrialStarted");
        checked.setAccessible(true);
        // Cleared so that startApp runs its trial check again.
        checked.set(null, false);
        Form other = new Form("");
        Display.getDisplay(midlet).setCurrent(other);
        Phone.waitFor("换成别的显示", () -> Display.getDisplay(midlet).getCurrent() == other);

        midlet.startApp();

        assertSame(other, Display.getDisplay(midlet).getCurrent());
    }
}
