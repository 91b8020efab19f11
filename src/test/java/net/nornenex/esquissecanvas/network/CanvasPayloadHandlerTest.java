package net.nornenex.esquissecanvas.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;

import net.nornenex.esquissecanvas.Play;
import net.nornenex.esquissecanvas.component.CanvasDataComponents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class CanvasPayloadHandlerTest {

    /** Draws a 128-pixel pencil line, presses Esc, and returns the server's stack in slot 2. */
    private static ItemStack drawLineAndSave(boolean creative, ItemStack toolHolder) {
        Screen screen = Play.openCanvas(creative, toolHolder);
        Play.drawRow(screen, 64, 0, 127);
        Play.close(screen);
        assertEquals(128, Play.inked(Play.serverCanvas()).size());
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
        assertEquals(1, drawLineAndSave(false, Play.pencil()).getDamageValue());
    }

    @Test
    void pencilInAPencilCaseWearsAndCreativeWearsNothing() {
        ItemStack pencilCase = drawLineAndSave(false, Play.pencilCase(Play.pencil()));
        assertEquals(1, firstInCase(pencilCase).getDamageValue());

        assertEquals(0, drawLineAndSave(true, Play.pencil()).getDamageValue());
    }
}
