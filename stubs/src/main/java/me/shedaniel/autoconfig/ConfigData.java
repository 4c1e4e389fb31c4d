// Stand-in for AutoConfig's config data marker.
package me.shedaniel.autoconfig;

public interface ConfigData {
}
