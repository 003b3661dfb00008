package unnamed.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the garage sells a car the money covers and buys it back with '*'; one it does not cover stays unsold. */
public class GarageTest {
    @Test
    public void garageBuysAndSells() throws Exception {
        Phone.mainMenu(null, null);
        Phone.play(3, "TrainingScreen");
        Phone.press("SOFT1");
        Object garage = Phone.await("TrainingGarage");
        int money = Phone.number("SaveStorage", "money");
        Phone.press("RIGHT");
        assertEquals(1, Phone.number(garage, "selectedCar"));
        Object car = ((Object[]) Phone.get(garage, "carControllers"))[1];
        int price = Phone.number(car, "price");
        assertTrue(price <= money);
        assertFalse(owned(1));
        assertEquals(Phone.lang("en_US", "garage.buy"), Phone.text(Phone.get(garage, "leftLabel")));

        Phone.press("SOFT1"); // Buy
        assertTrue(owned(1));
        assertEquals(money - price, Phone.number("SaveStorage", "money"));
        assertEquals(Phone.lang("en_US", ".continue"), Phone.text(Phone.get(garage, "leftLabel")));

        Phone.press("ASTERISK"); // sell
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (owned(1) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(owned(1));
        assertEquals(money, Phone.number("SaveStorage", "money"));

        Phone.press("RIGHT"); // a car dearer than the money
        assertTrue(Phone.number(((Object[]) Phone.get(garage, "carControllers"))[2], "price") > money);
        Phone.press("SOFT1");
        assertFalse(owned(2));
        assertEquals(money, Phone.number("SaveStorage", "money"));
        assertEquals(garage, Phone.screen());
    }

    // SaveStorage's race flag of a car is set while the player does not own it
    private static boolean owned(int car) throws Exception {
        return (((Long) Phone.get("SaveStorage", "carsForSale")).longValue() & 1L << car) == 0;
    }
}
