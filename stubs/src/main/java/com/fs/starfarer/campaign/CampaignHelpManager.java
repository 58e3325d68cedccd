/* Stand-in for the game's CampaignHelpManager: only counts its advance calls and time. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.util.StandInTicker;

public class CampaignHelpManager extends StandInTicker {
}
