package net.nornenex.esquissecanvas.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CanvasPayloadHandlerTest {

    /** Draws a 128-pixel pencil line, presses Esc, and returns the server's stack in slot 2. */
    private static ItemStack drawLineAndSave(boolean creative, ItemStack toolHolder) {
        Screen screen = Play.openCanvas(creative, toolHolder);
        Play.drawRow(screen, 64, 0, 127);
        Play.close(screen);
        // A row from x 0 through 127 inclusive is 128 pixels, so every drawn pixel must have
        // reached the server canvas.
        assertEquals(128, Play.inked(Play.serverCanvas()).size());
        // The main hand is the selected hotbar slot, and it matches only because Host copies the
        // server inventory to the client after each payload.
        assertEquals(Play.serverCanvas(), Minecraft.getInstance().player.getMainHandItem().get(CanvasDataComponents.CANVAS_DATA.get()));
        return Host.serverPlayer().getInventory().getItem(2);
    }

    private static ItemStack firstInCase(ItemStack pencilCase) {
        NonNullList<ItemStack> contents = NonNullList.withSize(9, ItemStack.EMPTY);
        pencilCase.get(DataComponents.CONTAINER).copyInto(contents);
        return contents.get(0);
    }

    @Test
    void escStoresTheCanvasAndWearsThePencilByPixelsOverAHundred() {
        // 128 drawn pixels are expected to cost exactly one point of damage.
        assertEquals(1, drawLineAndSave(false, Play.pencil()).getDamageValue());
    }

    @Test
    void pencilInAPencilCaseWearsAndCreativeWearsNothing() {
        ItemStack pencilCase = drawLineAndSave(false, Play.pencilCase(Play.pencil()));
        assertEquals(1, firstInCase(pencilCase).getDamageValue());

        // A creative (instabuild) player draws the same line with no wear.
        assertEquals(0, drawLineAndSave(true, Play.pencil()).getDamageValue());
    }

    @Test
    void saveKeepsOnlyThePiecesAndStickersThatTheServerTookPaperAndAPageFor() {
        Screen screen = Play.openCanvas(Play.pencil());
        Play.click(screen, Play.sx(10), Play.sy(10));
        // The client shows a paper, then a sketched page, that the server does not hold.
        Inventory client = Minecraft.getInstance().player.getInventory();
        // This is set on the client only, and Host's next sync after a payload overwrites the
        // client slots with the server's stacks.
        client.setItem(3, new ItemStack(Items.PAPER));
        Play.click(screen, Play.sx(140), Play.sy(64));
        client.setItem(3, Play.with(Play.item(ModItems.SKETCHED_PAGE), ModDataComponents.PAGE_DATA.get(),
                SketchData.fromArray(new int[CanvasData.STICKER_WIDTH][CanvasData.STICKER_HEIGHT])));
        Play.click(screen, 20, 20);
        Play.close(screen);

        // Only piece (0, 0), where pixel (10, 10) was inked, is kept, and the piece the paper was
        // shown for is not.
        assertEquals(Set.of(new CanvasGridPos(0, 0)), Play.serverCanvas().pieces().keySet());
        assertTrue(Play.serverCanvas().stickers().isEmpty());
        assertNotEquals(0, Play.pixel(Play.serverCanvas(), 10, 10));
    }
}
