/*
 * Draws with each of the parent mod's tools on an opened canvas, closes the screen with Esc and
 * reads the pixels saved on the server's canvas. The tests check ink colour and alpha, gap filling
 * within a stroke, clipping at the edge of the paper, the marker's bar shape and rotation, both
 * erasers, and smudging. Keys pick the tool, and the coordinates are world pixels converted to the
 * opening view through sx and sy.
 */
package net.nornenex.esquissecanvas.client.screen;

import static net.nornenex.esquissecanvas.Play.drawRow;
import static net.nornenex.esquissecanvas.Play.inked;
import static net.nornenex.esquissecanvas.Play.pixel;
import static net.nornenex.esquissecanvas.Play.sx;
import static net.nornenex.esquissecanvas.Play.sy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import net.nornenex.esquissecanvas.Play;
import net.nornenex.esquissecanvas.data.CanvasData;
import net.nornenex.esquissemod.component.ModDataComponents;
import net.nornenex.esquissemod.item.ModItems;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CanvasDrawingTest {

    /**
     * STORED_COLORS holds dye ids, so 14 is red and 11 is blue, the colours the test below
     * compares against.
     */
    private static ItemStack colorTool(Supplier<Item> item, List<Integer> colors) {
        return Play.with(Play.item(item), ModDataComponents.STORED_COLORS.get(), colors);
    }

    @Test
    void pencilInksAGaplessLineOnceAStrokeAndStopsAtThePaperEdge() {
        // With hardness 1 the pencil inks at alpha 0x40 in colour 0x111111, which the loop below
        // requires of every pixel.
        Screen screen = Play.openCanvas(Play.with(Play.pencil(), ModDataComponents.BRUSH_HARDNESS.get(), 1));

        // One long move is filled in pixel by pixel, then the stroke goes back over itself.
        Play.stroke(screen, 0, sx(10), sy(10), sx(40), sy(25), sx(10), sy(10));
        // This stroke runs from world x 120 to 140 on row 60 and crosses the piece edge at 128.
        // Only piece (0,0) exists, so ink stops at x 127 and no piece is added.
        Play.stroke(screen, 0, sx(120), sy(60), sx(140), sy(60));
        Play.close(screen);

        CanvasData data = Play.serverCanvas();
        // The first stroke jumps from (10,10) to (40,25) in one move, so finding ink in every
        // column from 10 to 40 shows the gap was filled pixel by pixel.
        for (int x = 10; x <= 40; x++) {
            int column = x;
            assertTrue(inked(data).stream().anyMatch(p -> p[0] == column && p[1] <= 25), "column " + x);
        }
        // The stroke also went back over its own path, yet every pixel keeps the single-pass
        // value, so one stroke inks a pixel only once.
        for (int[] p : inked(data)) {
            assertEquals(0x40111111, p[2], "pixel " + p[0] + "," + p[1]);
        }
        assertEquals(0x40111111, pixel(data, 127, 60));
        assertEquals(1, data.pieces().size());
    }

    @Test
    void colorToolsDrawInTheActiveDyeAndTheMarkerAsARotatedBar() {
        Screen screen = Play.openCanvas(colorTool(ModItems.COLOR_PENCIL, List.of(14)), colorTool(ModItems.COLOR_MARKER, List.of(11)));
        // Dye colours carry no alpha; OR-ing in 0xFF000000 gives the opaque ARGB value the canvas
        // stores.
        int red = DyeColor.RED.getTextureDiffuseColor() | 0xFF000000;
        int blue = DyeColor.BLUE.getTextureDiffuseColor() | 0xFF000000;

        Play.key(screen, GLFW.GLFW_KEY_C);
        Play.click(screen, sx(10), sy(10));
        Play.key(screen, GLFW.GLFW_KEY_V);
        Play.click(screen, sx(40), sy(40));
        // Six Alt-scroll steps turn the marker, so the bar it draws goes from 4 wide by 2 tall at
        // (40,40) to 2 wide by 4 tall at (80,80).
        Play.window().altDown = true;
        Play.scroll(screen, 0, 0, 1, 6);
        Play.window().altDown = false;
        Play.click(screen, sx(80), sy(80));
        Play.close(screen);

        CanvasData data = Play.serverCanvas();
        assertEquals(red, pixel(data, 10, 10));
        // The window [30, 50) on both axes surrounds the click at (40,40) and excludes the other
        // two marks.
        assertEquals(List.of(4, 2, blue), bar(data, 30, 50));
        assertEquals(List.of(2, 4, blue), bar(data, 70, 90));
    }

    /** Width, height and the one colour of the inked pixels within [from, to) on both axes. */
    private static List<Integer> bar(CanvasData data, int from, int to) {
        // Only inked pixels inside the square [from, to) by [from, to) are kept.
        List<int[]> pixels = inked(data).stream().filter(p -> p[0] >= from && p[0] < to && p[1] >= from && p[1] < to).toList();
        // The span runs from the lowest to the highest inked x, inclusive; for example, x from 38
        // to 41 gives a width of 4.
        int width = pixels.stream().mapToInt(p -> p[0]).max().orElseThrow() - pixels.stream().mapToInt(p -> p[0]).min().orElseThrow() + 1;
        int height = pixels.stream().mapToInt(p -> p[1]).max().orElseThrow() - pixels.stream().mapToInt(p -> p[1]).min().orElseThrow() + 1;
        // A pixel count equal to width times height means the bounding box is completely filled,
        // so the mark is a solid rectangle.
        assertEquals(width * height, pixels.size());
        assertTrue(pixels.stream().allMatch(p -> p[2] == pixels.get(0)[2]));
        // An empty window makes orElseThrow fail above, so this is reached only when something was
        // inked there.
        return List.of(width, height, pixels.get(0)[2]);
    }

    @Test
    void colorToolWithoutStoredColorsDrawsNothing() {
        // The colour pencil has no STORED_COLORS component, so it has no colour to draw with.
        Screen screen = Play.openCanvas(Play.item(ModItems.COLOR_PENCIL));

        Play.key(screen, GLFW.GLFW_KEY_C);
        Play.click(screen, sx(10), sy(10));
        Play.close(screen);

        // inked reads piece (0,0), which openCanvas always creates, so an empty list means no
        // pixel was drawn.
        assertTrue(inked(Play.serverCanvas()).isEmpty());
    }

    @Test
    void eraserClearsAndKneadedEraserLowersAlphaUntilItClears() {
        // The default pencil inks row 30 from x 10 to 40 at full alpha, 0xFF111111, as the check
        // at x 33 shows.
        Screen screen = Play.openCanvas(Play.pencil(), Play.item(ModItems.ERASER), Play.item(ModItems.KNEADED_ERASER));
        drawRow(screen, 30, 10, 40);

        // E picks the eraser, which sets every pixel on row 30 from x 10 to 20 back to 0.
        Play.key(screen, GLFW.GLFW_KEY_E);
        drawRow(screen, 30, 10, 20);
        // W picks the kneaded eraser. One press at x 30 lowers alpha from 0xFF to 0xE1, a step of
        // 0x1E, and the nine presses at x 36 remove more than 255 in total, so that pixel is
        // cleared to 0.
        Play.key(screen, GLFW.GLFW_KEY_W);
        Play.click(screen, sx(30), sy(30));
        Play.click(screen, sx(36), sy(30));
        for (int i = 0; i < 8; i++) {
            Play.click(screen, sx(36), sy(30));
        }
        Play.close(screen);

        CanvasData data = Play.serverCanvas();
        assertEquals(0, pixel(data, 15, 30));
        assertEquals(0xE1111111, pixel(data, 30, 30));
        // Pixel 33 lies 3 pixels from both pressed spots and stays fully opaque, so each press
        // reaches less than 3 pixels away.
        assertEquals(0xFF111111, pixel(data, 33, 30));
        assertEquals(0, pixel(data, 36, 30));
    }

    @Test
    void smudgePullsColourAlongTheDragIntoEmptyPixels() {
        // The pencil has size 3, and its row ends at x 20.
        Screen screen = Play.openCanvas(Play.with(Play.pencil(), ModDataComponents.BRUSH_SIZE.get(), 3), Play.item(ModItems.SMUDGE));
        drawRow(screen, 20, 10, 20);

        // S picks the smudge, which is dragged from x 15 to 30 along the inked row.
        Play.key(screen, GLFW.GLFW_KEY_S);
        drawRow(screen, 20, 15, 30);
        Play.close(screen);

        CanvasData data = Play.serverCanvas();
        // Pixel 23 lies past the end of the ink but gains an alpha above 64 and a low blue
        // channel, so dark colour was pulled along the drag. Row 25 stays empty, so the smudge
        // does not reach 5 rows away.
        int pulled = pixel(data, 23, 20);
        assertTrue(pulled >>> 24 > 64, Integer.toHexString(pulled));
        assertTrue((pulled & 0xFF) <= 0x11, Integer.toHexString(pulled));
        assertEquals(0, pixel(data, 23, 25));
    }
}
