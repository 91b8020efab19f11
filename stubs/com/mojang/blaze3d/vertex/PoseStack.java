// Stand-in for Minecraft's pose stack: nothing is drawn here, so the transforms are not kept.
package com.mojang.blaze3d.vertex;

import org.joml.Quaternionf;

public class PoseStack {

    public void pushPose() {
    }

    public void popPose() {
    }

    public void translate(double x, double y, double z) {
    }

    public void scale(float x, float y, float z) {
    }

    public void mulPose(Quaternionf rotation) {
    }
}
