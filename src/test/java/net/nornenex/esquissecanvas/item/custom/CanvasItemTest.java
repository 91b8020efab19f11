/*
 * Right-clicks with the canvas and checks what the server and client hold afterwards. One paper or
 * empty page is taken, piece (0,0) is created and the canvas screen opens. Without paper, a
 * need-paper message goes to the action bar and no piece is made, while creative mode needs no
 * paper at all. The canvas is given first, so it is in the main hand, and the paper or page is in
 * slot 1.
 */
package net.nornenex.esquissecanvas.item.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import host.Host;

import net.nornenex.esquissecanvas.Play;
import net.nornenex.esquissecanvas.client.screen.CanvasScreen;
import net.nornenex.esquissecanvas.data.CanvasGridPos;
import net.nornenex.esquissemod.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CanvasItemTest {

    @Test
    void rightClickWithPaperTakesOnePaperCreatesFirstPieceAndOpensScreen() {
        // Two papers are given, so one should remain after the right-click.
        Play.start(false, new ItemStack(Items.PAPER, 2));

        Host.useItem(InteractionHand.MAIN_HAND);

        assertEquals(Set.of(new CanvasGridPos(0, 0)), Play.serverCanvas().pieces().keySet());
        assertEquals(1, Host.serverPlayer().getInventory().getItem(1).getCount());
        assertInstanceOf(CanvasScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void rightClickWithoutPaperShowsNeedPaperAndCreatesNoPiece() {
        // No paper is given, so the right-click has nothing to use.
        Play.start(false);

        Host.useItem(InteractionHand.MAIN_HAND);

        assertTrue(Play.serverCanvas().isEmpty());
        assertEquals(Component.translatable("message.esquissecanvas.need_paper"), Host.serverPlayer().getActionBarMessage());
    }

    @Test
    void emptyPageServesAsPaperAndCreativeNeedsNone() {
        // An empty page is accepted in place of paper and is used up, leaving slot 1 empty.
        Play.start(false, new ItemStack(ModItems.EMPTY_PAGE.get()));
        Host.useItem(InteractionHand.MAIN_HAND);
        assertEquals(1, Play.serverCanvas().pieces().size());
        assertTrue(Host.serverPlayer().getInventory().getItem(1).isEmpty());

        // In creative mode the piece is still created, but the paper count stays at 1.
        Play.start(true, new ItemStack(Items.PAPER));
        Host.useItem(InteractionHand.MAIN_HAND);
        assertEquals(1, Play.serverCanvas().pieces().size());
        assertEquals(1, Host.serverPlayer().getInventory().getItem(1).getCount());
    }
}
