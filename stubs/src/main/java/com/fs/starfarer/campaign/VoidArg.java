/* Stand-in for the game: a parameter type of the load entry, named com.fs.starfarer.campaign.void in the built jar. */
package com.fs.starfarer.campaign;

public class VoidArg {
}
