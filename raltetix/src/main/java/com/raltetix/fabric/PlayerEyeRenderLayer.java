/*
 * Draws animated eyes on a player's head after the base model. Invisible players, players more
 * than 30 blocks from the local player, disabled settings and a hidden head are skipped. Sizes and
 * colors come from the eye regions in the settings and from SkinPixelSampler, and motion comes
 * from a PlayerEyeAnimation sample. All geometry is built in head pixel units inside the head's
 * transform: first sclera and clipped pupil quads on a plain white texture, then, when either lid
 * is closing, eyelid quads textured from the skin row above the eye.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.raltetix.fabric.RalteTixClientConfig.EyeRegion;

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

public final class PlayerEyeRenderLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Lids reach this many pixels above the sclera top.
     */
    private static final float EYELID_TOP_OVERLAP = 0.125F;
    static final int EYE_ORDER = 1;
    /**
     * Pixel depths along z; each more negative value sits further out from the face, stacking lid
     * over pupil over sclera.
     */
    static final float SCLERA_Z = -4.05F;
    static final float PUPIL_Z = -4.10F;
    static final float LID_Z = -4.15F;
    /**
     * A white texture lets the vertex color alone set the sclera and pupil colors.
     */
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("vivid_move", "textures/particle/white_square.png");

    public PlayerEyeRenderLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, AvatarRenderState state, float netHeadYaw, float headPitch) {
        Minecraft client = Minecraft.getInstance();
        if (state.id == 0 || state.skin == null || client.level == null || !(client.level.getEntity(state.id) instanceof AbstractClientPlayer player) || player.isInvisible()) {
            return;
        }
        // Matches the 900 cutoff in PlayerEyeAnimation.tick, so eyes are only drawn for players
        // whose animation is being updated.
        if (client.player != null && player != client.player && client.player.distanceToSqr(player) > 900.0) {
            return;
        }
        PlayerEyeSettingsClient.Settings settings = PlayerEyeSettingsClient.forPlayer(player);
        if (!settings.enabled() || !getParentModel().head.visible) {
            return;
        }

        EyeRegion scleraRegion = settings.sclera();
        EyeRegion pupilRegion = settings.pupil();
        Identifier skinTexture = state.skin.body().texturePath();
        SkinPixelSampler.Colors colors = SkinPixelSampler.colors(skinTexture, scleraRegion, pupilRegion);
        PlayerEyeAnimation.Sample sample = PlayerEyeAnimation.sample(player);
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);

        float scleraWidth = scleraRegion.width() * sample.scleraScale();
        float scleraHeight = scleraRegion.height() * sample.scleraScale();
        float pupilWidth = pupilRegion.width() * sample.pupilScale();
        float pupilHeight = pupilRegion.height() * sample.pupilScale();
        // The top of the head is at y = -8, and region y is measured down from there; a scaled
        // sclera grows equally up and down, so a height of 2 at scale 1.08 becomes 2.16 and shifts
        // up by 0.08.
        float scleraY = -8.0F + scleraRegion.y() - (scleraHeight - scleraRegion.height()) * 0.5F;
        float scaleLift = (scleraWidth - scleraRegion.width()) * 0.5F;
        // The left eye measures x from the face's left edge at -4, and the right eye is mirrored
        // across the centre. With x = 1 and width 2 these give -3 and 1, each shifted left by half
        // of any added width.
        float leftX = scleraRegion.x() - 4.0F - scaleLift;
        float rightX = 4.0F - scleraRegion.x() - scleraRegion.width() - scaleLift;
        // Pupil bases are mirrored the same way but are not scaled.
        float pupilLocalLeftX = pupilRegion.x() - 4.0F;
        float pupilLocalRightX = 4.0F - pupilRegion.x() - pupilRegion.width();
        float pupilY = -8.0F + pupilRegion.y();

        pose.pushPose();
        // After this transform, coordinates are in the head's local space, so the eyes turn with
        // the head.
        getParentModel().head.translateAndRotate(pose);
        // Sclera and pupils first, then eyelids textured from the skin.
        OrderedSubmitNodeCollector ordered = nodes.order(EYE_ORDER);
        ordered.submitCustomGeometry(pose, eyeMaterial(WHITE), (end, buffer) -> {
            eye(end, buffer, light, leftX, scleraY, scleraWidth, scleraHeight, pupilLocalLeftX, pupilY,
                    pupilWidth, pupilHeight, sample.pupilX(), sample.pupilY(), colors.sclera(), colors.pupil(), overlay);
            eye(end, buffer, light, rightX, scleraY, scleraWidth, scleraHeight, pupilLocalRightX, pupilY,
                    pupilWidth, pupilHeight, sample.pupilX(), sample.pupilY(), colors.sclera(), colors.pupil(), overlay);
        });

        // The lid pass is skipped when both lids are essentially open.
        if (sample.leftLid() > 0.001F || sample.rightLid() > 0.001F) {
            ordered.submitCustomGeometry(pose, eyeMaterial(skinTexture), (end, buffer) -> {
                lid(end, buffer, light, leftX, scleraY, scleraWidth, scleraHeight, sample.leftLid(), scleraRegion.x(), scleraRegion.y(), overlay);
                // The right lid samples the mirrored skin column, 8 - x - width.
                lid(end, buffer, light, rightX, scleraY, scleraWidth, scleraHeight, sample.rightLid(),
                        8 - scleraRegion.x() - scleraRegion.width(), scleraRegion.y(), overlay);
            });
        }
        pose.popPose();
    }

    static RenderType eyeMaterial(Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    private static void eye(PoseStack.Pose end, VertexConsumer buffer, int light, float x, float y, float width, float height, float pupilBaseX, float pupilBaseY, float pupilWidth, float pupilHeight, float look, float vertical, int scleraColor, int pupilColor, int overlay) {
        quad(end, buffer, light, x, y, width, height, SCLERA_Z, scleraColor, 0.0F, 0.0F, 1.0F, 1.0F, overlay);
        // The pupil may overhang the sclera by at most 0.25 px on each side before clipping.
        float pupilX = Mth.clamp(pupilBaseX + look, x - 0.25F, x + width - pupilWidth + 0.25F);
        float pupilY = Mth.clamp(pupilBaseY + vertical, y - 0.25F, y + height - pupilHeight + 0.25F);

        // Clip the pupil to the sclera rectangle; nothing is drawn if it lies fully outside.
        float left = Math.max(pupilX, x);
        float top = Math.max(pupilY, y);
        float right = Math.min(pupilX + pupilWidth, x + width);
        float bottom = Math.min(pupilY + pupilHeight, y + height);
        if (right > left && bottom > top) {
            quad(end, buffer, light, left, top, right - left, bottom - top, PUPIL_Z,
                    pupilColor, 0.0F, 0.0F, 1.0F, 1.0F, overlay);
        }
    }

    /**
     * The lid grows down from the sclera top to height × amount. It is textured with one texel
     * row, from the face at (8, 8) on a 64-pixel sheet, taken just above the eye region (row 0 if
     * the region starts at the top). For example, amount 0.5 on a 2 px eye draws 1 px plus the
     * 0.125 overlap.
     */
    private static void lid(PoseStack.Pose end, VertexConsumer buffer, int light, float x, float y, float width, float height, float amount, int regionX, int regionY, int overlay) {
        float visible = height * amount;
        float u0 = (8 + regionX) / 64.0F;
        float v0 = (8 + Math.max(0, regionY - 1)) / 64.0F;
        float v1 = v0 + 0.015625F;
        quad(end, buffer, light, x, y - EYELID_TOP_OVERLAP, width, visible + EYELID_TOP_OVERLAP, LID_Z,
                0xFFFFFFFF, u0, v0, (8 + regionX + width) / 64.0F, v1, overlay);
    }

    /**
     * Emits four corners in order: top-left, bottom-left, bottom-right, top-right.
     */
    private static void quad(PoseStack.Pose end, VertexConsumer buffer, int light, float x, float y, float width, float height, float z, int color, float u0, float v0, float u1, float v1, int overlay) {
        vertex(buffer, end, x, y, z, u0, v0, color, light, overlay);
        vertex(buffer, end, x, y + height, z, u0, v1, color, light, overlay);
        vertex(buffer, end, x + width, y + height, z, u1, v1, color, light, overlay);
        vertex(buffer, end, x + width, y, z, u1, v0, color, light, overlay);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose end, float x, float y, float z, float u, float v, int color, int light, int overlay) {
        // Dividing by 16 turns head pixels into model units; the normal faces -z, out of the face.
        buffer.addVertex(end.pose(), x / 16.0F, y / 16.0F, z / 16.0F)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(end, 0.0F, 0.0F, -1.0F);
    }
}
