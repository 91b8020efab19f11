// Stand-in for the parent mod's tool settings payload, written from what this mod sends: the
// server sets the brush size and hardness (and the marker's rotation) on the player's tool.
package net.nornenex.esquissemod.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.nornenex.esquissemod.EsquisseMod;
import net.nornenex.esquissemod.component.ModDataComponents;
import net.nornenex.esquissemod.item.ModItems;

public record ToolSettingsPayload(int tool, int size, int hardness, int rotation) implements CustomPacketPayload {
    public static final Type<ToolSettingsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(EsquisseMod.MOD_ID, "tool_settings"));

    public static final StreamCodec<ByteBuf, ToolSettingsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeInt(payload.tool());
                buf.writeInt(payload.size());
                buf.writeInt(payload.hardness());
                buf.writeInt(payload.rotation());
            },
            buf -> new ToolSettingsPayload(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt()));

    /** The tools by the number the canvas screen sends. */
    private static final List<Supplier<Item>> TOOLS = List.of(ModItems.PENCIL, ModItems.COLOR_PENCIL,
            ModItems.ERASER, ModItems.SMUDGE, ModItems.KNEADED_ERASER, ModItems.COLOR_MARKER);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToolSettingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Item tool = TOOLS.get(payload.tool()).get();
            editTool(context.player(), tool, stack -> {
                stack.set(ModDataComponents.BRUSH_SIZE.get(), payload.size());
                stack.set(ModDataComponents.BRUSH_HARDNESS.get(), payload.hardness());
                if (tool == ModItems.COLOR_MARKER.get()) {
                    stack.set(ModDataComponents.MARKER_ROTATION.get(), payload.rotation());
                }
            });
        });
    }

    /** Edits the first stack of the tool in the main inventory or offhand, also inside a pencil case. */
    static void editTool(Player player, Item tool, Consumer<ItemStack> edit) {
        Inventory inventory = player.getInventory();
        for (List<ItemStack> compartment : List.of(inventory.items, inventory.offhand)) {
            for (ItemStack stack : compartment) {
                if (stack.is(tool)) {
                    edit.accept(stack);
                    return;
                }
                if (stack.is(ModItems.PENCIL_CASE.get()) && stack.has(DataComponents.CONTAINER)) {
                    NonNullList<ItemStack> contents = NonNullList.withSize(9, ItemStack.EMPTY);
                    stack.get(DataComponents.CONTAINER).copyInto(contents);
                    for (ItemStack inner : contents) {
                        if (inner.is(tool)) {
                            edit.accept(inner);
                            stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
                            return;
                        }
                    }
                }
            }
        }
    }
}
