/* Stand-in for the game's ImportantPeople: only counts its advance calls and time. */
package com.fs.starfarer.rpg;

import com.fs.starfarer.util.StandInTicker;

public class ImportantPeople extends StandInTicker {
}
