// Stand-in for Minecraft's registry type: names the kind of entry a registry key holds. The
// entries themselves are kept by the host (see host.Host).
package net.minecraft.core;

public interface Registry<T> {
}
