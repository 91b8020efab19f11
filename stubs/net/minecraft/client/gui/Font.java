// Stand-in for Minecraft's font: no glyphs here, every character counts six pixels wide.
package net.minecraft.client.gui;

public class Font {

    public int width(String text) {
        return text.length() * 6;
    }
}
