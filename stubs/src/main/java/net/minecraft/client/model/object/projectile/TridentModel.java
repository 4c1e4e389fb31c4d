// Stand-in for the game's trident model: its texture.
package net.minecraft.client.model.object.projectile;

import net.minecraft.resources.Identifier;

public final class TridentModel {
    public static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/trident.png");

    private TridentModel() {
    }
}
