/*
 * Handles right-clicking with the canvas item. The server side seeds a blank canvas with its first
 * piece at grid cell (0, 0), paying one paper, or shows a message when the player has none. The
 * client side opens the canvas screen for the hand that was used.
 */
package net.nornenex.esquissecanvas.item.custom;

import net.nornenex.esquissecanvas.client.CanvasClientHooks;
import net.nornenex.esquissecanvas.component.CanvasDataComponents;
import net.nornenex.esquissecanvas.data.CanvasData;
import net.nornenex.esquissecanvas.util.CanvasInventory;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CanvasItem extends Item {

    public CanvasItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.getItemInHand(hand);

        // Only the server changes the item's data. The client opens the screen whether or not a
        // piece was added.
        if (!level.isClientSide()) {
            CanvasData data = itemStack.getOrDefault(CanvasDataComponents.CANVAS_DATA.get(), CanvasData.EMPTY);

            if (data.isEmpty()) {
                if (CanvasInventory.consumePaper(player)) {
                    itemStack.set(CanvasDataComponents.CANVAS_DATA.get(), data.addPiece(0, 0));
                } else {
                    // Passing true shows the message on the action bar instead of in chat.
                    player.displayClientMessage(Component.translatable("message.esquissecanvas.need_paper"), true);
                }
            }
        } else {
            CanvasClientHooks.openCanvasScreen(hand);
        }

        // sidedSuccess returns SUCCESS on the client, so the arm swings, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(itemStack, level.isClientSide());
    }
}
