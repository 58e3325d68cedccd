/*
 * Rules of the [status] line: a set field shows its value; an unset field shows NOT_LOADED when its
 * target class never loaded and OFF when it loaded.
 */
package astats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatchStatusTest {

    @Test
    public void eachFieldShowsValueNotLoadedOrOff() {
        PatchStatus.commodity = "OK";
        PatchStatus.skipAdvance = "OK";
        PatchStatus.stepMergeCs = null;
        PatchStatus.stepMergeCe = "SKIPPED(x)";
        PatchStatus.econMerge = "DISABLED(mode≠apply)";
        PatchStatus.loadEntry = "OK";
        PatchStatus.contrail = null;
        PatchStatus.substepSmm = null;
        PatchStatus.substepSfm = null;
        PatchStatus.entityMerge = null;
        PatchStatus.noteSeen("com/fs/starfarer/campaign/econ/CommodityOnMarket");
        PatchStatus.noteSeen("com/fs/starfarer/campaign/econ/Market");
        PatchStatus.noteSeen("com/fs/starfarer/campaign/CampaignState");
        PatchStatus.noteSeen("com/fs/starfarer/campaign/CampaignEngine");
        PatchStatus.noteSeen("com/fs/starfarer/campaign/econ/Economy");
        PatchStatus.noteSeen("com/fs/starfarer/campaign/save/CampaignGameManager");
        PatchStatus.noteSeen("com/fs/starfarer/campaign/fleet/SmoothMovementModule");
        PatchStatus.noteSeen("com/fs/starfarer/campaign/SomethingElse");
        assertEquals("[status] commodity=OK skipAdvance=OK stepMergeCs=OFF stepMergeCe=SKIPPED(x)"
                + " econMerge=DISABLED(mode≠apply) loadEntry=OK contrail=NOT_LOADED substepSmm=OFF"
                + " substepSfm=NOT_LOADED entityMerge=OFF", PatchStatus.line());
    }
}
