// Stand-in for Forge 1.7.10's FMLServerStoppingEvent; not Forge itself.
package cpw.mods.fml.common.event;

public class FMLServerStoppingEvent {}
