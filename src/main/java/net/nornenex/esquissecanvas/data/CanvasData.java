/*
 * Holds an immutable canvas: a map of 128×128 ARGB pieces on an integer grid, a list of placed
 * stickers, and the id the next sticker will receive. Edits such as addPiece and addSticker return
 * new instances, so a stored value never changes in place. Both codecs share one gzip-compressed
 * binary payload: Base64 text for saving, and a length-prefixed byte block for the network. Bad
 * Base64, a wrong version, an out-of-range count or truncated gzip data each decode to EMPTY
 * instead of throwing.
 */
package net.nornenex.esquissecanvas.data;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.nornenex.esquissemod.component.SketchData;
import net.minecraft.network.codec.StreamCodec;

public final class CanvasData {

    public static final int PIECE_SIZE = 128;
    public static final int STICKER_WIDTH = 126;
    public static final int STICKER_HEIGHT = 192;

    private static final int VERSION = 1;
    /**
     * Cap of 16 MiB on the length prefix the stream codec accepts, so a bad prefix cannot force a
     * huge allocation.
     */
    private static final int MAX_NETWORK_BYTES = 16 * 1024 * 1024;

    /**
     * Shared fallback for every failed decode; its sticker counter starts at 1.
     */
    public static final CanvasData EMPTY = new CanvasData(Map.of(), List.of(), 1);

    /**
     * Persistent form is the compressed payload as Base64 text; a blank or invalid string decodes
     * to EMPTY.
     */
    public static final Codec<CanvasData> CODEC = Codec.STRING.xmap(
            CanvasData::decodeBase64,
            CanvasData::encodeBase64);

    public static final StreamCodec<ByteBuf, CanvasData> STREAM_CODEC = StreamCodec.of(
            (buf, data) -> {
                // Writes a 4-byte length, then the gzip bytes. If compression failed the length is
                // 0, which the reader turns into EMPTY.
                byte[] bytes = data.toCompressedBytes();
                buf.writeInt(bytes.length);
                buf.writeBytes(bytes);
            },
            buf -> {
                int len = buf.readInt();
                // No array is allocated for a negative or over-limit length; the reader skips that
                // many bytes and returns EMPTY.
                if (len < 0 || len > MAX_NETWORK_BYTES) {
                    buf.skipBytes(Math.max(len, 0));
                    return EMPTY;
                }
                byte[] bytes = new byte[len];
                buf.readBytes(bytes);
                return fromCompressedBytes(bytes);
            });

    private final Map<CanvasGridPos, CanvasPiece> pieces;
    private final List<CanvasSticker> stickers;
    private final int nextStickerId;

    public CanvasData(Map<CanvasGridPos, CanvasPiece> pieces, List<CanvasSticker> stickers, int nextStickerId) {
        // The copies stop later changes to the caller's map and list from reaching this instance.
        // Map.copyOf and List.copyOf also reject null keys, values and elements.
        this.pieces = Map.copyOf(pieces);
        this.stickers = List.copyOf(stickers);
        // Ids start at 1, so a stored counter of 0 or below is raised to 1.
        this.nextStickerId = Math.max(1, nextStickerId);
    }

    public Map<CanvasGridPos, CanvasPiece> pieces() {
        return pieces;
    }

    public List<CanvasSticker> stickers() {
        return stickers;
    }

    public int nextStickerId() {
        return nextStickerId;
    }

