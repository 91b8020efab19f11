// Stand-in for Minecraft's GUI drawing context: there is no renderer here, so it draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    /**
     * Real GuiGraphics pushes a scissor stack here and disableScissor pops it, throwing on
     * underflow, while this stub keeps no stack.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }

    public void setColor(float red, float green, float blue, float alpha) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }
}
