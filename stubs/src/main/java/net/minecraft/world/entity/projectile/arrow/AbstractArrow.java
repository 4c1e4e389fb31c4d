// Stand-in for the game's arrow: each tick it flies by its motion and stops at the first block or
// entity in its way.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        if (this.inGround) {
            return;
        }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, entity -> entity != getOwner() && entity.isPickable() && !entity.isSpectator());
        if (hit instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            onHitBlock(blockHit);
        } else {
            Vec3 next = position().add(getDeltaMovement());
            setPos(next.x, next.y, next.z);
        }
    }

    protected void onHitEntity(EntityHitResult hit) {
        // Deals no damage, unlike the game's arrow.
        discard();
    }

    protected void onHitBlock(BlockHitResult hit) {
        setPos(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
        this.inGround = true;
    }
}
