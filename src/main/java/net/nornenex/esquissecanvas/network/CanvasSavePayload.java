/*
 * Carries a full CanvasData snapshot from a drawing session, plus pixel counts for six tools.
 * handleSave merges the snapshot into the held canvas and charges the tools one durability point
 * per 100 pixels.
 */
package net.nornenex.esquissecanvas.network;

import io.netty.buffer.ByteBuf;

import net.nornenex.esquissecanvas.data.CanvasData;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CanvasSavePayload(
        CanvasData data,
        int pencilPixels,
        int eraserPixels,
        int colorPencilPixels,
        int colorMarkerPixels,
        int smudgePixels,
        int kneadedEraserPixels
) implements CustomPacketPayload {

    public static final Type<CanvasSavePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("esquissecanvas", "save"));

    /**
     * The encoder and decoder must use the same order: the data first, then pencil, eraser, color
     * pencil, color marker, smudge and kneaded eraser. Java evaluates constructor arguments left
     * to right, so each readInt lands in the matching record component.
     */
    public static final StreamCodec<ByteBuf, CanvasSavePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // CanvasData's own codec marks where its bytes end, so the six ints can be
                        // read right after it.
                        CanvasData.STREAM_CODEC.encode(buf, payload.data());
                        buf.writeInt(payload.pencilPixels());
                        buf.writeInt(payload.eraserPixels());
                        buf.writeInt(payload.colorPencilPixels());
                        buf.writeInt(payload.colorMarkerPixels());
                        buf.writeInt(payload.smudgePixels());
                        buf.writeInt(payload.kneadedEraserPixels());
                    },
                    buf -> new CanvasSavePayload(
                            CanvasData.STREAM_CODEC.decode(buf),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
