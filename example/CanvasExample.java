/*
 * Plays the host for one short session: loads the parent mod's stand-in and this mod, starts a
 * canvas, draws a pencil line, adds a second piece, closes the screen with Esc and prints what the
 * server then holds.
 */
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.nornenex.esquissecanvas.EsquisseCanvasMod;
import net.nornenex.esquissecanvas.component.CanvasDataComponents;
import net.nornenex.esquissecanvas.data.CanvasData;
import net.nornenex.esquissecanvas.item.CanvasItems;
import net.nornenex.esquissemod.EsquisseMod;
import net.nornenex.esquissemod.item.ModItems;

import org.lwjgl.glfw.GLFW;

public class CanvasExample {

    public static void main(String[] args) throws Exception {
        Host.load(EsquisseMod.class, EsquisseCanvasMod.class);
        Map<Object, ResourceLocation> itemIds = new HashMap<>();
        Host.registry(Registries.ITEM).forEach((id, item) -> itemIds.put(item, id));
        System.out.println("items: " + sorted(Host.registry(Registries.ITEM).keySet()));
        System.out.println("components: " + sorted(Host.registry(Registries.DATA_COMPONENT_TYPE).keySet()));
        System.out.println("payloads to the server: " + sorted(Host.serverBoundPayloads()));
        System.out.println("esquissemod:art_supplies tab: " + Host.tabContents(
                ResourceLocation.fromNamespaceAndPath("esquissemod", "art_supplies")).stream().map(itemIds::get).toList());

        Host.newGame(false);
        Host.give(new ItemStack(CanvasItems.CANVAS.get()));
        Host.give(new ItemStack(Items.PAPER, 2));
        Host.give(new ItemStack(ModItems.PENCIL.get()));

        Host.useItem(InteractionHand.MAIN_HAND);
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.screen;
        System.out.println("client screen after the right-click: " + screen.getClass().getSimpleName());
        screen.tick();

        // At zoom 3 the first piece's world pixel (x, y) sits at screen (448 + 3x, 168 + 3y).
        double y = 168 + 3 * 64 + 1;
        // At zoom 3 the row value 168 + 3 * 64 + 1 = 361 falls inside world row 64, which spans
        // screen y 360 to 362, and the press lands on world x 4 at screen x 461.
        screen.mouseClicked(448 + 3 * 4 + 1, y, 0);
        // Each move advances exactly one world pixel, which is 3 screen pixels, so the stroke runs
        // from x 4 to x 123 on row 64 without skipping any column.
        for (int x = 5; x <= 123; x++) {
            screen.mouseDragged(448 + 3 * x + 1, y, 0, 3, 0);
        }
        screen.mouseReleased(448 + 3 * 123 + 1, y, 0);

        // The ghost slot right of piece (0,0) starts at world x 128.
        screen.mouseClicked(448 + 3 * 192, 168 + 3 * 64, 0);
        // The click just above lands at world (192, 64), inside the empty slot spanning x 128 to
        // 255 beside piece (0,0), so it adds piece (1,0) and spends the second paper. Esc then
        // closes the screen, and every read below is made on the server player.
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        System.out.println("client screen after Esc: " + minecraft.screen);

        // The canvas was given first and is the stack the right-click used, so the server's main
        // hand holds the saved canvas.
        ItemStack canvas = Host.serverPlayer().getMainHandItem();
        CanvasData data = canvas.get(CanvasDataComponents.CANVAS_DATA.get());
        // Pieces are keyed by grid position in a map, so they are sorted by gridX to print (0,0)
        // before (1,0); an ARGB value of 0 counts as an empty pixel.
        data.pieces().values().stream()
                .sorted(Comparator.comparingInt(CanvasData.CanvasPiece::gridX))
                .forEach(piece -> System.out.println("piece (" + piece.gridX() + "," + piece.gridY() + "): "
                        + Arrays.stream(piece.pixels()).filter(argb -> argb != 0).count() + " inked pixels"));
        // Paper was given second and pencil third, so slots 1 and 2 hold them. The paper started
        // at 2, and the first piece and the added piece each took one.
        System.out.println("paper left: " + Host.serverPlayer().getInventory().getItem(1).getCount());
        System.out.println("pencil damage: " + Host.serverPlayer().getInventory().getItem(2).getDamageValue());
        DataComponentType<CanvasData> type = CanvasDataComponents.CANVAS_DATA.get();
        // Encoding and decoding again through the component's own codec must give an equal
        // CanvasData, the same round trip a world save makes.
        System.out.println("saved and loaded through the codec, the canvas is unchanged: "
                + data.equals(type.codec().decode(type.codec().encode(data))));
    }

    /**
     * Registry key order is not fixed, so ids are sorted as strings to print the same lines on
     * every run.
     */
    private static List<String> sorted(Collection<ResourceLocation> ids) {
        return ids.stream().map(ResourceLocation::toString).sorted().toList();
    }
}
