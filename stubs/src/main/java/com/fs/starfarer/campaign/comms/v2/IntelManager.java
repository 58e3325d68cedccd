/* Stand-in for the game's IntelManager: only counts its advance calls and time. */
package com.fs.starfarer.campaign.comms.v2;

import com.fs.starfarer.util.StandInTicker;

public class IntelManager extends StandInTicker {
}
