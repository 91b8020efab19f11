// Stand-in for NeoForge's payload context: the player who sent the payload, and the game thread's
// work queue.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    Player player();

    void enqueueWork(Runnable task);
}
