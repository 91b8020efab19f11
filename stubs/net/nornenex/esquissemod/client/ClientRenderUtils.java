// Stand-in for the parent mod's sketch drawing: there is no renderer here, so it draws nothing.
package net.nornenex.esquissemod.client;

import net.minecraft.client.gui.GuiGraphics;
import net.nornenex.esquissemod.component.SketchData;

public final class ClientRenderUtils {

    public static void renderCachedSketch(GuiGraphics guiGraphics, SketchData sketch, int x, int y, int width, int height) {
    }
}
