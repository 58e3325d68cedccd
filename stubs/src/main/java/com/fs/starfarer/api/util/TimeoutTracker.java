/* Stand-in for the game's TimeoutTracker: only counts its advance calls and time. */
package com.fs.starfarer.api.util;

import com.fs.starfarer.util.StandInTicker;

public class TimeoutTracker extends StandInTicker {
}
