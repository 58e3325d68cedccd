/* Stand-in for the game's CampaignEventManager: only counts its advance calls and time. */
package com.fs.starfarer.campaign.events;

import com.fs.starfarer.util.StandInTicker;

public class CampaignEventManager extends StandInTicker {
}
