// Stand-in for the game's hunger state.
package net.minecraft.world.food;

/**
 * Tracks only exhaustion, with no food level, saturation or ticking, unlike the game.
 */
public class FoodData {
    private float exhaustionLevel;

    public void addExhaustion(float exhaustion) {
        this.exhaustionLevel = Math.min(this.exhaustionLevel + exhaustion, 40.0F);
    }

    public float getExhaustionLevel() {
        return this.exhaustionLevel;
    }
}
