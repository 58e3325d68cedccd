/* Stand-in for the game's CampaignUIPersistentData: only counts its advance calls and time. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.util.StandInTicker;

public class CampaignUIPersistentData extends StandInTicker {
}
