/*
 * Finds and spends the materials a canvas needs. Plain paper or an empty page pays for a piece,
 * and a sketched page with page data pays for a sticker. Each lookup scans the inventory in slot
 * order and uses the first match. Creative players always count as having paper and never lose
 * items, but they still need a real sketched page for stickers, because that lookup is never
 * skipped.
 */
package net.nornenex.esquissecanvas.util;

import java.util.Optional;

import net.nornenex.esquissemod.component.ModDataComponents;
import net.nornenex.esquissemod.component.SketchData;
import net.nornenex.esquissemod.item.ModItems;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CanvasInventory {

    public static boolean hasPaper(Player player) {
        return player.getAbilities().instabuild || findPaperSlot(player) >= 0;
    }

    /**
     * Returns false and changes nothing when no paper is found. Otherwise one item is taken from
     * the first matching slot.
     */
    public static boolean consumePaper(Player player) {
        if (player.getAbilities().instabuild) return true;
        int slot = findPaperSlot(player);
        if (slot < 0) return false;
        player.getInventory().getItem(slot).shrink(1);
        return true;
    }

    public static boolean hasStickerPage(Player player) {
        return findStickerPage(player).isPresent();
    }

    public static Optional<SketchData> consumeStickerPage(Player player) {
        Optional<StickerSlot> slot = findStickerPage(player);
        if (slot.isEmpty()) return Optional.empty();

        // The data is read before the count is reduced, so the data of a player's last page is
        // still returned.
        SketchData data = slot.get().stack.get(ModDataComponents.PAGE_DATA.get());
        if (!player.getAbilities().instabuild) {
            slot.get().stack.shrink(1);
        }
        return Optional.ofNullable(data);
    }

    /**
     * Uses the same lookup as consumeStickerPage but spends nothing, so it reports the page that
     * would be used.
     */
    public static Optional<SketchData> peekStickerPage(Player player) {
        return findStickerPage(player).map(s -> s.stack.get(ModDataComponents.PAGE_DATA.get()));
    }

    // --- Internal helpers ---

    private static int findPaperSlot(Player player) {
        // The scan covers every slot index of the player's inventory container and returns -1 when
        // no paper or empty page is found.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.PAPER) || stack.is(ModItems.EMPTY_PAGE.get())) return i;
        }
        return -1;
    }

    private static Optional<StickerSlot> findStickerPage(Player player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // Sketched pages without page data are passed over, so a blank sketched page can't
            // become a sticker.
            if (stack.is(ModItems.SKETCHED_PAGE.get()) && stack.has(ModDataComponents.PAGE_DATA.get())) {
                return Optional.of(new StickerSlot(stack));
            }
        }
        return Optional.empty();
    }

    /**
     * Holds the live stack, so callers can both read its data and shrink it.
     */
    private record StickerSlot(ItemStack stack) {}
}
