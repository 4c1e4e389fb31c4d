/*
 * Loads weapon trail styles from every resource-pack copy of sword_trails.json, sorts item stacks
 * into trail profiles, and samples edge colors from item textures. reload applies the settings
 * files in stack order and skips invalid ones. It then resets the color caches and all live
 * trails. style and the texture color lookup trigger that reload lazily on first use. Colors are
 * cached per sprite contents or texture identifier and per sample UV, so each image is read once
 * per UV until the next reload.
 */
package com.raltetix.fabric;

import com.mojang.blaze3d.platform.NativeImage;
import com.raltetix.RalteTix;
import com.raltetix.fabric.mixin.SwordTrailSpriteAccessor;

import it.unimi.dsi.fastutil.ints.IntListIterator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;

/** Loads sword trail settings and samples trail colors from item textures. */
public final class SwordTrailResources {
    private static final Identifier FILE = Identifier.fromNamespaceAndPath("vivid_move", "sword_trails.json");

    // Packed NativeImage pixels are used as ARGB as they are.
    private static final boolean NATIVE_PIXELS_ARE_ARGB = true;

    /**
     * Weak keys let sprite contents be collected once nothing else holds them; inner maps are
     * keyed by sample UV.
     */
    private static final Map<SpriteContents, Map<SwordTrailStyle.UV, Integer>> COLORS = new WeakHashMap<>();
    /**
     * Strong map keyed by texture identifier, emptied only by reload.
     */
    private static final Map<Identifier, Map<SwordTrailStyle.UV, Integer>> TEXTURE_COLORS = new HashMap<>();
    /**
     * Replaced as a whole by reload; loaded guards the lazy first reload.
     */
    private static SwordTrailSettings settings = new SwordTrailSettings();
    private static ResourceManager resourceManager;
    private static boolean loaded;

    private SwordTrailResources() {
    }

    public static void reload(ResourceManager resources) {
        SwordTrailSettings next = new SwordTrailSettings();
        // Each file is layered over the previous result, so later entries in the resource stack
        // refine earlier ones; a failing file is logged and skipped, and the layers before it
        // remain.
        for (Resource resource : resources.getResourceStack(FILE)) {
            try (InputStream stream = resource.open()) {
                String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                next = next.withLayer(json);
            } catch (Exception exception) {
                RalteTix.LOGGER.warn("Ignoring invalid sword trail settings from {}", resource.sourcePackId(), exception);
            }
        }
        // Fields are assigned only after all files are parsed, so readers keep the old settings
        // until the new set is complete.
        settings = next;
        resourceManager = resources;
        loaded = true;
        // Cached colors and live trails are dropped because both were built from the old settings
        // and textures.
        COLORS.clear();
        TEXTURE_COLORS.clear();
        SwordTrailClient.resourcesReloaded();
    }

    public static SwordTrailStyle style(ItemStack stack) {
        return style(stack, profile(stack));
    }

    public static SwordTrailStyle style(ItemStack stack, WeaponTrailProfile profile) {
        if (!loaded) {
            reload(Minecraft.getInstance().getResourceManager());
        }
        // Style is looked up by the item's registry id string together with the profile.
        return settings.style(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), profile);
    }

    public static WeaponTrailProfile profile(ItemStack stack) {
        // Null or empty stacks never get a trail.
        if (stack == null || stack.isEmpty()) {
            return WeaponTrailProfile.NONE;
        }
        // Tag checks come first, so a tagged tool is classed by its tag even if an id mapping or
        // rule also matches.
        if (stack.is(ItemTags.AXES)) return WeaponTrailProfile.AXE;
        if (stack.is(ItemTags.PICKAXES)) return WeaponTrailProfile.PICKAXE;
        if (stack.is(ItemTags.SHOVELS)) return WeaponTrailProfile.SHOVEL;
        if (stack.is(ItemTags.HOES)) return WeaponTrailProfile.HOE;
        // An explicit per-id profile wins over the rule-set matches below.
        WeaponTrailProfile explicit = WeaponTrailProfile.forItemId(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (explicit != WeaponTrailProfile.NONE) return explicit;
        if (AnimationRuleSet.matches("sword", stack)) return WeaponTrailProfile.SWORD;
        if (AnimationRuleSet.matches("mace", stack)) return WeaponTrailProfile.MACE;
        if (AnimationRuleSet.matches("trident", stack)) return WeaponTrailProfile.TRIDENT;
        // Tool, bow and crossbow rules all map to the generic TOOL profile.
        return AnimationRuleSet.matches("tool", stack)
                || AnimationRuleSet.matches("bow", stack)
                || AnimationRuleSet.matches("crossbow", stack)
                ? WeaponTrailProfile.TOOL : WeaponTrailProfile.NONE;
    }

    /** Samples the edge color of a standalone texture, cached per texture and sample point. */
    public static int color(Identifier texture, SwordTrailStyle style) {
        // A configured color overrides sampling; the top byte is forced to 0xff so it is fully
        // opaque.
        if (style.color() != null) {
            return 0xff000000 | style.color();
        }
        if (!loaded) {
            reload(Minecraft.getInstance().getResourceManager());
        }
        // The fallback is cached too, so a texture that cannot be read logs once per UV and then
        // keeps returning 0xffffffff.
        return TEXTURE_COLORS.computeIfAbsent(texture, ignored -> new HashMap<>())
                .computeIfAbsent(style.sampleUV(), uv -> {
                    try (InputStream stream = resourceManager.open(texture); NativeImage image = NativeImage.read(stream)) {
                        return SwordEdgeColor.sample(image.getWidth(), image.getHeight(),
                                (x, y) -> pixelArgb(image, x, y), uv);
                    } catch (Exception exception) {
                        RalteTix.LOGGER.warn("Unable to sample weapon trail texture {}", texture, exception);
                        return 0xffffffff;
                    }
                });
    }

    /** Cached per sprite contents; animated sprites use their first unique frame. */
    public static int color(TextureAtlasSprite sprite, SwordTrailStyle style) {
        if (style.color() != null) {
            return 0xff000000 | style.color();
        }
        if (sprite == null) {
            return 0xffffffff;
        }
        SpriteContents contents = sprite.contents();
        return COLORS.computeIfAbsent(contents, ignored -> new HashMap<>())
                .computeIfAbsent(style.sampleUV(), uv -> {
                    // Reads the sprite's original image through the mixin accessor, which this
                    // code treats as a grid of frame-sized cells.
                    NativeImage image = ((SwordTrailSpriteAccessor) contents).ralteTix$originalImage();
                    IntListIterator frames = contents.getUniqueFrames().iterator();
                    int frame = frames.hasNext() ? frames.nextInt() : 0;
                    // Locate the frame within the original image.
                    int columns = Math.max(1, image.getWidth() / contents.width());
                    int rows = Math.max(1, image.getHeight() / contents.height());
                    // Out-of-range frame indices fall back to the first cell.
                    if (frame < 0 || frame >= columns * rows) {
                        frame = 0;
                    }
                    int originX = frame % columns * contents.width();
                    int originY = frame / columns * contents.height();
                    return SwordEdgeColor.sample(contents.width(), contents.height(),
                            (x, y) -> pixelArgb(image, originX + x, originY + y), uv);
                });
    }

    /**
     * Passes the packed pixel from NativeImage.getPixel straight to the edge sampler.
     */
    private static int pixelArgb(NativeImage image, int x, int y) {
        int pixel = image.getPixel(x, y);
        return pixel;
    }
}
