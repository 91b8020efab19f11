// Stand-in for Minecraft's game window: a real GLFW window on GLFW's null platform, so glfwGetKey
// answers, with the modifier keys that the host holds down.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {
    private final long handle;
    private final int width;
    private final int height;
    public boolean shiftDown;
    public boolean controlDown;
    public boolean altDown;

    public Window(int width, int height) {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start on its null platform");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        this.handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return handle;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }
}
