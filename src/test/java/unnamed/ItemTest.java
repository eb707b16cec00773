/*
 * Checks how an Item's fields follow from the static tables kinds, hpValues and effectIds for its
 * id, and which items isEquipment accepts. The tests write those tables directly after
 * RulesFixture.install and then construct items.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ItemTest {

    @Before
    public void setUp() throws Exception {
        RulesFixture.install();
    }

    @Test
    public void effectBitsGiveCuresReviveAndPercentHealing() {
        // 192: revive (8) with 30 % of max hp (16); 189: cures poison, flat 50 hp
        Item.kinds[192] = 5;
        Item.hpValues[192] = 30;
        // Bit 8 sets cures[3] and bit 16 turns the hp value into a percentage, leaving hpBonus at
        // 0. Bit 1 sets cures[0] and keeps the value as flat hp.
        Item.effectIds[192] = 8 | 16;
        Item.kinds[189] = 5;
        Item.hpValues[189] = 50;
        Item.effectIds[189] = 1;

        Item revive = new Item(192, 1);
        Item antidote = new Item(189, 1);

        assertEquals(30, revive.hpPercent);
        assertEquals(0, revive.hpBonus);
        assertEquals(1, revive.cures[3]);
        assertEquals(0, revive.cures[0]);
        assertEquals(50, antidote.hpBonus);
        assertEquals(1, antidote.cures[0]);
        assertFalse(Item.isEquipment(revive));
    }

    @Test
    public void weaponsAndTitlesAreEquipmentButTheEmptySlotIsNot() {
        // Kinds -1 and 0 both count as equipment, while item 0 is rejected.
        Item.kinds[19] = -1;
        Item.kinds[155] = 0;

        assertTrue(Item.isEquipment(new Item(19, 1)));
        assertTrue(Item.isEquipment(new Item(155, 1)));
        assertFalse(Item.isEquipment(new Item(0, 1)));
    }
}
