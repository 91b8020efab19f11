package net.nornenex.esquissecanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import host.Host;

import com.mojang.blaze3d.platform.Window;

import net.nornenex.esquissecanvas.component.CanvasDataComponents;
import net.nornenex.esquissecanvas.data.CanvasData;
import net.nornenex.esquissecanvas.data.CanvasGridPos;
import net.nornenex.esquissecanvas.item.CanvasItems;
import net.nornenex.esquissemod.EsquisseMod;
import net.nornenex.esquissemod.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;

import org.lwjgl.glfw.GLFW;

/**
 * Plays the host in the tests: loads the parent's stand-in and this mod once, starts games, and
 * sends a player's clicks, drags and keys to the open screen.
 */
public final class Play {

    static {
        try {
            Host.load(EsquisseMod.class, EsquisseCanvasMod.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A new game whose player holds a blank canvas in the main hand and carries the given stacks. */
    public static void start(boolean creative, ItemStack... stacks) {
        Host.newGame(creative);
        Window window = Minecraft.getInstance().getWindow();
        window.shiftDown = false;
        window.controlDown = false;
        window.altDown = false;
        Host.give(new ItemStack(CanvasItems.CANVAS.get()));
        for (ItemStack stack : stacks) {
            Host.give(stack);
        }
    }

    /** Starts a canvas with one paper as a player does (a right-click, then a client tick). */
    public static Screen openCanvas(ItemStack... stacks) {
        return openCanvas(false, stacks);
    }

    public static Screen openCanvas(boolean creative, ItemStack... stacks) {
        List<ItemStack> all = new ArrayList<>(List.of(stacks));
        all.add(0, new ItemStack(Items.PAPER));
        start(creative, all.toArray(ItemStack[]::new));
        Host.useItem(InteractionHand.MAIN_HAND);
        Screen screen = Minecraft.getInstance().screen;
        screen.tick();
        return screen;
    }

    /** A stack of one of the parent's items; loading comes first, so tests build stacks through here. */
    public static ItemStack item(Supplier<Item> item) {
        return new ItemStack(item.get());
    }

    public static ItemStack pencil() {
        return item(ModItems.PENCIL);
    }

    public static <T> ItemStack with(ItemStack stack, DataComponentType<T> type, T value) {
        stack.set(type, value);
        return stack;
    }

    public static ItemStack pencilCase(ItemStack... contents) {
        return with(item(ModItems.PENCIL_CASE), DataComponents.CONTAINER,
                ItemContainerContents.fromItems(List.of(contents)));
    }

    /** Screen x of a world pixel's centre in the opening view: zoom 3, piece (0,0) centred. */
    public static double sx(double worldX) {
        return 448 + 3 * worldX + 1.5;
    }

    public static double sy(double worldY) {
        return 168 + 3 * worldY + 1.5;
    }

    /** Presses the button at the first point, drags through the others and releases at the last. */
    public static void stroke(Screen screen, int button, double... xy) {
        screen.mouseClicked(xy[0], xy[1], button);
        for (int i = 2; i < xy.length; i += 2) {
            screen.mouseDragged(xy[i], xy[i + 1], button, xy[i] - xy[i - 2], xy[i + 1] - xy[i - 1]);
        }
        screen.mouseReleased(xy[xy.length - 2], xy[xy.length - 1], button);
    }

    /** A left stroke along a row of world pixels, one pixel a mouse move. */
    public static void drawRow(Screen screen, int y, int fromX, int toX) {
        int step = toX >= fromX ? 1 : -1;
        double[] xy = new double[2 * (Math.abs(toX - fromX) + 1)];
        for (int i = 0; i < xy.length; i += 2) {
            xy[i] = sx(fromX + step * i / 2);
            xy[i + 1] = sy(y);
        }
        stroke(screen, 0, xy);
    }

    public static void click(Screen screen, double x, double y) {
        stroke(screen, 0, x, y);
    }

    public static void key(Screen screen, int keyCode) {
        screen.keyPressed(keyCode, 0, 0);
    }

    public static void scroll(Screen screen, double x, double y, double amount, int times) {
        for (int i = 0; i < times; i++) {
            screen.mouseScrolled(x, y, 0, amount);
        }
    }

    /** Esc, as the player closes the screen. */
    public static void close(Screen screen) {
        key(screen, GLFW.GLFW_KEY_ESCAPE);
    }

    public static Window window() {
        return Minecraft.getInstance().getWindow();
    }

    public static CanvasData serverCanvas() {
        return Host.serverPlayer().getMainHandItem().getOrDefault(CanvasDataComponents.CANVAS_DATA.get(), CanvasData.EMPTY);
    }

    public static int pixel(CanvasData data, int x, int y) {
        CanvasData.CanvasPiece piece = data.pieces().get(new CanvasGridPos(Math.floorDiv(x, 128), Math.floorDiv(y, 128)));
        return piece == null ? 0 : piece.pixels()[Math.floorMod(y, 128) * 128 + Math.floorMod(x, 128)];
    }

    /** The inked pixels of piece (0,0) as {x, y, argb}. */
    public static List<int[]> inked(CanvasData data) {
        List<int[]> result = new ArrayList<>();
        int[] pixels = data.pieces().get(new CanvasGridPos(0, 0)).pixels();
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != 0) {
                result.add(new int[]{i % 128, i / 128, pixels[i]});
            }
        }
        return result;
    }
}
