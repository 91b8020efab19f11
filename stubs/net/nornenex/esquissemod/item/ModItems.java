// Stand-in for the parent mod's items, written from what this mod calls: six drawing tools that
// wear out, the ruler, magnifying glass, drawing compass, pencil case and the two pages.
package net.nornenex.esquissemod.item;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.nornenex.esquissemod.EsquisseMod;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, EsquisseMod.MOD_ID);

    public static final Supplier<Item> PENCIL = register("pencil", 256);
    public static final Supplier<Item> COLOR_PENCIL = register("color_pencil", 256);
    public static final Supplier<Item> COLOR_MARKER = register("color_marker", 256);
    public static final Supplier<Item> ERASER = register("eraser", 256);
    public static final Supplier<Item> KNEADED_ERASER = register("kneaded_eraser", 256);
    public static final Supplier<Item> SMUDGE = register("smudge", 256);
    public static final Supplier<Item> RULER = register("ruler", 0);
    public static final Supplier<Item> MAGNIFYING_GLASS = register("magnifying_glass", 0);
    public static final Supplier<Item> DRAWING_COMPASS = register("drawing_compass", 0);
    public static final Supplier<Item> PENCIL_CASE = register("pencil_case", 0);
    public static final Supplier<Item> EMPTY_PAGE = register("empty_page", 0);
    public static final Supplier<Item> SKETCHED_PAGE = register("sketched_page", 0);

    private static Supplier<Item> register(String name, int durability) {
        return ITEMS.register(name, () -> new Item(new Item.Properties().durability(durability)));
    }
}
