/*
 * Carries one grid cell at which a new canvas piece should be added.
 * CanvasPayloadHandler.handleAddPiece checks the cell and charges one paper before applying it.
 */
package net.nornenex.esquissecanvas.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CanvasAddPiecePayload(int gridX, int gridY) implements CustomPacketPayload {
    /**
     * This id, esquissecanvas:add_piece, is how the payload is matched to its codec and handler.
     */
    public static final Type<CanvasAddPiecePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("esquissecanvas", "add_piece"));

    /**
     * Writes gridX and then gridY as 4-byte ints and reads them back in the same order. The codec
     * does no range check, so negative cells pass through.
     */
    public static final StreamCodec<ByteBuf, CanvasAddPiecePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, CanvasAddPiecePayload::gridX,
                    ByteBufCodecs.INT, CanvasAddPiecePayload::gridY,
                    CanvasAddPiecePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
