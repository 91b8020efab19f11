// Stand-in for NeoForge's payload registrar: records a server-bound payload's type, stream codec
// and handler with the host's network.
package net.neoforged.neoforge.network.registration;

import host.Host;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        Host.registerPayload(type, codec, handler);
        return this;
    }
}
