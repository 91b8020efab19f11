/*
 * Declares the canvas mod's deferred item register with one entry, the canvas, built as a
 * CanvasItem with default properties. Attaching the register to the mod event bus through register
 * lets the entry be created when items are registered, after which CANVAS resolves to the item.
 */
package net.nornenex.esquissecanvas.item;

import java.util.function.Supplier;

import net.nornenex.esquissecanvas.EsquisseCanvasMod;
import net.nornenex.esquissecanvas.item.custom.CanvasItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CanvasItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, EsquisseCanvasMod.MOD_ID);

    /**
     * The supplier resolves only after registration, so the example and tests call get() only
     * after Host.load has run.
     */
    public static final Supplier<Item> CANVAS =
            ITEMS.register("canvas", () -> new CanvasItem(new Item.Properties()));

    /**
     * Without this call on the mod bus the register never fires, and CANVAS would have no item
     * behind it.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
