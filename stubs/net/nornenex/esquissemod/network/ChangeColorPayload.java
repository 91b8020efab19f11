// Stand-in for the parent mod's colour choice payload, written from what this mod sends: the
// server sets the active colour index on the player's colour pencil or marker.
package net.nornenex.esquissemod.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.nornenex.esquissemod.EsquisseMod;
import net.nornenex.esquissemod.component.ModDataComponents;
import net.nornenex.esquissemod.item.ModItems;

public record ChangeColorPayload(int colorIndex, boolean marker) implements CustomPacketPayload {
    public static final Type<ChangeColorPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(EsquisseMod.MOD_ID, "change_color"));

    public static final StreamCodec<ByteBuf, ChangeColorPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeInt(payload.colorIndex());
                buf.writeBoolean(payload.marker());
            },
            buf -> new ChangeColorPayload(buf.readInt(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChangeColorPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ToolSettingsPayload.editTool(context.player(),
                (payload.marker() ? ModItems.COLOR_MARKER : ModItems.COLOR_PENCIL).get(),
                stack -> stack.set(ModDataComponents.ACTIVE_COLOR_INDEX.get(), payload.colorIndex())));
    }
}
