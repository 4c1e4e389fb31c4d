/*
 * Draws flat quads for the eye whites, pupils and lids just in front of the player head's face. It
 * only draws for visible players with eyes enabled, a visible head, and no more than 30 blocks
 * from the local player. submit reads the eye regions from settings, colours from the skin and the
 * current PlayerEyeAnimation sample. It places each eye in head-model pixels, where the face spans
 * x -4..4 and y -8..0, and mirrors the right eye. Whites and pupils are a white texture tinted
 * with the sampled colours, and lids reuse a strip of the skin. All of it is submitted under the
 * head's transform.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Draws animated eye whites, pupils and closing eyelids on the player head. */
public final class PlayerEyeRenderLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
  /** Extends the lid slightly above the top edge of the eye. */
  private static final float EYELID_TOP_OVERLAP = 0.125F;

  /** Submit order for the eye geometry. */
  static final int EYE_ORDER = 1;
  /**
   * Slightly in front of the face at z -4, each layer 0.05 further out, so lids cover pupils and
   * pupils cover whites without depth fighting.
   */
  static final float SCLERA_Z = -4.05F;
  static final float PUPIL_Z = -4.10F;
  static final float LID_Z = -4.15F;
  private static final Identifier WHITE = Identifier.fromNamespaceAndPath(
      "vivid_move", "textures/particle/white_square.png");

  public PlayerEyeRenderLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
    super(parent);
  }

  @Override
  public void submit(PoseStack poses, SubmitNodeCollector nodes, int light,
      AvatarRenderState state, float netHeadYaw, float headPitch) {
    Minecraft client = Minecraft.getInstance();
    // An id of 0 means there is no entity to resolve; the id must also map to a visible player in
    // the client level.
    if (state.id == 0 || state.skin == null || client.level == null
        || !(client.level.getEntity(state.id) instanceof AbstractClientPlayer player)
        || player.isInvisible()) {
      return;
    }
    // Uses the same 30-block cutoff as PlayerEyeAnimation.tick, so players it does not animate are
    // not drawn either.
    if (client.player != null && player != client.player
        && client.player.distanceToSqr(player) > 30.0D * 30.0D) {
      return;
    }
    PlayerEyeSettingsClient.Settings settings = PlayerEyeSettingsClient.forPlayer(player);
    if (!settings.enabled() || !getParentModel().head.visible) {
      return;
    }

    // Eye regions come from the player's settings; their colours are sampled from the skin.
    RalteTixClientConfig.EyeRegion whiteRegion = settings.sclera();
    RalteTixClientConfig.EyeRegion pupilRegion = settings.pupil();
    // The skin texture supplies both the sampled colours and the lid texture.
    Identifier skin = state.skin.body().texturePath();
    SkinPixelSampler.Colors colors = SkinPixelSampler.colors(skin, whiteRegion, pupilRegion);
    PlayerEyeAnimation.Sample animation = PlayerEyeAnimation.sample(player);
    int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);

    // The whites scale around their own centre; pupils scale from their top-left corner.
    float eyeWidth = whiteRegion.width() * animation.scleraScale();
    float eyeHeight = whiteRegion.height() * animation.scleraScale();
    float pupilWidth = pupilRegion.width() * animation.pupilScale();
    float pupilHeight = pupilRegion.height() * animation.pupilScale();
    // The whites grow about their centre: height 2 scaled by 1.08 gives 2.16, so the top moves up
    // by 0.08.
    float eyeTop = -8.0F + whiteRegion.y() - (eyeHeight - whiteRegion.height()) * 0.5F;
    float expansionX = (eyeWidth - whiteRegion.width()) * 0.5F;
    float leftEyeX = whiteRegion.x() - 4.0F - expansionX;
    // Mirrored across the face centre: x 1 and width 2 put the left eye at -3 and the right eye at
    // 1.
    float rightEyeX = 4.0F - whiteRegion.x() - whiteRegion.width() - expansionX;
    // Pupil positions ignore the white's scale expansion; eye clamps them back onto the white.
    float leftPupilX = pupilRegion.x() - 4.0F;
    float rightPupilX = 4.0F - pupilRegion.x() - pupilRegion.width();
    float pupilTop = -8.0F + pupilRegion.y();

    poses.pushPose();
    // Puts the quads in the head's pose so they follow its rotation.
    getParentModel().head.translateAndRotate(poses);
    OrderedSubmitNodeCollector ordered = nodes.order(EYE_ORDER);
    ordered.submitCustomGeometry(poses,
        eyeMaterial(WHITE),
        (pose, out) -> {
          eye(pose, out, light, leftEyeX, eyeTop, eyeWidth, eyeHeight,
              leftPupilX, pupilTop, pupilWidth, pupilHeight,
              animation.pupilX(), animation.pupilY(), colors.sclera(),
              colors.pupil(), overlay);
          eye(pose, out, light, rightEyeX, eyeTop, eyeWidth, eyeHeight,
              rightPupilX, pupilTop, pupilWidth, pupilHeight,
              animation.pupilX(), animation.pupilY(), colors.sclera(),
              colors.pupil(), overlay);
        });
    // Lid quads are skipped when both lids are open to within 0.001.
    if (animation.leftLid() > 0.001F || animation.rightLid() > 0.001F) {
      ordered.submitCustomGeometry(poses,
          eyeMaterial(skin),
          (pose, out) -> {
            lid(pose, out, light, leftEyeX, eyeTop, eyeWidth, eyeHeight, animation.leftLid(),
                whiteRegion.x(), whiteRegion.y(), overlay);
            lid(pose, out, light, rightEyeX, eyeTop, eyeWidth, eyeHeight, animation.rightLid(),
                8 - whiteRegion.x() - whiteRegion.width(), whiteRegion.y(), overlay);
          });
    }
    poses.popPose();
  }

  /** Cutout entity material used for the eye and lid quads. */
  static RenderType eyeMaterial(Identifier texture) {
    return RenderTypes.entityCutout(texture);
  }

  private static void eye(PoseStack.Pose pose, VertexConsumer out, int light, float left, float top,
      float width, float height, float pupilX, float pupilY, float pupilWidth,
      float pupilHeight, float lookX, float lookY, int sclera, int pupil,
      int overlay) {
    quad(pose, out, light, left, top, width, height, SCLERA_Z, sclera,
        0.0F, 0.0F, 1.0F, 1.0F, overlay);

    // The look offset moves the pupil in pixels, at most 0.25 pixel past the white's edge, before
    // clipping trims the overhang.
    float px = Mth.clamp(pupilX + lookX, left - 0.25F, left + width - pupilWidth + 0.25F);
    float py = Mth.clamp(pupilY + lookY, top - 0.25F, top + height - pupilHeight + 0.25F);

    // Clip the pupil to the white so it never draws outside it.
    float x1 = Math.max(px, left);
    float y1 = Math.max(py, top);
    float x2 = Math.min(px + pupilWidth, left + width);
    float y2 = Math.min(py + pupilHeight, top + height);
    if (x2 > x1 && y2 > y1) {
      quad(pose, out, light, x1, y1, x2 - x1, y2 - y1, PUPIL_Z, pupil,
          0.0F, 0.0F, 1.0F, 1.0F, overlay);
    }
  }

  private static void lid(PoseStack.Pose pose, VertexConsumer out, int light, float left,
      float top, float width, float height, float amount, int skinX, int skinY,
      int overlay) {
    // Lid height grows with the closed amount, plus a fixed overlap above the eye's top edge.
    float h = height * amount;

    // The lid uses the single skin row just above the eye on the head's face.
    float u1 = (8 + skinX) / 64.0F;
    // The face starts at (8, 8) on a 64-pixel skin; the row above the eye is clamped to the face's
    // top row when the eye region starts at row 0.
    float v1 = (8 + Math.max(0, skinY - 1)) / 64.0F;
    quad(pose, out, light, left, top - EYELID_TOP_OVERLAP, width, h + EYELID_TOP_OVERLAP,
        LID_Z,
        0xFFFFFFFF, u1, v1, (8 + skinX + width) / 64.0F, v1 + 1.0F / 64.0F,
        overlay);
  }

  private static void quad(PoseStack.Pose pose, VertexConsumer out, int light, float x,
      float y, float width, float height, float z, int color, float u1, float v1,
      float u2, float v2, int overlay) {
    vertex(out, pose, x, y, z, u1, v1, color, light, overlay);
    vertex(out, pose, x, y + height, z, u1, v2, color, light, overlay);
    vertex(out, pose, x + width, y + height, z, u2, v2, color, light, overlay);
    vertex(out, pose, x + width, y, z, u2, v1, color, light, overlay);
  }

  private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y,
      float z, float u, float v, int color, int light, int overlay) {
    // Dividing by 16 turns pixels into model units; the normal points along -Z, out of the face.
    out.addVertex(pose.pose(), x / 16.0F, y / 16.0F, z / 16.0F)
        .setColor(color)
        .setUv(u, v)
        .setOverlay(overlay)
        .setLight(light)
        .setNormal(pose, 0.0F, 0.0F, -1.0F);
  }
}
