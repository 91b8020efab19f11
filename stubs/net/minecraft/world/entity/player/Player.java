// Stand-in for Minecraft's player: its level, inventory, abilities, hands, and the last message
// shown above its hotbar.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player {
    private final Level level;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private Component actionBarMessage;

    public Player(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // This stub keeps only action-bar messages and drops a chat message (actionBar false),
        // which the game would show in chat.
        if (actionBar) {
            actionBarMessage = message;
        }
    }

    public Component getActionBarMessage() {
        return actionBarMessage;
    }
}
