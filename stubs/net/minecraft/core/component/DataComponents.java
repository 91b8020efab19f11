// Stand-in for Minecraft's built-in data components: the container contents of a stack.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    public static final DataComponentType<ItemContainerContents> CONTAINER =
            DataComponentType.<ItemContainerContents>builder().build();
}
