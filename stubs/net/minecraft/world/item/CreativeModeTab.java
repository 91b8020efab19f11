// Stand-in for Minecraft's creative tab: its contents are collected by the host's tab event.
package net.minecraft.world.item;

public class CreativeModeTab {
}
