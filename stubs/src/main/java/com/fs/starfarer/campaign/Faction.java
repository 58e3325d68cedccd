/* Stand-in for the game's Faction: only counts its advance calls and time. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.util.StandInTicker;

public class Faction extends StandInTicker {
}
