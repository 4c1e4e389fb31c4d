// Host part: what the game and the player animation library do for the mod's animations each
// resource reload and each client tick, and a description of what a player plays.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AnimationHost {
    private AnimationHost() {
    }

    /** Reads the player animations of the client packs again. */
    public static void reload(ResourceManager clientResources) {
        PlayerAnimResources.reload(clientResources);
    }

    /** Advances each of the player's animation layers one game tick. */
    public static void tick(AbstractClientPlayer player) {
        PlayerAnimationAccess.getPlayerAnimManager(player).tick();
    }

    /**
     * One line per layer of the player, lowest priority first: "ID priority P: ANIMATION tick T
     * speed S FADE", where ANIMATION is the id playing or "none", speed is the product of the
     * controller's speed modifiers and FADE is "fade ELAPSED/LENGTH EASING" or "no fade". A layer
     * that is not a controller shows only whether it is active.
     */
    public static List<String> describe(AbstractClientPlayer player) {
        List<String> lines = new ArrayList<>();
        for (AvatarAnimManager.Layer layer : PlayerAnimationAccess.getPlayerAnimManager(player).layers()) {
            String head = layer.id() + " priority " + layer.priority() + ": ";
            if (!(layer.animation() instanceof PlayerAnimationController controller)) {
                lines.add(head + (layer.animation().isActive() ? "active" : "inactive"));
                continue;
            }
            float speed = 1.0F;
            String fade = "no fade";
            for (AbstractModifier modifier : controller.getModifiers()) {
                if (modifier instanceof SpeedModifier speedModifier) {
                    speed *= speedModifier.speed;
                } else if (modifier instanceof AbstractFadeModifier && fade.equals("no fade")) {
                    fade = modifier.toString();
                }
            }
            String playing = controller.isActive() ? controller.getCurrentAnimationInstance().name() : "none";
            lines.add(head + playing + String.format(Locale.ROOT, " tick %.2f speed %.2f ", controller.getAnimationTicks(), speed) + fade);
        }
        return lines;
    }
}
