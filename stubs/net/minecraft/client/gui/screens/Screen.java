// Stand-in for Minecraft's screen base class: size and client set by init, input that does
// nothing unless overridden, Esc and onClose close the screen, and the modifier keys read from the
// window.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void removed() {
    }

    public void tick() {
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Real Screen closes on Esc only when shouldCloseOnEsc() allows it, while this stub always
        // closes.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    /**
     * Real Screen polls GLFW for either shift key, while this stub reads a flag that the host sets
     * on the window.
     */
    public static boolean hasShiftDown() {
        return Minecraft.getInstance().getWindow().shiftDown;
    }

    public static boolean hasControlDown() {
        return Minecraft.getInstance().getWindow().controlDown;
    }

    public static boolean hasAltDown() {
        return Minecraft.getInstance().getWindow().altDown;
    }
}
