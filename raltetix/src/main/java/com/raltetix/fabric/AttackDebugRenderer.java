package com.raltetix.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the shapes from ClientAttackRaycaster.debugSnapshot() once per frame, after entities have
 * been rendered.
 */
@Environment(EnvType.CLIENT)
public final class AttackDebugRenderer {
    private AttackDebugRenderer() {
    }

    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            Minecraft client = Minecraft.getInstance();
            // The frame is skipped unless there is a world, the getEntityRenderDispatcher().shouldRenderHitBoxes() check
            // passes, and the context supplies both a matrix stack and a buffer source.
            if (client.level == null || !client.getEntityRenderDispatcher().shouldRenderHitBoxes()
                    || context.matrixStack() == null || context.consumers() == null) {
                return;
            }

            PoseStack poseStack = context.matrixStack();
            Vec3 camera = context.camera().position();
            poseStack.pushPose();
            // Shapes hold world coordinates. Offsetting by the negated camera position makes them
            // camera-relative, so a point at x=105 with the camera at x=100 lands at 5.
            poseStack.translate(-camera.x, -camera.y, -camera.z);
            VertexConsumer lines = context.consumers().getBuffer(RenderTypes.lines());
            for (ClientAttackRaycaster.DebugShape shape : ClientAttackRaycaster.debugSnapshot().shapes()) {
                // A shape with a box goes through LevelRenderer.renderLineBox. Any other shape is drawn
                // as one segment from from() to to().
                if (shape.box() != null) {
                    LevelRenderer.renderLineBox(poseStack, lines, shape.box(), shape.red(), shape.green(), shape.blue(), 1.0F);
                } else {
                    Vec3 from = shape.from();
                    Vec3 to = shape.to();
                    // Both vertices of the segment use this same normalized direction as their
                    // normal.
                    Vec3 direction = to.subtract(from).normalize();
                    lines.addVertex(poseStack.last(), (float)from.x, (float)from.y, (float)from.z)
                            .setColor(shape.red(), shape.green(), shape.blue(), 1.0F)
                            .setNormal(poseStack.last(), (float)direction.x, (float)direction.y, (float)direction.z);
                    lines.addVertex(poseStack.last(), (float)to.x, (float)to.y, (float)to.z)
                            .setColor(shape.red(), shape.green(), shape.blue(), 1.0F)
                            .setNormal(poseStack.last(), (float)direction.x, (float)direction.y, (float)direction.z);
                }
            }
            // Paired with the pushPose call above, so the camera offset does not carry into
            // later rendering.
            poseStack.popPose();
        });
    }
}
