/*
 * Checks CanvasData itself, with no screen involved. It checks round trips through the save codec
 * and the network stream codec, and that bad input decodes to the shared EMPTY instance. It also
 * checks that pieces are added only at (0,0) first and then beside existing pieces, and that a
 * sticker's scale is clamped. drawnCanvas builds a canvas with two pieces, edited pixels and one
 * sticker, so the round trips carry real content.
 */
package net.nornenex.esquissecanvas.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Base64;
import java.util.Map;

import net.nornenex.esquissemod.component.SketchData;

import org.junit.jupiter.api.Test;

class CanvasDataTest {

    /**
     * Piece (-1,0) gets its first and last pixels set (index 16383 is 128 * 128 - 1). Piece (0,0)
     * is replaced by a blank array, and the stickers and next sticker id are carried over
     * unchanged.
     */
    private static CanvasData drawnCanvas() {
        int[][] sketch = new int[CanvasData.STICKER_WIDTH][CanvasData.STICKER_HEIGHT];
        sketch[5][190] = 0xFF123456;
        CanvasData data = CanvasData.EMPTY.addPiece(0, 0).addPiece(-1, 0).addSticker(-20.5, 7.25, 2.0, SketchData.fromArray(sketch));
        int[] pixels = data.pieces().get(new CanvasGridPos(-1, 0)).copyPixels();
        pixels[0] = 0x80FF0000;
        pixels[16383] = 0xFF111111;
        return CanvasData.fromMutable(Map.of(new CanvasGridPos(0, 0), new int[16384], new CanvasGridPos(-1, 0), pixels),
                data.stickers(), data.nextStickerId());
    }

    @Test
    void canvasSurvivesSavingAndNetworkAndCorruptSaveLoadsEmpty() {
        CanvasData data = drawnCanvas();

        Object saved = CanvasData.CODEC.encode(data);
        assertEquals(data, CanvasData.CODEC.decode(saved));

        ByteBuf buf = Unpooled.buffer();
        CanvasData.STREAM_CODEC.encode(buf, data);
        assertEquals(data, CanvasData.STREAM_CODEC.decode(buf));

        // assertSame requires decoding to return the EMPTY instance itself instead of throwing,
        // both for text that is not Base64 and for three bytes that are valid Base64 but too
        // short.
        assertSame(CanvasData.EMPTY, CanvasData.CODEC.decode("not base64 at all!"));
        assertSame(CanvasData.EMPTY, CanvasData.CODEC.decode(Base64.getEncoder().encodeToString(new byte[]{1, 2, 3})));
    }

    @Test
    void streamRefusesANegativeLength() {
        ByteBuf buf = Unpooled.buffer();
        // A leading int of -1 would be read as a length, and the stream decoder must return EMPTY
        // rather than fail.
        buf.writeInt(-1);
        assertSame(CanvasData.EMPTY, CanvasData.STREAM_CODEC.decode(buf));
    }

    @Test
    void piecesOnlyGrowBesideExistingPieces() {
        // On an empty canvas only (0,0) may be added.
        assertTrue(CanvasData.EMPTY.canAddPiece(0, 0));
        assertFalse(CanvasData.EMPTY.canAddPiece(1, 0));

        // After that, a spot must be free and share an edge with a piece: (0,0) is taken, (0,-1)
        // is beside it, and (1,1) is only diagonal.
        CanvasData one = CanvasData.EMPTY.addPiece(0, 0);
        assertFalse(one.canAddPiece(0, 0));
        assertTrue(one.canAddPiece(0, -1));
        assertFalse(one.canAddPiece(1, 1));
        // A refused add returns the very same instance, while an accepted one returns unequal
        // data.
        assertSame(one, one.addPiece(2, 0));
        assertNotEquals(one, one.addPiece(1, 0));
    }

    @Test
    void stickerScaleStaysBetweenLimits() {
        // Scale is clamped to the range 0.15 to 8, and NaN falls back to 1.0.
        CanvasData.CanvasSticker sticker = CanvasData.EMPTY.addSticker(0, 0, 1, null).stickers().get(0);
        assertEquals(8.0, sticker.withScale(100).scale());
        assertEquals(0.15, sticker.withScale(0.01).scale());
        assertEquals(1.0, sticker.withScale(Double.NaN).scale());
    }
}
