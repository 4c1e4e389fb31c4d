// Stand-in for the game's player on the client: the local player or a remote one, with its skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    private final PlayerSkin skin;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        Identifier texture = Identifier.withDefaultNamespace("skins/" + profile.id());
        this.skin = new PlayerSkin(new ClientAsset.Texture(texture, texture));
    }

    public PlayerSkin getSkin() {
        return this.skin;
    }
}
