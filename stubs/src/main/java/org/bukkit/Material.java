// Stand-in for the Paper server: the materials ZoiLogin and the console use.
package org.bukkit;

public enum Material { AIR, STONE, BARRIER, COMPASS }
