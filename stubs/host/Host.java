/*
 * Stand-in for the game and the mod loader that run this mod (Minecraft with NeoForge), doing
 * their part plainly: mod classes are constructed on a real event bus, then the registry, payload
 * and creative-tab events are posted; a client player (Minecraft.getInstance().player) and a
 * server player each keep their own inventory; a payload sent to the server is encoded with its
 * registered stream codec into a netty buffer, decoded and handled with the server player, and
 * then the server's inventory is copied to the client's (the slot sync).
 */
package host;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Host {
    private static final Map<ResourceKey<?>, Map<ResourceLocation, Object>> REGISTRIES = new HashMap<>();
    private static final Map<ResourceLocation, ServerBound<?>> PAYLOADS = new HashMap<>();
    private static final Map<ResourceLocation, List<ItemLike>> TABS = new HashMap<>();
    private static ServerPlayer serverPlayer;

    /**
     * Constructs each mod class, in the order given, with a new mod bus; then posts the registry
     * event, the payload event, and one creative-tab event for each registered tab.
     */
    public static void load(Class<?>... modClasses) throws ReflectiveOperationException {
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> modClass : modClasses) {
            modClass.getConstructor(IEventBus.class).newInstance(modBus);
        }
        modBus.post(new RegisterEvent(REGISTRIES));
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ResourceLocation tab : registry(Registries.CREATIVE_MODE_TAB).keySet()) {
            BuildCreativeModeTabContentsEvent event =
                    new BuildCreativeModeTabContentsEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab));
            TABS.put(tab, modBus.post(event).getAccepted());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Map<ResourceLocation, T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return (Map<ResourceLocation, T>) REGISTRIES.getOrDefault(registryKey, Map.of());
    }

    public static List<ItemLike> tabContents(ResourceLocation tab) {
        return TABS.getOrDefault(tab, List.of());
    }

    public static Set<ResourceLocation> serverBoundPayloads() {
        return PAYLOADS.keySet();
    }

    /** Starts a new game: both players with empty inventories, in creative or not; no screen open. */
    public static void newGame(boolean creative) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(null);
        minecraft.player = new Player(new Level(true));
        serverPlayer = new ServerPlayer(new ServerLevel());
        minecraft.player.getAbilities().instabuild = creative;
        serverPlayer.getAbilities().instabuild = creative;
    }

    public static ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Puts the stack into the server player's inventory; the slot sync brings it to the client. */
    public static void give(ItemStack stack) {
        serverPlayer.getInventory().add(stack);
        syncInventory();
    }

    /** A right-click with the item in that hand: used on the client, then on the server, then synced. */
    public static void useItem(InteractionHand hand) {
        Player client = Minecraft.getInstance().player;
        client.getItemInHand(hand).getItem().use(client.level(), client, hand);
        serverPlayer.getItemInHand(hand).getItem().use(serverPlayer.level(), serverPlayer, hand);
        syncInventory();
    }

    public static <T extends CustomPacketPayload> void registerPayload(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        PAYLOADS.put(type.id(), new ServerBound<>(codec, handler));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerBound<?> route = PAYLOADS.get(payload.type().id());
        if (route == null) {
            throw new IllegalStateException("No server handler is registered for payload " + payload.type().id());
        }
        route.deliver(payload, serverPlayer);
        syncInventory();
    }

    private static void syncInventory() {
        Inventory server = serverPlayer.getInventory();
        Inventory client = Minecraft.getInstance().player.getInventory();
        for (int slot = 0; slot < server.getContainerSize(); slot++) {
            client.setItem(slot, server.getItem(slot).copy());
        }
    }

    private record ServerBound<T extends CustomPacketPayload>(StreamCodec<? super ByteBuf, T> codec,
                                                                IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, ServerPlayer sender) {
            ByteBuf buf = Unpooled.buffer();
            codec.encode(buf, (T) payload);
            T received = codec.decode(buf);
            handler.handle(received, new IPayloadContext() {
                @Override
                public Player player() {
                    return sender;
                }

                @Override
                public void enqueueWork(Runnable task) {
                    task.run();
                }
            });
        }
    }
}
