// Stand-in for NeoForge's registry event: each deferred register adds its entries to the host's
// registries.
package net.neoforged.neoforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final Map<ResourceKey<?>, Map<ResourceLocation, Object>> registries;

    public RegisterEvent(Map<ResourceKey<?>, Map<ResourceLocation, Object>> registries) {
        this.registries = registries;
    }

    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, T value) {
        // A repeated id silently replaces the value here; Minecraft registries reject duplicates.
        registries.computeIfAbsent(registryKey, key -> new HashMap<>()).put(id, value);
    }
}
