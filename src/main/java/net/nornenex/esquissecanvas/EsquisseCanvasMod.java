/*
 * Mod entry point. The constructor registers the canvas data component and items on the mod event
 * bus, then subscribes two listeners. One registers three client-to-server payloads, each with its
 * codec and a method on one shared CanvasPayloadHandler. The other adds the canvas item to a
 * creative tab found by key.
 */
package net.nornenex.esquissecanvas;

import com.mojang.logging.LogUtils;

import net.nornenex.esquissecanvas.component.CanvasDataComponents;
import net.nornenex.esquissecanvas.item.CanvasItems;
import net.nornenex.esquissecanvas.network.CanvasAddPiecePayload;
import net.nornenex.esquissecanvas.network.CanvasAddStickerPayload;
import net.nornenex.esquissecanvas.network.CanvasPayloadHandler;
import net.nornenex.esquissecanvas.network.CanvasSavePayload;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

@Mod(EsquisseCanvasMod.MOD_ID)
public class EsquisseCanvasMod {

    public static final String MOD_ID = "esquissecanvas";

    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Key for a tab under the "esquissemod" namespace rather than this mod's own. The tab is not
     * created here, so the canvas appears only where a tab with this key exists.
     */
    private static final ResourceKey<CreativeModeTab> ESQUISSE_ART_SUPPLIES_TAB = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB,
            ResourceLocation.fromNamespaceAndPath("esquissemod", "art_supplies")
    );

    public EsquisseCanvasMod(IEventBus modEventBus) {
        // Both deferred registers must be attached to the bus in the constructor, before registry
        // events fire, or their entries are never registered.
        CanvasDataComponents.register(modEventBus);
        CanvasItems.register(modEventBus);

        modEventBus.addListener(this::registerPayloads);
        modEventBus.addListener(this::addCreative);
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(MOD_ID);
        // One handler instance serves all three payload types.
        CanvasPayloadHandler handler = new CanvasPayloadHandler();

        registrar.playToServer(
                CanvasSavePayload.TYPE,
                CanvasSavePayload.STREAM_CODEC,
                handler::handleSave
        );

        registrar.playToServer(
                CanvasAddPiecePayload.TYPE,
                CanvasAddPiecePayload.STREAM_CODEC,
                handler::handleAddPiece
        );

        registrar.playToServer(
                CanvasAddStickerPayload.TYPE,
                CanvasAddStickerPayload.STREAM_CODEC,
                handler::handleAddSticker
        );
    }

    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab; only the matching tab receives the item.
        if (ESQUISSE_ART_SUPPLIES_TAB.equals(event.getTabKey())) {
            event.accept(CanvasItems.CANVAS.get());
        }
    }
}
