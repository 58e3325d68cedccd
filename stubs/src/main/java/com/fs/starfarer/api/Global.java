/* Stand-in for the game's API: holds the current sector. */
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;

public class Global {
    private static SectorAPI sector;

    public static SectorAPI getSector() {
        return sector;
    }

    public static void setSector(SectorAPI s) {
        sector = s;
    }
}
