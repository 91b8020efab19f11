/*
 * Client-side entry that opens the canvas editing screen for the given hand, replacing any screen
 * currently shown.
 */
package net.nornenex.esquissecanvas.client;

import net.nornenex.esquissecanvas.client.screen.CanvasScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;

public class CanvasClientHooks {

    public static void openCanvasScreen(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new CanvasScreen(hand));
    }
}
