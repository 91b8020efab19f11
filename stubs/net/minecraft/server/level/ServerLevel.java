// Stand-in for Minecraft's server level: a level on the server side.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {

    public ServerLevel() {
        super(false);
    }
}
