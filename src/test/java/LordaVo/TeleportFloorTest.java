/*
 * On level 5 the first cat steps onto a teleporter and lands past the wall in row 1. The second
 * cat leaves the floor cell at (2,3), which breaks, so it cannot walk back.
 */
package LordaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TeleportFloorTest {

    @Test
    public void teleporterMovesTheCatAndFloorBreaksOnceLeft() throws Exception {
        Phone.continueAt(4);
        Creature a = Phone.cat(0);
        Phone.assertWalk(Phone.RIGHT, 1);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("传送到墙那边", () -> a.state[0] >= 6 && !a.betweenCells && a.state[10] == 0);
        assertEquals(1, a.state[1]);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertWalk(Phone.RIGHT, 2);
        assertEquals("地板碎了", 0, Phone.board().getCellBits(2, 3, 1));
        assertFalse(Phone.walk(Phone.LEFT, 1));
        assertTrue(Phone.at(Phone.cat(1), 3, 3));
    }
}
