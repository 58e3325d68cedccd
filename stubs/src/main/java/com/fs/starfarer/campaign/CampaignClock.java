/* Stand-in for the game's CampaignClock: the time it was given is the game time; half a second is one day. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.util.StandInTicker;

public class CampaignClock extends StandInTicker implements CampaignClockAPI {
    private static final float SECONDS_PER_DAY = 0.5f;

    public float convertToDays(float realSeconds) {
        return realSeconds / SECONDS_PER_DAY;
    }

    public float getDays() {
        return convertToDays(time);
    }
}
