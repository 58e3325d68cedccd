/* Stand-in for the game's API: the sector. */
package com.fs.starfarer.api.campaign;

public interface SectorAPI {
    CampaignClockAPI getClock();

    CampaignFleetAPI getPlayerFleet();
}
