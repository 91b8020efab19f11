/*
 * Applies three canvas payloads on the server. Each one defers its work with enqueueWork, finds
 * the canvas in the main hand and then the offhand, and replaces that stack's CanvasData
 * component. A save only updates pieces and stickers the item already holds, so new ones can only
 * come through the add handlers, which charge materials. A save then turns per-tool pixel counts
 * into durability damage.
 */
package net.nornenex.esquissecanvas.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nornenex.esquissecanvas.component.CanvasDataComponents;
import net.nornenex.esquissecanvas.data.CanvasData;
import net.nornenex.esquissecanvas.data.CanvasGridPos;
import net.nornenex.esquissecanvas.item.CanvasItems;
import net.nornenex.esquissecanvas.util.CanvasInventory;
import net.nornenex.esquissemod.item.ModItems;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class CanvasPayloadHandler {

    /**
     * Handle canvas save. Sets the saved pixels and sticker places on the
     * pieces and stickers the item already holds (paper and sketched pages
     * pay for those through the handlers below), then damages drawing tools
     * in the player's inventory by the total pixels drawn this session / 100 per tool.
     */
    public void handleSave(CanvasSavePayload payload, IPayloadContext context) {
        // The work is queued onto the main server thread because it reads and changes the player's
        // inventory and item components.
        context.enqueueWork(() -> {
            Player player = context.player();
            ItemStack canvasStack = findCanvas(player);

            // If no canvas is held, the data merge is skipped, but the tools are still damaged
            // below.
            if (!canvasStack.isEmpty()) {
                CanvasData stored = canvasStack.getOrDefault(CanvasDataComponents.CANVAS_DATA.get(), CanvasData.EMPTY);
                // The loop runs over the stored pieces. A cell that is only in the payload is
                // dropped, and a stored cell missing from the payload keeps its old pixels.
                Map<CanvasGridPos, int[]> pieces = new HashMap<>();
                stored.pieces().forEach((pos, piece) ->
                        pieces.put(pos, payload.data().pieces().getOrDefault(pos, piece).pixels()));
                List<CanvasData.CanvasSticker> stickers = new ArrayList<>();
                // Each stored sticker takes the position and scale of the first saved sticker with
                // the same id and keeps everything else it already had. Saved stickers with
                // unknown ids are ignored.
                for (CanvasData.CanvasSticker sticker : stored.stickers()) {
                    CanvasData.CanvasSticker saved = payload.data().stickers().stream()
                            .filter(s -> s.id() == sticker.id()).findFirst().orElse(sticker);
                    stickers.add(sticker.withPosition(saved.x(), saved.y()).withScale(saved.scale()));
                }
                // nextStickerId comes from the stored data, not the payload, so the id counter
                // can't be moved back by a save.
                canvasStack.set(CanvasDataComponents.CANVAS_DATA.get(),
                        CanvasData.fromMutable(pieces, stickers, stored.nextStickerId()));
            }

            // Damage tools based on pixels drawn
            Level level = player.level();
            if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
                damageTool(serverPlayer, serverLevel, ModItems.PENCIL.get(), payload.pencilPixels() / 100);
                damageTool(serverPlayer, serverLevel, ModItems.ERASER.get(), payload.eraserPixels() / 100);
                damageTool(serverPlayer, serverLevel, ModItems.COLOR_PENCIL.get(), payload.colorPencilPixels() / 100);
                damageTool(serverPlayer, serverLevel, ModItems.COLOR_MARKER.get(), payload.colorMarkerPixels() / 100);
                damageTool(serverPlayer, serverLevel, ModItems.SMUDGE.get(), payload.smudgePixels() / 100);
                damageTool(serverPlayer, serverLevel, ModItems.KNEADED_ERASER.get(), payload.kneadedEraserPixels() / 100);
            }
        });
    }

    /**
     * Handle adding a new piece to the canvas grid. Consume one paper.
     */
    public void handleAddPiece(CanvasAddPiecePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            ItemStack canvasStack = findCanvas(player);
            if (canvasStack.isEmpty()) return;

            CanvasData data = canvasStack.getOrDefault(CanvasDataComponents.CANVAS_DATA.get(), CanvasData.EMPTY);
            // The cell is checked before any paper is taken, so a rejected cell costs nothing. If
            // the player has no paper, the canvas is silently left unchanged.
            if (data.canAddPiece(payload.gridX(), payload.gridY())) {
                if (CanvasInventory.consumePaper(player)) {
                    canvasStack.set(CanvasDataComponents.CANVAS_DATA.get(), data.addPiece(payload.gridX(), payload.gridY()));
                }
            }
        });
    }

    /**
     * Handle adding a sticker to the canvas. Consume one sketched page.
     */
    public void handleAddSticker(CanvasAddStickerPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            ItemStack canvasStack = findCanvas(player);
            if (canvasStack.isEmpty()) return;

            // A sticker is added only if a page was found and returned data. The canvas data is
            // re-read here, so the sticker goes on top of the current state.
            CanvasInventory.consumeStickerPage(player).ifPresent(pageData -> {
                CanvasData data = canvasStack.getOrDefault(CanvasDataComponents.CANVAS_DATA.get(), CanvasData.EMPTY);
                canvasStack.set(CanvasDataComponents.CANVAS_DATA.get(),
                        data.addSticker(payload.x(), payload.y(), payload.scale(), pageData));
            });
        });
    }

    /**
     * Returns the live held stack, so calling set on it changes the item in hand. The main hand
     * wins when both hands hold a canvas. Returns ItemStack.EMPTY when neither hand does.
     */
    private static ItemStack findCanvas(Player player) {
        ItemStack main = player.getMainHandItem();
        if (main.is(CanvasItems.CANVAS.get())) return main;
        ItemStack off = player.getOffhandItem();
        if (off.is(CanvasItems.CANVAS.get())) return off;
        return ItemStack.EMPTY;
    }

    /**
     * Find and damage the first matching tool stack in the player's inventory or pencil case.
     */
    private static void damageTool(ServerPlayer player, ServerLevel level, Item toolItem, int damageAmount) {
        // Creative players and zero damage are skipped. Otherwise only the first match is damaged:
        // main inventory slots in index order, then the offhand.
        if (damageAmount <= 0 || player.getAbilities().instabuild) return;

        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(toolItem)) {
                // The break callback does nothing. If the stack breaks, hurtAndBreak empties it in
                // place.
                stack.hurtAndBreak(damageAmount, level, player, p -> {});
                return;
            }
            // Each slot is checked as a loose tool first and then as a pencil case. A case in an
            // earlier slot is used before a loose tool in a later one.
            if (damageInPencilCase(stack, toolItem, damageAmount, level, player)) return;
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(toolItem)) {
                stack.hurtAndBreak(damageAmount, level, player, p -> {});
                return;
            }
            if (damageInPencilCase(stack, toolItem, damageAmount, level, player)) return;
        }
    }

    private static boolean damageInPencilCase(ItemStack containerStack, Item toolItem, int damageAmount,
                                              ServerLevel level, ServerPlayer player) {
        if (!containerStack.is(ModItems.PENCIL_CASE.get())) return false;
        if (!containerStack.has(DataComponents.CONTAINER)) return false;

        ItemContainerContents contents = containerStack.get(DataComponents.CONTAINER);
        if (contents == null) return false;

        // The contents are copied into a 9-slot list. The damaged tool is saved by rebuilding the
        // component from that list and setting it back on the case.
        NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
        contents.copyInto(items);

        for (int i = 0; i < items.size(); i++) {
            ItemStack innerStack = items.get(i);
            if (innerStack.is(toolItem)) {
                innerStack.hurtAndBreak(damageAmount, level, player, p -> {});
                items.set(i, innerStack);
                containerStack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
                return true;
            }
        }
        return false;
    }
}
