package com.raltetix.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_761;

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
            class_310 client = class_310.method_1551();
            // The frame is skipped unless there is a world, the method_1561().method_3958() check
            // passes, and the context supplies both a matrix stack and a buffer source.
            if (client.field_1687 == null || !client.method_1561().method_3958()
                    || context.matrixStack() == null || context.consumers() == null) {
                return;
            }

            class_4587 poseStack = context.matrixStack();
            class_243 camera = context.camera().method_19326();
            poseStack.method_22903();
            // Shapes hold world coordinates. Offsetting by the negated camera position makes them
            // camera-relative, so a point at x=105 with the camera at x=100 lands at 5.
            poseStack.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
            class_4588 lines = context.consumers().getBuffer(class_1921.method_23594());
            for (ClientAttackRaycaster.DebugShape shape : ClientAttackRaycaster.debugSnapshot().shapes()) {
                // A shape with a box goes through class_761.method_22982. Any other shape is drawn
                // as one segment from from() to to().
                if (shape.box() != null) {
                    class_761.method_22982(poseStack, lines, shape.box(), shape.red(), shape.green(), shape.blue(), 1.0F);
                } else {
                    class_243 from = shape.from();
                    class_243 to = shape.to();
                    // Both vertices of the segment use this same normalized direction as their
                    // normal.
                    class_243 direction = to.method_1020(from).method_1029();
                    lines.method_56824(poseStack.method_23760(), (float)from.field_1352, (float)from.field_1351, (float)from.field_1350)
                            .method_22915(shape.red(), shape.green(), shape.blue(), 1.0F)
                            .method_60831(poseStack.method_23760(), (float)direction.field_1352, (float)direction.field_1351, (float)direction.field_1350);
                    lines.method_56824(poseStack.method_23760(), (float)to.field_1352, (float)to.field_1351, (float)to.field_1350)
                            .method_22915(shape.red(), shape.green(), shape.blue(), 1.0F)
                            .method_60831(poseStack.method_23760(), (float)direction.field_1352, (float)direction.field_1351, (float)direction.field_1350);
                }
            }
            // Paired with the method_22903 call above, so the camera offset does not carry into
            // later rendering.
            poseStack.method_22909();
        });
    }
}
