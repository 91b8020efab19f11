// Stand-in for Minecraft's text component: a translation key, equal to any other with that key.
package net.minecraft.network.chat;

public record Component(String key) {

    public static Component translatable(String key) {
        return new Component(key);
    }
}
