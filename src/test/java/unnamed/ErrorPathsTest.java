/*
 * Each test drives one failure or edge case and checks how the code copes: an exception, a null
 * result, a fatal-error alert, a skipped map object, a refused purchase or a menu's state. Tests
 * that need lcdui start a fresh emulated phone with Emu and carry a timeout, since some of them
 * wait on display or purchase threads. Static state that would carry into later tests is reset in
 * finally blocks: the image cache, the error flag and the garage's resources.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dare.mobile.CarController;
import dare.mobile.Midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * What the code checks: missing and bad files, a bad type id, a car the money does not cover; menus
 * without a background, cleared, or with lists on two screens.
 */
public class ErrorPathsTest {
    @Test
    public void aMissingFontIsRefused() {
        // A missing font file throws IllegalArgumentException naming the path; reaching fail()
        // means nothing was thrown.
        try {
            new BitmapFont("/fonts/none.gff");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().endsWith("/fonts/none.gff"));
        }
    }

    @Test
    public void aMissingImageIsNoImage() {
        // Unlike a missing font, a missing image gives a null image rather than an exception.
        assertNull(new CachedImage("/imgs/none.gpf").getImage());
    }

    @Test(timeout = 10000)
    public void aMissingImageIsNoImageWhenTheCacheIsFull() throws Exception {
        Emu.start();
        try {
            // The background is loaded first, so the missing image is looked up while the cache
            // already holds a large image.
            assertNotNull(new CachedImage("/pkgs/imgs/bg.gpf").getImage()); // 240 x 320 x 4 bytes
            assertNull(new CachedImage("/imgs/none.gpf").getImage());
        } finally {
            // The cache is static, so it is emptied for the tests that follow.
            CachedImage.clearAll();
        }
    }

    @Test(timeout = 10000)
    public void aFileThatIsNoFontIsAFatalError() throws Exception {
        Emu.start();
        Midlet midlet = Emu.midlet();
        try {
            // Data that is not a font throws nothing here. Instead it sets the error state and
            // puts up an alert naming the file.
            new BitmapFont("/pkgs/imgs/bg.gpf");
            assertTrue(Midlet.isErrorState());
            Display display = Display.getDisplay(midlet);
            while (!(display.getCurrent() instanceof Alert)) { // shown by the display's own thread
                Thread.sleep(10);
            }
            assertTrue(((Alert) display.getCurrent()).getString().indexOf("/pkgs/imgs/bg.gpf") != -1);
        } finally {
            // The error state is static and is reset so that later tests do not start in it.
            Midlet.setErrorState(false);
        }
    }

    @Test
    public void aMapObjectOfAnUnknownTypeIsLeftOut() throws Exception {
        // Type 99 has no resource, so of the three objects only the car and the crate are kept,
        // and the crate moves to index 1.
        DynamicMap map = Fixture.track(new int[][] { { Fixture.CAR, 100, 100, -1, 1 }, { 99, 200, 200, 0, 0 }, { Fixture.CRATE, 300, 300, 0, 0 } }).dynamicMap;
        assertEquals(2, map.size());
        assertSame(DynamicResource.getById(Fixture.CRATE), map.getObject(1).type);
    }

    @Test(timeout = 10000)
    public void aCarTheMoneyDoesNotCoverIsNotSold() throws Exception {
        Emu.start();
        Midlet midlet = Emu.midlet();
        SaveStorage.loadData(); // a new career: car 0 owned, 1 and 2 for sale
        GarageScreen garage = new GarageScreen(midlet, null, 0, 0, false, null);
        try {
            CarController[] cars = (CarController[]) Fixture.get(garage, "carControllers");
            // Money is one unit short of car 2's price.
            SaveStorage.setMoney(cars[2].price - 1);
            garage.selectCar(2);
            garage.keyPressed(SaveStorage.leftSoftKey);
            // A fixed wait leaves time for a purchase that must not happen; the money and the sale
            // state must then be unchanged.
            Thread.sleep(400);
            assertEquals(cars[2].price - 1, SaveStorage.getMoney());
            assertTrue(SaveStorage.isCarForSale(2));
            // Money is exactly car 1's price, so the purchase leaves 0.
            SaveStorage.setMoney(cars[1].price);
            garage.selectCar(1);
            garage.keyPressed(SaveStorage.leftSoftKey);
            while (SaveStorage.isCarForSale(1)) { // till it is bought
                Thread.sleep(10);
            }
            assertEquals(0, SaveStorage.getMoney());
        } finally {
            // The garage's loaded resources are freed even when an assertion fails.
            garage.unloadResources();
        }
    }

    @Test(timeout = 10000)
    public void aMenuWithoutBackgroundIsPaintedInItsColour() throws Exception {
        Emu.start();
        MenuScreen menu = new MenuScreen(Emu.midlet(), null, null, null, null, null, null, null, false, false);
        menu.loadResources();
        menu.layout();
        Image shown = Image.createImage(menu.getWidth(), menu.getHeight());
        menu.paint(shown.getGraphics());
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // With no background image, the corner pixel is the menu colour, white; the mask drops the
        // alpha byte.
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test(timeout = 10000)
    public void theFirstItemAddedToAClearedMenuIsChosen() throws Exception {
        Emu.start();
        MenuScreen menu = new MenuScreen(Emu.midlet(), null, null, null, null, null, Midlet.getBackground(), null, false, false);
        menu.addItem(new Button("a", null));
        // Clearing must reset focus, so the next item added becomes the chosen one.
        menu.clearItems();
        Button b = new Button("b", null);
        menu.addItem(b);
        assertTrue(b.focused);
    }

    @Test(timeout = 10000)
    public void aListKeepsItsArrowsWhenTheScreenItReplacesIsUnloaded() throws Exception {
        Emu.start();
        Midlet midlet = Emu.midlet();
        MenuScreen[] menus = new MenuScreen[2];
        ChoiceList[] lists = new ChoiceList[2];
        for (int i = 0; i < 2; i++) {
            menus[i] = new MenuScreen(midlet, null, null, null, null, null, Midlet.getBackground(), null, false, false);
            lists[i] = new ChoiceList(new String[] { "a", "b" }, null, 0);
            menus[i].addItem(lists[i]);
            menus[i].loadResources();
        }
        menus[0].unloadResources(); // as show() does once the next screen is loaded
        for (int i = 0; i < 4; i++) { // the fourth tick turns to the next frame
            lists[1].update();
        }
        // Only the unloaded screen's resources go, so the other list's arrow animation still
        // advances to frame 1.
        assertEquals(1, Fixture.get(lists[1], "arrowFrame"));
    }
}
