// Stand-in for the Minecraft client: the client player, the open screen, the window and the
// texture manager. Nothing is rendered.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Player player;
    public Screen screen;
    public final Font font = new Font();
    private final Window window = new Window(1280, 720);
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        // Real Minecraft replaces a null screen with the title or death screen in some states,
        // while this stub just clears it.
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
