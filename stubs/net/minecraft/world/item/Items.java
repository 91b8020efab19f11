// Stand-in for Minecraft's vanilla items: the one this mod uses.
package net.minecraft.world.item;

public final class Items {
    public static final Item PAPER = new Item(new Item.Properties());
}
