// Stand-in for Minecraft's container contents component: copies of the stacks a container holds.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        return new ItemContainerContents(items.stream().map(ItemStack::copy).toList());
    }

    public void copyInto(NonNullList<ItemStack> target) {
        // Slots past the stored items stay untouched here; Minecraft sets them empty.
        for (int i = 0; i < target.size() && i < items.size(); i++) {
            target.set(i, items.get(i).copy());
        }
    }
}
