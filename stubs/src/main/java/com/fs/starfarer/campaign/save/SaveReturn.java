/* Stand-in for the game: the new-game parameter type, named com.fs.starfarer.campaign.save.return in the built jar. */
package com.fs.starfarer.campaign.save;

public class SaveReturn {
}
