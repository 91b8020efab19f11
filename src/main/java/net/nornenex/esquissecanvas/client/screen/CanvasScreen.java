/*
 * Runs a client screen for editing a tiled drawing canvas that is stored as a data component on
 * the item in the given hand. Each piece is a 128×128 ARGB int array keyed by grid position, and
 * pan and zoom map between world pixels and screen pixels. Clicks pass through tool buttons, the
 * sticker button, piece creation and compass placement before they reach drawing. Drawing runs
 * drawLine, then drawAt, then applyToolAtPixel, which change the piece arrays in place; rendering
 * uploads each changed array as a dynamic texture cached by content hash. Tools are looked up in
 * the inventory or a pencil case, and closing the screen writes the canvas to the stack and sends
 * it to the server with per-tool pixel counts.
 */
package net.nornenex.esquissecanvas.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nornenex.esquissecanvas.component.CanvasDataComponents;
import net.nornenex.esquissecanvas.data.CanvasData;
import net.nornenex.esquissecanvas.data.CanvasGridPos;
import net.nornenex.esquissecanvas.network.CanvasAddPiecePayload;
import net.nornenex.esquissecanvas.network.CanvasAddStickerPayload;
import net.nornenex.esquissecanvas.network.CanvasSavePayload;
import net.nornenex.esquissecanvas.util.CanvasInventory;
import net.nornenex.esquissemod.client.ClientRenderUtils;
import net.nornenex.esquissemod.client.render.CompassGeometryCalculator;
import net.nornenex.esquissemod.component.ModDataComponents;
import net.nornenex.esquissemod.item.ModItems;
import net.nornenex.esquissemod.network.ChangeColorPayload;
import net.nornenex.esquissemod.network.ToolSettingsPayload;
import net.nornenex.esquissemod.util.ColorUtils;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * One instance exists for each opening of the screen; all canvas edits stay in the fields below
 * until they are written back through updateLocalStack or onClose.
 */
public class CanvasScreen extends Screen {
    private static final ResourceLocation PENCIL_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_pencil.png");
    private static final ResourceLocation ERASER_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_eraser.png");
    private static final ResourceLocation COLOR_PENCIL_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_color_pencil_base.png");
    private static final ResourceLocation COLOR_PENCIL_TINT_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_color_pencil_tint.png");
    private static final ResourceLocation COLOR_MARKER_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_color_marker_base.png");
    private static final ResourceLocation COLOR_MARKER_TINT_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_color_marker_tint.png");
    private static final ResourceLocation SMUDGE_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_smudge.png");
    private static final ResourceLocation KNEADED_ERASER_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_kneaded_eraser.png");

    private static final ResourceLocation RULER_BTN_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_ruler.png");
    private static final ResourceLocation RULER_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/ruler.png");
    private static final ResourceLocation MAGGLASS_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/magnifying_glass_gui.png");
    private static final ResourceLocation MAGGLASS_BTN_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_magnifying_glass.png");
    private static final ResourceLocation COMPASS_BTN_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/button_drawing_compass.png");
    private static final ResourceLocation PAGE_TEX = ResourceLocation.fromNamespaceAndPath("esquissemod", "textures/gui/sketched_page_gui.png");

    private final InteractionHand hand;
    /**
     * Each value holds 16384 ints in row-major order (index = y * 128 + x); 0 means an empty,
     * transparent pixel. Drawing changes these arrays directly, so the texture cache finds changes
     * by re-hashing the arrays.
     */
    private final Map<CanvasGridPos, int[]> pieces = new HashMap<>();
    /**
     * Holds at most one uploaded texture per piece position, together with the pixel hash it was
     * built from; an entry is released when it is replaced and in removed().
     */
    private final Map<CanvasGridPos, PieceTexture> pieceTextures = new HashMap<>();
    /**
     * List order is paint order: later stickers are drawn on top, and findStickerAt scans from the
     * end so the topmost sticker is hit first.
     */
    private final List<CanvasData.CanvasSticker> stickers = new ArrayList<>();
    /**
     * Packed world coordinates of pixels already changed in the current stroke. Pencil, eraser and
     * marker skip these so a slow drag does not stack alpha on the same pixel; the set is cleared
     * when a stroke starts and on every mouse release.
     */
    private final Set<Long> strokePixels = new HashSet<>();
    /**
     * Loaded from the canvas data and incremented locally each time the sticker button adds a
     * sticker.
     */
    private int nextStickerId = 1;

    private Tool activeTool = Tool.PENCIL;
    /**
     * Screen pixels per world pixel. zoomAt keeps it between 0.35 and 12, and centerOnOrigin uses
     * this starting value to center the first piece.
     */
    private double zoom = 3.0;
    /**
     * Offset of world origin from the screen center, in screen pixels; screenX/worldX and
     * screenY/worldY are exact inverses apart from rounding.
     */
    private double panX;
    private double panY;
    /**
     * init() runs again whenever the window is resized; this flag makes sure the canvas is only
     * loaded, and the view and ruler position only reset, the first time.
     */
    private boolean initializedView;
    private boolean isDrawing;
    private boolean isPanning;
    private boolean isDraggingSticker;
    
    private boolean isRulerActive;
    private double rulerX;
    private double rulerY;
    private float rulerAngle; // in degrees
    private boolean isRulerDragging;
    private boolean isRulerRotating;
    /**
     * Difference between the ruler angle and the pointer angle when a shift-drag rotation starts,
     * so the ruler turns with the pointer instead of snapping to it.
     */
    private double rulerAngleOffset;

    /**
     * While the quick ruler key is held, render() stretches the ruler from this start point to the
     * cursor each frame.
     */
    private boolean isQuickRulerMode;
    private double quickRulerStartX;
    private double quickRulerStartY;
    
    /**
     * isMagnifyingMode lasts only while its key is held; isMagnifierLocked is set by the button
     * and cleared by a right-click. Both are cleared in render() when no magnifying glass is
     * found.
     */
    private boolean isMagnifyingMode;
    private boolean isMagnifierLocked;
    
    /**
     * Steps through INACTIVE, FOLDED, ANCHORED and LOCKED as the user places the compass;
     * cycleCompassBack walks the same chain in reverse.
     */
    private CompassState compassState = CompassState.INACTIVE;
    private double compassAnchorX;
    private double compassAnchorY;
    /**
     * Fixed on the click that moves the compass from ANCHORED to LOCKED, in screen pixels and
     * capped at 192.
     */
    private double compassRadius;
    private boolean isQuickCompassMode;

    /**
     * Cursor from the latest frame. Key handlers read it because key events carry no position, for
     * example the start point of the quick ruler and quick compass.
     */
    private double lastMouseX;
    private double lastMouseY;

    /**
     * Unrounded world position of the previous drawing sample, so each drag segment starts where
     * the last one ended.
     */
    private double lastWorldX;
    private double lastWorldY;
    /**
     * -1 means no sticker is selected; stickers are matched by id, not by list index.
     */
    private int selectedStickerId = -1;
    /**
     * Count of pixels each tool actually changed during this session; the six counters are sent
     * with the save payload in onClose.
     */
    private int pencilPixelsUsed;
    private int eraserPixelsUsed;
    private int colorPencilPixelsUsed;
    private int colorMarkerPixelsUsed;
    private int smudgePixelsUsed;
    private int kneadedEraserPixelsUsed;

    /**
     * All reads and writes of canvas data go through the stack held in this hand, so the screen
     * follows whatever item is currently in that hand.
     */
    public CanvasScreen(InteractionHand hand) {
        super(Component.translatable("screen.esquissecanvas.canvas"));
        this.hand = hand;
    }

