// Stand-in for Minecraft's use result: whether a use went through, and the stack left in hand.
package net.minecraft.world;

public record InteractionResultHolder<T>(boolean success, T object) {

    public static <T> InteractionResultHolder<T> pass(T object) {
        return new InteractionResultHolder<>(false, object);
    }

    public static <T> InteractionResultHolder<T> sidedSuccess(T object, boolean isClientSide) {
        return new InteractionResultHolder<>(true, object);
    }
}
