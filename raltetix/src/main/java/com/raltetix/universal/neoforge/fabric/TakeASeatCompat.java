/*
 * Reports whether a client player is sitting by checking that the takeaseat:sit animation layer
 * exists and is active; a missing layer or an IllegalArgumentException from the lookup both count
 * as not sitting.
 */
package com.raltetix.universal.neoforge.fabric;

import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

final class TakeASeatCompat {
  private static final Identifier SIT_LAYER =
      Identifier.fromNamespaceAndPath("takeaseat", "sit");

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