    @Override
    protected void init() {
        super.init();
        if (!initializedView) {
            // Pieces and stickers load from the stack on the first init only, so a resize keeps
            // the strokes not yet written to it.
            loadFromStack();
            centerOnOrigin();
            // The ruler starts at the screen center, but only on the first init, so a resize keeps
            // its placement.
            rulerX = this.width / 2.0;
            rulerY = this.height / 2.0;
            initializedView = true;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Piece textures are registered with the game-wide texture manager, so they have to be
        // released here or they would stay registered after the screen is gone.
        releasePieceTextures();
        super.removed();
    }

    @Override
    public void tick() {
        // With no pieces loaded, the stack is polled every tick so canvas data that arrives after
        // the screen opened gets picked up; once any piece exists, polling stops.
        if (pieces.isEmpty()) {
            loadFromStack();
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // A translucent dark fill covers the whole screen behind the canvas.
        guiGraphics.fill(0, 0, this.width, this.height, 0xCC171717);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // The quick ruler is centered on the midpoint between the start point and the cursor and
        // angled along that line; start (100,100) and cursor (200,100) give center (150,100) and
        // angle 0.
        if (isQuickRulerMode) {
            rulerX = (quickRulerStartX + mouseX) / 2.0;
            rulerY = (quickRulerStartY + mouseY) / 2.0;
            rulerAngle = (float) Math.toDegrees(Math.atan2(mouseY - quickRulerStartY, mouseX - quickRulerStartX));
        }
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        
        guiGraphics.pose().pushPose();
        // Push Z-level for the canvas scene
        guiGraphics.pose().translate(0, 0, 100);
        renderCanvasScene(guiGraphics, mouseX, mouseY);

        // Losing the magnifying glass item ends both the held and the locked magnifier modes on
        // the next frame.
        boolean hasMagGlass = hasTool(ModItems.MAGNIFYING_GLASS.get());
        if (!hasMagGlass) {
            isMagnifyingMode = false;
            isMagnifierLocked = false;
        }
        
        // The magnified copy is drawn after the main scene so it covers it; the toolkit and status
        // below are drawn after that and never appear magnified.
        if (isMagnifyingMode || isMagnifierLocked) {
            renderMagnifiedScene(guiGraphics, mouseX, mouseY);
        }

        renderToolkit(guiGraphics, mouseX, mouseY);
        renderStickerButton(guiGraphics, mouseX, mouseY);
        renderStatus(guiGraphics);
        guiGraphics.pose().popPose();
        // Vanilla widgets draw after the pose is popped, outside the raised Z level.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Shared by normal and magnified rendering. Order sets layering: paper and strokes, stickers,
     * empty slots for new pieces, compass, then ruler on top.
     */
    private void renderCanvasScene(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderCanvas(guiGraphics);
        renderStickers(guiGraphics);
        renderGhostPieces(guiGraphics, mouseX, mouseY);
        renderCompass(guiGraphics, mouseX, mouseY);
        renderRuler(guiGraphics);
    }

    /**
     * Draws the scene again at 2.5× around the cursor, clipped to a square of 32 (13 × 2.5
     * truncated) pixels on each side of the cursor. The translate-scale-translate sequence keeps
     * the point under the cursor fixed while everything around it grows.
     */
    private void renderMagnifiedScene(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        float glassScale = 2.5f;
        int baseRadius = 13;
        int scaledRadius = (int)(baseRadius * glassScale);

        // Enable scissor to clip drawing area around the mouse cursor
        guiGraphics.enableScissor(
            mouseX - scaledRadius, 
            mouseY - scaledRadius, 
            mouseX + scaledRadius, 
            mouseY + scaledRadius
        );

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(mouseX, mouseY, 0);
        guiGraphics.pose().scale(glassScale, glassScale, 1.0f);
        guiGraphics.pose().translate(-mouseX, -mouseY, 0);

        renderCanvasScene(guiGraphics, mouseX, mouseY);

        guiGraphics.pose().popPose();
        guiGraphics.disableScissor();
        
        // Render glass frame on top
        RenderSystem.enableBlend();
        // The 29×58 frame sprite is scaled to 72×145 and shifted 35 pixels up and left, so the
        // lens part of the sprite sits over the cursor.
        int texWidth = 29;
        int texHeight = 58;
        int destWidth = (int)(texWidth * glassScale);
        int destHeight = (int)(texHeight * glassScale);
        int offsetX = (int)(14.0f * glassScale);
        int offsetY = (int)(14.0f * glassScale);
        guiGraphics.blit(MAGGLASS_TEX, mouseX - offsetX, mouseY - offsetY, destWidth, destHeight, 0, 0, texWidth, texHeight, texWidth, texHeight);
        RenderSystem.disableBlend();
    }

    private void loadFromStack() {
        ItemStack stack = getCanvasStack();
        // A stack without canvas data reads as CanvasData.EMPTY, which leaves the screen with no
        // pieces and shows the need-paper message.
        CanvasData data = stack.getOrDefault(CanvasDataComponents.CANVAS_DATA.get(), CanvasData.EMPTY);
        // Whatever was held before is discarded, including strokes not yet written to the stack.
        pieces.clear();
        for (CanvasData.CanvasPiece piece : data.pieces().values()) {
            pieces.put(new CanvasGridPos(piece.gridX(), piece.gridY()), piece.copyPixels());
        }
        stickers.clear();
        stickers.addAll(data.stickers());
        nextStickerId = data.nextStickerId();
    }

    /**
     * Builds a snapshot of the current pieces, stickers and id counter; used for saving, for
     * updating the held stack and for canAddPiece checks.
     */
    private CanvasData buildData() {
        return CanvasData.fromMutable(pieces, stickers, nextStickerId);
    }

    /**
     * Returns EMPTY when there is no player; every writer checks isEmpty before setting
     * components.
     */
    private ItemStack getCanvasStack() {
        if (this.minecraft == null || this.minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        return this.minecraft.player.getItemInHand(this.hand);
    }

    /**
     * Moves piece (0,0) to the screen center: at zoom 3, panX is -192, so world x 64 maps to
     * width/2 - 192 + 64 × 3 = width/2.
     */
    private void centerOnOrigin() {
        this.panX = -CanvasData.PIECE_SIZE * this.zoom / 2.0;
        this.panY = -CanvasData.PIECE_SIZE * this.zoom / 2.0;
    }

    /**
     * Each piece gets an opaque paper fill, noise dots and a 1-pixel border with blending off,
     * then its stroke texture with blending on so transparent pixels show the paper. Blending is
     * left on at the end for the layers drawn after it.
     */
    private void renderCanvas(GuiGraphics guiGraphics) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        for (Map.Entry<CanvasGridPos, int[]> entry : this.pieces.entrySet()) {
            CanvasGridPos pos = entry.getKey();
            int x0 = screenX(pos.x() * CanvasData.PIECE_SIZE);
            int y0 = screenY(pos.y() * CanvasData.PIECE_SIZE);
            int x1 = screenX((pos.x() + 1) * CanvasData.PIECE_SIZE);
            int y1 = screenY((pos.y() + 1) * CanvasData.PIECE_SIZE);
            guiGraphics.fill(x0, y0, x1, y1, 0xFFFFF8E8);
            renderPaperNoise(guiGraphics, pos);
            guiGraphics.fill(x0, y0, x1, y0 + 1, 0xFFE2D8C7);
            guiGraphics.fill(x0, y1 - 1, x1, y1, 0xFFE2D8C7);
            guiGraphics.fill(x0, y0, x0 + 1, y1, 0xFFE2D8C7);
            guiGraphics.fill(x1 - 1, y0, x1, y1, 0xFFE2D8C7);
            RenderSystem.enableBlend();
            renderPiecePixels(guiGraphics, pos, entry.getValue());
            RenderSystem.disableBlend();
        }
        RenderSystem.enableBlend();
    }

    private void renderPaperNoise(GuiGraphics guiGraphics, CanvasGridPos pos) {
        // Samples every 4 world pixels at zoom 3 or more and every 8 below that, so fewer fills
        // are issued when the pieces are small on screen.
        int step = this.zoom >= 3.0 ? 4 : 8;
        // Dot size follows zoom: zoom 3 gives 1 pixel and zoom 6 gives 2, never less than 1.
        int dotSize = Math.max(1, (int) Math.round(this.zoom / 3.0));
        int baseX = pos.x() * CanvasData.PIECE_SIZE;
        int baseY = pos.y() * CanvasData.PIECE_SIZE;
        for (int localY = 0; localY < CanvasData.PIECE_SIZE; localY += step) {
            for (int localX = 0; localX < CanvasData.PIECE_SIZE; localX += step) {
                int hash = paperHash(baseX + localX, baseY + localY);
                // Only samples whose hash has its low three bits all zero get a dot; bit 3 then
                // picks one of the two tints. The hash depends only on world coordinates, so the
                // pattern stays the same from frame to frame.
                if ((hash & 7) != 0) {
                    continue;
                }
                int sx = screenX(baseX + localX);
                int sy = screenY(baseY + localY);
                int color = (hash & 8) == 0 ? 0xFFFFFBF0 : 0xFFF7EEDC;
                guiGraphics.fill(sx, sy, sx + dotSize, sy + dotSize, color);
            }
        }
    }

    /**
     * Mixes the two world coordinates into an int by multiply, xor and shift steps; callers only
     * look at its low bits.
     */
    private static int paperHash(int x, int y) {
        int h = x * 0x04606F1F ^ y * 0x000DEE23 ^ 0x6C8E9CF5;
        h ^= h >>> 13;
        h *= 0x4BF19F61;
        return h ^ (h >>> 16);
    }

    private void renderPiecePixels(GuiGraphics guiGraphics, CanvasGridPos pos, int[] pixels) {
        ResourceLocation texture = getPieceTexture(pos, pixels);
        if (texture == null) {
            return;
        }

        int baseX = pos.x() * CanvasData.PIECE_SIZE;
        int baseY = pos.y() * CanvasData.PIECE_SIZE;
        int x0 = screenX(baseX);
        int y0 = screenY(baseY);
        int x1 = screenX(baseX + CanvasData.PIECE_SIZE);
        int y1 = screenY(baseY + CanvasData.PIECE_SIZE);
        // The 128×128 texture is stretched over the piece's screen rectangle; the Math.max calls
        // keep at least one pixel when the zoom is very small.
        guiGraphics.blit(texture, x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), 0, 0, CanvasData.PIECE_SIZE, CanvasData.PIECE_SIZE, CanvasData.PIECE_SIZE, CanvasData.PIECE_SIZE);
    }

    /**
     * Hashes the piece array every frame. If the hash matches the cached one, the existing texture
     * is reused; otherwise the old texture is released and a new one is built and registered.
     */
    private ResourceLocation getPieceTexture(CanvasGridPos pos, int[] pixels) {
        int hash = Arrays.hashCode(pixels);
        PieceTexture cached = this.pieceTextures.get(pos);
        if (cached != null && cached.hash() == hash) {
            return cached.textureId();
        }
        if (cached != null) {
            this.minecraft.getTextureManager().release(cached.textureId());
        }

        // The image is allocated with its clear flag set, so the zero entries skipped below stay
        // fully transparent.
        NativeImage image = new NativeImage(CanvasData.PIECE_SIZE, CanvasData.PIECE_SIZE, true);
        for (int y = 0; y < CanvasData.PIECE_SIZE; y++) {
            for (int x = 0; x < CanvasData.PIECE_SIZE; x++) {
                int argb = pixels[y * CanvasData.PIECE_SIZE + x];
                if (argb != 0) {
                    image.setPixelRGBA(x, y, argbToAbgr(argb));
                }
            }
        }

        // The id combines the position hash and the content hash, so a rebuilt texture gets a new
        // name instead of reusing the one just released.
        ResourceLocation textureId = ResourceLocation.fromNamespaceAndPath(
                "esquissecanvas",
                "canvas_piece/" + Integer.toUnsignedString(pos.hashCode()) + "_" + Integer.toUnsignedString(hash)
        );
        this.minecraft.getTextureManager().register(textureId, new DynamicTexture(image));
        this.pieceTextures.put(pos, new PieceTexture(hash, textureId));
        return textureId;
    }

    /**
     * setPixelRGBA on NativeImage takes the channels packed as ABGR, so red and blue swap places:
     * 0xFF112233 becomes 0xFF332211.
     */
    private static int argbToAbgr(int argb) {
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    private void releasePieceTextures() {
        if (this.minecraft != null) {
            // With no client instance there is nothing to release, but the cache is cleared either
            // way.
            for (PieceTexture texture : this.pieceTextures.values()) {
                this.minecraft.getTextureManager().release(texture.textureId());
            }
        }
        this.pieceTextures.clear();
    }

    private void renderStickers(GuiGraphics guiGraphics) {
        RenderSystem.enableBlend();
        for (CanvasData.CanvasSticker sticker : this.stickers) {
            int x = screenX(sticker.x());
            int y = screenY(sticker.y());
            // Stickers are 126×192 world units times their scale; at zoom 3 and scale 1 that is
            // 378×576 screen pixels, with the 63×96 page sprite stretched to fit.
            int w = Math.max(1, (int) Math.round(CanvasData.STICKER_WIDTH * sticker.scale() * this.zoom));
            int h = Math.max(1, (int) Math.round(CanvasData.STICKER_HEIGHT * sticker.scale() * this.zoom));
            guiGraphics.blit(PAGE_TEX, x, y, w, h, 0, 0, 63, 96, 63, 96);
            ClientRenderUtils.renderCachedSketch(guiGraphics, sticker.pageData(), x, y, w, h);
            // The selected sticker gets a 1-pixel white outline drawn just outside its rectangle.
            if (sticker.id() == this.selectedStickerId) {
                guiGraphics.fill(x - 1, y - 1, x + w + 1, y, 0xFFFFFFFF);
                guiGraphics.fill(x - 1, y + h, x + w + 1, y + h + 1, 0xFFFFFFFF);
                guiGraphics.fill(x - 1, y - 1, x, y + h + 1, 0xFFFFFFFF);
                guiGraphics.fill(x + w, y - 1, x + w + 1, y + h + 1, 0xFFFFFFFF);
            }
        }
        RenderSystem.disableBlend();
    }

    /**
     * Draws a translucent slot with a plus sign at every position where a piece could be added;
     * the hovered slot is drawn brighter.
     */
    private void renderGhostPieces(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (CanvasGridPos pos : candidatePieces()) {
            int x0 = screenX(pos.x() * CanvasData.PIECE_SIZE);
            int y0 = screenY(pos.y() * CanvasData.PIECE_SIZE);
            int x1 = screenX((pos.x() + 1) * CanvasData.PIECE_SIZE);
            int y1 = screenY((pos.y() + 1) * CanvasData.PIECE_SIZE);
            // min/max keep the hover test correct even if the corners come back in reverse order.
            boolean hover = mouseX >= Math.min(x0, x1) && mouseX <= Math.max(x0, x1)
                    && mouseY >= Math.min(y0, y1) && mouseY <= Math.max(y0, y1);
            int color = hover ? 0x77FFFFFF : 0x44FFFFFF;
            guiGraphics.fill(x0, y0, x1, y1, hover ? 0x22FFFFFF : 0x11FFFFFF);
            int cx = (x0 + x1) / 2;
            int cy = (y0 + y1) / 2;
            guiGraphics.fill(cx - 8, cy - 1, cx + 8, cy + 1, color);
            guiGraphics.fill(cx - 1, cy - 8, cx + 1, cy + 8, color);
        }
    }

    /**
     * Checks which tools exist on every frame, so buttons appear and disappear as the inventory
     * changes. Drawing tools are raised when selected; ruler, magnifier and compass buttons are
     * hidden while their own tool is in use.
     */
    private void renderToolkit(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ToolButtonCoords toolCoords = getToolButtonCoords();
        int peekY = toolCoords.peekY();

        boolean hasPencil = hasTool(ModItems.PENCIL.get());
        boolean hasEraser = hasTool(ModItems.ERASER.get());
        boolean hasSmudge = hasTool(ModItems.SMUDGE.get());
        boolean hasKneaded = hasTool(ModItems.KNEADED_ERASER.get());
        boolean hasColorMarker = hasTool(ModItems.COLOR_MARKER.get());
        boolean hasRuler = hasTool(ModItems.RULER.get());
        boolean hasMagGlass = hasTool(ModItems.MAGNIFYING_GLASS.get());
        boolean hasCompass = hasTool(ModItems.DRAWING_COMPASS.get());

        ItemStack colorPencilStack = getColorPencilStack();
        boolean hasColorPencil = !colorPencilStack.isEmpty();
        boolean hasPencilColors = hasColorPencil && !colorPencilStack.getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<Integer>()).isEmpty();
        boolean hasMarkerColors = hasColorMarker && !getColorMarkerStack().getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<Integer>()).isEmpty();

        if (hasPencil) renderToolButton(guiGraphics, mouseX, mouseY, activeTool == Tool.PENCIL, PENCIL_TEX, toolCoords.pencilX());
        if (hasColorPencil) renderColorToolButton(guiGraphics, mouseX, mouseY, toolCoords.colorPencilX(), colorPencilStack, COLOR_PENCIL_TEX, COLOR_PENCIL_TINT_TEX, Tool.COLOR_PENCIL);
        if (hasColorMarker) renderColorToolButton(guiGraphics, mouseX, mouseY, toolCoords.colorMarkerX(), getColorMarkerStack(), COLOR_MARKER_TEX, COLOR_MARKER_TINT_TEX, Tool.COLOR_MARKER);
        if (hasEraser) renderToolButton(guiGraphics, mouseX, mouseY, activeTool == Tool.ERASER, ERASER_TEX, toolCoords.eraserX());
        if (hasKneaded) renderToolButton(guiGraphics, mouseX, mouseY, activeTool == Tool.KNEADED_ERASER, KNEADED_ERASER_TEX, toolCoords.kneadedX());
        if (hasSmudge) renderToolButton(guiGraphics, mouseX, mouseY, activeTool == Tool.SMUDGE, SMUDGE_TEX, toolCoords.smudgeX());
        if (hasRuler && !isRulerActive) renderToolButton(guiGraphics, mouseX, mouseY, false, RULER_BTN_TEX, toolCoords.rulerX());
        if (hasMagGlass && !isMagnifierLocked) renderToolButton(guiGraphics, mouseX, mouseY, false, MAGGLASS_BTN_TEX, toolCoords.magGlassX());
        if (hasCompass && compassState == CompassState.INACTIVE) renderToolButton(guiGraphics, mouseX, mouseY, false, COMPASS_BTN_TEX, toolCoords.compassX());

        // If the active tool's item is missing, this resolves to -1000 and any size indicators or
        // labels are placed off-screen.
        int activeX = switch (activeTool) {
            case PENCIL -> toolCoords.pencilX();
            case COLOR_PENCIL -> toolCoords.colorPencilX();
            case ERASER -> toolCoords.eraserX();
            case SMUDGE -> toolCoords.smudgeX();
            case KNEADED_ERASER -> toolCoords.kneadedX();
            case COLOR_MARKER -> toolCoords.colorMarkerX();
        };

        // Size squares are shown only when the active tool is present, and, for the color tools,
        // only when they hold at least one stored color.
        boolean showSize = (activeTool == Tool.PENCIL && hasPencil)
            || (activeTool == Tool.COLOR_PENCIL && hasPencilColors)
            || (activeTool == Tool.COLOR_MARKER && hasMarkerColors)
            || (activeTool == Tool.ERASER && hasEraser)
            || (activeTool == Tool.SMUDGE && hasSmudge)
            || (activeTool == Tool.KNEADED_ERASER && hasKneaded);

        if (showSize) {
            renderSizeIndicators(guiGraphics, mouseX, mouseY, activeX, peekY);
        }

        // Render palette for the selected colored tool
        if ((activeTool == Tool.COLOR_PENCIL && hasColorPencil) || (activeTool == Tool.COLOR_MARKER && hasColorMarker)) {
            ItemStack activeStack = activeTool == Tool.COLOR_MARKER ? getColorMarkerStack() : colorPencilStack;
            // A color tool with no stored colors shows a red "Empty" label above its button
            // instead of the palette.
            if (activeStack.getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<Integer>()).isEmpty()) {
                String emptyText = "Empty";
                guiGraphics.drawString(this.font, emptyText, activeX + toolCoords.scaledBtnWidth() / 2 - this.font.width(emptyText) / 2, peekY - 24, 0xFFFF0000, false);
            } else {
                renderPalette(guiGraphics, activeStack);
            }
        }

        // The hardness label is hidden for a color pencil or marker that has no stored colors; the
        // eraser passes this test only to be rejected inside renderHardnessLabel.
        if ((activeTool != Tool.ERASER && activeTool != Tool.COLOR_PENCIL) || hasPencilColors) {
            if (activeTool != Tool.COLOR_MARKER || hasMarkerColors) {
                renderHardnessLabel(guiGraphics, activeX, peekY);
            }
        }
    }

