// Stand-in for the game's options: the vanilla key mappings and the camera perspective.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

/**
 * Unlike the game's options, only four key mappings exist and the camera type cannot be changed.
 */
public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(Identifier.withDefaultNamespace("inventory"));
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", -100, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", -99, GAMEPLAY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, INVENTORY);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);

    public OptionInstance<Boolean> ambientOcclusion() {
        return this.ambientOcclusion;
    }

    public CameraType getCameraType() {
        return this.cameraType;
    }

}
