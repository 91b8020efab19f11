// Stand-in for Minecraft's item: its durability, and a use that does nothing unless overridden.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxDamage = properties.maxDamage;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public static class Properties {
        private int maxDamage;

        public Properties durability(int maxDamage) {
            // Only the durability is kept here; Minecraft also limits such an item to stacks of
            // one.
            this.maxDamage = maxDamage;
            return this;
        }
    }
}