    /**
     * The sprite sheet is 16×32: the top half is the normal state and the bottom half the hovered
     * state, drawn at 32×32. A selected button sits fully on screen, the others sit half below the
     * bottom edge.
     */
    private void renderToolButton(GuiGraphics guiGraphics, int mouseX, int mouseY, boolean isSelected, ResourceLocation texture, int x) {
        int scaledWidth = 32;
        int scaledHeight = 32;
        int peekY = this.height - scaledHeight;
        int baseY = this.height - (scaledHeight / 2);
        int renderY = isSelected ? peekY : baseY;
        
        boolean isHovered = mouseX >= x && mouseX < x + scaledWidth && mouseY >= renderY && mouseY < renderY + scaledHeight;
        float vOffset = isHovered ? 16 : 0;
        
        guiGraphics.blit(texture, x, renderY, scaledWidth, scaledHeight, 0, vOffset, 16, 16, 16, 32);
    }

    /**
     * Draws the base sprite, then the tint sprite multiplied by the active dye color, or white
     * when no colors are stored. The shader color is reset afterwards so later draws are not
     * tinted.
     */
    private void renderColorToolButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, ItemStack colorStack, ResourceLocation baseTex, ResourceLocation tintTex, Tool tool) {
        boolean isSelected = activeTool == tool;
        int scaledWidth = 32;
        int scaledHeight = 32;
        int peekY = this.height - scaledHeight;
        int baseY = this.height - (scaledHeight / 2);
        int renderY = isSelected ? peekY : baseY;
        
        boolean isHovered = mouseX >= x && mouseX < x + scaledWidth && mouseY >= renderY && mouseY < renderY + scaledHeight;
        float vOffset = isHovered ? 16 : 0;

        guiGraphics.blit(baseTex, x, renderY, scaledWidth, scaledHeight, 0, vOffset, 16, 16, 16, 32);

        int rgb = 0xFFFFFF;
        List<Integer> colors = colorStack.getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<>());
        if (!colors.isEmpty()) {
            int activeIndex = colorStack.getOrDefault(ModDataComponents.ACTIVE_COLOR_INDEX.get(), 0);
            // The stored index is made positive and wrapped, so index 5 with three stored colors
            // picks entry 2.
            rgb = DyeColor.byId(colors.get(Math.abs(activeIndex) % colors.size())).getTextureDiffuseColor();
        }

        guiGraphics.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1.0f);
        guiGraphics.blit(tintTex, x, renderY, scaledWidth, scaledHeight, 0, vOffset, 16, 16, 16, 32);
        guiGraphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    private void renderHardnessLabel(GuiGraphics guiGraphics, int activeX, int peekY) {
        // The eraser has no hardness label.
        if (this.activeTool == Tool.ERASER) return;

        int hardness = getHardness();
        String text;
        
        if (this.activeTool == Tool.COLOR_MARKER) {
            // Hardness runs 1 to 3; each tool family has its own three names, and the text gets
            // darker as hardness goes up.
            text = hardness == 1 ? "L" : (hardness == 2 ? "M" : "H");
        } else if (this.activeTool == Tool.SMUDGE || this.activeTool == Tool.KNEADED_ERASER) {
            text = hardness == 1 ? "S" : (hardness == 2 ? "M" : "H");
        } else {
            // Pencil or Color Pencil definition
            text = hardness == 1 ? "2H" : (hardness == 2 ? "HB" : "4B");
        }

        int color = hardness == 1 ? 0xFFAAAAAA : (hardness == 2 ? 0xFF555555 : 0xFF222222);
        // Centered over the 32-pixel button and placed 24 pixels above its raised top.
        guiGraphics.drawString(this.font, text, activeX + 16 - this.font.width(text) / 2, peekY - 24, color, false);
    }

    /**
     * Shared by renderPalette and handlePaletteClick, so drawing and hit testing always use the
     * same positions. Twelve wheel swatches sit on a radius-30 circle around (width-80,
     * height-70), starting at the top (angle -π/2) and going clockwise on screen; the grays form a
     * row below.
     */
    private List<Swatch> getPaletteLayout() {
        List<Swatch> layout = new ArrayList<>();
        List<Integer> grays = List.of(0, 8, 7, 15); // White, Light Gray, Gray, Black
        List<Integer> wheelColors = List.of(14, 1, 4, 5, 13, 9, 3, 11, 10, 2, 6, 12); // Red, Orange, Yellow, Lime, Green, Cyan, Light Blue, Blue, Purple, Magenta, Pink, Brown
        
        int centerX = this.width - 80;
        int centerY = this.height - 70;
        int radius = 30;
        int swatchSize = 12;
        
        for (int i = 0; i < wheelColors.size(); i++) {
            int colorId = wheelColors.get(i);
            double angle = (Math.PI * 2 * i / wheelColors.size()) - (Math.PI / 2);
            // For i = 0 the angle is -π/2, which gives x = centerX - 6 and y = centerY - 36,
            // directly above the center.
            int x = centerX + (int)(Math.cos(angle) * radius) - swatchSize / 2;
            int y = centerY + (int)(Math.sin(angle) * radius) - swatchSize / 2;
            layout.add(new Swatch(colorId, x, y));
        }
        
        int grayY = centerY + radius + 15;
        int spacing = 4;
        // Four 12-pixel swatches with three 4-pixel gaps come to 60 pixels, so the row starts 30
        // left of center at y = centerY + 45.
        int totalLineWidth = grays.size() * swatchSize + (grays.size() - 1) * spacing;
        int startX = centerX - totalLineWidth / 2;
        for (int i = 0; i < grays.size(); i++) {
            layout.add(new Swatch(grays.get(i), startX + i * (swatchSize + spacing), grayY));
        }
        
        return layout;
    }

    /**
     * Every swatch slot is drawn; colors the tool does not hold are shown dark, and only the
     * active color gets a white outline.
     */
    private void renderPalette(GuiGraphics guiGraphics, ItemStack activeColorStack) {
        List<Integer> colors = activeColorStack.getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<Integer>());
        int activeIndex = Math.abs(activeColorStack.getOrDefault(ModDataComponents.ACTIVE_COLOR_INDEX.get(), 0));
        int activeColorId = colors.isEmpty() ? -1 : colors.get(activeIndex % colors.size());

        int swatchSize = 12;
        
        for (Swatch swatch : getPaletteLayout()) {
            boolean hasColor = colors.contains(swatch.colorId());
            int outlineColor = colors.isEmpty() ? 0xFFFFFFFF : (hasColor && swatch.colorId() == activeColorId ? 0xFFFFFFFF : 0xFF444444);
            guiGraphics.fill(swatch.x() - 1, swatch.y() - 1, swatch.x() + swatchSize + 1, swatch.y() + swatchSize + 1, outlineColor);
            if (hasColor) {
                guiGraphics.fill(swatch.x(), swatch.y(), swatch.x() + swatchSize, swatch.y() + swatchSize, DyeColor.byId(swatch.colorId()).getTextureDiffuseColor() | 0xFF000000);
            } else {
                guiGraphics.fill(swatch.x(), swatch.y(), swatch.x() + swatchSize, swatch.y() + swatchSize, 0xFF111111);
            }
        }
    }

    private void renderSizeIndicators(GuiGraphics guiGraphics, int mouseX, int mouseY, int toolX, int toolY) {
        int bottomY = toolY - 4;
        // Three squares, bottoms aligned 4 pixels above the raised button. Smudge uses 2, 5 and
        // 12, the same diameters drawAt uses for smudge; the other tools use 3, 5 and 7.
        int[] sizes = (this.activeTool == Tool.SMUDGE) ? new int[]{2, 5, 12} : new int[]{3, 5, 7};
        int[] xOffsets = (this.activeTool == Tool.SMUDGE) ? new int[]{5, 11, 18} : new int[]{5, 11, 19};

        for (int i = 1; i <= 3; i++) {
            int size = sizes[i - 1];
            int btnX = toolX + xOffsets[i - 1];
            int btnY = bottomY - size;
            int color = getBrushSize() == i ? 0xFFFFFFFF : 0xFF555555;
            // Hover uses a 2-pixel margin around each square, the same area
            // handleSizeIndicatorClick tests.
            if (mouseX >= btnX - 2 && mouseX < btnX + size + 2 && mouseY >= btnY - 2 && mouseY < btnY + size + 2) color = 0xFFFFFFAA;
            guiGraphics.fill(btnX, btnY, btnX + size, btnY + size, color);
        }
    }

    /**
     * Uses the same geometry as renderSizeIndicators, so the two must be kept in step. The
     * square's index, 1 to 3, becomes the brush size, and hardness and rotation are left as they
     * are.
     */
    private boolean handleSizeIndicatorClick(double mouseX, double mouseY, int toolX, int toolY) {
        int bottomY = toolY - 4;
        int[] sizes = (this.activeTool == Tool.SMUDGE) ? new int[]{2, 5, 12} : new int[]{3, 5, 7};
        int[] xOffsets = (this.activeTool == Tool.SMUDGE) ? new int[]{5, 11, 18} : new int[]{5, 11, 19};

        for (int i = 1; i <= 3; i++) {
            int size = sizes[i - 1];
            int btnX = toolX + xOffsets[i - 1];
            int btnY = bottomY - size;
            if (mouseX >= btnX - 2 && mouseX < btnX + size + 2 && mouseY >= btnY - 2 && mouseY < btnY + size + 2) {
                setToolSettings(i, getHardness(), getMarkerRotation());
                return true;
            }
        }
        return false;
    }

    private void renderRuler(GuiGraphics guiGraphics) {
        if (!isRulerActive) return;
        guiGraphics.pose().pushPose();
        // The pose moves to the ruler center and rotates there, so the sprite turns around
        // (rulerX, rulerY).
        guiGraphics.pose().translate(rulerX, rulerY, 0.5);
        guiGraphics.pose().mulPose(Axis.ZP.rotationDegrees(rulerAngle));
        
        RenderSystem.enableBlend();
        // Render texture offset down so its top edge is at local Y = 0
        guiGraphics.blit(RULER_TEX, -199, 0, 0, 0, 398, 40, 398, 40);
        RenderSystem.disableBlend();

        guiGraphics.pose().popPose();
    }

    /**
     * FOLDED draws both legs at the cursor. ANCHORED keeps the anchor and lets the pencil follow
     * the cursor up to 192 pixels away, so a cursor 300 pixels right puts the pencil 192 right.
     * LOCKED puts the pencil on the locked circle at the cursor's angle.
     */
    private void renderCompass(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (compassState == CompassState.INACTIVE) return;
        
        double anchorX = mouseX;
        double anchorY = mouseY;
        double pencilX = mouseX;
        double pencilY = mouseY;

        if (compassState != CompassState.FOLDED) {
            anchorX = compassAnchorX;
            anchorY = compassAnchorY;
            
            if (compassState == CompassState.ANCHORED) {
                double dx = mouseX - compassAnchorX;
                double dy = mouseY - compassAnchorY;
                double dist = Math.sqrt(dx * dx + dy * dy);
                if (dist > 192) {
                    dx = dx / dist * 192;
                    dy = dy / dist * 192;
                }
                pencilX = compassAnchorX + dx;
                pencilY = compassAnchorY + dy;
            } else if (compassState == CompassState.LOCKED) {
                double angle = Math.atan2(mouseY - compassAnchorY, mouseX - compassAnchorX);
                pencilX = compassAnchorX + compassRadius * Math.cos(angle);
                pencilY = compassAnchorY + compassRadius * Math.sin(angle);
            }
        }
        
        CompassGeometryCalculator.renderCompass(guiGraphics, anchorX, anchorY, pencilX, pencilY);
    }

    /**
     * Turns the cursor into the ruler's frame. Within 15 pixels of the edge line on either side,
     * and within its 199-pixel half length, the point is projected onto the line. With the ruler
     * at (200,100) and angle 0, cursor (250,110) becomes (250,100). In quick mode the point is
     * never snapped.
     */
    private double[] applyRulerMagnet(double mouseX, double mouseY) {
        if (!isRulerActive || isQuickRulerMode) return new double[]{mouseX, mouseY};

        double dx = mouseX - rulerX;
        double dy = mouseY - rulerY;
        double rad = Math.toRadians(-rulerAngle);
        double localX = dx * Math.cos(rad) - dy * Math.sin(rad);
        double localY = dx * Math.sin(rad) + dy * Math.cos(rad);

        // Ruler graphic offset from local Y=0, thickness is 40. 
        if (Math.abs(localY) <= 15 && Math.abs(localX) <= 199) {
            double radBack = Math.toRadians(rulerAngle);
            double snappedX = rulerX + localX * Math.cos(radBack);
            double snappedY = rulerY + localX * Math.sin(radBack);
            return new double[]{snappedX, snappedY};
        }
        return new double[]{mouseX, mouseY};
    }

    /**
     * Drawing tools fill slots left to right from center+100, 37 pixels apart, in a fixed order;
     * only present tools take a slot. Ruler, magnifier and compass fill slots right to left
     * starting at center-132. Absent tools keep -1000, which isInsideButton rejects.
     */
    private ToolButtonCoords getToolButtonCoords() {
        int scaledBtnWidth = 32;
        int scaledBtnHeight = 32;
        int peekY = this.height - scaledBtnHeight;
        int startX = (this.width / 2) + 100;
        int currentX = startX;

        int pencilX = -1000, colorPencilX = -1000, colorMarkerX = -1000, eraserX = -1000, kneadedX = -1000, smudgeX = -1000;
        int rulerX = -1000, magGlassX = -1000, compassX = -1000;

        int leftX = (this.width / 2) - 100 - scaledBtnWidth;
        if (hasTool(ModItems.RULER.get())) { rulerX = leftX; leftX -= scaledBtnWidth + 5; }
        if (hasTool(ModItems.MAGNIFYING_GLASS.get())) { magGlassX = leftX; leftX -= scaledBtnWidth + 5; }
        if (hasTool(ModItems.DRAWING_COMPASS.get())) { compassX = leftX; }

        if (hasTool(ModItems.PENCIL.get())) { pencilX = currentX; currentX += scaledBtnWidth + 5; }
        if (!getColorPencilStack().isEmpty()) { colorPencilX = currentX; currentX += scaledBtnWidth + 5; }
        if (hasTool(ModItems.COLOR_MARKER.get())) { colorMarkerX = currentX; currentX += scaledBtnWidth + 5; }
        if (hasTool(ModItems.ERASER.get())) { eraserX = currentX; currentX += scaledBtnWidth + 5; }
        if (hasTool(ModItems.KNEADED_ERASER.get())) { kneadedX = currentX; currentX += scaledBtnWidth + 5; }
        if (hasTool(ModItems.SMUDGE.get())) { smudgeX = currentX; }

        return new ToolButtonCoords(scaledBtnWidth, scaledBtnHeight, pencilX, colorPencilX, colorMarkerX, eraserX, kneadedX, smudgeX, rulerX, magGlassX, compassX, peekY);
    }

    private void renderStickerButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The button exists only while CanvasInventory reports a sticker page in the player's
        // inventory.
        if (this.minecraft == null || this.minecraft.player == null || !CanvasInventory.hasStickerPage(this.minecraft.player)) {
            return;
        }
        int x = 8;
        int y = 8;
        int size = 32;
        boolean hover = mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
        guiGraphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, hover ? 0xFFFFFFFF : 0xAAFFFFFF);
        guiGraphics.fill(x, y, x + size, y + size, 0xCC222222);
        guiGraphics.renderItem(new ItemStack(ModItems.SKETCHED_PAGE.get()), x + 6, y + 6);
    }

    /**
     * With no pieces, a centered need-paper message replaces the status line; otherwise the line
     * reads like "x3.0  Pencil 1/3", which is zoom, tool, size and hardness.
     */
    private void renderStatus(GuiGraphics guiGraphics) {
        if (this.pieces.isEmpty()) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("message.esquissecanvas.need_paper"), this.width / 2, this.height / 2, 0xFFFFFFFF);
            return;
        }
        String text = String.format("x%.1f  %s %d/%d", this.zoom, activeTool.label, getBrushSize(), getHardness());
        guiGraphics.drawString(this.font, text, 8, this.height - 18, 0xFFEFEFEF, false);
    }

    /**
     * Checks run in a fixed priority so UI clicks never start a stroke. First a right-click
     * unlocks the magnifier, then a click on the ruler is handled, then panning; left-click then
     * tries tool UI, the sticker button, adding a piece, compass placement and finally drawing.
     * Right-click tries hardness and ruler buttons, compass step-back, sticker selection, then
     * panning.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        ToolButtonCoords toolCoords = getToolButtonCoords();

        if (button == 1 && isMagnifierLocked) {
            isMagnifierLocked = false;
            return true;
        }

        // The ruler can only be grabbed when it is not in quick mode. Shift-left rotates it, left
        // moves it, and right removes it.
        if (isRulerActive && !isQuickRulerMode && isMouseOverRuler(mouseX, mouseY)) {
            if (button == 0) {
                if (Screen.hasShiftDown()) {
                    isRulerRotating = true;
                    double startAngle = Math.toDegrees(Math.atan2(mouseY - rulerY, mouseX - rulerX));
                    // With the ruler at 30° and the pointer at 10° from its center, the offset is
                    // 20, so the ruler stays 20° ahead of the pointer while rotating.
                    rulerAngleOffset = rulerAngle - startAngle;
                } else {
                    isRulerDragging = true;
                }
                return true;
            } else if (button == 1) {
                isRulerActive = false;
                return true;
            }
        }

        // The space key is polled from GLFW directly because the click event does not report
        // whether it is held.
        if (button == 2 || (button == 0 && this.minecraft != null && GLFW.glfwGetKey(this.minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_SPACE) == GLFW.GLFW_PRESS)) {
            startPanning();
            return true;
        }

        if (button == 0) {
            if (handleToolClick(mouseX, mouseY, toolCoords, false)) {
                return true;
            }

            if (handleStickerButtonClick(mouseX, mouseY)) {
                return true;
            }
            if (handlePieceAddClick(mouseX, mouseY)) {
                return true;
            }
            if (handleCanvasCompassClick(mouseX, mouseY)) {
                return true;
            }
            // The piece check uses the constrained point, so a click near the ruler or on a locked
            // compass draws where the stroke will actually land.
            double[] drawPoint = constrainedDrawPoint(mouseX, mouseY);
            if (hasDrawableTarget(drawPoint[0], drawPoint[1]) && canUseActiveTool()) {
                this.isDrawing = true;
                this.strokePixels.clear();
                this.lastWorldX = worldX(drawPoint[0]);
                this.lastWorldY = worldY(drawPoint[1]);
                // The first sample has no movement, so a smudge mixes each pixel with itself.
                drawAt(this.lastWorldX, this.lastWorldY, 0, 0);
                return true;
            }
        }
        if (button == 1) {
            if (handleToolClick(mouseX, mouseY, toolCoords, true)) {
                return true;
            }
            // While the compass is active, right-click steps it back instead of selecting stickers
            // or panning.
            if (compassState != CompassState.INACTIVE) {
                cycleCompassBack();
                return true;
            }
            CanvasData.CanvasSticker sticker = findStickerAt(mouseX, mouseY);
            if (sticker != null) {
                this.selectedStickerId = sticker.id();
                this.isDraggingSticker = true;
                return true;
            }
            // Right-clicking empty space pans the view and clears the sticker selection.
            startPanning();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Only the first active mode is handled: ruler move, ruler rotate, pan, sticker move, then
     * drawing. Pan deltas stay in screen pixels, while sticker deltas are divided by zoom to get
     * world units.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isRulerDragging) {
            rulerX += dragX;
            rulerY += dragY;
            return true;
        }
        if (isRulerRotating) {
            double angleRad = Math.atan2(mouseY - rulerY, mouseX - rulerX);
            rulerAngle = (float) (Math.toDegrees(angleRad) + rulerAngleOffset);
            return true;
        }
        if (isPanning) {
            this.panX += dragX;
            this.panY += dragY;
            return true;
        }
        if (this.isDraggingSticker && this.selectedStickerId >= 0) {
            moveSelectedSticker(dragX / this.zoom, dragY / this.zoom);
            return true;
        }
        if (this.isDrawing) {
            double[] drawPoint = constrainedDrawPoint(mouseX, mouseY);
            double worldX = worldX(drawPoint[0]);
            double worldY = worldY(drawPoint[1]);
            // The shift is the change in whole world pixels since the last sample; going from x
            // 10.7 to 12.2 gives 2. Smudge uses it as the drag direction.
            int shiftX = (int) Math.floor(worldX) - (int) Math.floor(this.lastWorldX);
            int shiftY = (int) Math.floor(worldY) - (int) Math.floor(this.lastWorldY);
            drawLine(this.lastWorldX, this.lastWorldY, worldX, worldY, shiftX, shiftY);
            this.lastWorldX = worldX;
            this.lastWorldY = worldY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Every drag mode ends on any button release, and clearing the stroke set lets the next
        // stroke paint the same pixels again.
        this.isDrawing = false;
        this.isPanning = false;
        this.isDraggingSticker = false;
        this.isRulerDragging = false;
        this.isRulerRotating = false;
        this.strokePixels.clear();
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Ctrl-scroll over a sticker selects it and scales it by 1.1 per notch; with Shift added,
        // the selected sticker scales even when the cursor is not over it; otherwise the view
        // zooms by 1.15 around the cursor.
        if (Screen.hasControlDown()) {
            double stickerScaleFactor = scrollY > 0.0 ? 1.1D : 1.0D / 1.1D;
            CanvasData.CanvasSticker hoveredSticker = findStickerAt(mouseX, mouseY);
            if (hoveredSticker != null) {
                this.selectedStickerId = hoveredSticker.id();
                scaleSelectedSticker(stickerScaleFactor);
                return true;
            }
            if (this.selectedStickerId >= 0 && Screen.hasShiftDown()) {
                scaleSelectedSticker(stickerScaleFactor);
                return true;
            }
            zoomAt(mouseX, mouseY, scrollY > 0.0 ? 1.15D : 1.0D / 1.15D);
            return true;
        }
        
        if (Screen.hasAltDown() && this.activeTool == Tool.COLOR_MARKER) {
            // Turns the marker in 15° steps within 0 to 11; adding 11 is one step back modulo 12,
            // so 0 scrolled down becomes 11.
            setToolSettings(getBrushSize(), getHardness(), (getMarkerRotation() + (scrollY > 0 ? 1 : 11)) % 12);
            return true;
        }
        
        // Shift changes hardness and plain scrolling changes size; both are clamped to 1 to 3 and
        // stored on the active tool's stack. Every scroll is consumed.
        if (Screen.hasShiftDown()) {
            setToolSettings(getBrushSize(), Math.max(1, Math.min(3, getHardness() + (scrollY > 0 ? 1 : -1))), getMarkerRotation());
        } else {
            setToolSettings(Math.max(1, Math.min(3, getBrushSize() + (scrollY > 0 ? 1 : -1))), getHardness(), getMarkerRotation());
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {

        // Each tool key selects its tool only when the tool's item is found.
        if (keyCode == GLFW.GLFW_KEY_B && hasTool(ModItems.PENCIL.get())) { this.activeTool = Tool.PENCIL; return true; }
        if (keyCode == GLFW.GLFW_KEY_C && !getColorPencilStack().isEmpty()) { this.activeTool = Tool.COLOR_PENCIL; return true; }
        if (keyCode == GLFW.GLFW_KEY_E && hasTool(ModItems.ERASER.get())) { this.activeTool = Tool.ERASER; return true; }
        if (keyCode == GLFW.GLFW_KEY_S && hasTool(ModItems.SMUDGE.get())) { this.activeTool = Tool.SMUDGE; return true; }
        if (keyCode == GLFW.GLFW_KEY_W && hasTool(ModItems.KNEADED_ERASER.get())) { this.activeTool = Tool.KNEADED_ERASER; return true; }
        if (keyCode == GLFW.GLFW_KEY_V && hasTool(ModItems.COLOR_MARKER.get())) { this.activeTool = Tool.COLOR_MARKER; return true; }

        if (keyCode == GLFW.GLFW_KEY_R && hasTool(ModItems.RULER.get())) {
            if (Screen.hasShiftDown()) {
                // Held keys send repeated press events, and this guard keeps those repeats from
                // moving the quick ruler's start point.
                if (!isQuickRulerMode) {
                    isRulerActive = true;
                    isQuickRulerMode = true;
                    quickRulerStartX = lastMouseX;
                    quickRulerStartY = lastMouseY;
                }
            } else {
                isRulerActive = !isRulerActive;
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_D && hasTool(ModItems.DRAWING_COMPASS.get())) {
            if (Screen.hasShiftDown()) {
                // The quick compass starts anchored at the last cursor position, skipping the
                // folded state.
                if (!isQuickCompassMode) {
                    isQuickCompassMode = true;
                    compassState = CompassState.ANCHORED;
                    compassAnchorX = lastMouseX;
                    compassAnchorY = lastMouseY;
                }
            } else {
                // A plain press toggles between folded and off, so the compass is always placed
                // fresh from folded.
                if (compassState == CompassState.INACTIVE) compassState = CompassState.FOLDED;
                else compassState = CompassState.INACTIVE;
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_Z && hasTool(ModItems.MAGNIFYING_GLASS.get())) {
            isMagnifyingMode = true;
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Ending quick mode leaves isRulerActive set, so the ruler stays where it was last
        // stretched.
        if (keyCode == GLFW.GLFW_KEY_R && isQuickRulerMode) {
            isQuickRulerMode = false;
            return true;
        }
        // Releasing the quick compass key turns the compass off entirely.
        if (keyCode == GLFW.GLFW_KEY_D && isQuickCompassMode) {
            isQuickCompassMode = false;
            compassState = CompassState.INACTIVE;
            return true;
        }
        // Only the held magnifier mode ends here; a locked magnifier stays on.
        if (keyCode == GLFW.GLFW_KEY_Z) {
            isMagnifyingMode = false;
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // With no pieces, nothing is written or sent.
        if (this.pieces.isEmpty()) {
            super.onClose();
            return;
        }
        CanvasData data = buildData();
        ItemStack stack = getCanvasStack();
        // The held stack is updated at once so the client shows the result before the server
        // answers; the payload carries the same data and the pixel counts.
        if (!stack.isEmpty()) {
            stack.set(CanvasDataComponents.CANVAS_DATA.get(), data);
        }
        PacketDistributor.sendToServer(new CanvasSavePayload(
                data,
                this.pencilPixelsUsed,
                this.eraserPixelsUsed,
                this.colorPencilPixelsUsed,
                this.colorMarkerPixelsUsed,
                this.smudgePixelsUsed,
                this.kneadedEraserPixelsUsed
        ));
        super.onClose();
    }

    /**
     * Tool buttons are hit-tested at the raised height when selected and the lowered height
     * otherwise, matching renderToolButton. Auxiliary buttons are never raised, so they are always
     * tested at the lowered height.
     */
    private boolean handleToolClick(double mouseX, double mouseY, ToolButtonCoords coords, boolean rightClick) {
        int peekY = coords.peekY();
        int baseY = this.height - (coords.scaledBtnHeight() / 2);
        
        if (!rightClick) {
            // Pencil tools logic
            if (clickToolButton(mouseX, mouseY, coords.pencilX(), activeTool == Tool.PENCIL ? peekY : baseY, Tool.PENCIL)) return true;
            if (clickToolButton(mouseX, mouseY, coords.colorPencilX(), activeTool == Tool.COLOR_PENCIL ? peekY : baseY, Tool.COLOR_PENCIL)) return true;
            if (clickToolButton(mouseX, mouseY, coords.colorMarkerX(), activeTool == Tool.COLOR_MARKER ? peekY : baseY, Tool.COLOR_MARKER)) return true;
            if (clickToolButton(mouseX, mouseY, coords.eraserX(), activeTool == Tool.ERASER ? peekY : baseY, Tool.ERASER)) return true;
            if (clickToolButton(mouseX, mouseY, coords.smudgeX(), activeTool == Tool.SMUDGE ? peekY : baseY, Tool.SMUDGE)) return true;
            if (clickToolButton(mouseX, mouseY, coords.kneadedX(), activeTool == Tool.KNEADED_ERASER ? peekY : baseY, Tool.KNEADED_ERASER)) return true;

            // Auxiliary Tools logic
            if (hasTool(ModItems.RULER.get()) && !isRulerActive && isInsideButton(mouseX, mouseY, coords.rulerX(), baseY)) {
                isRulerActive = true;
                return true;
            }
            if (hasTool(ModItems.MAGNIFYING_GLASS.get()) && !isMagnifierLocked && isInsideButton(mouseX, mouseY, coords.magGlassX(), baseY)) {
                isMagnifierLocked = true;
                return true;
            }
            if (hasTool(ModItems.DRAWING_COMPASS.get()) && compassState == CompassState.INACTIVE && isInsideButton(mouseX, mouseY, coords.compassX(), baseY)) {
                compassState = CompassState.FOLDED;
                return true;
            }

            // Size indicator logic
            int activeX = getActiveToolX(coords);
            // -1000 means the active tool's item is missing, so there are no size squares to
            // click.
            if (activeX != -1000) {
                if (handleSizeIndicatorClick(mouseX, mouseY, activeX, coords.peekY())) return true;
            }

            // Palette logic
            if (activeTool == Tool.COLOR_PENCIL || activeTool == Tool.COLOR_MARKER) {
                if (handlePaletteClick(mouseX, mouseY)) return true;
            }
        } else {
            // Right click logic for hardness toggle
            boolean selectedToolClicked = isInsideButton(mouseX, mouseY, getActiveToolX(coords), coords.peekY());
            // Right-clicking the raised active button cycles hardness 1 → 2 → 3 → 1; the eraser
            // has no hardness.
            if (selectedToolClicked && activeTool != Tool.ERASER) {
                int h = getHardness() + 1;
                if (h > 3) h = 1;
                setToolSettings(getBrushSize(), h, getMarkerRotation());
                return true;
            } else if (isRulerActive && hasTool(ModItems.RULER.get()) && isInsideButton(mouseX, mouseY, coords.rulerX(), coords.peekY())) {
                isRulerActive = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Selecting a tool requires its item to be present, so a button can't be hit at a stale
     * position.
     */
    private boolean clickToolButton(double mouseX, double mouseY, int x, int y, Tool tool) {
        if (hasTool(tool.item) && isInsideButton(mouseX, mouseY, x, y)) {
            activeTool = tool;
            return true;
        }
        return false;
    }

    private boolean isInsideButton(double mouseX, double mouseY, int x, int y) {
        // -1000 marks an absent button; otherwise the hit area is the 32×32 square starting at (x,
        // y).
        return x != -1000 && mouseX >= x && mouseX < x + 32 && mouseY >= y && mouseY < y + 32;
    }

    private int getActiveToolX(ToolButtonCoords coords) {
        return switch (activeTool) {
            case PENCIL -> coords.pencilX();
            case COLOR_PENCIL -> coords.colorPencilX();
            case ERASER -> coords.eraserX();
            case SMUDGE -> coords.smudgeX();
            case KNEADED_ERASER -> coords.kneadedX();
            case COLOR_MARKER -> coords.colorMarkerX();
        };
    }

    /**
     * Edges are inclusive, so each 12-pixel swatch is hit over 13 pixels. Only colors the tool
     * holds can be picked; the index is set on the local stack and sent to the server with the
     * marker flag. Any other click returns false and goes on to later handlers.
     */
    private boolean handlePaletteClick(double mouseX, double mouseY) {
        ItemStack activeStack = activeTool == Tool.COLOR_MARKER ? getColorMarkerStack() : getColorPencilStack();
        List<Integer> colors = activeStack.getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<Integer>());
        int swatchSize = 12;
        
        for (Swatch swatch : getPaletteLayout()) {
            if (mouseX >= swatch.x() && mouseX <= swatch.x() + swatchSize && mouseY >= swatch.y() && mouseY <= swatch.y() + swatchSize) {
                int foundIndex = colors.indexOf(swatch.colorId());
                if (foundIndex != -1) {
                    activeStack.set(ModDataComponents.ACTIVE_COLOR_INDEX.get(), foundIndex);
                    PacketDistributor.sendToServer(new ChangeColorPayload(foundIndex, activeTool == Tool.COLOR_MARKER));
                    return true;
                }
            }
        }
        return false;
    }

    private boolean handleStickerButtonClick(double mouseX, double mouseY) {
        if (this.minecraft == null || this.minecraft.player == null || !CanvasInventory.hasStickerPage(this.minecraft.player)) {
            return false;
        }

        int x = 8;
        int y = 8;
        int size = 32;
        if (mouseX < x || mouseX >= x + size || mouseY < y || mouseY >= y + size) {
            return false;
        }

        // Subtracting half of 126×192 centers a new scale-1 sticker on the current view center.
        double stickerX = worldX(this.width / 2.0D) - 63.0D;
        double stickerY = worldY(this.height / 2.0D) - 96.0D;
        CanvasInventory.peekStickerPage(this.minecraft.player).ifPresent(pageData -> {
            // The local sticker takes the next id and becomes selected; the server is only sent
            // the position and scale.
            CanvasData.CanvasSticker sticker = new CanvasData.CanvasSticker(this.nextStickerId++, stickerX, stickerY, 1.0D, pageData);
            this.stickers.add(sticker);
            this.selectedStickerId = sticker.id();
            updateLocalStack();
            PacketDistributor.sendToServer(new CanvasAddStickerPayload(stickerX, stickerY, 1.0D));
        });
        // A click on the button is consumed even if no page could be read.
        return true;
    }

    private boolean handleCanvasCompassClick(double mouseX, double mouseY) {
        // The first canvas click on a folded compass places the anchor and consumes the click.
        if (compassState == CompassState.FOLDED) {
            compassAnchorX = mouseX;
            compassAnchorY = mouseY;
            compassState = CompassState.ANCHORED;
            return true;
        } else if (compassState == CompassState.ANCHORED) {
            double dx = mouseX - compassAnchorX;
            double dy = mouseY - compassAnchorY;
            // Uses the same 192-pixel cap that renderCompass applies while anchored, so the locked
            // radius matches what was shown.
            compassRadius = Math.min(192, Math.sqrt(dx * dx + dy * dy));
            compassState = CompassState.LOCKED;
            return false; // Fall through so the same click can start drawing
        }
        return false;
    }

    /**
     * Steps back one state without clearing the anchor or radius; a later placement click
     * overwrites them.
     */
    private void cycleCompassBack() {
        if (compassState == CompassState.LOCKED) compassState = CompassState.ANCHORED;
        else if (compassState == CompassState.ANCHORED) compassState = CompassState.FOLDED;
        else if (compassState == CompassState.FOLDED) compassState = CompassState.INACTIVE;
    }

    /**
     * Works in screen coordinates: the ruler snap runs first, then a locked compass projects the
     * result onto its circle. Anchor (100,100), radius 50 and point (200,100) give (150,100).
     */
    private double[] constrainedDrawPoint(double mouseX, double mouseY) {
        double[] point = applyRulerMagnet(mouseX, mouseY);
        if (compassState == CompassState.LOCKED) {
            double angle = Math.atan2(point[1] - compassAnchorY, point[0] - compassAnchorX);
            point[0] = compassAnchorX + compassRadius * Math.cos(angle);
            point[1] = compassAnchorY + compassRadius * Math.sin(angle);
        }
        return point;
    }

    private boolean isMouseOverRuler(double mouseX, double mouseY) {
        double dx = mouseX - rulerX;
        double dy = mouseY - rulerY;
        double rad = Math.toRadians(-rulerAngle);
        double localX = dx * Math.cos(rad) - dy * Math.sin(rad);
        double localY = dx * Math.sin(rad) + dy * Math.cos(rad);
        // The grab area is the 40-pixel-thick body drawn below the center line, matching the blit
        // in renderRuler; this is different from the ±15-pixel snap band.
        return Math.abs(localX) <= 199 && localY >= 0 && localY <= 40;
    }

    private boolean handlePieceAddClick(double mouseX, double mouseY) {
        CanvasGridPos pos = gridPosAt(mouseX, mouseY);
        CanvasData current = buildData();
        // CanvasData.canAddPiece decides whether the slot under the cursor can take a new piece;
        // any other click passes on to the next handler.
        if (!current.canAddPiece(pos.x(), pos.y())) {
            return false;
        }
        // Without paper the click is still consumed, so clicking a valid slot never starts a
        // stroke.
        if (this.minecraft == null || this.minecraft.player == null || !CanvasInventory.hasPaper(this.minecraft.player)) {
            return true;
        }
        // A new piece starts as 128 × 128 zeroed ints, which is fully transparent over the paper
        // fill.
        this.pieces.put(pos, new int[CanvasData.PIECE_SIZE * CanvasData.PIECE_SIZE]);
        updateLocalStack();
        PacketDistributor.sendToServer(new CanvasAddPiecePayload(pos.x(), pos.y()));
        return true;
    }

    /**
     * Writes a full snapshot to the held stack. It is called after pieces or stickers change;
     * single strokes only reach the stack in onClose.
     */
    private void updateLocalStack() {
        ItemStack stack = getCanvasStack();
        if (!stack.isEmpty()) {
            stack.set(CanvasDataComponents.CANVAS_DATA.get(), buildData());
        }
    }

    private boolean hasDrawableTarget(double mouseX, double mouseY) {
        CanvasGridPos pos = gridPosAt(mouseX, mouseY);
        // Drawing only starts on a piece that exists.
        return this.pieces.containsKey(pos);
    }

    /**
     * Uses enough samples that each step covers at most one world pixel in either axis, so there
     * are no gaps. Sampling starts at i = 1 because the start point was already drawn. Going from
     * (0,0) to (3.5,1) takes 4 steps.
     */
    private void drawLine(double fromX, double fromY, double toX, double toY, int shiftX, int shiftY) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))));
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            drawAt(fromX + dx * t, fromY + dy * t, shiftX, shiftY);
        }
    }

    private void drawAt(double worldX, double worldY, int shiftX, int shiftY) {
        int centerX = (int) Math.floor(worldX);
        int centerY = (int) Math.floor(worldY);
        int brushSize = getBrushSize();
        int hardness = getHardness();
        
        int actualSize;
        // Smudge and kneaded eraser map size 1–3 to diameters 2, 5 and 12; the other tools use the
        // size itself as a diameter of 1 to 3 pixels.
        if (this.activeTool == Tool.SMUDGE || this.activeTool == Tool.KNEADED_ERASER) actualSize = (brushSize == 1) ? 2 : (brushSize == 2 ? 5 : 12);
        else actualSize = brushSize;

        boolean marker = this.activeTool == Tool.COLOR_MARKER;
        
        int offset = actualSize / 2;
        double radius = actualSize / 2.0;
        
        // For even sizes the center moves half a pixel back, so size 2 at x 10 covers pixels 9 and
        // 10 around 9.5; odd size 3 at 10 covers 9 to 11.
        double exactCX = centerX + (actualSize % 2 == 0 ? -0.5 : 0.0);
        double exactCY = centerY + (actualSize % 2 == 0 ? -0.5 : 0.0);
        // The marker is centered on the middle of its pixel and uses its own footprint.
        if (marker) { 
            exactCX = centerX + 0.5; 
            exactCY = centerY + 0.5; 
        }

        // The marker is a rotated rectangle, 5 × size long and size + 1 thick. Size 2 gives 10 by
        // 3, tested against a 13×13 pixel square (bound 6) around the center.
        double angleRad = Math.toRadians(getMarkerRotation() * 15.0D);
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        double thickness = brushSize + 1.0;
        double length = brushSize * 5.0;

        int startX, endX, startY, endY;
        if (marker) {
            int bound = (int) Math.ceil(length / 2.0) + 1;
            startX = centerX - bound;
            endX = centerX + bound;
            startY = centerY - bound;
            endY = centerY + bound;
        } else {
            startX = centerX - offset;
            endX = centerX - offset + actualSize - 1;
            startY = centerY - offset;
            endY = centerY - offset + actualSize - 1;
        }

        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                double dx = x - exactCX;
                double dy = y - exactCY;
                double distance = Math.sqrt(dx * dx + dy * dy);
                
                if (marker) {
                    double localX = dx * cos + dy * sin;
                    double localY = -dx * sin + dy * cos;
                    if (Math.abs(localX) >= length / 2.0 || Math.abs(localY) >= thickness / 2.0) continue;
                } else if ((activeTool == Tool.SMUDGE || activeTool == Tool.KNEADED_ERASER) && distance > radius) continue;

                applyToolAtPixel(x, y, distance, radius, hardness, shiftX, shiftY);
            }
        }
    }

    /**
     * Pixels outside any piece are ignored, so strokes stop at the paper edge. floorMod handles
     * negative coordinates: world x -1 is local x 127 in piece -1. The key packs x into the high
     * 32 bits and y into the low.
     */
    private void applyToolAtPixel(int worldX, int worldY, double distance, double radius, int hardness, int shiftX, int shiftY) {
        CanvasGridPos pos = gridPosAtWorld(worldX, worldY);
        int[] pixels = pieces.get(pos);
        if (pixels == null) {
            return;
        }

        int localX = Math.floorMod(worldX, CanvasData.PIECE_SIZE);
        int localY = Math.floorMod(worldY, CanvasData.PIECE_SIZE);
        int index = localY * CanvasData.PIECE_SIZE + localX;
        long strokeKey = (((long) worldX) << 32) ^ (worldY & 0xFFFFFFFFL);

        // Smudge and kneaded eraser skip this check, so repeated passes in one stroke keep working
        // on the same pixels.
        if (activeTool != Tool.SMUDGE && activeTool != Tool.KNEADED_ERASER && strokePixels.contains(strokeKey)) {
            return;
        }

        if (activeTool == Tool.ERASER) {
            if (pixels[index] != 0) {
                pixels[index] = 0;
                eraserPixelsUsed++;
                strokePixels.add(strokeKey);
            }
            return;
        }
        if (activeTool == Tool.KNEADED_ERASER) {
            int current = pixels[index];
            if (current != 0) {
                float eraseStep = hardness == 1 ? 5.0F : (hardness == 2 ? 15.0F : 30.0F);
                int alpha = current >>> 24;
                // Alpha drops by 5, 15 or 30 times the falloff; at hardness 2 at the center, 255
                // becomes 240. Anything at 5 or below is cleared to 0.
                alpha -= (int) (eraseStep * falloff(distance, radius, hardness));
                pixels[index] = alpha <= 5 ? 0 : (alpha << 24) | (current & 0x00FFFFFF);
                kneadedEraserPixelsUsed++;
                strokePixels.add(strokeKey);
            }
            return;
        }
        if (activeTool == Tool.SMUDGE) {
            float shiftRate = hardness == 1 ? 0.62F : (hardness == 2 ? 0.52F : 0.86F);
            float sourceInfluence = hardness == 1 ? 0.52F : (hardness == 2 ? 0.59F : 0.83F);
            // The source pixel lies behind the drag direction; at hardness 3 a shift of 4 reads
            // the pixel 3 back (4 × 0.86 rounded).
            int sourceX = worldX - Math.round(shiftX * shiftRate);
            int sourceY = worldY - Math.round(shiftY * shiftRate);
            int sourceColor = getPixel(sourceX, sourceY);
            int destColor = pixels[index];
            // Nothing happens when both pixels are empty, so smudging bare paper changes nothing
            // and is not counted.
            if (sourceColor == 0 && destColor == 0) {
                return;
            }
            int mixed = ColorUtils.lerpColor(destColor, sourceColor, sourceInfluence * falloff(distance, radius, hardness));
            pixels[index] = mixed;
            smudgePixelsUsed++;
            strokePixels.add(strokeKey);
            return;
        }

        int brushRgb = getBrushRgb();
        // Alpha rises with hardness: pencils use 64, 128 or 255 and the marker 76, 153 or 255.
        int alpha = (activeTool == Tool.COLOR_MARKER) ? (hardness == 1 ? 76 : (hardness == 2 ? 153 : 255)) : (hardness == 1 ? 64 : (hardness == 2 ? 128 : 255));
        int layer = (alpha << 24) | (brushRgb & 0x00FFFFFF);
        int blended = ColorUtils.blendColors(pixels[index], layer);
        // Usage only counts pixels whose value actually changed, and only those are marked as used
        // for the stroke.
        if (pixels[index] != blended) {
            pixels[index] = blended;
            strokePixels.add(strokeKey);
            switch (activeTool) {
                case PENCIL -> pencilPixelsUsed++;
                case COLOR_PENCIL -> colorPencilPixelsUsed++;
                case COLOR_MARKER -> colorMarkerPixelsUsed++;
                default -> {}
            }
        }
    }

    /**
     * Full strength inside radius × hardness fraction, then linear to 0 at the radius. With radius
     * 6 and hardness 1, the soft edge starts at 2.4, so distance 4.2 gives 1 - 1.8 / 3.6 = 0.5. A
     * zero radius returns 1 instead of dividing by zero.
     */
    private static float falloff(double distance, double radius, int hardness) {
        float brushHardness = hardness == 1 ? 0.40F : (hardness == 2 ? 0.70F : 0.90F);
        double softRadius = radius * brushHardness;
        if (distance <= softRadius || radius <= softRadius) {
            return 1.0F;
        }
        return (float) Math.max(0.0D, 1.0D - ((distance - softRadius) / (radius - softRadius)));
    }

    /**
     * Pixels with no piece read as 0, so smudging near the edge pulls in emptiness.
     */
    private int getPixel(int worldX, int worldY) {
        CanvasGridPos pos = gridPosAtWorld(worldX, worldY);
        int[] pixels = pieces.get(pos);
        if (pixels == null) return 0;
        int localX = Math.floorMod(worldX, CanvasData.PIECE_SIZE);
        int localY = Math.floorMod(worldY, CanvasData.PIECE_SIZE);
        return pixels[localY * CanvasData.PIECE_SIZE + localX];
    }

    /**
     * Color tools use the active dye color and everything else uses a fixed near-black; the result
     * has no alpha, which the caller adds.
     */
    private int getBrushRgb() {
        ItemStack activeColorStack = activeTool == Tool.COLOR_MARKER ? getColorMarkerStack() : getColorPencilStack();
        if ((activeTool == Tool.COLOR_PENCIL || activeTool == Tool.COLOR_MARKER) && !activeColorStack.isEmpty()) {
            List<Integer> colors = activeColorStack.getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<Integer>());
            if (!colors.isEmpty()) {
                int activeIndex = activeColorStack.getOrDefault(ModDataComponents.ACTIVE_COLOR_INDEX.get(), 0);
                return DyeColor.byId(colors.get(Math.abs(activeIndex) % colors.size())).getTextureDiffuseColor();
            }
        }
        return 0x111111;
    }

    private void moveSelectedSticker(double dx, double dy) {
        for (int i = 0; i < this.stickers.size(); i++) {
            CanvasData.CanvasSticker sticker = this.stickers.get(i);
            if (sticker.id() == this.selectedStickerId) {
                // Stickers are replaced in place through withPosition, and the stack is rewritten
                // on every drag event.
                this.stickers.set(i, sticker.withPosition(sticker.x() + dx, sticker.y() + dy));
                updateLocalStack();
                return;
            }
        }
    }

    private void scaleSelectedSticker(double factor) {
        for (int i = 0; i < this.stickers.size(); i++) {
            CanvasData.CanvasSticker sticker = this.stickers.get(i);
            if (sticker.id() == this.selectedStickerId) {
                // Scale multiplies the current scale, so three notches up give 1.1³ ≈ 1.331.
                this.stickers.set(i, sticker.withScale(sticker.scale() * factor));
                updateLocalStack();
                return;
            }
        }
    }

    /**
     * Converts the cursor to world units and scans from the topmost sticker down; edges count as
     * inside.
     */
    private CanvasData.CanvasSticker findStickerAt(double mouseX, double mouseY) {
        double wx = worldX(mouseX);
        double wy = worldY(mouseY);
        for (int i = this.stickers.size() - 1; i >= 0; i--) {
            CanvasData.CanvasSticker sticker = this.stickers.get(i);
            double w = CanvasData.STICKER_WIDTH * sticker.scale();
            double h = CanvasData.STICKER_HEIGHT * sticker.scale();
            if (wx >= sticker.x() && wx <= sticker.x() + w && wy >= sticker.y() && wy <= sticker.y() + h) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Keeps the world point under the cursor fixed: from screen = width/2 + pan + world × zoom it
     * solves pan = mouse - width/2 - world × zoom using the new, clamped zoom.
     */
    private void zoomAt(double mouseX, double mouseY, double factor) {
        double beforeX = worldX(mouseX);
        double beforeY = worldY(mouseY);
        this.zoom = Math.max(0.35D, Math.min(12.0D, this.zoom * factor));
        this.panX = mouseX - this.width / 2.0D - beforeX * this.zoom;
        this.panY = mouseY - this.height / 2.0D - beforeY * this.zoom;
    }

    private void startPanning() {
        this.isPanning = true;
        // Starting a pan always drops the sticker selection.
        this.selectedStickerId = -1;
    }

    /**
     * An empty canvas offers only (0,0). Otherwise each piece's four neighbors that canAddPiece
     * accepts are offered, and the set removes duplicates where neighbors are shared.
     */
    private List<CanvasGridPos> candidatePieces() {
        Set<CanvasGridPos> result = new HashSet<>();
        CanvasData data = buildData();
        if (data.isEmpty()) {
            result.add(new CanvasGridPos(0, 0));
            return new ArrayList<>(result);
        }
        for (CanvasGridPos pos : this.pieces.keySet()) {
            CanvasGridPos[] neighbors = new CanvasGridPos[]{
                    pos.offset(1, 0), pos.offset(-1, 0), pos.offset(0, 1), pos.offset(0, -1)
            };
            for (CanvasGridPos neighbor : neighbors) {
                if (data.canAddPiece(neighbor.x(), neighbor.y())) {
                    result.add(neighbor);
                }
            }
        }
        return new ArrayList<>(result);
    }

    private CanvasGridPos gridPosAt(double mouseX, double mouseY) {
        // Flooring before floorDiv sends negative coordinates the right way: world -0.5 becomes
        // -1, which is in piece -1.
        return gridPosAtWorld((int) Math.floor(worldX(mouseX)), (int) Math.floor(worldY(mouseY)));
    }

    private CanvasGridPos gridPosAtWorld(int worldX, int worldY) {
        return new CanvasGridPos(Math.floorDiv(worldX, CanvasData.PIECE_SIZE), Math.floorDiv(worldY, CanvasData.PIECE_SIZE));
    }

    /**
     * Rounds to whole screen pixels; worldX/worldY are the unrounded inverses.
     */
    private int screenX(double worldX) {
        return (int) Math.round(this.width / 2.0D + this.panX + worldX * this.zoom);
    }

    private int screenY(double worldY) {
        return (int) Math.round(this.height / 2.0D + this.panY + worldY * this.zoom);
    }

    private double worldX(double screenX) {
        return (screenX - this.width / 2.0D - this.panX) / this.zoom;
    }

    private double worldY(double screenY) {
        return (screenY - this.height / 2.0D - this.panY) / this.zoom;
    }

    /**
     * Lists present tools in enum order and, as a side effect, switches activeTool to the first
     * present one when the current tool is missing.
     */
    private List<Tool> availableTools() {
        List<Tool> tools = new ArrayList<>();
        for (Tool tool : Tool.values()) {
            if (hasTool(tool.item)) {
                tools.add(tool);
            }
        }
        if (!tools.contains(this.activeTool) && !tools.isEmpty()) {
            this.activeTool = tools.get(0);
        }
        return tools;
    }

    /**
     * Requires the tool's item, and for color tools at least one stored color.
     */
    private boolean canUseActiveTool() {
        if (!hasTool(this.activeTool.item)) {
            return false;
        }
        if (this.activeTool == Tool.COLOR_PENCIL) {
            ItemStack stack = getColorPencilStack();
            return !stack.getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<Integer>()).isEmpty();
        }
        if (this.activeTool == Tool.COLOR_MARKER) {
            ItemStack stack = getColorMarkerStack();
            return !stack.getOrDefault(ModDataComponents.STORED_COLORS.get(), new ArrayList<Integer>()).isEmpty();
        }
        return true;
    }

    private boolean hasTool(Item item) {
        return !findItemStack(item).isEmpty();
    }

    private ItemStack getColorPencilStack() {
        return findItemStack(ModItems.COLOR_PENCIL.get());
    }

    private ItemStack getColorMarkerStack() {
        return findItemStack(ModItems.COLOR_MARKER.get());
    }

    private ItemStack getActiveToolStack() {
        return findItemStack(activeTool.item);
    }

    /**
     * Size and hardness are read from the active tool's own stack, so each tool keeps its
     * settings; defaults are size 1 and hardness 3.
     */
    private int getBrushSize() {
        ItemStack stack = getActiveToolStack();
        return stack.isEmpty() ? 1 : stack.getOrDefault(ModDataComponents.BRUSH_SIZE.get(), 1);
    }

    private int getHardness() {
        ItemStack stack = getActiveToolStack();
        return stack.isEmpty() ? 3 : stack.getOrDefault(ModDataComponents.BRUSH_HARDNESS.get(), 3);
    }

    /**
     * Always read from the marker stack, as a step count from 0 to 11 of 15° each.
     */
    private int getMarkerRotation() {
        ItemStack stack = getColorMarkerStack();
        return stack.isEmpty() ? 0 : stack.getOrDefault(ModDataComponents.MARKER_ROTATION.get(), 0);
    }

    /**
     * Writes the components to the local stack (rotation only for the marker) and always sends the
     * payload, even with no stack. Tools are sent by ordinal, so reordering Tool changes the
     * numbers sent.
     */
    private void setToolSettings(int size, int hardness, int rotation) {
        ItemStack stack = getActiveToolStack();
        if (!stack.isEmpty()) {
            stack.set(ModDataComponents.BRUSH_SIZE.get(), size);
            stack.set(ModDataComponents.BRUSH_HARDNESS.get(), hardness);
            if (this.activeTool == Tool.COLOR_MARKER) {
                stack.set(ModDataComponents.MARKER_ROTATION.get(), rotation);
            }
        }

        PacketDistributor.sendToServer(new ToolSettingsPayload(this.activeTool.ordinal(), size, hardness, rotation));
    }
    /**
     * Returns the first match, searching the main inventory then the offhand, and looks inside a
     * pencil case in each slot. Direct matches are the inventory's own stacks, so components set
     * on them change that slot.
     */
    private ItemStack findItemStack(Item targetItem) {
        if (this.minecraft == null || this.minecraft.player == null) return ItemStack.EMPTY;

        for (ItemStack stack : this.minecraft.player.getInventory().items) {
            if (stack.is(targetItem)) {
                return stack;
            }
            ItemStack fromCase = checkPencilCase(stack, targetItem);
            if (!fromCase.isEmpty()) return fromCase;
        }
        for (ItemStack stack : this.minecraft.player.getInventory().offhand) {
            if (stack.is(targetItem)) {
                return stack;
            }
            ItemStack fromCase = checkPencilCase(stack, targetItem);
            if (!fromCase.isEmpty()) return fromCase;
        }
        
        return ItemStack.EMPTY;
    }

    /**
     * Only pencil cases that have a container component are opened; the first nine slots are read.
     */
    private ItemStack checkPencilCase(ItemStack containerStack, Item targetItem) {
        if (containerStack.is(ModItems.PENCIL_CASE.get()) && containerStack.has(DataComponents.CONTAINER)) {
            ItemContainerContents contents = containerStack.get(DataComponents.CONTAINER);
            if (contents != null) {
                NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
                contents.copyInto(items);
                for (ItemStack innerStack : items) {
                    if (innerStack.is(targetItem)) return innerStack;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * item is used for presence checks, label for the status line, and ordinal for the settings
     * payload.
     */
    private enum Tool {
        PENCIL(ModItems.PENCIL.get(), PENCIL_TEX, "Pencil"),
        COLOR_PENCIL(ModItems.COLOR_PENCIL.get(), COLOR_PENCIL_TEX, "Color"),
        ERASER(ModItems.ERASER.get(), ERASER_TEX, "Eraser"),
        SMUDGE(ModItems.SMUDGE.get(), SMUDGE_TEX, "Smudge"),
        KNEADED_ERASER(ModItems.KNEADED_ERASER.get(), KNEADED_ERASER_TEX, "Knead"),
        COLOR_MARKER(ModItems.COLOR_MARKER.get(), COLOR_MARKER_TEX, "Marker");

        private final Item item;
        private final ResourceLocation texture;
        private final String label;

        Tool(Item item, ResourceLocation texture, String label) {
            this.item = item;
            this.texture = texture;
            this.label = label;
        }
    }

    /**
     * Compass placement order: off, following the cursor folded, anchored with a free radius,
     * locked to a circle.
     */
    private enum CompassState {
        INACTIVE, FOLDED, ANCHORED, LOCKED
    }

    /**
     * colorId is a DyeColor id; x and y are the swatch's top-left corner on screen.
     */
    private record Swatch(int colorId, int x, int y) {
    }

    /**
     * hash is the Arrays.hashCode of the pixels when the texture was uploaded.
     */
    private record PieceTexture(int hash, ResourceLocation textureId) {
    }

    /**
     * Button positions for one frame; -1000 marks a tool that is absent and has no button.
     */
    private record ToolButtonCoords(int scaledBtnWidth, int scaledBtnHeight, int pencilX, int colorPencilX, int colorMarkerX, int eraserX, int kneadedX, int smudgeX, int rulerX, int magGlassX, int compassX, int peekY) {
    }
}
