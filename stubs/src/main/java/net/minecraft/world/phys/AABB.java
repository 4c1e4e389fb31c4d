// Stand-in for the game's axis-aligned box, with the segment clip computed for real.
package net.minecraft.world.phys;

import java.util.Optional;

/**
 * Box arithmetic and overlap as in the game's box; only clip departs from it.
 */
public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public AABB inflate(double amount) {
        return new AABB(this.minX - amount, this.minY - amount, this.minZ - amount,
                this.maxX + amount, this.maxY + amount, this.maxZ + amount);
    }

    /** Stretched in the direction of the vector. */
    public AABB expandTowards(Vec3 vector) {
        return new AABB(this.minX + Math.min(0.0, vector.x), this.minY + Math.min(0.0, vector.y), this.minZ + Math.min(0.0, vector.z),
                this.maxX + Math.max(0.0, vector.x), this.maxY + Math.max(0.0, vector.y), this.maxZ + Math.max(0.0, vector.z));
    }

    public boolean intersects(AABB other) {
        return this.minX < other.maxX && this.maxX > other.minX && this.minY < other.maxY
                && this.maxY > other.minY && this.minZ < other.maxZ && this.maxZ > other.minZ;
    }

    public Vec3 getCenter() {
        return new Vec3((this.minX + this.maxX) / 2.0, (this.minY + this.maxY) / 2.0, (this.minZ + this.maxZ) / 2.0);
    }

    /** The first point where the segment from start to end enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 start, Vec3 end) {
        double[] min = {this.minX, this.minY, this.minZ};
        double[] max = {this.maxX, this.maxY, this.maxZ};
        double[] from = {start.x, start.y, start.z};
        double[] delta = {end.x - start.x, end.y - start.y, end.z - start.z};
        double enter = 0.0;
        double exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-7) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) {
                    return Optional.empty();
                }
                continue;
            }
            double t1 = (min[axis] - from[axis]) / delta[axis];
            double t2 = (max[axis] - from[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) {
                return Optional.empty();
            }
        }
        // A start inside the box gives enter 0 and so the start itself, where the game's clip
        // finds no face crossed and returns empty.
        return Optional.of(start.add(delta[0] * enter, delta[1] * enter, delta[2] * enter));
    }
}
