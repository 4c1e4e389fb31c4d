/*
 * Loads trail settings layered from every resource pack's sword_trails.json, classifies item
 * stacks into weapon profiles, and samples trail colours from textures. reload replaces the
 * settings, clears both colour caches and drops existing trails; style and the texture colour path
 * reload lazily on first use. Sampled colours are cached per texture and per sample UV until the
 * next reload.
 */
package com.raltetix.universal.neoforge.fabric;

import com.mojang.blaze3d.platform.NativeImage;
import com.raltetix.universal.neoforge.RalteTix;
import com.raltetix.universal.neoforge.fabric.mixin.SwordTrailSpriteAccessor;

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

/**
 * Layered settings from all resource packs plus a sampled-color cache.
 */
public final class SwordTrailResources {
    private static final Identifier FILE =
            Identifier.fromNamespaceAndPath("vivid_move", "sword_trails.json");
    private static final boolean NATIVE_PIXELS_ARE_ARGB = true;
    private static final Map<SpriteContents, Map<SwordTrailStyle.UV, Integer>> COLORS =
            new WeakHashMap<SpriteContents, Map<SwordTrailStyle.UV, Integer>>();
    private static final Map<Identifier, Map<SwordTrailStyle.UV, Integer>> TEXTURE_COLORS =
            new HashMap<Identifier, Map<SwordTrailStyle.UV, Integer>>();
    private static SwordTrailSettings settings = new SwordTrailSettings();
    private static ResourceManager resourceManager;
    private static boolean loaded;

    private SwordTrailResources() {
    }

    public static void reload(ResourceManager resources) {
        SwordTrailSettings next = new SwordTrailSettings();
        // Each pack's file is layered on top of the settings built so far; a file that fails to
        // read or parse is logged and skipped, keeping earlier layers.
        for (Resource resource : resources.getResourceStack(FILE)) {
            try (InputStream stream = resource.open()) {
                next = next.withLayer(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception exception) {
                RalteTix.LOGGER.warn(
                        "Ignoring invalid sword trail settings from {}",
                        resource.sourcePackId(), exception);
            }
        }
        settings = next;
        resourceManager = resources;
        // Caches are cleared after the new settings are in place so fresh samples use the new
        // sample UVs.
        loaded = true;
        COLORS.clear();
        TEXTURE_COLORS.clear();
        SwordTrailClient.resourcesReloaded();
    }

    public static SwordTrailStyle style(ItemStack stack) {
        return style(stack, profile(stack));
    }

    /** Reuses the caller's already-classified weapon profile while resolving style precedence. */
    public static SwordTrailStyle style(ItemStack stack, WeaponTrailProfile profile) {
        // Lazy load covers lookups made before the first resource reload has run.
        if (!loaded) {
            reload(Minecraft.getInstance().getResourceManager());
        }
        return settings.style(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), profile);
    }

    public static WeaponTrailProfile profile(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return WeaponTrailProfile.NONE;
        }
        // Order matters: vanilla tool tags win, then an explicit item-id mapping, then rule-set
        // matches; tool, bow and crossbow all fall back to TOOL.
        if (stack.is(ItemTags.AXES)) {
            return WeaponTrailProfile.AXE;
        }
        if (stack.is(ItemTags.PICKAXES)) {
            return WeaponTrailProfile.PICKAXE;
        }
        if (stack.is(ItemTags.SHOVELS)) {
            return WeaponTrailProfile.SHOVEL;
        }
        if (stack.is(ItemTags.HOES)) {
            return WeaponTrailProfile.HOE;
        }
        WeaponTrailProfile profile = WeaponTrailProfile.forItemId(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (profile != WeaponTrailProfile.NONE) {
            return profile;
        }
        if (AnimationRuleSet.matches("sword", stack)) {
            return WeaponTrailProfile.SWORD;
        }
        if (AnimationRuleSet.matches("mace", stack)) {
            return WeaponTrailProfile.MACE;
        }
        if (AnimationRuleSet.matches("trident", stack)) {
            return WeaponTrailProfile.TRIDENT;
        }
        return AnimationRuleSet.matches("tool", stack) || AnimationRuleSet.matches("bow", stack)
                || AnimationRuleSet.matches("crossbow", stack)
                ? WeaponTrailProfile.TOOL : WeaponTrailProfile.NONE;
    }

    public static int color(Identifier texture, SwordTrailStyle style) {
        if (style.color() != null) {
            // An explicit style colour bypasses sampling and is forced fully opaque.
            return 0xff000000 | style.color();
        }
        if (!loaded) {
            reload(Minecraft.getInstance().getResourceManager());
        }
        // Nested cache by texture then UV; a read failure stores white, so a broken texture is not
        // retried until the next reload.
        return TEXTURE_COLORS.computeIfAbsent(texture, unused -> new HashMap<>())
                .computeIfAbsent(style.sampleUV(), uv -> {
                    try (InputStream stream = resourceManager.open(texture);
                         NativeImage image = NativeImage.read(stream)) {
                        return SwordEdgeColor.sample(image.getWidth(), image.getHeight(),
                                (x, y) -> pixelArgb(image, x, y), uv);
                    } catch (Exception exception) {
                        RalteTix.LOGGER.warn("Unable to sample weapon trail texture {}",
                                texture, exception);
                        return 0xffffffff;
                    }
                });
    }

    public static int color(TextureAtlasSprite sprite, SwordTrailStyle style) {
        if (style.color() != null) {
            return 0xff000000 | style.color();
        }
        if (sprite == null) {
            // A missing sprite yields white without touching the cache.
            return 0xffffffff;
        }
        SpriteContents contents = sprite.contents();
        // The WeakHashMap lets entries go once their sprite contents are no longer referenced.
        return COLORS.computeIfAbsent(contents, unused -> new HashMap<>())
                .computeIfAbsent(style.sampleUV(), uv -> {
                    NativeImage image = ((SwordTrailSpriteAccessor)contents).ralteTix$originalImage();
                    IntListIterator frames = contents.getUniqueFrames().iterator();
                    // Samples the first unique animation frame, falling back to frame 0.
                    int frame = frames.hasNext() ? frames.nextInt() : 0;
                    // The source image is treated as a row-major grid of frame-sized cells: a
                    // 32x48 image with 16x16 frames has 2 columns and 3 rows, so frame 3 starts at
                    // x 16, y 16.
                    int columns = Math.max(1, image.getWidth() / contents.width());
                    int rows = Math.max(1, image.getHeight() / contents.height());
                    // An index outside the grid falls back to the first cell.
                    if (frame < 0 || frame >= columns * rows) {
                        frame = 0;
                    }
                    int startX = (frame % columns) * contents.width();
                    int startY = (frame / columns) * contents.height();
                    return SwordEdgeColor.sample(contents.width(), contents.height(),
                            (x, y) -> pixelArgb(image, startX + x, startY + y), uv);
                });
    }

    private static int pixelArgb(NativeImage image, int x, int y) {
        int stored = image.getPixel(x, y);
        return stored;
    }

}
