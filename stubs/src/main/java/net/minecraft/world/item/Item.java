// Stand-in for the game's item: its attack damage and speed, how much wear it takes, how it is used,
// how fast it breaks blocks and the components its stacks start with; using it on a block or in the
// air, and letting go of it.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class Item {
    private final float attackDamage;
    private final float attackSpeed;
    private final int maxDamage;
    private final ItemUseAnimation useAnimation;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private float destroySpeed = 1.0F;

    public Item(float attackDamage, float attackSpeed, int maxDamage) {
        this(attackDamage, attackSpeed, maxDamage, ItemUseAnimation.NONE);
    }

    public Item(float attackDamage, float attackSpeed, int maxDamage, ItemUseAnimation useAnimation) {
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
        this.maxDamage = maxDamage;
        this.useAnimation = useAnimation;
    }

    /** A component that every new stack of this item starts with. */
    <T> Item withComponent(DataComponentType<T> type, T value) {
        this.components.put(type, value);
        return this;
    }

    /** A tool's speed against the blocks it breaks (1 for everything else). */
    Item withDestroySpeed(float destroySpeed) {
        this.destroySpeed = destroySpeed;
        return this;
    }

    Map<DataComponentType<?>, Object> components() {
        return this.components;
    }

    public float destroySpeed() {
        return this.destroySpeed;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return this.useAnimation;
    }

    public float attackDamage() {
        return this.attackDamage;
    }

    public float attackSpeed() {
        return this.attackSpeed;
    }

    public int maxDamage() {
        return this.maxDamage;
    }

    /** Used on a block face: most items do nothing there. */
    public InteractionResult useOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Used in the air: something worn goes into its slot; an item with a use animation starts being used. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null) {
            player.setItemInHand(hand, player.getItemBySlot(equippable.slot()));
            player.setItemSlot(equippable.slot(), stack);
            return InteractionResult.SUCCESS;
        }
        if (getUseAnimation(stack) == ItemUseAnimation.NONE) {
            return InteractionResult.PASS;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** The use button is let go after the item was used for the given ticks. */
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int ticksUsed) {
    }

    /** The server sends a projectile off from the shooter's eyes along its look; the host prints it. */
    static void shoot(LivingEntity shooter, Entity projectile, float speed) {
        if (projectile instanceof net.minecraft.world.entity.projectile.Projectile owned) {
            owned.setOwner(shooter);
        }
        projectile.setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        projectile.setDeltaMovement(shooter.getLookAngle().scale(speed));
        shooter.level().addFreshEntity(projectile);
        host.Host.print(BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType()) + " id " + projectile.getId() + " shot at " + speed);
    }
}
