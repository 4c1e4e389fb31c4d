/*
 * Exposes weapon attack data loading to Fabric's resource reloading under the id
 * vivid_move:weapon_attacks.
 */
package com.raltetix.fabric;

import com.raltetix.data.WeaponAttackManager;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Registers the weapon attack reload listener with Fabric resource loading. */
public final class FabricWeaponAttackReloadListener extends WeaponAttackManager implements IdentifiableResourceReloadListener {
	public static final FabricWeaponAttackReloadListener INSTANCE = new FabricWeaponAttackReloadListener();

	private FabricWeaponAttackReloadListener() {}

	@Override
	public Identifier getFabricId() {
		return Identifier.fromNamespaceAndPath("vivid_move", "weapon_attacks");
	}

	@Override
	public void onResourceManagerReload(ResourceManager resourceManager) {
		// Forwards to the shared WeaponAttackManager.INSTANCE, so that instance receives the
		// reloaded data instead of this subclass instance.
		WeaponAttackManager.INSTANCE.onResourceManagerReload(resourceManager);
	}
}
