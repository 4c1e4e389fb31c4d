// Stand-in for the game's projectile hit tests: the nearest entity or block along this tick's
// motion or along the view.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** Along the entity's view, up to the distance. */
    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double distance) {
        return hitAlong(entity, entity.getEyePosition(), entity.getEyePosition().add(entity.getViewVector(1.0F).scale(distance)), filter);
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        return hitAlong(projectile, projectile.position(), projectile.position().add(projectile.getDeltaMovement()), filter);
    }

    private static HitResult hitAlong(Entity projectile, Vec3 start, Vec3 end, Predicate<Entity> filter) {
        HitResult block = projectile.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        Vec3 reach = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        HitResult nearest = block;
        double nearestDistance = start.distanceToSqr(reach);
        for (Entity entity : projectile.level().getEntities(projectile, new AABB(start, reach).inflate(1.0), filter::test)) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(0.3).clip(start, reach);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < nearestDistance) {
                nearest = new EntityHitResult(entity, hit.get());
                nearestDistance = start.distanceToSqr(hit.get());
            }
        }
        return nearest;
    }
}
