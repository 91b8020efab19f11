/*
 * Drives the canvas screen as a player would, through Play's clicks, drags, scrolls and keys, then
 * reads the client and server copies of the inventory. The tests cover the first tick taking up
 * the canvas, resizing, adding pieces from ghost slots, tool choice through keys, buttons and
 * pencil cases, size and hardness scrolling, the palette, the ruler, compass and magnifier,
 * panning and zooming, and stickers. Most checks run after Esc closes the screen and read the
 * canvas saved on the server.
 */
package net.nornenex.esquissecanvas.client.screen;

import static net.nornenex.esquissecanvas.Play.click;
import static net.nornenex.esquissecanvas.Play.inked;
import static net.nornenex.esquissecanvas.Play.pixel;
import static net.nornenex.esquissecanvas.Play.sx;
import static net.nornenex.esquissecanvas.Play.sy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import host.Host;

import net.nornenex.esquissecanvas.Play;
import net.nornenex.esquissecanvas.component.CanvasDataComponents;
import net.nornenex.esquissecanvas.data.CanvasData;
import net.nornenex.esquissecanvas.data.CanvasGridPos;
import net.nornenex.esquissemod.component.ModDataComponents;
import net.nornenex.esquissemod.component.SketchData;
import net.nornenex.esquissemod.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CanvasScreenTest {

    /**
     * The client player's copy of a slot; comparing it with serverStack shows whether a change
     * reached both sides.
     */
    private static ItemStack clientStack(int slot) {
        return Minecraft.getInstance().player.getInventory().getItem(slot);
    }

    private static ItemStack serverStack(int slot) {
        return Host.serverPlayer().getInventory().getItem(slot);
    }

    @Test
    void tickPicksUpTheCanvasThatReachesTheStackAfterOpening() {
        // The game is started without openCanvas so the screen can be rendered before its first
        // tick.
        Play.start(false, new ItemStack(Items.PAPER), Play.pencil());
        Host.useItem(InteractionHand.MAIN_HAND);
        Screen screen = Minecraft.getInstance().screen;
        // Before the first tick the screen has no canvas to show, so rendering registers no
        // texture.
        screen.render(new GuiGraphics(), 0, 0, 0);
        assertEquals(0, Minecraft.getInstance().getTextureManager().size());

        // The tick picks up the canvas data that reached the stack after opening, and the next
        // render registers exactly one texture.
        screen.tick();
        screen.render(new GuiGraphics(), 0, 0, 0);
        assertEquals(1, Minecraft.getInstance().getTextureManager().size());
        click(screen, sx(10), sy(10));
        Play.close(screen);

        assertNotEquals(0, pixel(Play.serverCanvas(), 10, 10));
        // Closing releases the texture, bringing the texture manager's count back to 0.
        assertEquals(0, Minecraft.getInstance().getTextureManager().size());
    }

    @Test
    void aResizeKeepsTheStrokesNotYetSaved() {
        Screen screen = Play.openCanvas(Play.pencil());
        click(screen, sx(10), sy(10));
        // Re-initialising at 960 by 540 is what a window resize does, and the click made before it
        // must still be saved on close.
        screen.init(Minecraft.getInstance(), 960, 540);
        Play.close(screen);

        assertNotEquals(0, pixel(Play.serverCanvas(), 10, 10));
    }

    @Test
    void ghostSlotBesideAPieceAddsOneWhilePaperLasts() {
        // openCanvas adds one paper of its own, so there are two: one goes to piece (0,0) and one
        // is left.
        Screen screen = Play.openCanvas(new ItemStack(Items.PAPER));

        // World x -140 falls in grid column -2 by floorDiv, which is not next to any piece, so
        // nothing is added. x 140 is in column 1, which spends the last paper, and (64,140) is in
        // row 1, which finds no paper left.
        click(screen, sx(-140), sy(64));
        click(screen, sx(140), sy(64));
        click(screen, sx(64), sy(140));
        Play.close(screen);

        Set<CanvasGridPos> expected = Set.of(new CanvasGridPos(0, 0), new CanvasGridPos(1, 0));
        assertEquals(expected, Play.serverCanvas().pieces().keySet());
        assertEquals(expected, clientStack(0).get(CanvasDataComponents.CANVAS_DATA.get()).pieces().keySet());
        // Slot 2 held the extra paper, and it is now used up.
        assertTrue(serverStack(2).isEmpty());
    }

    @Test
    void keysAndButtonsChooseOnlyToolsThatArePresentIncludingInAPencilCase() {
        // No smudge is carried, and the only eraser is inside the pencil case in slot 3.
        Screen screen = Play.openCanvas(Play.pencil(), Play.pencilCase(Play.item(ModItems.ERASER)));
        click(screen, sx(20), sy(20));

        // S does nothing because no smudge is present, so the click at (25,25) still inks with the
        // pencil.
        Play.key(screen, GLFW.GLFW_KEY_S);
        click(screen, sx(25), sy(25));
        // E finds the eraser inside the pencil case and erases the pencil dot at (20,20).
        Play.key(screen, GLFW.GLFW_KEY_E);
        click(screen, sx(20), sy(20));
        click(screen, 750, 710); // the pencil's button, first on the right of the centre
        click(screen, sx(30), sy(30));
        Play.close(screen);

        CanvasData data = Play.serverCanvas();
        assertEquals(0, pixel(data, 20, 20));
        assertNotEquals(0, pixel(data, 25, 25));
        assertNotEquals(0, pixel(data, 30, 30));
    }

    @Test
    void scrollSetsSizeAndShiftScrollHardnessOnTheToolOnBothSidesWithinOneToThree() {
        Screen screen = Play.openCanvas(Play.pencil());

        // Plain scroll steps the size, and Shift-scroll steps the hardness. One step each way from
        // the defaults gives 2 for both.
        Play.scroll(screen, 0, 0, 1, 1);
        Play.window().shiftDown = true;
        Play.scroll(screen, 0, 0, -1, 1);
        // Slot 2 is the pencil. Checking the client and server copies shows the change was sent to
        // the server.
        for (ItemStack pencil : List.of(clientStack(2), serverStack(2))) {
            assertEquals(2, pencil.get(ModDataComponents.BRUSH_SIZE.get()));
            assertEquals(2, pencil.get(ModDataComponents.BRUSH_HARDNESS.get()));
        }

        // Three more steps push past the bounds, and the values stop at 1 and 3.
        Play.scroll(screen, 0, 0, -1, 3);
        Play.window().shiftDown = false;
        Play.scroll(screen, 0, 0, 1, 3);
        assertEquals(3, serverStack(2).get(ModDataComponents.BRUSH_SIZE.get()));
        assertEquals(1, serverStack(2).get(ModDataComponents.BRUSH_HARDNESS.get()));
    }

    @Test
    void paletteSwatchMakesAHeldColourActiveOnBothSides() {
        // Colour ids 14 and 15 are red and black, so black is held at index 1.
        Screen screen = Play.openCanvas(Play.with(Play.item(ModItems.COLOR_PENCIL), ModDataComponents.STORED_COLORS.get(), List.of(14, 15)));
        Play.key(screen, GLFW.GLFW_KEY_C);

        click(screen, 1224, 700); // black, last of the grey row under the colour wheel

        assertEquals(1, clientStack(2).get(ModDataComponents.ACTIVE_COLOR_INDEX.get()));
        assertEquals(1, serverStack(2).get(ModDataComponents.ACTIVE_COLOR_INDEX.get()));
    }

    @Test
    void strokeNearTheRulerLandsOnItsEdge() {
        Screen screen = Play.openCanvas(Play.pencil(), Play.item(ModItems.RULER));
        // The stroke's screen y values of 349 to 355 map to world y of about 60 to 62, and each
        // point is pulled onto the edge at row 64.
        Play.key(screen, GLFW.GLFW_KEY_R); // the ruler's edge runs along the screen's middle row, world y 64

        // Screen x 500 to 600 is world x 17.3 to 50.7 at zoom 3, which covers pixels 17 to 50, the
        // 34 asserted below.
        Play.stroke(screen, 0, 500, 350, 530, 352, 560, 349, 600, 355);
        Play.close(screen);

        List<int[]> pixels = inked(Play.serverCanvas());
        assertEquals(34, pixels.size());
        assertTrue(pixels.stream().allMatch(p -> p[1] == 64));
    }

    @Test
    void compassAnchorsLocksAndDrawsOnItsCircle() {
        Screen screen = Play.openCanvas(Play.pencil(), Play.item(ModItems.DRAWING_COMPASS));
        Play.key(screen, GLFW.GLFW_KEY_D);

        // The screen's centre, (640,360), maps to world (64,64) in the opening view, so the
        // compass is anchored there.
        click(screen, 640, 360);
        double[] path = new double[2 * 19];
        for (int i = 0; i < 19; i++) {
            double angle = Math.toRadians(5 * i);
            // The first point sits 60 screen pixels out, which is 20 world pixels. Later points
            // move out to 75 screen pixels, but the radius stays locked at 20.
            path[2 * i] = 640 + (i == 0 ? 60 : 75) * Math.cos(angle);
            path[2 * i + 1] = 360 + (i == 0 ? 60 : 75) * Math.sin(angle);
        }
        Play.stroke(screen, 0, path);
        Play.close(screen);

        List<int[]> pixels = inked(Play.serverCanvas());
        // A quarter circle of radius 20 is about 31 pixels long, so at least 25 shows the arc was
        // drawn, and each pixel centre must lie within 1.5 of radius 20.
        assertTrue(pixels.size() >= 25, "pixels " + pixels.size());
        for (int[] p : pixels) {
            assertEquals(20, Math.hypot(p[0] + 0.5 - 64, p[1] + 0.5 - 64), 1.5, p[0] + "," + p[1]);
        }
    }

    @Test
    void magnifierButtonLocksItAndTheNextRightClickOnlyUnlocks() {
        Screen screen = Play.openCanvas(Play.pencil(), Play.item(ModItems.MAGNIFYING_GLASS));

        click(screen, 520, 710); // the magnifying glass's button, first on the left of the centre
        // After the button has locked the magnifier, this right-drag only unlocks it and draws
        // nothing.
        Play.stroke(screen, 1, sx(50), sy(50), sx(60), sy(50));
        click(screen, sx(10), sy(10));
        Play.close(screen);

        // Flattening to x, y pairs and requiring exactly [10, 10] proves that only the final left
        // click inked anything.
        assertEquals(List.of(10, 10), inked(Play.serverCanvas()).stream().flatMap(p -> List.of(p[0], p[1]).stream()).toList());
    }

    @Test
    void middleDragPansAndCtrlScrollZoomsAboutTheCursorWithinLimits() {
        Screen screen = Play.openCanvas(Play.pencil());

        // A drag of 30 and 15 screen pixels is 10 and 5 world pixels at zoom 3, so the later click
        // at sx(20), sy(20) inks world (10,15).
        Play.stroke(screen, 2, 100, 100, 130, 115); // 10 and 5 world pixels at zoom 3
        click(screen, sx(20), sy(20));
        // The view's centre now shows world (54, 59).
        Play.window().controlDown = true;
        // Zooming about the cursor at the centre keeps world (54,59) under it. An offset of 121
        // screen pixels must reach world x 64, so the zoom after 40 steps lies between 11 and
        // 12.1.
        Play.scroll(screen, 640, 360, 1, 40);
        click(screen, 640 + 121, 361);
        // Offset 21.1 must land on world x 114, so the zoom after 80 steps out lies between about
        // 0.346 and 0.352, and y 360.1 stays on row 59.
        Play.scroll(screen, 640, 360, -1, 80);
        click(screen, 640 + 21.1, 360.1);
        Play.close(screen);

        CanvasData data = Play.serverCanvas();
        assertNotEquals(0, pixel(data, 10, 15));
        assertNotEquals(0, pixel(data, 64, 59));
        assertNotEquals(0, pixel(data, 114, 59));
        // Only the three clicks inked anything, so neither panning nor zooming drew.
        assertEquals(3, inked(data).size());
    }

    @Test
    void stickerTakesThePageKeepsItsSketchAndMovesAndScalesUntilSaved() {
        int[][] sketch = new int[CanvasData.STICKER_WIDTH][CanvasData.STICKER_HEIGHT];
        sketch[3][4] = 0xFF00FF00;
        // The page carries a sketch with one green pixel, which the sticker must keep.
        Screen screen = Play.openCanvas(Play.with(Play.item(ModItems.SKETCHED_PAGE), ModDataComponents.PAGE_DATA.get(), SketchData.fromArray(sketch)));

        // The button takes the sketched page out of slot 2 and turns it into a sticker with the
        // same page data, both checked on the server.
        click(screen, 20, 20); // the sticker button, top left
        assertTrue(serverStack(2).isEmpty());
        assertEquals(SketchData.fromArray(sketch), Play.serverCanvas().stickers().get(0).pageData());
        // A right-drag starting at the centre moves the sticker, and one Ctrl-scroll step leaves
        // its scale at 1.1.
        Play.stroke(screen, 1, 640, 360, 670, 360);
        Play.window().controlDown = true;
        Play.scroll(screen, 640, 360, 1, 1);
        Play.close(screen);

        CanvasData.CanvasSticker sticker = Play.serverCanvas().stickers().get(0);
        assertEquals(11, sticker.x(), 1e-9);
        assertEquals(-32, sticker.y(), 1e-9);
        assertEquals(1.1, sticker.scale(), 1e-9);
        // Moving and scaling change the existing sticker rather than adding another.
        assertEquals(1, Play.serverCanvas().stickers().size());
    }
}
