// Stand-in for the parent mod's main class, written from what this mod calls: registers the
// parent's components, items, art_supplies creative tab and its two server-bound payloads.
package net.nornenex.esquissemod;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.nornenex.esquissemod.component.ModDataComponents;
import net.nornenex.esquissemod.item.ModItems;
import net.nornenex.esquissemod.network.ChangeColorPayload;
import net.nornenex.esquissemod.network.ToolSettingsPayload;

@Mod(EsquisseMod.MOD_ID)
public class EsquisseMod {
    public static final String MOD_ID = "esquissemod";

    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
    public static final Supplier<CreativeModeTab> ART_SUPPLIES =
            CREATIVE_MODE_TABS.register("art_supplies", CreativeModeTab::new);

    public EsquisseMod(IEventBus modEventBus) {
        ModDataComponents.DATA_COMPONENT_TYPES.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        modEventBus.addListener(this::registerPayloads);
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(MOD_ID);
        registrar.playToServer(ToolSettingsPayload.TYPE, ToolSettingsPayload.STREAM_CODEC, ToolSettingsPayload::handle);
        registrar.playToServer(ChangeColorPayload.TYPE, ChangeColorPayload.STREAM_CODEC, ChangeColorPayload::handle);
    }
}
