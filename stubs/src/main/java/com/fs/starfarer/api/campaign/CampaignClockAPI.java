/* Stand-in for the game's API: the campaign clock. */
package com.fs.starfarer.api.campaign;

public interface CampaignClockAPI {
    float convertToDays(float realSeconds);
}
