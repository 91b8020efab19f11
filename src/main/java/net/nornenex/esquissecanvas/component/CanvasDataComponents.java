/*
 * Declares the canvas_data item component type through a deferred register bound to this mod's ID.
 * The type saves CanvasData with its Base64 string codec and syncs it to clients with its byte
 * stream codec.
 */
package net.nornenex.esquissecanvas.component;

import java.util.function.Supplier;

import net.nornenex.esquissecanvas.EsquisseCanvasMod;
import net.nornenex.esquissecanvas.data.CanvasData;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CanvasDataComponents {

    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, EsquisseCanvasMod.MOD_ID);

    public static final Supplier<DataComponentType<CanvasData>> CANVAS_DATA =
            DATA_COMPONENT_TYPES.register("canvas_data", () ->
                    DataComponentType.<CanvasData>builder()
                            .persistent(CanvasData.CODEC)
                            .networkSynchronized(CanvasData.STREAM_CODEC)
                            .build());

    /**
     * Must be called with the mod event bus before registration runs, as the mod constructor does.
     */
    public static void register(IEventBus eventBus) {
        DATA_COMPONENT_TYPES.register(eventBus);
    }
}
