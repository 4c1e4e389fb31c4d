/*
 * Tests how WeaponAttackManager loads weapon attack sets from data files and finds the set for an
 * item stack. One test goes through the host's reload command and the real combat pack. The others
 * feed onResourceManagerReload a hand-built ResourceManager over temporary files, replacing the
 * manager's loaded data, which is why a full reload runs after each test. The cases fix the match
 * rules: a tag match beats an item match, the last matching item file is kept, and a file that
 * fails to parse or validate is dropped while the rest still load.
 */
package com.raltetix.data;

import static com.raltetix.HostSupport.host;
import static com.raltetix.HostSupport.mark;
import static com.raltetix.HostSupport.since;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetix.combat.AttackAttribute;
import com.raltetix.combat.AttackType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WeaponAttackManagerTest {
    /**
     * Holds the JSON files written by manager; JUnit gives each test a fresh folder.
     */
    @TempDir
    Path folder;

    @AfterEach
    void restoreCombatPack() {
        // The hand-built packs replace the singleton manager's data, so the real pack is loaded
        // again for the tests that follow.
        host().reload();
    }

    @Test
    void reloadLoadsTheCombatPackForEveryWeapon() {
        int mark = mark();
        host().handle("reload");
        // since(mark) is the host's output from the mark on, and the reload must report three
        // packs.
        assertTrue(since(mark).contains("reloaded 3 packs"), since(mark).toString());
        // Each of these weapons must get an attack for every AttackType.
        for (var item : new net.minecraft.world.item.Item[]{Items.DIAMOND_SWORD, Items.IRON_AXE, Items.MACE, Items.TRIDENT}) {
            WeaponAttackSet set = WeaponAttackManager.INSTANCE.find(new ItemStack(item)).orElseThrow();
            assertEquals(AttackType.values().length, set.attacks().size());
        }
        // The iron sword is found through the minecraft:swords tag. That set gives THRUST a PIERCE
        // attribute and SWEEP_LEFT a SLASH one.
        WeaponAttackSet swords = WeaponAttackManager.INSTANCE.find(new ItemStack(Items.IRON_SWORD)).orElseThrow();
        assertEquals(Identifier.parse("minecraft:swords"), swords.tag());
        assertEquals(AttackAttribute.PIERCE, swords.attacks().get(AttackType.THRUST).attackAttribute());
        assertEquals(AttackAttribute.SLASH, swords.attacks().get(AttackType.SWEEP_LEFT).attackAttribute());
        assertEquals(Identifier.parse("minecraft:mace"), WeaponAttackManager.INSTANCE.find(new ItemStack(Items.MACE)).orElseThrow().item());
        // An item that no file matches gives an empty Optional.
        assertTrue(WeaponAttackManager.INSTANCE.find(new ItemStack(Items.STICK)).isEmpty());
    }

    @Test
    void tagWinsOverItemAndLastItemMatchIsKept() throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        // The LinkedHashMap keeps the files in the order written: item files 1 and 2, the tag file
        // 3, then mace files 4 and 5.
        files.put("vivid_move/attack_actions/a.json", "{\"actions\":{\"hit\":{\"damage_multiplier\":2}}}");
        files.put("vivid_move/weapons/1_item.json", weapon("\"item\":\"minecraft:iron_sword\"", "blunt"));
        files.put("vivid_move/weapons/2_item.json", weapon("\"item\":\"minecraft:iron_sword\"", "pierce"));
        files.put("vivid_move/weapons/3_tag.json", weapon("\"tag\":\"#minecraft:swords\"", "slash"));
        files.put("vivid_move/weapons/4_item.json", weapon("\"item\":\"minecraft:mace\"", "blunt"));
        files.put("vivid_move/weapons/5_item.json", weapon("\"item\":\"minecraft:mace\"", "pierce"));
        WeaponAttackManager.INSTANCE.onResourceManagerReload(manager(files));
        // The iron sword gets SLASH from the tag file although two item files also name it. The
        // mace gets PIERCE from 5_item, the later of its two item files.
        assertEquals(AttackAttribute.SLASH, attribute(Items.IRON_SWORD));
        assertEquals(AttackAttribute.PIERCE, attribute(Items.MACE));
    }

    @Test
    void brokenFilesAreSkippedWhileTheRestLoad() throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("vivid_move/attack_actions/a.json", "{\"actions\":{\"hit\":{}}}");
        // Text that is not JSON; the actions in a.json and c.json must still load around it.
        files.put("vivid_move/attack_actions/b.json", "{ not json");
        files.put("vivid_move/attack_actions/c.json", "{\"actions\":{\"hit\":{}}}");
        files.put("vivid_move/weapons/mace.json", weapon("\"item\":\"minecraft:mace\"", "blunt"));
        // "sharp" is not an attribute, so this sword file is rejected.
        files.put("vivid_move/weapons/sword.json", weapon("\"item\":\"minecraft:iron_sword\"", "sharp"));
        // Refers to an action that no file defines.
        files.put("vivid_move/weapons/axe.json", "{\"item\":\"minecraft:iron_axe\",\"default_attack_attribute\":\"slash\",\"attacks\":{\"thrust\":\"vivid_move:missing\"}}");
        // Names both an item and a tag.
        files.put("vivid_move/weapons/both.json", "{\"item\":\"minecraft:trident\",\"tag\":\"minecraft:swords\",\"default_attack_attribute\":\"slash\",\"attacks\":{\"default\":\"vivid_move:hit\"}}");
        WeaponAttackManager.INSTANCE.onResourceManagerReload(manager(files));
        // Of the four weapon files, only the mace loads, with its BLUNT default.
        assertEquals(AttackAttribute.BLUNT, attribute(Items.MACE));
        assertTrue(WeaponAttackManager.INSTANCE.find(new ItemStack(Items.IRON_SWORD)).isEmpty());
        assertTrue(WeaponAttackManager.INSTANCE.find(new ItemStack(Items.IRON_AXE)).isEmpty());
        assertTrue(WeaponAttackManager.INSTANCE.find(new ItemStack(Items.TRIDENT)).isEmpty());
    }

    /**
     * Builds a weapon file that maps only the default attack to vivid_move:hit. For example, the
     * mace and "blunt" give
     * {"item":"minecraft:mace","default_attack_attribute":"blunt","attacks":{"default":"vivid_move:hit"}}.
     */
    private static String weapon(String match, String attribute) {
        return "{" + match + ",\"default_attack_attribute\":\"" + attribute + "\",\"attacks\":{\"default\":\"vivid_move:hit\"}}";
    }

    /**
     * Reads the THRUST entry, which files built by weapon only have through their default attack.
     * orElseThrow fails the test when the item has no set.
     */
    private static AttackAttribute attribute(net.minecraft.world.item.Item item) {
        return WeaponAttackManager.INSTANCE.find(new ItemStack(item)).orElseThrow()
                .attacks().get(AttackType.THRUST).attackAttribute();
    }

    private ResourceManager manager(Map<String, String> files) throws IOException {
        Map<Identifier, Resource> resources = new LinkedHashMap<>();
        for (var file : files.entrySet()) {
            // Slashes become underscores so every resource is a flat file in the temp folder, e.g.
            // vivid_move_weapons_mace.json.
            Path path = this.folder.resolve(file.getKey().replace('/', '_'));
            Files.writeString(path, file.getValue());
            // The id keeps the full key as its path, under the vivid_move namespace.
            resources.put(Identifier.fromNamespaceAndPath("vivid_move", file.getKey()), new Resource("test", path));
        }
        // The returned manager ignores the requested path and the filter, handing every file to
        // every listResources call.
        return (path, filter) -> resources;
    }
}