    /**
     * Only pieces count here: a canvas with stickers but no pieces still reports empty.
     */
    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Piece equality relies on CanvasPiece comparing pixel contents. Two canvases with the
        // same drawing are therefore equal even when their arrays are distinct objects.
        if (obj instanceof CanvasData other) {
            return nextStickerId == other.nextStickerId
                    && pieces.equals(other.pieces)
                    && stickers.equals(other.stickers);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pieces, stickers, nextStickerId);
    }

    public boolean hasPiece(int gridX, int gridY) {
        return pieces.containsKey(new CanvasGridPos(gridX, gridY));
    }

    /**
     * Growth rule: the first piece must be at (0, 0), and each later piece must share an edge with
     * an existing one. With only (0, 0) present, (1, 0) and (0, -1) are allowed. (1, 1) is
     * rejected because diagonals do not count, and (0, 0) is rejected because it is taken.
     */
    public boolean canAddPiece(int gridX, int gridY) {
        CanvasGridPos pos = new CanvasGridPos(gridX, gridY);
        if (pieces.containsKey(pos)) {
            return false;
        }
        if (pieces.isEmpty()) {
            return gridX == 0 && gridY == 0;
        }
        return pieces.containsKey(pos.offset(1, 0))
                || pieces.containsKey(pos.offset(-1, 0))
                || pieces.containsKey(pos.offset(0, 1))
                || pieces.containsKey(pos.offset(0, -1));
    }

    /**
     * Returns this same instance when canAddPiece refuses; otherwise returns a copy with a blank
     * piece at the cell.
     */
    public CanvasData addPiece(int gridX, int gridY) {
        if (!canAddPiece(gridX, gridY)) {
            return this;
        }
        Map<CanvasGridPos, CanvasPiece> next = new HashMap<>(pieces);
        next.put(new CanvasGridPos(gridX, gridY), CanvasPiece.blank(gridX, gridY));
        return new CanvasData(next, stickers, nextStickerId);
    }

    /**
     * The new sticker takes the current counter and the result's counter advances by one. For
     * example, with counter 5 the sticker gets id 5 and the returned canvas holds 6.
     */
    public CanvasData addSticker(double x, double y, double scale, SketchData pageData) {
        List<CanvasSticker> next = new ArrayList<>(stickers);
        next.add(new CanvasSticker(nextStickerId, x, y, scale, pageData));
        return new CanvasData(pieces, next, nextStickerId + 1);
    }

    /**
     * Builds pieces from raw pixel arrays. Each piece takes its coordinates from its map key, and
     * the CanvasPiece constructor copies and resizes every array.
     */
    public static CanvasData fromMutable(Map<CanvasGridPos, int[]> pieces, List<CanvasSticker> stickers, int nextStickerId) {
        Map<CanvasGridPos, CanvasPiece> immutablePieces = new HashMap<>();
        for (Map.Entry<CanvasGridPos, int[]> entry : pieces.entrySet()) {
            CanvasGridPos pos = entry.getKey();
            immutablePieces.put(pos, new CanvasPiece(pos.x(), pos.y(), entry.getValue()));
        }
        return new CanvasData(immutablePieces, stickers, nextStickerId);
    }

    private String encodeBase64() {
        byte[] bytes = toCompressedBytes();
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static CanvasData decodeBase64(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return EMPTY;
        }
        try {
            return fromCompressedBytes(Base64.getDecoder().decode(encoded));
        } catch (IllegalArgumentException ignored) {
            return EMPTY;
        }
    }

    /**
     * An IOException while writing yields an empty array, which fromCompressedBytes maps back to
     * EMPTY.
     */
    private byte[] toCompressedBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Closing the stream at the end of this block writes the gzip trailer before
            // toByteArray runs; reading baos inside the block would give incomplete data.
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(baos))) {
                writePayload(out);
            }
            return baos.toByteArray();
        } catch (IOException ignored) {
            return new byte[0];
        }
    }

    private static CanvasData fromCompressedBytes(byte[] bytes) {
        if (bytes.length == 0) {
            return EMPTY;
        }
        // Any IOException discards the whole canvas and returns EMPTY. That includes a non-gzip
        // header, an early end of data, or a count rejected by readBoundedCount.
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            return readPayload(in);
        } catch (IOException ignored) {
            return EMPTY;
        }
    }

    /**
     * Layout: version; piece count; per piece gridX, gridY and sparse pixels; sticker count; per
     * sticker id, x, y, scale and sparse sketch; then nextStickerId. readPayload must read in
     * exactly this order.
     */
    private void writePayload(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);

        // Sorting by gridX, then gridY, makes the bytes independent of HashMap order. For example,
        // pieces (1, 0), (0, 1), (0, 0) are written as (0, 0), (0, 1), (1, 0).
        List<CanvasPiece> orderedPieces = pieces.values().stream()
                .sorted(Comparator.comparingInt(CanvasPiece::gridX).thenComparingInt(CanvasPiece::gridY))
                .toList();
        out.writeInt(orderedPieces.size());
        for (CanvasPiece piece : orderedPieces) {
            out.writeInt(piece.gridX());
            out.writeInt(piece.gridY());
            writeSparsePixels(out, piece.pixels(), PIECE_SIZE * PIECE_SIZE);
        }

        out.writeInt(stickers.size());
        for (CanvasSticker sticker : stickers) {
            out.writeInt(sticker.id());
            out.writeDouble(sticker.x());
            out.writeDouble(sticker.y());
            out.writeDouble(sticker.scale());
            writeSketch(out, sticker.pageData());
        }

        out.writeInt(nextStickerId);
    }

    private static CanvasData readPayload(DataInputStream in) throws IOException {
        int version = in.readInt();
        // Any other version comes back as EMPTY rather than being misread.
        if (version != VERSION) {
            return EMPTY;
        }

        Map<CanvasGridPos, CanvasPiece> pieces = new HashMap<>();
        // At most 4096 pieces and 4096 stickers are accepted; a larger count throws and the canvas
        // ends up EMPTY.
        int pieceCount = readBoundedCount(in, 4096);
        for (int i = 0; i < pieceCount; i++) {
            int gridX = in.readInt();
            int gridY = in.readInt();
            int[] pixels = readSparsePixels(in, PIECE_SIZE * PIECE_SIZE);
            // A repeated grid position overwrites the earlier piece.
            pieces.put(new CanvasGridPos(gridX, gridY), new CanvasPiece(gridX, gridY, pixels));
        }

        List<CanvasSticker> stickers = new ArrayList<>();
        int stickerCount = readBoundedCount(in, 4096);
        for (int i = 0; i < stickerCount; i++) {
            int id = in.readInt();
            double x = in.readDouble();
            double y = in.readDouble();
            double scale = in.readDouble();
            stickers.add(new CanvasSticker(id, x, y, scale, readSketch(in)));
        }

        int nextStickerId = in.readInt();
        return new CanvasData(pieces, stickers, nextStickerId);
    }

    /**
     * A negative count or one above max throws IOException, which fromCompressedBytes turns into
     * EMPTY.
     */
    private static int readBoundedCount(DataInputStream in, int max) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > max) {
            throw new IOException("Invalid canvas count " + count);
        }
        return count;
    }

    // Writes only non-zero pixels as (index, argb) pairs, preceded by their count.
    private static void writeSparsePixels(DataOutputStream out, int[] pixels, int expectedLength) throws IOException {
        // Counting first lets the count precede the pairs, so an unpainted piece costs a single
        // int. Only indices below both expectedLength and the array length are considered.
        int count = 0;
        for (int i = 0; i < expectedLength && i < pixels.length; i++) {
            if (pixels[i] != 0) {
                count++;
            }
        }

        out.writeInt(count);
        for (int i = 0; i < expectedLength && i < pixels.length; i++) {
            int argb = pixels[i];
            if (argb != 0) {
                out.writeInt(i);
                out.writeInt(argb);
            }
        }
    }

    private static int[] readSparsePixels(DataInputStream in, int expectedLength) throws IOException {
        // Pixels not listed stay 0, which matches the writer skipping zero pixels.
        int[] pixels = new int[expectedLength];
        int count = readBoundedCount(in, expectedLength);
        for (int i = 0; i < count; i++) {
            int index = in.readInt();
            int argb = in.readInt();
            // An out-of-range index is ignored rather than failing the read.
            if (index >= 0 && index < pixels.length) {
                pixels[index] = argb;
            }
        }
        return pixels;
    }

    private static void writeSketch(DataOutputStream out, SketchData sketchData) throws IOException {
        // A null sketch is treated as an all-zero grid, so only a count of 0 is written for it.
        int[][] pixels = sketchData == null
                ? new int[STICKER_WIDTH][STICKER_HEIGHT]
                : sketchData.toArray(STICKER_WIDTH, STICKER_HEIGHT);
        int count = 0;
        for (int x = 0; x < STICKER_WIDTH; x++) {
            for (int y = 0; y < STICKER_HEIGHT; y++) {
                if (pixels[x][y] != 0) {
                    count++;
                }
            }
        }

        out.writeInt(count);
        for (int x = 0; x < STICKER_WIDTH; x++) {
            for (int y = 0; y < STICKER_HEIGHT; y++) {
                int argb = pixels[x][y];
                if (argb != 0) {
                    // Flattens column by column as index = x * 192 + y; for example, x = 2, y = 5
                    // gives 389.
                    out.writeInt(x * STICKER_HEIGHT + y);
                    out.writeInt(argb);
                }
            }
        }
    }

    private static SketchData readSketch(DataInputStream in) throws IOException {
        int[][] pixels = new int[STICKER_WIDTH][STICKER_HEIGHT];
        // The count may not exceed 126 * 192 = 24192, one entry per sticker pixel.
        int count = readBoundedCount(in, STICKER_WIDTH * STICKER_HEIGHT);
        for (int i = 0; i < count; i++) {
            int index = in.readInt();
            int argb = in.readInt();
            // Inverts the writer's flattening: 389 gives x = 2, y = 5. A negative index yields a
            // negative y (-1 gives x = 0, y = -1), so the bounds check below drops it.
            int x = index / STICKER_HEIGHT;
            int y = index % STICKER_HEIGHT;
            if (x >= 0 && x < STICKER_WIDTH && y >= 0 && y < STICKER_HEIGHT) {
                pixels[x][y] = argb;
            }
        }
        return SketchData.fromArray(pixels);
    }

    /**
     * One 128×128 tile at a grid cell, with its pixels held as a flat int array of 16384 entries.
     */
    public record CanvasPiece(int gridX, int gridY, int[] pixels) {
        /**
         * Always stores a fresh 16384-element array: shorter input is padded with zeros, longer
         * input is cut off, and null gives a blank tile. Later changes to the caller's array
         * therefore do not reach the piece.
         */
        public CanvasPiece {
            int[] copy = new int[PIECE_SIZE * PIECE_SIZE];
            if (pixels != null) {
                System.arraycopy(pixels, 0, copy, 0, Math.min(copy.length, pixels.length));
            }
            pixels = copy;
        }

        public static CanvasPiece blank(int gridX, int gridY) {
            return new CanvasPiece(gridX, gridY, new int[PIECE_SIZE * PIECE_SIZE]);
        }

        /**
         * Independent copy for callers that edit pixels; the pixels() accessor hands out the
         * stored array itself.
         */
        public int[] copyPixels() {
            int[] copy = new int[pixels.length];
            System.arraycopy(pixels, 0, copy, 0, pixels.length);
            return copy;
        }

        /**
         * Overrides the record default, which would compare the array by identity, so pieces
         * compare and hash by pixel contents.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof CanvasPiece other) {
                return gridX == other.gridX
                        && gridY == other.gridY
                        && Arrays.equals(pixels, other.pixels);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(gridX, gridY);
            result = 31 * result + Arrays.hashCode(pixels);
            return result;
        }
    }

    /**
     * A sticker placed on the canvas, with an id, a position, a scale and a page of sketch pixels.
     */
    public record CanvasSticker(int id, double x, double y, double scale, SketchData pageData) {
        public CanvasSticker {
            // Scale is clamped to [0.15, 8.0], and a non-finite value counts as 1.0. So 20 becomes
            // 8.0, 0.01 becomes 0.15, and NaN becomes 1.0.
            scale = Math.max(0.15, Math.min(8.0, Double.isFinite(scale) ? scale : 1.0));
            if (!Double.isFinite(x)) {
                x = 0;
            }
            if (!Double.isFinite(y)) {
                y = 0;
            }
            if (pageData == null) {
                // A missing page becomes an empty 126×192 sketch, so later code never sees null
                // here.
                pageData = SketchData.fromArray(new int[STICKER_WIDTH][STICKER_HEIGHT]);
            }
        }

        /**
         * Both withers go through the constructor, so the same clamping and defaults apply to the
         * new values.
         */
        public CanvasSticker withPosition(double newX, double newY) {
            return new CanvasSticker(id, newX, newY, scale, pageData);
        }

        public CanvasSticker withScale(double newScale) {
            return new CanvasSticker(id, x, y, newScale, pageData);
        }
    }
}
