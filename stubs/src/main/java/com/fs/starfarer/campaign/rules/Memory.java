/* Stand-in for the game's Memory: only counts its advance calls and time. */
package com.fs.starfarer.campaign.rules;

import com.fs.starfarer.util.StandInTicker;

public class Memory extends StandInTicker {
}
