// Stand-in for NeoForge's packet sending: a payload for the server goes through the host's
// network (see host.Host.sendToServer).
package net.neoforged.neoforge.network;

import host.Host;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PacketDistributor {

    public static void sendToServer(CustomPacketPayload payload) {
        Host.sendToServer(payload);
    }
}
