// Stand-in for the parent mod's compass drawing: there is no renderer here, so it draws nothing.
package net.nornenex.esquissemod.client.render;

import net.minecraft.client.gui.GuiGraphics;

public final class CompassGeometryCalculator {

    public static void renderCompass(GuiGraphics guiGraphics, double anchorX, double anchorY, double pencilX, double pencilY) {
    }
}
