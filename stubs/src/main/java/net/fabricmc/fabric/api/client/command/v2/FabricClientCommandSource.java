/*
 * Unlike Fabric API's, this extends no CommandSource.
 */
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** Stand-in for Fabric API's FabricClientCommandSource. */
public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);

    void sendError(class_2561 message);

    class_310 getClient();

    class_746 getPlayer();

    class_243 getPosition();

    class_638 getWorld();
}
