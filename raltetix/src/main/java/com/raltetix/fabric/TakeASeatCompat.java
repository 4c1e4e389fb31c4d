/*
 * Reports whether the player's takeaseat:sit animation layer exists and is active, using the
 * player animation library.
 */
package com.raltetix.fabric;

import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

final class TakeASeatCompat {
  private static final Identifier SIT_LAYER = Identifier.fromNamespaceAndPath("takeaseat", "sit");

  private TakeASeatCompat() {}

  static boolean isSitting(AbstractClientPlayer player) {
    try {
      IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, SIT_LAYER);
      return layer != null && layer.isActive();
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }
}
