// Stand-in for Minecraft's render state: there is no renderer here, so these change nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }
}
