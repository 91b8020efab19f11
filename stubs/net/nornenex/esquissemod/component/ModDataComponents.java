// Stand-in for the parent mod's data components, written from what this mod calls: a page's
// sketch and a tool's colours and brush settings.
package net.nornenex.esquissemod.component;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.nornenex.esquissemod.EsquisseMod;

public final class ModDataComponents {
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, EsquisseMod.MOD_ID);

    public static final Supplier<DataComponentType<SketchData>> PAGE_DATA = register("page_data");
    /** Dye colour ids held by a colour tool. */
    public static final Supplier<DataComponentType<List<Integer>>> STORED_COLORS = register("stored_colors");
    public static final Supplier<DataComponentType<Integer>> ACTIVE_COLOR_INDEX = register("active_color_index");
    public static final Supplier<DataComponentType<Integer>> BRUSH_SIZE = register("brush_size");
    public static final Supplier<DataComponentType<Integer>> BRUSH_HARDNESS = register("brush_hardness");
    public static final Supplier<DataComponentType<Integer>> MARKER_ROTATION = register("marker_rotation");

    private static <T> Supplier<DataComponentType<T>> register(String name) {
        return DATA_COMPONENT_TYPES.register(name, () -> DataComponentType.<T>builder().build());
    }
}
