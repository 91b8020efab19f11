/*
 * Carries the placement and scale of a new sticker. CanvasPayloadHandler.handleAddSticker spends
 * one sketched page and turns its sketch into the sticker's content.
 */
package net.nornenex.esquissecanvas.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CanvasAddStickerPayload(double x, double y, double scale) implements CustomPacketPayload {
    public static final Type<CanvasAddStickerPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("esquissecanvas", "add_sticker"));

    /**
     * Writes the three doubles in the order x, y, scale, 24 bytes in all, and reads them back in
     * that order. No values are checked here. They go straight to CanvasData.addSticker.
     */
    public static final StreamCodec<ByteBuf, CanvasAddStickerPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, CanvasAddStickerPayload::x,
                    ByteBufCodecs.DOUBLE, CanvasAddStickerPayload::y,
                    ByteBufCodecs.DOUBLE, CanvasAddStickerPayload::scale,
                    CanvasAddStickerPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
