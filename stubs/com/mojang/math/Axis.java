// Stand-in for Minecraft's rotation axes: turns an angle about an axis into a JOML quaternion.
package com.mojang.math;

import org.joml.Quaternionf;

public interface Axis {

    Axis ZP = degrees -> new Quaternionf().rotationZ((float) Math.toRadians(degrees));

    Quaternionf rotationDegrees(float degrees);
}
