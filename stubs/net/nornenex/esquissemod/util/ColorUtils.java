// Stand-in for the parent mod's colour helpers, written from what this mod calls: ARGB
// source-over blending and per-channel interpolation.
package net.nornenex.esquissemod.util;

public final class ColorUtils {

    /** Lays the layer colour over the base colour (source-over, straight alpha). */
    public static int blendColors(int base, int layer) {
        float layerAlpha = (layer >>> 24) / 255.0F;
        float baseAlpha = (base >>> 24) / 255.0F;
        float outAlpha = layerAlpha + baseAlpha * (1.0F - layerAlpha);
        if (outAlpha <= 0.0F) {
            return 0;
        }
        int argb = Math.round(outAlpha * 255.0F) << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            float channel = ((layer >> shift) & 0xFF) * layerAlpha + ((base >> shift) & 0xFF) * baseAlpha * (1.0F - layerAlpha);
            argb |= Math.round(channel / outAlpha) << shift;
        }
        return argb;
    }

    /** Moves each ARGB channel of from toward to by the fraction t. */
    public static int lerpColor(int from, int to, float t) {
        int argb = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            argb |= Math.round(a + (b - a) * t) << shift;
        }
        return argb;
    }
}
